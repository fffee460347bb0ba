/*
 * Turns report requests into files: each request becomes metadata through the report type, then a
 * Report through the type's generator, and that report is written to the reports directory under
 * the metadata name plus the format's extension, one line per row.
 */
package com.landarel.report;

import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.util.Directory;
import com.landarel.util.Strings;

import java.io.FileWriter;
import java.io.IOException;

public class ReportWriter {

    public static final Directory REPORTS = Directory.home("40andgo/reports");

    private final ReportType type;

    public ReportWriter(ReportType type) {
        if (type == null) {
            throw new IllegalArgumentException();
        }
        this.type = type;
    }

    public void write(ReportRequestSet requests) throws Exception {
        for (ReportRequest request : requests.requests()) {
            write(request);
        }
    }

    public void write(ReportRequest request) throws Exception {
        write(request(request));
    }

    public void write(Report report) throws IOException {
        if (report == null) {
            throw new IllegalArgumentException();
        }
        // FileWriter opens without append, so an existing file with the same name is overwritten.
        FileWriter writer = new FileWriter(REPORTS.file(report.meta().name() + "." + report.meta().format().extension()));
        try {
            write(report.heading(), writer);
            for (ReportRow data : report.data()) {
                write(data, writer);
            }
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private void write(ReportRow row, FileWriter writer) throws IOException {
        // Null rows are skipped and write nothing, not even a newline.
        if (writer == null || row == null) {
            return;
        }

        String[] data = row.data();
        for (int i = 0; i < data.length; i++) {
            String string = data[i];
            if (string == null) {
                string = "";
            }

            // A cell holding a quote is wrapped in quote marks and spaces unless it already starts
            // and ends with one; charAt is reached only for such cells, which are never empty.
            if (string.contains("\"")) {
                if (string.charAt(0) != '"' || string.charAt(string.length() - 1) != '"') {
                    writer.write("\" " + Strings.escape(string) + " \"");
                } else {
                    writer.write(Strings.escape(string));
                }
            } else {
                writer.write(Strings.escape(string));
            }

            // Every cell, including the last, is followed by a comma and a space, so a three-cell
            // row ends in ", " before its newline.
            writer.write(", ");
        }
        writer.write("\n");
    }

    public Report request(ReportRequest request) throws Exception {
        return type.generator().generate(type().generate(request));
    }

    public ReportType type() {
        return type;
    }

}
