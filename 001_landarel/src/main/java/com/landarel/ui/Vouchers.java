package com.landarel.ui;

import com.landarel.awt.print.VoucherPrint;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.VerticalSplitPane;
import com.landarel.ui.control.dialog.DecimalDialog;
import com.landarel.ui.control.text.IntField;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

/**
 * Pane that is used to manage vouchers for a given tutoring session
 */
public class Vouchers extends HorizontalSplitPane {

	private Pane content;

	/**
	 * Constructor for Vouchers requires ctx and stage.
	 * @param[in] ctx - the app context reference
	 * @param[in] stage - the stage refernece
	 */
	public Vouchers(AppContext ctx, Stage stage) {
		if (ctx == null || stage == null)
			throw new IllegalArgumentException();

		// Set right & left percentage for the SplitPanes
		this.setRightPercentage(100.0);
		this.setLeftPercentage(0.0);

		// Pull current semester info
		Semester semester = ctx.db.current();
		if (semester == null)
			return;

        // Pull sessions seperated by course
        Date date = new Date();
		Map<Course, List<TutoringSession>> currentSessions = new TreeMap<Course, List<TutoringSession>>(Comparator.comparing(Course::getName));
		((EntryQueryBuilder<TutoringSession>)((EntryQueryBuilder<TutoringSession>)((EntryQueryBuilder<TutoringSession>)ctx.db.select(TutoringSession.class)
			.equals("beta", false))
			.lessEquals("availabilityStartDate", date))
			.greaterEquals("availabilityEndDate", date))
			.find()
			.each(tutoringSession -> currentSessions.computeIfAbsent(tutoringSession.getCourse(), k -> new ArrayList<TutoringSession>())
			.add(tutoringSession));

		// Sort each of the arrays by date
		for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet())
			entry.getValue().sort(Comparator.comparing(TutoringSession::getStartDate));
		
