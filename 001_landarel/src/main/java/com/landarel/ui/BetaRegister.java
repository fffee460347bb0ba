/*
 * Runs a beta-check register for the current semester. The constructor lists beta tutoring
 * sessions as a grid, one row per course and one button per session in start order. Choosing a
 * session and a positive check amount swaps the right side for a Session pane, and endSession
 * swaps the grid back. A Session pairs a user search on the left with a header and a per-user pane
 * below. Each UserPane runs its eligibility checks once when built and offers two paths: free
 * admission, recorded as a ticket sale rebated by the product's price, or admission plus a printed
 * beta check capped by the session's check count and the semester's per-user maximum.
 */
package com.landarel.ui;

import com.landarel.awt.print.BetaPrint;
import com.landarel.awt.print.Ticket;
import com.landarel.db.account.Enrollment;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.BetaCheck;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.VerticalSplitPane;
import com.landarel.ui.control.dialog.DecimalDialog;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.TransactionException;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import javafx.scene.Node;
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

public class BetaRegister extends HorizontalSplitPane {
    /**
     * The scrollable course grid, kept so endSession can put it back; it stays null when there is
     * no current semester.
     */
    private GridPane content;

    BetaRegister(AppContext ctx) {
        // A null context is refused up front because every later step reads the database through
        // it.
        if (ctx == null) throw new IllegalArgumentException();
        // All of the width goes to the right side and none to the left.
        setRightPercentage(100);
        setLeftPercentage(0);
        Semester semester = ctx.db.current();
        // Without a current semester nothing is built and the pane stays empty.
        if (semester == null) return;
        // Courses are keyed through a comparator on their names, so rows come out alphabetically,
        // and two courses whose names compare equal would share one entry.
        Map<Course, List<TutoringSession>> currentSessions = new TreeMap<>((o1, o2) -> o1.getName().compareTo(o2.getName()));
        // Only sessions flagged beta whose startDate is greater than the semester start and whose
        // endDate is less than the semester end are grouped here under their course.
        ctx.db.select(TutoringSession.class).equals("beta", true)
                .greater("startDate", semester.getStartDate())
                .less("endDate", semester.getEndDate()).find().each((tutoringSession) -> {
                    Course course = tutoringSession.getCourse();
                    List<TutoringSession> session = currentSessions.get(course);
                    if (session == null) {
                        session = new ArrayList<>();
                        currentSessions.put(course, session);
                    }
                    session.add(tutoringSession);
        });
        // Each course's sessions are ordered by start date so their buttons read left to right in
        // time.
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) Collections.sort(entry.getValue(), (o1, o2) -> o1.getStartDate().compareTo(o2.getStartDate()));
        DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        int maxCol = 4;
        // Column 0 holds the course label and each session takes one more column, with a minimum
        // of four; a course with six sessions makes seven columns.
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) maxCol = Math.max(maxCol, entry.getValue().size() + 1);
        // One row per course, with the column count set by the course that has the most sessions.
        GridPane pane = Layouts.createUniformGrid(maxCol, currentSessions.size());
        pane.setHgap(10);
        pane.setVgap(10);
        pane.setPadding(new Insets(15, 15, 15, 15));
        int i = 0;
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            Label label = new Label(entry.getKey().getName());
            label.setPrefHeight(150);
            GridPane.setHalignment(label, HPos.CENTER);
            GridPane.setValignment(label, VPos.TOP);
            pane.add(label, 0, i);
            // Session buttons start in column 1, to the right of the label.
            int x = 1;
            for (TutoringSession session : entry.getValue()) {
                String description = session.getHeading();
                String heading2 = session.getHeading2();
                Product product = session.getProduct();
                Date start = session.getStartDate();
                Date end = session.getEndDate();
                Room room = session.getRoom();
                // Null or empty headings are dropped rather than leaving blank lines. The
                // remaining lines show the day, time range, tutor, store, room and the price with
                // two decimals, for example $12.50.
                Button button = new Button((description == null || description.isEmpty() ? "" : description + "\n") +
                        (heading2 == null || heading2.isEmpty() ? "" : heading2 + "\n" )+
                        day.format(start) + "\n" +
                        time.format(start) + " - " + time.format(end) + "\n" +
                        session.getTutor().getFirstName() + ", " + room.getStore().getNickname() + ", " + room.getName() + "\n" +
                        "$" + String.format("%.2f", product.getPrice())
                );
                // Canceled or postponed sessions stay visible but cannot be chosen.
                button.setDisable(session.isCanceled() || session.isPostponed());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                button.setOnAction((event) -> {
                    // The dialog starts at the session's configured beta check price.
                    DecimalDialog input = new DecimalDialog(session.getBetaCheckPrice());
                    input.setTitle("Beta Configuration");
                    input.setHeaderText("Beta Configuration");
                    input.setContentText("How much would you like the beta checks to be worth?\nCourse: " +  entry.getKey().getName() + " " + session.getHeading());
                    StylesheetSwitcher.getDefault().add(input.getDialogPane());
                    // Label minimum heights are pinned to their preferred height so the multi-line
                    // prompt is not cut short.
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                    Optional<Float> f = input.showAndWait();
                    if (f.isPresent()) {
                        // A zero or negative amount is rejected and no session starts; cancelling
                        // the dialog does nothing.
                        if (f.get() <= 0) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Invalid Amount", "Invalid Amount", "Beta check must be worth more than $0.00.").show();
                            return;
                        }
                        // The Session gets this register as its parent so its End Session button
                        // can call endSession.
                        Session s = new Session(ctx, session, f.get(), this, entry.getKey().getName() + " " + session.getHeading());
                        setRight(s);
                        // Scan focus is requested right after the swap so the new session is ready
                        // for input.
                        s.requestScanFocus();
                    }
                });
                pane.add(button, x++, i);
            }
            i++;
        }
        // The grid sits in a pannable scroll pane inside a one-cell grid, and that grid is saved
        // in content.
        content = Layouts.createUniformGrid(1, 1);
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        scrollPane.setContent(pane);
        content.add(scrollPane, 0, 0);
        setRight(content);
    }

    /**
     * Drops the current Session pane by putting the saved course grid back; a new session needs a
     * fresh click and amount.
     */
    public void endSession() {
        setRight(content);
    }

    /**
     * One register session for a chosen tutoring session; the check amount is fixed for the
     * session's lifetime.
     */
    private static class Session extends HorizontalSplitPane {
        private UserSearchPane userPane;
        private AppContext ctx;
        private TutoringSession session;
        private float amount;
        private VerticalSplitPane centerPane;

        Session(AppContext ctx, TutoringSession session, float amount, BetaRegister parent, String dialog) {
            userPane = new UserSearchPane(ctx);
            this.ctx = ctx;
            this.session = session;
            this.amount = amount;
            this.centerPane = new VerticalSplitPane(10.0d, 90.0d);
            // Each selection replaces the lower area, and the selected entry is unwrapped to its
            // User.
            userPane.addUserSelectionListener((user) -> openUser(user.getUser()));
            setLeft(userPane);
            setRight(centerPane);
            // The header has two rows: the title with the amount, and the End Session button.
            GridPane sessionInfo = Layouts.createSingleColumnGrid(new double[] {50.0d, 50.0d});
            Label sessionTitle = new Label(String.format("$%.2f", amount) + " Beta Checks for " + dialog);
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);
            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            endSession.setOnAction(event -> parent.endSession());
            sessionInfo.add(endSession, 0, 1);
            centerPane.setTop(sessionInfo);
            // Shows the placeholder until a user is selected.
            setDefaultRight();
        }

        /**
         * A null user falls back to the placeholder. Otherwise a new UserPane is built, so every
         * selection reruns all eligibility checks against the database.
         */
        private void openUser(User user) {
            if (user == null) setDefaultRight();
            else {
                Node node = new UserPane(user, session, ctx, amount);
                GridPane.setFillWidth(node, true);
                GridPane.setFillHeight(node, true);
                centerPane.setBottom(node);
            }
        }

        public void setDefaultRight() { // shows a placeholder while no user is selected
            GridPane noUserPane = new GridPane();
// Columns
            ColumnConstraints nuc = new ColumnConstraints();
            nuc.setPercentWidth(100);
            nuc.setHgrow(Priority.ALWAYS);
// Rows
            RowConstraints nur = new RowConstraints();
            nur.setPercentHeight(100);
            nur.setVgrow(Priority.ALWAYS);
            noUserPane.getColumnConstraints().addAll(nuc);
            noUserPane.getRowConstraints().addAll(nur);
// Widgets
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
         * Per-user admission view; its constructor decides which of the two buttons can be used
         * and wires their actions.
         */
        private static class UserPane extends GridPane {
            /**
             * admit issues a free ticket only; pay issues the ticket if it is still needed and
             * then a beta check.
             */
            private final Button admit;
            private final Button pay;
            private final ListView<Enrollment> eListView = new ListView<>();
            private User user;
            private AppContext ctx;
            private TutoringSession session;

            UserPane(User user, TutoringSession session, AppContext ctx, float amount) {
                if (user == null) throw new IllegalArgumentException();
                this.user = user;
                this.session = session;
                this.ctx = ctx;
                Semester semester = ctx.db.current();
                // Set when the user already holds a ticket for this session; it then skips the
                // semester-amount checks further down.
                boolean ticketReceived = false;
                admit = new Button("Admit and No Check");
                pay = new Button("Admit and Check");

                // Reaching the session's check count only blocks paying; free admission stays
                // open.
                if (atLimit(session)) {
                    Dialogs.alert(Alert.AlertType.WARNING, "Beta Limit", "Beta Limit", "Beta limit reached for this session. Free admittance still available.").show();
                    pay.setDisable(true);
                }

                // All of the user's enrollments are loaded, then only those whose semester course
                // belongs to the current semester are kept.
                List<Enrollment> allEnrollments = ctx.db.select(Enrollment.class).equals("user", user).find();
                Semester s = ctx.db.current();

                List<Enrollment> enrollments = new ArrayList<>();
                for (Enrollment e : allEnrollments) {
                    if (e.getSemesterCourse().getSemester().equals(s)) {
                        enrollments.add(e);
                    }
                }


                // CellFactory(ListView) - Receives the ListView of enrollments, and modifies its cells
                eListView.setCellFactory(new Callback<ListView<Enrollment>, ListCell<Enrollment>>() {
                    @Override
                    public ListCell<Enrollment> call(ListView<Enrollment> param) {
                        // Create a list cell factory! These cells will get the description of the Enrollment object and add them to cells
                        return new ListCell<Enrollment>() {
                            @Override
                            protected void updateItem(Enrollment e, boolean bln) {
                                super.updateItem(e, bln);

                                // If enrollment cell not null, create listCell with text of the e (course-professor)
                                if (e != null) {
                                    setText(e.getSemesterCourse().getCourse().getName().trim() + " - " + e.getSemesterCourse().getProfessor().getName().trim());
                                } else {
                                    setText("");
                                }
                            }
                        };
                    }
                });

                // Create observable list of Enrollment types [SemesterCourses]
                ObservableList<Enrollment> eSCoursesObservable = FXCollections.observableArrayList(enrollments).sorted((o1, o2) -> {
                    String o1String = o1.getSemesterCourse().getCourse().getName() + " " + o1.getSemesterCourse().getProfessor().getName();
                    String o2String = o2.getSemesterCourse().getCourse().getName() + " " + o2.getSemesterCourse().getProfessor().getName();
                    return o1String.compareTo(o2String);
                });

                // Fill the ListView with the sorted list
                eListView.setItems(eSCoursesObservable);

                // List not editable
                eListView.setEditable(false);


                Label enrollmentsTitle = new Label("Current Enrollments");
                enrollmentsTitle.setId("user-info-title");


                Layouts.centerGridComponent(eListView);
                Layouts.centerGridComponent(enrollmentsTitle);


                // Three equal columns, with the title and the list placed in the middle one.
                GridPane enrollmentsPane = Layouts.createDynamicGrid(new double[]{100 / 3.0d, 100 / 3.0d, 100 / 3.0d}, new double[]{20, 80});
                enrollmentsPane.add(enrollmentsTitle, 1, 0);
                enrollmentsPane.add(eListView, 1, 1);


                // A permission above 1 marks a non-student: both buttons are disabled and the
                // warning is queued with runLater.
                if (user.getType().getPermission() > 1) {
                    Platform.runLater(() -> Dialogs.alert(Alert.AlertType.WARNING, "User Type Error", "User Type Error", user.getFirstName() + " " + user.getLastName() + " is not a student and can not receive money. They must swipe their card for free admittance to the class.").show());
                    admit.setDisable(true);
                    pay.setDisable(true);
                } else if ((long) ctx.db.select(PurchasedTicket.class, Projections.rowCount(), Long.class).equals("user", user).equals("session", session).first() > 0) {
                    ticketReceived = true;
                    Platform.runLater(() -> Dialogs.alert(Alert.AlertType.WARNING, "Ticket Already Owned", "Ticket Already Owned", user.getFirstName() + " " + user.getLastName() + " has already received a ticket for this class.").show());
                    admit.setDisable(true);
                    pay.setDisable(true);
                }
                // This pane has four rows: name, photo, enrollments and buttons.
                Layouts.createSingleColumnGrid(this, new double[]{10.0d, 50.0d, 20.0d, 20.0d});
                Label title = new Label(user.getFirstName() + " " + user.getLastName());
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                add(title, 0, 0);
                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");
                ImageData data = ctx.db.utility.image(user);
                Image profPic;
                // Falls back to the bundled user.png when no image is stored or when converting
                // the image, resized to 400 by 300, returns null.
                if (data == null) {
                    profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                } else {
                    Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                    profPic = (image == null ? new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) : image);
                }
                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);
                // Preferred, maximum and minimum sizes are all 400 by 300, fixing the frame to the
                // size of the resized photo.
                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);
                GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
                Layouts.centerGridComponent(imagePane);
                add(imagePane, 0, 1);

                GridPane buttonGrid = new GridPane();

                Layouts.createSingleRowGrid(buttonGrid, 2);
                Layouts.centerGridComponent(buttonGrid);
                buttonGrid.setHgap(15);

                admit.setMinSize(350, 125);
                admit.setPrefSize(350, 125);
                admit.setWrapText(true);
                GridPane.setHalignment(admit, HPos.LEFT);
                GridPane.setValignment(admit, VPos.CENTER);
                // pay sits in column 0 and admit in column 1, each aligned toward the gap between
                // them.
                buttonGrid.add(admit, 1, 0);
                // Free admission: createTicket records and prints the ticket, then the User cache
                // is refreshed.
                admit.setOnAction( event -> {
                    createTicket();
                    ctx.db.cache.refresh(User.class);
                });
                pay.setMinSize(350, 125);
                pay.setPrefSize(350, 125);
                pay.setWrapText(true);
                GridPane.setHalignment(pay, HPos.RIGHT);
                GridPane.setValignment(pay, VPos.CENTER);
                buttonGrid.add(pay, 0, 0);
                // Totals every beta check this user received between the semester's start and end
                // dates.
                float sum = 0;
                List<BetaCheck> ownedBetas = ctx.db.select(BetaCheck.class).between("date", semester.getStartDate(), semester.getEndDate()).equals("recipient", user).find();
                for (BetaCheck b : ownedBetas) {
                    sum += b.getAmount();
                }

                float limit = semester.getCheckMaximumAmount();
                // Starts as the full limit and only becomes limit minus sum when the user has no
                // ticket, a receipt printer is mapped and sum is below limit.
                float difference = limit;
                if (!ticketReceived) {
                    // Branch order matters: the first branch needs a printer, so with no printer
                    // the second branch runs whatever the sum is. Example: limit 50 and sum 50
                    // with a printer mapped disables only pay.
                    if (sum >= limit && ctx.receiptPrinter() != null) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Amount Exceeded", "Beta Amount Exceeded", user.getFirstName() + " " + user.getLastName() + " has already received the maximum funds of " + String.format("$%.2f", limit) + " for 'We Pay You!' this semester. 'Admit and Check' disabled.").show();
                        pay.setDisable(true);
                    } else if (ctx.receiptPrinter() == null) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Printer Error", "Printer Error", "Receipt Printer has not been mapped.\nNavigate to settings and update before starting a beta check session.").show();
                        admit.setDisable(true);
                        pay.setDisable(true);
                    } else {
                        // Example: a limit of 50 and a sum of 35 leave 15 for this user.
                        difference = limit - sum;
                    }
                }
                // Captured once when the pane is built, so the cap does not change while the pane
                // stays open.
                float finalDifference = difference;
                float finalSum = sum;
                pay.setOnAction(event -> {
                    // Checked again on click because other users' checks may have reached the
                    // session limit since the pane opened.
                    if (atLimit(session)) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Limit", "Beta Limit", "Beta limit reached for this session. Free admittance still available.").show();
                        pay.setDisable(true);
                        return;
                    }
                    HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                    // The printable area is 3.1 by 11 in units of 25400 micrometres, which is
                    // inches.
                    attr.add(new MediaPrintableArea(0.0f, 0.0f, 3.1f, 11.0f, 25400));
                    // If admit is still enabled, the ticket is issued first. createTicket disables
                    // both buttons only when the transaction succeeds, so if pay is still enabled
                    // the transaction failed and no check is written. After a database failure
                    // below, admit stays disabled and a retry goes straight to the check.
                    if (!admit.isDisabled()) {
                        createTicket();
                        if (!pay.isDisabled()) return;
                    }
                    BetaCheck b;
                    // The check is for the full session amount when the remaining cap covers it,
                    // otherwise for what is left; an amount of 20 with 15 remaining writes a check
                    // for 15.
                    if (finalDifference >= amount) {
                        b = new BetaCheck(new Date(), user, ctx.user(), session, amount);
                    } else {
                        Dialogs.alert(Alert.AlertType.WARNING, "Beta Amount Exceeded", "Beta Amount Exceeded", user.getFirstName() + " " + user.getLastName() + " has already received " + String.format("$%.2f", finalSum) + " of funds for 'We Pay You!' this semester. This 'We Pay You!' check slip will only be for " + String.format("$%.2f", finalDifference) + ".").show();
                        b = new BetaCheck(new Date(), user, ctx.user(), session, finalDifference);
                    }
                    // The check is saved before printing, so a print failure still leaves a saved
                    // check, and the alert gives its id for reprinting.
                    if (ctx.db.saveOrUpdate(b)) {
                        if (!ctx.receiptPrinter().print(new BetaPrint(b, ctx.terminal(), ctx.user()), attr)) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error", "Unable to print Beta Check Slip.\nBeta Check number " + b.getId() + " was added to the database.\n Go to utilities to print manually.").show();
                        }
                        admit.setDisable(true);
                        pay.setDisable(true);
                    } else {
                        Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                        // Only pay is re-enabled, so the check can be retried without issuing a
                        // second ticket.
                        pay.setDisable(false);
                    }
                    ctx.db.cache.refresh(User.class);
                });

                Layouts.centerGridComponent(buttonGrid);



                add(enrollmentsPane, 0, 2);
                add(buttonGrid, 0, 3);
            }

            /**
             * Compares the number of checks already saved for the session, not their total value,
             * with its check limit; 10 saved against a limit of 10 counts as reached.
             */
            private boolean atLimit(TutoringSession session) {
                long amount = (long) ctx.db.select(BetaCheck.class, Projections.rowCount(), Long.class).equals("session", session).first();
                return amount >= session.getBetaCheckLimit();
            }

            /**
             * Records a free admission as a transaction for one ticket plus a rebate of the
             * product's price, then prints that ticket.
             */
            private void createTicket() {
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                attr.add(new MediaPrintableArea(0.0f, 0.0f, 3.1f, 11.0f, 25400));
                MockTransaction transaction = new MockTransaction();
                transaction.setUser(user);
                Product p = session.getProduct();
                transaction.addSessionTicket(session, p, 1);
                transaction.addRebate(session.getProduct(), p.getPrice());
                try {
                    Transaction ct = transaction.create(ctx);
                    // The first sale of the created transaction is used to look up the purchased
                    // ticket.
                    PurchasedTicket ticket = ctx.db.utility.ticket(ctx.db.utility.sales(ct).iterator().next());
                    // A print failure is only reported; the ticket is already recorded, so both
                    // buttons are still disabled.
                    if (!ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Printer Error", "Printer Error", "Unknown Printer Error.").show();
                    }
                    admit.setDisable(true);
                    pay.setDisable(true);
                } catch (TransactionException e) {
                    // On a transaction error the buttons are left as they were, so admission can
                    // be tried again.
                    Dialogs.alert(Alert.AlertType.ERROR, "Transaction Error", "Transaction Error", "Remaining balance to be paid on the transaction.").show();
                    e.printStackTrace();
                }

            }
        }
    }
}
