/*
 * Wraps a HibernateSession with lookups that fetch entities linked to a transaction, sale, user,
 * store, course section or tutoring session by matching one or two properties, plus a few derived
 * checks and one write path. List lookups copy each query result into a new HashSet, and most
 * single-entity lookups take the first match. completelyDiscounted, upcomingExam,
 * applicableForCard and balance load rows and fold them in memory. voidTransaction builds on the
 * sales, payments, rebates and admission lookups before saving. Many methods return null, false,
 * zero or an empty set on a null argument before any query runs.
 */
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
import com.landarel.io.EntryQueryBuilder;
import com.landarel.io.HibernateSession;
import com.landarel.io.ProjectionQueryBuilder;
import com.landarel.util.query.FilterableList;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

/**
 * Helper class for common lookups and updates on a Hibernate session
 */
public class SessionUtil {

	/**
	 * Every query and save goes through this session; it is set once and is never null after
	 * construction.
	 */
	private final HibernateSession session;

	/**
	 *
	 * @param session
	 * @throws IllegalArgumentException - if the session is null
	 */
	public SessionUtil(HibernateSession session) {
		// Rejecting null here lets every method use the session without checking it.
		if (session == null)
			throw new IllegalArgumentException();
		this.session = session;
	}

	/**
	 * Voids the given transaction together with its sales, their admissions, payments and rebates
	 *
	 * @param transaction to void
	 * @return - if operation was successful; EG no errors; otherwise false;
	 */
	public boolean voidTransaction(Transaction transaction) {
		if (transaction == null)
			return false;
		Set<Sale> sales = sales(transaction);
		Set<Payment> payments = payments(transaction);
		Set<Rebate> rebates = rebates(transaction);
		for (Sale s : sales) {
			s.setInactive(true);
			// Each admission is saved as soon as it is flagged; only the four saves at the end
			// feed the return value.
			Admission a = admission(s);
			if (a != null) {
				a.setInactive(true);
				session.saveOrUpdate(a);
			}
		}
		for (Payment p : payments)
			p.setInactive(true);
		for (Rebate r : rebates)
			r.setInactive(true);
		transaction.setInactive(true);
		// && short-circuits: if the transaction save returns false, the sales, payments and
		// rebates are not saved, and each later save is skipped in the same way.
		return // save all
		session.saveOrUpdate(transaction) && session.saveOrUpdate(sales) && session.saveOrUpdate(payments)
				&& session.saveOrUpdate(rebates);
	}

	public AdmissionCount latestCount(TutoringSession session) {
		if (session == null)
			return null;
		// Sorts this session's counts by date ascending and takes the last one, which is the count
		// with the latest date.
		return this.session.select(AdmissionCount.class).equals("session", session).find()
				.sortBy((o1, o2) -> o1.getDate().compareTo(o2.getDate())).last();
	}

	public Set<AdmissionCount> counts(TutoringSession session) {
		if (session == null)
			return null;
		return new HashSet<>(this.session.select(AdmissionCount.class).equals("session", session).find());
	}

	/**
	 * provides the voucher for given payment
	 */
	public Voucher voucher(Payment payment) {
		return session.select(Voucher.class).equals("payment", payment).find().first();
	}

	/**
	 * finds if the given sale is completely discounted using rebates
	 *
	 * @param sale
	 * @return: if completely discounted;
	 */
	public boolean completelyDiscounted(Sale sale) {
		// The sale must be non-null and have a transaction, because rebates returns null for a
		// null transaction and size() would then fail.
		Transaction transaction = sale.getTransaction();
		Set<Rebate> rebates = rebates(transaction);
		if (rebates.size() == 0)
			return false;
		Product product = sale.getProduct();
		Set<Sale> sales = sales(transaction);
		BigDecimal saleSum = BigDecimal.ZERO;
		BigDecimal rebateSum = BigDecimal.ZERO;
		// Sums the prices of every sale of this product in the transaction, not just this sale;
		// e.g. two sales at 5.0 give saleSum 10.0, so rebates for that product totalling 10.0 or
		// more return true.
		for (Sale s : sales)
			if (product.equals(s.getProduct()))
				saleSum = saleSum.add(new BigDecimal(String.valueOf(s.getPrice())));
		for (Rebate rebate : rebates)
			if (product.equals(rebate.getProduct()))
				rebateSum = rebateSum.add(new BigDecimal(String.valueOf(rebate.getAmount())));
		// A rebate total above the sale total also counts as completely discounted.
		return rebateSum.compareTo(saleSum) >= 0;
	}

