/*
 * Persists one overtime record as a row of overtime_session, linking a User through user_id to a
 * description, a float wage and a long duration. The JPA annotations sit on the getters, so the
 * provider reads and writes state through these getter and setter pairs. The ColumnRenderingHints
 * indices 1 to 4 give the column order for table display.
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
@Table(name = "overtime_session")
public final class OvertimeSession extends Data {

	private User user;
	private String description;
	private float wage;
	private long duration;

	/**
	 * JPA needs this empty constructor to create rows before it fills them through the setters.
	 */
	public OvertimeSession() {}

	public OvertimeSession(User user, String description, float wage, long duration) {
		this.setUser(user);
		this.setDescription(description);
		this.setWage(wage);
		this.setDuration(duration);
	}

	@ManyToOne
	@JoinColumn(name = "user_id")
	@ColumnRenderingHints(columnIndex = 1)
	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Column(name = "description", nullable = false)
	@ColumnRenderingHints(columnIndex = 2)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "wage", nullable = false)
	@ColumnRenderingHints(columnIndex = 3)
	public float getWage() {
		return this.wage;
	}

	public void setWage(float wage) {
		this.wage = wage;
	}

	@Column(name = "duration", nullable = false)
	@ColumnRenderingHints(columnIndex = 4)
	public long getDuration() {
		return this.duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
