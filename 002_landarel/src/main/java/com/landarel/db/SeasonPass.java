/*
 * Ties a Semester and a Course to the Product sold for them, stored in the pass table. This class
 * owns the product_id key that Product.getPass maps by "product", so the link is set and persisted
 * from this side.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pass")
public final class SeasonPass extends Data {

	private Semester semester;
	private Course course;
	private Product product;

	public SeasonPass() {}

	/**
	 * Setting the product here does not set Product.pass, so the in-memory Product stays unlinked
	 * until it is reloaded or set separately.
	 */
	public SeasonPass(Semester semester, Course course, Product product) {
		this.setSemester(semester);
		this.setCourse(course);
		this.setProduct(product);
	}

	@ManyToOne
	@JoinColumn(name = "semester_id")
	@ColumnRenderingHints(columnIndex = 1)
	public Semester getSemester() {
		return this.semester;
	}

	public void setSemester(Semester semester) {
		this.semester = semester;
	}

	@OneToOne
	@JoinColumn(name = "course_id")
	@ColumnRenderingHints(columnIndex = 2)
	public Course getCourse() {
		return this.course;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	@OneToOne
	@JoinColumn(name = "product_id")
	@ColumnRenderingHints(columnIndex = 3)
	public Product getProduct() {
		return this.product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * Needs a non-null course with a name set. The label matches what Product.getSalesName builds
	 * for SEASON_PASS products.
	 */
	@Override
	public String toTableString() {
		return this.getCourse().getName() + " Season Pass";
	}
}
