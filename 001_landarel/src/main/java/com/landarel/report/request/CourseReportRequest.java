/*
 * Report request tied to one Course. Each of the four constructors matches a ReportRequest
 * constructor, forwarding the dates and adjust flag.
 */
package com.landarel.report.request;

import com.landarel.db.edu.Course;

import java.util.Date;

public class CourseReportRequest extends ReportRequest {

  private final Course course;

  public CourseReportRequest(final Course course, final Date date) {
    super(date);
    // The superclass checks the dates first, so a null date throws before the null-course check;
    // both throw IllegalArgumentException.
    if (course == null) throw new IllegalArgumentException();
    this.course = course;
  }

  public CourseReportRequest(final Course course, final Date start, final Date end) {
    super(start, end);
    if (course == null) throw new IllegalArgumentException();
    this.course = course;
  }

  public CourseReportRequest(final Course course, final Date date, final boolean adjust) {
    super(date, adjust);
    if (course == null) throw new IllegalArgumentException();
    this.course = course;
  }

  public CourseReportRequest(final Course course, final Date start, final Date end, final boolean adjust) {
    super(start, end, adjust);
    if (course == null) throw new IllegalArgumentException();
    this.course = course;
  }

  public Course course() {
    return this.course;
  }
}
