/*
 * Maps a mailing address to the address table: two free-text lines, a city, a State enum and a
 * numeric zip code. The persistence provider reads and writes each value through the annotated
 * getters and their setters. The full constructor also routes every value through the setters, and
 * the address shows itself in tables by its first line.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;
import com.landarel.util.State;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;

/**
 * Stores mailing address data.
 */
@Entity
@Table(name = "address")
@Filter(name = "inactive", condition = "0")
public final class Address extends Data {

    private String fieldOne;
    private String fieldTwo;
    private String city;
    private State state;
    /**
     * Held as text, so a code with a leading zero keeps it: 02134 stays 02134.
     */
    private String zipcode;

    /**
     * The persistence provider needs this no-argument constructor to build instances when it loads
     * rows.
     */
    public Address() {}
    
    public Address(String fieldOne, String fieldTwo, String city, State state, String zipcode) {
        setFieldOne(fieldOne);
        setFieldTwo(fieldTwo);
        setCity(city);
        setState(state);
        setZipcode(zipcode);
    }

    @Column(name = "field_one")
    @ColumnRenderingHints(columnIndex = 1)
    public String getFieldOne() {
        return fieldOne;
    }

    public void setFieldOne(String fieldOne) {
        this.fieldOne = fieldOne;
    }

    @Column(name = "field_two")
    @ColumnRenderingHints(columnIndex = 2)
    public String getFieldTwo() {
        return fieldTwo;
    }

    public void setFieldTwo(String fieldTwo) {
        this.fieldTwo = fieldTwo;
    }

    @Column(name = "city")
    @ColumnRenderingHints(columnIndex = 3)
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Stored by constant name, so renaming a State constant leaves existing rows that no longer
     * match any constant. Reordering the constants does not affect stored rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    @ColumnRenderingHints(columnIndex = 4)
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Column(name = "zipcode", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    @Override
    public String toTableString() {
        return getFieldOne();
    }
    
}
