/*
 * Maps a row of room_assignment to an object pairing a user with a room. Both links are
 * many-to-one, so one user can appear in several rows and one room can be given to several users.
 * There is no toTableString override here.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.db.location.Room;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "room_assignment")
public final class RoomAssignment extends Data {

  private User user;
  private Room room;

  /**
   * No-argument constructor that JPA needs when it loads a row.
   */
  public RoomAssignment() {
    super();
  }

  public RoomAssignment(User user, Room room) {
    super();
    setUser(user);
    setRoom(room);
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

  @ManyToOne
  @JoinColumn(name = "room_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Room getRoom() {
    return room;
  }

  public void setRoom(Room room) {
    this.room = room;
  }

}
