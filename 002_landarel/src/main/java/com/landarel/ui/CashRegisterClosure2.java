/*
 * Builds a point-of-sale screen for looking up a past transaction by scanning its receipt id, then
 * either reprinting or voiding it. call() builds a product table and a totals panel, then wires a
 * key handler and button handlers that all work through the shared transaction field. The scan
 * handler loads that field and fills the table, and updateDisplay turns it into totals and the
 * enabled state of Void and Print. Both button handlers act on the loaded transaction, then reset
 * the field to null and empty the table. Void and Print stay disabled until a transaction with a
 * non-zero total and nothing left due is shown.
 */
package com.landarel.ui;

import com.landarel.awt.Receipt;
import com.landarel.awt.Ticket;
import com.landarel.awt.VoidReceipt;
import com.landarel.awt.VoucherPrint;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.Fund;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Rebate;
import com.landarel.db.Sale;
import com.landarel.db.Transaction;
import com.landarel.db.Voucher;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.util.Dialogs;
import com.landarel.util.Layouts;
import com.landarel.util.PaymentType;
import com.landarel.util.ProductType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

class CashRegisterClosure2 implements Callable<Node> {

    /**
     * The four totals labels are rewritten only by updateDisplay, and each always holds a dollar
     * string with two decimals.
     */
    private final Label total;
    private final Label discounts;
    private final Label amountPaid;
    private final Label amountDue;
    /**
     * Print and Void share one enable rule in updateDisplay, so neither can act while no
     * transaction is loaded.
     */
    private final Button print;
    private final Button voidButton;
    /**
     * Receipt ids are scanned into a password field, so the scanned text is masked. The field is
     * cleared after every Enter that had text.
     */
    private final PasswordField scanField;

    /**
     * Each row is one product paired with the quantity sold in the loaded transaction. The table
     * is replaced as a whole after every scan, void or print.
     */
    private TableView<Map.Entry<Product, Integer>> view;
    /**
     * Null means no transaction is loaded, and updateDisplay then shows every total as zero.
     */
    private Transaction transaction;

    final AppContext ctx;

    final CashRegister cashRegister;

    {
        // The controls are created up front because updateDisplay and the handlers refer to these
        // same instances after call() places them in the layout.
        total = new Label("$0.00");
        discounts = new Label("-$0.00");
        amountPaid = new Label("$0.00");
        amountDue = new Label("$0.00");
        print = new Button("Print");
        voidButton = new Button("Void");
        scanField = new PasswordField();
    }

    CashRegisterClosure2(CashRegister cashRegister, AppContext ctx) {
        this.cashRegister = cashRegister;
        this.ctx = ctx;
    }

    final Transaction getTransaction() {
        return this.transaction;
    }

    private void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Rebuilds all totals from the loaded transaction rather than keeping running sums. Amount due
     * is the price minus rebates minus payments. For example, a price of 25.00 with 5.00 in
     * rebates and 20.00 paid gives a due of 0.00.
     */
    private void updateDisplay() {

        Transaction transaction = getTransaction();

        float sum = transaction == null ? 0 : transaction.getPrice();
        float paid = 0;
        if (transaction != null) {
            for (Payment payment : transaction.getPayments()) {
                paid += payment.getAmount();
            }
        }
        float discountSum = 0;
        if (transaction != null) {
            for (Rebate rebate : transaction.getRebates()) {
                discountSum += rebate.getAmount();
            }
        }
        // The due amount can be negative when more was paid than needed, and it is shown as a
        // negative dollar value.
        float due = sum - discountSum - paid;

        total.setText(String.format("$%.2f", sum));
        discounts.setText(String.format("-$%.2f", discountSum));
        amountPaid.setText(String.format("$%.2f", paid));
        amountDue.setText(String.format("$%.2f", due));

        // The due amount is compared in whole cents after rounding, so float error below half a
        // cent still enables the button. For example, 0.004 due rounds to 0 and enables it, while
        // 0.005 rounds to 1 and disables it.
        print.setDisable(sum == 0 || Math.round(due * 100) > 0);
        voidButton.setDisable(sum == 0 || Math.round(due * 100) > 0);

    }

