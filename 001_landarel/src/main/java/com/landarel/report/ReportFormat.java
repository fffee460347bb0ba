package com.landarel.report;

/**
 * The file format in which a {@link Report} is written. The name of a
 * {@link ReportMeta} does not contain the file extension; the format gives it.
 */
public enum ReportFormat {

    /** Comma separated values. */
    CSV("csv");

    private final String extension;

    ReportFormat(String extension) {
        this.extension = extension;
    }

    /** The file extension, without the leading dot. */
    public String extension() {
        return extension;
    }

}
