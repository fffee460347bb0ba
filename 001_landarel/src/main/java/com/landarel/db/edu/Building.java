/*
 * Maps a building with a single name column, and its table display is that name alone, null when
 * no name is set.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "building")
public final class Building extends Data
{
	private String name;
	
	public Building() {}
	
	public Building(String name)
	{
		setName(name);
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
	
	@Override
	public String toTableString()
	{
		return getName();
	}
}
