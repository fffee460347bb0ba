/*
 * Exercises the Cash Register: filling a cart from product buttons, picking a customer by scanning
 * their id, applying discounts and each kind of payment, sending, then reviewing, refunding and
 * voiding, and checks the stored transaction, sales, payments and balances. Controls are found by
 * their visible text. A press that opens a dialog is split in two: pressLater queues the fire on
 * the FX thread without waiting, then answer or scanVoucher finds the dialog by header, fills it,
 * and fireAndWait presses a button and waits until the dialog's window has closed. Amounts on
 * screen are read with value(), which pairs a label with the other Labeled in its GridPane row.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;
import com.landarel.util.db.RebateType;
import com.landarel.util.db.TransactionException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The Cash Register from the dashboard of the training store. Receipts print only in
 * {@link #reviewRefundsAndVoids()}, which maps the CUPS printer named "PDF".
 */
class CashRegisterTest extends LoggedInTest {

	/**
	 * Coke at $1.50 and Test 1 at $21.50 give the $23.00 due.
	 */
	@Test
	void sellsATicketAndAProductToAUserForCashAndCard() throws Exception {
		open("Cash Register");
		press("Miscellaneous");
		pressStarting("Coke");
		press("Tutoring Sessions");
		pressStarting("Test 1");
		press("Checkout");
		User joe = user("joe@mail.example");
		pickUser(joe);
		assertEquals("$23.00", value("Amount Due"));
		// $5.00 in cash first; Credit/Debit answered with no amount typed then covers the
		// remaining 18.00.
		press("$5.00");
		pressLater("Credit/Debit");
		answer("Credit/Debit Applicant", ButtonType.OK, null);
		assertEquals("$23.00", value("Amount Paid"));
		assertEquals("$0.00", value("Amount Due"));
		send();
		assertNull(closeDialogs());

		Transaction transaction = ctx().db.select(Transaction.class).equals("user", joe).first();
		assertEquals(23.00f, transaction.getPriceAfterRebate(), 0.001);
		assertEquals(2, ctx().db.utility.sales(transaction).size());
		assertEquals(1, ctx().db.select(PurchasedTicket.class).equals("user", joe).find().size());
		assertEquals(Map.of(PaymentType.CASH, 5.00f, PaymentType.CREDIT_DEBIT, 18.00f), payments(transaction));
		// Looked up again from the database, since the sale gives a user without a password one.
		assertNotNull(ctx().db.select(User.class).id(joe.getId()).first().getPassword(), "a new user gets a password");
		assertEquals("$0.00", value("Total"));
		assertNotNull(button("Guest"), "the register is cleared for the next customer");
	}

	@Test
	void addStopsAtTheLimitOfAMiscellaneousProduct() throws Exception {
		// The card printer is mapped to "PDF" before the Card Replacement product is added.
		ctx().configuration.store("printer.card", "PDF");
		open("Cash Register");
		press("Checkout");
		pickUser(user("joe@mail.example"));
		press("Miscellaneous");
		pressStarting("Card Replacement");
		press("Checkout");
		// The cart is the visible table whose first column is "Name".
		TableView<Map.Entry<com.landarel.db.transaction.Product, Integer>> cart = table("Name");
		interact(() -> cart.getSelectionModel().select(0));
		// A second Card Replacement is refused with "Product Limit" and the quantity stays 1.
		press("Add");
		assertEquals("Product Limit", closeDialogs());
		assertEquals(1, cart.getItems().get(0).getValue());
	}

