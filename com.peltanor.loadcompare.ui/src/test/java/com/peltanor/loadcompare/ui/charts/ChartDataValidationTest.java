/*
 * Maps each chart title to a metric key and checks one in-range value and one or two out-of-range
 * values against per-metric bounds. testMetricValueValidationRanges passes five titles to
 * testMetricValueValidation, which resolves the key with getMetricTypeFromChartType and asserts
 * results from the private validateMetricValue held in this test.
 */
package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ui.managers.ChartManager;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for metric value validation ranges used with chart data.
 */
public class ChartDataValidationTest {
    
    private ChartManager chartManager;
    
    @Before
    public void setUp() throws Exception {
        chartManager = new ChartManager();
    }
    
    @Test
    public void testMetricValueValidationRanges() {
        System.out.println("\n=== Metric Value Validation Test ===");
        
        // Test valid ranges for different metrics
        testMetricValueValidation("Hits/Sec vs Users");
        testMetricValueValidation("Page Duration vs Users");
        testMetricValueValidation("Pages/Sec vs Users");
        testMetricValueValidation("Bandwidth vs Users");
        testMetricValueValidation("Failures vs Users");
        
        // Reached only when every assertion above held, since a failed JUnit assertion throws and
        // ends the test.
        System.out.println("✅ All metric validation tests passed");
    }
    
    /**
     * Each block runs only when the key matches, so a title that maps to "unknown" runs no
     * assertions and passes silently.
     */
    private void testMetricValueValidation(String chartType) {
        String metricType = getMetricTypeFromChartType(chartType);
        
        // Test valid and invalid values
        if ("hits/sec".equals(metricType)) {
            assertTrue("Reasonable hits/sec should be valid", 
                      validateMetricValue(1827.7, metricType));
            // 73730389.0 is above the 1,000,000 cap for hits/sec, so the validator returns false.
            assertFalse("Inflated hits/sec should be invalid", 
                       validateMetricValue(73730389.0, metricType));
            assertFalse("Negative hits/sec should be invalid", 
                       validateMetricValue(-100.0, metricType));
        }
        
        if ("duration".equals(metricType)) {
            assertTrue("Reasonable duration should be valid", 
                      validateMetricValue(2.5, metricType));
            // 1000.0 exceeds the 300 cap for duration; 2.5 sits inside the inclusive 0 to 300
            // range.
            assertFalse("Excessive duration should be invalid", 
                       validateMetricValue(1000.0, metricType));
            assertFalse("Negative duration should be invalid", 
                       validateMetricValue(-1.0, metricType));
        }
        
        if ("pages/sec".equals(metricType)) {
            assertTrue("Reasonable pages/sec should be valid", 
                      validateMetricValue(104.35, metricType));
            assertFalse("Excessive pages/sec should be invalid", 
                       validateMetricValue(50000.0, metricType));
        }
        
        if ("bandwidth".equals(metricType)) {
            assertTrue("Reasonable bandwidth should be valid", 
                      validateMetricValue(283.7, metricType));
            assertFalse("Excessive bandwidth should be invalid", 
                       validateMetricValue(50000.0, metricType));
        }
        
        if ("failures".equals(metricType)) {
            assertTrue("Reasonable failures should be valid", 
                      validateMetricValue(864.0, metricType));
            assertFalse("Excessive failures should be invalid", 
                       validateMetricValue(500000.0, metricType));
        }
    }
    
    /**
     * The checks run in order and the first match wins, so "Page Duration vs Users" becomes
     * "duration" before the pages/sec test is tried; a title containing both "Duration" and
     * "Pages"/"Sec" would also map to duration.
     */
    private String getMetricTypeFromChartType(String chartType) {
        if (chartType.contains("Hits") && chartType.contains("Sec")) {
            return "hits/sec";
        } else if (chartType.contains("Duration")) {
            return "duration";
        } else if (chartType.contains("Pages") && chartType.contains("Sec")) {
            return "pages/sec";
        } else if (chartType.contains("Bandwidth")) {
            return "bandwidth";
        } else if (chartType.contains("Failures")) {
            return "failures";
        } else {
            return "unknown";
        }
    }
    
    /**
     * Bounds are inclusive at both ends, so 0 and each cap are valid, and any negative value fails
     * for every known key.
     */
    private boolean validateMetricValue(double value, String metricType) {
        // Check for infinite or NaN values
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return false;
        }
        
        // Validate based on metric type
        switch (metricType) {
            case "hits/sec":
                return value >= 0 && value <= 1000000; // Max 1M hits/sec
                
            case "pages/sec":
                return value >= 0 && value <= 10000; // Max 10K pages/sec
                
            case "duration":
                return value >= 0 && value <= 300; // Max 300
                
            case "bandwidth":
                return value >= 0 && value <= 10000; // Max 10K
                
            case "failures":
                return value >= 0 && value <= 100000; // Max 100K failures
                
            default:
                return true; // Unknown metrics pass validation
        }
    }
}
