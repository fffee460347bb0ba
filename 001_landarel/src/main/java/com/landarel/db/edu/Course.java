/*
 * Persists a course with a name, a large-object description, two default prices and an offered
 * flag. toTableString reduces the course to its name for table display. The prices are
 * single-precision floats, so a value such as 19.99 is held only approximately, and sums of many
 * such prices can drift by fractions of a cent.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "course")
public final class Course extends Data
{
	private String name;
	private String description;
	private float hourlyDefaultPrice;
	private float seasonPassDefaultPrice;
	private boolean offered;
	
	public Course() {}
	
	public Course(String name, String description, float hourlyDefaultPrice, float seasonPassDefaultPrice, boolean offered)
	{
		setName(name);
		setDescription(description);
		setHourlyDefaultPrice(hourlyDefaultPrice);
		setSeasonPassDefaultPrice(seasonPassDefaultPrice);
		setOffered(offered);
	}
	
	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 1)
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Lob
	@Column(name = "description")
	@ColumnRenderingHints(columnIndex = 2)
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Column(name = "hourly_default_price")
	@ColumnRenderingHints(columnIndex = 3)
	public float getHourlyDefaultPrice()
	{
		return hourlyDefaultPrice;
	}
	
	public void setHourlyDefaultPrice(float hourlyDefaultPrice)
	{
		this.hourlyDefaultPrice = hourlyDefaultPrice;
	}
	
	@Column(name = "season_pass_default_price")
	@ColumnRenderingHints(columnIndex = 4)
	public float getSeasonPassDefaultPrice()
	{
		return seasonPassDefaultPrice;
	}
	
	public void setSeasonPassDefaultPrice(float seasonPassDefaultPrice)
	{
		this.seasonPassDefaultPrice = seasonPassDefaultPrice;
	}
	
	/**
	 * Primitive and non-nullable, so a course built with the no-argument constructor defaults to
	 * not offered.
	 */
	@Column(name = "offered", nullable = false)
	@ColumnRenderingHints(columnIndex = 5)
	public boolean isOffered()
	{
		return offered;
	}
	
	public void setOffered(boolean offered)
	{
		this.offered = offered;
	}
	
	@Override
	public String toTableString()
	{
		return getName();
	}
}
