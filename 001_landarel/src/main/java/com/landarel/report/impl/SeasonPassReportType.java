/*
 * Builds a CSV report, for one tutor and a date range, listing passes bought for courses that
 * tutor held sessions for in that range. The request generator shows a JavaFX dialog to pick a
 * tutor and two dates, and wraps the answer in a UserReportRequest. generate turns that request
 * into a ReportMeta carrying the file name. The nested report generator then reads sessions and
 * passes in one Hibernate session and writes grouped, sorted rows through a ReportBuilder.
 */
package com.landarel.report.impl;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Course;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.io.AppContext;
import com.landarel.io.Database;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.io.HibernateSession;
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.RowType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.report.request.UserReportRequest;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.ui.control.text.PhoneNumberTextField;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.hibernate.criterion.Restrictions;

public class SeasonPassReportType extends AbstractReportType {

    /**
     * Used only for the file name, so the dates there sort as text in calendar order.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public SeasonPassReportType(Database database) {
        // Registers the type as a RANGE request, with the database-backed report generator and the
        // dialog-driven request generator.
        super(RequestType.RANGE, new SeasonPassReportGenerator(database), new SeasonPassRequestGenerator());
    }

    @Override
    public ReportMeta generate(ReportRequest request) {
        // The file name needs the tutor, so any other request kind is rejected with an exception
        // that has no message.
        if (!(request instanceof UserReportRequest))
            throw new IllegalArgumentException();
        User user = ((UserReportRequest) request).user();
        // The name joins "season-passes", the lowercased first and last names, and either the
        // start date alone for a DAY request or "start-to-end" otherwise, joined by hyphens.
        return new ReportMeta(request, "season-passes-"
                + user.getFirstName().toLowerCase() + "-"
                + user.getLastName().toLowerCase() + "-"
                + (request.type() == RequestType.DAY ? FORMAT.format(request.start()) :
                FORMAT.format(request.start()) + "-to-"
                        + FORMAT.format(request.end())), ReportFormat.CSV);
    }

    @Override
    public String toTableString() {
        return "Season Passes";
    }

    /**
     * Turns a ReportMeta whose request is a UserReportRequest into the rows of the report.
     */
    public static class SeasonPassReportGenerator extends DatabaseReportGenerator {

        /**
         * This month-first format is used in the heading and the Date column, and TIME gives the
         * locale's short time for the Time column.
         */
        private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");
        private static final DateFormat TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

        public SeasonPassReportGenerator(Database database) {
            super(database);
        }

        @Override
        public Report generate(ReportMeta meta) throws Exception {
            // The cast relies on the meta having come from generate above, which accepts only user
            // requests.
            User tutor = ((UserReportRequest) meta.request()).user();
            ReportBuilder builder = ReportBuilder.build(meta);
            // courses holds each distinct course the tutor taught in range, and passes groups the
            // matching purchases by course.
            Set<Course> courses = new HashSet<>();
            Map<Course, List<PurchasedPass>> passes = new HashMap<>();

            try (HibernateSession session = database.session()) {
                // Collects the courses from the tutor's sessions that start within the range, and
                // the set drops repeats.
                session.select(TutoringSession.class)
                        .between("startDate",
                                meta.request().start(), meta.request().end())
                        .equals("tutor", tutor)
                        .find()
                        .each(tutoringSession -> courses.add(tutoringSession.getCourse()));

                // Reads every pass bought in the range, whoever bought it, and keeps only those
                // whose course was found above, so this query must run after the first.
                session.select(PurchasedPass.class)
                        .between("date", meta.request().start(), meta.request().end())
                        .find()
                        .each(purchasedPass -> {
                            Course course = purchasedPass.getPass().getCourse();
                            if (!courses.contains(course))
                                return;

                            // Appends to the course's list, or creates the list on the first pass
                            // seen for that course.
                            if (passes.containsKey(course)) {
                                passes.get(course).add(purchasedPass);
                            } else {
                                List<PurchasedPass> passList = new ArrayList<>();
                                passList.add(purchasedPass);
                                passes.put(course, passList);
                            }
                        });
            }

            // Sections follow the courses' table strings in ascending order.
            List<Course> sorted = new ArrayList<>(courses);
            sorted.sort(Comparator.comparing(Course::toTableString));

            // The heading holds the title, the tutor's full name, and the same date label as the
            // file name but in month-first form.
            builder.heading(new ReportRow(RowType.HEADER, "Season Pass Report",
                    tutor.getFirstName() + " " + tutor.getLastName(),
                    meta.request().type() == RequestType.DAY ? FORMAT.format(meta.request().start()) :
                            FORMAT.format(meta.request().start()) + "-to-"
                                    + FORMAT.format(meta.request().end())));
            builder.skip();

            // Column titles are written as an ordinary data row, not a header row.
            builder.add(new ReportRow(RowType.DATA, "Course", "First Name", "Last Name", "E-mail", "Phone Number", "Price", "Date", "Time", "Semester"));

            for (Course course : sorted) {
                // A course the tutor taught but sold no passes for gets no section and no blank
                // line.
                if (!passes.containsKey(course))
                    continue;

                List<PurchasedPass> coursePasses = passes.get(course);
                // Within a course, purchases are listed from earliest to latest.
                coursePasses.sort(Comparator.comparing(PurchasedPass::getDate));

                for (PurchasedPass pass : coursePasses) {
                    // The price is the sale's price after rebate with two decimals, so 12.5 prints
                    // as "$12.50". Date and Time both come from the purchase date.
                    builder.add(new ReportRow(RowType.DATA, course.getName(),
                            pass.getUser().getFirstName(),
                            pass.getUser().getLastName(),
                            pass.getUser().getEmail(),
                            PhoneNumberTextField.format(pass.getUser().getPhoneNumber()),
                            String.format("$%.2f", pass.getSale().getPriceAfterRebate()), FORMAT.format(pass.getDate()), TIME.format(pass.getDate()), pass.getPass().getSemester().getName()));
                }

                // A blank row follows each course section.
                builder.skip();
            }

            return builder.create();
        }

    }

