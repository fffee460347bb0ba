/*
 * Maps a row of store to an object holding a nickname, an address reference, a phone number and a
 * class delay. The address is a separate entity joined through address_id. The getters carry the
 * mappings and columnIndex hints 1 to 4, and toTableString shows the nickname, which Room also
 * uses as a prefix in its own table text.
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
@Table(name = "store")
public final class Store extends Data {

  private String nickname;
  /**
   * Several stores can share one Address row through address_id.
   */
  private Address address;
  private String phoneNumber;
  /**
   * A long for the nullable=false column; it is 0 after the no-argument constructor, and a
   * five-minute allowance is stored as 300000.
   */
  private long classDelay;

  public Store() {
    super();
  }

  public Store(String nickname, Address address, String phoneNumber, long classDelay) {
    super();
    setNickname(nickname);
    setAddress(address);
    setPhoneNumber(phoneNumber);
    setClassDelay(classDelay);
  }

  @Column(name = "nickname")
  @ColumnRenderingHints(columnIndex = 1)
  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  @ManyToOne
  @JoinColumn(name = "address_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Address getAddress() {
    return address;
  }

  public void setAddress(Address address) {
    this.address = address;
  }

  @Column(name = "phone_number")
  @ColumnRenderingHints(columnIndex = 3)
  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  /**
   * The time, in milliseconds, that a class may run late at this store.
   * 
   * @return class delay
   */
  @Column(name = "class_delay", nullable = false)
  @ColumnRenderingHints(columnIndex = 4)
  public long getClassDelay() {
    return classDelay;
  }

  public void setClassDelay(long classDelay) {
    this.classDelay = classDelay;
  }

  /**
   * Returns the nickname alone; a null nickname returns null here rather than text.
   */
  @Override
  public String toTableString() {
    return getNickname();
  }
}
