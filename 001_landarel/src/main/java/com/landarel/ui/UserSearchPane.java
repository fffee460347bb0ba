/*
 * Builds a side panel for choosing a user by typing a name, by entering or scanning an ID code, or
 * by creating a new user in a dialog. Every choice goes through fireEvent, which selects the user
 * in the list and sends a UserEvent to each registered UserSelectionListener. The list takes its
 * users from the User cache in ctx.db and is replaced on the FX thread whenever the cache reports
 * new data. The search field narrows the shown list as the user types, and the creation dialog
 * validates its input, can take a camera photo, saves the user and then selects it.
 */
package com.landarel.ui;

import com.landarel.awt.Camera;
import com.landarel.awt.ImageStream;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.io.AppContext;
import com.landarel.ui.control.text.PhoneNumberTextField;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;
import com.landarel.util.Strings;
import com.landarel.util.Time;
import com.landarel.util.UserEvent;
import com.landarel.util.UserSelectionListener;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * The whole panel is built in the constructor, so a listener can only be added after construction
 * and never receives the selection fired at the end of renderPane.
 */
public class UserSearchPane extends GridPane {
	
	private final AppContext ctx;
	
	/**
	 * A copy-on-write list, so a listener may add or remove listeners while fireEvent is iterating
	 * without a ConcurrentModificationException.
	 */
	private final List<UserSelectionListener> listeners;
	
	private final TextField searchField;
	
	private final Button addUser, 
						 guestButton;
	
	private PasswordField scanField;
	
	private ListView<User> usersList;
	
	/**
	 * Plain list from the cache, kept so the scan lookup can search every user and not only the
	 * filtered items shown in the list.
	 */
	private List<User> userQuery;
	
	/**
	 * Observable wrapper over userQuery, used to restore the full sorted list when the search text
	 * no longer narrows the previous one.
	 */
	private ObservableList<User> allUsers;
	
	private Label searchLabel, scanLabel;

	/**
	 * Must be non-null, because renderPane unboxes it in an if test.
	 */
	private Boolean guest;
	
	public UserSearchPane(final AppContext ctx) {
		this(ctx, false);
	}
	
	public UserSearchPane(final AppContext ctx, final Boolean guest) {
		this.listeners = new CopyOnWriteArrayList<>();
		this.searchField = new TextField();
		this.addUser = new Button();
		this.guestButton = new Button();
		this.ctx = ctx;
		this.guest = guest;
		
		renderPane();
		
	}
	
