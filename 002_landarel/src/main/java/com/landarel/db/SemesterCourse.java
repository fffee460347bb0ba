/*
 * Records one offering of a Course by a Professor in a Semester, with an offered flag and a
 * default price stored as beta_check_default_price. Each reference is many-to-one, so a course,
 * professor or semester can appear in many offerings. TutoringAssignment points at rows of this
 * class to tie users to an offering.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "semester_course")
public class SemesterCourse extends Data {

	private Course course;
	private Professor professor;
	private Semester semester;
	/**
	 * A primitive boolean and float back the non-nullable columns, so new rows default to false
	 * and 0.0 unless set.
	 */
	private boolean offered;
	private float betaCheckDefaultPrice;

	public SemesterCourse() {}

	public SemesterCourse(Course course, Professor professor, Semester semester, boolean offered,
			float betaCheckDefaultPrice) {
		this.setCourse(course);
		this.setProfessor(professor);
		this.setSemester(semester);
		this.setOffered(offered);
		this.setBetaCheckDefaultPrice(betaCheckDefaultPrice);
	}

	@ManyToOne
	@JoinColumn(name = "course_id")
	@ColumnRenderingHints(columnIndex = 1)
	public Course getCourse() {
		return this.course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	@ManyToOne
	@JoinColumn(name = "professor_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Professor getProfessor() {
		return this.professor;
	}

	public void setProfessor(Professor professor) {
		this.professor = professor;
	}

	@ManyToOne
	@JoinColumn(name = "semester_id")
	@ColumnRenderingHints(columnIndex = 3)
	public Semester getSemester() {
		return this.semester;
	}

	public void setSemester(Semester semester) {
		this.semester = semester;
	}

	@Column(name = "offered", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public boolean isOffered() {
		return this.offered;
	}

	public void setOffered(boolean offered) {
		this.offered = offered;
	}

	@Column(name = "beta_check_default_price", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public float getBetaCheckDefaultPrice() {
		return this.betaCheckDefaultPrice;
	}

	public void setBetaCheckDefaultPrice(float betaCheckDefaultPrice) {
		this.betaCheckDefaultPrice = betaCheckDefaultPrice;
	}

	/**
	 * Both course and professor must be set, or building the label throws NullPointerException. It
	 * uses the professor's raw name, not Professor.toTableString.
	 */
	@Override
	public String toTableString() {
		return this.getCourse().getName() + " - " + this.getProfessor().getName();
	}
}
