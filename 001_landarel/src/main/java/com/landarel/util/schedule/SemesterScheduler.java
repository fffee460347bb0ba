package com.landarel.util.schedule;

import com.landarel.db.account.User;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.edu.SessionLayout;
import com.landarel.db.employee.RoomAssignment;
import com.landarel.db.location.Room;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Product;
import com.landarel.io.Database;
import com.landarel.util.db.ProductType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the tutoring sessions of a semester from the session layouts
 * of its exams. The sessions of an exam take place on contiguous days
 * that end the exam delay (offset) before the exam; holidays are skipped.
 */
public class SemesterScheduler
{
    /** The hour of the day at which scheduled sessions start. */
    public static final int START_HOUR = 18;

    private final Database database;
    private final SessionDateOffset offset;

    public SemesterScheduler(Database database)
    {
        this(database, null);
    }

    public SemesterScheduler(Database database, SessionDateOffset offset)
    {
        if(database == null)
        {
            throw new IllegalArgumentException();
        }

        this.database = database;
        this.offset = offset == null ? this::dates : offset;
    }

    /**
     * Returns the layout of a semester: the holidays that fall within it
     * and the routines of its courses.
     *
     * @param semester the semester
     * @return the semester's layout
     */
    public SemesterLayout layout(Semester semester)
    {
        List<Holiday> holidays = database.select(Holiday.class)
            .lessEquals("startDate", semester.getEndDate())
            .greaterEquals("endDate", semester.getStartDate())
            .find();

        Map<SemesterCourse, List<CourseRoutine>> routines = new LinkedHashMap<>();
        for(SemesterCourse course : database.select(SemesterCourse.class).equals("semester", semester).find())
        {
            List<CourseRoutine> list = new ArrayList<>();
            for(CourseSection section : database.select(CourseSection.class).equals("semesterCourse", course).find())
            {
                list.addAll(database.select(CourseRoutine.class).equals("section", section).find());
            }
            routines.put(course, list);
        }

        return new SemesterLayout(semester, holidays.toArray(new Holiday[holidays.size()]), routines);
    }

    /**
     * The default date offset: the last session of an exam takes place the
     * group's offset in days before the exam, each earlier session on the
     * day before the next one, skipping the days of the semester's holidays.
     *
     * @param layout the semester layout
     * @param exam the exam
     * @return the dated session layouts, ordered by their index
     */
    public SessionLayout[] dates(final SemesterLayout layout, final Exam exam)
    {
        ExamSessionGroupLayout group = exam.getLayout();
        if(group == null || exam.getDate() == null)
        {
            return new SessionLayout[0];
        }

        List<ExamSessionLayout> layouts = new ArrayList<>(database.utility.layouts(group));
        layouts.sort(Comparator.comparingInt(ExamSessionLayout::getIndex));

        Calendar day = Calendar.getInstance();
        day.setTime(exam.getDate());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -group.getOffset());

        SessionLayout[] sessions = new SessionLayout[layouts.size()];
        for(int i = layouts.size() - 1; i >= 0; i--)
        {
            while(isHoliday(layout, day.getTime()))
            {
                day.add(Calendar.DAY_OF_MONTH, -1);
            }

            Calendar start = (Calendar) day.clone();
            start.set(Calendar.HOUR_OF_DAY, START_HOUR);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.HOUR_OF_DAY, layouts.get(i).getDuration());

            sessions[i] = new SessionLayout(layouts.get(i), start.getTime(), end.getTime());
            day.add(Calendar.DAY_OF_MONTH, -1);
        }

        return sessions;
    }

    /**
     * Returns whether a day falls within one of the semester's holidays.
     *
     * @param layout the semester layout
     * @param day the first moment of the day
     * @return true if the day is a holiday
     */
    public static boolean isHoliday(SemesterLayout layout, Date day)
    {
        for(Holiday holiday : layout.getHolidays())
        {
            Calendar end = Calendar.getInstance();
            end.setTime(holiday.getEndDate());
            end.add(Calendar.DAY_OF_MONTH, 1);
            if(!day.before(holiday.getStartDate()) && day.before(end.getTime()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the sessions of the supplied exams, with their products, and
     * a season pass for each of their courses that has none in the semester.
     * Nothing is saved; see {@link SemesterCreator}.
     *
     * @param layout the semester layout
     * @param creator the user who schedules the sessions
     * @param exams the exams to tutor for
     * @return the scheduled semester
     */
    public ScheduledSemester schedule(SemesterLayout layout, User creator, Exam... exams)
    {
        Semester semester = layout.getSemester();
        List<Product> products = new ArrayList<>();
        List<TutoringSession> sessions = new ArrayList<>();
        List<SeasonPass> passes = new ArrayList<>();

        for(Exam exam : exams)
        {
            SemesterCourse course = exam.getSection().getSemesterCourse();
            SessionLayout[] dates = offset.getLayout(layout, exam);

            for(int i = 0; i < dates.length; i++)
            {
                ExamSessionLayout session = dates[i].getLayout();
                Product product = new Product("session-" + course.getCourse().getId(), ProductType.SESSION_TICKET,
                    course.getCourse().getHourlyDefaultPrice() * session.getDuration(), -1);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dates[i].getStartDate());
                calendar.add(Calendar.WEEK_OF_YEAR, -2);

                products.add(product);
                sessions.add(new TutoringSession(creator, course, product,
                    session.getHeading(),
                    exam.getName() + ", Part " + (i + 1) + " of " + dates.length,
                    "",
                    session.getDescription(),
                    dates[i].getStartDate(),
                    dates[i].getEndDate(),
                    calendar.getTime(),
                    dates[i].getEndDate(),
                    session.getTutor(),
                    room(session.getTutor()),
                    false,
                    semester.getCheckMaximumAmount(),
                    course.getBetaCheckDefaultPrice(),
                    false,
                    course.getCourse()));
            }

            boolean passed = database.select(SeasonPass.class).equals("semester", semester).equals("course", course.getCourse()).first() != null;
            for(SeasonPass pass : passes)
            {
                passed |= pass.getCourse().equals(course.getCourse());
            }
            if(!passed)
            {
                Product product = new Product("pass-" + course.getCourse().getId(), ProductType.SEASON_PASS,
                    course.getCourse().getSeasonPassDefaultPrice(), 1);
                products.add(product);
                passes.add(new SeasonPass(semester, course.getCourse(), product));
            }
        }

        return new ScheduledSemester(layout, exams, products.toArray(new Product[products.size()]),
            sessions.toArray(new TutoringSession[sessions.size()]), passes.toArray(new SeasonPass[passes.size()]));
    }

    /**
     * Returns the room a tutor is assigned to, or else the first room.
     *
     * @param tutor the tutor
     * @return the room, or null if there is none
     */
    public Room room(User tutor)
    {
        RoomAssignment assignment = tutor == null ? null : database.select(RoomAssignment.class).equals("user", tutor).first();

        return assignment != null ? assignment.getRoom() : database.select(Room.class).limit(1).first();
    }
}
