package com.peltanor.loadcompare.ui.adapters;

import com.peltanor.loadcompare.ui.components.ChartTabComponentFactory;
import com.peltanor.loadcompare.ui.components.IChartTabComponent;
import com.peltanor.loadcompare.ui.managers.ChartManager;

/**
 * Adapter for the chart system that provides SWTChart implementation.
 * This class manages the chart system initialization and provides
 * access to the configured chart components.
 */
public class ChartSystemAdapter {
    
    private ChartManager chartManager;
    private IChartTabComponent chartTabComponent;
    
    /**
     * Initialize the chart adapter with SWTChart.
     */
    public void initialize() {
        System.out.println("\ud83c\udfa8 ChartSystemAdapter: Initializing with SWTChart (native SWT)");
        // Call initialize() before createChartTabComponent(); otherwise the factory is given a
        // null manager.
        chartManager = new ChartManager();
    }
    
    /**
     * Get the chart manager instance.
     */
    public ChartManager getChartManager() {
        return chartManager;
    }
    
    /**
     * Create a chart tab component using SWTChart.
     */
    public IChartTabComponent createChartTabComponent() {
        // The component is created once and cached; later calls return the same instance until
        // dispose().
        if (chartTabComponent == null) {
            chartTabComponent = ChartTabComponentFactory.createChartTabComponent(chartManager);
        }
        return chartTabComponent;
    }
    
    /**
     * Check if SWTChart is enabled.
     */
    public boolean isSWTChartEnabled() {
        return true; // Always use SWTChart
    }
    
    /**
     * Get the engine description.
     */
    public String getChartEngineDescription() {
        return "SWTChart (Native SWT - No Bridge)";
    }
    
    /**
     * Clean up resources.
     */
    public void dispose() {
        // The tab component is disposed before the manager's charts. Both fields are nulled, so a
        // second dispose() does nothing, and creating a new component then needs initialize()
        // again.
        if (chartTabComponent != null) {
            chartTabComponent.dispose();
            chartTabComponent = null;
        }
        if (chartManager != null) {
            chartManager.disposeAllCharts();
            chartManager = null;
        }
    }
}
