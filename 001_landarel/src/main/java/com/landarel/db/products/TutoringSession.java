/*
 * Describes a scheduled tutoring session in the tutoring_session table: who created it, which
 * course and semester course it belongs to, the product it is sold as, display headings and text,
 * session and availability date ranges, tutor and room, beta check settings and status flags.
 * Entity references are many-to-one except product, which is one-to-one. The full constructor
 * fills everything except the canceled, postponed, edited and inactive flags, which stay false
 * until their setters are called. toTableString derives a short label from the two headings.
 */
package com.landarel.db.products;

import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.location.Room;
import com.landarel.db.transaction.Product;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tutoring_session")
public final class TutoringSession extends Data {

  private User creator;
  private Course course;
  /**
   * Course and semesterCourse are stored as separate foreign keys, and nothing here checks that
   * the semester course refers to the same course.
   */
  private SemesterCourse semesterCourse;
  private Product product;
  private String heading;
  private String heading2;
  private String subheading;
  private String description;
  private Date startDate;
  private Date endDate;
  /**
   * The availability window is kept apart from startDate and endDate. The shown code does not
   * compare or validate any of the four dates, so an end before a start is stored as given.
   */
  private Date availabilityStartDate;
  private Date availabilityEndDate;
  private User tutor;
  private Room room;
  private boolean beta;
  /**
   * betaCheckLimit and betaCheckPrice are primitives mapped to non-null columns, so they are 0
   * when built with the no-argument constructor.
   */
  private int betaCheckLimit;
  private float betaCheckPrice;
  private boolean canceled;
  private boolean postponed;
  private boolean packet;
  private boolean edited;
  private boolean inactive;

  public TutoringSession() {
    super();
  }

  /**
   * Takes course as the last argument but assigns it right after the creator. Callers must follow
   * this exact order, since neighbouring parameters share the types String, Date, User and boolean
   * and a swap would still compile.
   */
  public TutoringSession(User creator, SemesterCourse semesterCourse, Product product,
      String heading, String heading2, String subheading, String description, Date startDate,
      Date endDate, Date availabilityStartDate, Date availabilityEndDate, User tutor, Room room,
      boolean beta, int betaCheckLimit, float betaCheckPrice, boolean packet, Course course) {
    super();
    setCreator(creator);
    setCourse(course);
    setSemesterCourse(semesterCourse);
    setProduct(product);
    setHeading(heading);
    setHeading2(heading2);
    setSubheading(subheading);
    setDescription(description);
    setStartDate(startDate);
    setEndDate(endDate);
    setAvailabilityStartDate(availabilityStartDate);
    setAvailabilityEndDate(availabilityEndDate);
    setTutor(tutor);
    setRoom(room);
    setBeta(beta);
    setBetaCheckPrice(betaCheckPrice);
    setBetaCheckLimit(betaCheckLimit);
    setPacket(packet);
  }

  @ManyToOne
  @JoinColumn(name = "creator_id")
  @ColumnRenderingHints(columnIndex = 1)
  public User getCreator() {
    return creator;
  }

  public void setCreator(User user) {
    creator = user;
  }

  @ManyToOne
  @JoinColumn(name = "course_id")
  @ColumnRenderingHints(columnIndex = 2)
  public Course getCourse() {
    return course;
  }

  public void setCourse(Course course) {
    this.course = course;
  }

  @ManyToOne
  @JoinColumn(name = "semester_course_id")
  @ColumnRenderingHints(columnIndex = 3)
  public SemesterCourse getSemesterCourse() {
    return semesterCourse;
  }

  public void setSemesterCourse(SemesterCourse course) {
    semesterCourse = course;
  }
  
