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
 * Test cases for the ChartManager class.
 */
public class ChartManagerTest {
    
    private ChartManager chartManager;
    private Map<String, Composite> mockChartComposites;
    private Display display;
    private Shell shell;
    
    @Before
    public void setUp() {
        // Create SWT display (required for UI components)
        display = Display.getDefault();
        // Display.getDefault creates the display on the calling thread if none exists, and every
        // widget below must be created on that thread. The shell is the common parent of all
        // composites, so disposing it also disposes them.
        shell = new Shell(display);
        shell.setSize(800, 600);
        shell.setLayout(new GridLayout());
        
        // Create ChartManager instance
        chartManager = new ChartManager();
        
        // Create mock chart composites
        mockChartComposites = new HashMap<>();
        // One composite per name from getChartTypes, keyed by that exact name, so initializeCharts
        // receives an entry for every chart type.
        for (String chartType : chartManager.getChartTypes()) {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayout(new GridLayout());
            mockChartComposites.put(chartType, composite);
        }
    }
    
    @After
    public void tearDown() {
        // Dispose charts
        if (chartManager != null) {
            // This also runs after tests that already disposed the charts, so disposeAllCharts
            // must tolerate repeated calls. Charts are disposed before the shell, while their
            // parent composites still exist.
            chartManager.disposeAllCharts();
        }
        
        // Clean up SWT resources
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }
    
    /**
     * Test that ChartManager returns the correct chart types.
     */
    @Test
    public void testGetChartTypes() {
        String[] chartTypes = chartManager.getChartTypes();
        
        Assert.assertNotNull("Chart types should not be null", chartTypes);
        Assert.assertEquals("Should have 5 chart types", 5, chartTypes.length);
        
        // Verify WPI chart type names
        Assert.assertEquals("First chart should be Hits/Sec vs Users", "Hits/Sec vs Users", chartTypes[0]);
        // Only indexes 0 and 4 are checked here. The full order is pinned in
        // testGetChartTypesReturnsCorrectTypes.
        Assert.assertEquals("Last chart should be Bandwidth vs Users", "Bandwidth vs Users", chartTypes[4]);
    }
    
    /**
     * Test that ChartManager can be initialized without errors.
     */
    @Test
    public void testInitializeCharts() {
        // This test verifies that ChartManager initialization completes without throwing exceptions
        chartManager.initializeCharts(mockChartComposites);
        
        // If we reach this point, initialization succeeded
        Assert.assertTrue("Initialization should complete without errors", true);
    }
    
    /**
     * Test updating charts with empty data.
     */
    @Test
    public void testUpdateAllChartsWithEmptyData() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        List<Object> emptyResults = new ArrayList<>();
        Map<String, Boolean> emptyStates = new HashMap<>();
        
        // This should not throw an exception
        chartManager.updateAllCharts(emptyResults, emptyStates);
        
