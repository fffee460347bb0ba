package com.landarel.util.db;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.BetaCheck;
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
import com.landarel.io.EntryQueryBuilder;
import com.landarel.io.ProjectionQueryBuilder;
import com.landarel.util.query.FilterableList;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

/** Provides useful database functionality. */
public class DatabaseUtil {
    
    /** Database */
    private final Database database;
    
    /**
     * Creates a {@code DatabaseUtil} object with
     * the supplied {@code Database} object.
     *
     * @param database the database object
     * @throws IllegalArgumentException if
     * the database object is null
     */
    public DatabaseUtil(final Database database) {
        if (database == null) {
            throw new IllegalArgumentException();
        }
        
        this.database = database;
    }
    
    /**
     * Returns a set of admission counts for
     * the supplied tutoring session.
     *
     * @param session the tutoring session
     * @return a set of admission counts
     */
    public Set<AdmissionCount> counts(final TutoringSession session) {
        if (session == null) {
            return null;
        }
        
        return new HashSet<>(database.select(AdmissionCount.class)
            .equals("session", session)
            .find());
    }
    
    /**
     * Returns a set of admissions for
     * the supplied type and tutoring session.
     *
     * @param session the tutoring session
     * @param type the admission type
     * @return the set of admissions
     */
    public Set<Admission> admissions(final TutoringSession session,
                                     final AdmissionType type) {
        if (session == null || type == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database
            .select(Admission.class)
            .equals("session", session)
            .equals("type", type)
            .equals("voided", false)
            .find());
    }
    
    /**
     * Returns the number of admissions for
     * the supplied tutoring session.
     *
     * @param session the tutoring session
     * @return the number of admissions
     */
    public long admissionCount(final TutoringSession session) {
        if (session == null) {
            return 0;
        }
        
        return (long) database.select(
            Admission.class,
            Projections.rowCount(),
            Long.class)
            .equals("session", session)
            .equals("voided", false)
            .first();
    }
    
    /**
     * Returns the number of admissions for
     * the supplied type and tutoring session.
     *
     * @param session the tutoring session
     * @param type the admission type
     * @return the number of admissions
     */
    public long admissionCount(final TutoringSession session,
                               final AdmissionType type) {
        if (session == null || type == null) {
            return 0;
        }
        
        return (long) database.select(
            Admission.class,
            Projections.rowCount(),
            Long.class)
            .equals("session", session)
            .equals("type", type)
            .equals("voided", false)
            .first();
    }
    
    /**
     * Returns the first voucher for
     * the supplied payment.
     *
     * @param payment the payment
     * @return the first voucher
     */
    public Voucher voucher(final Payment payment) {
        return database.select(Voucher.class)
            .equals("payment", payment)
            .find()
            .first();
    }
    
    /**
     * <p>Indicates (based on its rebates)
     * whether or not the supplied {@code Sale} is
     * completely discounted.</p>
     *
     * <p>If there are no rebates on a {@code Sale},
     * this method will return false.</p>
     *
     * @param sale the sale to be checked
     * @return if the sale is completely discounted
     */
    public boolean completelyDiscounted(final Sale sale) {
        final Transaction transaction = sale.getTransaction();
        final Set<Rebate> rebates = rebates(transaction);
        
        if (rebates.size() == 0) {
            return false;
        }
        
        final Product product = sale.getProduct();
        final Set<Sale> sales = sales(transaction);
        
        BigDecimal saleSum = BigDecimal.ZERO;
        BigDecimal rebateSum = BigDecimal.ZERO;
        
        for (Sale s : sales) {
            if (product.equals(s.getProduct())) {
                saleSum = saleSum.add(new BigDecimal(Float.toString(s.getPrice())));
            }
        }
        
        for (Rebate rebate : rebates) {
            if (product.equals(rebate.getProduct())) {
                rebateSum = rebateSum.add(new BigDecimal(Float.toString(rebate.getAmount())));
            }
        }
        
        return rebateSum.compareTo(saleSum) >= 0;
    }
    
    /**
     * Returns a set of sales for
     * the supplied transaction.
     *
     * @param transaction the transaction
     * @return a set of sales
     */
    public Set<Sale> sales(final Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        
        return new HashSet<>(database
            .select(Sale.class)
            .equals("transaction", transaction)
            .find());
    }
    
