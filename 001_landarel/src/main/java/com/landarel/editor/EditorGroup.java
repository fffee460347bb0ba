/*
 * Builds one shared registry that maps entity classes to JavaFX dialogs for editing and, for some
 * classes, creating or deleting records, and then routes each call to the right entry by the
 * object's runtime class. Each editor fills its controls from the entity and puts an event filter
 * on the Apply button that keeps the dialog open until the required fields pass. After Apply
 * closes the dialog, the editor copies the control values onto the entity and saves it through the
 * context's database. Callers get the instance from getGroup, may ask the can* methods what is
 * available, and then call edit, delete or create with an AppContext.
 */
package com.landarel.editor;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.location.Address;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.io.AppContext;
import com.landarel.ui.control.EnumComboBox;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.IntField;
import com.landarel.ui.control.text.LongField;
import com.landarel.ui.control.text.NumberTextField;
import com.landarel.ui.control.text.PhoneNumberTextField;
import com.landarel.util.State;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.hibernate.criterion.Restrictions;

/**
 * Registry of editing behaviour per model class. Instances are filled by chained add calls and
 * read by lookups keyed on the exact runtime class, so an object whose class is a subclass of a
 * registered model finds no entry.
 */
public class EditorGroup {
    /**
     * The shared instance, written only inside the synchronized getGroup and non-null only after
     * the whole registration chain has finished.
     */
    private static EditorGroup group;

    /**
     * Returns the shared registry and builds it on the first call. The whole chain of add calls is
     * evaluated before the assignment, so the field stays null until every entry is registered.
     * The method lock means concurrent first callers build it only once. The registered lambdas
     * only run later, so building the group opens no dialog and reads no data.
     */
    public synchronized static EditorGroup getGroup() {
        if (group == null)
            group = new EditorGroup()
                    .add(Address.class, new EditType<Address>(
                        (ctx, address) -> {//Editor
                            // Every dialog offers Apply and Cancel. The result converter below
                            // turns only Apply into a value, so Cancel gives an empty Optional
                            // from showAndWait.
                            Dialog<Address> dialog = Dialogs.dialog("Address Editor", "Address Editor", ButtonType.APPLY, ButtonType.CANCEL);
                            // Rows are stacked with 10 pixels between them. Each row puts its
                            // label in column 0 and its control in column 1 of a grid made by
                            // Layouts.
                            VBox box = new VBox(10.0f);

                            //Address heading
                            GridPane pane = Layouts.createSingleRowGrid(2);
                            pane.add(new Label("Heading"), 0, 0);
                            // Controls start with the entity's current values. Nothing is written
                            // back to the entity until Apply passes validation and the dialog has
                            // closed.
                            TextField heading = new TextField(address.getFieldOne());
                            pane.add(heading, 1, 0);

                            //Address subheading
                            GridPane pane2 = Layouts.createSingleRowGrid(2);
                            pane2.add(new Label("Subheading"), 0, 0);
                            TextField heading2 = new TextField(address.getFieldTwo());
                            pane2.add(heading2, 1, 0);

                            //Address city
                            GridPane pane3 = Layouts.createSingleRowGrid(2);
                            pane3.add(new Label("City"), 0, 0);
                            TextField city = new TextField(address.getCity());
                            pane3.add(city, 1, 0);

                            //Address state
                            GridPane pane4 = Layouts.createSingleRowGrid(2);
                            pane4.add(new Label("State"), 0, 0);
                            // The state choice gets the address's current state as its starting
                            // value and the full set of State constants as its options.
                            ComboBox<State> state = new EnumComboBox(address.getState(), State.values());
                            pane4.add(state, 1, 0);

                            //Address zipcode
                            GridPane pane5 = Layouts.createSingleRowGrid(2);
                            pane5.add(new Label("Zipcode"), 0, 0);
                            NumberTextField zipcode = new NumberTextField();
                            // The zipcode text is set after construction. The filter below only
                            // checks that this text is non-empty.
                            zipcode.setText(address.getZipcode());
                            pane5.add(zipcode, 1, 0);

                            //Aggregate all editors
                            box.getChildren().addAll(pane, pane2, pane3, pane4, pane5);

                            //Add content
                            dialog.getDialogPane().setContent(box);

                            //Build result
                            dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : address);

                            //Input validation check
                            ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                            // The filter sees the Apply action before the dialog does. Consuming
                            // the event keeps the dialog open, so invalid input is rejected
                            // without losing what the user typed. Apply is also the default
                            // button, so pressing Enter goes through the same filter.
                            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                            {
                                StringBuilder builder = new StringBuilder();
                                // Messages are collected so that every missing field is reported
                                // in one alert instead of stopping at the first. Text made only of
                                // spaces is not empty and passes.
                                if (heading.getText() == null || heading.getText().isEmpty())
                                    builder.append("Address heading is required.");

                                if (city.getText() == null || city.getText().isEmpty())
                                {
                                    // A newline is added only when a message already exists, so
                                    // the alert text never starts with a blank line. For example,
                                    // a missing city and a missing state give two lines with one
                                    // newline between them.
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address city is required.");
                                }

                                if (state.getValue() == null)
                                {
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address state is required.");
                                }

                                if (zipcode.getText() == null || zipcode.getText().isEmpty())
                                {
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address zipcode must be valid(non-empty, 6 characters)");
                                }


                                //Cancel closing if there are any errors
                                if (builder.length() > 0)
                                {
                                    // Consuming here is what stops the close. The alert is opened
                                    // with show, which returns at once, so the filter finishes
                                    // without waiting for the alert to be dismissed.
                                    event.consume();
                                    Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                                }
                            });

                            //Push changes to DB
                            Optional<Address> optional = dialog.showAndWait();
                            // The Optional is present only when Apply closed the dialog, because
                            // the converter returns this same address for Apply and null for
                            // anything else.
                            if (optional.isPresent())
                            {
                                // Values are copied onto the entity only now, after the dialog has
                                // closed, so a cancelled edit leaves the caller's object as it
                                // was.
                                address.setFieldOne(heading.getText());
                                address.setFieldTwo(heading2.getText());
                                address.setCity(city.getText());
                                address.setState(state.getValue());
                                address.setZipcode(zipcode.getText());
                                // Saves the changed instance. Because the edits were made in
                                // place, the caller's reference already holds the new values.
                                ctx.db.saveOrUpdate(address);
                            }
                        },

                        (ctx) -> { //Creator
                            // The creator builds a new Address instead of changing an existing
                            // one. It returns the saved instance, or null when the user cancels or
                            // the save reports failure.
                            Dialog<Address> dialog = Dialogs.dialog("Address Creator", "Address Creator", ButtonType.APPLY, ButtonType.CANCEL);
                            VBox box = new VBox(10.0f);

                            //Address heading
                            GridPane pane = Layouts.createSingleRowGrid(2);
                            pane.add(new Label("Heading"), 0, 0);
                            // All fields start empty, because there is no existing record to show.
                            TextField heading = new TextField();
                            pane.add(heading, 1, 0);

                            //Address subheading
                            GridPane pane2 = Layouts.createSingleRowGrid(2);
                            pane2.add(new Label("Subheading"), 0, 0);
                            TextField heading2 = new TextField();
                            pane2.add(heading2, 1, 0);

                            //Address city
                            GridPane pane3 = Layouts.createSingleRowGrid(2);
                            pane3.add(new Label("City"), 0, 0);
                            TextField city = new TextField();
                            pane3.add(city, 1, 0);

                            //Address state
                            GridPane pane4 = Layouts.createSingleRowGrid(2);
                            pane4.add(new Label("State"), 0, 0);
                            ComboBox<State> state = new EnumComboBox(State.values());
                            // Choosing the first state up front means a new address already has a
                            // state unless the user changes it.
                            state.getSelectionModel().selectFirst();
                            pane4.add(state, 1, 0);

                            //Address zipcode
                            GridPane pane5 = Layouts.createSingleRowGrid(2);
                            pane5.add(new Label("Zipcode"), 0, 0);
                            NumberTextField zipcode = new NumberTextField();
                            pane5.add(zipcode, 1, 0);

                            //Aggregate all creators
                            box.getChildren().addAll(pane, pane2, pane3, pane4, pane5);

                            //Add content
                            dialog.getDialogPane().setContent(box);

                            //Build result
                            dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : new Address(
                                    heading.getText(), heading2.getText(), city.getText(), state.getValue(), zipcode.getText()
                                    ));

                            //Input validation check
                            ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                            // This filter runs before the result converter, so the new Address is
                            // only built from field values that have passed these checks.
                            dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                            {
                                StringBuilder builder = new StringBuilder();
                                if (heading.getText() == null || heading.getText().isEmpty())
                                    builder.append("Address heading is required.");

                                if (city.getText() == null || city.getText().isEmpty())
                                {
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address city is required.");
                                }

                                if (state.getValue() == null)
                                {
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address state is required.");
                                }

                                if (zipcode.getText() == null || zipcode.getText().isEmpty())
                                {
                                    if (builder.length() > 0)
                                        builder.append("\n");
                                    builder.append("Address zipcode must be valid(non-empty, 6 characters)");
                                }


                                //Cancel closing if there are any errors
                                if (builder.length() > 0)
                                {
                                    event.consume();
                                    Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                                }
                            });

