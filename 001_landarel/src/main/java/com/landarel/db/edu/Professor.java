/*
 * Stores a professor's name and an optional one-to-one link to an ImageData row through image_id,
 * and formats the name for display. getLastName and toTableString split the name on single spaces
 * and take every token after the first as the surname, or every token after the second when the
 * second contains a period. toTableString then appends a comma and the leading tokens.
 */
package com.landarel.db.edu;

import com.landarel.db.account.ImageData;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "professor")
public final class Professor extends Data
{
	private String name;
	private ImageData image;
	
	public Professor() {}
	
	public Professor(String name, ImageData image)
	{
		setName(name);
		setImage(image);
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
	
	@OneToOne
	@JoinColumn(name = "image_id")
	@ColumnRenderingHints(columnIndex = 2)
	public ImageData getImage()
	{
		return image;
	}
	
	public void setImage(ImageData image)
	{
		this.image = image;
	}
	
	/**
	 * Example: "Jane Doe" gives "Doe", "Jane Q. Doe" skips the initial and gives "Doe", and "Jane
	 * Doe Smith" gives "Doe Smith"; a one-word name comes back whole, and a null name as the
	 * string "null".
	 */
	@Transient
	public String getLastName()
	{
		String name = getName();
		
		if (name == null)
		{
			return "null";
		}
		
		// split(" ") drops trailing empty strings but keeps the empty token from a doubled inner
		// space, so "Jane  Doe" yields three tokens and a surname of " Doe".
		String[] split = name.split(" ");
		
		if (split.length == 1)
		{
			return name;
		}
		
		int beginIndex = 1;
		
		// With only two tokens and a period in the second, as in "Jane Q.", beginIndex becomes 2,
		// the loop appends nothing, and the result is an empty string.
		if (split[1].contains("."))
		{
			beginIndex++;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = beginIndex; i < split.length; i++)
		{
			builder.append(split[i]);
			
			if (i != split.length - 1)
			{
				builder.append(" ");
			}
		}
		
		return builder.toString();
	}
	
	@Override
	public String toTableString()
	{
		String name = getName();
		
		if (name == null)
		{
			return "null";
		}
		
		// The surname part below repeats getLastName, and beginIndex is kept to rebuild the
		// leading tokens after the comma, so a change to the splitting rule must be made in both
		// methods.
		String[] split = name.split(" ");
		
		if (split.length == 1)
		{
			return name;
		}
		
		int beginIndex = 1;
		
		if (split[1].contains("."))
		{
			beginIndex++;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (int i = beginIndex; i < split.length; i++)
		{
			builder.append(split[i]);
			
			if (i != split.length - 1)
			{
				builder.append(" ");
			}
		}
		
		// Example: "Jane Q. Doe" becomes "Doe, Jane Q." and "Jane Doe" becomes "Doe, Jane".
		builder.append(", ");
		
		for (int i = 0; i < beginIndex; i++)
		{
			builder.append(split[i]);
			
			if (i != beginIndex - 1)
			{
				builder.append(" ");
			}
		}
		
		return builder.toString();
	}
}
