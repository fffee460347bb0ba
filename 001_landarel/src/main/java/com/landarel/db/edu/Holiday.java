/*
 * Maps a row of holiday to an object holding a name and a start and end date. The getters carry
 * the mappings and columnIndex hints 1 to 3. toTableString shows the name.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "holiday")
public final class Holiday extends Data
{
	private String name;
	private Date startDate;
	private Date endDate;
	
	public Holiday() {}
	
	public Holiday(String name, Date startDate, Date endDate)
	{
		setName(name);
		setStartDate(startDate);
		setEndDate(endDate);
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
	
	/**
	 * Start and end are set separately, and this class does not check that the start comes first.
	 */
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
	
	/**
	 * Only the name is shown, so the date range does not appear in the table text.
	 */
	@Override
	public String toTableString()
	{
		return getName();
	}
}
