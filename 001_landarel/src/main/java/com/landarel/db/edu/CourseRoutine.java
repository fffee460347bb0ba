/*
 * Maps a row of course_routine to an object linking a course section to a days string and a start
 * and end time. Both times are stored as time of day only. The getters carry the mappings and
 * columnIndex hints 1 to 4, and the four-argument constructor sets each field through its setter.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "course_routine")
public final class CourseRoutine extends Data
{
	private CourseSection section;
	/**
	 * Kept as free text; nothing here checks its format.
	 */
	private String days;
	private Date startDate;
	private Date endDate;
	
	public CourseRoutine() {}
	
	public CourseRoutine(CourseSection section, String days, Date startDate, Date endDate)
	{
		setSection(section);
		setDays(days);
		setStartDate(startDate);
		setEndDate(endDate);
	}
	
	/**
	 * Many routines can belong to one section through section_id.
	 */
	@ManyToOne
	@JoinColumn(name = "section_id")
	@ColumnRenderingHints(columnIndex = 1)
	public CourseSection getSection()
	{
		return section;
	}
	
	public void setSection(CourseSection section)
	{
		this.section = section;
	}
	
	@Column(name = "days")
	@ColumnRenderingHints(columnIndex = 2)
	public String getDays()
	{
		return days;
	}
	
	public void setDays(String days)
	{
		this.days = days;
	}
	
	/**
	 * The TIME mapping keeps only the time of day even though the type is Date: a value for any
	 * day at 14:30 comes back as 14:30 with the day dropped.
	 */
	@Temporal(TemporalType.TIME)
	@Column(name = "start_time")
	@ColumnRenderingHints(columnIndex = 3)
	public Date getStartDate()
	{
		return startDate;
	}
	
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	/**
	 * Uses the same TIME mapping as the start, in end_time; nothing here checks that it falls
	 * after the start.
	 */
	@Temporal(TemporalType.TIME)
	@Column(name = "end_time")
	@ColumnRenderingHints(columnIndex = 4)
	public Date getEndDate()
	{
		return endDate;
	}
	
	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
