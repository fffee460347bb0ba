/*
 * Builds a register-closing report that totals a terminal's unfinalized transactions and errand
 * purchases, lets the user count the drawer, and finalizes those records after printing. A combo
 * box of the store's terminals drives everything. Its change listener resets the shared
 * DoubleAdder totals and record lists, reloads records from ctx.db, rebuilds the product and
 * attendance tree, and runs the updater lambda. The updater compares recorded cash and card
 * payments with the counted denominations and card amount, shows a remainder and enables the
 * Finalize button. Finalize prints a RegisterReport from those same shared totals, marks the
 * loaded records finalized, saves them and reloads the terminal.
 */
package com.landarel.ui;

import com.landarel.awt.RegisterReport;
import com.landarel.db.Admission;
import com.landarel.db.Course;
import com.landarel.db.ErrandPurchase;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Sale;
import com.landarel.db.Terminal;
import com.landarel.db.Transaction;
import com.landarel.io.AppContext;
import com.landarel.util.AdmissionType;
import com.landarel.util.Dialogs;
import com.landarel.util.Layouts;
import com.landarel.util.ProductType;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.DoubleAdder;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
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

/**
 * Registers a single titled view with the superclass through setMapping. All report state lives in
 * local variables captured by the lambdas inside that view's builder.
 */
