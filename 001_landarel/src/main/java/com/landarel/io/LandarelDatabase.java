/*
 * Adds a semester lookup to Database: the current semester is the one whose start date is latest
 * while still strictly before now.
 */
package com.landarel.io;

import com.landarel.db.edu.Semester;

import java.util.Date;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class LandarelDatabase extends Database {

	public LandarelDatabase(Configuration configuration) {
		super(configuration);
	}

	public LandarelDatabase(SessionFactory factory) {
		super(factory);
	}

	public Semester current() {
		return current(select(Semester.class).find());
	}

	/**
	 * A null or empty list gives null, as does a list where every start is in the future. Example:
	 * with one start in spring, one in autumn and now after both, the autumn semester wins. Equal
	 * start dates keep the first seen.
	 */
	public Semester current(List<Semester> semesters) {
		if (semesters == null) return null;
		Date date = new Date();
		Semester current = null;
		for (Semester semester : semesters) {
			if (semester.getStartDate().before(date) &&
					(current == null || semester.getStartDate().after(current.getStartDate()))
			) {
				current = semester;
			}
		}
		return current;
	}
}
