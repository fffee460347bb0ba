/*
 * Exercises the Users screen through its controls and checks the results in the database through
 * ctx().db. It covers finding and scanning users, creating and editing them with a course
 * enrolment, and password and creator validation. It also covers a printed card whose barcode
 * matches the scan text, camera and printer errors, and purchases with a season pass void. Users
 * are loaded by e-mail with user, and a user's scan text is built as uid plus the id zero-padded
 * to ten digits. Buttons that open waiting dialogs are fired through Platform.runLater so the test
 * thread can then find the dialog; closeAlert dismisses alerts and returns their headers for
 * assertions.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.landarel.awt.print.UserCard;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.Enrollment;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.Rebate;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The Users module: search, scan, create, edit, enrol, password, card and photo. */
class UsersTest extends LoggedInTest {

	@Test
	void findCreateEditAndEnrolFromTheDashboard() throws Exception {
		open("Users");
		User joe = user("joe@mail.example");
		search("Sixpack");
		// Searching a surname must leave exactly this user in the navigation list, compared by id.
		assertEquals(List.of(joe.getId()), searchList().getItems().stream().map(User::getId).toList());
		// Pressing Enter in the search field opens the matching user, whose name then shows in the
		// title.
		enter(searchField());
		assertEquals("Joe Sixpack", title());

		create("Jane", "Roe", "jane@mail.example", "9795550123");
		assertEquals("Jane Roe", title());
		User jane = user("jane@mail.example");
		assertEquals("9795550123", jane.getPhoneNumber());
		assertEquals("Student", jane.getType().getName());
		search("Roe");
		assertEquals(List.of(jane.getId()), searchList().getItems().stream().map(User::getId).toList());

		// Example: id 42 becomes "uid0000000042", and scanning it switches the open user.
		scan(String.format("uid%010d", joe.getId()));
		assertEquals("Joe Sixpack", title());
		scan(String.format("uid%010d", jane.getId()));
		assertEquals("Jane Roe", title());

		press("Edit Info");
		TextField phone = lookup(n -> n instanceof com.landarel.ui.control.text.PhoneNumberTextField).queryAs(TextField.class);
		interact(() -> phone.setText("9795550199"));
		// Add Course puts one course on the edit form; Save Info must persist it as one Enrollment
		// and leave no dialog open.
		press("Add Course");
		press("Save Info");
		assertNull(closeDialogs());
		assertEquals("9795550199", user("jane@mail.example").getPhoneNumber());
		assertEquals(1, ctx().db.select(Enrollment.class).equals("user", jane).find().size());

		// a second student in the same course
		scan(String.format("uid%010d", joe.getId()));
		// Enrolling a second user in the same course must still save exactly one enrolment for
		// that user.
		press("Edit Info");
		press("Add Course");
		press("Save Info");
		assertEquals(1, ctx().db.select(Enrollment.class).equals("user", joe).find().size());
	}

	@Test
	void passwordAndNewUserInputMustBeValid() throws Exception {
		open("Users");
		scan(String.format("uid%010d", user("joe@mail.example").getId()));
		press("Change Password");
		DialogPane pane = dialog("Password Change");
		// An empty repeat field is refused first, then two different values; the stored password
		// must stay unchanged until a matching pair is applied.
		assertEquals("Please fill out all fields.", applyPassword(pane, "secret1", ""));
		assertEquals("Passwords do not match.", applyPassword(pane, "secret1", "secret2"));
		assertEquals("", user("joe@mail.example").getPassword());
		assertEquals("", applyPassword(pane, "secret1", "secret1"));
		// A closed dialog has either lost its scene or has a window that stopped showing; either
		// counts.
		assertTrue(pane.getScene() == null || !pane.getScene().getWindow().isShowing());
		assertEquals("secret1", user("joe@mail.example").getPassword());

		// the creator refuses an untouched phone, a used e-mail and a short phone number and saves nothing
		long users = ctx().db.select(User.class).find().size();
		// Fired later because the creator dialog waits for an answer and would block the call.
		Platform.runLater(lookup(n -> n instanceof Button && "+".equals(((Button) n).getText())).queryAs(Button.class)::fire);
		DialogPane creator = dialog("User Creator");
		// Only three fields are filled, so the phone keeps its untouched value and Apply must
		// report a missing phone.
		fill(creator, "Jim", "Again", "jim@mail.example");
		interact(((Button) creator.lookupButton(ButtonType.APPLY))::fire);
		assertEquals("Please enter a phone number.", dialog("Input Error").getContentText());
		closeAlert();
		// A used e-mail with a six-digit phone is refused, and the creator stays open behind the
		// Input Error alert.
		fill(creator, "Joe", "Again", "joe@mail.example", "979555");
		interact(((Button) creator.lookupButton(ButtonType.APPLY))::fire);
		assertTrue(creator.getScene().getWindow().isShowing());
		assertEquals("Input Error", closeAlert());
		interact(((Button) creator.lookupButton(ButtonType.CANCEL))::fire);
		assertEquals(users, ctx().db.select(User.class).find().size());

		// a scan must name a user: "u" prefix and a known id
		scan("tid0000000001");
		assertEquals("Scan Error", closeAlert());
		// A well-formed scan of an id that no user has is refused the same way as the wrong
		// prefix.
		scan("uid0000009999");
		assertEquals("Scan Error", closeAlert());
	}

