/*
 * Produces a CSV schedule of the tutoring sessions held in one room over a day or date range. The
 * request generator shows a dialog for choosing the room and dates and returns a
 * RoomReportRequest. generate(ReportRequest) accepts only that type and derives the report name
 * from it. The report generator casts the request without checking, so it depends on metas made
 * here. It then queries sessions that are neither postponed nor canceled and lays them out with
 * one column per day.
 */
package com.landarel.report.impl;

import com.landarel.db.location.Room;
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
import com.landarel.report.request.RoomReportRequest;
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

public class RoomScheduleReportType extends AbstractReportType {

	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public RoomScheduleReportType(Database database) {
		super(
				RequestType.RANGE,
				new RoomScheduleReportGenerator(database),
				new RoomScheduleRequestGenerator()
		);
	}

	/**
	 * Any other request type throws. The name uses the lowercased store nickname and room name
	 * with spaces turned into hyphens, then the start date for DAY or start "-to-" end otherwise,
	 * each as yyyy-MM-dd, for example "room-schedule-main-study-room-a-<start>-to-<end>".
	 */
	@Override
	public ReportMeta generate(ReportRequest request) {
		if (!(request instanceof RoomReportRequest)) {
			throw new IllegalArgumentException();
		} else {
			Room room = ((RoomReportRequest) request).room();
			return new ReportMeta(
					request,
					"room-schedule-" + room.getStore().getNickname().toLowerCase() + "-" + room.getName().toLowerCase().replaceAll(" ", "-") +
							"-" + (request.type() == RequestType.DAY ? FORMAT.format(request.start()) : (FORMAT.format(
							request.start()) + "-to-" + FORMAT.format(request.end()))),
					ReportFormat.CSV
			);
		}
	}

	@Override
	public String toTableString() {
		return "Room Schedule";
	}

	public static class RoomScheduleReportGenerator extends DatabaseReportGenerator {

		/**
		 * FORMAT writes the heading and column dates, while TIME uses the default locale's short
		 * time style for session times.
		 */
		private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy"),
										TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

		public RoomScheduleReportGenerator(Database database) {
			super(database);
		}

		@Override
		public Report generate(ReportMeta meta) throws Exception {
			Room room = ((RoomReportRequest) meta.request()).room();
			ReportBuilder builder = ReportBuilder.build(meta);
			// The heading cell shows a single date for DAY requests and a start-to-end range
			// otherwise.
			builder.heading(new ReportRow(RowType.HEADER, room.getName() + " Schedule",
					meta.request().type() == RequestType.DAY ? FORMAT.format(meta.request().start()) :
							(FORMAT.format(meta.request().start()) + " - " + FORMAT.format(meta.request().end()))));

			// Sessions are grouped by the local midnight of their start time, using the one reused
			// Calendar.
			Map<Date, List<TutoringSession>> sessions = new HashMap<>();
			Calendar calendar = Calendar.getInstance();
			database.select(TutoringSession.class)
				.equals("postponed", false)
				.equals("canceled", false)
				.equals("room", room)
				.between("startDate", meta.request().start(), meta.request().end())
				.find()
				.each(tutoringSession -> {
					calendar.setTime(tutoringSession.getStartDate());
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					Date day = calendar.getTime();
					if (sessions.containsKey(day)) {
						sessions.get(day).add(tutoringSession);
					} else {
						List<TutoringSession> s = new ArrayList<>();
						s.add(tutoringSession);
						sessions.put(day, s);
					}
				});

			RowBuilder heading = RowBuilder.build(RowType.DATA);
			// size is the largest number of sessions on any day and so the number of session rows.
			// With no sessions it stays 0, and the report holds only empty heading and span rows.
			int size = 0;
			for (Map.Entry<Date, List<TutoringSession>> entry: sessions.entrySet()) {
				size = Math.max(size, entry.getValue().size());
			}
			RowBuilder span = RowBuilder.build(RowType.DATA);
			RowBuilder[] builders = new RowBuilder[size];
			for (int i = 0; i < builders.length; i++) {
				builders[i] = RowBuilder.build(RowType.DATA);
			}
			// HashMap keys have no order, so days are sorted, and x tracks the column index of the
			// current day.
			List<Date> dates = new ArrayList<>(sessions.keySet());
			Collections.sort(dates);

			int x = 0;
			for (Date date : dates) {
				heading.add(FORMAT.format(date));
				List<TutoringSession> value = sessions.get(date);
				// Sorting by start time puts a day's i-th earliest session into row i, and the
				// list is sorted in place.
				value.sort(Comparator.comparing(TutoringSession::getStartDate));
				// The list is never empty, because it is created holding one session. The span
				// ends at the end of the session that starts last, which need not be the latest
				// end.
				Date start = value.get(0).getStartDate(), end = value.get(value.size() - 1).getEndDate();
				span.add(start.equals(end) ? TIME.format(start) : (TIME.format(start) + " - " + TIME.format(end)));
				for (int i = 0; i < value.size(); i++) {
					TutoringSession session = value.get(i);
					// Pad with empty cells so each session lands in its day's column
					int indent = x - builders[i].size();
					// Example: day 0 has three sessions, day 1 one and day 2 two. At x=2,
					// builders[1] holds one cell from day 0, so one blank shifts its new cell into
					// column 2.
					for (int b = 0; b < indent; b++) {
						builders[i].add("");
					}
					builders[i].add(session.getCourse().getName() + " - " + session.getHeading() + "[" +
							(session.getStartDate().equals(session.getEndDate()) ? TIME.format(session.getStartDate()) :
									TIME.format(session.getStartDate()) + " - " + TIME.format(session.getEndDate())) + "]");
				}
				// x advances once per day, including days whose sessions fill only some rows.
				x++;
			}

			// Rows are written as the day heading, a blank line, the daily span, another blank
			// line, then the session rows.
			builder.add(heading.create());
			builder.add(ReportRow.EMPTY_LINE);
			builder.add(span.create());
			builder.add(ReportRow.EMPTY_LINE);
			for (RowBuilder b : builders) {
				builder.add(b.create());
			}

			return builder.create();
		}

	}

	public static class RoomScheduleRequestGenerator implements RequestGenerator {

		/**
		 * The combo box lists every room, sorted by table string, with the first one preselected.
		 */
		@Override
		public ReportRequestSet generate(AppContext ctx) {
			Dialog<ReportRequest> dialog = Dialogs.dialog("Room Schedule", "Room Schedule", ButtonType.OK, ButtonType.CANCEL);
			VBox box = new VBox(10);
			GridPane pane = Layouts.createSingleRowGrid(2);
			pane.add(new Label("Room"), 0, 0);
			ComboBox<Room> room = new TableItemComboBox<>(FXCollections.observableArrayList(ctx.db.select(Room.class)
					.find())
					.sorted(Comparator.comparing(Room::toTableString))
			);
			room.getSelectionModel().selectFirst();
			pane.add(room, 1, 0);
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
			// Both dates become the start of their day in the system zone. CANCEL yields a null
			// result and an empty Optional, so the method returns null instead of a request set.
			dialog.setResultConverter(buttonType ->
					buttonType == ButtonType.CANCEL ? null : new RoomReportRequest(room.getValue(),
							Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
							Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()))
			);
			Optional<ReportRequest> request = dialog.showAndWait();
			return request.isPresent() ? new ReportRequestSet(request.get()) : null;
		}

	}

}
