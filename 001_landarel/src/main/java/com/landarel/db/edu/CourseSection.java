/*
 * Describes one section of a semester course: the SemesterCourse it belongs to, its section
 * number, the classroom it uses, an enrolled count and a syllabus string. Unlike the final entity
 * classes around it, this class can be subclassed, and a non-final class also lets Hibernate
 * create lazy proxies for it.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "course_section")
public class CourseSection extends Data
{
	private SemesterCourse course;
	/**
	 * Stored in section_id as an ordinary integer column, separate from the entity's own
	 * identifier; an unset value is 0.
	 */
	private int sectionId;
	private Classroom room;
	/**
	 * A stored number set by callers, not computed from Enrollment rows here, so it only matches
	 * the recorded enrollments if callers keep the two in step.
	 */
	private int enrolled;
	private String syllabus;
	
	public CourseSection() {}
	
	/**
	 * Argument order is course, section number, room, enrolled count, then syllabus; the two int
	 * parameters can be swapped without a compile error.
	 */
	public CourseSection(SemesterCourse course, int sectionId, Classroom room, int enrolled, String syllabus)
	{
		setSemesterCourse(course);
		setSectionId(sectionId);
		setRoom(room);
		setEnrolled(enrolled);
		setSyllabus(syllabus);
	}
	
	@ManyToOne
	@JoinColumn(name = "course_id")
	@ColumnRenderingHints(columnIndex = 1)
	public SemesterCourse getSemesterCourse()
	{
		return course;
	}
	
	public void setSemesterCourse(SemesterCourse course)
	{
		this.course = course;
	}
	
	@Column(name = "section_id", nullable = false)
	@ColumnRenderingHints(columnIndex = 2)
	public int getSectionId()
	{
		return sectionId;
	}
	
	public void setSectionId(int sectionId)
	{
		this.sectionId = sectionId;
	}
	
	@ManyToOne
	@JoinColumn(name = "classroom_id")
	@ColumnRenderingHints(columnIndex = 3)
	public Classroom getRoom()
	{
		return room;
	}
	
	public void setRoom(Classroom room)
	{
		this.room = room;
	}
	
	@Column(name = "enrolled", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public int getEnrolled()
	{
		return enrolled;
	}
	
	public void setEnrolled(int enrolled)
	{
		this.enrolled = enrolled;
	}
	
	@Column(name = "syllabus")
	@ColumnRenderingHints(columnIndex = 5)
	public String getSyllabus()
	{
		return syllabus;
	}
	
	public void setSyllabus(String syllabus)
	{
		this.syllabus = syllabus;
	}
}
