package com.peltanor.loadcompare.ui.charts.core;

import org.eclipse.swt.graphics.RGB;

/**
 * Chart theme configuration.
 * 
 * Theme with fixed nature-inspired colors and fonts, plus configurable
 * SWTChart styling options.
 */
public class ChartTheme {
    
    // Nature-inspired color palette (max 6 primary series colors)
    private static final RGB[] NATURE_COLORS = {
        new RGB(76, 175, 80),   // Medium Forest green
        new RGB(33, 150, 243),  // Ocean blue
        new RGB(255, 152, 0),   // Sunset orange
        new RGB(156, 39, 176),  // Orchid purple
        new RGB(139, 195, 74),  // Grass green
        new RGB(0, 188, 212)    // Deep teal
    };
    
    /**
     * These constants are shared by every theme; getters return the same object each time, so
     * callers must treat the RGB as read-only.
     */
    private static final RGB BACKGROUND = new RGB(255, 255, 255);         // White
    private static final RGB PLOT_BACKGROUND = new RGB(248, 248, 248);    // Off-white
    private static final RGB GRID_COLOR = new RGB(224, 224, 224);         // Light gray guides
    /**
     * One color serves title, label and tick text, so changing it changes all three.
     */
    private static final RGB TEXT_COLOR = new RGB(51, 51, 51);            // Dark gray
    
    // Font configuration (fixed values - setters are no-ops)
    private static final String FONT_FAMILY = "Helvetica";
    private static final String FALLBACK_FONT = "Arial";
    /**
     * Sizes are constants; the matching setters ignore their arguments, so no instance can change
     * them.
     */
    private static final int TITLE_FONT_SIZE = 14;
    private static final int LABEL_FONT_SIZE = 12;
    private static final int TICK_FONT_SIZE = 10;
    
    // Chart element styling
    private float lineWidth = 2.0f;        // Line thickness for SWTChart series
    /**
     * The fields from here on are per instance and hold whatever the setters receive, with no
     * range checks.
     */
    private int markerSize = 3;             // Marker size for SWTChart series
    private boolean showMarkers = true;     // Show markers on this chart
    
    // SWTChart-specific options
    private boolean gradientBars = false;   // SWT gradient support for bar charts
    /**
     * Values outside 0-1 set through setBarSpacing are stored unchanged, so consumers must handle
     * them.
     */
    private double barSpacing = 0.2;       // Space between bar groups (0-1)
    private boolean showHorizontalGrid = true;  // Primary grid lines
    private boolean showVerticalGrid = false;   // Subtle vertical lines
    
    /**
     * Get the color for a series at the specified index.
     * 
     * @param seriesIndex the series index (0-5 for primary colors)
     * @return the RGB color for the series
     */
    public RGB getSeriesColor(int seriesIndex) {
        // The guard is needed because Java's % keeps the dividend's sign: -1 % 6 is -1, which
        // would throw ArrayIndexOutOfBoundsException. Non-negative indexes wrap, so 10 % 6 = 4
        // gives the fifth color.
        if (seriesIndex < 0) {
            // Every negative index maps to the first palette entry, so -1 and -7 return the same
            // color.
            return NATURE_COLORS[0]; // Default to first color
        }
        // Use modulo to cycle through colors if more than 6 series
        return NATURE_COLORS[seriesIndex % NATURE_COLORS.length];
    }
    
    /**
     * Get the background color (fixed).
     * 
     * @return the RGB background color
     */
    public RGB getBackgroundColor() {
        // Returns the shared constant itself, not a copy; setBackgroundColor never changes it.
        return BACKGROUND;
    }
    
    /**
     * Get the plot background color (fixed).
     * 
     * @return the RGB plot background color
     */
    public RGB getPlotBackgroundColor() {
        return PLOT_BACKGROUND;
    }
    
    /**
     * Get the grid line color (fixed).
     * 
     * @return the RGB grid color
     */
    public RGB getGridColor() {
        return GRID_COLOR;
    }
    
    /**
     * Get the title text color (fixed).
     * 
     * @return the RGB title color
     */
    public RGB getTitleColor() {
        // Title, label and tick getters all return the same TEXT_COLOR instance.
        return TEXT_COLOR;
    }
    
    /**
     * Get the axis label color (fixed).
     * 
     * @return the RGB label color
     */
    public RGB getLabelColor() {
        return TEXT_COLOR;
    }
    
    /**
     * Get the axis tick color (fixed).
     * 
     * @return the RGB tick color
     */
    public RGB getTickColor() {
        return TEXT_COLOR;
    }
    
    /**
     * Get the font family (fixed).
     * 
     * @return the font family name
     */
    public String getFontFamily() {
        return FONT_FAMILY;
    }
    
    /**
     * Get the fallback font (fixed).
     * 
     * @return the fallback font name
     */
    public String getFallbackFont() {
        return FALLBACK_FONT;
    }
    
    /**
     * Get the title font size (fixed).
     * 
     * @return the title font size
     */
    public int getTitleFontSize() {
        return TITLE_FONT_SIZE;
    }
    
