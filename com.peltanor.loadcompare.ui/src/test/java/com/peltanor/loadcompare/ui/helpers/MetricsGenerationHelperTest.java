package com.peltanor.loadcompare.ui.helpers;

import org.jfree.data.xy.XYSeries;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for MetricsGenerationHelper
 */
public class MetricsGenerationHelperTest {
    
    /**
     * Each test builds its own series and mock result, so no shared fixture is needed here.
     */
    @Before
    public void setUp() {
    }

    /**
     * Test createRealisticMetricDataPoints with valid data for hits/sec
     */
    @Test
    public void testCreateRealisticMetricDataPointsHitsSec() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object with getMaxUsers() and isComplete() methods
        Object mockWpiResult = createMockWpiResult("1000", "true");
        
        // Test the method
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "hits/sec");
        
        // Verify that data points were added
        Assert.assertTrue("Series should have data points for hits/sec", series.getItemCount() > 0);
        // The other metric tests only require at least one point, so the exact count per metric is
        // not fixed; the printed count is for inspection only.
        System.out.println("Added " + series.getItemCount() + " data points for hits/sec test");
    }

    /**
     * Test createRealisticMetricDataPoints with valid data for duration
     */
    @Test
    public void testCreateRealisticMetricDataPointsDuration() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object
        Object mockWpiResult = createMockWpiResult("800", "true");
        
        // Test the method
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "duration");
        
        // Verify that data points were added
        Assert.assertTrue("Series should have data points for duration", series.getItemCount() > 0);
        System.out.println("Added " + series.getItemCount() + " data points for duration test");
    }

    /**
     * Test createRealisticMetricDataPoints with valid data for pages/sec
     */
    @Test
    public void testCreateRealisticMetricDataPointsPages() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object
        Object mockWpiResult = createMockWpiResult("1200", "true");
        
        // Test the method
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "pages/sec");
        
        // Verify that data points were added
        Assert.assertTrue("Series should have data points for pages/sec", series.getItemCount() > 0);
        System.out.println("Added " + series.getItemCount() + " data points for pages/sec test");
    }

    /**
     * Test createRealisticMetricDataPoints with valid data for bandwidth
     */
    @Test
    public void testCreateRealisticMetricDataPointsBandwidth() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object
        Object mockWpiResult = createMockWpiResult("600", "true");
        
        // Test the method
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "bandwidth");
        
        // Verify that data points were added
        Assert.assertTrue("Series should have data points for bandwidth", series.getItemCount() > 0);
        System.out.println("Added " + series.getItemCount() + " data points for bandwidth test");
    }

    /**
     * Test createRealisticMetricDataPoints with incomplete test
     */
    @Test
    public void testCreateRealisticMetricDataPointsIncompleteTest() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object that is incomplete
        Object mockWpiResult = createMockWpiResult("500", "false");
        
        // Test the method
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "bandwidth");
        
        // Verify that only one data point was added
        Assert.assertEquals("Series should have 1 data point for incomplete test", 1, series.getItemCount());
        // A result whose isComplete value is "false" must yield exactly one point; this uses the
        // bandwidth metric with 500 users.
        System.out.println("Added " + series.getItemCount() + " data point for incomplete test");
    }

    /**
     * Test createRealisticMetricDataPoints with invalid data
     */
    @Test
    public void testCreateRealisticMetricDataPointsInvalidNumbers() {
        // Create a test series
        XYSeries series = new XYSeries("Test");
        
        // Create a mock WPI result object with invalid number
        Object mockWpiResult = createMockWpiResult("invalid", "true");
        
        // Test the method - this should not throw an exception
        MetricsGenerationHelper.createRealisticMetricDataPoints(mockWpiResult, series, "TestName", "hits/sec");
        
        // Verify that no data points were added due to invalid input
        Assert.assertEquals("Series should have no data points for invalid input", 0, series.getItemCount());
        // A maxUsers value that cannot be parsed must leave the series empty, and any exception
        // escaping the helper fails this test.
        System.out.println("Correctly handled invalid input - no data points added");
    }

    /**
     * Helper method to create a mock WPI result object
     */
    private Object createMockWpiResult(String maxUsers, String isComplete) {
        // Anonymous object exposing the methods the helper looks up by reflection
        return new Object() {
            // Both getters return Strings, including isComplete, so the helper has to parse them
            // itself; passing "invalid" for maxUsers exercises that parse failing.
            public String getMaxUsers() { return maxUsers; }
            public String isComplete() { return isComplete; }
        };
    }
}
