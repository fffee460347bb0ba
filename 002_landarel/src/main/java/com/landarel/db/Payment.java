/*
 * Records one payment made against a Transaction in the payment table, with an optional date, a
 * required payment type and a float amount. Mapping uses property access on the getters.
 * getTypeName is marked transient, so it adds a display label without adding a column.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.PaymentType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "payment")
public final class Payment extends Data {

	private Transaction transaction;
	private Date date;
	private PaymentType type;
	private float amount;

	public Payment() {}

	public Payment(Transaction transaction, Date date, PaymentType type, float amount) {
		this.setTransaction(transaction);
		this.setDate(date);
		this.setType(type);
		this.setAmount(amount);
	}

	@ManyToOne
	@JoinColumn(name = "transaction_id")
	@ColumnRenderingHints(columnIndex = 1)
	public Transaction getTransaction() {
		return this.transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	@Column(name = "date")
	@ColumnRenderingHints(columnIndex = 2)
	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The type is stored as the enum constant's name, so renaming a PaymentType constant would
	 * leave existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	@ColumnRenderingHints(columnIndex = 3)
	public PaymentType getType() {
		return this.type;
	}

	public void setType(PaymentType type) {
		this.type = type;
	}

	@Column(name = "amount", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public float getAmount() {
		return this.amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	/**
	 * Maps each known type to its display label. The type must be set, because a switch on a null
	 * enum throws NullPointerException. Any constant not listed here falls through and returns
	 * null.
	 */
	@Transient
	public String getTypeName() {
		switch (this.getType()) {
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
		}
		return null;
	}
}
