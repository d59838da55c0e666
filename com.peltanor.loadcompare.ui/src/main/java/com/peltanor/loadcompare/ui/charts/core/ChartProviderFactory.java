package com.peltanor.loadcompare.ui.charts.core;

import com.peltanor.loadcompare.ui.charts.swtchart.SWTChartProvider;

/**
 * Factory for creating chart providers.
 * 
 * Always creates SWTChart providers. JFreeChart has been removed.
 */
public class ChartProviderFactory {
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ChartProviderFactory() {
        // Factory class should not be instantiated
    }
    
    /**
     * Create a chart provider with the default engine preference.
     * 
     * Always creates SWTChart provider.
     * 
     * @return a new chart provider instance
     */
    public static IChartProvider createProvider() {
        // Always return SWTChart - JFreeChart is removed
        return new SWTChartProvider();
    }
    
    /**
     * Create a chart provider for a specific chart type.
     * The engine is always SWTChart.
     * 
     * @param chartType the chart type (LINE, BAR, SCATTER)
     * @return a new chart provider instance
     */
    public static IChartProvider createProvider(String chartType) {
        // Always return SWTChart - JFreeChart is removed
        return new SWTChartProvider();
    }
    
    /**
     * Create a chart provider for a configuration.
     * The engine is always SWTChart.
     * 
     * @param config the chart configuration
     * @return a new chart provider instance
     */
    public static IChartProvider createProvider(ChartConfig config) {
        // Always return SWTChart - JFreeChart is removed
        return new SWTChartProvider();
    }
    
    /**
     * Create a chart provider for a specific engine.
     * Only SWTCHART is supported - JFreeChart has been removed.
     * 
     * @param engine the chart engine (must be SWTCHART)
     * @return a new chart provider instance
     * @throws IllegalArgumentException if engine is not SWTCHART or is null
     */
    public static IChartProvider createProvider(ChartEngine engine) {
        // Checked first so a null engine gets its own message; without it, null would fall into
        // the next check and be reported as an unsupported engine.
        if (engine == null) {
            throw new IllegalArgumentException("Chart engine cannot be null");
        }
        
        // Every enum value other than SWTCHART, including JFREECHART, is rejected here.
        if (engine != ChartEngine.SWTCHART) {
            throw new IllegalArgumentException(
                "Only SWTChart engine is supported. JFreeChart has been removed."
            );
        }
        
        // A new provider is built on every call, never cached, so the caller owns it and must
        // dispose it.
        return new SWTChartProvider();
    }
    
    /**
     * Get the current engine preference.
     * Always returns SWTCHART.
     * 
     * @return SWTCHART
     */
    public static ChartEngine getCurrentEngine() {
        // Always return SWTChart - JFreeChart is removed
        return ChartEngine.SWTCHART;
    }
    
    /**
     * Check if SWTChart engine is enabled.
     * Always returns true since SWTChart is the only supported engine.
     * 
     * @return true (always)
     */
    public static boolean isSWTChartEnabled() {
        // Always return true - SWTChart is the only supported engine
        return true;
    }
}