                            //Push new address to DB
                            Optional<Address> optional = dialog.showAndWait();
                            if (optional.isPresent())
                            {
                                // This is the object the converter built from the final field
                                // values. It has not been stored yet.
                                Address address = optional.get();
                                // The boolean from saveOrUpdate decides the result: a failed save
                                // gives null, so a null result covers both a cancel and a failed
                                // save.
                                return ctx.db.saveOrUpdate(address) ? address : null;
                            }
                            // Cancel leaves the Optional empty and nothing is created.
                            return null;
                        }))
                    .add(Building.class, new EditType<>((ctx, building) -> {
                                // Buildings carry only a name, so this editor has a single
                                // required field.
                                Dialog<Building> dialog = Dialogs.dialog("Building Editor", "Building Editor", ButtonType.APPLY, ButtonType.CANCEL);
                                VBox box = new VBox(10.0f);

                                //Building name
                                GridPane pane = Layouts.createSingleRowGrid(2);
                                pane.add(new Label("Name"), 0, 0);
                                TextField name = new TextField(building.getName());
                                pane.add(name, 1, 0);

                                //Aggregate all editors
                                box.getChildren().addAll(pane);

                                //Add content
                                dialog.getDialogPane().setContent(box);

                                //Build result
                                dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : building);

                                //Input validation check
                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                                {
                                    StringBuilder builder = new StringBuilder();
                                    // Only a missing or empty name is rejected here. Any other
                                    // text is accepted as it is.
                                    if (name.getText() == null || name.getText().isEmpty())
                                        builder.append("Building name is required.");

                                    //Cancel closing if there are any errors
                                    if (builder.length() > 0)
                                    {
                                        event.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                                    }
                                });

                                //Push changes to DB
                                Optional<Building> optional = dialog.showAndWait();
                                if (optional.isPresent())
                                {
                                    // The result from the Optional is not used beyond confirming
                                    // Apply, because it is the same building object that was
                                    // passed in.
                                    building.setName(name.getText());
                                    ctx.db.saveOrUpdate(building);
                                }
                            },

                            ctx -> {
                                // The building creator follows the address creator: checks in the
                                // filter, construction in the converter, and the save after
                                // showAndWait.
                                Dialog<Building> dialog = Dialogs.dialog("Building Creator", "Building Creator", ButtonType.APPLY, ButtonType.CANCEL);
                                VBox box = new VBox(10.0f);

                                //Building name
                                GridPane pane = Layouts.createSingleRowGrid(2);
                                pane.add(new Label("Name"), 0, 0);
                                TextField name = new TextField();
                                pane.add(name, 1, 0);

                                //Aggregate all creators
                                box.getChildren().addAll(pane);

                                //Add content
                                dialog.getDialogPane().setContent(box);

                                //Build result
                                dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : new Building(name.getText()));

                                //Input validation check
                                ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                                dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                                {
                                    StringBuilder builder = new StringBuilder();
                                    if (name.getText() == null || name.getText().isEmpty())
                                        builder.append("Building name is required.");

                                    //Cancel closing if there are any errors
                                    if (builder.length() > 0)
                                    {
                                        event.consume();
                                        Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                                    }
                                });

                                //Push new building to DB
                                Optional<Building> optional = dialog.showAndWait();
                                if (optional.isPresent())
                                {
                                    Building building = optional.get();
                                    // Returns the stored building, or null when saveOrUpdate
                                    // reports failure.
                                    return ctx.db.saveOrUpdate(building) ? building : null;
                                }
                                return null;
                    }))
                    .add(Classroom.class, new EditType<Classroom>((ctx, classroom) -> {
                        // Classrooms are edited by name, a building picked from the stored
                        // buildings, and an integer capacity.
                        Dialog<Classroom> dialog = Dialogs.dialog("Classroom Editor", "Classroom Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Classroom name
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Name"), 0, 0);
                        TextField name = new TextField(classroom.getName());
                        pane.add(name, 1, 0);

                        //Classroom building(via combobox)
                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Building"), 0, 0);
                        // The options are every Building row read when the dialog opens, with the
                        // classroom's current building as the starting value. Buildings added
                        // while the dialog is open are not listed.
                        ComboBox<Building> building = new TableItemComboBox<>(classroom.getBuilding(), ctx.db.select(Building.class).find());
                        pane2.add(building, 1, 0);

                        //Classroom capacity
                        GridPane pane3 = Layouts.createSingleRowGrid(2);
                        pane3.add(new Label("Capacity"), 0, 0);
                        // The capacity field starts with the current value. The filter checks its
                        // text, while the save reads its parsed value through getValue.
                        IntField capacity = new IntField(classroom.getCapacity());
                        pane3.add(capacity, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane, pane2, pane3);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : classroom);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (name.getText() == null || name.getText().isEmpty())
                                builder.append("Classroom heading is required.");

                            // A building must be chosen because the value goes straight onto the
                            // classroom when it is saved.
                            if (building.getValue() == null)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Classroom building is required.");
                            }

                            if (capacity.getText() == null || capacity.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Classroom capacity is required.");
                            }

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<Classroom> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            classroom.setName(name.getText());
                            classroom.setBuilding(building.getValue());
                            // Name, building and capacity are all copied before one saveOrUpdate,
                            // so the classroom is never saved with only some of the new values.
                            classroom.setCapacity(capacity.getValue());
                            ctx.db.saveOrUpdate(classroom);
                        }
                    }))
                    .add(Course.class, new EditType<Course>((ctx, course) -> {
                        // Courses are edited by name, description and two default prices.
                        // Description is the only field the filter does not require.
                        Dialog<Course> dialog = Dialogs.dialog("Course Editor", "Course Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Course name
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Name"), 0, 0);
                        TextField name = new TextField(course.getName());
                        pane.add(name, 1, 0);

                        //Course description
                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Description"), 0, 0);
                        TextField description = new TextField(course.getDescription());
                        pane2.add(description, 1, 0);

                        //Course hourly price
                        GridPane pane3 = Layouts.createSingleRowGrid(2);
                        pane3.add(new Label("Hourly Price"), 0, 0);
                        // Both price fields start with the course's current defaults, and the save
                        // reads them back through getValue.
                        DecimalTextField hourlyPrice = new DecimalTextField(course.getHourlyDefaultPrice());
                        pane3.add(hourlyPrice, 1, 0);

                        //Course season pass price
                        GridPane pane4 = Layouts.createSingleRowGrid(2);
                        pane4.add(new Label("Season Pass Price"), 0, 0);
                        DecimalTextField passPrice = new DecimalTextField(course.getSeasonPassDefaultPrice());
                        pane4.add(passPrice, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane, pane2, pane3, pane4);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : course);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (name.getText() == null || name.getText().isEmpty())
                                builder.append("Course name is required.");

                            // Price checks look only at whether text is present, so a price of 0
                            // is accepted.
                            if (hourlyPrice.getText() == null || hourlyPrice.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Course hourly price is required.");
                            }

                            if (passPrice.getText() == null || passPrice.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Course season pass price is required.");
                            }

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<Course> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            course.setName(name.getText());
                            course.setDescription(description.getText());
                            // Both default prices are replaced with the parsed field values in the
                            // same save.
                            course.setHourlyDefaultPrice(hourlyPrice.getValue());
                            course.setSeasonPassDefaultPrice(passPrice.getValue());
                            ctx.db.saveOrUpdate(course);
                        }
                    }))
                    .add(Fund.class, new EditType<Fund>((ctx, fund) -> {
                        // Funds expose only their amount for editing.
                        Dialog<Fund> dialog = Dialogs.dialog("Fund Editor", "Fund Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Fund amount
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Amount"), 0, 0);
                        DecimalTextField amount = new DecimalTextField(fund.getAmount());
                        pane.add(amount, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : fund);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (amount.getText() == null || amount.getText().isEmpty())
                                builder.append("Fund amount is required.");

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<Fund> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            // The amount becomes the parsed decimal and the fund is saved.
                            fund.setAmount(amount.getValue());
                            ctx.db.saveOrUpdate(fund);
                        }
                    }))
                    .add(Holiday.class, new EditType<Holiday>((ctx, holiday) -> {
                        // Holidays are edited by name and a date range. The pickers show dates
                        // only, with no time of day.
                        Dialog<Holiday> dialog = Dialogs.dialog("Holiday Editor", "Holiday Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Holiday name
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Name"), 0, 0);
                        TextField name = new TextField(holiday.getName());
                        pane.add(name, 1, 0);

                        //Holiday start date
                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Start Date"), 0, 0);
                        // The stored Date becomes a LocalDate in the system time zone and loses
                        // its time of day. For example, a start stored at 23:30 UTC shows as the
                        // next day in a zone two hours ahead of UTC.
                        DatePicker startDate = new DatePicker(holiday.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                        pane2.add(startDate, 1, 0);

                        //Holiday end date
                        GridPane pane3 = Layouts.createSingleRowGrid(2);
                        pane3.add(new Label("End Date"), 0, 0);
                        DatePicker endDate = new DatePicker(holiday.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                        pane3.add(endDate, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane, pane2, pane3);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : holiday);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (name.getText() == null || name.getText().isEmpty())
                                builder.append("Holiday name is required.");

                            if (startDate.getValue() == null)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Holiday start date is required.");
                            }

                            if (endDate.getValue() == null)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Holiday end date is required.");
                            }

                            // This runs only when both dates are set, so no null is compared.
                            // isAfter is strict, so a one-day holiday with equal start and end
                            // passes.
                            if (startDate.getValue() != null && endDate.getValue() != null && startDate.getValue().isAfter(endDate.getValue()))
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Holiday start date cannot be after the end date.");
                            }

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<Holiday> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            holiday.setName(name.getText());
                            // Dates are saved at the start of the chosen day in the system zone,
                            // so any earlier time of day is replaced by midnight.
                            holiday.setStartDate(Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                            // The end is also midnight, so a holiday picked from the 1st to the
                            // 3rd is stored as the 1st 00:00 to the 3rd 00:00.
                            holiday.setEndDate(Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                            ctx.db.saveOrUpdate(holiday);
                        }
                    }, (ctx, holiday) -> { //Deleter
                        // The deleter removes the holiday row at once without asking. Any
                        // confirmation has to come from the code that calls delete.
                        ctx.db.delete(holiday);
                    }))
                    .add(OvertimeSession.class, new EditType<OvertimeSession>((ctx, session) -> {
                        // Overtime sessions are edited by description, wage and a duration held as
                        // a long.
                        Dialog<OvertimeSession> dialog = Dialogs.dialog("Overtime Session Editor", "Overtime Session Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Session description
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Description"), 0, 0);
                        TextField description = new TextField(session.getDescription());
                        pane.add(description, 1, 0);

                        //Session wage
                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Wage"), 0, 0);
                        DecimalTextField wage = new DecimalTextField(session.getWage());
                        pane2.add(wage, 1, 0);

                        //Session duration
                        GridPane pane3 = Layouts.createSingleRowGrid(2);
                        pane3.add(new Label("Duration"), 0, 0);
                        // The duration is shown and saved as the raw long, with no unit conversion
                        // in this dialog.
                        LongField duration = new LongField(session.getDuration());
                        pane3.add(duration, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane, pane2, pane3);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : session);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (description.getText() == null || description.getText().isEmpty())
                                builder.append("Overtime session description is required.");

                            if (wage.getText() == null || wage.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Overtime session wage is required.");
                            }

                            if (duration.getText() == null || duration.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Overtime session duration is required.");
                            }

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<OvertimeSession> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            session.setDescription(description.getText());
                            session.setWage(wage.getValue());
                            // Description, wage and duration are all copied before the single
                            // save.
                            session.setDuration(duration.getValue());
                            ctx.db.saveOrUpdate(session);
                        }
                    }))
                .add(Payment.class, new EditType<Payment>((ctx, payment) -> {
                        // Payments are edited by type and amount, and both are required.
                        Dialog<Payment> dialog = Dialogs.dialog("Payment Editor", "Payment Editor", ButtonType.APPLY, ButtonType.CANCEL);
                        VBox box = new VBox(10.0f);

                        //Payment type
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Type"), 0, 0);
                        // The type choice gets the payment's current type as its starting value
                        // and all PaymentType constants as its options.
                        ComboBox<PaymentType> type = new EnumComboBox(payment.getType(), PaymentType.values());
                        pane.add(type, 1, 0);

                        //Payment amount
                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Amount"), 0, 0);
                        DecimalTextField amount = new DecimalTextField(payment.getAmount());
                        pane2.add(amount, 1, 0);

                        //Aggregate all editors
                        box.getChildren().addAll(pane, pane2);

                        //Add content
                        dialog.getDialogPane().setContent(box);

                        //Build result
                        dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : payment);

                        //Input validation check
                        ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                        dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                        {
                            StringBuilder builder = new StringBuilder();
                            if (type.getValue() == null)
                                builder.append("Payment type is required.");

                            if (amount.getText() == null || amount.getText().isEmpty())
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Payment amount is required.");
                            }

                            //Cancel closing if there are any errors
                            if (builder.length() > 0)
                            {
                                event.consume();
                                Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                            }
                        });

                        //Push changes to DB
                        Optional<Payment> optional = dialog.showAndWait();
                        if (optional.isPresent())
                        {
                            // Type and amount are written together, then saved with one
                            // saveOrUpdate call.
                            payment.setType(type.getValue());
                            payment.setAmount(amount.getValue());
                            ctx.db.saveOrUpdate(payment);
                        }
                    }))
                .add(Product.class, new EditType<Product>((ctx, product) -> {
                    // What can be edited depends on the product's type. Name and type can change
                    // only for food-and-drink or miscellaneous products, while price and limit can
                    // change for every product.
                    Dialog<Product> dialog = Dialogs.dialog("Product Editor", "Product Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Product name and type, only editable for food/drink and miscellaneous products
                    TextField name = new TextField(product.getName());
                    // The type options are only the two editable types, so an edit cannot move a
                    // product into any other type.
                    ComboBox<ProductType> type = new EnumComboBox(product.getType(), ProductType.FOOD_AND_DRINK, ProductType.MISCELLANEOUS);
                    // The name and type rows are created for every product but added to the dialog
                    // only for these two types. For other types they are never shown and are
                    // skipped on save.
                    if (product.getType() == ProductType.FOOD_AND_DRINK || product.getType() == ProductType.MISCELLANEOUS)
                    {
                        GridPane pane = Layouts.createSingleRowGrid(2);
                        pane.add(new Label("Name"), 0, 0);
                        pane.add(name, 1, 0);
                        box.getChildren().add(pane);

                        GridPane pane2 = Layouts.createSingleRowGrid(2);
                        pane2.add(new Label("Type"), 0, 0);
                        pane2.add(type, 1, 0);
                        box.getChildren().add(pane2);
                    }

                    //Product price
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("Price"), 0, 0);
                    DecimalTextField price = new DecimalTextField(product.getPrice());
                    pane3.add(price, 1, 0);

                    //Product limit
                    GridPane pane4 = Layouts.createSingleRowGrid(2);
                    pane4.add(new Label("Limit"), 0, 0);
                    IntField limit = new IntField(product.getLimit());
                    pane4.add(limit, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane3, pane4);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : product);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        // The name check uses the same type test as the layout above, so a hidden
                        // name field cannot block Apply.
                        if (product.getType() == ProductType.FOOD_AND_DRINK || product.getType() == ProductType.MISCELLANEOUS) {
                            if (name.getText() == null || name.getText().isEmpty())
                                builder.append("Product name is required.");
                        }

                        if (type.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product type is required.");
                        }

                        if (price.getText() == null || price.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product price is required.");
                        }

                        if (limit.getText() == null || limit.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product limit is required.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Product> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // The same type test again, so name and type are copied only when their
                        // rows were shown.
                        if (product.getType() == ProductType.FOOD_AND_DRINK || product.getType() == ProductType.MISCELLANEOUS)
                        {
                            product.setName(name.getText());
                            product.setType(type.getValue());
                        }
                        // Price and limit are copied for every product type.
                        product.setPrice(price.getValue());
                        product.setLimit(limit.getValue());
                        ctx.db.saveOrUpdate(product);
                    }
                },

                ctx -> {
                    // The product creator always shows name and type, and offers only the two
                    // types that are freely editable.
                    Dialog<Product> dialog = Dialogs.dialog("Product Editor", "Product Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Product name, type combo
                    TextField name = new TextField();
                    // Prompt texts show as hints while the fields are empty, since a new product
                    // has no values to show yet.
                    name.setPromptText("Name");
                    ComboBox<ProductType> type = new EnumComboBox<>(ProductType.FOOD_AND_DRINK, ProductType.MISCELLANEOUS);

                    //Product name
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Name"), 0, 0);
                    pane.add(name, 1, 0);
                    box.getChildren().add(pane);

                    //Product type
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Type"), 0, 0);
                    pane2.add(type, 1, 0);
                    box.getChildren().add(pane2);

                    //Product price
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("Price"), 0, 0);
                    DecimalTextField price = new DecimalTextField();
                    price.setPromptText("Price");
                    pane3.add(price, 1, 0);

                    //Product limit
                    GridPane pane4 = Layouts.createSingleRowGrid(2);
                    pane4.add(new Label("Limit"), 0, 0);
                    IntField limit = new IntField();
                    limit.setPromptText("Limit");
                    pane4.add(limit, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane3, pane4);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : new Product(name.getText(), type.getValue(), price.getValue(), limit.getValue()));

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    // The converter reads price and limit through getValue only after this filter
                    // has accepted their text.
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (name.getText() == null || name.getText().isEmpty())
                            builder.append("Product name is required.");

                        if (type.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product type is required.");
                        }

                        if (price.getText() == null || price.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product price is required.");
                        }

                        if (limit.getText() == null || limit.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Product limit is required.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push new product to DB
                    Optional<Product> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // The new product from the converter is saved here. Null is returned if
                        // the save reports failure.
                        Product product = optional.get();
                        return ctx.db.saveOrUpdate(product) ? product : null;
                    }
                    return null;
                }))
                .add(Professor.class, new EditType<Professor>((ctx, professor) -> {
                    // Professors have only a name to edit.
                    Dialog<Professor> dialog = Dialogs.dialog("Professor Editor", "Professor Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Professor name
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Name"), 0, 0);
                    TextField name = new TextField(professor.getName());
                    pane.add(name, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : professor);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (name.getText() == null || name.getText().isEmpty())
                            builder.append("Professor name is required.");

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Professor> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // The new name is applied and the professor saved.
                        professor.setName(name.getText());
                        ctx.db.saveOrUpdate(professor);
                    }
                }))
                .add(Room.class, new EditType<Room>((ctx, room) -> {
                    // Rooms are edited by name, the store they belong to, and capacity.
                    Dialog<Room> dialog = Dialogs.dialog("Room Editor", "Room Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Room name
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Name"), 0, 0);
                    TextField name = new TextField(room.getName());
                    pane.add(name, 1, 0);

                    //Store
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Store"), 0, 0);
                    // The store options are every Store row read when the dialog opens, starting
                    // at the room's current store.
                    ComboBox<Store> store = new TableItemComboBox<>(room.getStore(), ctx.db.select(Store.class).find());
                    pane2.add(store, 1, 0);

                    //Room capacity
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("Capacity"), 0, 0);
                    IntField capacity = new IntField(room.getCapacity());
                    pane3.add(capacity, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane2, pane3);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : room);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (name.getText() == null || name.getText().isEmpty())
                            builder.append("Room name is required.");

                        if (store.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Room store is required.");
                        }

                        if (capacity.getText() == null || capacity.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Room capacity is required.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Room> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        room.setName(name.getText());
                        // Name, store and capacity are copied together before the save.
                        room.setStore(store.getValue());
                        room.setCapacity(capacity.getValue());
                        ctx.db.saveOrUpdate(room);
                    }
                }))
                .add(SeasonPass.class, new EditType<SeasonPass>((ctx, pass) -> {
                    // A season pass's price is held by its product, so this editor reads and
                    // writes the product and not the pass.
                    Dialog<SeasonPass> dialog = Dialogs.dialog("Season Pass Editor", "Season Pass Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Pass price
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Price"), 0, 0);
                    // The price field starts with the product's price, reached through the pass.
                    DecimalTextField price = new DecimalTextField(pass.getProduct().getPrice());
                    pane.add(price, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : pass);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (price.getText() == null || price.getText().isEmpty())
                            builder.append("Season pass price is required.");

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<SeasonPass> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // Only the product is changed and saved. The pass object itself is not
                        // saved by this editor.
                        pass.getProduct().setPrice(price.getValue());
                        ctx.db.saveOrUpdate(pass.getProduct());
                    }
                }))
                .add(Semester.class, new EditType<Semester>((ctx, semester) -> {
                    // Semesters combine a date range with a decimal credit multiplier and two
                    // integer limits.
                    Dialog<Semester> dialog = Dialogs.dialog("Semester Editor", "Semester Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Semester name
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Name"), 0, 0);
                    TextField name = new TextField(semester.getName());
                    pane.add(name, 1, 0);

                    //Semester start date
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Start Date"), 0, 0);
                    // As with holidays, the time of day is dropped when the stored Date becomes a
                    // LocalDate in the system zone.
                    DatePicker startDate = new DatePicker(semester.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                    pane2.add(startDate, 1, 0);

                    //Semester end date
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("End Date"), 0, 0);
                    DatePicker endDate = new DatePicker(semester.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                    pane3.add(endDate, 1, 0);

                    //Semester credit multiplier
                    GridPane pane4 = Layouts.createSingleRowGrid(2);
                    pane4.add(new Label("Credit Multiplier"), 0, 0);
                    DecimalTextField multiplier = new DecimalTextField(semester.getCreditMultiplier());
                    pane4.add(multiplier, 1, 0);

                    //Semester check limit
                    GridPane pane5 = Layouts.createSingleRowGrid(2);
                    pane5.add(new Label("Check Limit"), 0, 0);
                    IntField checkLimit = new IntField(semester.getCheckMaximumAmount());
                    pane5.add(checkLimit, 1, 0);

                    //Semester credit limit
                    GridPane pane6 = Layouts.createSingleRowGrid(2);
                    pane6.add(new Label("Credit Limit"), 0, 0);
                    IntField creditLimit = new IntField(semester.getCreditMaximumAmount());
                    pane6.add(creditLimit, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane2, pane3, pane4, pane5, pane6);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : semester);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (name.getText() == null || name.getText().isEmpty())
                            builder.append("Semester name is required.");

                        if (startDate.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester start date is required.");
                        }

                        if (endDate.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester end date is required.");
                        }

                        // Equal start and end dates pass. Only a start strictly after the end is
                        // rejected, and only when both are set.
                        if (startDate.getValue() != null && endDate.getValue() != null && startDate.getValue().isAfter(endDate.getValue()))
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester start date cannot be after the end date.");
                        }

                        if (multiplier.getText() == null || multiplier.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester credit multipler is required.");
                        }

                        if (checkLimit.getText() == null || checkLimit.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester check limit is required.");
                        }

                        if (creditLimit.getText() == null || creditLimit.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Semester credit limit is required.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Semester> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        semester.setName(name.getText());
                        // The saved start and end become local midnight of the chosen days.
                        semester.setStartDate(Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                        semester.setEndDate(Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                        semester.setCreditMultiplier(multiplier.getValue());
                        semester.setCheckMaximumAmount(checkLimit.getValue());
                        // All six values are copied before the single save, so the limits and the
                        // multiplier change together with the dates.
                        semester.setCreditMaximumAmount(creditLimit.getValue());
                        ctx.db.saveOrUpdate(semester);
                    }
                }))
                .add(SemesterCourse.class, new EditType<SemesterCourse>((ctx, course) -> {
                    // A semester course has an offered flag and a check price. The check box
                    // always has a value, so only the price is validated.
                    Dialog<SemesterCourse> dialog = Dialogs.dialog("Semester Course Editor", "Semester Course Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Course offered status
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Offered"), 0, 0);
                    CheckBox offered = new CheckBox();
                    offered.setSelected(course.isOffered());
                    pane.add(offered, 1, 0);

                    //Course check price
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Check Price"), 0, 0);
                    DecimalTextField price = new DecimalTextField(course.getBetaCheckDefaultPrice());
                    pane2.add(price, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane2);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : course);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (price.getText() == null || price.getText().isEmpty())
                            builder.append("Semester course check price is required.");

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<SemesterCourse> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // The offered flag and the price are written together and saved once.
                        course.setOffered(offered.isSelected());
                        course.setBetaCheckDefaultPrice(price.getValue());
                        ctx.db.saveOrUpdate(course);
                    }
                }))
                .add(Store.class, new EditType<Store>((ctx, store) -> {
                    // Stores are edited by nickname, an address picked from the stored addresses,
                    // a phone number, and a class delay held as a long.
                    Dialog<Store> dialog = Dialogs.dialog("Store Editor", "Store Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Store nickname
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Nickname"), 0, 0);
                    TextField nickname = new TextField(store.getNickname());
                    pane.add(nickname, 1, 0);

                    //Store address
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Address"), 0, 0);
                    // Every Address row is loaded for the choice, so an address made with the
                    // address creator can be picked the next time this dialog opens.
                    ComboBox<Address> address = new TableItemComboBox<>(store.getAddress(), ctx.db.select(Address.class).find());
                    pane2.add(address, 1, 0);

                    //Store phone number
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("Phone Number"), 0, 0);
                    PhoneNumberTextField phone = new PhoneNumberTextField();
                    // The phone field's text is set from the stored number after construction.
                    phone.setText(store.getPhoneNumber());
                    pane3.add(phone, 1, 0);

                    //Store class delay
                    GridPane pane4 = Layouts.createSingleRowGrid(2);
                    pane4.add(new Label("Class Delay"), 0, 0);
                    // The class delay is shown and saved as the raw long, with no unit conversion
                    // here.
                    LongField delay = new LongField(store.getClassDelay());
                    pane4.add(delay, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane2, pane3, pane4);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : store);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (nickname.getText() == null || nickname.getText().isEmpty())
                            builder.append("Store nickname is required.");

                        if (address.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Store address is required.");
                        }

                        // The check reads the field's text, while the save below reads
                        // getPhoneNumber from the same field.
                        if (phone.getText() == null || phone.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Store phone number is required.");
                        }

                        if (delay.getText() == null || delay.getText().isEmpty())
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Store class delay is required.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Store> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        store.setNickname(nickname.getText());
                        store.setAddress(address.getValue());
                        store.setPhoneNumber(phone.getPhoneNumber());
                        store.setClassDelay(delay.getValue());
                        // Nickname, address, phone number and delay are all applied before one
                        // save.
                        ctx.db.saveOrUpdate(store);
                    }
                }))
                .add(Terminal.class, new EditType<Terminal>((ctx, terminal) -> {
                    // Terminals are edited only by the store they belong to.
                    Dialog<Terminal> dialog = Dialogs.dialog("Terminal Editor", "Terminal Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Store
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Store"), 0, 0);
                    // The options are all stored stores, starting at the terminal's current store.
                    ComboBox<Store> store = new TableItemComboBox<>(terminal.getStore(), ctx.db.select(Store.class).find());
                    pane.add(store, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : terminal);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (store.getValue() == null)
                            builder.append("Terminal store is required.");

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<Terminal> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // The chosen store replaces the old one and the terminal is saved.
                        terminal.setStore(store.getValue());
                        ctx.db.saveOrUpdate(terminal);
                    }
                }))
                .add(TutoringSession.class, new EditType<TutoringSession>((ctx, session) -> {
                    // Used only to describe conflicting sessions in the warning below: full
                    // weekday name, short month and two-digit day, as in Monday, Mar 04.
                    DateFormat day = new SimpleDateFormat("EEEE, MMM dd"); //Displayed day
                    // A short time style from the default locale, used for the start and end times
                    // of each conflict line.
                    DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT); //Displayed time

                    // Tutoring sessions have the fullest editor: text headings, a date plus
                    // twelve-hour time for start and end, tutor, room, check limit and beta flag.
                    // The filter has two stages: hard errors that block Apply, then overlap
                    // warnings the user may override.
                    Dialog<TutoringSession> dialog = Dialogs.dialog("Tutoring Session Editor", "Tutoring Session Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Session heading
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Heading"), 0, 0);
                    // There are two headings, and the filter requires at least one of them.
                    TextField heading = new TextField(session.getHeading());
                    pane.add(heading, 1, 0);

                    //Session heading 2
                    GridPane pane0 = Layouts.createSingleRowGrid(2);
                    pane0.add(new Label("Heading 2"), 0, 0);
                    TextField heading2 = new TextField(session.getHeading2());
                    pane0.add(heading2, 1, 0);

                    //Session subheading
                    GridPane pane1 = Layouts.createSingleRowGrid(2);
                    pane1.add(new Label("Subheading"), 0, 0);
                    // Subheading and description are saved as typed and are not required by the
                    // filter.
                    TextField subheading = new TextField(session.getSubheading());
                    pane1.add(subheading, 1, 0);

                    //Session description
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("Description"), 0, 0);
                    TextField description = new TextField(session.getDescription());
                    pane2.add(description, 1, 0);

                    //Session start date
                    GridPane pane3 = Layouts.createSingleRowGrid(2);
                    pane3.add(new Label("Start Date"), 0, 0);
                    // The start row stacks the date picker above a row of hour, minute and AM/PM
                    // spinners.
                    VBox date = new VBox(10.0f);
                    DatePicker startDate = new DatePicker(session.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

                    //Time Spinner
                    Calendar cal = Calendar.getInstance();
                    // A Calendar in the default zone splits the stored start into twelve-hour
                    // parts for the spinners.
                    cal.setTime(session.getStartDate());
                    HBox timePane = new HBox(10.0f);
                    // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12: 00:30 shows as 12 with
                    // AM and 12:30 shows as 12 with PM. Wrap-around lets stepping past 12 go back
                    // to 1.
                    Spinner<Integer> startHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                    startHour.getValueFactory().setWrapAround(true);
                    startHour.setEditable(true);
                    startHour.setPrefWidth(85.0f);

                    // The arrows move 15 minutes at a time, but the spinner is editable, so other
                    // minutes within 0 to 59 can be typed.
                    Spinner<Integer> startMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) startMinute.getValueFactory()).setAmountToStepBy(15);
                    startMinute.getValueFactory().setWrapAround(true);
                    startMinute.setEditable(true);
                    startMinute.setPrefWidth(85.0f);

                    // The period spinner holds only AM and PM and is not made editable, so it can
                    // only be stepped between those two.
                    Spinner<String> startPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory<String>(FXCollections.observableArrayList(new String[] {"AM", "PM"})));
                    startPeriod.getValueFactory().setWrapAround(true);
                    startPeriod.setPrefWidth(80.0f);
                    // AM_PM is 0 before noon, which selects AM. Any other value selects PM.
                    startPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    timePane.getChildren().addAll(startHour, startMinute, startPeriod);

                    date.getChildren().addAll(startDate, timePane);
                    pane3.add(date, 1, 0);

                    //Session end date
                    GridPane pane4 = Layouts.createSingleRowGrid(2);
                    pane4.add(new Label("End Date"), 0, 0);
                    // The shared Calendar is moved to the end date only after the start spinners
                    // have taken their values, so the start values are not affected.
                    DatePicker endDate = new DatePicker(session.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

                    //Time Spinner
                    cal.setTime(session.getEndDate());
                    VBox date2 = new VBox(10.0f);
                    HBox timePane2 = new HBox(10.0f);
                    // The end hour uses the same 0-to-12 mapping as the start hour.
                    Spinner<Integer> endHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                    endHour.getValueFactory().setWrapAround(true);
                    endHour.setEditable(true);
                    endHour.setPrefWidth(85.0f);

                    Spinner<Integer> endMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) endMinute.getValueFactory()).setAmountToStepBy(15);
                    endMinute.getValueFactory().setWrapAround(true);
                    endMinute.setEditable(true);
                    endMinute.setPrefWidth(85.0f);

                    Spinner<String> endPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory<String>(FXCollections.observableArrayList(new String[] {"AM", "PM"})));
                    endPeriod.getValueFactory().setWrapAround(true);
                    endPeriod.setPrefWidth(80.0f);
                    endPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    timePane2.getChildren().addAll(endHour, endMinute, endPeriod);

                    date2.getChildren().addAll(endDate, timePane2);
                    pane4.add(date2, 1, 0);

                    //Session tutor: users with permission 4, plus two specific users with permission 6
                    GridPane pane5 = Layouts.createSingleRowGrid(2);
                    pane5.add(new Label("Tutor"), 0, 0);
                    // Candidates are users whose type is the first UserType with permission 4, or
                    // whose type is the first one with permission 6 and whose first and last names
                    // exactly match one of two fixed pairs. The three conditions are joined with
                    // OR, and the list is read once when the dialog opens.
                    ComboBox<User> tutor = new TableItemComboBox<>(session.getTutor(), ctx.db.select(User.class)
                                                                .add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()),
                                                                    Restrictions.and(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 6).first()), Restrictions.eq("firstName", "Pat"), Restrictions.eq("lastName", "Sample")),
                                                                    Restrictions.and(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 6).first()), Restrictions.eq("firstName", "Sam"), Restrictions.eq("lastName", "Example"))))
                                                                .find());
                    pane5.add(tutor, 1, 0);

                    //Session room
                    GridPane pane6 = Layouts.createSingleRowGrid(2);
                    pane6.add(new Label("Room"), 0, 0);
                    // The room options are all stored rooms, starting at the session's current
                    // room.
                    ComboBox<Room> room = new TableItemComboBox<>(session.getRoom(), ctx.db.select(Room.class).find());
                    pane6.add(room, 1, 0);

                    //Session check limit
                    GridPane pane7 = Layouts.createSingleRowGrid(2);
                    pane7.add(new Label("Check Limit"), 0, 0);
                    // The beta check limit starts with its stored value and is read back with
                    // getValue on save.
                    IntField limit = new IntField(session.getBetaCheckLimit());
                    pane7.add(limit, 1, 0);

                    //Session beta status
                    GridPane pane8 = Layouts.createSingleRowGrid(2);
                    pane8.add(new Label("Beta"), 0, 0);
                    // Beta is a plain check box, and its state is copied on save.
                    CheckBox beta = new CheckBox();
                    beta.setSelected(session.isBeta());
                    pane8.add(beta, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane0, pane1, pane2, pane3, pane4, pane5, pane6, pane7, pane8);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : session);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        // Only one of the two headings must be filled. The message appears only
                        // when both are empty.
                        if ((heading.getText() == null || heading.getText().isEmpty()) && (heading2.getText() == null || heading2.getText().isEmpty()))
                            builder.append("Tutoring session heading is required.");

                        if (startDate.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Tutoring session start date is required.");
                        }

                        if (endDate.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Tutoring session end date is required.");
                        }

                        // Full instants are built from date, hour, minute and period. The hour is
                        // hour mod 12, plus 12 for PM, so 12 AM becomes 0, 12 PM becomes 12 and 3
                        // PM becomes 15. after is strict, so a start equal to the end passes.
                        if (startDate.getValue() != null && endDate.getValue() != null && Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()).after(Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant())))
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Tutoring session start date must be before or equal to the end date.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            // Hard errors stop the dialog from closing and show the error alert.
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }

                        //Conflict errors
                        builder = new StringBuilder();
                        // The overlap and length checks need both dates and are skipped when
                        // either is missing.
                        if (startDate.getValue() != null && endDate.getValue() != null)
                        {
                            // toHours truncates, so 4 h 59 min gives 4 and passes, while exactly 5
                            // h gives 5 and is flagged. A negative span gives a negative count and
                            // is not flagged here.
                            if (TimeUnit.MILLISECONDS.toHours(Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()).getTime() -
                                    Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()).getTime()) >= 5)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                builder.append("Tutoring session length must be under 5 hours.");
                            }

                            //Room check
                            List<TutoringSession> overlappingRoomSessions = ctx.db.select(TutoringSession.class)
                                    .propertyNotEquals("startDate", "endDate")
                                    .equals("postponed", false)
                                    .equals("canceled", false)
                                    .equals("room", room.getValue())
                                    .less("startDate", Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))
                                    .greater("endDate", Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))
                                    .find();
                            // The query above finds sessions in the same room that are not
                            // postponed or canceled, start before this session's end and end after
                            // its start. Because both bounds are strict, sessions that only touch,
                            // such as one ending at 15:00 and one starting at 15:00, do not
                            // conflict. Sessions whose start equals their end are left out.
                            // Removing entries equal to the edited session stops it from
                            // conflicting with its own stored row.
                            overlappingRoomSessions.removeIf(s -> s.equals(session));

                            if (overlappingRoomSessions.size() > 0)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                // The warning names the room by its table string, then lists one
                                // indented line per conflicting session.
                                builder.append(room.getValue().toTableString()).append(" is in use during this time!");
                                // Each line gives course name and heading, then " : ", the weekday
                                // date, a comma, and the start and end times joined by " - ".
                                for (TutoringSession s : overlappingRoomSessions)
                                    builder.append("\n\t").append(s.getCourse().getName()).append(" ").append(s.getHeading())
                                            .append(" : ").append(day.format(s.getStartDate())).append(", ").append(time.format(s.getStartDate()))
                                            .append(" - ").append(time.format(s.getEndDate()));
                            }

                            //Tutor check
                            List<TutoringSession> overlappingTutorSessions = ctx.db.select(TutoringSession.class)
                                    .propertyNotEquals("startDate", "endDate")
                                    .equals("postponed", false)
                                    .equals("canceled", false)
                                    .equals("tutor", tutor.getValue())
                                    .less("startDate", Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))
                                    .greater("endDate", Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))
                                    .find();
                            // The same overlap rule applied to the tutor. Room and tutor conflicts
                            // can both appear in one warning.
                            overlappingTutorSessions.removeIf(s -> s.equals(session));

                            if (overlappingTutorSessions.size() > 0)
                            {
                                if (builder.length() > 0)
                                    builder.append("\n");
                                // The tutor is named by its table string, followed by the same
                                // kind of indented lines as for the room.
                                builder.append(tutor.getValue().toTableString()).append(" is already tutoring during this time!");
                                for (TutoringSession s : overlappingTutorSessions)
                                    builder.append("\n\t").append(s.getCourse().getName()).append(" ").append(s.getHeading())
                                            .append(" : ").append(day.format(s.getStartDate())).append(", ").append(time.format(s.getStartDate()))
                                            .append(" - ").append(time.format(s.getEndDate()));
                            }
                        }

                        //Warn about conflicts and cancel closing only if the user chooses to
                        if (builder.length() > 0)
                        {
                            // Conflicts only warn. This alert waits for an answer and offers Apply
                            // and Cancel.
                            Optional<ButtonType> optionalError = Dialogs.alert(Alert.AlertType.WARNING, "Creation Error", "Creation Error", builder.toString(), ButtonType.APPLY, ButtonType.CANCEL).showAndWait();
                            // Only a Cancel result keeps the editor open. Any other result,
                            // including an empty one, lets the session be saved despite the
                            // conflicts.
                            if (optionalError.isPresent() && optionalError.get() == ButtonType.CANCEL)
                                event.consume();
                        }
                    });

                    //Push changes to DB
                    Optional<TutoringSession> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        session.setHeading(heading.getText());
                        session.setHeading2(heading2.getText());
                        session.setSubheading(subheading.getText());
                        session.setDescription(description.getText());
                        // The same hour mapping as in the filter turns the spinners into the
                        // stored start. For example, 2:45 PM on the chosen day becomes 14:45 in
                        // the system zone.
                        session.setStartDate(Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
                        session.setEndDate(Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
                        session.setTutor(tutor.getValue());
                        session.setRoom(room.getValue());
                        session.setBeta(beta.isSelected());
                        session.setBetaCheckLimit(limit.getValue());
                        // Every field is written before one save of the session.
                        ctx.db.saveOrUpdate(session);
                    }
                }))
                .add(WorkSession.class, new EditType<WorkSession>((ctx, session) -> {
                    // Work sessions edit only a start and end date-time, with the same picker and
                    // twelve-hour spinner layout as tutoring sessions.
                    Dialog<WorkSession> dialog = Dialogs.dialog("Work Session Editor", "Work Session Editor", ButtonType.APPLY, ButtonType.CANCEL);
                    VBox box = new VBox(10.0f);

                    //Session start date
                    GridPane pane = Layouts.createSingleRowGrid(2);
                    pane.add(new Label("Start Date"), 0, 0);
                    VBox date = new VBox(10.0f);
                    DatePicker startDate = new DatePicker(session.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

                    //Time Spinner
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(session.getStartDate());
                    HBox timePane = new HBox(10.0f);
                    Spinner<Integer> startHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                    startHour.getValueFactory().setWrapAround(true);
                    startHour.setEditable(true);
                    startHour.setPrefWidth(85.0f);

                    Spinner<Integer> startMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) startMinute.getValueFactory()).setAmountToStepBy(15);
                    startMinute.getValueFactory().setWrapAround(true);
                    startMinute.setEditable(true);
                    startMinute.setPrefWidth(85.0f);

                    Spinner<String> startPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory<String>(FXCollections.observableArrayList(new String[] {"AM", "PM"})));
                    startPeriod.getValueFactory().setWrapAround(true);
                    startPeriod.setPrefWidth(80.0f);
                    startPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    timePane.getChildren().addAll(startHour, startMinute, startPeriod);

                    date.getChildren().addAll(startDate, timePane);
                    pane.add(date, 1, 0);

                    //Session end date
                    GridPane pane2 = Layouts.createSingleRowGrid(2);
                    pane2.add(new Label("End Date"), 0, 0);
                    // A session with no end date opens with the current date and time as its end.
                    // Saving always writes an end, so Apply fills it in.
                    DatePicker endDate = new DatePicker((session.getEndDate() == null ? new Date() : session.getEndDate()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

                    //Time Spinner
                    cal.setTime(session.getEndDate() == null ? new Date() : session.getEndDate());
                    VBox date2 = new VBox(10.0f);
                    HBox timePane2 = new HBox(10.0f);
                    Spinner<Integer> endHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                    endHour.getValueFactory().setWrapAround(true);
                    endHour.setEditable(true);
                    endHour.setPrefWidth(85.0f);

                    Spinner<Integer> endMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory) endMinute.getValueFactory()).setAmountToStepBy(15);
                    endMinute.getValueFactory().setWrapAround(true);
                    endMinute.setEditable(true);
                    endMinute.setPrefWidth(85.0f);

                    Spinner<String> endPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory<String>(FXCollections.observableArrayList(new String[] {"AM", "PM"})));
                    endPeriod.getValueFactory().setWrapAround(true);
                    endPeriod.setPrefWidth(80.0f);
                    endPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

                    timePane2.getChildren().addAll(endHour, endMinute, endPeriod);

                    date2.getChildren().addAll(endDate, timePane2);
                    pane2.add(date2, 1, 0);

                    //Aggregate all editors
                    box.getChildren().addAll(pane, pane2);

                    //Add content
                    dialog.getDialogPane().setContent(box);

                    //Build result
                    dialog.setResultConverter((button) -> button != ButtonType.APPLY ? null : session);

                    //Input validation check
                    ((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
                    dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, (event) ->
                    {
                        StringBuilder builder = new StringBuilder();
                        if (startDate.getValue() == null)
                            builder.append("Work session start date is required.");

                        if (endDate.getValue() == null)
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Work session end date is required.");
                        }

                        // Equal start and end pass. Work sessions get no length or overlap checks,
                        // only this ordering check.
                        if (startDate.getValue() != null && endDate.getValue() != null && Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()).after(Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant())))
                        {
                            if (builder.length() > 0)
                                builder.append("\n");
                            builder.append("Work session start date must be before or equal to the end date.");
                        }

                        //Cancel closing if there are any errors
                        if (builder.length() > 0)
                        {
                            event.consume();
                            Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
                        }
                    });

                    //Push changes to DB
                    Optional<WorkSession> optional = dialog.showAndWait();
                    if (optional.isPresent())
                    {
                        // Start and end are rebuilt from picker and spinners with the same hour
                        // mapping, then saved together.
                        session.setStartDate(Date.from(startDate.getValue().atTime(startHour.getValue() % 12 + ("AM".equals(startPeriod.getValue()) ? 0 : 12), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
                        session.setEndDate(Date.from(endDate.getValue().atTime(endHour.getValue() % 12 + ("AM".equals(endPeriod.getValue()) ? 0 : 12), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
                        ctx.db.saveOrUpdate(session);
                    }
                }));
        // Every later call returns this same instance without registering anything again.
        return group;
    }

    /**
     * The registry, keyed by exact model class. The signature of add pairs each Class<T> key with
     * an EditType<T>, which keeps the unchecked casts in the lookups below consistent.
     */
    private final Map<Class<?>, EditType<?>> editors = new HashMap<>();

    /**
     * Adds a new editor type and associates it with a model class.
     * @param model - class that the editor type revolves around
     * @param editor - editor type to change model objects
     * @param <T> - model type parameter
     */
    public <T> EditorGroup add(Class<T> model, EditType<T> editor) {
        // A second add for the same class replaces the earlier entry.
        editors.put(model, editor);
        // Returning this lets getGroup chain the registrations.
        return this;
    }

    /**
     * Returns true if the model class has an associated editor type,
     * false otherwise.
     * @param model - model class to lookup
     * @return whether an editor type is associated with the class
     */
    public boolean contains(Class<?> model) {
        // True for any registered class, whether or not its EditType has an editor, creator or
        // deleter.
        return editors.containsKey(model);
    }

    /**
     * Returns true if the associated model class has an editor,
     * false otherwise.
     * @param model - model class to lookup
     * @return whether an editor is associated with the class
     */
    public boolean canEdit(Class<?> model) {
        // Needs a registration with a non-null editor. Unlike the object form, it does not ask the
        // editor about any particular instance.
        return contains(model) && editors.get(model).editor() != null && editors.get(model).editor() != null;
    }

    /**
     * Returns true if the editor can edit an object.
     * @param t - object to edit
     * @param <T> - editor parameter
     * @return whether the editor can edit the object
     */
    public <T> boolean canEdit(T t) {
        // Uses the object's runtime class, so an instance of a subclass of a registered model
        // gives false. The final answer comes from the editor's own canEdit for this object, and
        // the cast matches the pairing kept by add.
        return t != null && contains(t.getClass()) && editors.get(t.getClass()).editor() != null &&
                ((Editor<T>) editors.get(t.getClass()).editor()).canEdit(t);
    }

    /**
     * Returns true if the associated model class has a deleter,
     * false otherwise.
     * @param model - model class to lookup
     * @return whether a deleter is associated with the class
     */
    public boolean canDelete(Class<?> model) {
        // True only when a deleter is registered for the class. No particular object is checked.
        return contains(model) && editors.get(model).deleter() != null;
    }

    /**
     * Returns true if the deleter can delete an object.
     * @param t - object to delete
     * @param <T> - deleter parameter
     * @return whether the deleter can delete the object
     */
    public <T> boolean canDelete(T t) {
        // The object form also needs the deleter's own canDelete to accept this instance, keyed by
        // runtime class as in canEdit.
        return t != null && contains(t.getClass()) && editors.get(t.getClass()).deleter() != null &&
                ((Deleter<T>) editors.get(t.getClass()).deleter()).canDelete(t);
    }

    /**
     * Checks if an object can be constructed for a model class.
     * @param model - model class lookup
     * @return whether a creator is associated with the class
     */
    public boolean canCreate(Class<?> model) {
        // True only when a creator is registered for the class.
        return contains(model) && editors.get(model).creator() != null;
    }

    /**
     * Edits an object with its associated editor.
     * @param ctx - system context
     * @param t - object to edit
     */
    public <T> void edit(AppContext ctx, T t) {
        // Does nothing for null or an unregistered runtime class. It does not call canEdit itself,
        // so a caller that wants the editor's per-object rule applied should call canEdit first.
        if (t == null || !editors.containsKey(t.getClass())) return;
        ((Editor<T>) editors.get(t.getClass()).editor()).edit(ctx, t);
    }

    /**
     * Deletes an object from the database with its associated deleter.
     * @param ctx - system context
     * @param t - object to delete
     * @param <T> - type parameter
     */
    public <T> void delete(AppContext ctx, T t) {
        // Returns without doing anything when the context or the object is null, or when the
        // runtime class is not registered. Like edit, it does not call canDelete itself.
        if (ctx == null || t == null || !editors.containsKey(t.getClass())) return;
        ((Deleter<T>) editors.get(t.getClass()).deleter()).delete(ctx, t);
    }

    /**
     * Constructs an object of the model type and returns it.
     * @param ctx - system context
     * @param model - class of entry to construct
     * @param <T> - return type parameter
     * @return null if no editor type is registered for the class, otherwise the creator's result
     */
    public <T> T create(AppContext ctx, Class<T> model) {
        // Returns null for a null context or model, or for an unregistered class.
        if (ctx == null || model == null || !editors.containsKey(model)) return null;
        // The creator's result is cast to T. For the creators registered in getGroup, this is the
        // saved object, or null after a cancel or a failed save.
        return (T) editors.get(model).creator().create(ctx);
    }
}
