/*
 * Maps a row of the user table to an object holding a type, a registration date, first and last
 * names, an email, a phone number, a password string and an optional image id. The type is a
 * separate UserType entity reached through type_id. The mappings sit on the getters, with
 * columnIndex hints 1 to 8, and toTableString joins the two names for display.
 */
package com.landarel.db.account;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "user")
public final class User extends Data
{
	private UserType type;
	private Date registration;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;
	private String password;
	/**
	 * Integer rather than int, so the image_id column can stay null; the seven-argument
	 * constructor never sets it.
	 */
	private Integer imageId;
	
	/**
	 * JPA needs this no-argument constructor to instantiate the entity before loading a row into
	 * it.
	 */
	public User() {}
	
	/**
	 * Sets every field except imageId, which remains null until setImageId is called.
	 */
	public User(UserType type, Date registration, String firstName, String lastName, String email, String phoneNumber, String password)
	{
		setType(type);
		setRegistration(registration);
		setFirstName(firstName);
		setLastName(lastName);
		setEmail(email);
		setPhoneNumber(phoneNumber);
		setPassword(password);
	}
	
	/**
	 * Many users share one UserType; this table stores only the type_id reference.
	 */
	@ManyToOne
	@JoinColumn(name = "type_id")
	@ColumnRenderingHints(columnIndex = 1)
	public UserType getType()
	{
		return type;
	}
	
	public void setType(UserType type)
	{
		this.type = type;
	}
	
	@Column(name = "registration")
	@ColumnRenderingHints(columnIndex = 2)
	public Date getRegistration()
	{
		return registration;
	}
	
	public void setRegistration(Date registration)
	{
		this.registration = registration;
	}
	
	@Column(name = "first_name")
	@ColumnRenderingHints(columnIndex = 3)
	public String getFirstName()
	{
		return firstName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	@Column(name = "last_name")
	@ColumnRenderingHints(columnIndex = 4)
	public String getLastName()
	{
		return lastName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	@Column(name = "email")
	@ColumnRenderingHints(columnIndex = 5)
	public String getEmail()
	{
		return email;
	}
	
	public void setEmail(String email)
	{
		this.email = email;
	}
	
	@Column(name = "phone_number")
	@ColumnRenderingHints(columnIndex = 6)
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	
	@Column(name = "password")
	@ColumnRenderingHints(columnIndex = 7)
	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Column(name = "image_id")
	@ColumnRenderingHints(columnIndex = 8)
	public Integer getImageId()
	{
		return imageId;
	}
	
	public void setImageId(Integer imageId)
	{
		this.imageId = imageId;
	}
	
	/**
	 * Joins first and last name with a single space. A null part is concatenated as the text null,
	 * so first name "A" with no last name shows as "A null".
	 */
	@Override
	public String toTableString()
	{
		return getFirstName() + " " + getLastName();
	}
}
