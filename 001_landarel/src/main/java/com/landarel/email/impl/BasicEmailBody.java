/*
 * Wraps caller-supplied HTML content, inserted unescaped, between a greeting that carries the
 * %user% placeholder and a fixed sign-off, and marks the result as HTML.
 */
package com.landarel.email.impl;

import com.landarel.email.EmailBody;

public class BasicEmailBody extends EmailBody {

    public BasicEmailBody(final String content) {
        super(new StringBuilder().append("<div><p>Dear %user%, <br></p></div>")
                .append(content)
                .append("<div>")
                .append("<p>")
                .append("Thanks, <br> Sample Learning Center")
                .append("</p>")
                .append("</div>").toString(), BodyType.HTML);
    }
}
