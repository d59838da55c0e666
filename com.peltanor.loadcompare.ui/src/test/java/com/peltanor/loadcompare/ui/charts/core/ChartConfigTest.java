/*
 * JUnit tests of ChartConfig. Each test builds a config through ChartConfig.Builder and reads it
 * back through the getters, covering explicitly set values, the Builder's defaults, a chained call
 * sequence and the enum display names.
 */
package com.peltanor.loadcompare.ui.charts.core;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for ChartConfig builder pattern and configuration management.
 */
public class ChartConfigTest {
    
    @Test
    public void testChartConfigBuilder() {
        // showLegend(false) is the only flag here set away from its default, so its assertion
        // shows that a setter's value reaches the built config.
        ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
            .title("Test Chart")
            .xAxisLabel("X Axis")
            .yAxisLabel("Y Axis")
            .showLegend(false)
            .showTooltips(true)
            .showGrid(true)
            .antiAlias(true)
            .build();
        
        Assert.assertEquals(ChartConfig.ChartType.LINE, config.getType());
        Assert.assertEquals("Test Chart", config.getTitle());
        Assert.assertEquals("X Axis", config.getXAxisLabel());
        Assert.assertEquals("Y Axis", config.getYAxisLabel());
        Assert.assertFalse(config.isShowLegend());
        Assert.assertTrue(config.isShowTooltips());
        Assert.assertTrue(config.isShowGrid());
        Assert.assertTrue(config.isAntiAlias());
    }
    
    @Test
    public void testChartConfigDefaults() {
        ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.BAR).build();
        
        // With only a type given, the strings come back empty rather than null and the listed
        // flags come back true, matching the Builder's initial values.
        Assert.assertEquals(ChartConfig.ChartType.BAR, config.getType());
        Assert.assertEquals("", config.getTitle());
        Assert.assertEquals("", config.getXAxisLabel());
        Assert.assertEquals("", config.getYAxisLabel());
        Assert.assertTrue(config.isShowLegend());
        Assert.assertTrue(config.isShowTooltips());
        Assert.assertTrue(config.isShowGrid());
        Assert.assertTrue(config.isAntiAlias());
    }
    
    @Test
    public void testChartTypeDisplayNames() {
        // Each constant must return its exact display string, including case and spacing.
        Assert.assertEquals("Line Chart", ChartConfig.ChartType.LINE.getDisplayName());
        Assert.assertEquals("Bar Chart", ChartConfig.ChartType.BAR.getDisplayName());
        Assert.assertEquals("Clustered Bar Chart", ChartConfig.ChartType.CLUSTERED_BAR.getDisplayName());
        Assert.assertEquals("Scatter Plot", ChartConfig.ChartType.SCATTER.getDisplayName());
    }
    
    @Test
    public void testBuilderChaining() {
        // Test that builder methods return the builder for chaining
        ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.CLUSTERED_BAR)
            .title("Clustered Chart")
            .xAxisLabel("Categories")
            .yAxisLabel("Values")
            .showLegend(true)
            .showTooltips(false)
            .build();
        
        // showGrid and antiAlias were not set in this chain and are not checked.
        // showTooltips(false) shows that a non-default value survives the chain.
        Assert.assertNotNull(config);
        Assert.assertEquals("Clustered Chart", config.getTitle());
        Assert.assertTrue(config.isShowLegend());
        Assert.assertFalse(config.isShowTooltips());
    }
}
