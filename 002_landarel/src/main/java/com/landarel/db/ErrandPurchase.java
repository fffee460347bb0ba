/*
 * Maps one errand purchase to the errand_purchase table. Each row holds the errand session it
 * belongs to, the user it is for, an ErrandType, a float amount and a finalized flag. The
 * constructor sets the first four values; finalized starts false and changes only through its
 * setter.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.ErrandType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Keeps track of errand purchases by session, recipient and type.
 */
@Entity
@Table(name = "errand_purchase")
public final class ErrandPurchase extends Data {

    private ErrandSession session;
    private User recipient;
    private ErrandType type;
    private float amount;
    private boolean finalized;

    /**
     * The persistence provider requires this constructor.
     */
    public ErrandPurchase() {}

    public ErrandPurchase(ErrandSession session, User recipient, ErrandType type, float amount) {
        setSession(session);
        setRecipient(recipient);
        setType(type);
        setAmount(amount);
    }

    /**
     * Many-to-one through session_id, so one errand session holds many purchases.
     */
    @ManyToOne
    @JoinColumn(name = "session_id")
    @ColumnRenderingHints(columnIndex = 1)
    public ErrandSession getSession() {
        return session;
    }

    public void setSession(ErrandSession session) {
        this.session = session;
    }

    @ManyToOne
    @JoinColumn(name = "recipient_id")
    @ColumnRenderingHints(columnIndex = 2)
    public User getRecipient() {
        return recipient;
    }

    public void setRecipient(User recipient) {
        this.recipient = recipient;
    }

    @Column(name = "type", nullable = false)
    @ColumnRenderingHints(columnIndex = 3)
    public ErrandType getType() {
        return type;
    }

    public void setType(ErrandType type) {
        this.type = type;
    }

    /**
     * A float amount with no sign or range check.
     */
    @Column(name = "amount", nullable = false)
    @ColumnRenderingHints(columnIndex = 4)
    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Column(name = "finalized", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public boolean isFinalized() {
        return finalized;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }
    
}
