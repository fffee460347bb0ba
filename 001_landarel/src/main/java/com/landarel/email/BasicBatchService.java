/*
 * Splits one email with many recipients into several emails with at most batchSize recipients
 * each, keeping the sender, subject and body. Full batches come first and one smaller final batch
 * holds any leftover recipients. Names are sliced with the same bounds as addresses, so each
 * address stays paired with its name.
 */
package com.landarel.email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BasicBatchService implements BatchService {

    /**
     * Serves as both the default and the upper limit for the batch size, and setBatchSize rejects
     * anything above it.
     */
    private static int MAX_BATCH_SIZE = 1000;
    private int batchSize;

    public BasicBatchService() {
        this(MAX_BATCH_SIZE);
    }

    public BasicBatchService(final int batchSize) {
        setBatchSize(batchSize);
    }
    @Override
    public Email[] batch(Email email) {
        List<Email> batch = new ArrayList<>();

        final int batchSize = getBatchSize();
        final int recipientSize = email.recipientSize();
        // Example: 2500 recipients with a batch size of 1000 give 2 full batches and a remainder
        // of 500, so three emails result.
        final int batches = recipientSize / batchSize;
        final int remainder = recipientSize % batchSize;

        final String[] to = email.getTo();
        final String[] name = email.getName();
        final String subject = email.getSubject();
        final EmailBody body = email.getBody();

        for(int i = 0; i < batches; i++)
            batch.add(new Email(email.getFrom(), Arrays.copyOfRange(to,i * batchSize, (i + 1) * batchSize),
                    Arrays.copyOfRange(name,i * batchSize, (i + 1) * batchSize),
                    subject, body));

        // A zero remainder adds no empty trailing email, and zero recipients give an empty array.
        if(remainder != 0)
            batch.add(new Email(email.getFrom(),Arrays.copyOfRange(to,batches * batchSize, (batches * batchSize) + remainder),
                    Arrays.copyOfRange(name,batches * batchSize, (batches * batchSize) + remainder),
                    subject, body));

        return batch.toArray(new Email[batch.size()]);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(final int batchSize) {
        // Only values from 1 to MAX_BATCH_SIZE are accepted, which also keeps the division in
        // batch away from zero.
        if(batchSize > 0 && batchSize <= MAX_BATCH_SIZE)
            this.batchSize = batchSize;
        else
            throw new IllegalArgumentException();
    }

}
