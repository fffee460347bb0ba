/*
 * Builds a staff time-tracking screen with two views, clock in/out and errands. Each view is
 * handed to the split pane as a titled factory that builds its node when called. Both views use
 * the same layout: a list on the left, a column of buttons in the center and a list on the right.
 * The buttons open modal dialogs whose Apply button is guarded by an email and password check.
 * Only after that check passes does anything reach the database through ctx.db. The lists are then
 * rebuilt or patched so they follow the saved state.
 */
package com.landarel.ui;

import com.landarel.db.account.User;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.util.AudioClip;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;
import com.landarel.util.WavPlayer;
import com.landarel.util.db.ErrandType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.hibernate.criterion.Restrictions;

/**
 * Has no fields of its own. All state lives in local variables captured by the handlers, so each
 * factory call produces its own independent lists, buttons and dialogs.
 */
public class TimeCard extends HorizontalSplitMapPane {

    /**
     * ctx supplies the database handle, the store configuration that picks how passwords are
     * checked, and the terminal recorded on new errands. It is captured by every handler and used
     * long after the constructor returns.
     */
    public TimeCard(AppContext ctx) {
        // Initialize mapping
        Map<String, Callable<Node>> mapping = new LinkedHashMap<>();

        { // Clock In/Out
            // Builds the clock view on demand. Nothing touches the database until call() runs, and
            // each call queries all users again.
            mapping.put("Clock In/Out", new Callable<Node>() {
                @Override
                public Node call() throws Exception {
                    // Main container
                    GridPane pane = Layouts.createUniformGrid(3, 1);
                        pane.setPadding(new Insets(15, 15, 15, 15));

                    // Pane of users who are clocked in.
                    VBox activePane = new VBox(10);
                        activePane.setAlignment(Pos.CENTER);
                        activePane.setFillWidth(true);

                    // List of all users who are clocked in.
                    ListView<User> active = new ListView<>();
                        // Cells show each user's table string. The empty branch clears the text so
                        // that a reused cell does not keep showing a user that scrolled away or
                        // was removed from the list.
                        active.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
                            @Override
                            public ListCell<User> call(ListView<User> param) {
                                return new ListCell<User>() {
                                    @Override
                                    protected void updateItem(User item, boolean empty) {
                                        super.updateItem(item, empty);

                                        if (empty) {
                                            this.setText(null);
                                            return;
                                        }

                                        this.setText(item.toTableString());
                                    }
                                };
                            }
                        });
                        active.setPrefHeight(500);

                    // Pane of users who are not clocked in.
                    VBox inactivePane = new VBox(10);
                        inactivePane.setAlignment(Pos.CENTER);
                        inactivePane.setFillWidth(true);

                    // List of all users who are not currently clocked in.
                    ListView<User> inactive = new ListView<>();
                    // Same cell rendering as the clocked-in list, for users without an open
                    // session.
                    inactive.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
                        @Override
                        public ListCell<User> call(ListView<User> param) {
                            return new ListCell<User>() {
                                @Override
                                protected void updateItem(User item, boolean empty) {
                                    super.updateItem(item, empty);

                                    if (empty) {
                                        this.setText(null);
                                        return;
                                    }

                                    this.setText(item.toTableString());
                                }
                            };
                        }
                    });
                    inactive.setPrefHeight(500);

                    // Center buttons
                    { // Fill the center buttons
                        VBox options = new VBox(10); // Options
                            options.setAlignment(Pos.CENTER);

                        // Asks for credentials, refuses if the account already has an open work
                        // session, and otherwise opens one starting now. The user recorded is the
                        // one who passed the password check; the list selection only prefills the
                        // email.
                        Button in = new Button("Clock In");
                            in.setOnAction(event -> {
                                Dialog<ButtonType> dialog = Dialogs.dialog("Clock In", "Clock In", ButtonType.APPLY, ButtonType.CANCEL);

                                GridPane form = Layouts.createUniformGrid(2, 2);
                                    form.setVgap(10);
                                    form.setHgap(10);
                                    form.setPadding(new Insets(15, 15, 15, 15));

                                TextField email = new TextField();
                                    email.setPromptText("E-mail");

                                PasswordField password = new PasswordField();
                                    password.setPromptText("Password");

                                form.add(new Label("E-mail"), 0, 0);
                                form.add(email, 1, 0);
                                form.add(new Label("Password"), 0, 1);
                                form.add(password, 1, 1);

                                dialog.getDialogPane().setContent(form);

                                // Carries the authenticated user out of the Apply filter to the
                                // code after showAndWait. It is set only when the check passes.
                                AtomicReference<User> reference = new AtomicReference<>();

                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                // A filter on Apply runs before the dialog acts on the click.
                                // Consuming the event on a failed check keeps the dialog open for
                                // another try. Because every failure consumes, Apply can only
                                // close the dialog once reference has been set.
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, actionEvent -> {
                                    User profile;
                                    // In the training configuration, all users are scanned: the
                                    // email matches ignoring case and the password must equal the
                                    // stored value exactly. Otherwise one user is looked up by the
                                    // lowercased email and the password is verified with
                                    // PasswordHashing.checkHash against the stored value. A
                                    // missing account and a wrong password both give a null
                                    // profile and the same message.
                                    if (ctx.config() == StoreConfig.TRAINING) {
                                        profile = ctx.db.select(User.class).find().filter(candidate -> email.getText().equalsIgnoreCase(candidate.getEmail()) && password.getText().equals(candidate.getPassword())).first();
                                    } else {
                                        User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
                                        profile = (user != null && PasswordHashing.checkHash(password.getText(), user.getPassword())) ? user : null;
                                    }

                                    if (profile == null) {
                                        actionEvent.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
                                        return;
                                    }

                                    reference.set(profile);
                                });

                                // Check for selected user
                                User selected = inactive.getSelectionModel().getSelectedItem();
                                // A user selected in the off-the-clock list fills in the email.
                                // Focus moves to the password through runLater because the dialog
                                // is only shown by showAndWait below.
                                if (selected != null) {
                                    email.setText(selected.getEmail());
                                    Platform.runLater(password::requestFocus);
                                }

                                // Cancel becomes a null result, so showAndWait returns an empty
                                // Optional. Only Apply, which has already passed the credential
                                // filter, produces a present value.
                                dialog.setResultConverter(param -> (param == ButtonType.CANCEL ? null : param));

                                Optional<ButtonType> type = dialog.showAndWait();

                                if (type.isPresent()) {
                                    User profile = reference.get();

                                    // The duplicate check runs after the dialog closes. A valid
                                    // login by a user who is already clocked in therefore ends
                                    // here with only an error alert and no new session.
                                    if (ctx.db.utility.clockedIn(profile)) {
                                        Dialogs.alert(Alert.AlertType.ERROR, "Already Clocked In", "Already Clocked In", "This user is already clocked in.").show();
                                        return;
                                    }

                                    // The new session starts now with a null end date. Clock Out
                                    // later fills the end date on the sessions that openSessions
                                    // returns.
                                    WorkSession session = new WorkSession(profile, new Date(), null);
                                    // The session and the user are passed together in a single
                                    // saveOrUpdate call.
                                    ctx.db.saveOrUpdate(session, profile);

                                    // The audio clip plays only after a successful login that was
                                    // not already clocked in.
                                    WavPlayer.play(AudioClip.LETS_GO);

                                    // Update JavaFX binding
                                    Platform.runLater(() -> {
                                        // Lists to load the users into.
                                        List<User> activeUsers = new ArrayList<>();
                                        List<User> inactiveUsers = new ArrayList<>();
                                        // Load in all users into the stated lists.
                                        ctx.db.select(User.class).find().each(user -> {
                                            // Accounts whose type permission is below 3 never
                                            // appear in either list. The rest are split by
                                            // clockedIn, which makes one database check per user,
                                            // so the cost of a refresh grows with the number of
                                            // accounts.
                                            if (user.getType().getPermission() < 3) {
                                                return;
                                            }

                                            if (ctx.db.utility.clockedIn(user)) {
                                                activeUsers.add(user);
                                            } else {
                                                inactiveUsers.add(user);
                                            }
                                        });

                                        // clear the list view so we can properly add all the items back
                                        active.setItems(null);
                                        // Both lists are rebuilt from the database rather than
                                        // moving one entry, so the new state shows even if other
                                        // data changed meanwhile. Items sort by table string, e.g.
                                        // a string starting with "Adams" comes before one starting
                                        // with "Baker".
                                        active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                        inactive.setItems(null);
                                        inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                    });
                                }
                            });
                        // Mirrors Clock In, but prefills from the on-the-clock list and ends every
                        // session that openSessions returns for the authenticated user.
                        Button out = new Button("Clock Out");
                            out.setOnAction(event -> {
                                Dialog<ButtonType> dialog = Dialogs.dialog("Clock Out", "Clock Out", ButtonType.APPLY, ButtonType.CANCEL);

                                GridPane form = Layouts.createUniformGrid(2, 2);
                                    form.setVgap(10);
                                    form.setHgap(10);
                                    form.setPadding(new Insets(15, 15, 15, 15));

                                TextField email = new TextField();
                                    email.setPromptText("E-mail");

                                PasswordField password = new PasswordField();
                                    password.setPromptText("Password");

                                form.add(new Label("E-mail"), 0, 0);
                                form.add(email, 1, 0);
                                form.add(new Label("Password"), 0, 1);
                                form.add(password, 1, 1);

                                dialog.getDialogPane().setContent(form);

                                AtomicReference<User> reference = new AtomicReference<>();

                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, actionEvent -> {
                                    User profile;
                                    if (ctx.config() == StoreConfig.TRAINING) {
                                        profile = ctx.db.select(User.class).find().filter(candidate -> email.getText().equalsIgnoreCase(candidate.getEmail()) && password.getText().equals(candidate.getPassword())).first();
                                    } else {
                                        User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
                                        profile = (user != null && PasswordHashing.checkHash(password.getText(), user.getPassword())) ? user : null;
                                    }

                                    if (profile == null) {
                                        actionEvent.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
                                        return;
                                    }

                                    reference.set(profile);
                                });

                                // Check for selected user
                                User selected = active.getSelectionModel().getSelectedItem();
                                if (selected != null) {
                                    email.setText(selected.getEmail());
                                    Platform.runLater(password::requestFocus);
                                }

                                dialog.setResultConverter(param -> (param == ButtonType.CANCEL ? null : param));

                                Optional<ButtonType> type = dialog.showAndWait();
                                if (type.isPresent()) {
                                    User profile = reference.get();
                                    // If the set is empty, nothing is altered, yet the clip still
                                    // plays and the lists are still rebuilt. Each open session is
                                    // stamped with the current time.
                                    Set<WorkSession> sessions = ctx.db.utility.openSessions(profile);
                                    for (WorkSession session : sessions) {
                                        session.setEndDate(new Date());
                                    }
                                    // The whole set is saved in one call, and only after every end
                                    // date has been set.
                                    ctx.db.saveOrUpdate(sessions);

                                    WavPlayer.play(AudioClip.MARIO_DEATH);

                                    // Update JavaFX binding
                                    Platform.runLater(() -> {
                                        // Lists to load the users into.
                                        List<User> activeUsers = new ArrayList<>();
                                        List<User> inactiveUsers = new ArrayList<>();
                                        // Load in all users into the stated lists.
                                        ctx.db.select(User.class).find().each(user -> {
                                            if (user.getType().getPermission() < 3) {
                                                return;
                                            }

                                            if (ctx.db.utility.clockedIn(user)) {
                                                activeUsers.add(user);
                                            } else {
                                                inactiveUsers.add(user);
                                            }
                                        });

                                        // clear the list view so we can properly add all the items back
                                        active.setItems(null);
                                        active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                        inactive.setItems(null);
                                        inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                    });
                                }
                            });
                        // Records time worked outside a clock session as an overtime entry with
                        // its own description, wage and duration. It opens and closes no work
                        // session and leaves both lists unchanged.
                        Button additional = new Button("Additional Hours");
                            additional.setOnAction(event -> {
                                Dialog<ButtonType> dialog = Dialogs.dialog("Additional Hours", "Additional Hours", ButtonType.APPLY, ButtonType.CANCEL);

                                // Five rows: e-mail, password, description, wage, and a duration
                                // row holding the two spinners side by side.
                                GridPane form = Layouts.createUniformGrid(2, 5);
                                    form.setVgap(10);
                                    form.setHgap(10);
                                    form.setPadding(new Insets(15, 15, 15, 15));

                                TextField email = new TextField();
                                    email.setPromptText("E-mail");

                                TextField description = new TextField();
                                    description.setPromptText("Description");

                                PasswordField password = new PasswordField();
                                    password.setPromptText("Password");

                                DecimalTextField wage = new DecimalTextField();
                                    wage.setPromptText("Wage");

                                form.add(new Label("E-mail"), 0, 0);
                                form.add(email, 1, 0);
                                form.add(new Label("Password"), 0, 1);
                                form.add(password, 1, 1);
                                form.add(new Label("Description"), 0, 2);
                                form.add(description, 1, 2);
                                form.add(new Label("Wage"), 0, 3);
                                form.add(wage, 1, 3);
                                form.add(new Label("Duration"), 0, 4);

                                HBox box = new HBox(10);

                                // Hours run from 0 to 24 and start at 1. Minutes run from 0 to 59
                                // and step by 15. Both wrap around at their ends and both accept
                                // typed values.
                                Spinner<Integer> hourSpinner = new Spinner<>(0, 24, 1);
                                hourSpinner.getValueFactory().setWrapAround(true);
                                hourSpinner.setEditable(true);
                                hourSpinner.setPrefWidth(85);
                                Spinner<Integer> minuteSpinner = new Spinner<>(0, 59, 0);
                                ((SpinnerValueFactory.IntegerSpinnerValueFactory) minuteSpinner.getValueFactory()).setAmountToStepBy(15);
                                minuteSpinner.getValueFactory().setWrapAround(true);
                                minuteSpinner.setEditable(true);
                                minuteSpinner.setPrefWidth(85);
                                box.getChildren().addAll(hourSpinner, minuteSpinner);

                                form.add(box, 1, 4);

                                dialog.getDialogPane().setContent(form);

                                AtomicReference<User> reference = new AtomicReference<>();

                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, actionEvent -> {
                                    User profile;
                                    if (ctx.config() == StoreConfig.TRAINING) {
                                        profile = ctx.db.select(User.class).find().filter(candidate -> email.getText().equalsIgnoreCase(candidate.getEmail()) && password.getText().equals(candidate.getPassword())).first();
                                    } else {
                                        User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
                                        profile = (user != null && PasswordHashing.checkHash(password.getText(), user.getPassword())) ? user : null;
                                    }

                                    if (profile == null) {
                                        actionEvent.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
                                        return;
                                    }

                                    reference.set(profile);
                                });

                                // Check for selected user
                                User selected = active.getSelectionModel().getSelectedItem();
                                if (selected != null) {
                                    email.setText(selected.getEmail());
                                    Platform.runLater(password::requestFocus);
                                }

                                dialog.setResultConverter(param -> (param == ButtonType.CANCEL ? null : param));

                                Optional<ButtonType> type = dialog.showAndWait();

                                if (type.isPresent()) {
                                    // The duration is stored in milliseconds: 1 hour and 30
                                    // minutes gives 3,600,000 + 1,800,000 = 5,400,000. The entry
                                    // belongs to the user who passed the password check, not to
                                    // the list selection. No duplicate or clocked-in check is
                                    // made.
                                    ctx.db.saveOrUpdate(new OvertimeSession(reference.get(), description.getText(), wage.getAmount(), TimeUnit.HOURS.toMillis(hourSpinner.getValue()) + TimeUnit.MINUTES.toMillis(minuteSpinner.getValue())));
                                }
                            });

                        // Configure pane buttons
                        in.setPrefHeight(100);
                        // All three buttons share the same 250 by 100 preferred size so the center
                        // column lines up.
                        in.setPrefWidth(250);
                        out.setPrefHeight(100);
                        out.setPrefWidth(250);
                        additional.setPrefHeight(100);
                        additional.setPrefWidth(250);

                        // Double-click shortcuts
                            active.setOnMouseClicked(click -> {
                                // A double click on the clocked-in list fires Clock Out, and one
                                // on the other list fires Clock In. The first click has already
                                // selected the row, so the dialog opens with that user's email
                                // filled in.
                                if (click.getClickCount() == 2) out.fire();
                            });

                            inactive.setOnMouseClicked(click -> {
                                if (click.getClickCount() == 2) in.fire();
                            });

                        options.getChildren().addAll(in, out, additional);

                        Label onTheClock = new Label("On The Clock");
                        Label offTheClock = new Label("Off The Clock");
                            onTheClock.setId("user-info-title");
                            offTheClock.setId("user-info-title");
                        activePane.getChildren().addAll(onTheClock, active);
                        inactivePane.getChildren().addAll(offTheClock, inactive);
                        // The two list panes and the button column are centered before being
                        // placed into the three grid columns below.
                        Layouts.centerGridComponents(activePane, options, inactivePane);

                        pane.add(activePane, 0, 0);
                        pane.add(options, 1, 0);
                        pane.add(inactivePane, 2, 0);
                    }

                    // Lists to load the users into.
                    List<User> activeUsers = new ArrayList<>();
                    List<User> inactiveUsers = new ArrayList<>();

                    // Load in all users into the stated lists.
                    ctx.db.select(User.class).find().each(user -> {
                        // Uses the same filter and split as the refresh after each action, so
                        // accounts below permission 3 cannot be picked from the lists. The dialogs
                        // themselves accept any account whose credentials pass.
                        if (user.getType().getPermission() < 3) {
                            return;
                        }

                        if (ctx.db.utility.clockedIn(user)) {
                            activeUsers.add(user);
                        } else {
                            inactiveUsers.add(user);
                        }
                    });

                    // Add items to list views.
                    active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                    inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));

                    // The grid is returned with its handlers wired and lists filled. The lists
                    // stay local to this call.
                    return pane;
                }
            });
        }

        { // Errands
            // Builds the errand view: errands still open on the left and errands finished within
            // the last day on the right. The buttons start or edit an errand, or complete one with
            // its purchases.
            mapping.put("Errands", new Callable<Node>() {
                @Override
                public Node call() throws Exception {
                    // Main container
                    GridPane pane = Layouts.createUniformGrid(3, 1);
                    pane.setPadding(new Insets(15, 15, 15, 15));

                    // Pane of active errands.
                    VBox activePane = new VBox(10);
                    activePane.setAlignment(Pos.CENTER);
                    activePane.setFillWidth(true);

                    // List of active errands.
                    ListView<ErrandSession> active = new ListView<>();
                    // Errand cells show the session's table string and clear the text when empty,
                    // so reused cells do not keep stale errands.
                    active.setCellFactory(new Callback<ListView<ErrandSession>, ListCell<ErrandSession>>() {
                        @Override
                        public ListCell<ErrandSession> call(ListView<ErrandSession> param) {
                            return new ListCell<ErrandSession>() {
                                @Override
                                protected void updateItem(ErrandSession item, boolean empty) {
                                    super.updateItem(item, empty);

                                    if (empty) {
                                        this.setText(null);
                                        return;
                                    }

                                    this.setText(item.toTableString());
                                }
                            };
                        }
                    });
                    active.setPrefHeight(500);

                    // Pane of completed errands.
                    VBox inactivePane = new VBox(10);
                    inactivePane.setAlignment(Pos.CENTER);
                    inactivePane.setFillWidth(true);

                    // List of completed errands.
                    ListView<ErrandSession> inactive = new ListView<>();
                    // Same rendering for completed errands.
                    inactive.setCellFactory(new Callback<ListView<ErrandSession>, ListCell<ErrandSession>>() {
                        @Override
                        public ListCell<ErrandSession> call(ListView<ErrandSession> param) {
                            return new ListCell<ErrandSession>() {
                                @Override
                                protected void updateItem(ErrandSession item, boolean empty) {
                                    super.updateItem(item, empty);

                                    if (empty) {
                                        this.setText(null);
                                        return;
                                    }

                                    this.setText(item.toTableString());
                                }
                            };
                        }
                    });
                    inactive.setPrefHeight(500);

                    // Center buttons
                    { // Fill the center buttons
                        VBox options = new VBox(10); // Options
                        options.setAlignment(Pos.CENTER);

                        // Serves two purposes. With an errand selected in either list, it edits
                        // that errand's description and money taken. With no selection, it creates
                        // a new open errand for whoever signs in.
                        Button start = new Button("Start Errand");
                        start.setOnAction(event -> {
                            Dialog<ButtonType> dialog = Dialogs.dialog("Errand Creator", "Errand Creator", ButtonType.APPLY, ButtonType.CANCEL);

                            // Four rows: e-mail, password, description and money taken.
                            GridPane form = Layouts.createUniformGrid(2, 4);
                            form.setVgap(10);
                            form.setHgap(10);
                            form.setPadding(new Insets(15, 15, 15, 15));

                            TextField email = new TextField();
                            email.setPromptText("E-mail");

                            PasswordField password = new PasswordField();
                            password.setPromptText("Password");

                            form.add(new Label("E-mail"), 0, 0);
                            form.add(email, 1, 0);
                            form.add(new Label("Password"), 0, 1);
                            form.add(password, 1, 1);

                            TextField description = new TextField();
                            description.setPromptText("Description");

                            DecimalTextField taken = new DecimalTextField();
                            taken.setPromptText("Money Taken");

                            form.add(new Label("Description"), 0, 2);
                            form.add(description, 1, 2);
                            form.add(new Label("Money Taken"), 0, 3);
                            form.add(taken, 1, 3);

                            // Try to grab the session from the active errands first.
                            ErrandSession session = active.getSelectionModel().getSelectedItem();

                            // If no errand is selected, try the completed errands.
                            if (session == null) {
                                session = inactive.getSelectionModel().getSelectedItem();
                            }

                            // Check for valid errand session and load in the initial values.
                            if (session != null) {
                                // Editing locks the email to the errand's owner, so the password
                                // check can only pass for that owner. An edit never changes the
                                // owner.
                                email.setText(session.getUser().getEmail());
                                    email.setDisable(true);
                                Platform.runLater(password::requestFocus);
                                description.setText(session.getDescription());
                                taken.setAmount(session.getMoneyTaken());
                            }

                            dialog.getDialogPane().setContent(form);

                            AtomicReference<User> reference = new AtomicReference<>();

                            ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                            // Same credential filter as the clock dialogs. A failed check consumes
                            // Apply and keeps the dialog open.
                            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, actionEvent -> {
                                User profile;
                                if (ctx.config() == StoreConfig.TRAINING) {
                                    profile = ctx.db.select(User.class).find().filter(candidate -> email.getText().equalsIgnoreCase(candidate.getEmail()) && password.getText().equals(candidate.getPassword())).first();
                                } else {
                                    User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
                                    profile = (user != null && PasswordHashing.checkHash(password.getText(), user.getPassword())) ? user : null;
                                }

                                if (profile == null) {
                                    actionEvent.consume();
                                    Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
                                    return;
                                }

                                reference.set(profile);
                            });

                            dialog.setResultConverter(param -> (param == ButtonType.CANCEL ? null : param));

                            Optional<ButtonType> type = dialog.showAndWait();

                            if (type.isPresent()) {
                                User profile = reference.get();

                                // session still holds the selection read before the dialog opened.
                                // Null here means create, and non-null means edit.
                                if (session == null) {
                                    // A new errand records the signed-in user, this terminal from
                                    // ctx.terminal(), the description, the current time as its
                                    // start and the money taken.
                                    session = new ErrandSession(profile, ctx.terminal(), description.getText(), new Date(), taken.getAmount());
                                    // saveOrUpdate reports whether the write succeeded. The list
                                    // is only touched on success, so a failed save leaves the view
                                    // as it was.
                                    if (ctx.db.saveOrUpdate(session)) {
                                        // active.getItems() is a sorted view that cannot be added
                                        // to. Its contents are copied into a new observable list,
                                        // the errand is appended, and a fresh sorted view is set.
                                        // This path sorts by start date, while the initial load
                                        // and Complete sort by table string.
                                        ObservableList<ErrandSession> list = FXCollections.observableArrayList(active.getItems());
                                        list.add(session);
                                        active.setItems(list.sorted((o1, o2) -> o1.getStartDate().compareTo(o2.getStartDate())));
                                    }
                                } else {
                                    // An edit changes the object already shown in whichever list
                                    // holds it. After a successful save, both lists are refreshed
                                    // so their cells redraw the new text.
                                    session.setDescription(description.getText());
                                    session.setMoneyTaken(taken.getAmount());
                                    if (ctx.db.saveOrUpdate(session)) {
                                        active.refresh();
                                        inactive.refresh();
                                    }
                                }
                            }
                        });
                        // Closes an active errand. It records how much went to each errand type,
                        // sets the end date and moves the errand to the completed list. Only the
                        // active list is read, so a selection in the completed list alone leads to
                        // the information alert.
                        Button complete = new Button("Complete Errand");
                            complete.setOnAction(event -> {
                                // Only an active errand can be completed.
                                ErrandSession session = active.getSelectionModel().getSelectedItem();
                                if (session == null) {
                                    Dialogs.alert(Alert.AlertType.INFORMATION, "Complete Errand", "No Errand Selected", "Select an active errand to complete.").show();
                                    return;
                                }

                                Dialog<ButtonType> dialog = Dialogs.dialog("Complete Errand", "Complete Errand", ButtonType.APPLY, ButtonType.CANCEL);

                                // Rows hold the email, password, money taken, one field per
                                // ErrandType from row 3, then total spent and change. With three
                                // types, rows 3 to 5 hold amounts and rows 6 and 7 the totals:
                                // eight rows, matching 5 + 3.
                                GridPane form = Layouts.createUniformGrid(2, 5 + ErrandType.values().length);
                                    form.setVgap(10);
                                    form.setHgap(10);
                                    form.setPadding(new Insets(15, 15, 15, 15));

                                // The email is the errand owner's and is disabled, so only that
                                // owner's password completes the errand.
                                TextField email = new TextField(session.getUser().getEmail());
                                    email.setDisable(true);

                                PasswordField password = new PasswordField();
                                    password.setPromptText("Password");
                                Platform.runLater(password::requestFocus);

                                form.add(new Label("E-mail"), 0, 0);
                                form.add(email, 1, 0);
                                form.add(new Label("Password"), 0, 1);
                                form.add(password, 1, 1);
                                form.add(new Label("Money Taken"), 0, 2);
                                form.add(new Label(String.format("$%.2f", session.getMoneyTaken())), 1, 2);

                                // One purchase amount for each type of errand.
                                Map<ErrandType, DecimalTextField> amounts = new LinkedHashMap<>();
                                int row = 3;
                                for (ErrandType errandType : ErrandType.values()) {
                                    DecimalTextField amount = new DecimalTextField();
                                        amount.setPromptText(errandType.toTableString());
                                    amounts.put(errandType, amount);
                                    form.add(new Label(errandType.toTableString()), 0, row);
                                    form.add(amount, 1, row++);
                                }

                                // Sum of the purchases and the change brought back.
                                Label spent = new Label();
                                Label change = new Label();
                                // Recomputes both totals from every field. With 50.00 taken and
                                // 12.50 and 20.00 entered, spent shows $32.50 and change shows
                                // $17.50. If purchases exceed the amount taken, change goes
                                // negative and prints as, for example, $-2.00.
                                Runnable updater = () -> {
                                    float sum = 0;
                                    for (DecimalTextField amount : amounts.values()) {
                                        sum += amount.getAmount();
                                    }
                                    spent.setText(String.format("$%.2f", sum));
                                    change.setText(String.format("$%.2f", session.getMoneyTaken() - sum));
                                };
                                // Each field's text listener reruns the whole sum, so typing in
                                // any field updates both labels at once.
                                amounts.values().forEach(amount -> amount.textProperty().addListener((observable, oldValue, newValue) -> updater.run()));
                                // Runs once up front so both labels are filled before the first
                                // edit.
                                updater.run();

                                form.add(new Label("Total Spent"), 0, row);
                                form.add(spent, 1, row++);
                                form.add(new Label("Change"), 0, row);
                                form.add(change, 1, row);

                                dialog.getDialogPane().setContent(form);

                                AtomicReference<User> reference = new AtomicReference<>();

                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, actionEvent -> {
                                    User profile;
                                    if (ctx.config() == StoreConfig.TRAINING) {
                                        profile = ctx.db.select(User.class).find().filter(candidate -> email.getText().equalsIgnoreCase(candidate.getEmail()) && password.getText().equals(candidate.getPassword())).first();
                                    } else {
                                        User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
                                        profile = (user != null && PasswordHashing.checkHash(password.getText(), user.getPassword())) ? user : null;
                                    }

                                    if (profile == null) {
                                        actionEvent.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
                                        return;
                                    }

                                    reference.set(profile);
                                });

                                dialog.setResultConverter(param -> (param == ButtonType.CANCEL ? null : param));

                                Optional<ButtonType> type = dialog.showAndWait();

                                if (type.isPresent()) {
                                    // The errand ends with its purchases, saved together.
                                    List<Data> changes = new ArrayList<>();
                                    for (Map.Entry<ErrandType, DecimalTextField> entry : amounts.entrySet()) {
                                        if (entry.getValue().getAmount() > 0) {
                                            changes.add(new ErrandPurchase(session, reference.get(), entry.getKey(), entry.getValue().getAmount()));
                                        }
                                    }
                                    session.setEndDate(new Date());
                                    // The session is placed at the head of the list, and it is
                                    // passed to the single saveOrUpdate call together with its
                                    // purchases.
                                    changes.add(0, session);

                                    // On success, the errand is removed from a copy of the active
                                    // items and added to a copy of the completed items. Both are
                                    // set as new views sorted by table string, because the current
                                    // items are read-only sorted views.
                                    if (ctx.db.saveOrUpdate(changes)) {
                                        ObservableList<ErrandSession> activeList = FXCollections.observableArrayList(active.getItems());
                                        activeList.remove(session);
                                        active.setItems(activeList.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                        ObservableList<ErrandSession> inactiveList = FXCollections.observableArrayList(inactive.getItems());
                                        inactiveList.add(session);
                                        inactive.setItems(inactiveList.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                                    } else {
                                        // On a failed save, the end date set above is cleared so
                                        // the in-memory errand is open again, matching the active
                                        // list it still sits in.
                                        session.setEndDate(null);
                                    }
                                }
                            });

                        // Configure pane buttons
                        start.setPrefHeight(100);
                        start.setPrefWidth(250);
                        complete.setPrefHeight(100);
                        complete.setPrefWidth(250);

                        // Double-click shortcuts
                        active.setOnMouseClicked(click -> {
                            // A double click on either list opens the Start Errand dialog in edit
                            // mode for the clicked errand. If both lists have a selection, the
                            // active list's selection is used. Completion happens only through its
                            // button.
                            if (click.getClickCount() == 2) start.fire();
                        });

                        inactive.setOnMouseClicked(click -> {
                            if (click.getClickCount() == 2) start.fire();
                        });

                        // Only two buttons here, both with the same preferred size as in the clock
                        // view.
                        options.getChildren().addAll(start, complete);

                        Label activeErrands = new Label("Active Errands");
                        Label completedErrands = new Label("Completed Errands");
                        activeErrands.setId("user-info-title");
                        completedErrands.setId("user-info-title");
                        activePane.getChildren().addAll(activeErrands, active);
                        inactivePane.getChildren().addAll(completedErrands, inactive);
                        Layouts.centerGridComponents(activePane, options, inactivePane);

                        pane.add(activePane, 0, 0);
                        pane.add(options, 1, 0);
                        pane.add(inactivePane, 2, 0);
                    }

                    // Lists to load the errands into.
                    List<ErrandSession> activeErrandList = new ArrayList<>();
                    List<ErrandSession> inactiveErrandList = new ArrayList<>();

                    // Time range covering the last day
                    Calendar calendar = Calendar.getInstance();
                    Date date = calendar.getTime();
                    calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
                    Date before = calendar.getTime();

                    // Load in all errand sessions into the stated lists.
                    ctx.db.select(ErrandSession.class).add(Restrictions.or(Restrictions.isNull("endDate"), Restrictions.between("endDate", before, date))).find().each(errand -> {
                        if (errand.getEndDate() == null) {
                            activeErrandList.add(errand);
                        } else {
                            inactiveErrandList.add(errand);
                        }
                    });

                    // Add items to list views.
                    active.setItems(FXCollections.observableArrayList(activeErrandList).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
                    inactive.setItems(FXCollections.observableArrayList(inactiveErrandList).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));

                    // The grid is returned with its handlers wired; the errand lists stay local to
                    // this call.
                    return pane;
                }
            });
        }

        // Set mapping
        setMapping(mapping);
    }

}
