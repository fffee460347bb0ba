/*
 * Builds a CSV list of the first name, last name and e-mail of every user who bought a ticket for
 * a session of one course, or a pass for it, within one semester. The request generator shows a
 * dialog where the user picks a course and a semester, and wraps that choice in a
 * SemesterCourseReportRequest. The report type's generate turns the request into ReportMeta with a
 * file name built from both names. The report generator then reads that request back out of the
 * meta, queries purchases in the request's date range, and writes one sorted row per distinct
 * user.
 */
package com.landarel.report.impl;

import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.io.AppContext;
import com.landarel.io.Database;
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.report.request.SemesterCourseReportRequest;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class CourseEmailReportType extends AbstractReportType
{
	public CourseEmailReportType(final Database database)
	{
		// Wires the semester request type to the database-backed row generator and the
		// dialog-driven request generator defined below.
		super(RequestType.SEMESTER,
			new ClassEmailReportGenerator(database),
			new ClassEmailRequestGenerator());
	}
	
	/* (non-Javadoc)
	 * @see com.landarel.report.AbstractReportType#generate(com.landarel.report.request.ReportRequest)
	 */
	@Override
	public ReportMeta generate(final ReportRequest request)
	{
		// Only the course-and-semester request carries the course the report needs, so any other
		// request type is rejected before a name is built.
		if (!(request instanceof SemesterCourseReportRequest))
			throw new IllegalArgumentException();
		
		// Lower-cases each name and replaces each space with a hyphen; for a course named "Intro
		// Bio" in a semester named "Fall Term" the name is "course-email-intro-bio-fall-term", and
		// other characters pass through unchanged.
		return new ReportMeta(request, "course-email-" +
			((SemesterCourseReportRequest)request).course()
				.getName().toLowerCase().replace(" ", "-") + "-" +
			((SemesterCourseReportRequest)request).semester()
				.getName().toLowerCase().replace(" ", "-"), ReportFormat.CSV);
	}
	
	/* (non-Javadoc)
	 * @see com.landarel.report.ReportType#toTableString()
	 */
	@Override
	public String toTableString()
	{
		return "Course Emails";
	}
	
	///// INNER CLASSES ///////////////////////////////////////////////
	public static class ClassEmailReportGenerator
		extends DatabaseReportGenerator
	{
		public ClassEmailReportGenerator(final Database database)
		{
			super(database);
		}
		
		/* (non-Javadoc)
		 * @see com.landarel.report.ReportGenerator#generate(
		 * com.landarel.report.ReportMeta)
		 */
		@Override
		public Report generate(final ReportMeta meta) throws Exception
		{
			// The meta is expected to come from the outer generate, which accepts only this
			// request type, so the cast relies on that order of calls.
			final SemesterCourseReportRequest request =
				(SemesterCourseReportRequest)meta.request();
			
			final ReportBuilder builder = ReportBuilder.build(meta);
			
			final RowBuilder heading = RowBuilder.build(RowType.HEADER)
				.add("First Name", "Last Name", "E-mail");
			
			// Collects buyers in a set so a user with several tickets and passes for the course
			// appears once, as judged by User equality.
			final Set<User> users = new HashSet<>();
			
			// The query limits purchases by date and excludes tickets with no user; the course
			// match is then checked in memory for each row.
			database.select(PurchasedTicket.class)
				.isNotNull("user")
				.between("date", request.start(), request.end())
				.find()
				.each((purchasedTicket) -> {
					if (!request.course().equals(
						purchasedTicket.getSession().getCourse())) return;
					
					users.add(purchasedTicket.getUser());
				});
			
			
			// Passes go through the same date filter, and the course is read from the pass rather
			// than from a session.
			database.select(PurchasedPass.class)
				.between("date", request.start(), request.end())
				.find()
				.each((purchasedPass) -> {
					if (!request.course().equals(
						purchasedPass.getPass().getCourse())) return;
					
					users.add(purchasedPass.getUser());
				});
			
			
			// Sorting by e-mail gives a fixed row order, because HashSet iteration order is
			// undefined.
			final User[] sorted = users.toArray(new User[users.size()]);
			Arrays.sort(sorted, Comparator.comparing(User::getEmail));
			
			for (final User user : sorted)
			{
				builder.add(RowBuilder.build(RowType.DATA).add(user.getFirstName())
					.add(user.getLastName()).add(user.getEmail()).create());
			}
			
			// The heading row is built up front but handed to the builder only after the data rows
			// are added.
			builder.heading(heading.create());
			
			return builder.create();
		}
	}
	
	
	public static class ClassEmailRequestGenerator implements RequestGenerator
	{
		@Override
		public ReportRequestSet generate(final AppContext ctx)
		{
			final Dialog<ReportRequest> dialog = Dialogs.dialog("Course Emails",
				"Course Emails", ButtonType.OK, ButtonType.CANCEL);
			
			final VBox box = new VBox(10.0);
			
			final GridPane coursePane = Layouts.createSingleRowGrid(2);
			coursePane.add(new Label("Course"), 0, 0);
			
			// Offers every course in the database, ordered by its table text; selectFirst leaves a
			// course preselected whenever the list is not empty.
			final ComboBox<Course> course = new TableItemComboBox<>(
				FXCollections.observableArrayList(
					ctx.db.select(Course.class).find())
						.sorted(Comparator.comparing(Course::toTableString)));
			
			course.getSelectionModel().selectFirst();
			coursePane.add(course, 1, 0);
			
			
			final GridPane semesterPane = Layouts.createSingleRowGrid(2);
			semesterPane.add(new Label("Semester"), 0, 0);
			
			final ComboBox<Semester> semester = new TableItemComboBox<>(
				FXCollections.observableArrayList(
					ctx.db.select(Semester.class).find())
						.sorted(Comparator.comparing(Semester::toTableString)));
			
			semester.getSelectionModel().selectFirst();
			semesterPane.add(semester, 1, 0);
			
			box.getChildren().addAll(coursePane, semesterPane);
			dialog.getDialogPane().setContent(box);
			
			// Any button other than CANCEL, which here means OK, builds the request from the
			// current combo values.
			dialog.setResultConverter((buttonType) -> {
				return buttonType == ButtonType.CANCEL ? null : 
					new SemesterCourseReportRequest(
						semester.getValue(), course.getValue());
			});
			
			final Optional<ReportRequest> request = dialog.showAndWait();
			// Returns null when the dialog yields no request, so callers must treat null as a
			// cancelled choice.
			return request.isPresent() ? new ReportRequestSet(request.get()) : null;
		}
	}
}
