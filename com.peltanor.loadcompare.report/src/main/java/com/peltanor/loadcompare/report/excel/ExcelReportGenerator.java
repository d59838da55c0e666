/*
 * Writes a comparison result as a plain comma-separated text file. generateReport opens the target
 * file and hands the writer to generateCSVReport, which emits, in order: a title and timestamp,
 * summary counts, one row per test case, optional warning and error blocks, and a closing line.
 * sanitizeName shortens and cleans a name for use as an Excel worksheet name.
 */
package com.peltanor.loadcompare.report.excel;

import com.peltanor.loadcompare.core.model.ComparisonResult;
import com.peltanor.loadcompare.report.ReportGenerator;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * CSV Report Generator (Simplified)
 * Generates basic CSV reports for load test comparisons
 */
public class ExcelReportGenerator implements ReportGenerator {

    @Override
    public void generateReport(ComparisonResult result, String filename) throws IOException {
        // Try-with-resources closes the writer even when writing fails, which also flushes
        // buffered rows; an existing file is overwritten, using the platform default charset.
        try (PrintWriter writer = new PrintWriter(new FileWriter(filename))) {
            generateCSVReport(writer, result);
        }
    }

    @Override
    public String getFormat() {
        return "csv";
    }

    /**
     * Generate CSV report
     */
    private void generateCSVReport(PrintWriter writer, ComparisonResult result) {
        // Write header
        writer.println("Load Test Comparison Report");
        writer.println("Generated: " + new Date());
        writer.println();

        // Write summary
        writer.println("Summary Information");
        // A missing configuration or selection list is written as a count of 0 rather than
        // throwing.
        writer.println("Repository Selections," +
            (result.getConfiguration() != null && result.getConfiguration().getRepositorySelections() != null ? 
                result.getConfiguration().getRepositorySelections().size() : 0));
        writer.println("Test Case Comparisons," + result.getTestCaseComparisons().size());
        writer.println();

        // Write test case comparisons
        writer.println("Test Case Comparisons");
        writer.println("Test Case Name,Number of Executions");

        for (String testCaseName : result.getTestCaseComparisons().keySet()) {
            ComparisonResult.TestCaseComparison comparison = result.getTestCaseComparisons().get(testCaseName);
            // Each row pairs the test case name with the size of its execution metrics, so a case
            // with 3 executions gives "Login,3".
            writer.println(testCaseName + "," + comparison.getExecutionMetrics().size());
        }
        writer.println();

        // Write warnings if any
        if (!result.getWarnings().isEmpty()) {
            // This block is written only when at least one warning exists, one warning per line,
            // as is.
            writer.println("Warnings");
            for (String warning : result.getWarnings()) {
                writer.println(warning);
            }
            writer.println();
        }

        // Write errors if any
        if (!result.getErrors().isEmpty()) {
            writer.println("Errors");
            for (String error : result.getErrors()) {
                writer.println(error);
            }
            writer.println();
        }

        writer.println("Report generation completed successfully");
    }

    /**
     * Sanitize worksheet name (Excel limitation)
     */
    private String sanitizeName(String name) {
        // Null becomes "Unknown". Brackets, asterisk, question mark and both slashes become
        // underscores, then the name is cut to 31 characters, so a 40-character name keeps its
        // first 31.
        if (name == null) return "Unknown";
        name = name.replaceAll("[\\[\\]\\*\\?\\/\\\\]", "_");
        if (name.length() > 31) {
            name = name.substring(0, 31);
        }
        return name;
    }
}
