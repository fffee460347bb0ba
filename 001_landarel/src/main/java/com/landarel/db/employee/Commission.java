/*
 * Maps the commission a user earns for one semester course to the commission table. The user and
 * the course are resolved through user_id and course_id.
 */
package com.landarel.db.employee;

import com.landarel.db.account.User;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stores the commission percentage a user receives
 * for a semester course.
 */
@Entity
@Table(name = "commission")
public final class Commission extends Data {
    
    private User user;
    private SemesterCourse course;
    /**
     * A float with no range check; the setter stores any value, negatives included.
     */
    private float percentage;

    /**
     * The persistence provider requires this constructor for loading rows.
     */
    public Commission() {}

    public Commission(User user, SemesterCourse course, float percentage) {
        setUser(user);
        setCourse(course);
        setPercentage(percentage);
    }

    /**
     * Both links are many-to-one, so one user can hold commissions for many courses and one course
     * can pay many users.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    @ColumnRenderingHints(columnIndex = 1)
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @ManyToOne
    @JoinColumn(name = "course_id")
    @ColumnRenderingHints(columnIndex = 2)
    public SemesterCourse getCourse() {
        return course;
    }

    public void setCourse(SemesterCourse course) {
        this.course = course;
    }

    @Column(name = "percentage", nullable = false)
    @ColumnRenderingHints(columnIndex = 3)
    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }
    
}
