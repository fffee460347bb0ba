package com.landarel.report.request;

import com.landarel.db.location.Room;

import java.util.Date;

/**
 * Report request tied to one Room. Its four constructors match ReportRequest's, passing the dates
 * and adjust flag through.
 */
public class RoomReportRequest extends ReportRequest {

  private final Room room;

  public RoomReportRequest(final Room room, final Date date) {
    super(date);
    // Dates are validated by the superclass first; a null room then throws
    // IllegalArgumentException.
    if (room == null) throw new IllegalArgumentException();
    this.room = room;
  }

  public RoomReportRequest(final Room room, final Date start, final Date end) {
    super(start, end);
    if (room == null) throw new IllegalArgumentException();
    this.room = room;
  }

  public RoomReportRequest(final Room room, final Date date, final boolean adjust) {
    super(date, adjust);
    if (room == null) throw new IllegalArgumentException();
    this.room = room;
  }

  public RoomReportRequest(final Room room, final Date start, final Date end, final boolean adjust) {
    super(start, end, adjust);
    if (room == null) throw new IllegalArgumentException();
    this.room = room;
  }

  public Room room() {
    return this.room;
  }
}
