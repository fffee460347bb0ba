/*
 * Builds a CSV schedule of one tutor's sessions over a date range, with one column per day that
 * has sessions. The request dialog lets the user pick a tutor plus start and end dates and packs
 * them into a UserReportRequest, which also supplies the file name. The generator selects that
 * tutor's sessions that are neither postponed nor canceled and groups them by day truncated to
 * midnight. It writes a row of days, a row of per-day time spans, and stacked rows of session
 * entries.
 */
package com.landarel.report.impl;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.products.TutoringSession;
import com.landarel.io.AppContext;
import com.landarel.io.Database;
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.report.request.UserReportRequest;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.hibernate.criterion.Restrictions;

public class TutorScheduleReportType extends AbstractReportType {

    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public TutorScheduleReportType(final Database database) {
        // Uses a RANGE request built by its own dialog, since the request must also carry the
        // chosen user.
        super(RequestType.RANGE, new TutorScheduleReportGenerator(database), new TutorScheduleRequestGenerator());
    }

    @Override
    public ReportMeta generate(final ReportRequest request) {
        // Only a UserReportRequest supplies the tutor whose name goes into the file name; other
        // request kinds are rejected with no message.
        if (!(request instanceof UserReportRequest)) {
            throw new IllegalArgumentException();
        }

        final User user = ((UserReportRequest) request).user();

        // The file name joins the lower-cased first and last names with the date part. A DAY
        // request uses only the start date; otherwise it is start "-to-" end, year first.
        return new ReportMeta(
                request,
                "tutor-schedule-" + user.getFirstName().toLowerCase() + "-" + user.getLastName().toLowerCase() + "-" + (request.type() == RequestType.DAY ? FORMAT.format(request.start()) : FORMAT.format(request.start()) + "-to-" + FORMAT.format(request.end())),
                ReportFormat.CSV
        );
    }

    @Override
    public String toTableString() {
        return "Tutor Schedule";
    }

    public static class TutorScheduleReportGenerator extends DatabaseReportGenerator {

        private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");
        private static final DateFormat TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

        public TutorScheduleReportGenerator(final Database database) {
            super(database);
        }

        @Override
        public Report generate(final ReportMeta meta) throws Exception {
            // The cast is unchecked here; the outer generate method is where non-user requests are
            // rejected.
            final User tutor = ((UserReportRequest) meta.request()).user();
            final ReportBuilder builder = ReportBuilder.build(meta);

            // The title names the tutor, followed by the month-first date or date range.
            builder.heading(new ReportRow(RowType.HEADER, tutor.getFirstName() + " " + tutor.getLastName() + " Schedule", meta.request().type() == RequestType.DAY ? FORMAT.format(meta.request().start()) : FORMAT.format(meta.request().start()) + " - " + FORMAT.format(meta.request().end())));

            final Map<Date, List<TutoringSession>> sessions = new HashMap<>();
            final Calendar calendar = Calendar.getInstance();

            // Uses the same filter as the store schedule plus a tutor match; the between bound
            // applies only to the session's start date.
            database.select(TutoringSession.class)
                    .equals("postponed", false)
                    .equals("canceled", false)
                    .equals("tutor", tutor)
                    .between("startDate", meta.request().start(), meta.request().end())
                    .find().each(tutoringSession -> {
                // Truncating to local midnight gives sessions on the same day the same key. For
                // example, 08:00 and 16:30 on one day land in one list.
                calendar.setTime(tutoringSession.getStartDate());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                final Date day = calendar.getTime();

                if (sessions.containsKey(day)) {
                    sessions.get(day).add(tutoringSession);
                } else {
                    final List<TutoringSession> s = new ArrayList<>();

                    s.add(tutoringSession);
                    sessions.put(day, s);
                }
            });

            RowBuilder heading = RowBuilder.build(RowType.DATA);

            // The row count is the busiest day's session count. With no sessions it stays 0, and
            // only the empty heading and span rows are written.
            int size = 0;

            for (final Map.Entry<Date, List<TutoringSession>> entry : sessions.entrySet()) {
                size = Math.max(size, entry.getValue().size());
            }

            final RowBuilder span = RowBuilder.build(RowType.DATA);
            // Unlike the store report, these rows have no leading label cell, so a row's column
            // index equals the day index.
            final RowBuilder[] builders = new RowBuilder[size];

            for (int i = 0; i < builders.length; i++) {
                builders[i] = RowBuilder.build(RowType.DATA);
            }

            // Only days that have sessions become columns, in chronological order; days without
            // sessions get no column at all.
            final List<Date> dates = new ArrayList<>(sessions.keySet());

            Collections.sort(dates);

            int x = 0;

            for (final Date date : dates) {
                heading.add(FORMAT.format(date));

                final List<TutoringSession> value = sessions.get(date);

                // Sorting by start makes element 0 the earliest session; the span's end comes from
                // the session that starts last.
                value.sort((o1, o2) -> o1.getStartDate().compareTo(o2.getStartDate()));

                final Date start = value.get(0).getStartDate();
                final Date end = value.get(value.size() - 1).getEndDate();

                // The span cell shows one time if start equals end, otherwise "start - end", in
                // the short locale time style.
                span.add(start.equals(end) ? TIME.format(start) : TIME.format(start) + " - " + TIME.format(end));

                for (int i = 0; i < value.size(); i++) {
                    final TutoringSession session = value.get(i);
                    // A row may have skipped earlier days that had fewer sessions, so it is padded
                    // with blanks up to column x. For example, row 2 holding one cell when x = 3
                    // gets 2 blanks first, which puts the entry at index 3.
                    final int indent = x - builders[i].size();

                    for (int b = 0; b < indent; b++) {
                        builders[i].add("");
                    }

                    // The entry text is the course name, " - ", the session's heading, then its
                    // time or time range in brackets.
                    builders[i].add(session.getCourse().getName() + " - " + session.getHeading() + "[" + (session.getStartDate().equals(session.getEndDate()) ? TIME.format(session.getStartDate()) : (TIME.format(session.getStartDate()) + " - " + TIME.format(session.getEndDate()))) + "]");
                }

                x++;
            }

            // Output order is the day row, a blank line, the span row, a blank line, then the
            // session rows, with row 0 holding each day's earliest session.
            builder.add(heading.create());
            builder.add(ReportRow.EMPTY_LINE);
            builder.add(span.create());
            builder.add(ReportRow.EMPTY_LINE);

            for (final RowBuilder b : builders) {
                builder.add(b.create());
            }

            return builder.create();
        }
    }

