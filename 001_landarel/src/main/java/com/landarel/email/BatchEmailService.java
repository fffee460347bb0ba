/*
 * Sends an email by splitting it through a BatchService and passing each piece, in order, to a
 * wrapped EmailService.
 */
package com.landarel.email;

public class BatchEmailService implements EmailService {

    private final BatchService batch;
    private final EmailService service;

    public BatchEmailService(final BatchService batch, final EmailService service) {
        if (batch == null || service == null)
            throw new IllegalArgumentException();

        this.batch = batch;
        this.service = service;
    }

    @Override
    public boolean send(Email email) {
        Email[] emails = batch.batch(email);
        for (final Email mail : emails) {
            // Stops at the first failed send, and earlier batches have already gone out by then,
            // so false can mean partial delivery.
            if(!service.send(mail))
                return false;
        }
        return true;
    }
}
