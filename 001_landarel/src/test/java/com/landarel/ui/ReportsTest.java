/*
 * Builds sales through MockTransaction and checks the totals in two ways: on the Reports screen,
 * and in the CSV files ReportWriter writes to its reports folder. Batches are made either by
 * counting the drawer and pressing Finalize, or by saving a Batch directly and marking the
 * transaction finalized. assertWrites walks a LinkedHashMap of report types to requests and
 * matches each file against the expected string at the same position, so put order and array order
 * must agree. All tests work on the training database that setup logged into.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.reports.Batch;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;
import com.landarel.report.ReportWriter;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.IntField;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.PaymentType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import com.landarel.db.account.Admission;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.util.db.ErrandType;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.transaction.Sale;
import com.landarel.report.Report;
import com.landarel.report.ReportType;
import com.landarel.report.impl.*;
import com.landarel.report.request.*;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.ProductType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ReportsTest extends LoggedInTest {

	/** Sells through the register's own MockTransaction: two Cokes (1.00 off) and a session ticket, paid by the given payments. */
	private Transaction sell(User user, Payment... payments) throws Exception {
		AppContext ctx = ctx();
		MockTransaction mock = new MockTransaction();
		mock.setUser(user);
		// Looked up by name, so the training data must hold a Coke; first() takes one match.
		Product coke = ctx.db.select(Product.class).equals("name", "Coke").first();
		mock.addProduct(coke, 2);
		// A single 1.00 rebate on the Coke line, shown later as -$1.00 in discounts.
		mock.addRebate(coke, 1f);
		// The first session found supplies the ticket. With the two Cokes it makes the $24.50
		// gross asserted in the register tests.
		TutoringSession session = ctx.db.select(TutoringSession.class).find().get(0);
		mock.addSessionTicket(session, session.getProduct(), 1);
		for (Payment p : payments)
			mock.addPayment(p);
		return mock.create(ctx);
	}

	private static Payment pay(PaymentType type, float amount) {
		// The amount is in dollars as a float, e.g. 23.5f for $23.50; the first argument is left
		// null.
		return new Payment(null, new Date(), type, amount);
	}

	/** Writes each request's report through ReportWriter; each file holds its expected text, in order. */
	private static void assertWrites(Map<ReportType, ReportRequest> requests, String... expected) throws Exception {
		// i moves in step with the map's iteration, so the n-th entry put is checked against
		// expected[n].
		int i = 0;
		for (Map.Entry<ReportType, ReportRequest> e : requests.entrySet()) {
			ReportWriter writer = new ReportWriter(e.getKey());
			Report report = writer.request(e.getValue());
			writer.write(report);
			// The file is named from the report's meta name plus its format's extension, in
			// ReportWriter.REPORTS; write must run first or readString fails.
			String text = Files.readString(ReportWriter.REPORTS.file(report.meta().name() + "." + report.meta().format().extension()).toPath());
			// Only a fragment has to appear; on failure the message prints the type and the whole
			// file.
			assertTrue(text.contains(expected[i++]), e.getKey().toTableString() + ":\n" + text);
		}
	}

	/** The value label beside the label with this text. */
	private String value(String name) {
		// Takes the first label with exactly this text, then returns the text of its first other
		// sibling; that sibling is cast to Label.
		Label label = lookup(n -> n instanceof Label && name.equals(((Label) n).getText())).queryAs(Label.class);
		return label.getParent().getChildrenUnmodifiable().stream().filter(n -> n != label)
				.map(n -> ((Label) n).getText()).findFirst().orElse(null);
	}

	/** Fires a button later, for buttons that open a dialog and wait on it. */
	private void pressLater(Node button) {
		// runLater, because the handler shows a dialog and waits on it; interact would not return
		// until the dialog closed.
		Platform.runLater(((Button) button)::fire);
		// Any open window with a DialogPane root ends the wait, not only a new one.
		waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane));
	}

	@SuppressWarnings("unchecked")
	private <T> ComboBox<T> combo() {
		// Returns the first visible ComboBox; the unchecked cast lets each caller choose the item
		// type.
		return lookup(n -> n instanceof ComboBox && n.isVisible()).queryAs(ComboBox.class);
	}

	@Test
	void finalizeTheRegisterThenQueueThreeReports() throws Exception {
		// Cash of 23.50 pays exactly the net: 24.50 gross less the 1.00 rebate.
		Transaction t = sell(null, pay(PaymentType.CASH, 23.5f));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Backdated a day and saved, so an unbatched sale from an earlier day is waiting.
		t.setDate(yesterday.getTime());
		ctx().db.saveOrUpdate(t);

		// The dashboard keeps the Cash Register closed while yesterday's transactions wait for their batch
		press("Cash Register");
		assertEquals("Access Denied", closeDialogs());

		open("Reports");
		ComboBox<Object> terminals = combo();
		// Choosing the first terminal fills the totals labels read below.
		interact(() -> terminals.getSelectionModel().selectFirst());
		assertEquals("$24.50", value("Total Sales"));
		assertEquals("-$1.00", value("Total Discounts"));
		assertEquals("$23.50", value("Net Sales"));
		assertEquals("$23.50", value("Cash"));
		// IntFields in lookup order; the notes below give which denomination each index counts.
		List<TextField> fields = new ArrayList<>(lookup(n -> n instanceof IntField).queryAllAs(TextField.class));
		interact(() -> {
			fields.get(2).setText("1"); // $20
			fields.get(5).setText("3"); // $1
			fields.get(6).setText("2"); // quarters
		});
		// Counted: 1 × 20 + 3 × 1 + 2 × 0.25 = 23.50, equal to the cash, so nothing remains.
		assertEquals("$0.00", value("Remainder"));
		// Finalize shows a confirmation that blocks, so it goes through pressLater; closeDialogs
		// then presses its default button and returns its header.
		pressLater(lookup(n -> n instanceof Button && "Finalize".equals(((Button) n).getText())).query());
		assertEquals("Finalization Confirmation", closeDialogs());

		// An exact count leaves a zero cash discrepancy, and the backdated transaction is
		// finalized and tied to the new batch.
		Batch batch = ctx().db.select(Batch.class).first();
		assertNotNull(batch);
		assertEquals(0f, batch.getCashDiscrepancy(), 0.001);
		Transaction saved = ctx().db.select(Transaction.class).id(t.getId()).first();
		assertTrue(saved.isFinalized());
		assertEquals(batch.getId(), saved.getBatch().getId());

		press("Home");
		// With the batch closed, the Cash Register now opens where it was denied before.
		open("Cash Register");

		// Report queue: the Database Export and three more report types queued together, each writes its files
		press("Home");
		open("Reports");
		Reports2 reports2 = lookup(n -> n instanceof Reports2).queryAs(Reports2.class);
		interact(() -> reports2.select("Reports"));
		// Earlier files are deleted so find() only sees what this queue writes.
		for (File f : ReportWriter.REPORTS.files())
			f.delete();
		for (String type : new String[] { "Database Export", "Batch Sales", "Payment Totals", "Table Export" }) {
			ComboBox<Object> types = combo();
			// The type is matched by its table string and only set if present.
			interact(() -> types.getItems().stream().filter(x -> type.equals(((com.landarel.report.ReportType) x).toTableString()))
					.findFirst().ifPresent(types::setValue));
			// "+" queues the chosen type and opens its dialog, which closeDialogs accepts.
			pressLater(lookup(n -> n instanceof Button && "+".equals(((Button) n).getText())).query());
			if (type.equals("Table Export")) {
				// The Table Export dialog's box is the ComboBox in a scene other than the
				// module's; it is set to Batch before accepting.
				ComboBox<Object> tables = lookup(n -> n instanceof ComboBox && n.getScene() != types.getScene()).queryAs(ComboBox.class);
				interact(() -> tables.setValue(Batch.class));
			}
			closeDialogs();
		}
		// The queue is done once no ProgressBar is left.
		waitUntil(() -> lookup(n -> n instanceof ProgressBar).tryQuery().isEmpty());
		// The Database Export writes one "<table>-export" CSV for each of the database's table
		// identifiers.
		for (Class<?> table : ctx().db.getTableIdentifiers())
			assertTrue(find(table.getSimpleName().toLowerCase() + "-export") != null, table.getSimpleName());
		for (String name : new String[] { "batch-sales", "payment-totals", "batch-export" }) {
			// Each file must exist and be non-empty; "batch-export" comes from the Table Export of
			// Batch.
			waitUntil(() -> find(name) != null && find(name).length() > 0);
		}
		String totals = Files.readString(find("payment-totals").toPath());
		// Payment totals include the 23.50 cash sale made at the start.
		assertTrue(totals.contains("23.50"), totals);
		assertTrue(Files.readString(find("batch-export").toPath()).contains("cashDiscrepancy"));
	}

	@Test
	void aVoucherPaymentKeepsItsCourseInTheBatchAndARebateCountsOnce() throws Exception {
		AppContext ctx = ctx();
		TutoringSession session = ctx.db.select(TutoringSession.class).find().get(0);
		// A 5.00 voucher for the session, saved before the mock uses it.
		Voucher voucher = new Voucher(new Date(), null, ctx.user(), session, 5f, null, null);
		ctx.db.saveOrUpdate(voucher);
		MockTransaction mock = new MockTransaction();
		mock.addSessionTicket(session, session.getProduct(), 2);
		mock.addRebate(session.getProduct(), 1f);
		mock.addVoucher(voucher);
		mock.addPayment(pay(PaymentType.CASH, 37f));
		Transaction t = mock.create(ctx);
		// Batch spans the transaction's own date with zero figures, so batch reports see the sale
		// without the register screen.
		Batch batch = new Batch(ctx.terminal(), t.getDate(), t.getDate(), 0f, 0f, 0f);
		t.setBatch(batch);
		t.setFinalized(true);
		ctx.db.saveOrUpdate(batch, t);
		// Two tickets with one 1.00 rebate, paid 5.00 by a voucher for a session of the same course and 37.00 in cash
		Map<ReportType, ReportRequest> requests = new LinkedHashMap<>();
		requests.put(new BatchSalesReportType(ctx.db), new BatchReportRequest(batch));
		requests.put(new CourseTotalsReportType(ctx.db), new ReportRequest(new Date()));
		requests.put(new CoursePerformanceReportType(ctx.db), new ReportRequest(new Date()));
		requests.put(new DailySalesReportType(ctx.db), new ReportRequest(new Date()));
		// One string per put, in order: batch sales, course totals, course performance, daily
		// sales. The single 1.00 rebate shows once, not doubled for the two tickets.
		String[] expected = { "Calc 251, $42.00", "Calc 251, $43.00, $1.00, $37.00, 1, $5.00, 1, $5.00, \nDoctor, $43.00, $1.00, $37.00", "Ticket, 2   : $42.00 (-$1.00)",
				"Total Sales, $37.00, $37.00, $37.00" };
		assertWrites(requests, expected);
	}

	@Test
	void everyReportTypeWritesTheRowsOfTheData() throws Exception {
		AppContext ctx = ctx();
		User joe = ctx.db.select(User.class).equals("email", "joe@mail.example").first();
		User arf = ctx.db.select(User.class).equals("email", "arf@company.example").first();
		// Split payment: 20.00 cash plus 3.50 card make the 23.50 net.
		Transaction t = sell(joe, pay(PaymentType.CASH, 20f), pay(PaymentType.CREDIT_DEBIT, 3.5f));
		// The ticket sale from that transaction backs an Admission to the session.
		Sale ticketSale = ctx.db.select(Sale.class).equals("transaction", t).find().stream()
				.filter(x -> x.getProduct().getType() == ProductType.SESSION_TICKET).findFirst().get();
		TutoringSession session = ctx.db.select(TutoringSession.class).find().get(0);
		ctx.db.saveOrUpdate(new Admission(new Date(), session, ticketSale, AdmissionType.NORMAL));
		// Batched directly, as in the voucher test.
		Batch batch = new Batch(ctx.terminal(), t.getDate(), t.getDate(), 0f, 0f, 0f);
		t.setBatch(batch);
		t.setFinalized(true);
		ctx.db.saveOrUpdate(batch, t);
		Semester semester = ctx.db.select(Semester.class).first();
		Course course = session.getCourse();
		Room room = ctx.db.select(Room.class).equals("name", "Upstairs").first();
		Date now = new Date();
		// weekAhead = now + 7 × 86,400,000 ms, the end of every ranged request.
		Date weekAhead = new Date(now.getTime() + TimeUnit.DAYS.toMillis(7));

		Map<ReportType, ReportRequest> requests = new LinkedHashMap<>();
		requests.put(new AdmissionPercentageReportType(ctx.db), new ReportRequest(now));
		requests.put(new BatchSalesReportType(ctx.db), new BatchReportRequest(batch));
		requests.put(new CourseEmailReportType(ctx.db), new SemesterCourseReportRequest(semester, course));
		requests.put(new CoursePerformanceReportType(ctx.db), new ReportRequest(now));
		requests.put(new CoursePurchasesReportType(ctx.db), new CourseReportRequest(course, now, weekAhead));
		requests.put(new CourseTotalsReportType(ctx.db), new ReportRequest(now));
		requests.put(new DailySalesReportType(ctx.db), new ReportRequest(now));
		requests.put(new DatabaseReportType(ctx.db), new TableReportRequest<>(Sale.class));
		requests.put(new LandarelCreditReportType(ctx.db), new ReportRequest(now));
		requests.put(new PaymentSummaryReportType(ctx.db), new ReportRequest(now));
		requests.put(new PaymentTotalsReportType(ctx.db), new ReportRequest(now));
		requests.put(new RoomScheduleReportType(ctx.db), new RoomReportRequest(room, now, weekAhead));
		requests.put(new SeasonPassReportType(ctx.db), new UserReportRequest(arf, now));
		requests.put(new SessionTotalsReportType(ctx.db), new ReportRequest(now));
		requests.put(new StoreScheduleReportType(ctx.db), new ReportRequest(now, weekAhead));
		requests.put(new TableReportType(ctx.db), new TableReportRequest<>(Transaction.class));
		requests.put(new TutorScheduleReportType(ctx.db), new UserReportRequest(arf, now, weekAhead));
		requests.put(new UserPurchasesReportType(ctx.db), new ReportRequest(now));
		// Each type's file holds a row of the data made above
		String[] expected = { "Calc 251, 1, 1, 0, 0, 0, 1, 1, 100.00%", "Total, $23.50", "First Name, Last Name, E-mail",
				"Calc 251, Ticket, 1   : $21.50", "Calc 251, Joe Sixpack, 0, 0.00, 0, , , 1, 4", "Calc 251, $21.50, $0.00, $21.50",
				"Cash Sales, $20.00", "1, false, 1.5, 0.5, 1, 1, 5", "Admin, Account, administrator@company.example, $200.00",
				"Training Account, $23.50, $24.50, $1.00, $0.00, $0.00, $0.00, $20.00, $3.50", "$20.00, $0.00, $3.50, $0.00, $0.00, $0.00, $23.50",
				"Upstairs Schedule", "Season Pass Report, Arf Tutor", "Arf Tutor, Calc 251, Test 1, Part 1 of 4", "Example Avenue - Upstairs",
				"true, 1, false, 24.5, 23.5", "Arf Tutor Schedule", "Joe Sixpack, " };
		// Eighteen requests and eighteen strings. The eleventh, payment totals, reads 20.00 cash,
		// 3.50 card and 23.50 total.
		assertWrites(requests, expected);
	}

	@Test
	void closureSumsAndDiscrepancies() throws Exception {
		AppContext ctx = ctx();
		// A sale with no user, split 20.00 cash and 3.50 card.
		sell(null, pay(PaymentType.CASH, 20f), pay(PaymentType.CREDIT_DEBIT, 3.5f));
		// An errand of 10.00 with a 4.25 food purchase, saved unfinalized, appears as Food and is
		// finalized with the batch.
		ErrandSession errand = new ErrandSession(ctx.user(), ctx.terminal(), "Lunch", new Date(), 10f);
		ErrandPurchase food = new ErrandPurchase(errand, ctx.user(), ErrandType.FOOD_AND_DRINK, 4.25f);
		ctx.db.saveOrUpdate(errand, food);
		ctx.configuration.store("printer.document", "PDF");

		open("Reports");
		ComboBox<Object> terminals = combo();
		interact(() -> terminals.getSelectionModel().selectFirst());
		assertEquals("$24.50 -$1.00 $23.50 $20.00 $3.50 $4.25", String.join(" ", value("Total Sales"), value("Total Discounts"),
				value("Net Sales"), value("Cash"), value("Credit/Debit"), value("Food")));
		Button finalize = lookup(n -> n instanceof Button && "Finalize".equals(((Button) n).getText())).queryAs(Button.class);
		// Nothing counted yet, so Finalize starts disabled.
		assertTrue(finalize.isDisabled());
		List<TextField> fields = new ArrayList<>(lookup(n -> n instanceof IntField || n instanceof DecimalTextField).queryAllAs(TextField.class));
		interact(() -> fields.get(3).setText("1")); // one $10 against $20 cash
		// Remainder is the 23.50 net less what is counted: 23.50 − 10.00 = 13.50; any count
		// enables Finalize.
		assertEquals("$13.50", value("Remainder"));
		assertFalse(finalize.isDisabled());
		interact(() -> {
			fields.get(3).setText("2");
			fields.get(7).setText("1"); // a dime
			fields.get(10).setText("4.50"); // card total, $1.00 over
		});
		// Counted 2 × 10 + 0.10 = 20.10 cash and 4.50 card, 24.60 in all: 23.50 − 24.60 = −1.10.
		assertEquals("-$1.10", value("Remainder"));
		pressLater(finalize);
		closeDialogs();

		Batch batch = ctx.db.select(Batch.class).first();
		// Discrepancy is counted less expected per tender: cash 20.10 − 20.00 = 0.10, card 4.50 −
		// 3.50 = 1.00.
		assertEquals(0.10f, batch.getCashDiscrepancy(), 0.001);
		assertEquals(1.00f, batch.getCreditDiscrepancy(), 0.001);
		assertTrue(ctx.db.select(ErrandPurchase.class).id(food.getId()).first().isFinalized());
		// Once finalized nothing waits for a batch, so the terminal list empties.
		assertTrue(terminals.getItems().isEmpty());
	}

	/**
	 * Returns the first CSV, in the order files() lists them, whose name starts with the prefix;
	 * null if none.
	 */
	private static File find(String prefix) {
		for (File f : ReportWriter.REPORTS.files())
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".csv"))
				return f;
		return null;
	}
}
