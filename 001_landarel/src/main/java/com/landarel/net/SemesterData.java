package com.landarel.net;

import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.SemesterCourse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The data required to generate the Class Routine for a semester.
 */
public class SemesterData {

    private final Map<Course, List<SemesterCourse>> semesterCourses;
    private final Map<CourseSection, List<Exam>> exams;
    private final Map<CourseSection, Classroom> courseClassrooms;
    private final Map<Classroom, Building> classroomBuildings;
    private final Map<SemesterCourse, Professor> courseProfessors;
    private final Map<CourseSection, CourseRoutine> courseRoutines;
    private final List<CourseSection> sections;

    public SemesterData(Map<Course, List<SemesterCourse>> semesterCourses,
            Map<CourseSection, List<Exam>> exams,
            Map<CourseSection, Classroom> courseClassrooms,
            Map<Classroom, Building> classroomBuildings,
            Map<SemesterCourse, Professor> courseProfessors,
            Map<CourseSection, CourseRoutine> courseRoutines,
            List<CourseSection> sections) {
        if (semesterCourses == null || exams == null || courseClassrooms == null || classroomBuildings == null
                || courseProfessors == null || courseRoutines == null || sections == null) {
            throw new IllegalArgumentException();
        }
        this.semesterCourses = semesterCourses;
        this.exams = exams;
        this.courseClassrooms = courseClassrooms;
        this.courseProfessors = courseProfessors;
        this.classroomBuildings = classroomBuildings;
        this.courseRoutines = courseRoutines;
        this.sections = sections;
    }

    /**
     * Obtain the representative classroom, if one exists, for a specific course
     * section.
     */
    public Classroom getClassroom(CourseSection course) {
        return courseClassrooms.get(course);
    }

    /**
     * Obtain the set of all classrooms used in a semester.
     */
    public Classroom[] getClassrooms() {
        return new LinkedHashSet<>(courseClassrooms.values()).toArray(new Classroom[0]);
    }

    /**
     * Obtain the building, if one exists, for a specific classroom.
     */
    public Building getBuilding(Classroom classroom) {
        return classroomBuildings.get(classroom);
    }

    /**
     * Obtain the set of all buildings used in a semester.
     */
    public Building[] getBuildings() {
        return new LinkedHashSet<>(classroomBuildings.values()).toArray(new Building[0]);
    }

    /**
     * Obtain the representative professor, if one exists, for a specific semester
     * course offering.
     */
    public Professor getProfessor(SemesterCourse course) {
        return courseProfessors.get(course);
    }

    /**
     * Obtain the set of all professors teaching in a semester.
     */
    public Professor[] getProfessors() {
        return new LinkedHashSet<>(courseProfessors.values()).toArray(new Professor[0]);
    }

    /**
     * Obtain the set of all courses offered in a semester.
     */
    public Course[] getCourses() {
        return semesterCourses.keySet().toArray(new Course[semesterCourses.size()]);
    }

    /**
     * Obtain all semester course offerings associated with a specific course,
     * or <code>null</code> if there are none.
     */
    public SemesterCourse[] getSemesterCourses(Course course) {
        List<SemesterCourse> courses = semesterCourses.get(course);
        return courses == null ? null : courses.toArray(new SemesterCourse[courses.size()]);
    }

    /**
     * Obtain all semester course offerings.
     */
    public SemesterCourse[] getSemesterCourses() {
        List<SemesterCourse> courses = new ArrayList<>();
        for (Map.Entry<Course, List<SemesterCourse>> entry : semesterCourses.entrySet()) {
            courses.addAll(entry.getValue());
        }
        return courses.toArray(new SemesterCourse[courses.size()]);
    }

    /**
     * Obtain all exams which occur during a specific course section, or
     * <code>null</code> if there are none.
     */
    public Exam[] getExams(CourseSection course) {
        List<Exam> e = exams.get(course);
        return e == null ? null : e.toArray(new Exam[e.size()]);
    }

    /**
     * Obtain the set of all exams during a semester.
     */
    public Exam[] getExams() {
        List<Exam> examList = new ArrayList<>();
        for (List<Exam> e : exams.values()) {
            examList.addAll(e);
        }
        return examList.toArray(new Exam[examList.size()]);
    }

    /**
     * Obtain the class routine, if one exists, for a given course section.
     */
    public CourseRoutine getRoutine(CourseSection course) {
        return courseRoutines.get(course);
    }

    /**
     * Obtain all class routines in a semester.
     */
    public CourseRoutine[] getRoutines() {
        return courseRoutines.values().toArray(new CourseRoutine[courseRoutines.size()]);
    }

    /**
     * Obtain all course sections in a semester.
     */
    public CourseSection[] getSections() {
        return sections.toArray(new CourseSection[sections.size()]);
    }

}
