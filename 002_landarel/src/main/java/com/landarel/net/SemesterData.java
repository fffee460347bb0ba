/*
 * Holds one semester's scheduling data as lookups: courses to their semester offerings, sections
 * to exams, classrooms and routines, classrooms to buildings, offerings to professors, and a list
 * of all sections. The constructor takes every map and list ready-made. Each getter either looks
 * up one key or copies a whole collection into a fresh array, so resizing a returned array never
 * touches the stored collections. Nothing is computed or cross-checked between the maps, so
 * keeping them consistent is up to whoever builds them.
 */
package com.landarel.net;

import com.landarel.db.Building;
import com.landarel.db.Classroom;
import com.landarel.db.Course;
import com.landarel.db.CourseRoutine;
import com.landarel.db.CourseSection;
import com.landarel.db.Exam;
import com.landarel.db.Professor;
import com.landarel.db.SemesterCourse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    // Every collection is required, but empty maps or lists are accepted and just make the getters
    // return empty arrays or null lookups.
    if (semesterCourses == null
            || exams == null
            || courseClassrooms == null
            || classroomBuildings == null
            || courseProfessors == null
            || courseRoutines == null
            || sections == null) {

      throw new IllegalArgumentException();
    }


    // The references are kept as given, not copied, so later changes the caller makes to these
    // maps or the list show through every getter.
    this.semesterCourses = semesterCourses;
    this.exams = exams;
    this.courseClassrooms = courseClassrooms;
    this.courseProfessors = courseProfessors;
    this.classroomBuildings = classroomBuildings;
    this.courseRoutines = courseRoutines;
    this.sections = sections;
  }

  public Classroom getClassroom(CourseSection course) {
    return courseClassrooms.get(course);
  }

  public Classroom[] getClassrooms() {
    // Values come straight from the map, so a classroom shared by several sections appears once
    // per section, in the map's iteration order.
    return courseClassrooms.values().toArray(new Classroom[courseClassrooms.size()]);
  }

  public Building getBuilding(Classroom classroom) {
    return classroomBuildings.get(classroom);
  }

  public Building[] getBuildings() {
    return classroomBuildings.values().toArray(new Building[classroomBuildings.size()]);
  }

  public Professor getProfessor(SemesterCourse course) {
    return courseProfessors.get(course);
  }

  public Professor[] getProfessors() {
    return courseProfessors.values().toArray(new Professor[courseProfessors.size()]);
  }

  public Course[] getCourses() {
    return semesterCourses.keySet().toArray(new Course[semesterCourses.size()]);
  }

  public SemesterCourse[] getSemesterCourses(Course course) {

    List<SemesterCourse> courses = semesterCourses.get(course);

    // Returns null rather than an empty array when the course has no entry, letting callers tell
    // an unknown course from one with no offerings.
    return courses == null ? null : courses.toArray(new SemesterCourse[courses.size()]);
  }

  public SemesterCourse[] getSemesterCourses() {

    List<SemesterCourse> courses = new ArrayList<>();

    // Concatenates each course's list in map iteration order, so a course with two offerings and
    // one with three give five elements.
    for (Map.Entry<Course, List<SemesterCourse>> entry : semesterCourses.entrySet()) {
      courses.addAll(entry.getValue());
    }

    return courses.toArray(new SemesterCourse[courses.size()]);
  }

  public Exam[] getExams(CourseSection course) {

    List<Exam> e = exams.get(course);

    return e == null ? null : e.toArray(new Exam[e.size()]);
  }

  public Exam[] getExams() {

    List<Exam> examList = new ArrayList<>();

    for (List<Exam> e : exams.values()) {
      examList.addAll(e);
    }

    return examList.toArray(new Exam[examList.size()]);
  }

  public CourseRoutine getRoutine(CourseSection course) {
    return courseRoutines.get(course);
  }

  public CourseRoutine[] getRoutines() {
    return courseRoutines.values().toArray(new CourseRoutine[courseRoutines.size()]);
  }

  public CourseSection[] getSections() {
    return sections.toArray(new CourseSection[sections.size()]);
  }
}
