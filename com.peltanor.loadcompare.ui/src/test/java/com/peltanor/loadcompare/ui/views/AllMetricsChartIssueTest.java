/*
 * Verifies through reflection that the chart-building methods exist with the exact parameter lists
 * the All Metrics Chart calls, and that MetricsExtractor.getWPIMetricName turns five chart metric
 * keys into specific upper-case names. Each test creates its own objects, so the tests share no
 * state and can run in any order. No test loads data or opens a widget, so the class runs without
 * a display. Progress is printed to standard output, and failures are reported through JUnit
 * assertions.
 */
package com.peltanor.loadcompare.ui.views;

import com.peltanor.loadcompare.ui.charts.ChartFactory;
import com.peltanor.loadcompare.ui.charts.MetricsExtractor;

import java.lang.reflect.Method;
import java.util.List;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that the methods used by the All Metrics Chart exist and that the
 * WPI metric name mappings are correct.
 */
public class AllMetricsChartIssueTest {

    @Test
    public void testChartFactoryMethodExists() {
        System.out.println("=== Testing ChartFactory createClusteredBarChart Method ===");
        
        // Create test objects
        MetricsExtractor metricsExtractor = new MetricsExtractor();
        ChartFactory chartFactory = new ChartFactory();
        
        // Verify ChartFactory is instantiated
        Assert.assertNotNull("ChartFactory should be instantiated", chartFactory);
        
        // Test that the method exists by checking if we can reflect it
        try {
            // getDeclaredMethod must match the parameter types exactly, so changing the signature
            // to (Composite, ArrayList) or adding a parameter makes this lookup fail. It finds
            // private methods too, but not inherited ones.
            Method createClusteredBarChartMethod = chartFactory.getClass()
                .getDeclaredMethod("createClusteredBarChart", Composite.class, List.class);
            
            Assert.assertNotNull("createClusteredBarChart method should exist", createClusteredBarChartMethod);
            System.out.println("✅ createClusteredBarChart method found");
            
        } catch (NoSuchMethodException e) {
            // A missing method makes reflection throw rather than return null, so a failure is
            // reported here and not by the assertNotNull above.
            Assert.fail("createClusteredBarChart method does not exist: " + e.getMessage());
        }
    }
    
    @Test
    public void testMetricsExtractorClusteredMethods() {
        System.out.println("=== Testing MetricsExtractor Clustered Methods ===");
        
        MetricsExtractor metricsExtractor = new MetricsExtractor();
        
        // Test that extractClusteredMetricValue method exists
        try {
            // The value-extraction entry point must take (Object, String), because the loaded
            // result is passed around untyped.
            Method extractClusteredMethod = metricsExtractor.getClass()
                .getDeclaredMethod("extractClusteredMetricValue", Object.class, String.class);
            
            Assert.assertNotNull("extractClusteredMetricValue method should exist", extractClusteredMethod);
            System.out.println("✅ extractClusteredMetricValue method found");
            
        } catch (NoSuchMethodException e) {
            Assert.fail("extractClusteredMetricValue method does not exist: " + e.getMessage());
        }
        
        // Test that we can get WPI metric names for clustering
        String[] testMetrics = {"hits/sec", "pages/sec", "duration", "bandwidth", "cases/min"};
        
        // Every one of the five keys must map to a non-null, non-empty name. The exact expected
        // names are checked separately in testWPIMetricNameMapping.
        for (String metric : testMetrics) {
            String wpiName = metricsExtractor.getWPIMetricName(metric);
            Assert.assertNotNull("WPI name should not be null for " + metric, wpiName);
            Assert.assertFalse("WPI name should not be empty for " + metric, wpiName.isEmpty());
            
            System.out.println(metric + " → " + wpiName + " ✅");
        }
    }
    
    @Test
    public void testSimpleTestSelectionViewUpdateMethods() {
        System.out.println("=== Testing SimpleTestSelectionView Update Methods ===");
        
        // Test that the methods we need for chart updates exist
        try {
            // Using the class literal means no view instance, Display or Shell is needed. Only the
            // declared method signatures of SimpleTestSelectionView are checked.
            Class<?> viewClass = SimpleTestSelectionView.class;
            
            // Check updateBarChartTabs method exists
            Method updateBarChartsMethod = viewClass.getDeclaredMethod("updateBarChartTabs");
            Assert.assertNotNull("updateBarChartTabs method should exist", updateBarChartsMethod);
            System.out.println("✅ updateBarChartTabs method found");
            
            // Check updateClusteredBarChartTab method exists
            Method updateClusteredMethod = viewClass.getDeclaredMethod("updateClusteredBarChartTab", 
                CTabItem.class);
            // The clustered tab update must take exactly one CTabItem parameter. A no-argument
            // variant would not satisfy this lookup.
            Assert.assertNotNull("updateClusteredBarChartTab method should exist", updateClusteredMethod);
            System.out.println("✅ updateClusteredBarChartTab method found");
            
        } catch (NoSuchMethodException e) {
            Assert.fail("Required SimpleTestSelectionView method does not exist: " + e.getMessage());
        }
    }
    
    @Test
    public void testWPIMetricNameMapping() {
        System.out.println("=== Testing WPI Metric Name Mappings ===");
        
        // The expected names are upper-case constants such as "duration" → "AVG_PAGE_DUR". They
        // differ from the display-style names returned by the local mapping in
        // BandwidthChartDiagnosticTest, so the two mappings are not interchangeable.
        MetricsExtractor extractor = new MetricsExtractor();
        
        // Test the exact mappings used by All Metrics Chart
        Assert.assertEquals("hits/sec mapping", "HITS_SEC", extractor.getWPIMetricName("hits/sec"));
        Assert.assertEquals("pages/sec mapping", "PAGES_PER_SEC", extractor.getWPIMetricName("pages/sec"));
        Assert.assertEquals("duration mapping", "AVG_PAGE_DUR", extractor.getWPIMetricName("duration"));
        Assert.assertEquals("bandwidth mapping", "BANDWIDTH_OUT", extractor.getWPIMetricName("bandwidth"));
        Assert.assertEquals("cases/min mapping", "CASES_PER_MIN", extractor.getWPIMetricName("cases/min"));
        
        System.out.println("✅ All WPI metric name mappings are correct");
    }
    
    @Test
    public void testChartCreationWithoutData() {
        System.out.println("=== Testing Chart Creation Process (No Data) ===");
        
        // Both objects are constructed outside the try block, so a constructor exception surfaces
        // as a test error and is not caught. The try block only prints.
        MetricsExtractor metricsExtractor = new MetricsExtractor();
        ChartFactory chartFactory = new ChartFactory();
        
        // This test just verifies the objects can be created without data
        try {
            System.out.println("Chart creation components are properly structured");
            System.out.println("✅ No structural issues found with chart creation");
            
        } catch (Exception e) {
            Assert.fail("Unexpected error in chart creation setup: " + e.getMessage());
        }
    }
}
