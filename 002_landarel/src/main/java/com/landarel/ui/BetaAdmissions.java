/*
 * Builds a JavaFX admissions screen for beta tutoring sessions. The outer pane lists every beta
 * session whose availability window contains the current time, one row per course. Clicking a
 * session swaps in a Session pane. There, scanned or typed user or ticket ids are checked against
 * the session's purchased tickets and existing admissions, an Admission is saved when the check
 * passes, and a result pane with sound and an optional void button is shown. Session keeps
 * id-keyed maps of users, tickets and admissions; they are loaded in its constructor and reloaded
 * when a lookup misses. Its End Session button calls back into the outer pane to bring the grid
 * back.
 */
package com.landarel.ui;

import com.landarel.db.Admission;
import com.landarel.db.Course;
import com.landarel.db.ImageData;
import com.landarel.db.Product;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Room;
import com.landarel.db.Sale;
import com.landarel.db.Semester;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.io.AppContext;
import com.landarel.util.AdmissionType;
import com.landarel.util.AudioClip;
import com.landarel.util.Dialogs;
import com.landarel.util.Images;
import com.landarel.util.Layouts;
import com.landarel.util.ProductType;
import com.landarel.util.Translations;
import com.landarel.util.WavPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
 * Uses only the right side of the split, at 100% width; the right side shows either the session
 * grid or one Session pane at a time.
 */
public class BetaAdmissions extends HorizontalSplitPane {

    private AppContext ctx;
    /**
     * The scrollable session grid built by the constructor; endSession puts it back on the right
     * after a Session pane has replaced it.
     */
    private Pane content;

    /**
     * Rejects a null context. When there is no current semester it returns right after setting the
     * split percentages, so nothing is placed on the right and content is not assigned.
     */
    BetaAdmissions(AppContext ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException();
        }

        setRightPercentage(100);
        setLeftPercentage(0);

        Semester semester = ctx.db.current();
        if (semester == null) {
            return;
        }

        // A single timestamp serves as both bounds of the query below, so a session is listed only
        // when its start and end availability dates enclose this moment, both ends inclusive.
        Date date = new Date();

        // Ordered by course name, so grid rows come out alphabetically. Because the comparator
        // looks only at the name, two courses with the same name compare as equal and share one
        // map entry.
        Map<Course, List<TutoringSession>> currentSessions = new TreeMap<>((o1, o2) -> o1.getName().compareTo(o2.getName()));

        // Groups each matching session under its course, creating that course's list the first
        // time the course is seen.
        ctx.db.select(TutoringSession.class)
                .equals("beta", true)
                .lessEquals("availabilityStartDate", date)
                .greaterEquals("availabilityEndDate", date)
                .find()
                .each(tutoringSession -> {
                    Course course = tutoringSession.getCourse();
                    List<TutoringSession> sessionList = currentSessions.get(course);
                    if (sessionList == null) {
                        sessionList = new ArrayList<>();
                        currentSessions.put(course, sessionList);
                    }
                    sessionList.add(tutoringSession);
                });

