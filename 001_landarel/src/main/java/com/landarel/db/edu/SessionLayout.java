/*
 * Maps a row of session_layout to an object tying an ExamSessionLayout to a start and end
 * timestamp. The getters carry the mappings and columnIndex hints 1 to 3. The three-argument
 * constructor sets all three fields through their setters.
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
@Table(name = "session_layout")
public final class SessionLayout extends Data
{
	/**
	 * Several SessionLayout rows can share one ExamSessionLayout through layout_id.
	 */
	private ExamSessionLayout layout;
	private Date startDate;
	private Date endDate;
	
	/**
	 * JPA needs this no-argument constructor to build the entity when loading.
	 */
	public SessionLayout() {}
	
	public SessionLayout(ExamSessionLayout layout, Date startDate, Date endDate)
	{
		setLayout(layout);
		setStartDate(startDate);
		setEndDate(endDate);
	}
	
	@ManyToOne
	@JoinColumn(name = "layout_id")
	@ColumnRenderingHints(columnIndex = 1)
	public ExamSessionLayout getLayout()
	{
		return layout;
	}
	
	public void setLayout(ExamSessionLayout layout)
	{
		this.layout = layout;
	}
	
	/**
	 * TIMESTAMP keeps both the day and the time of day, unlike the TIME columns in CourseRoutine.
	 */
	@Temporal(TemporalType.TIMESTAMP)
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
	
	@Temporal(TemporalType.TIMESTAMP)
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
}
