/*
 * One immutable line of report cells tagged with a RowType; the cell array is copied on
 * construction and on each read.
 */
package com.landarel.report;

import java.util.Arrays;

public class ReportRow {

    /**
     * A data row with one empty cell, which ReportBuilder.skip() adds.
     */
    public static final ReportRow EMPTY_LINE = new ReportRow(RowType.DATA, "");

    private final String[] data;
    private final RowType type;

    public ReportRow(RowType type, String... data) {
        if (type == null || data == null) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.data = Arrays.copyOf(data, data.length);
    }

    public int length() {
        return data.length;
    }

    public RowType type() {
        return type;
    }

    public String[] data() {
        return Arrays.copyOf(data, data.length);
    }
}
