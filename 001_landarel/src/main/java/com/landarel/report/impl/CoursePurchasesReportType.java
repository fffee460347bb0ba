/*
 * Builds a per-user CSV report of one course's season pass and session ticket purchases and
 * session attendance over a date range. The outer type names the report file from the course and
 * the dates. The nested generator runs three queries while a HibernateSession is open: matching
 * sales, sessions offered, and normal admissions. They fill maps keyed by User, and the users are
 * then sorted and written as a header row plus one data row each. Session headings are bucketed by
 * substring into test1 to test6, final or other, and the offered counts per bucket are the same on
 * every user row.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.Database;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.io.HibernateSession;
import com.landarel.io.PropertyQueryBuilder;
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestType;
import com.landarel.report.RowType;
import com.landarel.report.generator.CourseRequestGenerator;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.CourseReportRequest;
import com.landarel.report.request.ReportRequest;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.ProductType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.DoubleAdder;

public class CoursePurchasesReportType extends AbstractReportType {

	/**
	 * Pattern is two-digit month, two-digit day, four-digit year; used both for the report file
	 * name and for the season pass purchase date column.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");

	public CoursePurchasesReportType(Database database) {
		// Range requests only; the nested generator does the data work, while
		// CourseRequestGenerator supplies the request under the title shown in tables.
		super(RequestType.RANGE,
			  new UserAttendanceReportGenerator(database),
			  new CourseRequestGenerator("Course Purchases"));
	}
	
	@Override
	public ReportMeta generate(ReportRequest request) {
		// The file name needs the course, so any other request kind is rejected before a
		// ReportMeta is built.
		if(! (request instanceof CourseReportRequest)) {
			throw new IllegalArgumentException();
		}
		// Course names are lowercased and only spaces become hyphens, so a course "Intro Algebra"
		// gives "course-purchases-intro-algebra-" followed by start "-to-" end; the single-date
		// form is used only when type() reports DAY.
		return new ReportMeta(request, "course-purchases-" + 
				((CourseReportRequest) request).course().getName().toLowerCase().replace(" ", "-") +
				"-" + (type() == RequestType.DAY ? 
						FORMAT.format(request.start())
					: FORMAT.format(request.start()) + 
					  "-to-" + FORMAT.format(request.end())),
			    ReportFormat.CSV);
	}

	@Override
	public String toTableString() {
		return "Course Purchases";
	}
	
	public static class UserAttendanceReportGenerator extends DatabaseReportGenerator {
		
		/**
		 * Bucket keys returned by key() and looked up again when each row is built; renaming one
		 * needs both places to match.
		 */
		private static final String TEST1 = "test1";
		private static final String TEST2 = "test2";
		private static final String TEST3 = "test3";
		private static final String TEST4 = "test4";
		private static final String TEST5 = "test5";
		private static final String TEST6 = "test6";
		private static final String FINAL = "final";
		private static final String OTHER = "other";
		
		public UserAttendanceReportGenerator(Database database) {
			super(database);
		}

		@Override
		public Report generate(ReportMeta meta) throws Exception {
			// Assumes the request is a CourseReportRequest, which the outer generate enforces
			// before creating the meta; anything else fails with ClassCastException here.
			Course course = ((CourseReportRequest) meta.request()).course();
			ReportBuilder builder = ReportBuilder.build(meta);
			
			/* key = session heading type
			 * value = headings / count during the date range */
			Map<String, Set<String>> courseHeadings = new HashMap<>();
			// Sessions offered per bucket for the whole course, independent of any user.
			Map<String, AtomicInteger> courseCounts = new HashMap<>();
			
			// Ordered user list kept free of duplicates by the contains checks before each add; it
			// decides which rows appear, and a user lands here from either a matching sale or a
			// matching admission.
			List<User> users = new ArrayList<>();
			Map<User, Map<String, AtomicInteger>> userCourseAttendance = new HashMap<>();

			// Season Pass
			Map<User, SeasonPass> userSeasonPass = new HashMap<>();
			// If a user has several matching pass sales, the last one iterated overwrites pass,
			// date and price here, while every such sale still adds to the purchase total.
			Map<User, Date> userSeasonPassDate = new HashMap<>();
			Map<User, Float> userSeasonPassPrice = new HashMap<>();
			
			// Sum of rebated prices over all matching pass and ticket sales in the range.
			Map<User, DoubleAdder> userPurchaseTotal = new HashMap<>();
			// Minutes of attended sessions, summed per user from admissions.
			Map<User, AtomicInteger> userSessionLengthTotal = new HashMap<>();
			// Count of beta sessions attended and the sum of their beta check prices.
			Map<User, AtomicInteger> userBetaTotal = new HashMap<>();
			Map<User, DoubleAdder> userBetaCheckPriceTotal = new HashMap<>();
			
			// All three queries run before the session closes; the rows are built afterwards
			// purely from the in-memory maps.
			try(HibernateSession session = database.session()) {
				// purchases
				database.select(Sale.class)
					.alias("transaction", "t")
					.between("t.date", meta.request().start(), meta.request().end())
					.find().each(sale -> {
						// Sales without a user are dropped, so they never produce a row or a
						// total.
						if(sale.getUser() == null) {
							return;
						}
			
						// Only season passes and session tickets count; every other product type
						// is ignored.
						if(sale.getProduct().getType() != ProductType.SESSION_TICKET &&
								sale.getProduct().getType() != ProductType.SEASON_PASS) {
							return;
						}

						User user = sale.getUser();
						if(sale.getProduct().getType() == ProductType.SEASON_PASS) {
							SeasonPass pass = sale.getProduct().getPass();
							if(pass == null) {
								return;
							}
							
							Course c = pass.getCourse();
							// Passes for another course, or with no course, are skipped, so the
							// report stays restricted to the requested course.
							if(c == null || !c.equals(course)) {
								return;
							}

							/* at this point, we can - and should - add the user */
							if(!users.contains(user)) {
								users.add(user);
							}
							
							/* add to purchase total */
							userPurchaseTotal.computeIfAbsent(user, u -> new DoubleAdder())
								.add(sale.getPriceAfterRebate());
							
							// These three values feed the pass columns; a user with no pass sale
							// has no entry and gets "0" and blank cells.
							userSeasonPass.put(user, pass);
							userSeasonPassDate.put(user, sale.getTransaction().getDate());
							userSeasonPassPrice.put(user, sale.getPriceAfterRebate());
						} else {
							// A session ticket is tied to its tutoring session, whose course
							// decides whether the sale belongs here.
							TutoringSession tutoringSession = sale.getProduct().getSession();
							if(tutoringSession == null) {
								return;
							}
							
							Course c = tutoringSession.getCourse();
							if(c == null || !c.equals(course)) {
								return;
							}

							/* at this point, we can - and should - add the user */
							if(!users.contains(user)) {
								users.add(user);
							}

							/* add to purchase total */
							userPurchaseTotal.computeIfAbsent(user, u -> new DoubleAdder())
								.add(sale.getPriceAfterRebate());
						}
				});
				
				/* count the sessions offered for the course during the given date range,
				 * grouped by heading type */
				session.select(TutoringSession.class, "heading", String.class)
					.equals("course", course)
					.between("startDate", meta.request().start(), meta.request().end())
					.find().forEach(heading -> {
					// Each session in the range adds one to its bucket, so two sessions headed
					// "Test 2" give test2 an offered count of 2, while the heading set keeps only
					// distinct texts.
					String key = key(heading);
					courseHeadings.computeIfAbsent(key, k -> new HashSet<>()).add(heading);
					courseCounts.computeIfAbsent(key, k -> new AtomicInteger()).getAndIncrement();
				});
				
				/* find normal admissions to sessions of the course during the given date range,
				 * and add the users who bought them */
				session.select(Admission.class)
					.alias("session", "s")
					.equals("type", AdmissionType.NORMAL)
					.equals("s.course", course)
					.between("s.startDate", meta.request().start(), meta.request().end())
					.find()
					.forEach(admission -> {
					// Admissions missing a sale, transaction or user are skipped; the user here is
					// taken from the transaction, not from the sale.
					Sale sale = admission.getSale();
					if(sale == null) {
						return;
					}
					
					Transaction transaction = sale.getTransaction();
					if(transaction == null) {
						return;
					}
					
					User user = transaction.getUser();
					if(user == null) {
						return;
					}
					
					// The admission's session is not null-checked; its heading, end date and start
					// date are read below.
					TutoringSession tutoringSession = admission.getSession();
		
					/* at this point, we can - and should - add the user */
					if(!users.contains(user)) {
						users.add(user);
					}
					
					// beta attendance
					if(admission.getSession().isBeta()) {
						userBetaTotal.computeIfAbsent(user, u -> new AtomicInteger())
							.getAndIncrement();
						
						userBetaCheckPriceTotal.computeIfAbsent(user, u -> new DoubleAdder())
							.add(tutoringSession.getBetaCheckPrice());
					}
					
					// attendance by heading type
					String key = key(tutoringSession.getHeading());
					// Nested map: user to bucket to attended count, created on first use.
					userCourseAttendance.computeIfAbsent(user, u -> new HashMap<>())
						.computeIfAbsent(key, k -> new AtomicInteger())
						.getAndIncrement();
					
					// session length
					long minutes = TimeUnit.MILLISECONDS.toMinutes(
						tutoringSession.getEndDate().getTime() - tutoringSession.getStartDate().getTime());
					userSessionLengthTotal.computeIfAbsent(user, u -> new AtomicInteger())
						.getAndAdd((int) minutes);
				});
			}
			
			/* now that we've added the users, we can sort them. */
			users.sort(Comparator.comparing(User::toTableString));
			/* header row, then one row per user. Missing counts are zero. */
			builder.heading(new ReportRow(RowType.HEADER, 
				"Course",
				"User", 
				"Betas Attended",
				"Beta Check Total",
				"Season Pass",
				"Season Pass Purchase Date",
				"Season Pass Purchase Price",
				"Test 1",
				"Test 1 Offered",
				"Test 2",
				"Test 2 Offered",
				"Test 3",
				"Test 3 Offered",
				"Test 4",
				"Test 4 Offered",
				"Test 5",
				"Test 5 Offered",
				"Test 6",
				"Test 6 Offered",
				"Finals",
				"Finals Offered",
				"Other",
				"Other Offered",
				"Purchase Total",
				"Session Length Total"));

			// Shared zero-valued defaults for users or buckets with no entry; they are only read,
			// so every lookup through them yields 0.
			final Map<String, AtomicInteger> DEFAULT_MAP = Collections.emptyMap();
			final AtomicInteger DEFAULT_INTEGER = new AtomicInteger();
			final DoubleAdder DEFAULT_DOUBLE = new DoubleAdder();
			users.forEach(
				user -> {
					// Users with no beta admissions read 0 and 0.00 through the defaults.
					int betasAttended = userBetaTotal.getOrDefault(user, DEFAULT_INTEGER).get();
					double betaCheckTotal = userBetaCheckPriceTotal.getOrDefault(user, DEFAULT_DOUBLE).doubleValue();

					SeasonPass pass = userSeasonPass.get(user);
					Date passDate = userSeasonPassDate.get(user);
					Float passPrice = userSeasonPassPrice.get(user);
					// Attended comes from this user's nested map, while offered comes from the
					// course-wide counts, so a user can attend fewer sessions than were offered in
					// a bucket.
					int test1Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
						.getOrDefault(TEST1, DEFAULT_INTEGER).get();
					int test1Offered = courseCounts.getOrDefault(TEST1, DEFAULT_INTEGER).get();
					
					int test2Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(TEST2, DEFAULT_INTEGER).get();
					int test2Offered = courseCounts.getOrDefault(TEST2, DEFAULT_INTEGER).get();
					
					int test3Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(TEST3, DEFAULT_INTEGER).get();
					int test3Offered = courseCounts.getOrDefault(TEST3, DEFAULT_INTEGER).get();
					
					int test4Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(TEST4, DEFAULT_INTEGER).get();
					int test4Offered = courseCounts.getOrDefault(TEST4, DEFAULT_INTEGER).get();
					
					int test5Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(TEST5, DEFAULT_INTEGER).get();
					int test5Offered = courseCounts.getOrDefault(TEST5, DEFAULT_INTEGER).get();
					
					int test6Attended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(TEST6, DEFAULT_INTEGER).get();
					int test6Offered = courseCounts.getOrDefault(TEST6, DEFAULT_INTEGER).get();
					
					int finalsAttended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(FINAL, DEFAULT_INTEGER).get();
					int finalsOffered = courseCounts.getOrDefault(FINAL, DEFAULT_INTEGER).get();
					
					int otherAttended = userCourseAttendance.getOrDefault(user, DEFAULT_MAP)
							.getOrDefault(OTHER, DEFAULT_INTEGER).get();
					int otherOffered = courseCounts.getOrDefault(OTHER, DEFAULT_INTEGER).get();
					
					// Users who appear only through admissions, with no matching sale, get a
					// purchase total of 0.00.
					double purchaseTotal = userPurchaseTotal.getOrDefault(user, DEFAULT_DOUBLE).doubleValue();
					int sessionLengthTotal = userSessionLengthTotal.getOrDefault(user, DEFAULT_INTEGER).get();
					
					// Money and hours are printed with two decimals; session length is converted
					// from minutes to hours, e.g. 150 minutes gives "2.50".
					builder.add(new ReportRow(RowType.DATA, 
							course.toTableString(),
							user.toTableString(), 
							String.valueOf(betasAttended),
							String.format("%.02f", betaCheckTotal),
							pass == null ? "0" : "1",
							passDate == null ? "" : FORMAT.format(passDate),
							passPrice == null ? "" : String.format("%.02f", passPrice),
							String.valueOf(test1Attended),
							String.valueOf(test1Offered),
							String.valueOf(test2Attended),
							String.valueOf(test2Offered),
							String.valueOf(test3Attended),
							String.valueOf(test3Offered),
							String.valueOf(test4Attended),
							String.valueOf(test4Offered),
							String.valueOf(test5Attended),
							String.valueOf(test5Offered),
							String.valueOf(test6Attended),
							String.valueOf(test6Offered),
							String.valueOf(finalsAttended),
							String.valueOf(finalsOffered),
							String.valueOf(otherAttended),
							String.valueOf(otherOffered),
							String.format("%.02f", purchaseTotal),
							String.format("%.02f", sessionLengthTotal / 60.0)));
				}
			);
			
			// Rows were added in sorted user order after the header, so the created report keeps
			// that order.
			return builder.create();
		}
		
		/**
		 * Checks run in order and are case-insensitive, so "Test 10 Review" matches "test 1" first
		 * and lands in test1; finals needs the plural, so "Final Exam" falls through to other.
		 */
		private String key(String heading) {
			if(heading.toLowerCase().contains("test 1")) {
				return TEST1;
			} else if(heading.toLowerCase().contains("test 2")) {
				return TEST2;
			} else if(heading.toLowerCase().contains("test 3")) {
				return TEST3;
			} else if(heading.toLowerCase().contains("test 4")) {
				return TEST4;
			} else if(heading.toLowerCase().contains("test 5")) {
				return TEST5;
			} else if(heading.toLowerCase().contains("test 6")) {
				return TEST6;
			}

			if(heading.toLowerCase().contains("finals")) {
				return FINAL;
			} else {
				return OTHER;
			}
		}
		
	}

}
