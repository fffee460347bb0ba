/*
 * Represents one product sold to a User within a Transaction at a stored price.
 * toTableString shows only the id.
 */
package com.landarel.db.transaction;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "sale")
public final class Sale extends Data {

	private User user;
	private Transaction transaction;
	private Product product;
	private float price;
	private float priceAfterRebate;
	private boolean inactive;

	/**
	 * No-argument constructor that JPA requires so it can instantiate the entity when loading a
	 * row; every field keeps its default (null references, 0 prices, inactive false).
	 */
	public Sale() {}

	public Sale(User user, Transaction transaction, Product product, float price) {
		this.setUser(user);
		this.setTransaction(transaction);
		this.setProduct(product);
		this.setPrice(price);
		// Price after rebate starts equal to price, so a new sale at 9.5 also has priceAfterRebate
		// 9.5 until setPriceAfterRebate lowers it; inactive stays false.
		this.setPriceAfterRebate(price);
	}

	/**
	 * Many sales can share one user; the foreign key is stored in user_id, and the mapping
	 * annotations sit on the getters rather than the fields.
	 */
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

	/**
	 * Both price columns are non-nullable and map primitive floats, so an unset price is stored as
	 * 0, not null.
	 */
	@Column(name = "price", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public float getPrice() {
		return this.price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	@Column(name = "price_after_rebate", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public float getPriceAfterRebate() {
		return this.priceAfterRebate;
	}

	public void setPriceAfterRebate(float priceAfterRebate) {
		this.priceAfterRebate = priceAfterRebate;
	}

	/**
	 * The inactive flag is separate from the row's existence, letting a sale be marked inactive
	 * without being deleted.
	 */
	@Column(name = "inactive", nullable = false)
	@ColumnRenderingHints(columnIndex = 6)
	public boolean isInactive() {
		return this.inactive;
	}

	public void setInactive(boolean inactive) {
		this.inactive = inactive;
	}

	@Override
	public String toTableString() {
		// The id comes from getId inherited from Data, so no sale fields appear in this string.
		return String.valueOf(this.getId());
	}
}
