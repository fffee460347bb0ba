/*
 * Builds the staff screen for looking up one user and managing that user's account, enrollments,
 * photo, card, season passes and tickets. UserModule puts a search pane on the left, and any
 * selection there opens a freshly built UserPane on the right. UserPane loads all of its data from
 * ctx.db in its constructor and wires the editing, printing, camera and refund actions as event
 * handlers. Those handlers write straight back to the database and update the visible controls.
 * Several actions are gated on the signed-in user's permission level being at least 5. A voided
 * season pass rebuilds the whole pane through parent.openUser so that every list is reloaded.
 */
package com.landarel.ui;

import com.landarel.awt.Camera;
import com.landarel.awt.ImageStream;
import com.landarel.awt.Printer;
import com.landarel.awt.print.Ticket;
import com.landarel.awt.print.UserCard;
import com.landarel.db.account.Admission;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.Enrollment;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.dialog.DecimalDialog;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.PhoneNumberTextField;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;
import com.landarel.util.Time;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.db.RebateType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;
import com.landarel.util.layout.Navigation;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterResolution;

import org.hibernate.criterion.Projections;

/**
 * Split pane whose left side is the user search and whose right side is either a placeholder label
 * or the UserPane of the user chosen last. A new UserPane replaces the old one on every selection,
 * so no per-user state survives between openings.
 */
public class UserModule extends HorizontalSplitPane {

    /**
     * Shared application context: database access, the signed-in user, configuration, devices and
     * stage. The constructor rejects null, so every later use can rely on it.
     */
    private final AppContext ctx;
    /**
     * Kept as a field so requestScanFocus can hand focus back to the search pane's scan input
     * after a user is opened.
     */
    private UserSearchPane leftPane;

    /**
     * Throws IllegalArgumentException on a null context before anything is built. The navigation
     * argument is not stored or read here.
     */
    public UserModule(AppContext ctx, Navigation navigation) {
        if(ctx == null) throw new IllegalArgumentException();
        this.ctx = ctx;

        leftPane = new UserSearchPane(ctx);
        // The listener receives the search pane's selection wrapper and unwraps it with getUser()
        // before handing the User to openUser.
        leftPane.addUserSelectionListener(user -> {
            openUser(user.getUser());
        });
        setLeft(leftPane);

        // Placeholder for the right side: a single cell that takes 100% of both width and height,
        // so the prompt label centred in it sits in the middle of the pane.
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
        setRight(noUserPane);

    }

    public void requestScanFocus() {
        leftPane.requestScanFocus();
    }

    /**
     * Null users are ignored and the current right side stays as it is. Otherwise a brand-new
     * UserPane is built, which re-queries everything from the database. Scan focus is then
     * returned to the search pane so the next card scan goes to the right place.
     */
    public void openUser(User user) {
        if(user == null) return;
        setRight(new UserPane(ctx, this, user));
        requestScanFocus();
    }

    /**
     * Exposes the context's stage, for example so other code can parent dialogs or windows on it.
     */
    public Stage getStage() {
        return ctx.stage;
    }

    /**
     * Detail view of one user. The constructor builds and wires every control. The only state kept
     * beyond it is the enrollment list view and the set that backs it, which updateEnrollments
     * reads.
     */
    private static class UserPane extends GridPane {
        /**
         * Shows the current-semester enrollments. Its items are replaced wholesale by
         * updateEnrollments and are never edited in place.
         */
        private final ListView<Enrollment> eListView = new ListView<>();
        /**
         * Enrollments of the shown user in the current semester. A HashSet is used, so the display
         * order comes only from the sort in updateEnrollments.
         */
        private final Set<Enrollment> enrollments = new HashSet<>();

