/*
 * Builds a screen for handing out payouts on beta tutoring sessions in the current semester, as a
 * grid of session buttons grouped by course. Picking a session opens a Session pane where a user
 * or a beta slip is scanned or searched, and the matching BetaCheck is resolved to one of the
 * UserPane states. UserPane either credits the amount to the user's account as a Fund and prints a
 * receipt, or saves a Check and hands it back to the Session's print queue. Checks print three to
 * a letter page once three are queued, on demand, or when close() runs. The static currentSession
 * lets close() reach the open session's queue.
 */
package com.landarel.ui;

import com.landarel.awt.print.BetaReceipt;
import com.landarel.awt.print.CheckPrint;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.BetaCheck;
import com.landarel.db.transaction.Check;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Product;
import com.landarel.io.AppContext;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.HorizontalTriplePane;
import com.landarel.ui.control.VerticalSplitPane;
import com.landarel.util.Strings;
import com.landarel.util.Translations;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;

import org.hibernate.criterion.Projections;

/**
 * Only the right side of the split pane is used; it swaps between the session grid held in content
 * and an open Session.
 */
public class BetaChecks extends HorizontalSplitPane {
	/**
	 * Static so that close() can flush the open session's print queue without holding an instance;
	 * set on each session button press and cleared by endSession or by a close() that empties the
	 * queue.
	 */
	private static Session currentSession;
	private GridPane content;

	BetaChecks(AppContext ctx){
		if(ctx == null){
			throw new IllegalArgumentException();
		}

		// Right at 100 percent and left at 0 makes the grid or session fill the whole pane.
		setRightPercentage(100.00);
		setLeftPercentage(0.00);

		Semester semester = ctx.db.current();
		// With no current semester, nothing is added and content stays null.
		if(semester == null){
			return;
		}

		// Keys are ordered and compared by course name only, so two Course objects with the same
		// name share one row, and rows appear alphabetically.
		Map<Course, List<TutoringSession>> currentSessions = new TreeMap<>((o1, o2) -> o1.getName().compareTo(o2.getName()));
		// Loads only beta sessions that start after the semester start and end before the semester
		// end, then buckets them by course.
		ctx.db.select(TutoringSession.class).equals("beta",true).greater("startDate",semester.getStartDate()).less("endDate",semester.getEndDate()).find().each((ts) -> {
			Course c = ts.getCourse();
			List<TutoringSession> l = currentSessions.get(c);
			if(l == null){
				l = new ArrayList<>();
				currentSessions.put(c,l);
			}
			l.add(ts);
		});
		for(Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet()){
			// Each row's sessions run left to right by start date.
			Collections.sort(e.getValue(),(o1,o2) -> o1.getStartDate().compareTo(o2.getStartDate()));
		}

		DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

		// Column 0 holds the course label, so a row needs one more column than it has sessions; at
		// least 4 columns are kept. A course with 5 sessions gives 6 columns; with 2 sessions the
		// grid keeps 4.
		int maxCol = 4;
		for(Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet()){
			maxCol = Math.max(maxCol,e.getValue().size() + 1);
		}

		// One grid row per course bucket.
		GridPane pane = Layouts.createUniformGrid(maxCol,currentSessions.size());

		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(10,10,10,10));

