/*
 * Immutable message holding a sender, parallel arrays of recipient addresses and names, a subject
 * and a body. The i-th name belongs to the i-th address. Arrays are copied both when stored and
 * when returned, so callers cannot change the recipients afterwards.
 */
package com.landarel.email;

import java.util.Arrays;

public class Email {

    private final String from;
    private final String[] to;
    private final String[] name;
    private final String subject;
    private final EmailBody body;

    public Email(final String from, final String[] to, final String[] name,
                 final String subject, final EmailBody body) {
        if (from == null || to == null || to.length < 0 || name.length < 0 ||
                subject == null || body == null)
            throw new IllegalArgumentException();
        else if (to.length != name.length)
            throw new IllegalArgumentException("Email names must match email address length.");

        this.from = from;
        this.body = body;
        // Copies here keep later changes to the caller's arrays from reaching this email.
        this.to = Arrays.copyOf(to,to.length);
        this.name = Arrays.copyOf(name,name.length);
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public String[] getTo() {
        return Arrays.copyOf(to,to.length);
    }

    public String[] getName() {
        return Arrays.copyOf(name,name.length);
    }

    /**
     * Equals the number of names as well, because the constructor requires both arrays to have the
     * same length.
     */
    public int recipientSize() {
        return to.length;
    }

    public String getSubject() {
        return subject;
    }

    public EmailBody getBody() {
        return body;
    }
}
