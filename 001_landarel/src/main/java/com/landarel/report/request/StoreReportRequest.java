package com.landarel.report.request;

import com.landarel.db.location.Store;

import java.util.Date;

/**
 * Report request tied to one Store. Its four constructors match ReportRequest's, passing the dates
 * and adjust flag through.
 */
public class StoreReportRequest extends ReportRequest {

  private final Store store;

  public StoreReportRequest(final Store store, final Date date) {
    super(date);
    // The superclass validates the dates before this check, so a null date fails first; a null
    // store throws IllegalArgumentException.
    if (store == null) throw new IllegalArgumentException();
    this.store = store;
  }

  public StoreReportRequest(final Store store, final Date start, final Date end) {
    super(start, end);
    if (store == null) throw new IllegalArgumentException();
    this.store = store;
  }

  public StoreReportRequest(final Store store, final Date date, final boolean adjust) {
    super(date, adjust);
    if (store == null) throw new IllegalArgumentException();
    this.store = store;
  }

  public StoreReportRequest(final Store store, final Date start, final Date end, final boolean adjust) {
    super(start, end, adjust);
    if (store == null) throw new IllegalArgumentException();
    this.store = store;
  }

  public Store store() {
    return this.store;
  }
}
