/*
 * Holds the result of scheduling a semester: its layout, the exams it was scheduled for, and the
 * products, tutoring sessions and season passes built for them. The arrays are stored as given and
 * returned as they are, so changes to them show through the getters.
 */
package com.landarel.util.schedule;

import com.landarel.db.edu.Exam;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Product;

public class ScheduledSemester
{
    private final SemesterLayout semesterLayout;
    private final Exam[] exams;
    private final Product[] products;
    private final TutoringSession[] sessions;
    private final SeasonPass[] passes;

    /**
     * No argument is checked for null.
     */
    public ScheduledSemester(SemesterLayout semesterLayout, Exam[] exams, Product[] products,
                             TutoringSession[] sessions, SeasonPass[] passes)
    {
        this.semesterLayout = semesterLayout;
        this.exams = exams;
        this.products = products;
        this.sessions = sessions;
        this.passes = passes;
    }

    public SemesterLayout getLayout()
    {
        return semesterLayout;
    }

    public Exam[] getExams()
    {
        return exams;
    }

    public Product[] getProducts()
    {
        return products;
    }

    public TutoringSession[] getSessions()
    {
        return sessions;
    }

    public SeasonPass[] getPasses()
    {
        return passes;
    }
}
