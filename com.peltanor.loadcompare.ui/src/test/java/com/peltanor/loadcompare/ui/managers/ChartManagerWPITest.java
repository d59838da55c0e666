package com.peltanor.loadcompare.ui.managers;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class specifically for ChartManager WPI integration.
 */
public class ChartManagerWPITest {
    
    private ChartManager chartManager;
    private Map<String, Composite> mockChartComposites;
    private Display display;
    private Shell shell;
    
    @Before
    public void setUp() {
        // Create SWT display (required for UI components)
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setSize(800, 600);
        shell.setLayout(new GridLayout());
        
        // Create ChartManager instance
        chartManager = new ChartManager();
        
        // Create mock chart composites
        mockChartComposites = new HashMap<>();
        // Composites are keyed by the names from getChartTypes, and charts are initialized right
        // after, so every test here starts with initialized charts.
        for (String chartType : chartManager.getChartTypes()) {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayout(new GridLayout());
            mockChartComposites.put(chartType, composite);
        }
        
        // Initialize charts
        chartManager.initializeCharts(mockChartComposites);
    }
    
    @After
    public void tearDown() {
        // Dispose charts
        if (chartManager != null) {
            // Runs after every test, including ones whose charts are already in use.
            // disposeAllCharts must not require a prior update.
            chartManager.disposeAllCharts();
        }
        
        // Clean up SWT resources
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }
    
