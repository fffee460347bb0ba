/*
 * Collects column strings in call order and turns them into a ReportRow of a fixed RowType;
 * create() may be called more than once, and each call copies the columns gathered so far.
 */
package com.landarel.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RowBuilder {

    private final RowType type;

    private List<String> data = new ArrayList<>();

    private RowBuilder(RowType type) {
        if (type == null) {
            throw new IllegalArgumentException();
        }
        this.type = type;
    }

    public static RowBuilder build(RowType type) {
        return new RowBuilder(type);
    }

    /**
     * Null columns are kept here; ReportWriter later prints them as empty cells.
     */
    public RowBuilder add(String col) {
        data.add(col);
        return this;
    }

    public RowBuilder add(String... cols) {
        Collections.addAll(data, cols);
        return this;
    }

    public RowBuilder add(Collection<String> cols) {
        data.addAll(cols);
        return this;
    }

    public int size() {
        return data.size();
    }

    public ReportRow create() {
        return new ReportRow(type, data.toArray(new String[data.size()]));
    }
}
