/*
 * Builds a CSV store schedule for a date range, with rooms grouped under their stores as rows and
 * days as columns. The outer type names the output file from the request's dates. It passes a
 * database-backed generator and a range request dialog to the superclass. The generator fetches
 * sessions that are neither postponed nor canceled and buckets them by room and by day truncated
 * to midnight. It then writes a row of sorted days and, for each store, each room's label, that
 * room's stacked session rows, and a row of per-day time spans.
 */
package com.landarel.report.impl;

import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.products.TutoringSession;
import com.landarel.io.Database;
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.generator.RangeRequestGenerator;
import com.landarel.report.request.ReportRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreScheduleReportType extends AbstractReportType {

    /**
     * Year-first pattern used only in the file name, separate from the month-first pattern the
     * generator prints inside the report.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public StoreScheduleReportType(final Database database) {
        super(RequestType.RANGE, new StoreScheduleReportGenerator(database), new RangeRequestGenerator("Store Schedule"));
    }

    @Override
    public ReportMeta generate(final ReportRequest request) {
        // A DAY request names the file after its start date alone; any other type appends "-to-"
        // and the end date, both in year-month-day form.
        return new ReportMeta(
                request,
                "store-schedule-" + (request.type() == RequestType.DAY ? FORMAT.format(request.start()) : FORMAT.format(request.start()) + "-to-" + FORMAT.format(request.end())),
                ReportFormat.CSV
        );
    }

    @Override
    public String toTableString() {
        return "Store Schedule";
    }

    /**
     * Reads the start and end dates from the ReportMeta's request and queries through the
     * inherited database field.
     */
    public static class StoreScheduleReportGenerator extends DatabaseReportGenerator {

        private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");
        private static final DateFormat TIME = DateFormat.getTimeInstance(DateFormat.SHORT);

        public StoreScheduleReportGenerator(final Database database) {
            super(database);
        }

        @Override
        public Report generate(final ReportMeta meta) throws Exception {
            final ReportBuilder builder = ReportBuilder.build(meta);

            // The title row makes the same DAY-versus-range choice as the file name, but in
            // month-day-year form with " - " between the dates.
            builder.heading(new ReportRow(RowType.HEADER, "Store Schedule", meta.request().type() == RequestType.DAY ? FORMAT.format(meta.request().start()) : FORMAT.format(meta.request().start()) + " - " + FORMAT.format(meta.request().end())));

            // Maps room to day to that room's sessions on that day. dateSet gathers every day that
            // has any session in any room, so all rooms share the same day columns.
            final Map<Room, Map<Date, List<TutoringSession>>> roomSessions = new HashMap<>();
            final Set<Date> dateSet = new HashSet<>();
            // One Calendar is reused by every callback; each call overwrites its time before
            // truncating, so nothing carries over from one session to the next.
            final Calendar calendar = Calendar.getInstance();

            database.select(TutoringSession.class)
                    .equals("postponed", false)
                    .equals("canceled", false)
                    .between("startDate", meta.request().start(), meta.request().end())
                    .find().each(tutoringSession -> {
                // Zeroing the time fields maps every session on the same local day to one equal
                // Date key. For example, 09:30 and 14:00 on one day both become that day's 00:00
                // and share a list.
                calendar.setTime(tutoringSession.getStartDate());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                final Date day = calendar.getTime();
                final Room room = tutoringSession.getRoom();

                // Creates the inner map and list the first time a room or day is seen, otherwise
                // appends to the existing list.
                if (roomSessions.containsKey(room)) {
                    final Map<Date, List<TutoringSession>> sessions = roomSessions.get(room);

                    if (sessions.containsKey(day)) {
                        sessions.get(day).add(tutoringSession);
                    } else {
                        final List<TutoringSession> list = new ArrayList<>();

                        list.add(tutoringSession);
                        sessions.put(day, list);
                    }
                } else {
                    final Map<Date, List<TutoringSession>> sessions = new HashMap<>();
                    final List<TutoringSession> list = new ArrayList<>();

                    list.add(tutoringSession);
                    sessions.put(day, list);
                    roomSessions.put(room, sessions);
                }

                dateSet.add(day);
            });

            // With no matching sessions, only the title row is written.
            if (!roomSessions.isEmpty()) {
                final Map<Store, List<Room>> stores = new LinkedHashMap<>();
                final List<Room> rooms = new ArrayList<>(roomSessions.keySet());

                // Orders rooms by store nickname, then by room name. Feeding this order into the
                // LinkedHashMap fixes both the store order and the room order within each store.
                rooms.sort((o1, o2) -> {
                    final int compare = o1.getStore().getNickname().compareTo(o2.getStore().getNickname());

                    if (compare == 0) {
                        return o1.getName().compareTo(o2.getName());
                    } else return compare;
                });

                for (final Room room : rooms) {
                    if (stores.containsKey(room.getStore())) {
                        stores.get(room.getStore()).add(room);
                    } else {
                        final List<Room> storeRooms = new ArrayList<>();

                        storeRooms.add(room);
                        stores.put(room.getStore(), storeRooms);
                    }
                }

                // Chronological order; the column index x used later is a position in this list.
                final List<Date> dates = new ArrayList<>(dateSet);

                Collections.sort(dates);

                // The leading empty cell keeps the first column free for room labels, so day i
                // lands in column i+1.
                final RowBuilder heading = RowBuilder.build(RowType.DATA).add("");

                for (final Date date : dates) {
                    heading.add(FORMAT.format(date));
                }

                builder.add(heading.create());
                builder.add(ReportRow.EMPTY_LINE);

                for (final Store store : stores.keySet()) {
                    final RowBuilder span = RowBuilder.build(RowType.DATA).add("");

                    // Holds, per day column, the earliest start and latest end across all rooms of
                    // this store. The arrays are fresh for each store so spans never mix stores;
                    // null means no room of the store had sessions that day.
                    Date[] start = new Date[dates.size()];
                    Date[] end = new Date[start.length];

                    for (final Room room : stores.get(store)) {
                        builder.add(new ReportRow(RowType.DATA, room.getStore().getNickname() + " - " + room.getName()));

                        // size is the most sessions this room has on any single day, which is how
                        // many stacked rows it needs. For example, 3 on one day and 1 on another
                        // gives 3 rows, with the lone session in the first row.
                        int size = 0;

                        for (final Map.Entry<Date, List<TutoringSession>> entry : roomSessions.get(room).entrySet()) {
                            size = Math.max(size, entry.getValue().size());
                        }

                        final RowBuilder[] builders = new RowBuilder[size];

                        for (int i = 0; i < builders.length; i++) {
                            builders[i] = RowBuilder.build(RowType.DATA).add("");
                        }

                        int x = 0;

                        // Walks every day column, including days this room has no sessions, so x
                        // stays aligned with the heading's columns.
                        for (final Date date : dates) {
                            heading.add(FORMAT.format(date));

                            final List<TutoringSession> value = roomSessions.get(room).get(date);

                            if (value != null) {
                                // Sorting by start puts the earliest session first. The day's end
                                // is then taken from the session that starts last.
                                value.sort(Comparator.comparing(TutoringSession::getStartDate));

                                final Date s = value.get(0).getStartDate();
                                final Date e = value.get(value.size() - 1).getEndDate();

                                if (start[x] == null || s.before(start[x])) start[x] = s;
                                if (end[x] == null || e.after(end[x])) end[x] = e;

                                for (int i = 0; i < value.size(); i++) {
                                    final TutoringSession session = value.get(i);
                                    // Each row builder starts with one empty label cell, so the
                                    // entry for day x must land at index x+1. Padding with x -
                                    // size + 1 blanks fills the skipped days. For example, x = 2
                                    // on a row holding only its label cell (size 1) adds 2 blanks,
                                    // placing the entry at index 3.
                                    final int indent = x - builders[i].size() + 1;

                                    for (int b = 0; b < indent; b++) {
                                        builders[i].add("");
                                    }

                                    // Shows the course name, then one time if start equals end,
                                    // otherwise "start - end", in the locale's short time style.
                                    builders[i].add(session.getCourse().getName() + "[" + (session.getStartDate().equals(session.getEndDate()) ? TIME.format(session.getStartDate()) : (TIME.format(session.getStartDate()) + " - " + TIME.format(session.getEndDate()))) + "]");
                                }
                            }

                            x++;
                        }

                        // Rows go out in index order, so the first row holds each day's earliest
                        // session for this room.
                        for (final RowBuilder b : builders) {
                            builder.add(b.create());
                        }

                        builder.add(ReportRow.EMPTY_LINE);
                    }

                    // After all of a store's rooms, one span row shows each day's earliest start
                    // through latest end, left blank where no room had sessions.
                    for (int i = 0; i < start.length; i++) {
                        span.add(start[i] != null && end[i] != null ? (start[i].equals(end[i]) ? TIME.format(start[i]) : TIME.format(start[i]) + " - " + TIME.format(end[i])) : "");
                    }

                    builder.add(span.create());
                }
            }

            return builder.create();
        }
    }

}