	@Test
	void sumsFollowDiscountsAndEveryKindOfPayment() throws Exception {
		User tutor = user("tutor@company.example");
		// The tutor starts with 4.00 of credit; the voucher worth 5 belongs to no transaction yet.
		assertEquals(4f, ctx().db.utility.balance(tutor), 0.001);
		Voucher voucher = new Voucher(new Date(), null, ctx().user(), null, 5f, null, null);
		ctx().db.saveOrUpdate(voucher);

		open("Cash Register");
		press("Miscellaneous");
		pressStarting("Coke");
		pressStarting("Coke");
		pressStarting("Lay's");
		press("Tutoring Sessions");
		pressStarting("Test 1");
		press("Checkout");
		pickUser(tutor);
		// Two Cokes at 1.50, Lay's at 1.50 and Test 1 at 21.50 make 26.00.
		assertEquals("$26.00", value("Total"));

		// A discount of the whole price of both Cokes; cleared and given again.
		discount("Coke", "3.00");
		assertEquals("-$3.00", value("Discounts"));
		assertEquals("$23.00", value("Amount Due"));
		press("Clear Discounts");
		assertEquals("$26.00", value("Amount Due"));
		discount("Coke", "3.00");
		assertEquals("$23.00", value("Amount Due"));

		// More four.o credit than the user has is not applied; what he has is.
		pressLater("four.o Credit");
		answer("four.o Credit Applicant", ButtonType.OK, "10.00");
		assertEquals("$23.00", value("Amount Due"));
		pressLater("four.o Credit");
		answer("four.o Credit Applicant", ButtonType.OK, null);
		assertEquals("$19.00", value("Amount Due"));

		// Vouchers: unknown, good, then the same one again.
		scanVoucher("vid999999");
		assertEquals("Invalid Voucher", closeDialogs());
		scanVoucher("vid" + voucher.getId());
		assertEquals("$14.00", value("Amount Due"));
		scanVoucher("vid" + voucher.getId());
		assertEquals("Invalid Voucher", closeDialogs());
		assertEquals("$14.00", value("Amount Due"));

		// Check 4.00, Credit/Debit 5.00 and the $1.00 cash button leave 14.00 - 10.00 = 4.00 due,
		// with 19.00 paid in all.
		pressLater("Check");
		answer("Check Applicant", ButtonType.OK, "4.00");
		pressLater("Credit/Debit");
		answer("Credit/Debit Applicant", ButtonType.OK, "5.00");
		press("$1.00");
		assertEquals("$4.00", value("Amount Due"));
		assertEquals("$19.00", value("Amount Paid"));
		// Cash with no amount typed pays the last 4.00, so cash totals 1.00 + 4.00 = 5.00.
		pressLater("Cash");
		answer("Cash Applicant", ButtonType.OK, null);
		assertEquals("$0.00", value("Amount Due"));
		send();
		assertNull(closeDialogs());

		Transaction transaction = ctx().db.select(Transaction.class).equals("user", tutor).first();
		assertEquals(26f, transaction.getPrice(), 0.001);
		assertEquals(23f, transaction.getPriceAfterRebate(), 0.001);
		// The five payment types add up to the 23.00 after the discount.
		assertEquals(Map.of(PaymentType.LANDAREL_CREDIT, 4f, PaymentType.VOUCHER, 5f, PaymentType.CHECK, 4f,
				PaymentType.CREDIT_DEBIT, 5f, PaymentType.CASH, 5f), payments(transaction));
		assertEquals(0f, ctx().db.utility.balance(tutor), 0.001);
		// The voucher is now tied to this transaction.
		assertEquals(transaction.getId(), ctx().db.select(Voucher.class).id(voucher.getId()).first().getTransaction().getId());
		for (Sale sale : ctx().db.utility.sales(transaction))
			if (sale.getProduct().getName().equals("Coke"))
				assertEquals(0f, sale.getPriceAfterRebate(), 0.001, "the whole discount is split over both Cokes");
	}

	@Test
	void anUnpaidOrEmptyTransactionIsNotSent() throws Exception {
		open("Cash Register");
		press("Checkout");
		// The register node itself is taken so sendTransaction can be called directly, past the
		// disabled Send button.
		CashRegister register = lookup(n -> n instanceof CashRegister).queryAs(CashRegister.class);
		assertTrue(button("Send").isDisabled());
		// With an empty cart sending gives null and stores nothing.
		assertNull(register.sendTransaction());

		press("Miscellaneous");
		pressStarting("Coke");
		press("Checkout");
		// Paying $1.00 of a $1.50 Coke leaves $0.50, and sending throws TransactionException.
		press("$1.00");
		assertEquals("$0.50", value("Amount Due"));
		assertTrue(button("Send").isDisabled());
		assertThrows(TransactionException.class, register::sendTransaction);
		assertTrue(ctx().db.select(Transaction.class).find().isEmpty());
		assertTrue(ctx().db.select(Sale.class).find().isEmpty());
	}

