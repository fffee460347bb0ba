package com.landarel.report;

/**
 * A generic contract for an object that uses a {@link ReportMeta} object to
 * generate the corresponding {@link Report} to be written.
 *
 * @see RequestGenerator
 */
public interface ReportGenerator {

    /**
     * Generate the report.
     */
    public Report generate(ReportMeta meta) throws Exception;

}
