/*
 * Builds a point-of-sale screen for the current semester from five named panel builders: a
 * tutoring-session grid, a season-pass grid, a miscellaneous-product grid, a checkout panel and a
 * review panel, handed in that order to setMapping. The constructor loads the semester's passes,
 * the sessions available at construction time and the miscellaneous products once, and every
 * product button adds to the single pending MockTransaction kept in a field. Checkout shows that
 * cart in a table, takes payments, discounts and vouchers, and on Send creates the transaction
 * through the context, prints a receipt, guest tickets and at most one replacement card, then
 * clears the cart. Each handler that changes the cart calls updateDisplay afterwards to recompute
 * totals and enable or disable buttons, and setTransactionUser trims the cart to per-user product
 * limits, where a limit of -1 means unlimited.
 */
package com.landarel.ui;

import com.landarel.awt.Receipt;
import com.landarel.awt.Ticket;
import com.landarel.awt.UserCard;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.Course;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Rebate;
import com.landarel.db.Room;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.Semester;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.db.Voucher;
import com.landarel.io.AppContext;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.util.Dialogs;
import com.landarel.util.Layouts;
import com.landarel.util.MockTransaction;
import com.landarel.util.PasswordHashing;
import com.landarel.util.PaymentType;
import com.landarel.util.ProductType;
import com.landarel.util.TransactionException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Every panel builder is a lambda or inner class closing over constructor locals and this
 * instance's fields, so all panels read and change the same cart, and each caption shows the cart
 * count as it was when its builder or handler last ran.
 */
public class CashRegister extends HorizontalSplitMapPane {
    /**
     * Result codes returned by scanVoucher and switched on in the voucher handler; only
     * VOUCHER_ACCEPTED leads to the voucher being added to the cart.
     */
    private static final int VOUCHER_ACCEPTED = 0;
    private static final int VOUCHER_NOT_FOUND = 1;
    private static final int VOUCHER_DUPLICATE = 2;

    /**
     * Gives access to the database, the receipt and card printers, the cash drawer and the
     * signed-in user; the constructor rejects null, so it is set for the life of the object.
     */
    private final AppContext ctx;

    /**
     * The one cart shared by all panels; getTransaction returns this same final object, so the
     * field and getTransaction() are used interchangeably below.
     */
    private final MockTransaction transaction = new MockTransaction(); //Pending transaction

    /**
     * The four summary labels are written only by updateDisplay, which derives Amount Due as total
     * minus discounts minus amount paid.
     */
    private final Label total = new Label("$0.00"); //Total before discounts
    private final Label discounts = new Label("-$0.00"); //Amount of discounts applied
    private final Label amountPaid = new Label("$0.00"); //Amount of credits applied
    private final Label amountDue = new Label("$0.00"); //Balance of transaction


    /**
     * Enabled by updateDisplay only when nothing is left to pay and the cart is not both empty and
     * zero-valued.
     */
    private final Button send = new Button("Send"); //Sends the transaction
    private final Button cash = new Button("Cash"); //Cash payment of transaction
    private final Button creditDebit = new Button("Credit/Debit"); //Credit/Debit payment of transaction
    private final Button voucher = new Button("Voucher"); //Applies a voucher to the transaction
    /**
     * Enabled only while a user is attached to the cart and a balance is still due; its payment is
     * applied with addFund rather than addPayment.
     */
    private final Button landarelCredit = new Button("four.o Credit"); //four.o Credit payment of transaction
    private final Button check = new Button("Check"); //Check payment of transaction
    private final Button remove = new Button("Remove"); //Removes a selected product from the transaction
    private final Button discount = new Button("Discount"); //Applies discount to a selected product
    /**
     * Raises the quantity of the selected row by one, after the same per-user limit check the
     * product grids apply.
     */
    private final Button add = new Button("Add");
    private final Button clear = new Button("Clear All"); //Clears pending transaction
    private final Button clearDiscounts = new Button("Clear Discounts"); //Rmoves all current discounts from transaction
    private final Button clearPayments = new Button("Clear Payments"); //Removes all current payments from transaction
    /**
     * The four fixed cash buttons add a cash payment of their face value straight away, with no
     * dialog, as long as the cart is not empty.
     */
    private final Button oneCash = new Button("$1.00");
    private final Button fiveCash = new Button("$5.00");
    private final Button tenCash = new Button("$10.00");
    private final Button twentyCash = new Button("$20.00");
    /**
     * Caption shows "Guest" when no user is attached and the user's first name otherwise;
     * setTransactionUser, Clear All and a successful Send keep it in step.
     */
    private final Button user = new Button("Guest");

    /**
     * Stays null until the Checkout builder runs, which is why code outside that builder checks it
     * before touching rows; each row is one product entry of the cart with its quantity as the
     * value.
     */
    private TableView<Map.Entry<Product, Integer>> view; //Table representation of transaction, composed of Map<Product, Integer> where Integer indicates quantity

    /**
     * Only read and written through getPassword and setPassword; the Send handler works with its
     * own local password variable, not this field.
     */
    private String password;