		int i = 0;
		for(Map.Entry<Course, List<TutoringSession>> e : currentSessions.entrySet()){
			Label label = new Label(e.getKey().getName());
			label.setPrefHeight(150);

			GridPane.setHalignment(label, HPos.CENTER);
			GridPane.setValignment(label,VPos.TOP);

			pane.add(label,0,i);

			int x = 1;
			for(TutoringSession s : e.getValue()){
				String description = s.getHeading();
				String heading2 = s.getHeading2();
				Product p = s.getProduct();
				Date start = s.getStartDate();
				Date end = s.getEndDate();
				Room room = s.getRoom();

				// Blank or missing headings are dropped, and the price is shown with two decimals,
				// so a price of 12.5 shows as "$12.50".
				Button button = new Button(
							(description != null && !description.isEmpty() ? description + "\n" : "") +
							(heading2 != null && !heading2.isEmpty() ? heading2 + "\n" : "") +
							day.format(start) + "\n" +
							time.format(start) + " - " + time.format(end) + "\n" +
							s.getTutor().getFirstName() + ", " +
							room.getStore().getNickname() + ", " +
							room.getName() + "\n" +
							"$" + String.format("%.2f",p.getPrice())
				);
				// Canceled or postponed sessions still show, but cannot be opened.
				button.setDisable(s.isCanceled() || s.isPostponed());
				button.setTextAlignment(TextAlignment.CENTER);

				button.setMinWidth(290);
				button.setPrefWidth(290);
				button.setPrefHeight(150);

				GridPane.setHalignment(button, HPos.CENTER);
				GridPane.setValignment(button, VPos.TOP);

				button.setOnAction((event) -> {
					// Each press builds a fresh Session, which reloads users and beta checks from
					// the database.
					Session session = new Session(ctx,s,this);
					currentSession = session;
					setRight(session);
					// Focus goes to the scan field so a scanner can be used at once.
					session.requestScanFocus();
				});

				pane.add(button,x++,i);
			}
			i++;
		}

		content = Layouts.createUniformGrid(1,1);

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setPannable(true);
		scrollPane.setContent(pane);

