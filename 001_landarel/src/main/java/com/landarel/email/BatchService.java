/*
 * Splits one email into an array of emails to be sent separately.
 */
package com.landarel.email;

public interface BatchService {

    Email[] batch(final Email email);

}
