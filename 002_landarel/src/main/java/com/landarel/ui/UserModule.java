/*
 * Builds the user-management screen: a search pane on the left and, on the right, either a
 * centered prompt or a detail pane for one selected user. Selecting a user builds a fresh
 * UserPane, which loads that user's current-semester enrollments, photo, balance, passes and
 * tickets from ctx.db when it is constructed. The pane starts read-only; its Edit action unlocks
 * the contact fields and course controls, and its Save action validates, persists and locks them
 * again. Course additions and deletions, photo capture, credit, card printing and ticket reprints
 * write to the database or printers as soon as they happen, independent of Save.
 */
package com.landarel.ui;

import com.landarel.awt.Camera;
import com.landarel.awt.ImageStream;
import com.landarel.awt.Printer;
import com.landarel.awt.Ticket;
import com.landarel.awt.UserCard;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.Enrollment;
import com.landarel.db.Fund;
import com.landarel.db.ImageData;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Semester;
import com.landarel.db.SemesterCourse;
import com.landarel.db.User;
import com.landarel.db.UserType;
import com.landarel.io.AppContext;
import com.landarel.util.Dialogs;
import com.landarel.util.Images;
import com.landarel.util.Navigation;
import com.landarel.util.Time;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;

/**
 * Split pane whose left side stays fixed as the search pane, while the right side is swapped whole
 * each time a user is opened.
 */
public class UserModule extends HorizontalSplitPane {

    /**
     * Shared application context giving the database, the signed-in operator, the stage, and the
     * mapped camera and printers.
     */
    private final AppContext ctx;
    /**
     * Search pane kept so scan focus can be sent back to it after each user is opened.
     */
    private UserSearchPane leftPane;

    /**
     * Wires the search pane's selection events to openUser and shows a placeholder until the first
     * user is chosen.
     */
    public UserModule(AppContext ctx, Navigation navigation) {
        // A null context is rejected up front, because every pane built later reads ctx.db and the
        // device getters.
        if (ctx == null) throw new IllegalArgumentException();
        this.ctx = ctx;

        leftPane = new UserSearchPane(ctx);
        // The listener receives a selection item and unwraps it with getUser() before opening.
        leftPane.addUserSelectionListener(user -> openUser(user.getUser()));
        setLeft(leftPane);

        // Placeholder shown on the right before any user is opened; it is replaced, not reused, by
        // openUser.
        GridPane noUserPane = new GridPane();

        // A single 100% column and a single 100% row make the lone cell fill the pane, so the
        // centered label sits in the middle of the right side.
        ColumnConstraints nuc = new ColumnConstraints(); nuc.setPercentWidth(100); nuc.setHgrow(Priority.ALWAYS);

        RowConstraints nur = new RowConstraints(); nur.setPercentHeight(100); nur.setVgrow(Priority.ALWAYS);

        noUserPane.getColumnConstraints().addAll(nuc); noUserPane.getRowConstraints().addAll(nur);

        Label noUserLabel = new Label("Please scan or select a user.");
        noUserLabel.setId("user-info-title");
        GridPane.setHalignment(noUserLabel, HPos.CENTER); GridPane.setValignment(noUserLabel, VPos.CENTER);

        noUserPane.add(noUserLabel, 0, 0);

        setRight(noUserPane);
    }

    /**
     * Delegates to the search pane so the scan input takes keyboard focus again.
     */
    public void requestScanFocus() {
        leftPane.requestScanFocus();
    }

    /**
     * Ignores null, otherwise discards any previous detail pane and builds a new one, so every
     * open reloads the user's data from the database. Focus goes back to the scan input
     * afterwards, so the next scan still reaches the search pane.
     */
    public void openUser(User user) {
        if (user == null) return;
        setRight(new UserPane(ctx, this, user));
        requestScanFocus();
    }

    /**
     * Exposes the application stage held in the context.
     */
    public Stage getStage() {
        return ctx.stage;
    }

    /**
     * Detail view for one user, built in a single long constructor; its controls keep their state
     * in local variables captured by the event-handler lambdas, and only the enrollment list and
     * its backing set are fields.
     */
    private static class UserPane extends GridPane {
        /**
         * Shows the current-semester enrollments; its items are replaced by updateEnrollments,
         * never edited in place.
         */
        private final ListView<Enrollment> eListView = new ListView<>();
        /**
         * Current-semester enrollments only, the source updateEnrollments sorts into the list;
         * being a set, entries equal under Enrollment's equals collapse into one.
         */
        private final Set<Enrollment> enrollments = new HashSet<>();

