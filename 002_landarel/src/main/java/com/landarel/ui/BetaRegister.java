/*
 * Builds a JavaFX register screen for handing out beta checks for tutoring sessions. The
 * constructor loads beta sessions whose availability window contains the current time. It groups
 * them by course name into rows of buttons. A button click asks for a check amount, then swaps the
 * right side for a Session: a user search on the left, and a header with a user area below.
 * Selecting a user builds a UserPane, which runs its eligibility checks and then either admits the
 * user with a zero-cost ticket or saves and prints a BetaCheck as well. endSession puts the saved
 * grid back.
 */
package com.landarel.ui;

import com.landarel.awt.BetaPrint;
import com.landarel.awt.Ticket;
import com.landarel.db.BetaCheck;
import com.landarel.db.Course;
import com.landarel.db.Enrollment;
import com.landarel.db.ImageData;
import com.landarel.db.Product;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Room;
import com.landarel.db.Semester;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.io.AppContext;
import com.landarel.util.Dialogs;
import com.landarel.util.Images;
import com.landarel.util.Layouts;
import com.landarel.util.MockTransaction;
import com.landarel.util.TransactionException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import org.hibernate.criterion.Projections;

/**
 * A split pane with its left side at 0%, so only the right side shows; that side switches between
 * the session grid held in content and an active Session.
 */
public class BetaRegister extends HorizontalSplitPane {

    /**
     * The scrollable session grid, built once in the constructor and restored by endSession; it
     * stays null when the constructor returns early for lack of a current semester.
     */
    private GridPane content;

