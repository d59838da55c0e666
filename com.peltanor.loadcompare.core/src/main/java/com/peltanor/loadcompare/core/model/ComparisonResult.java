/*
 * Holds the outcome of one comparison run. It keeps the configuration used, a timestamp,
 * client-side results keyed by test case name, server-side metric series keyed by a caller-chosen
 * string, and accumulated warning and error messages. Each TestCaseComparison gathers
 * ExecutionMetrics entries, each mapping user count to a map from metric name to value, plus
 * MetricSummary entries keyed by metric name. Each ServerMetricComparison gathers
 * ExecutionServerMetrics time series keyed by timestamp. Constructors create the collections empty
 * and getters return them live, so callers fill them either through the add methods or directly on
 * the returned objects.
 */
package com.peltanor.loadcompare.core.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 比对结果主数据模型
 * 用于存储完整的比对结果数据
 */
public class ComparisonResult {
    
    private ComparisonConfiguration configuration;
    private Date comparisonDate;
    private Map<String, TestCaseComparison> testCaseComparisons;
    private Map<String, ServerMetricComparison> serverMetricComparisons;
    private List<String> warnings;
    private List<String> errors;
    
    /**
     * The configuration is stored without a null check. comparisonDate is the construction time
     * unless replaced with setComparisonDate.
     */
    public ComparisonResult(ComparisonConfiguration configuration) {
        this.testCaseComparisons = new HashMap<>();
        this.serverMetricComparisons = new HashMap<>();
        this.warnings = new ArrayList<>();
        this.errors = new ArrayList<>();
        this.configuration = configuration;
        this.comparisonDate = new Date();
    }
    
    /**
     * 测试用例比对结果
     */
    public static class TestCaseComparison {
        private String testCaseName;
        private List<ExecutionMetrics> executionMetrics;
        private Map<String, MetricSummary> metricSummaries;
        
        /**
         * The containing result keys this object by the separate name given to
         * addTestCaseComparison; nothing checks that the two names match.
         */
        public TestCaseComparison(String testCaseName) {
            this.executionMetrics = new ArrayList<>();
            this.metricSummaries = new HashMap<>();
            this.testCaseName = testCaseName;
        }
        
        /**
         * 执行结果指标数据
         */
        public static class ExecutionMetrics {
            private String repositoryName;
            private String executionName;
            private Date executionDate;
            private Map<Integer, Map<String, Object>> metricsByUserCount; // 用户数 -> 指标名 -> 值
            
            public ExecutionMetrics(String repositoryName, String executionName, Date executionDate) {
                // The TreeMap keeps user counts ascending, so iteration yields 10, 50, 100
                // whatever order they were added in.
                this.metricsByUserCount = new TreeMap<>();
                this.repositoryName = repositoryName;
                this.executionName = executionName;
                this.executionDate = executionDate;
            }
            
            /**
             * A repeated user count replaces that level's map. The metrics map is stored by
             * reference, so later edits by the caller show through.
             */
            public void addMetrics(int userCount, Map<String, Object> metrics) {
                this.metricsByUserCount.put(userCount, metrics);
            }
            
            // Getters
            public String getRepositoryName() { return repositoryName; }
            public String getExecutionName() { return executionName; }
            public Date getExecutionDate() { return executionDate; }
            public Map<Integer, Map<String, Object>> getMetricsByUserCount() { return metricsByUserCount; }
        }
        
        /**
         * 指标汇总信息
         */
        public static class MetricSummary {
            /**
             * All five fields start at 0.0 and change only through setters; this class derives
             * none of them from execution data.
             */
            private double minValue;
            private double maxValue;
            private double avgValue;
            private double percentileValue;
            private double stdDeviation;
            
            // Getters and Setters
            public double getMinValue() { return minValue; }
            public void setMinValue(double minValue) { this.minValue = minValue; }
            public double getMaxValue() { return maxValue; }
            public void setMaxValue(double maxValue) { this.maxValue = maxValue; }
            public double getAvgValue() { return avgValue; }
            public void setAvgValue(double avgValue) { this.avgValue = avgValue; }
            public double getPercentileValue() { return percentileValue; }
            public void setPercentileValue(double percentileValue) { this.percentileValue = percentileValue; }
            public double getStdDeviation() { return stdDeviation; }
            public void setStdDeviation(double stdDeviation) { this.stdDeviation = stdDeviation; }
        }
        
        // Getters
        public String getTestCaseName() { return testCaseName; }
        public List<ExecutionMetrics> getExecutionMetrics() { return executionMetrics; }
        public Map<String, MetricSummary> getMetricSummaries() { return metricSummaries; }
    }
    
    /**
     * 服务端指标比对结果
     */
    public static class ServerMetricComparison {
        private String metricName;
        private String serverName;
        private List<ExecutionServerMetrics> executionMetrics;
        
        /**
         * Both names are stored as given. The key used with addServerMetricComparison is chosen
         * separately by the caller.
         */
        public ServerMetricComparison(String metricName, String serverName) {
            this.executionMetrics = new ArrayList<>();
            this.metricName = metricName;
            this.serverName = serverName;
        }
        
        /**
         * 执行结果服务端指标数据
         */
        public static class ExecutionServerMetrics {
            private String executionName;
            private Date executionDate;
            private Map<Long, Double> timeSeriesData; // 时间戳 -> 指标值
            
            public ExecutionServerMetrics(String executionName, Date executionDate) {
                // Timestamps sort ascending in the TreeMap, so a series reads back in time order;
                // a repeated timestamp overwrites the earlier value.
                this.timeSeriesData = new TreeMap<>();
                this.executionName = executionName;
                this.executionDate = executionDate;
            }
            
            public void addDataPoint(long timestamp, double value) {
                this.timeSeriesData.put(timestamp, value);
            }
            
            // Getters
            public String getExecutionName() { return executionName; }
            public Date getExecutionDate() { return executionDate; }
            public Map<Long, Double> getTimeSeriesData() { return timeSeriesData; }
        }
        
        // Getters
        public String getMetricName() { return metricName; }
        public String getServerName() { return serverName; }
        public List<ExecutionServerMetrics> getExecutionMetrics() { return executionMetrics; }
    }
    
    // 主要的Getters and Setters
    public ComparisonConfiguration getConfiguration() { return configuration; }
    public void setConfiguration(ComparisonConfiguration configuration) { this.configuration = configuration; }
    
    public Date getComparisonDate() { return comparisonDate; }
    public void setComparisonDate(Date comparisonDate) { this.comparisonDate = comparisonDate; }
    
    public Map<String, TestCaseComparison> getTestCaseComparisons() { return testCaseComparisons; }
    public void addTestCaseComparison(String testCaseName, TestCaseComparison comparison) { 
        // A repeated key replaces the earlier comparison. addServerMetricComparison below behaves
        // the same way.
        this.testCaseComparisons.put(testCaseName, comparison); 
    }
    
    public Map<String, ServerMetricComparison> getServerMetricComparisons() { return serverMetricComparisons; }
    public void addServerMetricComparison(String key, ServerMetricComparison comparison) { 
        this.serverMetricComparisons.put(key, comparison); 
    }
    
    public List<String> getWarnings() { return warnings; }
    /**
     * Messages accumulate in insertion order, and duplicates are kept.
     */
    public void addWarning(String warning) { this.warnings.add(warning); }
    
    public List<String> getErrors() { return errors; }
    public void addError(String error) { this.errors.add(error); }
}