        // assertTrue(true) only marks the end. The test fails only if updateAllCharts throws.
        Assert.assertTrue("Should handle empty data without errors", true);
    }
    
    /**
     * Test updating charts with null frames.
     */
    @Test
    public void testUpdateAllChartsWithNullFrames() {
        // Don't initialize charts
        
        List<Object> testResults = new ArrayList<>();
        // initializeCharts is never called here, so updateAllCharts runs before any chart has been
        // created.
        Map<String, Boolean> repositoryStates = new HashMap<>();
        
        // This should not throw an exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        Assert.assertTrue("Should handle null frames without errors", true);
    }
    
    /**
     * Test that the dispose method works without errors.
     */
    @Test
    public void testDispose() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // This should not throw an exception
        chartManager.disposeAllCharts();
        
        Assert.assertTrue("Dispose should complete without errors", true);
    }
    
    /**
     * Test chart interface methods with sample data.
     */
    @Test
    public void testUpdateAllChartsWithSampleData() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create sample test results (using Strings as mock objects for testing)
        List<Object> testResults = new ArrayList<>();
        // Plain strings rather than SimpleTreeNode. updateAllCharts takes List<Object>, so
        // elements of an unexpected type must not make it throw.
        testResults.add("Mock Test Result 1");
        testResults.add("Mock Test Result 2");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        // Keys have a leading slash, one enabled and one disabled. No element in the list is
        // linked to either key.
        repositoryStates.put("/repo1", true);
        repositoryStates.put("/repo2", false);
        
        // This should not throw an exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, the interface methods worked
        Assert.assertTrue("Should process sample data without errors", true);
    }
    
    /**
     * Test chart interface methods with SimpleTreeNode objects.
     */
    @Test
    public void testUpdateAllChartsWithSimpleTreeNode() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create sample SimpleTreeNode test results
        List<Object> testResults = new ArrayList<>();
        // The parent is null, so these nodes hang under no repository node.
        SimpleTreeNode mockNode1 = new SimpleTreeNode("Test Result 1", null);
        mockNode1.setTestResult(true);
        testResults.add(mockNode1);
        
        SimpleTreeNode mockNode2 = new SimpleTreeNode("Test Result 2", null);
        mockNode2.setTestResult(true);
        testResults.add(mockNode2);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, the interface methods worked with SimpleTreeNode
        Assert.assertTrue("Should process SimpleTreeNode data without errors", true);
    }
    
    /**
     * Test chart interface methods with null WPI data.
     */
    @Test
    public void testChartDataExtractionWithNullWPIData() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create SimpleTreeNode with null WPI data
        List<Object> testResults = new ArrayList<>();
        SimpleTreeNode mockNode = new SimpleTreeNode("Test Result", null);
        mockNode.setTestResult(true);
        // Set explicitly so the test does not depend on the node's default data value.
        mockNode.setData(null); // Explicitly set to null
        testResults.add(mockNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception and should handle null WPI data gracefully
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, null WPI data was handled gracefully
        Assert.assertTrue("Should handle null WPI data without errors", true);
    }
    
    /**
     * Test chart interface methods with repository enabled state filtering.
     */
    @Test
    public void testRepositoryEnabledStateFiltering() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create sample test results from different repositories
        List<Object> testResults = new ArrayList<>();
        
        // Each result's parent is its repository node, and the map keys below match the parent
        // names exactly. This gives one result under an enabled repository and one under a
        // disabled one.
        SimpleTreeNode repo1 = new SimpleTreeNode("Repository 1", null);
        SimpleTreeNode testResult1 = new SimpleTreeNode("Test Result 1", repo1);
        testResult1.setTestResult(true);
        testResults.add(testResult1);
        
        SimpleTreeNode repo2 = new SimpleTreeNode("Repository 2", null);
        SimpleTreeNode testResult2 = new SimpleTreeNode("Test Result 2", repo2);
        testResult2.setTestResult(true);
        testResults.add(testResult2);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("Repository 1", true);  // Enabled
        repositoryStates.put("Repository 2", false); // Disabled
        
        // This should not throw an exception and should filter based on repository state
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, repository filtering was processed without errors
        Assert.assertTrue("Should handle repository filtering without errors", true);
    }
    
    /**
     * Test chart type retrieval functionality.
     */
    @Test
    public void testGetChartTypesReturnsCorrectTypes() {
        String[] chartTypes = chartManager.getChartTypes();
        
        Assert.assertNotNull("Chart types should not be null", chartTypes);
        Assert.assertEquals("Should have exactly 5 chart types", 5, chartTypes.length);
        
        // Verify WPI chart type names
        Assert.assertEquals("Hits/Sec vs Users", chartTypes[0]);
        // Order is checked index by index, so reordering the array fails this test even with the
        // same names.
        Assert.assertEquals("Page Duration vs Users", chartTypes[1]);
        Assert.assertEquals("Pages/Sec vs Users", chartTypes[2]);
        Assert.assertEquals("Failures vs Users", chartTypes[3]);
        Assert.assertEquals("Bandwidth vs Users", chartTypes[4]);
    }
    
    /**
     * Test handling of large datasets.
     */
    @Test
    public void testChartManagerHandlesLargeDataSets() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create a large dataset for testing
        List<Object> testResults = new ArrayList<>();
        // 100 nodes, all with null parents. Only the absence of an exception is checked, with no
        // time bound.
        for (int i = 0; i < 100; i++) {
            SimpleTreeNode mockNode = new SimpleTreeNode("Test Result " + i, null);
            mockNode.setTestResult(true);
            testResults.add(mockNode);
        }
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // This should not throw an exception even with large dataset
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // If we get here, large dataset was handled without errors
        Assert.assertTrue("Should handle large datasets without errors", true);
    }
    
    /**
     * Test memory cleanup and resource disposal.
     */
    @Test
    public void testChartManagerMemoryCleanup() {
        // Initialize charts first
        chartManager.initializeCharts(mockChartComposites);
        
        // Create some test data
        List<Object> testResults = new ArrayList<>();
        // Charts hold data before disposal. disposeAllCharts is then called twice to check that a
        // second call on already disposed charts does not throw. tearDown then calls it a third
        // time.
        SimpleTreeNode mockNode = new SimpleTreeNode("Test Result", null);
        mockNode.setTestResult(true);
        testResults.add(mockNode);
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("repo1", true);
        
        // Update charts with data
        chartManager.updateAllCharts(testResults, repositoryStates);
        
        // Dispose all charts - should not throw exception
        chartManager.disposeAllCharts();
        
        // Test that we can still call dispose again (should be safe)
        chartManager.disposeAllCharts();
        
        // Verify disposal completed without error
        Assert.assertTrue("Memory cleanup should complete without errors", true);
    }
}
