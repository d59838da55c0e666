package com.peltanor.loadcompare.core.statistics;

import com.peltanor.loadcompare.core.data.IWPIDataAdapter;

import java.util.List;
import java.util.Map;

/**
 * Statistics service interface for calculating metrics and percentiles from test data
 * held in repositories.
 */
public interface IStatisticsService {
    
    /**
     * Gets the current WPI data adapter for accessing repositories.
     * 
     * @return the WPI data adapter
     */
    IWPIDataAdapter getWPIDataAdapter();
    
    /**
     * Checks if the statistics service is currently available.
     * 
     * @return true if service is available, false otherwise
     */
    boolean isAvailable();
    
    /**
     * Gets the metric calculator for performing statistical operations.
     * 
     * @return the metric calculator instance
     */
    IMetricCalculator getMetricCalculator();
    
    /**
     * Gets the type-safe metric calculator for performing statistical operations with configurable numeric types.
     * 
     * @return the type-safe metric calculator instance
     */
    IMetricCalculator2<Double> getMetricCalculator2();
    
    /**
     * Calculates statistics summary for a specific metric in a test run from an existing repository.
     * 
     * @param repository the existing repository to use (must be non-null)
     * @param testRun the test run ID to analyze (must be non-null)
     * @param metricName name of the metric to calculate statistics for (must be non-null)
     * @return StatisticsSummary containing calculated statistics
     */
    StatisticsSummary calculateRepositoryStatistics(Object repository, String testRun, String metricName);
    
    /**
     * Calculates statistics for all available metrics in a test run from an existing repository.
     * 
     * @param repository the existing repository to use (must be non-null)
     * @param testRun the test run ID to analyze (must be non-null)
     * @return Map of metric names to their StatisticsSummary
     */
    Map<String, StatisticsSummary> calculateAllMetricStatistics(Object repository, String testRun);
    
    /**
     * Compares test results between two test runs from existing repositories for a specific metric.
     * 
     * @param baseRepository the baseline repository (must be non-null)
     * @param baseTestRun the baseline test run ID (must be non-null)
     * @param compareRepository the comparison repository (must be non-null)
     * @param compareTestRun the comparison test run ID (must be non-null)
     * @param metricName the metric to compare (must be non-null)
     * @return ComparisonResult containing the analysis
     */
    ComparisonResult compareTestResults(Object baseRepository, String baseTestRun, 
                                       Object compareRepository, String compareTestRun, String metricName);
    
    /**
     * Extracts time-series data for a specific test run from an existing repository, suitable for trend analysis.
     * 
     * @param repository the existing repository to use (must be non-null)
     * @param testRun the test run ID to extract data from (must be non-null)
     * @param metricNames list of metrics to include in time series (must be non-null)
     * @return List of DataPoint2 objects containing time-series data
     */
    List<DataPoint2<Double>> extractTimeSeriesData(Object repository, String testRun, List<String> metricNames);
    
    /**
     * Retrieves all available metrics for a specific test run from an existing repository.
     * 
     * @param repository the existing repository to use (must be non-null)
     * @param testRun the test run ID (must be non-null)
     * @return List of metric names available in the test run
     */
    List<String> getAvailableMetrics(Object repository, String testRun);
}