    /**
     * Returns a set of vouchers for
     * the supplied transaction.
     *
     * @param transaction the transaction
     * @return a set of vouchers
     */
    public Set<Voucher> vouchers(final Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        
        return new HashSet<>(database
            .select(Voucher.class)
            .equals("transaction", transaction)
            .find());
    }
    
    /**
     * Returns a set of rebates for
     * the supplied transaction.
     *
     * @param transaction the transaction
     * @return a set of rebates
     */
    public Set<Rebate> rebates(final Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        
        return new HashSet<>(database
            .select(Rebate.class)
            .equals("transaction", transaction)
            .find());
    }
    
    /**
     * Returns a set of payments for
     * the supplied transaction.
     *
     * @param transaction the transaction
     * @return a set of payments
     */
    public Set<Payment> payments(final Transaction transaction) {
        if (transaction == null) {
            return null;
        }
        
        return new HashSet<>(database
            .select(Payment.class)
            .equals("transaction", transaction)
            .find());
    }
    
    /**
     * Returns the image for the supplied user.
     *
     * @param user the user
     * @return the image for the user
     */
    public ImageData image(final User user) {
        final Integer id = user.getImageId();
        
        return id != null && id != -1
            ? database.select(ImageData.class).id(id).find().first()
            : null;
    }
    
    /**
     * Returns the pass represented by the supplied sale.
     *
     * @param sale the sale
     * @return the pass for the sale
     */
    public PurchasedPass pass(final Sale sale) {
        if (sale == null) {
            return null;
        }
        
        return database.select(PurchasedPass.class).equals("sale", sale).find().first();
    }
    
    /**
     * Returns the ticket represented by the supplied sale.
     *
     * @param sale the sale
     * @return the ticket for the sale
     */
    public PurchasedTicket ticket(final Sale sale) {
        if (sale == null) {
            return null;
        }
        
        return database.select(PurchasedTicket.class).equals("sale", sale).find().first();
    }
    
    /**
     * Returns the card issue represented by the supplied sale.
     *
     * @param sale the sale
     * @return the card issue for the sale
     */
    public CardIssue issue(final Sale sale) {
        if (sale == null) {
            return null;
        }
        
        return database.select(CardIssue.class).equals("sale", sale).find().first();
    }
    
    /**
     * Returns the card print represented by the supplied sale.
     *
     * @param sale the sale
     * @return the card print for the sale
     */
    public CardPrint print(final Sale sale) {
        if (sale == null) {
            return null;
        }
        
        return database.select(CardPrint.class).equals("sale", sale).find().first();
    }
    
    /**
     * Returns the admission represented by the supplied sale.
     *
     * @param sale the sale
     * @return the admission for the sale
     */
    public Admission admission(final Sale sale) {
        if (sale == null) {
            return null;
        }
        
        return database.select(Admission.class).equals("sale", sale).find().first();
    }
    
    /**
     * Returns a set of rooms for the supplied store.
     *
     * @param store the store
     * @return a set of rooms for the store
     */
    public Set<Room> rooms(final Store store) {
        if (store == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(Room.class)
            .equals("store", store)
            .find());
    }
    
    /**
     * Returns a set of terminals for the supplied store.
     *
     * @param store the store
     * @return a set of terminals for the store
     */
    public Set<Terminal> terminals(final Store store) {
        if (store == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(Terminal.class)
            .equals("store", store)
            .find());
    }
    
    /**
     * Returns a set of admissions for the supplied tutoring session.
     *
     * @param session the tutoring session
     * @return a set of admissions for the tutoring session
     */
    public Set<Admission> admissions(final TutoringSession session) {
        if (session == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(Admission.class)
            .equals("session", session)
            .find());
    }
    
    /**
     * Returns a set of beta checks for the supplied tutoring session.
     *
     * @param session the tutoring session
     * @return a set of beta checks for the tutoring session
     */
    public Set<BetaCheck> checks(final TutoringSession session) {
        if (session == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(BetaCheck.class)
            .equals("session", session)
            .find());
    }
    
    /**
     * Returns a set of tutoring sessions for the supplied semester course.
     *
     * @param course the semester course
     * @return a set of tutoring sessions for the semester course
     */
    public Set<TutoringSession> sessions(final SemesterCourse course) {
        if (course == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(TutoringSession.class)
            .equals("semesterCourse", course)
            .find());
    }
    