	@Test
	void reviewRefundsAndVoids() throws Exception {
		User admin = user("administrator@company.example");
		open("Cash Register");
		press("Miscellaneous");
		pressStarting("Coke");
		press("Tutoring Sessions");
		pressStarting("Test 1");
		press("Checkout");
		pickUser(admin);
		// The admin's credit pays the whole 23.00, taking the balance from 200 to 177.
		pressLater("four.o Credit");
		answer("four.o Credit Applicant", ButtonType.OK, null);
		send();
		assertEquals(177f, ctx().db.utility.balance(admin), 0.001);

		press("Review / Refund");
		TableView<Transaction> recent = table("User");
		// Any row will do: the admin's transaction is opened by double click.
		doubleClick(recent, t -> true);
		assertEquals("$23.00", value("Total"));
		assertEquals("$0.00", value("Amount Due"));

		// Voiding needs the receipt printer.
		pressLater("Void");
		assertEquals("Printer Error", closeDialogs());
		assertNotNull(ctx().printers.lookup("PDF"), "CUPS printer \"PDF\" (cups, cups-bsd, printer-driver-cups-pdf)");
		ctx().configuration.store("printer.receipt", "PDF");

		// Refund the Coke to four.o credit, once.
		TableView<Map.Entry<Sale, Integer>> sales = table("Name");
		// Refunding the Coke's 1.50 to credit raises the balance to 178.5; a second refund of the
		// same sale gives "Refund Error".
		doubleClick(sales, e -> e.getKey().getProduct().getType() == ProductType.FOOD_AND_DRINK);
		DialogPane refund = dialog("Apply " + "Coke" + " Refund\nPrice Paid for Sale $1.50.");
		interact(() -> from(refund.getContent()).lookup((Node n) -> n instanceof TextField && !n.isDisabled()).queryAs(TextField.class).setText("1.50"));
		interact(((Button) refund.lookupButton(ButtonType.APPLY))::fire);
		assertEquals(178.5f, ctx().db.utility.balance(admin), 0.001);
		assertEquals(1, ctx().db.select(Rebate.class).equals("type", RebateType.REFUND).find().size());
		doubleClick(sales, e -> e.getKey().getProduct().getType() == ProductType.FOOD_AND_DRINK);
		assertEquals("Refund Error", closeDialogs());

		// Voiding returns the rest, 178.5 + 21.5 = 200, marks the transaction and ticket inactive
		// and empties the sales table, while the transaction stays in the recent list.
		pressLater("Void");
		answer("Void Confirmation", ButtonType.OK, null);
		assertEquals("Transaction Voided", closeDialogs());
		Transaction transaction = ctx().db.select(Transaction.class).equals("user", admin).first();
		assertTrue(transaction.isInactive());
		assertTrue(ctx().db.select(PurchasedTicket.class).equals("user", admin).first().isInactive());
		assertEquals(200f, ctx().db.utility.balance(admin), 0.001);
		assertTrue(sales.getItems().isEmpty());
		assertFalse(recent.getItems().isEmpty());
	}

	private User user(String email) throws Exception {
		return ctx().db.select(User.class).equals("email", email).first();
	}

	private Map<PaymentType, Float> payments(Transaction transaction) throws Exception {
		// Amounts of the same type are added together, so two cash payments, e.g. 1.00 and 4.00,
		// give one entry of 5.00.
		Map<PaymentType, Float> sums = new java.util.HashMap<>();
		for (Payment payment : ctx().db.utility.payments(transaction))
			sums.merge(payment.getType(), payment.getAmount(), Float::sum);
		return sums;
	}

	/** Text of the value beside the label with this text in the shown totals. */
	private String value(String name) {
		// Waits for pending FX events so the totals show the last action.
		WaitForAsyncUtils.waitForFxEvents();
		Node label = lookup(n -> n instanceof Labeled && name.equals(((Labeled) n).getText()) && n.isVisible()).query();
		// The label must sit in a GridPane row; the first other Labeled child of the same parent
		// in that row holds the value, and null is returned when there is none.
		Integer row = GridPane.getRowIndex(label);
		for (Node n : label.getParent().getChildrenUnmodifiable())
			if (row.equals(GridPane.getRowIndex(n)) && n != label && n instanceof Labeled)
				return ((Labeled) n).getText();
		return null;
	}

