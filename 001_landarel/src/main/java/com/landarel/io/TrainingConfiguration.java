/*
 * Seeds a database with a small training data set: one store with two rooms, seven user types,
 * staff and student accounts, account funds, six courses, a few products, two tutors, a building
 * with two classrooms, a semester in progress and a professor. Most records are saved through
 * Database.saveOrUpdate after the records they point to, so the address comes before the store and
 * the user types before the users. The final loop ties these together, giving every course a
 * SemesterCourse and four upcoming tutoring sessions held in the upstairs room.
 */
package com.landarel.io;

import com.landarel.db.account.Enrollment;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.location.Address;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Product;
import com.landarel.util.State;
import com.landarel.util.db.ProductType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrainingConfiguration {

    /**
     * The session loop looks up the user with id 1, so which account becomes that field depends on
     * the ids assigned to the records saved earlier in this method.
     */
    public static void load(Database database) {
        final String password = "training";
        final String phone = "5555550100";

        Address address = new Address("100 Example Ave.", null, "College Station", State.TEXAS, "77840");
        // The address is saved on its own before the store that refers to it is built.
        database.saveOrUpdate(address);

            // The last argument is one hour expressed in milliseconds, 3,600,000.
            Store store = new Store("Example Avenue", address, phone, TimeUnit.HOURS.toMillis(1));
            Room roomOne = new Room("Upstairs", store, 120);
            Room roomTwo = new Room("Downstairs", store, 100);
            database.saveOrUpdate(store, roomOne, roomTwo);

            UserType type, advertiser, employee, manager, tutor, administrator, owner;
            // The numbers passed first do not follow the declaration order: Tutor gets 4 and
            // Manager gets 5.
            type = new UserType(1, "Student", null, null);
            advertiser = new UserType(2, "Advertiser", null, null);
            employee = new UserType(3, "Employee", null, null);
            manager = new UserType(5, "Manager", null, null);
            tutor = new UserType(4, "Tutor", null, null);
            administrator = new UserType(6, "Administrator", null, null);
            owner = new UserType(7, "Owner", null, null);
            database.saveOrUpdate(type, advertiser, employee, manager, tutor, administrator, owner);

            User simple = new User(administrator, new Date(), "Training", "Account", "t@t.example", phone, password);
            User admin = new User(administrator, new Date(), "Admin", "Account", "administrator@company.example", phone, "CHANGE_ME");
            User emp = new User(employee, new Date(), "Employee", "Account", "employee@company.example", "5555550101", "CHANGE_ME");
            User ta = new User(tutor, new Date(), "Tutor", "Account", "tutor@company.example", "5555550101", "CHANGE_ME");
            User joe = new User(type, new Date(), "Joe", "Sixpack", "joe@mail.example", "1234567890", "");
            User ann = new User(type, new Date(), "Ann-Marie", "Jenkins", "annmarie@mail.example", "1234567890", "");
            User beau = new User(type, new Date(), "Beau", "Countryman", "beau@mail.example", "1234567890", "");
            User carlos = new User(type, new Date(), "Carlos", "Valesquez", "carlos@mail.example", "1234567890", "");
            User daniel = new User(type, new Date(), "Daniel", "Danielson", "daniel@mail.example", "1234567890", "");
            User esther = new User(type, new Date(), "Esther", "Innocent", "esther@mail.example", "1234567890", "");
            User frunk = new User(type, new Date(), "Frunk", "Sayso", "frunk@mail.example", "1234567890", "");
            User gouda = new User(type, new Date(), "Gouda", "Loverman", "gouda@mail.example", "1234567890", "");
            User heather = new User(type, new Date(), "Heather", "Xaiver", "heather@mail.example", "1234567890", "");
            User monica = new User(type, new Date(), "Monica", "Lewinsky", "monica@mail.example", "1234567890", "");
            User naomi = new User(type, new Date(), "Naomi", "Gautier", "naomi@mail.example", "1234567890", "");
            database.saveOrUpdate(simple, admin, emp, ta, joe, ann, beau, carlos, daniel, esther, frunk, gouda, heather, monica, naomi);

            Enrollment[] enrollments = new Enrollment[6];

            // Funds reference users, so they are saved only after the users; the employee account
            // gets two separate funds, of 30 and 10.
            Fund adminF = new Fund(admin, new Date(), 200);
            Fund empF1 = new Fund(emp, new Date(), 30);
            Fund empF2 = new Fund(emp, new Date(), 10);
            Fund taF = new Fund(ta, new Date(), 4);
            database.saveOrUpdate(adminF, empF1, empF2, taF);

            // Each of these courses later gets its own SemesterCourse and four tutoring sessions
            // in the final loop.
            Course[] courses = new Course[] {
                    new Course("Calc 251", "Default Description", 8, 225, true),
                    new Course("Phys 208", "Default Description", 7, 220, true),
                    new Course("Chem 107", "Default Description", 8, 200, true),
                    new Course("Calc 252", "Default Description", 7, 185, true),
                    new Course("Chem 111", "Default Description", 8, 190, true),
                    new Course("Pols 112", "Default Description", 7, 215, true),
            };
            database.saveOrUpdate(courses);

            Product cokeProduct = new Product("Coke", ProductType.FOOD_AND_DRINK, 1.5f, -1);
            Product chipsProduct = new Product("Lay's Chips", ProductType.FOOD_AND_DRINK, 1.5f, -1);
            Product cardReplacement = new Product("Card Replacement", ProductType.CARD_REPLACEMENT, 5.00f, 1);
            database.saveOrUpdate(cokeProduct, chipsProduct, cardReplacement);

            /*
                It's important to note that tutoring sessions need a user that has one of the tutor types
                for the session to appear in the tutor's list of sessions they can tutor.
             */

            User tutorDoug = new User(tutor, new Date(), "Doug", "Tutor", "doug@company.example", "1234567890", "password");
            User tutorArf = new User(tutor, new Date(), "Arf", "Tutor", "arf@company.example", "1234567890", "password");
            // Both tutors carry the Tutor type that the note above asks for, but only the second
            // one is assigned to the generated sessions.
            database.saveOrUpdate(tutorDoug, tutorArf);

            Building building = new Building("Fake Building");
            Classroom classroom = new Classroom("Fake Classroom", building, 200);
            Classroom classroom2 = new Classroom("Fake Classroom 2", building, 100);
            // The classrooms are built around the building, and all three are saved in one call.
            database.saveOrUpdate(classroom, classroom2, building);

            // The calendar moves back two weeks for the start and then eleven weeks forward from
            // there, so the semester runs from two weeks ago to nine weeks from now and the
            // current date falls inside it.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.WEEK_OF_YEAR, -2);
            Date startDate = calendar.getTime();
            calendar.add(Calendar.WEEK_OF_YEAR, 11);
            Date endDate = calendar.getTime();
            Semester semester = new Semester("Test Semester", startDate, endDate, 1.0f, 100, 100);
            Product creditProduct = new Product("four.o Credit", ProductType.LANDAREL_CREDIT, 1.0f, -1);
            database.saveOrUpdate(semester, creditProduct);

            Professor professor = new Professor("Dr. Doctor", null);
            database.saveOrUpdate(professor);

            for(Course course : courses) {
                SemesterCourse semesterCourse = new SemesterCourse(course, professor, semester, null, true, 40);
                database.saveOrUpdate(semesterCourse);
                
                // Each course restarts its schedule from the current time, so all six courses get
                // sessions at the same four times.
                calendar.setTime(new Date());
                for(int i = 0; i < 4; i++) {
                    // Each pass steps four hours past the previous session's start and makes a
                    // two-hour session; with the current time at 08:00 the sessions run
                    // 12:00–14:00, 16:00–18:00, 20:00–22:00 and 00:00–02:00 the next day.
                    calendar.add(Calendar.HOUR_OF_DAY, 4);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.HOUR_OF_DAY, 2);
                    endDate = calendar.getTime();
                    calendar.setTime(startDate);
                    // The free date is two weeks before the session starts and the charge date one
                    // week after it ends, both read from the shared calendar after moving it.
                    calendar.add(Calendar.WEEK_OF_YEAR, -2);
                    Date freeDate = calendar.getTime();
                    calendar.setTime(endDate);
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    Date chargeDate = calendar.getTime();

                    // Every session gets its own ticket product, saved in the same call ahead of
                    // the session that references it.
                    Product ticket = new Product("", ProductType.SESSION_TICKET, 21.50f, -1);
                    // The user with id 1 is fetched again on every pass; the session uses tutorArf
                    // as tutor, roomOne as room, and takes its price from the semester course's
                    // default BetaCheck price.
                    TutoringSession tutoringSession = new TutoringSession(database.select(User.class).id(1).first(), semesterCourse, ticket, "Test 1", "Part " + (i + 1) + " of 4", "", "", startDate, endDate, freeDate, chargeDate, tutorArf, roomOne, false, 100, semesterCourse.getBetaCheckDefaultPrice(), false, course);
                    database.saveOrUpdate(ticket, tutoringSession);

                    // Rewinding to the start time makes the next pass's four-hour step count from
                    // this session's start rather than from the charge date.
                    calendar.setTime(startDate);
                }
            }
    }
}
