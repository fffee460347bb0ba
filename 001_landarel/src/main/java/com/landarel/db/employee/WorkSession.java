/*
 * Maps a row of work_session to an object recording a user and the start and end timestamps of a
 * working period. Both dates use TIMESTAMP, so the day and the time of day are kept. The
 * three-argument constructor sets all three fields at once through their setters.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "work_session")
public final class WorkSession extends Data {

  private User user;
  /**
   * Nothing here checks that the end comes after the start or that the end is present.
   */
  private Date startDate;
  private Date endDate;

  public WorkSession() {
    super();
  }

  public WorkSession(User user, Date startDate, Date endDate) {
    super();
    setUser(user);
    setStartDate(startDate);
    setEndDate(endDate);
  }

  /**
   * Many work sessions can belong to one user through user_id.
   */
  @ManyToOne
  @JoinColumn(name = "user_id")
  @ColumnRenderingHints(columnIndex = 1)
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "start_date")
  @ColumnRenderingHints(columnIndex = 2)
  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "end_date")
  @ColumnRenderingHints(columnIndex = 3)
  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
}
