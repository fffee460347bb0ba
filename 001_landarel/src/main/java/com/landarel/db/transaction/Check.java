/*
 * Maps a row of the check table to an object holding a date, the issuing user, a check number, a
 * memo, a recipient and an amount. The issuer is a User entity joined through issuer_id, while the
 * recipient is kept as plain text. The getters carry the JPA mappings and columnIndex hints 1 to
 * 6, and the six-argument constructor sets every field through its setter.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A data class that represents a printed check.
 */
@Entity
@Table(name="check")
public final class Check extends Data {
    
    // Fields
    private Date date;
    /**
     * Many checks can point to one issuing user through issuer_id.
     */
    private User issuer;
    /**
     * A primitive int for the nullable=false column; this class does not generate or check it, so
     * the caller supplies it.
     */
    private int number;
    private String memo;
    /**
     * Plain text, so a recipient need not be a user in the system.
     */
    private String recipient;
    /**
     * A primitive float for the nullable=false column; amounts are stored as binary floats, not
     * exact decimals.
     */
    private float amount;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Check without setting the fields.
     */
    public Check() { }
    
    /**
     * Constructs a new Check with the given fields.
     * @param date
     * @param issuer
     * @param number
     * @param memo
     * @param recipient
     * @param amount
     */
    public Check(Date date, User issuer, int number, String memo, String recipient, float amount) {
        // Every field is set here, so nothing is left at a default except through the values
        // passed in.
        setDate(date);
        setIssuer(issuer);
        setNumber(number);
        setMemo(memo);
        setRecipient(recipient);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=1)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    /**
     * The issuer is loaded as a full User entity, not just an id.
     */
    @ManyToOne
    @JoinColumn(name="issuer_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getIssuer() { return issuer; }
    
    public void setIssuer(User issuer) { this.issuer = issuer; }
    
    @Column(name="number", nullable=false)
    @ColumnRenderingHints(columnIndex=3)
    public int getNumber() { return number; }
    
    public void setNumber(int number) { this.number = number; }
    
    @Column(name="memo")
    @ColumnRenderingHints(columnIndex=4)
    public String getMemo() { return memo; }
    
    public void setMemo(String memo) { this.memo = memo; }
    
    @Column(name="recipient")
    @ColumnRenderingHints(columnIndex=5)
    public String getRecipient() { return recipient; }
    
    public void setRecipient(String recipient) { this.recipient = recipient; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=6)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
}
