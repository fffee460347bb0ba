/*
 * Builds a modal dialog that asks for a course and a date range, and turns the user's choice into
 * a one-request set for a course-based report. The generate method lays out three
 * label-and-control rows and installs a result converter that reads the controls when the dialog
 * closes. It then blocks in showAndWait until the dialog is dismissed.
 */
package com.landarel.report.generator;

import com.landarel.db.edu.Course;
import com.landarel.io.AppContext;
import com.landarel.report.RequestGenerator;
import com.landarel.report.request.CourseReportRequest;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class CourseRequestGenerator implements RequestGenerator {

    private final String title;
    private final String header;

    /**
     * Uses the title as the dialog header too.
     */
    public CourseRequestGenerator(String title) {
        this(title,title);
    }

    public CourseRequestGenerator(String title, String header) {
        this.title = title;
        this.header = header;
    }

    @Override
    public ReportRequestSet generate(AppContext ctx) {

        Dialog<ReportRequest> dialog = Dialogs.dialog(title,header, ButtonType.OK,ButtonType.CANCEL);
        VBox box = new VBox(10);

        GridPane pane = Layouts.createSingleRowGrid(2);
        pane.add(new Label("Course"),0,0);
        // Courses are loaded from ctx.db on every call and ordered by their table text. With no
        // courses, selectFirst has nothing to pick and the box's value stays null.
        ComboBox<Course> course = new TableItemComboBox<>(FXCollections.observableArrayList(
                ctx.db.select(Course.class).find())
                .sorted(Comparator.comparing(Course::toTableString))
        );
        course.getSelectionModel().selectFirst();
        pane.add(course,1,0);

        GridPane pane2 = Layouts.createSingleRowGrid(2);
        pane2.add(new Label("Start Date"),0,0);
        // The range defaults to yesterday through today.
        DatePicker startDate = new DatePicker(LocalDate.now().plus(-1, ChronoUnit.DAYS));
        pane2.add(startDate,1,0);

        GridPane pane3 = Layouts.createSingleRowGrid(2);
        pane3.add(new Label("End Date"),0,0);
        DatePicker endDate = new DatePicker(LocalDate.now());
        pane3.add(endDate,1,0);

        box.getChildren().addAll(pane,pane2,pane3);
        dialog.getDialogPane().setContent(box);

        // Any button other than CANCEL builds the request. Each picked day becomes the instant of
        // midnight at its start in the system default zone, so the end date also maps to that
        // day's first moment.
        dialog.setResultConverter((button) -> {
            if(button == ButtonType.CANCEL) return null;
            else return new CourseReportRequest(course.getValue(),
                    Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()),
                    Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant())
            );
        });

        Optional<ReportRequest> request = dialog.showAndWait();
        // A null converter result makes showAndWait return an empty Optional, so cancelling makes
        // generate return null rather than an empty set.
        return request.isPresent() ? new ReportRequestSet(request.get()) : null;
    }
}
