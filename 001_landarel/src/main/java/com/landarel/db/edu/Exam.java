/*
 * Persists an exam that belongs to one course section, with a name and a date, and owns an
 * optional ExamSessionGroupLayout. The layout side owns the one-to-one join, so the exam_id column
 * lives in the layout table, and getLayout here is the inverse side, mapped by the layout's exam
 * property.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;

@Entity
@Table(name = "exam")
public final class Exam extends Data
{
	private CourseSection section;
	private String name;
	private Date date;
	private ExamSessionGroupLayout layout;
	
	public Exam() {}
	
	/**
	 * Leaves layout null; to attach one, call setLayout and also point the layout's exam back at
	 * this exam.
	 */
	public Exam(CourseSection section, String name, Date date)
	{
		setSection(section);
		setName(name);
		setDate(date);
	}
	
	@ManyToOne
	@JoinColumn(name = "section_id")
	@Filter(name = "state", condition = ":state = inactive")
	@ColumnRenderingHints(columnIndex = 1)
	public CourseSection getSection()
	{
		return section;
	}

	public void setSection(CourseSection section)
	{
		this.section = section;
	}
	
	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 2)
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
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
	
	/**
	 * Cascading ALL with orphan removal means saving or deleting an exam also saves or deletes its
	 * layout, and replacing or nulling the layout deletes the old one; only the layout's exam
	 * property writes the join column. The layout is loaded eagerly with the exam.
	 */
	@OneToOne(targetEntity = ExamSessionGroupLayout.class, mappedBy = "exam", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	public ExamSessionGroupLayout getLayout()
	{
		return layout;
	}
	
	public void setLayout(ExamSessionGroupLayout layout)
	{
		this.layout = layout;
	}
	
	@Override
	public String toTableString()
	{
		return getName();
	}
}
