/*
 * Maps one row of the tutoring_session table to a persistable object, filled either all at once by
 * the full constructor or one setter at a time. The mapping annotations sit on the getters. The
 * links to course, semester course, tutor and room are many-to-one, the link to product is
 * one-to-one, and each is stored as a foreign-key column; the other properties are plain columns.
 * Every getter also carries a column index that sets the on-screen column order independently of
 * field order, and the inherited table-string method shows the heading.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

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
    private Course course;
    private SemesterCourse semesterCourse;
    private Product product;
    private String heading;
    private String description;

    private Date
        startDate,
        endDate,
        availabilityStartDate,
        availabilityEndDate;

    private User tutor;
    private Room room;
    /**
     * canceled, postponed and edited are not parameters of the full constructor, so a new session
     * starts with all three false until their setters are called.
     */
    private boolean beta, canceled, postponed, packet, edited;
    /**
     * Held as a primitive int, so a limit that was never set reads as zero, not null.
     */
    private int betaCheckLimit;

    /**
     * Leaves every reference null, every flag false and the limit zero; a no-argument constructor
     * is what lets the persistence provider instantiate the entity before filling it.
     */
    public TutoringSession() {}

    /**
     * Each argument is stored through its setter exactly as given. There are no null checks and no
     * check that end dates follow start dates, so an end before the start is accepted.
     */
    public TutoringSession(Course course,
                           SemesterCourse semesterCourse,
                           Product product,
                           String heading,
                           String description,
                           Date startDate,
                           Date endDate,
                           Date availabilityStartDate,
                           Date availabilityEndDate,
                           User tutor,
                           Room room,
                           boolean beta,
                           int betaCheckLimit,
                           boolean packet) {
        super();

        setCourse(course);
        setSemesterCourse(semesterCourse);
        setProduct(product);
        setHeading(heading);
        setDescription(description);
        setStartDate(startDate);
        setEndDate(endDate);
        setAvailabilityStartDate(availabilityStartDate);
        setAvailabilityEndDate(availabilityEndDate);
        setTutor(tutor);
        setRoom(room);
        setBeta(beta);
        setBetaCheckLimit(betaCheckLimit);
        setPacket(packet);
    }

    /**
     * Many sessions may point at one course; the link is kept in the course_id column of this
     * table.
     */
    @ManyToOne
    @JoinColumn(name = "course_id")
    @ColumnRenderingHints(columnIndex = 1)
    public Course getCourse() { return course; }

    public void setCourse(Course course) { this.course = course; }

    @ManyToOne
    @JoinColumn(name = "semester_course_id")
    @ColumnRenderingHints(columnIndex = 2)
    public SemesterCourse getSemesterCourse() { return semesterCourse; }

    public void setSemesterCourse(SemesterCourse course) { this.semesterCourse = course; }

    /**
     * One-to-one: the product_id column on this table holds the link, so each session refers to a
     * single product row.
     */
    @OneToOne
    @JoinColumn(name = "product_id")
    @ColumnRenderingHints(columnIndex = 3)
    public Product getProduct() { return product; }

    public void setProduct(Product product) { this.product = product; }
    
    @Column(name = "heading")
    @ColumnRenderingHints(columnIndex = 4)
    public String getHeading() { return heading; }
    
    public void setHeading(String heading) { this.heading = heading; }
    
    @Column(name = "description")
    @ColumnRenderingHints(columnIndex = 5)
    public String getDescription() { return description; }
    
    public void setDescription(String description) { this.description = description; }

    @Column(name = "start_date")
    @ColumnRenderingHints(columnIndex = 7)
    public Date getStartDate() { return startDate; }

    public void setStartDate(Date date) { this.startDate = date; }

    @Column(name = "end_date")
    @ColumnRenderingHints(columnIndex = 8)
    public Date getEndDate() { return endDate; }

    public void setEndDate(Date date) { this.endDate = date; }

    @Column(name = "availability_start_date")
    @ColumnRenderingHints(columnIndex = 9)
    public Date getAvailabilityStartDate() { return availabilityStartDate; }
    
    public void setAvailabilityStartDate(Date date) { this.availabilityStartDate = date; }

    @Column(name = "availability_end_date")
    @ColumnRenderingHints(columnIndex = 10)
    public Date getAvailabilityEndDate() { return availabilityEndDate; }

    public void setAvailabilityEndDate(Date date) { this.availabilityEndDate = date; }
    
    /**
     * Rendered as column 6, between description (5) and start date (7), even though this getter
     * comes after the date getters. The table therefore reads course, semester course, product,
     * heading, description, tutor, the four dates, room, then the flags.
     */
    @ManyToOne
    @JoinColumn(name = "tutor_id")
    @ColumnRenderingHints(columnIndex = 6)
    public User getTutor() { return tutor; }

    public void setTutor(User tutor) { this.tutor = tutor; }

    @ManyToOne
    @JoinColumn(name = "room_id")
    @ColumnRenderingHints(columnIndex = 11)
    public Room getRoom() { return room; }

    public void setRoom(Room room) { this.room = room; }

    /**
     * The non-null boolean columns match primitive fields, which can never hold null.
     */
    @Column(name = "beta", nullable = false)
    @ColumnRenderingHints(columnIndex = 12)
    public boolean isBeta() { return beta; }

    public void setBeta(boolean beta) { this.beta = beta; }

    @Column(name = "beta_check_limit", nullable = false)
    @ColumnRenderingHints(columnIndex = 13)
    public int getBetaCheckLimit() { return betaCheckLimit; }

    public void setBetaCheckLimit(int limit) { this.betaCheckLimit = limit; }

    @Column(name = "canceled", nullable = false)
    @ColumnRenderingHints(columnIndex = 14)
    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean canceled) { this.canceled = canceled; }

    @Column(name = "postponed", nullable = false)
    @ColumnRenderingHints(columnIndex = 15)
    public boolean isPostponed() { return postponed; }

    public void setPostponed(boolean postponed) { this.postponed = postponed; }

    @Column(name = "packet", nullable = false)
    @ColumnRenderingHints(columnIndex = 16)
    public boolean isPacket() { return packet; }

    public void setPacket(boolean packet) { this.packet = packet; }

    @Column(name = "edited", nullable = false)
    @ColumnRenderingHints(columnIndex = 17)
    public boolean isEdited() { return edited; }

    public void setEdited(boolean edited) { this.edited = edited; }

    /**
     * The heading is the row's display text, so a session with no heading displays as null here.
     */
    @Override
    public String toTableString() { return getHeading(); }
}
