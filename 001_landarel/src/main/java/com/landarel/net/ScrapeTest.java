/*
 * Command-line entry point that fills a database with scraped semester data. main opens an
 * in-memory database configured with the entity classes and passes it to scrape. scrape runs
 * CourseFinder over a fixed list of subject prefixes, hands the courses it finds to SectionFinder,
 * and saves the resulting buildings, classrooms, courses, professors and semester courses under
 * one new semester. If either scraping step returns null, it prints a message to standard error
 * and saves nothing.
 */
package com.landarel.net;

import com.landarel.db.account.Admission;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.Enrollment;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.Referral;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.edu.SessionLayout;
import com.landarel.db.employee.Commission;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.employee.Login;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.RoomAssignment;
import com.landarel.db.employee.TutoringAssignment;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.location.Address;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.BetaCheck;
import com.landarel.db.transaction.Check;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.Database;
import com.landarel.io.LandarelDatabase;
import com.landarel.io.PreloadedConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Scrapes semester data and posts it into the database.
 *
 */
public class ScrapeTest {

    public static void main(String[] args) {
        // The entity list names com.landarel.db.edu.CourseSection in full because the unqualified
        // CourseSection in this package is the scraper's own section type used by CourseFinder;
        // try-with-resources closes the database once scrape returns or throws.
        try(Database database = new LandarelDatabase(new PreloadedConfiguration(
            Address.class,
            Admission.class,
            com.landarel.db.reports.Batch.class,
            BetaCheck.class,
            Building.class,
            CardIssue.class,
            CardPrint.class,
            Check.class,
            Classroom.class,
            Commission.class,
            Course.class,
            CourseRoutine.class,
            com.landarel.db.edu.CourseSection.class,
            Enrollment.class,
            ErrandPurchase.class,
            ErrandSession.class,
            Exam.class,
            ExamSessionLayout.class,
            ExamSessionGroupLayout.class,
            Fund.class,
            Holiday.class,
            ImageData.class,
            Login.class,
            OvertimeSession.class,
            Payment.class, 
            Professor.class,
            Product.class,
            Professor.class,
            PurchasedPass.class,
            PurchasedTicket.class,
            Rebate.class,
            Referral.class,
            Room.class,
            RoomAssignment.class,
            Sale.class,
            SeasonPass.class,
            Semester.class,
            SemesterCourse.class,
            SessionLayout.class,
            Store.class,
            Terminal.class, 
            Transaction.class,
            TutoringAssignment.class,
            TutoringSession.class,
            User.class,
            UserType.class,
            Voucher.class,
            WorkSession.class
        ).configure("/in-memory.cfg.xml"))) {
            scrape(database);
        }
    }

    public static void scrape(Database database) {
        // These forty prefixes are lowercase because CourseFinder matches them against lowercased
        // catalog prefixes; a prefix absent from the catalog index is never fetched.
        final CourseFinder finder = new CourseFinder(
            "acct", "agec", "bich", "bims", "biol", "bmen", "busn", "chem",
            "chen", "csce", "cven", "ecen", "econ", "engr", "ento", "finc",
            "gene", "geog", "geol", "geop", "hist", "ibus", "idis", "isys",
            "math", "meen", "mgmt", "micr", "mktg", "msen", "nuen", "pete",
            "phil", "phys", "pols", "psyc", "scmt", "spmt", "stat", "vibs"
        );

        // Requests start one second apart, and the pause follows every submission, so with all
        // forty sections present this call takes at least forty seconds.
        final Map<CourseSection, Course[]> courseSections = finder.getCourses();
        if (courseSections == null) {
            System.err.println("Unable to reach the course catalog.");
            return;
        }
        // Flattening keeps the map's order: sections by prefix, and within each section courses by
        // name.
        final List<Course> courses = new ArrayList<>();
        
        for (Map.Entry<CourseSection, Course[]> entry : courseSections.entrySet()){
            Collections.addAll(courses, entry.getValue());
        }
        
        // SectionFinder receives the same category set together with every scraped course.
        final SectionFinder sectionFinder = new SectionFinder(finder.getCategories(), courses.toArray(
            new Course[courses.size()]
        ));
        
        final SemesterData data = sectionFinder.retrieve();
        if (data == null) {
            System.err.println("Unable to retrieve the class schedule.");
            return;
        }

        // Only year, month and day are set, so the hour, minute, second and millisecond of both
        // dates come from the current time; the second date reuses the same calendar after the
        // first was read.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2016);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DATE, 19);
        final Date start = calendar.getTime();
        calendar.set(Calendar.YEAR, 2016);
        calendar.set(Calendar.MONTH, Calendar.MAY);
        calendar.set(Calendar.DATE, 16);
        final Date end = calendar.getTime();
        final Semester semester = new Semester("Spring 2016", start, end, 1, 70, 70);
        
        // Every semester course is pointed at the new semester before anything is saved.
        for(SemesterCourse course : data.getSemesterCourses()) 
            course.setSemester(semester);
        
        // Save order follows references: the semester, the buildings, the classrooms built on
        // them, the courses and the professors all go in before the semester courses that
        // reference them.
        database.saveOrUpdate(semester);
        database.saveOrUpdate(data.getBuildings());
        database.saveOrUpdate(data.getClassrooms());
        database.saveOrUpdate(data.getCourses());
        database.saveOrUpdate(data.getProfessors());
        
        database.saveOrUpdate(data.getSemesterCourses());
    }
}
