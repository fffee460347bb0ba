package com.landarel.report;

import com.landarel.report.request.ReportRequest;

/**
 * An object containing the metadata about a certain report. This object is
 * used to request the proper data that is required to generate this specific
 * instance of the {@link ReportType}.
 */
public class ReportMeta {

    private final ReportRequest request;
    private final String name;        // does not contain the file extension, that's what "format" does
    private final ReportFormat format;

    public ReportMeta(ReportRequest request, String name, ReportFormat format) {
        if (request == null || name == null || format == null) {
            throw new IllegalArgumentException();
        }
        this.request = request;
        this.name = name;
        this.format = format;
    }

    public ReportRequest request() {
        return request;
    }

    public String name() {
        return name;
    }

    public ReportFormat format() {
        return format;
    }

}
