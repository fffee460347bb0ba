/*
 * Stores a register terminal's address, the Store it belongs to and the last User who used it.
 * Both references are many-to-one, so a store or a user can be linked to many terminals.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "terminal")
public final class Terminal extends Data {

	private String address;
	private Store store;
	private User lastUser;

	public Terminal() {}

	/**
	 * Leaves store and lastUser null until they are set.
	 */
	public Terminal(String address) {
		this.setAddress(address);
	}

	public Terminal(String address, Store store, User lastUser) {
		this.setAddress(address);
		this.setStore(store);
		this.setLastUser(lastUser);
	}

	@Column(name = "address")
	@ColumnRenderingHints(columnIndex = 1)
	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@ManyToOne
	@JoinColumn(name = "store_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Store getStore() {
		return this.store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	@ManyToOne
	@JoinColumn(name = "last_user")
	@ColumnRenderingHints(columnIndex = 3)
	public User getLastUser() {
		return this.lastUser;
	}

	public void setLastUser(User user) {
		this.lastUser = user;
	}

	/**
	 * Labels the terminal by database id only, for example "Register 3" for id 3. The address is
	 * not shown.
	 */
	@Override
	public String toTableString() {
		return "Register " + this.getId();
	}
}
