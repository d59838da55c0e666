/*
 * Checked exception for IReportDataService calls. It is built with a message alone or with the
 * underlying cause, which keeps the original failure in the chain.
 */
package com.peltanor.reporting.api;

/**
 * Thrown when report data cannot be obtained from an {@link IReportDataService}.
 */
public class ReportDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportDataException(String message) {
        super(message);
    }

    public ReportDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