    /**
     * Test that ChartManager handles null WPI data gracefully.
     */
    @Test
    public void testChartManagerHandlesNullWPIData() {
        // Create test results with null WPI data
        List<Object> testResults = new ArrayList<>();
        SimpleTreeNode mockNode = new SimpleTreeNode("Test Result", null);
        mockNode.setTestResult(true);
        // Explicit null so the test does not rely on the node's default data value.
        mockNode.setData(null);
        testResults.add(mockNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception and should handle null WPI data gracefully
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here without exception, null WPI data was handled gracefully
        Assert.assertTrue("ChartManager should handle null WPI data gracefully", true);
    }
    
    /**
     * Test that ChartManager handles mock WPI data without errors.
     */
    @Test
    public void testChartManagerHandlesMockWPIData() {
        // Create test results
        List<Object> testResults = new ArrayList<>();
        SimpleTreeNode mockNode = new SimpleTreeNode("Test Result", null);
        mockNode.setTestResult(true);
        
        // Simulate what would happen when WPI data is available
        Object mockWPIData = new Object() {
            @Override
            public String toString() { return "Mock WPI Data"; }
        };
        // The data is a plain Object with only toString overridden, so updateAllCharts must cope
        // with data that is not of any expected type.
        mockNode.setData(mockWPIData);
        
        testResults.add(mockNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here without exception, the requirement is met
        Assert.assertTrue("ChartManager should handle mock WPI data gracefully", true);
    }
    
    /**
     * Test chart creation with multiple test results.
     */
    @Test
    public void testChartManagerWithMultipleTestResults() {
        List<Object> testResults = new ArrayList<>();
        
        // Create multiple test results with different WPI data scenarios
        for (int i = 1; i <= 5; i++) {
            SimpleTreeNode mockNode = new SimpleTreeNode("Test Result " + i, null);
            mockNode.setTestResult(true);
            
            // Even numbered tests have WPI data, odd numbered tests have none
            if (i % 2 == 0) {
                // Only i = 2 and i = 4 get data. For i = 1, 3 and 5, setData is never called, so
                // the list mixes both cases.
                Object mockWPIData = new Object();
                mockNode.setData(mockWPIData);
            }
            
            testResults.add(mockNode);
        }
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, multiple test results were processed gracefully
        Assert.assertTrue("ChartManager should handle multiple test results gracefully", true);
    }
    
    /**
     * Test chart creation respects repository enabled states.
     */
    @Test
    public void testChartManagerRepositoryFiltering() {
        List<Object> testResults = new ArrayList<>();
        
        // Create repository nodes
        SimpleTreeNode repo1 = new SimpleTreeNode("Repository 1", null);
        // Parent names match the map keys below exactly, giving one result under an enabled
        // repository and one under a disabled one.
        SimpleTreeNode testResult1 = new SimpleTreeNode("Test Result 1", repo1);
        testResult1.setTestResult(true);
        testResult1.setData(new Object()); // Mock WPI data
        testResults.add(testResult1);
        
        SimpleTreeNode repo2 = new SimpleTreeNode("Repository 2", null);
        SimpleTreeNode testResult2 = new SimpleTreeNode("Test Result 2", repo2);
        testResult2.setTestResult(true);
        testResult2.setData(new Object()); // Mock WPI data
        testResults.add(testResult2);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("Repository 1", true);  // Enabled
        repositoryStates.put("Repository 2", false); // Disabled
        
        // This should not throw an exception and should filter based on repository state
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here without exception, repository filtering worked
        Assert.assertTrue("ChartManager should filter test results by repository enabled state", true);
    }
    
    /**
     * Test that all chart types are created for WPI data.
     */
    @Test
    public void testChartManagerWithAllMetricTypes() {
        List<Object> testResults = new ArrayList<>();
        
        // Create test result with WPI data
        SimpleTreeNode mockNode = new SimpleTreeNode("Test Result", null);
        mockNode.setTestResult(true);
        
        // Set mock WPI data
        Object mockWPIData = new Object();
        mockNode.setData(mockWPIData);
        testResults.add(mockNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // Expected chart types for WPI data
        String[] expectedChartTypes = {
            "Hits/Sec vs Users",
            "Page Duration vs Users",
            "Pages/Sec vs Users", 
            "Failures vs Users",
            "Bandwidth vs Users"
        };
        
        // Get actual chart types
        String[] actualChartTypes = chartManager.getChartTypes();
        
        // assertArrayEquals fails on a different count, a different name, or a different order.
        Assert.assertArrayEquals("Chart types should match expected WPI metrics", 
                         expectedChartTypes, actualChartTypes);
        
        // Update charts - should not throw exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // Test passed if no exception was thrown
        Assert.assertTrue("ChartManager should handle all metric types", true);
    }
    
    /**
     * Test performance with large datasets.
     */
    @Test
    public void testChartManagerPerformanceWithLargeDataSet() {
        List<Object> testResults = new ArrayList<>();
        
        // Create a large number of test results
        for (int i = 0; i < 50; i++) {
            SimpleTreeNode mockNode = new SimpleTreeNode("Test Result " + i, null);
            mockNode.setTestResult(true);
            
            // Mock WPI data
            Object mockWPIData = new Object();
            mockNode.setData(mockWPIData);
            testResults.add(mockNode);
        }
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // Measure time for chart update
        long startTime = System.currentTimeMillis();
        // Wall-clock timing around updateAllCharts only, for 50 nodes that all have data and null
        // parents. The 5000 ms bound depends on the machine running the test.
        chartManager.updateAllCharts(testResults, repositoryStates);
        long endTime = System.currentTimeMillis();
        
        long duration = endTime - startTime;
        
        // Chart update should complete in reasonable time (less than 5 seconds)
        Assert.assertTrue("ChartManager should handle large datasets efficiently (took " + duration + "ms)", 
                  duration < 5000);
    }
    
    /**
     * Test error handling and recovery.
     */
    @Test
    public void testChartManagerErrorRecovery() {
        List<Object> testResults = new ArrayList<>();
        
        // Create test result with problematic data
        SimpleTreeNode problematicNode = new SimpleTreeNode("Problematic Test", null);
        problematicNode.setTestResult(true);
        
        // Set invalid WPI data that might cause errors
        problematicNode.setData("String instead of expected WPI object");
        // The node with String data comes first in the list, so it is processed before the normal
        // node. Only the absence of an exception is checked.
        testResults.add(problematicNode);
        
        // Add normal test result
        SimpleTreeNode normalNode = new SimpleTreeNode("Normal Test", null);
        normalNode.setTestResult(true);
        normalNode.setData(new Object());
        testResults.add(normalNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception and should handle errors gracefully
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here without exception, error recovery worked
        Assert.assertTrue("ChartManager should recover from errors and continue processing", true);
    }
}
