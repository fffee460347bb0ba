/*
 * Sends one email and reports success as a boolean.
 */
package com.landarel.email;

public interface EmailService {

    boolean send(Email email);
}
