/*
 * Stores a professor's name and an optional ImageData, linked one-to-one through image_id.
 * toTableString reorders the stored full name for table display.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "professor")
public final class Professor extends Data {

	private String name;
	private ImageData image;

	public Professor() {}

	public Professor(String name, ImageData image) {
		this.setName(name);
		this.setImage(image);
	}

	@Column(name = "name")
	@ColumnRenderingHints(columnIndex = 1)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@OneToOne
	@JoinColumn(name = "image_id")
	@ColumnRenderingHints(columnIndex = 2)
	public ImageData getImage() {
		return this.image;
	}

	public void setImage(ImageData image) {
		this.image = image;
	}

	/**
	 * Reorders the name as "Rest, First" (or "Rest, First Second" when the
	 * second term contains a dot).
	 */
	@Override
	public String toTableString() {
		String username = this.getName();
		// A missing name yields the text "null" rather than a null reference.
		if (username == null) {
			return "null";
		}
		// Splitting on single spaces means repeated spaces yield empty terms, and those are copied
		// into the result.
		String[] terms = username.split(" ");
		if (terms.length == 1) {
			return username;
		}
		// titleLength counts the leading terms that move after the comma: one, or two when the
		// second term contains a dot. For example, "First M. Last" gives "Last, First M." while
		// "First Last" gives "Last, First".
		int titleLength = 1;
		if (terms[1].contains(".")) {
			++titleLength;
		}
		StringBuilder customUsername = new StringBuilder();
		for (int i = titleLength; i < terms.length; ++i) {
			customUsername.append(terms[i]);
			if (i != terms.length - 1) {
				customUsername.append(" ");
			}
		}
		customUsername.append(", ");
		for (int i = 0; i < titleLength; ++i) {
			customUsername.append(terms[i]);
			if (i != titleLength - 1) {
				customUsername.append(" ");
			}
		}
		return customUsername.toString();
	}
}