        /**
         * Lays out title, contact/photo area and account area from top to bottom, loading all data
         * once at construction time.
         */
        public UserPane(AppContext ctx, UserModule parent, User user) {
            // Called while this pane is still being built; openUser calls it again once the pane
            // is attached.
            parent.requestScanFocus();

            // The current semester selects which enrollments, course options, passes and tickets
            // appear; the pass and ticket queries below treat a null semester as having none.
            Semester semester = ctx.db.current();

            // Row heights 10 + 55 + 7.5 + 20 + 7.5 add up to 100%. Only rows 0, 1 and 3 get
            // children (title, top area, account area), so rows 2 and 4 stay empty as spacing.
            RowConstraints r1 = new RowConstraints(); r1.setPercentHeight(10);  r1.setVgrow(Priority.ALWAYS);

            RowConstraints r2 = new RowConstraints(); r2.setPercentHeight(55); r2.setVgrow(Priority.ALWAYS);

            RowConstraints r3 = new RowConstraints(); r3.setPercentHeight(7.5); r3.setVgrow(Priority.ALWAYS);

            RowConstraints r4 = new RowConstraints(); r4.setPercentHeight(20); r4.setVgrow(Priority.ALWAYS);

            RowConstraints r5 = new RowConstraints(); r5.setPercentHeight(7.5); r5.setVgrow(Priority.ALWAYS);

            ColumnConstraints c = new ColumnConstraints(); c.setPercentWidth(100); c.setHgrow(Priority.ALWAYS);

            // Constraints are added in order, so r1 to r5 become rows 0 to 4 of this pane.
            this.getColumnConstraints().addAll(c); this.getRowConstraints().addAll(r1, r2, r3, r4, r5);

            // title label for top of user pane
            Label title = new Label(user.getFirstName() + " " + user.getLastName());
            title.setId("user-title");
            GridPane.setHalignment(title, HPos.CENTER); GridPane.setValignment(title, VPos.CENTER);
            add(title, 0, 0);

            // holds the image, the contact info and the edit/save buttons
            GridPane top = new GridPane();
            // Top area: a 90/10 row split and two 50% columns put contact info over the Edit/Save
            // button on the left, and the photo over the photo button on the right.
            RowConstraints tr1 = new RowConstraints();
            tr1.setPercentHeight(90); tr1.setVgrow(Priority.ALWAYS);
            RowConstraints tr2 = new RowConstraints();
            tr2.setPercentHeight(10); tr2.setVgrow(Priority.ALWAYS);

            ColumnConstraints tc1 = new ColumnConstraints();
            tc1.setPercentWidth(50); tc1.setHgrow(Priority.ALWAYS);
            ColumnConstraints tc2 = new ColumnConstraints();
            tc2.setPercentWidth(50); tc2.setHgrow(Priority.ALWAYS);

            top.getRowConstraints().addAll(tr1, tr2); top.getColumnConstraints().addAll(tc1, tc2);

            // contains label and info for contact information
            GridPane infoGrid = new GridPane();
            // Lets the contact grid stretch to the full height of its cell in the top area.
            GridPane.setFillHeight(infoGrid, true);
            infoGrid.setVgap(10);

            // Column 0 (25%) gets no child except the spanning title, leaving an indent; labels go
            // in column 1, inputs in column 2, and column 3 is a narrow 5% margin.
            ColumnConstraints ic1 = new ColumnConstraints();
            ic1.setPercentWidth(25); ic1.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic2 = new ColumnConstraints();
            ic2.setPercentWidth(25); ic2.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic3 = new ColumnConstraints();
            ic3.setPercentWidth(45); ic3.setHgrow(Priority.ALWAYS);
            ColumnConstraints ic4 = new ColumnConstraints();
            ic4.setPercentWidth(5); ic4.setHgrow(Priority.ALWAYS);

            infoGrid.getColumnConstraints().addAll(ic1, ic2, ic3, ic4);

            // Six rows of 11.67% (70% together) plus 15% and two of 7.5% add up to 100%. Rows 7
            // and 8 stay empty until Edit adds the course and user-type controls.
            RowConstraints ir1 = new RowConstraints(); ir1.setPercentHeight(11.666666666666666); ir1.setVgrow(Priority.ALWAYS);
            RowConstraints ir2 = new RowConstraints(); ir2.setPercentHeight(11.666666666666666); ir2.setVgrow(Priority.ALWAYS);
            RowConstraints ir3 = new RowConstraints(); ir3.setPercentHeight(11.666666666666666); ir3.setVgrow(Priority.ALWAYS);
            RowConstraints ir4 = new RowConstraints(); ir4.setPercentHeight(11.666666666666666); ir4.setVgrow(Priority.ALWAYS);
            RowConstraints ir5 = new RowConstraints(); ir5.setPercentHeight(11.666666666666666); ir5.setVgrow(Priority.ALWAYS);
            RowConstraints ir6 = new RowConstraints(); ir6.setPercentHeight(11.666666666666666); ir6.setVgrow(Priority.ALWAYS);
            RowConstraints ir7 = new RowConstraints(); ir7.setPercentHeight(15);        ir7.setVgrow(Priority.ALWAYS);
            RowConstraints ir8 = new RowConstraints(); ir8.setPercentHeight(7.5);       ir8.setVgrow(Priority.ALWAYS);
            RowConstraints ir9 = new RowConstraints(); ir9.setPercentHeight(7.5);       ir9.setVgrow(Priority.ALWAYS);

            infoGrid.getRowConstraints().addAll(ir1, ir2, ir3, ir4, ir5, ir6, ir7, ir8, ir9);

            Label infoTitle = new Label("Contact Info");
            infoTitle.setId("user-info-title");
            GridPane.setHalignment(infoTitle, HPos.CENTER);

            // make & place pertinent labels
            infoGrid.add(infoTitle, 0, 0, 4, 1); infoGrid.add(new Label("First Name"), 1, 1); infoGrid.add(new Label("Last Name"), 1, 2);
            // Caption labels sit in column 1, one row per field, with the enrolled-classes caption
            // on row 5 beside the enrollment list.
            infoGrid.add(new Label("E-mail"), 1, 3); infoGrid.add(new Label("Phone"), 1, 4); infoGrid.add(new Label("Enrolled Classes"), 1, 5);

            // user input fields for user class
            TextField firstIn = new TextField();
            // Every text input starts disabled and is only enabled by the Edit action, so the pane
            // opens read-only.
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
            // Every character that is not a digit is stripped before display, e.g. "(555)
            // 123-4567" becomes "5551234567", and the phone field shows that bare digit string.
            phoneIn.setText(user.getPhoneNumber().replaceAll("[^0-9]", ""));
            infoGrid.add(phoneIn, 2, 4);
            phoneIn.setDisable(true);
            phoneIn.setId("user-text-in");

            // get all the enrollments from the specific user
            List<Enrollment> allEnrollments = ctx.db.select(Enrollment.class).equals("user", user).find();
            // All of the user's enrollments are fetched, then only those whose semester equals the
            // current one are kept for display.
            for (Enrollment e : allEnrollments) {
                if (e.getSemesterCourse().getSemester().equals(semester)) enrollments.add(e);
            }
            // Semester courses the user is already enrolled in, kept in step with additions and
            // deletions so Add Course can refuse duplicates.
            List<SemesterCourse> eSCourses = new ArrayList<>();
            for (Enrollment e : enrollments) eSCourses.add(e.getSemesterCourse());
            // Fills the list once before the cell factory is set; cells created later still render
            // the items already present.
            updateEnrollments();

            // Each row reads "course - professor" with both names trimmed; empty or reused cells
            // are cleared to an empty string.
            eListView.setCellFactory(new Callback<ListView<Enrollment>, ListCell<Enrollment>>() {
                @Override
                public ListCell<Enrollment> call(ListView<Enrollment> param) {
                    return new ListCell<Enrollment>() {
                        @Override
                        protected void updateItem(Enrollment e, boolean bln) {
                            super.updateItem(e, bln);
                            if (e != null) {
                                setText(e.getSemesterCourse().getCourse().getName().trim() + " - " +
                                        e.getSemesterCourse().getProfessor().getName().trim());
                            } else {
                                setText("");
                            }
                        }
                    };
                }
            });

            eListView.setEditable(true);
            // The list spans two rows, 5 and 6, so it takes the 11.67% row plus the 15% row
            // beneath it.
            infoGrid.add(eListView, 2, 5, 1, 2);

            // all the semester course options to enroll for this current semester
            List<SemesterCourse> allSemesterCourses = ctx.db.select(SemesterCourse.class).equals("semester", semester).find();
            final ComboBox<SemesterCourse> addCMB = new ComboBox<>();

            // populate the course combo box
            if (allSemesterCourses != null && allSemesterCourses.size() > 0) {
                // Course options are sorted by plain string comparison of "course name + space +
                // professor name", which is case-sensitive. The same key orders the enrollment
                // list.
                ObservableList<SemesterCourse> allSCObservable = FXCollections.observableArrayList(allSemesterCourses).sorted(new Comparator<SemesterCourse>() {
                    @Override
                    public int compare(SemesterCourse o1, SemesterCourse o2) {
                        String o1String = o1.getCourse().getName() + " " + o1.getProfessor().getName();
                        String o2String = o2.getCourse().getName() + " " + o2.getProfessor().getName();
                        return o1String.compareTo(o2String);
                    }
                });
                addCMB.setItems(allSCObservable);
                // The first option in sorted order is preselected, so Add Course has a value
                // without the operator opening the box.
                addCMB.setValue(allSCObservable.get(0));
            }

            // Drop-down rows show "course - professor" with both names trimmed.
            addCMB.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
                @Override
                public ListCell<SemesterCourse> call(ListView<SemesterCourse> param) {
                    return new ListCell<SemesterCourse>() {
                        @Override
                        protected void updateItem(SemesterCourse sc, boolean bln) {
                            super.updateItem(sc, bln);
                            if (sc != null) setText(
                                    sc.getCourse().getName().trim() + " - " + sc.getProfessor().getName().trim()
                            );
                        }
                    };
                }
            });

