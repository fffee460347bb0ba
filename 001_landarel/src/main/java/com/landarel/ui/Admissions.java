/*
 * Lets a scanning worker pick tutoring sessions from a weekly grid, then admit users or guest
 * tickets to them, record head counts and void admissions. Admissions draws one row of session
 * buttons per course for an eight-day window; pressing Start Admissions swaps in a Session built
 * on the same selection list. Session turns scans, searches and list clicks into Admission records
 * and shows a UserPane or TicketPane with the result in its lower center area. Those panes call
 * back into Session to void, update its in-memory admission cache and record purchases made at the
 * door. End Session calls endSession, which clears the selection and restores the weekly grid.
 */
package com.landarel.ui;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.io.HibernateSession;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.HorizontalTriplePane;
import com.landarel.ui.control.VerticalSplitPane;
import com.landarel.ui.control.text.IntField;
import com.landarel.util.Strings;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.ProductType;
import com.landarel.util.db.TransactionException;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * This is the ticket/season pass scanning app.
 * GUI is from the perspective of a regular scanning worker.
 */
public class Admissions extends HorizontalSplitPane {

    /**
     * Shared formatters for the session buttons built in render: the day pattern gives the full
     * weekday name, abbreviated month and two-digit day, and the time formatter uses the locale's
     * short time style for the start and end of each session.
     */
    private final DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
    private final DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Read by render to limit the grid to sessions flagged beta, and read by UserPane through
     * Session's parent reference to hide the Buy Ticket button.
     */
    protected boolean beta;
    /**
     * Holds the week picker and the Start Admissions button, so endSession can put the same view
     * back on the right after a Session is closed.
     */
    private Pane wrapper;
    private AppContext ctx;
    /**
     * Survives every re-render from the week buttons, so a choice made in one week stays chosen
     * after moving to another. Session keeps this same list object as its currentSessions, so
     * clearing it in endSession also empties the list of the Session being closed.
     */
    private List<TutoringSession> choosenSessions = new ArrayList<>();
    /**
     * Tracks the buttons currently showing the toggled style, so endSession can strip that style
     * without walking the grid.
     */
    private List<Button> choosenButtons = new ArrayList<>();
    /**
     * The window is inclusive at both ends and is always moved by the same seven days as endDate,
     * so its length stays at eight days after reset.
     */
    private Property<LocalDate> startDate = new SimpleObjectProperty<>();
    private Property<LocalDate> endDate = new SimpleObjectProperty<>();
    /**
     * Kept as a field so the toggle handlers created in render can enable or disable it as the
     * selection changes.
     */
    private Button startAdmissions = new Button("Start Admissions");

