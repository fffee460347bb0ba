/*
 * Maps a row of errand_session to an object recording a user, a terminal, a description, start and
 * end timestamps and an amount of money taken. The constructor fills every field except the end,
 * so an errand stays without an end date until setEndDate is called. toTableString builds its
 * display text from the user's own table string and the description.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.db.location.Terminal;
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
@Table(name = "errand_session")
public final class ErrandSession extends Data {

  private User user;
  private Terminal terminal;
  private String description;
  private Date startDate;
  private Date endDate;
  /**
   * A primitive float for the nullable=false column, so it holds 0 when it is not set. Values are
   * binary floats, so 0.1 is stored as the nearest float and not as an exact decimal.
   */
  private float moneyTaken;

  public ErrandSession() {
    super();
  }

  /**
   * Leaves endDate null; the caller records the end later through setEndDate.
   */
  public ErrandSession(User user, Terminal terminal, String description, Date startDate, float moneyTaken) {
    super();
    setUser(user);
    setTerminal(terminal);
    setDescription(description);
    setStartDate(startDate);
    setMoneyTaken(moneyTaken);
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

  /**
   * Several errand sessions can point to one terminal through terminal_id.
   */
  @ManyToOne
  @JoinColumn(name = "terminal_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Terminal getTerminal() {
    return terminal;
  }

  public void setTerminal(Terminal terminal) {
    this.terminal = terminal;
  }

  @Column(name = "description")
  @ColumnRenderingHints(columnIndex = 3)
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "start_date")
  @ColumnRenderingHints(columnIndex = 4)
  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "end_date")
  @ColumnRenderingHints(columnIndex = 5)
  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  @Column(name = "money_taken", nullable = false)
  @ColumnRenderingHints(columnIndex = 6)
  public float getMoneyTaken() {
    return moneyTaken;
  }

  public void setMoneyTaken(float moneyTaken) {
    this.moneyTaken = moneyTaken;
  }

  /**
   * Needs a non-null user, since it calls the user's toTableString; a null description appears as
   * the text null, for example "A B - null".
   */
  @Override
  public String toTableString() {
    return getUser().toTableString() + " - " + getDescription();
  }
}
