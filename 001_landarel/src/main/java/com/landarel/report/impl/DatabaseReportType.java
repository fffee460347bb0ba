package com.landarel.report.impl;

import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.io.Database;
import com.landarel.report.AbstractReportType;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.report.request.TableReportRequest;
import com.landarel.util.layout.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * exports the entire database as a group of CSV files
 */
public class DatabaseReportType extends AbstractReportType {

    /**
     * generates a DatabaseReportType with the database access given
     *
     * @param database the database to access
     */
    public DatabaseReportType(Database database) {
        super(RequestType.ANY, new TableReportType.TableReportGenerator(database), new DatabaseRequestGenerator());
    }

    /**
     * generates the meta file
     *
     * @param request the request to wrap with meta information
     *
     * @return the wrapped meta information
     */
    @Override
    public ReportMeta generate(ReportRequest request) {
        if (!(request instanceof TableReportRequest)) {
            throw new IllegalArgumentException();
        }

        return new ReportMeta(request, ((TableReportRequest) request).model().getSimpleName().toLowerCase() + "-export", ReportFormat.CSV);
    }

    /**
     * gets the name of the report type
     *
     * @return "Database Export"
     */
    @Override
    public String toTableString() {
        return "Database Export";
    }

    /**
     * this Data Report Request Generator simply just gathers a blank dialog with an OK button in order to confirm
     * the export of the entire database
     */
    public static class DatabaseRequestGenerator implements RequestGenerator {

        /**
         * the generate method simply gathers a blank dialog with an OK button and a cancel button in order to confirm
         * the database export
         *
         * @param ctx the application context to be wary of low level details for obtaining user input
         *
         * @return the gathered request or null if the user cancelled the dialog out
         */
        @Override
        public ReportRequestSet generate(AppContext ctx) {
            Dialog<ButtonType> dialog = Dialogs.dialog("Database Export", "Database Export", ButtonType.OK, ButtonType.CANCEL);
            dialog.setResultConverter(param -> param == ButtonType.CANCEL ? null : param);

            Optional<ButtonType> request = dialog.showAndWait();

            if (!request.isPresent()) {
                return null;
            }

            List<ReportRequest> requests = new ArrayList<>();

            for (java.lang.Class<? extends Data> model : ctx.db.getTableIdentifiers()) {
                requests.add(new TableReportRequest(model));
            }

            return new ReportRequestSet(requests.toArray(new ReportRequest[requests.size()]));
        }
    }
}
