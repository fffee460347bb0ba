/*
 * An immutable report made of its metadata, one heading row and the data rows, kept in the order
 * given.
 */
package com.landarel.report;

import java.util.Arrays;

public class Report {

    private final ReportMeta meta;
    private final ReportRow heading;
    private final ReportRow[] data;

    public Report(ReportMeta meta, ReportRow heading, ReportRow... data) {
        if (meta == null || heading == null || data == null) {
            throw new IllegalArgumentException();
        }
        this.meta = meta;
        this.heading = heading;
        // The array is copied here and again in data(), so neither the caller's array nor a
        // returned array can change the stored rows.
        this.data = Arrays.copyOf(data, data.length);
    }

    public ReportMeta meta() {
        return meta;
    }

    public ReportRow heading() {
        return heading;
    }

    public ReportRow[] data() {
        return Arrays.copyOf(data, data.length);
    }
}