    public static class TutorScheduleRequestGenerator implements RequestGenerator {

        @Override
        public ReportRequestSet generate(final AppContext ctx) {
            // Modal dialog with one grid row each for tutor, start date and end date.
            final Dialog<ReportRequest> dialog = Dialogs.dialog("Tutor Schedule", "Tutor Schedule", ButtonType.OK, ButtonType.CANCEL);
            final VBox box = new VBox(10D);
            final GridPane pane = Layouts.createSingleRowGrid(2);

            pane.add(new Label("Tutor"), 0, 0);

            // Users of permission 4, plus two named users of permission 6
            final ComboBox<User> tutor = new TableItemComboBox<>(
                    FXCollections.observableArrayList(ctx.db.select(User.class)
                            .add(
                                    Restrictions.or(
                                            Restrictions.eq(
                                                    "type",
                                                    ctx.db.select(UserType.class).equals("permission", 4).first()
                                            ),
                                            Restrictions.and(
                                                    Restrictions.eq(
                                                            "type",
                                                            ctx.db.select(UserType.class).equals("permission", 6).first()
                                                    ),
                                                    Restrictions.eq("firstName", "Alex"),
                                                    Restrictions.eq("lastName", "Sample")
                                            ),
                                            Restrictions.and(
                                                    Restrictions.eq(
                                                            "type",
                                                            ctx.db.select(UserType.class).equals("permission", 6).first()
                                                    ),
                                                    Restrictions.eq("firstName", "Jordan"),
                                                    Restrictions.eq("lastName", "Example")
                                            )
                                    )
                            )
                            .find())
                            .sorted(Comparator.comparing(User::toTableString))
            );

            // Preselects the first user in the list sorted by toTableString, so OK has a value
            // whenever any user matched.
            tutor.getSelectionModel().selectFirst();
            pane.add(tutor, 1, 0);

            final GridPane pane1 = Layouts.createSingleRowGrid(2);

            pane1.add(new Label("Start Date"), 0, 0);

            // The date range defaults to yesterday through today.
            final DatePicker startDate = new DatePicker(LocalDate.now().plus(-1L, ChronoUnit.DAYS));

            pane1.add(startDate, 1, 0);

            final GridPane pane2 = Layouts.createSingleRowGrid(2);

            pane2.add(new Label("End Date"), 0, 0);

            final DatePicker endDate = new DatePicker(LocalDate.now());

            pane2.add(endDate, 1, 0);

            box.getChildren().addAll(
                    pane,
                    pane1,
                    pane2
            );

            dialog.getDialogPane().setContent(box);
            // Cancel returns null, so showAndWait yields an empty Optional and this method returns
            // null. Both picked dates are converted at the start of the day in the system time
            // zone, so the end date stands for the first instant of its day.
            dialog.setResultConverter(result -> {
                        if (result == ButtonType.CANCEL || tutor.getValue() == null) return null;

                        return new UserReportRequest(
                                tutor.getValue(),
                                Date.from(
                                        startDate.getValue().atStartOfDay()
                                                .atZone(ZoneId.systemDefault())
                                                .toInstant()
                                ),
                                Date.from(
                                        endDate.getValue().atStartOfDay()
                                                .atZone(ZoneId.systemDefault())
                                                .toInstant()
                                )
                        );
                    }
            );

            final Optional<ReportRequest> request = dialog.showAndWait();

            return request.isPresent() ? new ReportRequestSet(request.get()) : null;
        }
    }

}