public class Reports extends HorizontalSplitMapPane {
    public Reports(AppContext ctx) {
        // Keys are the titles of each report and values build its node; LinkedHashMap keeps
        // entries in the order they are put.
        Map<String,Callable<Node>> mapping = new LinkedHashMap<>();
        DateFormat.getTimeInstance(DateFormat.SHORT);
        // Each call of this Callable creates a fresh set of accumulators, controls and listeners,
        // so each built view has its own totals and controls.
        mapping.put("Cash Register", () -> {
            // Running totals for the selected terminal, filled by the terminal listener and read
            // by the updater and the Finalize handler. DoubleAdder serves as a mutable holder the
            // lambdas can update, since captured locals must be effectively final. Here sum is the
            // gross transaction price, sumRebate the price after rebate and discountSum their
            // difference.
            DoubleAdder sum = new DoubleAdder();
            DoubleAdder discountSum = new DoubleAdder();
            DoubleAdder sumRebate = new DoubleAdder();
            // Payment totals by type, followed by errand expense totals by type; each is reset
            // before every reload.
            DoubleAdder cashSum = new DoubleAdder();
            DoubleAdder creditDebitSum = new DoubleAdder();
            DoubleAdder landarelCreditSum = new DoubleAdder();
            DoubleAdder voucherSum = new DoubleAdder();
            DoubleAdder foodDrinkSum = new DoubleAdder();
            DoubleAdder officeSuppliesSum = new DoubleAdder();
            DoubleAdder miscellaneousSum = new DoubleAdder();

            // Hold exactly the records loaded for the current terminal; Finalize marks and saves
            // these lists, so only records reflected in the current totals get finalized.
            List<Transaction> transactions = new ArrayList<>();
            List<ErrandPurchase> errands = new ArrayList<>();

            GridPane pane = Layouts.createSingleColumnGrid(5,95);
            pane.setPadding(new Insets(10,10,10,10));

            GridPane body = Layouts.createSingleRowGrid(50,50);
            // Starts disabled and is enabled by the updater only once some cash or card amount has
            // been counted.
            Button finalize = new Button("Finalize");
            finalize.setDisable(true);

            VBox fields = new VBox(10);

            // Each summary row pairs a caption with a value label that the terminal listener
            // rewrites after every reload; the 25-unit left padding indents rows under their
            // section heading.
            GridPane salesPane = Layouts.createSingleRowGrid(2);
            salesPane.setPadding(new Insets(0,0,0,25));
            salesPane.add(new Label("Total Sales"),0,0);
            Label salesField = new Label("$0.00");
            salesPane.add(salesField,1,0);

            GridPane salesRebatePane = Layouts.createSingleRowGrid(2);
            salesRebatePane.setPadding(new Insets(0,0,0,25));
            salesRebatePane.add(new Label("Net Sales"),0,0);
            Label netSalesField = new Label("$0.00");
            salesRebatePane.add(netSalesField,1,0);

            GridPane discountPane = Layouts.createSingleRowGrid(2);
            discountPane.setPadding(new Insets(0,0,0,25));
            discountPane.add(new Label("Total Discounts"),0,0);
            Label discountField = new Label("$0.00");
            discountPane.add(discountField,1,0);

            GridPane cashPane = Layouts.createSingleRowGrid(2);
            cashPane.setPadding(new Insets(0,0,0,25));
            cashPane.add(new Label("Cash"),0,0);
            Label cashField = new Label("$0.00");
            cashPane.add(cashField,1,0);

            GridPane creditPane = Layouts.createSingleRowGrid(2);
            creditPane.setPadding(new Insets(0,0,0,25));
            creditPane.add(new Label("Credit/Debit"),0,0);
            Label creditField = new Label("$0.00");
            creditPane.add(creditField,1,0);

            GridPane landarelPane = Layouts.createSingleRowGrid(2);
            landarelPane.setPadding(new Insets(0,0,0,25));
            landarelPane.add(new Label("four.o Credit"),0,0);
            Label landarelField = new Label("$0.00");
            landarelPane.add(landarelField,1,0);


            GridPane voucherPane = Layouts.createSingleRowGrid(2);
            voucherPane.setPadding(new Insets(0,0,0,25));
            voucherPane.add(new Label("Voucher"),0,0);
            Label voucherField = new Label("$0.00");
            voucherPane.add(voucherField,1,0);

            GridPane foodPane = Layouts.createSingleRowGrid(2);
            foodPane.setPadding(new Insets(0,0,0,25));
            foodPane.add(new Label("Food"),0,0);
            Label foodField = new Label("$0.00");
            foodPane.add(foodField,1,0);

            GridPane officePane = Layouts.createSingleRowGrid(2);
            officePane.setPadding(new Insets(0,0,0,25));
            officePane.add(new Label("Office Supplies"),0,0);
            Label officeField = new Label("$0.00");
            officePane.add(officeField,1,0);

            GridPane miscPane = Layouts.createSingleRowGrid(2);
            miscPane.setPadding(new Insets(0,0,0,25));
            miscPane.add(new Label("Miscellaneous"),0,0);
            Label miscField = new Label("$0.00");
            miscPane.add(miscField,1,0);

            // Denomination grid: bills fill the first column top to bottom, and coins, the card
            // amount and the remainder fill the second.
            GridPane moneyPane = Layouts.createUniformGrid(2,6);

            GridPane hundredsPane = Layouts.createSingleRowGrid(2);
            hundredsPane.add(new Label("$100"),0,0);
            // Each count field holds a number of notes or coins; the updater multiplies it by the
            // face value, so the $20 field holding 3 removes 60 from the cash figure.
            NumberTextField hundreds = new NumberTextField();
            hundreds.setPromptText("0");
            hundreds.setMaxWidth(60);
            hundredsPane.add(hundreds,1,0);

            GridPane fiftiesPane = Layouts.createSingleRowGrid(2);
            fiftiesPane.add(new Label("$50"),0,0);
            NumberTextField fifties = new NumberTextField();
            fifties.setPromptText("0");
            fifties.setMaxWidth(60);
            fiftiesPane.add(fifties,1,0);

            GridPane twentiesPane = Layouts.createSingleRowGrid(2);
            twentiesPane.add(new Label("$20"),0,0);
            NumberTextField twenties = new NumberTextField();
            twenties.setPromptText("0");
            twenties.setMaxWidth(60);
            twentiesPane.add(twenties,1,0);

            GridPane tensPane = Layouts.createSingleRowGrid(2);
            tensPane.add(new Label("$10"),0,0);
            NumberTextField tens = new NumberTextField();
            tens.setPromptText("0");
            tens.setMaxWidth(60);
            tensPane.add(tens,1,0);

            GridPane fivesPane = Layouts.createSingleRowGrid(2);
            fivesPane.add(new Label("$5"),0,0);
            NumberTextField fives = new NumberTextField();
            fives.setPromptText("0");
            fives.setMaxWidth(60);
            fivesPane.add(fives,1,0);

            GridPane onesPane = Layouts.createSingleRowGrid(2);
            onesPane.add(new Label("$1"),0,0);
            NumberTextField ones = new NumberTextField();
            ones.setPromptText("0");
            ones.setMaxWidth(60);
            onesPane.add(ones,1,0);

            GridPane quartersPane = Layouts.createSingleRowGrid(2);
            quartersPane.add(new Label("25¢"),0,0);
            NumberTextField quarters = new NumberTextField();
            quarters.setPromptText("0");
            quarters.setMaxWidth(60);
            quartersPane.add(quarters,1,0);

            GridPane dimesPane = Layouts.createSingleRowGrid(2);
            dimesPane.add(new Label("10¢"),0,0);
            NumberTextField dimes = new NumberTextField();
            dimes.setPromptText("0");
            dimes.setMaxWidth(60);
            dimesPane.add(dimes,1,0);

            GridPane nickelsPane = Layouts.createSingleRowGrid(2);
            nickelsPane.add(new Label("5¢"),0,0);
            NumberTextField nickels = new NumberTextField();
            nickels.setPromptText("0");
            nickels.setMaxWidth(60);
            nickelsPane.add(nickels,1,0);

            GridPane penniesPane = Layouts.createSingleRowGrid(2);
            penniesPane.add(new Label("1¢"),0,0);
            NumberTextField pennies = new NumberTextField();
            pennies.setPromptText("0");
            pennies.setMaxWidth(60);
            penniesPane.add(pennies,1,0);

            GridPane cardPane = Layouts.createSingleRowGrid(2);
            cardPane.add(new Label("Credit"),0,0);
            // Unlike the count fields, this takes a dollar amount read with getAmount, which is
            // compared against the recorded credit/debit total.
            DecimalTextField card = new DecimalTextField();
            card.setPromptText("0.00");
            card.setMaxWidth(60);
            cardPane.add(card, 1, 0);

            moneyPane.setPadding(new Insets(0,0,0,25));
            moneyPane.setHgap(10);
            moneyPane.setVgap(10);
            moneyPane.add(hundredsPane,0,0);
            moneyPane.add(fiftiesPane,0,1);
            moneyPane.add(twentiesPane,0,2);
            moneyPane.add(tensPane,0,3);
            moneyPane.add(fivesPane,0,4);
            moneyPane.add(onesPane,0,5);
            moneyPane.add(quartersPane,1,0);
            moneyPane.add(dimesPane,1,1);
            moneyPane.add(nickelsPane,1,2);
            moneyPane.add(penniesPane,1,3);
            moneyPane.add(cardPane,1,4);

            GridPane remainderPane = Layouts.createSingleRowGrid(2);
            remainderPane.add(new Label("Remainder"),0,0);
            // Rewritten by the updater. Finalize parses this label's text back into a float, so
            // its format has to stay a number with an optional leading minus and a dollar sign.
            Label remainderField = new Label("$0.00");
            remainderPane.add(remainderField,1,0);
            moneyPane.add(remainderPane,1,5);


            // Section headings and rows are stacked in this order in the left column.
            fields.getChildren().addAll(
                    new Label("Sales"), salesPane, discountPane, salesRebatePane,
                    new Label("Payments"), cashPane, creditPane, landarelPane, voucherPane,
                    new Label("Expenses"), foodPane, officePane, miscPane,
                    new Label("Register"), moneyPane);

            // The root is hidden, so the Products and Attendance nodes the listener attaches show
            // as top-level entries.
            TreeView<String> view = new TreeView<>();
            view.setShowRoot(false);

            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(view);
            scrollPane.setFitToWidth(true);

            // Recomputes the remainder from recorded totals and counted amounts. It runs on every
            // edit of a count field and after each terminal reload, and reads whatever the
            // accumulators hold at that moment.
            Runnable updater = () -> {
                double sales = cashSum.sum();
                // Kept to detect whether the counted denominations changed the cash figure at all.
                double temp = sales;
                sales -= hundreds.getValue() * 100;
                sales -= fifties.getValue() * 50;
                sales -= twenties.getValue() * 20;
                sales -= tens.getValue() * 10;
                sales -= fives.getValue() * 5;
                sales -= ones.getValue();
                sales -= (quarters.getValue() * 0.25);
                sales -= (dimes.getValue() * 0.10);
                sales -= (nickels.getValue() * 0.05);
                sales -= (pennies.getValue() * 0.01);

                // True when the denominations entered add up to something other than zero.
                boolean cashAdded = temp != sales;

                double cardSales = creditDebitSum.sum();
                cardSales -= card.getAmount();

                // Finalize stays disabled while no cash has been counted and the card amount is
                // zero; counting either one enables it.
                finalize.setDisable(!cashAdded && card.getAmount() == 0);

                // Positive means recorded payments exceed what was counted, and negative means
                // more was counted. Example: recorded cash 120.00 and card 50.00. Counting one
                // $100 and one $20 leaves sales 0, and entering 45.00 leaves cardSales 5.00, so
                // the remainder is 5.00 and shows "$5.00". Counting 130.00 cash with 50.00 card
                // gives -10.00, shown as "-$10.00".
                double remainder = sales + cardSales;
                // The minus is placed before the dollar sign by hand, using the absolute value, so
                // negative amounts read "-$x.xx" rather than "$-x.xx".
                remainderField.setText(remainder < 0 ? String.format("-$%.2f",Math.abs(remainder)) : String.format("$%.2f",remainder));
            };

            // Lists the terminals of the current terminal's store, ordered by their table string.
            ComboBox<Terminal> terminals = new ComboBox<>(FXCollections.observableArrayList(ctx.db.utility.terminals(ctx.terminal().getStore()))
                    .sorted((o1,o2) -> o1.toTableString().compareTo(o2.toTableString())));

            // Runs whenever the selected terminal changes, including the initial selection below
            // and the null-then-same reselection after finalizing. It rebuilds every total, list
            // and tree node from scratch.
            terminals.valueProperty().addListener((observable, oldValue, newValue) -> {
                // Totals and record lists are cleared first so a new terminal never adds onto the
                // previous one's figures.
                sum.reset();
                discountSum.reset();
                sumRebate.reset();
                cashSum.reset();
                creditDebitSum.reset();
                landarelCreditSum.reset();
                voucherSum.reset();
                foodDrinkSum.reset();
                officeSuppliesSum.reset();
                miscellaneousSum.reset();
                transactions.clear();
                errands.clear();
                // Clearing the count fields fires their text listeners, so the updater may run
                // several times here against partly reset totals. The final updater call at the
                // end of this listener sets the correct remainder.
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

                // Built fresh each time and installed only at the end, so the tree view never
                // shows a half-built tree.
                TreeItem<String> root = new TreeItem<>();

                TreeItem<String> products = new TreeItem<>("Products");
                TreeItem<String> attendance = new TreeItem<>("Attendance");

                // With no terminal selected, nothing is loaded: every label shows zero amounts and
                // the tree root stays empty.
                if(newValue != null) {
                    // salesMap groups every sale of the loaded transactions by product type.
                    // admissionMap groups admissions by course, ordered by course table string, so
                    // courses with equal table strings share one entry.
                    Map<ProductType,List<Sale>> salesMap = new HashMap<>();
                    Map<Course,List<Admission>> admissionMap = new TreeMap<>((o1, o2) ->
                            o1.toTableString().compareTo(o2.toTableString()));

                    // Loads this terminal's transactions that are not yet finalized and processes
                    // them in ascending id order.
                    ctx.db.select(Transaction.class).equals("finalized", false).equals("terminal", newValue).find().sortBy((o1, o2) -> Integer.compare(o1.getId(), o2.getId())).each(transaction -> {
                        transactions.add(transaction);
                        float r = transaction.getPriceAfterRebate();
                        float p = transaction.getPrice();

                        // For each transaction, the gross price, the price after rebate and their
                        // difference are added; a transaction of 20.00 with 17.00 after rebate
                        // adds 3.00 to discounts.
                        sum.add(p);
                        sumRebate.add(r);
                        discountSum.add(p - r);


                        // Each payment goes to the total for its type; a type with no case here
                        // adds to no total.
                        for(Payment payment : transaction.getPayments()) {
                            switch(payment.getType()) {
                                case CASH: cashSum.add(payment.getAmount()); break;
                                case CREDIT_DEBIT: creditDebitSum.add(payment.getAmount()); break;
                                case LANDAREL_CREDIT: landarelCreditSum.add(payment.getAmount()); break;
                                case VOUCHER: voucherSum.add(payment.getAmount()); break;
                            }
                        }

                        for(Sale sale : transaction.getSales()) {
                            ProductType type = sale.getProduct().getType();
                            // A null admission means the sale is counted only in salesMap.
                            // Otherwise the admission is filed under the course of the ticket's
                            // session or of the pass; admissions for other product types are not
                            // filed.
                            Admission admission = ctx.db.utility.admission(sale);
                            if(admission != null) {
                                if (type == ProductType.SESSION_TICKET) {
                                    PurchasedTicket ticket = ctx.db.utility.ticket(sale);
                                    Course course = ticket.getSession().getCourse();
                                    // Creates the course's list on first use, then appends to it.
                                    if (admissionMap.containsKey(course)) {
                                        admissionMap.get(course).add(admission);
                                    } else {
                                        List<Admission> a = new ArrayList<>();
                                        a.add(admission);
                                        admissionMap.put(course, a);
                                    }
                                } else if(type == ProductType.SEASON_PASS) {
                                    PurchasedPass pass = ctx.db.utility.pass(sale);
                                    Course course = pass.getPass().getCourse();
                                    if (admissionMap.containsKey(course)) {
                                        admissionMap.get(course).add(admission);
                                    } else {
                                        List<Admission> a = new ArrayList<>();
                                        a.add(admission);
                                        admissionMap.put(course, a);
                                    }
                                }
                            }
                            // Every sale, with or without an admission, is grouped by its product
                            // type here.
                            if(salesMap.containsKey(type)) {
                                salesMap.get(type).add(sale);
                            } else {
                                List<Sale> sales = new ArrayList<>();
                                sales.add(sale);
                                salesMap.put(type, sales);
                            }
                        }
                    });

                    // Course rollup: tickets and passes are not listed by product but combined per
                    // course, with a count and a total for each kind, plus a course total in
                    // courseSum.
                    TreeItem<String> courseItem = new TreeItem<>("Courses");
                    List<Course> courses = new ArrayList<>();
                    Map<Course,Float> courseSum = new HashMap<>();
                    Map<Course,Integer> courseTicketCount = new HashMap<>();
                    Map<Course,Float> courseTicketPrice = new HashMap<>();
                    Map<Course,Integer> coursePassCount = new HashMap<>();
                    Map<Course,Float> coursePassPrice = new HashMap<>();

                    // HashMap iteration order is not fixed, but the product branches are re-sorted
                    // by label before display.
                    for(Map.Entry<ProductType,List<Sale>> entry : salesMap.entrySet()) {
                        ProductType key = entry.getKey();
                        switch (key) {
                            case SESSION_TICKET:
                                for (Sale sale : entry.getValue()) {
                                    PurchasedTicket ticket = ctx.db.utility.ticket(sale);
                                    Course course = ticket.getSession().getCourse();
                                    // courses collects each course once, in first-seen order; it
                                    // is sorted afterwards.
                                    if (!courses.contains(course)) courses.add(course);
                                    // The count and price maps start at the first sale's values
                                    // and then grow by one and by each sale's price. Two 12.50
                                    // tickets for one course give count 2, ticket price 25.00 and,
                                    // with no passes, a course total of 25.00.
                                    if (courseTicketCount.containsKey(course)) {
                                        courseTicketCount.put(course, courseTicketCount.get(course) + 1);
                                    } else {
                                        courseTicketCount.put(course, 1);
                                    }
                                    if (courseTicketPrice.containsKey(course)) {
                                        courseTicketPrice.put(course, courseTicketPrice.get(course) + sale.getPrice());
                                    } else {
                                        courseTicketPrice.put(course, sale.getPrice());
                                    }
                                    if (courseSum.containsKey(course)) {
                                        courseSum.put(course, courseSum.get(course) + sale.getPrice());
                                    } else {
                                        courseSum.put(course, sale.getPrice());
                                    }
                                }
                                break;
                            // Same rollup for passes. courseSum adds ticket and pass prices
                            // together, so a course with 25.00 in tickets and 80.00 in passes
                            // shows 105.00.
                            case SEASON_PASS:
                                for (Sale sale : entry.getValue()) {
                                    PurchasedPass pass = ctx.db.utility.pass(sale);
                                    Course course = pass.getPass().getCourse();
                                    if (!courses.contains(course)) courses.add(course);
                                    if (coursePassCount.containsKey(course)) {
                                        coursePassCount.put(course, coursePassCount.get(course) + 1);
                                    } else {
                                        coursePassCount.put(course, 1);
                                    }
                                    if (coursePassPrice.containsKey(course)) {
                                        coursePassPrice.put(course, coursePassPrice.get(course) + sale.getPrice());
                                    } else {
                                        coursePassPrice.put(course, sale.getPrice());
                                    }
                                    if (courseSum.containsKey(course)) {
                                        courseSum.put(course, courseSum.get(course) + sale.getPrice());
                                    } else {
                                        courseSum.put(course, sale.getPrice());
                                    }
                                }
                                break;
                            // Any other product type becomes its own branch, titled by the type's
                            // table string, with one line per product showing its summed price.
                            default:
                                TreeItem<String> item = new TreeItem<>(entry.getKey().toTableString());
                                // The TreeMap orders product lines by table string, and
                                // productPrice keeps each product's running total.
                                Map<Product, Integer> productCount = new TreeMap<>((o1, o2) -> o1.toTableString().compareTo(o2.toTableString()));
                                Map<Product, Float> productPrice = new HashMap<>();

                                for (Sale sale : entry.getValue()) {
                                    Product product = sale.getProduct();
                                    if (productCount.containsKey(product)) {
                                        productCount.put(product, productCount.get(product) + 1);
                                    } else {
                                        productCount.put(product, 1);
                                    }

                                    if (productPrice.containsKey(product)) {
                                        productPrice.put(product, productPrice.get(product) + sale.getPrice());
                                    } else {
                                        productPrice.put(product, sale.getPrice());
                                    }
                                }

                                // Iterating productCount yields products in table-string order.
                                // Each line shows the sales name and total; three sales at 2.00
                                // end in ": $6.00".
                                for (Map.Entry<Product, Integer> e : productCount.entrySet()) {
                                    TreeItem<String> i = new TreeItem<>(String.format("%s : $%.2f",
                                            e.getKey().getSalesName(),
                                            productPrice.get(e.getKey())));
                                    item.getChildren().add(i);
                                }

                                products.getChildren().add(item);
                        }
                    }

                    // Sorted by table string so course branches appear in a fixed order regardless
                    // of sale order.
                    Collections.sort(courses, (o1, o2) -> o1.toTableString().compareTo(o2.toTableString()));

                    for(Course course : courses) {
                        // The course line shows its name and its combined ticket and pass total.
                        TreeItem<String> item = new TreeItem<>(String.format("%s : $%.2f",course.getName(),courseSum.get(course)));
                        Integer ticketCount = courseTicketCount.get(course);
                        Float ticketPrice = courseTicketPrice.get(course);
                        Integer passCount = coursePassCount.get(course);
                        Float passPrice = coursePassPrice.get(course);
                        // Lookups return null for a kind the course had no sales of, so each child
                        // node is added only when its count is positive.
                        if(ticketCount != null && ticketCount > 0) {
                            TreeItem<String> tickets = new TreeItem<>("Session Ticket: " + ticketCount);
                            tickets.getChildren().add(new TreeItem<>(String.format("Total: $%.2f",ticketPrice)));
                            item.getChildren().add(tickets);
                        }
                        if(passCount != null && passCount > 0) {
                            TreeItem<String> passes = new TreeItem<>("Season Pass: " + passCount);
                            passes.getChildren().add(new TreeItem<>(String.format("Total: $%.2f",passPrice)));
                            item.getChildren().add(passes);
                        }
                        // A course node is added only when it got at least one child.
                        if(!item.getChildren().isEmpty()) {
                            courseItem.getChildren().add(item);
                        }
                    }

                    // The Courses branch is attached only when some course was added; it is then
                    // sorted together with the other product branches.
                    if(!courseItem.getChildren().isEmpty()) {
                        products.getChildren().add(courseItem);
                    }

                    // Builds one attendance branch per course, in admissionMap's table-string
                    // order.
                    for(Map.Entry<Course,List<Admission>> entry : admissionMap.entrySet()) {
                        TreeItem<String> item = new TreeItem<>(entry.getKey().toTableString());

                        // NORMAL admissions are counted by whether their sale was a session ticket
                        // or a season pass; any other admission type is counted under its own
                        // type.
                        int ticketCount = 0;
                        int passCount = 0;
                        Map<AdmissionType,Integer> admissionTypeCount = new HashMap<>();

                        for(Admission admission : entry.getValue()) {
                            AdmissionType type = admission.getType();
                            if(type == AdmissionType.NORMAL) {
                                Sale sale = admission.getSale();
                                if (sale.getProduct().getType() == ProductType.SESSION_TICKET) {
                                    ticketCount++;
                                } else if(sale.getProduct().getType() == ProductType.SEASON_PASS) {
                                    passCount++;
                                }
                            } else {
                                if(admissionTypeCount.containsKey(type)) {
                                    admissionTypeCount.put(type,admissionTypeCount.get(type) + 1);
                                } else {
                                    admissionTypeCount.put(type,1);
                                }
                            }
                        }

                        if(ticketCount > 0) {
                            item.getChildren().add(new TreeItem<>("Session Ticket : " + ticketCount));
                        }

                        if(passCount > 0) {
                            item.getChildren().add(new TreeItem<>("Season Pass : " + passCount));
                        }

                        // Adds one line per non-normal admission type: the type's table string,
                        // then " : " and its count.
                        for(Map.Entry<AdmissionType,Integer> e : admissionTypeCount.entrySet()) {
                            item.getChildren().add(new TreeItem<>(e.getKey().toTableString() + " : " + (e.getValue() == null ? 0 : e.getValue())));
                        }

                        // Children are re-sorted alphabetically by label, so ticket, pass and
                        // other admission lines are ordered by text rather than by insertion.
                        item.getChildren().setAll(item.getChildren().sorted((o1, o2) -> o1.getValue().compareTo(o2.getValue())));

                        attendance.getChildren().add(item);
                    }

                    // Loads every unfinalized errand purchase and keeps those whose session's
                    // terminal equals the selected one; the matching is done in memory after the
                    // query.
                    ctx.db.select(ErrandPurchase.class).equals("finalized", false).find()
                            .filter(errandPurchase ->  newValue.equals(errandPurchase.getSession().getTerminal()))
                            .each(errand -> {
                                // Each errand is recorded for finalization and added to the
                                // expense total for its type; a type with no case adds to no
                                // total.
                                errands.add(errand);
                                switch(errand.getType()) {
                                    case FOOD_AND_DRINK: foodDrinkSum.add(errand.getAmount()); break;
                                    case OFFICE_SUPPLIES: officeSuppliesSum.add(errand.getAmount()); break;
                                    case MISCELLANEOUS: miscellaneousSum.add(errand.getAmount()); break;
                                }
                            });
                }

                // Labels are refreshed outside the null check, so deselecting shows the zeroed
                // totals; the discount is shown with a leading minus.
                salesField.setText(String.format("$%.2f", sum.sum()));
                discountField.setText(String.format("-$%.2f", discountSum.sum()));
                netSalesField.setText(String.format("$%.2f", sumRebate.sum()));
                cashField.setText(String.format("$%.2f", cashSum.sum()));
                creditField.setText(String.format("$%.2f",creditDebitSum.sum()));
                landarelField.setText(String.format("$%.2f",landarelCreditSum.sum()));
                voucherField.setText(String.format("$%.2f",voucherSum.sum()));
                foodField.setText(String.format("$%.2f",foodDrinkSum.sum()));
                officeField.setText(String.format("$%.2f",officeSuppliesSum.sum()));
                miscField.setText(String.format("$%.2f",miscellaneousSum.sum()));

                root.setExpanded(true);

                // Product branches, including Courses, are ordered alphabetically by label.
                products.getChildren().setAll(products.getChildren().sorted((o1, o2) -> o1.getValue().compareTo(o2.getValue())));

                // Empty branches are left off, so a terminal with no sales shows no Products
                // entry.
                if(!products.getChildren().isEmpty()) {
                    root.getChildren().add(products);
                }

                if(!attendance.getChildren().isEmpty()) {
                    root.getChildren().add(attendance);
                }

                view.setRoot(root);

                // Runs once more with the final totals, after the count fields were cleared above.
                updater.run();
            });

            // The closed combo box shows the terminal's table string; an empty cell shows nothing,
            // which covers the null selection used during reselection.
            terminals.setButtonCell(new ListCell<Terminal>() {
                @Override
                protected void updateItem(Terminal item, boolean empty) {
                    super.updateItem(item, empty);
                    if(empty) {
                        setText(null);
                    } else {
                        setText(item.toTableString());
                    }
                }
            });
            // Drop-down rows use the same table-string text as the button cell.
            terminals.setCellFactory(new Callback<ListView<Terminal>, ListCell<Terminal>>() {
                @Override
                public ListCell<Terminal> call(ListView<Terminal> param) {
                    return new ListCell<Terminal>() {
                        @Override
                        protected void updateItem(Terminal item, boolean empty) {
                            super.updateItem(item, empty);
                            if(empty) {
                                setText(null);
                            } else {
                                setText(item.toTableString());
                            }
                        }
                    };
                }
            });

            // Asks for confirmation; anything other than APPLY, including closing the dialog, does
            // nothing.
            finalize.setOnAction(event -> {
                Optional<ButtonType> type = Dialogs.dialog("Finalization Confirmation",
                        "Finalization Confirmation",
                        "Are you sure you wish to finalize and close this register?",
                        ButtonType.APPLY,
                        ButtonType.CANCEL).showAndWait();

                if (type.isPresent() && type.get() == ButtonType.APPLY) {
                    // Without a document printer the user is told so, and nothing is printed or
                    // finalized.
                    if(ctx.documentPrinter() == null) {
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Device Not Found",
                                "Device Not Found",
                                "No document printer specified for this register.").show();
                    } else {
                        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                        // The printable area starts 1 inch from the left and top and measures 6.5
                        // by 9 inches.
                        attr.add(new MediaPrintableArea(1, 1, (float)6.5, 9, MediaPrintableArea.INCH));

                        // The report takes the accumulated totals, each counted denomination, the
                        // card amount, the remainder parsed back from its label and the current
                        // tree root. The parse strips the dollar sign and swaps a comma for a
                        // period, because String.format uses the default locale's decimal
                        // separator; "-$5.00" becomes -5.0.
                        ctx.documentPrinter().print(new RegisterReport(
                                terminals.getValue(),
                                (float)sum.sum(),
                                (float)discountSum.sum(),
                                (float)sumRebate.sum(),
                                (float)cashSum.sum(),
                                (float)creditDebitSum.sum(),
                                (float)landarelCreditSum.sum(),
                                (float)voucherSum.sum(),
                                (float)foodDrinkSum.sum(),
                                (float)officeSuppliesSum.sum(),
                                (float)miscellaneousSum.sum(),
                                hundreds.getValue(),
                                fifties.getValue(),
                                twenties.getValue(),
                                tens.getValue(),
                                fives.getValue(),
                                ones.getValue(),
                                quarters.getValue(),
                                dimes.getValue(),
                                nickels.getValue(),
                                pennies.getValue(),
                                card.getAmount(),
                                Float.parseFloat(remainderField.getText().replaceAll("\\$","").replace(',', '.')),
                                view.getRoot()),
                                attr);

                        // Records are flagged only after printing, then saved in two batches:
                        // transactions first, then errand purchases.
                        for(Transaction transaction : transactions) {
                            transaction.setFinalized(true);
                        }

                        for(ErrandPurchase purchase : errands) {
                            purchase.setFinalized(true);
                        }

                        ctx.db.saveOrUpdate(transactions);
                        ctx.db.saveOrUpdate(errands);

                        // Re-selecting the terminal reloads the now-empty register
                        Terminal terminal = terminals.getValue();
                        // Setting the same terminal again would not count as a change, so null is
                        // set first. The null pass clears the view, and the second pass reloads
                        // the remaining unfinalized records.
                        terminals.setValue(null);
                        terminals.setValue(terminal);
                    }
                }
            });

            // Every count field and the card field rerun the updater on each text edit.
            hundreds.textProperty().addListener((InvalidationListener) event -> updater.run());
            fifties.textProperty().addListener((InvalidationListener) event -> updater.run());
            twenties.textProperty().addListener((InvalidationListener) event -> updater.run());
            tens.textProperty().addListener((InvalidationListener) event -> updater.run());
            fives.textProperty().addListener((InvalidationListener) event -> updater.run());
            ones.textProperty().addListener((InvalidationListener) event -> updater.run());
            quarters.textProperty().addListener((InvalidationListener) event -> updater.run());
            dimes.textProperty().addListener((InvalidationListener) event -> updater.run());
            nickels.textProperty().addListener((InvalidationListener) event -> updater.run());
            pennies.textProperty().addListener((InvalidationListener) event -> updater.run());
            card.textProperty().addListener((InvalidationListener) event -> updater.run());

            // The terminal is selected only after all listeners exist, so this first selection
            // triggers the initial load through the terminal listener.
            terminals.setValue(ctx.terminal());

            final HBox box = new HBox(10);
            box.setAlignment(Pos.CENTER);
            // The header row holds the register selector and the Finalize button.
            Layouts.centerGridComponent(box);
            box.getChildren().addAll(new Label("Register"), terminals, finalize);

            // The body places the totals on the left and the tree on the right; the header goes in
            // the first row of the outer grid and the body in the second.
            body.add(fields, 0, 0);
            body.add(view, 1, 0);
            pane.add(box, 0, 0);
            pane.add(body, 0, 1);

            // The caller receives this outer grid as the report's node.
            return pane;
        });

        // Hands the title-to-builder map to the superclass.
        setMapping(mapping);
    }
}
