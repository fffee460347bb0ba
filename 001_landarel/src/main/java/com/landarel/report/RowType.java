/*
 * Marks whether a report row is a heading row or a data row.
 */
package com.landarel.report;

public enum RowType {

    HEADER,
    DATA

}
