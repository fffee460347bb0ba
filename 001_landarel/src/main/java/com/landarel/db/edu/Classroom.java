/*
 * Maps a row of classroom to an object holding a name, a building reference and a seating
 * capacity. The getters carry the JPA mappings and columnIndex hints 1 to 3. toTableString
 * displays the name.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "classroom")
public final class Classroom extends Data
{
	private String name;
	private Building building;
	/**
	 * A primitive int for the nullable=false column; a Classroom made with the no-argument
	 * constructor has a capacity of 0.
	 */
	private int capacity;
	
	public Classroom() {}
	
	public Classroom(String name, Building building, int capacity)
	{
		setName(name);
		setBuilding(building);
		setCapacity(capacity);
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
	
	/**
	 * Several classrooms can point to one building through building_id.
	 */
	@ManyToOne
	@JoinColumn(name = "building_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Building getBuilding()
	{
		return building;
	}
	
	public void setBuilding(Building building)
	{
		this.building = building;
	}
	
	@Column(name = "capacity", nullable = false)
	@ColumnRenderingHints(columnIndex = 3)
	public int getCapacity()
	{
		return capacity;
	}
	
	public void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}
	
	/**
	 * Shows the name without the building, so rooms with the same name in different buildings
	 * display alike.
	 */
	@Override
	public String toTableString()
	{
		return getName();
	}
}
