/*
 * Drives the Beta Module's Register and Checks screens through the JavaFX interface and then
 * checks what was stored. Before each test, the Calc 251 tutoring sessions are made beta with
 * per-session check limits, the receipt and document printers are mapped to "PDF", and three users
 * are loaded by email. Each test opens screens by name, starts a session through its amount dialog
 * with startSession, and scans "uid" (user) or "bid" (beta check) codes. alerts() then closes
 * every open dialog and returns their headers, so each assertion on it also clears the screen for
 * the next step.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.Enrollment;
import com.landarel.db.account.User;
import com.landarel.db.edu.Semester;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.BetaCheck;
import com.landarel.db.transaction.Check;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.ui.control.text.DecimalTextField;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class BetaTest extends LoggedInTest {

	/**
	 * Loaded again for every test in betaSessions, so the tests see these users as they are in the
	 * store.
	 */
	private User joe, ann, beau;

	@BeforeEach
	void betaSessions() throws Exception {
		// The training store has no beta session: Calc 251's first three become ones, as Schedule would mark them
		for (TutoringSession s : ctx().db.select(TutoringSession.class).find()) {
			if (s.getCourse().getName().equals("Calc 251") && !s.getHeading2().startsWith("Part 4")) {
				s.setBeta(true);
				// Part 1 allows three checks so all three users in the first test can be admitted
				// with one; Parts 2 and 3 allow one, which is how registerLimits reaches "Beta
				// Limit" on the second user.
				s.setBetaCheckLimit(s.getHeading2().startsWith("Part 1") ? 3 : 1);
				ctx().db.saveOrUpdate(s);
			}
		}
		// Printing in these tests has a mapped printer, so "Force Print Queue" has somewhere to
		// send the checks.
		ctx().configuration.store("printer.receipt", "PDF");
		ctx().configuration.store("printer.document", "PDF");
		joe = user("joe@mail.example");
		ann = user("annmarie@mail.example");
		beau = user("beau@mail.example");
	}

	@Test
	void admitWithChecksThenPrintTwoChecksAndPayOneAsCredit() throws Exception {
		// The first beta session returned is taken to be the one behind the "Part 1 of 4" button;
		// enrolling joe in its semester course is what puts one Enrollment in the list below.
		TutoringSession part1 = ctx().db.select(TutoringSession.class).equals("beta", true).find().get(0);
		ctx().db.saveOrUpdate(new Enrollment(joe, part1.getSemesterCourse()));
		open("Beta Module");
		open("Beta Register");
		startSession("Part 1 of 4", "40.00");
		scan("uid" + joe.getId());
		// Counts Enrollment items across every list view on screen; only joe's enrollment is
		// expected.
		assertEquals(1, lookup(".list-view").queryAll().stream().flatMap(n -> ((ListView<?>) n).getItems().stream()).filter(i -> i instanceof Enrollment).count(), "Current Enrollments");
		// Each admit with a check must raise no alert and adds one ticket and one BetaCheck,
		// giving three of each for the three users.
		for (User u : new User[] { joe, ann, beau }) {
			scan("uid" + u.getId());
			assertTrue(labeled("Current Enrollments"));
			press("Admit and Check");
			assertEquals(List.of(), alerts());
		}
		assertEquals(3, ctx().db.select(PurchasedTicket.class).find().size());
		List<BetaCheck> betas = ctx().db.select(BetaCheck.class).find();
		assertEquals(3, betas.size());

		press("Home");
		open("Beta Module");
		open("Beta Checks");
		pressStarting("Test 1\nPart 1 of 4");
		// The first two beta checks are scanned by their "bid" code and turned into printed
		// checks, which wait in the queue until it is forced.
		for (int i = 0; i < 2; i++) {
			scan("bid" + betas.get(i).getId());
			press("Check");
		}
		assertEquals(2, queued());
		press("Force Print Queue");
		assertEquals(List.of(), alerts());
		// The third beta check is paid as credit instead, so only two Check rows exist and its
		// recipient's balance is the session's 40.00.
		scan("bid" + betas.get(2).getId());
		press("four.o Credit");
		assertEquals(List.of(), alerts());

		List<Check> checks = ctx().db.select(Check.class).find();
		assertEquals(2, checks.size());
		for (Check c : checks) {
			assertEquals(40f, c.getAmount());
			// Check numbers are the check id plus 9000, e.g. id 2 gives number 9002.
			assertEquals(9000 + c.getId(), c.getNumber());
		}
		assertEquals(40f, ctx().db.utility.balance(betas.get(2).getRecipient()));
		// The beta check that was printed is now linked to its Check.
		assertNotNull(ctx().db.select(BetaCheck.class).id(betas.get(0).getId()).first().getCheck());
		assertEquals(0, queued(), "queue printed");
	}

	@Test
	void registerLimits() throws Exception {
		Semester semester = ctx().db.current();
		// With $40 checks and a $50 maximum, joe's first check takes 40 and leaves 10 for any
		// later one.
		semester.setCheckMaximumAmount(50);
		ctx().db.saveOrUpdate(semester);
		open("Beta Module");
		open("Beta Register");
		// An amount of 0 is refused with "Invalid Amount" and no session starts, so the next call
		// starts Part 2 again.
		startSession("Part 2 of 4", "0");
		assertEquals(List.of("Invalid Amount"), alerts());

		startSession("Part 2 of 4", "40.00");
		// The logged-in user is not a type that can be admitted; the admit button stays disabled
		// after the alert.
		scan("uid" + ctx().user().getId());
		assertEquals(List.of("User Type Error"), alerts());
		assertTrue(button("Admit and Check").isDisabled());
		scan("uid" + joe.getId());
		press("Admit and Check");
		// joe used Part 2's limit of one check, so ann can be admitted only without a check.
		scan("uid" + ann.getId());
		assertEquals(List.of("Beta Limit"), alerts(), "session limit of one check");
		assertTrue(button("Admit and Check").isDisabled());
		press("Admit and No Check");
		scan("uid" + joe.getId());
		assertTrue(alerts().contains("Ticket Already Owned"));
		press("End Session");

		// In Part 1 joe has 10 of the 50 left; the alert is raised, yet a check for that 10 is
		// still made, as the amounts below show.
		startSession("Part 1 of 4", "40.00");
		scan("uid" + joe.getId());
		press("Admit and Check");
		assertEquals(List.of("Beta Amount Exceeded"), alerts());
		press("End Session");
		// With nothing left, the alert already comes on the scan and admitting with a check is
		// disabled.
		startSession("Part 3 of 4", "40.00");
		scan("uid" + joe.getId());
		assertEquals(List.of("Beta Amount Exceeded"), alerts(), "semester maximum of $50 reached");
		assertTrue(button("Admit and Check").isDisabled());

		List<Float> amounts = new ArrayList<>();
		for (BetaCheck b : ctx().db.select(BetaCheck.class).find()) amounts.add(b.getAmount());
		assertEquals(List.of(40f, 10f), amounts, "the second check only for what is left of the maximum");
		// Three tickets: joe and ann in Part 2 and joe in Part 1; none in Part 3.
		assertEquals(3, ctx().db.select(PurchasedTicket.class).find().size());
	}

	@Test
	void checkRefusals() throws Exception {
		TutoringSession part1 = null;
		for (TutoringSession s : ctx().db.select(TutoringSession.class).equals("beta", true).find())
			if (s.getHeading2().startsWith("Part 1")) part1 = s;
		// joe's only beta check is written straight to the database for Part 1, worth 40.
		BetaCheck joes = new BetaCheck(new java.util.Date(), joe, ctx().user(), part1, 40f);
		ctx().db.saveOrUpdate(joes);
		open("Beta Module");
		open("Beta Checks");
		// In Part 2, ann has no beta check and joe's belongs to another session; both show as
		// labels, while an unknown "bid" code raises "Scan Error".
		pressStarting("Test 1\nPart 2 of 4");
		scan("uid" + ann.getId());
		assertTrue(labeled("No Beta Found"));
		scan("uid" + joe.getId());
		assertTrue(labeled("Wrong Beta Class"));
		scan("bid999");
		assertEquals(List.of("Scan Error"), alerts());
		press("End Session");

		pressStarting("Test 1\nPart 1 of 4");
		// Scanning joe by user code in Part 1 raises "Beta No Slip" and disables "Check", but
		// paying as credit is still possible.
		scan("uid" + joe.getId());
		assertEquals(List.of("Beta No Slip"), alerts());
		assertTrue(button("Check").isDisabled());
		press("four.o Credit");
		// The credit payment redeemed the check, so scanning it again gives "Beta Redeemed" and
		// disables the credit button.
		scan("bid" + joes.getId());
		assertEquals(List.of("Beta Redeemed"), alerts());
		assertTrue(button("four.o Credit").isDisabled());
		assertEquals(40f, ctx().db.utility.balance(joe));
	}

	/** The checks in the print queue. */
	private long queued() {
		// Every .list-view node on screen is cast to ListView and searched, so checks in any
		// visible list are counted.
		return lookup(".list-view").queryAll().stream().flatMap(n -> ((ListView<?>) n).getItems().stream()).filter(i -> i instanceof Check).count();
	}

	private User user(String email) throws Exception {
		return ctx().db.select(User.class).equals("email", email).first();
	}

	private boolean labeled(String text) {
		// tryQuery turns a missing or hidden label into false rather than an exception.
		return lookup(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()) && n.isVisible()).tryQuery().isPresent();
	}

	private Button button(String text) {
		// Only a visible button matches; queryAs fails when there is none.
		return lookup(n -> n instanceof Button && text.equals(((Button) n).getText()) && n.isVisible()).queryAs(Button.class);
	}

	private void pressStarting(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null && ((ButtonBase) n).getText().startsWith(text)).queryAs(ButtonBase.class);
		interact(button::fire);
	}

	/** Presses a Beta Register session button, whose dialog asks for the checks' worth, and answers it. */
	private void startSession(String part, String amount) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null && ((ButtonBase) n).getText().startsWith("Test 1\n" + part)).queryAs(ButtonBase.class);
		// fire is queued without waiting, since the action does not return while its amount dialog
		// is open; waitUntil then polls for that dialog.
		Platform.runLater(button::fire);
		waitUntil(() -> dialog() != null);
		DialogPane pane = dialog();
		interact(() -> {
			// The amount goes into the first DecimalTextField, then OK is pressed on the FX
			// thread.
			pane.lookupAll(".text-field").stream().filter(n -> n instanceof DecimalTextField).map(n -> (DecimalTextField) n).findFirst().get().setText(amount);
			((ButtonBase) pane.lookupButton(ButtonType.OK)).fire();
		});
		// Lets the session start, or its alert appear, before the caller reads alerts.
		WaitForAsyncUtils.waitForFxEvents();
	}

	private DialogPane dialog() {
		// The window list is copied to an array before the loop; the first showing window whose
		// root is a DialogPane is returned, or null when none is.
		for (Window window : Window.getWindows().toArray(new Window[0]))
			if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
				return (DialogPane) window.getScene().getRoot();
		return null;
	}

	/** Closes the open alerts and returns their headers. */
	private List<String> alerts() {
		WaitForAsyncUtils.waitForFxEvents();
		List<String> headers = new ArrayList<>();
		// Loops until no dialog is showing, so alerts raised one after another are all collected
		// in order; each is closed with its first button type.
		for (DialogPane pane; (pane = dialog()) != null; ) {
			headers.add(pane.getHeaderText());
			DialogPane p = pane;
			interact(() -> ((Button) p.lookupButton(p.getButtonTypes().get(0))).fire());
		}
		return headers;
	}
}