	/**
	 * Lays out two stacked grids: search, list, Guest and "+" buttons above, and the scan field
	 * below. It then loads the users from the cache and wires every handler.
	 */
	private void renderPane() {
		setId("user-nav");

		Layouts.createSingleColumnGrid(this, 80, 20);
		
		GridPane upperPane = new GridPane();
		upperPane.setHgap(0);
		upperPane.setVgap(0);
		upperPane.setPadding(new Insets(0, 0, 0, 0));
		Layouts.createSingleColumnGrid(upperPane, 10, 5, 85);
		
		searchLabel = new Label("Search");
		searchLabel.setId("user-info-title");
		Layouts.centerGridComponent(searchLabel);
		upperPane.add(searchLabel, 0, 0);
		
		usersList = new ListView<>();
		GridPane.setHalignment(usersList, HPos.CENTER);
		GridPane.setValignment(usersList, VPos.TOP);
		GridPane.setVgrow(usersList, Priority.ALWAYS);
		GridPane.setMargin(usersList, new Insets(0, 20, 20, 20));
		// Cells are reused while scrolling, so a cell that becomes empty must reset its text, or
		// it would keep showing an earlier user's name.
		usersList.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
			@Override
			public ListCell<User> call(final ListView<User> param) {
				return new ListCell<User>() {
					@Override
					protected void updateItem(final User u,
											  final boolean empty) {
						super.updateItem(u, empty);

						if (u != null) {
							setText(u.getFirstName() + " " + u.getLastName());
						} else {
							setText("");
						}
					}
				};
			}
		});
		
		upperPane.add(usersList, 0, 2);
		
		final HBox searchAddPane = new HBox();
		searchAddPane.setPadding(new Insets(0, 0, 0, 0));
		searchAddPane.setFillHeight(true);
		GridPane.setFillWidth(searchAddPane, true);
			searchField.setAlignment(Pos.BOTTOM_LEFT);
			HBox.setMargin(searchField, new Insets(0, 5, 5, 20));
			searchField.setPromptText("Search User");
			HBox.setHgrow(searchField, Priority.ALWAYS);
		searchAddPane.getChildren().add(searchField);
		
		final Region region = new Region();
		HBox.setHgrow(region, Priority.SOMETIMES);
		searchAddPane.getChildren().add(region);
		
			guestButton.setAlignment(Pos.BASELINE_RIGHT);
			HBox.setMargin(guestButton, new Insets(0, 5, 5, 0));
			guestButton.setText("Guest");
			// The Guest button is added to the row only when guest is true, and it selects no
			// user, firing with a null user and type 0.
			if(guest) {
				searchAddPane.getChildren().add(guestButton);
				guestButton.setOnAction(event -> fireEvent(null, 0));
			}
		
			addUser.setAlignment(Pos.BASELINE_RIGHT);
			HBox.setMargin(addUser, new Insets(0, 20, -1, 0));
			addUser.setText("+");
		searchAddPane.getChildren().add(addUser);
		
		upperPane.add(searchAddPane, 0, 1);
		
		userQuery = ctx.db.cache.call(User.class);
		allUsers = FXCollections.observableList(userQuery);
		// Every list shown is a sorted view ordered by toTableString, so the first item the Enter
		// key picks follows that order.
		usersList.setItems(allUsers.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
		// The cache callback is wrapped in Platform.runLater so that fields and the ListView are
		// changed only on the FX application thread. It replaces both lists instead of merging
		// them.
		ctx.db.cache.addListener(User.class, (request, table) -> Platform.runLater(() -> {
			userQuery = table;
			allUsers = FXCollections.observableList(table);
			usersList.setItems(allUsers.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
		}));
		
		// A double click fires with type 0. Enter on the list, Enter in the search field, a scan
		// and a newly created user all fire with type 1.
		usersList.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				fireEvent(usersList.getSelectionModel().getSelectedItem(), 0);
				searchField.setText("");
			}
		});
		
		usersList.setOnKeyPressed(keyEvent -> {
			if(keyEvent.getCode() == KeyCode.ENTER) {
				fireEvent(usersList.getSelectionModel().getSelectedItem(), 1);
				searchField.setText("");
			}
		});
		
		// The lambda reads the field allUsers at each change, so after a cache refresh the search
		// resets to the new list.
		searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> this.searchUser(oldValue, newValue, allUsers));
		
		// Enter takes the first user of the currently filtered and sorted list. It does nothing
		// when the filter left the list empty.
		searchField.setOnKeyPressed(keyEvent -> {
			if(keyEvent.getCode() == KeyCode.ENTER) {
				ObservableList<User> u = usersList.getItems();
				if(u != null && u.size() > 0) {
					fireEvent(u.get(0), 1);
					searchField.setText("");
				}
			}
		});
		
		addUser.setOnAction(event -> {
			Dialogs.LandarelDialog<User> dialog = Dialogs.dialog("User Creator", "User Creator", "Fill out the information for a new user.", ButtonType.APPLY, ButtonType.CANCEL);
			GridPane content = Layouts.createUniformGrid(2, 1);
			VBox pane = new VBox(10);
			pane.setPadding(new Insets(15, 15, 15, 15));
			// first name
	        TextField firstNameField = new TextField();
	        firstNameField.setMaxWidth(200);
	        
	        // last name
	        TextField lastNameField = new TextField();
	        lastNameField.setMaxWidth(200);
	        
	        // email
	        TextField emailField = new TextField();
	        emailField.setMaxWidth(200);
	        
	        // phone
	        PhoneNumberTextField phoneField = new PhoneNumberTextField();
	        phoneField.setMaxWidth(200);
	        
	        Label firstNameLabel = new Label("First Name");
	        Label lastNameLabel = new Label("Last Name");
	        Label emailLabel = new Label("E-mail");
	        Label phoneLabel = new Label("Phone");
	        
			GridPane firstNamePane = Layouts.createSingleRowGrid(2);
				firstNamePane.add(firstNameLabel, 0, 0);
				firstNamePane.add(firstNameField, 1, 0);
			GridPane lastNamePane = Layouts.createSingleRowGrid(2);
				lastNamePane.add(lastNameLabel, 0, 0);
				lastNamePane.add(lastNameField, 1, 0);
			GridPane emailPane = Layouts.createSingleRowGrid(2);
				emailPane.add(emailLabel, 0, 0);
				emailPane.add(emailField, 1, 0);
			GridPane phonePane = Layouts.createSingleRowGrid(2);
				phonePane.add(phoneLabel, 0, 0);
				phonePane.add(phoneField, 1, 0);
			
			// only user types up to the current user's own permission level can be assigned
			ComboBox<UserType> types = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(UserType.class).add(Restrictions.le("permission", ctx.user().getType().getPermission())).find()).sorted((o1, o2) -> o1.getPermission() - o2.getPermission()));
			types.setMaxWidth(200);
			types.setPrefWidth(200);
			// "Student" is preselected when it is among the allowed types. Otherwise the box
			// starts with no value, and the result converter then falls back to the type with
			// permission 1.
			for(UserType t : types.getItems()) {
				if("Student".equals(t.getName())) {
					types.getSelectionModel().select(t);
				}
			}
			
			// The button cell shows the chosen type's name, not UserType.toString. An empty cell
			// clears its text because cells are reused.
			types.setButtonCell(new ListCell<UserType>() {
				@Override
				protected void updateItem(UserType item, boolean empty) {
					super.updateItem(item, empty);
					if(empty) {
						setText(null);
						return;
					}
					setText(item.getName());
				}
			});
			
			types.setCellFactory(new Callback<ListView<UserType>, ListCell<UserType>>() {
				@Override
				public ListCell<UserType> call(ListView<UserType> param) {
					return new ListCell<UserType>() {
						@Override
						protected void updateItem(final UserType item,
												  final boolean empty) {
							super.updateItem(item, empty);

							if (empty) {
								setText(null);
								return;
							}

							setText(item.getName());
						}
					};
				}
			});
			
			GridPane typePane = Layouts.createSingleRowGrid(2);
				typePane.add(new Label("Type"), 0, 0);
				typePane.add(types, 1, 0);
				// Users with a permission below 5 see the preselected type but cannot change it.
				types.setDisable(ctx.user().getType().getPermission() < 5);
			
			pane.getChildren().addAll(firstNamePane,
									  lastNamePane,
									  emailPane,
									  phonePane,
									  typePane);
			
			content.add(pane, 0, 0);
			
			final VBox right = new VBox(10);
	        
	        // user image
	        GridPane imagePane = Layouts.createSingleColumnGrid(1);
	        imagePane.setId("user-image");
	        // profPic is kept as a reference, and the result converter compares the view's current
	        // image with it to tell whether a photo was taken.
	        Image profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
	        ImageView piv = new ImageView(profPic);
	        imagePane.setPrefSize(400, 300);
	        imagePane.setMaxSize(400, 300);
	        imagePane.setMinSize(400, 300);
	        
	        GridPane.setValignment(piv, VPos.CENTER);
	        GridPane.setHalignment(piv, HPos.CENTER);
	        imagePane.add(piv, 0, 0);
	        VBox.setVgrow(imagePane, Priority.ALWAYS);
	        
	        right.getChildren().add(imagePane);
	        
	        Button newPicButton = new Button("Take Photo");
	        newPicButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(final ActionEvent event) {
					final Camera camera = ctx.camera();
					// A missing camera only shows a warning, and the button stays in its "Take
					// Photo" state.
					if(camera == null) {
						Dialogs.alert(Alert.AlertType.WARNING, "Camera Error", "Camera Error", "Camera has not been mapped.\nNavigate to settings and update before taking picture.").show();
						return;
					}
					// The anonymous handler keeps a reference to itself so the finally block can
					// put it back once the preview ends.
					EventHandler ref = this;
					newPicButton.setText("Connecting");
					newPicButton.setDisable(true);
					// stream a live preview until the button is pressed again, then restore this handler
					new Thread(() -> {
						// Opening the stream runs on a new thread so the dialog stays responsive
						// while the camera connects.
						ImageStream stream = camera.stream();
						Platform.runLater(() -> {
							newPicButton.setDisable(false);
							newPicButton.setText("Capture");
						});
						// Set by the temporary "Capture" handler. The frame loop checks it, so the
						// last frame shown stays as the chosen photo.
						AtomicBoolean choose = new AtomicBoolean(false);
						
						newPicButton.setOnAction(actionEvent -> {
							choose.set(true);
							newPicButton.setText("Take Photo");
						});
						
						BufferedImage image = null;
						
						try {
						// The preview stops when Capture is pressed, when the dialog closes, or on
						// the first frame that cannot be read or converted.
						while(!choose.get() && dialog.isShowing()) {
							image = stream.read();
							if(image == null) {
								Platform.runLater(
									() -> Dialogs.alert(Alert.AlertType.ERROR,
							    						"Webcam Error",
							    						"Webcam Error",
							    						"Unable to produce image from camera. Please try again.").show()
								);
								break;
							}
							
							// Each frame is scaled to 400 by 300 to match the fixed size of the
							// image pane before it is converted to a JavaFX Image.
							Image converted = Images.convert(Images.resize(image, 400, 300));
							if(converted == null) {
								Platform.runLater(
									() -> Dialogs.alert(Alert.AlertType.ERROR,
							    						"Webcam Error",
							    						"Webcam Error",
							    						"Unable to produce image from camera. Please try again.").show()
								);
								break;
							}
							
							Platform.runLater(() -> piv.setImage(converted));
							// A 50 ms pause between reads caps the preview at about 20 frames per
							// second.
							Time.sleep(50);
						}
						
						} finally {
							// Runs on every exit from the loop, so the stream is closed and the
							// button again starts a new preview, even after an error frame.
							stream.close();
							newPicButton.setOnAction(ref);
						}
					}).start();
				}
			});
	        
	        newPicButton.setAlignment(Pos.CENTER);
	        right.getChildren().add(newPicButton);
	        right.setAlignment(Pos.CENTER);
	        
	        GridPane rightPane = Layouts.createSingleColumnGrid(1);
	        Layouts.centerGridComponent(right);
	        rightPane.add(right, 0, 0);
	        
	        content.add(rightPane, 1, 0);
			
			dialog.getDialogPane().setContent(content);
			
			firstNameField.requestFocus();
			
			// Enter in any of the four text fields fires the Apply button, which runs the
			// validation filter below before the dialog can close.
			firstNameField.setOnKeyPressed(keyEvent -> {
				if(keyEvent.getCode() == KeyCode.ENTER) {
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
				}
			});
			lastNameField.setOnKeyPressed(keyEvent -> {
				if(keyEvent.getCode() == KeyCode.ENTER) {
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
				}
			});
			emailField.setOnKeyPressed(keyEvent -> {
				if(keyEvent.getCode() == KeyCode.ENTER) {
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
				}
			});
			phoneField.setOnKeyPressed(keyEvent -> {
				if(keyEvent.getCode() == KeyCode.ENTER) {
					((Button) dialog.getDialogPane().lookupButton(ButtonType.APPLY)).fire();
				}
			});
			
			final Node okButton = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
	        // An event filter on Apply sees the action first, and consuming it keeps the dialog
	        // open, so invalid input never reaches the result converter.
	        okButton.addEventFilter(ActionEvent.ACTION, filterEvent -> {
	        	final String first = firstNameField.getText(),
	        				 last = lastNameField.getText(),
	        				 email = emailField.getText(),
	        				 phone = phoneField.getPhoneNumber();
	        	
	        	// The order of this list sets which field gets focus when several are invalid,
	        	// because the smallest failing index wins.
	        	final java.util.List<TextField> inputFields = Arrays.asList(new TextField[] { firstNameField,
																						  lastNameField,
																						  emailField,
																						  phoneField });
				
	        	// Stays at Integer.MAX_VALUE when every check passes, so focus moves only on an
	        	// error. Example: empty email (index 2) and empty phone (index 3) give min(2, 3) =
	        	// 2, so the email field is focused.
	        	int focusIndex = Integer.MAX_VALUE;
	        	
	    		final StringBuilder builder = new StringBuilder();
	    		
	    		if("".equals(first)) {
	    			builder.append("Please enter a first name.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(firstNameField));
	    		}
	    		if("".equals(last)) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("Please enter a last name.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(lastNameField));
	    		}
	    		if(phone == null || "".equals(phone)) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("Please enter a phone number.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneField));
	    		}
	    		// The duplicate check compares the lowercased, trimmed address with the email
	    		// column and runs only for a non-empty address.
	    		if("".equals(email)) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("Please enter an e-mail.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(emailField));
	    		} else if((Long) ctx.db.select(User.class, Projections.rowCount(), Long.class).equals("email", email.toLowerCase().trim()).first() > 0) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("E-mail already in use.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(emailField));
	    		}
	    		// The format check needs both "@" and "." and is skipped for an empty address,
	    		// which already has its own message.
	    		if((!email.contains("@") || !email.contains(".")) && !"".equals(email)) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("Please enter a valid e-mail address.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(emailField));
	    		}
	    		// Any non-null phone number shorter than 10 characters is rejected.
	    		if(phone != null && phone.length() < 10) {
	    			if(builder.length() > 0) {
		    			builder.append('\n');
		    		}
	    			builder.append("Please enter a valid phone number.");
	    			focusIndex = Math.min(focusIndex, inputFields.indexOf(phoneField));
	    		}
	    		
	    		if(focusIndex != Integer.MAX_VALUE) {
	    			inputFields.get(focusIndex).requestFocus();
	    		}
	    		
	    		// All messages are collected with newlines between them and shown together in one
	    		// alert.
	    		if(builder.length() > 0) {
	    			filterEvent.consume();
	    			Dialogs.alert(Alert.AlertType.ERROR, "Input Error", "Input Error", builder.toString()).show();
	    		}
	        });
	        
	        // Returns null for Cancel, which makes showAndWait return an empty Optional.
	        dialog.setResultConverter(param -> {
				if(param != ButtonType.APPLY) {
					return null;
				}
				
				final String newPass = PasswordHashing.generateRandomString(10);
				// In the TRAINING configuration the generated string is stored as it is. Otherwise
				// only its hash is stored.
				final String hashedPass = ctx.config() == StoreConfig.TRAINING ? newPass : PasswordHashing.generateHash(newPass);
				
				final String firstIn = firstNameField.getText(),
							 lastIn = lastNameField.getText(),
							 emailIn = emailField.getText(),
							 phoneIn = phoneField.getPhoneNumber();
				
				UserType type = types.getValue();
				if(type == null) {
					type = ctx.db.select(UserType.class).equals("permission", 1).first();
				}
				// the default picture is still shown when no photo was taken
				final ImageData data = profPic.equals(piv.getImage()) ? null : new ImageData(Images.convert(piv.getImage()));
				
				// The image is saved before the user so its id exists for setImageId. If that save
				// fails the converter returns null and no user is created.
				if(data != null && !ctx.db.saveOrUpdate(data)) {
					return null;
				}
				
				final User result = new User(type, new Date(), firstIn, lastIn, emailIn, phoneIn, hashedPass);
				if(data != null) {
					result.setImageId(data.getId());
				}
				
				return result;
			});
	        
	        // showAndWait blocks the action handler until the dialog closes.
	        Optional<User> o = dialog.showAndWait();
	        if(o.isPresent()) {
	        	User user = o.get();
	        	if(!ctx.db.saveOrUpdate(user)) {
	        		Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to save user to the database.").show();
	        	} else {
	        		// The User cache is refreshed after a successful save so the list can include
	        		// the new user, and the new user is then selected with type 1.
	        		ctx.db.cache.refresh(User.class);
	        		fireEvent(user, 1);
	        	}
	        }
		});
		
		add(upperPane, 0, 0);
		
		final GridPane lowerPane = new GridPane();
		lowerPane.setId("user-nav-lower");
		Layouts.createSingleColumnGrid(lowerPane, 40, 40, 20);
		
		scanLabel = new Label("Scan");
		scanLabel.setId("user-info-title");
		Layouts.centerGridComponent(scanLabel);
		lowerPane.add(scanLabel, 0, 0);
		
		scanField = new PasswordField();
		GridPane.setHalignment(scanField, HPos.CENTER);
		GridPane.setValignment(scanField, VPos.TOP);
		GridPane.setMargin(scanField, new Insets(0, 20, 0, 20));
		scanField.setPromptText("Enter ID or Scan");
		scanField.setOnKeyPressed(keyEvent -> {
			// An empty field is ignored. The ID check runs on the lowercased text.
			if(keyEvent.getCode() == KeyCode.ENTER && (!scanField.getText().isEmpty())) {
				// scanned IDs are a one-letter prefix, "id", then digits; prefix "u" denotes a user
				final Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
				final Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
				// find with the ^ anchor needs the code at the start, and trailing characters are
				// dropped. Example: "UID0042X" becomes "uid0042x", and group(0) is "uid0042".
				if(matcher.find()) {
					final String input = matcher.group(0);
					// Splitting "uid0042" on "id" gives ["u", "0042"]. The pattern allows only
					// digits after "id", so the array always has two parts.
					final String[] inputArray = input.split("id");
					if(inputArray[0].equals("u")) {
						// The lookup uses userQuery, so a scanned user is found even when the
						// search filter hides it from the list.
						final User u = searchUserID(Strings.scannedId(inputArray[1]), userQuery);
						if(u != null) {
							fireEvent(u, 1);
						} else {
							Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "User not found.").show();
						}
						
					} else {
						Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
					}
				} else {
					Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
				}
				
				// Focus returns to the scan field and its text is cleared on every outcome, so the
				// next scan starts empty.
				requestScanFocus();
				scanField.setText("");
			}
		});

		lowerPane.add(scanField, 0, 1);
		
		add(lowerPane, 0, 1);
		
		// Selects the logged-in user in the list when the panel opens.
		fireEvent(ctx.user(), 0);
	}
	
	/**
	 * Clearing the search text first runs searchUser with an empty filter, which restores the full
	 * list before it is disabled.
	 */
	public void disableAll() {
		searchField.setText("");
		scanField.setText("");
		
		usersList.setDisable(true);
		scanField.setDisable(true);
		searchField.setDisable(true);
		scanLabel.setDisable(true);
		addUser.setDisable(true);
		searchLabel.setDisable(true);
	}
	
	/**
	 * Enables the same controls that disableAll disabled, then moves focus to the scan field so a
	 * scan can follow at once.
	 */
	public void enableAll() {
		usersList.setDisable(false);
		scanField.setDisable(false);
		searchField.setDisable(false);
		addUser.setDisable(false);
		searchLabel.setDisable(false);
		scanLabel.setDisable(false);
		requestScanFocus();
	}

	/**
	 * The type is passed on unchanged in the UserEvent. Type 1 also clears the search field.
	 */
	private void fireEvent(final User user,
						   final int type) {
		if(type == 1) {
			searchField.setText("");
		}
		// A null user, as fired by the Guest button, is still passed to select and to every
		// listener.
		usersList.getSelectionModel().select(user);

		final UserEvent event = new UserEvent(user, System.currentTimeMillis(), type);
		// Iterates over a snapshot array, so listeners added or removed during delivery take
		// effect only from the next event.
		for (final UserSelectionListener listener : getUserSelectionListeners()) {
			listener.onUserSelected(event);
		}
	}

	public void addUserSelectionListener(final UserSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeUserSelectionListener(final UserSelectionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a new array each call. Changing it does not change the registered listeners.
	 */
	public UserSelectionListener[] getUserSelectionListeners() {
		return listeners.toArray(new UserSelectionListener[listeners.size()]);
	}

	public void requestScanFocus() {
		scanField.requestFocus();
	}

	/**
	 * A linear search that returns the first user whose id matches, or null when none does.
	 */
	private User searchUserID(final int id,
							  final List<User> users) {
		for (final User u : users) {
			if (u.getId() == id) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Filters incrementally. When the new text contains the old text, only the users already shown
	 * are filtered. Otherwise the list starts again from all users. Example: "jo" to "joh" narrows
	 * the current list, while "joh" to "jo" resets first.
	 */
	private void searchUser(final String oldValue,
							final String newValue,
							final ObservableList<User> allUsers) {
		// when the new text does not contain the old text the current list may be too narrow, so start again from all users
		if (oldValue != null && !newValue.toUpperCase().contains(oldValue.toUpperCase())) {
			usersList.setItems(allUsers.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
		}

		// Matching is case-insensitive and looks anywhere in "first last". An empty value matches
		// every user.
		final String value = newValue.toUpperCase();
		final ObservableList<User> buffer = FXCollections.observableArrayList();
		for (final User u : usersList.getItems()) {
			final String fullName = u.getFirstName() + " " + u.getLastName();
			if (fullName.toUpperCase().contains(value)) {
				buffer.add(u);
			}
		}

		// The result is a new sorted list rather than a change to allUsers, so the full list stays
		// intact for later resets.
		usersList.setItems(buffer.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
	}
}
