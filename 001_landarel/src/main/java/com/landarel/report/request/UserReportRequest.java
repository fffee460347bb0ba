package com.landarel.report.request;

import com.landarel.db.account.User;

import java.util.Date;

/**
 * Report request tied to one User. Its four constructors match ReportRequest's, forwarding the
 * dates and adjust flag.
 */
public class UserReportRequest extends ReportRequest {

  private final User user;

  public UserReportRequest(final User user, final Date date) {
    super(date);
    // Date checks run in the superclass first; a null user then throws IllegalArgumentException.
    if (user == null) throw new IllegalArgumentException();
    this.user = user;
  }

  public UserReportRequest(final User user, final Date start, final Date end) {
    super(start, end);
    if (user == null) throw new IllegalArgumentException();
    this.user = user;
  }

  public UserReportRequest(final User user, final Date date, final boolean adjust) {
    super(date, adjust);
    if (user == null) throw new IllegalArgumentException();
    this.user = user;
  }

  public UserReportRequest(final User user, final Date start, final Date end, final boolean adjust) {
    super(start, end, adjust);
    if (user == null) throw new IllegalArgumentException();
    this.user = user;
  }

  public User user() {
    return this.user;
  }
}
