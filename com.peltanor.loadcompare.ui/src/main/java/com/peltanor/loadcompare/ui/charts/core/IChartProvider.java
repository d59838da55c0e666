package com.peltanor.loadcompare.ui.charts.core;

import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Common interface for chart rendering engines.
 * Provides abstraction layer for different chart libraries.
 */
public interface IChartProvider {
    
    /**
     * Create a chart control in the given parent composite.
     * 
     * @param parent the parent composite
     * @param config the chart configuration
     * @return the chart control
     */
    Control createChart(Composite parent, ChartConfig config);
    
    /**
     * Update the chart with new data.
     * 
     * @param data the chart data
     */
    void updateData(ChartData data);
    
    /**
     * Apply theming to the chart.
     * 
     * @param theme the theme to apply
     */
    void applyTheme(ChartTheme theme);
    
    /**
     * Export chart to image.
     * 
     * @param width the desired width
     * @param height the desired height
     * @return the image representation
     */
    Image exportToImage(int width, int height);
    
    /**
     * Export chart to PNG file.
     * 
     * @param filePath the file path
     * @param width the desired width
     * @param height the desired height
     * @throws IOException if export fails
     */
    void exportToPNG(String filePath, int width, int height) throws IOException;
    
    /**
     * Copy chart to system clipboard.
     */
    void copyToClipboard();
    
    /**
     * Dispose of chart resources.
     * Should be called when the chart is no longer needed.
     */
    void dispose();
}
