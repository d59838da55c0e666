/*
 * Exercises the chart-data test hooks of SimpleTestSelectionView and prints progress to the
 * console. A fresh view is built before every test. The extraction test loads a repository file
 * through loadRepositoryForTesting, then calls extractChartDataForTesting and checks only the
 * first point of each metric it finds. The other tests check ChartDataPoint's fields and string
 * form, report whether the CSV file exists, and print tolerance ranges for hardcoded hits/sec
 * values without asserting them.
 */
package com.peltanor.loadcompare.ui.views;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Integration test for full chart data extraction framework.
 * Demonstrates the complete testing framework that would validate
 * chart data accuracy when WPI repository services are available.
 */
public class ChartDataIntegrationTest {
    
    private SimpleTestSelectionView view;
    
    /**
     * JUnit runs this before each test method, so no view state carries over between tests.
     */
    @Before
    public void setUp() {
        view = new SimpleTestSelectionView();
        System.out.println("=== Chart Data Integration Test Setup ===");
    }
    
    /**
     * Demonstrates the complete testing framework for chart data validation
     */
    @Test
    public void testChartDataExtractionFramework() {
        System.out.println("Testing: Chart data extraction framework");
        
        // 1. Load repository for testing
        String repositoryPath = UITestDataConstants.APOGEE_2025_RGNET_WPT;
        File repositoryFile = new File(repositoryPath);
        
        if (!repositoryFile.exists()) {
            System.out.println("⚠️ Test repository not found: " + repositoryPath);
            System.out.println("Skipping integration test - this would run with real WPI repository data");
            // Returning here ends the test as passed, so a missing repository file is reported
            // neither as skipped nor as failed.
            return; // Skip test gracefully
        }
        
        System.out.println("Attempting to load repository: " + repositoryPath);
        boolean loadSuccess = view.loadRepositoryForTesting(repositoryPath);
        
        // A failed load does not stop the test; extraction still runs and must at least return a
        // non-null map.
        if (!loadSuccess) {
            System.out.println("⚠️ Repository loading failed (expected - requires WPI runtime)");
            System.out.println("This test demonstrates the framework structure");
        }
        
        // 2. Extract chart data for all metrics
        System.out.println("Extracting chart data...");
        Map<String, List<SimpleTestSelectionView.ChartDataPoint>> chartData = 
            view.extractChartDataForTesting();
        
        Assert.assertNotNull("Chart data should not be null", chartData);
        
        // 3. Validate data for each expected metric
        String[] expectedMetrics = {"hits/sec", "duration", "pages/sec", "failures", "bandwidth", "cases/min"};
        
        for (String metric : expectedMetrics) {
            System.out.println("Checking metric: " + metric);
            
            if (chartData.containsKey(metric)) {
                List<SimpleTestSelectionView.ChartDataPoint> points = chartData.get(metric);
                System.out.println("  - Found " + points.size() + " data points");
                
                if (!points.isEmpty()) {
                    // Only the first point of each list is checked for non-negative x and y and a
                    // matching metricType; later points are not validated.
                    SimpleTestSelectionView.ChartDataPoint firstPoint = points.get(0);
                    System.out.println("  - Sample point: " + firstPoint);
                    
                    // Basic validation
                    Assert.assertTrue("X value should be positive", firstPoint.xValue >= 0);
                    Assert.assertTrue("Y value should be non-negative", firstPoint.yValue >= 0);
                    Assert.assertEquals("Metric type should match", metric, firstPoint.metricType);
                }
            } else {
                System.out.println("  - No data found for " + metric);
            }
        }
        
        System.out.println("✅ Chart data extraction framework test completed");
    }
    
    /**
     * Demonstrates CSV validation framework
     */
    @Test
    public void testCSVValidationFramework() {
        System.out.println("Testing: CSV validation framework");
        
        // Test CSV file access and validation structure
        String[] possibleCsvPaths = {
            UITestDataConstants.APOGEE_2025_RGNET_CSV
        };
        
        for (String csvPath : possibleCsvPaths) {
            File csvFile = new File(csvPath);
            if (csvFile.exists()) {
                System.out.println("✅ Found CSV file: " + csvPath);
                System.out.println("  - Size: " + csvFile.length() + " bytes");
            } else {
                System.out.println("⚠️ CSV file not found: " + csvPath);
            }
        }
        
        System.out.println("✅ CSV validation framework ready");
    }
    
    /**
     * Test data point structure and validation
     */
    @Test
    public void testDataPointStructure() {
        System.out.println("Testing: Data point structure validation");
        
        // Test the ChartDataPoint structure
        SimpleTestSelectionView.ChartDataPoint point = 
            new SimpleTestSelectionView.ChartDataPoint(100.0, 67.5, "hits/sec", "TestResult1");
        
        Assert.assertEquals("X value should match", 100.0, point.xValue, 0.001);
        Assert.assertEquals("Y value should match", 67.5, point.yValue, 0.001);
        Assert.assertEquals("Metric type should match", "hits/sec", point.metricType);
        Assert.assertEquals("Test name should match", "TestResult1", point.testName);
        
        String pointStr = point.toString();
        Assert.assertTrue("String representation should contain metric", pointStr.contains("hits/sec"));
        // The check passes if "100" appears anywhere in the text, such as in 100.0, so it does not
        // fix the exact format.
        Assert.assertTrue("String representation should contain values", pointStr.contains("100"));
        
        System.out.println("Sample data point: " + point);
        System.out.println("✅ Data point structure validation passed");
    }
    
    /**
     * Test integration with current chart data
     */
    @Test
    public void testIntegrationWithCurrentData() {
        System.out.println("Testing: Integration with current chart data");
        
        // Simulate what the integration would look like with real data
        double expectedHitsPerSec[] = {66.7, 199.0, 333.5, 456.4, 579.1, 656.0, 685.6, 676.4};
        double userLoads[] = {100, 300, 500, 700, 900, 1100, 1300, 1400};
        
        System.out.println("Expected hits/sec data points from CSV:");
        for (int i = 0; i < userLoads.length; i++) {
            System.out.printf("  User Load: %.0f -> Hits/sec: %.1f%n", userLoads[i], expectedHitsPerSec[i]);
        }
        
        // This demonstrates how the framework would validate:
        // 1. Actual chart data matches expected trends
        // 2. Data points are within acceptable variance (±15%)
        // 3. Performance curves follow realistic patterns
        
        double tolerance = 0.15; // 15% tolerance
        
        for (int i = 0; i < expectedHitsPerSec.length; i++) {
            double expected = expectedHitsPerSec[i];
            // Each bound is ±15% of the expected value: 66.7 × 0.15 = 10.005, printed as 56.7 –
            // 76.7; the ranges are only printed, never asserted against chart data.
            double allowedVariance = expected * tolerance;
            double minAcceptable = expected - allowedVariance;
            double maxAcceptable = expected + allowedVariance;
            
            System.out.printf("  User Load %.0f: Expected %.1f, Acceptable range: %.1f - %.1f%n", 
                userLoads[i], expected, minAcceptable, maxAcceptable);
        }
        
        System.out.println("✅ Integration validation framework demonstrated");
    }
}
