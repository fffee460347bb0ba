/*
 * Shows the tutoring sessions open for admission right now, as a grid of buttons with one row per
 * course, and opens an admission desk for the session a staff member picks. The desk, Session,
 * loads users, purchased tickets, season passes and the session's existing admissions from ctx.db
 * into in-memory maps. Each scan is checked against those maps, refreshing them from the database
 * on a miss. An accepted scan saves an Admission and shows the result in a UserPane or TicketPane,
 * whose button can void that admission later. A right-hand list lets staff pull up admissions
 * already made, and endSession swaps the desk back for the session grid.
 */
package com.landarel.ui;

import com.landarel.db.Admission;
import com.landarel.db.Course;
import com.landarel.db.ImageData;
import com.landarel.db.Product;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Room;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.Semester;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.io.AppContext;
import com.landarel.util.AdmissionType;
import com.landarel.util.AudioClip;
import com.landarel.util.Dialogs;
import com.landarel.util.Images;
import com.landarel.util.Layouts;
import com.landarel.util.MockTransaction;
import com.landarel.util.ProductType;
import com.landarel.util.TransactionException;
import com.landarel.util.Translations;
import com.landarel.util.WavPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

/**
 * Split pane whose left side is given no width, so its right side alone shows either the session
 * grid or the Session desk that replaces it.
 */
public class Admissions extends HorizontalSplitPane
{
    /**
     * The scrollable session grid, kept so endSession can put it back after a Session has taken
     * the right side; it stays null when no semester is current.
     */
    private Pane content;

    /**
     * Builds the grid once, from the sessions open at construction time; a session whose window
     * opens later appears only when a new Admissions is made.
     */
    public Admissions(AppContext ctx)
    {
        if (ctx == null) throw new IllegalArgumentException();

        // The right side takes 100 percent and the left 0 percent, so all the width goes to the
        // grid or the desk.
        setRightPercentage(100.0);
        setLeftPercentage(0.0);

        Semester semester = ctx.db.current();
        // With no current semester the constructor stops here and the right side stays empty.
        if (semester == null) return;

        Date date = new Date();

        // Courses are ordered by name, and the TreeMap treats two courses with the same name as
        // one key, so their sessions land in a single row under whichever course came first.
        Map<Course, List<TutoringSession>> currentSessions = new TreeMap<>((o1, o2) -> {
            return o1.getName().compareTo(o2.getName());
        });

        // Only non-beta sessions whose availability window contains this moment are listed; both
        // ends of the window count as inside.
        ctx.db.select(TutoringSession.class)
              .equals("beta", false)
              .lessEquals("availabilityStartDate", date)
              .greaterEquals("availabilityEndDate", date)
              .find()
              .each((session) -> {
                  // Groups sessions by course, creating a course's list when its first session
                  // arrives.
                  Course c = session.getCourse();
                  List<TutoringSession> l = currentSessions.get(c);
                  if (l == null)
                  {
                      l = new ArrayList<>();
                      currentSessions.put(c, l);
                  }
                  l.add(session);
              });

        for (Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet())
        {
            // Sorts each course's sessions by start date, so its buttons run left to right from
            // earliest to latest.
            Collections.sort(e.getValue(), (o1, o2) -> {
                return o1.getStartDate().compareTo(o2.getStartDate());
            });
        }

        // The day line reads like "Tuesday, Jan 07", and the time uses the locale's short style
        // for start and end.
        DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Column 0 holds the course name and each session takes one more column, with at least 4
        // in all; a course with 5 sessions makes maxCol 6.
        int maxCol = 4;

        for (Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet()) {
            maxCol = Math.max(maxCol, e.getValue().size() + 1);
        }

        // One uniform column per maxCol and one row per course.
        GridPane pane = Layouts.createUniformGrid(maxCol, currentSessions.size());
        pane.setHgap(10.0);
        pane.setVgap(10.0);
        pane.setPadding(new Insets(15.0, 15.0, 15.0, 15.0));

        // Row index, advanced once per course after its buttons are placed.
        int i = 0;
        for (Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet())
        {
            Label label = new Label(e.getKey().getName());
            label.setPrefHeight(150.0);
            GridPane.setHalignment(label, HPos.CENTER);
            GridPane.setValignment(label, VPos.TOP);

            pane.add(label, 0, i);
            int x = 1;
            for (TutoringSession session : e.getValue())
            {
                String description = session.getHeading();

                Product product = session.getProduct();

                Date start = session.getStartDate();
                Date end = session.getEndDate();
                Room room = session.getRoom();

                // Button text has five lines: heading, day, time range, then the tutor's first
                // name, store nickname and room name, then the price with two decimals, so a price
                // of 12.5 shows as "$12.50".
                Button button = new Button(description + "\n" + day.format(start) + "\n" +
                        time.format(start) + " - " + time.format(end) + "\n" +
                        session.getTutor().getFirstName() + ", " +
                        room.getStore().getNickname() + ", " + room.getName() + "\n$" + String.format("%.2f", product.getPrice())
                );
                // Canceled or postponed sessions still get a button, but it is disabled, so no
                // desk can be opened for them.
                button.setDisable(session.isCanceled() || session.isPostponed());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290.0);
                button.setPrefWidth(290.0);
                button.setPrefHeight(150.0);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                // The desk is built in a later pulse, so the grid is replaced after the click has
                // finished. Each click makes a fresh Session, which reloads all of its data from
                // the database.
                button.setOnAction((event) -> {
                    Platform.runLater(() -> {
                        Session s = new Session(ctx, session, this);
                        setRight(s);
                        // Focus goes to the main scan field so a barcode scanner can be used
                        // straight away.
                        s.requestScanFocus();
                    });
                });
                pane.add(button, x++, i);
            }
            ++i;
        }

