/*
 * Maps a record to the beta_check table that ties an amount to a tutoring session, with its date,
 * the recipient and provider users, and optional one-to-one links to a Check and a Fund. The
 * constructor fills only the first five fields. Check and fund start null and are attached later
 * through their setters. The mapping annotations live on the getters, and their
 * ColumnRenderingHints indices order the display columns from 1 to 7.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.db.products.TutoringSession;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name="beta_check")
public final class BetaCheck extends Data {
    
    // Fields
    private Date date;
    private User recipient;
    private User provider;
    private TutoringSession session;
    /**
     * The amount column is declared non-null; as a primitive float the field can never be null in
     * Java and defaults to 0.0.
     */
    private float amount;
    /**
     * The constructor sets neither link, so a new BetaCheck holds null here until setCheck or
     * setFund is called.
     */
    private Check check;
    private Fund fund;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new BetaCheck without setting the fields.
     */
    public BetaCheck() { }
    
    /**
     * Constructs a new check with the given fields.
     */
    public BetaCheck(Date date, User recipient, User provider, TutoringSession session, float amount) {
        setDate(date);
        setRecipient(recipient);
        setProvider(provider);
        setSession(session);
        setAmount(amount);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=1)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    /**
     * Recipient and provider are both User references but use separate join columns, recipient_id
     * and provider_id, so swapping the two constructor arguments silently swaps the roles.
     */
    @ManyToOne
    @JoinColumn(name="recipient_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getRecipient() { return recipient; }
    
    public void setRecipient(User recipient) { this.recipient = recipient; }
    
    @ManyToOne
    @JoinColumn(name="provider_id")
    @ColumnRenderingHints(columnIndex=3)
    public User getProvider() { return provider; }
    
    public void setProvider(User provider) { this.provider = provider; }
    
    @ManyToOne
    @JoinColumn(name="session_id")
    @ColumnRenderingHints(columnIndex=4)
    public TutoringSession getSession() { return session; }
    
    public void setSession(TutoringSession session) { this.session = session; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=5)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
    
    @OneToOne
    @JoinColumn(name="check_id")
    @ColumnRenderingHints(columnIndex=6)
    public Check getCheck() { return check; }
    
    public void setCheck(Check check) { this.check = check; }
    
    @OneToOne
    @JoinColumn(name="fund_id")
    @ColumnRenderingHints(columnIndex=7)
    public Fund getFund() { return fund; }
    
    public void setFund(Fund fund) { this.fund = fund; }
}
