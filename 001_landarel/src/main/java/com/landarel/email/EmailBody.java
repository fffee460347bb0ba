/*
 * Pairs body content with a type saying whether it is plain text or HTML, so a sender can choose
 * the matching format.
 */
package com.landarel.email;

public class EmailBody {

    private final String content;
    private final BodyType type;

    public EmailBody(final String content, final BodyType type) {
        this.content = content;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public BodyType getType() {
        return type;
    }

    public enum BodyType{
        TEXT,
        HTML
    }
}
