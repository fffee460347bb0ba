/*
 * Maps one section of a semester course to the course_section table. Each row holds the course, a
 * section number, the assigned classroom, an enrolled count and a syllabus text.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Stores what sections a course runs in.
 */
@Entity
@Table(name = "course_section")
public class CourseSection extends Data {
    
    /**
     * The field is named course, but the mapped property takes its name from the getter,
     * semesterCourse, so entity queries must use semesterCourse.
     */
    private SemesterCourse course;
    private int sectionId;
    private Classroom room;
    /**
     * A plain count set by callers; nothing here keeps it in step with enrollment rows.
     */
    private int enrolled;
    private String syllabus;

    /**
     * The persistence provider requires this constructor for loading rows.
     */
    public CourseSection() {}

    public CourseSection(SemesterCourse course, int sectionId, Classroom room, int enrolled, String syllabus) {
        setSemesterCourse(course);
        setSectionId(sectionId);
        setRoom(room);
        setEnrolled(enrolled);
        setSyllabus(syllabus);
    }
    
    @ManyToOne
    @JoinColumn(name = "course_id")
    @ColumnRenderingHints(columnIndex = 1)
    public SemesterCourse getSemesterCourse() {
        return course;
    }

    public void setSemesterCourse(SemesterCourse course) {
        this.course = course;
    }
    
    @Column(name = "section_id", nullable = false)
    @ColumnRenderingHints(columnIndex = 2)
    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * Many-to-one through classroom_id, so several sections can share one classroom.
     */
    @ManyToOne
    @JoinColumn(name = "classroom_id")
    @ColumnRenderingHints(columnIndex = 3)
    public Classroom getRoom() {
        return room;
    }

    public void setRoom(Classroom room) {
        this.room = room;
    }

    @Column(name = "enrolled", nullable = false)
    @ColumnRenderingHints(columnIndex = 4)
    public int getEnrolled() {
        return enrolled;
    }

    public void setEnrolled(int enrolled) {
        this.enrolled = enrolled;
    }
    
    /**
     * Uses the default column length, so it is narrower than Course's 32767-length description.
     */
    @Column(name = "syllabus")
    @ColumnRenderingHints(columnIndex = 5)
    public String getSyllabus() {
        return syllabus;
    }

    public void setSyllabus(String syllabus) {
        this.syllabus = syllabus;
    }

}
