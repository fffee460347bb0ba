/*
 * Links one user to one semester course through a many-to-one join on each side, so many
 * enrollment rows may share the same user or the same course.
 */
package com.landarel.db.account;

import com.landarel.db.edu.SemesterCourse;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "enrollment")
public final class Enrollment extends Data
{
	private User user;
	private SemesterCourse course;
	
	public Enrollment() {}
	
	public Enrollment(User user, SemesterCourse course)
	{
		setUser(user);
		setSemesterCourse(course);
	}
	
	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 1)
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	/**
	 * With property access the mapped property is semesterCourse, although the backing field is
	 * named course; the join column is course_id.
	 */
	@ManyToOne
	@JoinColumn(name = "course_id")
	@ColumnRenderingHints(columnIndex = 2)
	public SemesterCourse getSemesterCourse()
	{
		return course;
	}
	
	public void setSemesterCourse(SemesterCourse course)
	{
		this.course = course;
	}
}
