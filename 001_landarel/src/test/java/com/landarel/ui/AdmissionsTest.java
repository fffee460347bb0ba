/*
 * Drives the Admissions and Beta Admissions screens of a logged-in session through LoggedInTest.
 * Tickets and season passes are sold with MockTransaction, paid in cash; ids are then typed into
 * the scan field, and the screen's messages, the saved Admission rows, the balances and the Stats
 * counts are checked. The helpers find buttons by their text, fire them on the FX thread, and wait
 * for FX events or for a dialog window before reading anything.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.User;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Transaction;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;

import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class AdmissionsTest extends LoggedInTest {

	@Test
	void admitOnATicketDenyWithoutAdmitAGuestVoidAndCount() throws Exception {
		TutoringSession calc = session("Calc 251", "Part 1 of 4");
		User joe = user("joe@mail.example"), ann = user("annmarie@mail.example");
		ticket(joe, calc);
		PurchasedTicket guest = ticket(null, calc);
		open("Admissions");
		// Session buttons show their heading lines separated by a newline, so the text is matched
		// by prefix.
		start("Test 1\nPart 1 of 4");
		assertTrue(shows("Admitting Calc 251 Test 1"));

		search("Joe");
		assertTrue(shows("ACCEPTED"));
		// A scan code is a prefix plus an id: uid for a user and tid for a ticket.
		scan("uid" + ann.getId());
		assertTrue(shows("DENIED"));
		assertTrue(shows("User must visit the register to get a ticket for this session."));
		// A ticket sold to no user is admitted as a guest through its ticket id.
		scan("tid" + guest.getId());
		assertTrue(shows("Guest") && shows("ACCEPTED"));
		press("Void Admission");
		assertTrue(shows("VOIDED"));
		List<Admission> admissions = ctx().db.select(Admission.class).find();
		// Two admissions are saved, the searched user's and the guest's; the denied scan saves
		// none, and voiding keeps the row with its voided flag set.
		assertEquals(2, admissions.size());
		assertEquals(1, admissions.stream().filter(Admission::isVoided).count());

		fireLater("Head Counts");
		DialogPane counts = dialog();
		// The head count goes into the dialog's only text field and is applied inside interact, on
		// the FX thread.
		interact(() -> {
			((TextField) counts.lookup(".text-field")).setText("7");
			((ButtonBase) counts.lookupButton(ButtonType.APPLY)).fire();
		});
		assertEquals(7, ctx().db.select(AdmissionCount.class).find().get(0).getCount());
		// Two admissions were saved but one is voided, so the counts show one ticket, a total of
		// one, and the head count of 7.
		assertEquals("[0, 1, 0, 1, 7]", stats());

		press("End Session");
		// Ending the session goes back to the session list, where Start Admissions shows again.
		assertTrue(lookup("Start Admissions").tryQuery().isPresent());
	}

	@Test
	void duplicatesOtherSessionsPassesEmployeesAndBuying() throws Exception {
		TutoringSession calc = session("Calc 251", "Part 1 of 4");
		User joe = user("joe@mail.example"), ann = user("annmarie@mail.example"), beau = user("beau@mail.example");
		ticket(joe, calc);
		PurchasedTicket otherSession = ticket(null, session("Calc 251", "Part 2 of 4"));
		pass(beau, calc);
		// Funds of 30 let this user buy a ticket from the scan screen.
		ctx().db.saveOrUpdate(new Fund(ann, new Date(), 30));
		open("Admissions");
		start("Test 1\nPart 1 of 4");

		// Each of the two users is scanned twice, so the second round hits the duplicate checks
		// whose messages are asserted next.
		for (int i = 0; i < 2; i++) {
			scan("uid" + joe.getId());
			scan("uid" + beau.getId());
		}
		assertTrue(shows("Season Pass for this user already redeemed during this session."));
		scan("uid" + joe.getId());
		assertTrue(shows("Ticket for this user already redeemed during this session."));
		scan("tid" + otherSession.getId());
		// This ticket is for Part 2 of 4, so the open Part 1 session refuses it.
		assertTrue(shows("Calc 251 Test 1 Ticket not applicable for this session."));
		scan("uid" + ctx().user().getId());
		// Scanning the logged-in employee admits them under the Employee label.
		assertTrue(shows("Calc 251\nTest 1\nEmployee"));

		scan("uid" + ann.getId());
		assertTrue(shows("User has sufficient account balance to buy a ticket for this session."));
		press("Buy Ticket");
		DialogPane buy = dialog();
		// Picks the ticket for this session in the buy dialog, then waits for that click to be
		// handled before pressing APPLY.
		interact(() -> lookup(n -> n instanceof ButtonBase && String.valueOf(((ButtonBase) n).getText()).startsWith("Calc 251\nTest 1")).queryAs(ButtonBase.class).fire());
		WaitForAsyncUtils.waitForFxEvents();
		interact(() -> ((ButtonBase) buy.lookupButton(ButtonType.APPLY)).fire());
		// 30 minus the ticket price leaves 8.5, so the ticket costs 21.5.
		assertEquals(8.5f, ctx().db.utility.balance(ann), 0.001);
		press("Void Admission & Ticket");
		// Voiding both the admission and the ticket refunds the price back to 30 and marks the
		// bought ticket inactive.
		assertEquals(30f, ctx().db.utility.balance(ann), 0.001);
		assertTrue(ctx().db.select(PurchasedTicket.class).equals("user", ann).first().isInactive());
		// season pass, ticket, free and employee, total, head count
		assertEquals("[1, 1, 1, 3, 0]", stats());
	}

	@Test
	void betaAdmissionsListsBetaSessionsAndSellsNoTickets() throws Exception {
		TutoringSession calc = session("Calc 251", "Part 1 of 4");
		// The session is saved as beta so it is listed in Beta Admissions, where exactly one
		// button starts with Test 1.
		calc.setBeta(true);
		ctx().db.saveOrUpdate(calc);
		User joe = user("joe@mail.example"), carlos = user("carlos@mail.example");
		ticket(joe, calc);
		ctx().db.saveOrUpdate(new Fund(carlos, new Date(), 30));
		open("Beta Module");
		open("Beta Admissions");
		assertEquals(1, lookup(n -> n instanceof ButtonBase && String.valueOf(((ButtonBase) n).getText()).startsWith("Test 1")).queryAll().size());
		start("Test 1\nPart 1 of 4");
		scan("uid" + joe.getId());
		assertTrue(shows("ACCEPTED"));
		scan("uid" + carlos.getId());
		// Even with funds of 30 the user is sent to the register, because no Buy Ticket button is
		// offered.
		assertTrue(shows("User must visit the register to get a ticket for this session."));
		assertFalse(lookup("Buy Ticket").tryQuery().isPresent());
		// Only the ticket holder's admission is saved.
		assertEquals(1, ctx().db.select(Admission.class).find().size());
	}

	/** Reads the Stats table's counts for the first session. */
	private String stats() {
		fireLater("Stats");
		DialogPane stats = dialog();
		TableView<?> table = (TableView<?>) stats.lookup(".table-view");
		List<String> counts = new java.util.ArrayList<>();
		// The first column is skipped and row 0 of each other column is read on the FX thread,
		// which gives a list such as [0, 1, 0, 1, 7].
		interact(() -> table.getVisibleLeafColumns().stream().skip(1).forEach(c -> counts.add(String.valueOf(c.getCellData(0)))));
		closeDialogs();
		return counts.toString();
	}

	private void start(String session) {
		interact(lookup(n -> n instanceof ButtonBase && String.valueOf(((ButtonBase) n).getText()).startsWith(session)).queryAs(ButtonBase.class)::fire);
		press("Start Admissions");
	}

	private void pass(User user, TutoringSession session) throws Exception {
		Product product = new Product("Calc 251 Pass", ProductType.SEASON_PASS, 100f, -1);
		// The pass is tied to the current semester and the session's course, and its product,
		// priced at 100, is paid in full in cash.
		SeasonPass pass = new SeasonPass(ctx().db.current(), session.getCourse(), product);
		ctx().db.saveOrUpdate(product, pass);
		MockTransaction sale = new MockTransaction();
		sale.setUser(user);
		sale.addSeasonPass(pass, product, 1);
		sale.addPayment(new Payment(null, new Date(), PaymentType.CASH, 100f));
		sale.create(ctx());
	}

	private TutoringSession session(String course, String heading2) throws Exception {
		// heading2 alone can match sessions of several courses, so the course name picks among
		// them.
		return ctx().db.select(TutoringSession.class).equals("heading2", heading2).find().stream()
				.filter(s -> course.equals(s.getCourse().getName())).findFirst().get();
	}

	private User user(String email) throws Exception {
		return ctx().db.select(User.class).equals("email", email).first();
	}

	/** Sells a ticket for the session as the register does, paid in cash; a null user is a guest. */
	private PurchasedTicket ticket(User user, TutoringSession session) throws Exception {
		MockTransaction sale = new MockTransaction();
		sale.setUser(user);
		sale.addSessionTicket(session, session.getProduct(), 1);
		sale.addPayment(new Payment(null, new Date(), PaymentType.CASH, session.getProduct().getPrice()));
		Transaction transaction = sale.create(ctx());
		// The ticket is found from the first sale of the saved transaction.
		return ctx().db.utility.ticket(ctx().db.utility.sales(transaction).iterator().next());
	}

	private void fireLater(String text) {
		// Only a visible button with exactly this text is taken. It is fired through
		// Platform.runLater rather than interact, so the test thread does not wait on the button's
		// handler while its dialog is open; the method then waits until a dialog window shows.
		ButtonBase button = lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && n.isVisible()).queryAs(ButtonBase.class);
		Platform.runLater(button::fire);
		waitUntil(() -> dialog() != null);
	}

	private DialogPane dialog() {
		// Takes a snapshot of the window list and returns the first showing window whose root is a
		// DialogPane, or null when none is open.
		for (Window window : Window.getWindows().toArray(new Window[0]))
			if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
				return (DialogPane) window.getScene().getRoot();
		return null;
	}

	private void search(String name) {
		TextField field = lookup(n -> n instanceof TextField && "Search User".equals(((TextField) n).getPromptText())).queryAs(TextField.class);
		enter(field, name);
	}

	/** Types an id into the admitting scan field (the left one) and presses Enter. */
	@Override
	protected void scan(String code) {
		// Picks the PasswordField that has an ancestor with the id user-nav.
		enter(lookup(n -> n instanceof PasswordField && inUserNav(n)).queryAs(PasswordField.class), code);
	}

	private static boolean inUserNav(javafx.scene.Node n) {
		// Walks up the parents, starting from the node itself, until it passes the root.
		for (; n != null; n = n.getParent())
			if ("user-nav".equals(n.getId()))
				return true;
		return false;
	}

	private void enter(TextField field, String text) {
		interact(() -> {
			field.setText(text);
			// Sets the text and fires a synthetic ENTER key press directly on the field to submit
			// the code.
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		// Waits for the FX events the key press set off, so the caller checks the screen only
		// after they are handled.
		WaitForAsyncUtils.waitForFxEvents();
	}
}
