/*
 * Report request covering a Semester's start and end dates, widened to whole days, and keeping the
 * semester for generators.
 */
package com.landarel.report.request;

import com.landarel.db.edu.Semester;

public class SemesterReportRequest extends ReportRequest {

  private final Semester semester;

  public SemesterReportRequest(final Semester semester) {
    super(semester.getStartDate(), semester.getEndDate());
    this.semester = semester;
  }

  public Semester semester() {
    return this.semester;
  }
}
