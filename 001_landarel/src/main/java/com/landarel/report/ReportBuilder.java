/*
 * Collects a heading and data rows in call order through chained calls, then create() turns them
 * into a Report; the builder stays usable afterwards, so later calls add to the same list.
 */
package com.landarel.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ReportBuilder {


    private final ReportMeta meta;

    private ReportRow heading;
    private List<ReportRow> data = new ArrayList<>();

    private ReportBuilder(ReportMeta meta) {
        if (meta == null) {
            throw new IllegalArgumentException();
        }
        this.meta = meta;
    }

    public static ReportBuilder build(ReportMeta meta) {
        return new ReportBuilder(meta);
    }

    public ReportBuilder heading(ReportRow row) {
        heading = row;
        return this;
    }

    /**
     * Adds the shared EMPTY_LINE row, a data row holding one empty cell.
     */
    public ReportBuilder skip() {
        return add(ReportRow.EMPTY_LINE);
    }

    public ReportBuilder add(ReportRow row) {
        data.add(row);
        return this;
    }

    public ReportBuilder add(ReportRow... rows) {
        Collections.addAll(data, rows);
        return this;
    }

    public ReportBuilder add(Collection<ReportRow> rows) {
        data.addAll(rows);
        return this;
    }

    public Report create() {
        // A heading is mandatory, but the data rows may be empty, which gives a report with only
        // its heading.
        if (heading == null) {
            throw new IllegalStateException("No heading to be found.");
        }
        return new Report(meta, heading, data.toArray(new ReportRow[data.size()]));
    }
}
