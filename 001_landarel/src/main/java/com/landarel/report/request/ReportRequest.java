/*
 * Immutable date window for a report, labelled DAY or RANGE. Every constructor funnels into the
 * three-argument one, which rejects null dates. Adjusting is on by default.
 */
package com.landarel.report.request;

import com.landarel.report.RequestType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReportRequest {

  private final RequestType type;
  private final Date start;
  private final Date end;

  public ReportRequest(final Date date) {
    this(date, true);
  }

  public ReportRequest(final Date start, final Date end) {
    this(start, end, true);
  }

  public ReportRequest(final Date date, final boolean adjust) {
    this(date, date, adjust);
  }

  public ReportRequest(final Date start, final Date end, final boolean adjust) {
    if (start == null || end == null) throw new IllegalArgumentException();
    // The type comes from the raw dates, before any adjustment. A span under 24 whole hours, or a
    // negative one, is DAY: 23 hours gives DAY and 24 gives RANGE.
    this.type = ((start.equals(end) || TimeUnit.MILLISECONDS.toHours(end.getTime() - start.getTime()) < 24) ? RequestType.DAY : RequestType.RANGE);
    // Adjusting moves start to midnight of its day and end to the midnight after its day, using
    // the default calendar and time zone. A single date therefore yields a full 24-hour window.
    if (adjust) {
      final Calendar calendar = Calendar.getInstance();
      calendar.setTime(start);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      this.start = calendar.getTime();
      calendar.setTime(end);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      this.end = calendar.getTime();
    } else {
      this.start = start;
      this.end = end;
    }
  }

  public RequestType type() {
    return this.type;
  }

  public Date start() {
    return this.start;
  }

  public Date end() {
    return this.end;
  }
}