            // The closed combo box uses its own cell, which trims only the course name.
            addCMB.setButtonCell(new ListCell<SemesterCourse>() {
                @Override
                protected void updateItem(SemesterCourse sc, boolean bln) {
                    super.updateItem(sc, bln);
                    if (sc != null) setText(sc.getCourse().getName().trim() + " - " + sc.getProfessor().getName());
                }
            });

            // the combo box of possible user types
            ComboBox<UserType> typeCMB = new ComboBox<>();

            // The user-type box is only filled for operators whose type permission is at least 5.
            // For anyone else it stays empty, its selection is null, and Save keeps the user's
            // type.
            if (ctx.user().getType().getPermission() >= 5) {
                List<UserType> allUserTypes = ctx.db.select(UserType.class).find();

                if (ctx.user().getType().getPermission() != 6) {
                    // Except at permission 6, types at or above the operator's own permission are
                    // removed. For example, a permission-5 operator sees only types below 5, while
                    // a permission-6 operator sees every type, including 6.
                    allUserTypes.removeIf(u -> u.getPermission() >= ctx.user().getType().getPermission());
                }

                if (allUserTypes != null && allUserTypes.size() > 0) {
                    // Types are listed from lowest to highest permission.
                    ObservableList<UserType> typeObservableList = FXCollections.observableArrayList(allUserTypes).sorted(new Comparator<UserType>() {
                        @Override
                        public int compare(UserType o1,UserType o2) {
                            return Integer.compare(o1.getPermission(), o2.getPermission());
                        }
                    });
                    typeCMB.setItems(typeObservableList);
                    // Preselects the user's current type, so saving without touching the box keeps
                    // that type.
                    typeCMB.setValue(user.getType());
                }

                typeCMB.setCellFactory(new Callback<ListView<UserType>, ListCell<UserType>>() {
                    @Override
                    public ListCell<UserType> call(ListView<UserType> param) {
                        return new ListCell<UserType>() {
                            @Override
                            protected void updateItem(UserType ut, boolean bln) {
                                super.updateItem(ut, bln);
                                if (ut != null) setText(ut.getName());
                            }
                        };
                    }
                });

                typeCMB.setButtonCell(new ListCell<UserType>() {
                    @Override
                    protected void updateItem(UserType ut, boolean bln) {
                        super.updateItem(ut, bln);
                        if (ut != null) setText(ut.getName());
                    }
                });
            }

