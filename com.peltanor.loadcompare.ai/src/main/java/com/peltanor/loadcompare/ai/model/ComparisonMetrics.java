/*
 * Holds before-and-after metric values for one named test, plus optional baseline and comparison
 * dates and an overall assessment. addMetricChange wraps each pair of values in a MetricChange,
 * which works out its absolute and percentage differences once, when it is built.
 * getFormattedChange then turns those differences into a signed display string. The assessment
 * starts as STABLE and changes only through updateAssessment or setAssessment.
 */
package com.peltanor.loadcompare.ai.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents comparison metrics between baseline and comparison test results.
 * Used for AI analysis of performance changes.
 */
public class ComparisonMetrics implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String testName;
    private Date baselineDate;
    private Date comparisonDate;
    /**
     * Keyed by metric name, so there is at most one entry per name; a HashMap keeps no insertion
     * order.
     */
    private Map<String, MetricChange> metricChanges;
    private PerformanceAssessment assessment;
    
    public ComparisonMetrics(String testName) {
        this.testName = testName;
        this.metricChanges = new HashMap<>();
        this.assessment = PerformanceAssessment.STABLE;
    }
    
    /**
     * Adds a metric change to the comparison.
     * 
     * @param metricName Name of the metric
     * @param baselineValue Baseline value
     * @param comparisonValue Comparison value
     */
    public void addMetricChange(String metricName, double baselineValue, double comparisonValue) {
        MetricChange change = new MetricChange(metricName, baselineValue, comparisonValue);
        // put replaces any earlier entry under the same name, so adding a metric again keeps only
        // the latest pair of values.
        this.metricChanges.put(metricName, change);
    }
    
    /**
     * Sets the overall performance assessment to stable.
     */
    public void updateAssessment() {
        this.assessment = PerformanceAssessment.STABLE;
    }
    
    // Getters and setters
    public String getTestName() { return testName; }
    public void setTestName(String testName) { this.testName = testName; }
    
    public Date getBaselineDate() { return baselineDate; }
    public void setBaselineDate(Date baselineDate) { this.baselineDate = baselineDate; }
    
    public Date getComparisonDate() { return comparisonDate; }
    public void setComparisonDate(Date comparisonDate) { this.comparisonDate = comparisonDate; }
    
    /**
     * Returns the map held by this object itself, so callers that modify it change this object's
     * contents.
     */
    public Map<String, MetricChange> getMetricChanges() { return metricChanges; }
    
    public List<String> getRegressions() { return new ArrayList<>(); }
    
    public List<String> getImprovements() { return new ArrayList<>(); }
    
    public PerformanceAssessment getAssessment() { return assessment; }
    public void setAssessment(PerformanceAssessment assessment) { this.assessment = assessment; }
    
    /**
     * Performance assessment enumeration.
     */
    public enum PerformanceAssessment {
        IMPROVED("Performance improved compared to baseline"),
        DEGRADED("Performance degraded compared to baseline"),
        MIXED("Mixed results with both improvements and regressions"),
        STABLE("Performance is stable compared to baseline");
        
        private final String description;
        
        PerformanceAssessment(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
    }
    
    /**
     * Represents a change in a specific metric.
     */
    public static class MetricChange implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String metricName;
        private double baselineValue;
        private double comparisonValue;
        private double absoluteChange;
        private double percentageChange;
        
        public MetricChange(String metricName, double baselineValue, double comparisonValue) {
            this.metricName = metricName;
            this.baselineValue = baselineValue;
            this.comparisonValue = comparisonValue;
            // Positive when the comparison value is higher, e.g. baseline 200 and comparison 250
            // give 50.
            this.absoluteChange = comparisonValue - baselineValue;
            
            // The zero check avoids dividing by zero, which with doubles would give Infinity or
            // NaN; 200 to 250 gives (50 / 200) * 100 = 25.0.
            if (baselineValue != 0) {
                this.percentageChange = ((comparisonValue - baselineValue) / baselineValue) * 100.0;
            } else {
                // With a zero baseline, any nonzero comparison value reports exactly 100.0
                // whatever its size or sign, and 0 to 0 reports 0.0.
                this.percentageChange = comparisonValue != 0 ? 100.0 : 0.0;
            }
        }
        
        // Getters
        public String getMetricName() { return metricName; }
        public double getBaselineValue() { return baselineValue; }
        public double getComparisonValue() { return comparisonValue; }
        public double getAbsoluteChange() { return absoluteChange; }
        public double getPercentageChange() { return percentageChange; }
        
        /**
         * Gets formatted percentage change with direction indicator.
         */
        public String getFormattedChange() {
            // Only non-negative changes get an explicit "+"; negative values already print their
            // own minus sign.
            String direction = absoluteChange >= 0 ? "+" : "";
            // Rounds the percentage to one decimal and the absolute change to two, using the
            // default locale's number format: 200 to 250 gives "+25.0% (+50.00)", and 200 to 150
            // gives "-25.0% (-50.00)".
            return String.format("%s%.1f%% (%s%.2f)", direction, percentageChange, direction, absoluteChange);
        }
    }
}
