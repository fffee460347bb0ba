/*
 * Holds a named semester with optional start and end dates and three required numeric settings: a
 * float credit multiplier and two int maxima stored as check_max and credit_max. It is a plain
 * mapped entity whose table label is its name. Nothing here checks that the start comes before the
 * end or that the numbers are positive.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "semester")
public final class Semester extends Data {

	private String name;
	private Date startDate;
	private Date endDate;
	/**
	 * The three non-nullable columns use primitives, so an unset value is stored as 0 rather than
	 * null.
	 */
	private float creditMultiplier;
	private int checkMaximumAmount;
	private int creditMaximumAmount;

	public Semester() {}

	/**
	 * Argument order matches the fields. The two int maxima are adjacent, so swapping them still
	 * compiles without any warning.
	 */
	public Semester(String name, Date startDate, Date endDate, float creditMultiplier, int checkMaximumAmount,
			int creditMaximumAmount) {
		this.setName(name);
		this.setStartDate(startDate);
		this.setEndDate(endDate);
		this.setCreditMultiplier(creditMultiplier);
		this.setCheckMaximumAmount(checkMaximumAmount);
		this.setCreditMaximumAmount(creditMaximumAmount);
	}

	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 1)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "start_date")
	@ColumnRenderingHints(columnIndex = 2)
	public Date getStartDate() {
		return this.startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Column(name = "end_date")
	@ColumnRenderingHints(columnIndex = 3)
	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Column(name = "credit_multiplier", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public float getCreditMultiplier() {
		return this.creditMultiplier;
	}

	public void setCreditMultiplier(float creditMultiplier) {
		this.creditMultiplier = creditMultiplier;
	}

	@Column(name = "check_max", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public int getCheckMaximumAmount() {
		return this.checkMaximumAmount;
	}

	public void setCheckMaximumAmount(int checkMaximumAmount) {
		this.checkMaximumAmount = checkMaximumAmount;
	}

	@Column(name = "credit_max", nullable = false)
	@ColumnRenderingHints(columnIndex = 6)
	public int getCreditMaximumAmount() {
		return this.creditMaximumAmount;
	}

	public void setCreditMaximumAmount(int creditMaximumAmount) {
		this.creditMaximumAmount = creditMaximumAmount;
	}

	/**
	 * Returns null when no name is set.
	 */
	@Override
	public String toTableString() {
		return this.getName();
	}
}