            // button that enrolles a user in the chosen course
            Button addCourseButton = new Button("Add Course");
            // Enrolls the user in the selected course straight away; the enrollment is saved on
            // click, not on Save, and the in-memory lists follow so the display refreshes.
            addCourseButton.setOnAction(event -> {
                SemesterCourse sc = addCMB.getSelectionModel().getSelectedItem();
                if (sc != null) {
                    // Membership is checked against eSCourses with SemesterCourse's equals; a
                    // match only shows an error and saves nothing.
                    if (eSCourses.contains(sc)) {
                        Dialogs.alert(
                                AlertType.ERROR, "Input Error", "Input Error",
                                user.getFirstName() + " " + user.getLastName() + " is already enrolled in this class."
                        ).show();
                    }
                    else {
                        eSCourses.add(sc);
                        Enrollment e = new Enrollment(user, sc);
                        // The saveOrUpdate result is not checked here, so the lists and display
                        // are updated whatever it returns.
                        ctx.db.saveOrUpdate(e);
                        allEnrollments.add(e); enrollments.add(e);
                        updateEnrollments();
                    }
                }
            });

            // add all the contact info to the top gridpane
            top.add(infoGrid, 0, 0);

            // the new edit and save buttons added to the top gridpane
            Button edit = new Button("Edit Info");
            Button save = new Button("Save Info");
            GridPane.setValignment(edit, VPos.CENTER); GridPane.setHalignment(edit, HPos.CENTER);
            GridPane.setValignment(save, VPos.CENTER); GridPane.setHalignment(save, HPos.CENTER);
            // Edit and Save share cell (0,1) of the top grid; only one of them is ever attached,
            // and each handler swaps in the other.
            top.add(edit, 0, 1);

            // the on action for the edit button
            edit.setOnAction(event -> {
                // Edit mode: unlocks the four inputs, focuses first name, and makes Save the
                // default button so Enter triggers it.
                firstIn.setDisable(false);
                lastIn.setDisable(false);
                emailIn.setDisable(false);
                phoneIn.setDisable(false);
                firstIn.requestFocus();
                save.setDefaultButton(true);

                // Deleting an enrollment with the Delete key only works in edit mode, because this
                // handler is installed here and cleared on a successful Save. The enrollment is
                // deleted from the database at once.
                eListView.setOnKeyPressed(event1 -> {
                    if (event1.getCode() == KeyCode.DELETE) {
                        int selectedIdx = eListView.getSelectionModel().getSelectedIndex();
                        if (selectedIdx != -1) {
                            // Keeps the highlight near the removed row. Deleting the last of three
                            // rows (index 2) selects index 1; deleting index 0 keeps index 0,
                            // which after the re-sort holds the next course; with one row the
                            // result is -1.
                            int newSelectedIdx =
                                    selectedIdx == eListView.getItems().size()-1
                                            ? selectedIdx-1
                                            : selectedIdx;
                            Enrollment e = eListView.getItems().get(selectedIdx);
                            allEnrollments.remove(e); enrollments.remove(e);
                            // The enrollment is removed from both in-memory collections before
                            // being deleted from the database, and the delete's result is not
                            // checked.
                            ctx.db.delete(e);

                            eSCourses.remove(e.getSemesterCourse());
                            updateEnrollments();
                            eListView.getSelectionModel().select(newSelectedIdx);
                        }
                    }
                });

                // The course controls go into row 7, and the type box into row 8 only for
                // operators at permission 5 or above. Save removes them again, so repeated edit
                // sessions do not add them twice.
                infoGrid.add(addCourseButton, 1, 7);
                infoGrid.add(addCMB, 2, 7);
                if (ctx.user().getType().getPermission() >= 5) infoGrid.add(typeCMB, 2, 8);

                // Replaces Edit with Save in the same cell, so Edit cannot be clicked again while
                // editing.
                top.getChildren().remove(edit);
                top.add(save, 0, 1);
            });

