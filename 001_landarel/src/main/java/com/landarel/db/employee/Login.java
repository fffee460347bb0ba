/*
 * Records a login as a row of the login table: when it happened, which user logged in and an
 * optional image, with each getter carrying the JPA mapping and a ColumnRenderingHints
 * columnIndex.
 */
package com.landarel.db.employee;

import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "login")
public final class Login extends Data {

  private Date date;
  private User user;
  private ImageData image;

  public Login() {
    super();
  }

  public Login(Date date, User user, ImageData image) {
    super();
    setDate(date);
    setUser(user);
    setImage(image);
  }

  @Column(name = "date")
  @ColumnRenderingHints(columnIndex = 1)
  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  @ManyToOne
  @JoinColumn(name = "user")
  @ColumnRenderingHints(columnIndex = 2)
  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  /**
   * NotFound with IGNORE makes Hibernate leave image null when image_id points to a row that does
   * not exist, instead of failing the load. The one-to-one join column sits in the login table.
   */
  @OneToOne
  @JoinColumn(name = "image_id")
  @ColumnRenderingHints(columnIndex = 3)
  @NotFound(action = NotFoundAction.IGNORE)
  public ImageData getImage() {
    return image;
  }

  public void setImage(ImageData image) {
    this.image = image;
  }

}
