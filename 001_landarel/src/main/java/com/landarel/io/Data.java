package com.landarel.io;

import com.landarel.util.layout.ColumnRenderingHints;
import com.landarel.util.layout.TableItem;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.Hibernate;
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

	@Override
	public String toTableString() {
		return String.valueOf(getId());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Data) || Hibernate.getClass(this) != Hibernate.getClass(o)) return false;
		return getId() != 0 && getId() == ((Data) o).getId();
	}

	@Override
	public int hashCode() {
		return getId() != 0 ? getId() : System.identityHashCode(this);
	}
}