        // A one-cell uniform grid wraps the scroll pane so the pane fills the right side.
        GridPane content = Layouts.createUniformGrid(1, 1);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        scrollPane.setContent(pane);
        content.add(scrollPane, 0, 0);

        setRight(content);
        this.content = content;
    }

    /**
     * Drops the current Session by putting the stored grid back on the right; the Session's maps
     * are not reused, because the next click builds a new one.
     */
    public void endSession()
    {
        setRight(content);
    }

    /**
     * Admission desk for one tutoring session. The left pane searches users and scans IDs to
     * admit; the center shows the session title, the End Session button and the last result pane;
     * the right pane lists non-voided admissions and has a second scan field that only looks
     * admissions up.
     */
    private static class Session extends HorizontalTriplePane
    {
        /**
         * Scan kinds, passed to scan and scanAdmission to tell a user id from a purchased-ticket
         * id.
         */
        public static final int USER_SCAN = 0;
        public static final int TICKET_SCAN = 1;

        private final Semester semester;
        /**
         * User id to a ticket for this session that was bought by that user; filled by
         * updateAccepted, which adds and overwrites but never removes entries.
         */
        private final Map<Integer, PurchasedTicket> validUserTicketMap = new HashMap<>();
        /**
         * Ticket id to a guest ticket (one with no user) for this session; filled by
         * updateAccepted.
         */
        private final Map<Integer, PurchasedTicket> validTicketMap = new HashMap<>();
        private Admissions parent;
        /**
         * User id to that user's pass for this course's season pass; empty when the course has no
         * season pass.
         */
        private Map<Integer, PurchasedPass> validUserPassMap = new HashMap<>();
        /**
         * Every ticket purchased within the semester, keyed by ticket id. A "t" scan is resolved
         * here, so a ticket for another session is still found and its TicketPane can name the
         * session it belongs to.
         */
        private Map<Integer, PurchasedTicket> ticketMap = new HashMap<>();
        /**
         * Users keyed by id, reloaded by updateUsers when a scanned id is missing.
         */
        private Map<Integer, User> usersMap = new HashMap<>();
        /**
         * All admissions for this session, voided ones included. checkUserID and checkTicketID use
         * it for duplicate checks, and createAdmission saves it as a whole.
         */
        private Set<Admission> admissions = new HashSet<>();
        /**
         * Separate set backing the right-hand list: non-voided admissions for this session plus
         * those made since the desk opened, minus those voided here.
         */
        private Set<Admission> admissionCache = new HashSet<>();
        private AppContext ctx;
        private TutoringSession currentSession;
        private SeasonPass currentPass;
        private Product currentProduct;
        private Course currentCourse;
        private ListView<User> usersList;
        private List<User> userQuery;
        /**
         * Full user list shown by the search; searchUser resets to it when the query gets shorter,
         * and updateUsers refreshes it in place.
         */
        private ObservableList<User> allUsers;
        private PasswordField scanField;
        private VerticalSplitPane centerPane;
        private ListView<Admission> admissionListView = new ListView<>();
        private Label errorAdmission;

        /**
         * Fields are filled in a fixed order: the right pane and its list first, then the data
         * maps, then the center and the left pane. Event handlers read the maps only when events
         * fire later, after the constructor has finished.
         */
        public Session(AppContext ctx, TutoringSession currentSession, Admissions parent)
        {
            if (ctx == null || currentSession == null || parent == null)
                throw new IllegalArgumentException();

            this.ctx = ctx;
            this.semester = ctx.db.current();
            this.parent = parent;
            // With no current semester the desk returns with no panes and no data loaded.
            if (semester == null) return;

            this.currentSession = currentSession;
            this.currentCourse = currentSession.getCourse();

            // Takes the first season pass defined for this course, or null if none, in which case
            // no user can be admitted by pass.
            this.currentPass = (SeasonPass) ctx.db.select(SeasonPass.class).equals("course", currentCourse).first();
            this.admissions = ctx.db.utility.admissions(currentSession);

            // The top 10 percent holds the session title, and the bottom 90 percent holds the
            // current result or placeholder.
            centerPane = new VerticalSplitPane(10.0, 90.0);

            setCenter(centerPane);
            // right pane - List of all admissions
            GridPane rightContentPane = Layouts.createSingleColumnGrid(new double[]{8, 4, 68, 20});
            GridPane.setFillHeight(rightContentPane, true);
            rightContentPane.setId("user-nav-lower");

            Label admissionCacheLabel = new Label("Admissions");
            admissionCacheLabel.setId("user-info-title");
            Layouts.centerGridComponent(admissionCacheLabel);
            rightContentPane.add(admissionCacheLabel, 0, 0);

            // Needs admissionListView, which is created with the field, and fills it with this
            // session's non-voided admissions.
            initAdmissionCache();

            GridPane.setHalignment(admissionListView, HPos.CENTER);
            GridPane.setValignment(admissionListView, VPos.TOP);
            GridPane.setVgrow(admissionListView, Priority.ALWAYS);
            GridPane.setMargin(admissionListView, new Insets(0.0, 20.0, 20.0, 20.0));
            admissionListView.setCellFactory(new Callback<ListView<Admission>, ListCell<Admission>>() {
                @Override
                public ListCell<Admission> call(ListView<Admission> param)
                {
                    return new ListCell<Admission>() {
                        @Override
                        protected void updateItem(Admission admission, boolean empty)
                        {
                            super.updateItem(admission, empty);
                            String text;
                            // An empty cell, or an admission whose id is zero or less, shows no
                            // text.
                            if(admission == null || admission.getId() <= 0)
                            {
                                text = "";
                            }
                            else
                            {
                                // A sale with no user is shown as "Guest"; otherwise the product
                                // type decides between " - Season Pass" and " - Ticket", and any
                                // other type shows "Unknown".
                                if (admission.getSale().getUser() == null)
                                    text = "Guest";
                                else if (admission.getSale().getProduct().getType() == ProductType.SEASON_PASS)
                                    text = admission.getSale().getUser().getFirstName() + " " + admission.getSale().getUser().getLastName() + " - Season Pass";
                                else if (admission.getSale().getProduct().getType() == ProductType.SESSION_TICKET)
                                    text = admission.getSale().getUser().getFirstName() + " " + admission.getSale().getUser().getLastName() + " - Ticket";
                                else
                                    text = "Unknown";
                            }
                            setText(text);
                        }
                    };
                }
            });

            admissionListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // A double-click reopens the chosen admission's result pane through
                    // scanAdmission, without creating a new admission. User sales are looked up by
                    // user id; guest sales by the id of the purchased ticket whose sale matches.
                    if (event.getClickCount() == 2)
                    {
                        Admission a = admissionListView.getSelectionModel().getSelectedItem();
                        if (a == null) return;
                        Sale s = a.getSale();
                        if (s.getUser() == null) {
                            // Searches this session's purchased tickets for the first one with the
                            // same sale; if none matches, nothing is opened.
                            for (PurchasedTicket t : ctx.db.utility.purchased(currentSession))
                            {
                                if (t.getSale().equals(s))
                                {
                                    scanAdmission(t.getId(), TICKET_SCAN);
                                    break;
                                }
                            }
                        } else {
                            scanAdmission(s.getUser().getId(), USER_SCAN);
                        }
                        requestScanFocus();
                    }
                }
            });

            // Enter on the admission list does the same as a double-click.
            admissionListView.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER)
                    {
                        Admission a = admissionListView.getSelectionModel().getSelectedItem();
                        if (a == null) return;
                        Sale s = a.getSale();
                        if (s.getUser() == null) {
                            for (PurchasedTicket t : ctx.db.utility.purchased(currentSession))
                            {
                                if (t.getSale().equals(s))
                                {
                                    scanAdmission(t.getId(), TICKET_SCAN);
                                    break;
                                }
                            }
                        } else {
                            scanAdmission(s.getUser().getId(), USER_SCAN);
                        }
                        requestScanFocus();
                    }
                }
            });

            rightContentPane.add(admissionListView, 0, 2);

            GridPane scanLowerPane = new GridPane();
            // Row heights in percent: title, field, inline error label.
            Layouts.createSingleColumnGrid(scanLowerPane, new double[]{40, 40, 20});
            Label scanAdmissionLabel = new Label("Scan");
            scanAdmissionLabel.setId("user-info-title");
            Layouts.centerGridComponent(scanAdmissionLabel);
            scanLowerPane.add(scanAdmissionLabel, 0, 0);

            // A PasswordField keeps scanned or typed ids hidden on screen.
            PasswordField scanAdmissionField = new PasswordField();
            GridPane.setHalignment(scanAdmissionField, HPos.CENTER);
            GridPane.setValignment(scanAdmissionField, VPos.TOP);
            GridPane.setMargin(scanAdmissionField, new Insets(0.0, 20.0, 0.0, 20.0));
            scanAdmissionField.setPromptText("Enter ID or Scan");

            errorAdmission = new Label("");
            GridPane.setHalignment(errorAdmission, HPos.CENTER);
            GridPane.setValignment(errorAdmission, VPos.TOP);
            // Lookup scan: it finds an admission already made rather than admitting anyone, and
            // reports problems in the inline label instead of a dialog.
            scanAdmissionField.setOnKeyPressed((event) -> {
                if (event.getCode() == KeyCode.ENTER)
                {
                    errorAdmission.setText("");

                    if (!scanAdmissionField.getText().isEmpty())
                    {
                        // Accepts one lowercase letter, "id" and digits at the start of the text;
                        // find then ignores anything after the digits. "UID42x" is lowercased to
                        // "uid42x", matches "uid42" and splits on "id" into ["u", "42"]; "tid7"
                        // gives ["t", "7"]; "xid3" matches but falls to the invalid-format branch.
                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                        Matcher matcher = pattern.matcher(scanAdmissionField.getText().toLowerCase());

                        if (matcher.find())
                        {
                            String input = matcher.group(0);
                            String[] inputArray = input.split("id");

                            if (inputArray[0].equals("u"))
                            {
                                int uid = Integer.parseInt(inputArray[1]);

                                // On a miss the users are reloaded once from the database and the
                                // id is tried again, so users added after the desk opened can
                                // still be found.
                                if (usersMap.containsKey(uid)) {
                                    scanAdmission(uid, USER_SCAN);
                                } else {
                                    updateUsers();

                                    if (usersMap.containsKey(uid)) {
                                        scanAdmission(uid, USER_SCAN);
                                    } else {
                                        errorAdmission.setText("User not found.");
                                        setDefaultCenter();
                                    }
                                }
                            }
                            else if (inputArray[0].equals("t"))
                            {
                                int tid = Integer.parseInt(inputArray[1]);

                                // On a miss the semester's tickets are reloaded once and the id is
                                // tried again.
                                if (ticketMap.containsKey(tid)) {
                                    scanAdmission(tid, TICKET_SCAN);
                                } else {
                                    updateTickets();

                                    if (ticketMap.containsKey(tid)) {
                                        scanAdmission(tid, TICKET_SCAN);
                                    } else {
                                        errorAdmission.setText("Ticket not found.");
                                        setDefaultCenter();
                                    }
                                }
                            }
                            else
                            {
                                errorAdmission.setText("Invalid ID Format.");
                                setDefaultCenter();
                            }
                        }
                        else
                        {
                            errorAdmission.setText("Invalid ID Format.");
                            setDefaultCenter();
                        }

                        // The field is cleared and focus returned after any outcome, ready for the
                        // next scan.
                        scanAdmissionField.setText("");
                        requestScanFocus();
                    }
                }
            });
            scanLowerPane.add(scanAdmissionField, 0, 1);
            scanLowerPane.add(errorAdmission, 0, 2);

            rightContentPane.add(scanLowerPane, 0, 3);

            setRight(rightContentPane);




            // Must be set before any scan can run, because scan and UserPane read the price and
            // the product from it.
            this.currentProduct = currentSession.getProduct();

            // Fills userQuery, which the search list copies further down; allUsers is still null
            // here, so updateUsers skips its setAll.
            updateUsers();
            updateTickets();
            // Reloads the admissions and fills the three valid maps used by checkUserID and
            // checkTicketID.
            initAccepted();

            GridPane sessionInfo = Layouts.createSingleColumnGrid(new double[]{50.0, 50.0});
            Label sessionTitle = new Label("Admitting " + currentCourse.getName() + " " + currentSession.getHeading());
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);

            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            // Hands control back to Admissions, which drops this desk and shows the grid.
            endSession.setOnAction((event) -> parent.endSession());
            sessionInfo.add(endSession, 0, 1);

            centerPane.setTop(sessionInfo);

            // Shows the placeholder until the first scan produces a result pane.
            setDefaultCenter();

            GridPane userSearch = new GridPane();
            userSearch.setId("user-nav");
            // The top 80 percent is search and the bottom 20 percent is the admitting scan box.
            Layouts.createSingleColumnGrid(userSearch, new double[]{80.0, 20.0});

            GridPane upperPane = new GridPane();
            // Row heights in percent: title, search field, user list.
            Layouts.createSingleColumnGrid(upperPane, new double[]{10.0, 5.0, 85.0});
            Label searchLabel = new Label("Search");
            searchLabel.setId("user-info-title");
            Layouts.centerGridComponent(searchLabel);
            upperPane.add(searchLabel, 0, 0);

            usersList = new ListView<>();
            GridPane.setHalignment(usersList, HPos.CENTER);
            GridPane.setValignment(usersList, VPos.TOP);
            GridPane.setMargin(usersList, new Insets(0.0, 20.0, 20.0, 20.0));
            usersList.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
                @Override
                public ListCell<User> call(ListView<User> param) {
                    return new ListCell<User>() {
                        @Override
                        protected void updateItem(User user, boolean empty) {
                            super.updateItem(user, empty);
                            if (user != null) {
                                setText(user.getFirstName() + " " + user.getLastName());
                            } else {
                                setText("");
                            }
                        }
                    };
                }
            });
            upperPane.add(usersList, 0, 2);

            TextField searchField = new TextField();
            GridPane.setHalignment(searchField, HPos.CENTER);
            GridPane.setValignment(searchField, VPos.TOP);
            GridPane.setMargin(searchField, new Insets(0.0, 20.0, 0.0, 20.0));
            searchField.setPromptText("Search User");
            upperPane.add(searchField, 0, 1);

            // Copy of the user query at construction; later reloads update it through updateUsers.
            allUsers = FXCollections.observableArrayList(userQuery);
            usersList.setItems(allUsers);

            usersList.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // A double-click on a user runs a full scan, which can create an admission.
                    if (event.getClickCount() == 2 && usersList.getSelectionModel().getSelectedItem() != null) {
                        scan(usersList.getSelectionModel().getSelectedItem().getId(), USER_SCAN);
                        searchField.setText("");
                        requestScanFocus();
                    }
                }
            });

            usersList.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER && usersList.getSelectionModel().getSelectedItem() != null)
                    {
                        scan(usersList.getSelectionModel().getSelectedItem().getId(), USER_SCAN);
                        searchField.setText("");
                        requestScanFocus();
                    }
                }
            });

            // Refilters the user list on every edit of the search text.
            searchField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                searchUser(oldValue, newValue, allUsers);
            });

            searchField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER)
                    {

                        // Enter admits the first user in the filtered list; with an empty list
                        // nothing happens.
                        ObservableList<User> u = usersList.getItems();
                        if (u != null && u.size() > 0)
                        {
                            scan(u.get(0).getId(), USER_SCAN);
                            searchField.setText("");
                            requestScanFocus();
                        }
                    }

                    // Down arrow selects the first user and moves focus into the list, where Enter
                    // admits that user.
                    if (event.getCode() == KeyCode.DOWN)
                    {
                        usersList.getSelectionModel().select(0);
                        usersList.requestFocus();
                    }
                }
            });

            userSearch.add(upperPane, 0, 0);

            GridPane lowerPane = new GridPane();
            lowerPane.setId("user-nav-lower");
            Layouts.createSingleColumnGrid(lowerPane, new double[]{40, 40, 20});
            Label scanLabel = new Label("Scan");
            scanLabel.setId("user-info-title");
            Layouts.centerGridComponent(scanLabel);
            lowerPane.add(scanLabel, 0, 0);

            scanField = new PasswordField();
            GridPane.setHalignment(scanField, HPos.CENTER);
            GridPane.setValignment(scanField, VPos.TOP);
            GridPane.setMargin(scanField, new Insets(0.0, 20.0, 0.0, 20.0));
            scanField.setPromptText("Enter ID or Scan");
            // Main admitting scan field: it parses ids the same way as the lookup field but calls
            // scan, which can save admissions, and reports errors in dialogs.
            scanField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER && !scanField.getText().isEmpty()) {

                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                        Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());

                        if (matcher.find())
                        {
                            String input = matcher.group(0);
                            String[] inputArray = input.split("id");

                            if (inputArray[0].equals("u"))
                            {
                                int uid = Integer.parseInt(inputArray[1]);

                                if (usersMap.containsKey(uid)) {
                                    scan(uid, USER_SCAN);
                                } else {
                                    updateUsers();

                                    if (usersMap.containsKey(uid)) {
                                        scan(uid, USER_SCAN);
                                    } else {
                                        Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "User not found.").show();
                                        setDefaultCenter();
                                    }
                                }
                            }
                            else if (inputArray[0].equals("t"))
                            {
                                int tid = Integer.parseInt(inputArray[1]);

                                if (ticketMap.containsKey(tid)) {
                                    scan(tid, TICKET_SCAN);
                                } else {
                                    updateTickets();

                                    if (ticketMap.containsKey(tid)) {
                                        scan(tid, TICKET_SCAN);
                                    } else {
                                        Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Ticket not found.").show();
                                        setDefaultCenter();
                                    }
                                }
                            }
                            else
                            {
                                Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                                setDefaultCenter();
                            }
                        }
                        else
                        {
                            Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                            setDefaultCenter();
                        }

                        scanField.setText("");
                        requestScanFocus();
                    }
                }
            });
            lowerPane.add(scanField, 0, 1);
            userSearch.add(lowerPane, 0, 1);

            setLeft(userSearch);
        }

        /**
         * Returns a UserPane state for this user. The user counts as admitted if any non-voided
         * admission's sale belongs to them, whatever product it was for. A season pass is checked
         * before a ticket, so a user with both gets DUPLICATE_SP once admitted; for example, a
         * pass holder whose only admission was voided is ACCEPTED again.
         */
        private int checkUserID(int userID) {
            boolean admitted = false;
            for (Admission a : admissions) {
                User u = a.getSale().getUser();
                if (u != null)
                    if (u.getId() == userID && !a.isVoided()) {
                        admitted = true;
                        break;
                    }
            }

            if (validUserPassMap.containsKey(userID)) {
                if (admitted)
                    return UserPane.DUPLICATE_SP;
                return UserPane.ACCEPTED;
            } else if (validUserTicketMap.containsKey(userID)) {
                if (admitted)
                    return UserPane.DUPLICATE_TICKET;
                return UserPane.ACCEPTED;
            } else {
                return UserPane.DENIED;
            }
        }

        /**
         * Only guest tickets for this session are valid here, because tickets with a user are
         * keyed by user id in another map; such a ticket, or one for another session, returns
         * DENIED. A valid ticket is a duplicate when a non-voided admission shares its sale id.
         */
        private int checkTicketID(int ticketID) {
            if (validTicketMap.containsKey(ticketID)) {
                Sale currentSale = validTicketMap.get(ticketID).getSale();

                boolean admitted = false;
                for (Admission a : admissions) {
                    if (a.getSale().getId() == currentSale.getId() && !a.isVoided()) {
                        admitted = true;
                        break;
                    }
                }

                if (!admitted) {
                    return TicketPane.ACCEPTED;
                } else {
                    return TicketPane.DUPLICATE;
                }
            } else {
                return TicketPane.DENIED;
            }
        }

        /**
         * Replaces the admissions set with a fresh load from the database before refilling the
         * valid maps.
         */
        private void initAccepted() {
            admissions = ctx.db.utility.admissions(currentSession);
            updateAccepted();
        }

        /**
         * Entries are only added or overwritten and stay until a new Session is built. When one
         * user holds several tickets for this session, the last one iterated is kept.
         */
        private void updateAccepted() {
            if (currentPass != null)
            {
                for (PurchasedPass pass : ctx.db.utility.purchased(currentPass))
                {
                    validUserPassMap.put(pass.getUser().getId(), pass);
                }
            }


            for (PurchasedTicket ticket : ctx.db.utility.purchased(currentSession))
            {
                // Guest tickets are keyed by ticket id and user tickets by user id, matching how
                // checkTicketID and checkUserID look them up.
                if (ticket.getUser() == null)
                    validTicketMap.put(ticket.getId(), ticket);
                else
                    validUserTicketMap.put(ticket.getUser().getId(), ticket);
            }
        }

        /**
         * Picks the admission type from the sale: EMPLOYEE when a user with permission 3 or more
         * has a completed discounted sale, FREE for any other completed discounted sale, NORMAL
         * otherwise. Returns the saved admission, or null after showing a database error dialog.
         */
        public Admission createAdmission(Sale sale) {
            User user = sale.getUser();
            AdmissionType type;
            if (user != null && user.getType().getPermission() >= 3 && sale.isCompletedDiscounted())
                type = AdmissionType.EMPLOYEE;
            else if (sale.isCompletedDiscounted())
                type = AdmissionType.FREE;
            else
                type = AdmissionType.NORMAL;

            Admission a = new Admission(new Date(), currentSession, sale, type);

            // The new admission joins the set before saving, because the whole set is saved below.
            admissions.add(a);

            // The sale is saved with the session first; if that fails, the admissions are not
            // saved. On either failure the admission is taken back out of the set, so duplicate
            // checks do not count an unsaved admission.
            if (!ctx.db.saveOrUpdate(sale, currentSession) || !ctx.db.saveOrUpdate(admissions)) {
                admissions.remove(a);
                Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                return null;
            } else {
                return a;
            }
        }

        /**
         * Main admitting path for both scan kinds; every outcome replaces the center result pane
         * unless saving fails.
         */
        private void scan(int id, int scanType) {

            switch (scanType) {
                case USER_SCAN:
                    int userState = checkUserID(id);
                    // Callers check usersMap or take the user from the list built from the same
                    // query, so the id is expected to be present here.
                    User user = usersMap.get(id);

                    // Users with permission above 1 are admitted whatever checkUserID returned: a
                    // zero-cost transaction is created for them, and no pass or ticket is needed.
                    if (user.getType().getPermission() > 1)
                    {
                        // valid, user does not need ticket
                        MockTransaction transaction = new MockTransaction();

                        transaction.setUser(user);
                        // One session ticket plus a rebate equal to its price nets to zero; with a
                        // price of 15.00 the rebate is also 15.00.
                        transaction.addSessionTicket(this.getCurrentSession(), this.getCurrentProduct(), 1);
                        transaction.addRebate(this.getCurrentProduct(), this.getCurrentProduct().getPrice());

                        try {
                            Transaction t = transaction.create(ctx);
                            // The transaction holds one ticket line, so its first sale is the one
                            // admitted.
                            Admission a = createAdmission(t.getSales().iterator().next());

                            if (a != null) {
                                this.setUserPane(new UserPane(user, UserPane.ACCEPTED, this, ctx, a));
                                this.addAdmissionCache(a);
                            }
                        } catch (TransactionException e) {
                            e.printStackTrace();
                            Dialogs.alert(Alert.AlertType.ERROR, "Transaction Error", "Transaction Error", "Unable to create the transaction. Please try again.").show();
                        }

                        // Refreshes cached users after a transaction, which is done whether it
                        // succeeded or not.
                        ctx.db.cache.refresh(User.class);

                        requestScanFocus();
                        break;
                    }

                    // A denial may be stale, so the valid maps are refilled from the database and
                    // the user is checked again; a pass or ticket bought after the desk opened
                    // then admits them.
                    if (userState == UserPane.DENIED) {
                        updateAccepted();
                        int newUserState = checkUserID(id);

                        if (newUserState == UserPane.ACCEPTED) {
                            Sale currentSale;
                            // The season pass sale wins when the user holds both a pass and a
                            // ticket, matching checkUserID's order.
                            if (validUserPassMap.containsKey(id))
                                currentSale = validUserPassMap.get(id).getSale();
                            else
                                currentSale = validUserTicketMap.get(id).getSale();

                            Admission a = createAdmission(currentSale);
                            // Saving failed and the error dialog is already shown, so the result
                            // pane is left unchanged.
                            if (a == null)
                                break;

                            this.setUserPane(new UserPane(usersMap.get(id), newUserState, this, ctx, a));
                            this.addAdmissionCache(a);
                        } else {
                            this.setUserPane(new UserPane(usersMap.get(id), newUserState, this, ctx, null));
                        }
                    } else if (userState == UserPane.ACCEPTED) {
                        Sale currentSale;
                        if (validUserPassMap.containsKey(id))
                            currentSale = validUserPassMap.get(id).getSale();
                        else
                            currentSale = validUserTicketMap.get(id).getSale();

                        Admission a = createAdmission(currentSale);
                        if (a == null)
                            break;

                        this.setUserPane(new UserPane(user, userState, this, ctx, a));
                        this.addAdmissionCache(a);
                    } else {
                        this.setUserPane(new UserPane(user, userState, this, ctx, null));
                    }
                    break;

                case TICKET_SCAN:
                    int ticketState = checkTicketID(id);

                    // Same refresh-and-recheck as for users, against the guest ticket map.
                    if (ticketState == TicketPane.DENIED) {
                        updateAccepted();
                        int newTicketState = checkTicketID(id);

                        if (newTicketState == TicketPane.ACCEPTED) {
                            Sale currentSale = validTicketMap.get(id).getSale();

                            Admission a = createAdmission(currentSale);
                            if (a == null)
                                break;

                            this.setTicketPane(new TicketPane(ticketMap.get(id), newTicketState, this, ctx, a));
                            this.addAdmissionCache(a);
                        } else {
                            // The ticket is in ticketMap because callers checked it, so the denied
                            // pane can name the session the ticket belongs to.
                            this.setTicketPane(new TicketPane(ticketMap.get(id), newTicketState, this, ctx, null));
                        }
                    } else if (ticketState == TicketPane.ACCEPTED) {
                        Sale currentSale = validTicketMap.get(id).getSale();

                        Admission a = createAdmission(currentSale);
                        if (a == null)
                            break;

                        this.setTicketPane(new TicketPane(ticketMap.get(id), ticketState, this, ctx, a));
                        this.addAdmissionCache(a);
                    } else {
                        this.setTicketPane(new TicketPane(ticketMap.get(id), ticketState, this, ctx, null));
                    }
                    break;
            }
        }

        /**
         * Looks up an admission already in the right-hand list and shows it without saving
         * anything. The pane is opened in cache view, so no sound plays. When a user has several
         * cached admissions, the HashSet's iteration order decides which one is shown.
         */
        private void scanAdmission(int id, int scanType) {
            errorAdmission.setText("");

            switch (scanType) {
                case USER_SCAN:
                    User u = usersMap.get(id);
                    for (Admission a : admissionCache) {
                        User u2 = a.getSale().getUser();
                        if (u2 != null)
                        if (u2.equals(u)) {
                            setUserPane(new UserPane(u, UserPane.ACCEPTED, this, ctx, a, true));
                            return;
                        }
                    }
                    errorAdmission.setText("Admission not found.");
                    break;
                case TICKET_SCAN:
                    PurchasedTicket t = ticketMap.get(id);
                    for (Admission a : admissionCache) {
                        if (a.getSale().equals(t.getSale())) {
                            // UserPane.ACCEPTED is 0, the same value as TicketPane.ACCEPTED, so
                            // the accepted layout with its void button is shown.
                            setTicketPane(new TicketPane(t, UserPane.ACCEPTED, this, ctx, a, true));
                            return;
                        }
                    }
                    errorAdmission.setText("Admission not found.");
                    break;
            }
        }

        /**
         * Filters by case-insensitive substring of "First Last". It narrows the list already
         * shown, so when the text gets shorter it first resets to the full list. Typing "an" after
         * "a" filters the "a" results; deleting back to "a" restores allUsers and filters again. A
         * replacement of equal or greater length filters the current list.
         */
        private void searchUser(String oldValue, String newValue, ObservableList<User> allUsers) {
            if (oldValue != null && (newValue.length() < oldValue.length())) {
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
         * Builds a fresh one-cell placeholder each time and puts it in the center's bottom slot,
         * replacing any result pane.
         */
        public void setDefaultCenter() {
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
         * Each change rebuilds the list view's items from the set.
         */
        public void addAdmissionCache(Admission a) {
            admissionCache.add(a);
            updateAdmissionCache();
        }

        public void removeAdmissionCache(Admission a) {
            admissionCache.remove(a);
            updateAdmissionCache();
        }

        /**
         * Loads this session's admissions as a set separate from admissions and drops the voided
         * ones, so the list starts with active admissions only.
         */
        private void initAdmissionCache() {
            admissionCache = ctx.db.utility.admissions(currentSession);
            Iterator<Admission> iterator = admissionCache.iterator();
            while (iterator.hasNext()) {
                Admission a = iterator.next();
                if (a.isVoided())
                    iterator.remove();
            }
            updateAdmissionCache();
        }

        /**
         * Shows a sorted copy, oldest admission first; the set itself has no order.
         */
        private void updateAdmissionCache() {
            ObservableList<Admission> admissionObservable = FXCollections.observableArrayList(admissionCache).sorted(new Comparator<Admission>() {
                @Override
                public int compare(Admission o1, Admission o2) {
                    return o1.getDate().compareTo(o2.getDate());
                }
            });

            admissionListView.setItems(admissionObservable);
        }

        /**
         * Replaces whatever result or placeholder is showing.
         */
        public void setUserPane(UserPane u) {
            centerPane.setBottom(u);
        }

        public void setTicketPane(TicketPane t ) { centerPane.setBottom(t); }

        /**
         * Reloads every user; scan handlers then look them up by id in usersMap. allUsers is null
         * only during the first call from the constructor.
         */
        private void updateUsers() {
            userQuery = ctx.db.select(User.class).find();
            usersMap = Translations.asMap(userQuery);
            if (allUsers != null) allUsers.setAll(userQuery);
        }

        /**
         * Reloads the tickets purchased with a date within the current semester, replacing the
         * previous map.
         */
        private void updateTickets() {
            ticketMap = Translations.asMap(
                    ctx.db.select(PurchasedTicket.class).between("date", semester.getStartDate(), semester.getEndDate()).find());
        }

        /**
         * Keeps the admitting scan field focused so the next barcode lands there.
         */
        public void requestScanFocus()
        {
            scanField.requestFocus();
        }

        public TutoringSession getCurrentSession() {
            return currentSession;
        }

        public Product getCurrentProduct() {
            return currentProduct;
        }

        public Course getCurrentCourse() { return currentCourse; }

        /**
         * Result view for a scanned user: name, photo, a coloured status line with a message, and
         * a Buy Ticket or Void Admission button depending on the state.
         */
        private static class UserPane extends GridPane
        {
            /**
             * Admission states returned by checkUserID and chosen by scan and scanAdmission.
             */
            public static final int ACCEPTED = 0;
            public static final int DENIED = 1;
            public static final int DUPLICATE_SP = 2;
            public static final int DUPLICATE_TICKET = 3;
            AppContext ctx;

            /**
             * Normal scans use this form; onCacheView false lets the status sound play.
             */
            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission) {
                this(user, state, parent, ctx, admission, false);
            }

            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView) {
                this.ctx = ctx;
                // Row heights in percent: name, photo, status area, margin.
                Layouts.createSingleColumnGrid(this, new double[]{10, 50, 35, 5});

                Label title = new Label(user.getFirstName() + " " + user.getLastName());
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                this.add(title, 0, 0);

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");

                ImageData data = ctx.db.utility.image(user);
                Image profPic = null;

                // Falls back to the bundled user.png when no image is stored or the resized image
                // cannot be converted; stored images are resized to 400 by 300.
                if (data == null)
                {
                    profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                }
                else
                {
                    profPic = Images.convert(Images.resize(data.getImage(), 400, 300));

                    if (profPic == null)
                        profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                }

                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);

                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);

                GridPane.setMargin(imagePane, new Insets(20.0, 20.0, 20.0, 20.0));
                Layouts.centerGridComponent(imagePane);
                this.add(imagePane, 0, 1);

                GridPane bottomPane = new GridPane();
                Layouts.createSingleColumnGrid(bottomPane, new double[]{40, 20, 40});

                Label statusLabel = new Label("");
                Layouts.centerGridComponent(statusLabel);
                bottomPane.add(statusLabel, 0, 0);

                Label error = new Label("");
                GridPane.setHalignment(error, HPos.CENTER);
                bottomPane.add(error, 0, 1);

                Button purchaseTicket = new Button("Buy Ticket");
                GridPane.setHalignment(purchaseTicket, HPos.CENTER);
                purchaseTicket.setMinSize(400.0, 100.0);
                purchaseTicket.setPrefSize(400,100);
                purchaseTicket.setMaxSize(400, 100);
                // Buying charges one ticket funded at the product's price and admits the user at
                // once. The pane is replaced by an ACCEPTED pane only when the admission is saved.
                purchaseTicket.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        MockTransaction transaction = new MockTransaction();

                        transaction.setUser(user);
                        transaction.addSessionTicket(parent.getCurrentSession(), parent.getCurrentProduct(), 1);
                        transaction.addFund(parent.getCurrentProduct().getPrice());

                        try {
                            Transaction t = transaction.create(ctx);
                            System.out.println(t.getSales());

                            Admission a = parent.createAdmission(t.getSales().iterator().next());

                            if (a != null) {
                                parent.setUserPane(new UserPane(user, ACCEPTED, parent, ctx, a));
                                parent.addAdmissionCache(a);
                            }
                        } catch (TransactionException e) {
                            // A failed transaction is only written to the error stream; the pane
                            // stays as it is.
                            e.printStackTrace();
                        }

                        ctx.db.cache.refresh(User.class);

                        parent.requestScanFocus();
                    }
                });

                Button voidAdmission = new Button("Void Admission");
                GridPane.setHalignment(voidAdmission, HPos.CENTER);
                voidAdmission.setMinSize(400.0, 100.0);
                voidAdmission.setPrefSize(400,100);
                voidAdmission.setMaxSize(400, 100);
                // Voiding updates the admission in the database, then takes it out of the
                // right-hand list and removes this button. The same object stays in admissions
                // with its voided flag set, so duplicate checks ignore it and the user can be
                // admitted again.
                voidAdmission.setOnAction((event) -> {
                    if (admission == null)
                        return;

                    admission.setVoided(true);
                    if (!ctx.db.update(admission)) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                        return;
                    }

                    statusLabel.setId("admission-voided");
                    statusLabel.setText("VOIDED");
                    parent.removeAdmissionCache(admission);
                    parent.requestScanFocus();
                    bottomPane.getChildren().remove(voidAdmission);
                });

                // Each state sets the style id and text of the status label, and plays a sound
                // unless the pane was opened from the admission list.
                switch (state) {

                    case ACCEPTED:
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        // The void button appears only for accepted admissions; the other states
                        // get no admission to void.
                        bottomPane.add(voidAdmission, 0, 2);
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.COIN);
                        break;

                    case DENIED:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");

                        // Buy Ticket is offered only when the balance covers the price: a balance
                        // of 20.00 against a price of 15.00 shows the button, while 10.00 shows
                        // the register message.
                        float sum = ctx.db.utility.balance(user);

                        if (sum >= parent.getCurrentProduct().getPrice()) {
                            error.setText("User has sufficient account balance to buy a ticket for this session.");
                            bottomPane.add(purchaseTicket, 0, 2);
                        } else {
                            error.setText("User must visit the register to buy a ticket for this session.");
                        }

                        if (!onCacheView)
                            WavPlayer.play(AudioClip.TOAD);
                        break;

                    case DUPLICATE_SP:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        error.setText("Season Pass for this user already redeemed during this session.");
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.TOAD);
                        break;

                    case DUPLICATE_TICKET:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        error.setText("Ticket for this user already redeemed during this session.");
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.TOAD);
                        break;
                }

                this.add(bottomPane, 0, 2);
            }
        }

        /**
         * Result view for a scanned guest ticket, laid out like UserPane but always with the
         * default image and without a buy option.
         */
        private static class TicketPane extends GridPane
        {
            /**
             * Ticket states returned by checkTicketID.
             */
            public static final int ACCEPTED = 0;
            public static final int DENIED = 1;
            public static final int DUPLICATE = 2;
            AppContext ctx;

            /**
             * Normal scans use this form, so the status sound plays.
             */
            public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission)
            {
                this(ticket, state, parent, ctx, admission, false);
            }

            public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView) {
                this.ctx = ctx;
                Layouts.createSingleColumnGrid(this, new double[]{10, 50, 35, 5});

                Label title = new Label("Guest Ticket");
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                this.add(title, 0, 0);

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");

                Image profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());

                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);

                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);

                GridPane.setMargin(imagePane, new Insets(20.0, 20.0, 20.0, 20.0));
                Layouts.centerGridComponent(imagePane);
                this.add(imagePane, 0, 1);

                GridPane bottomPane = new GridPane();
                Layouts.createSingleColumnGrid(bottomPane, new double[]{40, 20, 40});

                Label statusLabel = new Label("");
                Layouts.centerGridComponent(statusLabel);
                bottomPane.add(statusLabel, 0, 0);

                Label error = new Label("");
                GridPane.setHalignment(error, HPos.CENTER);
                bottomPane.add(error, 0, 1);

                Button voidAdmission = new Button("Void Admission");
                GridPane.setHalignment(voidAdmission, HPos.CENTER);
                voidAdmission.setMinSize(400.0, 100.0);
                voidAdmission.setPrefSize(400,100);
                voidAdmission.setMaxSize(400, 100);
                // Voids as UserPane does: update in the database, then drop the admission from the
                // right-hand list and remove this button.
                voidAdmission.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if (admission == null)
                            return;

                        admission.setVoided(true);
                        if (!ctx.db.update(admission)) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                            return;
                        }

                        statusLabel.setId("admission-voided");
                        statusLabel.setText("VOIDED");
                        parent.removeAdmissionCache(admission);
                        parent.requestScanFocus();
                        bottomPane.getChildren().remove(voidAdmission);
                    }
                });

                switch (state) {

                    case ACCEPTED:
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        bottomPane.add(voidAdmission, 0, 2);
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.COIN);
                        break;

                    case DENIED:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        // Names the ticket's own course and session, since a scanned ticket may
                        // belong to a different session of the semester.
                        error.setText(ticket.getSession().getCourse().getName() + " " + ticket.getSession().getHeading() + " Ticket not applicable for this session.");
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.TOAD);
                        break;

                    case DUPLICATE:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        // Shown when a non-voided admission already uses this ticket's sale.
                        error.setText("Ticket already redeemed for this session.");
                        if (!onCacheView)
                            WavPlayer.play(AudioClip.TOAD);
                        break;
                }

                this.add(bottomPane, 0, 2);
            }
        }
    }
}
