package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model class representing a comparison of multiple test results.
 * Contains the test results being compared and calculated metrics for comparison.
 */
public class ComparisonData {
    
    private final List<TestResult> testResults;
    private final String comparisonName;
    private final Date createdDate;
    private final Map<String, ComparisonMetric> metrics;
    private String selectedMetricType;
    
    /**
     * Get test results grouped by repository
     */
    public Map<String, List<TestResult>> getTestResultsByRepository() {
        // HashMap gives no key order, and results keep list order within each group. A null path
        // becomes a null key.
        Map<String, List<TestResult>> grouped = new HashMap<>();
        for (TestResult result : testResults) {
            String repoPath = result.getRepositoryPath();
            grouped.computeIfAbsent(repoPath, k -> new ArrayList<>()).add(result);
        }
        return grouped;
    }
    
    /**
     * Get test results grouped by test name
     */
    public Map<String, List<TestResult>> getTestResultsByName() {
        Map<String, List<TestResult>> grouped = new HashMap<>();
        for (TestResult result : testResults) {
            String testName = result.getName();
            grouped.computeIfAbsent(testName, k -> new ArrayList<>()).add(result);
        }
        return grouped;
    }
    
    /**
     * Check if comparison has results from multiple repositories
     */
    public boolean isMultiRepository() {
        // Fewer than two results cannot span repositories; this check also keeps get(0) off an
        // empty list.
        if (testResults.size() < 2) return false;
        String firstRepo = testResults.get(0).getRepositoryPath();
        return testResults.stream()
            .skip(1)
            .anyMatch(tr -> !tr.getRepositoryPath().equals(firstRepo));
    }
    
    /**
     * Represents a specific metric being compared across test results
     */
    public static class ComparisonMetric {
        private final String name;
        private final String unit;
        /**
         * Keyed by TestResult, so adding a value for an equal result replaces the earlier value.
         */
        private final Map<TestResult, Double> values;
        private Double baselineValue;
        private Double comparisonValue;
        private Double difference;
        private Double percentChange;
        
        public ComparisonMetric(String name, String unit) {
            this.name = name;
            this.unit = unit;
            this.values = new HashMap<>();
        }
        
        public void addValue(TestResult result, Double value) {
            // Null results and null values are dropped here, so the map never holds a null value.
            if (result != null && value != null) {
                values.put(result, value);
            }
        }
        
        public Double getValue(TestResult result) {
            return values.get(result);
        }
        
        public String getName() {
            return name;
        }
        
        public String getUnit() {
            return unit;
        }
        
        public Map<TestResult, Double> getAllValues() {
            return Collections.unmodifiableMap(values);
        }
        
        /**
         * Returns null when no values are stored, instead of throwing on an empty stream.
         */
        public Double getMinValue() {
            return values.values().stream()
                .filter(v -> v != null)
                .min(Double::compareTo)
                .orElse(null);
        }
        
        public Double getMaxValue() {
            return values.values().stream()
                .filter(v -> v != null)
                .max(Double::compareTo)
                .orElse(null);
        }
        
        /**
         * Null when empty. Example: 100, 150 and 120 give 370 / 3 ≈ 123.333.
         */
        public Double getAverageValue() {
            List<Double> validValues = values.values().stream()
                .filter(v -> v != null)
                .collect(java.util.ArrayList::new, 
                        java.util.ArrayList::add, 
                        java.util.ArrayList::addAll);
            
            if (validValues.isEmpty()) {
                return null;
            }
            
            double sum = validValues.stream()
                .mapToDouble(Double::doubleValue)
                .sum();
            return sum / validValues.size();
        }
        
        // Getters and setters for baseline calculations
        public Double getBaselineValue() {
            return baselineValue;
        }
        
        public void setBaselineValue(Double baselineValue) {
            this.baselineValue = baselineValue;
        }
        
        public Double getComparisonValue() {
            return comparisonValue;
        }
        
        public void setComparisonValue(Double comparisonValue) {
            this.comparisonValue = comparisonValue;
        }
        
        public Double getDifference() {
            return difference;
        }
        
        public void setDifference(Double difference) {
            this.difference = difference;
        }
        
        public Double getPercentChange() {
            return percentChange;
        }
        
        public void setPercentChange(Double percentChange) {
            this.percentChange = percentChange;
        }
    }
    
    /**
     * Create a new comparison with the specified name and test results.
     * 
     * @param comparisonName Descriptive name for this comparison
     * @param testResults List of test results to compare
     */
    public ComparisonData(String comparisonName, List<TestResult> testResults) {
        this.comparisonName = comparisonName;
        // Copies the list, so later changes to the caller's list do not alter this comparison.
        this.testResults = new ArrayList<>(testResults); // Defensive copy
        this.createdDate = new Date();
        this.metrics = new HashMap<>();
        // Default selection; uses the same key that getUnitForMetric recognises.
        this.selectedMetricType = "hits/sec"; // Default metric
    }
    
    /**
     * Create a comparison ComparisonData from two result lists.
     * Metrics are calculated from the averages of both lists.
     * 
     * @param baseline Baseline test results
     * @param comparison Comparison test results
     */
    public ComparisonData(List<TestResult> baseline, List<TestResult> comparison) {
        // Either list may be null. Baseline results come first in testResults, followed by
        // comparison results.
        this.comparisonName = "Comparison";
        this.testResults = new ArrayList<>();
        
        // Add all results
        if (baseline != null) {
            this.testResults.addAll(baseline);
        }
        if (comparison != null) {
            this.testResults.addAll(comparison);
        }
        
        this.createdDate = new Date();
        this.metrics = new HashMap<>();
        this.selectedMetricType = "hits/sec";
        
        // Calculate comparison metrics
        calculateComparisonMetrics(baseline, comparison);
    }
    