	public Set<Sale> sales(Transaction transaction) {
		if (transaction == null)
			return null;
		// Returns null, not an empty set, for a null transaction, unlike the store, session and
		// course lookups below.
		return new HashSet<>(session.select(Sale.class).equals("transaction", transaction).find());
	}

	public Set<Voucher> vouchers(Transaction transaction) {
		if (transaction == null)
			return null;
		return new HashSet<>(session.select(Voucher.class).equals("transaction", transaction).find());
	}

	public Set<Rebate> rebates(Transaction transaction) {
		if (transaction == null)
			return null;
		return new HashSet<>(session.select(Rebate.class).equals("transaction", transaction).find());
	}

	/**
	 * provides the payments for the given transaction
	 */
	public Set<Payment> payments(Transaction transaction) {
		if (transaction == null)
			return null;
		return new HashSet<>(session.select(Payment.class).equals("transaction", transaction).find());
	}

	/**
	 * provides image data object for given user object
	 */
	public ImageData image(User user) {
		Integer id = user.getImageId();
		// An id of -1 is treated like null, meaning no image, and no query runs; any other id is
		// looked up by primary key.
		return id == null || id == -1 ? null
				: session.select(ImageData.class).id(id).find().first();
	}

	/**
	 * Finds the purchased pass associated with given sale
	 */
	public PurchasedPass pass(Sale sale) {
		if (sale == null)
			return null;
		// If several passes reference the sale, only the first one returned is used.
		return session.select(PurchasedPass.class).equals("sale", sale).find().first();
	}

	public PurchasedTicket ticket(Sale sale) {
		if (sale == null)
			return null;
		return session.select(PurchasedTicket.class).equals("sale", sale).find().first();
	}

	public CardIssue issue(Sale sale) {
		if (sale == null)
			return null;
		return session.select(CardIssue.class).equals("sale", sale).find().first();
	}

	public CardPrint print(Sale sale) {
		if (sale == null)
			return null;
		return session.select(CardPrint.class).equals("sale", sale).find().first();
	}

	public Admission admission(Sale sale) {
		if (sale == null)
			return null;
		return session.select(Admission.class).equals("sale", sale).find().first();
	}

	public Set<Room> rooms(Store store) {
		// A null store yields an empty mutable set, so callers can iterate without a null check.
		if (store == null)
			return new HashSet<>();
		return new HashSet<>(session.select(Room.class).equals("store", store).find());
	}

	public Set<Terminal> terminals(Store store) {
		if (store == null)
			return new HashSet<>();
		return new HashSet<>(session.select(Terminal.class).equals("store", store).find());
	}

	public Set<Admission> admissions(TutoringSession session) {
		if (session == null)
			return new HashSet<>();
		return new HashSet<>(this.session.select(Admission.class).equals("session", session).find());
	}

	public Set<Admission> admissions(TutoringSession session, AdmissionType type) {
		if (session == null || type == null)
			return new HashSet<>();
		return new HashSet<>(this.session.select(Admission.class)
				.equals("session", session).equals("type", type).find());
	}

	public long admissionCount(TutoringSession session) {
		if (session == null)
			return 0L;
		// The row-count projection counts in the database instead of loading admissions, and
		// first() gives the single Long result.
		return this.session.select(Admission.class, Projections.rowCount(), Long.class)
				.equals("session", session).first();
	}

