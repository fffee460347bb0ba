package com.landarel.io;

import com.landarel.util.layout.ColumnRenderingHints;
import com.landarel.util.layout.TableItem;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.ParamDef;

/**
 * The base of every entity: a row with a generated id.
 */
@MappedSuperclass
@FilterDef(name = "state", parameters = @ParamDef(name = "state", type = "int"))
public abstract class Data implements TableItem {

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
	 * Rows are equal when they are of the same class and have the same saved id, whichever session loaded them.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || other.getClass() != getClass()) return false;
		return id != 0 && id == ((Data) other).id;
	}

	/**
	 * The same for every row of a class, since the id changes when a new row is saved.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public String toTableString() {
		return String.valueOf(getId());
	}
}
