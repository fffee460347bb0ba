/*
 * Joins a user to a semester course in the enrollment table. Each row pairs one user with one
 * course through user_id and course_id.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Student-Course enrollment joiner
 */
@Entity
@Table(name = "enrollment")
public final class Enrollment extends Data {

    private User user;
    /**
     * Mapped as the semesterCourse property after its getter, not as course.
     */
    private SemesterCourse course;

    /**
     * The persistence provider requires this constructor for loading rows.
     */
    public Enrollment() {}

    public Enrollment(User user, SemesterCourse course) {
        setUser(user);
        setSemesterCourse(course);
    }

    /**
     * Many-to-one, so one user can have many enrollment rows.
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
    public SemesterCourse getSemesterCourse() {
        return course;
    }

    public void setSemesterCourse(SemesterCourse course) {
        this.course = course;
    }
    
}
