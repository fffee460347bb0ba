package com.landarel.db.location;

import com.landarel.io.Data;
import com.landarel.util.State;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

@Entity
@Table(name = "address")
public final class Address extends Data {

  private String fieldOne;
  private String fieldTwo;
  private String city;
  private State state;
  private String zipcode;

  public Address() {
    super();
  }

  public Address(String fieldOne, String fieldTwo, String city, State state, String zipcode) {
    super();
    setFieldOne(fieldOne);
    setFieldTwo(fieldTwo);
    setCity(city);
    setState(state);
    setZipcode(zipcode);
  }
  
  /**
   * The first line of an Address Entry, typically litters the name and number
   * of the street.
   * 
   * @return field one
   */
  @Column(name = "field_one")
  @ColumnRenderingHints(columnIndex = 1)
  public String getFieldOne() {
    return fieldOne;
  }

  /**
   * The first line of an Address Entry, typically litters the name and number
   * of the street.
   * 
   * @param fieldOne
   */
  public void setFieldOne(String fieldOne) {
    this.fieldOne = fieldOne;
  }

  /**
   * The second line of an address, typically contains information about the
   * suite or subdivision of an address.
   * 
   * @return field two
   */
  @Column(name = "field_two")
  @ColumnRenderingHints(columnIndex = 2)
  public String getFieldTwo() {
    return fieldTwo;
  }
  

  /**
   * The second line of an address, typically contains information about the
   * suite or subdivision of an address.
   * 
   * @param fieldTwo
   */
  public void setFieldTwo(String fieldTwo) {
    this.fieldTwo = fieldTwo;
  }

  /**
   * The third line of an address, typically contains information about the
   * city the address is located in.
   * 
   * @return city
   */
  @Column(name = "city")
  @ColumnRenderingHints(columnIndex = 3)
  public String getCity() {
    return city;
  }

  /**
   * The third line of an address, typically contains information about the
   * city the address is located in.
   * 
   * @param city
   */
  public void setCity(String city) {
    this.city = city;
  }

  /**
   * The forth line of an address, typically contains information about the
   * state the address is located int.
   * 
   * @return state
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "state")
  @ColumnRenderingHints(columnIndex = 4)
  public State getState() {
    return state;
  }

  /**
   * The forth line of an address, typically contains information about the
   * state the address is located int.
   * 
   * @param state
   */
  public void setState(State state) {
    this.state = state;
  }

  /**
   * The final line of an address, typically contains information about the
   * zipcode of the location.
   * 
   * @return zipcode
   */
  @Column(name = "zipcode", nullable = false)
  @ColumnRenderingHints(columnIndex = 5)
  public String getZipcode() {
    return zipcode;
  }

  /**
   * The final line of an address, typically contains information about the
   * zipcode of the location.
   * 
   * @param zipcode
   */
  public void setZipcode(String zipcode) {
    this.zipcode = zipcode;
  }

  @Override
  public String toTableString() {
    return getFieldOne();
  }
}
