/*
 * Records that one user was referred by another user on a given date. Both user and referrer are
 * many-to-one links to the same User entity through separate join columns, user_id and
 * referrer_id, so one user may appear in many referrals on either side.
 */
package com.landarel.db.account;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "referral")
public final class Referral extends Data
{
	private User user;
	private User referrer;
	private Date date;
	
	public Referral() {}
	
	/**
	 * Takes the referred user first and the referrer second; swapping them reverses the stored
	 * relationship.
	 */
	public Referral(User user, User referrer, Date date)
	{
		setUser(user);
		setReferrer(referrer);
		setDate(date);
	}
	
	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 1)
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	@ManyToOne
	@JoinColumn(name = "referrer_id")
	@ColumnRenderingHints(columnIndex = 2)
	public User getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(User referrer)
	{
		this.referrer = referrer;
	}
	
	@Column(name = "date")
	@ColumnRenderingHints(columnIndex = 3)
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
}
