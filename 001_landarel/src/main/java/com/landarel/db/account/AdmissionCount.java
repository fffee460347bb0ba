/*
 * Persists an admission_count row that ties a date, a user and a tutoring session to an integer
 * count kept in the admit_count column. Annotations on the getters make JPA use property access,
 * so Hibernate fills the entity through the setters after calling the no-argument constructor.
 */
package com.landarel.db.account;

import com.landarel.db.products.TutoringSession;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "admission_count")
public final class AdmissionCount extends Data
{
	private Date date;
	private User user;
	private TutoringSession session;
	/**
	 * A primitive int, so an unset count is 0, and the column is declared non-nullable to match;
	 * the column is named admit_count, not count.
	 */
	private int count;
	
	public AdmissionCount() {}
	
	public AdmissionCount(Date date, User user, TutoringSession session, int count)
	{
		setDate(date);
		setUser(user);
		setSession(session);
		setCount(count);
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
	 * Many-to-one through user_id: several count rows may point at the same user.
	 */
	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 2)
	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}
	
	@ManyToOne
	@JoinColumn(name = "session_id")
	@ColumnRenderingHints(columnIndex = 3)
	public TutoringSession getSession()
	{
		return session;
	}

	public void setSession(TutoringSession session)
	{
		this.session = session;
	}
	
	@Column(name = "admit_count", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
