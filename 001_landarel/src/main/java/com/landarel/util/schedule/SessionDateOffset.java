/*
 * Computes the dated session layouts of one exam within a semester layout.
 */
package com.landarel.util.schedule;

import com.landarel.db.edu.Exam;
import com.landarel.db.edu.SessionLayout;

public interface SessionDateOffset
{
    SessionLayout[] getLayout(final SemesterLayout layout, final Exam exam);
}