        @SuppressWarnings("deprecation")
        public UserPane(AppContext ctx, UserModule parent, User user) {
            // Called before any layout work so the scan input keeps focus while this pane is still
            // being constructed.
            parent.requestScanFocus();

            // The current semester may be null. In that case the pass and ticket queries below
            // fall back to empty lists, and no enrollment matches because equals(null) is false.
            Semester semester = ctx.db.current();

            // Outer rows at 10, 55, 7.5, 20 and 7.5 percent add up to 100. Only rows 0 (title), 1
            // (contact info and photo) and 3 (account panels) get children, so rows 2 and 4 stay
            // empty as spacing.
            RowConstraints r1 = new RowConstraints();
            r1.setPercentHeight(10);
            r1.setVgrow(Priority.ALWAYS);
            RowConstraints r2 = new RowConstraints();
            r2.setPercentHeight(55);
            r2.setVgrow(Priority.ALWAYS);
            RowConstraints r3 = new RowConstraints();
            r3.setPercentHeight(7.5);
            r3.setVgrow(Priority.ALWAYS);
            RowConstraints r4 = new RowConstraints();
            r4.setPercentHeight(20);
            r4.setVgrow(Priority.ALWAYS);
            RowConstraints r5 = new RowConstraints();
            r5.setPercentHeight(7.5);
            r5.setVgrow(Priority.ALWAYS);

            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(100);
            c.setHgrow(Priority.ALWAYS);
            getColumnConstraints().addAll(c);
            getRowConstraints().addAll(r1, r2, r3, r4, r5);

            Label title = new Label(user.getFirstName() + " " + user.getLastName());
            title.setId("user-title");
            GridPane.setHalignment(title, HPos.CENTER);
            GridPane.setValignment(title, VPos.CENTER);
            add(title, 0, 0);

            // Two equal columns: contact info on the left and the photo on the right. Within each
            // column 90% of the height is content and 10% holds that column's buttons.
            GridPane top = new GridPane();
            RowConstraints tr1 = new RowConstraints();
            tr1.setPercentHeight(90);
            tr1.setVgrow(Priority.ALWAYS);
            RowConstraints tr2 = new RowConstraints();
            tr2.setPercentHeight(10);
            tr2.setVgrow(Priority.ALWAYS);

            ColumnConstraints tc1 = new ColumnConstraints();
            tc1.setPercentWidth(50);
            tc1.setHgrow(Priority.ALWAYS);
            ColumnConstraints tc2 = new ColumnConstraints();
            tc2.setPercentWidth(50);
            tc2.setHgrow(Priority.ALWAYS);
            top.getRowConstraints().addAll(tr1, tr2);
            top.getColumnConstraints().addAll(tc1, tc2);

            // Columns of 25, 25, 45 and 5 percent. Field labels go in column 1 and inputs in
            // column 2, while columns 0 and 3 stay empty as margins.
            GridPane infoGrid = new GridPane();
            GridPane.setFillHeight(infoGrid, true);
            infoGrid.setVgap(10);
            ColumnConstraints ic1 = new ColumnConstraints();
            ic1.setPercentWidth(25);
            ic1.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic2 = new ColumnConstraints();
            ic2.setPercentWidth(25);
            ic2.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic3 = new ColumnConstraints();
            ic3.setPercentWidth(45);
            ic3.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic4 = new ColumnConstraints();
            ic4.setPercentWidth(5);
            ic4.setHgrow(Priority.ALWAYS);
            infoGrid.getColumnConstraints().addAll(ic1, ic2, ic3, ic4);

            // Six rows of 11.666…% make 70%; with the 15% and two 7.5% rows the total is 100. Row
            // 0 holds the heading, rows 1–4 the contact fields, rows 5–6 the enrollment list (it
            // spans two rows), row 7 the add-course controls and row 8 the user-type box.
            RowConstraints ir1 = new RowConstraints();
            ir1.setPercentHeight(11.666666666666666);
            ir1.setVgrow(Priority.ALWAYS);
            RowConstraints ir2 = new RowConstraints();
            ir2.setPercentHeight(11.666666666666666);
            ir2.setVgrow(Priority.ALWAYS);
            RowConstraints ir3 = new RowConstraints();
            ir3.setPercentHeight(11.666666666666666);
            ir3.setVgrow(Priority.ALWAYS);
            RowConstraints ir4 = new RowConstraints();
            ir4.setPercentHeight(11.666666666666666);
            ir4.setVgrow(Priority.ALWAYS);
            RowConstraints ir5 = new RowConstraints();
            ir5.setPercentHeight(11.666666666666666);
            ir5.setVgrow(Priority.ALWAYS);
            RowConstraints ir6 = new RowConstraints();
            ir6.setPercentHeight(11.666666666666666);
            ir6.setVgrow(Priority.ALWAYS);
            RowConstraints ir7 = new RowConstraints();
            ir7.setPercentHeight(15);
            ir7.setVgrow(Priority.ALWAYS);
            RowConstraints ir8 = new RowConstraints();
            ir8.setPercentHeight(7.5);
            ir8.setVgrow(Priority.ALWAYS);
            RowConstraints ir9 = new RowConstraints();
            ir9.setPercentHeight(7.5);
            ir9.setVgrow(Priority.ALWAYS);
            infoGrid.getRowConstraints().addAll(ir1, ir2, ir3, ir4, ir5, ir6, ir7, ir8, ir9);

            Label infoTitle = new Label("Contact Info");
            infoTitle.setId("user-info-title");
            GridPane.setHalignment(infoTitle, HPos.CENTER);
            infoGrid.add(infoTitle, 0, 0, 4, 1);

            infoGrid.add(new Label("First Name"), 1, 1);
            infoGrid.add(new Label("Last Name"), 1, 2);
            infoGrid.add(new Label("E-mail"), 1, 3);
            infoGrid.add(new Label("Phone"), 1, 4);
            infoGrid.add(new Label("Enrolled Classes"), 1, 5);

            // The contact fields start disabled. They become editable only after Edit Info is
            // pressed and are disabled again after a save succeeds.
            TextField firstIn = new TextField();
            firstIn.setText(user.getFirstName());
            firstIn.setDisable(true);
            infoGrid.add(firstIn, 2, 1);
            firstIn.setId("user-text-in");
            TextField lastIn = new TextField();
            lastIn.setText(user.getLastName());
            infoGrid.add(lastIn, 2, 2);
            lastIn.setDisable(true);
            lastIn.setId("user-text-in");
            TextField emailIn = new TextField();
            emailIn.setText(user.getEmail());
            infoGrid.add(emailIn, 2, 3);
            emailIn.setDisable(true);
            emailIn.setId("user-text-in");
            PhoneNumberTextField phoneIn = new PhoneNumberTextField();
            // Every non-digit is stripped before the text is handed to the phone field. For
            // example "(555) 123-4567" becomes "5551234567".
            phoneIn.setText(user.getPhoneNumber().replaceAll("[^0-9]", ""));
            infoGrid.add(phoneIn, 2, 4);
            phoneIn.setDisable(true);
            phoneIn.setId("user-text-in");


            // Fetches every enrollment of the user, then keeps only those whose semester course
            // belongs to the current semester.
            List<Enrollment> allEnrollments = ctx.db.select(Enrollment.class).equals("user", user).find();
            for(Enrollment e:allEnrollments){
                if(e.getSemesterCourse().getSemester().equals(semester)){
                    enrollments.add(e);
                }
            }
            // Parallel list of the enrolled semester courses. The Add Course handler checks it for
            // duplicates, and it must stay in step with the enrollments set on every add and
            // delete.
            List<SemesterCourse> eSCourses = new ArrayList<>();
            for(Enrollment e : enrollments){
                eSCourses.add(e.getSemesterCourse());
            }

            // Fills the list view once before the cell factory is installed; the cells created
            // later render these same items.
            updateEnrollments();

            // Cells show "course name - professor name", both trimmed. Empty rows are reset to
            // blank text so reused cells do not keep a previous enrollment's label.
            eListView.setCellFactory(new Callback<ListView<Enrollment>, ListCell<Enrollment>>() {
                @SuppressWarnings("deprecation")
                @Override
                public ListCell<Enrollment> call(ListView<Enrollment> param) {
                    return new ListCell<Enrollment>()
                    {
                        @Override
                        protected void updateItem(Enrollment e, boolean empty)
                        {
                            super.updateItem(e, empty);
                            if (e != null)
                            {
                                setText(e.getSemesterCourse().getCourse().getName().trim() +
                                        " - " + e.getSemesterCourse().getProfessor().getName().trim());
                            }
                            else
                            {
                                setText("");
                            }
                        }
                    };
                }
            });
            eListView.setEditable(true);
            // Placed in column 2 spanning rows 5 and 6, which gives the list the combined 23.3%
            // height of both rows.
            infoGrid.add(eListView, 2, 5, 1, 2);


            // Every course offered in the current semester is a candidate for the Add Course combo
            // box.
            List<SemesterCourse> allSemesterCourses = ctx.db.select(SemesterCourse.class).equals("semester",
                    semester).find();
            ComboBox<SemesterCourse> addCMB = new ComboBox<>();
            // When there are courses, the combo box gets a copy sorted by "course name + space +
            // professor name" and preselects the first entry. When there are none it stays empty,
            // and Add Course then does nothing because the selection is null.
            if(allSemesterCourses != null && allSemesterCourses.size() > 0) {
                ObservableList<SemesterCourse> allSCObservable =
                        FXCollections.observableArrayList(allSemesterCourses).sorted(new Comparator<SemesterCourse>() {
                    @Override
                    public int compare(SemesterCourse o1, SemesterCourse o2) {

                        String o1String = o1.getCourse().getName() + " " + o1.getProfessor().getName();
                        String o2String = o2.getCourse().getName() + " " + o2.getProfessor().getName();

                        return o1String.compareTo(o2String);
                    }
                });
                addCMB.setItems(allSCObservable);
                addCMB.setValue(allSCObservable.get(0));
            }
            addCMB.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
                @SuppressWarnings("deprecation")
                @Override
                public ListCell<SemesterCourse> call(ListView<SemesterCourse> param) {
                    return new ListCell<SemesterCourse>()
                    {
                        @Override
                        protected void updateItem(SemesterCourse sc, boolean empty)
                        {
                            super.updateItem(sc, empty);
                            if (sc != null)
                            {
                                setText(sc.getCourse().getName().trim() + " - " + sc.getProfessor().getName().trim());
                            }
                        }
                    };
                }
            });
            // The button cell shows the chosen course the same way as the dropdown cells, except
            // that the professor name is not trimmed here.
            addCMB.setButtonCell(new ListCell<SemesterCourse>()
            {
                @Override
                protected void updateItem(SemesterCourse sc, boolean empty)
                {
                    super.updateItem(sc, empty);
                    if (sc != null)
                    {
                        setText(sc.getCourse().getName().trim() + " - " + sc.getProfessor().getName());
                    }
                }
            });

            // User-type selector. It gets items only when the signed-in user's permission is at
            // least 5, and it is added to the grid only in edit mode for those same users.
            ComboBox<UserType> typeCMB = new ComboBox<>();
            typeCMB.setCellFactory(new Callback<ListView<UserType>, ListCell<UserType>>() {
                @SuppressWarnings("deprecation")
                @Override
                public ListCell<UserType> call(ListView<UserType> param) {
                    return new ListCell<UserType>()
                    {
                        @Override
                        protected void updateItem(UserType ut, boolean empty)
                        {
                            super.updateItem(ut, empty);
                            if(ut != null){
                                setText(ut.getName());
                            }
                        }
                    };
                }
            });
            typeCMB.setButtonCell(new ListCell<UserType>()
            {
                @Override
                protected void updateItem(UserType ut, boolean empty)
                {
                    super.updateItem(ut, empty);
                    if(ut != null){
                        setText(ut.getName());
                    }
                }
            });

            if(ctx.user().getType().getPermission() >= 5){
                // A target user whose permission is higher than the signed-in user's gets a
                // disabled box holding only their own type, so a lower-level user cannot change
                // it.
                if(user.getType().getPermission() > ctx.user().getType().getPermission()){
                    typeCMB.setItems(FXCollections.observableArrayList(
                            Collections.singletonList(user.getType())
                    ));
                    typeCMB.getSelectionModel().selectFirst();
                    typeCMB.setDisable(true);
                } else {
                    // Otherwise the choices are every type whose permission does not exceed the
                    // signed-in user's, sorted by ascending permission, with the target's current
                    // type preselected. For example, a signed-in level of 5 offers types of level
                    // 5 and below.
                    typeCMB.setItems(FXCollections.observableArrayList(
                            ctx.db.select(UserType.class).lessEquals("permission", ctx.user().getType().getPermission()).find()
                    ).sorted((o1, o2) -> Integer.compare(o1.getPermission(), o2.getPermission())));
                    typeCMB.setValue(user.getType());
                }
            }

