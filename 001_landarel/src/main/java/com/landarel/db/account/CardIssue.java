/*
 * Maps one row of card_issue to an object holding a date, a sale, a user and an inactive flag. The
 * JPA mappings sit on the getters, and each getter also carries a columnIndex hint numbered 1 to 4
 * in field order. The three-argument constructor fills the date, sale and user through their
 * setters.
 */
package com.landarel.db.account;

import com.landarel.db.transaction.Sale;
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
@Table(name = "card_issue")
public final class CardIssue extends Data
{
	private Date date;
	private Sale sale;
	private User user;
	/**
	 * The three-argument constructor does not set this, so a new record starts with Java's default
	 * of false.
	 */
	private boolean inactive;
	
	public CardIssue() {}
	
	public CardIssue(Date date, Sale sale, User user)
	{
		setDate(date);
		setSale(sale);
		setUser(user);
	}
	
	@Column(name = "date")
	@ColumnRenderingHints(columnIndex = 1)
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
	
	/**
	 * This table holds the sale_id foreign key, and the mapping is one-to-one, so a record points
	 * at a single sale.
	 */
	@OneToOne
	@JoinColumn(name = "sale_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Sale getSale()
	{
		return sale;
	}
	
	public void setSale(Sale sale)
	{
		this.sale = sale;
	}
	
	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 3)
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	@Column(name = "inactive", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public boolean isInactive()
	{
		return inactive;
	}
	
	public void setInactive(boolean inactive)
	{
		this.inactive = inactive;
	}
}
