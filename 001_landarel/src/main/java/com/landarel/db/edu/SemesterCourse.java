/*
 * Persists one offering of a course in a semester as a row of the semester_course table. It links
 * a course, a professor and a semester through many-to-one foreign keys, and also holds a
 * subcourse label, an offered flag and a default beta check price. Mapping annotations sit on the
 * getters, and each getter also carries a ColumnRenderingHints columnIndex from 1 to 6. The
 * no-argument constructor lets JPA build instances, while the full constructor routes every value
 * through its setter.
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
@Table(name = "semester_course")
public class SemesterCourse extends Data {

  private Course course;
  private Professor professor;
  private Semester semester;
  private String subcourse;
  /**
   * offered is a primitive, so a new instance starts false and this field can never hand null to
   * the non-null offered column.
   */
  private boolean offered;
  private float betaCheckDefaultPrice;

  public SemesterCourse() {
    super();
  }

  public SemesterCourse(Course course, Professor professor, Semester semester, String subcourse,
      boolean offered, float betaCheckDefaultPrice) {
    super();
    setCourse(course);
    setProfessor(professor);
    setSemester(semester);
    setSubcourse(subcourse);
    setOffered(offered);
    setBetaCheckDefaultPrice(betaCheckDefaultPrice);
  }

  @ManyToOne
  @JoinColumn(name = "course_id")
  @ColumnRenderingHints(columnIndex = 1)
  public Course getCourse() {
    return course;
  }

  public void setCourse(Course course) {
    this.course = course;
  }

  @ManyToOne
  @JoinColumn(name = "professor_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Professor getProfessor() {
    return professor;
  }

  public void setProfessor(Professor professor) {
    this.professor = professor;
  }

  @ManyToOne
  @JoinColumn(name = "semester_id")
  @ColumnRenderingHints(columnIndex = 3)
  public Semester getSemester() {
    return semester;
  }

  public void setSemester(Semester semester) {
    this.semester = semester;
  }

  @Column(name = "subcourse")
  @ColumnRenderingHints(columnIndex = 4)
  public String getSubcourse() {
    return subcourse;
  }

  public void setSubcourse(String subcourse) {
    this.subcourse = subcourse;
  }

  @Column(name = "offered", nullable = false)
  @ColumnRenderingHints(columnIndex = 5)
  public boolean isOffered() {
    return offered;
  }

  public void setOffered(boolean offered) {
    this.offered = offered;
  }

  @Column(name = "beta_check_default_price", nullable = false)
  @ColumnRenderingHints(columnIndex = 6)
  public float getBetaCheckDefaultPrice() {
    return betaCheckDefaultPrice;
  }

  public void setBetaCheckDefaultPrice(float betaCheckDefaultPrice) {
    this.betaCheckDefaultPrice = betaCheckDefaultPrice;
  }

  /**
   * Joins the course name and the professor name with a dash, so a course named A taught by
   * professor B gives "A - B". It throws NullPointerException if either the course or the
   * professor is unset.
   */
  @Override
  public String toTableString() {
    return getCourse().getName() + " - " + getProfessor().getName();
  }
}
