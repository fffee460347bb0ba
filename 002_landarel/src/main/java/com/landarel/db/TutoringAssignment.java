/*
 * Assigns a User to tutor a SemesterCourse offering, stored in tutoring_assignment. Both links are
 * many-to-one, so one user can hold many offerings and one offering can have many users.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tutoring_assignment")
public final class TutoringAssignment extends Data {

	private User user;
	private SemesterCourse semesterCourse;

	public TutoringAssignment() {}

	public TutoringAssignment(User user, SemesterCourse course) {
		this.setUser(user);
		this.setSemesterCourse(course);
	}

	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 1)
	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * The join column is named semester_id even though it references a SemesterCourse row, so
	 * schema changes must keep that name.
	 */
	@ManyToOne
	@JoinColumn(name = "semester_id")
	@ColumnRenderingHints(columnIndex = 2)
	public SemesterCourse getSemesterCourse() {
		return this.semesterCourse;
	}

	public void setSemesterCourse(SemesterCourse semesterCourse) {
		this.semesterCourse = semesterCourse;
	}
}
