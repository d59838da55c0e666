/*
 * Checks that every ChartProviderFactory entry point yields an SWTChartProvider: the no-argument,
 * chart-type string, config and engine overloads, plus the two engine query methods. Only the
 * ChartEngine overload validates its argument, so null and any engine other than SWTCHART must
 * raise IllegalArgumentException, while the string and config overloads accept any value, null
 * included. The lifecycle test relies on each createProvider call constructing a new provider, so
 * instances can be disposed one by one.
 */
package com.peltanor.loadcompare.ui.charts.core;

import com.peltanor.loadcompare.ui.charts.swtchart.SWTChartProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Unit tests for ChartProviderFactory.
 * 
 * Verifies that only SWTChart provider is created.
 */
public class ChartProviderFactoryTest {
    
    @Test
    public void testDefaultProvider() {
        // The no-argument overload reads no preference and always constructs a new
        // SWTChartProvider, so the instanceof check is the real assertion.
        IChartProvider provider = ChartProviderFactory.createProvider();
        
        assertNotNull("Provider should not be null", provider);
        assertTrue("Default provider should be SWTChart", 
                  provider instanceof SWTChartProvider);
    }
    
    @Test
    public void testCreateProviderWithEngine() {
        IChartProvider swtProvider = ChartProviderFactory.createProvider(ChartEngine.SWTCHART);
        assertTrue("Should create SWTChart provider", swtProvider instanceof SWTChartProvider);
    }
    
    /**
     * The engine overload checks for null first and then compares against SWTCHART by identity, so
     * JFREECHART fails the second check.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testCreateProviderWithJFreeChartEngine() {
        // Should throw exception since JFreeChart is removed
        ChartProviderFactory.createProvider(ChartEngine.JFREECHART);
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testCreateProviderWithNullEngine() {
        // The cast selects the ChartEngine overload; a bare null would match the String,
        // ChartConfig and ChartEngine overloads alike and not compile.
        ChartProviderFactory.createProvider((ChartEngine) null);
    }
    
    @Test
    public void testCreateProviderForChartType() {
        // The factory never reads the type string, so these three values, or any unknown one, give
        // the same provider type.
        IChartProvider lineProvider = ChartProviderFactory.createProvider("LINE");
        assertTrue("LINE should use SWTChart", lineProvider instanceof SWTChartProvider);
        
        IChartProvider barProvider = ChartProviderFactory.createProvider("BAR");
        assertTrue("BAR should use SWTChart", barProvider instanceof SWTChartProvider);
        
        IChartProvider scatterProvider = ChartProviderFactory.createProvider("SCATTER");
        assertTrue("SCATTER should use SWTChart", scatterProvider instanceof SWTChartProvider);
    }
    
    @Test
    public void testCreateProviderWithConfig() {
        // Test with null config
        IChartProvider provider = ChartProviderFactory.createProvider((ChartConfig) null);
        assertNotNull("Should handle null config", provider);
        assertTrue("Should use SWTChart provider", provider instanceof SWTChartProvider);
        
        // Test with LINE config
        ChartConfig lineConfig = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
            .title("Test Chart")
            .build();
        // The built config's type and title have no effect on which provider is returned.
        provider = ChartProviderFactory.createProvider(lineConfig);
        assertTrue("Should use SWTChart provider for LINE", 
                  provider instanceof SWTChartProvider);
    }
    
    @Test
    public void testGetCurrentEngine() {
        // Should always return SWTCHART
        assertEquals("Current engine should be SWTChart", 
                    ChartEngine.SWTCHART, 
                    ChartProviderFactory.getCurrentEngine());
    }
    
    @Test
    public void testIsSWTChartEnabled() {
        // Should always return true
        assertTrue("SWTChart should always be enabled", 
                   ChartProviderFactory.isSWTChartEnabled());
    }
    
    @Test
    public void testProviderLifecycle() {
        // Create provider
        IChartProvider provider1 = ChartProviderFactory.createProvider();
        // assertNotSame holds because each call runs new SWTChartProvider(); a cached shared
        // instance would fail this check.
        IChartProvider provider2 = ChartProviderFactory.createProvider();
        
        // Should create separate instances
        assertNotSame("Should create new instances", provider1, provider2);
        
        // Dispose should work
        provider1.dispose();
        provider2.dispose();
        
        // Should be able to create new providers after disposal
        IChartProvider provider3 = ChartProviderFactory.createProvider();
        assertNotNull("Should create provider after disposal", provider3);
        provider3.dispose();
    }
}
