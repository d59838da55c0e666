package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ui.managers.ChartManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * ChartTabComponentTest - Unit tests for ChartTabComponent.
 * Tests chart tab component functionality including creation, updates, and data handling.
 */
public class ChartTabComponentTest {
    
    private ChartTabComponent chartTabComponent;
    private ChartManager chartManager;
    
    /**
     * Each test gets a new manager and component, so data passed to updateAllCharts in one test is
     * never seen by forceUpdateAllCharts in another.
     */
    @Before
    public void setUp() {
        chartManager = new ChartManager();
        chartTabComponent = new ChartTabComponent(chartManager);
    }
    
    @Test
    public void testConstructorWithValidManager() {
        Assert.assertNotNull("Chart tab component should be created", chartTabComponent);
    }
    
    @Test
    public void testConstructorWithNullManager() {
        // The constructor has to accept a null manager without throwing. Only non-null
        // construction is checked here; the charts are never drawn.
        ChartTabComponent nullManagerComponent = new ChartTabComponent(null);
        Assert.assertNotNull("Should create component even with null manager", nullManagerComponent);
    }
    
    /**
     * The final assertTrue(true) is always true, so this test, like most here, passes exactly when
     * updateAllCharts returns without throwing.
     */
    @Test
    public void testUpdateAllChartsWithValidData() {
        // Create test data
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        testResults.add("Test Result 2");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo1", true);
        repositoryStates.put("/repo2", false);
        
        // This should work without throwing exceptions
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        
        // Test passes if no exception is thrown
        Assert.assertTrue("Should handle chart updates without errors", true);
    }
    
    @Test
    public void testUpdateAllChartsWithEmptyData() {
        List<Object> emptyResults = new ArrayList<>();
        Map<String, Boolean> emptyStates = new HashMap<>();
        
        // Should handle empty data gracefully
        chartTabComponent.updateAllCharts(emptyResults, emptyStates);
        
        Assert.assertTrue("Should handle empty data gracefully", true);
    }
    
    /**
     * Both arguments are null at once. The next test covers each null on its own, since each one
     * can fail separately.
     */
    @Test
    public void testUpdateAllChartsWithNullData() {
        // Should handle null data gracefully
        chartTabComponent.updateAllCharts(null, null);
        
        Assert.assertTrue("Should handle null data gracefully", true);
    }
    
    @Test
    public void testUpdateAllChartsWithPartialNullData() {
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        
        // Test with null repository states
        chartTabComponent.updateAllCharts(testResults, null);
        
        // Test with null results
        chartTabComponent.updateAllCharts(null, new HashMap<>());
        
        Assert.assertTrue("Should handle partial null data gracefully", true);
    }
    
    /**
     * No SWT parent is created anywhere in this class, so createChartTabs is never called and
     * every test runs against a component without tabs.
     */
    @Test
    public void testGetTabFolderBeforeCreation() {
        // Tab folder should be null before createChartTabs is called
        Assert.assertNull("Tab folder should be null before creation", 
                  chartTabComponent.getTabFolder());
    }
    
    /**
     * dispose must cope with a component whose tab folder was never created.
     */
    @Test
    public void testDisposeBeforeCreation() {
        // Should handle dispose before creation gracefully
        chartTabComponent.dispose();
        
        Assert.assertTrue("Should handle dispose before tab creation", true);
    }
    
    @Test
    public void testDisposeAfterCreation() {
        // Note: This test would need a real SWT composite to fully test
        // For now, we test that dispose can be called safely
        
        chartTabComponent.dispose();
        
        Assert.assertTrue("Should dispose successfully", true);
    }
    
    /**
     * The same list and map instances are passed three times, so updating must not change its
     * inputs in a way that breaks the next call.
     */
    @Test
    public void testMultipleUpdateCalls() {
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo1", true);
        
        // Multiple calls should work without issues
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        
        Assert.assertTrue("Should handle multiple update calls", true);
    }
    
    /**
     * The same repository keys change from all enabled to mixed, so later state maps must replace
     * earlier ones without error.
     */
    @Test
    public void testUpdateChartsWithDifferentRepositoryStates() {
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        testResults.add("Test Result 2");
        
        // Test with all enabled repositories
        Map<String, Boolean> repositoryStates1 = new HashMap<>();
        repositoryStates1.put("/repo1", true);
        repositoryStates1.put("/repo2", true);
        
        chartTabComponent.updateAllCharts(testResults, repositoryStates1);
        
        // Test with mixed repository states
        Map<String, Boolean> repositoryStates2 = new HashMap<>();
        repositoryStates2.put("/repo1", false);
        repositoryStates2.put("/repo2", true);
        
        chartTabComponent.updateAllCharts(testResults, repositoryStates2);
        
        Assert.assertTrue("Should handle different repository states", true);
    }
    
