/*
 * Collects email fields step by step and produces an Email once all of them are set. The sender
 * and recipient addresses are checked by an EmailValidator, BasicEmailValidator by default.
 * Setters return the builder for chaining, and recipients accumulate in two parallel lists until
 * they are cleared.
 */
package com.landarel.email;

import java.util.ArrayList;
import java.util.List;

public class EmailBuilder {

    private final EmailValidator validator;

    private String from;
    private List<String> to = new ArrayList<>();
    private List<String> name = new ArrayList<>();
    private String subject;
    private EmailBody body;

    public EmailBuilder() {
        this(new BasicEmailValidator());
    }

    public EmailBuilder(final EmailValidator validator) {
        this.validator = validator;
    }

    public EmailBuilder setFrom(final String from) {
        // An invalid sender throws here, unlike addRecipient, which ignores bad input without an
        // error.
        if(!validator.valid(from))
            throw new IllegalArgumentException();

        this.from = from;
        return this;
    }

    public EmailBuilder setSubject(final String subject) {
        if(subject == null)
            throw new IllegalArgumentException();

        this.subject = subject;
        return this;
    }

    public EmailBuilder setBody(final EmailBody body) {
        if(body == null)
            throw new IllegalArgumentException();

        this.body = body;
        return this;
    }

    public EmailBuilder addRecipient(final String name, final String email) {

        // Invalid recipients are dropped silently, so the built email may have fewer recipients
        // than were added. Each name and address is added together, which keeps both lists the
        // same size.
        if(name == null || !validator.valid(email))
            return this;

        this.to.add(email);
        this.name.add(name);

        return this;
    }

    public EmailBuilder clearRecipients() {
        to.clear();
        name.clear();
        return this;
    }

    public Email build() {
        // Throws IllegalStateException unless the sender, subject, body and at least one recipient
        // are present.
        if(from == null || to == null || name == null || subject == null
                || body == null || to.isEmpty() || name.isEmpty())
            throw new IllegalStateException("All field must be set to build an email.");

        if(to.size() != name.size()) {
            throw new IllegalStateException("Email names must match email address length.");
        }

        // The Email constructor copies these arrays, so the builder can be cleared or reused
        // afterwards.
        return new Email(from,to.toArray(new String[to.size()]),name.toArray(new String[name.size()]),subject,body);
    }
}
