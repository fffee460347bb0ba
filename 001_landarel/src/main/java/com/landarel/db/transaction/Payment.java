/*
 * Maps a single payment against a Transaction to the payment table, with its date, PaymentType,
 * amount and an inactive flag. The constructor sets everything but inactive, which starts false.
 * getTypeName turns the stored type into a display label and is marked transient, so it adds no
 * column.
 */
package com.landarel.db.transaction;

import com.landarel.io.Data;
import com.landarel.util.db.PaymentType;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The payment data class.
 */
@Entity
@Table(name="payment")
public final class Payment extends Data {
    
    // Fields
    private Transaction transaction;
    private Date date;
    private PaymentType type;
    private float amount;
    /**
     * This starts false, only setInactive changes it, and it is stored in a non-null column.
     */
    private boolean inactive;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Payment without setting the fields.
     */
    public Payment() { }
    
    /**
     * Constructs a new Payment with the given fields.
     * @param transaction
     * @param date
     * @param type
     * @param amount
     */
    public Payment(Transaction transaction, Date date, PaymentType type, float amount) {
        setTransaction(transaction);
        setDate(date);
        setType(type);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @ManyToOne
    @JoinColumn(name="transaction_id")
    @ColumnRenderingHints(columnIndex=1)
    public Transaction getTransaction() { return transaction; }
    
    public void setTransaction(Transaction transaction) { this.transaction = transaction; }
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=2)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    /**
     * The type is stored as the enum constant's name rather than its ordinal. Reordering the
     * constants therefore does not change stored values, but a renamed constant no longer matches
     * rows already written.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="type", nullable=false)
    @ColumnRenderingHints(columnIndex=3)
    public PaymentType getType() { return type; }
    
    public void setType(PaymentType type) { this.type = type; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=4)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
    
    @Column(name="inactive", nullable=false)
    @ColumnRenderingHints(columnIndex=5)
    public boolean isInactive() { return inactive; }
    
    public void setInactive(boolean inactive) { this.inactive = inactive; }
    
    @Transient
    public String getTypeName() {
        // Switching on a null type throws NullPointerException. Each listed constant maps to a
        // fixed label; for example, CREDIT_DEBIT gives "Credit/Debit". Any other constant falls
        // through to the default and returns null.
        switch (getType()) {
        case CASH:
            return "Cash";
        case CREDIT_DEBIT:
            return "Credit/Debit";
        case LANDAREL_CREDIT:
            return "four.o Credit";
        case PAYPAL:
            return "Paypal";
        case VOUCHER:
            return "Voucher";
        default:
            return null;
        }
    }
}
