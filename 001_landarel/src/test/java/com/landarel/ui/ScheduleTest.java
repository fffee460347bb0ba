/*
 * Tests the Schedule module in two ways: its entry dialogs for semesters, holidays, courses,
 * passes, rooms, routines, exams and sessions, and SemesterScheduler run directly on database
 * objects. A new dialog is found as the showing DialogPane window that was not there before a
 * button fired. Its controls are collected by type in content order, and a dialog button is fired
 * and then waited on until that window closes. Tests pick fields by index, so they depend on each
 * dialog's layout order. Times are built from TODAY in the system zone and compared as epoch
 * milliseconds at whole hours.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.employee.TutoringAssignment;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.io.LandarelDatabase;
import com.landarel.util.schedule.ScheduledSemester;
import com.landarel.util.schedule.SemesterLayout;
import com.landarel.util.schedule.SemesterScheduler;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class ScheduleTest extends LoggedInTest {

	/**
	 * Read once when the class loads, so every test measures from the same day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@Test
	void semesterHolidayCoursePassLayoutScheduledAndSold() throws Exception {
		open("Schedule");
		press("Manual Entry");

		// Each Manual Entry button opens a creator dialog; dialogFrom fires it and waits for the
		// new one.
		DialogPane pane = dialogFrom("Semester");
		interact(() -> {
			fields(pane, TextField.class).get(0).setText("Fall");
			// The semester runs from yesterday to 60 days ahead, so it holds today and the exam
			// four days out.
			fields(pane, DatePicker.class).get(0).setValue(TODAY.minusDays(1));
			fields(pane, DatePicker.class).get(1).setValue(TODAY.plusDays(60));
		});
		apply(pane, ButtonType.APPLY);

		DialogPane holiday = dialogFrom("Holiday");
		interact(() -> {
			fields(holiday, TextField.class).get(0).setText("Break");
			// A one-day holiday three days out, the day before the exam set below.
			fields(holiday, DatePicker.class).get(0).setValue(TODAY.plusDays(3));
		});
		apply(holiday, ButtonType.APPLY);

		DialogPane course = dialogFrom("Course");
		interact(() -> {
			List<TextField> texts = fields(course, TextField.class);
			texts.get(0).setText("Physics 1");
			texts.get(1).setText("Mechanics");
			texts.get(2).setText("10");
			texts.get(3).setText("99");
		});
		apply(course, ButtonType.APPLY);

		DialogPane pass = dialogFrom("Season Pass");
		interact(() -> {
			// choose takes the first item whose first name, course name or table string contains
			// the text.
			choose(fields(pass, ComboBox.class).get(0), "Physics 1");
			fields(pass, TextField.class).get(0).setText("120");
		});
		apply(pass, ButtonType.APPLY);

		DialogPane room = dialogFrom("Room Assignment");
		interact(() -> {
			choose(fields(room, ComboBox.class).get(0), "Arf");
			choose(fields(room, ComboBox.class).get(1), "Downstairs");
		});
		apply(room, ButtonType.APPLY);

		press("Tutoring Sessions");
		// The scheduler opens from the "+" button, and its first box already holds the new
		// semester.
		DialogPane scheduler = dialogFrom("+");
		assertEquals("Fall", ((Semester) fields(scheduler, ComboBox.class).get(0).getValue()).getName());
		// Buttons in content order: indexes 1, 2 and 3 open the semester-course, exam and
		// session-layout creators.
		List<Button> plus = fields(scheduler, Button.class);

		DialogPane semesterCourse = dialogFrom(plus.get(1));
		interact(() -> {
			choose(fields(semesterCourse, ComboBox.class).get(0), "Physics 1");
			fields(semesterCourse, TextField.class).get(0).setText("40");
		});
		apply(semesterCourse, ButtonType.APPLY);

		DialogPane exam = dialogFrom(plus.get(2));
		interact(() -> {
			fields(exam, TextField.class).get(0).setText("Midterm");
			fields(exam, DatePicker.class).get(0).setValue(TODAY.plusDays(4));
		});
		apply(exam, ButtonType.APPLY);

		// Spinner values 2 and 3 match the 18:00–20:00 and 18:00–21:00 sessions asserted below.
		for (String[] layout : new String[][] { { "Review 1", "2" }, { "Review 2", "3" } }) {
			DialogPane creator = dialogFrom(plus.get(3));
			interact(() -> {
				choose(fields(creator, ComboBox.class).get(0), "Arf");
				fields(creator, TextField.class).get(0).setText(layout[0]);
				fields(creator, Spinner.class).get(0).getValueFactory().setValue(Integer.valueOf(layout[1]));
			});
			apply(creator, ButtonType.APPLY);
		}
		// The scheduler's own button type, found by its "Schedule" text.
		apply(scheduler, scheduler.getButtonTypes().stream().filter(t -> "Schedule".equals(t.getText())).findFirst().get());

		Course physics = ctx().db.select(Course.class).equals("name", "Physics 1").first();
		List<TutoringSession> sessions = new ArrayList<>(ctx().db.select(TutoringSession.class).equals("course", physics).find());
		// Sorted by start, so index 0 is the earlier session.
		sessions.sort((a, b) -> a.getStartDate().compareTo(b.getStartDate()));
		assertEquals(2, sessions.size());
		// the day before the exam is the holiday, so the sessions move a day earlier
		assertEquals(at(TODAY.plusDays(1), 18), sessions.get(0).getStartDate().getTime());
		assertEquals(at(TODAY.plusDays(1), 20), sessions.get(0).getEndDate().getTime());
		assertEquals(at(TODAY.plusDays(2), 18), sessions.get(1).getStartDate().getTime());
		assertEquals(at(TODAY.plusDays(2), 21), sessions.get(1).getEndDate().getTime());
		assertEquals("Review 1", sessions.get(0).getHeading());
		assertEquals("Arf", sessions.get(1).getTutor().getFirstName());
		assertEquals("Downstairs", sessions.get(1).getRoom().getName());
		assertEquals(30f, sessions.get(1).getProduct().getPrice(), 0.001);
		assertEquals(1, ctx().db.select(SeasonPass.class).equals("course", physics).find().size());
		// showsButton matches a button whose text starts with the heading and a line break.
		assertTrue(showsButton("Review 2"));

		press("Home");
		open("Cash Register");
		// The new sessions must also list as buttons in Cash Register and Admissions.
		waitUntil(() -> showsButton("Review 1") && showsButton("Review 2"));
		press("Home");
		open("Admissions");
		waitUntil(() -> showsButton("Review 1") && showsButton("Review 2"));
	}

	@Test
	void schedulerSkipsHolidaysAndOffsetsFromTheExam() throws Exception {
		LandarelDatabase db = ctx().db;
		Semester semester = db.current();
		SemesterCourse course = db.select(SemesterCourse.class).equals("semester", semester).limit(1).first();
		User tutor = db.select(User.class).equals("firstName", "Doug").first();
		CourseSection section = new CourseSection(course, 7, null, 0, null);
		Exam exam = new Exam(section, "Final", date(TODAY.plusDays(20)));
		ExamSessionGroupLayout group = new ExamSessionGroupLayout(exam, false, 2);
		// a two-day holiday three and four days before the exam; one that lies outside the semester
		Holiday holiday = new Holiday("Break", date(TODAY.plusDays(16)), date(TODAY.plusDays(17)));
		// Two years ahead lies outside the semester; layout keeps only in-semester holidays, so
		// one remains.
		Holiday outside = new Holiday("Later", date(TODAY.plusYears(2)), date(TODAY.plusYears(2)));
		db.saveOrUpdate(section, exam, group, holiday, outside);
		exam.setLayout(group);
		for (int i = 0; i < 3; i++)
			db.saveOrUpdate(new ExamSessionLayout(group, tutor, "Part " + i, "", i, i + 1));

		SemesterScheduler scheduler = new SemesterScheduler(db);
		SemesterLayout layout = scheduler.layout(semester);
		assertEquals(1, layout.getHolidays().length);
		// Day 17 sits inside the 16–17 break; days 15 and 18 fall just outside it, so both edges
		// are checked.
		assertTrue(SemesterScheduler.isHoliday(layout, date(TODAY.plusDays(17))));
		assertFalse(SemesterScheduler.isHoliday(layout, date(TODAY.plusDays(18))));
		assertFalse(SemesterScheduler.isHoliday(layout, date(TODAY.plusDays(15))));

		ScheduledSemester scheduled = scheduler.schedule(layout, ctx().user(), exam);
		TutoringSession[] sessions = scheduled.getSessions();
		assertEquals(3, sessions.length);
		// the last session two days before the exam, then back over the holiday
		assertEquals(at(TODAY.plusDays(18), 18), sessions[2].getStartDate().getTime());
		// Exam on day 20: Part 2 on day 18; days 17 and 16 are the holiday, so Part 1 on day 15
		// and Part 0 on day 14.
		assertEquals(at(TODAY.plusDays(15), 18), sessions[1].getStartDate().getTime());
		assertEquals(at(TODAY.plusDays(14), 18), sessions[0].getStartDate().getTime());
		assertEquals(at(TODAY.plusDays(14), 19), sessions[0].getEndDate().getTime());
		assertEquals(at(TODAY.plusDays(18), 21), sessions[2].getEndDate().getTime());
		// The first session is offered from today at 18:00.
		assertEquals(at(TODAY, 18), sessions[0].getAvailabilityStartDate().getTime());
		// the training semester's course has no pass yet: one pass for it, however many exams
		assertEquals(1, scheduler.schedule(layout, ctx().user(), exam, exam).getPasses().length);
		// Three session products plus the one pass make four products.
		assertEquals(3 + 1, scheduled.getProducts().length);

		// an exam without a layout makes no sessions
		assertEquals(0, scheduler.schedule(layout, ctx().user(), new Exam(section, "Quiz", new Date())).getSessions().length);
	}

	@Test
	void creatorsShowTheirMistakes() throws Exception {
		open("Schedule");
		press("Manual Entry");
		DialogPane holiday = dialogFrom("Holiday");
		// An empty holiday form gives all three messages joined by line breaks; the dialog stays
		// open until Cancel.
		assertEquals("Holiday name cannot be empty.\nStart date cannot be empty.\nEnd date cannot be empty.", applyForError(holiday));
		apply(holiday, ButtonType.CANCEL);

		DialogPane session = dialogFrom("Tutoring Session");
		interact(() -> {
			fields(session, TextField.class).get(0).setText("Late");
			fields(session, DatePicker.class).get(0).setValue(TODAY);
			// With today as the date, these spinner values draw the start-after-end error.
			fields(session, Spinner.class).get(3).getValueFactory().setValue(11);
			fields(session, Spinner.class).get(5).getValueFactory().setValue("AM");
		});
		assertEquals("Start date must be before or equal to the end date.", applyForError(session));
		apply(session, ButtonType.CANCEL);

		press("Tutoring Sessions");
		DialogPane scheduler = dialogFrom("+");
		// The exam creator comes from the scheduler's third button; clearing the scheduler's
		// second box before Apply draws the missing-course error.
		DialogPane exam = dialogFrom(fields(scheduler, Button.class).get(2));
		interact(() -> fields(scheduler, ComboBox.class).get(1).setValue(null));
		assertEquals("A course must be specified for the exam.\nExam name cannot be empty.\nExam date cannot be empty.", applyForError(exam));
		apply(exam, ButtonType.CANCEL);
		// The inner dialog is cancelled first, then the scheduler.
		apply(scheduler, ButtonType.CANCEL);
	}

	@Test
	void manualEntryCreatesStoreRoomAssignmentRoutineAndExamAndListsSessionsWithoutTutorOrRoom() throws Exception {
		open("Schedule");
		press("Manual Entry");
		DialogPane store = dialogFrom("Store");
		interact(() -> {
			fields(store, TextField.class).get(0).setText("Campus");
			fields(store, TextField.class).get(1).setText("5550100003");
		});
		apply(store, ButtonType.APPLY);

		DialogPane room = dialogFrom("Room");
		interact(() -> {
			fields(room, TextField.class).get(0).setText("Annex");
			choose(fields(room, ComboBox.class).get(0), "Campus");
			fields(room, TextField.class).get(1).setText("30");
		});
		apply(room, ButtonType.APPLY);

		DialogPane tutoring = dialogFrom("Tutoring Assignment");
		interact(() -> choose(fields(tutoring, ComboBox.class).get(0), "Arf"));
		apply(tutoring, ButtonType.APPLY);

		DialogPane routine = dialogFrom("Course Routine");
		// Spinner 3 at 8 with no days draws both errors at once; days "MWF" and spinner 3 at 10
		// then pass.
		interact(() -> fields(routine, Spinner.class).get(3).getValueFactory().setValue(8));
		assertEquals("Course routine days cannot be empty.\nStart time must be before or equal to the end time.", applyForError(routine));
		interact(() -> {
			fields(routine, TextField.class).get(1).setText("MWF");
			fields(routine, Spinner.class).get(3).getValueFactory().setValue(10);
		});
		apply(routine, ButtonType.APPLY);

		DialogPane exam = dialogFrom("Exam");
		interact(() -> {
			fields(exam, TextField.class).get(0).setText("Quiz 3");
			fields(exam, DatePicker.class).get(0).setValue(TODAY.plusDays(9));
		});
		apply(exam, ButtonType.APPLY);

		// a session with neither tutor nor room
		DialogPane session = dialogFrom("Tutoring Session");
		interact(() -> {
			fields(session, TextField.class).get(0).setText("Nobody");
			fields(session, DatePicker.class).get(0).setValue(TODAY);
			fields(session, ComboBox.class).get(2).setValue(null);
			fields(session, ComboBox.class).get(3).setValue(null);
		});
		apply(session, ButtonType.APPLY);

		LandarelDatabase db = ctx().db;
		Store campus = db.select(Store.class).equals("nickname", "Campus").first();
		// The class delay is not set in the dialog, yet the saved store holds one hour, 3,600,000
		// ms.
		assertEquals(TimeUnit.HOURS.toMillis(1), campus.getClassDelay());
		assertEquals(30, db.select(Room.class).equals("name", "Annex").first().getCapacity());
		assertEquals(campus, db.select(Room.class).equals("name", "Annex").first().getStore());
		assertEquals(1, db.select(TutoringAssignment.class).equals("user", db.select(User.class).equals("firstName", "Arf").first()).find().size());
		CourseRoutine made = db.select(CourseRoutine.class).equals("days", "MWF").first();
		// The routine's end is kept as a time on epoch day 0: 10:00 local on 1 January 1970.
		assertEquals(at(LocalDate.ofEpochDay(0), 10), made.getEndDate().getTime());
		// The exam shares the section the routine made.
		assertEquals(made.getSection(), db.select(Exam.class).equals("name", "Quiz 3").first().getSection());
		// With both boxes cleared, the session is saved with a null room.
		assertNull(db.select(TutoringSession.class).equals("heading", "Nobody").first().getRoom());

		press("Tutoring Sessions");
		// The session lists even with neither tutor nor room.
		assertTrue(showsButton("Nobody"));
		press("Home");
		open("Cash Register");
		waitUntil(() -> showsButton("Nobody"));
		press("Home");
		open("Admissions");
		waitUntil(() -> showsButton("Nobody"));
	}

	/**
	 * Epoch milliseconds of the day at a whole hour in the system zone; at(TODAY.plusDays(1), 18)
	 * is tomorrow at 18:00 local.
	 */
	private static long at(LocalDate day, int hour) {
		return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static Date date(LocalDate day) {
		// Midnight of the day in the system zone, as a Date.
		return Date.from(LocalDateTime.of(day, java.time.LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toInstant());
	}

	private boolean showsButton(String heading) {
		// A null text is skipped; the "\n" stops a heading from matching a longer one.
		return lookup(n -> n instanceof Button && ((Button) n).getText() != null && ((Button) n).getText().startsWith(heading + "\n")).tryQuery().isPresent();
	}

	@SuppressWarnings("unchecked")
	private static void choose(ComboBox<?> box, String text) {
		for (Object item : box.getItems()) {
			// Users are matched by first name and courses by name; any other item is cast to Data
			// and matched by its table string.
			String s = item instanceof User ? ((User) item).getFirstName() : item instanceof Course ? ((Course) item).getName() : ((com.landarel.io.Data) item).toTableString();
			if (s.contains(text)) {
				((ComboBox<Object>) box).setValue(item);
				return;
			}
		}
		// No match fails the test and lists the box's items.
		throw new AssertionError("no " + text + " in " + box.getItems());
	}

	/** The controls of a dialog's content, in the order they were added. */
	@SuppressWarnings("unchecked")
	private static <T extends Node> List<T> fields(DialogPane pane, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Starts at the content node, so the dialog's own buttons are not collected.
		collect(pane.getContent(), type, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
		if (type.isInstance(node))
			found.add((T) node);
		// Recurses into containers but not into Controls, so a ComboBox's or Spinner's inner field
		// is not counted; the depth-first order gives the indexes tests use.
		if (node instanceof Parent && !(node instanceof Control))
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				collect(child, type, found);
	}

	private DialogPane dialogFrom(String button) {
		// A visible button with exactly this text in a window whose root is not a DialogPane, so a
		// like-named dialog button is never picked.
		return dialogFrom(lookup(n -> n instanceof Button && button.equals(((Button) n).getText()) && n.isVisible()
				&& !(n.getScene().getRoot() instanceof DialogPane)).queryAs(Button.class));
	}

	/** Fires a button whose handler opens a dialog, and returns the new dialog. */
	private DialogPane dialogFrom(Button button) {
		// Taken before firing, so the new dialog is found by difference.
		List<DialogPane> before = dialogs();
		// runLater, since the handler may show the dialog and wait on it.
		Platform.runLater(button::fire);
		DialogPane[] pane = new DialogPane[1];
		waitUntil(() -> {
			List<DialogPane> now = dialogs();
			now.removeAll(before);
			// If several new dialogs show, the first in window order is taken.
			pane[0] = now.isEmpty() ? null : now.get(0);
			return pane[0] != null;
		});
		// Lets the dialog finish its layout before the test reads its fields.
		WaitForAsyncUtils.waitForFxEvents();
		return pane[0];
	}

	private void apply(DialogPane pane, ButtonType type) {
		Platform.runLater(((Button) pane.lookupButton(type))::fire);
		// Waits until no showing window has this pane as its root.
		waitUntil(() -> !dialogs().contains(pane));
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Presses Apply where the dialog finds mistakes; returns the error alert's text and closes it. */
	private String applyForError(DialogPane pane) {
		List<DialogPane> before = dialogs();
		// Apply on a form with mistakes keeps the dialog open and shows an alert, which is the one
		// new DialogPane.
		Platform.runLater(((Button) pane.lookupButton(ButtonType.APPLY))::fire);
		DialogPane[] alert = new DialogPane[1];
		waitUntil(() -> {
			List<DialogPane> now = dialogs();
			now.removeAll(before);
			alert[0] = now.isEmpty() ? null : now.get(0);
			return alert[0] != null;
		});
		String text = alert[0].getContentText();
		// The alert's first button closes it; the original dialog must still be showing.
		apply(alert[0], alert[0].getButtonTypes().get(0));
		assertTrue(dialogs().contains(pane));
		return text;
	}

	private static List<DialogPane> dialogs() {
		List<DialogPane> panes = new ArrayList<>();
		// Only showing windows count, so a closed dialog drops out.
		for (Window window : Window.getWindows())
			if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
				panes.add((DialogPane) window.getScene().getRoot());
		return panes;
	}
}
