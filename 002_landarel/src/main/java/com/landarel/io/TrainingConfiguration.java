/*
 * Fills a database with sample training data: one store with its address and two rooms, the seven
 * user types, staff and student accounts, and starting funds. It also adds six courses, several
 * products, two more tutors, a building with two classrooms, and a semester that spans the present
 * date. Records are saved so that anything a record refers to, such as an address before its store
 * or user types before users, is saved first. All writes go through Database.saveOrUpdate, and
 * nothing is returned.
 */
package com.landarel.io;

import com.landarel.db.Address;
import com.landarel.db.Building;
import com.landarel.db.Classroom;
import com.landarel.db.Course;
import com.landarel.db.Enrollment;
import com.landarel.db.Fund;
import com.landarel.db.Product;
import com.landarel.db.Room;
import com.landarel.db.Semester;
import com.landarel.db.Store;
import com.landarel.db.User;
import com.landarel.db.UserType;
import com.landarel.util.ProductType;
import com.landarel.util.State;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TrainingConfiguration {

    public static void load(Database database) {
        Address address1 = new Address("100 Example Ave. Suite 1", null, "College Station", State.TEXAS, "77840");
        // The address is saved on its own, before the store that refers to it.
        database.saveOrUpdate(address1);
        // One hour gives the store a millisecond duration of 3,600,000.
        Store store1 = new Store("Texas Avenue", address1, "5555550101", TimeUnit.HOURS.toMillis(1));
        Room room1 = new Room("Upstairs", store1, 120);
        Room room2 = new Room("Downstairs", store1, 100);
        database.saveOrUpdate(store1, room1, room2);
        // These are the same ids 1 to 7, with the same names, that LiveConfiguration seeds, so
        // both setups label user types alike.
        UserType student = new UserType(1, "Student", null, null);
        UserType advertiser = new UserType(2, "Advertiser", null, null);
        UserType employee = new UserType(3, "Employee", null, null);
        UserType manager = new UserType(5, "Manager", null, null);
        UserType tutor = new UserType(4, "Tutor", null, null);
        UserType administrator = new UserType(6, "Administrator", null, null);
        UserType owner = new UserType(7, "Owner", null, null);
        database.saveOrUpdate(student, advertiser, employee, manager, tutor, administrator, owner);
        User adminUser = new User(administrator, new Date(), "Admin", "Account","administrator@company.example", "5555550101", "CHANGE_ME");
        User empUser = new User(employee, new Date(), "Employee", "Account","employee@company.example", "5555550103", "CHANGE_ME");
        User tutorUser = new User(tutor, new Date(), "Tutor", "Account","tutor@company.example", "5555550103", "CHANGE_ME");
        User joe = new User(student, new Date(), "Joe", "Sixpack", "joe@mail.example", "1234567890", "");
        User ann = new User(student, new Date(), "Ann-Marie", "Jenkins", "annmarie@mail.example", "1234567890", "");
        User beau = new User(student, new Date(), "Beau", "Countryman", "beau@mail.example", "1234567890", "");
        User carlos = new User(student, new Date(), "Carlos", "Valesquez", "carlos@mail.example", "1234567890", "");
        User daniel = new User(student, new Date(), "Daniel", "Danielson", "daniel@mail.example", "1234567890", "");
        User esther = new User(student, new Date(), "Esther", "Innocent", "esther@mail.example", "1234567890", "");
        User frunk = new User(student, new Date(), "Frunk", "Sayso", "frunk@mail.example", "1234567890", "");
        User gouda = new User(student, new Date(), "Gouda", "Loverman", "gouda@mail.example", "1234567890", "");
        User heather = new User(student, new Date(), "Heather", "Xaiver", "heather@mail.example", "1234567890", "");
        User monica = new User(student, new Date(), "Monica", "Lewinsky", "monica@mail.example", "1234567890", "");
        User naomi = new User(student, new Date(), "Naomi", "Gautier", "naomi@mail.example", "1234567890", "");
        // All fourteen accounts go in one call: three staff and eleven students. This precedes the
        // Fund records that point at three of them.
        database.saveOrUpdate(adminUser, empUser, tutorUser, joe, ann, beau, carlos, daniel, esther, frunk, gouda, heather, monica, naomi);
        Enrollment[] enrollments = new Enrollment[6];
        // Each Fund pairs a user with a timestamp and a float amount. The employee account
        // receives two separate entries, 30 and 10.
        database.saveOrUpdate(new Fund(adminUser, new Date(), 200.0F), new Fund(empUser, new Date(), 30.0F),
                new Fund(empUser, new Date(), 10.0F), new Fund(tutorUser, new Date(), 4.0F));
        // Each Course takes a name, a description, two float values and a flag. All six share the
        // same description and a true flag.
        Course[] courses = new Course[] {
                new Course("Calc 251", "Default Description", 8.0F, 225.0F, true),
                new Course("Phys 208", "Default Description", 7.0F, 220.0F, true),
                new Course("Chem 107", "Default Description", 8.0F, 200.0F, true),
                new Course("Calc 252", "Default Description", 7.0F, 185.0F, true),
                new Course("Chem 111", "Default Description", 8.0F, 190.0F, true),
                new Course("Pols 112", "Default Description", 7.0F, 215.0F, true),
        };
        // The cast makes the Course array serve as the varargs array itself instead of a single
        // element, so each course is saved separately.
        database.saveOrUpdate((Object[]) courses);
        database.saveOrUpdate(
                new Product("Coke", ProductType.FOOD_AND_DRINK, 1.5F, -1),
                new Product("Lay's Chips", ProductType.FOOD_AND_DRINK, 1.5F, -1),
                new Product("Card Replacement", ProductType.CARD_REPLACEMENT, 5, 1)
        );
        // These two tutors are saved after the funds, and no Fund or other record here refers to
        // them.
        User doug = new User(tutor, new Date(), "Doug", "Tutor", "doug@company.example", "1234567890", "CHANGE_ME");
        User alex = new User(tutor, new Date(), "Alex", "Tutor", "alex@company.example", "1234567890", "CHANGE_ME");
        database.saveOrUpdate(doug, alex);
        Building building = new Building("Fake Building");
        Classroom classroom = new Classroom("Fake Classroom", building, 200);
        Classroom classroom2 = new Classroom("Fake Classroom 2", building, 100);
        // Both classrooms are added to the set the building already holds, and the set is assigned
        // back. The building's collection therefore lists them when only the building is passed to
        // saveOrUpdate.
        Set<Classroom> classrooms = building.getRooms();
        Collections.addAll(classrooms, classroom, classroom2);
        building.setRooms(classrooms);
        database.saveOrUpdate(building);
        // Dates are relative to when load runs. Going back two weeks gives the start, and adding
        // 11 weeks to that gives an end nine weeks ahead.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -2);
        Date startDate = cal.getTime();
        cal.add(Calendar.WEEK_OF_YEAR, 11);
        Date endDate = cal.getTime();
        // Because the end date lies in the future, LandarelDatabase.current returns this semester
        // unless another unended semester starts earlier.
        Semester semester = new Semester("Test Semester", startDate, endDate, 1, 100, 100);
        // The credit product is saved in the same final call as the semester.
        database.saveOrUpdate(semester, new Product("four.o Credit", ProductType.LANDAREL_CREDIT, 1.0F, -1));
    }

}
