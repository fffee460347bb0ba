/*
 * Picks the current semester: among semesters whose end date has not yet passed, the one with the
 * earliest start date. It works either from a given list or from every stored semester.
 */
package com.landarel.io;

import com.landarel.db.Semester;

import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class LandarelDatabase extends Database {

    public LandarelDatabase(Configuration config) {
        super(config);
    }

    public LandarelDatabase(SessionFactory factory) {
        super(factory);
    }

    public Semester current() {
        return current(this.select(Semester.class).find());
    }

    public Semester current(List<Semester> list) {
        if (list == null) {
            return null;
        }
        Date today = new Date();
        Semester current = null;
        for (Semester semester : list) {
            if (semester.getEndDate().before(today)) {
                continue;
            }
            // Strict before keeps the earlier list entry on a tie. Example: one semester ended
            // last month, one running, one starting next month gives the running one; empty input
            // gives null.
            if (current == null || semester.getStartDate().before(current.getStartDate())) {
                current = semester;
            }
        }
        return current;
    }

}