    /**
     * Creates a split pane UI in terms of Admissions
     *
     * @param ctx  App Context
     * @param beta Whether beta mode is on. Only beta sessions are listed and tickets cannot be bought at admission
     */
    public Admissions(AppContext ctx, boolean beta) {
        // A null context is rejected before any field is set, because render and Session both
        // query through ctx.db.
        if (ctx == null) throw new IllegalArgumentException();

        this.beta = beta;
        this.ctx = ctx;

        // The upper cell of this grid gets the week view and the lower cell gets the start button;
        // setRight(wrapper) at the end of the constructor shows it.
        GridPane wrapper = Layouts.createSingleColumnGrid(90, 10);
        // Gives the full width to the right side, leaving the left side of the split pane empty
        // while the session picker is shown.
        setRightPercentage(100);
        setLeftPercentage(0);

        // The scroll pane lives in a one-cell grid so the centering applied by
        // centerGridComponents at the bottom of the constructor can act on it.
        GridPane content = Layouts.createUniformGrid(1, 1);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        content.add(scrollPane, 0, 0);

        Label startDateLabel = new Label(startDate.toString());
        Label endDateLabel = new Label(endDate.toString());

        // These listeners keep the header labels in step with the window, formatting the date as
        // the full month name followed by the unpadded day of the month; they assume the new value
        // is never null, which holds because only the reset and week buttons set it.
        startDate.addListener((observable, oldValue, newValue) -> startDateLabel.setText(newValue.format(DateTimeFormatter.ofPattern("MMMM d"))));
        endDate.addListener((observable, oldValue, newValue) -> endDateLabel.setText(newValue.format(DateTimeFormatter.ofPattern("MMMM d"))));
        GridPane.setHalignment(startAdmissions, HPos.CENTER);
        startAdmissions.setMinSize(200, 50);
        startAdmissions.setPrefSize(200, 50);
        startAdmissions.setMaxSize(200, 50);

        // The empty check matters because the button starts enabled and the toggle handlers only
        // disable it after the first click on a session.
        startAdmissions.setOnAction(event -> {
            if (choosenSessions.isEmpty()) {
                Dialogs.alert(AlertType.ERROR, "No Selection", "No Selection", "You must select a course to start admissions.").show();
            } else {
                // The Session receives the live selection list, not a copy, and replaces the whole
                // right side; focusing its scan field lets a barcode scanner type straight into
                // it.
                Session s = new Session(ctx, choosenSessions, this);
                setRight(s);
                s.requestScanFocus();
            }
        });

        wrapper.add(startAdmissions, 0, 1);
        this.wrapper = wrapper;

        // Moves both ends of the window back seven days and rebuilds the grid; the rebuilt buttons
        // keep the toggled style for any session still in choosenSessions.
        Button minus = new Button("<");
        minus.setOnAction(event -> {
            startDate.setValue(startDate.getValue().minus(7, ChronoUnit.DAYS));
            endDate.setValue(endDate.getValue().minus(7, ChronoUnit.DAYS));

            scrollPane.setContent(render());
        });

        Button plus = new Button(">");
        plus.setOnAction(event -> {
            startDate.setValue(startDate.getValue().plus(7, ChronoUnit.DAYS));
            endDate.setValue(endDate.getValue().plus(7, ChronoUnit.DAYS));

            scrollPane.setContent(render());
        });

        // Reset puts the window back to today through today plus seven days and rebuilds the grid.
        Button reset = new Button("Reset");
        reset.setOnAction(event -> {
            startDate.setValue(LocalDate.now());
            endDate.setValue(LocalDate.now().plus(7, ChronoUnit.DAYS));

            scrollPane.setContent(render());
        });
        // fire runs the reset handler at once, giving startDate and endDate their first values;
        // render dereferences both dates, so this must happen before any call to render.
        reset.fire();

        scrollPane.setContent(render());

        // The top cell holds the navigation row and the bottom cell holds the scrollable grid; the
        // padding separates it from the edge of the wrapper.
        GridPane pane = Layouts.createSingleColumnGrid(5, 95);
        pane.setPadding(new Insets(10, 10, 10, 10));
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER);
        // Left to right the row reads start date, back, reset, forward, end date, so the labels
        // frame the navigation buttons.
        buttons.getChildren().addAll(startDateLabel, minus, reset, plus, endDateLabel);
        Layouts.centerGridComponents(buttons, content);
        pane.add(buttons, 0, 0);
        pane.add(scrollPane, 0, 1);
        wrapper.add(pane, 0, 0);
        setRight(wrapper);
    }

    /**
     * Queries the sessions that overlap the current window, groups them by course and builds a
     * grid with the course name in column 0 and that course's sessions in later columns. Each call
     * makes new buttons, so toggled styling is restored from choosenSessions instead of from old
     * buttons.
     */
    private Pane render() {
        // The map is ordered by course name, which sorts the rows alphabetically; two courses
        // whose names compare equal share one key and therefore one row.
        Map<Course, List<TutoringSession>> multiClassSessions = new TreeMap<>(Comparator.comparing(Course::getName));
        // In beta mode the same query gains an extra condition requiring the beta flag to be true.
        if (beta) { //If in beta mode, only beta sessions are listed
            // A session is listed when it starts no later than 23:59 on the end day and ends no
            // earlier than midnight on the start day. With the window running from day D to day
            // D+7, a session running from D-1 through D is included, while one starting on D+8 is
            // not.
            ctx.db.select(TutoringSession.class)
                    .equals("beta", true).lessEquals("startDate", Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).withHour(23).withMinute(59).toInstant())).greaterEquals("endDate", Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())).find().each(tutoringSession -> multiClassSessions.computeIfAbsent(tutoringSession.getCourse(), k -> new ArrayList<>()).add(tutoringSession));
        } else {
            ctx.db.select(TutoringSession.class).lessEquals("startDate", Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).withHour(23).withMinute(59).toInstant())).greaterEquals("endDate", Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())).find().each(tutoringSession -> multiClassSessions.computeIfAbsent(tutoringSession.getCourse(), k -> new ArrayList<>()).add(tutoringSession));
        }

        // Sessions in each course are sorted by start time, so columns run from earliest to
        // latest.
        for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet())
            entry.getValue().sort(Comparator.comparing(TutoringSession::getStartDate));

        // The grid has at least four columns and otherwise one more than the largest session
        // count, because column 0 holds the course name. A course with six sessions makes maxCol
        // 7; if every course has two sessions it stays 4.
        int maxCol = 4;
        for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet())
            maxCol = Math.max(maxCol, entry.getValue().size() + 1);

        // One row per course; i counts the rows as the entries are placed.
        GridPane pane = Layouts.createUniformGrid(maxCol, multiClassSessions.size());
        int i = 0;
        pane.setHgap(10);
        pane.setVgap(10);
        for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet()) {
            // Course names sit in column 0, aligned to the top so they line up with the first line
            // of the session buttons.
            Label label = new Label(entry.getKey().getName());
            label.setPrefHeight(150);
            GridPane.setHalignment(label, HPos.CENTER);
            GridPane.setValignment(label, VPos.TOP);
            pane.add(label, 0, i);

            int x = 1;
            for (TutoringSession session : entry.getValue()) {

                // The button text is built from up to six lines: heading, second heading, day,
                // time range, tutor and room, and price.
                String description = session.getHeading();
                String heading2 = session.getHeading2();
                Product product = session.getProduct();
                Date start = session.getStartDate();
                Date end = session.getEndDate();
                Room room = session.getRoom();

                // Each heading line is left out when it is null or empty. The tutor's first name
                // and the room's store nickname plus room name are blank when absent, and the
                // price is shown with two decimals, so a price of 12.5 reads $12.50.
                Button button = new Button((description != null && !description.isEmpty() ? description + "\n" : "") + (heading2 != null && !heading2.isEmpty() ? heading2 + "\n" : "") + day.format(start) + "\n" + time.format(start) + " - " + time.format(end) + "\n" + (session.getTutor() == null ? "" : session.getTutor().getFirstName()) + ", " + (room == null ? "" : room.getStore().getNickname() + ", " + room.getName()) + "\n$" + String.format("%.2f", product.getPrice()));

                // Canceled or postponed sessions appear in the grid but cannot be selected.
                button.setDisable(session.isCanceled() || session.isPostponed());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(280);
                button.setPrefWidth(280);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);


                // A session chosen before the re-render gets its new button styled as toggled, and
                // the contains check keeps each button from being added to choosenButtons twice.
                if (choosenSessions.contains(session)) {
                    button.getStyleClass().add("button-toggled");
                    if (!choosenButtons.contains(button)) {
                        choosenButtons.add(button);
                    }
                }
                // Clicking toggles membership in choosenSessions and keeps the button's style and
                // the choosenButtons list in step with it.
                button.setOnAction(event -> {
                    if (choosenSessions.contains(session)) {
                        choosenSessions.remove(session);
                        button.getStyleClass().remove("button-toggled");
                        choosenButtons.remove(button);
                    } else {
                        choosenSessions.add(session);
                        button.getStyleClass().add("button-toggled");
                        choosenButtons.add(button);
                    }

                    // The start button is disabled whenever the selection becomes empty after a
                    // click, and enabled again as soon as one session is chosen.
                    if (choosenSessions.size() < 1)
                        startAdmissions.setDisable(true);
                    else
                        startAdmissions.setDisable(false);
                });

                // x starts at 1 for each course, so the sessions fill the columns after the name
                // label in start-time order.
                pane.add(button, x++, i);

            }
            i++;
        }

        return pane;
    }

    /**
     * Leaves the running Session. Clearing the shared selection list also empties the Session's
     * current sessions, and the stored wrapper, with its week window unchanged, goes back on the
     * right.
     */
    public void endSession() {
        for (Button b : choosenButtons)
            b.getStyleClass().remove("button-toggled");
        choosenSessions.clear();
        choosenButtons.clear();
        setRight(wrapper);
    }

    /**
     * The base class for showing a user pane
     */
    private static class UserPane extends GridPane {
        /**
         * Pane states chosen by the caller. TicketPane numbers its states differently, with
         * DELETED being 4 here and 3 there, so the constants of one class must not be passed to
         * the other.
         */
        public static final int ACCEPTED = 0, DENIED = 1, DUPLICATE_SP = 2, DUPLICATE_TICKET = 3, DELETED = 4;
        AppContext ctx;
        private Session parent;
        private User user;

        /**
         * Creates the initial UI of the pane after scanning a user
         *
         * @param user     Scanned User
         * @param state    The Pane State:
         *                 •Accepted: Displays the void button if valid admission.
         *                 •Denied: User doesn't have an admission cache and has no passes. Therefore if the user can buy a ticket, display the ticket buy button instead.
         *                 •Duplicate SP: Display inforation along with an error stating season pass already redeemed.
         *                 •Duplicate Ticket: Display information along with an error stating ticket already redeemed.
         * @param parent   The parent session that handles
         * @param ctx      App Context
         * @param admission The admission associated with this pane, may be null
         * @param onCacheView Whether the pane was created in the cache selection view
         */
        UserPane(User user, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView) {
            // parent is kept so the void and purchase handlers can update the Session's admission
            // cache, its purchase map and its scan focus.
            this.ctx = ctx;
            this.parent = parent;
            this.user = user;
            // Filled only in the DENIED case below. The Buy Ticket handler captures this list and
            // reads it when clicked, so it sees the sessions gathered during construction.
            List<TutoringSession> purchasable = new ArrayList<>();

            // The grid's rows take, from top to bottom, the name title, the session label, the
            // picture and the status area.
            Layouts.createSingleColumnGrid(this, 10, 10, 40, 35, 5);

            Label title = new Label(user.getFirstName() + " " + user.getLastName());
            title.setId("user-title");
            Layouts.centerGridComponent(title);
            add(title, 0, 0);

            // The session label is shown only when an admission is given; the DENIED and
            // duplicate-pass states are built with a null admission.
            if (admission != null) {
                TutoringSession session = admission.getSession();
                String type = "";
                // An admission without a sale is shown as Employee, a season-pass sale as Season
                // Pass, and every other sale, free or paid, as Ticket.
                if (admission.getSale() == null) { //Type employee
                    type = "Employee";
                } else if (admission.getSale().getProduct().getType() == ProductType.SEASON_PASS) { //Type season pass
                    type = "Season Pass";
                } else { //If it was free or a ticket
                    type = "Ticket";
                }
                Label sessionLabel = new Label(session.getCourse().getName() + "\n" + session.getHeading() + "\n" + type);
                sessionLabel.setTextAlignment(TextAlignment.CENTER);
                sessionLabel.setAlignment(Pos.CENTER);
                Layouts.centerGridComponent(sessionLabel);
                add(sessionLabel, 0, 1);

            }

            BorderPane imagePane = new BorderPane();
            imagePane.setId("user-image");

            //Set up profile picture
            ImageData data = ctx.db.utility.image(user);
            Image profPic;
            if (data == null) {
                profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
            } else {
                // The stored image is resized to 400 by 300, the same fixed size as imagePane.
                Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                profPic = (image == null) ? new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) : image;
            }
            ImageView piv = new ImageView(profPic);

            imagePane.setCenter(piv);
            imagePane.setPrefSize(400, 300);
            imagePane.setMaxSize(400, 300);
            imagePane.setMinSize(400, 300);
            setMargin(imagePane, new Insets(20, 20, 20, 20));

            Layouts.centerGridComponent(imagePane);
            add(imagePane, 0, 2);

            // The bottom grid stacks the status word, the explanatory message and, in row 2, the
            // one action button the state allows.
            GridPane bottomPane = new GridPane();
            Layouts.createSingleColumnGrid(bottomPane, 40, 20, 40);

            Label statusLabel = new Label("");
            Layouts.centerGridComponent(statusLabel);
            bottomPane.add(statusLabel, 0, 0);

            Label error = new Label("");
            error.setTextAlignment(TextAlignment.CENTER);
            GridPane.setHalignment(error, HPos.CENTER);
            bottomPane.add(error, 0, 1);

            // Created for every pane, but only added to the layout in the DENIED case when
            // something is affordable and beta mode is off.
            Button purchaseTicket = new Button("Buy Ticket");
            GridPane.setHalignment(purchaseTicket, HPos.CENTER);
            purchaseTicket.setMinSize(400, 100);
            purchaseTicket.setPrefSize(400, 100);
            purchaseTicket.setMaxSize(400, 100);
            // The balance is read again when the button is clicked, not taken from the value
            // computed in the DENIED case.
            purchaseTicket.setOnAction(event -> purchaseSession(purchasable, ctx.db.utility.balance(user)));


            //Based on the state of scanning, it will try and assign the controls and set the status label ID along with text
            switch (state) {
                // The ACCEPTED state requires a non-null admission. An admission that is already
                // voided gets no void button, only the VOIDED status.
                case ACCEPTED:
                    if (!admission.isVoided()) {
                        Button voidAdmission = new Button("Void Admission");
                        // Admissions created from a ticket bought at this Session's door are in
                        // the purchase map, and voiding them also reverses the purchase.
                        if (parent.withinPurchased(admission)) {
                            voidAdmission.setText("Void Admission & Ticket");
                        }

                        GridPane.setHalignment(voidAdmission, HPos.CENTER);
                        voidAdmission.setMinSize(400, 100);
                        voidAdmission.setPrefSize(400, 100);
                        voidAdmission.setMaxSize(400, 100);
                        voidAdmission.setOnAction(event -> {
                            // The purchase map is checked again at click time, so a purchase
                            // removed since the pane was built is voided as a plain admission.
                            boolean purchased = parent.withinPurchased(admission);
                            if (purchased) {
                                // Every changed or new entity goes into updateBuffer so the whole
                                // reversal is written by a single saveOrUpdate call.
                                List<Data> updateBuffer = new ArrayList<>();
                                Transaction transaction = parent.purchased.get(admission);
                                // Each sale is deactivated along with the record its product type
                                // created: the purchased pass, the purchased ticket, or the card
                                // issue and print. Other product types only have the sale itself
                                // deactivated.
                                for (Sale s : ctx.db.utility.sales(transaction)) {
                                    ProductType type = s.getProduct().getType();
                                    if (type == ProductType.SEASON_PASS) {
                                        PurchasedPass pass = ctx.db.utility.pass(s);
                                        pass.setInactive(true);
                                        updateBuffer.add(pass);
                                    } else if (type == ProductType.SESSION_TICKET) {
                                        PurchasedTicket ticket = ctx.db.utility.ticket(s);
                                        ticket.setInactive(true);
                                        updateBuffer.add(ticket);
                                    } else if (type == ProductType.CARD_REPLACEMENT) {
                                        CardIssue issue = ctx.db.utility.issue(s);
                                        CardPrint print = ctx.db.utility.print(s);
                                        if (issue != null) {
                                            issue.setInactive(true);
                                            updateBuffer.add(issue);
                                        }
                                        if (print != null) {
                                            print.setInactive(true);
                                            updateBuffer.add(print);
                                        }
                                    }
                                    s.setInactive(true);
                                    updateBuffer.add(s);
                                }

                                // landarel totals every payment on the transaction while the
                                // payments are deactivated. Payments of 5.00 and 3.50 give 8.50,
                                // which is credited back as a new Fund for the transaction's user.
                                float landarel = 0;
                                for (Payment p : ctx.db.utility.payments(transaction)) {
                                    landarel += p.getAmount();
                                    p.setInactive(true);
                                    updateBuffer.add(p);
                                }
                                for (Rebate r : ctx.db.utility.rebates(transaction)) {
                                    r.setInactive(true);
                                    updateBuffer.add(r);
                                }
                                // A fund is created only for a positive total, so a transaction
                                // paid entirely by rebates or with no payments credits nothing
                                // back. The user is buffered too, so it is saved alongside the new
                                // fund.
                                if (landarel > 0) {
                                    Fund f = new Fund(transaction.getUser(), new Date(), landarel);
                                    updateBuffer.add(f);
                                    updateBuffer.add(transaction.getUser());
                                }

                                // The transaction and the admission are marked last and saved in
                                // the same batch, so the sale rows, payment rows and admission are
                                // written together.
                                transaction.setInactive(true);
                                updateBuffer.add(transaction);
                                admission.setVoided(true);
                                updateBuffer.add(admission);

                                // If the batch save fails, the handler stops with an alert before
                                // the purchase map and the pane are touched, so the void button
                                // stays available for another try.
                                if (!ctx.db.saveOrUpdate(updateBuffer)) {
                                    Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error", "Unable to connect to database, therefore unable to void transaction.").show();
                                    return;
                                }
                                // Dropping the purchase entry stops later views of this admission
                                // from offering to void a ticket that is already reversed.
                                parent.removePurchase(admission);
                            } else {
                                // An admission that is not a door purchase only has its voided
                                // flag set and saved, leaving its sale, pass or ticket active.
                                admission.setVoided(true);
                                if (!ctx.db.update(admission)) {
                                    Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                                    return;
                                }
                            }

                            // After a successful void, the pane shows VOIDED, the admission leaves
                            // the Session's list, focus returns to the scan field and the button
                            // is removed so it cannot be pressed twice.
                            statusLabel.setId("admission-voided");
                            statusLabel.setText("VOIDED");
                            parent.removeAdmissionCache(admission);
                            parent.requestScanFocus();
                            bottomPane.getChildren().remove(voidAdmission);
                        });
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        bottomPane.add(voidAdmission, 0, 2);
                    } else {
                        statusLabel.setId("admission-voided");
                        statusLabel.setText("VOIDED");
                    }
                    break;
                // DENIED means the user has no usable ticket or pass for the chosen sessions; the
                // pane then works out which of them the balance could pay for.
                case DENIED:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    float sum = ctx.db.utility.balance(user);
                    // A session is purchasable when its product price is at most the balance. With
                    // a balance of 10.00 and sessions priced 8.00 and 12.00, only the 8.00 session
                    // qualifies.
                    purchasable.addAll(parent.getCurrentSessions().stream().filter(t -> sum >= t.getProduct().getPrice()).collect(Collectors.toList()));

                    // In beta mode, or when nothing is affordable, the worker is sent to the
                    // register instead of being shown the Buy Ticket button.
                    if (purchasable.size() > 0 && !parent.parent.beta) {
                        error.setText("User has sufficient account balance to buy a ticket for this session.");
                        bottomPane.add(purchaseTicket, 0, 2);
                    } else {
                        error.setText("User must visit the register to get a ticket for this session.");
                    }
                    break;
                // The two duplicate states differ only in their message; both are built with the
                // existing admission or with null.
                case DUPLICATE_SP:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    error.setText("Season Pass for this user already redeemed during this session.");
                    break;
                case DUPLICATE_TICKET:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    error.setText("Ticket for this user already redeemed during this session.");
                    break;
                // DELETED is used when the session behind a user's ticket is inactive.
                case DELETED:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    error.setText("Session for ticket deleted.\nUser must visit register to buy a ticket or pass.");
                    break;
            }

            // The status area goes in the last used row, below the picture.
            add(bottomPane, 0, 3);
        }

        /**
         * Creates the initial UI pane after scanning a user, outside of the cache view
         *
         * @param user  Scanned User
         * @param state The Pane State:
         *              •Accepted: Displays the void button if valid admission.
         *              •Denied: User doesn't have an admission cache and has no passes. Therefore if the user can buy a ticket, display the ticket buy button instead.
         *              •Duplicate SP: Display inforation along with an error stating season pass already redeemed.
         *              •Duplicate Ticket: Display information along with an error stating ticket already redeemed.
         * @param parent  The parent session that handles
         * @param ctx     App Context
         * @param admission The admission associated with this pane, may be null
         */
        UserPane(User user, int state, Session parent, AppContext ctx, Admission admission) {
            // Used by every caller outside the cache list; the extra flag defaults to false.
            this(user, state, parent, ctx, admission, false);
        }

        /**
         * Creates the purchase pane for buying session tickets
         * @param sessions List of sessions chosen
         * @param sum The user's account balance
         */
        private void purchaseSession(List<TutoringSession> sessions, float sum) {
            // Opens a dialog listing the affordable sessions, lets the worker pick several whose
            // total price fits the balance, and on Apply buys one ticket per pick and admits the
            // user. admit holds the picks in the order they were clicked.
            List<TutoringSession> admit = new ArrayList<>();
            Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Purchase Session Selection", "Purchase Session Selection", ButtonType.APPLY, ButtonType.CANCEL);
            dialog.setResizable(false);
            dialog.setWidth(500);

            GridPane pane = Layouts.createSingleColumnGrid(10, 80, 10);
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setVgap(10);

            Label prompt = new Label("Please select which session(s) you want to purchase a ticket for.");
            Layouts.centerGridComponent(prompt);
            pane.add(prompt, 0, 0);

            VBox options = new VBox();
            Layouts.centerGridComponent(options);

            // The counter is rewritten on every toggle, for example "2 of 3 selected."
            Label selected = new Label("0 of " + sessions.size() + " selected.");
            Layouts.centerGridComponent(selected);
            pane.add(selected, 0, 2);

            // Local formatters with the same patterns as the outer class's fields.
            DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
            DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

            for (TutoringSession t : sessions) {

                Course course = t.getCourse();
                String description = t.getHeading();
                Date start = t.getStartDate();
                Date end = t.getEndDate();

                // Each option shows the course name, the heading, the day and the time range on
                // separate lines.
                Button button = new Button(course.getName() + "\n" + description + "\n" + day.format(start) + "\n" + time.format(start) + " - " + time.format(end));
                button.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(button, HPos.CENTER);
                button.setMinWidth(300);
                button.setPrefWidth(300);
                button.setPrefHeight(120);
                button.setMinHeight(120);
                VBox.setMargin(button, new Insets(0, 0, 0, 80));
                // The toggle runs later on the FX application thread, after the click event has
                // finished.
                button.setOnAction(event -> Platform.runLater(() -> {
                    if (admit.contains(t)) {
                        admit.remove(t);
                        button.getStyleClass().remove("button-toggled");
                        selected.setText(admit.size() + " of " + sessions.size() + " selected.");
                    } else {
                        // A new pick is accepted only if the prices already picked plus its own
                        // stay within the balance. With a balance of 10.00 and 6.00 already
                        // picked, a 5.00 session is refused because the total would be 11.00; a
                        // 4.00 one is accepted.
                        float balance = 0;
                        for (TutoringSession session : admit)
                            balance += session.getProduct().getPrice();
                        if (balance + t.getProduct().getPrice() <= sum) {
                            admit.add(t);
                            button.getStyleClass().add("button-toggled");
                            selected.setText(admit.size() + " of " + sessions.size() + " selected.");
                        } else {
                            Dialogs.alert(AlertType.ERROR, "Selection Error", "Selection Error", "User does not have enough funds.").show();
                        }
                    }
                }));
                options.getChildren().add(button);
            }
            options.setFillWidth(true);

            ScrollPane scroll = new ScrollPane();
            scroll.setPrefHeight(400);
            scroll.setMaxHeight(400);
            scroll.setContent(options);

            pane.add(scroll, 0, 1);
            dialog.getDialogPane().setContent(pane);
            // The filter runs before the dialog's own Apply handling and does not consume the
            // event, so the dialog's normal Apply handling follows once this handler has run.
            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, event -> {
                if (admit.isEmpty()) {
                    Dialogs.alert(AlertType.ERROR, "Selection Error", "Selection Error", "You must select an item to admit.").show();
                } else {
                    Admission last = null;
                    // Each picked session gets its own transaction, so one failing purchase does
                    // not undo the others.
                    for (TutoringSession t : admit) {
                        // The mock transaction is given the user, one ticket for the session at
                        // its product price, and a fund amount equal to that price before it is
                        // created.
                        MockTransaction transaction = new MockTransaction();
                        transaction.setUser(user);
                        transaction.addSessionTicket(t, t.getProduct(), 1);
                        transaction.addFund(t.getProduct().getPrice());
                        try {
                            // A TransactionException is printed and that session is skipped; last
                            // is only set after a purchase and admission succeed.
                            Transaction transaction1 = transaction.create(ctx);
                            List<Sale> sales = new ArrayList<>(ctx.db.utility.sales(transaction1));
                            // The first sale of the new transaction is taken as the ticket sale,
                            // and the purchased ticket found by that sale supplies the session for
                            // the admission.
                            Sale s = sales.get(0);
                            Admission a = parent.createAdmission(s, ctx.db.select(PurchasedTicket.class).equals("sale", s).find().first().getSession());
                            // Recording the admission against its transaction is what lets the
                            // void button on the resulting pane reverse the whole purchase.
                            parent.addPurchase(a, transaction1);
                            last = a;
                        } catch (TransactionException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the last successful admission is shown. If every purchase failed, the
                    // pane that was already showing stays in place.
                    if (last != null) {
                        parent.setCenterPane(new UserPane(user, ACCEPTED, parent, ctx, last));
                    }
                    // The cached User entities are refreshed after the purchases, and the scan
                    // field gets focus back for the next scan.
                    ctx.db.cache.refresh(User.class);
                    parent.requestScanFocus();
                }
            });
            dialog.show();
        }
    }

    /**
     * Represents the pane that shows when a ticket is scanned.
     */
    private static class TicketPane extends GridPane {
        /**
         * State codes for guest ticket scans; they match UserPane's numbering for ACCEPTED and
         * DENIED only.
         */
        public static final int ACCEPTED = 0, DENIED = 1, DUPLICATE = 2, DELETED = 3;
        AppContext ctx;

        /**
         * Creates the initial UI of the pane after scanning a ticket
         *
         * @param ticket    Scanned ticket
         * @param state     The Pane State:
         *                  •Accepted: Displays the void button if valid admission.
         *                  •Denied: Course not in the session admissions.
         *                  •Duplicate: Display information along with an error stating ticket already redeemed.
         * @param parent    The parent session that handles
         * @param ctx       App Context
         * @param admission The admission associated with this pane, may be null
         */
        public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission, TutoringSession session, boolean onCacheView) {
            this.ctx = ctx;

            Layouts.createSingleColumnGrid(this, 10, 10, 40, 35, 5);

            // Guest tickets have no user, so the title is fixed and the default picture is always
            // used.
            Label title = new Label("Guest");
            title.setId("user-title");
            Layouts.centerGridComponent(title);
            add(title, 0, 0);

            // The session label uses the session argument; every caller shown passes the ticket's
            // own session.
            Label sessionLabel = new Label(session.getCourse().getName() + "\n" + session.getHeading() + "\n" + "Ticket");
            sessionLabel.setId("user-info-title");
            sessionLabel.setTextAlignment(TextAlignment.CENTER);
            sessionLabel.setAlignment(Pos.CENTER);
            Layouts.centerGridComponent(sessionLabel);
            add(sessionLabel, 0, 1);

            BorderPane imagePane = new BorderPane();
            imagePane.setId("user-image");

            Image profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());

            ImageView piv = new ImageView(profPic);

            imagePane.setCenter(piv);
            imagePane.setPrefSize(400, 300);
            imagePane.setMaxSize(400, 300);
            imagePane.setMinSize(400, 300);
            setMargin(imagePane, new Insets(20, 20, 20, 20));

            Layouts.centerGridComponent((imagePane));
            add(imagePane, 0, 2);

            GridPane bottomPane = new GridPane();
            Layouts.createSingleColumnGrid(bottomPane, 40, 20, 40);

            Label statusLabel = new Label("");
            Layouts.centerGridComponent(statusLabel);
            bottomPane.add(statusLabel, 0, 0);

            Label error = new Label("");
            error.setTextAlignment(TextAlignment.CENTER);
            GridPane.setHalignment(error, HPos.CENTER);
            bottomPane.add(error, 0, 1);

            // The void button is built for every state but only placed in the layout for an
            // ACCEPTED admission that is not yet voided.
            Button voidAdmission = new Button("Void Admission");
            GridPane.setHalignment(voidAdmission, HPos.CENTER);
            voidAdmission.setMinSize(400, 100);
            voidAdmission.setPrefSize(400, 100);
            voidAdmission.setMaxSize(400, 100);
            // A guest void only flags the admission as voided. The ticket stays active, and since
            // admission lookups skip voided rows, the same ticket can be admitted again
            // afterwards.
            voidAdmission.setOnAction(event -> {
                if (admission == null)
                    return;

                admission.setVoided(true);

                if (!ctx.db.update(admission)) {
                    Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                    return;
                }

                statusLabel.setId("admission-voided");
                statusLabel.setText("VOIDED");
                parent.removeAdmissionCache(admission);
                parent.requestScanFocus();
                bottomPane.getChildren().remove(voidAdmission);
            });

            // ACCEPTED needs a non-null admission; the other states are built with null and only
            // change the status and message.
            switch (state) {
                case ACCEPTED:
                    if (!admission.isVoided()) {
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        bottomPane.add(voidAdmission, 0, 2);
                    } else {
                        statusLabel.setId("admission-voided");
                        statusLabel.setText("VOIDED");
                        bottomPane.getChildren().remove(voidAdmission);
                    }
                    break;
                case DENIED:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    // The DENIED message names the ticket's own course and heading, which are not
                    // among the sessions being admitted.
                    error.setText(ticket.getSession().getCourse().getName() + " " + ticket.getSession().getHeading() + " Ticket not applicable for this session.");
                    break;
                case DUPLICATE:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    error.setText("Ticket already redeemed for this session.");
                    break;
                case DELETED:
                    statusLabel.setId("admission-denied");
                    statusLabel.setText("DENIED");
                    error.setText("Session for this ticket deleted.\nGuest must visit register to buy a ticket.");
                    break;
            }

            add(bottomPane, 0, 3);
        }

        /**
         * Used by the scan flow; the cache-list path passes true through the other constructor.
         */
        public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission, TutoringSession session) {
            this(ticket, state, parent, ctx, admission, session, false);
        }
    }

    /**
     * Runs the scanning screen for the chosen sessions: user search and scanning on the left,
     * result panes in the center, and the admission list, statistics and lookup scan on the right.
     * Admissions created here are saved at once and also kept in admissionCache, which drives the
     * list on the right.
     */
    private static class Session extends HorizontalTriplePane {
        //The scan types
        public static final int USER_SCAN = 0, TICKET_SCAN = 1;
        //The class attrbutes
        private AppContext ctx;
        /**
         * The semester current when the Session was built; getUserPasses uses it to find the
         * season pass for each course.
         */
        private Semester semester;
        /**
         * The top area holds the title and End Session button, and the bottom area holds whichever
         * result pane setCenterPane or setDefaultCenter put there last.
         */
        private VerticalSplitPane centerPane;
        private ListView<Admission> admissionListView = new ListView<>();
        private ListView<User> usersList;
        /**
         * The same list object as the outer class's choosenSessions.
         */
        private List<TutoringSession> currentSessions;
        /**
         * Starts as the non-voided admissions of the current sessions and is then changed only by
         * addAdmissionCache and removeAdmissionCache, not by reloading from the database.
         */
        private List<Admission> admissionCache = new ArrayList<>();
        /**
         * Loaded once when the Session is built; the search always filters this snapshot.
         */
        private ObservableList<User> allUsers;
        /**
         * Shows errors from the lookup field on the right, while the admitting scan field on the
         * left reports through alert dialogs.
         */
        private Label errorAdmission;
        /**
         * The left scan field, which admits; requestScanFocus always returns focus here, even
         * after using the right-hand field.
         */
        private PasswordField scanField;
        /**
         * Maps admissions created by door purchases to their transactions, so UserPane's void can
         * reverse the whole purchase; entries are removed once reversed.
         */
        private Map<Admission, Transaction> purchased = new HashMap<>();
        /**
         * Needed for endSession and for UserPane's check of the beta flag.
         */
        private Admissions parent;

        public Session(AppContext ctx, List<TutoringSession> currentSessions, Admissions parent) {
            // Null arguments are rejected; currentSessions must also be non-empty because the
            // title code below reads its last element.
            if (ctx == null || currentSessions == null || parent == null) throw new IllegalArgumentException();

            this.ctx = ctx;
            this.parent = parent;

            // With no current semester the constructor returns here, before currentSessions is set
            // and before any of the layout is built.
            semester = ctx.db.current();

            if (semester == null) return;

            this.currentSessions = currentSessions;

            centerPane = new VerticalSplitPane(10, 90);
            setCenter(centerPane);

            // The right column stacks the header with its buttons, the admission list and the
            // lookup scan area.
            GridPane rightContentPane = Layouts.createSingleColumnGrid(12, 68, 20);
            rightContentPane.setGridLinesVisible(true);
            GridPane.setFillHeight(rightContentPane, true);
            rightContentPane.setId("user-nav-lower");

            Label admissionCacheLabel = new Label("Admissions");
            admissionCacheLabel.setId("user-info-title");

            Button unadmitted = new Button("Un-Admitted");
            unadmitted.setOnAction(event -> {
                GridPane view = new GridPane();

                Dialog<ButtonType> dialog = Dialogs.dialog("Tutoring Session Admissions Statistics", "Tutoring Session Admissions Statistics", ButtonType.OK);

                VBox box = new VBox(10);
                box.setPadding(new Insets(10, 10, 10, 10));
                box.getChildren().addAll(view);

                dialog.getDialogPane().setContent(box);
                dialog.show();

            });
            // Opens a table with one row per current session, splitting its admissions by kind
            // next to the latest recorded head count.
            Button stats = new Button("Stats");
            stats.setOnAction(event -> {

                TableView<TutoringSession> view = new TableView<>();
                view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

                TableColumn<TutoringSession, Object> name = new TableColumn<>("Session");
                // Each cell shows its value as text with a matching tooltip, centered; empty
                // cells, whose item is null, are left as they are.
                name.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // The session column joins the course name, the heading and the second heading,
                // leaving out either heading when it is null or empty.
                name.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        String description = param.getValue().getHeading();
                        String heading2 = param.getValue().getHeading2();
                        return param.getValue().getCourse().getName() + " " + ((description != null && !description.isEmpty()) ? description + " " : "") + ((heading2 != null && !heading2.isEmpty()) ? heading2 : "");
                    }
                });
                name.setMinWidth(200);
                name.setPrefWidth(200);

                // A header-only column; its four sub-columns are attached further down.
                TableColumn<TutoringSession, Object> admissions = new TableColumn<>("Admissions");

                TableColumn<TutoringSession, Object> seasonPass = new TableColumn<>("Season Pass");
                seasonPass.setMinWidth(100);
                seasonPass.setPrefWidth(100);
                seasonPass.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // Each time the cell asks for its value, the NORMAL admissions for the row are
                // queried again and those sold as season passes are counted. Free or employee
                // admissions are counted under Free instead.
                seasonPass.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        int count = 0;
                        for (Admission a : ctx.db.utility.admissions(param.getValue(), AdmissionType.NORMAL)) {
                            if (a.getSale().getProduct().getType() == ProductType.SEASON_PASS)
                                count++;
                        }
                        return count;
                    }
                });

                TableColumn<TutoringSession, Object> ticket = new TableColumn<>("Ticket");
                ticket.setMinWidth(100);
                ticket.setPrefWidth(100);
                ticket.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // Counts NORMAL admissions whose sale was a session ticket, in the same way as the
                // season pass column.
                ticket.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        int count = 0;
                        for (Admission a : ctx.db.utility.admissions(param.getValue(), AdmissionType.NORMAL)) {
                            if (a.getSale().getProduct().getType() == ProductType.SESSION_TICKET)
                                count++;
                        }
                        return count;
                    }
                });

                TableColumn<TutoringSession, Object> free = new TableColumn<>("Free");
                free.setMinWidth(100);
                free.setPrefWidth(100);
                free.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // The Free column adds the FREE and EMPLOYEE admission counts for the row.
                free.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        return ctx.db.utility.admissionCount(param.getValue(), AdmissionType.FREE) + ctx.db.utility.admissionCount(param.getValue(), AdmissionType.EMPLOYEE);
                    }
                });

                TableColumn<TutoringSession, Object> total = new TableColumn<>("Total");
                total.setMinWidth(100);
                total.setPrefWidth(100);
                total.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // Total asks for the admission count of the session without a type filter.
                total.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        return ctx.db.utility.admissionCount(param.getValue());
                    }
                });

                TableColumn<TutoringSession, Object> headCount = new TableColumn<>("Head Count");
                headCount.setMinWidth(100);
                headCount.setPrefWidth(100);
                headCount.setCellFactory(param -> {
                    TableCell<TutoringSession, Object> cell = new TableCell<TutoringSession, Object>() {
                        @Override
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // Opens a database session just for this lookup, keeps the record with the latest
                // date and shows its count, or 0 when no count was ever recorded.
                headCount.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        AdmissionCount r = null;
                        try (HibernateSession session = ctx.db.session()) {
                            for (AdmissionCount a : session.utility().counts(param.getValue())) {
                                if (r == null || a.getDate().after(r.getDate())) {
                                    r = a;
                                }
                            }
                        }
                        return (r == null) ? 0 : r.getCount();
                    }
                });

                // Season Pass, Ticket, Free and Total appear under the Admissions header, with
                // Head Count after it.
                admissions.getColumns().addAll(seasonPass, ticket, free, total);
                view.getColumns().addAll(name, admissions, headCount);

                // Rows come from the sessions being admitted, not from the week grid.
                view.getItems().addAll(currentSessions);

                Dialog<ButtonType> dialog = Dialogs.dialog("Tutoring Session Admissions Statistics", "Tutoring Session Admissions Statistics", ButtonType.OK);

                VBox box = new VBox(10);
                box.setPadding(new Insets(10, 10, 10, 10));
                box.getChildren().addAll(view);

                dialog.getDialogPane().setContent(box);
                dialog.show();
            });

            // Lets the worker enter a head count per session, prefilled with the latest recorded
            // count.
            Button counts = new Button("Head Counts");
            counts.setOnAction(event -> {
                Dialog<ButtonType> dialog = Dialogs.dialog("Admission Head Counts", "Admission Head Counts", ButtonType.APPLY, ButtonType.CANCEL);

                VBox box = new VBox(10);
                box.setAlignment(Pos.CENTER);

                // recent holds the latest stored count for each session, or null when there is
                // none, so Apply can tell which fields changed.
                Map<TutoringSession, AdmissionCount> recent = new HashMap<>();
                Map<TutoringSession, IntField> fields = new HashMap<>();
                // One database session serves the count lookups for every current session and is
                // closed once the rows are built.
                try (HibernateSession session = ctx.db.session()) {
                    for (TutoringSession s : currentSessions) {
                        Set<AdmissionCount> c = session.utility().counts(s);
                        // The record with the latest date wins; a record with the same date as the
                        // current pick does not replace it.
                        AdmissionCount r = null;
                        for (AdmissionCount a : c) {
                            if (r == null || a.getDate().after(r.getDate())) {
                                r = a;
                            }
                        }
                        recent.put(s, r);
                        HBox hbox = new HBox(10);
                        String description = s.getHeading();
                        String heading2 = s.getHeading2();
                        // The field starts at the latest count, or 0 when none exists.
                        IntField field = new IntField((r == null) ? 0 : r.getCount());
                        fields.put(s, field);
                        // The growing spacer pushes the number field to the right edge of each
                        // row.
                        Region region = new Region();
                        HBox.setHgrow(region, Priority.ALWAYS);
                        hbox.getChildren().addAll(new Label(s.getCourse().getName() + " " + ((description != null && !description.isEmpty()) ? description + " " : "") + ((heading2 != null && !heading2.isEmpty()) ? heading2 : "")), region, field);
                        box.getChildren().add(hbox);
                    }
                }

                dialog.getDialogPane().setContent(box);
                // Anything but Apply becomes a null result, so showAndWait returns an empty
                // Optional for Cancel or closing the dialog.
                dialog.setResultConverter(param -> {
                    if (param != ButtonType.APPLY)
                        return null;
                    return param;
                });
                Optional<ButtonType> optional = dialog.showAndWait();

                // A new dated record is saved only when the value changed: a latest count of 12
                // left at 12 saves nothing, changing it to 15 saves a 15, and with no earlier
                // record a 0 is not saved.
                if (optional.isPresent()) {
                    for (Map.Entry<TutoringSession, IntField> entry : fields.entrySet()) {
                        AdmissionCount count = recent.get(entry.getKey());
                        int value = entry.getValue().getValue();
                        if ((count == null && value != 0) || (count != null && count.getCount() != value))
                            ctx.db.saveOrUpdate(new AdmissionCount(new Date(), ctx.user(), entry.getKey(), value));
                    }
                }

            });

            // The header stacks the Admissions title above the Stats and Head Counts buttons.
            VBox box = new VBox(10);
            box.setAlignment(Pos.CENTER);
            HBox buttons = new HBox(10);
            buttons.setAlignment(Pos.CENTER);
            buttons.getChildren().addAll(stats, counts);
            box.getChildren().addAll(admissionCacheLabel, buttons);

            Layouts.centerGridComponent(box);
            rightContentPane.add(box, 0, 0);

            // Fills the cache and the list items before the list's cell factory and handlers are
            // attached.
            initAdmissionCache();

            GridPane.setHalignment(admissionListView, HPos.CENTER);
            GridPane.setValignment(admissionListView, VPos.TOP);
            GridPane.setVgrow(admissionListView, Priority.ALWAYS);
            GridPane.setMargin(admissionListView, new Insets(0, 20, 20, 20));

            // Rows are labelled by kind: (E) employee, (T) ticket, (SP) season pass with last
            // name, (F) free ticket with last name, or Unknown for other products.
            admissionListView.setCellFactory(new Callback<ListView<Admission>, ListCell<Admission>>() { //Factory to handle how the admission list will display
                @Override
                public ListCell<Admission> call(ListView<Admission> param) {
                    return new ListCell<Admission>() {
                        @Override
                        protected void updateItem(Admission a, boolean empty) { //Overrides ListCell's update item to render it
                            super.updateItem(a, empty);
                            String text;

                            // Empty cells, and admissions without a positive id, show no text.
                            if (a == null || a.getId() <= 0) { //If the admission doesn't exist
                                text = "";
                            } else { //If it does
                                TutoringSession s = a.getSession();
                                String session = a.getSession().getCourse().getName() + " " + s.getHeading();
                                AdmissionType type = a.getType();

                                // The employee type is checked first because employee admissions
                                // created by createEmployeeAdmission carry no sale.
                                if (type.equals(AdmissionType.EMPLOYEE)) { //If it was an employee
                                    text = "(E) - " + session;
                                } else { //If it wasn't an employee
                                    // A sale with no user is a guest ticket, so no name is shown.
                                    if (a.getSale().getUser() == null) { //If it was a guest ticket
                                        text = "(T) - " + session;
                                    } else if (a.getSale().getProduct().getType() == ProductType.SEASON_PASS) { //If type season pass
                                        text = "(SP) - " + session + " - " + a.getSale().getUser().getLastName();
                                    } else if (a.getSale().getProduct().getType() == ProductType.SESSION_TICKET) { //If it was a ticket
                                        // A ticket admission is FREE or NORMAL here;
                                        // EMPLOYEE-typed ticket admissions were already labelled
                                        // above.
                                        if (a.getType().equals(AdmissionType.FREE)) { //If ticket was free
                                            text = "(F) - " + session + " - " + a.getSale().getUser().getLastName();
                                        } else { //If ticket was normal
                                            text = "(T) - " + session + " - " + a.getSale().getUser().getLastName();
                                        }
                                    } else {
                                        text = "Unknown";
                                    }
                                }
                            }
                            setText(text);
                        }
                    };
                }
            });
            //Handles events such that it will on double clicks
            admissionListView.setOnMouseClicked(event -> {
                // Double-clicking a row reopens that exact admission in an ACCEPTED pane, where it
                // can be voided. A user's sale is looked up by user id; a guest sale is looked up
                // through the purchased ticket linked to that sale.
                if (event.getClickCount() == 2) {
                    Admission a = admissionListView.getSelectionModel().getSelectedItem();
                    if (a == null)
                        return;

                    Sale s = a.getSale();
                    if (s.getUser() != null) { //If the admission is for a user
                        scanAdmission(s.getUser().getId(), USER_SCAN, a); //Pass it through the scan admission method
                    } else {
                        scanAdmission(ctx.db.select(PurchasedTicket.class).equals("sale", s).find().first().getId(), TICKET_SCAN, a); //Pass it through the scan admission method
                    }
                    requestScanFocus();
                }
            });
            //Handles event when the enter button is pressed
            admissionListView.setOnKeyPressed(event -> {
                // Enter on a selected row takes the same path as a double-click.
                if (event.getCode() == KeyCode.ENTER) {
                    Admission a = admissionListView.getSelectionModel().getSelectedItem();
                    if (a == null)
                        return;

                    Sale s = a.getSale();
                    if (s.getUser() != null) { //If the admission is for a user
                        scanAdmission(s.getUser().getId(), USER_SCAN, a); //Pass it through the scan admission method
                    } else {
                        scanAdmission(ctx.db.select(PurchasedTicket.class).equals("sale", s).find().first().getId(), TICKET_SCAN, a); //Pass it through the scan admission method
                    }
                    requestScanFocus();
                }
            });
            rightContentPane.add(admissionListView, 0, 1); //Add the the pane in the right

            //The right hand side for scanning admissions
            GridPane scanLowerPane = new GridPane();
            // Label, field and message take the three rows of the lookup area below the admission
            // list.
            Layouts.createSingleColumnGrid(scanLowerPane, 40, 40, 20); //One column three rows

            Label scanAdmissionLabel = new Label("Scan");
            scanAdmissionLabel.setId("user-info-title");
            Layouts.centerGridComponent(scanAdmissionLabel);
            scanLowerPane.add(scanAdmissionLabel, 0, 0);

            // The lookup field only finds existing admissions to show or void, and never creates
            // one.
            PasswordField scanAdmissionField = new PasswordField();
            GridPane.setHalignment(scanAdmissionField, HPos.CENTER);
            GridPane.setValignment(scanAdmissionField, VPos.TOP);
            GridPane.setMargin(scanAdmissionField, new Insets(0, 20, 0, 20));
            scanAdmissionField.setPromptText("Enter ID or Scan"); //Have the prompt text do as follows

            errorAdmission = new Label("");
            GridPane.setHalignment(errorAdmission, HPos.CENTER);
            GridPane.setValignment(errorAdmission, VPos.TOP);

            // On Enter the old message is cleared, the text is parsed, and the field is emptied
            // afterwards; empty input does nothing.
            scanAdmissionField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {

                    errorAdmission.setText("");


                    if (!scanAdmissionField.getText().isEmpty()) {
                        // The input is lowercased and must begin with one letter, then id, then
                        // digits. For example Uid0042x becomes uid0042x, the match is uid0042, and
                        // splitting on id gives u and 0042.
                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                        Matcher matcher = pattern.matcher(scanAdmissionField.getText().toLowerCase());
                        if (matcher.find()) {
                            String input = matcher.group(0);
                            String[] inputArray = input.split("id");
                            // u looks up a user and t a guest ticket; any other letter counts as a
                            // bad format.
                            switch (inputArray[0]) {
                                case "u":
                                    scanAdmission(Strings.scannedId(inputArray[1]), USER_SCAN); //We parse the number after "id" and then pass it through the scan admission method
                                    break;
                                case "t":
                                    scanAdmission(Strings.scannedId(inputArray[1]), TICKET_SCAN);// We parse the number after "id" and then pass it through the scan admission method
                                    break;
                                default:
                                    errorAdmission.setText("Invalid ID Format.");
                                    setDefaultCenter();
                                    break;
                            }
                        } else {
                            errorAdmission.setText("Invalid ID Format.");
                            setDefaultCenter();
                        }
                        // Focus goes to the left scan field, not back to this one.
                        scanAdmissionField.setText("");
                        requestScanFocus();
                    }
                }
            });

            scanLowerPane.add(scanAdmissionField, 0, 1);
            scanLowerPane.add(errorAdmission, 0, 2);

            rightContentPane.add(scanLowerPane, 0, 2);

            setRight(rightContentPane);

            // Holds the title in the upper half and the End Session button in the lower half.
            GridPane sessionInfo = Layouts.createSingleColumnGrid(50, 50);

            String title = "Admitting ";

            // Every session but the last is followed by a comma, so two sessions give "Admitting A
            // H1, B H2".
            for (int i = 0; i < currentSessions.size() - 1; i++) {
                TutoringSession t = currentSessions.get(i);
                title += (t.getCourse().getName() + " " + t.getHeading() + ", ");
            }

            // The last session is added without a trailing comma; this read needs the list to be
            // non-empty.
            title += (currentSessions.get(currentSessions.size() - 1).getCourse().getName() + " " + currentSessions.get(currentSessions.size() - 1).getHeading());

            Label sessionTitle = new Label(title);
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);

            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            // Ending hands control back to the outer picker, which clears the shared selection.
            endSession.setOnAction(event -> parent.endSession());
            sessionInfo.add(endSession, 0, 1);

            centerPane.setTop(sessionInfo);

            // The result area starts with the scan prompt.
            setDefaultCenter();

            //Create the left split pane
            GridPane userSearch = new GridPane();
            // The left side has search in the upper part and the admitting scan field in the lower
            // part.
            userSearch.setId("user-nav");

            Layouts.createSingleColumnGrid(userSearch, 80, 20);

            GridPane upperPane = new GridPane();
            Layouts.createSingleColumnGrid(upperPane, 10, 5, 85);

            Label searchLabel = new Label("Search");
            searchLabel.setId("user-info-title");
            Layouts.centerGridComponent(searchLabel);
            upperPane.add(searchLabel, 0, 0);

            usersList = new ListView<>();
            GridPane.setHalignment(usersList, HPos.CENTER);
            GridPane.setValignment(usersList, VPos.TOP);
            GridPane.setMargin(usersList, new Insets(0, 20, 20, 20));
            // Users are listed by first and last name; empty cells show no text.
            usersList.setCellFactory(new Callback<ListView<User>, ListCell<User>>() { //Factory to handle how the user list displays
                @Override
                public ListCell<User> call(ListView<User> param) {
                    return new ListCell<User>() {
                        @Override
                        protected void updateItem(User u, boolean empty) {
                            super.updateItem(u, empty);

                            if (u != null) setText(u.getFirstName() + " " + u.getLastName());
                            else setText("");
                        }
                    };
                }
            });
            upperPane.add(usersList, 0, 2);

            TextField searchField = new TextField();
            GridPane.setHalignment(searchField, HPos.CENTER);
            GridPane.setValignment(searchField, VPos.TOP);
            GridPane.setMargin(searchField, new Insets(0, 20, 0, 20));
            searchField.setPromptText("Search User");

            upperPane.add(searchField, 0, 1);


            // The full user list is read once and used as the starting point for search.
            allUsers = FXCollections.observableList(ctx.db.select(User.class).find());
            usersList.setItems(allUsers);
            // Double-clicking admits the selected user through scan(User); with nothing selected,
            // scan receives null and reports User not found.
            usersList.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    scan(usersList.getSelectionModel().getSelectedItem());
                    searchField.setText("");
                    requestScanFocus();
                }
            });
            usersList.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    scan(usersList.getSelectionModel().getSelectedItem());
                    searchField.setText("");
                    requestScanFocus();
                }
            });
            // Every text change narrows or resets the visible list through searchUser.
            searchField.textProperty().addListener((observable, oldValue, newValue) -> searchUser(oldValue, newValue, allUsers));
            // Enter admits the first user in the filtered list and clears the search; Down arrow
            // moves the selection and focus into the list.
            searchField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    ObservableList<User> u = usersList.getItems();
                    if (u != null && u.size() > 0) {
                        scan(u.get(0));
                        searchField.setText("");
                        requestScanFocus();
                    }
                }
                if (event.getCode() == KeyCode.DOWN) {
                    usersList.getSelectionModel().select(0);
                    usersList.requestFocus();
                }
            });

            userSearch.add(upperPane, 0, 0);

            GridPane lowerPane = new GridPane();
            lowerPane.setId("user-nav-lower");
            Layouts.createSingleColumnGrid(lowerPane, 40, 40, 20);

            Label scanLabel = new Label("Scan");
            scanLabel.setId("user-info-title");
            Layouts.centerGridComponent(scanLabel);
            lowerPane.add(scanLabel, 0, 0);

            // The admitting scan field; masked input keeps scanned codes hidden on screen.
            scanField = new PasswordField();
            GridPane.setHalignment(scanField, HPos.CENTER);
            GridPane.setValignment(scanField, VPos.TOP);
            GridPane.setMargin(scanField, new Insets(0, 20, 0, 20));
            scanField.setPromptText("Enter ID or Scan");
            // Parses input with the same format as the lookup field, but admits through scan and
            // reports bad input with an alert; empty input is ignored.
            scanField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER && !scanField.getText().isEmpty()) {
                    Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                    Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
                    if (matcher.find()) {
                        String input = matcher.group(0);
                        String[] inputArray = input.split("id");
                        switch (inputArray[0]) {
                            case "u":
                                scan(Strings.scannedId(inputArray[1]), USER_SCAN);
                                break;
                            case "t":
                                scan(Strings.scannedId(inputArray[1]), TICKET_SCAN);
                                break;
                            default:
                                Dialogs.alert(AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                                setDefaultCenter();
                                break;
                        }
                    } else {
                        Dialogs.alert(AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                        setDefaultCenter();
                    }
                    scanField.setText("");
                    requestScanFocus();
                }
            });

            lowerPane.add(scanField, 0, 1);

            userSearch.add(lowerPane, 0, 1);

            setLeft(userSearch);
        }

        /**
         * Called after almost every action so a barcode scanner's next read lands in the admitting
         * field.
         */
        public void requestScanFocus() {
            scanField.requestFocus();
        }

        /**
         * Searches for user when input box is typed in
         * @param oldValue The Old Value
         * @param newValue The New Value
         * @param allUsers The list of all users
         */
        private void searchUser(String oldValue, String newValue, ObservableList<User> allUsers) {
            // When the new text still contains the old text, as when typing ann after an, the
            // current narrowed list is filtered further; otherwise, as when deleting back to an,
            // the full list is restored first. Matching is a case-insensitive substring test on
            // the first and last name.
            if (oldValue != null && !newValue.toUpperCase().contains(oldValue.toUpperCase())) {
                usersList.setItems(allUsers);
            }
            String value = newValue.toUpperCase();
            ObservableList<User> buffer = FXCollections.observableArrayList();
            for (User u : usersList.getItems()) {
                String fullName = u.getFirstName() + " " + u.getLastName();
                if (fullName.toUpperCase().contains(value)) {
                    buffer.add(u);
                }
            }
            usersList.setItems(buffer);
        }

        /**
         * Set the center pane to display the User Pane specified
         * @param pane The User Pane
         */
        public void setCenterPane(GridPane pane) {
            // Replaces the result area; the title above it is not touched.
            centerPane.setBottom(pane);
        }

        /**
         * Sets the default pane to display if User Pane is not specified
         */
        public void setDefaultCenter() {
            // Rebuilds the prompt pane each time, with a single cell that fills the result area.
            GridPane noUserPane = new GridPane();
            ColumnConstraints nuc = new ColumnConstraints();
            nuc.setPercentWidth(100);
            nuc.setHgrow(Priority.ALWAYS);
            RowConstraints nur = new RowConstraints();
            nur.setPercentHeight(100);
            nur.setVgrow(Priority.ALWAYS);
            noUserPane.getColumnConstraints().addAll(nuc);
            noUserPane.getRowConstraints().addAll(nur);
            Label noUserLabel = new Label("Please scan or select a user.");
            noUserLabel.setId("user-info-title");
            GridPane.setHalignment(noUserLabel, HPos.CENTER);
            GridPane.setValignment(noUserLabel, VPos.CENTER);
            noUserPane.add(noUserLabel, 0, 0);
            centerPane.setBottom(noUserPane);
        }

        /**
         * Scans the admission and brings up the specified UserPane and Admission
         * @param id
         * @param scanType
         * @param a
         */
        private void scanAdmission(int id, int scanType, Admission a) { //SCAN ONLY FOR ID's
            // Used by the admission list, where the admission is already known; the id is only
            // used to confirm the user or ticket still exists and to build the pane.
            switch (scanType) {
                case USER_SCAN: //Handles if the ID scan was for a user
                    User user = ctx.db.select(User.class).id(id).find().first();
                    if (user == null) {
                        errorAdmission.setText("User not found."); //If the user wasn't found, set the error
                        setDefaultCenter();
                        break;
                    }

                    if (a == null) {
                        errorAdmission.setText("Admission not found.");
                        setDefaultCenter();
                        break;
                    }

                    setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, a, true)); //Finally, we set the user pane to display accepted, meaning we can void admission
                    break;
                case TICKET_SCAN: //Handles if the ID scan was for a ticket
                    PurchasedTicket ticket = ctx.db.select(PurchasedTicket.class).id(id).find().first();
                    if (ticket == null) {
                        errorAdmission.setText("Ticket not found."); //If the ticket wasn't found, set the error
                        setDefaultCenter();
                        break;
                    }

                    if (a == null) {
                        errorAdmission.setText("Admission not found.");
                        setDefaultCenter();
                        break;
                    }

                    setCenterPane(new TicketPane(ticket, TicketPane.ACCEPTED, this, ctx, a, ticket.getSession(), true)); //Finally, we set the ticket pane to display accepted, meaning we can void admission
                    break;
            }
        }

        /**
         * Scans the admission and brings up the specified UserPane
         * @param id
         * @param scanType
         */
        private void scanAdmission(int id, int scanType) { //SCAN ONLY FOR ID's
            // Lookup by scanned id: a user's active admissions in the current sessions, or the
            // active admission of a guest ticket.
            switch (scanType) {
                case USER_SCAN: //Handles if the ID scan was for a user
                    User user = ctx.db.select(User.class).id(id).find().first();
                    if (user == null) {
                        errorAdmission.setText("User not found."); //If the user wasn't found, set the error
                        setDefaultCenter();
                        break;
                    }

                    // Only admissions with a sale whose user matches are found, so employee
                    // admissions, which have no sale, never show up here.
                    List<Admission> admissions = getAdmissions(user);

                    int size = admissions.size();

                    if (size <= 0) {
                        errorAdmission.setText("Admission not found.");
                        setDefaultCenter();
                        break;
                    } else if (size == 1) { //If it was only one admission for a user
                        setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, admissions.get(0), true)); //Finally, we set the user pane to display accepted, meaning we can void admission
                    } else { //If there was more than one admission for a user
                        chooseAdmission(user, admissions); //Give an option to choose which admission the user wants to view
                    }
                    break;
                case TICKET_SCAN: //Handles if the ID scan was for a ticket
                    PurchasedTicket ticket = ctx.db.select(PurchasedTicket.class).id(id).find().first();
                    if (ticket == null) {
                        errorAdmission.setText("Ticket not found."); //If the ticket wasn't found, set the error
                        setDefaultCenter();
                        break;
                    }

                    Admission admission = getAdmission(ticket);
                    if (admission == null) {
                        errorAdmission.setText("Admission not found.");
                        setDefaultCenter();
                        break;
                    }

                    setCenterPane(new TicketPane(ticket, TicketPane.ACCEPTED, this, ctx, admission, ticket.getSession(), true)); //Finally, we set the ticket pane to display accepted, meaning we can void admission
                    break;
            }
        }


        /**
         * Allows the user to choose which admissions to use if there is more in cache
         * @param user User scanned
         * @param admissions List of admissions
         */
        private void chooseAdmission(User user, List<Admission> admissions) {
            // Lists each found admission with its course, heading and kind; clicking one shows it
            // as ACCEPTED and closes the dialog.
            Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Admission Selection", "Admission Selection", ButtonType.CANCEL);
            dialog.setResizable(false);

            GridPane pane = Layouts.createSingleColumnGrid(10, 80, 10);
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setVgap(10);

            Label prompt = new Label("Please select which admission you want to view.");
            Layouts.centerGridComponent(prompt);
            pane.add(prompt, 0, 0);

            VBox options = new VBox();
            Layouts.centerGridComponent(options);

            Label selected = new Label("No admission selected.");
            Layouts.centerGridComponent(selected);
            pane.add(selected, 0, 2);

            List<TutoringSession> admit = new ArrayList<>();
            for (Admission a : admissions) {
                TutoringSession t = a.getSession();
                String type = "";

                // Admissions here come from getAdmissions, which requires a sale, so getSale is
                // non-null.
                if (a.getSale().getProduct().getType() == ProductType.SEASON_PASS) {  //If the admission is a pass
                    type = "Season Pass";
                } else {//If it's a ticket
                    type = "Ticket";
                }

                Course course = t.getCourse();
                String description = t.getHeading();

                Button button = new Button(course.getName() + "\n" + description + "\n" + type);
                button.setTextAlignment(TextAlignment.CENTER);
                GridPane.setHalignment(button, HPos.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                button.setOnAction(event -> Platform.runLater(() -> {
                    setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, a, true));
                    dialog.close();
                }));
                options.getChildren().add(button);
            }
            options.setFillWidth(true);

            ScrollPane scroll = new ScrollPane();
            scroll.setPrefHeight(400);
            scroll.setMaxHeight(400);
            scroll.setContent(options);

            pane.add(scroll, 0, 1);
            dialog.getDialogPane().setContent(pane);
            dialog.show();
        }


        /**
         * Used by the scan field
         * @param id The ID provided
         * @param scanType The type of scan
         */
        private void scan(int id, int scanType) {
            // Admits by scanned id. Users go through scan(User), and tickets are checked in order
            // for an inactive session, a session outside the current ones, and an earlier active
            // admission before a new admission is created.
            switch (scanType) {
                case USER_SCAN: //If the scan was for a user
                    User user = ctx.db.select(User.class).id(id).find().first();
                    scan(user);
                    break;
                case TICKET_SCAN: // If the scan was for a ticket
                    PurchasedTicket ticket = ctx.db.select(PurchasedTicket.class).id(id).find().first();
                    if (ticket == null) {
                        Dialogs.alert(AlertType.ERROR, "Scan Error", "Scan Error", "Ticket not found.").show();
                        setDefaultCenter();
                        break;
                    }

                    TutoringSession session = ticket.getSession();

                    // A ticket whose session is inactive is shown as DELETED without an admission.
                    if (session.isInactive()) {
                        setCenterPane(new TicketPane(ticket, TicketPane.DELETED, this, ctx, null, ticket.getSession()));
                        break;
                    }

                    // A ticket for a session that is not being admitted is denied, even if its
                    // session is valid.
                    if (!validTicket(ticket)) {
                        setCenterPane(new TicketPane(ticket, TicketPane.DENIED, this, ctx, null, session));
                        break;
                    }

                    // An active admission for the ticket's sale means the ticket was used already,
                    // and the pane shows DUPLICATE with that admission.
                    Admission admission = getAdmission(ticket); //Get the ticket but if it returns null then

                    if (admission != null) {
                        setCenterPane(new TicketPane(ticket, TicketPane.DUPLICATE, this, ctx, admission, session));
                        break;
                    }

                    // createAdmission returns null after showing its own database alert, so only
                    // the prompt is restored here.
                    Admission newAdmission = createAdmission(ticket.getSale(), session); //We create an admission (It will return a DB error if not successful, hence the check)
                    if (newAdmission == null) {
                        setDefaultCenter();
                        break;
                    }

                    setCenterPane(new TicketPane(ticket, TicketPane.ACCEPTED, this, ctx, newAdmission, session)); //Finally, we set the center to display the ticket pane appropriately to whether or not admission can be created

                    break;
            }
        }

        /**
         * Scans the user and displays the Center Pane depending on the action
         * @param user The user provided
         */
        private void scan(User user) {
            // Decides how a user is admitted. Permission 2 or higher admits as an employee;
            // otherwise the user's tickets and passes for the current sessions choose between
            // deny, a direct admit and a selection dialog.
            if (user == null) { //If the user is null
                Dialogs.alert(AlertType.ERROR, "Scan Error", "Scan Error", "User not found.").show();
                setDefaultCenter();
                return;
            }
            // A user with no type is treated as a non-employee. A single chosen session is
            // admitted directly; several open a chooser.
            if (user.getType() != null && user.getType().getPermission() >= 2) { //If user is an employee
                if (currentSessions.size() == 1) {
                    employeeAdmit(user, currentSessions.get(0)); //Single session, admit directly
                } else {
                    multEmployeeAdmit(user);
                }
                return;
            }
            List<PurchasedTicket> tickets = getUserTickets(user);
            Map<TutoringSession, PurchasedPass> passes = getUserPasses(user);
            // No tickets and no passes is DENIED, and no tickets with one pass admits by that
            // pass. One ticket with no passes admits by the ticket; every other mix, such as no
            // tickets and two passes or one of each, goes to the selection dialog.
            if (tickets.size() <= 0) {
                if (passes.size() <= 0) { //Didn't find any items in the cache
                    setCenterPane(new UserPane(user, UserPane.DENIED, this, ctx, null));
                    return;
                } else if (passes.size() == 1) { //If there was one pass in the cache
                    Map.Entry<TutoringSession, PurchasedPass> entry = passes.entrySet().iterator().next();
                    PurchasedPass p = entry.getValue();
                    TutoringSession t = entry.getKey();
                    tryAdmit(p, t, user);
                    return;
                }
            } else if (passes.size() <= 0 && tickets.size() == 1) { //There were no passes, but one ticket in the cache
                PurchasedTicket ticket = tickets.get(0);
                tryAdmit(ticket, user);
                return;
            }

            tryMultipleAdmit(user, tickets, passes);
        }

        /**
         * Spawns a pane that allowes admission selection between tickets and passes
         * @param user The user
         * @param tickets The ticket set
         * @param passes The pass set
         */
        private void tryMultipleAdmit(User user, List<PurchasedTicket> tickets, Map<TutoringSession, PurchasedPass> passes) {
            // Offers every pass and ticket for selection and admits the chosen ones on Apply,
            // skipping any already admitted.
            List<PurchasedTicket> admitTickets = new ArrayList<>();
            Map<TutoringSession, PurchasedPass> admitPasses = new HashMap<>();
            Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Admission Selection", "Admission Selection", ButtonType.APPLY, ButtonType.CANCEL);
            dialog.setResizable(false);
            dialog.setWidth(500);

            GridPane pane = Layouts.createSingleColumnGrid(10, 80, 10);
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setVgap(10);

            Label prompt = new Label("Please select which item you want to admit.");
            Layouts.centerGridComponent(prompt);
            pane.add(prompt, 0, 0);

            VBox options = new VBox();
            options.setFillWidth(true);
            Layouts.centerGridComponent(options);

            // Every pass entry and ticket counts as one option. A pass that covers two current
            // sessions of the same course appears twice, once per session.
            int maxChoice = tickets.size() + passes.entrySet().size();
            Label selected = new Label("0 of " + maxChoice + " selected.");
            Layouts.centerGridComponent(selected);
            pane.add(selected, 0, 2);

            // Passes are keyed by session, so a selected pass is admitted only to the session on
            // its button.
            for (Map.Entry<TutoringSession, PurchasedPass> entry : passes.entrySet()) {
                PurchasedPass pass = entry.getValue();
                TutoringSession session = entry.getKey();

                Button button = new Button(session.getCourse().getName() + "\n" + session.getHeading() + "\n" + "Season Pass");
                button.setTextAlignment(TextAlignment.CENTER);
                button.setAlignment(Pos.CENTER);
                button.setMinWidth(300);
                button.setPrefWidth(300);
                button.setMinHeight(120);
                button.setPrefHeight(120);
                VBox.setMargin(button, new Insets(0, 0, 0, 80));
                button.setOnAction(event -> Platform.runLater(() -> {
                    if (admitPasses.containsKey(session)) {
                        admitPasses.remove(session);
                        button.getStyleClass().remove("button-toggled");
                        selected.setText(admitTickets.size() + admitPasses.size() + " of " + maxChoice + " selected.");
                    } else {
                        admitPasses.put(session, pass);
                        button.getStyleClass().add("button-toggled");
                        selected.setText(admitTickets.size() + admitPasses.size() + " of " + maxChoice + " selected.");
                    }
                }));
                options.getChildren().add(button);
            }

            for (PurchasedTicket t : tickets) {
                TutoringSession ts = t.getSession();
                Button button = new Button(ts.getCourse().getName() + "\n" + ts.getHeading() + "\n" + "Ticket");
                button.setTextAlignment(TextAlignment.CENTER);
                button.setAlignment(Pos.CENTER);
                button.setMinWidth(300);
                button.setPrefWidth(300);
                button.setMinHeight(120);
                button.setPrefHeight(120);
                VBox.setMargin(button, new Insets(0, 0, 0, 80));
                button.setOnAction(event -> Platform.runLater(() -> {
                    if (admitTickets.contains(t)) {
                        admitTickets.remove(t);
                        button.getStyleClass().remove("button-toggled");
                        selected.setText(admitTickets.size() + admitPasses.size() + " of " + maxChoice + " selected.");
                    } else {
                        admitTickets.add(t);
                        button.getStyleClass().add("button-toggled");
                        selected.setText(admitTickets.size() + admitPasses.size() + " of " + maxChoice + " selected.");
                    }
                }));
                options.getChildren().add(button);
            }
            options.setFillWidth(true);

            ScrollPane scroll = new ScrollPane();
            scroll.setPrefHeight(400);
            scroll.setMaxHeight(400);
            scroll.setContent(options);

            pane.add(scroll, 0, 1);
            dialog.getDialogPane().setContent(pane);
            // Apply checks the selection, admits what is still unused and shows one resulting
            // pane; the event is not consumed, so the dialog's normal Apply handling follows.
            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, event -> {
                if (admitPasses.isEmpty() && admitTickets.isEmpty()) { //Nothing has been selected
                    Dialogs.alert(AlertType.ERROR, "Selection Error", "Selection Error", "You must select an item to admit.").show();
                } else { //Something has been selected
                    int admitCount = 0;
                    Admission lastTicket = null;
                    // admitCount rises for each pick not yet admitted when Apply is pressed, and
                    // last-created holds the admission from the most recent such pick.
                    for (int i = 0; i < admitTickets.size(); i++) {
                        PurchasedTicket t = admitTickets.get(i);
                        if (!admitted(t)) {
                            lastTicket = createAdmission(t.getSale(), t.getSession());
                            admitCount++;
                        }
                    }
                    Admission lastPass = null;
                    for (Map.Entry<TutoringSession, PurchasedPass> entry : admitPasses.entrySet()) {
                        PurchasedPass pass = entry.getValue();
                        TutoringSession session = entry.getKey();

                        if (!admitted(pass, session)) {
                            lastPass = createAdmission(pass.getSale(), session);
                            admitCount++;
                        }
                    }

                    // If every pick was already used, a duplicate pane is shown: DUPLICATE_TICKET
                    // when no pass was chosen, otherwise DUPLICATE_SP. Otherwise the last pass
                    // admission is shown when any pass was chosen, else the last ticket admission.
                    if (admitCount == 0) {
                        if (admitPasses.isEmpty()) {
                            setCenterPane(new UserPane(user, UserPane.DUPLICATE_TICKET, this, ctx, null));
                        } else {
                            setCenterPane(new UserPane(user, UserPane.DUPLICATE_SP, this, ctx, null));
                        }
                    } else {
                        if (admitPasses.isEmpty()) {
                            setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, lastTicket));
                        } else {
                            setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, lastPass));
                        }
                    }
                }
            });
            dialog.show();
        }

        /**
         * Tries to admit the user by ticket
         * @param ticket
         * @param user
         */
        private void tryAdmit(PurchasedTicket ticket, User user) {
            //Deleted Ticket Case
            if (ticket.getSession().isInactive()) {
                // A ticket for an inactive session is shown as DELETED and gets no admission.
                setCenterPane(new UserPane(user, UserPane.DELETED, this, ctx, null));
                return;
            }

            //We try and find the ticket admission cache (as it means it was already used).
            Admission admission = getAdmission(ticket);
            // A ticket is good for one admission in total: any active admission for its sale, in
            // any session, blocks a new one.
            if (admission != null) {
                setCenterPane(new UserPane(user, UserPane.DUPLICATE_TICKET, this, ctx, admission));
                return;
            }

            // On a failed save the database alert has already been shown, so only the prompt is
            // restored.
            Admission newAdmission = createAdmission(ticket.getSale(), ticket.getSession());
            if (newAdmission == null) {
                setDefaultCenter();
                return;
            }

            setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, newAdmission));
        }

        /**
         * Tries to admit the user by pass
         * @param pass
         * @param session
         * @param user
         */
        private void tryAdmit(PurchasedPass pass, TutoringSession session, User user) {
            // A pass allows one active admission per session, so the same pass can admit the user
            // to several different sessions.
            Admission admission = getAdmission(pass, session);
            if (admission != null) {
                setCenterPane(new UserPane(user, UserPane.DUPLICATE_SP, this, ctx, admission));
                return;
            }

            //Else we create an admission
            Admission newAdmission = createAdmission(pass.getSale(), session);
            if (newAdmission == null) {
                setDefaultCenter();
                return;
            }

            setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, newAdmission));
        }

        /**
         * Creates an employee admission
         * @param session
         * @return
         */
        Admission createEmployeeAdmission(TutoringSession session) {
            // Employee admissions have no sale. They are saved at once and added to the cache on
            // success; on failure an alert is shown and null is returned.
            Admission a = new Admission(new Date(), session, null, AdmissionType.EMPLOYEE);
            if (!ctx.db.saveOrUpdate(a)) {
                Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                return null;
            }
            addAdmissionCache(a);
            return a;
        }

        /**
         * Admits an employee to the given session and shows the result
         * @param user The employee
         * @param session The session
         */
        private void employeeAdmit(User user, TutoringSession session) {
            // Nothing is shown when the save failed, because the alert already reported it.
            Admission a = createEmployeeAdmission(session);
            if (a == null) return;
            setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, a));
        }

        private void multEmployeeAdmit(User user) {
            // Lets the employee toggle any of the current sessions and, on Apply, creates one
            // employee admission per chosen session.
            Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Admission Selection", "Admission Selection", ButtonType.APPLY, ButtonType.CANCEL);
            dialog.setResizable(false);
            dialog.setWidth(500);

            GridPane pane = Layouts.createSingleColumnGrid(10, 80, 10);
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setVgap(10);

            Label prompt = new Label("Please select which session you want to  be admitted to.");
            Layouts.centerGridComponent(prompt);
            pane.add(prompt, 0, 0);

            VBox options = new VBox();
            options.setFillWidth(true);
            Layouts.centerGridComponent(options);

            int maxChoice = currentSessions.size();
            Label selected = new Label("0 of " + maxChoice + " selected.");
            Layouts.centerGridComponent(selected);
            pane.add(selected, 0, 2);

            List<TutoringSession> admitSessions = new ArrayList<>();
            for (TutoringSession session : currentSessions) {
                Button button = new Button(session.getCourse().getName() + "\n" + session.getHeading());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setAlignment(Pos.CENTER);
                button.setMinWidth(300);
                button.setPrefWidth(300);
                button.setMinHeight(120);
                button.setPrefHeight(120);
                VBox.setMargin(button, new Insets(0, 0, 0, 80));
                button.setOnAction(event -> Platform.runLater(() -> {
                    if (admitSessions.contains(session)) {
                        admitSessions.remove(session);
                        button.getStyleClass().remove("button-toggled");
                        selected.setText(admitSessions.size() + " of " + maxChoice + " selected.");
                    } else {
                        admitSessions.add(session);
                        button.getStyleClass().add("button-toggled");
                        selected.setText(admitSessions.size() + " of " + maxChoice + " selected.");
                    }
                }));
                options.getChildren().add(button);
            }
            options.setFillWidth(true);

            ScrollPane scroll = new ScrollPane();
            scroll.setPrefHeight(400);
            scroll.setMaxHeight(400);
            scroll.setContent(options);

            pane.add(scroll, 0, 1);
            dialog.getDialogPane().setContent(pane);
            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, event -> {
                if (admitSessions.isEmpty()) { //Nothing has been selected
                    Dialogs.alert(AlertType.ERROR, "Selection Error", "Selection Error", "You must select a session to admit to.").show();
                } else { //Something has been selected
                    // Every chosen session but the last is admitted here, and the last one is
                    // admitted separately so its admission can be shown in the pane.
                    for (int i = 0; i < admitSessions.size() - 1; i++) {
                        createEmployeeAdmission(admitSessions.get(i));
                    }
                    Admission last = createEmployeeAdmission(admitSessions.get(admitSessions.size() - 1));
                    setCenterPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, last));
                }
            });
            dialog.show();
        }

        /**
         * Creates admission for the sale and session associated
         * @param sale
         * @param session
         * @return
         */
        public Admission createAdmission(Sale sale, TutoringSession session) {
            // A fully discounted sale to a user with permission 2 or higher is EMPLOYEE, any other
            // fully discounted sale is FREE, and the rest are NORMAL.
            User user = sale.getUser();
            AdmissionType type;
            if (user != null && user.getType() != null && user.getType().getPermission() >= 2 && ctx.db.utility.completelyDiscounted(sale)) {
                type = AdmissionType.EMPLOYEE;
            } else if (ctx.db.utility.completelyDiscounted(sale)) {
                type = AdmissionType.FREE;
            } else {
                type = AdmissionType.NORMAL;
            }

            // Timestamped now, saved immediately, and added to the cache only once the save
            // succeeds.
            Admission a = new Admission(new Date(), session, sale, type);
            if (!ctx.db.saveOrUpdate(a)) {
                Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                return null;
            }
            addAdmissionCache(a);
            return a;
        }

        /**
         * Gets the active admission for a ticket
         * @param ticket
         * @return
         */
        private Admission getAdmission(PurchasedTicket ticket) {
            // Matches on the sale and ignores voided rows, so voiding a ticket's admission makes
            // the ticket usable again.
            return ctx.db.select(Admission.class).equals("sale", ticket.getSale()).equals("voided", false).find().first();
        }

        /**
         * Gets the active admission for a pass and session
         * @param pass
         * @param session
         * @return
         */
        private Admission getAdmission(PurchasedPass pass, TutoringSession session) {
            // Adds the session to the match, so each session a pass admits to is counted
            // separately.
            return ctx.db.select(Admission.class).equals("sale", pass.getSale()).equals("voided", false).equals("session", session).find().first();
        }

        /**
         * Gets the active admissions of a user in the current sessions
         * @param u The user
         * @return The list of user's admissions
         */
        private List<Admission> getAdmissions(User u) {
            // Queries the active admissions of each current session, then keeps those whose sale
            // belongs to the given user.
            List<Admission> buffer = new ArrayList<>();
            for (TutoringSession t : currentSessions)
                buffer.addAll(ctx.db.select(Admission.class).equals("session", t).equals("voided", false).find());
            return buffer.stream().filter(a -> a.getSale() != null && u.equals(a.getSale().getUser())).collect(Collectors.toList());
        }

        /**
         * Returns all the user passes
         * @param u The user
         * @return The map of the sessions and purchased passes
         */
        private Map<TutoringSession, PurchasedPass> getUserPasses(User u) {
            // For each current session, looks up the season pass for its course in this Session's
            // semester and then the user's purchased pass for it. Sessions without either are
            // skipped, and sessions of the same course map to the same purchased pass.
            Map<TutoringSession, PurchasedPass> buffer = new HashMap<>();
            for (TutoringSession t : currentSessions) {
                SeasonPass sp = ctx.db.select(SeasonPass.class).equals("course", t.getCourse()).equals("semester", semester).find().first();
                if (sp == null) continue;
                PurchasedPass pass = ctx.db.select(PurchasedPass.class).equals("pass", sp).equals("user", u).find().first();
                if (pass == null) continue;
                buffer.put(t, pass);
            }
            return buffer;
        }

        /**
         * Returns all the user tickets
         * @param u User
         * @return List of purchased tickets
         */
        private List<PurchasedTicket> getUserTickets(User u) {
            // Collects the user's tickets for each current session in turn; tickets for other
            // sessions are not returned.
            List<PurchasedTicket> buffer = new ArrayList<>();
            for (TutoringSession t : currentSessions)
                buffer.addAll(ctx.db.select(PurchasedTicket.class).equals("session", t).equals("user", u).find());
            return buffer;
        }

        /**
         * Returns whether or not the ticket has already been used
         * @param ticket
         * @return
         */
        private boolean admitted(PurchasedTicket ticket) {
            // Same test as getAdmission for tickets: true when the sale has any non-voided
            // admission.
            return ctx.db.select(Admission.class).equals("sale", ticket.getSale()).equals("voided", false).find().first() != null;
        }

        /**
         * Returns whether or not the pass has been used for the session provided
         * @param pass
         * @param session
         * @return
         */
        private boolean admitted(PurchasedPass pass, TutoringSession session) {
            // Same test as the pass overload of getAdmission, limited to the given session.
            return ctx.db.select(Admission.class).equals("sale", pass.getSale()).equals("voided", false).equals("session", session).find().first() != null;
        }

        /**
         * Returns whether or not we can admit a user with the ticket based on the session cache provided
         * @param ticket
         * @return
         */
        private boolean validTicket(PurchasedTicket ticket) {
            // Accepts only tickets whose session is one of the sessions being admitted.
            return currentSessions.contains(ticket.getSession());
        }

        /**
         * Initializes the admission cache
         */
        private void initAdmissionCache() {
            // Fills the cache from the database once, when the Session is built, then shows it.
            for (TutoringSession t : currentSessions)
                admissionCache.addAll(ctx.db.select(Admission.class).equals("session", t).equals("voided", false).find());
            updateAdmissionCacheView();
        }

        /**
         * Adds an admission to the admission cache
         * @param a
         */
        public void addAdmissionCache(Admission a) {
            // Appends and rebuilds the list view, so new admissions appear at once.
            admissionCache.add(a);
            updateAdmissionCacheView();
        }

        /**
         * Removes an admission from the cache
         * @param a The Admission
         */
        public void removeAdmissionCache(Admission a) {
            // Removal matches by equals on the admission, so the object removed must compare equal
            // to the one in the cache.
            admissionCache.remove(a);
            updateAdmissionCacheView();
        }

        /**
         * Add's the admissions to the list view
         */
        private void updateAdmissionCacheView() {
            // The list view gets a new copy sorted from oldest to newest by admission date; the
            // cache itself keeps insertion order.
            ObservableList<Admission> admissionObservable = (ObservableList<Admission>) FXCollections.observableArrayList(admissionCache).sorted((o1, o2) -> o1.getDate().compareTo(o2.getDate()));
            admissionListView.setItems(admissionObservable);
        }

        /**
         * Returns whether the admission came from a purchase made during this session
         * @param a The admission
         * @return Whether the admission has a recorded purchase
         */
        private boolean withinPurchased(Admission a) {
            // True only for admissions bought at this Session's door whose purchase has not yet
            // been reversed.
            return purchased.containsKey(a);
        }

        /**
         * Adds a purchase to the list
         * @param a The Admission
         * @param t The transaction of the purchase
         */
        private void addPurchase(Admission a, Transaction t) {
            // Called after a door purchase creates its admission, so a later void can reach the
            // transaction.
            purchased.put(a, t);
        }

        /**
         * Remove's the purchases from the list
         * @param a The Admission
         */
        private void removePurchase(Admission a) {
            // Called once the purchase has been reversed, so the admission is treated as a plain
            // one afterwards.
            purchased.remove(a);
        }

        /**
         * Returns the shared list itself, which UserPane filters for affordable sessions.
         */
        public List<TutoringSession> getCurrentSessions() {
            return currentSessions;
        }
    }
}
