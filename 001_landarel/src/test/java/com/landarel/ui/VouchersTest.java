/*
 * Drives the Vouchers screen through the JavaFX UI as a logged-in user and checks visible labels
 * and database rows. Each test starts a voucher session through a configuration dialog, then
 * creates vouchers for a scanned user or for guests. The helpers find visible controls by their
 * text or type and fire them on the FX thread. pressLater, answer and startSession queue the fire
 * with Platform.runLater and then wait for FX events, so an action that blocks on a dialog does
 * not stall the test.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.transaction.Voucher;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.IntField;

import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class VouchersTest extends LoggedInTest {

	@BeforeEach
	void mapReceiptPrinter() throws Exception {
		// Every test needs a receipt printer set; the second test clears this setting to reach the
		// Printer Error case, then restores it.
		ctx().configuration.store("printer.receipt", "PDF");
	}

	@Test
	void userVoucherAndGuestVouchersThenOnePaysASale() throws Exception {
		open("Vouchers");
		startSession("3.00");
		assertTrue(labeled("$3.00 Vouchers for Calc 251 Test 1"));
		User joe = ctx().db.select(User.class).equals("email", "joe@mail.example").first();
		// Scanning "uid" followed by the user's id selects that account.
		scan("uid" + joe.getId());
		assertTrue(labeled("Account Balance:    $0.00"));
		press("Add $3.00 Voucher");
		assertNull(closeDialogs());
		assertTrue(labeled("Voucher Created."));
		assertTrue(labeled("New Account Balance: $3.00"));
		assertTrue(labeled("Receipt Printed."));
		// The balance rises from 0.00 to 3.00 through the one voucher just added.
		assertEquals(3f, ctx().db.utility.balance(joe));

		press("Guest");
		IntField count = lookup(n -> n instanceof IntField && n.isVisible()).queryAs(IntField.class);
		interact(() -> count.setText("3"));
		press("Print 3 $3.00 Vouchers");
		assertNull(closeDialogs());
		List<Voucher> guest = ctx().db.select(Voucher.class).find();
		// Guest vouchers have no user, so removing Joe's voucher leaves only the three just
		// printed.
		guest.removeIf(v -> v.getUser() != null);
		assertEquals(3, guest.size());

		// One printed guest voucher pays for two Cokes in the Cash Register
		press("Home");
		open("Cash Register");
		press("Miscellaneous");
		pressStarting("Coke");
		pressStarting("Coke");
		press("Checkout");
		pressLater("Voucher");
		DialogPane scan = dialog("Voucher Applicant");
		// The scanned code is "vid" plus the voucher id zero-padded to ten digits; for example, id
		// 7 gives vid0000000007.
		interact(() -> {
			((TextField) scan.lookup(".password-field")).setText("vid" + String.format("%010d", guest.get(0).getId()));
			((Button) scan.lookupButton(ButtonType.OK)).fire();
		});
		assertNull(closeDialogs());
		pressLater("Send");
		answer("Transaction Confirmation");
		closeDialogs();
		Voucher paid = ctx().db.select(Voucher.class).id(guest.get(0).getId()).first();
		assertNotNull(paid.getTransaction());
		assertEquals(3f, paid.getPayment().getAmount());
	}

	private void pressStarting(String text) {
		// Matches by prefix, so a button whose text goes on past the given name is still found.
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null
				&& ((ButtonBase) n).getText().startsWith(text) && n.isVisible()).queryAs(ButtonBase.class);
		interact(button::fire);
	}

	/** Fires a button whose action waits on a dialog, without waiting for it. */
	private void pressLater(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && n.isVisible()).queryAs(ButtonBase.class);
		Platform.runLater(button::fire);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private void answer(String header) {
		DialogPane pane = dialog(header);
		// The default button is the confirming one; get throws if the dialog has none.
		Button ok = (Button) pane.getButtonTypes().stream().map(pane::lookupButton).filter(b -> ((Button) b).isDefaultButton()).findFirst().get();
		Platform.runLater(ok::fire);
		WaitForAsyncUtils.waitForFxEvents();
	}

	@Test
	void amountCountAndOneVoucherPerUserAndSession() throws Exception {
		open("Vouchers");
		ctx().configuration.store("printer.receipt", "");
		startSession("3.00");
		// closeDialogs returns the title of the dialog it closed, so the error shown can be
		// checked.
		assertEquals("Printer Error", closeDialogs());
		ctx().configuration.store("printer.receipt", "PDF");
		startSession("0");
		assertEquals("Invalid Amount", closeDialogs());
		startSession("50.00");
		// Asking for 50.00 yields 21.50, because the session value is capped at the ticket price.
		assertTrue(labeled("$21.50 Vouchers for Calc 251 Test 1"), "capped at the ticket price");

		press("Guest");
		IntField count = lookup(n -> n instanceof IntField && n.isVisible()).queryAs(IntField.class);
		// An empty count shows as 0 on the print button and is rejected with Input Error.
		interact(() -> count.setText(""));
		press("Print 0 $21.50 Vouchers");
		assertEquals("Input Error", closeDialogs());

		User joe = ctx().db.select(User.class).equals("email", "joe@mail.example").first();
		scan("uid" + joe.getId());
		press("Add $21.50 Voucher");
		press("End Session");
		startSession("50.00");
		scan("uid" + joe.getId());
		// A second session for the same user keeps the add button disabled, so exactly one voucher
		// exists.
		assertTrue(lookup(n -> n instanceof Button && "Add $21.50 Voucher".equals(((Button) n).getText())).queryAs(Button.class).isDisabled());
		assertEquals(1, ctx().db.select(Voucher.class).find().size());
	}

	private boolean labeled(String text) {
		return lookup(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()) && n.isVisible()).tryQuery().isPresent();
	}

	/** Presses the first session button and answers its dialog with the voucher's worth. */
	private void startSession(String amount) {
		// Only the Test 1, Part 1 of 4 session button is used, found by the start of its
		// multi-line text.
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null && ((ButtonBase) n).getText().startsWith("Test 1\nPart 1 of 4")).queryAs(ButtonBase.class);
		interact(button::fire);
		DialogPane pane = dialog("Voucher Configuration");
		interact(() -> {
			pane.lookupAll(".text-field").stream().filter(n -> n instanceof DecimalTextField).map(n -> (TextField) n).findFirst().get().setText(amount);
			// OK is queued rather than fired inside interact, since its action may open another
			// dialog, such as Printer Error, and block; the wait below lets it run.
			Platform.runLater(((Button) pane.lookupButton(ButtonType.OK))::fire);
		});
		WaitForAsyncUtils.waitForFxEvents();
	}
}