	public long admissionCount(TutoringSession session, AdmissionType type) {
		if (session == null || type == null)
			return 0L;
		return this.session.select(Admission.class, Projections.rowCount(), Long.class)
				.equals("session", session).equals("type", type).first();
	}

	public Set<BetaCheck> checks(TutoringSession session) {
		if (session == null)
			return new HashSet<>();
		return new HashSet<>(this.session.select(BetaCheck.class).equals("session", session).find());
	}

	public Set<TutoringSession> sessions(SemesterCourse course) {
		if (course == null)
			return new HashSet<>();
		return new HashSet<>(session.select(TutoringSession.class).equals("semesterCourse", course).find());
	}

	public Set<PurchasedPass> purchased(SeasonPass pass) {
		if (pass == null)
			return new HashSet<>();
		return new HashSet<>(session.select(PurchasedPass.class).equals("pass", pass).find());
	}

	public Set<PurchasedTicket> purchased(TutoringSession session) {
		if (session == null)
			return new HashSet<>();
		return new HashSet<>(this.session.select(PurchasedTicket.class).equals("session", session).find());
	}

	public Set<ExamSessionLayout> layouts(ExamSessionGroupLayout layout) {
		// Returns null on a null group, unlike most other set lookups here.
		if (layout == null)
			return null;
		return new HashSet<>(
				session.select(ExamSessionLayout.class).equals("group", layout).find());
	}

	public Set<ErrandPurchase> purchases(ErrandSession session) {
		if (session == null)
			return new HashSet<>();
		return new HashSet<>(this.session.select(ErrandPurchase.class).equals("session", session).find());
	}

	public Exam upcomingExam(CourseSection section) {
		if (section == null)
			return null;
		// The current time is read once, so every exam is compared against the same instant.
		Date date = new Date();
		Set<Exam> exams = exams(section);
		Exam earliest = null;
		for (Exam exam : exams)
			if (date.before(exam.getDate()) && (earliest == null || exam.getDate().before(earliest.getDate())))
				earliest = exam;
		return earliest;
	}

	public Set<Exam> exams(CourseSection section) {
		if (section == null)
			return new HashSet<>();
		return new HashSet<>(session.select(Exam.class).equals("section", section).find());
	}

	public Set<CourseRoutine> routines(CourseSection section) {
		// There is no null guard here: the section is passed straight to the query.
		return new HashSet<>(session.select(CourseRoutine.class).equals("section", section).find());
	}

	/**
	 * finds if a card can be printed for the given user; true when the user has
	 * no card issue, or no print dated at or after the latest issue
	 */
	public boolean applicableForCard(User user) {
		if (user == null)
			return false;
		Date latest = null;
		// Keeps the latest issue date across all of the user's card issues.
		for (CardIssue issue : session.select(CardIssue.class).equals("user", user).find())
			if (latest == null || issue.getDate().after(latest))
				latest = issue.getDate();
		if (latest == null)
			return true;
		for (CardPrint print : session.select(CardPrint.class).equals("user", user).find())
			if (!print.getDate().before(latest))
				return false;
		return true;
	}

	/**
	 * gives open work sessions for given user
	 */
	public Set<WorkSession> openSessions(User user) {
		if (user == null)
			return new HashSet<>();
		return new HashSet<>(
				session.select(WorkSession.class).equals("user", user).isNull("endDate").find());
	}

	/**
	 * finds if the given user is clocked in
	 */
	public boolean clockedIn(User user) {
		// Counts open sessions in the query rather than loading them, and any count above zero
		// means clocked in.
		return user != null && session.select(WorkSession.class, Projections.rowCount(), Long.class)
				.equals("user", user).isNull("endDate").first() > 0;
	}

	public float balance(User user) {
		if (user == null)
			return 0;
		float sum = 0;
		// Amounts are summed as float, without the BigDecimal conversion used in
		// completelyDiscounted.
		for (Fund fund : session.select(Fund.class).equals("user", user).find())
			sum += fund.getAmount();
		return sum;
	}

}