    /**
     * Throws IllegalArgumentException for a null context; if there is no current semester it
     * returns before setMapping, so the pane is left with no panels.
     */
    public CashRegister(AppContext ctx, Stage stage) {
        if(ctx == null)
            throw new IllegalArgumentException();

        this.ctx = ctx;

        final Semester semester = ctx.db.current(); //Current semester

        if(semester == null) //Return empty screen if no current semester
            return;

        // Captured once, so the session grid lists only sessions available at the moment this
        // register was built.
        final Date date = new Date();

        // The ordering compares course names only, so the TreeMap treats two courses with equal
        // names as one key and lists courses alphabetically.
        final Map<Course, List<TutoringSession>> multiClassSessions = new TreeMap<>((o11, o21) -> o11.getName().compareTo(o21.getName())); //Available sessions grouped by course, sorted by course name

        final Map<Course, SeasonPass> passes = new TreeMap<>((o11, o21) -> o11.getName().compareTo(o21.getName())); //Passes sorted by course


        // put replaces any earlier value, so if the query returns several passes for one course,
        // the last one returned is the one shown.
        ctx.db.select(SeasonPass.class).equals("semester", semester).find().each(pass -> passes.put(pass.getCourse(), pass)); //Extracts active passes

        //Extracts currently available tutoring sessions grouped by course
        ctx.db.select(TutoringSession.class)
            .lessEquals("availabilityStartDate", date) // start date <= current date
            .greaterEquals("availabilityEndDate", date) // end date >= current date
            .find()
            .each(tutoringSession -> {
                // Groups each available session under its course, creating the course's list the
                // first time that course is seen.
                Course course = tutoringSession.getCourse();
                List<TutoringSession> session = multiClassSessions.get(course);

                if(session == null) {
                    session = new ArrayList<>();
                    multiClassSessions.put(course, session);
                }

                session.add(tutoringSession);
            });

        //Sorts the session lists by start date
        for(Map.Entry<Course, List<TutoringSession>> entry: multiClassSessions.entrySet())
            Collections.sort(entry.getValue(), (o11, o21) -> o11.getStartDate().compareTo(o21.getStartDate()));

        //Extracts misc products
        final List<Product> miscellaneous = ctx.db.select(Product.class).in("type",
            ProductType.FOOD_AND_DRINK,
            ProductType.CARD_REPLACEMENT,
            ProductType.LANDAREL_CREDIT,
            ProductType.MISCELLANEOUS
        ).find();


        //Date and time formats for the session buttons
        final DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        // Session captions use the full weekday, abbreviated month and two-digit day, plus the
        // default locale's short time style for the start and end times.
        final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

        // Insertion order is kept, so setMapping receives the panels as Tutoring Sessions, Season
        // Passes, Miscellaneous, Checkout, Review.
        final Map<String, Callable<Node>> mapping = new LinkedHashMap<>();

        mapping.put("Tutoring Sessions", () -> { //Grid of all available tutoring sessions
            // Needs one column for the course label plus one per session, and never fewer than
            // four; a course with five sessions makes it six columns.
            int maxCol = 4;

            for(Map.Entry<Course, List<TutoringSession>> entry: multiClassSessions.entrySet()) {
                maxCol = Math.max(maxCol, entry.getValue().size() + 1);
            }

            // One row per course, since each course's sessions are laid out along a single row.
            GridPane pane = Layouts.createUniformGrid(maxCol, multiClassSessions.size());
            pane.setHgap(10);
            pane.setVgap(10);
            pane.setPadding(new Insets(15, 15, 15, 15));


            // Row index of the course currently being laid out; column 0 of that row holds the
            // course name.
            int i = 0;

            for(Map.Entry<Course, List<TutoringSession>> entry: multiClassSessions.entrySet()) {
                Label label = new Label(entry.getKey().getName());
                label.setPrefHeight(150);
                GridPane.setHalignment(label, HPos.CENTER);
                GridPane.setValignment(label, VPos.TOP);
                pane.add(label, 0, i);

                // Sessions start in column 1 because column 0 of the row holds the course label.
                int x = 1;

                for(TutoringSession session: entry.getValue()) {
                    String description = session.getHeading();
                    Product product = session.getProduct();
                    Date start = session.getStartDate();
                    Date end = session.getEndDate();
                    Room room = session.getRoom();

                    // Caption lines are heading, day, start and end time, tutor first name with
                    // store nickname and room name, price to two decimals, and the cart count; the
                    // same text is rebuilt after each successful add so the count stays current.
                    Button button = new Button(description + "\n" + day.format(start) + "\n" + time.format(start) + " - " + time.format(end) + "\n" + session.getTutor().getFirstName() + ", " + room.getStore().getNickname() + ", " + room.getName() + "\n$" +
                        String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));

                    // Canceled or postponed sessions stay visible but cannot be clicked.
                    button.setDisable(session.isCanceled() || session.isPostponed());
                    button.setTextAlignment(TextAlignment.CENTER);
                    button.setMinWidth(290);
                    button.setPrefWidth(290);
                    button.setPrefHeight(150);
                    GridPane.setHalignment(button, HPos.CENTER);
                    GridPane.setValignment(button, VPos.TOP);
                    // A guest can add tickets with no checks; with a user attached, a ticket is
                    // refused if a pass for this course is in the cart or owned, or if owned plus
                    // in-cart copies already reach the product limit.
                    button.setOnAction(event -> {
                        int limit = product.getLimit();

                        // Plural form for the message: a limit of 1 reads "ticket", any other
                        // limit reads "tickets".
                        String tic = "ticket";

                        if(limit != 1)
                            tic += 's';


                        MockTransaction transaction = getTransaction();
                        User u = transaction.getUser();


                        if(u != null){ //Limit checks for users
                            // getOwned counts this user's purchased tickets for this exact product
                            // with a database query on every click.
                            int owned = getOwned(u, product);
                            int inCart = transaction.getQuantity(product);

                            //Prevent adding a ticket if a season pass for the course is already in the cart
                            if(transaction.hasProductType(ProductType.SEASON_PASS)) {
                                for(Map.Entry<Product, Integer> entry2: this.transaction.getProducts().entrySet()) {
                                    if(entry2.getKey().getType() == ProductType.SEASON_PASS) {
                                        SeasonPass sp = entry2.getKey().getPass();

                                        if(sp.getCourse().equals(entry.getKey())) {
                                            Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit",
                                                "Can not add ticket to cart, " + sp.getCourse().getName() + " - " + sp.getCourse().getName() + " season pass already in cart."
                                                    + "\n\nNote: A user can not purchase/own both a ticket and season pass for a particular course.").show();
                                            return;
                                        }
                                    }
                                }
                            }

                            //Does not allow a user to purchase a ticket if they own a season pass for the corse
                            if(hasSeasonPass(u, entry.getKey())) {
                                Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", u.getFirstName() + " " + u.getLastName() + " owns a season pass for " + entry.getKey().getName()).show();
                                return;
                            }

                            // With limit 2 and two tickets owned, nothing more can be added; a
                            // limit of -1 skips this and the next check.
                            if(limit != -1 && owned >= limit){ //Prevents adding tickets if the user already owns the maximum allowed
                                Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", u.getFirstName() + " " + u.getLastName() + " already owns " + limit + " " + tic + " for " + entry.getKey().getName() + " " + description + ".").show();
                                return;
                            }
                            else if(limit != -1 && owned + inCart >= limit) { //Prevents user from buying too many tickets based on limit
                                tic = "ticket";

                                if(owned != 1)
                                    tic += 's';


                                String content;

                                // With nothing owned the message states the limit; otherwise it
                                // names the user and repeats the owned and in-cart counts.
                                if(owned == 0)
                                    content = "You cannot purchase more than " + limit + " tutoring session per user.";
                                else
                                    content = u.getFirstName() + " " + u.getLastName() + " owns " + owned + " " + tic + ". Only " + inCart + " more can be purchased.";

                                Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", content).show();
                                return;
                            }
                            else {
                                // Adds one ticket and then rewrites the caption so its Cart line
                                // shows the new count.
                                getTransaction().addSessionTicket(session, product, 1);
                                button.setText(description + "\n" + day.format(start) + "\n" + time.format(start) + " - " + time.format(end) + "\n" + session.getTutor().getFirstName() + ", " + room.getStore().getNickname() + ", " + room.getName()  + "\n$" +
                                    String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                            }
                        }
                        else {
                            // Guest path: no ownership or pass checks, since there is no user to
                            // look up.
                            getTransaction().addSessionTicket(session, product, 1);
                            button.setText(description + "\n" + day.format(start) + "\n" + time.format(start) + " - " + time.format(end) + "\n" + session.getTutor().getFirstName() + ", " + room.getStore().getNickname() + ", " + room.getName()  + "\n$" +
                                String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                        }
                    });

                    // Places each session in the next column of the course's row, in start-date
                    // order from the earlier sort.
                    pane.add(button, x++, i);
                }

                ++i;
            }

            // The grid is wrapped in a pannable scroll pane inside a one-cell grid so a large
            // number of sessions can be scrolled.
            GridPane content = Layouts.createUniformGrid(1, 1);
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(pane);
            content.add(scrollPane, 0, 0);

            return content;
        });

        // Each pass gets one row, with the course name in column 0 and the pass button in column
        // 1, in course-name order.
        mapping.put("Season Passes", () -> { //Grid of available season passes
            GridPane pane = Layouts.createUniformGrid(4, passes.size());
            pane.setHgap(10);
            pane.setVgap(10);
            pane.setPadding(new Insets(15, 15, 15, 15));
            int i = 0;

            for(Map.Entry<Course, SeasonPass> entry: passes.entrySet()) {
                Label label = new Label(entry.getKey().getName());
                label.setPrefHeight(150);
                GridPane.setHalignment(label, HPos.CENTER);
                GridPane.setValignment(label, VPos.TOP);
                pane.add(label, 0, i);

                SeasonPass pass = entry.getValue();
                Product product = pass.getProduct();

                Button button = new Button(pass.getCourse().getName() + "\n$" + String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                // Requires a user: without one it opens the user search dialog first; with one it
                // checks ownership and cart limits, then swaps out any same-course tickets before
                // adding the pass.
                button.setOnAction(event -> {
                    MockTransaction transaction = getTransaction();
                    int limit = product.getLimit();

                    User u = transaction.getUser();

                    if(u != null) {
                        int owned = getOwned(u, product);
                        // With limit 1 and one pass owned the add is refused; with limit 1, none
                        // owned and one already in the cart, 0 + 1 >= 1 also refuses it.
                        if(limit != -1 && owned >= limit) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", u.getFirstName() + " " + u.getLastName() + " already owns a season pass for " + pass.getCourse().getName() + " - " + pass.getCourse().getName()).show();
                        }
                        else if(limit != -1 && owned + transaction.getQuantity(product) >= limit) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", "You cannot purchase more than " + limit + " season pass per user.").show();
                        }
                        else {
                            //Remove tickets for this course from the cart
                            if(getTransaction().hasProductType(ProductType.SESSION_TICKET)) {
                                for(Map.Entry<Product, Integer> entry2: this.transaction.getProducts().entrySet()) {
                                    if(entry2.getKey().getType() == ProductType.SESSION_TICKET) {
                                        TutoringSession t = entry2.getKey().getSession();
                                        if(t.getCourse().equals(entry.getKey())) {
                                            Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit", t.getCourse().getName() + " " + t.getHeading() + " ticket removed from cart." +
                                                "\n\nNote: A user can not purchase/own both a ticket and season pass for a particular course.").show();

                                            // The table exists only after the Checkout panel has
                                            // been built, so its row is removed only when it does.
                                            if(view != null)
                                                view.getItems().remove(entry2);

                                            transaction.removeProduct(entry2.getKey());
                                            updateDisplay();
                                        }
                                    }
                                }

                                // The pass is added after the ticket sweep, so the cart never
                                // holds the pass together with a same-course ticket.
                                transaction.addSeasonPass(pass, product, 1);
                                button.setText(pass.getCourse().getName() + "\n$" + String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                            }
                            else {
                                transaction.addSeasonPass(pass, product, 1);
                                button.setText(pass.getCourse().getName() + "\n$" + String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                            }
                        }
                    }
                    else {
                        // Modal to the whole application and owned by the main stage, so the
                        // cashier must pick a user or close it before going on.
                        Stage dialog = new Stage();
                        dialog.setTitle("User Utility");
                        dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                        dialog.initModality(Modality.APPLICATION_MODAL);
                        dialog.initOwner(stage);


                        GridPane gridPane = Layouts.createUniformGrid(1, 1);
                        UserSearchPane pane1 = new UserSearchPane(ctx);
                        // After selection the user is attached, which may trim the cart, and then
                        // the button is fired again so the same handler reruns its checks with
                        // that user.
                        pane1.addUserSelectionListener(userEvent -> {
                            dialog.close();
                            setTransactionUser(userEvent.getUser());
                            button.fire();
                        });
                        gridPane.add(pane1, 0, 0);

                        Scene dialogScene = new Scene(gridPane);
                        dialogScene.getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());

                        dialog.setScene(dialogScene);
                        dialog.centerOnScreen();
                        dialog.show();

                        // Called after show so the search pane's scan input has focus once the
                        // window is visible.
                        pane1.requestScanFocus();
                    }
                });
                pane.add(button, 1, i++);
            }

            GridPane content = Layouts.createUniformGrid(1, 1);
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(pane);
            content.add(scrollPane, 0, 0);

            return content;
        });

