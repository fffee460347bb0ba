/*
 * Builds the scheduling screen as a set of named views: a tutoring-session board, a season-pass
 * board and, for users whose type permission is at least 5, a grid of creation dialogs for
 * schedule records. Each view is a Callable kept in an insertion-ordered map and handed to the
 * split map pane. Both boards keep their filter controls in row 0 of a two-row grid, and
 * loadSessions or loadSeasonPasses swap their result into row 1. Every create or edit dialog uses
 * one pattern: an ACTION event filter on Apply validates and can keep the dialog open, a result
 * converter builds or changes the entity, and the caller saves it through ctx.db. The section
 * helper finds or saves the CourseSection that exams and course routines attach to.
 */
package com.landarel.ui;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.employee.RoomAssignment;
import com.landarel.db.employee.TutoringAssignment;
import com.landarel.db.location.Address;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Product;
import com.landarel.io.AppContext;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.ui.control.text.NumberTextField;
import com.landarel.ui.control.text.PhoneNumberTextField;
import com.landarel.util.TimeSpan;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;
import com.landarel.util.schedule.SemesterCreator;
import com.landarel.util.schedule.SemesterScheduler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;
import javafx.util.Pair;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * The class has no fields, and all content is assembled in the constructor. The two loader methods
 * therefore receive the context, the target grid and the edit flag as arguments rather than
 * reading shared state.
 */
public class Schedule extends HorizontalSplitMapPane {
	public Schedule(AppContext ctx) {

		// Fails fast on a null context, because every view closure below reads the database, the
		// current user and the current semester through it.
		if(ctx == null)
			throw new IllegalArgumentException();

		// A LinkedHashMap keeps insertion order, so the views are listed as Tutoring Sessions,
		// Season Passes and then Manual Entry when it is present. Each value is a Callable that
		// builds and returns its node when it is called.
		Map<String, Callable<Node>> mapping = new LinkedHashMap<>();

		// Computed once from the signed-in user's type. A value of 5 or more enables the scheduler
		// button, makes session and pass buttons open their editors, and adds the Manual Entry
		// view. Every closure captures this local, so it reflects the user as of construction.
		boolean canEdit = ctx.user().getType().getPermission() >= 5;

		// Tutoring Sessions view. A filter bar with semester, time span and beta checkbox drives
		// loadSessions, which fills the area below with one row of session buttons per course.
		mapping.put("Tutoring Sessions", new Callable<Node>() {
			@Override
			public Node call() throws Exception {
				// Row 0 of this grid holds the filter bar built below. Row 1 holds whatever
				// loadSessions placed there last; each reload removes that node and adds a fresh
				// one.
				GridPane grid = Layouts.createDynamicGrid(new double[]{100d}, new double[]{6d, 94d});

				// Horizontal bar that holds the three filter groups, centred and spaced 20 pixels
				// apart.
				HBox buttons = new HBox();
				buttons.setAlignment(Pos.CENTER);
				buttons.setPadding(new Insets(10,10,10,10));
				buttons.setSpacing(20);

				// All semesters are read once, when the view is built. A semester created from the
				// scheduler dialog's nested creator goes only into that dialog's own box, so it
				// does not appear in this filter.
				ComboBox<Semester> semesters = new ComboBox<Semester>(FXCollections.observableArrayList(ctx.db.select(Semester.class).find()));
				// Offers every TimeSpan constant. The chosen span decides the date range that
				// loadSessions passes to the session query.
				ComboBox<TimeSpan> timespans = new ComboBox<>(FXCollections.observableArrayList(TimeSpan.values()));
				// Beta filter. Its state is read by every reload, and it also triggers a reload
				// itself when toggled.
				CheckBox checkbox = new CheckBox();
				// The collapsed button and the drop-down cells both show only the semester name.
				// The empty branch clears the text, so a reused cell never keeps a stale name. The
				// same cell pattern recurs for every combo box in this class.
				semesters.setButtonCell(new ListCell<Semester>() {
					@Override
					protected void updateItem(Semester item, boolean empty) {
						super.updateItem(item, empty);

						if(empty) {
							setText(null);
							return;
						}

						setText(item.getName());
					}
				});
				// The cell factory makes a new ListCell for each visible row of the popup and uses
				// the same name-only rendering as the button cell above.
				semesters.setCellFactory(new Callback<ListView<Semester>, ListCell<Semester>>() {
					@Override
					public ListCell<Semester> call(final ListView<Semester> param) {
						return new ListCell<Semester>() {
							@Override
							protected void updateItem(Semester item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						};
					}
				});
				// Preselects whichever item ctx.db.current returns from this list. This runs
				// before the listener below is attached, so it triggers no load; the first load
				// happens at the end of call().
				semesters.getSelectionModel().select((Semester)ctx.db.current(semesters.getItems()));
				// Any semester change rebuilds row 1 with the current span and beta state. A null
				// semester is ignored inside loadSessions, so clearing the box leaves the old
				// board in place.
				semesters.valueProperty().addListener((observable, oldValue, newValue) -> {
					loadSessions(ctx, grid, newValue, timespans.getValue(), checkbox.isSelected(), canEdit);
				});
				// Label tied to the semester box for accessibility, with a small right margin
				// separating it from the box.
				Label semesterLabel = new Label("Semester");
				HBox.setMargin(semesterLabel,new Insets(0,5,0,0));
				semesterLabel.setLabelFor(semesters);

				// The + button opens the semester scheduler. Users without edit permission still
				// see it, but it is disabled.
				Button schedule = new Button("+");
				schedule.setDisable(!canEdit);
				// The scheduler dialog chains semester, course, exam, delay and tutoring-layout
				// pickers. Each picker has a + button that opens a nested creator, so missing
				// records can be made without leaving the dialog.
				schedule.setOnAction(event -> {

					// Custom Schedule button marked as APPLY. The result converter further down
					// returns it unchanged, so a present result means this button closed the
					// dialog.
					ButtonType scheduleButton = new ButtonType("Schedule", ButtonBar.ButtonData.APPLY);
					Dialog<ButtonType> dialog = Dialogs.dialog("Semester Scheduler", "Semester Scheduler", scheduleButton, ButtonType.CANCEL);

					// Vertical stack holding the info text and one labelled row per input, 10
					// pixels apart.
					VBox box = new VBox(10);

					// Explains how the inputs are used. When scheduling runs, the exam delay
					// described here is written to the exam's group layout as its offset.
					Text info = new Text("Assign a tutoring layout for every course exam you wish to tutor for and the scheduler will take over from there." +
							" Tutoring Layout consists of a list of integers representing the session lengths (i.e. 2, 2, 3, 2 would schedule 4 tutoring sessions for an exam with three 2 hour sessions and one 3 hour session)." +
							" Exam Delay specifies how many days after an exam the last tutoring session should take place (i.e. an exam delay of 1 would have the last session take place on the day before the exam)." +
							" The scheduler will attempt to schedule groups of sessions in contiguous segments, however, holidays and conflicts may cause sessions to be moved around to accommodate.");
					info.setId("c-text");
					info.setWrappingWidth(600);
					info.setTextAlignment(TextAlignment.CENTER);

					// The dialog's own semester list, separate from the tab filter. Its selection
					// picks which semester's courses are offered, which semester a new semester
					// course belongs to, and which semester is laid out by the scheduler.
					ComboBox<Semester> semesterBox = new ComboBox<Semester>(FXCollections.observableArrayList(ctx.db.select(Semester.class).find()));
					semesterBox.setMinWidth(180);
					// Same name-only rendering as the tab's semester box.
					semesterBox.setButtonCell(new ListCell<Semester>() {
						@Override
						protected void updateItem(Semester item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.getName());
						}
					});
					semesterBox.setCellFactory(new Callback<ListView<Semester>, ListCell<Semester>>() {
						@Override
						public ListCell<Semester> call(final ListView<Semester> param) {
							return new ListCell<Semester>() {
								@Override
								protected void updateItem(Semester item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.getName());
								}
							};
						}
					});
					// Starts empty. The semester listener fills it with that semester's courses,
					// shown by their table strings.
					ComboBox<SemesterCourse> courseBox = new ComboBox<>();
					courseBox.setButtonCell(new ListCell<SemesterCourse>() {
						@Override
						protected void updateItem(SemesterCourse item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					// Drop-down cells use the same table-string rendering as the button cell.
					courseBox.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
						@Override
						public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
							return new ListCell<SemesterCourse>() {
								@Override
								protected void updateItem(SemesterCourse item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});

					// Minimum width keeps the course, exam and layout pickers aligned in a common
					// 180-pixel column.
					courseBox.setMinWidth(180);
					// Starts empty. The course listener fills it with the exams of every section
					// of the chosen semester course.
					ComboBox<Exam> examBox = new ComboBox<>();
					examBox.setButtonCell(new ListCell<Exam>() {
						@Override
						protected void updateItem(Exam item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.getName());
						}
					});
					// Exam cells show only the exam name, so exams of different sections with
					// equal names look alike in this list.
					examBox.setCellFactory(new Callback<ListView<Exam>, ListCell<Exam>>() {
						@Override
						public ListCell<Exam> call(final ListView<Exam> param) {
							return new ListCell<Exam>() {
								@Override
								protected void updateItem(Exam item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.getName());
								}
							};
						}
					});
					examBox.setMinWidth(180);

					// Exam delay in days, from 1 to 7. Wrap-around means stepping up from 7
					// returns to 1. It resets to 1 whenever the course or exam changes, and then
					// takes an existing group layout's offset.
					Spinner<Integer> examDelaySpinner = new Spinner<Integer>(1, 7, 1);
					// The value factory is the integer factory created by this constructor, so
					// wrap-around applies at both ends.
					examDelaySpinner.getValueFactory().setWrapAround(true);
					examDelaySpinner.setEditable(true);
					examDelaySpinner.setPrefWidth(85);

					// Lists the exam's session layouts. Each row shows its table string followed
					// by the duration in brackets, so a layout of duration 3 ends in " [3]".
					ListView<ExamSessionLayout> tutoringLayoutList = new ListView<>();
					// The cell factory is the only place the duration is shown, next to each
					// layout.
					tutoringLayoutList.setCellFactory(new Callback<ListView<ExamSessionLayout>, ListCell<ExamSessionLayout>>() {
						@Override
						public ListCell<ExamSessionLayout> call(final ListView<ExamSessionLayout> param) {
							return new ListCell<ExamSessionLayout>() {
								@Override
								protected void updateItem(ExamSessionLayout item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString() + " [" + item.getDuration() + "]");
								}
							};
						}
					});
					tutoringLayoutList.setOnMouseClicked(click -> {
						if(click.getClickCount() == 2)
							System.out.println("Editing: " + tutoringLayoutList.getSelectionModel().getSelectedItem());
					});
					tutoringLayoutList.setMinWidth(180);
					tutoringLayoutList.setMaxHeight(116);

					// Checked means the selected exam will be scheduled when the dialog closes
					// with Schedule. The exam listener clears it for an exam that already has a
					// group layout and checks it for an exam without one.
					CheckBox scheduleExamBox = new CheckBox();

					// This starts a chain of listeners. Picking a semester loads its semester
					// courses sorted by table string and selects the first, which fires the course
					// listener. That listener loads the exams and selects the first, which fires
					// the exam listener that loads the layouts. A null semester leaves the course
					// list untouched.
					semesterBox.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(newValue == null)
							return;
						// The sorted view returned here is read-only. The nested course creator
						// therefore copies the items into a new list before appending to them.
						courseBox.setItems(FXCollections.observableArrayList(ctx.db.select(SemesterCourse.class).equals("semester", newValue).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
						courseBox.getSelectionModel().select(0);
					});
					// Clears the exam selection, resets the delay to 1 and empties the layout list
					// before the null check. Clearing the course therefore never leaves the
					// previous course's layouts on screen, although the exam items themselves stay
					// until a new course is chosen.
					courseBox.valueProperty().addListener((observable, oldValue, newValue) -> {
						examBox.getSelectionModel().clearSelection();
						examDelaySpinner.getValueFactory().setValue(1);
						tutoringLayoutList.setItems(FXCollections.observableArrayList());
						if(newValue == null)
							return;
						// Exams are gathered section by section in the order the queries return
						// them. A course without sections yields an empty exam list.
						List<Exam> exams = new ArrayList<>();
						for(CourseSection section : ctx.db.select(CourseSection.class).equals("semesterCourse", newValue).find())
							exams.addAll(ctx.db.select(Exam.class).equals("section", section).find());
						examBox.setItems(FXCollections.observableArrayList(exams));
						examBox.getSelectionModel().select(0);
					});
					// Every exam change starts from defaults: delay 1, no layouts, schedule box
					// unchecked. The branches below then either load the stored layout or mark the
					// exam for scheduling.
					examBox.valueProperty().addListener((observable, oldValue, newValue) -> {
						examDelaySpinner.getValueFactory().setValue(1);
						tutoringLayoutList.setItems(FXCollections.observableArrayList());
						scheduleExamBox.setSelected(false);
						if(newValue == null)
							return;
						// An exam's group layout holds the delay as its offset and links the
						// individual session layouts that ctx.db.utility.layouts returns.
						ExamSessionGroupLayout layout = newValue.getLayout();
						if(layout != null) {
							// Sorted by getIndex ascending, using subtraction as the comparator.
							// For indexes 2 and 0 it returns 2, so index 0 comes first. The offset
							// then overrides the default delay.
							tutoringLayoutList.setItems(FXCollections.observableArrayList(ctx.db.utility.layouts(layout)).sorted((o1, o2) -> o1.getIndex() - o2.getIndex()));
							examDelaySpinner.getValueFactory().setValue(layout.getOffset());
							scheduleExamBox.setSelected(false);
						} else {
							scheduleExamBox.setSelected(true);
						}
					});

					// This selection runs after all three listeners exist, so the whole chain
					// fires. The dialog opens with course, exam and layouts already filled for the
					// current semester.
					semesterBox.getSelectionModel().select((Semester)ctx.db.current(semesterBox.getItems()));

					// Each input row is a two-cell grid with the label in cell 0 and the control
					// group in cell 1.
					GridPane semester = Layouts.createSingleRowGrid(2);
					semester.add(new Label("Semester"), 0, 0);
					HBox semesterGroup = new HBox();
					Button addSemester = new Button("+");
					// Nested semester creator. On success the new semester is saved, appended to
					// the dialog's semester box and selected. The selection fires the chain and
					// loads the new semester's (so far empty) course list.
					addSemester.setOnAction(innerEvent -> {

						// Apply and Cancel only. The converter below maps Apply to a new Semester
						// and anything else to null.
						Dialog<Semester> semesterDialog = Dialogs.dialog("Semester Creator", "Semester Creator", ButtonType.APPLY, ButtonType.CANCEL);

						// Six rows of label and field pairs: name, start date, end date,
						// multiplier and the two limit fields.
						GridPane form = Layouts.createUniformGrid(2, 6);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						TextField name = new TextField();
						name.setPromptText("Name");
						name.setMaxWidth(200);
						DatePicker startDate = new DatePicker();
						startDate.getEditor().setPromptText("Start Date");
						DatePicker endDate = new DatePicker();
						endDate.getEditor().setPromptText("End Date");
						DecimalTextField multiplier = new DecimalTextField(1f);
						NumberTextField checkMax = new NumberTextField(70);
						NumberTextField creditMax = new NumberTextField(70);

						Label nameLabel = new Label("Name");
						Label startDateLabel = new Label("Start Date");
						Label endDateLabel = new Label("End Date");
						Label multLabel = new Label("four.o Credit Multiplier");
						Label checkMaxLabel = new Label("Beta Check Limitation");
						Label creditMaxLabel = new Label("Beta Credit Limitation");

						form.add(nameLabel,0,0);
						form.add(name,1,0);
						form.add(startDateLabel,0,1);
						form.add(startDate,1,1);
						form.add(endDateLabel,0,2);
						form.add(endDate,1,2);
						form.add(multLabel,0,3);
						form.add(multiplier,1,3);
						form.add(checkMaxLabel,0,4);
						form.add(checkMax,1,4);
						form.add(creditMaxLabel,0,5);
						form.add(creditMax,1,5);

						semesterDialog.getDialogPane().setContent(form);

						// The two date listeners keep start no later than end. Picking a start of
						// 10 March while end is 5 March moves end to 10 March, and picking an end
						// before the start pulls start back to it. The follow-up listener then
						// sees equal dates and changes nothing, so the two never loop.
						startDate.valueProperty().addListener((observable, oldValue, newValue) -> {
							if(endDate.getValue() == null || endDate.getValue().isBefore(newValue))
								endDate.setValue(newValue);
						});
						endDate.valueProperty().addListener((observable, oldValue, newValue) -> {
							if(startDate.getValue() == null || startDate.getValue().isAfter(newValue))
								startDate.setValue(newValue);
						});

						// Looks up the node of the Apply button so a filter can run before the
						// dialog's own close handling.
						Node applyNode = semesterDialog.getDialogPane().lookupButton(ButtonType.APPLY);
						// Validation runs as an event filter on Apply. Messages are collected one
						// per line, and when any exist the ACTION event is consumed. This keeps
						// the dialog open with its input intact and shows all problems at once in
						// an error alert.
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							// Each later check adds a newline only when a message is already
							// present, so the alert never starts with a blank line.
							if(name.getText().isEmpty())
								builder.append("Semester name cannot be empty.");
							if(startDate.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Start date cannot be empty.");
							}
							if(endDate.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("End date cannot be empty.");
							}
							if(startDate.getValue() != null && endDate.getValue() != null && startDate.getValue().isAfter(endDate.getValue())) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Start date cannot be after the end date.");
							}
							// Zero multiplier or zero limits are rejected; any non-zero value
							// passes these checks.
							if(multiplier.getAmount() == 0) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("four.o Credit Multiplier must be greater than zero.");
							}
							if(checkMax.getValue() == 0) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Beta Check Limitation must be greater than zero.");
							}
							if(creditMax.getValue() == 0) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Beta Credit Limitation must be greater than zero.");
							}

							// Consuming the event is what stops the dialog from closing. Without
							// it the result converter would run on invalid input and could fail on
							// a null date.
							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// Reached only after validation passed, so both dates are set. Each date
						// becomes local midnight in the system time zone, so 10 March is stored as
						// 10 March 00:00 local time.
						semesterDialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Semester(name.getText(),
										Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
										Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
										multiplier.getAmount(),
										checkMax.getValue(),
										creditMax.getValue()) : null);

						// showAndWait blocks until the dialog closes. The Optional is empty for
						// Cancel, because the converter returns null for every button except
						// Apply.
						Optional<Semester> o = semesterDialog.showAndWait();
						if(o.isPresent()) {
							Semester s = o.get();

							// Saved before it is added to the box, so the courses created under it
							// can reference a stored semester.
							ctx.db.saveOrUpdate(s);
							semesterBox.getItems().add(s);
							semesterBox.getSelectionModel().select(s);
						}
					});
					semesterGroup.getChildren().addAll(semesterBox, addSemester);
					semester.add(semesterGroup, 1, 0);

