/*
 * Maps one errand purchase to the errand_purchase table: the ErrandSession it belongs to, the
 * receiving user, its ErrandType, the amount and a finalized flag. The constructor sets everything
 * except finalized, which starts false until setFinalized is called. The getters carry both the
 * JPA mapping and the display column order, from 1 to 5.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.db.employee.ErrandSession;
import com.landarel.io.Data;
import com.landarel.util.db.ErrandType;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents the purchase of an errand.
 */
@Entity
@Table(name="errand_purchase")
public final class ErrandPurchase extends Data {
    
    // Fields
    private ErrandSession session;
    private User recipient;
    /**
     * Type and amount map to non-null columns; the amount is a primitive float, so it defaults to
     * 0.0 when only the no-argument constructor is used.
     */
    private ErrandType type;
    private float amount;
    /**
     * This is not a constructor argument, so every purchase built through either constructor
     * starts unfinalized.
     */
    private boolean finalized;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new ErrandPurchase without setting the fields.
     */
    public ErrandPurchase() { }
    
    /**
     * Constructs a new ErrandPurchase with the given fields.
     * @param session
     * @param recipient
     * @param type
     * @param amount
     */
    public ErrandPurchase(ErrandSession session, User recipient, ErrandType type, float amount) {
        setSession(session);
        setRecipient(recipient);
        setType(type);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @ManyToOne
    @JoinColumn(name="session_id")
    @ColumnRenderingHints(columnIndex=1)
    public ErrandSession getSession() { return session; }
    
    public void setSession(ErrandSession session) { this.session = session; }
    
    /**
     * The recipient is many-to-one through recipient_id, so one User can receive many errand
     * purchases.
     */
    @ManyToOne
    @JoinColumn(name="recipient_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getRecipient() { return recipient; }
    
    public void setRecipient(User recipient) { this.recipient = recipient; }
    
    @Column(name="type", nullable=false)
    @ColumnRenderingHints(columnIndex=3)
    public ErrandType getType() { return type; }
    
    public void setType(ErrandType errandType) { this.type = errandType; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=4)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
    
    @Column(name="finalized", nullable=false)
    @ColumnRenderingHints(columnIndex=5)
    public boolean isFinalized() { return finalized; }
    
    public void setFinalized(boolean finalized) { this.finalized = finalized; }
}