            // This button is created here but is only placed in the grid, at row 7, when Edit Info
            // is pressed.
            Button addCourseButton = new Button("Add Course");
            addCourseButton.setOnAction(event -> {
                SemesterCourse sc = addCMB.getSelectionModel().getSelectedItem();

                if(sc != null) {
                    // Duplicates are detected through the semester-course list and not the
                    // enrollment set, because a new Enrollment object would not match an existing
                    // one for the same course.
                    if(eSCourses.contains(sc)) {
                        Dialogs.alert(Alert.AlertType.ERROR, "Input Error", "Input Error",
                                user.getFirstName() + " " + user.getLastName() + " is already enrolled in this class."
                        ).show();
                    } else {
                        // The new enrollment is saved, then added to the local collections, and
                        // the list is re-sorted. The saveOrUpdate result is not checked, so the
                        // list shows the course even if the save failed.
                        eSCourses.add(sc);
                        Enrollment e = new Enrollment(user, sc);
                        ctx.db.saveOrUpdate(e);
                        allEnrollments.add(e);
                        enrollments.add(e);
                        updateEnrollments();
                    }
                }

            });

            top.add(infoGrid, 0, 0);
            // Four-column button row. Edit/Save alternate in column 1, and Change Password sits in
            // column 2 only for permission 5 and above.
            GridPane buttonPane = Layouts.createSingleRowGrid(4);
            Button edit = new Button("Edit Info");
            Button save = new Button("Save Info");

            Button changePass = new Button("Change Password");
            GridPane.setValignment(changePass, VPos.CENTER);
            GridPane.setHalignment(changePass, HPos.CENTER);
            GridPane.setValignment(edit, VPos.CENTER);
            GridPane.setHalignment(edit, HPos.CENTER);
            GridPane.setValignment(save, VPos.CENTER);
            GridPane.setHalignment(save, HPos.CENTER);

            if(ctx.user().getType().getPermission() >= 5){
                buttonPane.add(changePass, 2, 0);
            }

            changePass.setOnAction(event -> {
                // Non-modal dialog holding two password fields and an error label that spans both
                // columns.
                Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Password Change", "Password Change", ButtonType.APPLY, ButtonType.CANCEL);
                dialog.setResizable(false);

                GridPane pane = Layouts.createUniformGrid(2, 3);
                pane.setVgap(10);
                pane.add(new Label("New Password"), 0, 0);
                pane.add(new Label("Repeat Password"), 0, 1);
                PasswordField passwordField = new PasswordField();
                pane.add(passwordField, 1,0);
                PasswordField repeatPasswordField = new PasswordField();
                pane.add(repeatPasswordField, 1,1);
                Label error = new Label("");
                Layouts.centerGridComponent(error);
                pane.add(error, 0,2, 2, 1);

                dialog.getDialogPane().setContent(pane);
                // An event filter on APPLY is used so that consuming the event keeps the dialog
                // open when validation fails. When it is not consumed, the dialog closes normally
                // after the new password is stored.
                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, filterEvent -> {
                    error.setText("");

                    String password = passwordField.getText();
                    String repeatPass = repeatPasswordField.getText();

                    // The checks run in order: empty first field, empty repeat, then mismatch.
                    // Each check stops at the first failure and moves focus to the field that
                    // needs attention.
                    if(password.isEmpty()){
                        error.setText("Please fill out all fields.");
                        passwordField.requestFocus();
                        filterEvent.consume();
                        return;
                    }
                    if(repeatPass.isEmpty()){
                        error.setText("Please fill out all fields.");
                        repeatPasswordField.requestFocus();
                        filterEvent.consume();
                        return;
                    }
                    if(!password.equals(repeatPass)){
                        error.setText("Passwords do not match.");
                        filterEvent.consume();
                        return;
                    }

                    // hash the password unless in training mode
                    String hashedPass = (ctx.config() == StoreConfig.TRAINING) ? password : PasswordHashing.generateHash(password);

                    // The new value is set on the in-memory user before saving, so it stays set on
                    // the object even if the database write fails and only an alert is shown.
                    user.setPassword(hashedPass);
                    if(!ctx.db.saveOrUpdate(user)){
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Database Error", "Database Error",
                                "Unable to communicate with the database. Please try again."
                        ).show();
                    }
                });

