package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.User;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Transaction;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.PaymentType;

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
	void explore() throws Exception {
		TutoringSession calc = session("Calc 251", "Part 1 of 4");
		User joe = user("joe@mail.example"), ann = user("annmarie@mail.example");
		PurchasedTicket joeTicket = ticket(joe, calc);
		PurchasedTicket guestTicket = ticket(null, calc);
		open("Admissions");
		pressStartingWith("Test 1\nPart 1 of 4");
		press("Start Admissions");
		System.out.println("XX title " + shows("Admitting Calc 251 Test 1"));
		search("Joe");
		System.out.println("XX joe " + shows("ACCEPTED") + " " + ctx().db.select(Admission.class).find());
		scan("uid" + ann.getId());
		System.out.println("XX ann " + shows("DENIED") + " " + shows("User must visit the register to get a ticket for this session."));
		scan("tid" + guestTicket.getId());
		System.out.println("XX guest " + shows("Guest") + shows("ACCEPTED"));
		press("Void Admission");
		System.out.println("XX void " + shows("VOIDED") + " " + closeDialogs());
		fireLater("Head Counts");
		DialogPane pane = dialog();
		interact(() -> {
			((TextField) pane.lookup(".text-field")).setText("7");
			((ButtonBase) pane.lookupButton(ButtonType.APPLY)).fire();
		});
		System.out.println("XX counts " + ctx().db.select(AdmissionCount.class).find());
		fireLater("Stats");
		DialogPane stats = dialog();
		TableView<?> table = (TableView<?>) stats.lookup(".table-view");
		System.out.println("XX stats " + table.getItems());
		for (var c : table.getVisibleLeafColumns()) System.out.println("XX col " + c.getText() + " " + c.getCellData(0));
		closeDialogs();
		press("End Session");
		System.out.println("XX end " + lookup("Start Admissions").tryQuery().isPresent());
	}

	private TutoringSession session(String course, String heading2) throws Exception {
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
		return ctx().db.utility.ticket(ctx().db.utility.sales(transaction).iterator().next());
	}

	private void pressStartingWith(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null && ((ButtonBase) n).getText().startsWith(text)).queryAs(ButtonBase.class);
		interact(button::fire);
	}

	private void fireLater(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && n.isVisible()).queryAs(ButtonBase.class);
		Platform.runLater(button::fire);
		waitUntil(() -> dialog() != null);
	}

	private DialogPane dialog() {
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
	private void scan(String code) {
		enter(lookup(n -> n instanceof PasswordField && inUserNav(n)).queryAs(PasswordField.class), code);
	}

	private static boolean inUserNav(javafx.scene.Node n) {
		for (; n != null; n = n.getParent())
			if ("user-nav".equals(n.getId()))
				return true;
		return false;
	}

	private void enter(TextField field, String text) {
		interact(() -> {
			field.setText(text);
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		WaitForAsyncUtils.waitForFxEvents();
	}
}
