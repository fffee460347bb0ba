/*
 * Decides whether a string is an acceptable email address.
 */
package com.landarel.email;

public interface EmailValidator {

    boolean valid(String email);

}
