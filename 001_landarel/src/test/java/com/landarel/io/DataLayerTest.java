/*
 * Runs queries and helpers of LandarelDatabase against one training database that every test in
 * the class shares. The database is opened once before the tests and closed after them. Because
 * the rows are shared, each test works from values it reads first, such as a balance before adding
 * funds, or from rows it saves itself, so the order the tests run in does not change the outcome.
 */
package com.landarel.io;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.TestDatabases;
import com.landarel.db.account.User;
import com.landarel.db.edu.Semester;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.transaction.Fund;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataLayerTest {

	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private static LandarelDatabase db;

	@BeforeAll
	static void open() {
		db = TestDatabases.training();
	}

	@AfterAll
	static void close() {
		db.close();
	}

	private static User user(String email) {
		return db.select(User.class).equals("email", email).first();
	}

	@Test
	void trainingAccountIsFoundTheWayLoginLooksItUp() {
		// Filters in memory with a case-insensitive e-mail match and an exact password match, so
		// the uppercase address still finds the account, while a wrong password finds nothing.
		User profile = db.select(User.class).find()
				.filter(user -> "T@T.example".equalsIgnoreCase(user.getEmail()) && "training".equals(user.getPassword()))
				.first();
		assertNotNull(profile);
		assertTrue(profile.getType().getPermission() >= 3);
		assertNull(db.select(User.class).find()
				.filter(user -> "t@t.example".equalsIgnoreCase(user.getEmail()) && "wrong".equals(user.getPassword()))
				.first());
	}

	@Test
	void aNativeSelectGivesEntities() {
		User training = user("t@t.example");
		// The table and column names are quoted because user is a reserved word in SQL databases
		// such as H2.
		List<User> users = db.find(User.class, "select * from \"user\"");
		assertTrue(users.stream().anyMatch(user -> user.getId() == training.getId()));
		// The subquery picks the lowest id, so the row returned must equal the minimum id in the
		// list fetched above.
		User first = db.first(User.class, "select * from \"user\" where \"id\" = (select min(\"id\") from \"user\")");
		assertEquals(users.stream().mapToInt(User::getId).min().getAsInt(), first.getId());
	}

	@Test
	void currentSemesterIsTheLatestThatHasStarted() {
		long now = System.currentTimeMillis();
		Semester old = new Semester("Old", new Date(now - 300 * DAY), new Date(now - 200 * DAY), 1, 0, 0);
		Semester running = new Semester("Running", new Date(now - 10 * DAY), new Date(now + 90 * DAY), 1, 0, 0);
		Semester next = new Semester("Next", new Date(now + 100 * DAY), new Date(now + 200 * DAY), 1, 0, 0);
		// The list is passed in two orders so that position cannot decide the result: the
		// semesters started 300 days ago, started 10 days ago and start in 100 days, and the
		// latest start that is not in the future is the running one.
		assertSame(running, db.current(Arrays.asList(next, old, running)));
		assertSame(running, db.current(Arrays.asList(running, next, old)));
		// The no-argument form reads the training rows, which must hold at least one semester that
		// has started.
		assertNotNull(db.current());
	}

	@Test
	void balanceSumsOnlyTheUsersFunds() {
		User joe = user("joe@mail.example");
		User ann = user("annmarie@mail.example");
		float before = db.utility.balance(joe);
		db.saveOrUpdate(new Fund(joe, new Date(), 12.5f), new Fund(joe, new Date(), -2.5f), new Fund(ann, new Date(), 100f));
		// Only the first user's two funds count, 12.5 minus 2.5, which adds 10; the other user's
		// 100 is left out.
		assertEquals(before + 10f, db.utility.balance(joe), 0.001);
		try (HibernateSession session = db.session()) {
			// The utility of a session must give the same sum as the database-wide one.
			assertEquals(before + 10f, session.utility().balance(joe), 0.001);
		}
		// A null user gives a balance of zero rather than an exception.
		assertEquals(0f, db.utility.balance(null));
	}

	@Test
	void clockedInFollowsOpenWorkSessions() {
		User emp = user("employee@company.example");
		Date now = new Date();
		// A session with an end date counts as closed, so clocking in needs a session whose end is
		// null.
		db.saveOrUpdate(new WorkSession(emp, new Date(now.getTime() - DAY), now));
		assertFalse(db.utility.clockedIn(emp));
		WorkSession open = new WorkSession(emp, now, null);
		db.saveOrUpdate(open);
		assertTrue(db.utility.clockedIn(emp));
		assertEquals(1, db.utility.openSessions(emp).size());
		try (HibernateSession session = db.session()) {
			assertTrue(session.utility().clockedIn(emp));
		}
		// Setting an end on the same saved object and saving it again closes the only open
		// session, which leaves the employee clocked out.
		open.setEndDate(new Date());
		db.saveOrUpdate(open);
		assertFalse(db.utility.clockedIn(emp));
		assertTrue(db.utility.openSessions(emp).isEmpty());
		assertFalse(db.utility.clockedIn(null));
	}
}