		content.add(scrollPane, 0, 0);
		setRight(content);
	}

	/**
	 * Closes any open sessions.
	 */
	public static void close(){
		// Nothing to do when no session was ever opened or it was already ended.
		if(currentSession == null){
			return;
		}
		if(currentSession.printQueue.size() > 0){
			Dialogs.alert(Alert.AlertType.WARNING, "Unprinted Checks", "Unprinted Checks", "You can not leave the page with unprinted checks. Printing check queue.").show();
			// If no document printer is mapped or a page fails to print, checks stay in the queue.
			currentSession.flushPrintQueue();
		}
		// currentSession is kept while any check is still unprinted, so a later close() retries
		// the flush.
		if(currentSession.printQueue.isEmpty()){
			currentSession = null;
		}
	}

	/**
	 * Switches back to the session grid without flushing; unprinted checks stay in the dropped
	 * Session's queue.
	 */
	public void endSession(){
		currentSession = null;
		setRight(content);
	}

	/**
	 * Manages a user session.
	 */
	private static class Session extends HorizontalTriplePane {
		/**
		 * Passed to scan() to say whether the id is a user id or a beta check id.
		 */
		private static final int USER_SCAN = 0;
		private static final int BETA_SCAN = 1;

		private TutoringSession session;
		private AppContext ctx;
		private ListView<User> usersList;
		/**
		 * The list loaded by updateUsers; allUsers wraps the instance present at construction, and
		 * updateUsers later points this field at a new list.
		 */
		private List<User> userQuery;
		private VerticalSplitPane centerPane;
		private ObservableList<User> allUsers;
		private PasswordField scanField;
		private List<Check> printQueue = new ArrayList<>();
		private ListView<Check> printQueueListView = new ListView<>();
		/**
		 * All users keyed by id, used to check whether a scanned user id exists.
		 */
		private Map<Integer,User> usersMap = new HashMap<>();
		/**
		 * Every BetaCheck keyed by its id, regardless of session; used to recognise slips from
		 * other sessions.
		 */
		private Map<Integer,BetaCheck> betaMap = new HashMap<>();
		/**
		 * BetaChecks accepted for this session, keyed by check id.
		 */
		private Map<Integer,BetaCheck> validBetaMap = new HashMap<>();
		/**
		 * The same accepted checks keyed by recipient user id; if a user has more than one, the
		 * last one returned wins.
		 */
		private Map<Integer,BetaCheck> validUserBetaMap = new HashMap<>();

		Session(AppContext ctx, TutoringSession currentSession, BetaChecks parent){
			super();
			if(ctx == null || currentSession == null || parent == null){
				throw new IllegalArgumentException();
			}
			this.ctx = ctx;
			session = currentSession;

			// The maps and userQuery are filled before any UI is built because allUsers below
			// wraps userQuery.
			updateUsers();
			updateBetas();
			updateAccepted();

			// centerPane must exist before setDefaultCenter and openUser, which both set its
			// bottom.
			centerPane = new VerticalSplitPane(10,90);
			setCenter(centerPane);

			/*
			 * Setup the center pane
			 */
			GridPane sessionInfo = Layouts.createSingleColumnGrid(new double[]{50,50});
			Label sessionTitle = new Label("Beta Checks for " + currentSession.getCourse().getName() + " " + currentSession.getHeading());
			sessionTitle.setId("user-info-title");
			Layouts.centerGridComponent(sessionTitle);
			sessionInfo.add(sessionTitle,0,0);

			Button endSession = new Button("End Session");
			Layouts.centerGridComponent(endSession);
			endSession.setOnAction((event) -> parent.endSession());

			sessionInfo.add(endSession,0,1);
			centerPane.setTop(sessionInfo);

			/*
			 * Setup the right pane
			 */
			setDefaultCenter();

			GridPane rightContentPane = Layouts.createSingleColumnGrid(new double[]{8,4,68,20});
			GridPane.setFillHeight(rightContentPane,true);
			rightContentPane.setId("user-nav-lower");

			Label printQueueLabel = new Label("Print Queue");
			printQueueLabel.setId("user-info-title");
			Layouts.centerGridComponent(printQueueLabel);
			rightContentPane.add(printQueueLabel, 0, 0);

			GridPane.setHalignment(printQueueListView, HPos.CENTER);
			GridPane.setValignment(printQueueListView, VPos.TOP);
			GridPane.setVgrow(printQueueListView,Priority.ALWAYS);
			GridPane.setMargin(printQueueListView, new Insets(0,20,20,20));

			printQueueListView.setCellFactory(new Callback<ListView<Check>, ListCell<Check>>() {
				@Override
				public ListCell<Check> call(ListView<Check> param) {
					return new ListCell<Check>(){
						@Override
						protected void updateItem(Check c, boolean empty) {
							super.updateItem(c, empty);
							// Only checks with a positive id get text; other rows show blank.
							if(c != null && c.getId() > 0) {
								setText(c.getRecipient() + " - " + String.format("$%.2f",c.getAmount()) + " Check");
							}else{
								setText("");
							}
						}
					};
				}
			});
			rightContentPane.add(printQueueListView, 0, 2);

			Button forcePrint = new Button("Force Print Queue");
			forcePrint.setMinSize(250, 125);
			forcePrint.setPrefSize(250, 125);
			Layouts.centerGridComponent(forcePrint);
			forcePrint.setOnAction((event) -> flushPrintQueue());
			rightContentPane.add(forcePrint, 0, 3, 1, 2);


			setRight(rightContentPane);

			/*
			 * Setup the left pane
			 */
			GridPane userSearch = new GridPane();
			userSearch.setId("user-nav");
			Layouts.createSingleColumnGrid(userSearch,new double[]{80,20});

			GridPane upperPane = new GridPane();
			Layouts.createSingleColumnGrid(upperPane,new double[]{10,5,85});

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
						protected void updateItem(User u, boolean empty) {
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

			TextField searchField = new TextField();
			GridPane.setHalignment(searchField, HPos.CENTER);
			GridPane.setValignment(searchField, VPos.TOP);
			GridPane.setMargin(searchField, new Insets(0, 20, 0, 20));
			searchField.setPromptText("Search User");
			upperPane.add(searchField, 0, 1);

			// The list view shows a live view of userQuery; searchUser narrows it by swapping in
			// filtered lists.
			allUsers = FXCollections.observableList(userQuery);
			usersList.setItems(allUsers);

			usersList.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					// A double click scans the selected user as if their id had been entered.
					if(event.getClickCount() == 2){
						User selected = usersList.getSelectionModel().getSelectedItem();
						if(selected == null){
							return;
						}
						scan(selected.getId(),USER_SCAN);
						searchField.setText("");
						requestScanFocus();
					}
				}
			});

			usersList.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					if(event.getCode() == KeyCode.ENTER){
						User selected = usersList.getSelectionModel().getSelectedItem();
						if(selected == null){
							return;
						}
						scan(selected.getId(),USER_SCAN);
						searchField.setText("");
						requestScanFocus();
					}
				}
			});

			// Each keystroke filters by full name against the previous text.
			searchField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> searchUser(oldValue,newValue,allUsers));

			searchField.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					// Enter scans the first user remaining after filtering, if any.
					if(event.getCode() == KeyCode.ENTER){
						ObservableList<User> u = usersList.getItems();
						if(u != null && u.size() > 0){
							scan(u.get(0).getId(),USER_SCAN);
							searchField.setText("");
							requestScanFocus();
						}
					}
					// Down moves into the list with the first user selected, so Enter there scans
					// it.
					if(event.getCode() == KeyCode.DOWN){
						usersList.getSelectionModel().select(0);
						usersList.requestFocus();
					}
				}
			});

			userSearch.add(upperPane,0,0);

			GridPane lowerPane = new GridPane();
			lowerPane.setId("user-nav-lower");
			Layouts.createSingleColumnGrid(lowerPane, new double[]{40,40,20});

			Label scanLabel = new Label("Scan");
			scanLabel.setId("user-info-title");
			Layouts.centerGridComponent(scanLabel);
			lowerPane.add(scanLabel, 0, 0);

			// A PasswordField masks whatever is typed or scanned.
			scanField = new PasswordField();
			GridPane.setHalignment(scanField, HPos.CENTER);
			GridPane.setValignment(scanField, VPos.TOP);
			GridPane.setMargin(scanField, new Insets(0, 20, 0, 20));
			scanField.setPromptText("Enter ID or Scan");

			scanField.setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					// Empty input is ignored; any other Enter ends with the field cleared and
					// focused.
					if(event.getCode() == KeyCode.ENTER && !scanField.getText().isEmpty()) {
						// Input is lowercased first, so "BID123" is accepted; the match must start
						// at the beginning, and text after the digits is ignored.
						Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
						Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
						if (matcher.find()) {
							String input = matcher.group(0);
							// "bid123" splits into "b" and "123", "uid42" into "u" and "42".
							String[] inputArray = input.split("id");
							// Prefix "b" is a beta check id, "u" a user id
							switch (inputArray[0]) {
								case "b":
									int bid = Strings.scannedId(inputArray[1]);
									// A miss in the cached map triggers one reload from the
									// database before reporting that the id is not found.
									if (betaMap.containsKey(bid)) {
										scan(bid, BETA_SCAN);
									} else {
										updateBetas();
										if (betaMap.containsKey(bid)) {
											scan(bid, BETA_SCAN);
										} else {
											Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Beta Check not found.").show();
											setDefaultCenter();
										}
									}
									break;
								case "u":
									int uid = Strings.scannedId(inputArray[1]);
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
									break;
								default:
									Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
									setDefaultCenter();
									break;
							}
						} else {
							Dialogs.alert(Alert.AlertType.ERROR, "Scan Error", "Scan Error", "Invalid ID Format.").show();
							// Input not matching letter, "id", digits shows the format error.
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

		private void updateUsers(){
			// Reloads all users and rebuilds the id map from them.
			userQuery = ctx.db.select(User.class).find();
			usersMap = Translations.asMap(userQuery);
		}

		private void updateBetas(){
			// Reloads all beta checks, not just this session's.
			betaMap = Translations.asMap(ctx.db.select(BetaCheck.class).find());
		}

		private void updateAccepted(){
			// Both maps are cleared first, so checks no longer returned for the session drop out.
			validBetaMap.clear();
			validUserBetaMap.clear();
			for(BetaCheck betaCheck : ctx.db.utility.checks(session)){
				validBetaMap.put(betaCheck.getId(),betaCheck);
				validUserBetaMap.put(betaCheck.getRecipient().getId(),betaCheck);
			}
		}

		private void updatePrintQueueView(){
			// Shows a date-sorted copy; printQueue itself keeps insertion order.
			ObservableList<Check> checkObservable = FXCollections.observableArrayList(printQueue).sorted((o1, o2) -> o1.getDate().compareTo(o2.getDate()));
			printQueueListView.setItems(checkObservable);
			requestScanFocus();
		}

		private void scan(int id, int scanType){
			// A user scan opens BETA_NO_SLIP or BETA_REDEEMED for an accepted check, BETA_DENIED
			// if the user has no beta check anywhere, and BETA_WRONG_CLASS if they have one for
			// another session. A slip scan opens BETA_NORMAL or BETA_REDEEMED for an accepted
			// check, otherwise BETA_WRONG_CLASS.
			switch(scanType){
				case USER_SCAN:
					User user = usersMap.get(id);
					if(validUserBetaMap.containsKey(id)){
						BetaCheck b = validUserBetaMap.get(id);
						// A check counts as redeemed once it has either a Check or a Fund
						// attached; scanning the user instead of the slip limits the payout to
						// credit.
						if(b.getCheck() == null && b.getFund() == null) {
							openUser(new UserPane(ctx,user,validUserBetaMap.get(id),this, UserPane.BETA_NO_SLIP));
						}else{
							openUser(new UserPane(ctx,user,validUserBetaMap.get(id),this, UserPane.BETA_REDEEMED));
						}
					}else {
						// The accepted maps are reloaded once before treating the user as not
						// accepted for this session.
						updateAccepted();
						if(validUserBetaMap.containsKey(id)){
							BetaCheck b = validUserBetaMap.get(id);
							if(b.getCheck() == null && b.getFund() == null) {
								openUser(new UserPane(ctx,user,validUserBetaMap.get(id),this, UserPane.BETA_NO_SLIP));
							}else{
								openUser(new UserPane(ctx,user,validUserBetaMap.get(id),this, UserPane.BETA_REDEEMED));
							}
						}else{
							// Counts every BetaCheck whose recipient is this user, across all
							// sessions.
							if(ctx.db.select(BetaCheck.class, Projections.rowCount(), Long.class).equals("recipient",user).first() <= 0){
								openUser(new UserPane(ctx,user,null,this, UserPane.BETA_DENIED));
							}else{
								openUser(new UserPane(ctx,user,null,this, UserPane.BETA_WRONG_CLASS));
							}
						}
					}
					break;
				case BETA_SCAN:
					if(validBetaMap.containsKey(id)){
						BetaCheck b = validBetaMap.get(id);
						if(b.getCheck() == null && b.getFund() == null) {
							openUser(new UserPane(ctx, b.getRecipient(), validBetaMap.get(id), this, UserPane.BETA_NORMAL));
						}else{
							openUser(new UserPane(ctx,b.getRecipient(),validBetaMap.get(id),this, UserPane.BETA_REDEEMED));
						}
					}else{
						updateAccepted();
						if(validBetaMap.containsKey(id)){
							BetaCheck b = validBetaMap.get(id);
							if(b.getCheck() == null && b.getFund() == null) {
								openUser(new UserPane(ctx, b.getRecipient(), validBetaMap.get(id), this, UserPane.BETA_NORMAL));
							}else{
								openUser(new UserPane(ctx,b.getRecipient(),validBetaMap.get(id),this, UserPane.BETA_REDEEMED));
							}
						}else{
							// Callers only pass ids found in betaMap, so the slip exists but
							// belongs to another session.
							openUser(new UserPane(ctx,betaMap.get(id).getRecipient(),betaMap.get(id),this, UserPane.BETA_WRONG_CLASS));
						}
					}
					break;
			}
		}

		private void openUser(UserPane node) {
			if(node == null){
				setDefaultCenter();
			}else{
				centerPane.setBottom(node);
			}
		}

		private void searchUser(String oldValue, String newValue, ObservableList<User> allUsers) {
			// When the new text extends the old one, the current results are filtered further;
			// otherwise the list is first reset to allUsers. Going from "jo" to "joh" narrows the
			// current results, while going back to "jo" filters all users again.
			if (oldValue != null && !newValue.startsWith(oldValue)) {
				usersList.setItems(allUsers);
			}
			// Matching is case-insensitive and finds the text anywhere in "first last".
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
		 * Replaces the bottom of the center pane with a prompt, dropping any open UserPane.
		 */
		public void setDefaultCenter(){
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

		public void requestScanFocus(){
			scanField.requestFocus();
		}

		/**
		 * Checks are kept queued when no document printer is mapped.
		 */
		private void flushPrintQueue(){
			if(ctx.documentPrinter() == null){
				Dialogs.alert(Alert.AlertType.ERROR,"Device Not Found", "Device Not Found","Document printer not mapped.\n Please map this in settings before continuing.").show();
				return;
			}
			if(printQueue == null || printQueue.isEmpty()){
				return;
			}
			HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
			// Check pages use a full 8.5 by 11 inch printable area.
			attr.add(new MediaPrintableArea(0,0,8.5f,11f, MediaPrintableArea.INCH));
			while(!printQueue.isEmpty()){
				// Takes up to three checks as a view of the queue's front; five queued checks
				// print as a page of 3 then a page of 2.
				List<Check> page = printQueue.subList(0, Math.min(3, printQueue.size()));
				// The page is copied so the print job keeps its checks after the view is cleared.
				if(!ctx.documentPrinter().print(new CheckPrint(new ArrayList<>(page)),attr)){
					Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error","Unable to print checks at this time.").show();
					// On failure the loop stops and the unprinted checks stay queued for a later
					// flush.
					break;
				}
				// Clearing the sublist view removes those checks from printQueue itself.
				page.clear();
			}
			updatePrintQueueView();
		}

		public void addToPrintQueue(Check c){
			printQueue.add(c);
			// A full page of three triggers printing at once; fewer just refresh the list.
			if(printQueue.size() >= 3){
				flushPrintQueue();
			}else{
				updatePrintQueueView();
			}
		}

		/**
		 * Center panel containing all relevant user links.
		 */
		private static class UserPane extends GridPane {

			/**
			 * Chosen by Session.scan; NORMAL leaves both payout buttons enabled.
			 */
			private static final int BETA_NORMAL = 0;
			private static final int BETA_REDEEMED = 1;
			private static final int BETA_NO_SLIP = 2;
			private static final int BETA_DENIED = 3;
			private static final int BETA_WRONG_CLASS = 4;

			UserPane(AppContext ctx, User user, BetaCheck betaCheck, Session parent, int state){
				super();
				if(user == null){
					throw new IllegalArgumentException();
				}

				// Rows hold the name, the photo and the payout buttons or a denial label.
				Layouts.createSingleColumnGrid(this, new double[]{10, 50, 40});

				// Create Title
				Label title = new Label(user.getFirstName() + " " + user.getLastName());
				title.setId("user-title");
				Layouts.centerGridComponent(title);
				add(title, 0, 0);

				// Create Image Pane
				BorderPane imagePane = new BorderPane();
				imagePane.setId("user-image");

				Image profPic;
				ImageData data = ctx.db.utility.image(user);
				if(data == null) {
					// Falls back to the bundled user.png when the user has no stored image.
					profPic = new Image(ClassLoader.getSystemResource("user.png").toExternalForm());
				}else {
					Image image = Images.convert(Images.resize(data.getImage(), 400, 300));
					// A failed conversion of the resized image also falls back to the default
					// picture.
					profPic = (image == null) ?
							new Image(ClassLoader.getSystemResource("user.png").toExternalForm()) : image;
				}

				ImageView piv = new ImageView(profPic);
				imagePane.setCenter(piv);

				imagePane.setPrefSize(400, 300);
				imagePane.setMaxSize(400, 300);
				imagePane.setMinSize(400, 300);

				GridPane.setMargin(imagePane, new Insets(20, 20, 20, 20));
				Layouts.centerGridComponent(imagePane);
				add(imagePane, 0, 1);

				// Create Bottom Buttons
				GridPane buttonGrid = new GridPane();
				Layouts.createSingleRowGrid(buttonGrid, 2);
				Layouts.centerGridComponent(buttonGrid);
				buttonGrid.setHgap(15);

				Button credit = new Button("four.o Credit");
				Button check = new Button("Check");

				Layouts.centerGridComponent(buttonGrid);

				add(buttonGrid, 0, 2);

				// Denied and wrong-class states replace the button row with a label; the buttons
				// are still built below but sit in the detached grid.
				switch(state){
					case BETA_REDEEMED:
						Dialogs.alert(Alert.AlertType.WARNING, "Beta Redeemed", "Beta Redeemed", "This Beta Check was already redeemed.").show();
						credit.setDisable(true);
						check.setDisable(true);
						break;
					case BETA_NO_SLIP:
						Dialogs.alert(Alert.AlertType.WARNING, "Beta No Slip", "Beta No Slip", "Beta slip was not scanned.\nOnly four.o credit available.").show();
						check.setDisable(true);
						break;
					case BETA_DENIED:
						Label noBeta = new Label("No Beta Found");
						noBeta.setId("admission-denied");
						Layouts.centerGridComponent(noBeta);
						getChildren().remove(buttonGrid);
						add(noBeta,0,2);
						break;
					case BETA_WRONG_CLASS:
						Label wrongClass = new Label("Wrong Beta Class");
						Layouts.centerGridComponent(wrongClass);

						wrongClass.setId("admission-denied");
						getChildren().remove(buttonGrid);
						add(wrongClass,0,2);
						break;
				}

				credit.setMinSize(350,125);
				credit.setPrefSize(350,125);
				credit.setWrapText(true);

				GridPane.setHalignment(credit,HPos.RIGHT);
				GridPane.setValignment(credit,VPos.TOP);

				buttonGrid.add(credit,0,0);

				credit.setOnAction((e) -> {
					// A null beta check means no payout is possible, so the press does nothing.
					if(betaCheck == null){
						return;
					}

					HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
					// Receipts use a 3.1 inch wide printable area.
					attr.add(new MediaPrintableArea(0,0,3.1f,11f,MediaPrintableArea.INCH));

					Fund fund = new Fund(user,new Date(),betaCheck.getAmount());
					betaCheck.setFund(fund);
					// User, fund and beta check are saved in one call; only on success is the
					// receipt attempted.
					if(ctx.db.saveOrUpdate(user,fund,betaCheck)){
						// A missing receipt printer or a failed print leaves the credit in place,
						// and the message says so.
						if(ctx.receiptPrinter() == null || !ctx.receiptPrinter().print(new BetaReceipt(betaCheck,ctx.terminal(),ctx.user()),attr)){
							Dialogs.alert(Alert.AlertType.ERROR, "Printing Error", "Printing Error","Unable to print Beta credit receipt.\n" +
									"Funds were added to the user's account.").show();
						}
						// Both buttons lock so the same beta check is not paid twice from this
						// pane.
						check.setDisable(true);
						credit.setDisable(true);
					}else{
						Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to update database.").show();
					}

					parent.requestScanFocus();
				});

				check.setMinSize(350,125);
				check.setPrefSize(350,125);
				check.setWrapText(true);

				GridPane.setHalignment(check,HPos.LEFT);
				GridPane.setValignment(check,VPos.TOP);

				buttonGrid.add(check,1,0);

				check.setOnAction((e) -> {
					if(betaCheck == null){
						return;
					}

					// Memo is the course name plus session heading; payee is the recipient's full
					// name.
					Check c = new Check(new Date(),ctx.user(),-1,
							betaCheck.getSession().getCourse().getName() + " " + betaCheck.getSession().getHeading(),
							betaCheck.getRecipient().getFirstName() + " " + betaCheck.getRecipient().getLastName(),
							betaCheck.getAmount());

					betaCheck.setCheck(c);
					// The check must be saved first so it has a generated id.
					if(ctx.db.saveOrUpdate(c,betaCheck)){
						// Check number is 9000 plus the id, so id 15 gives number 9015; this needs
						// a second save.
						c.setNumber(9000 + c.getId());
						if(ctx.db.saveOrUpdate(c)){
							// Queued only once both saves succeed; if the second save fails, the
							// beta check is already linked to the saved check.
							parent.addToPrintQueue(c);
							check.setDisable(true);
							credit.setDisable(true);
						}else{
							Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to update database.").show();
						}
					}else{
						Dialogs.alert(Alert.AlertType.ERROR, "Database Error", "Database Error", "Unable to update check in database.").show();
					}

					// Focus returns to the scan field whatever the outcome.
					parent.requestScanFocus();
				});
			}
		}
	}
}
