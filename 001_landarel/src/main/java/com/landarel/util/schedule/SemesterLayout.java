/*
 * Describes a semester's frame for scheduling: the semester, its holidays and the routines of each
 * course. The constructor rejects null arguments with IllegalArgumentException.
 */
package com.landarel.util.schedule;

import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;

import java.util.List;
import java.util.Map;

public class SemesterLayout
{
    private final Semester semester;
    private final Holiday[] holidays;
    private final Map<SemesterCourse, List<CourseRoutine>> routines;

    public SemesterLayout(Semester semester, Holiday[] holidays, Map<SemesterCourse, List<CourseRoutine>> routines)
    {
        if(semester == null || holidays == null || routines == null)
        {
            throw new IllegalArgumentException();
        }

        this.semester = semester;
        this.holidays = holidays;
        this.routines = routines;
    }

    public Semester getSemester()
    {
        return semester;
    }

    public Holiday[] getHolidays()
    {
        return holidays;
    }

    public SemesterCourse[] getCourses()
    {
        // Courses come out in the map's key order, and each call builds a new array.
        return routines.keySet().toArray(new SemesterCourse[routines.size()]);
    }

    public CourseRoutine[] getRoutines(SemesterCourse course)
    {
        List<CourseRoutine> routines = this.routines.get(course);

        // An unknown course gives null, not an empty array.
        return routines == null ? null : routines.toArray(new CourseRoutine[routines.size()]);
    }
}
