/*
 * Semester report request narrowed to one Course. The semester supplies the dates, and a null
 * course throws IllegalArgumentException.
 */
package com.landarel.report.request;

import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;

public class SemesterCourseReportRequest extends SemesterReportRequest {

  private final Course course;

  public SemesterCourseReportRequest(final Semester semester, final Course course) {
    super(semester);
    if (course == null) throw new IllegalArgumentException();
    this.course = course;
  }

  public Course course() {
    return this.course;
  }
}
