/*
 * Report request for one data model class, dated to the current moment. It is therefore always a
 * DAY window from today's midnight to tomorrow's. A null model class is rejected.
 */
package com.landarel.report.request;

import com.landarel.io.Data;

import java.util.Date;

public class TableReportRequest<D extends Data> extends ReportRequest {

  private final Class<D> model;

  public TableReportRequest(final Class<D> model) {
    super(new Date());
    if (model == null) throw new IllegalArgumentException();
    this.model = model;
  }

  public Class<D> model() {
    return this.model;
  }
}
