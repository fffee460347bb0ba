/*
 * Builds a report screen with a queue of pending reports above and a grid of completed CSV report
 * files below. Choosing a report type and pressing "+" asks that type for a set of requests and
 * queues one report per request. The queue, row nodes, types and busy flag are static, so they
 * outlive this pane, and a new instance redraws reports still pending. Only the head of the queue
 * is written, on a background thread; when it ends, remove drops it on the FX thread, refreshes
 * the completed grid and starts the next one.
 */
package com.landarel.ui;

import com.landarel.io.AppContext;
import com.landarel.report.Report;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportType;
import com.landarel.report.ReportWriter;
import com.landarel.report.impl.AdmissionPercentageReportType;
import com.landarel.report.impl.BatchSalesReportType;
import com.landarel.report.impl.CourseEmailReportType;
import com.landarel.report.impl.CoursePerformanceReportType;
import com.landarel.report.impl.CoursePurchasesReportType;
import com.landarel.report.impl.CourseTotalsReportType;
import com.landarel.report.impl.DailySalesReportType;
import com.landarel.report.impl.DatabaseReportType;
import com.landarel.report.impl.LandarelCreditReportType;
import com.landarel.report.impl.PaymentSummaryReportType;
import com.landarel.report.impl.PaymentTotalsReportType;
import com.landarel.report.impl.RoomScheduleReportType;
import com.landarel.report.impl.SeasonPassReportType;
import com.landarel.report.impl.SessionTotalsReportType;
import com.landarel.report.impl.StoreScheduleReportType;
import com.landarel.report.impl.TableReportType;
import com.landarel.report.impl.TutorScheduleReportType;
import com.landarel.report.impl.UserPurchasesReportType;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class Reports extends GridPane {
    /**
     * Holds pending reports in order, with the head being the one currently written; at its
     * capacity of 500, add throws IllegalStateException.
     */
    private static final Queue<ReportMeta> queue = new ArrayBlockingQueue<>(500);
    /**
     * Maps each queued report to its row in the pending list, so the row can be removed when the
     * report finishes and a second load of the same report is skipped.
     */
    private static final Map<ReportMeta, Node> nodes = new HashMap<>();
    /**
     * Remembers which type produced each report, so remove and a later pane can write or redraw
     * queued reports without the combo box.
     */
    private static final Map<ReportMeta, ReportType> types = new HashMap<>();
    /**
     * True while a report is being written; load uses it to start a write only when none is
     * running.
     */
    private static final AtomicBoolean progress = new AtomicBoolean(false);

    public Reports(AppContext ctx) {
        Layouts.createUniformGrid(this, 1, 1);
        setPadding(new Insets(20, 20, 20, 20));
        VBox box = new VBox(10);
        /* Upper-half */
        VBox top = new VBox(10);
        top.setAlignment(Pos.TOP_LEFT);
        VBox topContent = new VBox(10);
        topContent.setFillWidth(true);
        ScrollPane topPane = new ScrollPane();
        topPane.setContent(topContent);
        HBox topHeader = new HBox(0);
        topHeader.setAlignment(Pos.CENTER_LEFT);
        // This local combo box named types shadows the static map of the same name for the rest of
        // the constructor.
        ComboBox<ReportType> types = new TableItemComboBox<>(Arrays.asList(
                new AdmissionPercentageReportType(ctx.db),
                new BatchSalesReportType(ctx.db),
                new CourseEmailReportType(ctx.db),
                new CoursePerformanceReportType(ctx.db),
                new CoursePurchasesReportType(ctx.db),
                new CourseTotalsReportType(ctx.db),
                new DailySalesReportType(ctx.db),
                new DatabaseReportType(ctx.db),
                new LandarelCreditReportType(ctx.db),
                new PaymentSummaryReportType(ctx.db),
                new PaymentTotalsReportType(ctx.db),
                new RoomScheduleReportType(ctx.db),
                new SeasonPassReportType(ctx.db),
                new SessionTotalsReportType(ctx.db),
                new StoreScheduleReportType(ctx.db),
                new TableReportType(ctx.db),
                new TutorScheduleReportType(ctx.db),
                new UserPurchasesReportType(ctx.db)
        ));
        types.getSelectionModel().selectFirst();
        Button add = new Button("+");
        Label l; topHeader.getChildren().addAll(l = new Label("Reports Queue"), types, add);
        l.setPadding(new Insets(0, 10, 0, 0));
        top.getChildren().addAll(topHeader, topPane);
        /* Lower-half */
        VBox bottom = new VBox();
        HBox bottomHeader = new HBox(10);
        // Four columns wide; load(GridPane) fills it row by row.
        GridPane bottomContent = Layouts.createUniformGrid(4, 0);
        bottomContent.setAlignment(Pos.CENTER_LEFT);
        ScrollPane bottomPane = new ScrollPane();
        bottomPane.setFitToWidth(true);
        bottomPane.setContent(bottomContent);
        bottomHeader.setAlignment(Pos.CENTER_LEFT);
        Button open = new Button("Open");
        open.setOnAction(event -> ReportWriter.REPORTS.open());
        bottomHeader.getChildren().addAll(new Label("Completed Reports"), open);
        bottom.getChildren().addAll(bottomHeader, bottomPane);
        // Lists the already finished files before any queued work is shown.
        load(bottomContent);
        box.getChildren().addAll(top, bottom);
        add(box, 0, 0);
        // Reports still queued from an earlier pane get new rows here; their old entries in nodes
        // are dropped first, or load would treat them as present and skip them. Because progress
        // stays true while the queue is non-empty, load only redraws and does not start a second
        // write.
        for(ReportMeta meta : queue) {
            nodes.remove(meta);
            load(topContent, meta, bottomContent);
        }

        add.setOnAction(event -> {
            ReportType type = types.getValue();
            if(type == null)
                return;
            /* Get the report request set */
            ReportRequestSet requests = type.requester().generate(ctx);
            // A null request set queues nothing.
            if(requests == null)
                return;
            /* Now generate our reports using our list of requests as metadata */
            for(ReportRequest request : requests.requests())
                load(topContent, type.generate(request), type, bottomContent);
        });
    }

    /** Removes the finished report from the queue and starts writing the next queued one, if any */
    private void remove(VBox box, GridPane bottomContent) {
        // Queue and row changes run on the FX thread, since remove is called from the writer
        // thread.
        Platform.runLater(() -> {
            // Takes out the head, which is the report that just finished.
            ReportMeta m = queue.poll();
            Node node = nodes.get(m);
            if(node != null && node.getParent() instanceof Pane)
                ((Pane) node.getParent()).getChildren().remove(node);
            /* Reload completed reports */
            load(bottomContent);
            // progress stays true while reports remain, so reports added meanwhile keep waiting
            // behind the chain continued here.
            if(queue.isEmpty()) {
                progress.set(false);
                return;
            }
            ReportMeta meta = queue.peek();
            write(box, meta, types.get(meta), bottomContent);
        });
    }

    private void load(VBox box, ReportMeta meta, GridPane bottomContent) {
        load(box, meta, types.get(meta), bottomContent);
    }

    /**
     * Adds a row with an indeterminate progress bar (value -1) and queues the report unless it
     * already has a row; the contains check keeps a redrawn pending report from being queued
     * twice.
     */
    private synchronized void load(VBox box, ReportMeta meta, ReportType type, GridPane bottomContent) {
        if(nodes.containsKey(meta))
            return;
        if(!queue.contains(meta))
            queue.add(meta);
        types.put(meta, type);
        HBox h = new HBox(10);
        h.setPadding(new Insets(5, 5, 5, 5));
        h.setAlignment(Pos.CENTER_LEFT);
        h.setFillHeight(true);
        ProgressBar bar = new ProgressBar(-1);
        bar.setPrefSize(600, 24);
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
        h.getChildren().addAll(new Label(meta.name()), region, bar);
        box.getChildren().add(h);
        nodes.put(meta, h);
        // getAndSet returns the old value: if a write was already running this report just waits
        // in the queue, otherwise the queue was empty, so this report is at its head and writing
        // starts now.
        if(progress.getAndSet(true))
            return;
        write(box, meta, type, bottomContent);
    }

    /** Writes the report on a thread of its own, then removes it from the queue */
    private void write(VBox box, ReportMeta meta, ReportType type, GridPane bottomContent) {
        // A fresh single-thread executor per report; calling shutdown right after submit lets the
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                Report report = type.generator().generate(meta);
                // A null report shows an error and moves on to the next queued report without
                // writing anything.
                if(report == null) {
                    Platform.runLater(() -> Dialogs.alert(Alert.AlertType.ERROR, "Report Failure", "Report Failure", "Failed to generate report: " + meta.name()).show());
                    remove(box, bottomContent);
                    return;
                }
                new ReportWriter(type).write(report);
            } catch (Exception e) {
                // Failures while generating or writing are shown, then control falls through to
                // remove so the queue keeps moving.
                e.printStackTrace();
                Platform.runLater(() -> Dialogs.alert(Alert.AlertType.ERROR, "Report Failure", "Report Failure", "Failed to generate report: " + meta.name()).show());
            }
            remove(box, bottomContent);
        });
        executor.shutdown();
    }

    /** Loads the finished products into the grid pane given */
    private void load(GridPane pane) {
        // Rebuilt from scratch each time so the grid matches the current files.
        pane.getChildren().clear();
        File[] files = ReportWriter.REPORTS.files();
        int n = 0;
        for(int i = 0; i < files.length; i++) {
            File file = files[i];
            if(!file.getPath().endsWith(".csv"))
                continue;
            // Drops the four characters of the ".csv" extension, so "sales.csv" is shown as
            // "sales".
            Label label = new Label(file.getName().substring(0, file.getName().length() - 4));
            label.setPadding(new Insets(5, 5, 5, 5));
            // n counts only CSV files; with n = 4, column is 4 % 4 = 0 and row is 4 / 4 = 1, so
            // the fifth CSV starts the second row.
            pane.add(label, n % 4, n++ / 4);
        }
    }
}
