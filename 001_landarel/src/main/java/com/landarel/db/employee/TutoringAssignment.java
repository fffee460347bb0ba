/*
 * Links a user to a semester course offering as a row of the tutoring_assignment table, using two
 * many-to-one references.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tutoring_assignment")
public final class TutoringAssignment extends Data {

  private User user;
  private SemesterCourse semesterCourse;

  public TutoringAssignment() {
    super();
  }

  public TutoringAssignment(User user, SemesterCourse course) {
    super();
    setUser(user);
    setSemesterCourse(course);
  }

  @ManyToOne
  @JoinColumn(name = "user_id")
  @ColumnRenderingHints(columnIndex = 1)
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  /**
   * The foreign key column is named semester_id, but the reference it holds is a SemesterCourse,
   * so that column is joined to semester_course rows rather than to semesters.
   */
  @ManyToOne
  @JoinColumn(name = "semester_id")
  @ColumnRenderingHints(columnIndex = 2)
  public SemesterCourse getSemesterCourse() {
    return semesterCourse;
  }

  public void setSemesterCourse(SemesterCourse semesterCourse) {
    this.semesterCourse = semesterCourse;
  }

}
