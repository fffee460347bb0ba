/*
 * Base for report types that keeps the request type, report generator and request generator given
 * at construction and returns them unchanged; subclasses still supply the metadata generation and
 * the table text.
 */
package com.landarel.report;

public abstract class AbstractReportType implements ReportType {

    private final RequestType type;
    private final ReportGenerator generator;
    private final RequestGenerator requester;

    protected AbstractReportType(RequestType type, ReportGenerator generator, RequestGenerator requester) {
        // All three collaborators are required, so the getters below never return null.
        if (type == null || generator == null || requester == null) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.generator = generator;
        this.requester = requester;
    }

    @Override
    public ReportGenerator generator() {
        return generator;
    }

    @Override
    public RequestGenerator requester() {
        return requester;
    }

    @Override
    public RequestType type() {
        return type;
    }
}