    /**
     * Throws IllegalArgumentException on a null context; everything else is built eagerly here, so
     * the session list reflects the moment the register was opened.
     */
    BetaRegister(AppContext ctx) {
        if(ctx == null) throw new IllegalArgumentException();

        setRightPercentage(100);
        setLeftPercentage(0);

        //Database Access
        Semester semester = ctx.db.current();
        // Without a current semester the constructor stops before building the grid, leaving the
        // right side empty.
        if(semester == null) {
            return;
        }

        //Variable Declarations
        Date date = new Date();
        // Keyed by course name rather than by Course identity, so rows come out alphabetical and
        // two Course objects with the same name share one row.
        Map<Course, List<TutoringSession>> currentSessions = new TreeMap<>((o1, o2) -> o1.getName().compareTo(o2.getName()));

        //Retrieve Sessions with Active Beta Checks and Add to Maps
        ctx.db.select(TutoringSession.class).equals("beta", true)
                .lessEquals("availabilityStartDate", date).greaterEquals("availabilityEndDate", date)
                .find().each(tutoringSession ->{

            // Groups each session under its course, creating the list the first time a course is
            // seen.
            Course course = tutoringSession.getCourse();

            List<TutoringSession> sessions = currentSessions.get(course);
            if(sessions == null) {
                sessions = new ArrayList<>();
                currentSessions.put(course, sessions);
            }

            sessions.add(tutoringSession);
        });

        for(Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            // Orders each course's sessions by start date so its buttons run left to right
            // chronologically.
            Collections.sort(entry.getValue(), (o1, o2) -> ((TutoringSession)o1).getStartDate().compareTo(((TutoringSession)o2).getStartDate()));
        }

        // Day text gives the full weekday, abbreviated month and two-digit day; time uses the
        // locale's short time style.
        DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

        // The grid has at least 4 columns, plus one for the course label column; for example, a
        // course with 5 sessions needs 6 columns, while courses with 2 sessions still get 4.
        int maxCol = 4;
        for(Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            maxCol = Math.max(maxCol, entry.getValue().size() + 1);
        }

        // One uniform row per course; the row index i below advances once per map entry.
        GridPane pane = Layouts.createUniformGrid(maxCol, currentSessions.size());
        pane.setHgap(10);
        pane.setVgap(10);
        pane.setPadding(new Insets(15, 15, 15, 15));

        int i = 0;
        for(final Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            int x = 0;

            Label label = new Label(entry.getKey().getName());
            label.setPrefHeight(150);
            GridPane.setHalignment(label, HPos.CENTER);
            GridPane.setValignment(label, VPos.TOP);
            // Column 0 of every row holds the course name; session buttons start at column 1.
            pane.add(label, x, i);
            x = 1;

            for(final TutoringSession session : entry.getValue()) {
                final String description = session.getHeading();
                final Product product = session.getProduct();
                final Date start = session.getStartDate();
                final Date end = session.getEndDate();
                final Room room = session.getRoom();

                // Five text lines: heading, day, time range, tutor first name with store nickname
                // and room, and product price to two decimals.
                Button button = new Button(description + "\n" +
                        day.format(start) + "\n" +
                        time.format(start) + " - " + time.format(end) + "\n" +
                        session.getTutor().getFirstName() + ", " + room.getStore().getNickname() + ", " + room.getName() + "\n" +
                        "$" + String.format("%.2f", product.getPrice()));
                // Canceled or postponed sessions stay visible but cannot start a check session.
                button.setDisable(session.isCanceled() || session.isPostponed());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);

                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);

                button.setOnAction(event -> {
                    // The prompt is prefilled with the semester course's default beta price, or 40
                    // when the session has no semester course.
                    DecimalDialog input = new DecimalDialog(
                            session.getSemesterCourse() == null
                                    ? 40
                                    : session.getSemesterCourse().getBetaCheckDefaultPrice()
                    );
                    input.setTitle("Beta Configuration");
                    input.setHeaderText("Beta Configuration");
                    input.setContentText("How much would you like the beta checks to be worth?\nCourse: " + entry.getKey().getName() + " " + session.getHeading());
                    input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                    // Lets the dialog's labels grow to their preferred height so the multi-line
                    // prompt is not cut off.
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));

                    // An empty result means the dialog was dismissed, in which case nothing
                    // happens.
                    Optional<Float> f = input.showAndWait();
                    if(f.isPresent()) {
                        // Zero and negative amounts are rejected with an error and no session is
                        // started.
                        if(f.get() <= 0) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Invalid Amount", "Invalid Amount", "Beta check must be worth more than $0.00.").show();
                        } else {
                            // The Session gets this register as parent so its End Session button
                            // can restore the grid; the grid itself stays in content.
                            Session s = new Session(ctx, session, f.get(), this, entry.getKey().getName() + " " + session.getHeading());
                            setRight(s);
                            // Moves focus to the scan field so a card swipe goes straight into the
                            // user search.
                            s.requestScanFocus();
                        }
                    }
                });
                pane.add(button, x++, i);
            }

            i++;
        }

        //Wrap Grid in Scroll Pane
        content = Layouts.createUniformGrid(1, 1);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        scrollPane.setContent(pane);
        content.add(scrollPane, 0, 0);
        setRight(content);
    }

    /**
     * Drops the current Session; the next button click builds a fresh one, so nothing carries over
     * between sessions.
     */
    public void endSession() {
        setRight(content);
    }

    /**
     * One check-issuing session for a single tutoring session and a fixed amount; the amount and
     * session are passed on to every UserPane it creates.
     */
    private static class Session extends HorizontalSplitPane {
        private UserSearchPane userPane;
        private AppContext ctx;
        private TutoringSession session;
        private float amount;
        /**
         * Split 10/90: the session header on top, and below it either the placeholder or the
         * selected user's pane.
         */
        private VerticalSplitPane centerPane;

        Session(AppContext ctx, TutoringSession session, float amount, BetaRegister parent, String dialog) {
            userPane = new UserSearchPane(ctx);
            this.ctx = ctx;
            this.session = session;
            this.amount = amount;

            centerPane = new VerticalSplitPane(10, 90);
            // A selection whose wrapped user is null returns the bottom area to the placeholder.
            userPane.addUserSelectionListener(user -> openUser(user.getUser()));

            setLeft(userPane);
            setRight(centerPane);

            GridPane sessionInfo = Layouts.createSingleColumnGrid(new double[] {50, 50});

            // Header shows the chosen amount to two decimals followed by the course and heading
            // text passed in from the register.
            Label sessionTitle = new Label("$" + String.format("%.2f", amount) + " Beta Checks for " + dialog);
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);

            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            endSession.setOnAction(event -> parent.endSession());
            sessionInfo.add(endSession, 0, 1);

            centerPane.setTop(sessionInfo);

            // Starts with the placeholder until a user is scanned or selected.
            setDefaultRight();
        }

        /**
         * Builds a new UserPane on every selection, so its database checks and button states are
         * always recomputed for the chosen user.
         */
        private void openUser(User user) {
            if(user == null) {
                setDefaultRight();
            } else {
                UserPane node = new UserPane(user, session, ctx, amount);
                GridPane.setFillWidth(node, true);
                GridPane.setFillHeight(node, true);
                centerPane.setBottom(node);
            }
        }

        /**
         * A single full-size cell centring the prompt, replacing whatever user pane was shown.
         */
        public void setDefaultRight() {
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

        public void requestScanFocus() {
            userPane.requestScanFocus();
        }

        /**
         * Shows one user's name, photo and current enrollments, and provides two buttons: admit
         * with a free ticket, or admit and issue a beta check. Several independent checks can each
         * disable one or both buttons.
         */
        private static class UserPane extends GridPane{
            private final Button admit;
            private final Button pay;
            private final ListView<Enrollment> eListView = new ListView<Enrollment>();
            private User user;
            private AppContext ctx;
            private TutoringSession session;

            /**
             * Rejects a null user; the session and context are kept for the button handlers and
             * for atLimit.
             */
            UserPane(User user, TutoringSession session, AppContext ctx, float amount) {
                if(user == null) {
                    throw new IllegalArgumentException();
                }

                this.user = user;
                this.session = session;
                this.ctx = ctx;

                Semester semester = ctx.db.current();
                // Set when the user already holds a ticket for this session; it then skips the
                // allowance and printer checks further down.
                boolean ticketReceived = false;
                admit = new Button("Admit and No Check");
                pay = new Button("Admit and Check");


                // Session-wide cap: once enough checks exist for this session, only free
                // admittance remains.
                if(atLimit(session)) {
                    Dialogs.alert(Alert.AlertType.WARNING, "Beta Limit", "Beta Limit", "Beta limit reached for this session. Free admittance still available.").show();
                    pay.setDisable(true);
                }

                //ENROLLMENT LIST VIEW
                //Get Enrollments
                List<Enrollment> allEnrollments = ctx.db.select(Enrollment.class).equals("user", user).find();
                //Keep only Enrollments in the current Semester.
                Semester s = ctx.db.current();
                List<Enrollment> enrollments = new ArrayList<Enrollment>();
                // Keeps only enrollments whose semester course belongs to the current semester.
                for(Enrollment e : allEnrollments) {
                    if(e.getSemesterCourse().getSemester().equals(s))
                        enrollments.add(e);
                }
                //Factory Generates Cells for List, Getting Course Names
                eListView.setCellFactory(new Callback<ListView<Enrollment>, ListCell<Enrollment>>(){
                    @Override
                    public ListCell<Enrollment> call(ListView<Enrollment> param) {
                        ListCell<Enrollment> cell = new ListCell<Enrollment>(){
                            @Override
                            protected void updateItem(Enrollment e, boolean bln) {
                                super.updateItem(e, bln);
                                if(e != null) {
                                    setText(e.getSemesterCourse().getCourse().getName().trim() +
                                            " - " + e.getSemesterCourse().getProfessor().getName().trim());
                                } else {
                                    setText("");
                                }
                            }
                        };
                        return cell;
                    }
                });
                // A sorted view ordered by course name then professor name, matching the text
                // shown in each cell.
                ObservableList<Enrollment> eSCoursesObservable = FXCollections.observableArrayList(enrollments).sorted(new Comparator<Enrollment>() {
                    @Override
                    public int compare(Enrollment o1, Enrollment o2) {
                        String o1String = o1.getSemesterCourse().getCourse().getName() + " " + o1.getSemesterCourse().getProfessor().getName();
                        String o2String = o2.getSemesterCourse().getCourse().getName() + " " + o2.getSemesterCourse().getProfessor().getName();
                        return o1String.compareTo(o2String);
                    }
                });
                eListView.setItems(eSCoursesObservable);
                eListView.setEditable(false);
                //Get/Add Grid
                Label enrollmentsTitle = new Label("Current Enrollments");
                enrollmentsTitle.setId("user-info-title");
                Layouts.centerGridComponent(eListView);
                Layouts.centerGridComponent(enrollmentsTitle);
                // Three equal columns with the list in the middle one; the title takes 20% of the
                // height and the list 80%.
                GridPane enrollmentsPane = Layouts.createDynamicGrid(new double[] {100.0/3.0, 100.0/3.0, 100.0/3.0}, new double[] {20, 80});
                enrollmentsPane.add(enrollmentsTitle, 1, 0);
                enrollmentsPane.add(eListView, 1, 1);


                //CHECKS
                if(user.getType().getPermission() > 1) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.alert(Alert.AlertType.WARNING, "User Type Error", "User Type Error", user.getFirstName() + " " + user.getLastName()
                                    + " is not a student and can not receive money. They must swipe their card for free admittance to the class.").show();
                        }
                    });
                    admit.setDisable(true);
                    pay.setDisable(true);
                } else {
                    // Only checks whether any PurchasedTicket exists for this user and session;
                    // one is enough to block both buttons.
                    Iterator<PurchasedTicket> iterator = ctx.db.select(PurchasedTicket.class).equals("user", user).equals("session", session).find().iterator();
                    if(iterator.hasNext()) {
                        PurchasedTicket p = iterator.next();
                        ticketReceived = true;
                        Platform.runLater(() -> {
                            Dialogs.alert(Alert.AlertType.WARNING, "Ticket Already Owned", "Ticket Already Owned", user.getFirstName() + " " + user.getLastName()
                                    + " has already received a ticket for this class.").show();
                        });
                        admit.setDisable(true);
                        pay.setDisable(true);
                    }
                }

                //Init Components
                Layouts.createSingleColumnGrid(this, new double[] {10, 50, 20, 20});

                Label title = new Label(this.user.getFirstName() + " " + user.getLastName());
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                add(title, 0 ,0);

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");
                ImageData data = ctx.db.utility.image(user);

                Image profPic;
                // Falls back to the bundled user.png when there is no stored image or the resized
                // image cannot be converted.
                if(data == null) {
                    profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                } else {
                    //Prevents image from bloating UI.
                    Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                    profPic = (image == null ? new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) : image);
                }

                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);
                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);
                GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
                Layouts.centerGridComponent(imagePane);
                add(imagePane, 0 ,1);

                GridPane buttonGrid = new GridPane();
                Layouts.createSingleRowGrid(buttonGrid, 2);
                Layouts.centerGridComponent(buttonGrid);
                buttonGrid.setHgap(15);

                admit.setMinSize(350, 125);
                admit.setPrefSize(350, 125);
                admit.setWrapText(true);
                GridPane.setHalignment(admit, HPos.LEFT);
                GridPane.setValignment(admit, VPos.CENTER);
                // Admit sits in column 1 and pay in column 0, so pay appears on the left.
                buttonGrid.add(admit, 1, 0);
                // Admit only creates the zero-cost ticket; no BetaCheck is recorded, so the user's
                // semester total is unchanged.
                admit.setOnAction(event -> {
                    createTicket();
                    ctx.db.cache.refresh(User.class);
                });

                pay.setMinSize(350, 125);
                pay.setPrefSize(350, 125);
                pay.setWrapText(true);
                GridPane.setHalignment(pay, HPos.RIGHT);
                GridPane.setValignment(pay, VPos.CENTER);
                buttonGrid.add(pay, 0, 0);

                // Total of this user's beta check amounts dated within the current semester's
                // start and end dates.
                float sum = 0;
                List<BetaCheck> ownedBetas = ctx.db.select(BetaCheck.class)
                        .between("date", semester.getStartDate(), semester.getEndDate())
                        .equals("recipient", user).find();
                for(BetaCheck b : ownedBetas) {
                    sum += b.getAmount();
                }

                // The remaining allowance starts at the full limit and is lowered only when no
                // ticket exists, a printer is mapped, and the sum is below the limit. For example,
                // with a limit of 100 and a sum of 70, difference becomes 30.
                float limit = semester.getCheckMaximumAmount();
                float difference = limit;
                if(!ticketReceived) {
                    if (sum >= limit) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Amount Exceeded", "Beta Amount Exceeded", user.getFirstName() + " " + user.getLastName()
                                + " has already received the maximum funds of " + String.format("$%.2f", limit) + " for 'We Pay You!' this semester. 'Admit and Check' disabled.").show();
                        pay.setDisable(true);
                    }
                    // With no receipt printer mapped, neither a ticket nor a slip can be printed,
                    // so both buttons are disabled.
                    if(ctx.receiptPrinter() == null) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Printer Error", "Printer Error", "Receipt Printer has not been mapped.\n" +
                                "Navigate to settings and update before starting a beta check session.").show();
                        admit.setDisable(true);
                        pay.setDisable(true);
                    } else if(sum < limit) {
                        difference = limit - sum;
                    }
                }
                // Effectively final copies so the pay handler can read them; they reflect totals
                // as of when the pane was built.
                float finalDifference = difference;
                float finalSum = sum;
                pay.setOnAction(event -> {
                    //Check the limit again, it may have been reached since this pane was opened.
                    if(atLimit(session)) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Limit", "Beta Limit", "Beta limit reached for this session. Free admittance still available.").show();
                        pay.setDisable(true);
                        return;
                    }

                    HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                    // Printable area of 3.1 by 11 inches for the receipt printer, also used for
                    // tickets in createTicket.
                    attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));

                    BetaCheck b;
                    // Issues the full amount when the remaining allowance covers it; otherwise the
                    // check is capped. For example, an amount of 40 with 30 remaining produces a
                    // 30 slip.
                    if(finalDifference >= amount)
                        b = new BetaCheck(new Date(), user, ctx.user(), session, amount);
                    else {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Amount Exceeded", "Beta Amount Exceeded", user.getFirstName() + " " + user.getLastName()
                                + " has already received " + String.format("$%.2f", finalSum) + " of funds for 'We Pay You!' this semester. This 'We Pay You!' check slip will only be for " +
                                String.format("$%.2f", finalDifference) + ".").show();
                        b = new BetaCheck(new Date(), user, ctx.user(), session, finalDifference);
                    }

                    // The ticket is created and printed only after the check is saved, and the
                    // slip is printed after that. A failed slip print leaves the saved check in
                    // place, and the message tells the user where to reprint it.
                    if(ctx.db.saveOrUpdate(b)) {
                        createTicket();
                        if(!ctx.receiptPrinter().print(new BetaPrint(b, ctx.terminal(), ctx.user()), attr)) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error", "Unable to print Beta Check Slip.\n" +
                                    "Beta Check number " + b.getId() + " was added to the database.\n" +
                                    " Go to utilities to print manually.").show();
                        }
                        admit.setDisable(true);
                        pay.setDisable(true);
                    } else {
                        Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                    }
                    // Refreshes the cached users whether or not the save succeeded.
                    ctx.db.cache.refresh(User.class);
                });

                Layouts.centerGridComponent(buttonGrid);
                add(enrollmentsPane, 0, 2);
                add(buttonGrid, 0, 3);
            }

            /**
             * Counts BetaCheck rows for the session across all users with a row-count projection;
             * for example, a limit of 20 with 20 saved checks returns true.
             */
            private boolean atLimit(TutoringSession session) {
                long amount = ctx.db.select(BetaCheck.class, Projections.rowCount(), Long.class).equals("session", session).first();
                return amount >= session.getBetaCheckLimit();
            }

            /**
             * Builds a transaction with one session ticket and a rebate equal to the product
             * price, so the balance comes to zero. It persists the transaction, looks up the
             * ticket from the first sale, and prints it.
             */
            private void createTicket() {
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));
                //Create Transaction Object
                MockTransaction transaction = new MockTransaction();
                transaction.setUser(user);
                Product p = session.getProduct();
                transaction.addSessionTicket(session, p, 1);
                transaction.addRebate(session.getProduct(), p.getPrice());
                try {
                    Transaction ct = transaction.create(ctx);
                    PurchasedTicket ticket = ctx.db.utility.ticket(ct.getSales().iterator().next());
                    if(!ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Printer Error", "Printer Error", "Unknown Printer Error.").show();
                    }
                    // Reached only when the transaction was created, so a printer error still
                    // leaves the ticket recorded and both buttons disabled against a second issue.
                    admit.setDisable(true);
                    pay.setDisable(true);
                } catch (TransactionException e) {
                    // Not expected: the rebate covers the ticket price, so the balance should be zero.
                    Dialogs.alert(Alert.AlertType.ERROR, "Transaction Error", "Transaction Error", "Remaining balance to be paid on the transaction.").show();
                    e.printStackTrace();
                }
            }
        }
    }
}
