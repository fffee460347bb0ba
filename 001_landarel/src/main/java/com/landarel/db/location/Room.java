/*
 * Maps a row of room to an object holding a name, a store reference and a capacity. The getters
 * carry the mappings and columnIndex hints 1 to 3. toTableString puts the store's nickname in
 * front of the room name when a store is set.
 */
package com.landarel.db.location;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "room")
public final class Room extends Data {

  private String name;
  private Store store;
  /**
   * A primitive int for the nullable=false column; it is 0 until a value is set.
   */
  private int capacity;

  public Room() {
    super();
  }

  public Room(String name, Store store, int capacity) {
    super();
    setName(name);
    setStore(store);
    setCapacity(capacity);
  }

  @Column(name = "name")
  @ColumnRenderingHints(columnIndex = 1)
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @ManyToOne
  @JoinColumn(name = "store_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Store getStore() {
    return store;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  @Column(name = "capacity", nullable = false)
  @ColumnRenderingHints(columnIndex = 3)
  public int getCapacity() {
    return capacity;
  }

  public void setCapacity(int capacity) {
    this.capacity = capacity;
  }

  /**
   * With a store, the nickname "Main" and the name "R1" give "Main - R1"; with no store the result
   * is just "R1", which avoids calling getNickname on null.
   */
  @Override
  public String toTableString() {
    return (getStore() == null ? "" : getStore().getNickname() + " - ") + getName();
  }
}
