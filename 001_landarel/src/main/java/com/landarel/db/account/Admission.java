/*
 * Persists one admission row: a date, the tutoring session and sale it links to, an admission type
 * stored by its enum constant name, and voided and inactive flags. Because the mapping annotations
 * sit on the getters, JPA uses property access and reads and writes state through these getters
 * and setters, so they should stay plain accessors. The class-level Hibernate filter named
 * inactive, when enabled on a session, limits loaded rows to those whose inactive column is 0.
 */
package com.landarel.db.account;

import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Sale;
import com.landarel.io.Data;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;

@Entity
@Table(name = "admission")
@Filter(name = "inactive", condition = "inactive = 0")
public final class Admission extends Data
{
	private Date date;
	private TutoringSession session;
	private Sale sale;
	private AdmissionType type;
	private boolean voided;
	private boolean inactive;
	
	public Admission() {}
	
	/**
	 * Sets the four linked values through the setters; voided and inactive keep their Java default
	 * of false, so a new admission starts active and not voided.
	 */
	public Admission(Date date, TutoringSession session, Sale sale, AdmissionType type)
	{
		setDate(date);
		setSession(session);
		setSale(sale);
		setType(type);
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
	
	@ManyToOne
	@JoinColumn(name = "session_id")
	@ColumnRenderingHints(columnIndex = 2)
	@Filter(name = "inactive", condition = "0")
	public TutoringSession getSession()
	{
		return session;
	}

	public void setSession(TutoringSession session)
	{
		this.session = session;
	}
	
	/**
	 * One-to-one through sales_id, so each admission references at most one sale.
	 */
	@OneToOne
	@JoinColumn(name = "sales_id")
	@ColumnRenderingHints(columnIndex = 3)
	@Filter(name = "inactive", condition = "0")
	public Sale getSale()
	{
		return sale;
	}

	public void setSale(Sale sale)
	{
		this.sale = sale;
	}
	
	/**
	 * Stored as the enum constant's name rather than its ordinal, so reordering AdmissionType
	 * constants leaves stored rows readable but renaming one breaks them.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public AdmissionType getType()
	{
		return type;
	}

	public void setType(AdmissionType type)
	{
		this.type = type;
	}
	
	@Column(name = "voided", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public boolean isVoided()
	{
		return voided;
	}

	public void setVoided(boolean voided)
	{
		this.voided = voided;
	}
	
	/**
	 * Setting this to true hides the row from sessions that enable the inactive filter, without
	 * deleting it.
	 */
	@Column(name = "inactive", nullable = false)
	@ColumnRenderingHints(columnIndex = 6)
	public boolean isInactive()
	{
		return inactive;
	}

	public void setInactive(boolean inactive)
	{
		this.inactive = inactive;
	}
}
