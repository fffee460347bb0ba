/*
 * Builds a split pane with two views, "Cash Register" and "Reports", each created by a Callable
 * that is passed to the HorizontalSplitMapPane base through setMapping. In the register view the
 * user picks a terminal that still has unfinalized transactions. The view then loads those
 * transactions and the terminal's unfinalized errand purchases into shared DoubleAdder totals and
 * lists, and shows sales, payment and expense totals next to a tree of products and attendance.
 * Counted bills, coins and an entered card amount are checked against the recorded cash and
 * credit/debit totals to produce a live remainder. Finalizing writes a Batch, marks and saves the
 * loaded records, prints a RegisterReport when a printer is set, and removes the terminal from the
 * picker.
 */
package com.landarel.ui;

import com.landarel.awt.print.RegisterReport;
import com.landarel.db.account.Admission;
import com.landarel.db.edu.Course;
import com.landarel.db.location.Terminal;
import com.landarel.db.reports.Batch;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.io.HibernateSession;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.IntField;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.DoubleAdder;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import org.hibernate.criterion.Projections;

/**
 * Map pane whose two entries are the register view and the report view; all register state is held
 * in locals captured by lambdas inside the constructor, not in fields.
 */
public class Reports2 extends HorizontalSplitMapPane {

	/**
	 * Both views are registered in a LinkedHashMap, so "Cash Register" stays ahead of "Reports";
	 * neither Callable runs until the base class invokes it.
	 */
	public Reports2(final AppContext ctx) {
		// Map
		final Map<String, Callable<Node>> mapping = new LinkedHashMap<>();
		final DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
		
		// Everything in this lambda runs each time the Callable is called, so each call builds a
		// fresh register view with its own totals, lists and controls.
		mapping.put("Cash Register", () -> {
			// Running totals shared by the terminal listener, the remainder updater and the
			// finalize handler; DoubleAdder serves as a mutable number that a lambda can capture
			// through a final reference. sum is gross price, sumRebate is price after rebate, and
			// discountSum is their difference; every adder is reset when the terminal selection
			// changes.
			final DoubleAdder  sum = new DoubleAdder(),  discountSum = new DoubleAdder(),  sumRebate = new DoubleAdder(), cashSum = new DoubleAdder();
			final DoubleAdder  creditDebitSum = new DoubleAdder(), landarelCreditSum = new DoubleAdder(), voucherSum = new DoubleAdder(), paypalSum = new DoubleAdder();
			final DoubleAdder  foodDrinkSum = new DoubleAdder(), officeSuppliesSum = new DoubleAdder(), miscellaneousSum = new DoubleAdder();
			// Exactly these loaded records are marked finalized when the register is closed, so
			// both lists must be refilled on every selection change to stay in step with the
			// totals.
			final List<Transaction> transactions = new ArrayList<>();
			final List<ErrandPurchase> errands = new ArrayList<>();
			
			final GridPane pane = Layouts.createSingleColumnGrid(5, 95), body = Layouts.createSingleRowGrid(50, 50);
			pane.setPadding(new Insets(10, 10, 10, 10));
			
			// Sales Register
			final Button finalize = new Button("Finalize");
			// Disabled until the updater's condition first holds; the updater runs after every
			// terminal change and every edit to a count field.
			finalize.setDisable(true);
			final VBox  fields = new VBox(10);
			// Each summary row is a two-column caption/value grid indented 25 on the left; only
			// the value labels change later, when the terminal listener writes the loaded totals
			// into them.
			final GridPane salesPane = Layouts.createSingleRowGrid(2);
			salesPane.setPadding(new Insets(0, 0, 0, 25));
			salesPane.add(new Label("Total Sales"), 0, 0);
			final Label salesField = new Label("$0.00");
			salesPane.add(salesField, 1, 0);
			final GridPane salesRebatePane = Layouts.createSingleRowGrid(2);
			salesRebatePane.setPadding(new Insets(0, 0, 0, 25));
			salesRebatePane.add(new Label("Net Sales"), 0, 0);
			final Label netSalesField = new Label("$0.00");
			salesRebatePane.add(netSalesField, 1, 0);
			final GridPane discountPane = Layouts.createSingleRowGrid(2);
			discountPane.setPadding(new Insets(0, 0, 0, 25));
			discountPane.add(new Label("Total Discounts"), 0, 0);
			final Label discountField = new Label("$0.00");
			discountPane.add(discountField, 1, 0);
			final GridPane cashPane = Layouts.createSingleRowGrid(2);
			cashPane.setPadding(new Insets(0, 0, 0, 25));
			cashPane.add(new Label("Cash"), 0, 0);
			final Label cashField = new Label("$0.00");
			cashPane.add(cashField, 1, 0);
			final GridPane creditPane = Layouts.createSingleRowGrid(2);
			creditPane.setPadding(new Insets(0, 0, 0, 25));
			creditPane.add(new Label("Credit/Debit"), 0, 0);
			final Label creditField = new Label("$0.00");
			creditPane.add(creditField, 1, 0);
			final GridPane landarelPane = Layouts.createSingleRowGrid(2);
			landarelPane.setPadding(new Insets(0, 0, 0, 25));
			landarelPane.add(new Label("four.o Credit"), 0, 0);
			final Label landarelField = new Label("$0.00");
			landarelPane.add(landarelField, 1, 0);
			final GridPane voucherPane = Layouts.createSingleRowGrid(2);
			voucherPane.setPadding(new Insets(0, 0, 0, 25));
			voucherPane.add(new Label("Voucher"), 0, 0);
			final Label voucherField = new Label("$0.00");
			voucherPane.add(voucherField, 1, 0);
			final GridPane foodPane = Layouts.createSingleRowGrid(2);
			foodPane.setPadding(new Insets(0, 0, 0, 25));
			foodPane.add(new Label("Food"), 0, 0);
			final Label foodField = new Label("$0.00");
			foodPane.add(foodField, 1, 0);
			final GridPane officePane = Layouts.createSingleRowGrid(2);
			officePane.setPadding(new Insets(0, 0, 0, 25));
			officePane.add(new Label("Office Supplies"), 0, 0);
			final Label officeField = new Label("$0.00");
			officePane.add(officeField, 1, 0);
			final GridPane miscPane = Layouts.createSingleRowGrid(2);
			miscPane.setPadding(new Insets(0, 0, 0, 25));
			miscPane.add(new Label("Miscellaneous"), 0, 0);
			final Label miscField = new Label("$0.00");
			miscPane.add(miscField, 1, 0);
			
			// Cash Register
			GridPane moneyPane = Layouts.createUniformGrid(2, 6);
			
			// Hundreds
			GridPane hundredsPane = Layouts.createSingleRowGrid(2);
			hundredsPane.add(new Label("$100"), 0, 0);
			// Every denomination field starts empty, with "0" shown only as prompt text; the
			// updater and the finalize handler both read getValue(), multiplied by the face value.
			IntField hundreds = new IntField();
			hundreds.setPromptText("0");
			hundreds.setMaxWidth(60d);
			hundredsPane.add(hundreds, 1, 0);
			
			// Fifties
			GridPane fiftiesPane = Layouts.createSingleRowGrid(2);
			fiftiesPane.add(new Label("$50"), 0, 0);
			IntField fifties = new IntField();
			fifties.setPromptText("0");
			fifties.setMaxWidth(60d);
			fiftiesPane.add(fifties, 1, 0);
			
			// Twenties
			GridPane twentiesPane = Layouts.createSingleRowGrid(2);
			twentiesPane.add(new Label("$20"), 0, 0);
			IntField twenties = new IntField();
			twenties.setPromptText("0");
			twenties.setMaxWidth(60d);
			twentiesPane.add(twenties, 1, 0);
			
			// Tens
			GridPane tensPane = Layouts.createSingleRowGrid(2);
			tensPane.add(new Label("$10"), 0, 0);
			IntField tens = new IntField();
			tens.setPromptText("0");
			tens.setMaxWidth(60d);
			tensPane.add(tens, 1, 0);
			
			// Fives
			GridPane fivesPane = Layouts.createSingleRowGrid(2);
			fivesPane.add(new Label("$5"), 0, 0);
			IntField fives = new IntField();
			fives.setPromptText("0");
			fives.setMaxWidth(60d);
			fivesPane.add(fives, 1, 0);
			
			// Ones
			GridPane onesPane = Layouts.createSingleRowGrid(2);
			onesPane.add(new Label("$1"), 0, 0);
			IntField ones = new IntField();
			ones.setPromptText("0");
			ones.setMaxWidth(60d);
			onesPane.add(ones, 1, 0);
			
			// Quarters
			GridPane quartersPane = Layouts.createSingleRowGrid(2);
			quartersPane.add(new Label("25¢"), 0, 0);
			IntField quarters = new IntField();
			quarters.setPromptText("0");
			quarters.setMaxWidth(60d);
			quartersPane.add(quarters, 1, 0);
			
			// Dimes
			GridPane dimesPane = Layouts.createSingleRowGrid(2);
			dimesPane.add(new Label("10¢"), 0, 0);
			IntField dimes = new IntField();
			dimes.setPromptText("0");
			dimes.setMaxWidth(60d);
			dimesPane.add(dimes, 1, 0);
			
			// Nickels
			GridPane nickelsPane = Layouts.createSingleRowGrid(2);
			nickelsPane.add(new Label("5¢"), 0, 0);
			IntField nickels = new IntField();
			nickels.setPromptText("0");
			nickels.setMaxWidth(60d);
			nickelsPane.add(nickels, 1, 0);
			
			// Pennies
			GridPane penniesPane = Layouts.createSingleRowGrid(2);
			penniesPane.add(new Label("1¢"), 0, 0);
			IntField pennies = new IntField();
			pennies.setPromptText("0");
			pennies.setMaxWidth(60d);
			penniesPane.add(pennies, 1, 0);
			
			// Credit Card Pane
			GridPane cardPane = Layouts.createSingleRowGrid(2);
			cardPane.add(new Label("Credit"), 0, 0);
			// Card total typed by the user as a decimal; it is compared against the credit/debit
			// payment total, not against the cash total.
			DecimalTextField card = new DecimalTextField();
			card.setPromptText("0.00");
			card.setMaxWidth(60d);
			cardPane.add(card, 1, 0);
			
			// Finish Register
			moneyPane.setPadding(new Insets(0, 0, 0, 25));
			moneyPane.setHgap(10);
			moneyPane.setVgap(10);
			// Bills fill column 0 from $100 down to $1, and coins, the card field and the
			// remainder fill column 1, giving the two-by-six layout.
			moneyPane.add(hundredsPane, 0, 0);
			moneyPane.add(fiftiesPane, 0, 1);
			moneyPane.add(twentiesPane, 0, 2);
			moneyPane.add(tensPane, 0, 3);
			moneyPane.add(fivesPane, 0, 4);
			moneyPane.add(onesPane, 0, 5);
			moneyPane.add(quartersPane, 1, 0);
			moneyPane.add(dimesPane, 1, 1);
			moneyPane.add(nickelsPane, 1, 2);
			moneyPane.add(penniesPane, 1, 3);
			moneyPane.add(cardPane, 1, 4);
			
			GridPane remainderPane = Layouts.createSingleRowGrid(2);
			remainderPane.add(new Label("Remainder"), 0, 0);
			// Rewritten only by the updater: recorded cash and card totals minus the counted
			// amounts.
			Label remainderField = new Label("$0.00");
			remainderPane.add(remainderField, 1, 0);
			moneyPane.add(remainderPane, 1, 5);
			
			// Section captions are plain labels placed between the row grids, so the column reads
			// as Sales, Payments, Expenses, Register.
			fields.getChildren().addAll(new Label("Sales"),       salesPane, 
										discountPane,             salesRebatePane,
										new Label("Payments"),    cashPane, 
										creditPane, 
										landarelPane,
										voucherPane, 
										new Label("Expenses"),    foodPane, 
										officePane, 
										miscPane, 
										new Label("Register"),    moneyPane);
			
			// Item lists
			TreeView <String>view = new TreeView<>();
			// The root stays hidden, so "Products" and "Attendance" appear as the top-level nodes.
			view.setShowRoot(false);
			ScrollPane scrollPane = new ScrollPane();
			scrollPane.setPannable(true);
			scrollPane.setContent(view);
			scrollPane.setFitToWidth(true);
			
			// Method to update remainderField and the finalize button state
			final Runnable updater = () -> {
				// Subtracts counted cash from the cash payment total and the entered card amount
				// from the credit/debit total, then shows their sum. Example: cash payments 120.00
				// with one $100 and one $20 counted gives 0; card payments 30.00 with 25.00
				// entered gives 5.00; the label shows $5.00, and with 35.00 entered it would show
				// -$5.00.
				double sales = cashSum.sum();
				final double temp = sales;
				sales -= hundreds.getValue() * 100;
				sales -= fifties.getValue() * 50;
				sales -= twenties.getValue() * 20;
				sales -= tens.getValue() * 10;
				sales -= fives.getValue() * 5;
				sales -= ones.getValue();
				sales -= quarters.getValue() * .25;
				sales -= dimes.getValue() * .10;
				sales -= nickels.getValue() * .05;
				sales -= pennies.getValue() * .01;
				
				// Because temp is the value before any subtraction, this is true as soon as the
				// counted cash is non-zero.
				final boolean cashAdded = temp != sales;
				
				double cardSales = creditDebitSum.sum();
				cardSales -= card.getValue();
				
				// Enabled when cash has been counted, a card amount is entered, the after-rebate
				// total equals the credit total, or any PayPal payment exists. With every total at
				// zero, as after the selection is cleared, the third test holds and the button is
				// enabled.
				finalize.setDisable(!(cashAdded || card.getValue() != 0 || sumRebate.sum() - landarelCreditSum.sum() == 0 || paypalSum.sum() != 0));
				
				final double remainder = sales + cardSales;
				// Negative values put the minus sign before the dollar sign, e.g. -5 becomes
				// "-$5.00" rather than "$-5.00".
				remainderField.setText(remainder < 0 ? String.format("-$%.2f", Math.abs(remainder)) : String.format("$%.2f", remainder));
			};
			
			// Only list terminals that have unfinalized transactions
			List<Terminal> t = ctx.db.select(Terminal.class).find();
			// One session runs a row-count query per terminal for transactions with
			// finalized=false, and terminals with a zero count are removed through the iterator so
			// the list can be edited mid-loop. This filtering happens only once, when the view is
			// built.
			try (HibernateSession session = ctx.db.session()) {
				for (Iterator<Terminal> it = t.iterator(); it.hasNext(); ) {
					final Terminal term = it.next();
					final Long count = session.select(Transaction.class, Projections.rowCount(), Long.class).equals("finalized", false).equals("terminal", term).first();
					if (count == 0)
						it.remove();
				}
			}
			// Terminals are shown in ascending id order through a sorted view of the filtered
			// list.
			ComboBox<Terminal> terminals = new ComboBox<Terminal>(FXCollections.observableArrayList(t).sorted((o1,o2) -> Integer.compare(o1.getId(), o2.getId())));
			// Runs on every selection change, including a change to null. It zeroes all totals and
			// lists, clears the count fields, reloads data for the new terminal n, and then
			// rewrites every label and the tree. Clearing a field that held text changes its text
			// property, so its listener reruns the updater against the already-zeroed totals.
			terminals.valueProperty().addListener((observable,o,n) -> {
				sum.reset();
				discountSum.reset();
				sumRebate.reset();
				cashSum.reset();
				creditDebitSum.reset();
				landarelCreditSum.reset();
				voucherSum.reset();
				paypalSum.reset();
				foodDrinkSum.reset();
				officeSuppliesSum.reset();
				miscellaneousSum.reset();
				transactions.clear();
				errands.clear();
				
				// Reset the money fields
				hundreds.setText(null);
				fifties.setText(null);
				twenties.setText(null);
				tens.setText(null);
				fives.setText(null);
				ones.setText(null);
				quarters.setText(null);
				dimes.setText(null);
				nickels.setText(null);
				pennies.setText(null);
				card.setText(null);
				
				// A new root is built on every change and replaces the old one at the end, so
				// nodes from the previous terminal never carry over.
				final TreeItem<String> root = new TreeItem<>();
				
				final TreeItem<String> products = new TreeItem<>("Products");
				final TreeItem<String> attendance = new TreeItem<>("Attendance");
				if (n != null) {
					// Sales are grouped by product type. Admissions are grouped by course in a
					// TreeMap ordered by the course's table string, so two courses with the same
					// table string would share one key.
					final Map<ProductType,List<Sale>> salesMap = new HashMap<>();
					final Map<Course,List<Admission>> admissionMap = new TreeMap<>((o1,o2)-> {
						return o1.toTableString().compareTo(o2.toTableString());
					});
					try (HibernateSession session = ctx.db.session()) {
						// Transactions are taken in ascending id order. Each one adds its full
						// price to sum and its after-rebate price to sumRebate, and the difference
						// goes to discountSum.
						session.select(Transaction.class)
							   .equals("finalized", false)
							   .equals("terminal", n)
							   .find()
							   .sortBy((o1,o2)->Integer.compare(o1.getId(),o2.getId()))
							   .each(x -> {
								  transactions.add(x);
								  
								  // Example: a price of 10.00 with an after-rebate price of 8.00
								  // adds 10 to sum, 8 to sumRebate and 2 to discountSum.
								  final float r = x.getPriceAfterRebate();
								  final float p = x.getPrice();
								  sum.add(p);
								  sumRebate.add(r);
								  discountSum.add(p - r);
								  
								  // Process payments
								  for (Payment py : session.utility().payments(x)) {
									  switch (py.getType()) {
									  case CASH: 
										  cashSum.add(py.getAmount());
										  break;
									  case CREDIT_DEBIT: 
										  creditDebitSum.add(py.getAmount());
										  break;
									  case LANDAREL_CREDIT:
										  landarelCreditSum.add(py.getAmount());
										  break;
									  case VOUCHER: 
										  voucherSum.add(py.getAmount());
										  break;
									  case PAYPAL: 
										  paypalSum.add(py.getAmount());
										  break;
									  default: 
										  break;
									  }
								  }
								  
								  // Process sales map
								  for (Sale s : session.utility().sales(x)) {
									  final ProductType type = s.getProduct().getType();
									  final Admission a = session.utility().admission(s);
									  if (a != null) {
										  // The ticket lookup is expected to return a non-null
										  // ticket for any session-ticket sale that has an
										  // admission, since its session is read without a check.
										  if (type == ProductType.SESSION_TICKET) {
											  final PurchasedTicket t1 = session.utility().ticket(s);
											  final Course course = t1.getSession().getCourse();
											  if (admissionMap.containsKey(course)) {
												  admissionMap.get(course).add(a);
											  }
											  else {
												  final List<Admission> admissions = new ArrayList<>();
												  admissions.add(a);
												  admissionMap.put(course, admissions);
											  }
										  }
										  else if (type == ProductType.SEASON_PASS) {
											  final PurchasedPass t1 = session.utility().pass(s);
											  final Course course = t1.getPass().getCourse();
											  if (admissionMap.containsKey(course)) {
												  admissionMap.get(course).add(a);
											  }
											  else {
												  final List<Admission> admissions = new ArrayList<>();
												  admissions.add(a);
												  admissionMap.put(course, admissions);
											  }
										  }
									  }
									  
									  // Adds the sale to its type's list, creating the list the
									  // first time that type is seen.
									  if (salesMap.containsKey(type))
										  salesMap.get(type).add(s);
									  else {
										  List<Sale> sales = new ArrayList<>();
										  sales.add(s);
										  salesMap.put(type, sales);
									  }
								  }
							  });
						
						// Populate tree view
						final TreeItem<String> courseItem = new TreeItem<>("Courses");
						// Courses are collected in first-seen order, with a contains check to
						// avoid duplicates, and are sorted by table string before their nodes are
						// built.
						final List<Course> courses = new ArrayList<>();
						
						// Per-course count and price maps for tickets and passes; courseSum is the
						// combined ticket and pass price, using each sale's own price.
						final Map<Course,Float> courseSum = new HashMap<>();
						final Map<Course,Integer> courseTicketCount = new HashMap<>();
						final Map<Course,Float> courseTicketPrice = new HashMap<>();
						final Map<Course,Integer> coursePassCount = new HashMap<>();
						final Map<Course,Float> coursePassPrice = new HashMap<>();
						// salesMap is a HashMap, so types are visited in no fixed order; the
						// products node's children are sorted by label later, which makes the
						// displayed order stable.
						for (Map.Entry<ProductType, List<Sale>> entry : salesMap.entrySet()) {
							switch (entry.getKey()) {
							// Every session-ticket sale is counted here, whether or not it has an
							// admission, so these counts can differ from the attendance counts.
							case SESSION_TICKET:
								for (Sale s : entry.getValue()) {
									final PurchasedTicket t1 = session.utility().ticket(s);
									final Course course = t1.getSession().getCourse();
									if (!courses.contains(course))
										courses.add(course);
									// Handle ticket count
									if (courseTicketCount.containsKey(course))
										courseTicketCount.put(course, courseTicketCount.get(course) + 1);
									else
										courseTicketCount.put(course, 1);
									// Handle ticket price
									if (courseTicketPrice.containsKey(course))
										courseTicketPrice.put(course, courseTicketPrice.get(course) + s.getPrice());
									else
										courseTicketPrice.put(course, s.getPrice());
									
									if (courseSum.containsKey(course))
										courseSum.put(course, courseSum.get(course) + s.getPrice());
									else 
										courseSum.put(course, s.getPrice());
								}
								
								break;
							case SEASON_PASS:
								for (Sale s : entry.getValue()) {
									final PurchasedPass t1 = session.utility().pass(s);
									final Course course = t1.getPass().getCourse();
									if (!courses.contains(course))
										courses.add(course);
									// Handle pass count
									if (coursePassCount.containsKey(course))
										coursePassCount.put(course, coursePassCount.get(course) + 1);
									else
										coursePassCount.put(course, 1);
									// Handle pass price
									if (coursePassPrice.containsKey(course))
										coursePassPrice.put(course, coursePassPrice.get(course) + s.getPrice());
									else
										coursePassPrice.put(course, s.getPrice());
									
									if (courseSum.containsKey(course))
										courseSum.put(course, courseSum.get(course) + s.getPrice());
									else 
										courseSum.put(course,  s.getPrice());
								}
								break;
							default:
					      		// Any other product type becomes one node whose children are that
					      		// type's products. Products are ordered by table string and show
					      		// only their summed price; the per-product count is not displayed.
					      		final TreeItem<String> item = new TreeItem<>(entry.getKey().toTableString());
					      		final Map<Product,Integer> productCount = new TreeMap<>((o1,o2)->o1.toTableString().compareTo(o2.toTableString()));
				      			final Map<Product,Float> productPrice = new HashMap<>();
					      		for (Sale s : entry.getValue()) {
					      			final Product product = s.getProduct();
					      			if (productCount.containsKey(product))
					      				productCount.put(product, productCount.get(product) + 1);
					      			else
					      				productCount.put(product, 1);
					      			if (productPrice.containsKey(product))
					      				productPrice.put(product, productPrice.get(product) + s.getPrice());
					      			else
					      				productPrice.put(product, s.getPrice());
					      		}
					      		// Example: two sales of one product at 2.50 each give a child
					      		// labelled "<sales name> : $5.00".
					      		for (Map.Entry<Product, Integer> e : productCount.entrySet()) 
					      			item.getChildren().add(new TreeItem<String>(String.format("%s : $%.2f", e.getKey().getSalesName(), productPrice.get(e.getKey()))));
					      		
					      		products.getChildren().add(item);
								
							}
						}
						
						// Add nested tree values
						Collections.sort(courses, (o1, o2)->o1.toTableString().compareTo(o2.toTableString()));
						// Each course node shows the course name and total; it gets a "Session
						// Ticket" child and/or a "Season Pass" child, each holding a "Total" leaf.
						for (Course course : courses) {
							final TreeItem<String> item = new TreeItem<String>(String.format("%s : $%.2f", course.getName(), courseSum.get(course)));
							Integer ticketCount = courseTicketCount.get(course);
							Float ticketPrice = courseTicketPrice.get(course);
							Integer passCount = coursePassCount.get(course);
							Float passPrice = coursePassPrice.get(course);
							
							// The count is null when the course had only passes, and the pass
							// count is null when it had only tickets, so both are null-checked
							// before use.
							if (ticketCount != null && ticketCount > 0) {
								TreeItem<String> tickets = new TreeItem<String>("Session Ticket: " + ticketCount);
								tickets.getChildren().add(new TreeItem<String>(String.format("Total: $%.2f", ticketPrice)));
								item.getChildren().add(tickets);
							}
							
							if (passCount != null && passCount > 0) {
								TreeItem<String> passes = new TreeItem<String>("Season Pass: " + passCount);
								passes.getChildren().add(new TreeItem<String>(String.format("Total: $%.2f", passPrice)));
								item.getChildren().add(passes);
							}
							
							if (!item.getChildren().isEmpty())
								courseItem.getChildren().add(item);
						}
						if (!courseItem.getChildren().isEmpty())
							products.getChildren().add(courseItem);
						
					
						// Add attendance
						for (Map.Entry<Course, List<Admission>> entry : admissionMap.entrySet()) {
							// Normal admissions are split by the product type of their sale into
							// ticket and pass counts; every other admission type is counted under
							// its own type.
							final TreeItem<String> item = new TreeItem<>(entry.getKey().toTableString());
							int ticketCount = 0;
							int passCount = 0;
							Map<AdmissionType,Integer> admissionTypeCount = new HashMap<>();
							for (Admission admission : entry.getValue()) {
								AdmissionType type = admission.getType();
								if (type == AdmissionType.NORMAL) {
									Sale sale = admission.getSale();
									if (sale.getProduct().getType() == ProductType.SESSION_TICKET)
										ticketCount++;
									else if (sale.getProduct().getType() == ProductType.SEASON_PASS)
										passCount++;
								}
								else {
									if (admissionTypeCount.containsKey(type))
										admissionTypeCount.put(type, admissionTypeCount.get(type) + 1);
									else
										admissionTypeCount.put(type, 1);
								}
							}
							// Add child nodes
							if (ticketCount > 0)
								item.getChildren().add(new TreeItem<String>("Session Ticket : " + ticketCount));	
							if (passCount > 0)
								item.getChildren().add(new TreeItem<String>("Season Pass : " + passCount));
							for (Map.Entry<AdmissionType, Integer> e : admissionTypeCount.entrySet())
								item.getChildren().add(new TreeItem<String>(e.getKey().toTableString() + " : " + (e.getValue() == null ? 0 : e.getValue())));
							
							// Sort children
							item.getChildren().setAll(item.getChildren().sorted((o1,o2)->o1.getValue().compareTo(o2.getValue())));
							
							// The children are sorted by label text before the course node is
							// attached, so their order does not depend on HashMap iteration.
							attendance.getChildren().add(item);
						}
						
						// Errand purchases
						session.select(ErrandPurchase.class).equals("finalized", false).find().filter(x -> n.equals(x.getSession().getTerminal())).each(item -> { 
							// All unfinalized errand purchases are loaded and then filtered in
							// memory to those whose session's terminal equals n. Types outside the
							// three cases are kept in the list but added to no total.
							errands.add(item);
							switch (item.getType()) {
							case FOOD_AND_DRINK:
								foodDrinkSum.add(item.getAmount());
								break;
							case OFFICE_SUPPLIES:
								officeSuppliesSum.add(item.getAmount());
								break;
							case MISCELLANEOUS:
								miscellaneousSum.add(item.getAmount());
								break;
							}
						});
					}
				}
				// The discount is always shown with a leading minus because discountSum is the
				// amount taken off the gross sales.
				salesField.setText(String.format("$%.2f", sum.sum()));
				discountField.setText(String.format("-$%.2f", discountSum.sum()));
				netSalesField.setText(String.format("$%.2f", sumRebate.sum()));
				cashField.setText(String.format("$%.2f", cashSum.sum()));
				creditField.setText(String.format("$%.2f", creditDebitSum.sum()));
				landarelField.setText(String.format("$%.2f", landarelCreditSum.sum()));
				voucherField.setText(String.format("$%.2f", voucherSum.sum()));
				foodField.setText(String.format("$%.2f", foodDrinkSum.sum()));
				officeField.setText(String.format("$%.2f", officeSuppliesSum.sum()));
				miscField.setText(String.format("$%.2f", miscellaneousSum.sum()));
				root.setExpanded(true);
				// Top-level product nodes are sorted by label; empty sections are left out of the
				// root.
				products.getChildren().setAll(products.getChildren().sorted((o1,o2) -> o1.getValue().compareTo(o2.getValue())));
				if (!products.getChildren().isEmpty())
					root.getChildren().add(products);
				if (!attendance.getChildren().isEmpty())
					root.getChildren().add(attendance);
				
				view.setRoot(root);
				// The totals are final at this point, so the remainder and the button state
				// reflect the newly selected terminal.
				updater.run(); // Invoke updater to adjust the remainder field
			});
			// The closed combo box shows the terminal's table string, and an empty cell shows no
			// text.
			terminals.setButtonCell(new ListCell<Terminal>() {
				@Override
				protected void updateItem(Terminal item, boolean empty) {
					super.updateItem(item, empty);
					if (empty)
						setText(null);
					else
						setText(item.toTableString());
				}
				
			});
			// Dropdown rows use the same text rule as the button cell, so the list and the closed
			// box look alike.
			terminals.setCellFactory(new Callback<ListView<Terminal>,ListCell<Terminal>>() {
				@Override
				public ListCell<Terminal> call(ListView<Terminal> param) {
					return new ListCell<Terminal>() {
						@Override
						protected void updateItem(Terminal item, boolean empty) {
							super.updateItem(item, empty);
							if (empty)
								setText(null);
							else
								setText(item.toTableString());
						}
					};
				}
				
			});
			
			// Nothing is written unless the dialog returns OK; cancelling or closing the dialog
			// leaves the register open.
			finalize.setOnAction(event -> {
				Optional<ButtonType> type = Dialogs.<ButtonType>dialog("Finalization Confirmation", "Finalization Confirmation", "Are you sure you wish to finalize and close this register?", ButtonType.OK, ButtonType.CANCEL).showAndWait();
				if (type.isPresent()) {
					if (type.get() == ButtonType.OK) {
						// Counted cash in dollars. Example: three twenties and four quarters give
						// 60 + 1.00 = 61.00.
						final float c = (float) (hundreds.getValue() * 100 + fifties.getValue() * 50 + twenties.getValue() * 20 + tens.getValue() * 10 + fives.getValue() * 5 + ones.getValue() + quarters.getValue() * .25 + dimes.getValue() * .10 + nickels.getValue() * .05 + pennies.getValue() * .01);
						// Finalize and generate batch
						// Compute date values
						Date startDate = null, endDate = null;
						// Start and end are the earliest and latest transaction dates; with no
						// loaded transactions both stay null.
						for (Transaction transaction : transactions) {
							if (startDate == null || transaction.getDate().before(startDate))
								startDate = transaction.getDate();
							if (endDate == null || transaction.getDate().after(endDate))
								endDate = transaction.getDate();
						}
						
						// The card argument is entered minus recorded and the cash argument is
						// counted minus recorded. Example: 120.00 cash recorded and 118.50 counted
						// pass -1.50.
						final Batch b  =  new Batch(terminals.getValue(), startDate, endDate, (float)(card.getValue() - creditDebitSum.sum()), (float)(c - cashSum.sum()), 0f);
						for (Transaction transaction : transactions) {
							transaction.setFinalized(true);
							transaction.setBatch(b);
						}
						
						for (ErrandPurchase ep : errands)
							ep.setFinalized(true);
						
						// Save
						ctx.db.saveOrUpdate(b);
						// The batch is saved on the line above, before the transactions that
						// reference it through setBatch; the finalized errands are saved next.
						ctx.db.saveOrUpdate(transactions);
						ctx.db.saveOrUpdate(errands);
						
						// Print register
						if (ctx.documentPrinter() != null) {
							// Printing happens only when a document printer is set. The printable
							// area starts one inch from the top left and is 6.5 by 9 inches.
							final HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
							attr.add(new MediaPrintableArea(1, 1, 6.5f, 9f, MediaPrintableArea.INCH));
							// The last numeric argument is recorded minus counted for cash and
							// card together, the same value the remainder label shows, which has
							// the opposite sign of the differences stored in the batch.
							ctx.documentPrinter().print(new RegisterReport(b, (float)sum.sum(), (float)discountSum.sum(), (float)sumRebate.sum(), 
									(float)cashSum.sum(), (float)creditDebitSum.sum(), (float)landarelCreditSum.sum(), (float)voucherSum.sum(), (float)foodDrinkSum.sum(), 
									(float)officeSuppliesSum.sum(), (float)miscellaneousSum.sum(), hundreds.getValue(), fifties.getValue(), twenties.getValue(), 
									tens.getValue(), fives.getValue(), ones.getValue(), quarters.getValue(), dimes.getValue(), nickels.getValue(), pennies.getValue(), card.getValue(), (float)(cashSum.sum() - c + creditDebitSum.sum() - card.getValue()), view.getRoot()), attr);
						}
						
						// Reset terminals pane
						List<Terminal> items = new ArrayList<>(terminals.getItems());
						// Removing the finalized terminal and selecting the first remaining one
						// fires the selection listener, which loads the next terminal; when none
						// remain, the selection becomes empty and everything is cleared.
						items.remove(terminals.getValue());
						terminals.setItems(FXCollections.observableArrayList(items));
						terminals.getSelectionModel().selectFirst();
					}
				}
			});
			
			// Each keystroke in any count field or the card field reruns the updater, so the
			// remainder and the button state track the input live.
			hundreds.textProperty().addListener(x -> updater.run());
			fifties.textProperty().addListener(x -> updater.run());
			twenties.textProperty().addListener(x -> updater.run());
			tens.textProperty().addListener(x -> updater.run());
			fives.textProperty().addListener(x -> updater.run());
			ones.textProperty().addListener(x -> updater.run());
			quarters.textProperty().addListener(x -> updater.run());
			dimes.textProperty().addListener(x -> updater.run());
			nickels.textProperty().addListener(x -> updater.run());
			pennies.textProperty().addListener(x -> updater.run());
			card.textProperty().addListener(x -> updater.run());
			
			// Header row with the terminal picker and the finalize button, centred above the body.
			final HBox box = new HBox(10);
			box.setAlignment(Pos.CENTER);
			Layouts.centerGridComponent(box);
			box.getChildren().addAll(new Label("Register"), terminals, finalize);
			// The summary fields take the left half of the body and the tree view takes the right
			// half.
			body.add(fields, 0, 0);
			body.add(view, 1, 0);
			pane.add(box, 0, 0);
			pane.add(body, 0, 1);
			return pane;
		});
		
		// Each call builds a new Reports view from the same context.
		mapping.put("Reports", () -> {
			return new Reports(ctx);
		});
		
		// Hands the name-to-view map to the base pane, which decides when each Callable is run.
		setMapping(mapping);
	}
}
