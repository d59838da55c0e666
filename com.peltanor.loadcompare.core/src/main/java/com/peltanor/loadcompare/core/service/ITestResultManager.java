package com.peltanor.loadcompare.core.service;

import com.peltanor.loadcompare.core.model.ComparisonData;
import com.peltanor.loadcompare.core.model.MetricData;
import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for test result processing and metric extraction operations.
 */
public interface ITestResultManager {
    
    /**
     * Extracts metric data from a test result for a specific metric type.
     * @param testResult Test result containing the data
     * @param repository Repository containing the test result
     * @param metricType Type of metric to extract
     * @param monitor Progress monitor
     * @return Metric data
     * @throws RepositoryException if extraction fails
     */
    MetricData extractMetricData(TestResult testResult, Repository repository, 
                               MetricType metricType, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Extracts all available metrics from a test result.
     * @param testResult Test result containing the data
     * @param repository Repository containing the test result
     * @param monitor Progress monitor
     * @return Map of metric types to data
     * @throws RepositoryException if extraction fails
     */
    Map<MetricType, MetricData> extractAllMetrics(TestResult testResult, Repository repository, 
                                                 IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Performs comparison analysis between multiple test results.
     * @param testResults List of test results to compare
     * @param repositories Map of test results to their repositories
     * @param metricType Type of metric to compare
     * @param monitor Progress monitor
     * @return Comparison data
     * @throws RepositoryException if comparison fails
     */
    ComparisonData compareTestResults(List<TestResult> testResults, 
                                    Map<TestResult, Repository> repositories, 
                                    MetricType metricType, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Checks if a test result has data for a specific metric.
     * @param testResult Test result to check
     * @param repository Repository containing the test result
     * @param metricType Type of metric to check
     * @return true if metric data is available
     */
    boolean hasMetricData(TestResult testResult, Repository repository, MetricType metricType);
    
    /**
     * Gets available metric types for a test result.
     * @param testResult Test result to check
     * @param repository Repository containing the test result
     * @return List of available metric types
     */
    List<MetricType> getAvailableMetrics(TestResult testResult, Repository repository);
    
    /**
     * Calculates statistics for metric data.
     * @param metricData Metric data to analyze
     * @return Map of statistic names to values
     */
    Map<String, Double> calculateStatistics(MetricData metricData);
    
    /**
     * Detects outliers in metric data.
     * @param metricData Metric data to analyze
     * @param threshold Outlier detection threshold
     * @return List of outlier data points
     */
    List<MetricData.DataPoint> detectOutliers(MetricData metricData, double threshold);
    
    /**
     * Exports metric data to a different format.
     * @param metricData Metric data to export
     * @param format Export format
     * @return Exported data as string
     * @throws RepositoryException if export fails
     */
    String exportMetricData(MetricData metricData, ExportFormat format) throws RepositoryException;
    
    /**
     * Exports comparison data to a different format.
     * @param comparisonData Comparison data to export
     * @param format Export format
     * @return Exported data as string
     * @throws RepositoryException if export fails
     */
    String exportComparisonData(ComparisonData comparisonData, ExportFormat format) throws RepositoryException;
    
    /**
     * Adds an analysis listener.
     * @param listener Listener to add
     */
    void addAnalysisListener(IAnalysisListener listener);
    
    /**
     * Removes an analysis listener.
     * @param listener Listener to remove
     */
    void removeAnalysisListener(IAnalysisListener listener);
    
    /**
     * Types of metrics that can be analyzed.
     */
    public enum MetricType {
        /**
         * Each constant pairs a short key with a UI label. The key differs from the constant name,
         * so looking a type up from a stored key must compare getKey() rather than call valueOf().
         * Reordering the constants changes ordinal() and the order of values() and of any EnumMap
         * keyed by MetricType.
         */
        HITS_PER_SECOND("hits/sec", "Hits/sec"),
        PAGES_PER_SECOND("pages/sec", "Pages/sec"),
        AVERAGE_DURATION("duration", "Average Duration"),
        BANDWIDTH("bandwidth", "Bandwidth"),
        FAILURES("failures", "Failures"),
        CASES_PER_MINUTE("cases/min", "Cases/min");
        
        /**
         * Keys such as "hits/sec" and "cases/min" contain a slash, which matters wherever a key
         * ends up in a file name or path.
         */
        private final String key;
        private final String displayName;
        
        /**
         * Enum constructors are implicitly private, so key and label are fixed per constant when
         * the enum loads.
         */
        MetricType(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }
        
        /**
         * The six keys are all distinct, so a key identifies exactly one constant.
         */
        public String getKey() {
            return key;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Export formats supported for data export.
     */
    public enum ExportFormat {
        /**
         * Extensions carry no leading dot. A file name is built as "results" + "." +
         * getExtension(), giving "results.csv".
         */
        CSV("csv", "Comma Separated Values"),
        JSON("json", "JavaScript Object Notation"),
        XML("xml", "Extensible Markup Language");
        
        private final String extension;
        private final String description;
        
        ExportFormat(String extension, String description) {
            this.extension = extension;
            this.description = description;
        }
        
        public String getExtension() {
            return extension;
        }
        
        /**
         * The description is a long-form label for display; only the extension is fit for file
         * names.
         */
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Listener interface for analysis events.
     */
    public interface IAnalysisListener {
        
        /**
         * Called when metric extraction starts.
         * @param testResult Test result being processed
         * @param metricType Type of metric being extracted
         */
        void extractionStarted(TestResult testResult, MetricType metricType);
        
        /**
         * Called when metric extraction completes.
         * @param testResult Test result processed
         * @param metricType Type of metric extracted
         * @param metricData Extracted data
         */
        void extractionCompleted(TestResult testResult, MetricType metricType, MetricData metricData);
        
        /**
         * Called when metric extraction fails.
         * @param testResult Test result being processed
         * @param metricType Type of metric being extracted
         * @param error Error that occurred
         */
        void extractionFailed(TestResult testResult, MetricType metricType, Exception error);
        
        /**
         * Called when comparison analysis completes.
         * @param testResults Test results compared
         * @param metricType Metric type compared
         * @param comparisonData Comparison results
         */
        void comparisonCompleted(List<TestResult> testResults, MetricType metricType, 
                               ComparisonData comparisonData);
    }
}