    /**
     * Asks the user for a tutor and a date range and returns them as a single-request set.
     */
    public static class SeasonPassRequestGenerator implements RequestGenerator {

        @Override
        public ReportRequestSet generate(AppContext ctx) {
            // The dialog offers OK and Cancel, and its result is built by the converter set below.
            Dialog<ReportRequest> dialog = Dialogs.dialog("Season Passes", "Season Passes", ButtonType.OK, ButtonType.CANCEL);

            VBox box = new VBox(10);

            GridPane pane = Layouts.createSingleRowGrid(2);
            pane.add(new Label("Tutor"), 0, 0);
            // Users with permission 4, plus two specific users with permission 6
            ComboBox<User> tutor = new TableItemComboBox<>(FXCollections.observableArrayList(ctx.db.select(User.class)
                    .add(
                            Restrictions.or(
                                    Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 4).first()),
                                    Restrictions.and(
                                            Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 6).first()),
                                            Restrictions.eq("firstName", "Alex"),
                                            Restrictions.eq("lastName", "Morgan")
                                    ),
                                    Restrictions.and(
                                            Restrictions.eq("type", ctx.db.select(UserType.class).equals("permission", 6).first()),
                                            Restrictions.eq("firstName", "Jamie"),
                                            Restrictions.eq("lastName", "Parker")
                                    )
                            )
                    )
                    .find()).sorted(Comparator.comparing(User::toTableString)));
            // Preselects the first tutor in sorted order. If the query found no users, the value
            // stays null and the converter returns null even on OK.
            tutor.getSelectionModel().selectFirst();
            pane.add(tutor, 1, 0);

            GridPane pane1 = Layouts.createSingleRowGrid(2);
            pane1.add(new Label("Start Date"), 0, 0);
            // By default the range runs from yesterday to today.
            DatePicker startDate = new DatePicker(LocalDate.now().plus(-1, ChronoUnit.DAYS));
            pane1.add(startDate, 1, 0);

            GridPane pane2 = Layouts.createSingleRowGrid(2);
            pane2.add(new Label("End Date"), 0, 0);
            DatePicker endDate = new DatePicker(LocalDate.now());
            pane2.add(endDate, 1, 0);

            box.getChildren().addAll(pane, pane1, pane2);

            dialog.getDialogPane().setContent(box);
            // Cancel or no tutor yields null. Otherwise each picked date becomes midnight at its
            // start in the system time zone, so the end bound is the beginning of the end date,
            // not its close.
            dialog.setResultConverter(buttonType -> buttonType == ButtonType.CANCEL || tutor.getValue() == null ? null : new UserReportRequest(tutor.getValue(),
                    Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                    Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())));

            Optional<ReportRequest> request = dialog.showAndWait();

            // An empty result, from Cancel or a null conversion, returns null instead of a request
            // set.
            return request.isPresent() ? new ReportRequestSet(request.get()) : null;
        }

    }

}
