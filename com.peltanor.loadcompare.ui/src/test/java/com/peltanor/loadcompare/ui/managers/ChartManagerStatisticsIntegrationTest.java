package com.peltanor.loadcompare.ui.managers;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ChartManager with the statistics integration feature flag
 * enabled and disabled.
 */
public class ChartManagerStatisticsIntegrationTest {
    
    /**
     * Shared manager built in setUp; only testChartManagerCreation and testMetricTypeMapping use
     * it.
     */
    private ChartManager chartManager;
    
    @Before
    public void setUp() {
        // This runs before the test body, so this instance never sees a flag value set inside a
        // test. Tests that need the flag set build their own manager after setting it.
        chartManager = new ChartManager();
    }
    
    /**
     * System properties are JVM-wide and outlive a single test. The flag is removed after every
     * test so one test's value cannot leak into the next.
     */
    @After
    public void tearDown() {
        // Clear any system property changes
        System.clearProperty("wploadcompare.statistics.chartintegration.enabled");
    }
    
    /**
     * This checks only the JDK lookup. Boolean.getBoolean is true only when the property exists
     * and equals "true", ignoring case. An unset property gives false, so the first assert also
     * depends on the JVM starting without it.
     */
    @Test
    public void testStatisticsIntegrationFeatureToggle() {
        // Test that feature flag is properly read from system properties
        
        // Default should be false
        Assert.assertFalse("Statistics integration should be disabled by default", 
            Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));
        
        // Test with feature enabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "true");
        Assert.assertTrue("Statistics integration should be enabled when property is set", 
            Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));
        
        // Test with feature disabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "false");
        // Any text other than "true" in some case reads as false, not just the literal "false".
        Assert.assertFalse("Statistics integration should be disabled when property is false", 
            Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));
    }
    
    @Test
    public void testChartManagerCreation() {
        // Test that ChartManager can be created successfully
        Assert.assertNotNull("ChartManager should be created", chartManager);
        
        // Test that chart types are available
        String[] chartTypes = chartManager.getChartTypes();
        Assert.assertNotNull("Chart types should not be null", chartTypes);
        // Pins the exact number of names returned by getChartTypes, so adding or removing a chart
        // type changes this expectation.
        Assert.assertEquals("Should have 7 chart types", 7, chartTypes.length);
    }
    
    @Test
    public void testStatisticsServiceIntegrationEnabled() {
        // Test that ChartManager works when statistics integration is enabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "true");
        
        // Create new ChartManager to test with enabled feature
        ChartManager enabledChartManager = new ChartManager();
        
        // The flag is set before construction, so any read of it while constructing sees true.
        // Only successful construction is checked.
        Assert.assertNotNull("ChartManager should work with statistics integration enabled", enabledChartManager);
        
        // Clean up
        enabledChartManager.disposeAllCharts();
    }
    
    @Test
    public void testStatisticsServiceIntegrationDisabled() {
        // Test that ChartManager works when statistics integration is disabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "false");
        
        // Create new ChartManager to test with disabled feature
        ChartManager disabledChartManager = new ChartManager();
        
        // Same as the enabled case, with the flag read as false during construction.
        Assert.assertNotNull("ChartManager should work with statistics integration disabled", disabledChartManager);
        
        // Clean up
        disabledChartManager.disposeAllCharts();
    }
    
    @Test
    public void testMetricTypeMapping() {
        // Test that the chart types relevant to statistics integration exist
        String[] chartTypes = chartManager.getChartTypes();
        
        // Verify that expected chart types exist
        boolean hasHitsPerSec = false;
        boolean hasPagesPerSec = false;
        boolean hasFailureRate = false;
        
        // Matching uses substrings, so "Failure" matches "Failures vs Users" and the names may
        // change around these words without failing.
        for (String chartType : chartTypes) {
            if (chartType.contains("Hits/Sec")) {
                hasHitsPerSec = true;
            }
            if (chartType.contains("Pages/Sec")) {
                hasPagesPerSec = true;
            }
            if (chartType.contains("Failure")) {
                hasFailureRate = true;
            }
        }
        
        Assert.assertTrue("Should have Hits/Sec chart type", hasHitsPerSec);
        Assert.assertTrue("Should have Pages/Sec chart type", hasPagesPerSec);
        Assert.assertTrue("Should have Failure chart type", hasFailureRate);
    }
}
