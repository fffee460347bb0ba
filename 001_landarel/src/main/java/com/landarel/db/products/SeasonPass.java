/*
 * Ties a course in a semester to the product sold for it, stored in the pass table. Semester is a
 * many-to-one reference, while course and product are one-to-one references. Price is not stored
 * here but is read through the linked product.
 */
package com.landarel.db.products;

import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.transaction.Product;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pass")
public final class SeasonPass extends Data {

  private Semester semester;
  private Course course;
  private Product product;

  public SeasonPass() {
    super();
  }

  public SeasonPass(Semester semester, Course course, Product product) {
    super();
    setSemester(semester);
    setCourse(course);
    setProduct(product);
  }

  @ManyToOne
  @JoinColumn(name = "semester_id")
  @ColumnRenderingHints(columnIndex = 1)
  public Semester getSemester() {
    return semester;
  }

  public void setSemester(Semester semester) {
    this.semester = semester;
  }

  @OneToOne
  @JoinColumn(name = "course_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Course getCourse() {
    return course;
  }

  public void setCourse(Course course) {
    this.course = course;
  }

  @OneToOne
  @JoinColumn(name = "product_id")
  @ColumnRenderingHints(columnIndex = 3)
  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  /**
   * Transient, so no column is mapped. Each call delegates to the product, so the value given
   * columnIndex 4 and title price follows any change to the product, and the call throws
   * NullPointerException when product is null.
   */
  @Transient
  @ColumnRenderingHints(columnIndex = 4, title = "price")
  public float getPrice() {
    return getProduct().getPrice();
  }
  
  @Override
  public String toTableString() {
    return getCourse().getName() + " Season Pass"; 
  }
}
