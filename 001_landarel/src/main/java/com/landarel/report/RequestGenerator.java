package com.landarel.report;

import com.landarel.io.AppContext;
import com.landarel.report.request.ReportRequestSet;

/**
 * Request the necessary context from the user to create the ReportMeta.
 *
 * @see ReportGenerator
 */
public interface RequestGenerator {

    /**
     * Generate as many requests as required which will be used to generate the
     * {@link ReportMeta} objects.
     */
    public ReportRequestSet generate(AppContext context);

}