                dialog.show();

            });



            buttonPane.add(edit, 1, 0);
            // Switches to edit mode. The contact fields are enabled, Save becomes the default
            // button so Enter triggers it, the Delete key is enabled on the enrollment list and
            // the add-course controls appear.
            edit.setOnAction(event -> {
                firstIn.setDisable(false);
                lastIn.setDisable(false);
                emailIn.setDisable(false);
                phoneIn.setDisable(false);
                firstIn.requestFocus();
                save.setDefaultButton(true);
                // Deleting enrollments works only while in edit mode. Save removes this handler
                // again with setOnKeyPressed(null).
                eListView.setOnKeyPressed(keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.DELETE){
                        int selectedIdx = eListView.getSelectionModel().getSelectedIndex();
                        if(selectedIdx != -1){
                            // If the last row was removed, selection moves up one; otherwise it
                            // stays at the same index, which now holds the next item. For example,
                            // with 3 items and index 2 selected, index 1 is selected afterwards.
                            int newSelectedIdx = (selectedIdx == eListView.getItems().size()-1) ? selectedIdx-1 : selectedIdx;
                            Enrollment e = eListView.getItems().get(selectedIdx);
                            allEnrollments.remove(e);
                            enrollments.remove(e);
                            ctx.db.delete(e);

                            // The course is removed from the duplicate-check list so that the same
                            // course can be added again later.
                            eSCourses.remove(e.getSemesterCourse());
                            updateEnrollments();
                            eListView.getSelectionModel().select(newSelectedIdx);
                        }
                    }
                });

                // These nodes are added on every press of Edit Info and removed again only after a
                // successful save.
                infoGrid.add(addCourseButton, 1, 7);
                infoGrid.add(addCMB, 2, 7);
                if(ctx.user().getType().getPermission() >= 5){
                    infoGrid.add(typeCMB, 2, 8);
                }
                // Edit is swapped for Save in the same cell, so only one of the two is on screen
                // at a time.
                buttonPane.getChildren().remove(edit);
                buttonPane.add(save, 1, 0);
            });
            // Validates all fields, then writes them to the user and saves. On failure the pane
            // stays in edit mode with an error alert. On success it returns to view mode.
            save.setOnAction(event -> {
                String first = firstIn.getText();
                String last = lastIn.getText();
                String email = emailIn.getText();
                String phone = phoneIn.getPhoneNumber();

                // Read before validation. It is null for signed-in users below permission 5,
                // because their box never receives items.
                UserType userType = typeCMB.getSelectionModel().getSelectedItem();

                save.setDefaultButton(false);
                // The order of this list sets focus priority: first name 0, last name 1, e-mail 2,
                // phone 3. Each failed check lowers focusIndex to its field's position.
                List<TextField> inputFields = Arrays.asList(firstIn, lastIn, emailIn, phoneIn);
                int focusIndex = Integer.MAX_VALUE;

                StringBuilder builder = new StringBuilder();
                // All failures are gathered into one newline-separated message instead of stopping
                // at the first. Empty checks come first, then format checks for the fields that
                // are filled in.
                if("".equals(first)){
                    builder.append("Please enter a first name.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(firstIn));
                }
                if("".equals(last)){
                    if(builder.length() > 0){ builder.append('\n'); }
                    builder.append("Please enter a last name.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(lastIn));
                }
                if("".equals(phone)){
                    if(builder.length() > 0){ builder.append('\n'); }
                    builder.append("Please enter a phone number.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneIn));
                }
                if("".equals(email)){
                    if(builder.length() > 0){ builder.append('\n'); }
                    builder.append("Please enter an e-mail.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(emailIn));
                }

                // An e-mail must contain both "@" and "." in any position. An empty e-mail is
                // skipped here because the empty check above has already reported it.
                if(!email.contains("@") || !email.contains(".")) {
                    if(!"".equals(email)) {
                        if (builder.length() > 0) {
                            builder.append('\n');
                        }
                        builder.append("Please enter a valid e-mail address.");
                        focusIndex = Math.min(focusIndex, inputFields.indexOf(emailIn));
                    }
                }
                // Checks the digits returned by getPhoneNumber(), which must number exactly 10.
                // For example, 9 digits fails and an empty value is reported only by the empty
                // check.
                if(phone.length() != 10) {
                    if(!"".equals(phone)) {
                        if (builder.length() > 0) {
                            builder.append('\n');
                        }
                        builder.append("Please enter a valid phone number.");
                        focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneIn));
                    }
                }

                // Worked example: an empty last name plus a 7-digit phone gives min(1, 3) = 1, so
                // the last-name field gets focus. Integer.MAX_VALUE means that no check failed.
                if(focusIndex != Integer.MAX_VALUE){
                    inputFields.get(focusIndex).requestFocus();
                }
                if(builder.length() > 0){
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Input Error", "Input Error",
                            builder.toString()
                    ).show();
                    return;
                }

                // The fields are locked and Delete is disabled before the save is attempted. The
                // failure branch below re-enables only the text fields, not the Delete handler.
                firstIn.setDisable(true);
                lastIn.setDisable(true);
                emailIn.setDisable(true);
                phoneIn.setDisable(true);
                eListView.setOnKeyPressed(null);

                // Names are stored trimmed and the e-mail is stored trimmed and lower-cased, so
                // stored values can differ from what was typed.
                user.setFirstName(firstIn.getText().trim());
                user.setLastName(lastIn.getText().trim());
                user.setEmail(emailIn.getText().trim().toLowerCase());
                user.setPhoneNumber(phoneIn.getPhoneNumber());
                // the type box is empty for users below manager level
                if(userType != null) {
                    user.setType(userType);
                }

                // Only a successful save restores view mode: the title is updated, Save is swapped
                // back to Edit and the row 7–8 edit controls are removed.
                if(ctx.db.saveOrUpdate(user)){
                    title.setText(firstIn.getText().trim() + " " + lastIn.getText().trim());
                    emailIn.setText(emailIn.getText().toLowerCase());
                    buttonPane.getChildren().remove(save);
                    buttonPane.add(edit, 1, 0);
                    infoGrid.getChildren().remove(addCourseButton);
                    infoGrid.getChildren().remove(addCMB);
                    infoGrid.getChildren().remove(typeCMB);
                } else {
                    // The fields are re-enabled so the user can retry, but Save stays in place and
                    // Edit is not restored.
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Database Error", "Database Error",
                            "Unable to communicate with the database. Please try again."
                    ).show();
                    firstIn.setDisable(false);
                    lastIn.setDisable(false);
                    emailIn.setDisable(false);
                    phoneIn.setDisable(false);
                }
                // Runs after both outcomes so that other views reading cached User rows see the
                // change, and the enrollment list is re-sorted.
                ctx.db.cache.refresh(User.class);
                updateEnrollments();
            });
            top.add(buttonPane, 0, 1);

            BorderPane imagePane = new BorderPane();
            imagePane.setId("user-image");
            // Loads the user's stored photo record, if there is one.
            ImageData data = ctx.db.utility.image(user);

            Image profPic;
            // With no stored photo, or when resizing and converting the stored image yields null,
            // the bundled user.png resource is shown instead.
            if(data == null){
                //noinspection ConstantConditions
                profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
            } else {
                Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                //noinspection ConstantConditions
                profPic = (image == null) ? new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) : image;
            }

            // The frame is fixed at 400×300, the same size every displayed image is resized to, so
            // live previews and stored photos fill it the same way.
            ImageView piv = new ImageView(profPic);
            imagePane.setCenter(piv);
            imagePane.setPrefSize(400, 300);
            imagePane.setMaxSize(400, 300);
            imagePane.setMinSize(400, 300);
            GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
            GridPane.setValignment(imagePane, VPos.CENTER);
            GridPane.setHalignment(imagePane, HPos.CENTER);
            top.add(imagePane, 1, 0);

            Button newPicButton = new Button("Take Photo");
            // An anonymous class is used instead of a lambda because the handler must refer to
            // itself as this. The capture below temporarily replaces it and then puts it back.
            newPicButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Two separate failure cases: no camera entry in the configuration is a
                    // warning to set one up, while a configured camera that ctx.camera() cannot
                    // provide is an error.
                    if(ctx.configuration.lookup("camera") == null){
                        Dialogs.alert(
                                Alert.AlertType.WARNING,
                                "Camera Error", "Camera Error",
                                "Camera has not been mapped.\nNavigate to settings and update before taking picture."
                        ).show();
                        return;
                    }

                    Camera camera = ctx.camera();
                    if(camera == null){
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Webcam Error", "Webcam Error",
                                "Unable to communicate with camera. Please try again."
                        ).show();
                        return;
                    }

                    // Keeps this handler so the finally block can restore it after capture mode
                    // ends.
                    EventHandler<ActionEvent> ref = this;

                    newPicButton.setText("Connecting");
                    newPicButton.setDisable(true);
                    // The stream is opened and read on a background thread so the UI stays
                    // responsive. Every change to the UI from this thread goes through
                    // Platform.runLater.
                    new Thread(() -> {
                        ImageStream stream = camera.stream();

                        Platform.runLater(() -> {
                            newPicButton.setDisable(false);
                            newPicButton.setText("Capture");
                        });

                        // wait until capture button is pressed
                        AtomicBoolean choose = new AtomicBoolean(false);
                        // While streaming, the button's action only sets the flag. This ends the
                        // preview loop, and the most recent frame becomes the photo.
                        newPicButton.setOnAction(e -> {
                            choose.set(true);
                            newPicButton.setText("Take Photo");
                        });

                        BufferedImage image = null;
                        try {
                        // Preview loop. Each pass reads a frame, scales it to 400×300, shows it,
                        // then sleeps about 50 ms. It stops when Capture is pressed, when the
                        // pane's window is gone or hidden, or when a frame cannot be read or
                        // converted.
                        while(!choose.get()) {
                            Scene scene = piv.getScene();
                            // If the pane is no longer displayed, image is set to null so that
                            // nothing is saved after the loop.
                            if(scene == null || scene.getWindow() == null || !scene.getWindow().isShowing()) {
                                image = null;
                                break;
                            }
                            image = stream.read();
                            if(image == null){
                                Platform.runLater(() -> {
                                    Dialogs.alert(
                                            Alert.AlertType.ERROR,
                                            "Webcam Error", "Webcam Error",
                                            "Unable to produce image from camera. Please try again."
                                    ).show();
                                });
                                break;
                            }

                            Image converted = Images.convert(Images.resize(image, 400, 300));
                            if(converted == null){
                                Platform.runLater(() -> {
                                    Dialogs.alert(
                                            Alert.AlertType.ERROR,
                                            "Webcam Error", "Webcam Error",
                                            "Unable to produce image from camera. Please try again."
                                    ).show();
                                });
                                // image is cleared on conversion failure so the unconverted frame
                                // is not saved as the photo.
                                image = null;
                                break;
                            }

                            Platform.runLater(() -> {
                                piv.setImage(converted);
                            });

                            Time.sleep(50);
                        }
                        } finally {
                        // Always runs, including on exceptions, so the camera stream is released
                        // and the button gets back its Take Photo handler.
                        stream.close();
                        newPicButton.setOnAction(ref);
                        }

                        // A null image here means the preview was cancelled or failed; the failure
                        // cases have already shown an alert.
                        if(image == null) return;

                        // The photo record must be saved first so that it has an id. Only then is
                        // the user pointed at it with setImageId and updated.
                        ImageData data = new ImageData(image);
                        if(!ctx.db.saveOrUpdate(data)){
                            Platform.runLater(() -> {
                                Dialogs.alert(
                                        Alert.AlertType.ERROR,
                                        "Database Error", "Database Error",
                                        "Unable to communicate with the database. Please try again."
                                ).show();
                            });
                        } else {
                            user.setImageId(data.getId());
                            if(!ctx.db.update(user)){
                                Platform.runLater(() -> {
                                    Dialogs.alert(
                                            Alert.AlertType.ERROR,
                                            "Database Error", "Database Error",
                                            "Unable to communicate with the database. Please try again."
                                    ).show();
                                });
                            }
                        }

                        // Refreshes the cached User rows even after a failed save. The displayed
                        // preview is not rolled back if saving failed.
                        ctx.db.cache.refresh(User.class);
                    }).start();
                }
            });
            GridPane.setValignment(newPicButton, VPos.CENTER);
            GridPane.setHalignment(newPicButton, HPos.CENTER);
            top.add(newPicButton, 1, 1);

            add(top, 0, 1);
            // Bottom row of five columns at 12.5, 25, 25, 25 and 12.5 percent. Info, Season Passes
            // and Tickets fill columns 1 to 3, and the outer columns stay empty as margins.
            GridPane acctInfoGrid = new GridPane();
            acctInfoGrid.setHgap(25);
            ColumnConstraints bc1 = new ColumnConstraints();
            bc1.setPercentWidth(12.5);
            bc1.setHgrow(Priority.ALWAYS);
            ColumnConstraints bc2 = new ColumnConstraints();
            bc2.setPercentWidth(25);
            bc2.setHgrow(Priority.ALWAYS);
            ColumnConstraints bc3 = new ColumnConstraints();
            bc3.setPercentWidth(25);
            bc3.setHgrow(Priority.ALWAYS);
            ColumnConstraints bc4 = new ColumnConstraints();
            bc4.setPercentWidth(25);
            bc4.setHgrow(Priority.ALWAYS);
            ColumnConstraints bc5 = new ColumnConstraints();
            bc5.setPercentWidth(12.5);
            bc5.setHgrow(Priority.ALWAYS);
            acctInfoGrid.getColumnConstraints().addAll(bc1, bc2, bc3, bc4, bc5);

            RowConstraints br1 = new RowConstraints();
            br1.setPercentHeight(100);
            br1.setVgrow(Priority.ALWAYS);
            acctInfoGrid.getRowConstraints().addAll(br1);

            // Each of the three panels uses the same layout: a 15% heading row over an 85% content
            // row.
            GridPane b1Grid = new GridPane();
            ColumnConstraints b1c1 = new ColumnConstraints();
            b1c1.setPercentWidth(100);
            b1c1.setHgrow(Priority.ALWAYS);
            b1Grid.getColumnConstraints().addAll(b1c1);

            RowConstraints b1r1 = new RowConstraints();
            b1r1.setPercentHeight(15);
            b1r1.setVgrow(Priority.ALWAYS);
            RowConstraints b1r2 = new RowConstraints();
            b1r2.setPercentHeight(85);
            b1r2.setVgrow(Priority.ALWAYS);
            b1Grid.getRowConstraints().addAll(b1r1, b1r2);

            Label acctInfoLabel = new Label("Info");
            acctInfoLabel.setId("user-info-title");
            GridPane.setHalignment(acctInfoLabel, HPos.CENTER);
            b1Grid.add(acctInfoLabel, 0,0);

            GridPane b1ComponentsGrid = new GridPane();
            b1ComponentsGrid.setPadding(new Insets(5, 5, 5, 5));
            b1ComponentsGrid.setVgap(10);
            ColumnConstraints blcc1 = new ColumnConstraints();
            blcc1.setPercentWidth(50);
            ColumnConstraints blcc2 = new ColumnConstraints();
            blcc2.setPercentWidth(50);
            blcc2.setHgrow(Priority.ALWAYS);
            b1ComponentsGrid.getColumnConstraints().addAll(blcc1, blcc2);

            b1ComponentsGrid.add(new Label("Date Joined:"), 0, 0);
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            b1ComponentsGrid.add(new Label(dateFormat.format(user.getRegistration())), 1, 0);

            b1ComponentsGrid.add(new Label("Account Balance:"), 0, 1);
            // The balance comes from the database utility and is formatted to two decimals. The
            // credit button recomputes it after adding funds.
            Label balance = new Label(String.format("$%.2f", ctx.db.utility.balance(user)));
            b1ComponentsGrid.add(balance, 1, 1);

            b1ComponentsGrid.add(new Label("Card Received:"), 0, 2);
            Label cardLabel = new Label("");
            b1ComponentsGrid.add(cardLabel, 1, 2);

            Button printCard = new Button("Print Card");

            // The label is the inverse of card eligibility: a user who can still get a card shows
            // "No" received, and everyone else shows "Yes".
            if(ctx.db.utility.applicableForCard(user)){
                cardLabel.setText("No");
            } else {
                cardLabel.setText("Yes");
            }

            Button creditButton = new Button("four.o Credit");
            // Only permission 5 and above may add credit. The amount entered becomes a Fund row
            // dated now for this user.
            creditButton.setOnAction(event -> {
                if(ctx.user().getType().getPermission() < 5){
                    Dialogs.alert(Alert.AlertType.ERROR,
                            "Insufficient Permissions", "Insufficient Permissions",
                            user.toTableString() + " cannot apply four.o credit to a user.").show();
                    return;
                }

                DecimalDialog input = new DecimalDialog(0.0f);
                input.setTitle("four.o Credit Applicant");
                input.setHeaderText("four.o Credit Applicant");
                input.setContentText("How much of four.o credit would you like to apply?");

                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                // Labels inside the dialog pane get a minimum height equal to their preferred
                // height so the wrapped prompt text is not cut off.
                input.getDialogPane().getChildren().stream()
                        .filter(node -> node instanceof Label)
                        .forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
                Optional<Float> f = input.showAndWait();
                // Zero, negative or cancelled input adds nothing. If the Fund fails to save, the
                // handler returns silently and the balance label is left unchanged.
                if(f.isPresent() && f.get() > 0f) {
                    Fund fund = new Fund(user, new Date(), f.get());
                    if(!ctx.db.saveOrUpdate(fund)) return;
                    balance.setText(String.format("$%.2f", ctx.db.utility.balance(user)));
                }
            });
            HBox box = new HBox(10);
            box.setAlignment(Pos.CENTER);
            box.getChildren().addAll(creditButton, printCard);
            b1ComponentsGrid.add(box, 0, 3, 2, 1);
            GridPane.setHalignment(printCard, HPos.CENTER);
            // Checks in order: a card printer is configured, then permission 5+ or card
            // eligibility, then a stored photo. Only after a successful print are the issue and
            // print records saved.
            printCard.setOnAction(event -> {
                if(ctx.cardPrinter() == null){
                    Dialogs.alert(
                            Alert.AlertType.WARNING,
                            "Printer Error", "Printer Error",
                            "Card Printer has not been mapped.\n" +
                                    "Navigate to settings and update before printing card."
                    ).show();
                    return;
                }

                // Users below permission 5 can print only for users the utility reports as
                // eligible. Permission 5 and above can print for anyone.
                if(!(ctx.user().getType().getPermission() >= 5) && !ctx.db.utility.applicableForCard(user)){
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Insufficient Permissions", "Insufficient Permissions",
                            user.toTableString() + " is not applicable for a card. " +
                                    "Only managers and above can override this setting."
                    ).show();
                    return;
                }

                // 2.125"x3.370"
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                // The printable area starts at the origin of the card, with its size given in
                // inches.
                attr.add(new MediaPrintableArea(0, 0, (float)2.125, (float)3.37, MediaPrintableArea.INCH));
                // 300 by 300 dots per inch; 100 is the standard ResolutionSyntax.DPI unit
                // constant.
                PrinterResolution res = new PrinterResolution(300, 300, 100);
                attr.add(res);

                Printer p = ctx.cardPrinter();
                if(ctx.db.utility.image(user) != null){
                    if(p != null) {
                        if(p.print(new UserCard(ctx, user), attr)){

                            CardIssue issue = new CardIssue(new Date(), null, user);
                            CardPrint print = new CardPrint(new Date(), null, user);

                            // The issue record, the print record and the user are saved in one
                            // call. The label changes to "Yes" only when all three are saved.
                            if(ctx.db.saveOrUpdate(issue, print, user)){
                                cardLabel.setText("Yes");
                                ctx.db.cache.refresh(User.class);
                            } else {
                                Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error",
                                        "Unable to communicate with the database. Please try again.").show();
                            }

                        } else {
                            Dialogs.alert(
                                    Alert.AlertType.ERROR,
                                    "Printing Error", "Printing Error",
                                    "Unable to print card for "
                                            + user.getFirstName() + " " + user.getLastName() + ". "
                                            + "Please try again."
                            ).show();
                        }
                    } else {
                        Dialogs.alert(
                                Alert.AlertType.ERROR,
                                "Printing Error", "Printing Error",
                                "Unable to communicate with card printer."
                        ).show();
                    }
                } else {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Printing Error", "Printing Error",
                            "No image on file for "
                                    + user.getFirstName() + " " + user.getLastName() + "."
                    ).show();
                }
            });

            b1ComponentsGrid.setId("user-info-sp");
            GridPane.setFillWidth(b1ComponentsGrid, true);
            GridPane.setFillHeight(b1ComponentsGrid, true);
            b1Grid.add(b1ComponentsGrid, 0, 1);
            acctInfoGrid.add(b1Grid, 1,0);

            GridPane b2Grid = new GridPane();
            ColumnConstraints b2c1 = new ColumnConstraints();
            b2c1.setPercentWidth(100);
            b2c1.setHgrow(Priority.ALWAYS);
            b2Grid.getColumnConstraints().addAll(b2c1);

            RowConstraints b2r1 = new RowConstraints();
            b2r1.setPercentHeight(15);
            b2r1.setVgrow(Priority.ALWAYS);
            RowConstraints b2r2 = new RowConstraints();
            b2r2.setPercentHeight(85);
            b2r2.setVgrow(Priority.ALWAYS);
            b2Grid.getRowConstraints().addAll(b2r1, b2r2);

            Label spLabel = new Label("Season Passes");
            spLabel.setId("user-info-title");
            GridPane.setHalignment(spLabel, HPos.CENTER);
            b2Grid.add(spLabel, 0,0);

            DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
            DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
            // Passes the user bought between the current semester's start and end dates. With no
            // current semester the list is empty.
            List<PurchasedPass> passes =
                    (semester == null) ? new ArrayList<>()
                    : ctx.db.select(PurchasedPass.class).
                    between("date", semester.getStartDate(), semester.getEndDate()).
                    equals("user", user).
                    find();

            ListView<PurchasedPass> seasonPassList = new ListView<>();
            ObservableList<PurchasedPass> passesObservable = FXCollections.observableArrayList(passes);
            seasonPassList.setItems(passesObservable);
            seasonPassList.setCellFactory(new Callback<ListView<PurchasedPass>, ListCell<PurchasedPass>>() {
                @SuppressWarnings("deprecation")
                @Override
                public ListCell<PurchasedPass> call(ListView<PurchasedPass> param) {
                    return new ListCell<PurchasedPass>()
                    {
                        @Override
                        protected void updateItem(PurchasedPass p, boolean empty)
                        {
                            super.updateItem(p, empty);
                            // Rows whose pass is null, or whose product id is 0 or less, are shown
                            // blank.
                            if(p != null && p.getProduct().getId()>0) {
                                setText(p.getPass().getCourse().getName().trim());
                            } else {
                                setText("");
                            }
                        }
                    };
                }
            });

            // Double-click opens a read-only summary of the pass and its transaction, along with a
            // Void action.
            seasonPassList.setOnMouseClicked(event -> {
                if(event.getClickCount() == 2){
                    PurchasedPass sp = seasonPassList.getSelectionModel().getSelectedItem();
                    // Passes already marked inactive, for example after a void, cannot be opened
                    // again.
                    if(sp == null || sp.isInactive()){
                        Dialogs.alert(Alert.AlertType.ERROR,
                                "Selection Error", "Selection Error",
                                "Season Pass is no longer active. It may have been refunded."
                        ).show();
                        return;
                    }

                    Course course = sp.getPass().getCourse();

                    Sale sale = sp.getSale();
                    Transaction transaction = sale.getTransaction();
                    Terminal terminal = transaction.getTerminal();
                    User cashier = transaction.getCashier();
                    Date datePurchased = transaction.getDate();
                    // The amount actually paid after rebates caps the refund and is the starting
                    // figure for the refund calculation.
                    float amountPaid = sale.getPriceAfterRebate();

                    Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog(
                            "Season Pass Information", "Season Pass Information",
                            ButtonType.OK
                    );
                    dialog.setResizable(false);
                    GridPane pane =
                            Layouts.createDynamicGrid(
                                    new double[]{50, 50},
                                    new double[]{50, 50}
                            );
                    pane.setPadding(new Insets(15, 15, 15, 15));
                    pane.setVgap(10);

                    GridPane passPane = Layouts.createSingleColumnGrid(new double[]{25,75});
                    Label passTitle = new Label("Season Pass Info");
                    passTitle.setId("user-info-title");
                    GridPane.setValignment(passTitle, VPos.TOP);
                    passPane.add(passTitle, 0, 0);
                    VBox passInfo = new VBox();
                    // Ids are zero-padded to ten digits; for example id 42 is shown as 0000000042.
                    passInfo.getChildren().add(new Label("ID: " + String.format("%010d", sp.getId()) + "\n\n"));
                    passInfo.getChildren().add(new Label(sp.getPass().getCourse().getName()));


                    // Uses are counted as the number of Admission rows linked to the pass's sale.
                    long uses = ctx.db.select(Admission.class,
                            Projections.rowCount()).equals("sale",
                            sp.getSale()).first(Long.class);
                    passInfo.getChildren().add(new Label("Uses: " + uses));

                    passPane.add(passInfo, 0, 1);
                    pane.add(passPane, 0, 0);

                    GridPane transPane = Layouts.createSingleColumnGrid(new double[]{25,75});
                    Label transTitle = new Label("Transaction Info");
                    transTitle.setId("user-info-title");
                    GridPane.setValignment(transTitle, VPos.TOP);
                    transPane.add(transTitle, 0, 0);
                    VBox transInfo = new VBox();
                    transInfo.getChildren().add(new Label("ID: rid" + String.format("%010d", transaction.getId()) + "\n\n"));
                    transInfo.getChildren().add(new Label("Store: " + terminal.getStore().getNickname()));
                    transInfo.getChildren().add(new Label("Register: " + terminal.getId()));
                    transInfo.getChildren().add(new Label("Cashier: " + cashier.getFirstName() + " " + cashier.getLastName()));
                    transInfo.getChildren().add(new Label("Date: " + day.format(datePurchased)));
                    transInfo.getChildren().add(new Label("Time: " + time.format(datePurchased)));
                    transInfo.getChildren().add(new Label("Price: " + String.format("%.2f", sale.getPrice())));
                    transInfo.getChildren().add(new Label("Amount Paid: " + String.format("%.2f", amountPaid)));
                    transPane.add(transInfo, 0, 1);
                    pane.add(transPane, 1, 0);

                    // The three columns of 25, 50 and 25 percent centre the single action button
                    // in the middle column.
                    GridPane actions = Layouts.createSingleRowGrid(new double[]{25,50,25});

                    Button voidButton = new Button("Void");
                    GridPane.setHalignment(voidButton, HPos.LEFT);
                    voidButton.setMinSize(250, 100);
                    voidButton.setPrefSize(250, 100);
                    voidButton.setMaxSize(250, 100);
                    actions.add(voidButton, 1, 0);
                    // Opens the void dialog. It charges the sessions already held against the
                    // amount paid and offers the rest as the refund.
                    voidButton.setOnAction(voidEvent -> {
                        Date now = new Date();
                        Dialogs.LandarelDialog<Semester> voidDialog = Dialogs.dialog("Season Pass Void", "Season Pass Void", ButtonType.OK, ButtonType.CANCEL);
                        voidDialog.setHeight(600);
                        voidDialog.setResizable(false);

                        // Four columns (10, 40, 40, 10) and six equal rows of 100/6 percent each.
                        // Labels go in column 1 and values in column 2.
                        GridPane voidPane =
                                Layouts.createDynamicGrid(new double[]{10, 40, 40, 10}, new double[]{100.0 / 6, 100.0 / 6, 100.0 / 6, 100.0 / 6, 100.0 / 6, 100.0 / 6});
                        voidPane.setVgap(15);

                        List<SemesterCourse> semesterCourses = new ArrayList<>();
                        // Sections of the pass's course in the pass's semester that have a
                        // professor assigned, added without duplicates, as the choices for the
                        // professor combo box.
                        ctx.db.select(SemesterCourse.class).equals("course", course).equals("semester", sp.getPass().getSemester()).find().each(semesterCourse -> {
                            if(semesterCourse.getProfessor() == null) return;
                            Professor p = semesterCourse.getProfessor();
                            if(!semesterCourses.contains(semesterCourse)) semesterCourses.add(semesterCourse);
                        });

                        ObservableList<SemesterCourse> obsSC = FXCollections.observableArrayList(semesterCourses);
                        @SuppressWarnings("unchecked")
                        ComboBox<SemesterCourse> SCBox = new ComboBox(obsSC);

                        SCBox.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
                            @Override
                            public ListCell<SemesterCourse> call(ListView<SemesterCourse> param) {
                                ListCell cell = new ListCell<SemesterCourse>() {
                                    {
                                        super.setPrefWidth(100);
                                    }

                                    @Override
                                    public void updateItem(SemesterCourse SC, boolean empty) {
                                        super.updateItem(SC, empty);
                                        if (SC != null) {
                                            Professor prof = SC.getProfessor();
                                            setText(prof.getName());
                                        } else {
                                            setText(null);
                                        }
                                    }
                                };
                                return cell;
                            }
                        });

                        SCBox.setButtonCell(new ListCell<SemesterCourse>() {
                            @Override
                            protected void updateItem(SemesterCourse SC, boolean empty) {
                                super.updateItem(SC, empty);

                                if (SC != null) {
                                    Professor prof = SC.getProfessor();
                                    setText(prof.getName());
                                } else {
                                    setText(null);
                                }
                            }
                        });

                        // Sums the product prices of non-cancelled sessions of this course that
                        // have no section and started between the semester start and now. This
                        // total is always subtracted from the refund.
                        float hostedNoProfValue = 0.0f;
                        for(TutoringSession session : ctx.db.select(TutoringSession.class)
                                .isNull("semesterCourse")
                                .equals("course", course)
                                .equals("canceled", false)
                                .between("startDate", sp.getPass().getSemester().getStartDate(), now)
                                .find()) {
                            hostedNoProfValue += session.getProduct().getPrice();
                        }

                        voidPane.add(new Label("Amount paid: "), 1, 1);
                        // Read-only display of the amount paid, the figure the refund starts from.
                        DecimalTextField amountPaidField = new DecimalTextField(amountPaid);
                        amountPaidField.setEditable(false);
                        voidPane.add(amountPaidField, 2, 1);

                        // Total refund. The computed value is written here, and this field, unlike
                        // the other amount fields, is not set read-only. The OK filter reads
                        // whatever it holds.
                        DecimalTextField totalRefundField = new DecimalTextField();
                        if(semesterCourses.size() > 0) {
                            voidPane.add(SCBox, 2, 0);
                            voidPane.add(new Label("Select Professor:"), 1, 0);
                            Label profAmountLabel = new Label("No professor selected");
                            voidPane.add(profAmountLabel, 1, 2);
                            DecimalTextField profAmount = new DecimalTextField(0.0f);
                            voidPane.add(profAmount, 2, 2);
                            profAmount.setEditable(false);

                            // A copy of the total made for the listener lambda, which can only
                            // capture effectively final variables.
                            float finalHostedNoProfValue = hostedNoProfValue;
                            // On each professor change, adds up the prices of that section's
                            // non-cancelled sessions that started before now and recomputes the
                            // total. A null selection hides the amount field and leaves the total
                            // unchanged.
                            SCBox.valueProperty().addListener(
                                    (ObservableValue<? extends SemesterCourse> observable, SemesterCourse oldValue, SemesterCourse newValue) -> {
                                        if(newValue == null){
                                            profAmountLabel.setText("No professor selected");
                                            if(voidPane.getChildren().contains(profAmount)) {
                                                voidPane.getChildren().remove(profAmount);
                                            }
                                            profAmount.setValue(0.0f);
                                            return;
                                        }
                                        if(!voidPane.getChildren().contains(profAmount)) {
                                            voidPane.add(profAmount, 2, 2);
                                        }

                                        float hostedProfValue = 0.0f;
                                        for(TutoringSession session : ctx.db.select(TutoringSession.class)
                                                .equals("semesterCourse", newValue)
                                                .equals("canceled", false)
                                                .less("startDate", now)
                                                .find()) {
                                            hostedProfValue += session.getProduct().getPrice();
                                        }

                                        profAmount.setValue(hostedProfValue);
                                        profAmountLabel.setText("- " + newValue.getProfessor().getLastName() +
                                                " sessions: ");
                                        // Worked example: paid 100, no-section sessions 20, chosen
                                        // professor's sessions 30, so the refund is 100 − 20 − 30
                                        // = 50.
                                        totalRefundField.setValue(amountPaid - finalHostedNoProfValue - hostedProfValue);
                                    }
                            );
                            // Selecting the first professor fires the listener, which fills in the
                            // initial total for the dialog.
                            SCBox.getSelectionModel().selectFirst();
                        } else {
                            voidPane.add(new Label("No professors available for this class."), 1, 0, 2, 1);
                            // With no professor sections, only the no-section sessions are
                            // deducted; for example 100 − 20 = 80.
                            totalRefundField.setValue(amountPaid - hostedNoProfValue);
                        }

                        voidPane.add(new Label("- Regular sessions: "), 1, 3);
                        DecimalTextField noProfAmount = new DecimalTextField(0.0f);
                        voidPane.add(noProfAmount, 2, 3);
                        noProfAmount.setEditable(false);
                        noProfAmount.setValue(hostedNoProfValue);

                        voidPane.add(new Label("Total Refund"), 1, 4);

                        voidPane.add(totalRefundField, 2, 4);

                        // When checked, the refund is stored as a Fund on the buyer's account;
                        // otherwise the alert tells staff to refund the amount.
                        CheckBox landarelBox = new CheckBox("four.o credit refund?");
                        landarelBox.setSelected(false);
                        voidPane.add(landarelBox, 2, 5);


                        // A filter on OK so that an out-of-range refund can consume the event and
                        // keep the dialog open. The allowed range is 0 to the amount paid, both
                        // inclusive.
                        voidDialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, (filterEvent) -> {
                            float refund = totalRefundField.getValue();
                            if(refund < 0.0f){
                                Dialogs.alert(Alert.AlertType.ERROR, "Refund Error", "Refund Error",
                                        "Can not refund less than $0.00.").show();
                                filterEvent.consume();
                                return;
                            }

                            if(refund > amountPaid){
                                Dialogs.alert(Alert.AlertType.ERROR, "Refund Error", "Refund Error",
                                        "Can not refund more than user paid.").show();
                                filterEvent.consume();
                                return;
                            }

                            // A zero refund only marks the pass inactive; no rebate or fund is
                            // written.
                            if(refund == 0.0f){
                                sp.setInactive(true);
                                if(!ctx.db.saveOrUpdate(sp)){
                                    Dialogs.alert(Alert.AlertType.ERROR, "Void Error", "Void Error", "Issue connecting to DB, please try again later.").show();
                                } else {
                                    Dialogs.alert(Alert.AlertType.CONFIRMATION, "Void Confirmed","Season Pass Voided", "No refund granted.").show();
                                }

                            } else {
                                // All records of a non-zero refund are gathered so that one
                                // saveOrUpdate call stores them together.
                                List<Data> buffer = new ArrayList<>();

                                if(landarelBox.isSelected()){
                                    Fund fund = new Fund(sale.getUser(), new Date(), refund);
                                    buffer.add(fund);
                                }

                                // The rebate is of type REFUND for the refunded amount and is
                                // linked to the pass's product, the original transaction and the
                                // sale.
                                Rebate rebate = new Rebate("Voided Season Pass", sp.getProduct(), sp.getSale().getTransaction(), RebateType.REFUND, refund);
                                Sale s = sp.getSale();
                                // sale and s are the same Sale object. Its amount after rebates
                                // drops by the refund, for example from 100 to 50.
                                sale.setPriceAfterRebate(s.getPriceAfterRebate() - refund);
                                rebate.setSale(s);
                                buffer.add(rebate);
                                buffer.add(s);

                                sp.setInactive(true);
                                buffer.add(sp);
                                if(!ctx.db.saveOrUpdate(buffer)) {
                                    Dialogs.alert(Alert.AlertType.ERROR, "Void Error", "Void Error",
                                            "Issue connecting to DB, please try again later.").show();
                                } else {
                                    if(!landarelBox.isSelected()) {
                                        Dialogs.alert(
                                                Alert.AlertType.INFORMATION, "Void Confirmed","Season Pass Voided",
                                                "Refund user " + String.format("$%.2f", refund) + "."
                                        ).show();
                                    } else {
                                        Dialogs.alert(
                                                Alert.AlertType.INFORMATION, "Void Confirmed","Season Pass Voided",
                                                String.format("$%.2f", refund) + " four.o credit added to user's account."
                                        ).show();
                                    }
                                }
                            }
                            // These steps run after either save outcome. The info dialog is
                            // closed, the pass is removed from the list, and openUser rebuilds the
                            // whole pane from the database.
                            dialog.close();
                            seasonPassList.getItems().remove(sp);
                            seasonPassList.refresh();
                            parent.openUser(user);
                        });

                        voidDialog.getDialogPane().setContent(voidPane);
                        voidDialog.show();
                    });
                    pane.add(actions, 0, 1, 2, 1);

                    dialog.getDialogPane().setContent(pane);
                    dialog.show();
                }
            });



            b2Grid.add(seasonPassList, 0, 1);
            acctInfoGrid.add(b2Grid, 2, 0);

            GridPane b3Grid = new GridPane();

            RowConstraints b3r1 = new RowConstraints();
            b3r1.setPercentHeight(15);
            b3r1.setVgrow(Priority.ALWAYS);
            RowConstraints b3r2 = new RowConstraints();
            b3r2.setPercentHeight(85);
            b3r2.setVgrow(Priority.ALWAYS);
            b3Grid.getRowConstraints().addAll(b3r1, b3r2);

            ColumnConstraints b3c1 = new ColumnConstraints();
            b3c1.setPercentWidth(100);
            b3c1.setHgrow(Priority.ALWAYS);
            b3Grid.getColumnConstraints().addAll(b3c1);

            Label tLabel = new Label("Tickets");
            tLabel.setId("user-info-title");
            GridPane.setHalignment(tLabel, HPos.CENTER);
            b3Grid.add(tLabel, 0,0);

            // Tickets the user bought within the current semester's dates; empty when there is no
            // current semester.
            List<PurchasedTicket> tickets =
                    (semester == null) ? new ArrayList<>()
                            : ctx.db.select(PurchasedTicket.class).
                            between("date", semester.getStartDate(), semester.getEndDate()).
                            equals("user", user).
                            find();

            ListView<PurchasedTicket> ticketList = new ListView<>();
            ticketList.setEditable(false);
            ObservableList<PurchasedTicket> ticketsObservable = FXCollections.observableArrayList(tickets);
            ticketList.setItems(ticketsObservable);
            ticketList.setCellFactory(new Callback<ListView<PurchasedTicket>, ListCell<PurchasedTicket>>() {
                @SuppressWarnings("deprecation")
                @Override
                public ListCell<PurchasedTicket> call(ListView<PurchasedTicket> param) {
                    return new ListCell<PurchasedTicket>()
                    {
                        @Override
                        protected void updateItem(PurchasedTicket p, boolean empty)
                        {
                            super.updateItem(p, empty);
                            if(p != null && p.getProduct().getId()>0) {
                                String text = p.getSession().getCourse().getName() + " "
                                        + p.getSession().getHeading() + " - "
                                        + day.format(p.getSession().getStartDate());
                                // Tickets for cancelled sessions stay listed and are marked with a
                                // "[CANCELED]" prefix.
                                if(p.getSession().isCanceled()) text = "[CANCELED] " + text;

                                setText(text);
                            } else {
                                setText("");
                            }
                        }
                    };
                }
            });
            // Double-click shows the ticket's session details, use count and transaction details.
            // An empty selection does nothing.
            ticketList.setOnMouseClicked(event -> {
                if(event.getClickCount() == 2){
                    PurchasedTicket pt = ticketList.getSelectionModel().getSelectedItem();
                    if(pt == null) return;

                    Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog(
                            "Purchased Ticket Information", "Purchased Ticket Information",
                            ButtonType.OK
                    );
                    dialog.setResizable(false);
                    GridPane pane =
                            Layouts.createDynamicGrid(
                                    new double[]{50, 50},
                                    new double[]{50, 50}
                            );
                    pane.setPadding(new Insets(15, 15, 15, 15));
                    pane.setVgap(10);

                    GridPane ticketPane = Layouts.createSingleColumnGrid(new double[]{25,75});
                    Label ticketTitle = new Label("Ticket Info");
                    ticketTitle.setId("user-info-title");
                    GridPane.setValignment(ticketTitle, VPos.TOP);
                    ticketPane.add(ticketTitle, 0, 0);
                    VBox ticketInfo = new VBox();

                    TutoringSession session = pt.getSession();
                    ticketInfo.getChildren().add(new Label("ID: tid" + String.format("%010d", pt.getId()) + "\n\n"));
                    String sessionInfoText = session.getCourse().getName() + "\n"
                            + session.getHeading() + "\n"
                            + day.format(session.getStartDate()) + "\n"
                            + time.format(session.getStartDate())
                            + " - " + time.format(session.getEndDate()) + "\n"
                            + session.getTutor().getFirstName();
                    Label sessionInfo = new Label(sessionInfoText);
                    sessionInfo.setTextAlignment(TextAlignment.CENTER);
                    ticketInfo.getChildren().add(sessionInfo);

                    // Uses are counted as the number of Admission rows linked to the ticket's
                    // sale.
                    long uses = ctx.db.select(Admission.class,
                            Projections.rowCount()).equals("sale",
                            pt.getSale()).first(Long.class);
                    Label usesLabel = new Label("Uses: " + uses);
                    usesLabel.setTextAlignment(TextAlignment.CENTER);
                    ticketInfo.getChildren().add(usesLabel);

                    ticketPane.add(ticketInfo, 0, 1);
                    pane.add(ticketPane, 0, 0);

                    GridPane transPane = Layouts.createSingleColumnGrid(new double[]{25,75});
                    Label transTitle = new Label("Transaction Info");
                    transTitle.setId("user-info-title");
                    GridPane.setValignment(transTitle, VPos.TOP);
                    transPane.add(transTitle, 0, 0);
                    VBox transInfo = new VBox();

                    Sale sale = pt.getSale();
                    Transaction transaction = sale.getTransaction();
                    Terminal terminal = transaction.getTerminal();
                    User cashier = transaction.getCashier();
                    Date datePurchased = transaction.getDate();

                    transInfo.getChildren().add(new Label("ID: rid" + String.format("%010d", transaction.getId()) + "\n\n"));
                    transInfo.getChildren().add(new Label("Store: " + terminal.getStore().getNickname()));
                    transInfo.getChildren().add(new Label("Register: " + terminal.getId()));
                    transInfo.getChildren().add(new Label("Cashier: " + cashier.getFirstName() + " " + cashier.getLastName()));
                    transInfo.getChildren().add(new Label("Date: " + day.format(datePurchased)));
                    transInfo.getChildren().add(new Label("Time: " + time.format(datePurchased)));
                    transInfo.getChildren().add(new Label("Price: " + String.format("%.2f", sale.getPrice())));
                    transInfo.getChildren().add(new Label("Amount Paid: " + String.format("%.2f", sale.getPriceAfterRebate())));
                    transPane.add(transInfo, 0, 1);
                    pane.add(transPane, 1, 0);

                    GridPane actions = Layouts.createSingleRowGrid(new double[]{25,50,25});
                    Button printButton = new Button("Print");
                    GridPane.setHalignment(printButton, HPos.LEFT);
                    printButton.setMinSize(250, 100);
                    printButton.setPrefSize(250, 100);
                    printButton.setMaxSize(250, 100);
                    // The reprint button is offered only for sessions that are not packets.
                    if(!pt.getSession().isPacket()) {
                        actions.add(printButton, 1, 0);
                    }
                    printButton.setOnAction(printEvent -> {

                        if(ctx.receiptPrinter() == null){
                            Dialogs.alert(
                                    Alert.AlertType.ERROR,
                                    "Printer Error", "Printer Error",
                                    "Receipt printer has not been mapped.\n" +
                                            "Navigate to settings and update this before sending transactions."
                            ).show();
                            return;
                        }

                        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                        // The printable area of the receipt is 3.1 by 11 inches.
                        attr.add(new MediaPrintableArea(0, 0, 3.1f, 11.0f, MediaPrintableArea.INCH));

                        Optional<ButtonType> type = Dialogs.alert(Alert.AlertType.CONFIRMATION, "Print Confirmation",
                                "Print Confirmation",
                                "Ticket: " + pt.getSession().getCourse().getName() + " " +
                                pt.getSession().getHeading() + '\n' + "Would you like to reprint this ticket?"
                        ).showAndWait();

                        // The print goes ahead only if the confirmation returns a button other
                        // than CANCEL. Closing the alert without a choice also aborts.
                        if(!type.isPresent() || type.get() == ButtonType.CANCEL) return;

                        if(!ctx.receiptPrinter().print(new Ticket(pt), attr)) {
                            Dialogs.alert(
                                    Alert.AlertType.ERROR,
                                    "Printing Error", "Printing Error",
                                    "Unable to print ticket. Ensure Receipt Printer is connected."
                            ).show();
                        }
                    });

                    pane.add(actions, 0, 1, 2, 1);

                    dialog.getDialogPane().setContent(pane);
                    dialog.show();
                }
            });

            b3Grid.add(ticketList, 0, 1);
            acctInfoGrid.add(b3Grid, 3, 0);
            add(acctInfoGrid, 0, 3);
        }

        /**
         * Rebuilds the list view's items from the enrollments set, sorted by "course name + space
         * + professor name" to match the add combo box. It must be called after every change to
         * the set, because the list view shows a copy and not the set itself.
         */
        @SuppressWarnings("deprecation")
        private void updateEnrollments() {
            ObservableList<Enrollment> eSCoursesObservable =
                    FXCollections.observableArrayList(enrollments).sorted((o1, o2) -> {

                String o1String = o1.getSemesterCourse().getCourse().getName() +
                        " " + o1.getSemesterCourse().getProfessor().getName();
                String o2String = o2.getSemesterCourse().getCourse().getName() +
                        " " + o2.getSemesterCourse().getProfessor().getName();

                return o1String.compareTo(o2String);
            });
            eListView.setItems(eSCoursesObservable);
        }
    }
}
