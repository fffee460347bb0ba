package com.landarel.report;

import com.landarel.report.request.ReportRequest;
import com.landarel.util.layout.TableItem;

/**
 * The contract for a single report. As the administrative side of the 40andGo
 * application requires several different varieties of reports, there needs to
 * be a common way to enable functionality. Implementing this interface will
 * enable multiple code valuable components to interact and synchronize across
 * different parts of the code base without knowing the underlying structure.
 *
 * <p>The generation of a report is a rigorous multi-step process which requires
 * several objects to accomplish. The GUI needs all ReportType objects to be
 * {@link TableItem}s in all tables displaying this information. But a table does
 * not know what a {@link RequestType} is, let alone these other objects. It is
 * important, however, to ensure important options, like the time, are requested
 * from the user. So all dynamic processes, such an obtaining the report data, are
 * designed to occur prior to any interactions further in the process.
 */
public interface ReportType extends TableItem {

    /**
     * The {@link ReportGenerator} responsible for taking the generated
     * {@link ReportMeta} object and turning it into a {@link Report}.
     */
    public ReportGenerator generator();

    /**
     * The {@link RequestGenerator} responsible for requesting the date(s) and
     * other contextual information that is required.
     */
    public RequestGenerator requester();

    /**
     * The type of request needed. For example, {@link RequestType#SEMESTER} would
     * indicate that the program ought to require the user to select a semester.
     */
    public RequestType type();

    /**
     * Generate the metadata needed based on the given request.
     */
    public ReportMeta generate(ReportRequest request);

}
