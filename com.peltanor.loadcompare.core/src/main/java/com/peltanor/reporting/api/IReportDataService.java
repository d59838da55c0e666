package com.peltanor.reporting.api;

import com.peltanor.reporting.api.dto.AnalysisDataDTO;
import com.peltanor.reporting.api.dto.ChartDataDTO;
import com.peltanor.reporting.api.dto.MetricsDataDTO;
import com.peltanor.reporting.api.dto.ReportGenerationResultDTO;
import com.peltanor.reporting.api.dto.TestResultDTO;

import java.util.List;

/**
 * Source of the test data that reports are built from. The core bundle registers an
 * implementation that reads .wpt repositories; the report bundle falls back to a mock when none
 * is registered.
 */
public interface IReportDataService {

    /**
     * Lists the test results stored in a repository.
     *
     * @param repositoryPath path to the repository file
     * @return one DTO per test result
     * @throws ReportDataException if the repository cannot be read
     */
    List<TestResultDTO> getTestResults(String repositoryPath) throws ReportDataException;

    /**
     * Gets the metric series and summary metrics of one test.
     *
     * @param repositoryPath path to the repository file
     * @param testId ID of the test result
     * @return the metrics of the test
     * @throws ReportDataException if the test cannot be found or read
     */
    MetricsDataDTO getMetricsData(String repositoryPath, String testId) throws ReportDataException;

    /**
     * Gets the chart data of one metric of one test.
     *
     * @param repositoryPath path to the repository file
     * @param testId ID of the test result
     * @param metricName name of the metric to chart
     * @return the chart data
     * @throws ReportDataException if the test cannot be found or read
     */
    ChartDataDTO getChartData(String repositoryPath, String testId, String metricName) throws ReportDataException;

    /**
     * Gets the analysis summary of one test.
     *
     * @param repositoryPath path to the repository file
     * @param testId ID of the test result
     * @return the analysis data
     * @throws ReportDataException if the test cannot be found or read
     */
    AnalysisDataDTO getAnalysisData(String repositoryPath, String testId) throws ReportDataException;

    /**
     * Generates a report of one test into an output location.
     *
     * @param repositoryPath path to the repository file
     * @param testId ID of the test result
     * @param outputPath where the report is written
     * @return the result of the generation
     * @throws ReportDataException if the report cannot be generated
     */
    ReportGenerationResultDTO generateReport(String repositoryPath, String testId, String outputPath)
            throws ReportDataException;
}
