package com.peltanor.loadcompare.ui.charts.core;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for feature toggle functionality in {@link ChartEngine} enum.
 * Verifies that SWTChart is the current engine and always enabled.
 */
public class ChartEngineFeatureToggleTest {
    
    /**
     * Both tests pin ChartEngine to SWTCHART and to always being enabled; they must change along
     * with that enum.
     */
    @Test
    public void testSWTChartIsCurrentEngine() {
        Assert.assertEquals("SWTChart should be the current engine", ChartEngine.SWTCHART, ChartEngine.getCurrent());
    }
    
    @Test
    public void testSWTChartIsAlwaysEnabled() {
        Assert.assertTrue("SWTChart should always be enabled", ChartEngine.isSWTChartEnabled());
    }
}
