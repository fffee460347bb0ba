/*
 * Report request that spans a Batch's own start and end dates exactly, without widening them to
 * whole days.
 */
package com.landarel.report.request;

import com.landarel.db.reports.Batch;

public class BatchReportRequest extends ReportRequest {

  private final Batch batch;

  public BatchReportRequest(final Batch batch) {
    super(batch.getStartDate(), batch.getEndDate(), false);
    this.batch = batch;
  }

  public Batch batch() {
    return this.batch;
  }
}