		// Label formatter
		DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        
        // At least 4 columns, course name + each button
        int maxCol = 4;
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet())
        	maxCol = Math.max(maxCol, entry.getValue().size()+1);
        
        // Create our grid, 1 column for course name, the rest for session info
		GridPane pane = Layouts.createUniformGrid(maxCol, currentSessions.size());
        pane.setHgap(10.0);
        pane.setVgap(10.0);
        pane.setPadding(new Insets(15.0, 15.0, 15.0, 15.0));
        
        int i = 0;
        for (Map.Entry<Course, List<TutoringSession>> entry : currentSessions.entrySet()) {
            Label label = new Label(entry.getKey().getName());
            label.setPrefHeight(150.0);
            GridPane.setHalignment(label, HPos.CENTER); GridPane.setValignment(label, VPos.TOP);

            pane.add(label, 0, i);
            
            int x = 1;
            // Create and add buttons to session grid cells
            for (TutoringSession session : entry.getValue()) {
            	String description = session.getHeading();
				String heading2 = session.getHeading2();
				Product product = session.getProduct();
				
                Date start = session.getStartDate();
                Date end = session.getEndDate();
                Room room = session.getRoom();
                
                Button button = new Button(
                		(description != null && !description.isEmpty()? description+"\n" : "") 
                		+ (heading2 != null && !heading2.isEmpty()? heading2+"\n" : "")
                		+ day.format(start) + "\n" 
                		+ time.format(start) + " - " + time.format(end) + "\n"
                		+ session.getTutor().getFirstName() + ", Room " + room.getName() + "\n"
                		+ "$" + String.format("%.2f", product.getPrice())
                	);

                button.setDisable(session.isCanceled() || session.isPostponed());
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290.0); button.setPrefWidth(290.0); button.setPrefHeight(150.0);
                GridPane.setHalignment(button, HPos.CENTER); GridPane.setValignment(button, VPos.TOP);

                button.setOnAction(event -> {
					/*
					 * Shows a dialog to configure the voucher transaction before adding it to the database.
					 */
					Platform.runLater(() -> {
						DecimalDialog input = new DecimalDialog(7.0f);
						input.setTitle("Voucher Configuration");
						input.setHeaderText("Voucher Configuration");
						input.setContentText(
							"How much would you like the voucher to be worth?\n" +
							String.format("Product price: $%.2f", product.getPrice()) +
							"\nValues exceeding the price of the product will be capped at the product price."
						);
						StylesheetSwitcher.getDefault().add(input.getDialogPane());
						
						input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label)node).setMinHeight(Region.USE_PREF_SIZE));
						
						Optional<Float> f = input.showAndWait();
						if (f.isPresent()) {
							if (f.get() <= 0)
								Dialogs.alert(Alert.AlertType.ERROR, "Invalid Amount", "Invalid Amount", "Vouchers must be worth more than $0.00.").show();
							else {
								if (ctx.receiptPrinter() == null)
									Dialogs.alert(Alert.AlertType.WARNING, "Printer Error", "Printer Error", "Receipt Printer has not been mapped.\nNavigate to settings and update before starting voucher session.").show();
								else {
									Session s = new Session(ctx, session, Math.min(f.get(), product.getPrice()), this, entry.getKey().getName() + " " + description);
									this.setRight(s);
									s.requestScanFocus();
								}
							}
						}
					});
                });
                pane.add(button, x++, i);
            }

            ++i;
        }
        
        GridPane content = Layouts.createUniformGrid(1, 1);
        // Add pane to scroll pane
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setPannable(true);
        scrollPane.setContent(pane);
        content.add(scrollPane, 0, 0);
		this.setRight(content);
		this.content = content;
	}

	/**
	 * Returns from a voucher session to the session overview.
	 */
	public void endSession() {
		this.setRight(content);
	}

	/**
	* Used to instantiate a "session" view of the vouchers interface. Gives full control over the transfer of funds to user accounts.
	*/
	private static class Session extends HorizontalSplitPane {
		final TutoringSession session;
		private AppContext ctx;
		private float amount;
		private UserSearchPane userPane;
		private VerticalSplitPane rightPane;
		
		/**
		 * Constructor for the Session object. The session object provides a more limited view of the window for the specific session.
		 * 
		 * @param[in] ctx - instance of AppContext for database access
		 * @param[in] session - the session object corresponding to the voucher session (credits bound to this object)
		 * @param[in] newAmount - the amount to place on each voucher
		 * @param[in] parent - the vouchers view to return to when the session ends
		 * @param[in] title - the title describing the session
		 */
		Session(AppContext ctx, TutoringSession session, float newAmount, Vouchers parent, String title) {
			this.ctx = ctx;
			this.session = session;
			this.amount = newAmount;

			/* Construct our right-hand side of the page, add a header label and end-session button */
			rightPane = new VerticalSplitPane(10.0, 90.0);
			this.setRight(rightPane);

            GridPane sessionInfo = Layouts.createSingleColumnGrid(new double[] {50.0, 50.0});
            
            Label sessionTitle = new Label(String.format("$%.2f", newAmount) + " Vouchers for " + title);
            sessionTitle.setId("user-info-title");
            Layouts.centerGridComponent(sessionTitle);
            sessionInfo.add(sessionTitle, 0, 0);
            
            Button endSession = new Button("End Session");
            Layouts.centerGridComponent(endSession);
            endSession.setOnAction(event -> parent.endSession());
            sessionInfo.add(endSession, 0, 1);
            
            rightPane.setTop(sessionInfo);
			setDefaultRight();
            
			/* Construct our left-hand side of the page, initialize user search pane */
			userPane = new UserSearchPane(ctx, true);
			userPane.enableAll();
			this.setLeft(userPane);

			/* --- Begin building guest print-voucher pane that shows in side-pane when guest is selected --- */
			GridPane guestPane = new GridPane();
			Layouts.createDynamicGrid(guestPane,
				new double[] { 10.0, 40.0, 40.0, 10.0},
				new double[] { 15.0, 22.5, 25.0, 37.5}
			);

			Label guestLabel = new Label("Guest Vouchers");
			guestLabel.setId("user-title");
            Layouts.centerGridComponent(guestLabel);
            guestPane.add(guestLabel, 1, 0, 2, 1);

            GridPane sVGrid = new GridPane();
            Layouts.createSingleColumnGrid(sVGrid, new double[] { 25.0, 25.0, 50.0});
			Label sVLabel = new Label("Single Voucher");
			sVLabel.setId("voucher-title-2");
            Layouts.centerGridComponent(sVLabel);
            sVGrid.add(sVLabel, 0, 0);

            Button sVButton = new Button("Print " + String.format("$%.2f", amount) + " Voucher");
            Layouts.centerGridComponent(sVButton);
            sVButton.setMinSize(400.0, 100.0);
            sVButton.setPrefSize(400.0, 100.0);
            sVGrid.add(sVButton, 0, 2);
            GridPane.setValignment(sVGrid, VPos.CENTER);
            guestPane.add(sVGrid, 1, 2);

            GridPane mVGrid = new GridPane();
			Layouts.createDynamicGrid(mVGrid, new double[] { 50.0, 50.0}, new double[] {25.0, 25.0, 50.0});
			Label mVLabel = new Label("Print Multiple Vouchers");
			mVLabel.setId("voucher-title-2");
            Layouts.centerGridComponent(mVLabel);
            mVGrid.add(mVLabel, 0, 0, 2, 1);

            Label amtLabel = new Label("Amount:");
            GridPane.setMargin(amtLabel, new Insets(0.0, 10.0, 0.0, 0.0));
            GridPane.setHalignment(amtLabel, HPos.RIGHT); GridPane.setValignment(amtLabel, VPos.CENTER);
            mVGrid.add(amtLabel, 0, 1);

            IntField amtText = new IntField();
            GridPane.setValignment(amtLabel, VPos.CENTER);
            amtText.setMaxWidth(100.0); amtText.setPrefWidth(100.0); amtText.setText("10");
            mVGrid.add(amtText, 1, 1);

            Button mvButton = new Button("Print " + amtText.getText() + " " + String.format("$%.2f", amount) + " Vouchers");
            Layouts.centerGridComponent(mvButton);
            mvButton.setMinSize(400.0, 100.0);
            mvButton.setPrefSize(400.0, 100.0);
            mVGrid.add(mvButton, 0, 2, 2, 1);
            GridPane.setValignment(mVGrid, VPos.CENTER);
            guestPane.add(mVGrid, 2, 2);
            
            /* User Selection Listener */
            userPane.addUserSelectionListener(user -> {
                if (user.getUser() == null) {
					// If the user being selected is a guest, simply swap out the view with the guest pane we constructed above
					rightPane.setBottom(guestPane);
                } else {
					// Open the user pane as normal for redemption scenario
					openUser(user.getUser());
                }
			});

			/**
			 * Restrict length of amtText to 2, this will restrict amount of vouchers to 99 per printing. Set the text to be number of vouchers being printed.
			 */
			amtText.lengthProperty().addListener((observable, oldValue, newValue) -> {
				if ((newValue.intValue() > oldValue.intValue()) && amtText.getText().length() >= 2) {
					amtText.setText(amtText.getText().substring(0, 2));
				}
			});

			amtText.textProperty().addListener((observable, oldValue, newValue) -> {
				String amt = amtText.getText();
				if (amt.isEmpty())
					amt = "0";
				mvButton.setText("Print " + amt + " " + String.format("$%.2f", amount) + " Vouchers");
			});

			/**
			 * Button handler for single voucher print logic
			 */
			sVButton.setOnAction(event -> {
				HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));
				Voucher v = new Voucher(new Date(), null, ctx.user(), session, getAmount(), null, null);
				if (ctx.db.saveOrUpdate(v)) {
					if (!ctx.receiptPrinter().print(new VoucherPrint(ctx, ctx.terminal(), v), attr))
						Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error", "Unable to print Voucher.\nVoucher number " + v.getId() + " was added to the database.\n Go to utilities to print manually.").show();
				} else
					Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
			});

			/**
			 * Button handler for looped voucher print logic
			 */
			mvButton.setOnAction(event -> {
				HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
				attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));
				// An empty field counts as zero vouchers
				String countText = amtText.getText();
				int count = countText.isEmpty() ? 0 : Integer.parseInt(countText);
				if (count > 0) {
					for (int i = 0; i < count; ++i) {
						Voucher v = new Voucher(new Date(), null, ctx.user(), session, getAmount(), null, null);
						if (ctx.db.saveOrUpdate(v)) {
							if (!ctx.receiptPrinter().print(new VoucherPrint(ctx, ctx.terminal(), v), attr)) {
								Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error", "Unable to print Voucher.\nVoucher number " + v.getId() + " was added to the database.\n Go to utilities to print manually.").show();
								break;
							}
						} else {
							Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
							break;
						}
					}
				} else
					Dialogs.alert(Alert.AlertType.ERROR, "Input Error", "Input Error", "Please input a number of vouchers greater than 0.").show();
			});
		}

		private void openUser(User user) {
			if (user == null)
				setDefaultRight();
			else
				rightPane.setBottom(new UserPane(user, this, ctx));
		}

		private TutoringSession getSession() {
			return session;
		}

		/**
		 * Shows a placeholder asking to scan or select a user in the bottom of the right pane.
		 */
		public void setDefaultRight() {
			GridPane noUserPane = new GridPane();
			ColumnConstraints nuc = new ColumnConstraints();
			nuc.setPercentWidth(100.0);
			nuc.setHgrow(Priority.ALWAYS);
			RowConstraints nur = new RowConstraints();
			nur.setPercentHeight(100.0);
			nur.setVgrow(Priority.ALWAYS);
			noUserPane.getColumnConstraints().addAll(nuc);
			noUserPane.getRowConstraints().addAll(nur);
			Label noUserLabel = new Label("Please scan or select a user.");
			noUserLabel.setId("user-info-title");
			GridPane.setHalignment(noUserLabel, HPos.CENTER);
			GridPane.setValignment(noUserLabel, VPos.CENTER);
			noUserPane.add(noUserLabel, 0, 0);
			rightPane.setBottom(noUserPane);
		}

		/**
		 * Request barcode scan focus by calling requestScanFocus from userSearchPane
		 */
		public void requestScanFocus() {
			userPane.requestScanFocus();
		}

		/**
		 * Returns the amount for the current voucher session
		 */
		public float getAmount() {
			return amount;
		}

		/**
		 * A pane for a specific user for a session.
		 */
		private static class UserPane extends GridPane {
			private TutoringSession session;
			
			UserPane(User user, Session parent, AppContext ctx) {
				this.session = parent.getSession();
				Layouts.createSingleColumnGrid(this, new double[] {15.0, 50.0, 10.0, 15.0, 10.0});

				// Display the user's name in the title label
                Label title = new Label(user.getFirstName() + " " + user.getLastName());
                title.setId("user-title");
                Layouts.centerGridComponent(title);
                this.add(title, 0, 0);

                GridPane infoPane = new GridPane();
                Layouts.createSingleColumnGrid(infoPane, new double[] {80.0, 20.0});

                BorderPane imagePane = new BorderPane();
                imagePane.setId("user-image");
                ImageData data = ctx.db.utility.image(user);
                Image profPic = (data == null? 
                			new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) :
                			Images.convert(Images.resize(data.getImage(), 400, 300)));
                ImageView piv = new ImageView(profPic); 
                imagePane.setCenter(piv); imagePane.setPrefSize(400.0, 300.0); imagePane.setMaxSize(400.0, 300.0); imagePane.setMinSize(400.0, 300.0);
                GridPane.setMargin(imagePane, new Insets(20.0, 20.0, 20.0, 20.0));
                GridPane.setValignment(imagePane, VPos.CENTER); GridPane.setHalignment(imagePane, HPos.CENTER);
                infoPane.add(imagePane, 0, 0);
                
                float sum = ctx.db.utility.balance(user);
				
				Label acctBalance = new Label("Account Balance:    " +  String.format("$%.2f", sum));
                GridPane.setHalignment(acctBalance, HPos.CENTER); GridPane.setValignment(acctBalance, VPos.TOP);
                GridPane.setMargin(acctBalance, new Insets(20.0, 0.0, 0.0, 0.0));
                infoPane.add(acctBalance, 0, 1);
                
                this.add(infoPane, 0, 1);

				GridPane bottomGrid = new GridPane();
				Layouts.createSingleColumnGrid(bottomGrid, 3);

				float newBalance = sum + parent.getAmount();
				Label newBalanceLabel = new Label("New Account Balance: " + String.format("$%.2f", newBalance));
				GridPane.setHalignment(newBalanceLabel, HPos.CENTER);

				Label createVoucher = new Label("Voucher Created.");
				GridPane.setHalignment(createVoucher, HPos.CENTER);

				Label printedReceipt = new Label("Receipt Printed.");
				GridPane.setHalignment(printedReceipt, HPos.CENTER);

				this.add(bottomGrid, 0, 3);

				Button addVoucher = new Button( "Add " + String.format("$%.2f", parent.getAmount()) + " Voucher");
				addVoucher.setMinSize(200.0, 75.0); 
				addVoucher.setPrefSize(200.0, 75.0);
				addVoucher.setWrapText(true);
				GridPane.setHalignment(addVoucher, HPos.CENTER); GridPane.setValignment(addVoucher, VPos.CENTER);
				this.add(addVoucher, 0, 2);

				// Vouchers cannot be added to an account more than once per session
				List<Voucher> ownedVouchers = ((EntryQueryBuilder<Voucher>)ctx.db.select(Voucher.class).equals("user", user)).find();
				for (Voucher v : ownedVouchers) {
					if (v.getSession().equals(session))
						addVoucher.setDisable(true);
				}

				// Add voucher button handler
                addVoucher.setOnAction((event2) -> {
					Fund fund = new Fund(user, new Date(), parent.getAmount());
					Voucher v = new Voucher(new Date(), user, ctx.user(), parent.session, parent.getAmount(), null, null);
					if (ctx.db.saveOrUpdate(user, v, fund)) {
						ctx.db.cache.refresh(User.class);
						// Update the new event information into the GUI
						bottomGrid.add(createVoucher, 0, 0);
						bottomGrid.add(newBalanceLabel, 0, 1);

						// Print the receipt
						HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
						attr.add(new MediaPrintableArea(0, 0, 3.1f, 11, MediaPrintableArea.INCH));
						if (ctx.receiptPrinter().print(new VoucherPrint(ctx, ctx.terminal(), v), attr))
							bottomGrid.add(printedReceipt, 0, 2);
						else
							Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error", 
								"Unable to print Receipt for " + user.getFirstName() + " " + user.getLastName() + ".\n Voucher was successfully added to account.").show();

                        // Disable the button to prevent duplicate vouchers
						addVoucher.setDisable(true);
					}
					else
						Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
					parent.requestScanFocus();
				});
			}
		}
	}
}
