/*
 * Holds the fixed list of available report types; the array is copied on entry and on every read,
 * so callers cannot change it.
 */
package com.landarel.report;

import java.util.Arrays;

public class ReportManager {

    private final ReportType[] types;

    public ReportManager(ReportType... types) {
        if (types == null) {
            throw new IllegalArgumentException();
        }
        this.types = Arrays.copyOf(types, types.length);
    }

    public ReportType[] types() {
        return Arrays.copyOf(types, types.length);
    }


}