	@Test
	void cardCarriesTheScanIdAndPrintsWithoutCameraTrouble() throws Exception {
		User joe = user("joe@mail.example");
		// A blank 160 by 120 photo is stored and linked to the user before the card is drawn.
		BufferedImage photo = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		ImageData data = new ImageData(photo);
		assertTrue(ctx().db.saveOrUpdate(data));
		joe.setImageId(data.getId());
		assertTrue(ctx().db.saveOrUpdate(joe));

		// the card as a 300 dpi printer draws it; its barcode reads back as what the scan field takes
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		// The paper is 2.125 by 3.37 inches at 72 points per inch, and the whole page is
		// imageable.
		paper.setSize(2.125 * 72, 3.37 * 72);
		paper.setImageableArea(0, 0, 2.125 * 72, 3.37 * 72);
		format.setPaper(paper);
		// Same card at 300 dpi: (int) 637.5 = 637 by (int) 1011.0 = 1011 pixels.
		BufferedImage card = new BufferedImage((int) (2.125 * 300), (int) (3.37 * 300), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = card.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, card.getWidth(), card.getHeight());
		// Scaling by 300/72 makes each page point cover about 4.17 pixels, as a 300 dpi printer
		// would.
		g.scale(300 / 72.0, 300 / 72.0);
		assertEquals(java.awt.print.Printable.PAGE_EXISTS, new UserCard(ctx(), joe).print(g, format, 0));
		// Only Code 128 is tried, with the harder search on, and the decoded text must equal the
		// scan text.
		String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(card))),
				Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.CODE_128), DecodeHintType.TRY_HARDER, true)).getText();
		assertEquals(String.format("uid%010d", joe.getId()), code);

		open("Users");
		scan(code);
		assertEquals("Joe Sixpack", title());

		// no camera here: unmapped, then mapped to a device that is not there
		press("Take Photo");
		// With no camera configured the press gives Camera Error; once a device name is stored
		// that is not attached, it gives Webcam Error instead.
		assertEquals("Camera Error", closeAlert());
		ctx().configuration.store("camera", "USB Camera");
		press("Take Photo");
		assertEquals("Webcam Error", closeAlert());
		assertTrue(lookup(n -> n instanceof Button && "Take Photo".equals(((Button) n).getText())).tryQuery().isPresent());

		press("Print Card");
		// With no card printer configured, printing fails; the rest runs only when a print service
		// named PDF exists and is skipped otherwise.
		assertEquals("Printer Error", closeAlert());
		Assumptions.assumeTrue(PrintServiceLookup.lookupPrintServices(null, null).length > 0
				&& java.util.Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).anyMatch(s -> "PDF".equals(s.getName())),
				"needs the CUPS printer \"PDF\"");
		ctx().configuration.store("printer.card", "PDF");
		press("Print Card");
		assertNull(closeDialogs());
		// A successful print records one CardIssue and one CardPrint and makes the user no longer
		// applicable for another card.
		assertEquals(1, ctx().db.select(CardIssue.class).equals("user", joe).find().size());
		assertEquals(1, ctx().db.select(CardPrint.class).equals("user", joe).find().size());
		assertFalse(ctx().db.utility.applicableForCard(joe));

		// With the printer set, printing for this other user must fail with Printing Error.
		scan(String.format("uid%010d", user("annmarie@mail.example").getId()));
		press("Print Card");
		assertEquals("Printing Error", closeAlert());
	}

	@Test
	void purchasesShowAndAVoidRefundsAsCredit() throws Exception {
		User joe = user("joe@mail.example");
		TutoringSession session = ctx().db.select(TutoringSession.class).find().get(0);
		// A 100.00 season pass for the first tutoring session's course, so the pass and the ticket
		// share a course.
		Product product = new Product("Pass", ProductType.SEASON_PASS, 100f, -1);
		SeasonPass pass = new SeasonPass(ctx().db.current(), session.getCourse(), product);
		// the same course in a past semester must not count in this pass's refund
		Semester old = new Semester("Old", new Date(0), new Date(86_400_000L), 1f, 100, 100);
		SemesterCourse oldCourse = new SemesterCourse(session.getCourse(), session.getSemesterCourse().getProfessor(), old, null, true, 40);
		assertTrue(ctx().db.saveOrUpdate(product, pass, old, oldCourse));
		MockTransaction sale = new MockTransaction();
		sale.setUser(joe);
		sale.addSeasonPass(pass, product, 1);
		sale.addSessionTicket(session, session.getProduct(), 1);
		// The 121.50 payment covers the 100.00 pass plus the 21.50 ticket.
		sale.addPayment(new Payment(null, new Date(), PaymentType.CASH, 121.5f));
		assertNotNull(sale.create(ctx()));
		session.setStartDate(new Date(System.currentTimeMillis() - 86_400_000L)); // one session held: 21.50 less refund
		assertTrue(ctx().db.saveOrUpdate(session));

		open("Users");
		scan(String.format("uid%010d", joe.getId()));
		assertEquals("$0.00", balance());
		assertTrue(shows("Tickets", session.getCourse().getName() + " " + session.getHeading() + " - "));
		doubleClick("Tickets");
		// The ticket's dialog must list no uses and 21.50 as both price and amount paid.
		assertTrue(labels("Purchased Ticket Information").containsAll(List.of("Uses: 0", "Price: 21.50", "Amount Paid: 21.50")));
		closeDialogs();

		assertTrue(shows("Season Passes", session.getCourse().getName()));
		doubleClick("Season Passes");
		assertTrue(labels("Season Pass Information").containsAll(List.of("Uses: 0", "Price: 100.00", "Amount Paid: 100.00")));
		press("Void");
		DialogPane voidPane = dialog("Season Pass Void");
		assertEquals(1, ((ComboBox<?>) voidPane.lookup(".combo-box")).getItems().size(), "only this semester's professors");
		// The refund is the fourth text field of the void dialog: 100.00 paid less 21.50 for the
		// one session already held gives 78.50.
		TextField refund = (TextField) voidPane.lookupAll(".text-field").stream().toList().get(3);
		assertEquals("78.50", refund.getText());
		// 100.01 is more than the 100.00 paid, so OK must raise a Refund Error, which is
		// dismissed.
		interact(() -> refund.setText("100.01"));
		interact(((Button) voidPane.lookupButton(ButtonType.OK))::fire);
		interact(((Button) dialog("Refund Error").lookupButton(ButtonType.OK))::fire);
		// Restoring 78.50 and ticking the check box lets the void go through.
		interact(() -> {
			refund.setText("78.50");
			((CheckBox) voidPane.lookup(".check-box")).setSelected(true);
			((Button) voidPane.lookupButton(ButtonType.OK)).fire();
		});
		assertEquals("Season Pass Voided", closeDialogs());
		PurchasedPass bought = ctx().db.select(PurchasedPass.class).equals("user", joe).first();
		assertTrue(bought.isInactive());
		// The void becomes a Rebate on the sale, so 100.00 - 78.50 leaves 21.50 as the price after
		// rebate, and the 78.50 shows in the balance as credit.
		assertEquals(21.5f, bought.getSale().getPriceAfterRebate(), 0.001);
		assertEquals(78.5f, ctx().db.select(Rebate.class).equals("sale", bought.getSale()).first().getAmount(), 0.001);
		assertEquals("$78.50", balance());
		// A voided pass cannot be opened again, so the double click must raise a Selection Error.
		doubleClick("Season Passes");
		interact(((Button) dialog("Selection Error").lookupButton(ButtonType.OK))::fire);

		// credit added by hand shows in the balance
		Platform.runLater(lookup(n -> n instanceof Button && "four.o Credit".equals(((Button) n).getText())).queryAs(Button.class)::fire);
		DialogPane credit = dialog("four.o Credit Applicant");
		interact(() -> ((TextField) credit.lookup(".text-field")).setText("5.00"));
		interact(((Button) credit.lookupButton(ButtonType.OK))::fire);
		// The 78.50 refund plus the 5.00 entered gives 83.50, checked on screen and through the
		// database utility.
		assertEquals("$83.50", balance());
		assertEquals(83.5f, ctx().db.utility.balance(joe), 0.001);
	}

	private User user(String email) throws Exception {
		return ctx().db.select(User.class).equals("email", email).first();
	}

	private String balance() {
		Label label = lookup(n -> n instanceof Label && "Account Balance:".equals(((Label) n).getText())).queryAs(Label.class);
		// The balance value is the node right after the Account Balance label within the same
		// parent.
		return ((Label) label.getParent().getChildrenUnmodifiable().get(label.getParent().getChildrenUnmodifiable().indexOf(label) + 1)).getText();
	}

	/** The list under the title label of one of the user's boxes. */
	private ListView<?> list(String title) {
		Label label = lookup(n -> n instanceof Label && title.equals(((Label) n).getText())).queryAs(Label.class);
		// Takes the first ListView among the title label's siblings; get throws if that box has
		// none.
		return (ListView<?>) label.getParent().getChildrenUnmodifiable().stream().filter(n -> n instanceof ListView).findFirst().get();
	}

	private boolean shows(String title, String start) {
		// An empty cell's text may be null, and String.valueOf turns it into "null" so startsWith
		// never receives null.
		return list(title).lookupAll(".list-cell").stream().anyMatch(c -> String.valueOf(((ListCell<?>) c).getText()).startsWith(start));
	}

	private void doubleClick(String title) {
		ListView<?> list = list(title);
		// Row 0 is selected first because the handler acts on the selection.
		interact(() -> list.getSelectionModel().select(0));
		// A synthetic primary click with count 2 is posted later, because the dialog it opens
		// waits and would block interact.
		Platform.runLater(() -> Event.fireEvent(list, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	/** The texts of the labels in the dialog with this header. */
	private List<String> labels(String header) {
		return dialog(header).lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList();
	}

	private String title() {
		return lookup("#user-title").queryAs(Label.class).getText();
	}

	private TextField searchField() {
		return lookup(n -> n instanceof TextField && "Search User".equals(((TextField) n).getPromptText())).queryAs(TextField.class);
	}

	@SuppressWarnings("unchecked")
	private ListView<User> searchList() {
		return lookup("#user-nav .list-view").queryAs(ListView.class);
	}

	private void search(String text) {
		TextField field = searchField();
		interact(() -> {
			// Clearing first makes each call change the text even when a search is repeated, since
			// setting an equal value fires no change.
			field.setText("");
			field.setText(text);
		});
	}

	private void enter(Node node) {
		interact(() -> Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
	}

	/** Fills the "+" dialog and applies it. */
	private void create(String first, String last, String email, String phone) {
		Platform.runLater(lookup(n -> n instanceof Button && "+".equals(((Button) n).getText())).queryAs(Button.class)::fire);
		DialogPane pane = dialog("User Creator");
		fill(pane, first, last, email, phone);
		interact(((Button) pane.lookupButton(ButtonType.APPLY))::fire);
		// Waits until the creator has closed after accepting the input.
		waitUntil(() -> pane.getScene() == null || !pane.getScene().getWindow().isShowing());
	}

	private void fill(DialogPane pane, String... values) {
		interact(() -> {
			// Fields are filled by position in lookup order, so values must follow the dialog's
			// field order and may be fewer than the fields.
			List<TextField> fields = pane.lookupAll(".text-field").stream().map(n -> (TextField) n).toList();
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
		});
	}

	/** Types both passwords, presses Apply and returns the error line. */
	private String applyPassword(DialogPane pane, String password, String repeat) {
		List<PasswordField> fields = pane.lookupAll(".password-field").stream().map(n -> (PasswordField) n).toList();
		interact(() -> {
			fields.get(0).setText(password);
			fields.get(1).setText(repeat);
			((Button) pane.lookupButton(ButtonType.APPLY)).fire();
		});
		// The error message is the label in grid row 2, or null if that row has no label.
		return ((javafx.scene.layout.GridPane) pane.getContent()).getChildren().stream()
				.filter(n -> n instanceof Label && Integer.valueOf(2).equals(javafx.scene.layout.GridPane.getRowIndex(n)))
				.map(n -> ((Label) n).getText()).findFirst().orElse(null);
	}

	/** Waits for an alert, closes it and returns its header. */
	private String closeAlert() {
		// The User Creator stays open behind its own errors, so it is excluded while waiting for
		// the alert.
		waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null
				&& w.getScene().getRoot() instanceof DialogPane && !"User Creator".equals(((DialogPane) w.getScene().getRoot()).getHeaderText())));
		// A copy of the window list is walked because firing a button closes a window and changes
		// the live list.
		for (Window w : Window.getWindows().toArray(new Window[0])) {
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
				DialogPane pane = (DialogPane) w.getScene().getRoot();
				if (!"User Creator".equals(pane.getHeaderText())) {
					// The first button type dismisses the alert, and its header goes back to the
					// caller to check.
					interact(((Button) pane.lookupButton(pane.getButtonTypes().get(0)))::fire);
					return pane.getHeaderText();
				}
			}
		}
		return null;
	}
}