        // Orders each course's sessions by start date, so its buttons run left to right in time
        // order.
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            Collections.sort(entry.getValue(), (o1, o2) -> o1.getStartDate().compareTo(o2.getStartDate()));
        }

        // The day line shows the weekday name, the short month and a two-digit day. The time lines
        // use the locale's short time style.
        DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

        // One column holds the course label and one column is added per session, with a floor of 4
        // columns. Example: courses with 2 and 5 sessions give max(4, 3, 6) = 6 columns.
        int maxCol = 4;

        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            maxCol = Math.max(maxCol, entry.getValue().size() + 1);
        }

        // One grid row per course that has at least one current session.
        GridPane pane = Layouts.createUniformGrid(maxCol, currentSessions.size());
        pane.setHgap(10);
        pane.setVgap(10);
        pane.setPadding(new Insets(15, 15, 15, 15));


        // i is the grid row, one per course. Inside the loop x starts at 1 because column 0 holds
        // the course name label.
        int i = 0;
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            Label label = new Label(entry.getKey().getName());
            label.setPrefHeight(150);
            GridPane.setHalignment(label, HPos.CENTER);
            GridPane.setValignment(label, VPos.TOP);
            pane.add(label, 0, i);
            int x = 1;

            for (TutoringSession session : entry.getValue()) {
                String description = session.getHeading();
                Product product = session.getProduct();
                Date start = session.getStartDate();
                Date end = session.getEndDate();
                Room room = session.getRoom();

                // Button text has five lines: heading, day, start and end time, then tutor first
                // name, store nickname and room name, then the price formatted to two decimals
                // (12.5 becomes "$12.50").
                Button button = new Button(description + "\n"
                        + day.format(start) + "\n"
                        + time.format(start) + " - " + time.format(end) + "\n"
                        + session.getTutor().getFirstName() + ", "
                        + room.getStore().getNickname() + ", "
                        + room.getName() + "\n"
                        + "$" + String.format("%.2f", product.getPrice()));

                // Canceled or postponed sessions still get a button so the row layout stays the
                // same, but the button cannot be clicked.
                button.setDisable(session.isCanceled() || session.isPostponed());

                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);

                // Each click builds a new Session pane, so its state is loaded fresh from the
                // database. It replaces the grid on the right, and focus then moves to the pane's
                // scan field so scanner input goes there at once.
                button.setOnAction(event -> {
                    Session sessionPane = new Session(ctx, session, this);
                    setRight(sessionPane);
                    sessionPane.requestScanFocus();
                });

                pane.add(button, x++, i);
            }

            i++;
        }

        // A 1x1 grid holds a pannable ScrollPane, so a grid wider or taller than the window can be
        // dragged around.
        GridPane content = Layouts.createUniformGrid(1, 1);

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        scrollPane.setContent(pane);
        content.add(scrollPane, 0, 0);
        setRight(content);

        this.content = content;
    }

    /**
     * Called by the Session pane's End Session button. It drops that pane from the right side and
     * shows the stored grid again.
     */
    public void endSession() {
        setRight(content);
    }

    /**
     * Three-column admitting screen for one session. The left column holds user search and the
     * main scan field, which admits. The center shows the session title and the latest result
     * pane. The right column lists this session's non-voided admissions and has a second scan
     * field that only looks up existing admissions.
     */
    private static class Session extends HorizontalTriplePane {

        /**
         * USER_SCAN and TICKET_SCAN tell scan and scanAdmission how to read an id.
         */
        public static final int USER_SCAN = 0;
        public static final int TICKET_SCAN = 1;
        /**
         * ACCEPTED, DENIED and DUPLICATE are the results of checkUserID and checkTicketID and pick
         * the case shown in UserPane and TicketPane. They reuse the values 0 and 1 of the scan
         * types, so the two sets must not be mixed.
         */
        public static final int ACCEPTED = 0;
        public static final int DENIED = 1;
        public static final int DUPLICATE = 2;

        /**
         * Used here only to decide whether the constructor builds the screen at all.
         */
        private final Semester semester;
        /**
         * Maps a user id to a purchased ticket for this session that belongs to that user;
         * updateAccepted fills it. When a user holds several tickets, the last one iterated
         * overwrites the others. The shown code only ever puts entries here.
         */
        private final Map<Integer, PurchasedTicket> validUserTicketMap;
        /**
         * Maps a ticket id to a purchased ticket for this session, as returned by
         * ctx.db.utility.purchased; filled by updateAccepted.
         */
        private final Map<Integer, PurchasedTicket> validTicketMap;
        private BetaAdmissions parent;
        /**
         * Every PurchasedTicket row whose session equals this one, keyed by id. Scan fields check
         * that a scanned ticket id exists here, and scan and scanAdmission take the ticket to
         * display from here.
         */
        private Map<Integer, PurchasedTicket> ticketMap;
        /**
         * Every user, keyed by id. The scan fields refresh it once when a scanned user id is
         * missing.
         */
        private Map<Integer, User> usersMap;
        /**
         * Every admission of this session, voided ones included. The check methods search it for
         * duplicates, createAdmission adds to it, and the whole set is passed to saveOrUpdate.
         */
        private Set<Admission> admissions;
        /**
         * The non-voided admissions shown in the right-hand list, kept in step through
         * addAdmissionCache and removeAdmissionCache.
         */
        private Set<Admission> admissionCache;
        private AppContext ctx;
        private TutoringSession currentSession;
        private Product currentProduct;
        private Course currentCourse;

        private ListView<User> usersList;
        private List<User> userQuery;
        private ObservableList<User> allUsers;
        private PasswordField scanField;
        private VerticalSplitPane centerPane;
        private ObservableList<Admission> admissionObservable;
        private ListView<Admission> admissionListView;
        private Label errorAdmission;

        /**
         * The maps and the admission list are allocated before the null checks, so an early return
         * for a missing semester still leaves non-null collections. Later steps depend on order:
         * initAdmissionCache needs admissionListView, allUsers needs the userQuery set by
         * updateUsers, and the maps must be filled before any scan handler can run.
         */
        public Session(AppContext ctx, TutoringSession currentSession, BetaAdmissions parent) {
            usersMap = new HashMap<>();
            validUserTicketMap = new HashMap<>();
            validTicketMap = new HashMap<>();
            ticketMap = new HashMap<>();
            admissions = new HashSet<>();
            admissionCache = new HashSet<>();
            admissionListView = new ListView<>();

            if (ctx == null || currentSession == null || parent == null) {
                throw new IllegalArgumentException();
            }

            this.ctx = ctx;
            semester = ctx.db.current();
            this.parent = parent;
            if (semester == null) {
                return;
            }

            this.currentSession = currentSession;
            currentCourse = currentSession.getCourse();
            // Admissions already recorded for this session, so people admitted earlier count as
            // DUPLICATE.
            admissions = ctx.db.utility.admissions(currentSession);

            // The top part holds the title and End Session button; the bottom part holds the
            // default prompt or the latest UserPane or TicketPane.
            centerPane = new VerticalSplitPane(10, 90);
            setCenter(centerPane);

            // The title goes in row 0, the admissions list in row 2 and the lookup scan area in
            // row 3; row 1 stays empty.
            GridPane rightContentPane = Layouts.createSingleColumnGrid(8, 4, 68, 20);
            GridPane.setFillHeight(rightContentPane, true);
            rightContentPane.setId("user-nav-lower");

            Label admissionCacheLabel = new Label("Admissions");
            admissionCacheLabel.setId("user-info-title");
            Layouts.centerGridComponent(admissionCacheLabel);
            rightContentPane.add(admissionCacheLabel, 0, 0);

            // Must run after admissionListView exists, because updateAdmissionCache sets that
            // list's items.
            initAdmissionCache();

            GridPane.setHalignment(admissionListView, HPos.CENTER);
            GridPane.setValignment(admissionListView, VPos.TOP);
            GridPane.setVgrow(admissionListView, Priority.ALWAYS);
            GridPane.setMargin(admissionListView, new Insets(0, 20, 20, 20));
            // Rows show "Guest" when the sale has no user. Otherwise they show the user's full
            // name with "Season Pass" or "Ticket" for those product types, and "Unknown" for any
            // other type. Empty cells and admissions whose id is not positive show blank text.
            admissionListView.setCellFactory(new Callback<ListView<Admission>, ListCell<Admission>>() {
                @Override
                public ListCell<Admission> call(ListView<Admission> param) {
                    return new ListCell<Admission>() {
                        @Override
                        protected void updateItem(Admission admission, boolean empty) {
                            super.updateItem(admission, empty);
                            String text;
                            if (admission != null && admission.getId() > 0) {
                                if (admission.getSale().getUser() == null) {
                                    text = "Guest";
                                } else if (admission.getSale().getProduct().getType() == ProductType.SEASON_PASS) {
                                    text = admission.getSale().getUser().getFirstName() + " " + admission.getSale().getUser().getLastName() + " - Season Pass";
                                } else if (admission.getSale().getProduct().getType() == ProductType.SESSION_TICKET) {
                                    text = admission.getSale().getUser().getFirstName() + " " + admission.getSale().getUser().getLastName() + " - Ticket";
                                } else {
                                    text = "Unknown";
                                }
                            } else {
                                text = "";
                            }
                            setText(text);
                        }
                    };
                }
            });

            // A double-click reopens the result view for the selected admission without creating a
            // new one. A guest sale is matched back to its purchased ticket by sale equality and
            // then looked up by ticket id; if no ticket matches, nothing is shown. A user sale is
            // looked up by user id.
            admissionListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2) {
                        Admission selected = admissionListView.getSelectionModel().getSelectedItem();
                        if (selected != null) {
                            Sale sale = selected.getSale();
                            if (sale.getUser() == null) {
                                for (PurchasedTicket ticket : ctx.db.utility.purchased(currentSession)) {
                                    if (ticket.getSale().equals(sale)) {
                                        scanAdmission(ticket.getId(), TICKET_SCAN);
                                        break;
                                    }
                                }
                            } else {
                                scanAdmission(sale.getUser().getId(), USER_SCAN);
                            }
                        }
                        requestScanFocus();
                    }
                }
            });

            // The Enter key does the same lookup as a double-click, so the list can be used from
            // the keyboard.
            admissionListView.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        Admission selected = admissionListView.getSelectionModel().getSelectedItem();
                        if (selected != null) {
                            Sale sale = selected.getSale();
                            if (sale.getUser() == null) {
                                for (PurchasedTicket ticket : ctx.db.utility.purchased(currentSession)) {
                                    if (ticket.getSale().equals(sale)) {
                                        scanAdmission(ticket.getId(), TICKET_SCAN);
                                        break;
                                    }
                                }
                            } else {
                                scanAdmission(sale.getUser().getId(), USER_SCAN);
                            }
                        }
                        requestScanFocus();
                    }
                }
            });

            rightContentPane.add(admissionListView, 0, 2);

            GridPane scanLowerPane = new GridPane();
            Layouts.createSingleColumnGrid(scanLowerPane, 40, 40, 20);

            Label scanAdmissionLabel = new Label("Scan");
            scanAdmissionLabel.setId("user-info-title");
            Layouts.centerGridComponent(scanAdmissionLabel);
            scanLowerPane.add(scanAdmissionLabel, 0, 0);

            // Lookup field: it uses the same id format as the main scan field, but it calls
            // scanAdmission, which only shows an existing admission. Errors go to the
            // errorAdmission label instead of an alert dialog.
            PasswordField scanAdmissionField = new PasswordField();
            GridPane.setHalignment(scanAdmissionField, HPos.CENTER);
            GridPane.setValignment(scanAdmissionField, VPos.TOP);
            GridPane.setMargin(scanAdmissionField, new Insets(0, 20, 0, 20));
            scanAdmissionField.setPromptText("Enter ID or Scan");
            errorAdmission = new Label("");
            GridPane.setHalignment(errorAdmission, HPos.CENTER);
            GridPane.setValignment(errorAdmission, VPos.TOP);

            scanAdmissionField.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    errorAdmission.setText("");
                    if (!scanAdmissionField.getText().isEmpty()) {
                        // The lowercased input must start with one letter, then "id", then digits;
                        // trailing text after the digits is ignored. Example: "UID42x" becomes
                        // "uid42x", matches "uid42", and splitting on "id" gives ["u", "42"], so
                        // user 42 is looked up. A first letter other than u or t is reported as an
                        // invalid format.
                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                        Matcher matcher = pattern.matcher(scanAdmissionField.getText().toLowerCase());
                        if (matcher.find()) {
                            String input = matcher.group(0);
                            String[] inputArray = input.split("id");
                            if (inputArray[0].equals("u")) {
                                int uid = Integer.parseInt(inputArray[1]);
                                // On a miss the whole user table is reloaded once and checked
                                // again, so users added after the pane opened can still be found.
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
                            } else if (inputArray[0].equals("t")) {
                                int tid = Integer.parseInt(inputArray[1]);
                                // Same miss-then-reload pattern as for users, using this session's
                                // tickets.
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
                            } else {
                                errorAdmission.setText("Invalid ID Format.");
                                setDefaultCenter();
                            }
                        } else {
                            errorAdmission.setText("Invalid ID Format.");
                            setDefaultCenter();
                        }
                        // Runs on every branch, so the next scan starts with an empty field and
                        // keyboard focus back on the main scan field.
                        scanAdmissionField.setText("");
                        requestScanFocus();
                    }
                }
            });

            scanLowerPane.add(scanAdmissionField, 0, 1);
            scanLowerPane.add(errorAdmission, 0, 2);

            rightContentPane.add(scanLowerPane, 0, 3);

            setRight(rightContentPane);


            // Kept only for getCurrentProduct.
            currentProduct = currentSession.getProduct();

            // These fill usersMap and userQuery, ticketMap, admissions and both valid-ticket maps.
            // They must run before allUsers wraps userQuery and before any handler can call scan.
            updateUsers();
            updateTickets();
            initAccepted();


            GridPane sessionInfo = Layouts.createSingleColumnGrid(50, 50);

            Label sessionTitle = new Label("Admitting " + currentCourse.getName() + " " + currentSession.getHeading());
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);

            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            // Hands control back to BetaAdmissions, which puts the session grid back in place of
            // this pane.
            endSession.setOnAction(event -> {
                parent.endSession();
            });
            sessionInfo.add(endSession, 0, 1);

            centerPane.setTop(sessionInfo);

            // Needs centerPane to exist; it shows the prompt until the first scan result replaces
            // it.
            setDefaultCenter();

            GridPane userSearch = new GridPane();
            userSearch.setId("user-nav");
            // The user search area goes in row 0 and the main scan area in row 1.
            Layouts.createSingleColumnGrid(userSearch, 80, 20);

            GridPane upperPane = new GridPane();
            // Row 0 holds the "Search" label, row 1 the search field and row 2 the user list.
            Layouts.createSingleColumnGrid(upperPane, 10, 5, 85);

            Label searchLabel = new Label("Search");
            searchLabel.setId("user-info-title");
            Layouts.centerGridComponent(searchLabel);
            upperPane.add(searchLabel, 0, 0);

            usersList = new ListView<>();

            GridPane.setHalignment(usersList, HPos.CENTER);
            GridPane.setValignment(usersList, VPos.TOP);
            GridPane.setMargin(usersList, new Insets(0, 20, 20, 20));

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
            GridPane.setMargin(searchField, new Insets(0, 20, 0, 20));
            searchField.setPromptText("Search User");
            upperPane.add(searchField, 0, 1);

            // Wraps the user list loaded by the constructor's updateUsers call. The ListView shows
            // a sorted view ordered by each user's toTableString.
            allUsers = FXCollections.observableList(userQuery);
            usersList.setItems(allUsers.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));

            // A double-click runs a full admitting scan for the selected user, which may save an
            // admission. It then clears the search field and returns focus to the scan field.
            usersList.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2) {
                        User selected = usersList.getSelectionModel().getSelectedItem();
                        if (selected != null) {
                            scan(selected.getId(), USER_SCAN);
                            searchField.setText("");
                            requestScanFocus();
                        }
                    }
                }
            });

            usersList.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        User selected = usersList.getSelectionModel().getSelectedItem();
                        if (selected != null) {
                            scan(selected.getId(), USER_SCAN);
                            searchField.setText("");
                            requestScanFocus();
                        }
                    }
                }
            });

            // Every text change filters the list. allUsers is passed along so a shorter query can
            // start again from the full list.
            searchField.textProperty().addListener((observable, oldValue, newValue) -> {
                searchUser(oldValue, newValue, allUsers);
            });

            // Enter admits the first user in the current filtered list, if there is one. The Down
            // arrow selects the first row and moves focus into the list, so arrow keys and Enter
            // carry on there.
            searchField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        ObservableList<User> users = usersList.getItems();
                        if (users != null && users.size() > 0) {
                            scan(users.get(0).getId(), USER_SCAN);
                            searchField.setText("");
                            requestScanFocus();
                        }
                    }
                    if (event.getCode() == KeyCode.DOWN) {
                        usersList.getSelectionModel().select(0);
                        usersList.requestFocus();
                    }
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

            // Main scan field. PasswordField masks typed or scanned characters. requestScanFocus
            // always returns focus here.
            scanField = new PasswordField();
            GridPane.setHalignment(scanField, HPos.CENTER);
            GridPane.setValignment(scanField, VPos.TOP);
            GridPane.setMargin(scanField, new Insets(0, 20, 0, 20));
            scanField.setPromptText("Enter ID or Scan");

            // Parses input the same way as the lookup field, but calls scan, which can create an
            // admission. Each error is shown in an alert dialog and resets the center to the
            // prompt.
            scanField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.ENTER) {
                        if (!scanField.getText().isEmpty()) {
                            Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                            Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
                            if (matcher.find()) {
                                String input = matcher.group(0);
                                String[] inputArray = input.split("id");
                                if (inputArray[0].equals("u")) {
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
                                } else if (inputArray[0].equals("t")) {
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
                                } else {
                                    Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                                    setDefaultCenter();
                                }
                            } else {
                                Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
                                setDefaultCenter();
                            }
                            scanField.setText("");
                            requestScanFocus();
                        }
                    }
                }
            });

            lowerPane.add(scanField, 0, 1);

            userSearch.add(lowerPane, 0, 1);

            setLeft(userSearch);
        }

        /**
         * Returns DENIED when the user has no valid ticket for this session. It returns DUPLICATE
         * when any non-voided admission in this session belongs to a sale of that user, and
         * ACCEPTED otherwise. Voided admissions are skipped, so after a void the same user is
         * ACCEPTED again.
         */
        public int checkUserID(int userID) {

            if (!validUserTicketMap.containsKey(userID)) {
                return DENIED;
            }
            boolean admitted = false;
            for (Admission admission : admissions) {
                User user = admission.getSale().getUser();
                if (user != null && user.getId() == userID) {
                    if (admission.isVoided()) {
                        continue;
                    }
                    admitted = true;
                    break;
                }
            }

            if (admitted) {
                return DUPLICATE;
            } else {
                return ACCEPTED;
            }
        }

        /**
         * Returns DENIED for an id missing from validTicketMap. Otherwise it compares the ticket's
         * sale id with every non-voided admission's sale id: a match gives DUPLICATE, no match
         * gives ACCEPTED.
         */
        public int checkTicketID(int ticketID) {

            if (!validTicketMap.containsKey(ticketID)) {
                return DENIED;
            }

            Sale currentSale = validTicketMap.get(ticketID).getSale();

            boolean admitted = false;
            for (Admission admission : admissions) {
                if (admission.getSale().getId() == currentSale.getId()) {
                    if (admission.isVoided()) {
                        continue;
                    }
                    admitted = true;
                    break;
                }
            }

            if (!admitted) {
                return ACCEPTED;
            } else {
                return DUPLICATE;
            }
        }

        /**
         * Reloads this session's admissions from the database before the valid-ticket maps are
         * filled, so the check methods see current data.
         */
        private void initAccepted() {
            admissions = ctx.db.utility.admissions(currentSession);
            updateAccepted();
        }

        // updateAccepted
        // updates the current list of admittable tickets and users
        private void updateAccepted() {

            // Entries are merged in and never removed, so a ticket seen once stays valid for this
            // pane's lifetime. Tickets without a user are admittable only by ticket id.
            for (PurchasedTicket ticket : ctx.db.utility.purchased(currentSession)) {

                validTicketMap.put(ticket.getId(), ticket);

                if (ticket.getUser() != null) {
                    validUserTicketMap.put(ticket.getUser().getId(), ticket);
                }
            }
        }

        /**
         * EMPLOYEE requires a user with permission 3 or higher and a sale that
         * isCompletedDiscounted. Any other discounted sale, guests included, is FREE, and
         * everything else is NORMAL. Example: permission 2 with a discounted sale gives FREE. The
         * admission joins admissions before the save, the sale is saved together with the session,
         * and the whole set is saved; if either save fails, the method shows an alert and returns
         * null.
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

            Admission admission =  new Admission(new Date(), currentSession, sale, type);
            admissions.add(admission);

            if(!ctx.db.saveOrUpdate(sale, currentSession) || !ctx.db.saveOrUpdate(admissions)) {
                Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error",
                        "Unable to communicate with the database. Please try again.").show();
                return null;
            }
            return admission;
        }

        // allows us to scan students id or tickets and admit
        // basically, we will check our ticket map as well as user map
        private void scan(int id, int scanType) {

            // A first DENIED triggers updateAccepted and one recheck, so tickets bought after the
            // pane opened count. ACCEPTED saves an admission, shows it with a void button and adds
            // it to the right-hand list. A failed save returns early and leaves the previous
            // center pane in place. DENIED and DUPLICATE show a result pane with no admission, so
            // no void button appears.
            switch (scanType) {
                case USER_SCAN: {
                    int state = checkUserID(id);
                    if (state == DENIED) {
                        updateAccepted();
                        int newState = checkUserID(id);
                        if (newState == ACCEPTED) {
                            Sale currentSale = validUserTicketMap.get(id).getSale();
                            Admission admission = createAdmission(currentSale);
                            if (admission == null) {
                                return;
                            }
                            setUserPane(new UserPane(usersMap.get(id), newState, this, ctx, admission));
                            addAdmissionCache(admission);
                        } else {
                            setUserPane(new UserPane(usersMap.get(id), newState, this, ctx, null));
                        }
                    } else if (state == ACCEPTED) {
                        Sale currentSale = validUserTicketMap.get(id).getSale();
                        Admission admission = createAdmission(currentSale);
                        if (admission == null) {
                            return;
                        }
                        setUserPane(new UserPane(usersMap.get(id), state, this, ctx, admission));
                        addAdmissionCache(admission);
                    } else {
                        setUserPane(new UserPane(usersMap.get(id), state, this, ctx, null));
                    }
                    break;
                }

                case TICKET_SCAN: {
                    int state = checkTicketID(id);
                    // Handlers that reach this path first confirm that the id is a key of
                    // ticketMap. Tickets with an owner are shown as that user; ownerless tickets
                    // get a TicketPane.
                    PurchasedTicket ticket = ticketMap.get(id);
                    User user = ticket.getUser();
                    if (state == DENIED) {
                        updateAccepted();
                        int newState = checkTicketID(id);
                        if (newState == ACCEPTED) {
                            Sale currentSale = validTicketMap.get(id).getSale();
                            Admission admission = createAdmission(currentSale);
                            if (admission == null) {
                                return;
                            }
                            if (user != null) {
                                setUserPane(new UserPane(user, newState, this, ctx, admission));
                            } else {
                                setTicketPane(new TicketPane(ticket, newState, this, ctx, admission));
                            }
                            addAdmissionCache(admission);
                        } else {
                            if (user != null) {
                                // Only this call gives UserPane a description: the ticket's own
                                // course name and heading, which prefix its DENIED message.
                                setUserPane(new UserPane(user, newState, this, ctx, null, ticket.getSession().getCourse().getName() + " " + ticket.getSession().getHeading()));
                            } else {
                                setTicketPane(new TicketPane(ticketMap.get(id), newState, this, ctx, null));
                            }
                        }
                    } else if (state == ACCEPTED) {
                        Sale currentSale = validTicketMap.get(id).getSale();
                        Admission admission = createAdmission(currentSale);
                        if (admission == null) {
                            return;
                        }
                        if (user != null) {
                            setUserPane(new UserPane(user, state, this, ctx, admission));
                        } else {
                            setTicketPane(new TicketPane(ticket, state, this, ctx, admission));
                        }
                        addAdmissionCache(admission);
                    } else {
                        if (user != null) {
                            setUserPane(new UserPane(user, state, this, ctx, null));
                        } else {
                            setTicketPane(new TicketPane(ticket, state, this, ctx, null));
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Look-up only: it never creates or saves anything. It shows the first cached admission
         * whose sale user equals the user, or whose sale equals the ticket's sale, as ACCEPTED in
         * cache-view mode, with no sound and a working void button. When nothing matches, it
         * writes "Admission not found." under the lookup field.
         */
        private void scanAdmission(int id, int scanType) {

            errorAdmission.setText("");
            switch (scanType) {
                case USER_SCAN: {
                    User user = usersMap.get(id);
                    for (Admission admission : admissionCache) {
                        User saleUser = admission.getSale().getUser();
                        if (saleUser != null && saleUser.equals(user)) {
                            setUserPane(new UserPane(user, ACCEPTED, this, ctx, admission, true));
                            return;
                        }
                    }
                    errorAdmission.setText("Admission not found.");
                    break;
                }

                case TICKET_SCAN: {
                    PurchasedTicket ticket = ticketMap.get(id);
                    for (Admission admission : admissionCache) {
                        if (admission.getSale().equals(ticket.getSale())) {
                            User user = ticket.getUser();
                            if (user != null) {
                                setUserPane(new UserPane(user, ACCEPTED, this, ctx, admission, true));
                            } else {
                                setTicketPane(new TicketPane(ticket, ACCEPTED, this, ctx, admission, true));
                            }
                            return;
                        }
                    }
                    errorAdmission.setText("Admission not found.");
                    break;
                }
            }
        }

        /**
         * Case-insensitive substring match on "first last". A longer query narrows the list
         * already shown. A shorter query first restores the full sorted list, because earlier
         * filtering may have removed names that now match. Example: "ann" narrows the "an"
         * results; going from "ann" back to "an" starts again from all users.
         */
        private void searchUser(String oldValue, String newValue, ObservableList<User> allUsers) {
            // if backspace is pressed, reset users
            if (oldValue != null && (newValue.length() < oldValue.length())) {
                usersList.setItems(allUsers.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
            }

            String value = newValue.toUpperCase();
            ObservableList<User> buffer = FXCollections.observableArrayList();

            for (User user : usersList.getItems()) {
                String fullName = user.getFirstName() + " " + user.getLastName();
                if (fullName.toUpperCase().contains(value)) {
                    buffer.add(user);
                }
            }

            usersList.setItems(buffer.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
        }

        /**
         * Builds a single full-size cell with a centered prompt and replaces whatever result pane
         * was showing.
         */
        public void setDefaultCenter() {
            GridPane noUserPane = new GridPane();

            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setPercentWidth(100);
            columnConstraints.setHgrow(Priority.ALWAYS);

            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setPercentHeight(100);
            rowConstraints.setVgrow(Priority.ALWAYS);

            noUserPane.getColumnConstraints().addAll(columnConstraints);
            noUserPane.getRowConstraints().addAll(rowConstraints);

            Label noUserLabel = new Label("Please scan or select a user.");
            noUserLabel.setId("user-info-title");
            GridPane.setHalignment(noUserLabel, HPos.CENTER);
            GridPane.setValignment(noUserLabel, VPos.CENTER);
            noUserPane.add(noUserLabel, 0, 0);

            centerPane.setBottom(noUserPane);
        }

        /**
         * Each add or remove rebuilds the whole list view contents from admissionCache.
         */
        public void addAdmissionCache(Admission admission) {
            admissionCache.add(admission);
            updateAdmissionCache();
        }

        public void removeAdmissionCache(Admission admission) {
            admissionCache.remove(admission);
            updateAdmissionCache();
        }

        /**
         * Replaces the cache with a fresh database load and drops voided entries. Removing through
         * the iterator avoids the ConcurrentModificationException a direct remove inside the loop
         * would throw.
         */
        private void initAdmissionCache() {
            admissionCache = ctx.db.utility.admissions(currentSession);
            for (Iterator<Admission> iterator = admissionCache.iterator(); iterator.hasNext(); ) {
                Admission element = iterator.next();
                if (element.isVoided()) {
                    iterator.remove();
                }
            }
            updateAdmissionCache();
        }

        /**
         * Builds a new list ordered by admission date, oldest first, and sets it as the list
         * view's items.
         */
        private void updateAdmissionCache() {
            admissionObservable = FXCollections.observableArrayList(admissionCache).sorted((o1, o2) -> o1.getDate().compareTo(o2.getDate()));
            admissionListView.setItems(admissionObservable);
        }

        public void setUserPane(UserPane u) {
            centerPane.setBottom(u);
        }

        public void setTicketPane(TicketPane t) {
            centerPane.setBottom(t);
        }

        /**
         * Loads the entire user table, then rebuilds the id map from that result.
         */
        private void updateUsers() {
            userQuery = ctx.db.select(User.class).find();
            usersMap = Translations.asMap(userQuery);
        }

        /**
         * Only tickets attached to this session are loaded, so a ticket for another session is
         * reported as "Ticket not found."
         */
        private void updateTickets() {
            ticketMap = Translations.asMap(ctx.db.select(PurchasedTicket.class)
                    .equals("session", currentSession)
                    .find());
        }

        // requestScanFocus
        // moves keyboard focus back to the scan field so scanned ids land there
        public void requestScanFocus() {
            // Targets the left-hand scan field even when the action came from the right-hand list
            // or a result pane.
            scanField.requestFocus();
        }

        public TutoringSession getCurrentSession() {
            return currentSession;
        }

        public Product getCurrentProduct() {
            return currentProduct;
        }

        public Course getCurrentCourse() {
            return currentCourse;
        }

        /**
         * Result view for a person: name in row 0, profile photo in row 1, status area in row 2.
         * state picks the status text, message, sound and whether the void button appears.
         * onCacheView silences the sound when an existing admission is only being viewed.
         * description changes only the DENIED message.
         */
        private static class UserPane extends GridPane {
            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView, String description) {
                // constructor will only be called if ACCEPTED, DENIED or DUPLICATE are passed
                Layouts.createSingleColumnGrid(this, 10, 50, 35, 5);

                Label title = new Label(user.getFirstName() + " " + user.getLastName());
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                add(title, 0, 0);

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");

                // query for profile picture, falling back to the default image
                ImageData data = ctx.db.utility.image(user);
                Image profPic;
                if (data == null) {
                    profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                } else {
                    // The stored image is resized to 400x300 to fit the fixed-size frame; if
                    // conversion returns null, the default picture is used as well.
                    Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                    profPic = image != null ? image : new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
                }

                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);

                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);

                GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
                Layouts.centerGridComponent(imagePane);
                add(imagePane, 0, 1);

                GridPane bottomPane = new GridPane();
                Layouts.createSingleColumnGrid(bottomPane, 40, 20, 40);

                Label statusLabel = new Label("");
                Layouts.centerGridComponent(statusLabel);
                bottomPane.add(statusLabel, 0, 0);

                Label error = new Label("");
                GridPane.setHalignment(error, HPos.CENTER);
                bottomPane.add(error, 0, 1);

                // Fixed at 400x100 and added to the pane only in the ACCEPTED case.
                Button voidAdmission = new Button("Void Admission");
                GridPane.setHalignment(voidAdmission, HPos.CENTER);
                voidAdmission.setMinSize(400, 100);
                voidAdmission.setPrefSize(400, 100);
                voidAdmission.setMaxSize(400, 100);

                // Does nothing when no admission was passed in. Otherwise it marks the admission
                // voided and updates it in the database; a failed update shows an alert and
                // changes nothing on screen. On success the status turns to VOIDED, the entry
                // leaves the right-hand list and the button is removed, so it cannot be pressed
                // twice. The check methods skip voided admissions, so the person can be admitted
                // again.
                voidAdmission.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if (admission == null) {
                            return;
                        }

                        admission.setVoided(true);
                        if (!ctx.db.update(admission)) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error",
                                    "Unable to communicate with the database. Please try again.").show();
                            return;
                        }
                        statusLabel.setId("admission-voided");
                        statusLabel.setText("VOIDED");
                        parent.removeAdmissionCache(admission);
                        parent.requestScanFocus();
                        bottomPane.getChildren().remove(voidAdmission);
                    }
                });

                // Only ACCEPTED, DENIED and DUPLICATE are expected; any other value leaves the
                // status area blank.
                switch (state) {
                    case ACCEPTED:
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        bottomPane.add(voidAdmission, 0, 2);
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.COIN);
                        }
                        break;
                    case DENIED:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        // An empty description means the person holds no ticket that applies, so
                        // they are sent to buy one.
                        if (!description.isEmpty()) {
                            error.setText(description + " Ticket not applicable for this session.");
                        } else {
                            error.setText("User must visit the register to buy a ticket for this session.");
                        }
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.TOAD);
                        }
                        break;
                    case DUPLICATE:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        error.setText("Ticket for this user already redeemed during this session.");
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.TOAD);
                        }
                        break;
                }

                add(bottomPane, 0, 2);
            }

            /**
             * Live scan with a fresh result: sound plays and there is no description.
             */
            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission) {
                this(user, state, parent, ctx, admission, false, "");
            }

            /**
             * Used for a DENIED ticket scan, where the description names the ticket's own session.
             */
            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission, String description) {
                this(user, state, parent, ctx, admission, false, description);
            }

            /**
             * Used by scanAdmission to redisplay an existing admission without sound.
             */
            UserPane(User user, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView) {
                this(user, state, parent, ctx, admission, onCacheView, "");
            }
        }

        /**
         * Result view for a ticket with no owner. It mirrors UserPane but always shows the default
         * picture under a "Guest Ticket" title. Its DENIED message is built from the ticket's own
         * session.
         */
        private static class TicketPane extends GridPane {
            AppContext ctx;

            public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission, boolean onCacheView) {
                // constructor will only be called if ACCEPTED, DENIED or DUPLICATE are passed
                this.ctx = ctx;
                Layouts.createSingleColumnGrid(this, 10, 50, 35, 5);

                Label title = new Label("Guest Ticket");
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                add(title, 0, 0);

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");

                // Guest tickets have no profile, so the bundled default image is always used.
                Image profPic =  new Image(ClassLoader.getSystemResource("user.png").toExternalForm());

                ImageView piv = new ImageView(profPic);
                imagePane.setCenter(piv);

                imagePane.setPrefSize(400, 300);
                imagePane.setMaxSize(400, 300);
                imagePane.setMinSize(400, 300);

                GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
                Layouts.centerGridComponent(imagePane);
                add(imagePane, 0, 1);

                GridPane bottomPane = new GridPane();
                Layouts.createSingleColumnGrid(bottomPane, 40, 20, 40);

                Label statusLabel = new Label("");
                Layouts.centerGridComponent(statusLabel);
                bottomPane.add(statusLabel, 0, 0);

                Label error = new Label("");
                GridPane.setHalignment(error, HPos.CENTER);
                bottomPane.add(error, 0, 1);

                Button voidAdmission = new Button("Void Admission");
                GridPane.setHalignment(voidAdmission, HPos.CENTER);
                voidAdmission.setMinSize(400, 100);
                voidAdmission.setPrefSize(400, 100);
                voidAdmission.setMaxSize(400, 100);


                // Same void flow as UserPane: it needs an admission, marks it voided, stops on a
                // database failure, and on success shows VOIDED, removes the list entry and the
                // button, and refocuses the scan field.
                voidAdmission.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if (admission == null) {
                            return;
                        }

                        admission.setVoided(true);
                        if (!ctx.db.update(admission)) {
                            Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error",
                                    "Unable to communicate with the database. Please try again.").show();
                            return;
                        }
                        statusLabel.setId("admission-voided");
                        statusLabel.setText("VOIDED");
                        parent.removeAdmissionCache(admission);
                        parent.requestScanFocus();
                        bottomPane.getChildren().remove(voidAdmission);
                    }
                });

                // The same three expected states as UserPane, with messages worded for a ticket
                // instead of a person.
                switch (state) {
                    case ACCEPTED:
                        statusLabel.setId("admission-accepted");
                        statusLabel.setText("ACCEPTED");
                        bottomPane.add(voidAdmission, 0, 2);
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.COIN);
                        }
                        break;
                    case DENIED:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        // Names the course and heading of the session the ticket was bought for.
                        error.setText(ticket.getSession().getCourse().getName() + " " + ticket.getSession().getHeading() +
                                " Ticket not applicable for this session.");
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.TOAD);
                        }
                        break;
                    case DUPLICATE:
                        statusLabel.setId("admission-denied");
                        statusLabel.setText("DENIED");
                        error.setText("Ticket already redeemed for this session.");
                        if (!onCacheView) {
                            WavPlayer.play(AudioClip.TOAD);
                        }
                        break;
                }

                add(bottomPane, 0, 2);
            }

            /**
             * Live scan result, so the sound plays.
             */
            public TicketPane(PurchasedTicket ticket, int state, Session parent, AppContext ctx, Admission admission) {
                this(ticket, state, parent, ctx, admission, false);
            }
        }
    }
}
