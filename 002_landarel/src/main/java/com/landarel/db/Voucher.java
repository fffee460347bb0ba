/*
 * Maps a row of the voucher table: a dated amount that links two users, a tutoring session, a
 * payment and a transaction through foreign-key columns. The constructor routes every value
 * through its setter, and each getter carries a column index that orders the on-screen columns
 * from date (1) to amount (7).
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "voucher")
public final class Voucher extends Data {
	private Date date;
	/**
	 * Both fields refer to the User entity but are stored in separate columns, user_id and
	 * provider_id.
	 */
	private User user, provider;
	private TutoringSession session;
	private Payment payment;
	private Transaction transaction;
	private float amount;

	public Voucher() {}

	/**
	 * Takes amount before payment and transaction, although amount is the last displayed column;
	 * every value is stored unchecked.
	 */
	public Voucher(Date date,
			User user,
			User provider,
			TutoringSession session,
			float amount,
			Payment payment,
			Transaction transaction) {
		super();
		setDate(date);
		setUser(user);
		setProvider(provider);
		setSession(session);
		setAmount(amount);
		setPayment(payment);
		setTransaction(transaction);
	}
	
	@Column(name = "date")
	@ColumnRenderingHints(columnIndex = 1)
	public Date getDate() { return date; }
	
	public void setDate(Date date) { this.date = date; }
	
	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 2)
	public User getUser() { return user; }
	
	public void setUser(User user) { this.user = user; }
	
	@ManyToOne
	@JoinColumn(name = "provider_id")
	@ColumnRenderingHints(columnIndex = 3)
	public User getProvider() { return provider; }
	
	public void setProvider(User provider) { this.provider = provider; }
	
	@ManyToOne
	@JoinColumn(name = "session_id")
	@ColumnRenderingHints(columnIndex = 4)
	public TutoringSession getSession() { return session; }
	
	public void setSession(TutoringSession session) {
		this.session = session;
	}
	
    @OneToOne
    @JoinColumn(name = "payment_id")
	@ColumnRenderingHints(columnIndex = 5)
    public Payment getPayment() { return payment; }

    public void setPayment(Payment payment) { this.payment = payment; }
	
	/**
	 * Many-to-one, so several vouchers may share one transaction, while payment is one-to-one.
	 * Transaction here is the same-package entity of that name.
	 */
	@ManyToOne
    @JoinColumn(name = "transaction_id")
	@ColumnRenderingHints(columnIndex = 6)
    public Transaction getTransaction() { return transaction; }

    public void setTransaction(Transaction transaction) { this.transaction = transaction; }
    	
	/**
	 * A non-null column backed by a primitive float, which reads as zero when never set.
	 */
	@Column(name = "amount", nullable = false)
	@ColumnRenderingHints(columnIndex = 7)
	public float getAmount() { return amount; }
	
	public void setAmount(float amount) { this.amount = amount; }
}
