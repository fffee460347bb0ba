/*
 * Builds a live database and seeds it with base records. main builds a LandarelDatabase from a
 * preloaded Hibernate configuration that registers the entity classes and reads the
 * northgate.cfg.xml resource. It runs load to store user types, two stores with their addresses
 * and rooms, and one administrator account, then passes the same database to ScrapeTest.scrape.
 * The try-with-resources block closes the database after both steps, including when either step
 * throws.
 */
package com.landarel.io;

import com.landarel.db.Address;
import com.landarel.db.Admission;
import com.landarel.db.BetaCheck;
import com.landarel.db.Building;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.Check;
import com.landarel.db.Classroom;
import com.landarel.db.Commission;
import com.landarel.db.Course;
import com.landarel.db.CourseRoutine;
import com.landarel.db.CourseSection;
import com.landarel.db.Enrollment;
import com.landarel.db.ErrandPurchase;
import com.landarel.db.ErrandSession;
import com.landarel.db.Exam;
import com.landarel.db.ExamSessionGroupLayout;
import com.landarel.db.ExamSessionLayout;
import com.landarel.db.Fund;
import com.landarel.db.Holiday;
import com.landarel.db.ImageData;
import com.landarel.db.Login;
import com.landarel.db.OvertimeSession;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.Professor;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Rebate;
import com.landarel.db.Referral;
import com.landarel.db.Room;
import com.landarel.db.RoomAssignment;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.Semester;
import com.landarel.db.SemesterCourse;
import com.landarel.db.SessionLayout;
import com.landarel.db.Store;
import com.landarel.db.Terminal;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringAssignment;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.db.UserType;
import com.landarel.db.Voucher;
import com.landarel.db.WorkSession;
import com.landarel.net.ScrapeTest;
import com.landarel.util.PasswordHashing;
import com.landarel.util.State;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LiveConfiguration {

    public static void main(String[] args) {
        // configure is called on the preloaded configuration with a leading-slash resource path.
        // The Database built from it is the single instance that load and scrape share, and it is
        // closed when the block ends.
        try (Database database = new LandarelDatabase(new PreloadedConfiguration(
                Address.class, Admission.class, BetaCheck.class, Building.class, CardIssue.class, CardPrint.class,
                Check.class, Classroom.class, Commission.class, Course.class, CourseRoutine.class, CourseSection.class,
                Enrollment.class, ErrandPurchase.class, ErrandSession.class, Exam.class, ExamSessionLayout.class,
                ExamSessionGroupLayout.class, Fund.class, Holiday.class, ImageData.class, Login.class,
                OvertimeSession.class, Payment.class, Professor.class, Product.class, Professor.class,
                PurchasedPass.class, PurchasedTicket.class, Rebate.class, Referral.class, Room.class, RoomAssignment.class,
                Sale.class, SeasonPass.class, Semester.class, SemesterCourse.class, SessionLayout.class, Store.class,
                Terminal.class, Transaction.class, TutoringAssignment.class, TutoringSession.class, User.class,
                UserType.class, Voucher.class, WorkSession.class
        ).configure("/northgate.cfg.xml"))) {
            // Seeding runs first, so the seed rows are already saved when scrape is called on the
            // same database.
            load(database);
            ScrapeTest.scrape(database);
        }
    }

    public static void load(Database database) {
        // The hash is computed once and reused for every account created below. Only the hashed
        // value, never the plain text, reaches the User constructor.
        final String password = PasswordHashing.generateHash("CHANGE_ME");

        // User types carry fixed ids 1 through 7. They are saved before any user because the
        // administrator account below refers to one of them.
        final UserType student = new UserType(1, "Student", null, null);
        final UserType advertiser = new UserType(2, "Advertiser", null, null);
        final UserType employee = new UserType(3, "Employee", null, null);
        final UserType tutor = new UserType(4, "Tutor", null, null);
        final UserType manager = new UserType(5, "Manager", null, null);
        final UserType administrator = new UserType(6, "Administrator", null, null);
        final UserType owner = new UserType(7, "Owner", null, null);
        database.saveOrUpdate(student, advertiser, employee, manager, tutor, administrator, owner);

        final Address texasAvenueAddress = new Address("100 Example Ave. Suite 1", null, "College Station", State.TEXAS, "77840");
        // The last Store argument is a duration in milliseconds: 30 minutes converts to 1,800,000.
        final Store texasAvenue = new Store("Texas Avenue", texasAvenueAddress, "5555550101",
                TimeUnit.MINUTES.toMillis(30));
        final Room texasAvenueRoom1 = new Room("Room 1", texasAvenue, 200);
        final Room texasAvenueRoom2 = new Room("Room 2", texasAvenue, 200);
        final Room texasAvenueRoom3 = new Room("Room 3", texasAvenue, 220);

        final Address northgateAddress = new Address("200 Example Dr.", null, "College Station", State.TEXAS, "77840");
        // One hour converts to 3,600,000 milliseconds, twice the other store's value.
        final Store northgate = new Store("Northgate", northgateAddress, "5555550102",
                TimeUnit.HOURS.toMillis(1));
        final Room northgateRoom1 = new Room("Room 1", northgate, 200);
        final Room northgateRoom2 = new Room("Room 2", northgate, 200);

        // Addresses are passed ahead of the stores that hold them, and stores ahead of their
        // rooms, following the references between them.
        database.saveOrUpdate(texasAvenueAddress, northgateAddress, texasAvenue, northgate, texasAvenueRoom1,
                texasAvenueRoom2, texasAvenueRoom3, northgateRoom1, northgateRoom2);

        // new Date() stamps the account with the moment load runs. The administrator type and the
        // shared password hash come from the steps above.
        final User adminUser = new User(administrator, new Date(), "Alex", "Morgan", "alex.morgan@mail.example",
                "5555550100", password);

        // Saved last, after the user type row it points to exists.
        database.saveOrUpdate(adminUser);
    }

}
