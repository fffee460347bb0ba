/*
 * Holds the layout settings for one exam, a general flag and an integer offset, in the
 * exam_group_layout table. Its exam_id join column owns the one-to-one link back to Exam, and
 * ExamSessionLayout rows point at one of these as their group.
 */
package com.landarel.db.edu;

import com.landarel.io.Data;
import com.landarel.util.layout.ColumnRenderingHints;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "exam_group_layout")
public class ExamSessionGroupLayout extends Data
{
	private Exam exam;
	private boolean general;
	private int offset;
	
	public ExamSessionGroupLayout() {}
	
	public ExamSessionGroupLayout(Exam exam, boolean general, int offset)
	{
		setExam(exam);
		setGeneral(general);
		setOffset(offset);
	}
	
	/**
	 * This is the owning side: setting exam here is what writes exam_id, while Exam.setLayout
	 * alone does not.
	 */
	@OneToOne
	@JoinColumn(name = "exam_id")
	@ColumnRenderingHints(columnIndex = 1)
	public Exam getExam()
	{
		return exam;
	}

	public void setExam(Exam exam)
	{
		this.exam = exam;
	}
	
	@Column(name = "general", nullable = false)
	@ColumnRenderingHints(columnIndex = 2)
	public boolean isGeneral()
	{
		return general;
	}

	public void setGeneral(boolean general)
	{
		this.general = general;
	}
	
	@Column(name = "offset", nullable = false)
	@ColumnRenderingHints(columnIndex = 3)
	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	@Override
	public String toTableString()
	{
		// Shows the owning exam's name; throws NullPointerException when no exam is set.
		return getExam().getName();
	}
}
