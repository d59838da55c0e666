/*
 * Checks ChartEngine's fixed behaviour: getCurrent returns SWTCHART, isSWTChartEnabled returns
 * true, and SWTCHART carries the key "swtchart" and its description.
 */
package com.peltanor.loadcompare.ui.charts.core;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link ChartEngine} enum.
 */
public class ChartEngineTest {
    
    @Test
    public void testGetCurrent() {
        // Should always be SWTCHART
        Assert.assertEquals(ChartEngine.SWTCHART, ChartEngine.getCurrent());
    }
    
    @Test
    public void testIsSWTChartEnabled() {
        // Should always be enabled
        Assert.assertTrue(ChartEngine.isSWTChartEnabled());
    }
    
    @Test
    public void testEnumProperties() {
        // Both strings must match exactly, including case.
        Assert.assertEquals("swtchart", ChartEngine.SWTCHART.getKey());
        Assert.assertEquals("SWTChart (Native SWT)", ChartEngine.SWTCHART.getDescription());
    }
}