    /**
     * Get the label font size (fixed).
     * 
     * @return the label font size
     */
    public int getLabelFontSize() {
        return LABEL_FONT_SIZE;
    }
    
    /**
     * Get the tick font size (fixed).
     * 
     * @return the tick font size
     */
    public int getTickFontSize() {
        return TICK_FONT_SIZE;
    }
    
    /**
     * Get the line width for series (configurable for SWTChart).
     * 
     * @return the line width
     */
    public float getLineWidth() {
        return lineWidth;
    }
    
    /**
     * Get the marker size for series (configurable for SWTChart).
     * 
     * @return the marker size
     */
    public int getMarkerSize() {
        return markerSize;
    }
    
    /**
     * Check if markers are shown (configurable for SWTChart).
     * 
     * @return true if markers are shown
     */
    public boolean isShowMarkers() {
        return showMarkers;
    }
    
    /**
     * Check if gradient bars are enabled (SWTChart-specific).
     * 
     * @return true if gradient bars are enabled
     */
    public boolean isGradientBars() {
        return gradientBars;
    }
    
    /**
     * Get the bar spacing (SWTChart-specific).
     * 
     * @return the bar spacing value (0-1)
     */
    public double getBarSpacing() {
        return barSpacing;
    }
    
    /**
     * Check if horizontal grid lines are shown (SWTChart-specific).
     * 
     * @return true if horizontal grid lines are shown
     */
    public boolean isShowHorizontalGrid() {
        return showHorizontalGrid;
    }
    
    /**
     * Check if vertical grid lines are shown (SWTChart-specific).
     * 
     * @return true if vertical grid lines are shown
     */
    public boolean isShowVerticalGrid() {
        return showVerticalGrid;
    }
    
    /**
     * Set the line width for series (configurable for SWTChart).
     * 
     * @param lineWidth the line width
     */
    public void setLineWidth(float lineWidth) {
        // Stored without validation; zero or negative widths are kept as given.
        this.lineWidth = lineWidth;
    }
    
    /**
     * Set the marker size for series (configurable for SWTChart).
     * 
     * @param markerSize the marker size
     */
    public void setMarkerSize(int markerSize) {
        // Stored as given; zero or negative sizes are not rejected.
        this.markerSize = markerSize;
    }
    
    /**
     * Set whether to show markers (configurable for SWTChart).
     * 
     * @param showMarkers true to show markers
     */
    public void setShowMarkers(boolean showMarkers) {
        this.showMarkers = showMarkers;
    }
    
    /**
     * Set whether to use gradient bars (SWTChart-specific).
     * 
     * @param gradientBars true to enable gradient bars
     */
    public void setGradientBars(boolean gradientBars) {
        this.gradientBars = gradientBars;
    }
    
    /**
     * Set the bar spacing (SWTChart-specific).
     * 
     * @param barSpacing the bar spacing value (0-1)
     */
    public void setBarSpacing(double barSpacing) {
        // No clamping: values outside the documented 0-1 range are kept unchanged.
        this.barSpacing = barSpacing;
    }
    
    /**
     * Set whether to show horizontal grid lines (SWTChart-specific).
     * 
     * @param showHorizontalGrid true to show horizontal grid lines
     */
    public void setShowHorizontalGrid(boolean showHorizontalGrid) {
        this.showHorizontalGrid = showHorizontalGrid;
    }
    
    /**
     * Set whether to show vertical grid lines (SWTChart-specific).
     * 
     * @param showVerticalGrid true to show vertical grid lines
     */
    public void setShowVerticalGrid(boolean showVerticalGrid) {
        this.showVerticalGrid = showVerticalGrid;
    }
    
    /**
     * Set the background color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setBackgroundColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the plot background color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setPlotBackgroundColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the grid color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setGridColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the title color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setTitleColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the label color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setLabelColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the tick color (no-op - colors are fixed).
     * 
     * @param color the RGB color (ignored)
     */
    public void setTickColor(RGB color) {
        // No-op - colors are not configurable
    }
    
    /**
     * Set the font family (no-op - font is fixed).
     * 
     * @param fontFamily the font family (ignored)
     */
    public void setFontFamily(String fontFamily) {
        // No-op - font is not configurable
    }
    
    /**
     * Set the fallback font (no-op - font is fixed).
     * 
     * @param fallbackFont the fallback font (ignored)
     */
    public void setFallbackFont(String fallbackFont) {
        // No-op - font is not configurable
    }
    
    /**
     * Set the title font size (no-op - font size is fixed).
     * 
     * @param size the font size (ignored)
     */
    public void setTitleFontSize(int size) {
        // No-op - font size is not configurable
    }
    
    /**
     * Set the label font size (no-op - font size is fixed).
     * 
     * @param size the font size (ignored)
     */
    public void setLabelFontSize(int size) {
        // No-op - font size is not configurable
    }
    
    /**
     * Set the tick font size (no-op - font size is fixed).
     * 
     * @param size the font size (ignored)
     */
    public void setTickFontSize(int size) {
        // No-op - font size is not configurable
    }
}
