/*
 * Exports every stored record of one chosen model class as a CSV table. The request dialog lists
 * the database's table classes and wraps the chosen class in a TableReportRequest. That request
 * names the file and tells the generator what to select. The generator collects fields by
 * reflection from the class and all its superclasses, sorts them by name into a header row, and
 * writes one row per record.
 */
package com.landarel.report.impl;

import com.landarel.io.AppContext;
import com.landarel.io.Data;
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
import com.landarel.report.request.TableReportRequest;
import com.landarel.ui.control.ClassComboBox;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class TableReportType extends AbstractReportType {

    public TableReportType(final Database database) {
        super(RequestType.ANY, new TableReportGenerator(database), new TableRequestGenerator());
    }

    @Override
    public ReportMeta generate(final ReportRequest request) {
        // Only a TableReportRequest carries the model class this type needs; any other request
        // kind is rejected with no message.
        if (!(request instanceof TableReportRequest)) {
            throw new IllegalArgumentException();
        }

        // The file name is the model's simple class name in lower case plus "-export"; a User
        // model, for example, yields "user-export".
        return new ReportMeta(
                request,
                ((TableReportRequest<?>) request).model().getSimpleName().toLowerCase() + "-export",
                ReportFormat.CSV
        );
    }

    @Override
    public String toTableString() {
        return "Table Export";
    }

    public static class TableReportGenerator extends DatabaseReportGenerator {

        public TableReportGenerator(final Database database) {
            super(database);
        }

        @Override
        public Report generate(final ReportMeta meta) throws Exception {
            // The cast is unchecked here; the outer generate method is where other request kinds
            // are rejected.
            final Class<? extends Data> model = ((TableReportRequest<?>) meta.request()).model();
            final ReportBuilder builder = ReportBuilder.build(meta);
            final List<Field> fields = new ArrayList<>();

            Class<?> c = model;

            // Climbs the superclass chain until getSuperclass returns null, so fields declared
            // privately in parent classes are exported too.
            do {
                for (final Field f : c.getFields()) {
                    if (!fields.contains(f)) fields.add(f);
                }
                for (final Field f : c.getDeclaredFields()) {
                    if (!fields.contains(f)) fields.add(f);
                }
            } while ((c = c.getSuperclass()) != null);

            // Sorting by name fixes the column order. The header and every data row iterate this
            // same list, which keeps cells aligned under their names.
            fields.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));

            RowBuilder header = RowBuilder.build(RowType.HEADER);

            for (final Field field : fields) {
                header.add(field.getName());
            }

            builder.heading(header.create());

            database.select(model).find().forEach(new Consumer<Data>() {
                @Override
                public void accept(final Data data) {
                    final RowBuilder b = RowBuilder.build(RowType.DATA);

                    for (final Field field : fields) {
                        // setAccessible allows private fields to be read. If a read still fails,
                        // the cell becomes N/A, so the row keeps its full column count.
                        field.setAccessible(true);

                        try {
                            final Object o = field.get(data);

                            // A field whose declared type is a Data subtype is written as the
                            // referenced record's id. A null value in either case becomes the text
                            // "null".
                            if (o == null || !Data.class.isAssignableFrom(field.getType())) {
                                b.add(String.valueOf(o));
                            } else {
                                b.add(String.valueOf(((Data) o).getId()));
                            }
                        } catch (final IllegalAccessException e) {
                            b.add("N/A");
                        }
                    }

                    builder.add(b.create());
                }
            });

            return builder.create();
        }
    }

    public static class TableRequestGenerator implements RequestGenerator {

        @Override
        public ReportRequestSet generate(final AppContext ctx) {
            final Dialog<ReportRequest> dialog = Dialogs.dialog("Table Export", "Table Export", ButtonType.OK, ButtonType.CANCEL);
            final VBox box = new VBox(10D);
            final GridPane pane = Layouts.createSingleRowGrid(2);

            pane.add(new Label("Table"), 0, 0);

            // Offers the database's table identifiers, with the first one preselected so OK has a
            // value whenever the list is non-empty.
            final ComboBox<Class<? extends Data>> models = new ClassComboBox<>(FXCollections.observableArrayList(ctx.db.getTableIdentifiers()));

            models.getSelectionModel().selectFirst();
            pane.add(models, 1, 0);

            box.getChildren().addAll(pane);

            dialog.getDialogPane().setContent(box);
            // Cancel maps to null, so showAndWait yields an empty Optional and this method returns
            // null instead of a request set.
            dialog.setResultConverter(result -> {
                        if (result == ButtonType.CANCEL) return null;

                        return new TableReportRequest<>(models.getValue());
                    }
            );

            final Optional<ReportRequest> request = dialog.showAndWait();

            return request.isPresent() ? new ReportRequestSet(request.get()) : null;
        }
    }

}
