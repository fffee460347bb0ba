/*
 * Maps a course that can be offered to the course table. Each row holds a name, a long
 * description, default hourly and season pass prices, and an offered flag. The course shows itself
 * in tables by name.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Stores the information for every course type
 * that could be offered.
 */
@Entity
@Table(name = "course")
public final class Course extends Data {

    private String name;
    private String description;
    private float hourlyDefaultPrice;
    private float seasonPassDefaultPrice;
    /**
     * Only offered is declared non-null. The prices are primitives too, so a price that was never
     * set reads as 0.0 rather than null.
     */
    private boolean offered;

    /**
     * The persistence provider requires this constructor for loading rows.
     */
    public Course() {}

    public Course(String name, String description, float hourlyDefaultPrice, float seasonPassDefaultPrice, boolean offered) {
        setName(name);
        setDescription(description);
        setHourlyDefaultPrice(hourlyDefaultPrice);
        setSeasonPassDefaultPrice(seasonPassDefaultPrice);
        setOffered(offered);
    }

    @Column(name = "name")
    @ColumnRenderingHints(columnIndex = 1)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The declared length of 32767 makes this column far wider than the other text columns, which
     * keep the JPA default length of 255.
     */
    @Column(name = "description", length = 32767)
    @ColumnRenderingHints(columnIndex = 2)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The price columns carry no nullable flag, but as primitive floats they are never null in
     * memory.
     */
    @Column(name = "hourly_default_price")
    @ColumnRenderingHints(columnIndex = 3)
    public float getHourlyDefaultPrice() {
        return hourlyDefaultPrice;
    }

    public void setHourlyDefaultPrice(float hourlyDefaultPrice) {
        this.hourlyDefaultPrice = hourlyDefaultPrice;
    }

    @Column(name = "season_pass_default_price")
    @ColumnRenderingHints(columnIndex = 4)
    public float getSeasonPassDefaultPrice() {
        return seasonPassDefaultPrice;
    }

    public void setSeasonPassDefaultPrice(float seasonPassDefaultPrice) {
        this.seasonPassDefaultPrice = seasonPassDefaultPrice;
    }

    @Column(name = "offered", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }
    
    @Override
    public String toTableString() {
        return getName();
    }

}