    /**
     * Builds the whole screen on each call and returns its root grid. The table fills the upper
     * cell of the outer grid and a five-by-four grid of controls fills the lower one.
     */
    public Node call() throws Exception {

        GridPane pane = Layouts.createUniformGrid(1, 2);
        pane.setPadding(new Insets(15, 15, 15, 15));
        pane.setVgap(10);

        // These buttons are enabled only briefly, because the updateDisplay call below disables
        // both of them again while no transaction is loaded.
        voidButton.setDisable(false);
        print.setDisable(false);

        view = new TableView<>();
        view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        view.setItems(FXCollections.emptyObservableList());

        TableColumn<Map.Entry<Product, Integer>, String> name = new TableColumn<>("Name");
        // Every column pairs its own value factory, which receives this screen and the row, with
        // its own cell class, and the cell is centred after it is created.
        name.setCellValueFactory(param -> new CashRegisterClosure2x1(this, param));
        name.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x2(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });

        TableColumn<Map.Entry<Product, Integer>, String> unitPrice = new TableColumn<>("Unit Price");
        unitPrice.setCellValueFactory(param -> new CashRegisterClosure2x3(this, param));
        unitPrice.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x4(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        // Each numeric column is fixed at 100 pixels by setting the same min, max and preferred
        // width. The constrained resize policy then gives all leftover width to the Name column.
        unitPrice.setMinWidth(100);
        unitPrice.setMaxWidth(100);
        unitPrice.setPrefWidth(100);

        TableColumn<Map.Entry<Product, Integer>, String> amount = new TableColumn<>("Amount");
        amount.setCellValueFactory(param -> new CashRegisterClosure2x5(this, param));
        amount.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x6(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        amount.setMinWidth(100);
        amount.setMaxWidth(100);
        amount.setPrefWidth(100);

        TableColumn<Map.Entry<Product, Integer>, String> price = new TableColumn<>("Total Price");
        price.setCellValueFactory(param -> new CashRegisterClosure2x7(this, param));
        price.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x8(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        price.setMinWidth(100);
        price.setMaxWidth(100);
        price.setPrefWidth(100);

        TableColumn<Map.Entry<Product, Integer>, String> discountColumn = new TableColumn<>("Discount");
        discountColumn.setCellValueFactory(param -> new CashRegisterClosure2x9(this, param));
        discountColumn.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x10(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        discountColumn.setMinWidth(100);
        discountColumn.setMaxWidth(100);
        discountColumn.setPrefWidth(100);

        TableColumn<Map.Entry<Product, Integer>, String> netPrice = new TableColumn<>("Net Price");
        netPrice.setCellValueFactory(param -> new CashRegisterClosure2x11(this, param));
        netPrice.setCellFactory(param -> {
            TableCell<Map.Entry<Product, Integer>, String> cell = new CashRegisterClosure2x12(this);
            cell.setAlignment(Pos.CENTER);
            return cell;
        });
        netPrice.setMinWidth(100);
        netPrice.setMaxWidth(100);
        netPrice.setPrefWidth(100);

        view.getColumns().addAll(name, unitPrice, amount, price, discountColumn, netPrice);

        pane.add(view, 0, 0);

        GridPane bottomPane = Layouts.createUniformGrid(5, 4);
        bottomPane.setHgap(10);
        bottomPane.setVgap(10);

        GridPane totalDisplay = Layouts.createUniformGrid(2, 5);
        totalDisplay.setPadding(new Insets(10, 10, 10, 10));

        GridPane.setHalignment(total, HPos.RIGHT);
        GridPane.setHalignment(discounts, HPos.RIGHT);
        GridPane.setHalignment(amountPaid, HPos.RIGHT);
        GridPane.setHalignment(amountDue, HPos.RIGHT);
        GridPane.setHalignment(scanField, HPos.RIGHT);


        totalDisplay.add(new Label("Scan"), 0, 0);
        totalDisplay.add(scanField, 1, 0);
        totalDisplay.add(new Label("Total"), 0, 1);
        totalDisplay.add(total, 1, 1);
        totalDisplay.add(new Label("Discounts"), 0, 2);
        totalDisplay.add(discounts, 1, 2);
        totalDisplay.add(new Label("Amount Paid"), 0, 3);
        totalDisplay.add(amountPaid, 1, 3);
        totalDisplay.add(new Label("Amount Due"), 0, 4);
        totalDisplay.add(amountDue, 1, 4);

        // The totals block sits in column 2 and spans rows 0 and 1, leaving rows 2 and 3 of that
        // column for Void and Print.
        bottomPane.add(totalDisplay, 2, 0, 1, 2);

        updateDisplay();

        scanField.setOnKeyPressed(event -> {

            // The handler only runs on Enter with a non-empty field, so partial input is never
            // parsed.
            if (event.getCode() == KeyCode.ENTER && !scanField.getText().isEmpty()) {

                // The pattern must match at the very start of the lowercased text, but any
                // trailing text is ignored. For example, "RID42x" becomes "rid42x", group 0 is
                // "rid42", and splitting on "id" gives "r" and "42".
                Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
                if (matcher.find()) {
                    String input = matcher.group(0);
                    String[] inputArray = input.split("id");
                    // Only the "r" prefix loads a transaction. Any other letter that fits the
                    // pattern gets the same "Invalid id format" error as text that does not match.
                    if (inputArray[0].equals("r")) {
                        Transaction transaction = ctx.db.select(Transaction.class)
                                .id(Integer.parseInt(inputArray[1]))
                                .first();
                        // If no transaction is found, the warning is shown, the field is still set
                        // to null, and the table below is cleared.
                        if (transaction == null) {
                            Dialogs.alert(
                                    Alert.AlertType.WARNING,
                                    "Transaction Not Found",
                                    "Transaction Not Found",
                                    "Unable to locate transaction matching search parameters."
                            ).show();
                        }
                        setTransaction(transaction);
                        updateDisplay();
                        Map<Product, Integer> products = new HashMap<>();
                        if (transaction != null) {
                            for (Sale sale : transaction.getSales()) {
                                if (products.containsKey(sale.getProduct())) {
                                    // Quantity is worked out from the sale price divided by the
                                    // unit price, rounded, and summed across sales of the same
                                    // product. For example, sales of 10.00 and 20.00 for a product
                                    // priced 10.00 give 1 + 2 = 3.
                                    products.put(sale.getProduct(), products.get(sale.getProduct()) + (int) Math.round(sale.getPrice() / sale.getProduct().getPrice()));
                                } else {
                                    products.put(sale.getProduct(), (int) Math.round(sale.getPrice() / sale.getProduct().getPrice()));
                                }
                            }
                        }
                        this.view.setItems(FXCollections.observableArrayList(products.entrySet()));
                    } else {
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Scan Error",
                                "Scan Error",
                                "Invalid id format."
                        ).show();
                    }
                } else {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Scan Error",
                            "Scan Error",
                            "Invalid id format."
                    ).show();
                }

                scanField.setText("");
            }

        });

        voidButton.setOnAction(event -> {
            // The printer is checked before the confirmation dialog, because voiding reprints
            // vouchers and prints a void receipt.
            if (ctx.receiptPrinter() == null) {
                Dialogs.alert(
                        Alert.AlertType.WARNING,
                        "Printer Error",
                        "Printer Error",
                        "Receipt printer has not been mapped.\n" +
                                "Navigate to settings and update this before sending transactions."
                ).show();
                return;
            }
            Optional<ButtonType> t = Dialogs.alert(
                    Alert.AlertType.CONFIRMATION,
                    "Void Confirmation",
                    "Void Confirmation",
                    "Are you sure you want to complete voiding this transaction?"
            ).showAndWait();
            // Closing the dialog without choosing a button gives an empty Optional, so nothing is
            // voided. Any choice other than Cancel goes ahead.
            if (t.isPresent() && t.get() != ButtonType.CANCEL) {
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                // Print jobs are limited to a 3.1 by 11 inch area starting at the top-left corner.
                attr.add(new MediaPrintableArea(0f, 0f, 3.1f, 11.0f, MediaPrintableArea.INCH));
                Transaction transaction = getTransaction();
                // Every changed record is gathered into this list so that a single saveOrUpdate
                // call writes them all.
                List<Data> updateBuffer = new ArrayList<>();
                for(Sale s : transaction.getSales()) {
                    ProductType type = s.getProduct().getType();
                    // Each sale is marked inactive along with what it created: a season pass, a
                    // session ticket, or for card replacements whichever of the issue and print
                    // records exist.
                    if(type == ProductType.SEASON_PASS) {
                        PurchasedPass pass = ctx.db.utility.pass(s);
                        pass.setInactive(true);
                        updateBuffer.add(pass);
                    }else if(type == ProductType.SESSION_TICKET) {
                        PurchasedTicket ticket = ctx.db.utility.ticket(s);
                        ticket.setInactive(true);
                        updateBuffer.add(ticket);
                    }else if(type == ProductType.CARD_REPLACEMENT) {
                        CardIssue issue = ctx.db.utility.issue(s);
                        CardPrint print = ctx.db.utility.print(s);
                        if(issue != null) {
                            issue.setInactive(true);
                            updateBuffer.add(issue);
                        }
                        if(print != null) {
                            print.setInactive(true);
                            updateBuffer.add(print);
                        }
                    }
                    s.setInactive(true);
                    updateBuffer.add(s);
                }
                double cash = 0;
                double credit = 0;
                float landarel = 0f;
                // Payments are totalled by type so the dialog below can say how much cash and
                // credit to hand back. Each payment is also marked inactive.
                for(Payment p : transaction.getPayments()) {
                    if(p.getType() == PaymentType.CASH) {
                        cash += p.getAmount();
                    }else if(p.getType() == PaymentType.CREDIT_DEBIT) {
                        credit += p.getAmount();
                    }else if(p.getType() == PaymentType.LANDAREL_CREDIT) {
                        landarel += p.getAmount();
                    }
                    p.setInactive(true);
                    updateBuffer.add(p);
                }
                for(Rebate r : transaction.getRebates()) {
                    r.setInactive(true);
                    updateBuffer.add(r);
                }
                // Each voucher is reprinted and then detached from the transaction rather than
                // marked inactive. A failed reprint only shows an alert and does not stop the
                // void.
                for(Voucher v : transaction.getVouchers()) {
                    if(!ctx.receiptPrinter().print(new VoucherPrint(ctx, ctx.terminal(), v), attr)) {
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Printer Error",
                                "Printer Error",
                                "Unable to reprint voucher. Ensure receipt printer is plugged in."
                        ).show();
                    }
                    v.setTransaction(null);
                    updateBuffer.add(v);
                }
                // Amounts paid with store credit go back to the transaction's user as a new fund
                // dated now. The user is saved too, alongside the fund.
                if(landarel > 0f) {
                    Fund f = new Fund(transaction.getUser(), new Date(), landarel);
                    updateBuffer.add(f);
                    updateBuffer.add(transaction.getUser());
                }
                transaction.setInactive(true);
                updateBuffer.add(transaction);

                // If the save fails, the handler returns here, so no refund dialog or void receipt
                // appears and the transaction stays loaded on screen.
                if(!ctx.db.saveOrUpdate(updateBuffer)) {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Database Error",
                            "Database Error",
                            "Unable to connect to database, therefore unable to void transaction."
                    ).show();
                    return;
                }

                Dialogs.alert(
                        Alert.AlertType.INFORMATION,
                        "Transaction Voided",
                        "Transaction Voided",
                        "Please return the proper payments to the user, as listed on the receipt and printed below:\n\n" +
                                "Cash: " + String.format("$%.2f", cash) + "\n" +
                                "Credit: " + String.format("$%.2f", credit)
                ).show();
                // The void receipt is printed after the refund dialog is shown. A print failure
                // only raises an alert, because the void is already saved.
                if(!ctx.receiptPrinter().print(new VoidReceipt(transaction, ctx.user()), attr)) {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Printer Error",
                            "Printer Error",
                            "Unable to print voided receipt."
                    ).show();
                }
                // Clearing the transaction and then recomputing the totals disables Void and Print
                // again.
                setTransaction(null);
                view.setItems(FXCollections.emptyObservableList());
                updateDisplay();
            }
        });

        print.setOnAction(event -> {
            if (ctx.receiptPrinter() == null) {
                Dialogs.alert(
                        Alert.AlertType.ERROR,
                        "Printer Error",
                        "Printer Error",
                        "Receipt printer has not been mapped.\n" +
                                "Navigate to settings and update this before sending transactions."
                ).show();
                return;
            }
            Optional<ButtonType> type = Dialogs.alert(
                    Alert.AlertType.CONFIRMATION,
                    "Print Confirmation",
                    "Print Confirmation",
                    "Are you sure you want to print this transaction?"
            ).showAndWait();
            // Print needs the same kind of confirmation as Void: an empty result or Cancel does
            // nothing.
            if (type.isPresent() && type.get() != ButtonType.CANCEL) {
                Transaction transaction = getTransaction();
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                attr.add(new MediaPrintableArea(0f, 0f, 3.1f, 11.0f, MediaPrintableArea.INCH));
                // The receipt is built with no third argument, and a print failure does not stop
                // the tickets from printing.
                if (!ctx.receiptPrinter().print(new Receipt(transaction, ctx.user(), null), attr)) {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Printing Error",
                            "Printing Error",
                            "Unable to print receipt. Ensure Receipt Printer is connected."
                    ).show();
                }

                // Tickets are printed only for transactions without a user, one for each
                // session-ticket sale.
                if (transaction.getUser() == null) {
                    for (Sale sale : transaction.getSales()) {
                        if (sale.getProduct().getType() == ProductType.SESSION_TICKET) {
                            PurchasedTicket ticket = ctx.db.utility.ticket(sale);
                            if (!ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                                Dialogs.alert(
                                        Alert.AlertType.ERROR,
                                        "Printing Error",
                                        "Printing Error",
                                        "Unable to print ticket. Ensure Receipt Printer is connected."
                                ).show();
                            }
                        }
                    }
                }

                // After printing, the screen returns to its empty state, so the same receipt must
                // be scanned again to print it a second time.
                setTransaction(null);
                updateDisplay();
                view.setItems(FXCollections.emptyObservableList());
            }
        });

        Button drawer = new Button("Open Drawer");

        drawer.setOnAction(event -> {
            // The drawer is opened only when one is mapped; otherwise the user is sent to
            // settings.
            if (ctx.cashDrawer() == null) {
                Dialogs.alert(
                        Alert.AlertType.WARNING,
                        "Cash Drawer Error",
                        "Cash Drawer Error",
                        "Cash Drawer has not been mapped.\n" +
                                "Navigate to settings and update this mapping to the receipt printer that the drawer is plugged into."
                ).show();
                return;
            }
            ctx.cashDrawer().open();
        });

        // Void and Print fill their whole grid cell because their max sizes are unbounded and fill
        // is set on both axes.
        GridPane.setFillHeight(voidButton, true);
        GridPane.setFillWidth(voidButton, true);
        voidButton.setMaxWidth(Double.MAX_VALUE);
        voidButton.setMaxHeight(Double.MAX_VALUE);
        bottomPane.add(voidButton, 2, 2);
        GridPane.setFillHeight(print, true);
        GridPane.setFillWidth(print, true);
        print.setMaxWidth(Double.MAX_VALUE);
        print.setMaxHeight(Double.MAX_VALUE);
        bottomPane.add(print, 2, 3);

        // This call runs after the handlers are attached and sets the button states to match the
        // current transaction, which is null on a fresh screen.
        updateDisplay();

        pane.add(bottomPane, 0, 1);

        return pane;
    }

}
