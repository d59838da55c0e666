package com.peltanor.loadcompare.ui.test;

import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple builder for test results with reasonable defaults.
 */
public class TestResultBuilder {
    
    /**
     * These defaults let build() succeed with no setters called.
     */
    private String name = "Test";
    private String displayName = "Test";
    private Date executionDate = new Date();
    private String repositoryPath = "/test/repo";
    /**
     * Stays non-null unless withWpiTestResult(null) is called explicitly.
     */
    private Object wpiTestResult = new Object(); // Default non-null
    private int userLevel = 100;
    private String status = "Completed";
    /**
     * Metrics accumulate across calls. Reusing a name replaces its earlier value.
     */
    private Map<String, Double> metrics = new HashMap<>();
    
    /**
     * Set the test name.
     */
    public TestResultBuilder withName(String name) {
        this.name = name;
        // To use a different display name, call withDisplayName after withName, since this line
        // overwrites it.
        this.displayName = name; // Keep in sync by default
        return this;
    }
    
    /**
     * Set the display name (if different from test name).
     */
    public TestResultBuilder withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
    
    /**
     * Set the execution date.
     */
    public TestResultBuilder withExecutionDate(Date date) {
        this.executionDate = date;
        return this;
    }
    
    /**
     * Set the repository path.
     */
    public TestResultBuilder withRepositoryPath(String path) {
        this.repositoryPath = path;
        return this;
    }
    
    /**
     * Set the WPI test result object.
     */
    public TestResultBuilder withWpiTestResult(Object wpiResult) {
        this.wpiTestResult = wpiResult;
        return this;
    }
    
    /**
     * Set the user load level.
     */
    public TestResultBuilder withUserLevel(int level) {
        this.userLevel = level;
        return this;
    }
    
    /**
     * Set the test status.
     */
    public TestResultBuilder withStatus(String status) {
        this.status = status;
        return this;
    }
    
    /**
     * Add a single metric.
     */
    public TestResultBuilder withMetric(String name, Double value) {
        this.metrics.put(name, value);
        return this;
    }
    
    /**
     * Add multiple metrics at once.
     */
    public TestResultBuilder withMetrics(Map<String, Double> metrics) {
        // A null map throws NullPointerException.
        this.metrics.putAll(metrics);
        return this;
    }
    
    /**
     * Build the TestResult object.
     */
    public TestResult build() {
        // Each call creates a new TestResult from the current field values. Metrics are added in
        // HashMap order, not insertion order.
        TestResult result = new TestResult(name, displayName, executionDate, 
                                         repositoryPath, wpiTestResult, userLevel, status);
        
        // Add all metrics
        for (Map.Entry<String, Double> entry : metrics.entrySet()) {
            result.addMetric(entry.getKey(), entry.getValue());
        }
        
        return result;
    }
    
    /**
     * Quick builder for simple test cases with just name and data.
     */
    public static TestResult createSimple(String name, int userLevel, Map<String, Double> metrics) {
        return new TestResultBuilder()
            .withName(name)
            .withUserLevel(userLevel)
            .withMetrics(metrics)
            .build();
    }
    
    /**
     * Quick builder for a test with a single metric.
     */
    public static TestResult createWithMetric(String name, int userLevel, String metricName, Double metricValue) {
        TestResultBuilder builder = new TestResultBuilder()
            .withName(name)
            .withUserLevel(userLevel);
            
        // A null value adds no entry at all, whereas withMetric would store the null.
        if (metricValue != null) {
            builder.withMetric(metricName, metricValue);
        }
        
        return builder.build();
    }
}
