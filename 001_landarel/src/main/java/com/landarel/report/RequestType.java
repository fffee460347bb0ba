package com.landarel.report;

/**
 * An indicator towards the type of request which a particular
 * {@link ReportType} has. These, in turn, indicate the type of date query
 * which occurs.
 */
public enum RequestType {

    /** One day. */
    DAY,
    /** Multiple days. */
    RANGE,
    /** One semester. */
    SEMESTER,
    ANY

}
