/*
 * Lists the chart engines, each with a lower-case key and a display label. getCurrent and
 * isSWTChartEnabled return fixed answers and read no setting, so SWTCHART is always reported,
 * whichever constant a caller names.
 */
package com.peltanor.loadcompare.ui.charts.core;

/**
 * Chart engines known to the chart layer.
 * 
 * SWTChart is the only engine in use; JFREECHART is kept so that callers can name it, and
 * ChartProviderFactory refuses it.
 */
public enum ChartEngine {
    
    SWTCHART("swtchart", "SWTChart (Native SWT)"),
    JFREECHART("jfreechart", "JFreeChart (AWT)");
    
    private final String key;
    private final String description;
    
    ChartEngine(String key, String description) {
        this.key = key;
        this.description = description;
    }
    
    /**
     * Get the engine key.
     * 
     * @return the lower-case key, e.g. "swtchart"
     */
    public String getKey() {
        return key;
    }
    
    /**
     * Get the human-readable engine description.
     * 
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get the engine in use.
     * Always returns SWTCHART.
     * 
     * @return SWTCHART
     */
    public static ChartEngine getCurrent() {
        // A constant return: adding or changing enum constants does not change the engine reported
        // here.
        return SWTCHART;
    }
    
    /**
     * Check if SWTChart engine is enabled.
     * Always returns true since SWTChart is the only supported engine.
     * 
     * @return true (always)
     */
    public static boolean isSWTChartEnabled() {
        return true;
    }
}
