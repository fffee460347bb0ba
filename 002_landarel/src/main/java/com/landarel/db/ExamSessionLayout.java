/*
 * Maps one entry of an exam session layout to the exam_layout table, tying it to a group layout
 * and a tutor. Each entry also has a heading, description, index and duration. Many entries can
 * point at one group through group_id, so a group's entries are the rows that share that id. An
 * entry shows itself in tables by its heading.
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
 * Stores layout details about the exam session.
 */
@Entity
@Table(name = "exam_layout")
public class ExamSessionLayout extends Data {
    
    private ExamSessionGroupLayout group;
    private User tutor;
    private String heading;
    private String description;
    /**
     * The index property is stored in the column group_index. Raw SQL must use that column name,
     * while entity queries use index.
     */
    private int index;
    /**
     * duration is an int with no unit or range enforced here.
     */
    private int duration;
    
    public ExamSessionLayout() {}

    public ExamSessionLayout(ExamSessionGroupLayout group, User tutor, String heading, String description, int index, int duration) {
        setGroup(group);
        setTutor(tutor);
        setHeading(heading);
        setDescription(description);
        setIndex(index);
        setDuration(duration);
    }

    @ManyToOne
    @JoinColumn(name = "group_id")
    @ColumnRenderingHints(columnIndex = 1)
    public ExamSessionGroupLayout getGroup() {
        return group;
    }

    public void setGroup(ExamSessionGroupLayout group) {
        this.group = group;
    }
    
    /**
     * Many-to-one through tutor_id, so the same tutor can appear in many entries.
     */
    @ManyToOne
    @JoinColumn(name = "tutor_id")
    @ColumnRenderingHints(columnIndex = 2)
    public User getTutor() {
        return tutor;
    }
    
    public void setTutor(User tutor) {
        this.tutor = tutor;
    }

    @Column(name = "heading")
    @ColumnRenderingHints(columnIndex = 3)
    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }
    
    /**
     * Uses the default column length, unlike Course's 32767-length description.
     */
    @Column(name = "description")
    @ColumnRenderingHints(columnIndex = 4)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "group_index", nullable = false)
    @ColumnRenderingHints(columnIndex = 5)
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Column(name = "duration", nullable = false)
    @ColumnRenderingHints(columnIndex = 6)
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    @Override
    public String toTableString() {
        return getHeading();
    }

}