    /**
     * Add a metric comparison for specific test results.
     * 
     * @param metricName Name of the metric being compared
     * @param metric Metric comparison data
     */
    public void addMetric(String metricName, ComparisonMetric metric) {
        if (metricName != null && metric != null) {
            metrics.put(metricName, metric);
        }
    }
    
    /**
     * Get the comparison metric for a specific metric type.
     * 
     * @param metricName Name of the metric
     * @return ComparisonMetric instance or null if not found
     */
    public ComparisonMetric getMetric(String metricName) {
        return metrics.get(metricName);
    }
    
    /**
     * Get all metrics available in this comparison.
     * 
     * @return Map of metric names to ComparisonMetric instances
     */
    public Map<String, ComparisonMetric> getAllMetrics() {
        // Read-only view: callers cannot add metrics through it, but it shows later additions.
        return Collections.unmodifiableMap(metrics);
    }
    
    /**
     * Get all metrics available in this comparison.
     * Alias for getAllMetrics().
     * 
     * @return Map of metric names to ComparisonMetric instances
     */
    public Map<String, ComparisonMetric> getMetrics() {
        return getAllMetrics();
    }
    
    /**
     * Calculate percentage change between two test results for a specific metric.
     * 
     * @param result1 First test result (baseline)
     * @param result2 Second test result (comparison)
     * @param metricName Name of the metric to compare
     * @return Percentage change (positive = result2 is higher, negative = result1 is higher)
     */
    public double calculatePercentageChange(TestResult result1, TestResult result2, String metricName) {
        // Both results must be non-null; a missing metric comes back as null and is handled below.
        Double value1 = result1.getMetric(metricName);
        Double value2 = result2.getMetric(metricName);
        
        // A result of 0.0 also means "not computable": a missing value or a zero baseline.
        // Example: 100 to 150 gives 50.0, and 150 to 100 gives about -33.33.
        if (value1 == null || value2 == null || value1 == 0.0) {
            return 0.0; // Cannot calculate percentage change
        }
        
        return ((value2 - value1) / value1) * 100.0;
    }
    
    /**
     * Calculate comparison metrics between two sets of test results.
     * 
     * @param baseline Baseline test results
     * @param comparison Comparison test results
     */
    private void calculateComparisonMetrics(List<TestResult> baseline, List<TestResult> comparison) {
        if (baseline == null || comparison == null || baseline.isEmpty() || comparison.isEmpty()) {
            return;
        }
        
        // Get all unique metric names
        Set<String> allMetricNames = new HashSet<>();
        for (TestResult result : baseline) {
            allMetricNames.addAll(result.getMetrics().keySet());
        }
        for (TestResult result : comparison) {
            allMetricNames.addAll(result.getMetrics().keySet());
        }
        
        // Calculate metrics for each metric name
        for (String metricName : allMetricNames) {
            // Calculate averages for baseline and comparison
            double baselineAvg = calculateAverage(baseline, metricName);
            double comparisonAvg = calculateAverage(comparison, metricName);
            
            // Create comparison metric
            ComparisonMetric comparisonMetric = new ComparisonMetric(metricName, getUnitForMetric(metricName));
            comparisonMetric.setBaselineValue(baselineAvg);
            comparisonMetric.setComparisonValue(comparisonAvg);
            // Positive means the comparison side is higher.
            comparisonMetric.setDifference(comparisonAvg - baselineAvg);
            
            // Calculate percentage change
            if (baselineAvg != 0.0) {
                comparisonMetric.setPercentChange(((comparisonAvg - baselineAvg) / baselineAvg) * 100.0);
            } else {
                comparisonMetric.setPercentChange(0.0);
            }
            
            metrics.put(metricName, comparisonMetric);
        }
    }
    
    /**
     * Calculate average value for a metric across a list of test results.
     */
    private double calculateAverage(List<TestResult> results, String metricName) {
        // Only results that have the metric are counted. Example: 100, missing and 150 give 125.
        // With none the result is 0.0, the same as a true zero average.
        double sum = 0.0;
        int count = 0;
        
        for (TestResult result : results) {
            Double value = result.getMetric(metricName);
            if (value != null) {
                sum += value;
                count++;
            }
        }
        
        return count > 0 ? sum / count : 0.0;
    }
    
    /**
     * Get appropriate unit for a metric name.
     */
    private String getUnitForMetric(String metricName) {
        // Lower-cased first, so matching ignores case; unknown names get an empty unit.
        switch (metricName.toLowerCase()) {
            case "hits/sec":
                return "hits/sec";
            case "pages/sec":
                return "pages/sec";
            case "bandwidth":
                return "Mbps";
            case "failures":
                return "count";
            case "duration":
                return "ms";
            default:
                return "";
        }
    }
    
    // Getters
    
    public List<TestResult> getTestResults() {
        // Read-only view of the internal list; adding through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(testResults);
    }
    
    public String getComparisonName() {
        return comparisonName;
    }
    
    public Date getCreatedDate() {
        // Hands out a copy, so a caller calling setTime cannot change the stored date.
        return createdDate != null ? new Date(createdDate.getTime()) : null;
    }
    
    public String getSelectedMetricType() {
        return selectedMetricType;
    }
    
    public void setSelectedMetricType(String selectedMetricType) {
        this.selectedMetricType = selectedMetricType;
    }
    
    public int getTestResultCount() {
        return testResults.size();
    }
    
    @Override
    public String toString() {
        return String.format("ComparisonData[%s, %d results, %d metrics]", 
                           comparisonName, testResults.size(), metrics.size());
    }
}
