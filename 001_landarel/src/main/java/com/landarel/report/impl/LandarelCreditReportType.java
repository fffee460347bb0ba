package com.landarel.report.impl;

import com.landarel.db.account.User;
import com.landarel.db.transaction.Fund;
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
import com.landarel.util.layout.Dialogs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * generates a report of the users with a non-zero four.o Credit Balance at the present time, along with the
 * total balance
 */
public class LandarelCreditReportType extends AbstractReportType {

    /**
     * creates the four.o Credit report type given the database
     *
     * @param database the database to access
     */
    public LandarelCreditReportType(Database database) {
        super(RequestType.ANY, new LandarelCreditReportGenerator(database), new LandarelCreditRequestGenerator());
    }

    /**
     * aggregates information about the request made (i.e. the four.o Credit Report Generator)
     *
     * @param request the request about which to aggregate information
     *
     * @return the meta information required for report generation
     */
    @Override
    public ReportMeta generate(ReportRequest request) {
        return new ReportMeta(request, "landarel-credit-balance", ReportFormat.CSV);
    }

    /**
     * creates the String to show in a table view
     *
     * @return "four.o Credit"
     */
    @Override
    public String toTableString() {
        return "four.o Credit";
    }

    /**
     * this LandarelCreditReportGenerator implements the generate method needed to satisfy the requirements of a
     * DatabaseReportGenerator
     */
    public static class LandarelCreditReportGenerator extends DatabaseReportGenerator {

        /**
         * creates the four.o Credit report generator
         *
         * @param database the database to access
         */
        public LandarelCreditReportGenerator(Database database) {
            super(database);
        }

        /**
         * traverses all of the four.o Credit funds and builds the appropriate first name, last name, e-mail and
         * credit balance columns
         *
         * @param meta extra info
         *
         * @return the generated report
         *
         * @throws Exception if the database access fails
         */
        @Override
        public Report generate(ReportMeta meta) throws Exception {
            ReportBuilder builder = ReportBuilder.build(meta);

            RowBuilder heading = RowBuilder.build(RowType.HEADER).add("First Name", "Last Name", "E-mail", "Balance");

            Map<User, Float> balance = new HashMap<>();
            float[] total = {0};

            database.select(Fund.class).find().forEach(fund -> {
                balance.put(fund.getUser(), (balance.containsKey(fund.getUser()) ? balance.get(fund.getUser()) : 0) + fund.getAmount());
                total[0] += fund.getAmount();

            });

            User[] sorted = balance.keySet().toArray(new User[balance.size()]);
            Arrays.sort(sorted, Comparator.comparing(User::toTableString));

            for (User user: sorted) {
                if (balance.get(user) != 0) {
                    builder.add(RowBuilder.build(RowType.DATA).add(user.getFirstName()).add(user.getLastName()).add(user.getEmail()).add(String.format("$%.2f", balance.get(user))).create());
                }
            }

            builder.add(new ReportRow(RowType.DATA, "Total", "", "", String.format("$%.2f", total[0])));

            builder.heading(heading.create());

            return builder.create();
        }
    }

    /**
     * this LandarelCreditRequestGenerator simply gets whether or not to actually execute the credit balance report
     */
    public static class LandarelCreditRequestGenerator implements RequestGenerator {

        /**
         * gets whether or not to execute the credit balance report by showing a dialog with an OK and a cancel button
         *
         * @param ctx the application context to be wary of low level details for obtaining user input
         *
         * @return the gathered request or null if the user cancelled the dialog out
         */
        @Override
        public ReportRequestSet generate(AppContext ctx) {
            Dialog<ButtonType> dialog = Dialogs.dialog("four.o Credit", "landarel.Credit Balance Report", ButtonType.OK,
                    ButtonType.CANCEL);
            dialog.setResultConverter(param -> param == ButtonType.CANCEL ? null : param);

            Optional<ButtonType> request = dialog.showAndWait();
            return request.isPresent() ? new ReportRequestSet(new ReportRequest(new Date())) : null;
        }
    }
}
