/*
 * Implements every IReportDataService call by throwing a checked ReportDataException and never
 * returns a value. Every message starts with the shared NO_SERVICE text and ends with the
 * repository path or the test id the call asked about, so a log still shows what was requested.
 */
package com.peltanor.reporting.api.mock;

import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;
import com.peltanor.reporting.api.dto.ChartDataDTO;
import com.peltanor.reporting.api.dto.MetricsDataDTO;
import com.peltanor.reporting.api.dto.ReportGenerationResultDTO;
import com.peltanor.reporting.api.dto.TestResultDTO;

import java.util.List;

/**
 * Fallback service used when no real report data service is registered. It has no data of its
 * own, so every call fails with a ReportDataException that says so.
 */
public class MockReportDataService implements IReportDataService {

    /**
     * Shared prefix so that all five messages begin the same way.
     */
    private static final String NO_SERVICE = "No report data service is registered";

    @Override
    public List<TestResultDTO> getTestResults(String repositoryPath) throws ReportDataException {
        throw new ReportDataException(NO_SERVICE + ", cannot read repository: " + repositoryPath);
    }

    @Override
    public MetricsDataDTO getMetricsData(String repositoryPath, String testId) throws ReportDataException {
        throw new ReportDataException(NO_SERVICE + ", cannot read metrics of test: " + testId);
    }

    @Override
    public ChartDataDTO getChartData(String repositoryPath, String testId, String metricName)
            throws ReportDataException {
        // Only the test id goes into the message; the metric name is not reported.
        throw new ReportDataException(NO_SERVICE + ", cannot read chart data of test: " + testId);
    }

    @Override
    public AnalysisDataDTO getAnalysisData(String repositoryPath, String testId) throws ReportDataException {
        throw new ReportDataException(NO_SERVICE + ", cannot read analysis data of test: " + testId);
    }

    @Override
    public ReportGenerationResultDTO generateReport(String repositoryPath, String testId, String outputPath)
            throws ReportDataException {
        // The output path is not reported, and no file is written.
        throw new ReportDataException(NO_SERVICE + ", cannot generate a report of test: " + testId);
    }
}
