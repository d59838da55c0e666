/*
 * Uses reflection to open two private ChartManager methods and pin down their lookup tables.
 * getMetricIndexForDirectMapping must return the same index for a display name in title or lower
 * case and for its underscore key: 25 for min duration, 27 for max, 8 for bandwidth and 19 for
 * failures. These match the array slots that MockWPITestResult in the export test fills.
 * getWPIMetricName must turn each underscore key into the display name that the first test maps to
 * the same index. Each test builds its own ChartManager.
 */
package com.peltanor.loadcompare.ui.managers;

import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for Chart Manager metric name mapping functionality.
 * Tests the getMetricIndexForDirectMapping method to ensure proper handling
 * of metric names from different calling contexts.
 */
public class ChartManagerMetricMappingTest {

    @Test
    public void testGetMetricIndexForDirectMapping_WithSpaces() throws Exception {
        ChartManager chartManager = new ChartManager();

        // Get the private method using reflection
        Method method = ChartManager.class.getDeclaredMethod("getMetricIndexForDirectMapping", String.class);
        // Needed because both methods are private; without it, invoke throws
        // IllegalAccessException.
        method.setAccessible(true);

        // Test direct metric names (with spaces) - These MUST work!
        Assert.assertEquals("Min Page Dur with spaces should map to index 25",
            Integer.valueOf(25), method.invoke(chartManager, "Min Page Dur"));
        // The lowercase form passes only if it yields the same index as the title-case form above.
        Assert.assertEquals("min page dur lowercase with spaces should map to index 25",
            Integer.valueOf(25), method.invoke(chartManager, "min page dur"));

        Assert.assertEquals("Max Page Dur with spaces should map to index 27",
            Integer.valueOf(27), method.invoke(chartManager, "Max Page Dur"));
        Assert.assertEquals("max page dur lowercase with spaces should map to index 27",
            Integer.valueOf(27), method.invoke(chartManager, "max page dur"));

        // invoke returns a boxed Object, so comparing against Integer.valueOf lets assertEquals
        // match by equals.
        Assert.assertEquals("Bandwidth Out with spaces should map to index 8",
            Integer.valueOf(8), method.invoke(chartManager, "Bandwidth Out"));
        Assert.assertEquals("bandwidth out lowercase with spaces should map to index 8",
            Integer.valueOf(8), method.invoke(chartManager, "bandwidth out"));

        Assert.assertEquals("Page Failure Rate with spaces should map to index 19",
            Integer.valueOf(19), method.invoke(chartManager, "Page Failure Rate"));
        Assert.assertEquals("page failure rate lowercase with spaces should map to index 19",
            Integer.valueOf(19), method.invoke(chartManager, "page failure rate"));
    }

    /**
     * The underscore keys must reach the same four indices as their spaced display names.
     */
    @Test
    public void testGetMetricIndexForDirectMapping_WithUnderscores() throws Exception {
        ChartManager chartManager = new ChartManager();

        // Get the private method using reflection
        Method method = ChartManager.class.getDeclaredMethod("getMetricIndexForDirectMapping", String.class);
        method.setAccessible(true);

        // Test metric names with underscores
        Assert.assertEquals("min_duration should map to index 25",
            Integer.valueOf(25), method.invoke(chartManager, "min_duration"));
        Assert.assertEquals("max_duration should map to index 27",
            Integer.valueOf(27), method.invoke(chartManager, "max_duration"));
        Assert.assertEquals("bandwidth should map to index 8",
            Integer.valueOf(8), method.invoke(chartManager, "bandwidth"));
        Assert.assertEquals("failures should map to index 19",
            Integer.valueOf(19), method.invoke(chartManager, "failures"));
    }

    /**
     * Together with the first test, this pins down a round trip: for example, min_duration becomes
     * "Min Page Dur", which maps to index 25, the same index min_duration gets directly.
     */
    @Test
    public void testGetWPIMetricName() throws Exception {
        ChartManager chartManager = new ChartManager();

        // Get the private method using reflection
        Method method = ChartManager.class.getDeclaredMethod("getWPIMetricName", String.class);
        method.setAccessible(true);

        // Test WPI metric name conversion
        Assert.assertEquals("Min Page Dur", method.invoke(chartManager, "min_duration"));
        Assert.assertEquals("Max Page Dur", method.invoke(chartManager, "max_duration"));
        Assert.assertEquals("Bandwidth Out", method.invoke(chartManager, "bandwidth"));
        Assert.assertEquals("Page Failure Rate", method.invoke(chartManager, "failures"));
    }
}
