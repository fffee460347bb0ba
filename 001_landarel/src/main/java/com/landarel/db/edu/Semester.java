/*
 * Persists a named semester with start and end dates, a float credit multiplier and two integer
 * maximums stored in check_max and credit_max. The three numeric columns are non-nullable and hold
 * Java primitives, so an entity built with the no-argument constructor writes 0 for each.
 * toTableString shows only the name.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "semester")
public final class Semester extends Data
{
	private String name;
	private Date startDate;
	private Date endDate;
	/**
	 * Single-precision float, so a multiplier such as 1.1 is held approximately, as about
	 * 1.10000002.
	 */
	private float creditMultiplier;
	private int checkMaximumAmount;
	private int creditMaximumAmount;
	
	public Semester() {}
	
	/**
	 * Argument order is name, start, end, multiplier, then the check maximum before the credit
	 * maximum; the two int parameters can be swapped without a compile error.
	 */
	public Semester(String name, Date startDate, Date endDate, float creditMultiplier, int checkMaximumAmount, int creditMaximumAmount)
	{
		setName(name);
		setStartDate(startDate);
		setEndDate(endDate);
		setCreditMultiplier(creditMultiplier);
		setCheckMaximumAmount(checkMaximumAmount);
		setCreditMaximumAmount(creditMaximumAmount);
	}
	
	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 1)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	@Column(name = "start_date")
	@ColumnRenderingHints(columnIndex = 2)
	public Date getStartDate()
	{
		return startDate;
	}
	
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	@Column(name = "end_date")
	@ColumnRenderingHints(columnIndex = 3)
	public Date getEndDate()
	{
		return endDate;
	}
	
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
	
	@Column(name = "credit_multiplier", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public float getCreditMultiplier()
	{
		return creditMultiplier;
	}
	
	public void setCreditMultiplier(float creditMultiplier)
	{
		this.creditMultiplier = creditMultiplier;
	}
	
	/**
	 * The Java property names map to the shorter columns check_max and credit_max, so queries
	 * written in SQL must use the column names.
	 */
	@Column(name = "check_max", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public int getCheckMaximumAmount()
	{
		return checkMaximumAmount;
	}
	
	public void setCheckMaximumAmount(int checkMaximumAmount)
	{
		this.checkMaximumAmount = checkMaximumAmount;
	}
	
	@Column(name = "credit_max", nullable = false)
	@ColumnRenderingHints(columnIndex = 6)
	public int getCreditMaximumAmount()
	{
		return creditMaximumAmount;
	}
	
	public void setCreditMaximumAmount(int creditMaximumAmount)
	{
		this.creditMaximumAmount = creditMaximumAmount;
	}
	
	@Override
	public String toTableString()
	{
		return getName();
	}
}
