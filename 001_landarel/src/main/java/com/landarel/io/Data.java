package com.landarel.io;

import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * The base of every entity: a row with a generated id.
 */
@MappedSuperclass
public abstract class Data {

	private int id;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	@ColumnRenderingHints(columnIndex = 0, editable = false)
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the text that stands for this row in tables and lists
	 */
	public String toTableString() {
		return String.valueOf(getId());
	}
}
