/*
 * Records that one User was referred by another, with an optional date, in the referral table.
 * Both ends are many-to-one joins to User: user_id for the referred user and referrer_id for the
 * referrer. One user can therefore appear in many referrals on either side, and nothing here stops
 * both ends from being the same user.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "referral")
public final class Referral extends Data {

	private User user;
	private User referrer;
	private Date date;

	public Referral() {}

	public Referral(User user, User referrer, Date date) {
		this.setUser(user);
		this.setReferrer(referrer);
		this.setDate(date);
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
	@JoinColumn(name = "referrer_id")
	@ColumnRenderingHints(columnIndex = 2)
	public User getReferrer() {
		return this.referrer;
	}

	public void setReferrer(User referrer) {
		this.referrer = referrer;
	}

	@Column(name = "date")
	@ColumnRenderingHints(columnIndex = 3)
	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
