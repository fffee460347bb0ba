/*
 * Sends an Email through the SendGrid client library, which is built from either a user name and
 * password or an API key. Each send copies the sender, subject and body into a SendGrid email,
 * using text or HTML according to the body type. Recipients go into the SMTP API header with
 * per-recipient name substitution, and the client is pointed at a configured URL when one exists.
 * A non-success status or a SendGridException gives false.
 */
package com.landarel.email;

import com.landarel.net.Hosts;
import com.sendgrid.SendGrid;
import com.sendgrid.SendGridException;

public class SendGridService implements EmailService {

    private final SendGrid sendGrid;

    public SendGridService(final String userName, final String passWord) {
        if(userName == null || passWord == null)
            throw new IllegalArgumentException();

        sendGrid = new SendGrid(userName,passWord);
    }

    public SendGridService(final String apiKey) {
        if(apiKey == null)
            throw new IllegalArgumentException();

        sendGrid = new SendGrid(apiKey);
    }

    @Override
    public boolean send(final Email e) {
        if(e == null)
            throw new IllegalArgumentException();

        SendGrid.Email email = new SendGrid.Email();

        email.setFrom(e.getFrom());
        email.setSubject(e.getSubject());

        switch (e.getBody().getType()) {
            case TEXT:
                email.setText(e.getBody().getContent());
                break;
            case HTML:
                email.setHtml(e.getBody().getContent());
                break;
        }

        // each recipient's name replaces the %user% placeholder in the body
        email.addSubstitution("%user%", e.getName());
        // Addresses are added in the same order as the substitution names, so the i-th address
        // receives the i-th name.
        email.addSmtpApiTo(e.getTo());

        // the server's address is the setting sendgrid.url (hosts.properties or a system property)
        final String url = Hosts.get("sendgrid.url");
        // When the setting is absent, the client keeps whatever URL it already has.
        if (url != null)
            sendGrid.setUrl(url);

        try {
            if (!sendGrid.send(email).getStatus())
                return false;
        } catch (SendGridException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }


}
