/*
 * Builds LandarelDatabase objects for tests from a Hibernate configuration that lists every entity
 * class. empty gives each call its own H2 in-memory database by numbering the connection URL from
 * a shared counter. training loads that database through TrainingConfiguration, so tests get the
 * training rows without seeing each other's changes.
 */
package com.landarel;

import com.landarel.db.account.*;
import com.landarel.db.edu.*;
import com.landarel.db.employee.*;
import com.landarel.db.location.*;
import com.landarel.db.products.*;
import com.landarel.db.reports.Batch;
import com.landarel.db.transaction.*;
import com.landarel.io.LandarelDatabase;
import com.landarel.io.PreloadedConfiguration;
import com.landarel.io.TrainingConfiguration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Databases for tests: the training store's configuration with the entity list that AppContext registers.
 */
public final class TestDatabases {

	/**
	 * Counts the databases made in this JVM; incrementAndGet keeps the names distinct even when
	 * tests run on several threads, so the first call gives test1 and the second test2.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	private TestDatabases() {}

	public static PreloadedConfiguration configuration(String resource) {
		// The cast is needed because configure is declared with a wider return type; the resource
		// names a classpath configuration file such as /training.cfg.xml that supplies the
		// connection and mapping settings.
		return (PreloadedConfiguration) new PreloadedConfiguration(Address.class, Admission.class, AdmissionCount.class,
				Batch.class, BetaCheck.class, Building.class, CardIssue.class, CardPrint.class, Check.class,
				Classroom.class, Commission.class, Course.class, CourseRoutine.class, CourseSection.class,
				Enrollment.class, ErrandPurchase.class, ErrandSession.class, Exam.class, ExamSessionLayout.class,
				ExamSessionGroupLayout.class, Fund.class, Holiday.class, ImageData.class, Login.class, OnlineSale.class,
				OvertimeSession.class, Payment.class, Professor.class, Product.class, PurchasedPass.class,
				PurchasedTicket.class, Rebate.class, Referral.class, Room.class, RoomAssignment.class, Sale.class,
				SeasonPass.class, Semester.class, SemesterCourse.class, SessionLayout.class, Store.class,
				Terminal.class, Transaction.class, TutoringAssignment.class, TutoringSession.class, User.class,
				UserType.class, Voucher.class, WorkSession.class).configure(resource);
	}

	/** An empty in-memory database of its own, on the training store's configuration. */
	public static LandarelDatabase empty() {
		PreloadedConfiguration configuration = configuration("/training.cfg.xml");
		// DB_CLOSE_DELAY=-1 keeps the H2 memory database alive while no connection is open, so
		// rows saved in one session are still there in the next; the numbered name keeps each
		// database apart.
		configuration.setProperty("hibernate.connection.url", "jdbc:h2:mem:test" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
		return new LandarelDatabase(configuration);
	}

	/** An in-memory database of its own, filled by TrainingConfiguration as the training store is. */
	public static LandarelDatabase training() {
		LandarelDatabase database = empty();
		// Loads the same rows the training store gets, so tests can look up its accounts by
		// e-mail.
		TrainingConfiguration.load(database);
		return database;
	}
}
