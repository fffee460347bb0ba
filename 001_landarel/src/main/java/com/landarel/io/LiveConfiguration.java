/*
 * Seeds a live database and then runs the scrape against it. main builds a LandarelDatabase from a
 * PreloadedConfiguration: every listed entity class is registered as an annotated class, and then
 * the named classpath XML resource is read through Hibernate's configure. load then writes the
 * seed data in dependency order. First come the seven user types, then the two addresses, stores
 * and rooms, and last the administrator user, which references a user type saved earlier. The
 * database is closed when main leaves its try block.
 */
package com.landarel.io;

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
import com.landarel.db.edu.CourseSection;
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
import com.landarel.net.ScrapeTest;
import com.landarel.util.PasswordHashing;
import com.landarel.util.State;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A utility class for live databases.
 */
public class LiveConfiguration
    {
    /**
     * Opens a live database, saves a few initial details into it and runs the scrape.
     *
     * @param args A list of arguments that go unused.
     */
    public static void main(final String[] args)
        {
        // The try-with-resources block closes the database after the scrape returns, and also if
        // load or the scrape throws.
        try (final Database database =
                new LandarelDatabase(new PreloadedConfiguration(Address.class, Admission.class, com.landarel.db.reports.Batch.class, BetaCheck.class,
                        Building.class, CardIssue.class, CardPrint.class, Check.class, Classroom.class,
                        Commission.class, Course.class, CourseRoutine.class, CourseSection.class, Enrollment.class,
                        ErrandPurchase.class, ErrandSession.class, Exam.class, ExamSessionLayout.class,
                        ExamSessionGroupLayout.class, Fund.class, Holiday.class, ImageData.class, Login.class,
                        OvertimeSession.class, Payment.class, Professor.class, Product.class,
                        Professor.class, PurchasedPass.class, PurchasedTicket.class, Rebate.class, Referral.class,
                        Room.class, RoomAssignment.class, Sale.class, SeasonPass.class, Semester.class,
                        SemesterCourse.class, SessionLayout.class, Store.class, Terminal.class, Transaction.class,
                        TutoringAssignment.class, TutoringSession.class, User.class, UserType.class, Voucher.class,
                        WorkSession.class).configure("/northgate.cfg.xml")))
            {
            // Seeding runs before the scrape, so the rows written by load are already in the
            // database when ScrapeTest.scrape starts.
            load(database);
            ScrapeTest.scrape(database);
            }
        }

    /**
     * Writes initial data to the live database.
     *
     * @param database A database; non-null.
     */
    public static void load(final Database database)
        {
        // The hash is computed once and passed to the one user created below.
        final String password = PasswordHashing.generateHash("CHANGE_ME");
        // Each user type's identifier is given explicitly as the first constructor argument, from
        // 1 for Student to 7 for Owner.
        final UserType student = new UserType(1, "Student", null, null);
        final UserType advertiser = new UserType(2, "Advertiser", null, null);
        final UserType employee = new UserType(3, "Employee", null, null);
        final UserType tutor = new UserType(4, "Tutor", null, null);
        final UserType manager = new UserType(5, "Manager", null, null);
        final UserType administrator = new UserType(6, "Administrator", null, null);
        final UserType owner = new UserType(7, "Owner", null, null);
        // The array lists manager before tutor, but this order does not change their identifiers,
        // which were fixed at construction (tutor is 4 and manager is 5).
        database.saveOrUpdate(new UserType[] { student, advertiser, employee, manager, 
                tutor, administrator, owner });
        
        final Address texasAvenueAddress =
                new Address("100 Sample St. Suite 1", null, "Example City", State.TEXAS,
                        "10000");
        // The last argument is a duration in milliseconds: 30 minutes converts to 1,800,000 here,
        // while Northgate's one hour converts to 3,600,000.
        final Store texasAvenue =
                new Store("Texas Avenue", texasAvenueAddress, "5550100001", TimeUnit.MINUTES.toMillis(30));

        // Each room takes its store as its second argument, so the store objects must exist before
        // the rooms are built.
        final Room roomOne = new Room("Room 1", texasAvenue, 200);
        final Room roomTwo = new Room("Room 2", texasAvenue, 200);
        final Room roomThree = new Room("Room 3", texasAvenue, 220);

        final Address northgateAddress =
                new Address("200 Example Rd.", null, "Example City", State.TEXAS, "10000");
        final Store northgate =
                new Store("Northgate", northgateAddress, "5550100002", TimeUnit.HOURS.toMillis(1));

        // These rooms reuse the names "Room 1" and "Room 2" from Texas Avenue. They are told apart
        // only by the store they reference.
        final Room roomFour = new Room("Room 1", northgate, 200);
        final Room roomFive = new Room("Room 2", northgate, 200);

        // Within this call, the addresses come before the stores that reference them, and the
        // stores come before their rooms.
        database.saveOrUpdate(texasAvenueAddress, northgateAddress, texasAvenue, northgate,
                roomOne, roomTwo, roomThree, roomFour, roomFive);

        // The user references the administrator type saved above and stamps the current time
        // through new Date(). It uses the shared password hash, not a plain-text password.
        final User admin = new User(administrator, new Date(), "Alex", "Sample", "alex.sample@mail.example", "5550100000", password);

        database.saveOrUpdate(admin);
        }
    
    
    }
