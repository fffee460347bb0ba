/*
 * Represents one product sold to a User within a Transaction at a stored price.
 * isCompletedDiscounted reads back through the transaction's sales and rebates, so it depends on
 * those collections being loaded from the same Transaction. toTableString shows only the id.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "sale")
public final class Sale extends Data {

	private User user;
	private Transaction transaction;
	private Product product;
	private float price;

	public Sale() {}

	public Sale(User user, Transaction transaction, Product product, float price) {
		this.setUser(user);
		this.setTransaction(transaction);
		this.setProduct(product);
		this.setPrice(price);
	}

	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 1)
	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@ManyToOne
	@JoinColumn(name = "transaction_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Transaction getTransaction() {
		return this.transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * NotFoundAction.IGNORE makes Hibernate set product to null when product_id points at a
	 * missing row, instead of throwing. Callers must therefore allow a null product.
	 */
	@ManyToOne
	@JoinColumn(name = "product_id")
	@ColumnRenderingHints(columnIndex = 3)
	@NotFound(action = NotFoundAction.IGNORE)
	public Product getProduct() {
		return this.product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	@Column(name = "price", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public float getPrice() {
		return this.price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	/**
	 * True when the transaction's rebates for this product add up exactly to
	 * the transaction's sales of this product.
	 */
	@Transient
	public boolean isCompletedDiscounted() {
		Transaction trans = this.getTransaction();
		Set<Rebate> rebates = trans.getRebates();
		// A transaction with no rebates has no discount, so this returns false before the product
		// is read.
		if (rebates.size() == 0) {
			return false;
		}
		// A null product here would throw NullPointerException on the equals calls below.
		Product product = this.getProduct();
		Set<Sale> products = trans.getSales();
		float totalPrice = 0.0f;
		float totalDiscounts = 0.0f;

		// Sums every sale line for the same product, including this one. For example, two lines at
		// 10.0 and rebates of 15.0 and 5.0 both total 20.0, giving true. The comparison is exact
		// float equality.
		for (Sale prod : products) {
			if (product.equals(prod.getProduct())) {
				totalPrice += prod.getPrice();
			}
		}
		for (Rebate rebate : rebates) {
			if (product.equals(rebate.getProduct())) {
				totalDiscounts += rebate.getAmount();
			}
		}

		return totalPrice == totalDiscounts;
	}

	@Override
	public String toTableString() {
		return String.valueOf(this.getId());
	}
}
