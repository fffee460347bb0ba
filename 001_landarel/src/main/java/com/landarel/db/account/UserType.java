/*
 * Maps a row of user_type to an object holding a permission level, a name, a description and an
 * abbreviation. User rows refer to it through their type_id column. The getters carry the mappings
 * and columnIndex hints 1 to 4, and toTableString shows the name.
 */
package com.landarel.db.account;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "user_type")
public final class UserType extends Data
{
	/**
	 * A primitive int backs the nullable=false column, so an unset type holds 0, which is below
	 * the documented range that starts at 1.
	 */
	private int permission;
	private String name;
	private String description;
	private String abbreviation;
	
	/**
	 * No-argument constructor required by JPA; it leaves the permission at 0 and the strings null.
	 */
	public UserType() {}
	
	public UserType(int permission, String name, String description, String abbreviation)
	{
		setPermission(permission);
		setName(name);
		setDescription(description);
		setAbbreviation(abbreviation);
	}
	
	/**
	 * The permission level of this type: 1 for students up to 7 for owners. Employees start at 3.
	 * 
	 * @return permission level
	 */
	@Column(name = "permission", nullable = false)
	@ColumnRenderingHints(columnIndex = 1)
	public int getPermission()
	{
		return permission;
	}
	
	public void setPermission(int permission)
	{
		this.permission = permission;
	}
	
	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 2)
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Column(name = "description")
	@ColumnRenderingHints(columnIndex = 3)
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Column(name = "abbreviation")
	@ColumnRenderingHints(columnIndex = 4)
	public String getAbbreviation()
	{
		return abbreviation;
	}
	
	public void setAbbreviation(String abbreviation)
	{
		this.abbreviation = abbreviation;
	}
	
	/**
	 * Shows the name alone, so two types with equal names look the same in a table even when their
	 * permission levels differ.
	 */
	@Override
	public String toTableString()
	{
		return getName();
	}
}
