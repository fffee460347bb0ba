package com.landarel.util;

import com.landarel.db.edu.Semester;

import java.util.Calendar;
import java.util.Date;

import javafx.util.Pair;

/** The spans of time over which a schedule can be shown. */
public enum TimeSpan {

    TODAY,
    THIS_WEEK,
    NEXT_WEEK,
    THIS_MONTH,
    SEMESTER;

    /**
     * Returns the first and last moment of this span, counted
     * from the current day. The semester span is the semester's
     * own start and end date.
     *
     * @param semester the semester
     * @return a pair of the start and end date; either date is
     * null where the semester has none or the semester is null
     */
    public Pair<Date, Date> getRange(final Semester semester) {
        if (this == SEMESTER) {
            return semester == null
                ? new Pair<>(null, null)
                : new Pair<>(semester.getStartDate(), semester.getEndDate());
        }

        final Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        final Calendar end = (Calendar) start.clone();

        switch (this) {
            case THIS_WEEK:
            case NEXT_WEEK:
                start.add(Calendar.DAY_OF_MONTH,
                    -((start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7));
                if (this == NEXT_WEEK) {
                    start.add(Calendar.WEEK_OF_YEAR, 1);
                }
                end.setTime(start.getTime());
                end.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case THIS_MONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                end.setTime(start.getTime());
                end.add(Calendar.MONTH, 1);
                break;
            default:
                end.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }

        end.add(Calendar.MILLISECOND, -1);
        return new Pair<>(start.getTime(), end.getTime());
    }

    @Override
    public String toString() {
        return Strings.toCamelCase(name());
    }

}