					GridPane course = Layouts.createSingleRowGrid(2);
					course.add(new Label("Course"), 0, 0);
					HBox courseGroup = new HBox();
					Button addCourse = new Button("+");
					// Nested semester course creator. The new course belongs to the semester
					// selected in the dialog's semester box and is added to the course box when
					// saved.
					addCourse.setOnAction(innerEvent -> {

						Dialog<SemesterCourse> courseDialog = Dialogs.dialog("Semester Course Creator", "Semester Course Creator", ButtonType.APPLY, ButtonType.CANCEL);

						GridPane form = Layouts.createUniformGrid(2, 3);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						TextField name = new TextField();
						name.setMaxWidth(200);
						// Only courses flagged as offered are listed, sorted by name. The first is
						// preselected so the form can pass validation without extra clicks.
						ComboBox<Course> courses = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Course.class).equals("offered", true).find()).sorted((o1, o2) -> o1.getName().compareTo(o2.getName())));
						courses.setButtonCell(new ListCell<Course>() {
							@Override
							protected void updateItem(Course item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						});
						courses.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
							@Override
							public ListCell<Course> call(final ListView<Course> param) {
								return new ListCell<Course>() {
									@Override
									protected void updateItem(Course item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.getName());
									}
								};
							}
						});
						// Preselecting the first course and professor means an untouched form only
						// needs a check price to be valid.
						courses.getSelectionModel().selectFirst();

						// When the tab's own semester filter is empty, it is set here to the
						// current semester. Its listener reloads the session board as a side
						// effect; the new course still takes the dialog's semesterBox value.
						if(semesters.getValue() == null)
							semesters.getSelectionModel().select((Semester)ctx.db.current(semesters.getItems()));
						// Professors are sorted by table string, so the drop-down order matches
						// what the cells display.
						ComboBox<Professor> professors = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Professor.class).find()).sorted(new Comparator<Professor>() {
							@Override
							public int compare(Professor o1, Professor o2) {
								return o1.toTableString().compareTo(o2.toTableString());
							}
						}));
						professors.setButtonCell(new ListCell<Professor>() {
							@Override
							protected void updateItem(Professor item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.toTableString());
							}
						});
						professors.setCellFactory(new Callback<ListView<Professor>, ListCell<Professor>>() {
							@Override
							public ListCell<Professor> call(final ListView<Professor> param) {
								return new ListCell<Professor>() {
									@Override
									protected void updateItem(Professor item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.toTableString());
									}
								};
							}
						});
						professors.getSelectionModel().selectFirst();
						// Starts empty; validation rejects a zero check price.
						DecimalTextField betaCheck = new DecimalTextField();
						betaCheck.setPromptText("Check Price");

						form.add(new Label("Course"),0,0);
						form.add(courses,1,0);
						form.add(new Label("Professor"),0,1);
						form.add(professors,1,1);
						form.add(new Label("Beta Check Price"),0,2);
						form.add(betaCheck,1,2);

						courseDialog.getDialogPane().setContent(form);

						Node applyNode = courseDialog.getDialogPane().lookupButton(ButtonType.APPLY);
						// Requires a course, a professor and a non-zero check price. All problems
						// are reported together in one alert.
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							if(courses.getValue() == null)
								builder.append("A course must be specified for the semester course.");
							if(professors.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("A professor must be specified for the semester course.");
							}
							if(betaCheck.getAmount() == 0) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Beta check price must be greater than zero.");
							}

							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// Passes the chosen course and professor, the dialog's semester and the
						// entered check price, in the constructor order shown.
						courseDialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new SemesterCourse(courses.getValue(),
								professors.getValue(),
								semesterBox.getValue(),
								null,
								true,
								betaCheck.getAmount()) : null);
						// The dialog returns the unsaved SemesterCourse; it is persisted only
						// below, after the dialog closes with Apply.
						Optional<SemesterCourse> o = courseDialog.showAndWait();
						if(o.isPresent()) {
							SemesterCourse s = o.get();

							ctx.db.saveOrUpdate(s);
							// The items are a read-only sorted view, so they are copied into a new
							// list, extended and sorted again. Selecting the new course fires the
							// course listener, which for a brand-new course finds no sections and
							// so lists no exams.
							ObservableList<SemesterCourse> list = FXCollections.observableArrayList(courseBox.getItems());
							list.add(s);
							courseBox.setItems(list.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
							courseBox.getSelectionModel().select(s);
						}
					});
					courseGroup.getChildren().addAll(courseBox, addCourse);
					course.add(courseGroup, 1, 0);

					GridPane exam = Layouts.createSingleRowGrid(2);
					exam.add(new Label("Exam"), 0, 0);
					HBox examGroup = new HBox();
					Button addExam = new Button("+");
					// Nested exam creator for the selected semester course. The section is
					// resolved inside the result converter, so cancelling creates no section.
					addExam.setOnAction(innerEvent -> {

						Dialog<Exam> examDialog = Dialogs.dialog("Exam Creator", "Exam Creator", ButtonType.APPLY, ButtonType.CANCEL);

						GridPane form = Layouts.createUniformGrid(2, 3);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						TextField name = new TextField();
						name.setMaxWidth(200);
						name.setPromptText("Name");
						// The picked day is stored as local midnight, like semester dates.
						DatePicker date = new DatePicker();
						// Section number defaults to 1. Exams for different sections of the same
						// course go to separate CourseSection rows.
						NumberTextField section = new NumberTextField(1);

						form.add(new Label("Name"),0,0);
						form.add(name,1,0);
						form.add(new Label("Date"),0,1);
						form.add(date,1,1);
						form.add(new Label("Section"),0,2);
						form.add(section,1,2);

						examDialog.getDialogPane().setContent(form);

						Node applyNode = examDialog.getDialogPane().lookupButton(ButtonType.APPLY);
						// A course must already be selected in the outer dialog, because the exam
						// hangs off one of its sections.
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							if(courseBox.getValue() == null)
								builder.append("A course must be specified for the exam.");
							if(name.getText().isEmpty()) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Exam name cannot be empty.");
							}
							if(date.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Exam date cannot be empty.");
							}

							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// section() may save a new CourseSection before the exam is built, so the
						// returned exam refers to a stored section when it is saved below.
						examDialog.setResultConverter(buttonType -> {
							if(buttonType != ButtonType.APPLY)
								return null;
							CourseSection courseSection = section(ctx, courseBox.getValue(), section.getValue());
							return new Exam(courseSection, name.getText(), Date.from(date.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
						});

						// Apply yields the new exam. Cancel yields empty, and neither the exam nor
						// a section is written.
						Optional<Exam> o = examDialog.showAndWait();
						if(o.isPresent()) {
							Exam e = o.get();

							ctx.db.saveOrUpdate(e);
							// The exam items are a plain observable list, so the new exam can be
							// appended directly. Selecting it runs the exam listener, which checks
							// the schedule box when the exam has no group layout.
							examBox.getItems().add(e);
							examBox.getSelectionModel().select(e);
						}
					});
					examGroup.getChildren().addAll(examBox, addExam);
					exam.add(examGroup, 1, 0);

					// The delay row holds only the spinner, which was created earlier so the
					// listeners could reset it.
					GridPane examDelay = Layouts.createSingleRowGrid(2);
					examDelay.add(new Label("Exam Delay"), 0, 0);
					HBox examDelayGroup = new HBox();
					examDelayGroup.getChildren().addAll(examDelaySpinner);
					examDelay.add(examDelayGroup, 1, 0);

					GridPane tutoringLayout = Layouts.createSingleRowGrid(2);
					tutoringLayout.add(new Label("Tutoring Layout"), 0, 0);
					HBox tutoringLayoutGroup = new HBox();
					Button addTutoringLayout = new Button("+");
					// Adds one session layout to the selected exam. The new layout's index is the
					// list's size at that moment, so layouts added one after another get indexes
					// 0, 1, 2.
					addTutoringLayout.setOnAction(innerEvent -> {

						Dialog<ExamSessionLayout> layoutDialog = Dialogs.dialog("Exam Session Layout Creator", "Exam Session Layout Creator", ButtonType.APPLY, ButtonType.CANCEL);

						GridPane form = Layouts.createUniformGrid(2, 3);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						TextField name = new TextField();
						name.setMaxWidth(200);
						// Tutor choices are the users whose type is the one with permission 4,
						// plus one further user matched by a fixed first and last name.
						ComboBox<User> tutorBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class).add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()), Restrictions.and(Restrictions.eq("firstName", "Jordan"), Restrictions.eq("lastName", "Example")))).find()));
						tutorBox.getSelectionModel().selectFirst();
						// Session length from 1 to 12, default 2. It is editable, so a value can
						// also be typed in.
						Spinner<Integer> duration = new Spinner<Integer>(1, 12, 2);
						duration.setEditable(true);
						duration.setPrefWidth(85);

						form.add(new Label("Tutor"),0,0);
						form.add(tutorBox,1,0);
						form.add(new Label("Heading"),0,1);
						form.add(name,1,1);
						form.add(new Label("Duration"),0,2);
						form.add(duration,1,2);

						layoutDialog.getDialogPane().setContent(form);

						// An exam must be selected, because the layout takes that exam's group
						// layout in the converter and its group is created from that exam below.
						Node applyNode = layoutDialog.getDialogPane().lookupButton(ButtonType.APPLY);
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							if(examBox.getValue() == null)
								builder.append("An exam must be specified for the tutoring layout.");
							if(tutorBox.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("A tutor must be specified for the tutoring layout.");
							}
							if(name.getText().isEmpty()) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Session heading cannot be empty.");
							}

							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// examBox.getValue().getLayout() is null for an exam without a group. The
						// group is then resolved after the dialog returns, before saving.
						layoutDialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new ExamSessionLayout(examBox.getValue().getLayout(), tutorBox.getValue(),
								name.getText(), "", tutoringLayoutList.getItems().size(), duration.getValue()) : null);
						// Until Apply, the layout exists only in memory; cancelling leaves the
						// exam and the list unchanged.
						Optional<ExamSessionLayout> o = layoutDialog.showAndWait();
						if(o.isPresent()) {
							ExamSessionLayout s = o.get();

							// Group resolution. First the group of any listed layout is reused. If
							// none has one, a group is created for the exam with the current
							// delay, saved, set on the exam, and set on each listed layout so the
							// exam's layouts share one group.
							if(s.getGroup() == null) {
								for(ExamSessionLayout layout : tutoringLayoutList.getItems()) {
									ExamSessionGroupLayout group = layout.getGroup();
									if(group != null)
										s.setGroup(group);
								}
								// Reached only when neither the converter nor the listed layouts
								// supplied a group. That is the case for the first layout added to
								// an exam with no group layout.
								if(s.getGroup() == null) {
									ExamSessionGroupLayout group = new ExamSessionGroupLayout(examBox.getValue(), false, examDelaySpinner.getValue());
									ctx.db.saveOrUpdate(group);
									examBox.getValue().setLayout(group);
									s.setGroup(group);
									for(ExamSessionLayout layout : tutoringLayoutList.getItems())
										layout.setGroup(group);
								}
							}

							// Saved after its group is set, so the stored layout points at the
							// group saved above.
							ctx.db.saveOrUpdate(s);
							ObservableList<ExamSessionLayout> list = FXCollections.observableArrayList(tutoringLayoutList.getItems());
							list.add(s);
							// Copies the read-only items, appends the new layout and sorts by
							// table string, unlike the index order used when an exam is loaded.
							// The new layout is then selected.
							tutoringLayoutList.setItems(list.sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
							tutoringLayoutList.getSelectionModel().select(s);
						}
					});
					tutoringLayoutGroup.getChildren().addAll(tutoringLayoutList, addTutoringLayout);
					tutoringLayout.add(tutoringLayoutGroup, 1, 0);

					// Schedule row holding only the checkbox that decides whether scheduling runs
					// on close.
					GridPane scheduleExam = Layouts.createSingleRowGrid(2);
					scheduleExam.add(new Label("Schedule"), 0, 0);
					HBox scheduleExamGroup = new HBox();
					scheduleExamGroup.getChildren().addAll(scheduleExamBox);
					scheduleExam.add(scheduleExamGroup, 1, 0);

					// Rows appear top to bottom in the order the choices depend on each other:
					// semester, course, exam, delay, layouts, schedule flag.
					box.getChildren().addAll(info, semester, course, exam, examDelay, tutoringLayout, scheduleExam);

					dialog.getDialogPane().setContent(box);

					// Any button other than Cancel becomes the result. The Optional is therefore
					// present for the Schedule button and empty for Cancel.
					dialog.setResultConverter(buttonType -> {
						if(buttonType == ButtonType.CANCEL)
							return null;

						return buttonType;
					});

					// Blocks until the scheduler dialog closes. The nested creators have already
					// saved their records, whichever button closes this one.
					Optional<ButtonType> result = dialog.showAndWait();
					// Scheduling runs only when Schedule was pressed, the schedule box is checked,
					// an exam is selected and that exam has a group layout. An exam with no
					// layouts added therefore schedules nothing. The delay spinner value is
					// written to the group as its offset and saved before scheduling.
					if(result.isPresent() && scheduleExamBox.isSelected() && examBox.getValue() != null && examBox.getValue().getLayout() != null) {
						Exam e = examBox.getValue();
						e.getLayout().setOffset(examDelaySpinner.getValue());
						ctx.db.saveOrUpdate(e.getLayout());

						// A scheduler is created per run and given the database access object from
						// the context.
						SemesterScheduler scheduler = new SemesterScheduler(ctx.db);
						// Order of calls: the scheduler lays out the dialog's semester, then
						// schedules the exam for the current user, and SemesterCreator persists
						// the result. The board is then reloaded with the tab's own filters, which
						// may name a different semester than the dialog used.
						new SemesterCreator(ctx.db).create(scheduler.schedule(scheduler.layout(semesterBox.getValue()), ctx.user(), e));
						loadSessions(ctx, grid, semesters.getValue(), timespans.getValue(), checkbox.isSelected(), canEdit);
					}
				});

				// Filter bar group: semester label, semester box and the scheduler button,
				// centred.
				HBox semesterGroup = new HBox();
				semesterGroup.setAlignment(Pos.CENTER);
				semesterGroup.getChildren().addAll(semesterLabel, semesters,schedule);
				Layouts.centerGridComponent(semesterGroup);

				// Time spans display their toString text in both the button cell and the popup
				// cells.
				timespans.setButtonCell(new ListCell<TimeSpan>() {
					@Override
					protected void updateItem(TimeSpan item, boolean empty) {
						super.updateItem(item, empty);

						if(empty) {
							setText(null);
							return;
						}

						setText(item.toString());
					}
				});
				timespans.setCellFactory(new Callback<ListView<TimeSpan>, ListCell<TimeSpan>>() {
					@Override
					public ListCell<TimeSpan> call(final ListView<TimeSpan> param) {
						return new ListCell<TimeSpan>() {
							@Override
							protected void updateItem(TimeSpan item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.toString());
							}
						};
					}
				});
				// Defaults to the whole semester. The listener is attached afterwards, so this
				// selection causes no extra load.
				timespans.getSelectionModel().select(TimeSpan.SEMESTER);
				// A span change reloads with the selected semester and the current beta state. A
				// null span is treated as the whole semester by loadSessions.
				timespans.valueProperty().addListener((observable, oldValue, newValue) -> {
					loadSessions(ctx, grid, semesters.getSelectionModel().getSelectedItem(), newValue, checkbox.isSelected(), canEdit);
				});
				Label timespanLabel = new Label("Time Span");
				HBox.setMargin(timespanLabel,new Insets(0,5,0,0));
				timespanLabel.setLabelFor(timespans);
				HBox timespanGroup = new HBox();
				timespanGroup.setAlignment(Pos.CENTER);
				timespanGroup.getChildren().addAll(timespanLabel, timespans);
				Layouts.centerGridComponent(timespanGroup);

				Label betaLabel = new Label("Beta");
				HBox.setMargin(betaLabel,new Insets(0,5,0,0));
				betaLabel.setLabelFor(checkbox);
				checkbox.setAlignment(Pos.CENTER_LEFT);
				checkbox.setTextAlignment(TextAlignment.CENTER);
				// Toggling beta reloads the board. loadSessions queries on equality with this
				// flag, so the board shows either beta or non-beta sessions, never both.
				checkbox.setOnAction(event -> {
					loadSessions(ctx, grid, semesters.getSelectionModel().getSelectedItem(), timespans.getValue(), checkbox.isSelected(), canEdit);
				});
				HBox betaGroup = new HBox();
				betaGroup.setAlignment(Pos.CENTER);
				betaGroup.getChildren().addAll(betaLabel, checkbox);
				Layouts.centerGridComponent(betaGroup);

				// Bar order is semester group, time span group, beta group.
				buttons.getChildren().addAll(semesterGroup, timespanGroup, betaGroup);

				Layouts.centerGridComponent(buttons);

				// The filter bar goes into row 0; row 1 stays empty until the load below.
				grid.add(buttons, 0, 0);

				// The initial fill uses the overload without a span, which fixes TimeSpan.SEMESTER
				// to match the span box, and passes false because the beta box starts unchecked.
				// With no selected semester nothing is loaded.
				loadSessions(ctx, grid, semesters.getSelectionModel().getSelectedItem(), false, canEdit);

				return grid;
			}
		});

		// Season Passes view: a semester filter in row 0 and a grid of pass buttons, filled by
		// loadSeasonPasses, in row 1.
		mapping.put("Season Passes", new Callable<Node>() {
			@Override
			public Node call() throws Exception {
				// Same two-row layout as the sessions view, so loadSeasonPasses can replace row 1
				// the same way.
				GridPane grid = Layouts.createDynamicGrid(new double[]{100d}, new double[]{6d, 94d});

				HBox buttons = new HBox();
				buttons.setAlignment(Pos.CENTER);
				buttons.setPadding(new Insets(10,10,10,10));
				buttons.setSpacing(20);

				// All semesters are loaded once when the view is built, shown by name only.
				ComboBox<Semester> semesters = new ComboBox<Semester>(FXCollections.observableArrayList(ctx.db.select(Semester.class).find()));
				semesters.setButtonCell(new ListCell<Semester>() {
					@Override
					protected void updateItem(Semester item, boolean empty) {
						super.updateItem(item, empty);

						if(empty) {
							setText(null);
							return;
						}

						setText(item.getName());
					}
				});
				semesters.setCellFactory(new Callback<ListView<Semester>, ListCell<Semester>>() {
					@Override
					public ListCell<Semester> call(final ListView<Semester> param) {
						return new ListCell<Semester>() {
							@Override
							protected void updateItem(Semester item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						};
					}
				});
				// Preselected before the listener exists, so the first load comes from the
				// explicit call at the end of call().
				semesters.getSelectionModel().select((Semester)ctx.db.current(semesters.getItems()));
				// Every semester change rebuilds the pass grid. A null value returns early in
				// loadSeasonPasses and leaves the previous grid.
				semesters.valueProperty().addListener((observable, oldValue, newValue) -> {
					loadSeasonPasses(ctx, grid, newValue, canEdit);
				});
				Label semesterLabel = new Label("Semester");
				HBox.setMargin(semesterLabel,new Insets(0,5,0,0));
				semesterLabel.setLabelFor(semesters);
				HBox semesterGroup = new HBox();
				semesterGroup.setAlignment(Pos.CENTER);
				semesterGroup.getChildren().addAll(semesterLabel, semesters);
				Layouts.centerGridComponent(semesterGroup);

				// The season pass bar holds only the semester group.
				buttons.getChildren().addAll(semesterGroup);

				Layouts.centerGridComponent(buttons);

				grid.add(buttons, 0, 0);

				// Loads passes for the preselected semester. If ctx.db.current found none, the
				// grid stays empty.
				loadSeasonPasses(ctx, grid, semesters.getSelectionModel().getSelectedItem(), canEdit);

				return grid;
			}
		});

		// Manual Entry exists only for users with edit permission. It is a grid of fifteen
		// buttons, one per kind of record, and each opens a creation dialog that saves its entity
		// on Apply without refreshing the other views.
		if(canEdit) {
			mapping.put("Manual Entry", () -> {
				// Four rows hold the title, the hint text, the button grid and a trailing empty
				// area.
				GridPane pane = Layouts.createSingleColumnGrid(new double[]{15d, 10d, 55d, 20d});

				Label title = new Label("Manual Data Entry");
				title.setId("user-title");
				Layouts.centerGridComponent(title);
				pane.add(title, 0, 0);

				Label content = new Label("Select one of the buttons below to begin the process of creating a new database entry.");
				Layouts.centerGridComponent(content);
				pane.add(content, 0, 1);

				// 4 by 4 uniform grid. With fifteen buttons the cell at column 3, row 3 stays
				// empty.
				GridPane buttons = Layouts.createUniformGrid(4, 4);
				Layouts.centerGridComponent(buttons);

				buttons.setPadding(new Insets(10,10,10,10));
				Button semester = new Button("Semester");
				semester.setPrefWidth(200d);
				semester.setPrefHeight(100d);
				// Same form and validation as the scheduler's nested semester creator, but the
				// result is only saved; no list in this view shows semesters.
				semester.setOnAction(event -> {

					Dialog<Semester> dialog = Dialogs.dialog("Semester Creator", "Semester Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 6);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setMaxWidth(200);
					DatePicker startDate = new DatePicker();
					DatePicker endDate = new DatePicker();

					name.setPromptText("Name");
					startDate.setPromptText("Start Date");
					endDate.setPromptText("End Date");

					DecimalTextField multiplier = new DecimalTextField(1f);
					NumberTextField checkMax = new NumberTextField(70);
					NumberTextField creditMax = new NumberTextField(70);

					Label nameLabel = new Label("Name");
					Label startDateLabel = new Label("Start Date");
					Label endDateLabel = new Label("End Date");
					Label multLabel = new Label("four.o Credit Multiplier");
					Label checkMaxLabel = new Label("Beta Check Limitation");
					Label creditMaxLabel = new Label("Beta Credit Limitation");

					form.add(nameLabel,0,0);
					form.add(name,1,0);
					form.add(startDateLabel,0,1);
					form.add(startDate,1,1);
					form.add(endDateLabel,0,2);
					form.add(endDate,1,2);
					form.add(multLabel,0,3);
					form.add(multiplier,1,3);
					form.add(checkMaxLabel,0,4);
					form.add(checkMax,1,4);
					form.add(creditMaxLabel,0,5);
					form.add(creditMax,1,5);

					dialog.getDialogPane().setContent(form);

					startDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(endDate.getValue() == null || endDate.getValue().isBefore(newValue))
							endDate.setValue(newValue);
					});
					endDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(startDate.getValue() == null || startDate.getValue().isAfter(newValue))
							startDate.setValue(newValue);
					});

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(name.getText().isEmpty())
							builder.append("Semester name cannot be empty.");
						if(startDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start date cannot be empty.");
						}
						if(endDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("End date cannot be empty.");
						}
						if(startDate.getValue() != null && endDate.getValue() != null && startDate.getValue().isAfter(endDate.getValue())) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start date cannot be after the end date.");
						}
						if(multiplier.getAmount() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("four.o Credit Multiplier must be greater than zero.");
						}
						if(checkMax.getValue() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Beta Check Limitation must be greater than zero.");
						}
						if(creditMax.getValue() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Beta Credit Limitation must be greater than zero.");
						}

						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Semester(name.getText(),
									Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
									Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
									multiplier.getAmount(),
									checkMax.getValue(),
									creditMax.getValue()) : null);

					// Empty for Cancel. For Apply the converter built the Semester from validated
					// fields.
					Optional<Semester> o = dialog.showAndWait();
					if(o.isPresent()) {
						Semester s = o.get();

						// Saved directly. Views already built, such as the tab's semester boxes,
						// show it only after they are rebuilt.
						ctx.db.saveOrUpdate(s);
					}
				});

				Button holiday = new Button("Holiday");
				holiday.setPrefWidth(200d);
				holiday.setPrefHeight(100d);
				// Holiday creator: name plus a start and end date kept in order by the same
				// listener pair used for semesters.
				holiday.setOnAction(event -> {

					Dialog<Holiday> dialog = Dialogs.dialog("Holiday Creator", "Holiday Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 3);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setMaxWidth(200);
					DatePicker startDate = new DatePicker();
					DatePicker endDate = new DatePicker();

					name.setPromptText("Name");
					startDate.setPromptText("Start Date");
					endDate.setPromptText("End Date");

					Label nameLabel = new Label("Name");
					Label startDateLabel = new Label("Start Date");
					Label endDateLabel = new Label("End Date");

					form.add(nameLabel,0,0);
					form.add(name,1,0);
					form.add(startDateLabel,0,1);
					form.add(startDate,1,1);
					form.add(endDateLabel,0,2);
					form.add(endDate,1,2);

					dialog.getDialogPane().setContent(form);

					// Moving the start past the end pulls the end forward to the same day, so a
					// one-day holiday needs only the start picked.
					startDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(endDate.getValue() == null || endDate.getValue().isBefore(newValue))
							endDate.setValue(newValue);
					});

					endDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(startDate.getValue() == null || startDate.getValue().isAfter(newValue))
							startDate.setValue(newValue);
					});

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Requires a name and both dates, with start not after end. Equal dates pass.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(name.getText().isEmpty())
							builder.append("Holiday name cannot be empty.");
						if(startDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start date cannot be empty.");
						}
						if(endDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("End date cannot be empty.");
						}
						if(startDate.getValue() != null && endDate.getValue() != null && startDate.getValue().isAfter(endDate.getValue())) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start date cannot be after the end date.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Both dates are stored at local midnight, so a one-day holiday has equal
					// start and end instants.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Holiday(name.getText(),
									Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
									Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())) : null);

					// The holiday is saved only when Apply closed the dialog.
					Optional<Holiday> o = dialog.showAndWait();
					if(o.isPresent()) {
						Holiday h = o.get();

						ctx.db.saveOrUpdate(h);
					}
				});

				Button session = new Button("Tutoring Session");
				// Tutoring session creator. It combines dates and 12-hour times, course and
				// professor, tutor, room, price and the beta and packet flags into a new session
				// with its own product.
				session.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						// A raw Dialog is used here, so the result is read as a raw Optional and
						// cast to TutoringSession after it closes.
						Dialog dialog = Dialogs.dialog("Session Creator", "Session Creator", ButtonType.APPLY, ButtonType.CANCEL);

						GridPane form = Layouts.createUniformGrid(2, 13);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						// Heading and description are free text; only the heading is required.
						TextField heading = new TextField();
						heading.setMaxWidth(200);
						heading.setPromptText("Heading");
						TextField description = new TextField();
						description.setMaxWidth(200);
						description.setPromptText("Description");

						DatePicker startDate = new DatePicker();
						DatePicker endDate = new DatePicker();
						DatePicker availabilityStartDate = new DatePicker();
						DatePicker availabilityEndDate = new DatePicker();

						// Same start-before-end date rule as elsewhere, applied to the session
						// dates only.
						startDate.valueProperty().addListener((observable, oldValue, newValue) -> {
							if(endDate.getValue() == null || endDate.getValue().isBefore(newValue))
								endDate.setValue(newValue);
						});
						endDate.valueProperty().addListener((observable, oldValue, newValue) -> {
							if(startDate.getValue() == null || startDate.getValue().isAfter(newValue))
								startDate.setValue(newValue);
						});

						// Start time input. It appears as a single form row built from three
						// spinners.
						HBox startTime = new HBox();
						startTime.setSpacing(10);
						// Hour runs 1 to 12 with wrap-around and starts at 12. Together with the
						// PM default below, a new session starts at 12:00 PM.
						Spinner<Integer> startHour = new Spinner<Integer>(1, 12, 12);
						startHour.getValueFactory().setWrapAround(true);
						startHour.setEditable(true);
						startHour.setPrefWidth(85);
						// Minutes run 0 to 59. The step of 15 is set on the cast factory in the
						// next statement, so the arrows move in quarter hours while typed values
						// can be any minute.
						Spinner<Integer> startMinute = new Spinner<Integer>(0, 59, 0);
						((SpinnerValueFactory.IntegerSpinnerValueFactory) startMinute.getValueFactory()).setAmountToStepBy(15);
						startMinute.getValueFactory().setWrapAround(true);
						startMinute.setEditable(true);
						startMinute.setPrefWidth(85);
						// AM/PM choice as a two-item list spinner with wrap-around, so stepping
						// past PM returns to AM.
						Spinner<String> startPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
						startPeriod.getValueFactory().setWrapAround(true);
						startPeriod.setPrefWidth(80);
						startPeriod.getValueFactory().setValue("PM");
						startTime.getChildren().addAll(startHour, startMinute, startPeriod);

						// End time input, built the same way with the same 12:00 PM default.
						HBox endTime = new HBox();
						endTime.setSpacing(10);
						Spinner<Integer> endHour = new Spinner<Integer>(1, 12, 12);
						endHour.getValueFactory().setWrapAround(true);
						endHour.setEditable(true);
						endHour.setPrefWidth(85);
						Spinner<Integer> endMinute = new Spinner<Integer>(0, 59, 0);
						((SpinnerValueFactory.IntegerSpinnerValueFactory) endMinute.getValueFactory()).setAmountToStepBy(15);
						endMinute.getValueFactory().setWrapAround(true);
						endMinute.setEditable(true);
						endMinute.setPrefWidth(85);
						Spinner<String> endPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
						endPeriod.getValueFactory().setWrapAround(true);
						endPeriod.setPrefWidth(80);
						endPeriod.getValueFactory().setValue("PM");
						endTime.getChildren().addAll(endHour, endMinute, endPeriod);

						// placeholder entry for sessions without a specific semester course
						final SemesterCourse NIL = new SemesterCourse();

						// Offered courses sorted by name. The course choice drives the professor
						// box through the listener below.
						ComboBox<Course> c = new ComboBox<Course>(FXCollections.observableArrayList(ctx.db.select(Course.class).equals("offered", true).find()).sorted((o1, o2) -> o1.getName().compareTo(o2.getName())));
						c.setButtonCell(new ListCell<Course>() {
							@Override
							protected void updateItem(Course item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						});
						c.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
							@Override
							public ListCell<Course> call(final ListView<Course> param) {
								return new ListCell<Course>() {
									@Override
									protected void updateItem(Course item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.getName());
									}
								};
							}
						});

						// Named semesters, but it lists semester courses and shows each by its
						// professor's name. An entry without a professor shows no text.
						ComboBox<SemesterCourse> semesters = new ComboBox<>();
						semesters.setButtonCell(new ListCell<SemesterCourse>() {
							@Override
							protected void updateItem(SemesterCourse item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								// Professor may be null, as for the placeholder, so the name is
								// read only when present.
								Professor professor = item.getProfessor();
								setText(professor == null ? null : professor.getName());
							}
						});
						semesters.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
							@Override
							public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
								return new ListCell<SemesterCourse>() {
									@Override
									protected void updateItem(SemesterCourse item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										Professor professor = item.getProfessor();
										setText(professor == null ? null : professor.getName());
									}
								};
							}
						});

						// Each course change reloads the current semester's semester courses for
						// that course and inserts the placeholder at index 0. Entries without a
						// professor sort first. Nothing is preselected, and a null choice later
						// leaves the session without a semester course, just like the placeholder.
						c.valueProperty().addListener((observable, oldValue, newValue) -> {
							List<SemesterCourse> courses = ctx.db.select(SemesterCourse.class).equals("course", newValue).equals("semester", ctx.db.current()).find();
							courses.add(0, NIL);
							// Wraps the extended list in a sorted view; entries with professors
							// sort by professor name.
							semesters.setItems(FXCollections.<SemesterCourse>observableArrayList(courses).sorted((o1, o2) ->{
								if(o1.getProfessor() == null)
									return -1;
								if(o2.getProfessor() == null)
									return 1;
								return o1.getProfessor().getName().compareTo(o2.getProfessor().getName());
							}));
						});

						// Selecting the first course fires the listener above, so the professor
						// list is filled before the dialog shows.
						c.getSelectionModel().selectFirst();

						// Same tutor query as the layout creator: users of the type with
						// permission 4 plus one user matched by fixed names.
						ComboBox<User> tutorBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class).add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()), Restrictions.and(Restrictions.eq("firstName", "Jordan"), Restrictions.eq("lastName", "Example")))).find()));
						tutorBox.getSelectionModel().selectFirst();
						tutorBox.setButtonCell(new ListCell<User>() {
							@Override
							protected void updateItem(User item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.toTableString());
							}
						});
						tutorBox.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
							@Override
							public ListCell<User> call(final ListView<User> param) {
								return new ListCell<User>() {
									@Override
									protected void updateItem(User item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.toTableString());
									}
								};
							}
						});
						tutorBox.getSelectionModel().selectFirst();

						// Rooms sorted by table string, first one preselected.
						ComboBox<Room> roomBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Room.class).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
						roomBox.getSelectionModel().selectFirst();
						roomBox.setButtonCell(new ListCell<Room>() {
							@Override
							protected void updateItem(Room item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.toTableString());
							}
						});
						roomBox.setCellFactory(new Callback<ListView<Room>, ListCell<Room>>() {
							@Override
							public ListCell<Room> call(final ListView<Room> param) {
								return new ListCell<Room>() {
									@Override
									protected void updateItem(Room item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.toTableString());
									}
								};
							}
						});

						// Session price, stored on the new product; zero is not rejected in this
						// dialog.
						DecimalTextField price = new DecimalTextField();
						price.setPromptText("Price");

						// The beta flag decides on which board the session appears, because
						// loadSessions filters on it.
						CheckBox betaBox = new CheckBox();
						CheckBox packetBox = new CheckBox();
						// Ticking Packet fills an empty description with a standard packet notice.
						// An existing description is left as it is, and unticking does not clear
						// it.
						packetBox.setOnAction(actionEvent -> {
							String text = description.getText();
							if(text == null || text.length() == 0)
								description.setText("Packet Classes may, or may not, include a complementary review session. Review sessions subject to change or cancellation.");
						});

						Label nameLabel = new Label("Heading");
						Label descriptionLabel = new Label("Description");
						Label tutorLabel = new Label("Tutor");
						Label startDateLabel = new Label("Start Date");
						Label startTimeLabel = new Label("Start Time");
						Label endDateLabel = new Label("End Date");
						Label endTimeLabel = new Label("End Time");
						Label courseLabel = new Label("Course");
						Label professorLabel = new Label("Professor");
						Label priceLabel = new Label("Price");
						Label roomLabel = new Label("Room");
						Label betaLabel = new Label("Beta");
						Label packetLabel = new Label("Packet");

						// Thirteen rows of label and control pairs, matching the 2 by 13 grid.
						form.add(nameLabel,0,0);
						form.add(heading,1,0);
						form.add(descriptionLabel,0,1);
						form.add(description,1,1);

						form.add(courseLabel,0,2);
						form.add(c,1,2);
						form.add(professorLabel,0,3);
						form.add(semesters,1,3);
						form.add(tutorLabel,0,4);
						form.add(tutorBox,1,4);
						form.add(startDateLabel,0,5);
						form.add(startDate,1,5);
						form.add(startTimeLabel,0,6);
						form.add(startTime,1,6);
						form.add(endDateLabel,0,7);
						form.add(endDate,1,7);
						form.add(endTimeLabel,0,8);
						form.add(endTime,1,8);
						form.add(priceLabel,0,9);
						form.add(price,1,9);
						form.add(roomLabel,0,10);
						form.add(roomBox,1,10);
						form.add(betaLabel,0,11);
						form.add(betaBox,1,11);
						form.add(packetLabel,0,12);
						form.add(packetBox,1,12);

						dialog.getDialogPane().setContent(form);

						Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
						// Requires a heading, a course and both dates. Start and end are compared
						// as full date-times, so the same day from 3:00 PM to 2:00 PM is rejected,
						// while identical start and end pass.
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							if(heading.getText().isEmpty())
								builder.append("Session heading cannot be empty.");
							if(c.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("A course must be set for the tutoring session.");
							}
							if(startDate.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Start date cannot be empty.");
							}
							if(endDate.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("End date cannot be empty.");
							}
							// Hour conversion: hour % 12, plus 12 for any period other than AM. 12
							// AM gives 0, 12 PM gives 12, and 3 PM gives 15.
							if(startDate.getValue() != null && endDate.getValue() != null && Date.from(startDate.getValue()
									.atTime(startHour.getValue() % 12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant())
									.after(Date.from(endDate.getValue()
											.atTime(endHour.getValue() % 12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))) {
								if(builder.length() > 0)
									builder.append("\n");
								builder.append("Start date must be before or equal to the end date.");
							}
							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// Builds the session only for Apply. The same hour conversion as in
						// validation turns the spinners into start and end instants in the system
						// zone.
						dialog.setResultConverter(buttonType -> {

							if(buttonType != ButtonType.APPLY)
								return null;

							// The placeholder stands for no semester course, so it is turned into
							// null before building the session.
							SemesterCourse course = semesters.getValue();
							if(course == NIL)
								course = null;

							// Each session gets its own product. The id is built from the course
							// id, so course id 7 gives "session-7". The product is typed as a
							// session ticket and takes the entered price.
							Product product = new Product("session-" + c.getValue().getId(), ProductType.SESSION_TICKET, price.getAmount(), -1);

							// A chosen semester course supplies its beta check default price;
							// without one, 40 is passed. Availability dates are passed as null and
							// filled in right after construction.
							TutoringSession s = new TutoringSession(ctx.user(), course, product,
									heading.getText(),
									"",
									"",
									description.getText(),

									Date.from(startDate.getValue()
											.atTime(startHour.getValue() % 12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()),
									Date.from(endDate.getValue()
											.atTime(endHour.getValue() % 12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()),
									null,
									null,

									tutorBox.getValue(),
									roomBox.getValue(),
									betaBox.isSelected(),
									70,
									course == null ? 40 : course.getBetaCheckDefaultPrice(),
									packetBox.isSelected(),
									c.getValue());

							// Availability opens two weeks before the start in both cases. Packet
							// sessions stay available until two weeks after the end, others until
							// the end itself. A packet session on 20 March 14:00–16:00 is
							// available from 6 March 14:00 to 3 April 16:00.
							Calendar calendar = Calendar.getInstance();

							// The packet flag is read back from the built session, so it follows
							// the Packet checkbox.
							if(s.isPacket()) {
								calendar.setTime(s.getStartDate());
								calendar.add(Calendar.WEEK_OF_YEAR, -2);
								s.setAvailabilityStartDate(calendar.getTime());
								calendar.setTime(s.getEndDate());
								calendar.add(Calendar.WEEK_OF_YEAR, 2);
								s.setAvailabilityEndDate(calendar.getTime());
							} else {
								calendar.setTime(s.getStartDate());
								calendar.add(Calendar.WEEK_OF_YEAR, -2);
								s.setAvailabilityStartDate(calendar.getTime());
								calendar.setTime(s.getEndDate());
								s.setAvailabilityEndDate(calendar.getTime());
							}

							return s;
						});

						// Raw result of the untyped dialog. It is present only for Apply, because
						// the converter returns null otherwise.
						Optional o = dialog.showAndWait();
						if(o.isPresent()) {
							TutoringSession s = (TutoringSession)o.get();

							// The session and its new product are saved in one call.
							ctx.db.saveOrUpdate(s, s.getProduct());
						}
					}
				});
				session.setPrefWidth(200d);
				session.setPrefHeight(100d);

				Button pass = new Button("Season Pass");
				// Season pass creator: a course and a price, with the pass placed in the current
				// semester.
				pass.setOnAction(event -> {

					Dialog<SeasonPass> dialog = Dialogs.dialog("Season Pass Creator", "Season Pass Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 2);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					// Offered courses sorted and shown by table string, unlike the name-only
					// course boxes elsewhere.
					ComboBox<Course> c = new ComboBox<Course>(FXCollections.observableArrayList(ctx.db.select(Course.class).equals("offered", true).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					c.setButtonCell(new ListCell<Course>() {
						@Override
						protected void updateItem(Course item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					c.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
						@Override
						public ListCell<Course> call(final ListView<Course> param) {
							return new ListCell<Course>() {
								@Override
								protected void updateItem(Course item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					c.setMinWidth(200);

					DecimalTextField price = new DecimalTextField();
					price.setPromptText("Price");

					form.add(new Label("Course"),0,0);
					form.add(c,1,0);
					form.add(new Label("Price"),0,1);
					form.add(price,1,1);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(c.getValue() == null)
							builder.append("A course must be set for the tutoring session.");
						// A zero price is rejected. The message reuses the session wording for a
						// missing course.
						if(price.getAmount() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Season pass prices must be greater than zero.");
						}
						// A count query blocks a second pass for the same course. The count
						// filters on course only, so a pass in any semester counts.
						if(c.getValue() != null && ctx.db.select(SeasonPass.class, Projections.rowCount(), Long.class).equals("course", c.getValue()).first() > 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("A season pass for this course already exists in the database.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// The pass is tied to the semester from ctx.db.current(), not to a chosen one.
					// Its product id is "pass-" plus the course id, and the product is typed as a
					// season pass.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new SeasonPass(ctx.db.current(), c.getValue(),
									new Product("pass-" + c.getValue().getId(), ProductType.SEASON_PASS, price.getAmount(), 1))
									: null);

					Optional<SeasonPass> o = dialog.showAndWait();
					if(o.isPresent()) {
						SeasonPass h = o.get();

						// Product and pass are saved together, with the product listed first.
						ctx.db.saveOrUpdate(h.getProduct(), h);
					}
				});
				pass.setPrefWidth(200d);
				pass.setPrefHeight(100d);

				Button course = new Button("Course");
				// Course creator. New courses take name, description, hourly price and pass price,
				// and every field is required.
				course.setOnAction(event -> {

					Dialog<Course> dialog = Dialogs.dialog("Course Creator", "Course Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 4);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setPromptText("Name");
					TextField description = new TextField();
					description.setPromptText("Description");
					DecimalTextField hourlyPrice = new DecimalTextField();
					hourlyPrice.setPromptText("Hourly Price");
					DecimalTextField passPrice = new DecimalTextField();
					passPrice.setPromptText("Season Pass Price");

					form.add(new Label("Name"),0,0);
					form.add(name,1,0);
					form.add(new Label("Description"),0,1);
					form.add(description,1,1);
					form.add(new Label("Hourly Price"),0,2);
					form.add(hourlyPrice,1,2);
					form.add(new Label("Season Pass Price"),0,3);
					form.add(passPrice,1,3);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Both prices must be non-zero and both texts non-empty; all failures are
					// listed together.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(name.getText().isEmpty())
							builder.append("Course name cannot be empty.");
						if(description.getText().isEmpty()) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Course description cannot be empty.");
						}
						if(hourlyPrice.getAmount() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Hourly session price must be greater than zero.");
						}
						if(passPrice.getAmount() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Season pass price must be greater than zero.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Reached only after validation, so both prices are non-zero. The last
					// argument is always true for courses made here.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Course(name.getText(), description.getText(),
									hourlyPrice.getAmount(),
									passPrice.getAmount(),
									true)
									: null);

					Optional<Course> o = dialog.showAndWait();
					if(o.isPresent()) {
						Course c = o.get();

						ctx.db.saveOrUpdate(c);
					}
				});
				course.setPrefWidth(200d);
				course.setPrefHeight(100d);

				Button semesterCourse = new Button("Semester Course");
				// Standalone semester course creator. Unlike the nested one, it lets the user pick
				// the semester.
				semesterCourse.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						Dialog dialog = Dialogs.dialog("Semester Course Creator", "Semester Course Creator", ButtonType.APPLY, ButtonType.CANCEL);

						GridPane form = Layouts.createUniformGrid(2, 4);
						form.setPadding(new Insets(15,15,15,15));
						form.setVgap(10);

						TextField name = new TextField();
						name.setMaxWidth(200);
						// All semesters, with the current one preselected below.
						ComboBox<Semester> semesters = new ComboBox<Semester>(FXCollections.observableArrayList(ctx.db.select(Semester.class).find()));
						semesters.setButtonCell(new ListCell<Semester>() {
							@Override
							protected void updateItem(Semester item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						});
						semesters.setCellFactory(new Callback<ListView<Semester>, ListCell<Semester>>() {
							@Override
							public ListCell<Semester> call(final ListView<Semester> param) {
								return new ListCell<Semester>() {
									@Override
									protected void updateItem(Semester item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.getName());
									}
								};
							}
						});
						ComboBox<Course> courses = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Course.class).equals("offered", true).find()).sorted((o1, o2) -> o1.getName().compareTo(o2.getName())));
						courses.setButtonCell(new ListCell<Course>() {
							@Override
							protected void updateItem(Course item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.getName());
							}
						});
						courses.setCellFactory(new Callback<ListView<Course>, ListCell<Course>>() {
							@Override
							public ListCell<Course> call(final ListView<Course> param) {
								return new ListCell<Course>() {
									@Override
									protected void updateItem(Course item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.getName());
									}
								};
							}
						});
						courses.getSelectionModel().selectFirst();

						// Preselects whichever semester ctx.db.current picks from the list.
						semesters.getSelectionModel().select((Semester)ctx.db.current(semesters.getItems()));
						ComboBox<Professor> professors = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Professor.class).find()).sorted(new Comparator<Professor>() {
							@Override
							public int compare(Professor o1, Professor o2) {
								return o1.toTableString().compareTo(o2.toTableString());
							}
						}));
						professors.setButtonCell(new ListCell<Professor>() {
							@Override
							protected void updateItem(Professor item, boolean empty) {
								super.updateItem(item, empty);

								if(empty) {
									setText(null);
									return;
								}

								setText(item.toTableString());
							}
						});
						professors.setCellFactory(new Callback<ListView<Professor>, ListCell<Professor>>() {
							@Override
							public ListCell<Professor> call(final ListView<Professor> param) {
								return new ListCell<Professor>() {
									@Override
									protected void updateItem(Professor item, boolean empty) {
										super.updateItem(item, empty);

										if(empty) {
											setText(null);
											return;
										}

										setText(item.toTableString());
									}
								};
							}
						});
						professors.getSelectionModel().selectFirst();
						DecimalTextField betaCheck = new DecimalTextField();
						betaCheck.setPromptText("Check Price");

						form.add(new Label("Semester"),0,0);
						form.add(semesters,1,0);
						form.add(new Label("Course"),0,1);
						form.add(courses,1,1);
						form.add(new Label("Professor"),0,2);
						form.add(professors,1,2);
						form.add(new Label("Beta Check Price"),0,3);
						form.add(betaCheck,1,3);

						dialog.getDialogPane().setContent(form);

						Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
						applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
							StringBuilder builder = new StringBuilder();

							// Semester, course and professor are required, and the check price
							// must be non-zero.
							if(semesters.getValue() == null)
								builder.append("Semester must be specified.");
							if(courses.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("A course must be specified for the semester course.");
							}
							if(professors.getValue() == null) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("A professor must be specified for the semester course.");
							}
							if(betaCheck.getAmount() == 0) {
								if(builder.length() > 0) builder.append("\n");
								builder.append("Beta check price must be greater than zero.");
							}

							if(builder.length() > 0) {
								applyEvent.consume();
								Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
							}
						});

						// Same constructor use as the nested creator, with the chosen semester in
						// third position.
						dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new SemesterCourse(courses.getValue(),
								professors.getValue(),
								semesters.getValue(),
								null,
								true,
								betaCheck.getAmount())
								: null);

						// Raw Optional from the untyped dialog, cast once it is present.
						Optional o = dialog.showAndWait();
						if(o.isPresent()) {
							SemesterCourse s = (SemesterCourse)o.get();

							ctx.db.saveOrUpdate(s);
						}
					}
				});
				semesterCourse.setPrefWidth(200d);
				semesterCourse.setPrefHeight(100d);
				Button courseRoutine = new Button("Course Routine");
				// Course routine creator. It stores a section's meeting days as text with a start
				// and end time of day.
				courseRoutine.setOnAction(event -> {

					Dialog<CourseRoutine> dialog = Dialogs.dialog("Course Routine Creator", "Course Routine Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 5);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					// Only semester courses of the current semester are offered, sorted by table
					// string.
					ComboBox<SemesterCourse> courseBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(SemesterCourse.class).equals("semester", ctx.db.current()).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					courseBox.setButtonCell(new ListCell<SemesterCourse>() {
						@Override
						protected void updateItem(SemesterCourse item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					courseBox.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
						@Override
						public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
							return new ListCell<SemesterCourse>() {
								@Override
								protected void updateItem(SemesterCourse item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					courseBox.setMinWidth(200);
					courseBox.getSelectionModel().selectFirst();
					// Section number, default 1. It is resolved to a CourseSection through
					// section() in the converter.
					NumberTextField section = new NumberTextField(1);
					// Days are stored as typed, with no format check beyond being non-empty.
					TextField days = new TextField();
					days.setMaxWidth(200);
					days.setPromptText("Days");

					HBox startTime = new HBox();
					startTime.setSpacing(10);
					// Defaults to 9:00 AM, with the end defaulting to 10:00 AM below.
					Spinner<Integer> startHour = new Spinner<Integer>(1, 12, 9);
					startHour.getValueFactory().setWrapAround(true);
					startHour.setEditable(true);
					startHour.setPrefWidth(85);
					Spinner<Integer> startMinute = new Spinner<Integer>(0, 59, 0);
					((SpinnerValueFactory.IntegerSpinnerValueFactory) startMinute.getValueFactory()).setAmountToStepBy(15);
					startMinute.getValueFactory().setWrapAround(true);
					startMinute.setEditable(true);
					startMinute.setPrefWidth(85);
					Spinner<String> startPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
					startPeriod.getValueFactory().setWrapAround(true);
					startPeriod.setPrefWidth(80);
					startPeriod.getValueFactory().setValue("AM");
					startTime.getChildren().addAll(startHour, startMinute, startPeriod);

					HBox endTime = new HBox();
					endTime.setSpacing(10);
					// End hour defaults to 10, one hour after the default start.
					Spinner<Integer> endHour = new Spinner<Integer>(1, 12, 10);
					endHour.getValueFactory().setWrapAround(true);
					endHour.setEditable(true);
					endHour.setPrefWidth(85);
					Spinner<Integer> endMinute = new Spinner<Integer>(0, 59, 0);
					((SpinnerValueFactory.IntegerSpinnerValueFactory) endMinute.getValueFactory()).setAmountToStepBy(15);
					endMinute.getValueFactory().setWrapAround(true);
					endMinute.setEditable(true);
					endMinute.setPrefWidth(85);
					Spinner<String> endPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
					endPeriod.getValueFactory().setWrapAround(true);
					endPeriod.setPrefWidth(80);
					endPeriod.getValueFactory().setValue("AM");
					endTime.getChildren().addAll(endHour, endMinute, endPeriod);

					form.add(new Label("Course"),0,0);
					form.add(courseBox,1,0);
					form.add(new Label("Section"),0,1);
					form.add(section,1,1);
					form.add(new Label("Days"),0,2);
					form.add(days,1,2);
					form.add(new Label("Start Time"),0,3);
					form.add(startTime,1,3);
					form.add(new Label("End Time"),0,4);
					form.add(endTime,1,4);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Requires a course and non-empty days, and compares the times alone.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(courseBox.getValue() == null)
							builder.append("A course must be specified for the course routine.");
						if(days.getText().isEmpty()) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Course routine days cannot be empty.");
						}
						// Only times are compared. Start 11:00 AM with end 10:00 AM fails, while
						// equal times pass. Because 12 AM maps to hour 0, 12:30 AM counts as
						// earlier than 9:00 AM.
						if(LocalTime.of(startHour.getValue() % 12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue())
								.isAfter(LocalTime.of(endHour.getValue() % 12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()))) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start time must be before or equal to the end time.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Builds the routine only for Apply, after finding or creating the section.
					dialog.setResultConverter(buttonType -> {
						if(buttonType != ButtonType.APPLY)
							return null;
						CourseSection courseSection = section(ctx, courseBox.getValue(), section.getValue());
						// Both times are placed on 1 January 1970 in the system zone, so the
						// stored values differ only by time of day.
						return new CourseRoutine(courseSection, days.getText(),
								Date.from(LocalDate.ofEpochDay(0).atTime(startHour.getValue() % 12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()),
								Date.from(LocalDate.ofEpochDay(0).atTime(endHour.getValue() % 12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
					});

					// Saved directly from the Optional when Apply closed the dialog.
					Optional<CourseRoutine> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				courseRoutine.setPrefWidth(200d);
				courseRoutine.setPrefHeight(100d);

				Button exam = new Button("Exam");
				// Standalone exam creator for a current-semester course and a section number.
				exam.setOnAction(event -> {

					Dialog<Exam> dialog = Dialogs.dialog("Exam Creator", "Exam Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 4);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					// Current-semester courses only, sorted by table string, first preselected.
					ComboBox<SemesterCourse> courseBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(SemesterCourse.class).equals("semester", ctx.db.current()).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					courseBox.setButtonCell(new ListCell<SemesterCourse>() {
						@Override
						protected void updateItem(SemesterCourse item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					courseBox.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
						@Override
						public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
							return new ListCell<SemesterCourse>() {
								@Override
								protected void updateItem(SemesterCourse item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					courseBox.setMinWidth(200);
					courseBox.getSelectionModel().selectFirst();
					TextField name = new TextField();
					name.setMaxWidth(200);
					name.setPromptText("Name");
					DatePicker date = new DatePicker();
					// Section number default 1. A new number creates a new section when the exam
					// is built.
					NumberTextField section = new NumberTextField(1);

					form.add(new Label("Course"),0,0);
					form.add(courseBox,1,0);
					form.add(new Label("Name"),0,1);
					form.add(name,1,1);
					form.add(new Label("Date"),0,2);
					form.add(date,1,2);
					form.add(new Label("Section"),0,3);
					form.add(section,1,3);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(courseBox.getValue() == null)
							builder.append("A course must be specified for the exam.");
						if(name.getText().isEmpty()) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Exam name cannot be empty.");
						}
						if(date.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Exam date cannot be empty.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// The section lookup or creation happens only for Apply, before the exam is
					// built at local midnight of the chosen date.
					dialog.setResultConverter(buttonType -> {
						if(buttonType != ButtonType.APPLY)
							return null;
						CourseSection courseSection = section(ctx, courseBox.getValue(), section.getValue());
						return new Exam(courseSection, name.getText(), Date.from(date.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
					});

					Optional<Exam> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				exam.setPrefWidth(200d);
				exam.setPrefHeight(100d);
				Button professor = new Button("Professor");
				// Professor creator. Only the name is validated, and the second constructor
				// argument is passed as null.
				professor.setOnAction(event -> {

					Dialog<Professor> dialog = Dialogs.dialog("Professor Creator", "Professor Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 1);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setMaxWidth(200);
					name.setPromptText("Name");

					form.add(new Label("Name"),0,0);
					form.add(name,1,0);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// A single required field, so the filter shows one fixed message instead of
					// building a list.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						if(name.getText().isEmpty()) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", "A name must be specified for the professor.").show();
						}
					});

					// Maps Apply to a new Professor and any other button to null.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Professor(name.getText(), null) : null);

					Optional<Professor> o = dialog.showAndWait();
					if(o.isPresent()) {
						Professor h = o.get();

						ctx.db.saveOrUpdate(h);
					}
				});
				professor.setPrefWidth(200d);
				professor.setPrefHeight(100d);

				Button classroom = new Button("Classroom");
				// Classroom creator: name, building and a capacity that must be non-zero.
				classroom.setOnAction(event -> {

					Dialog<Classroom> dialog = Dialogs.dialog("Classroom Creator", "Classroom Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 3);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					// Starts empty; validation rejects a capacity of 0.
					NumberTextField capacity = new NumberTextField();
					capacity.setPromptText("Capacity");
					name.setPrefWidth(200);
					name.setMaxWidth(200);
					name.setPromptText("Name");

					// All buildings, shown by table string, first preselected.
					ComboBox<Building> buildings = new ComboBox<Building>(FXCollections.observableArrayList(ctx.db.select(Building.class).find()));
					buildings.setPrefWidth(200);
					buildings.setMaxWidth(200);
					buildings.setButtonCell(new ListCell<Building>() {
						@Override
						protected void updateItem(Building item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					buildings.setCellFactory(new Callback<ListView<Building>, ListCell<Building>>() {
						@Override
						public ListCell<Building> call(final ListView<Building> param) {
							return new ListCell<Building>() {
								@Override
								protected void updateItem(Building item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					buildings.getSelectionModel().selectFirst();

					Label nameLabel = new Label("Name");

					form.add(nameLabel,0,0);
					form.add(name,1,0);
					form.add(new Label("Building"),0,1);
					form.add(buildings,1,1);
					form.add(new Label("Capacity"),0,2);
					form.add(capacity,1,2);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Requires a name, a building and a non-zero capacity.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(name.getText().isEmpty())
							builder.append("Building name cannot be empty.");
						if(buildings.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("A building must be set for the classroom.");
						}
						if(capacity.getValue() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Classroom capacity must be greater than zero.");
						}

						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Reached only after validation, so the building is set.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Classroom(name.getText(), buildings.getValue(), capacity.getValue()) : null);

					Optional<Classroom> o = dialog.showAndWait();
					if(o.isPresent()) {
						Classroom h = o.get();

						ctx.db.saveOrUpdate(h);
					}
				});
				classroom.setPrefWidth(200d);
				classroom.setPrefHeight(100d);

				Button building = new Button("Building");
				// Building creator with a single required name field.
				building.setOnAction(event -> {

					Dialog<Building> dialog = Dialogs.dialog("Building Creator", "Building Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 1);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setMaxWidth(200);
					name.setPromptText("Name");

					form.add(new Label("Name"),0,0);
					form.add(name,1,0);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Keeps the dialog open while the name is empty.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						if(name.getText().isEmpty()) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", "A name must be specified for the building.").show();
						}
					});

					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Building(name.getText()) : null);

					Optional<Building> o = dialog.showAndWait();
					if(o.isPresent()) {
						Building h = o.get();

						ctx.db.saveOrUpdate(h);
					}
				});
				building.setPrefWidth(200d);
				building.setPrefHeight(100d);
				Button assignment = new Button("Room Assignment");
				// Room assignment editor for a tutor. The converter updates an existing assignment
				// instead of adding a second one.
				assignment.setOnAction(event -> {

					Dialog<RoomAssignment> dialog = Dialogs.dialog("Room Assignment Creator", "Room Assignment Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 2);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					// Tutor and room boxes here use default cell rendering, unlike the other
					// creators.
					ComboBox<User> tutorBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class).add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()), Restrictions.and(Restrictions.eq("firstName", "Jordan"), Restrictions.eq("lastName", "Example")))).find()));
					tutorBox.getSelectionModel().selectFirst();
					ComboBox<Room> roomBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Room.class).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					roomBox.getSelectionModel().selectFirst();

					form.add(new Label("Tutor"),0,0);
					form.add(tutorBox,1,0);
					form.add(new Label("Room"),0,1);
					form.add(roomBox,1,1);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(tutorBox.getValue() == null)
							builder.append("A tutor must be set for the room assignment.");
						if(roomBox.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("A room must be set for the room assignment.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// For Apply, looks up any assignment already stored for the tutor.
					dialog.setResultConverter(buttonType -> {
						if(buttonType != ButtonType.APPLY)
							return null;
						// When the query finds an assignment, its room is replaced and the same
						// object is returned, so saving updates it. Otherwise a new assignment is
						// built.
						RoomAssignment a = ctx.db.select(RoomAssignment.class).equals("user", tutorBox.getValue()).first();
						if(a == null)
							return new RoomAssignment(tutorBox.getValue(), roomBox.getValue());
						a.setRoom(roomBox.getValue());
						return a;
					});

					// Saved through saveOrUpdate, which covers both the new and the existing case.
					Optional<RoomAssignment> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				assignment.setPrefWidth(200d);
				assignment.setPrefHeight(100d);
				Button tutoring = new Button("Tutoring Assignment");
				// Tutoring assignment creator pairing a tutor with a current-semester course. Each
				// Apply builds a new record.
				tutoring.setOnAction(event -> {

					Dialog<TutoringAssignment> dialog = Dialogs.dialog("Tutoring Assignment Creator", "Tutoring Assignment Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 2);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					ComboBox<User> tutorBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class).add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()), Restrictions.and(Restrictions.eq("firstName", "Jordan"), Restrictions.eq("lastName", "Example")))).find()));
					tutorBox.setButtonCell(new ListCell<User>() {
						@Override
						protected void updateItem(User item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					tutorBox.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
						@Override
						public ListCell<User> call(final ListView<User> param) {
							return new ListCell<User>() {
								@Override
								protected void updateItem(User item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					tutorBox.getSelectionModel().selectFirst();
					// Only current-semester courses, sorted by table string.
					ComboBox<SemesterCourse> courseBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(SemesterCourse.class).equals("semester", ctx.db.current()).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					courseBox.setButtonCell(new ListCell<SemesterCourse>() {
						@Override
						protected void updateItem(SemesterCourse item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					courseBox.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
						@Override
						public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
							return new ListCell<SemesterCourse>() {
								@Override
								protected void updateItem(SemesterCourse item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					courseBox.setMinWidth(200);
					courseBox.getSelectionModel().selectFirst();

					form.add(new Label("Tutor"),0,0);
					form.add(tutorBox,1,0);
					form.add(new Label("Course"),0,1);
					form.add(courseBox,1,1);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(tutorBox.getValue() == null)
							builder.append("A tutor must be set for the tutoring assignment.");
						if(courseBox.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("A course must be set for the tutoring assignment.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Reached after tutor and course are both set.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new TutoringAssignment(tutorBox.getValue(), courseBox.getValue()) : null);

					Optional<TutoringAssignment> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				tutoring.setPrefWidth(200d);
				tutoring.setPrefHeight(100d);

				Button store = new Button("Store");
				// Store creator: nickname, address, phone number and a class delay entered in
				// minutes.
				store.setOnAction(event -> {

					Dialog<Store> dialog = Dialogs.dialog("Store Creator", "Store Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 4);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField nickname = new TextField();
					nickname.setMaxWidth(200);
					nickname.setPromptText("Nickname");
					// All stored addresses, first preselected.
					ComboBox<Address> addressBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Address.class).find()));
					addressBox.setButtonCell(new ListCell<Address>() {
						@Override
						protected void updateItem(Address item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					addressBox.setCellFactory(new Callback<ListView<Address>, ListCell<Address>>() {
						@Override
						public ListCell<Address> call(final ListView<Address> param) {
							return new ListCell<Address>() {
								@Override
								protected void updateItem(Address item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					addressBox.setMinWidth(200);
					addressBox.getSelectionModel().selectFirst();
					// The phone field supplies a parsed value through getPhoneNumber, while
					// validation only checks its text.
					PhoneNumberTextField phone = new PhoneNumberTextField();
					phone.setPromptText("Phone Number");
					// Class delay in minutes, default 60.
					NumberTextField delay = new NumberTextField(60);

					form.add(new Label("Nickname"),0,0);
					form.add(nickname,1,0);
					form.add(new Label("Address"),0,1);
					form.add(addressBox,1,1);
					form.add(new Label("Phone Number"),0,2);
					form.add(phone,1,2);
					form.add(new Label("Class Delay (Minutes)"),0,3);
					form.add(delay,1,3);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// All four fields are required. For delay only the text is checked for
					// emptiness, so 0 is accepted.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(nickname.getText().isEmpty())
							builder.append("Store nickname is required.");
						if(addressBox.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Store address is required.");
						}
						if(phone.getText().isEmpty()) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Store phone number is required.");
						}
						// The delay check looks at the text, not the number, unlike the capacity
						// checks elsewhere.
						if(delay.getText().isEmpty()) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Store class delay is required.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// The delay is stored in milliseconds: 60 minutes becomes 3,600,000.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Store(nickname.getText(), addressBox.getValue(), phone.getPhoneNumber(),
									TimeUnit.MINUTES.toMillis(delay.getValue())) : null);

					Optional<Store> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				store.setPrefWidth(200d);
				store.setPrefHeight(100d);

				Button room = new Button("Room");
				// Room creator: name, store and a non-zero capacity.
				room.setOnAction(event -> {

					Dialog<Room> dialog = Dialogs.dialog("Room Creator", "Room Creator", ButtonType.APPLY, ButtonType.CANCEL);

					GridPane form = Layouts.createUniformGrid(2, 3);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);

					TextField name = new TextField();
					name.setMaxWidth(200);
					name.setPromptText("Name");
					// All stores, shown by table string, first preselected.
					ComboBox<Store> storeBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Store.class).find()));
					storeBox.setButtonCell(new ListCell<Store>() {
						@Override
						protected void updateItem(Store item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					storeBox.setCellFactory(new Callback<ListView<Store>, ListCell<Store>>() {
						@Override
						public ListCell<Store> call(final ListView<Store> param) {
							return new ListCell<Store>() {
								@Override
								protected void updateItem(Store item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});
					storeBox.setMinWidth(200);
					storeBox.getSelectionModel().selectFirst();
					NumberTextField capacity = new NumberTextField();
					capacity.setPromptText("Capacity");

					form.add(new Label("Name"),0,0);
					form.add(name,1,0);
					form.add(new Label("Store"),0,1);
					form.add(storeBox,1,1);
					form.add(new Label("Capacity"),0,2);
					form.add(capacity,1,2);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Requires a name, a store and a capacity other than 0.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(name.getText().isEmpty())
							builder.append("Room name is required.");
						if(storeBox.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Room store is required.");
						}
						if(capacity.getValue() == 0) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Room capacity must be greater than zero.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// Reached only after validation, so the store is set.
					dialog.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? new Room(name.getText(), storeBox.getValue(), capacity.getValue()) : null);

					Optional<Room> o = dialog.showAndWait();
					if(o.isPresent())
						ctx.db.saveOrUpdate(o.get());
				});
				room.setPrefWidth(200d);
				room.setPrefHeight(100d);


				// Centres each button inside its grid cell.
				Layouts.centerGridComponents(semester, holiday, session, pass, course, semesterCourse,courseRoutine,exam,professor,classroom,building,assignment,tutoring,store,room);

				// Buttons fill the grid row by row, four per row, in the order they were created.
				buttons.add(semester,0,0);
				buttons.add(holiday,1,0);
				buttons.add(session,2,0);
				buttons.add(pass,3,0);

				buttons.add(course,0,1);
				buttons.add(semesterCourse,1,1);
				buttons.add(courseRoutine,2,1);
				buttons.add(exam,3,1);

				buttons.add(professor,0,2);
				buttons.add(classroom,1,2);
				buttons.add(building,2,2);
				buttons.add(assignment,3,2);

				// The last row has three buttons, leaving its fourth cell empty.
				buttons.add(tutoring,0,3);
				buttons.add(store,1,3);
				buttons.add(room,2,3);

				// The button grid goes into row 2 of the page, under the title and the hint.
				pane.add(buttons, 0, 2);
				return pane;
			});
		}

		// Hands the ordered views to the split map pane.
		setMapping(mapping);
	}

	/**
	 * Finds the course's section with the given number, saving a new one when it has none.
	 */
	private static CourseSection section(AppContext ctx, SemesterCourse course, int sectionId) {
		// Looks up by both semester course and section number, so section 2 of one course never
		// matches section 2 of another.
		CourseSection courseSection = ctx.db.select(CourseSection.class).equals("semesterCourse", course).equals("sectionId", sectionId).first();
		// A missing section is created with only its course and number set, and it is saved at
		// once. A later dialog that uses the same number then finds it instead of creating a
		// duplicate.
		if(courseSection == null) {
			courseSection = new CourseSection(course, sectionId, null, 0, null);
			ctx.db.saveOrUpdate(courseSection);
		}
		// Returns either the stored match or the section just saved, never null.
		return courseSection;
	}

	/**
	 * Convenience overload that fixes the span to the whole semester. It checks for a null
	 * semester before delegating.
	 */
	public void loadSessions(AppContext ctx, GridPane grid, Semester semester, boolean beta, boolean canEdit) {
		if(semester == null)
			return;

		// Delegates with TimeSpan.SEMESTER, so callers without a span choice still get the full
		// range.
		loadSessions(ctx, grid, semester, TimeSpan.SEMESTER, beta, canEdit);
	}

	/**
	 * Rebuilds row 1 of grid with the semester's sessions for the span and beta flag. There is one
	 * row per course, sorted by course name, with the course label in column 0 and one button per
	 * session in start order. With canEdit, each button opens an editor for its session.
	 */
	public void loadSessions(AppContext ctx, GridPane grid, Semester semester, TimeSpan span, boolean beta, boolean canEdit) {
		if(semester == null)
			return;

		// A null span, for example from a cleared span box, is treated as the whole semester.
		if(span == null)
			span = TimeSpan.SEMESTER;

		// getRange may leave either end null. Missing ends fall back to the semester's own dates,
		// and a reversed pair is swapped, so a range from 30 April back to 1 April becomes 1 April
		// to 30 April.
		Pair<Date, Date> dates = span.getRange(semester);

		Date start = dates.getKey();
		Date end = dates.getValue();
		if(start == null)
			start = semester.getStartDate();
		if(end == null)
			end = semester.getEndDate();

		// Swapping keeps the query bounds ordered, so a reversed range is not left empty.
		if(end.before(start)) {
			Date copy = start;
			start = end;
			end = copy;
		}

		// Sessions are bucketed per course in a map ordered by course name. Courses with equal
		// names compare as equal and therefore share one bucket and one row.
		Map<Course, List<TutoringSession>> multiClassSessions = new TreeMap<>((o1, o2) -> o1.getName().compareTo(o2.getName()));

		// Sessions are selected by beta flag and by end date lying between start and end. A
		// session that starts before the range but ends inside it is included.
		ctx.db.select(TutoringSession.class).equals("beta", beta).between("endDate", start, end).find().each(tutoringSession -> {
			Course course = tutoringSession.getCourse();
			List<TutoringSession> session = multiClassSessions.get(course);
			if(session == null) {
				session = new ArrayList<>();
				multiClassSessions.put(course, session);
			}
			session.add(tutoringSession);
		});

		// Each course's sessions are ordered by start date, so buttons read left to right in time.
		for(Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet())
			Collections.sort(entry.getValue(), (o1, o2) -> o1.getStartDate().compareTo(o2.getStartDate()));

		// The column count is the longest row plus the label column. Courses with 3, 5 and 2
		// sessions give 6 columns.
		int colSize = 0;
		for(Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet())
			colSize = Math.max(colSize, entry.getValue().size());

		// Day header such as "Tuesday, Mar 04" in an English locale. Times use the locale's short
		// time style.
		DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

		// One grid row per course bucket. With no sessions this makes a 1 by 0 grid and the board
		// shows empty.
		GridPane pane = Layouts.createUniformGrid(colSize + 1, multiClassSessions.size());
		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(15,15,15,15));

		// i is the course row; x, reset per row, is the session column, starting at 1 after the
		// label.
		int i = 0;
		for(Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet()) {

			Label label = new Label(entry.getKey().getName());
			label.setPrefHeight(150);
			label.setAlignment(Pos.CENTER);
			GridPane.setHalignment(label, HPos.CENTER);
			GridPane.setValignment(label, VPos.TOP);

			pane.add(label, 0, i);

			// Session buttons start at column 1, because column 0 holds the course label.
			int x = 1;
			for(TutoringSession session : entry.getValue()) {

				// Five lines: heading, day, time range, tutor first name with the room as store
				// nickname and room name, and the price to two decimals, such as $25.00. A missing
				// tutor or room leaves that part blank but keeps the separating comma.
				Button b = new Button(session.getHeading() + "\n" + day.format(session.getStartDate()) + "\n" + time.format(session.getStartDate()) + " - " + time.format(session.getEndDate())
						+ "\n" + (session.getTutor() == null ? "" : session.getTutor().getFirstName()) + ", " + (session.getRoom() == null ? "" : session.getRoom().getStore().getNickname() + ", " + session.getRoom().getName())
						+ "\n$" + String.format("%.2f", session.getProduct().getPrice()));
				// The "uneditable" id marks read-only buttons for styling.
				if(!canEdit)
					b.setId("uneditable");
				// Clicks do nothing without edit permission, so the board is read-only for those
				// users.
				b.setOnAction(event -> {
					if(!canEdit)
						return;

					// The session editor works on the session object captured for this button, and
					// the converter changes it in place.
					Dialog<TutoringSession> dialog = Dialogs.dialog("Session Editor", "Session Editor", ButtonType.APPLY, ButtonType.CANCEL);

					// A Delete button is added next to Apply and Cancel. Its filter asks for
					// confirmation, and declining consumes the event so the editor stays open.
					ButtonType delete = new ButtonType("Delete");

					dialog.getDialogPane().getButtonTypes().add(delete);
					// On confirm the editor is closed from inside the filter. The result converter
					// is not asked for an edit, and the button is disabled.
					dialog.getDialogPane().lookupButton(delete).addEventFilter(ActionEvent.ACTION, deleteEvent -> {

						Dialog<ButtonType> d = Dialogs.dialog("Delete Confirmation", "Delete Confirmation", "Are you sure you want to delete this session?\nIf you are deleting a duplicate, make sure you delete the last/latest one.", ButtonType.APPLY, ButtonType.CANCEL);
						d.setResultConverter(buttonType -> buttonType == ButtonType.APPLY ? buttonType : null);

						// The confirmation returns APPLY or nothing, because its converter maps
						// every other button to null.
						Optional<ButtonType> type = d.showAndWait();
						if(!type.isPresent())
							deleteEvent.consume();
						else {
							// Deletion is soft: the session is flagged inactive and updated rather
							// than removed. Its board button stays disabled until the next reload.
							session.setInactive(true);
							ctx.db.update(session);
							dialog.close();
							b.setDisable(true);
						}
					});

					// Four columns: general fields on the left pair, course and dates on the right
					// pair, eight rows each.
					GridPane form = Layouts.createUniformGrid(4, 8);
					form.setPadding(new Insets(15,15,15,15));
					form.setVgap(10);
					form.setHgap(10);

					TextField heading = new TextField();
					heading.setMaxWidth(200);
					heading.setText(session.getHeading());
					TextField description = new TextField();
					description.setMaxWidth(200);
					description.setText(session.getDescription());

					// Date pickers take the session's local date in the system zone; the time of
					// day goes into the spinners.
					DatePicker startDate = new DatePicker(session.getStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
					// A single Calendar is used to split the start and then the end into 12-hour
					// parts.
					Calendar cal = Calendar.getInstance();
					HBox startTime = new HBox();
					startTime.setSpacing(10);
					cal.setTime(session.getStartDate());
					// Calendar.HOUR runs 0 to 11, so 0 is shown as 12. A session at 12:30 PM gives
					// hour 12, minute 30 and PM, since AM_PM is 1.
					Spinner<Integer> startHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
					startHour.getValueFactory().setWrapAround(true);
					startHour.setEditable(true);
					startHour.setPrefWidth(85);
					// Stored minutes are kept as they are; the step of 15 affects only the arrows.
					Spinner<Integer> startMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
					((SpinnerValueFactory.IntegerSpinnerValueFactory) startMinute.getValueFactory()).setAmountToStepBy(15);
					startMinute.getValueFactory().setWrapAround(true);
					startMinute.setEditable(true);
					startMinute.setPrefWidth(85);
					Spinner<String> startPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
					startPeriod.getValueFactory().setWrapAround(true);
					startPeriod.setPrefWidth(80);
					// AM_PM 0 means AM, any other value PM.
					startPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
					startTime.getChildren().addAll(startHour, startMinute, startPeriod);

					DatePicker endDate = new DatePicker(session.getEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
					HBox endTime = new HBox();
					endTime.setSpacing(10);
					// The same Calendar is reset to the end date after the start values were read,
					// so the start spinners keep their values.
					cal.setTime(session.getEndDate());
					Spinner<Integer> endHour = new Spinner<Integer>(1, 12, cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
					endHour.getValueFactory().setWrapAround(true);
					endHour.setEditable(true);
					endHour.setPrefWidth(85);
					Spinner<Integer> endMinute = new Spinner<Integer>(0, 59, cal.get(Calendar.MINUTE));
					((SpinnerValueFactory.IntegerSpinnerValueFactory) endMinute.getValueFactory()).setAmountToStepBy(15);
					endMinute.getValueFactory().setWrapAround(true);
					endMinute.setEditable(true);
					endMinute.setPrefWidth(85);
					Spinner<String> endPeriod = new Spinner<String>(new SpinnerValueFactory.ListSpinnerValueFactory(FXCollections.observableArrayList("AM", "PM")));
					endPeriod.getValueFactory().setWrapAround(true);
					endPeriod.setPrefWidth(80);
					// End period is read from the end date, so a session crossing noon shows AM
					// then PM.
					endPeriod.getValueFactory().setValue(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
					endTime.getChildren().addAll(endHour, endMinute, endPeriod);

					// Availability dates are edited as plain days and written back at midnight. A
					// window that began at 6 March 14:00 is saved as 6 March 00:00 when the editor
					// is applied.
					DatePicker availabilityStartDate = new DatePicker(session.getAvailabilityStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
					DatePicker availabilityEndDate = new DatePicker(session.getAvailabilityEndDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

					// A start change pushes the end forward when needed and fills an empty
					// availability start. The availability pickers keep the same
					// start-not-after-end rule between themselves.
					startDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(endDate.getValue() == null || endDate.getValue().isBefore(newValue))
							endDate.setValue(newValue);
						if(availabilityStartDate.getValue() == null)
							availabilityStartDate.setValue(newValue);
					});
					endDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(startDate.getValue() == null || startDate.getValue().isAfter(newValue))
							startDate.setValue(newValue);
					});
					// The availability pair follows the same rule: moving its start past its end
					// moves the end along, and the reverse pulls the start back.
					availabilityStartDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(availabilityEndDate.getValue() == null || availabilityEndDate.getValue().isBefore(newValue))
							availabilityEndDate.setValue(newValue);
					});
					availabilityEndDate.valueProperty().addListener((observable, oldValue, newValue) -> {
						if(availabilityStartDate.getValue() == null || availabilityStartDate.getValue().isAfter(newValue))
							availabilityStartDate.setValue(newValue);
					});

					// Offers this semester's semester courses for the session's own course, after
					// a placeholder whose table string is the plain course. The editor never
					// changes the session's course itself.
					List<SemesterCourse> semesterCourses = ctx.db.select(SemesterCourse.class).equals("semester", semester).equals("course", session.getCourse()).find();
					// placeholder entry for sessions without a specific semester course
					final SemesterCourse NIL = new SemesterCourse() {
						@Override
						public String toTableString() {
							return session.getCourse().toTableString();
						}
					};
					semesterCourses.add(0, NIL);

					ComboBox<SemesterCourse> c = new ComboBox<>(FXCollections.observableArrayList(semesterCourses));
					// A session with no semester course shows the placeholder, so the box is never
					// empty when it opens.
					c.setValue(session.getSemesterCourse() == null ? NIL : session.getSemesterCourse());
					c.setButtonCell(new ListCell<SemesterCourse>() {
						@Override
						protected void updateItem(SemesterCourse item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					c.setCellFactory(new Callback<ListView<SemesterCourse>, ListCell<SemesterCourse>>() {
						@Override
						public ListCell<SemesterCourse> call(final ListView<SemesterCourse> param) {
							return new ListCell<SemesterCourse>() {
								@Override
								protected void updateItem(SemesterCourse item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});

					// Same tutor query as the creators, preselecting the session's current tutor.
					ComboBox<User> tutorBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class).add(Restrictions.or(Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()), Restrictions.and(Restrictions.eq("firstName", "Jordan"), Restrictions.eq("lastName", "Example")))).find()));
					tutorBox.setValue(session.getTutor());
					tutorBox.setButtonCell(new ListCell<User>() {
						@Override
						protected void updateItem(User item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					tutorBox.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
						@Override
						public ListCell<User> call(final ListView<User> param) {
							return new ListCell<User>() {
								@Override
								protected void updateItem(User item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});

					// Rooms sorted by table string, with the session's room preselected.
					ComboBox<Room> roomBox = new ComboBox<>(FXCollections.observableArrayList(ctx.db.select(Room.class).find()).sorted((o1, o2) -> o1.toTableString().compareTo(o2.toTableString())));
					roomBox.setValue(session.getRoom());
					roomBox.setButtonCell(new ListCell<Room>() {
						@Override
						protected void updateItem(Room item, boolean empty) {
							super.updateItem(item, empty);

							if(empty) {
								setText(null);
								return;
							}

							setText(item.toTableString());
						}
					});
					roomBox.setCellFactory(new Callback<ListView<Room>, ListCell<Room>>() {
						@Override
						public ListCell<Room> call(final ListView<Room> param) {
							return new ListCell<Room>() {
								@Override
								protected void updateItem(Room item, boolean empty) {
									super.updateItem(item, empty);

									if(empty) {
										setText(null);
										return;
									}

									setText(item.toTableString());
								}
							};
						}
					});

					// Price starts from the session's product, which is the object the converter
					// updates.
					DecimalTextField price = new DecimalTextField(session.getProduct().getPrice());
					price.setMaxWidth(200);

					CheckBox betaBox = new CheckBox();
					betaBox.setSelected(session.isBeta());

					CheckBox packetBox = new CheckBox();
					packetBox.setSelected(session.isPacket());
					// Postponed and canceled can only be set here; the creator does not offer
					// them.
					CheckBox postponedBox = new CheckBox();
					postponedBox.setSelected(session.isPostponed());
					CheckBox canceledBox = new CheckBox();
					canceledBox.setSelected(session.isCanceled());

					Label headingLabel = new Label("Heading");
					Label descriptionLabel = new Label("Description");
					Label tutorLabel = new Label("Tutor");
					Label priceLabel = new Label("Price");
					Label roomLabel = new Label("Room");
					Label betaLabel = new Label("Beta");
					Label packetLabel = new Label("Packet");
					Label postponedLabel = new Label("Postponed");
					Label canceledLabel = new Label("Canceled");

					Label courseLabel = new Label("Course");
					Label startDateLabel = new Label("Start Date");
					Label startTimeLabel = new Label("Start Time");
					Label endDateLabel = new Label("End Date");
					Label endTimeLabel = new Label("End Time");
					Label availabilityStartDateLabel = new Label("Availability Start Date");
					Label availabilityEndDateLabel = new Label("Availability End Date");

					// Left column pair: heading, description, tutor, price, room and the beta,
					// packet and postponed flags.
					form.add(headingLabel,0,0);
					form.add(heading,1,0);
					form.add(descriptionLabel,0,1);
					form.add(description,1,1);
					form.add(tutorLabel,0,2);
					form.add(tutorBox,1,2);
					form.add(priceLabel,0,3);
					form.add(price,1,3);
					form.add(roomLabel,0,4);
					form.add(roomBox,1,4);
					form.add(betaLabel,0,5);
					form.add(betaBox,1,5);
					form.add(packetLabel,0,6);
					form.add(packetBox,1,6);
					form.add(postponedLabel,0,7);
					form.add(postponedBox,1,7);

					// Right column pair: course, start and end dates and times, availability
					// window and the canceled flag.
					form.add(courseLabel,2,0);
					form.add(c,3,0);
					form.add(startDateLabel,2,1);
					form.add(startDate,3,1);
					form.add(startTimeLabel,2,2);
					form.add(startTime,3,2);
					form.add(endDateLabel,2,3);
					form.add(endDate,3,3);
					form.add(endTimeLabel,2,4);
					form.add(endTime,3,4);
					form.add(availabilityStartDateLabel,2,5);
					form.add(availabilityStartDate,3,5);
					form.add(availabilityEndDateLabel,2,6);
					form.add(availabilityEndDate,3,6);
					form.add(canceledLabel,2,7);
					form.add(canceledBox,3,7);

					dialog.getDialogPane().setContent(form);

					Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
					// Same checks as the session creator. The dates are never cleared by the
					// pickers' listeners, so the date checks mainly catch manual editor input.
					applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
						StringBuilder builder = new StringBuilder();

						if(heading.getText().isEmpty())
							builder.append("Session heading cannot be empty.");
						if(c.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("A course must be set for the tutoring session.");
						}
						if(startDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("Start date cannot be empty.");
						}
						if(endDate.getValue() == null) {
							if(builder.length() > 0) builder.append("\n");
							builder.append("End date cannot be empty.");
						}
						// Full date-time comparison with the 12-hour conversion: 12 AM maps to 0
						// and PM adds 12.
						if(startDate.getValue() != null && endDate.getValue() != null && Date.from(startDate.getValue()
								.atTime(startHour.getValue() % 12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant())
								.after(Date.from(endDate.getValue()
										.atTime(endHour.getValue() % 12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()))) {
							if(builder.length() > 0)
								builder.append("\n");
							builder.append("Start date must be before or equal to the end date.");
						}
						if(builder.length() > 0) {
							applyEvent.consume();
							Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
						}
					});

					// The converter changes the captured session object directly, so its fields
					// change even before the save below. The placeholder maps back to no semester
					// course, and the price is written onto the existing product.
					dialog.setResultConverter(buttonType -> {
						if(buttonType != ButtonType.APPLY)
							return null;

						session.setHeading(heading.getText());
						session.setDescription(description.getText());

						session.setTutor(tutorBox.getValue());

						// Start and end are rebuilt from date, hour, minute and period in the
						// system zone.
						session.setStartDate(Date.from(startDate.getValue()
								.atTime(startHour.getValue()%12 + (!"AM".equals(startPeriod.getValue()) ? 12 : 0), startMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));
						session.setEndDate(Date.from(endDate.getValue()
								.atTime(endHour.getValue()%12 + (!"AM".equals(endPeriod.getValue()) ? 12 : 0), endMinute.getValue()).atZone(ZoneId.systemDefault()).toInstant()));

						// Availability dates are written at local midnight of the chosen days.
						session.setAvailabilityStartDate(Date.from(availabilityStartDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
						session.setAvailabilityEndDate(Date.from(availabilityEndDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));

						// The placeholder is compared by identity, so only that exact object
						// clears the semester course.
						session.setSemesterCourse(c.getValue() == NIL ? null : c.getValue());
						session.setRoom(roomBox.getValue());
						session.setBeta(betaBox.isSelected());
						// The price change goes to the session's existing product, which is saved
						// alongside the session below.
						session.getProduct().setPrice(price.getAmount());

						session.setPostponed(postponedBox.isSelected());
						session.setCanceled(canceledBox.isSelected());
						session.setPacket(packetBox.isSelected());

						// A second yes/no dialog opens inside the converter and asks whether the
						// session should be marked as edited.
						Dialog<ButtonType> confirmEdit = Dialogs.dialog("Edit Notification", "Edit Notification", "Would you like to have the session on the website be marked as edited?", ButtonType.YES, ButtonType.NO);
						Optional<ButtonType> t = confirmEdit.showAndWait();
						// If the notification dialog closes without a button, the edited flag
						// keeps its earlier value.
						if(t.isPresent())
							session.setEdited(t.get() == ButtonType.YES);

						return session;
					});

					// Present only for Apply. The converter has then already applied every field
					// to the session.
					Optional<TutoringSession> o = dialog.showAndWait();
					if(o.isPresent()) {
						TutoringSession s = o.get();

						// Session and product are saved together. The button text is then rebuilt
						// in the same five-line format, so the board shows the edit without a
						// reload.
						ctx.db.saveOrUpdate(s, s.getProduct());
						b.setText(s.getHeading() + "\n" + day.format(s.getStartDate()) + "\n" + time.format(s.getStartDate()) + " - " + time.format(s.getEndDate())
								+ "\n" + (s.getTutor() == null ? "" : s.getTutor().getFirstName()) + ", " + (s.getRoom() == null ? "" : s.getRoom().getStore().getNickname() + ", " + s.getRoom().getName())
								+ "\n$" + String.format("%.2f", s.getProduct().getPrice()));
					}
				});
				// Buttons are centred and fixed at 290 by 150, so all session cells line up.
				b.setTextAlignment(TextAlignment.CENTER);
				b.setMinWidth(290);
				b.setPrefWidth(290);
				b.setPrefHeight(150);
				GridPane.setHalignment(b, HPos.CENTER);
				GridPane.setValignment(b, VPos.TOP);
				// x moves to the next column for each session in the course row.
				pane.add(b, x, i);
				++x;
			}

			// Moves to the next course row after its sessions are placed.
			++i;
		}

		// The session grid is wrapped in a pannable scroll pane inside a one-cell grid, which
		// becomes the new content of row 1.
		GridPane content = Layouts.createUniformGrid(1,1);
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setPannable(true);
		scrollPane.setContent(pane);
		GridPane.setFillHeight(content, true);
		content.add(scrollPane,0,0);

		// Removes whatever sits at column 0, row 1 before adding the new content, so repeated
		// loads replace the board instead of stacking. The filter bar in row 0 stays.
		Iterator<Node> it = grid.getChildren().iterator();
		while(it.hasNext()) {
			Node node = it.next();
			// Only the content cell matches; the filter bar was added at row 0.
			if(GridPane.getColumnIndex(node) == 0 && GridPane.getRowIndex(node) == 1)
				it.remove();
		}

		// The fresh board becomes the only node in row 1.
		grid.add(content, 0, 1);
	}

	/**
	 * Shows the semester's season passes as buttons, four per row in course-name order, and lets
	 * editors change a pass's price. Does nothing without a semester.
	 */
	public void loadSeasonPasses(AppContext ctx, GridPane grid, Semester semester, boolean canEdit) {
		if(semester == null)
			return;
		// Keyed by course name. If two passes share a course, or two courses share a name, the
		// later pass from the query replaces the earlier in the map.
		Map<Course, SeasonPass> passes = new TreeMap<>(((o1, o2) -> o1.getName().compareTo(o2.getName())));
		ctx.db.select(SeasonPass.class).equals("semester", semester).find().each(seasonPass -> {
			SeasonPass pass = passes.put(seasonPass.getCourse(), seasonPass);
		});
		// Starts with no rows. GridPane grows as buttons are placed in rows beyond them.
		GridPane pane = Layouts.createUniformGrid(4, 0);
		pane.setAlignment(Pos.CENTER);
		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(15,15,15,15));

		// i counts passes and is split into column and row when each button is placed.
		int i = 0;
		for(Map.Entry<Course, SeasonPass> entry : passes.entrySet()) {
			SeasonPass pass = entry.getValue();
			Product product = pass.getProduct();

			// Two-line label: course name and the price to two decimals.
			Button button = new Button(pass.getCourse().getName() + "\n$" + String.format("%.2f", product.getPrice()));
			if(!canEdit)
				button.setId("uneditable");
			button.setTextAlignment(TextAlignment.CENTER);
			button.setMinWidth(290);
			button.setPrefWidth(290);
			button.setPrefHeight(150);
			GridPane.setHalignment(button, HPos.CENTER);
			GridPane.setValignment(button, VPos.TOP);
			// Without edit permission clicks are ignored. Otherwise a small editor changes only
			// the pass price.
			button.setOnAction(event -> {
				if(!canEdit)
					return;
				// Apply and Cancel only; the pass cannot be deleted here.
				Dialog<SeasonPass> dialog = Dialogs.dialog("Season Pass Editor", "Season Pass Editor", ButtonType.APPLY, ButtonType.CANCEL);

				GridPane form = Layouts.createUniformGrid(2, 2);
				form.setPadding(new Insets(15,15,15,15));
				form.setVgap(10);

				form.add(new Label("Course"), 0, 0);
				// The course is shown as a fixed label, so only the price can change.
				form.add(new Label(pass.getCourse().getName()), 1, 0);
				form.add(new Label("Price"), 0, 1);
				DecimalTextField price = new DecimalTextField(pass.getProduct().getPrice());
				form.add(price, 1, 1);

				dialog.getDialogPane().setContent(form);

				Node applyNode = dialog.getDialogPane().lookupButton(ButtonType.APPLY);
				// A zero price keeps the editor open, with the same wording as the creator.
				applyNode.addEventFilter(ActionEvent.ACTION, applyEvent -> {
					StringBuilder builder = new StringBuilder();

					if(price.getAmount() == 0) {
						if(builder.length() > 0) builder.append("\n");
						builder.append("Season pass prices must be greater than zero.");
					}
					if(builder.length() > 0) {
						applyEvent.consume();
						Dialogs.alert(Alert.AlertType.ERROR, "Creation Error", "Creation Error", builder.toString()).show();
					}
				});

				// Writes the new price onto the pass's product in memory before it is saved.
				dialog.setResultConverter(buttonType -> {
					if(buttonType != ButtonType.APPLY)
						return null;
					pass.getProduct().setPrice(price.getAmount());
					return pass;
				});

				// Present only for Apply, after the converter updated the product.
				Optional<SeasonPass> o = dialog.showAndWait();
				if(o.isPresent()) {
					SeasonPass p = o.get();
					// Product and pass are saved together, and the button text is refreshed in
					// place.
					ctx.db.saveOrUpdate(p.getProduct(), p);
					button.setText(p.getCourse().getName() + "\n$" + String.format("%.2f", p.getProduct().getPrice()));
				}
			});
			// Row-major placement: i = 4 starts row 1 at column 0, and i = 5 goes to column 1 of
			// row 1.
			pane.add(button, i % 4, i / 4);
			++i;
		}

		// Wraps the pass grid in a pannable scroll pane inside a one-cell grid, matching the
		// session board.
		GridPane content = Layouts.createUniformGrid(1,1);
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setPannable(true);
		scrollPane.setContent(pane);
		content.add(scrollPane,0,0);
		// Clears the previous row 1 content, so switching semesters replaces the pass grid instead
		// of layering another on top.
		Iterator<Node> it = grid.getChildren().iterator();
		while(it.hasNext()) {
			Node node = it.next();
			if(GridPane.getColumnIndex(node) == 0 && GridPane.getRowIndex(node) == 1)
				it.remove();
		}
		grid.add(content, 0, 1);
	}

}