            // the on action for the save button. allows user to persist changes to contact info
            save.setOnAction(event -> {
                // Reads every value before validating; the phone value comes from the field's
                // getPhoneNumber rather than its raw text.
                String first = firstIn.getText();
                String last = lastIn.getText();
                String email = emailIn.getText();
                String phone = phoneIn.getPhoneNumber();
                // Null when the type box was never filled, i.e. for operators below permission 5.
                UserType userType = typeCMB.getSelectionModel().getSelectedItem();

                save.setDefaultButton(false);

                // The order of this list, not the order of the messages, decides focus: first,
                // last, e-mail, phone.
                List<TextField> inputFields = Arrays.asList(firstIn, lastIn, emailIn, phoneIn);
                // Sentinel for "no invalid field"; each failed check lowers it to that field's
                // index in inputFields, so the earliest field in the list wins.
                int focusIndex = Integer.MAX_VALUE;

                StringBuilder builder = new StringBuilder();
                // Messages build up one per line in check order: first, last, phone, e-mail, then
                // format checks. For example, an empty last name plus an e-mail with no '@' gives
                // two lines and focuses the last-name field (index 1).
                if ("".equals(first)) {
                    builder.append("Please enter a first name.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(firstIn));
                }
                if ("".equals(last)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append("Please enter a last name.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(lastIn));
                }
                if ("".equals(phone)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append("Please enter a phone number.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneIn));
                }
                if ("".equals(email)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append("Please enter an e-mail.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(emailIn));
                }

                // Only applied to a non-empty e-mail, so a blank one gets a single message. An
                // address counts as valid if it contains at least one '@' and one '.' anywhere.
                if ((!email.contains("@") || !email.contains(".")) && !"".equals(email)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append("Please enter a valid e-mail address.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(emailIn));
                }

                // A non-empty phone value must be exactly 10 characters long; an empty one is
                // already reported above.
                if (phone.length() != 10 && !"".equals(phone)) {
                    if (builder.length() > 0) builder.append('\n');
                    builder.append("Please enter a valid phone number.");
                    focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneIn));
                }

                // Focus moves to the earliest invalid field even though the error dialog is shown
                // afterwards.
                if (focusIndex != Integer.MAX_VALUE) inputFields.get(focusIndex).requestFocus();

                if (builder.length() > 0) {
                    Dialogs.alert(AlertType.ERROR, "Input Error", "Input Error", builder.toString()).show();
                } else {
                    // Passed validation: the inputs lock again before the database write is
                    // attempted.
                    firstIn.setDisable(true);
                    lastIn.setDisable(true);
                    emailIn.setDisable(true);
                    phoneIn.setDisable(true);

                    // Removes the edit-mode Delete-key handler so enrollments cannot be deleted
                    // while viewing.
                    eListView.setOnKeyPressed(null);

                    // Names are stored trimmed and the e-mail trimmed and lower-cased; the phone
                    // is stored in the field's getPhoneNumber form.
                    user.setFirstName(firstIn.getText().trim());
                    user.setLastName(lastIn.getText().trim());
                    user.setEmail(emailIn.getText().trim().toLowerCase());
                    user.setPhoneNumber(phoneIn.getPhoneNumber());
                    // the type box is only filled for managers, so keep the current type otherwise
                    if (userType != null) user.setType(userType);

                    // The title, button swap and removal of the edit controls only happen when the
                    // user row is saved successfully.
                    if (ctx.db.saveOrUpdate(user)) {
                        title.setText(firstIn.getText().trim() + " " + lastIn.getText().trim());
                        emailIn.setText(emailIn.getText().toLowerCase());
                        top.getChildren().remove(save);
                        top.add(edit, 0, 1);
                        infoGrid.getChildren().remove(addCourseButton);
                        infoGrid.getChildren().remove(addCMB);
                        infoGrid.getChildren().remove(typeCMB);
                    } else {
                        // A failed user save is reported with the phone-number message and
                        // re-enables the inputs so the values can be corrected.
                        Dialogs.alert(AlertType.ERROR, "Input Error", "Input Error", "Please enter a valid phone number.").show();
                        firstIn.setDisable(false);
                        lastIn.setDisable(false);
                        emailIn.setDisable(false);
                        phoneIn.setDisable(false);
                    }

                    // Runs whether or not the save succeeded, so the User cache is reloaded and
                    // the enrollment list redrawn in both cases.
                    ctx.db.cache.refresh(User.class);
                    updateEnrollments();
                }
            });

            // contains the image of the user if it exists. otherwise will have a default image shown
            BorderPane imagePane = new BorderPane();
            imagePane.setId("user-image");

            // Looks up the user's stored photo; it is shown at 400x300, and the bundled user.png
            // is used when there is no stored image or conversion returns null.
            ImageData data = ctx.db.utility.image(user);
            Image profPic;
            if (data == null) {
                // The default image is loaded from the system class loader's classpath.
                profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
            } else {
                // The stored image is resized to 400x300 before conversion to a JavaFX image.
                Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
                profPic = image == null
                        ? new Image(ClassLoader.getSystemResource("user.png").toExternalForm())
                        : image;
            }

            ImageView piv = new ImageView(profPic);
            imagePane.setCenter(piv);
            // Fixed 400x300 size matches the resize above, with a 20-pixel margin all round.
            imagePane.setPrefSize(400, 300); imagePane.setMaxSize(400, 300); imagePane.setMinSize(400, 300);
            GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
            GridPane.setValignment(imagePane, VPos.CENTER); GridPane.setHalignment(imagePane, HPos.CENTER);
            top.add(imagePane, 1, 0);

            final Button newPicButton = new Button("Take Photo");
            // Anonymous class rather than lambda so the handler can refer to itself as this and be
            // put back once a capture ends.
            newPicButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // No mapped camera gives a settings warning and leaves the button untouched.
                    if (ctx.camera() == null) {
                        Dialogs.alert(
                                AlertType.WARNING, "Camera Error", "Camera Error",
                                "Camera has not been mapped.\nNavigate to settings and update before taking picture."
                        ).show();
                        return;
                    }

                    // The camera is read again into a local, so the background thread works on one
                    // instance.
                    Camera camera = ctx.camera();

                    if (camera == null) {
                        Dialogs.alert(AlertType.ERROR, "Webcam Error", "Webcam Error", "Unable to communicate with camera. Please try again.").show();
                        return;
                    }

                    // The original handler is kept so it can be restored once the preview loop
                    // ends.
                    EventHandler<ActionEvent> ref = this;
                    // Disabling the button while the stream opens stops a second capture from
                    // starting.
                    newPicButton.setText("Connecting");
                    newPicButton.setDisable(true);
                    // Opening and reading the camera happen off the JavaFX thread; every UI change
                    // from inside is posted with Platform.runLater.
                    new Thread(() -> {
                        // stream() is called on this thread, so any wait for the camera does not
                        // freeze the UI.
                        ImageStream stream = camera.stream();

                        // Once the stream is open the button is re-enabled as "Capture", which now
                        // triggers the swapped handler below.
                        Platform.runLater(() -> {
                            newPicButton.setDisable(false);
                            newPicButton.setText("Capture");
                        });

                        // Shared between the button handler on the FX thread and the preview loop
                        // here; once it is true the loop stops and the capture is saved.
                        AtomicBoolean choose = new AtomicBoolean(false);

                        // While previewing, a click only sets the flag and resets the label; the
                        // loop picks the flag up on its next pass.
                        newPicButton.setOnAction(event1 -> {
                            choose.set(true);
                            newPicButton.setText("Take Photo");
                        });

                        BufferedImage image = null;
                        // Reads frames until Capture is clicked or the button leaves the scene,
                        // which happens when this pane is replaced by opening another user. A null
                        // frame or failed conversion shows an error and ends the loop.
                        while (!choose.get() && newPicButton.getScene() != null) {
                            image = stream.read();
                            if (image == null) {
                                Platform.runLater(() -> Dialogs.alert(AlertType.ERROR, "Webcam Error", "Webcam Error", "Unable to produce image from camera. Please try again.").show());
                                break;
                            }
                            Image converted = Images.convert(Images.resize(image, 400, 300));
                            if (converted == null) {
                                Platform.runLater(() -> Dialogs.alert(AlertType.ERROR, "Webcam Error", "Webcam Error", "Unable to produce image from camera. Please try again.").show());
                                break;
                            }
                            // Each frame is resized and pushed to the preview; the 50 ms pause
                            // caps the preview at roughly 20 frames per second.
                            Platform.runLater(() -> piv.setImage(converted));
                            Time.sleep(50);
                        }

                        // The stream is closed on every exit from the loop before the original
                        // handler is put back.
                        stream.close();
                        newPicButton.setOnAction(ref);

                        // Nothing is saved unless a frame was read and Capture was clicked, so
                        // leaving the pane or a camera error discards the preview.
                        if (image == null || !choose.get()) return;
                        // The stored image is the last full-size frame read before the flag was
                        // seen, not the resized preview.
                        ImageData data = new ImageData(image);

                        if (!ctx.db.saveOrUpdate(data)) Platform.runLater(() -> Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error",
                                "Unable to communicate with the database. Please try again.").show());
                        else {
                            // The image row must be saved first so its id can be linked to the
                            // user; if the user update fails, the image row stays saved but
                            // unlinked.
                            user.setImageId(data.getId());
                            if (!ctx.db.update(user)) Platform.runLater(() -> Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error",
                                    "Unable to communicate with the database. Please try again.").show());
                        }

                        // Runs after either database outcome once a capture was attempted, so the
                        // User cache reloads.
                        ctx.db.cache.refresh(User.class);
                    }).start();
                }
            });
            GridPane.setValignment(newPicButton, VPos.CENTER); GridPane.setHalignment(newPicButton, HPos.CENTER);
            top.add(newPicButton, 1, 1);

            this.add(top, 0, 1);

            GridPane acctInfoGrid = new GridPane();

            // Columns of 12.5/25/25/25/12.5% add up to 100%. Info, passes and tickets take the
            // three middle columns and the outer two act as margins, with 25 pixels between
            // columns.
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

            // ID field that shows basic info for the user
            // "Date Joined", "Account Balance", "Card Received"
            // "four.o Credit"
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
            b1Grid.add(acctInfoLabel, 0, 0);

            GridPane b1ComponentsGrid = new GridPane();
            b1ComponentsGrid.setPadding(new Insets(5, 5, 5, 5));
            b1ComponentsGrid.setVgap(10.0);
            ColumnConstraints blcc1 = new ColumnConstraints();
            blcc1.setPercentWidth(50);
            ColumnConstraints blcc2 = new ColumnConstraints();
            blcc2.setPercentWidth(50); blcc2.setHgrow(Priority.ALWAYS);
            b1ComponentsGrid.getColumnConstraints().addAll(blcc1, blcc2);

            // Registration dates are shown as two-digit month, day and year separated by slashes.
            b1ComponentsGrid.add(new Label("Date Joined:"), 0, 0); DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            b1ComponentsGrid.add(new Label(dateFormat.format(user.getRegistration())), 1, 0);
            b1ComponentsGrid.add(new Label("Account Balance:"), 0, 1);
            // The balance comes from the database utility and is shown with two decimals, e.g.
            // 12.5 shows as "$12.50".
            Label balance = new Label(String.format("$%.2f", ctx.db.utility.balance(user)));
            b1ComponentsGrid.add(balance, 1, 1);
            b1ComponentsGrid.add(new Label("Card Received:"), 0, 2);
            Label cardLabel = new Label("");
            b1ComponentsGrid.add(cardLabel, 1, 2);
            Button printCard = new Button("Print Card");
            // The label is the opposite of applicableForCard: a user still applicable shows "No",
            // any other user "Yes".
            if (ctx.db.utility.applicableForCard(user)) {
                cardLabel.setText("No");
            } else {
                cardLabel.setText("Yes");
            }

            Button creditButton = new Button("four.o Credit");
            // Only operators at permission 5 or above may add credit; anyone else gets an error
            // naming the viewed user and the dialog is never shown.
            creditButton.setOnAction(event -> {
                if (ctx.user().getType().getPermission()  < 5) {
                    Dialogs.alert(AlertType.ERROR, "Insufficient Permissions", "Insufficient Permissions",
                            user.toTableString() + " cannot apply four.o credit to a user."
                    ).show();
                    return;
                }

                // The dialog starts at 0.00; its result is read as an Optional Float.
                DecimalDialog input = new DecimalDialog(0.00f);
                input.setTitle("four.o Credit Applicant");
                input.setHeaderText("four.o Credit Applicant");
                input.setContentText("How much of four.o credit would you like to apply?");

                input.getDialogPane().getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());
                // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so each label's minimum
                // height follows its preferred height and the text is not cut off.
                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label)
                        .forEach(node -> ((Label)node).setMinHeight(Double.NEGATIVE_INFINITY));

                Optional<Float> f = input.showAndWait();
                // Only a positive amount records a Fund dated now; zero, a negative value or a
                // cancelled dialog does nothing.
                if (f.isPresent() && f.get() > 0f) {
                    Fund fund = new Fund(user, new Date(), f.get());
                    // A failed save returns quietly, leaving the balance label as it was;
                    // otherwise the balance is read again from the database.
                    if (!ctx.db.saveOrUpdate(fund)) return;
                    balance.setText(String.format("$%.2f", ctx.db.utility.balance(user)));
                }
            });

            HBox box = new HBox(10);
            box.setAlignment(Pos.CENTER);
            box.getChildren().addAll(creditButton, printCard);

            b1ComponentsGrid.add(box, 0, 3, 2, 1);

            GridPane.setHalignment(printCard, HPos.CENTER);
            // Prints an ID card after checking, in order: a card printer is mapped, the operator
            // may print for this user, and the user has a stored photo.
            printCard.setOnAction(event -> {
                if (ctx.cardPrinter() == null) {
                    Dialogs.alert(
                            AlertType.WARNING, "Printer Error", "Printer Error",
                            "Card Printer has not been mapped.\nNavigate to settings and update before printing card."
                    ).show(); return;
                }

                // Operators below permission 5 may only print for users still applicable for a
                // card; permission 5 and above can override this.
                if (ctx.user().getType().getPermission() < 5 && !ctx.db.utility.applicableForCard(user)) {
                    Dialogs.alert(
                            AlertType.ERROR, "Insufficient Permissions", "Insufficient Permissions",
                            user.toTableString() + " is not applicable for a card. Only managers and above can override this setting."
                    ).show();
                    return;
                }

                // Print settings: a 2.125 by 3.37 inch printable area at 300x300 DPI and high
                // quality.
                HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                attr.add(new MediaPrintableArea(0f, 0f, 2.125f, 3.37f, MediaPrintableArea.INCH));
                attr.add(new PrinterResolution(300, 300, PrinterResolution.DPI));
                attr.add(PrintQuality.HIGH);

                Printer p = ctx.cardPrinter();

                if (ctx.db.utility.image(user) == null) {
                    Dialogs.alert(AlertType.ERROR, "Printing Error", "Printing Error",
                            "No image on file for " + user.getFirstName() + " " + user.getLastName() + "."
                    ).show();
                } else {
                    if (p != null) {
                        // The issue and print records are only written when the printer reports
                        // success.
                        if (p.print(new UserCard(ctx, user), attr)) {
                            // record the card issue and print in the db
                            CardIssue issue = new CardIssue(new Date(), null, user);
                            CardPrint print = new CardPrint(new Date(), null, user);

                            // The issue, print and user are saved in one saveOrUpdate call; only
                            // on success does the label change to "Yes" and the User cache reload.
                            if (ctx.db.saveOrUpdate(issue, print, user)) {
                                cardLabel.setText("Yes");
                                ctx.db.cache.refresh(User.class);
                            }
                            else Dialogs.alert(AlertType.ERROR, "Database Error", "Database Error",
                                    "Unable to communicate with the database. Please try again."
                            ).show();
                        } else
                            Dialogs.alert(
                                    AlertType.ERROR, "Printing Error", "Printing Error",
                                    "Unable to print card for " + user.getFirstName() + " " + user.getLastName() +
                                            ". Please try again."
                            ).show();
                    } else
                        Dialogs.alert(
                                AlertType.ERROR, "Printing Error", "Printing Error",
                                "Unable to communicate with card printer."
                        ).show();
                }
            });

            b1ComponentsGrid.setId("user-info-sp");
            GridPane.setFillWidth(b1ComponentsGrid, true);
            GridPane.setFillHeight(b1ComponentsGrid, true);
            b1Grid.add(b1ComponentsGrid, 0, 1);

            acctInfoGrid.add(b1Grid, 1, 0);

            // ID field that shows the user's purchased season passes
            GridPane b2Grid = new GridPane();
            ColumnConstraints b2c1 = new ColumnConstraints();
            b2c1.setPercentWidth(100); b2c1.setHgrow(Priority.ALWAYS);
            b2Grid.getColumnConstraints().addAll(b2c1);
            RowConstraints b2r1 = new RowConstraints();
            b2r1.setPercentHeight(15); b2r1.setVgrow(Priority.ALWAYS);
            RowConstraints b2r2 = new RowConstraints();
            b2r2.setPercentHeight(85); b2r2.setVgrow(Priority.ALWAYS);
            b2Grid.getRowConstraints().addAll(b2r1, b2r2);
            Label spLabel = new Label("Season Passes");
            spLabel.setId("user-info-title");
            GridPane.setHalignment(spLabel, HPos.CENTER);
            b2Grid.add(spLabel, 0, 0);

            // With no current semester the list is empty; otherwise it holds the user's passes
            // whose date falls between the semester's start and end dates.
            List<PurchasedPass> passes = semester == null ? new ArrayList<>() :
                    ctx.db.select(PurchasedPass.class).between(
                            "date", semester.getStartDate(), semester.getEndDate()
                    ).equals("user", user).find();

            ListView<PurchasedPass> seasonPassList = new ListView<>();
            ObservableList<PurchasedPass> passesObservable = FXCollections.observableArrayList(passes);
            seasonPassList.setItems(passesObservable);
            seasonPassList.setCellFactory(new Callback<ListView<PurchasedPass>, ListCell<PurchasedPass>>() {
                @Override
                public ListCell<PurchasedPass> call(ListView<PurchasedPass> param) {
                    return new ListCell<PurchasedPass>() {
                        @Override
                        protected void updateItem(PurchasedPass p, boolean bln) {
                            super.updateItem(p, bln);
                            // Rows show the pass's course name only when the product id is
                            // positive; any other row is blank.
                            if (p != null && p.getProduct().getId() > 0) setText(p.getPass().getCourse().getName().trim());
                            else setText("");
                        }
                    };
                }
            });

            b2Grid.add(seasonPassList, 0, 1);

            acctInfoGrid.add(b2Grid, 2, 0);

            // ID field that shows the user's purchased event tickets
            GridPane b3Grid = new GridPane();
            RowConstraints b3r1 = new RowConstraints();
            b3r1.setPercentHeight(15); b3r1.setVgrow(Priority.ALWAYS);
            RowConstraints b3r2 = new RowConstraints();
            b3r2.setPercentHeight(85); b3r2.setVgrow(Priority.ALWAYS);
            b3Grid.getRowConstraints().addAll(b3r1, b3r2);
            ColumnConstraints b3c1 = new ColumnConstraints();
            b3c1.setPercentWidth(100); b3c1.setHgrow(Priority.ALWAYS);
            b3Grid.getColumnConstraints().addAll(b3c1);

            Label tLabel = new Label("Tickets");
            tLabel.setId("user-info-title");
            GridPane.setHalignment(tLabel, HPos.CENTER);
            b3Grid.add(tLabel, 0, 0);

            // Session dates show as the full weekday name, abbreviated month and two-digit day.
            DateFormat day = new SimpleDateFormat("EEEE, MMM dd");

            // Same semester-bounded query as the passes, applied to the user's purchased tickets.
            List<PurchasedTicket> tickets = semester == null ? new ArrayList<>() :
                    ctx.db.select(PurchasedTicket.class).between("date", semester.getStartDate(),
                            semester.getEndDate()).equals("user", user).find();
            ListView<PurchasedTicket> ticketList = new ListView<>();
            ticketList.setEditable(false);
            ObservableList<PurchasedTicket> ticketsObservable = FXCollections.observableArrayList(tickets);
            ticketList.setItems(ticketsObservable);
            ticketList.setCellFactory(new Callback<ListView<PurchasedTicket>, ListCell<PurchasedTicket>>() {
                @Override
                public ListCell<PurchasedTicket> call(ListView<PurchasedTicket> param) {
                    return new ListCell<PurchasedTicket>() {
                        @Override
                        protected void updateItem(PurchasedTicket p, boolean bln) {
                            super.updateItem(p, bln);
                            // A ticket row shows "course heading - weekday, month day" only when
                            // its product id is positive; any other row is blank.
                            if (p != null && p.getProduct().getId() > 0)
                                setText(p.getSession().getCourse().getName() + " " + p.getSession().getHeading() +
                                        " - " + day.format(p.getSession().getStartDate()));
                            else setText("");
                        }
                    };
                }
            });

            // Double-clicking reprints the selected ticket after a confirmation; an unmapped
            // receipt printer or an empty selection stops it early.
            ticketList.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2) {
                    if (ctx.receiptPrinter() == null) {
                        Dialogs.alert(
                                AlertType.ERROR, "Printer Error", "Printer Error",
                                "Receipt printer has not been mapped.\nNavigate to settings and update this before sending transactions."
                        ).show(); return;
                    }

                    PurchasedTicket pt = ticketList.getSelectionModel().getSelectedItem();

                    if (pt == null) return;

                    HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                    // Receipt printable area of 3.1 by 11 inches.
                    attr.add(new MediaPrintableArea(0f, 0f, 3.1f, 11f, MediaPrintableArea.INCH));

                    Optional<ButtonType> type = Dialogs.alert(
                            AlertType.CONFIRMATION, "Print Confirmation", "Print Confirmation",
                            "Ticket: " + pt.getSession().getCourse().getName() + " " + pt.getSession().getHeading() + '\n' +
                                    "Would you like to reprint this ticket?"
                    ).showAndWait();

                    // Any answer except Cancel prints; closing the dialog with no result gives an
                    // empty Optional and skips printing.
                    if (type.isPresent() && type.get() != ButtonType.CANCEL) {
                        if (!ctx.receiptPrinter().print(new Ticket(pt), attr)) {
                            Dialogs.alert(
                                    AlertType.ERROR, "Printing Error", "Printing Error",
                                    "Unable to print ticket. Ensure Receipt Printer is connected."
                            ).show();
                        }
                    }
                }
            });

            b3Grid.add(ticketList, 0, 1);

            acctInfoGrid.add(b3Grid, 3, 0);

            // The account area goes into row 3 (20% of the height).
            this.add(acctInfoGrid, 0, 3);
        }

        /**
         * Rebuilds the list from a snapshot of the enrollment set, sorted by "course name + space
         * + professor name", because the HashSet has no stable order. The list's indices therefore
         * follow this sorted order, which the Delete-key handler relies on.
         */
        private void updateEnrollments() {
            ObservableList<Enrollment> eSCoursesObservable = FXCollections.observableArrayList(enrollments).sorted((o1, o2) -> {
                String o1String = o1.getSemesterCourse().getCourse().getName() + " " + o1.getSemesterCourse().getProfessor().getName();
                String o2String = o2.getSemesterCourse().getCourse().getName() + " " + o2.getSemesterCourse().getProfessor().getName();
                return o1String.compareTo(o2String);
            });
            // Replaces the items with a new sorted list on each call, so a list taken earlier from
            // the view does not change afterwards.
            eListView.setItems(eSCoursesObservable);
        }
    }
}
