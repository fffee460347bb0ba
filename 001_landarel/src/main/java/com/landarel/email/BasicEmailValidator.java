/*
 * Accepts any string that contains both an at sign and a dot, in either order.
 */
package com.landarel.email;

public class BasicEmailValidator implements EmailValidator {

    @Override
    public boolean valid(String email) {
        return email.contains("@") && email.contains(".");
    }
}
