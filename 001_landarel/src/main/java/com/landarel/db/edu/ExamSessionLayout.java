/*
 * Describes one entry in an exam group layout: the group it belongs to, an assigned tutor user, a
 * heading and description, and integer index and duration values. Many entries can share one group
 * through the group_id join. The index property is stored in a column named group_index.
 */
package com.landarel.db.edu;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "exam_layout")
public class ExamSessionLayout extends Data
{
	/**
	 * ExamSessionGroupLayout keeps no collection of its entries, so entries are reached by
	 * querying on group_id.
	 */
	private ExamSessionGroupLayout group;
	private User tutor;
	private String heading;
	private String description;
	private int index;
	private int duration;
	
	public ExamSessionLayout() {}
	
	/**
	 * The first argument is the group this entry belongs to, stored through setGroup.
	 */
	public ExamSessionLayout(ExamSessionGroupLayout layout, User tutor, String heading, String description, int index, int duration)
	{
		setGroup(layout);
		setTutor(tutor);
		setHeading(heading);
		setDescription(description);
		setIndex(index);
		setDuration(duration);
	}
	
	@ManyToOne
	@JoinColumn(name = "group_id")
	@ColumnRenderingHints(columnIndex = 1)
	public ExamSessionGroupLayout getGroup()
	{
		return group;
	}
	
	public void setGroup(ExamSessionGroupLayout layout)
	{
		this.group = layout;
	}
	
	@ManyToOne
	@JoinColumn(name = "tutor_id")
	@ColumnRenderingHints(columnIndex = 2)
	public User getTutor()
	{
		return tutor;
	}
	
	public void setTutor(User tutor)
	{
		this.tutor = tutor;
	}
	
	@Column(name = "heading")
	@ColumnRenderingHints(columnIndex = 3)
	public String getHeading()
	{
		return heading;
	}
	
	public void setHeading(String heading)
	{
		this.heading = heading;
	}
	
	@Column(name = "description")
	@ColumnRenderingHints(columnIndex = 4)
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Mapped to group_index, not to a column named index; non-nullable, so an unset value is
	 * written as 0.
	 */
	@Column(name = "group_index", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	@Column(name = "duration", nullable = false)
	@ColumnRenderingHints(columnIndex = 6)
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	@Override
	public String toTableString()
	{
		// Shows the heading alone, which is null when none was set.
		return getHeading();
	}
}
