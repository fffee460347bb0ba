/*
 * Builds an employee time-clock screen and hands it to the split-pane base class as a single
 * entry, "Clock In/Out", whose callable assembles the view. The view has three columns: employees
 * on the clock, a column of action buttons, and employees off the clock. Each button opens an
 * e-mail and password dialog, and an event filter on its APPLY button checks the credentials
 * before the dialog may close. Clocking in saves a work session with a start time and no end date.
 * Clocking out stamps an end date on the user's open sessions, and additional hours saves an
 * overtime session. After a clock in or clock out, both lists are rebuilt from the database.
 */
package com.landarel.ui;

import com.landarel.db.account.User;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.WorkSession;
import com.landarel.io.AppContext;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.util.ArrayList;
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
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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

/**
 * The screen's content comes only from the name-to-callable mapping that the constructor passes to
 * setMapping.
 */
public class TimeCard extends HorizontalSplitMapPane {
	
	/**
	 * The LinkedHashMap keeps entries in insertion order, so the base pane receives them in the
	 * order they are put. Here there is one entry.
	 */
	public TimeCard(AppContext ctx){
		Map<String, Callable<Node>> mapping = new LinkedHashMap<>();
		mapping.put("Clock In/Out", new Callable<Node>(){
			@Override
			public Node call() throws Exception {
				// The grid has three columns and one row: the on-the-clock list goes in column 0,
				// the buttons in column 1 and the off-the-clock list in column 2.
				GridPane pane = Layouts.createUniformGrid(3, 1);
				pane.setPadding(new Insets(15, 15, 15, 15));
				
				VBox activePane = new VBox(10); activePane.setAlignment(Pos.CENTER); activePane.setFillWidth(true);
				ListView<User> active = new ListView<>(); 
				// The cell shows each user through toTableString(). The same string is the key
				// that every sort in this view compares on.
				active.setCellFactory(new Callback<ListView<User>, ListCell<User>>(){
					@Override
					public ListCell<User> call(ListView<User> param) {
						return new ListCell<User>(){
							@Override
							protected void updateItem(User item, boolean empty) {
								super.updateItem(item, empty);
								// ListView reuses cells, so an empty cell must clear its text.
								// Otherwise a name from an earlier row would stay visible after
								// the list shrinks.
								if (empty){
									setText(null);
									return;
								}
								setText(item.toTableString());
							}
						};
					}
				});
				active.setPrefHeight(500);
				
				VBox inactivePane = new VBox(10); inactivePane.setAlignment(Pos.CENTER); inactivePane.setFillWidth(true);
				ListView<User> inactive = new ListView<>(); 
				inactive.setCellFactory(new Callback<ListView<User>, ListCell<User>>(){
					@Override
					public ListCell<User> call(ListView<User> param) {
						return new ListCell<User>(){
							@Override
							protected void updateItem(User item, boolean empty) {
								super.updateItem(item, empty);
								if (empty){
									setText(null);
									return;
								}
								setText(item.toTableString());
							}
						};
					}
				});
				inactive.setPrefHeight(500);
				
				VBox options = new VBox(10); options.setAlignment(Pos.CENTER);
				
				Button in = new Button("Clock In");
				in.setOnAction(event -> {
					// The dialog offers APPLY and CANCEL. Only APPLY passes through the credential
					// filter added below.
					Dialogs.LandarelDialog<ButtonType> dialog = Dialogs.dialog("Clock In", "Clock In", ButtonType.APPLY, ButtonType.CANCEL);
					GridPane form = Layouts.createUniformGrid(2, 2);
					form.setVgap(10);
					form.setHgap(10);
					form.setPadding(new Insets(15, 15, 15, 15));
					
					TextField email = new TextField(); email.setPromptText("E-mail");
					PasswordField password = new PasswordField(); password.setPromptText("Password");
					
					form.add(new Label("E-mail"), 0, 0); form.add(email, 1, 0);
					form.add(new Label("Password"), 0, 1); form.add(password, 1, 1);
					
					dialog.getDialogPane().setContent(form);
					
					// The filter lambda cannot assign a local variable, so the authenticated user
					// is passed out through this holder. It is read after showAndWait returns.
					AtomicReference<User> reference = new AtomicReference<>();
					
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
					// Consuming the event keeps the dialog open when the credentials are wrong
					dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, filterEvent -> {
						User profile;
						if (ctx.config() == StoreConfig.TRAINING){
							profile = ctx.db.select(User.class).find().filter(candidate -> {
								return email.getText().equalsIgnoreCase(candidate.getEmail())
										&& password.getText().equals(candidate.getPassword());
							}).first();
						} else {
							User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
							profile = (user == null || !PasswordHashing.checkHash(password.getText(), user.getPassword()))? null : user;
						}
						
						if (profile == null){
							filterEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
							return;
						}
						
						// The holder is set only on success, because the failure path returns
						// before reaching this line.
						reference.set(profile);
					});
					
					// Selecting someone in the off-the-clock list pre-fills their e-mail. The
					// focus request is deferred with runLater so it runs after the dialog has been
					// shown.
					User selected = inactive.getSelectionModel().getSelectedItem();
					if (selected != null){
						email.setText(selected.getEmail());
						Platform.runLater(password::requestFocus);
					}
					
					// Mapping CANCEL to null makes showAndWait return an empty Optional, so only
					// APPLY reaches the code below.
					dialog.setResultConverter(param -> {
						if (param == ButtonType.CANCEL) return null;
						else return param;
					});
					Optional<ButtonType> type = dialog.showAndWait();
					if (type.isPresent()){
						User profile = reference.get();
						// A user who is already clocked in gets an error, and no second session is
						// created for them.
						if (ctx.db.utility.clockedIn(profile)){
							Dialogs.alert(Alert.AlertType.ERROR, "Already Clocked In", "Already Clocked In", "This employee is already clocked in.").show();
							return;
						}
						// The session starts at the current time. The null argument is its end
						// date, which clock-out later fills in.
						WorkSession session = new WorkSession(profile, new Date(), null);
						ctx.db.saveOrUpdate(session, profile);
						
						// Both lists are rebuilt from a fresh query so they reflect the session
						// just saved. The rebuild is deferred with runLater until after this
						// handler returns.
						Platform.runLater(() -> {
							List<User> activeUsers = new ArrayList<>();
							List<User> inactiveUsers = new ArrayList<>();
							ctx.db.select(User.class).find().each(user -> {
								// Users whose type permission is below 3 are left out of both
								// lists.
								if (user.getType().getPermission() < 3) return;
								if (ctx.db.utility.clockedIn(user)){
									activeUsers.add(user);
								} else inactiveUsers.add(user);
							});
							
							// The items are set to null first, so the view lets go of the old
							// sorted list before the new one is attached.
							active.setItems(null);
							// The sorted view orders users alphabetically by their table string.
							active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> {
								return o1.toTableString().compareTo(o2.toTableString());
							}));
							
							inactive.setItems(null);
							inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> {
								return o1.toTableString().compareTo(o2.toTableString());
							}));
						});
					}
				});
				
				Button out = new Button("Clock Out");
				out.setOnAction(event -> {
					Dialogs.LandarelDialog<ButtonType> dialog = Dialogs.dialog("Clock Out", "Clock Out", ButtonType.APPLY, ButtonType.CANCEL);
					GridPane form = Layouts.createUniformGrid(2, 2);
					form.setVgap(10);
					form.setHgap(10);
					form.setPadding(new Insets(15, 15, 15, 15));
					
					TextField email = new TextField(); email.setPromptText("E-mail");
					PasswordField password = new PasswordField(); password.setPromptText("Password");
					
					form.add(new Label("E-mail"), 0, 0); form.add(email, 1, 0);
					form.add(new Label("Password"), 0, 1); form.add(password, 1, 1);
					
					dialog.getDialogPane().setContent(form);
					
					AtomicReference<User> reference = new AtomicReference<>();
					
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
					// Consuming the event keeps the dialog open when the credentials are wrong
					dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, filterEvent -> {
						User profile;
						if (ctx.config() == StoreConfig.TRAINING){
							profile = ctx.db.select(User.class).find().filter(candidate -> {
								return email.getText().equalsIgnoreCase(candidate.getEmail()) 
										&& password.getText().equals(candidate.getPassword());
							}).first();
						} else {
							User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
							profile = (user == null || !PasswordHashing.checkHash(password.getText(), user.getPassword()))? null : user;
						}
						
						if (profile == null){
							filterEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
							return;
						}
						
						reference.set(profile);
					});
					
					// For clock-out, the e-mail is pre-filled from the on-the-clock list instead.
					User selected = active.getSelectionModel().getSelectedItem();
					if (selected != null){
						email.setText(selected.getEmail());
						Platform.runLater(password::requestFocus);
					}
					
					dialog.setResultConverter(param -> {
						if (param == ButtonType.CANCEL) return null;
						else return param;
					});
					Optional<ButtonType> type = dialog.showAndWait();
					if (type.isPresent()){
						User profile = reference.get();
						// Every open session of the user gets the same end timestamp. If the set
						// is empty, nothing is changed and an empty set is saved.
						Set<WorkSession> sessions = ctx.db.utility.openSessions(profile);
						for (WorkSession session : sessions){
							session.setEndDate(new Date());
						}
						ctx.db.saveOrUpdate(sessions);
						
						Platform.runLater(() -> {
							List<User> activeUsers = new ArrayList<>();
							List<User> inactiveUsers = new ArrayList<>();
							ctx.db.select(User.class).find().each(user -> {
								if (user.getType().getPermission() < 3) return;
								if (ctx.db.utility.clockedIn(user)){
									activeUsers.add(user);
								} else inactiveUsers.add(user);
							});
							
							active.setItems(null);
							active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> {
								return o1.toTableString().compareTo(o2.toTableString());
							}));
							
							inactive.setItems(null);
							inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> {
								return o1.toTableString().compareTo(o2.toTableString());
							}));
						});
					}
				});
				
				Button additional = new Button("Additional Hours");
				additional.setOnAction(event -> {
					Dialogs.LandarelDialog<ButtonType> dialog = Dialogs.dialog("Additional Hours", "Additional Hours", ButtonType.APPLY, ButtonType.CANCEL);
					// The grid has two columns and five rows: e-mail, password, description, wage
					// and duration.
					GridPane form = Layouts.createUniformGrid(2, 5);
					form.setVgap(10);
					form.setHgap(10);
					form.setPadding(new Insets(15, 15, 15, 15));
					
					TextField email = new TextField(); email.setPromptText("E-mail");
					TextField description = new TextField(); description.setPromptText("Description");
					PasswordField password = new PasswordField(); password.setPromptText("Password");
					DecimalTextField wage = new DecimalTextField(); wage.setPromptText("Wage");
					form.add(new Label("E-mail"), 0, 0); form.add(email, 1, 0);
					form.add(new Label("Password"), 0, 1); form.add(password, 1, 1);
					form.add(new Label("Description"), 0, 2); form.add(description, 1, 2);
					form.add(new Label("Wage"), 0, 3); form.add(wage, 1, 3);
					form.add(new Label("Duration"), 0, 4); 
					
					HBox box = new HBox(10);
					// The hour spinner runs from 0 to 24 and starts at 1. With wrap-around,
					// stepping up past 24 returns to the low end.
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
					
					// Consuming the event keeps the dialog open when the credentials are wrong
					dialog.getDialogPane().lookupButton(ButtonType.APPLY).addEventFilter(ActionEvent.ACTION, filterEvent -> {
						User profile;
						if (ctx.config() == StoreConfig.TRAINING){
							profile = ctx.db.select(User.class).find().filter(candidate -> {
								return email.getText().equalsIgnoreCase(candidate.getEmail())
										&& password.getText().equals(candidate.getPassword());
							}).first();
						} else {
							User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
							profile = (user == null || !PasswordHashing.checkHash(password.getText(), user.getPassword()))? null : user;
						}
						
						if (profile == null){
							filterEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Invalid Credentials", "Invalid Credentials", "Invalid username or password. Please try again.").show();
						}
					});
					
					// The spinner row sits beside the "Duration" label in row 4.
					form.add(box, 1, 4);
					
					dialog.getDialogPane().setContent(form);
					
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).setDefaultButton(true);
					
					// The e-mail is pre-filled from the on-the-clock list, the same as for
					// clock-out.
					User selected = active.getSelectionModel().getSelectedItem();
					if (selected != null){
						email.setText(selected.getEmail());
						Platform.runLater(password::requestFocus);
					}
					
					dialog.setResultConverter(param -> {
						if (param == ButtonType.CANCEL) return null;
						else return param;
					});
					Optional<ButtonType> type = dialog.showAndWait();
					if (type.isPresent()){
						// The same lookup as in the filter runs again, using whatever the fields
						// hold once the dialog has closed.
						User profile;
						if (ctx.config() == StoreConfig.TRAINING){
							profile = ctx.db.select(User.class).find().filter(candidate -> {
								return email.getText().equalsIgnoreCase(candidate.getEmail())
										&& password.getText().equals(candidate.getPassword());
							}).first();
						} else {
							User user = ctx.db.select(User.class).equals("email", email.getText().toLowerCase()).first();
							profile = (user == null || !PasswordHashing.checkHash(password.getText(), user.getPassword()))? null : user;
						}
						
						// If this second check fails, the method returns without saving anything
						// or showing a message.
						if (profile == null) return;
						
						// The duration is stored in milliseconds. For example, 2 hours and 15
						// minutes gives 7,200,000 + 900,000 = 8,100,000. The lists are not
						// refreshed afterwards, because clock state does not change.
						ctx.db.saveOrUpdate(new OvertimeSession(
								profile, description.getText(), wage.getValue(), 
								TimeUnit.HOURS.toMillis(hourSpinner.getValue()) + TimeUnit.MINUTES.toMillis(minuteSpinner.getValue())));
					}
				});
				
				in.setPrefHeight(100); in.setPrefWidth(250);
				out.setPrefHeight(100); out.setPrefWidth(250);
				additional.setPrefHeight(100); additional.setPrefWidth(250);
				// Double-clicking a list fires the matching button, which runs the same handler as
				// a real click. The handler also picks up the e-mail of the row just selected.
				active.setOnMouseClicked(click -> {
					if (click.getClickCount() == 2){
						out.fire();
					}
				});
				
				inactive.setOnMouseClicked(click -> {
					if (click.getClickCount() == 2){
						in.fire();
					}
				});
				
				options.getChildren().addAll(in, out, additional);
				
				Label onTheClock = new Label("On The Clock");
				Label offTheClock = new Label("Off The Clock");
				
				// Both titles share one id, so they share the same style.
				onTheClock.setId("user-info-title");
				offTheClock.setId("user-info-title");
				
				activePane.getChildren().addAll(onTheClock, active);
				inactivePane.getChildren().addAll(offTheClock, inactive);
				
				// The three column containers are centred inside their grid cells.
				Layouts.centerGridComponents(activePane, options, inactivePane);
				
				pane.add(activePane, 0, 0);
				pane.add(options, 1, 0);
				pane.add(inactivePane, 2, 0);
				
				// The lists are filled once, before the pane is returned, using the same
				// permission rule and sort as the later refreshes.
				List<User> activeUsers = new ArrayList<>();
				List<User> inactiveUsers = new ArrayList<>();
				ctx.db.select(User.class).find().each(user -> {
					if (user.getType().getPermission() < 3) return;
					if (ctx.db.utility.clockedIn(user)){
						activeUsers.add(user);
					} else inactiveUsers.add(user);
				});
				
				active.setItems(FXCollections.observableArrayList(activeUsers).sorted((o1, o2) -> {
					return o1.toTableString().compareTo(o2.toTableString());
				}));
				
				inactive.setItems(FXCollections.observableArrayList(inactiveUsers).sorted((o1, o2) -> {
					return o1.toTableString().compareTo(o2.toTableString());
				}));
				
				return pane;
			}
			
		});
		
		// The finished mapping is handed to the base pane, which builds the screen from it.
		setMapping(mapping);
	}
	
}
