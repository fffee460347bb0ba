/*
 * Maps a voucher to the voucher table, tying an amount for a tutoring session to a holding user
 * and a provider, plus a Payment and a Transaction. Unlike the other entities here, the full
 * constructor sets every field. The getters carry the JPA mapping. Their ColumnRenderingHints put
 * amount last, at column 7, even though it comes earlier among the fields and constructor
 * arguments.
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
@Table(name="voucher")
public final class Voucher extends Data {
    
    // Fields
    private Date date;
    private User user;
    private User provider;
    private TutoringSession session;
    /**
     * The amount is a primitive float in a non-null column, so it reads 0.0 when only the
     * no-argument constructor is used.
     */
    private float amount;
    private Payment payment;
    private Transaction transaction;
    
    // CONSTRUCTORS
    
    /**
     * Constructs a new Voucher without setting the fields.
     */
    public Voucher() { }
    
    /**
     * Constructs a new Voucher with the given fields.
     * @param date
     * @param user
     * @param provider
     * @param session
     * @param amount
     * @param payment
     * @param transaction
     */
    public Voucher(Date date, User user, User provider, TutoringSession session, float amount,
            Payment payment, Transaction transaction) {
        // Every field, including the payment and transaction links, goes through its setter
        // without checks, so null references are accepted.
        setDate(date);
        setUser(user);
        setProvider(provider);
        setSession(session);
        setAmount(amount);
        setPayment(payment);
        setTransaction(transaction);
    }
    
    // GETTERS AND SETTERS
    
    @Column(name="date")
    @ColumnRenderingHints(columnIndex=1)
    public Date getDate() { return date; }
    
    public void setDate(Date date) { this.date = date; }
    
    /**
     * User and provider are separate User references, joined through user_id and provider_id.
     */
    @ManyToOne
    @JoinColumn(name="user_id")
    @ColumnRenderingHints(columnIndex=2)
    public User getUser() { return user; }
    
    public void setUser(User user) { this.user = user; }
    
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
    
    /**
     * Payment is one-to-one through payment_id, so a voucher links to a single Payment. The
     * transaction link below is many-to-one, so several vouchers can share one Transaction.
     */
    @OneToOne
    @JoinColumn(name="payment_id")
    @ColumnRenderingHints(columnIndex=5)
    public Payment getPayment() { return payment; }
    
    public void setPayment(Payment payment) { this.payment = payment; }
    
    @ManyToOne
    @JoinColumn(name="transaction_id")
    @ColumnRenderingHints(columnIndex=6)
    public Transaction getTransaction() { return transaction; }
    
    public void setTransaction(Transaction transaction) { this.transaction = transaction; }
    
    @Column(name="amount", nullable=false)
    @ColumnRenderingHints(columnIndex=7)
    public float getAmount() { return amount; }
    
    public void setAmount(float amount) { this.amount = amount; }
}
