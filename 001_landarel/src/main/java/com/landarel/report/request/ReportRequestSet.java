/*
 * Holds a fixed group of report requests. A null array is rejected but an empty one is allowed,
 * and requests() returns a copy so callers cannot reorder the stored array.
 */
package com.landarel.report.request;

import java.util.Arrays;

public class ReportRequestSet {

  private final ReportRequest[] requests;

  public ReportRequestSet(final ReportRequest... requests) {
    if (requests == null) throw new IllegalArgumentException();
    this.requests = Arrays.copyOf(requests, requests.length);
  }

  public ReportRequest[] requests() {
    return Arrays.copyOf(this.requests, this.requests.length);
  }
}
