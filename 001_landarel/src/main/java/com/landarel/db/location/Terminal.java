/*
 * Maps a register terminal to the terminal table with an address string, the store it belongs to
 * and the user who last used it. The one-argument constructor leaves store and last user null.
 */
package com.landarel.db.location;

import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "terminal")
public final class Terminal extends Data {

  private String address;
  private Store store;
  private User lastUser;

  public Terminal() {
    super();
  }

  public Terminal(String address) {
    super();
    setAddress(address);
  }

  public Terminal(String address, Store store, User user) {
    super();
    setAddress(address);
    setStore(store);
    setLastUser(user);
  }

  @Column(name = "address")
  @ColumnRenderingHints(columnIndex = 1)
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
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

  @ManyToOne
  @JoinColumn(name = "last_user")
  @ColumnRenderingHints(columnIndex = 3)
  public User getLastUser() {
    return lastUser;
  }

  public void setLastUser(User user) {
    lastUser = user;
  }

  /**
   * Builds a label from the inherited id and the store nickname, with no space before the bracket:
   * id 3 in a store nicknamed Main gives "Register 3[Main]". It throws NullPointerException when
   * store is null, as it is after the one-argument constructor.
   */
  @Override
  public String toTableString() {
    return "Register " + getId() + "[" + getStore().getNickname() + "]";
  }
}