        // Products are placed four to a row, so the row count is the product count divided by
        // four, rounded up: nine products give three rows.
        mapping.put("Miscellaneous", () -> { //Grid of misc products (food/drinks) with no associated tutoring sessions
            GridPane pane = new GridPane();
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setHgap(10);
            pane.setVgap(10);
            Layouts.createUniformGrid(pane, 0, (int)Math.ceil(miscellaneous.size() / 4.0));
            int i = 0;

            for(Product product: miscellaneous) {
                Button button = new Button(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                button.setOnAction(event -> {
                    MockTransaction transaction = getTransaction();
                    int limit = product.getLimit();

                    // Here the limit is compared with the cart quantity alone; with limit -1 any
                    // quantity is allowed.
                    if(limit == -1 || transaction.getQuantity(product) < limit) {
                        // A credit purchase needs a user; the number entered in the dialog is
                        // added as the quantity of the credit product, so the charge is that
                        // number times the product's price.
                        if(product.getType() == ProductType.LANDAREL_CREDIT) {
                            if(transaction.getUser() == null) {
                                //Choose user to apply four.o credit to
                                Stage dialog = new Stage();
                                dialog.setTitle("User Utility");
                                dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                                dialog.initModality(Modality.APPLICATION_MODAL);
                                dialog.initOwner(stage);


                                GridPane gridPane = Layouts.createUniformGrid(1, 1);
                                UserSearchPane pane1 = new UserSearchPane(ctx);
                                // Once a user is picked the dialog closes, the user is attached,
                                // and the credit amount is asked for right away.
                                pane1.addUserSelectionListener(userEvent -> {
                                    dialog.close();
                                    setTransactionUser(userEvent.getUser());

                                    //Amount of four.o credit applied prompt
                                    NumberDialog input1 = new NumberDialog(0);
                                    input1.setTitle("four.o Credit Applicant");
                                    input1.setHeaderText("four.o Credit Applicant");
                                    input1.setContentText("How much credit would the customer like to purchase?");
                                    input1.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                                    input1.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                                    // showAndWait blocks until the dialog closes and returns an
                                    // empty Optional on cancel, in which case nothing is added.
                                    Optional<Integer> f1 = input1.showAndWait();

                                    if(f1.isPresent()) {
                                        transaction.addProduct(product, f1.get());

                                        button.setText(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                                    }
                                });

                                gridPane.add(pane1, 0, 0);

                                Scene dialogScene = new Scene(gridPane);
                                dialogScene.getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());

                                dialog.setScene(dialogScene);
                                dialog.centerOnScreen();
                                dialog.show();

                                pane1.requestScanFocus();
                            }
                            else {
                                NumberDialog input = new NumberDialog(0);
                                input.setTitle("four.o Credit Applicant");
                                input.setHeaderText("four.o Credit Applicant");
                                input.setContentText("How much credit would the customer like to purchase?");
                                input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                                Optional<Integer> f = input.showAndWait();

                                if(f.isPresent()) {
                                    transaction.addProduct(product, f.get());

                                    button.setText(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                                }
                            }
                        }
                        else {
                            // A card replacement is refused outright when no card printer is
                            // mapped, and otherwise needs a user who has a stored image.
                            if(product.getType() == ProductType.CARD_REPLACEMENT) { //Checks that card printer is loaded
                                if(ctx.cardPrinter() == null) {
                                    Dialogs.alert(Alert.AlertType.ERROR, "Device Not Found", "Device Not Found", "No card printer available for this register.").show();
                                    return;
                                }
                                else if(transaction.getUser() == null) {
                                    Stage dialog = new Stage();
                                    dialog.setTitle("User Utility");
                                    dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                                    dialog.initModality(Modality.APPLICATION_MODAL);
                                    dialog.initOwner(stage);


                                    GridPane gridPane = Layouts.createUniformGrid(1, 1);
                                    UserSearchPane pane1 = new UserSearchPane(ctx);
                                    pane1.addUserSelectionListener(userEvent -> {
                                        dialog.close();

                                        // A user without an image is not attached to the cart and
                                        // no card replacement is added.
                                        if(ctx.db.utility.image(userEvent.getUser()) == null) {
                                            Dialogs.alert(Alert.AlertType.ERROR, "User Image Missing", "User Image Missing", "Image must be set for a user to receive a card replacement.").show();
                                        }
                                        else {
                                            setTransactionUser(userEvent.getUser());

                                            transaction.addProduct(product, 1);
                                            button.setText(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                                        }
                                    });

                                    gridPane.add(pane1, 0, 0);

                                    Scene dialogScene = new Scene(gridPane);
                                    dialogScene.getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());

                                    dialog.setScene(dialogScene);
                                    dialog.centerOnScreen();
                                    dialog.show();

                                    pane1.requestScanFocus();
                                }
                                else {
                                    // A user is already attached, so the card replacement is added
                                    // without the image check made in the dialog path.
                                    transaction.addProduct(product, 1);
                                    button.setText(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                                }
                            }
                            else { //Adds product to the cart
                                // Any other miscellaneous product is added one at a time with no
                                // user needed.
                                transaction.addProduct(product, 1);
                                button.setText(product.getName() + String.format("\n$%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                            }
                        }
                    }
                    else
                        Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", "You cannot purchase more than " + limit + " " + product.getName().toLowerCase() + " per user.").show();
                });
                // The product index gives the cell: index 5 lands in column 1 of row 1.
                pane.add(button, i % 4, i / 4);
                ++i;
            }

            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(pane);
            scrollPane.setFitToWidth(true);

            return scrollPane;
        });

        // Builds the checkout table and its button bar; it assigns the view field, which is what
        // lets updateDisplay and setTransactionUser reach the table rows.
        mapping.put("Checkout", new Callable<Node>() {
            @Override
            public Node call() throws Exception {
                GridPane pane = Layouts.createUniformGrid(1, 2);
                pane.setPadding(new Insets(15, 15, 15, 15));
                pane.setVgap(10); //Vertical gap between rows approximating a utility bar on the bottom of the split pane
                view = new TableView<>();
                view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                // The rows start as the cart's current product entries; updateDisplay replaces
                // this list after each change.
                view.setItems(FXCollections.observableArrayList(transaction.getProducts().entrySet()));

                //First column grabs product names from transactions
                TableColumn<Map.Entry<Product, Integer>, String> name = new TableColumn<>("Name");
                // The displayed name depends on type: passes show the course name with it repeated
                // in parentheses, tickets show course name and heading, other products show their
                // own name.
                name.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Name of product

                    @Override
                    public String getValue() {
                        Product product = cellData.getValue().getKey();

                        switch(product.getType()) {
                            case SEASON_PASS:
                                return product.getPass().getCourse().getName() + " (" + product.getPass().getCourse().getName() + ")";
                            case SESSION_TICKET:
                                TutoringSession session = product.getSession();
                                Course course = session.getCourse();
                                return course.getName() + " " + session.getHeading();
                            default:
                                return product.getName();
                        }
                    }

                });
                // Each column uses the same cell shape: centered text with a tooltip holding the
                // full value, cleared when the cell is empty.
                name.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });

                // Unit price to two decimals; this and the following numeric columns are fixed at
                // 100 pixels, leaving the remaining width to the name column.
                TableColumn<Map.Entry<Product, Integer>, String> unitPrice = new TableColumn<>("Unit Price");
                unitPrice.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Price of product

                    @Override
                    public String getValue() {
                        return String.format("%.2f", cellData.getValue().getKey().getPrice());
                    }

                });
                unitPrice.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });
                unitPrice.setMinWidth(100);
                unitPrice.setMaxWidth(100);
                unitPrice.setPrefWidth(100);

                TableColumn<Map.Entry<Product, Integer>, String> amount = new TableColumn<>("Amount");
                amount.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Number of instance of the product

                    @Override
                    public String getValue() {
                        // The entry's value is the quantity of that product in the cart.
                        return String.valueOf(cellData.getValue().getValue());
                    }

                });
                amount.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });
                amount.setMinWidth(100);
                amount.setMaxWidth(100);
                amount.setPrefWidth(100);

                TableColumn<Map.Entry<Product, Integer>, String> price = new TableColumn<>("Total Price");
                price.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Product price times quantity

                    @Override
                    public String getValue() {
                        // Line total before discount: a unit price of 12.50 with quantity 3 shows
                        // 37.50.
                        return String.format("%.2f", cellData.getValue().getKey().getPrice() * cellData.getValue().getValue());
                    }

                });
                price.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });
                price.setMinWidth(100);
                price.setMaxWidth(100);
                price.setPrefWidth(100);

                TableColumn<Map.Entry<Product, Integer>, String> discountColumn = new TableColumn<>("Discount");
                discountColumn.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Discount applied to the product

                    @Override
                    public String getValue() {
                        // A product without a rebate shows 0.00; a rebate of 5 is shown negated as
                        // -5.00.
                        Rebate rebate = getTransaction().getRebate(cellData.getValue().getKey());

                        return String.format("%.2f", rebate == null ? 0 : -rebate.getAmount());
                    }

                });
                discountColumn.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });
                discountColumn.setMinWidth(100);
                discountColumn.setMaxWidth(100);
                discountColumn.setPrefWidth(100);


                TableColumn<Map.Entry<Product, Integer>, String> netPrice = new TableColumn<>("Net Price");
                netPrice.setCellValueFactory(cellData -> new ObservableValueBase<String>() { //Product price times quantity minus discount

                    @Override
                    public String getValue() {
                        Map.Entry<Product, Integer> entry = cellData.getValue();
                        Rebate rebate = getTransaction().getRebate(entry.getKey());

                        // Line total minus that product's rebate: 37.50 with a 5 rebate shows
                        // 32.50.
                        return String.format("%.2f", entry.getKey().getPrice() * entry.getValue() - (rebate == null ? 0 : rebate.getAmount()));
                    }

                });
                netPrice.setCellFactory(column -> {
                    TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if(empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }

                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                });
                netPrice.setMinWidth(100);
                netPrice.setMaxWidth(100);
                netPrice.setPrefWidth(100);

                view.getColumns().addAll(name, unitPrice, amount, price, discountColumn, netPrice); //Store these column values

                pane.add(view, 0, 0);

                // Column 0 holds add, remove, discount and voucher; column 1 the cash,
                // credit/debit, credit and check payments; column 2 the fixed cash amounts; column
                // 3 user and clear buttons; column 4 the totals, the drawer and Send.
                GridPane bottomPane = Layouts.createUniformGrid(5, 4); //5c 4r
                bottomPane.setHgap(10); //Horizontal gap between columns approximating a utility bar on the bottom of the split pane
                bottomPane.setVgap(10);

                GridPane totalDisplay = Layouts.createUniformGrid(2, 4); //2c 4r grid to display total, discount, paid, and due values
                totalDisplay.setPadding(new Insets(10, 10, 10, 10));

                //Align values on the right
                GridPane.setHalignment(total, HPos.RIGHT);
                GridPane.setHalignment(discounts, HPos.RIGHT);
                GridPane.setHalignment(amountPaid, HPos.RIGHT);
                GridPane.setHalignment(amountDue, HPos.RIGHT);

                //Add labels representing the values accompanying header labels
                totalDisplay.add(new Label("Total"), 0, 0);
                totalDisplay.add(total, 1, 0);
                totalDisplay.add(new Label("Discounts"), 0, 1);
                totalDisplay.add(discounts, 1, 1);
                totalDisplay.add(new Label("Amount Paid"), 0, 2);
                totalDisplay.add(amountPaid, 1, 2);
                totalDisplay.add(new Label("Amount Due"), 0, 3);
                totalDisplay.add(amountDue, 1, 3);

                // The totals block spans one column and two rows at the top right of the bar.
                bottomPane.add(totalDisplay, 4, 0, 1, 2); //Add display to utility bar

                // Fills the totals labels as soon as they are placed, before any handler is
                // attached.
                updateDisplay();


                // Suggests the full amount due, computed the same way as updateDisplay: total 40,
                // discounts 5 and paid 20 suggest 15; a larger entered amount is accepted and
                // leaves a negative due.
                cash.setOnAction(event -> { //Adds cash payment of the desired amount (to be later determined by a popup alert)
                    float sum = 0;

                    for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;

                    for(Payment payment: transaction.getPayments())
                        paid += payment.getAmount();

                    float discountSum = 0;

                    for(Rebate rebate: transaction.getRebates())
                        discountSum += rebate.getAmount();

                    float due = sum - discountSum - paid;

                    DecimalDialog input = new DecimalDialog(due);
                    input.setTitle("Cash Applicant");
                    input.setHeaderText("Cash Applicant");
                    input.setContentText("How much cash would you like to apply?");
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<Float> f = input.showAndWait();

                    // No payment is recorded for a cancelled dialog or an empty cart.
                    if(f.isPresent() && !getTransaction().empty()) {
                        getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, f.get()));
                        updateDisplay();
                    }
                });
                creditDebit.setOnAction(event -> { //Adds credit/debit payment of the desired amount (to be later determined by a popup alert)
                    float sum = 0;

                    for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;

                    for(Payment payment: transaction.getPayments())
                        paid += payment.getAmount();

                    float discountSum = 0;

                    for(Rebate rebate: transaction.getRebates())
                        discountSum += rebate.getAmount();

                    float due = sum - discountSum - paid;

                    DecimalDialog input = new DecimalDialog(due);
                    input.setTitle("Credit/Debit Applicant");
                    input.setHeaderText("Credit/Debit Applicant");
                    input.setContentText("How much of a credit/debit charge would you like to apply?");
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<Float> f = input.showAndWait();

                    if(f.isPresent() && !getTransaction().empty()) {
                        getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CREDIT_DEBIT, f.get()));
                        updateDisplay();
                    }
                });
                // Needs a user with a nonzero credit balance; the suggested amount is the smaller
                // of that balance and the amount due, so a balance of 8 against 15 due suggests 8.
                landarelCredit.setOnAction(event -> {
                    User user = getTransaction().getUser();

                    if(user == null)
                        return;

                    float funds = ctx.db.utility.balance(user);

                    if(funds == 0) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Insufficient Funds", "Insufficient Funds", user.getFirstName() + " does not have any four.o credit.").show();
                        return;
                    }

                    float sum = 0;

                    for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;

                    for(Payment payment: transaction.getPayments())
                        paid += payment.getAmount();

                    float discountSum = 0;

                    for(Rebate rebate: transaction.getRebates())
                        discountSum += rebate.getAmount();

                    float due = Math.min(funds, sum - discountSum - paid);

                    DecimalDialog input = new DecimalDialog(due);
                    input.setTitle("four.o Credit Applicant");
                    input.setHeaderText("four.o Credit Applicant");
                    input.setContentText("How much of four.o credit would you like to apply?");
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<Float> f = input.showAndWait();

                    // An amount above the user's balance is silently ignored, and an accepted
                    // amount goes through addFund rather than being recorded as a Payment.
                    if(f.isPresent() && f.get() <= funds && !getTransaction().empty()) {
                        getTransaction().addFund(f.get());

                        updateDisplay();
                    }
                });
                // Same suggestion and guards as the cash dialog, but the payment is recorded with
                // the check payment type.
                check.setOnAction(event -> { //Adds check payment of the desired amount (to be later determined by a popup alert)
                    float sum = 0;

                    for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;

                    for(Payment payment: transaction.getPayments())
                        paid += payment.getAmount();

                    float discountSum = 0;

                    for(Rebate rebate: transaction.getRebates())
                        discountSum += rebate.getAmount();

                    float due = sum - discountSum - paid;

                    DecimalDialog input = new DecimalDialog(due);
                    input.setTitle("Check Applicant");
                    input.setHeaderText("Check Applicant");
                    input.setContentText("What is the amount of the check that you would like to apply?");
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<Float> f = input.showAndWait();

                    if(f.isPresent() && !getTransaction().empty()) {
                        getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CHECK, f.get()));
                        updateDisplay();
                    }
                });
                // No dialog: the fixed amount is added as a cash payment unless the cart is empty.
                twentyCash.setOnAction(event -> {
                    if(getTransaction().empty())
                        return;

                    getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 20.f));
                    updateDisplay();
                });
                tenCash.setOnAction(event -> {
                    if(getTransaction().empty())
                        return;

                    getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 10.f));
                    updateDisplay();
                });
                fiveCash.setOnAction(event -> {
                    if(getTransaction().empty())
                        return;

                    getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 5.f));
                    updateDisplay();
                });
                oneCash.setOnAction(event -> {
                    if(getTransaction().empty())
                        return;

                    getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 1.f));
                    updateDisplay();
                });

                // For products that are not passes or tickets getOwned returns -1, so owned is
                // clamped to 0 and only the cart quantity is compared with the limit.
                add.setOnAction(event -> { //Increases quantities of items from the transaction
                    Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem(); //Product selected

                    if(selected == null)
                        return;

                    Product p = selected.getKey();

                    int limit = p.getLimit();

                    if(getTransaction().getUser() != null) {
                        User u = getTransaction().getUser();
                        int owned = Math.max(0, getOwned(u, p));
                        int inCart = getTransaction().getQuantity(p);

                        // With limit 3 and nothing owned, a third copy in the cart blocks a
                        // fourth; a limit of -1 never blocks.
                        if(limit != -1 && owned + inCart >= limit) {
                            String type = "session ticket";
                            String content;

                            // The message names season passes for pass products and session
                            // tickets otherwise, using the plural unless the count is 1.
                            if(owned == 0) {
                                if(limit != 1)
                                    type += 's';

                                if(p.getType() == ProductType.SEASON_PASS) {
                                    if(limit == 1)
                                        type = "season pass";
                                    else
                                        type = "season passes";
                                }

                                content = "You cannot purchase more than " + limit + " " + type + " per user.";
                            }
                            else {
                                if(owned != 1)
                                    type += 's';

                                if(p.getType() == ProductType.SEASON_PASS) {
                                    if(owned == 1)
                                        type = "season pass";
                                    else
                                        type = "season passes";
                                }

                                content = u.getFirstName() + " " + u.getLastName() + " owns " + owned + " " + type + ". Only " + inCart + " more can be purchased.";
                            }

                            Dialogs.alert(Alert.AlertType.ERROR, "Product Limit", "Product Limit", content).show();
                        }
                        else {
                            // Updates both the row's entry value and the cart, then refreshes
                            // totals and the table.
                            selected.setValue(selected.getValue() + 1);
                            getTransaction().addProduct(p, 1);
                            updateDisplay();
                        }
                    }
                    else {
                        selected.setValue(selected.getValue() + 1);
                        getTransaction().addProduct(p, 1);
                        updateDisplay();
                    }
                });
                // Rejects a discount once the product's rebate already covers its whole line
                // total, then asks for an amount capped by both the line total and the amount
                // still due.
                discount.setOnAction(event -> { //Applies discount to selected item
                    MockTransaction transaction = getTransaction();

                    if(transaction.empty())
                        return;

                    Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem();

                    if(selected == null)
                        return;

                    Product product = selected.getKey();
                    Rebate rebate = transaction.getRebate(product);

                    if(rebate != null && rebate.getAmount() >= product.getPrice() * selected.getValue()) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Discount Excess", "Discount Excess", "Discount is already at 100% of the product's value.").show();
                        return;
                    }

                    float sum = 0;

                    for(Map.Entry<Product, Integer> entry: CashRegister.this.transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;

                    for(Payment payment: CashRegister.this.transaction.getPayments())
                        paid += payment.getAmount();

                    float discountSum = 0;

                    for(Rebate r: CashRegister.this.transaction.getRebates())
                        discountSum += r.getAmount();

                    // The cap is the smaller of the line total and the outstanding balance: price
                    // 20, quantity 2 and 30 due give a cap of 30.
                    float due = Math.min(CashRegister.this.transaction.getQuantity(product) * product.getPrice(), sum - discountSum - paid);

                    // In that example the suggestion is min(10, 30) = 10.
                    DecimalDialog input = new DecimalDialog(Math.min(product.getPrice() / 2, due)); //Suggests half the product price, capped at the amount due
                    input.setTitle("Discount Applicant");
                    input.setHeaderText("Discount Applicant");
                    input.setContentText("How much of a discount would you like to apply?\n" + String.format("Price: $%.2f", product.getPrice()) + "\nValues exceeding the price of the product will be capped at the product price."); //Displays price in description
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<Float> f = input.showAndWait();

                    if(f.isPresent() && !getTransaction().empty()) {
                        // The entered value is capped at the computed cap before being recorded,
                        // so entering 50 in the example records 30.
                        getTransaction().addRebate(product, Math.min(due, f.get()));
                        updateDisplay();
                    }
                });
                // Reads a scanned code through a masked dialog, accepts only a voucher code of the
                // current semester that is neither redeemed nor already in the cart, and adds it
                // to the cart.
                voucher.setOnAction(event -> { //Applies voucher to the transaction.
                    PasswordDialog dialog = new PasswordDialog();
                    dialog.setTitle("Voucher Applicant");
                    dialog.setHeaderText("Voucher Applicant");
                    dialog.setContentText("Scan");
                    dialog.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    dialog.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<String> s = dialog.showAndWait();

                    if(s.isPresent()) {
                        // The pattern is anchored at the start and find stops at the digits, so
                        // any trailing characters are ignored.
                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+"); //Only accepts format "xid#" where x is the letter associated with the type and # is the ID
                        Matcher matcher = pattern.matcher(s.get().toLowerCase());
                        if(matcher.find())
                        {
                            String input = matcher.group(0);
                            // Splitting on "id" separates the type letter from the number: a scan
                            // of "VID42x" becomes "vid42" and then the parts "v" and "42".
                            String[] inputArray = input.split("id");
                            // Only the letter v is handled; any other matched letter gets the
                            // invalid-format message.
                            if(inputArray[0].equals("v")) { //Voucher
                                // Only vouchers dated within the current semester are candidates,
                                // so an id from another semester reports Voucher not found.
                                List<Voucher> vouchers = ctx.db.select(Voucher.class).between("date", semester.getStartDate(), semester.getEndDate()).find();

                                Voucher v = null;

                                String in = inputArray[1];

                                if(!in.isEmpty()) {
                                    int id = Integer.parseInt(inputArray[1]); //ID of voucher

                                    // Linear search by id over the semester's vouchers; v stays
                                    // null when no id matches, which scanVoucher reports as not
                                    // found.
                                    for(Voucher voucher: vouchers) {
                                        if(voucher.getId() == id)
                                            v = voucher;
                                    }

                                    switch(scanVoucher(v)) {
                                        case VOUCHER_ACCEPTED:
                                            getTransaction().addVoucher(v);
                                            updateDisplay();
                                            break;
                                        case VOUCHER_NOT_FOUND:
                                            Dialogs.alert(Alert.AlertType.ERROR, "Invalid Voucher", "Invalid Voucher", "Voucher not found.").show();
                                            break;
                                        case VOUCHER_DUPLICATE:
                                            Dialogs.alert(Alert.AlertType.ERROR, "Invalid Voucher", "Invalid Voucher", "Voucher already redeemed.").show();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                else
                                    Dialogs.alert(Alert.AlertType.ERROR, "Input Error", "Input Error", "Invalid ID format.\nPlease scan a valid voucher.").show();

                            }
                            else {
                                Dialogs.alert(Alert.AlertType.ERROR, "Input Error", "Input Error", "Invalid ID format.\nPlease scan a valid voucher.").show();
                            }
                        }
                    }
                });
                // Opens a modal user search; choosing a user attaches it through
                // setTransactionUser, which may trim the cart, and then closes the dialog.
                user.setOnAction(event -> { //Allows user to select transaction user
                    Stage dialog = new Stage();
                    dialog.setTitle("Transaction User Utility");
                    dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                    dialog.initModality(Modality.APPLICATION_MODAL);
                    dialog.initOwner(stage);

                    UserSearchPane pane1 = new UserSearchPane(ctx, true);
                    pane1.addUserSelectionListener(userEvent -> {
                        setTransactionUser(userEvent.getUser());
                        dialog.close();
                    });

                    Scene dialogScene = new Scene(pane1);
                    dialogScene.getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());

                    dialog.setScene(dialogScene);
                    dialog.centerOnScreen();
                    dialog.show();

                    pane1.requestScanFocus();
                });
                clearPayments.setOnAction(event -> { //Removes all payments from the transaction
                    getTransaction().clearPayments();
                    updateDisplay();
                });
                clearDiscounts.setOnAction(event -> { //Removes all discounts from the transaction
                    getTransaction().clearDiscounts();
                    updateDisplay();
                });
                // Empties the cart and resets the user caption to Guest before refreshing totals
                // and buttons.
                clear.setOnAction(event -> { //Clears the current transaction
                    getTransaction().clear();
                    user.setText("Guest");
                    updateDisplay();
                });
                // Refuses to start unless both the receipt and card printers are mapped, even when
                // the cart holds no card replacement, and then asks for confirmation with Send as
                // the default button.
                send.setOnAction(event -> { //Sends transaction to server
                    if(ctx.receiptPrinter() == null || ctx.cardPrinter() == null) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Printer Error", "Printer Error", "Some printers have not been mapped.\nNavigate to settings and update these before sending transactions.").show();
                        return;
                    }
                    ButtonType s = new ButtonType("Send");
                    ButtonType c = new ButtonType("Cancel");
                    Alert confirm = Dialogs.alert(Alert.AlertType.CONFIRMATION,
                            "Transaction Confirmation", "Transaction Confirmation",
                            "Are you sure you want to finish the transaction?",
                            s, c);

                    ((Button)confirm.getDialogPane().lookupButton(s)).setDefaultButton(true);
                    confirm.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    confirm.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    Optional<ButtonType> result = confirm.showAndWait();
                    ButtonType type = result.get();

                    if(type == s) {
                        try {
                            // A TransactionException here is reported as a remaining balance and
                            // leaves the cart as it was.
                            final Transaction transaction = getTransaction().create(ctx);

                            //null return indicates a network error
                            if(transaction != null) {
                                //Generate new password if one is not already set for the user
                                String password = null;
                                User user = transaction.getUser();

                                // A user with no stored password, null or empty, gets a random
                                // 10-character one; only the hash is saved, and the plain value is
                                // passed to the receipt.
                                if(user != null && ("".equals(user.getPassword()) || user.getPassword() == null)) {
                                    password = PasswordHashing.generateRandomString(10);

                                    String hashedPass = PasswordHashing.generateHash(password);
                                    user.setPassword(hashedPass);
                                    ctx.db.saveOrUpdate(user);
                                }

                                //Attr set to print along the full length of the receipt up to its cutter
                                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                                // Receipt media area is 3.1 by 11 inches from the top-left corner;
                                // the same attributes are reused for guest tickets.
                                attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));

                                // A failed receipt print only shows an alert, because the
                                // transaction has already been created by this point.
                                if(!ctx.receiptPrinter().print(new Receipt(transaction, ctx.user(), password), attr))
                                    Dialogs.alert(
                                            Alert.AlertType.ERROR,
                                            "Printing Error", "Printing Error",
                                            "Unable to print receipt.\nTransaction number " + transaction.getId() + " was added to the database.\n Go to utilities to print manually."
                                    ).show();

                                //If guest, print out single tickets as they do not have a card and will need to remember their tickets
                                if(transaction.getUser() == null) {
                                    // Each session-ticket sale of a guest is looked up as its
                                    // purchased ticket and printed separately; a failed print
                                    // alerts and the loop continues with the next sale.
                                    for(Sale sale: transaction.getSales()) {
                                        if(sale.getProduct().getType() == ProductType.SESSION_TICKET) {
                                            PurchasedTicket ticket = ctx.db.utility.ticket(sale);

                                            if(!ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                                                Dialogs.alert(
                                                    Alert.AlertType.ERROR,
                                                    "Printing Error", "Printing Error",
                                                    "Unable to print ticket.\nTicket number " + ticket.getId() + " was added to the database.\n Go to utilities to print manually."
                                                ).show();
                                            }
                                        }
                                    }
                                }

                                //For users only, print a new card if a card replacement is in the transaction
                                if(transaction.getUser() != null) {
                                    for(Sale sale: transaction.getSales()) {
                                        // Card media is 2.125 by 3.37 inches at 300 dpi and high
                                        // quality.
                                        if(sale.getProduct().getType() == ProductType.CARD_REPLACEMENT) {
                                            HashPrintRequestAttributeSet attr2 = new HashPrintRequestAttributeSet();
                                            attr2.add(new MediaPrintableArea(0, 0, 2.125f, 3.37f, MediaPrintableArea.INCH));
                                            attr2.add(new PrinterResolution(300, 300, PrinterResolution.DPI));
                                            attr2.add(PrintQuality.HIGH);

                                            CardIssue issue = new CardIssue(new Date(), sale, transaction.getUser());

                                            // The card is printed only if the issue record saves,
                                            // and a print record is saved only if the print
                                            // succeeds.
                                            if(ctx.db.saveOrUpdate(issue, sale)) {
                                                if(ctx.cardPrinter().print(new UserCard(ctx, transaction.getUser()), attr2)) {
                                                    CardPrint print = new CardPrint(new Date(), sale, transaction.getUser());
                                                    ctx.db.saveOrUpdate(print, transaction.getUser(), sale);
                                                }
                                                else
                                                    Dialogs.alert(
                                                        Alert.AlertType.ERROR,
                                                        "Printing Error", "Printing Error",
                                                        "Unable to print card. Go to User Module to print manually."
                                                    ).show();
                                            }

                                            // Stops after the first card-replacement sale, so one
                                            // Send prints at most one card.
                                            break;
                                        }
                                    }
                                }

                                // The cart is cleared and the caption reset only after a created
                                // transaction; on a null result or exception the cart stays for
                                // another try.
                                getTransaction().clear();
                                CashRegister.this.user.setText("Guest");
                                updateDisplay();

                                // The cached User records are refreshed after the send, which may
                                // have saved a new password for the transaction's user.
                                ctx.db.cache.refresh(User.class);
                            }
                            else
                                Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with server. Please try again.").show();
                        } catch(TransactionException e) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Transaction Error", "Transaction Error", "Remaining balance to be paid on the transaction.").show();
                            e.printStackTrace();
                        }
                    }
                });

                // Keeps add, remove and discount usable only while a row is selected;
                // updateDisplay applies the same rule after each refresh.
                view.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    add.setDisable(newValue == null); //Prevents addition, removal, and discount application unless an item is selected
                    remove.setDisable(newValue == null);
                    discount.setDisable(newValue == null);
                });

                // A quantity of 1 removes both the row and the product from the cart; a higher
                // quantity is lowered by one through addProduct with -1.
                remove.setOnAction(event -> { //Removes one of the selected item from the transaction
                    Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem();

                    if(selected == null)
                        return;

                    if(selected.getValue() == 1) {
                        view.getItems().remove(selected);
                        getTransaction().removeProduct(selected.getKey());
                    }
                    else {
                        selected.setValue(selected.getValue() - 1);
                        getTransaction().addProduct(selected.getKey(), -1);
                    }

                    updateDisplay();
                });

                // Built locally rather than as a field, since no other method changes its state;
                // it reports a missing drawer mapping instead of opening.
                Button drawer = new Button("Open Drawer");
                drawer.setOnAction(event -> {
                    if(ctx.cashDrawer() == null) {
                        Dialogs.alert(
                            Alert.AlertType.WARNING,
                            "Drawer Error", "Drawer Error",
                            "Cash Drawer has not been mapped.\nNavigate to settings and update this mapping to the receipt printer that the drawer is plugged into."
                        ).show();

                        return;
                    }

                    ctx.cashDrawer().open();
                });
                // Each button has its maximum size raised and fill flags set so it stretches to
                // fill its whole grid cell.
                GridPane.setFillHeight(add, true);
                GridPane.setFillWidth(add, true);
                add.setMaxWidth(Double.MAX_VALUE);
                add.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(add, 0, 0);
                GridPane.setFillHeight(remove, true);
                GridPane.setFillWidth(remove, true);
                remove.setMaxWidth(Double.MAX_VALUE);
                remove.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(remove, 0, 1);
                GridPane.setFillHeight(discount, true);
                GridPane.setFillWidth(discount, true);
                discount.setMaxWidth(Double.MAX_VALUE);
                discount.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(discount, 0, 2);
                GridPane.setFillHeight(voucher, true);
                GridPane.setFillWidth(voucher, true);
                bottomPane.add(voucher, 0, 3);
                voucher.setMaxWidth(Double.MAX_VALUE);
                voucher.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(drawer, true);
                GridPane.setFillWidth(drawer, true);
                drawer.setMaxWidth(Double.MAX_VALUE);
                drawer.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(drawer, 4, 2);
                GridPane.setFillHeight(cash, true);
                GridPane.setFillWidth(cash, true);
                bottomPane.add(cash, 1, 0);
                cash.setMaxWidth(Double.MAX_VALUE);
                cash.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(creditDebit, true);
                GridPane.setFillWidth(creditDebit, true);
                bottomPane.add(creditDebit, 1, 1);
                creditDebit.setMaxWidth(Double.MAX_VALUE);
                creditDebit.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(landarelCredit, true);
                GridPane.setFillWidth(landarelCredit, true);
                bottomPane.add(landarelCredit, 1, 2);
                landarelCredit.setMaxWidth(Double.MAX_VALUE);
                landarelCredit.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(check, true);
                GridPane.setFillWidth(check, true);
                bottomPane.add(check, 1, 3);
                check.setMaxWidth(Double.MAX_VALUE);
                check.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(twentyCash, true);
                GridPane.setFillWidth(twentyCash, true);
                bottomPane.add(twentyCash, 2, 0);
                twentyCash.setMaxWidth(Double.MAX_VALUE);
                twentyCash.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(tenCash, true);
                GridPane.setFillWidth(tenCash, true);
                bottomPane.add(tenCash, 2, 1);
                tenCash.setMaxWidth(Double.MAX_VALUE);
                tenCash.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(fiveCash, true);
                GridPane.setFillWidth(fiveCash, true);
                bottomPane.add(fiveCash, 2, 2);
                fiveCash.setMaxWidth(Double.MAX_VALUE);
                fiveCash.setMaxHeight(Double.MAX_VALUE);
                GridPane.setFillHeight(oneCash, true);
                GridPane.setFillWidth(oneCash, true);
                oneCash.setMaxWidth(Double.MAX_VALUE);
                oneCash.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(oneCash, 2, 3);
                GridPane.setFillHeight(user, true);
                GridPane.setFillWidth(user, true);
                user.setMaxWidth(Double.MAX_VALUE);
                user.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(user, 3, 0);
                GridPane.setFillHeight(clear, true);
                GridPane.setFillWidth(clear, true);
                clear.setMaxWidth(Double.MAX_VALUE);
                clear.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(clear, 3, 1);
                GridPane.setFillHeight(clearPayments, true);
                GridPane.setFillWidth(clearPayments, true);
                clearPayments.setMaxWidth(Double.MAX_VALUE);
                clearPayments.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(clearPayments, 3, 2);
                GridPane.setFillHeight(clearDiscounts, true);
                GridPane.setFillWidth(clearDiscounts, true);
                clearDiscounts.setMaxWidth(Double.MAX_VALUE);
                clearDiscounts.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(clearDiscounts, 3, 3);
                GridPane.setFillHeight(send, true);
                GridPane.setFillWidth(send, true);
                send.setMaxWidth(Double.MAX_VALUE);
                send.setMaxHeight(Double.MAX_VALUE);
                bottomPane.add(send, 4, 3);

                // Run again once all handlers and buttons are in place so the enabled states match
                // the current cart.
                updateDisplay();

                pane.add(bottomPane, 0, 1);

                return pane;
            }
        });

        // The review panel builder receives this register and the context.
        mapping.put("Review", new CashRegisterClosure2(this, ctx));

        // Called only when a current semester exists; the constructor returns earlier otherwise.
        setMapping(mapping);
    }

    //Updates user field on transactions and modifies quantities of items in order to avoid product limits
    private void setTransactionUser(User u) {
        // Attaches the user first and then walks every cart line, because the removal and trimming
        // below depend on who owns what; a null user is treated as a guest.
        MockTransaction transaction = getTransaction();

        transaction.setUser(u);

        // A guest may not hold season passes or card replacements, so each one found is removed
        // from the cart and the table with a warning.
        if(u == null) {
            user.setText("Guest");

            //Check for items limited to only persistent accounts
            for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet()) {
                if(entry.getKey().getType() == ProductType.SEASON_PASS) {
                    Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit",
                        "A guest can not purchase a " + entry.getKey().getPass().getCourse().getName() + " - " + entry.getKey().getPass().getCourse().getName() + " season pass. Season pass removed from cart.")
                        .show();

                    if(view != null)
                        view.getItems().remove(entry);
                    transaction.removeProduct(entry.getKey());
                    updateDisplay();
                }
                else if(entry.getKey().getType() == ProductType.CARD_REPLACEMENT) {
                    Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit",
                        "A guest can not purchase a card replacement. Card replacement removed from cart.")
                        .show();

                    if(view != null)
                        view.getItems().remove(entry);
                    transaction.removeProduct(entry.getKey());
                    updateDisplay();
                }
            }
        }
        else {
            // For a user each line with a limit other than -1 is checked: passes and tickets
            // against owned plus in-cart copies, other products against the cart quantity alone.
            user.setText(u.getFirstName());

            for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet()) {
                Product p = entry.getKey();
                int inCart = transaction.getQuantity(p);
                int owned = getOwned(u, p); //Interger representation of product of product owned by a user
                int limit = p.getLimit();

                if(limit != -1) {
                    String msg = "";
                    String userName = u.getFirstName() + " " + u.getLastName();

                    switch(p.getType()) {
                        case SEASON_PASS:
                            String description2 = p.getPass().getCourse().getName();

                            String pass = "season pass";
                            String pass2 = "season pass";

                            // Uses > rather than the >= of the add paths, because only copies
                            // already over the limit are removed here.
                            if(owned + inCart > limit) {
                                // When the user already owns the limit, the whole line is removed;
                                // otherwise only the excess is trimmed.
                                if (owned >= limit) {
                                    if(owned != 1)
                                        pass +=  "es";


                                    if(inCart != 1)
                                        pass2 +=  "es";


                                    msg = userName + " owns " + owned + " " + pass + " for " + description2 + ". " + inCart + " " + pass2 + " removed from cart.";
                                    if(view != null)
                                        view.getItems().remove(entry);
                                    transaction.removeProduct(entry.getKey());
                                } else {
                                    // The excess is what the cart holds beyond the remaining
                                    // allowance: limit 1, none owned and 3 in the cart give 3 - (1
                                    // - 0) = 2 removed, keeping 1.
                                    int diff = inCart - (limit - owned);

                                    if(diff != 1)
                                        pass2 += "es";


                                    if (owned == 0) {
                                        if(limit != 1)
                                            pass +=  "es";


                                        msg = "You can only purchase " + limit + " " + pass + " for " + description2 + " per a user. " + diff + " " + pass2 + " removed from cart.";
                                    } else {
                                        int more = limit - owned;

                                        if(owned != 1)
                                            pass +=  "es";


                                        msg = userName + " owns " + owned + " " + pass + " for " + description2 + ". " + "Only " + more + " more can be purchased. " + diff + " " + pass2 + " removed from cart.";
                                    }

                                    // The row entry and the cart are both lowered by the excess so
                                    // the table and totals agree.
                                    entry.setValue(entry.getValue() - diff);
                                    transaction.addProduct(entry.getKey(), -diff);
                                }

                                Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit", msg)
                                    .show();
                            }

                            break;
                        case SESSION_TICKET:
                            String description = p.getSession().getCourse().getName() + " " + p.getSession().getHeading();

                            String tic = "ticket";
                            String tic2 = "ticket";

                            //Prevents purchase of ticket due to user having season pass for a course
                            if(hasSeasonPass(u, p.getSession().getCourse())) {
                                if(inCart != 1)
                                    tic2 +=  's';


                                msg = userName + " owns a season pass for " + description + ". " + inCart + " " + tic2 + " removed from cart.";
                                if(view != null)
                                    view.getItems().remove(entry);
                                transaction.removeProduct(entry.getKey());

                                Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit", msg)
                                    .show();

                                break;
                            }


                            if(owned + inCart > limit) {
                                if (owned >= limit) {
                                    if(owned != 1)
                                        tic +=  's';


                                    if(inCart != 1)
                                        tic2 +=  's';


                                    msg = userName + " owns " + owned + " " + tic + " for " + description + ". " + inCart + " " + tic2 + " removed from cart.";
                                    if(view != null)
                                        view.getItems().remove(entry);
                                    transaction.removeProduct(entry.getKey());
                                } else {
                                    // Same excess formula as for passes: limit 2, one owned and 3
                                    // in the cart give 3 - (2 - 1) = 2 removed.
                                    int diff = inCart - (limit - owned);

                                    if(diff != 1)
                                        tic2 +=  's';


                                    if (owned == 0) {
                                        if(limit != 1)
                                            tic +=  's';


                                        msg = "You can only purchase " + limit + " " + tic + " for " + description + " per a user. " + diff + " " + tic2 + " removed from cart.";
                                    } else {
                                        int more = limit - owned;

                                        if(owned != 1)
                                            tic +=  's';


                                        msg = userName + " owns " + owned + " " + tic + " for " + description + ". " + "Only " + more + " more can be purchased. " + diff + " " + tic2 + " removed from cart.";
                                    }

                                    entry.setValue(entry.getValue() - diff);
                                    transaction.addProduct(entry.getKey(), -diff);
                                }

                                Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit", msg)
                                        .show();
                            }


                            break;
                        default:
                            String name = p.getName();
                            String name2 = name;

                            // getOwned returns -1 for these types, so ownership is ignored and the
                            // excess is the cart quantity over the limit: limit 2 with 5 in the
                            // cart removes 3.
                            int diff = inCart - limit;

                            if(diff != 1)
                                name2 +=  's';


                            if(limit != 1)
                                name +=  's';


                            // The plural forms above are built for every line, but the message and
                            // trim happen only when the cart exceeds the limit.
                            if(inCart > limit) {
                                msg = "You can only purchase " + limit + " " + name + ". " + diff + " " + name2 + " removed from cart.";
                                Dialogs.alert(Alert.AlertType.WARNING, "Product Limit", "Product Limit", msg)
                                        .show();
                                entry.setValue(entry.getValue() - diff);
                                transaction.addProduct(entry.getKey(), -diff);
                            }

                            break;
                    }
                }
            }

            // One refresh after the loop redraws the totals and the table once for all trims made.
            updateDisplay();
        }
    }

    //Returns -1 if there is no user or the product is not a pass or ticket, otherwise the amount of the product owned by the user
    private int getOwned(User u, Product p) {
        // A null user yields -1, the same value as for products other than passes and tickets.
        if(u == null)
            return -1;

        int owned = 0;

        // Each call runs a fresh database query for the user's purchases and counts those whose
        // product equals p.
        switch(p.getType()) {
            case SEASON_PASS:
                for(PurchasedPass s: ctx.db.select(PurchasedPass.class).equals("user", u).find()) {
                    if(s.getProduct().equals(p))
                        ++owned;
                }

                break;
            case SESSION_TICKET:
                for(PurchasedTicket t: ctx.db.select(PurchasedTicket.class).equals("user", u).find()) {
                    if(t.getProduct().equals(p))
                        ++owned;
                }

                break;
            default:
                owned = -1;
        }

        return owned;
    }

    //Updates totals and enables or disables buttons depending on the transaction's user, contents and balance due
    private void updateDisplay() {
        // Recomputes the four totals from the cart and sets every button's enabled state from the
        // user, the selection and the amount due.
        MockTransaction transaction = getTransaction();

        float sum = 0;

        for(Map.Entry<Product, Integer> entry: transaction.getProducts().entrySet())
            sum += entry.getKey().getPrice() * entry.getValue();

        float paid = 0;

        for(Payment payment: transaction.getPayments())
            paid += payment.getAmount();

        float discountSum = 0;

        for(Rebate rebate: transaction.getRebates())
            discountSum += rebate.getAmount();

        // Example: total 50.00, discounts 10.00 and paid 45.00 give an amount due of -5.00, shown
        // as "$-5.00".
        float due = sum - discountSum - paid;

        total.setText(String.format("$%.2f", sum));
        discounts.setText(String.format("-$%.2f", discountSum));
        amountPaid.setText(String.format("$%.2f", paid));
        amountDue.setText(String.format("$%.2f", due));
        // Send stays disabled while any balance is due or when the cart is empty with a zero
        // total; it also becomes the default button once a nonzero total is fully paid.
        send.setDisable(sum == 0 && transaction.empty() || due > 0); //Set send disable if not total
        send.setDefaultButton(sum != 0 && due <= 0);

        if(view != null) {
            // The column values above never fire change events, so hiding and re-showing the first
            // column is used to make the table refresh the values it displays.
            view.getColumns().get(0).setVisible(false);
            view.getColumns().get(0).setVisible(true);


            if(view.getSelectionModel().getSelectedItem() == null) {
                add.setDisable(true);
                remove.setDisable(true);
                discount.setDisable(true);
            } else {
                add.setDisable(false);
                remove.setDisable(false);
                discount.setDisable(false);
            }

            // Without a user the credit button is always disabled, whatever the balance.
            if(transaction.getUser() == null)
                landarelCredit.setDisable(true);

            // An empty cart or a due of zero or less disables every payment button, including the
            // voucher button.
            if(transaction.empty() || due <= 0) {
                twentyCash.setDisable(true);
                tenCash.setDisable(true);
                fiveCash.setDisable(true);
                oneCash.setDisable(true);
                cash.setDisable(true);
                check.setDisable(true);
                creditDebit.setDisable(true);
                landarelCredit.setDisable(true);
                voucher.setDisable(true);
                landarelCredit.setDisable(true);
            }
            else {
                twentyCash.setDisable(false);
                tenCash.setDisable(false);
                fiveCash.setDisable(false);
                oneCash.setDisable(false);
                cash.setDisable(false);
                check.setDisable(false);
                creditDebit.setDisable(false);
                voucher.setDisable(false);

                // The credit button is only re-enabled when a user is attached, so a guest cart
                // never offers it.
                if(transaction.getUser() != null)
                    landarelCredit.setDisable(false);
            }


            // The rows are rebuilt from the cart each time, so products added or removed anywhere
            // appear in the table after the refresh.
            view.setItems(FXCollections.observableArrayList(this.transaction.getProducts().entrySet()));
        }
    }

    /**
     * True when any pass the user has purchased is for course c; false for a null user, with one
     * database query per call.
     */
    private boolean hasSeasonPass(User u, Course c) {
        if(u == null)
            return false;

        //Checks if the user owns a pass for course c
        for(PurchasedPass s: ctx.db.select(PurchasedPass.class).equals("user", u).find()) {
            if(s.getPass().getCourse().equals(c))
                return true;
        }

        return false;
    }

    public Transaction sendTransaction() throws TransactionException {
        MockTransaction transaction = getTransaction();
        // Creates the pending cart as a transaction through the context, passing on any
        // TransactionException; unlike the Send handler it prints nothing and does not clear the
        // cart.
        return transaction == null ? null : transaction.create(ctx);
    }

    public MockTransaction getTransaction() {
        // Returns the same cart object for the life of the register; changes made through it are
        // what updateDisplay shows.
        return transaction;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * The checks run in order: an unknown voucher is not found, one already linked to a user or a
     * transaction is a duplicate, and one already in this cart is a duplicate too.
     */
    private int scanVoucher(Voucher voucher) {
        if(voucher == null)
            return VOUCHER_NOT_FOUND;

        if(voucher.getUser() != null || voucher.getTransaction() != null)
            return VOUCHER_DUPLICATE;

        for(Voucher v: getTransaction().getVouchers()) {
            if(voucher.equals(v))
                return VOUCHER_DUPLICATE;
        }

        return VOUCHER_ACCEPTED;
    }
}