    /**
     * Returns a set of purchased passes for the supplied pass.
     *
     * @param pass the pass
     * @return a set of purchased passes
     */
    public Set<PurchasedPass> purchased(final SeasonPass pass) {
        if (pass == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(PurchasedPass.class)
            .equals("pass", pass)
            .find());
    }
    
    /**
     * Returns a set of purchased tickets for the supplied tutoring session.
     *
     * @param session the tutoring session
     * @return a set of purchased tickets
     */
    public Set<PurchasedTicket> purchased(final TutoringSession session) {
        if (session == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(PurchasedTicket.class)
            .equals("session", session)
            .find());
    }
    
    /**
     * Returns a set of exam session layouts for the supplied group layout.
     *
     * @param layout the exam session group layout
     * @return a set of exam session layouts
     */
    public Set<ExamSessionLayout> layouts(final ExamSessionGroupLayout layout) {
        if (layout == null) {
            return null;
        }
        
        return new HashSet<>(database.select(ExamSessionLayout.class)
            .equals("group", layout)
            .find());
    }
    
    /**
     * Returns a set of errand purchases for the supplied errand session.
     *
     * @param session the errand session
     * @return a set of errand purchases
     */
    public Set<ErrandPurchase> purchases(final ErrandSession session) {
        if (session == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(ErrandPurchase.class)
            .equals("session", session)
            .find());
    }
    
    /**
     * Returns the earliest upcoming exam for the supplied course section.
     *
     * @param section the course section
     * @return the earliest upcoming exam for the course section
     */
    public Exam upcomingExam(final CourseSection section) {
        if (section == null) {
            return null;
        }
        
        final Date date = new Date();
        final Set<Exam> exams = exams(section);
        
        Exam earliest = null;
        
        for (Exam exam : exams) {
            if (date.before(exam.getDate())) {
                if (earliest == null || exam.getDate().before(earliest.getDate())) {
                    earliest = exam;
                }
            }
        }
        
        return earliest;
    }
    
    /**
     * Returns a set of exams for the supplied course section.
     *
     * @param section the course section
     * @return a set of exams for the course section
     */
    public Set<Exam> exams(final CourseSection section) {
        if (section == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database
            .select(Exam.class)
            .equals("section", section)
            .find());
    }
    
    /**
     * Returns a set of routines for the supplied course section.
     *
     * @param section the course section
     * @return a set of routines for the course section
     */
    public Set<CourseRoutine> routines(final CourseSection section) {
        return new HashSet<>(database.select(CourseRoutine.class).equals("section", section).find());
    }
    
    /**
     * Indicates whether or not the supplied user is applicable
     * for a card print. This is the case if the user has no card
     * issues at all or no print since the most recent issue.
     *
     * @param user the user
     * @return if the user is applicable for a print
     */
    public boolean applicableForCard(final User user) {
        if (user == null) {
            return false;
        }
        
        Date latest = null;
        
        for (CardIssue issue : database.select(CardIssue.class).equals("user", user).find()) {
            if (latest == null || issue.getDate().after(latest)) {
                latest = issue.getDate();
            }
        }
        
        if (latest == null) {
            return true;
        }
        
        for (CardPrint print : database.select(CardPrint.class).equals("user", user).find()) {
            if (!print.getDate().before(latest)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns a set of open work sessions for the supplied user.
     *
     * @param user the user
     * @return a set of open work sessions for the user
     */
    public Set<WorkSession> openSessions(final User user) {
        if (user == null) {
            return new HashSet<>();
        }
        
        return new HashSet<>(database.select(WorkSession.class)
            .equals("user", user)
            .isNull("endDate")
            .find());
    }
    
    /**
     * Indicates whether or not the supplied user is clocked in.
     *
     * @param user the user
     * @return if the user is clocked in, false if the user is null
     */
    public boolean clockedIn(final User user) {
        return user != null && ((long) database
            .select(WorkSession.class, Projections.rowCount(), Long.class)
            .equals("user", user)
            .isNull("endDate").first()) > 0;
    }
    
    /**
     * Calculates the balance for the supplied user
     * by summing all of the user's funds.
     *
     * @param user the user
     * @return the user's balance
     */
    public float balance(final User user) {
        if (user == null) {
            return 0;
        }
        
        float sum = 0;
        
        for (Fund fund : (FilterableList<Fund>) database.select(Fund.class).equals("user", user).find()) {
            sum += fund.getAmount();
        }
        
        return sum;
    }
    
}
