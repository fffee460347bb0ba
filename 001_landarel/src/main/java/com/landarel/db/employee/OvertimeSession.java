/*
 * Stores one stretch of overtime for a user in the overtime_session table, with a description, a
 * wage and a duration. The user is a many-to-one reference through user_id, and the other three
 * are non-null columns.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "overtime_session")
public final class OvertimeSession extends Data {

  private User user;
  private String description;
  /**
   * Wage and duration are primitives, so an instance made with the no-argument constructor holds 0
   * for both until they are set. The shown code does no arithmetic on them and fixes no units.
   */
  private float wage;
  private long duration;

  public OvertimeSession() {
    super();
  }

  public OvertimeSession(User user, String description, float wage, long duration) {
    super();
    setUser(user);
    setDescription(description);
    setWage(wage);
    setDuration(duration);
  }

  @ManyToOne
  @JoinColumn(name = "user_id")
  @ColumnRenderingHints(columnIndex = 1)
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  @Column(name = "description", nullable = false)
  @ColumnRenderingHints(columnIndex = 2)
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Column(name = "wage", nullable = false)
  @ColumnRenderingHints(columnIndex = 3)
  public float getWage() {
    return wage;
  }

  public void setWage(float wage) {
    this.wage = wage;
  }

  @Column(name = "duration", nullable = false)
  @ColumnRenderingHints(columnIndex = 4)
  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }
}