	private ButtonBase button(String text) {
		// Exact text and visible only; queryAs fails when no button matches.
		return lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && n.isVisible()).queryAs(ButtonBase.class);
	}

	/** Fires the first visible button whose text starts with this text. */
	private void pressStarting(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null
				&& ((ButtonBase) n).getText().startsWith(text) && n.isVisible()).queryAs(ButtonBase.class);
		interact(button::fire);
	}

	/** Fires a button whose action waits on a dialog, without waiting for the dialog. */
	private void pressLater(String text) {
		ButtonBase button = button(text);
		// The fire is queued and the wait only drains events already queued, so this returns while
		// the action waits on its dialog.
		Platform.runLater(button::fire);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Sends the transaction and confirms it. */
	private void send() {
		pressLater("Send");
		answer("Transaction Confirmation", null, null);
	}

	/** Waits for the dialog with this header, types the text (if any) and presses the button (the default one if null). */
	private void answer(String header, ButtonType type, String text) {
		DialogPane pane = dialog(header);
		if (text != null)
			interact(() -> from(pane.getContent()).lookup((Node n) -> n instanceof TextField).queryAs(TextField.class).setText(text));
		// With no button type given, the dialog's default button is pressed.
		Button button = type != null ? (Button) pane.lookupButton(type)
				: (Button) pane.getButtonTypes().stream().map(pane::lookupButton).filter(b -> ((Button) b).isDefaultButton()).findFirst().get();
		fireAndWait(pane, button);
	}

	/** Presses the dialog's button, then waits until the dialog has closed and what its caller does next has run. */
	private void fireAndWait(DialogPane pane, Button button) {
		// The window is taken before the fire so the wait can see it close.
		Window window = pane.getScene().getWindow();
		Platform.runLater(button::fire);
		waitUntil(() -> !window.isShowing());
		// After the window closes, this lets the code that was waiting on the dialog finish before
		// the caller goes on.
		WaitForAsyncUtils.waitForFxEvents();
	}

	private void discount(String product, String amount) {
		TableView<Map.Entry<com.landarel.db.transaction.Product, Integer>> cart = table("Name");
		// The cart row whose product has this name is selected before "Discount" is pressed.
		interact(() -> cart.getSelectionModel().select(cart.getItems().stream().filter(e -> product.equals(e.getKey().getName())).findFirst().get()));
		pressLater("Discount");
		answer("Discount Applicant", ButtonType.OK, amount);
	}

	private void scanVoucher(String code) {
		pressLater("Voucher");
		DialogPane pane = dialog("Voucher Applicant");
		// The voucher code goes into the dialog's password field, the way a scan would.
		interact(() -> from(pane.getContent()).lookup((Node n) -> n instanceof PasswordField).queryAs(PasswordField.class).setText(code));
		fireAndWait(pane, (Button) pane.lookupButton(ButtonType.OK));
	}

	@SuppressWarnings("unchecked")
	private <T> TableView<T> table(String firstColumn) {
		// Tables are told apart by their first column header among the visible ones.
		return lookup(n -> n instanceof TableView && n.isVisible()
				&& firstColumn.equals(((TableView<?>) n).getColumns().get(0).getText())).queryAs(TableView.class);
	}

	private <T> void doubleClick(TableView<T> table, Predicate<T> row) {
		interact(() -> {
			// The first row matching the predicate is selected first, so the double-click handler
			// acts on it.
			table.getSelectionModel().select(table.getItems().stream().filter(row).findFirst().get());
			// A primary-button click event with a click count of 2, fired straight at the table.
			Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null));
		});
	}

	/** Opens the user dialog from the checkout's "Guest" button and scans the user's id. */
	private void pickUser(User user) {
		interact(button("Guest")::fire);
		Stage[] dialog = new Stage[1];
		// Polls the open windows until the Stage titled "Transaction User Utility" appears, as the
		// button's action opens it.
		waitUntil(() -> {
			for (Window window : Window.getWindows().toArray(new Window[0]))
				if (window instanceof Stage && "Transaction User Utility".equals(((Stage) window).getTitle()))
					dialog[0] = (Stage) window;
			return dialog[0] != null;
		});
		PasswordField scan = from(dialog[0].getScene().getRoot()).lookup(".password-field").queryAs(PasswordField.class);
		interact(() -> {
			// The user is scanned by "uid" plus the id and confirmed with Enter.
			scan.setText("uid" + user.getId());
			Event.fireEvent(scan, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
	}
}