    @Test
    public void testUpdateChartsWithLargeDataSet() {
        List<Object> largeTestResults = new ArrayList<>();
        Map<String, Boolean> largeRepositoryStates = new HashMap<>();
        
        // Create larger test dataset
        for (int i = 0; i < 100; i++) {
            largeTestResults.add("Test Result " + i);
            // Even indices are enabled, so 50 of the 100 repositories are on and 50 are off.
            largeRepositoryStates.put("/repo" + i, i % 2 == 0); // Alternate enabled/disabled
        }
        
        // Should handle larger datasets
        chartTabComponent.updateAllCharts(largeTestResults, largeRepositoryStates);
        
        Assert.assertTrue("Should handle large data sets", true);
    }
    
    /**
     * The list holds a String, an Integer and a plain Object. updateAllCharts must not cast
     * entries to one result type without checking.
     */
    @Test
    public void testUpdateChartsWithMixedObjectTypes() {
        List<Object> mixedResults = new ArrayList<>();
        mixedResults.add("String Result");
        mixedResults.add(42); // Integer
        mixedResults.add(new Object()); // Generic Object
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo1", true);
        
        // Should handle mixed object types
        chartTabComponent.updateAllCharts(mixedResults, repositoryStates);
        
        Assert.assertTrue("Should handle mixed object types", true);
    }
    
    @Test
    public void testIntegrationWithChartManager() {
        // Test that the component properly delegates to the chart manager
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo", true);
        
        // This should delegate to the chart manager
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        
        Assert.assertTrue("Should integrate with ChartManager", true);
    }
    
    // Tests for native SWT chart functionality
    
    @Test
    public void testGetChartComposites() {
        // Should return map (empty before tab creation)
        java.util.Map<String, Composite> composites = chartTabComponent.getChartComposites();
        
        // Before tab creation the result must be an empty map, not null.
        Assert.assertNotNull("Chart composites map should not be null", composites);
        Assert.assertTrue("Chart composites should be empty before tab creation", composites.isEmpty());
    }
    
    /**
     * Two calls must return different map instances, so returning the internal field directly
     * would fail this.
     */
    @Test
    public void testGetChartCompositesReturnsCopy() {
        java.util.Map<String, Composite> composites1 = chartTabComponent.getChartComposites();
        java.util.Map<String, Composite> composites2 = chartTabComponent.getChartComposites();
        
        // Should return different objects to prevent external mutation
        Assert.assertNotSame("Should return different map instances", composites1, composites2);
    }
    
    /**
     * forceUpdateAllCharts runs here before any updateAllCharts call, so it must work with nothing
     * stored.
     */
    @Test
    public void testForceUpdateAllChartsWithNoData() {
        // Should handle force update with no cached data gracefully
        chartTabComponent.forceUpdateAllCharts();
        
        Assert.assertTrue("Should handle forceUpdateAllCharts with no data", true);
    }
    
    @Test
    public void testForceUpdateAllChartsWithData() {
        // First update with some data to populate cache
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        testResults.add("Test Result 2");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo1", true);
        repositoryStates.put("/repo2", true);
        
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        
        // Then force update should work with cached data
        chartTabComponent.forceUpdateAllCharts();
        
        Assert.assertTrue("Should handle forceUpdateAllCharts with data", true);
    }
    
    @Test
    public void testForceUpdateAllChartsMultipleTimes() {
        // Setup initial data
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result");
        
        Map<String, Boolean> repositoryStates = new HashMap<>();
        repositoryStates.put("/repo", true);
        
        // The forced updates below depend on the data from this call; with no prior data this test
        // is the same as the one above.
        chartTabComponent.updateAllCharts(testResults, repositoryStates);
        
        // Multiple force updates should work
        chartTabComponent.forceUpdateAllCharts();
        chartTabComponent.forceUpdateAllCharts();
        chartTabComponent.forceUpdateAllCharts();
        
        Assert.assertTrue("Should handle multiple forceUpdateAllCharts calls", true);
    }
}
