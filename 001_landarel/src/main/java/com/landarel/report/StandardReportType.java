/*
 * A report type whose file name is built from a prefix and the request dates and whose output is
 * always CSV; its display name serves as the table text.
 */
package com.landarel.report;

import com.landarel.report.request.ReportRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class StandardReportType extends AbstractReportType {

    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final String name;
    private final String prefix;

    public StandardReportType(RequestType type, ReportGenerator generator, RequestGenerator requester, String name, String prefix) {
        super(type, generator, requester);
        if (name == null || prefix == null) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.prefix = prefix;
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public ReportMeta generate(ReportRequest request) {
        // DAY gives prefix-yyyy-MM-dd from the start date alone; every other type gives
        // prefix-yyyy-MM-dd-to-yyyy-MM-dd from the start and end dates.
        return new ReportMeta(request, prefix + "-" + (type() == RequestType.DAY ? FORMAT.format(request.start()) : FORMAT.format(request.start()) + "-to-" + FORMAT.format(request.end())), ReportFormat.CSV);
    }

    @Override
    public String toTableString() {
        return name;
    }
}