  /**
   * Product has no ColumnRenderingHints, unlike most mapped properties, so it carries no
   * columnIndex.
   */
  @OneToOne
  @JoinColumn(name = "product_id")
  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }
  
  @Column(name = "heading")
  @ColumnRenderingHints(columnIndex = 4)
  public String getHeading() {
    return heading;
  }

  public void setHeading(String heading) {
    this.heading = heading;
  }

  @Column(name = "heading2")
  @ColumnRenderingHints(columnIndex = 5)
  public String getHeading2() {
    return heading2;
  }

  public void setHeading2(String heading2) {
    this.heading2 = heading2;
  }

  @Column(name = "subheading")
  @ColumnRenderingHints(columnIndex = 6)
  public String getSubheading() {
    return subheading;
  }

  public void setSubheading(String subheading) {
    this.subheading = subheading;
  }

  @Column(name = "description")
  @ColumnRenderingHints(columnIndex = 7)
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Column indexes are not in declaration order: start and end dates take 9 and 10, while the
   * tutor getter further down takes 8.
   */
  @Column(name = "start_date")
  @ColumnRenderingHints(columnIndex = 9)
  public Date getStartDate() {
    return startDate;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  @Column(name = "end_date")
  @ColumnRenderingHints(columnIndex = 10)
  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  /**
   * The availability dates and the canceled, postponed, packet, edited and inactive flags also
   * carry no ColumnRenderingHints.
   */
  @Column(name = "availability_start_date")
  public Date getAvailabilityStartDate() {
    return availabilityStartDate;
  }

  public void setAvailabilityStartDate(Date availabilityStartDate) {
    this.availabilityStartDate = availabilityStartDate;
  }

  @Column(name = "availability_end_date")
  public Date getAvailabilityEndDate() {
    return availabilityEndDate;
  }

  public void setAvailabilityEndDate(Date availabilityEndDate) {
    this.availabilityEndDate = availabilityEndDate;
  }

  @ManyToOne
  @JoinColumn(name = "tutor_id")
  @ColumnRenderingHints(columnIndex = 8)
  public User getTutor() {
    return tutor;
  }

  public void setTutor(User tutor) {
    this.tutor = tutor;
  }

  @ManyToOne
  @JoinColumn(name = "room_id")
  @ColumnRenderingHints(columnIndex = 11)
  public Room getRoom() {
    return room;
  }

  public void setRoom(Room room) {
    this.room = room;
  }

  @Column(name = "beta", nullable = false)
  @ColumnRenderingHints(columnIndex = 12)
  public boolean isBeta() {
    return beta;
  }

  public void setBeta(boolean beta) {
    this.beta = beta;
  }

  @Column(name = "beta_check_limit", nullable = false)
  @ColumnRenderingHints(columnIndex = 13)
  public int getBetaCheckLimit() {
    return betaCheckLimit;
  }

  public void setBetaCheckLimit(int betaCheckLimit) {
    this.betaCheckLimit = betaCheckLimit;
  }

  @Column(name = "beta_check_price", nullable = false)
  @ColumnRenderingHints(columnIndex = 14)
  public float getBetaCheckPrice() {
    return betaCheckPrice;
  }

  public void setBetaCheckPrice(float betaCheckPrice) {
    this.betaCheckPrice = betaCheckPrice;
  }

  /**
   * Each status flag is independent, and the class does not stop canceled and postponed from both
   * being true.
   */
  @Column(name = "canceled", nullable = false)
  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  @Column(name = "postponed", nullable = false)
  public boolean isPostponed() {
    return postponed;
  }

  public void setPostponed(boolean postponed) {
    this.postponed = postponed;
  }

  @Column(name = "packet", nullable = false)
  public boolean isPacket() {
    return packet;
  }

  public void setPacket(boolean packet) {
    this.packet = packet;
  }

  @Column(name = "edited", nullable = false)
  public boolean isEdited() {
    return edited;
  }

  public void setEdited(boolean edited) {
    this.edited = edited;
  }

  @Column(name = "inactive", nullable = false)
  public boolean isInactive() {
    return inactive;
  }

  public void setInactive(boolean inactive) {
    this.inactive = inactive;
  }
  
  /**
   * Adds heading plus a space only when heading is non-empty, then appends heading2 if it is
   * non-empty. Headings Exam and Review give "Exam Review", Exam alone gives "Exam " with a
   * trailing space, Review alone gives "Review", and null or empty values for both give an empty
   * string.
   */
  @Override
  public String toTableString() {
    String heading = getHeading();
    String heading2 = getHeading2();
    return (heading != null && !heading.isEmpty() ? (heading + " ") : "")
        + (heading2 != null && !heading2.isEmpty() ? heading2 : ""); 
  }
}
