/*
 * Maps an exam's group layout to the exam_group_layout table: the exam it belongs to, a general
 * flag and an int offset. It shows itself in tables by the exam's name.
 */
package com.landarel.db;

import com.landarel.io.Data;
import com.landarel.util.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * Stores whether the exam layout is general or tutor-specific,
 * and also the offset if the exam starts immediately or
 * sometime later.
 */
@Entity
@Table(name = "exam_group_layout")
public class ExamSessionGroupLayout extends Data {
    
    private Exam exam;
    private boolean general;
    private int offset;

    /**
     * The persistence provider requires this constructor.
     */
    public ExamSessionGroupLayout() {}
    
    public ExamSessionGroupLayout(Exam exam, boolean general, int offset) {
        setExam(exam);
        setGeneral(general);
        setOffset(offset);
    }
    
    /**
     * This is the owning side of the link with Exam. It writes exam_id, so it must be set for the
     * exam to find its layout after reload.
     */
    @OneToOne
    @JoinColumn(name = "exam_id")
    @ColumnRenderingHints(columnIndex = 1)
    public Exam getExam() {
        return exam;
    }

    public void setExam(Exam exam) {
        this.exam = exam;
    }

    @Column(name = "general", nullable = false)
    @ColumnRenderingHints(columnIndex = 2)
    public boolean isGeneral() {
        return general;
    }
    
    public void setGeneral(boolean general) {
        this.general = general;
    }

    @Column(name = "offset", nullable = false)
    @ColumnRenderingHints(columnIndex = 3)
    public int getOffset() {
        return offset;
    }
    
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    /**
     * Requires an exam to be set; with a null exam, this throws NullPointerException.
     */
    @Override
    public String toTableString() {
        return getExam().getName();
    }

}
