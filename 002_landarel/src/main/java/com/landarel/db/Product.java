/*
 * Describes a sellable item in the product table: a name, a ProductType, a price and an
 * owned_limit count. It may also link to a TutoringSession or a SeasonPass, and that other entity
 * holds the foreign key back to this product. getSalesName picks a display label by type, reading
 * through those links, and toTableString reuses that label.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.ProductType;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "product")
public final class Product extends Data {

	private String name;
	private ProductType type;
	private float price;
	private int limit;
	private TutoringSession session;
	private SeasonPass pass;

	public Product() {}

	public Product(String name, ProductType type, float price, int limit) {
		this.setName(name);
		this.setType(type);
		this.setPrice(price);
		this.setLimit(limit);
	}

	@Column(name = "name")
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	@ColumnRenderingHints(columnIndex = 2)
	public ProductType getType() {
		return this.type;
	}

	public void setType(ProductType type) {
		this.type = type;
	}

	@Column(name = "price", nullable = false)
	@ColumnRenderingHints(columnIndex = 3)
	public float getPrice() {
		return this.price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	@Column(name = "owned_limit", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public int getLimit() {
		return this.limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Inverse side of TutoringSession.product. Cascade ALL with orphan removal saves and deletes
	 * the session together with this product, and clearing this field deletes the session row.
	 * Eager fetch keeps the session loaded for getSalesName.
	 */
	@OneToOne(targetEntity = TutoringSession.class, mappedBy = "product", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	public TutoringSession getSession() {
		return this.session;
	}

	public void setSession(TutoringSession session) {
		this.session = session;
	}

	/**
	 * Uses the same inverse, cascading and eager mapping as the session, here for
	 * SeasonPass.product.
	 */
	@OneToOne(targetEntity = SeasonPass.class, mappedBy = "product", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	public SeasonPass getPass() {
		return this.pass;
	}

	public void setPass(SeasonPass pass) {
		this.pass = pass;
	}

	/**
	 * Not stored. For SEASON_PASS the pass and its course must be set, and for SESSION_TICKET the
	 * session and its course must be set, or the call chain throws NullPointerException. Other
	 * types fall back to the stored name.
	 */
	@Transient
	@ColumnRenderingHints(title = "name", columnIndex = 1)
	public String getSalesName() {
		ProductType type = this.getType();
		if (type == ProductType.SEASON_PASS) {
			return this.getPass().getCourse().getName() + " Season Pass";
		}
		else if (type == ProductType.SESSION_TICKET) {
			return this.getSession().getCourse().getName() + " " + this.getSession().getHeading();
		}
		else {
			return this.getName();
		}
	}

	@Override
	public String toTableString() {
		return this.getSalesName();
	}
}
