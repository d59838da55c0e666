package com.peltanor.loadcompare.ui.comparison;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Method;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;

/**
 * Manages consistent styling across all chart types.
 * Provides modern color schemes, fonts, and visual styling.
 */
public class ChartStyleManager {
    
    // Modern color palette
    private static final Color[] MODERN_COLORS = {
        new Color(76, 175, 80),   // Green
        new Color(33, 150, 243),  // Blue
        new Color(255, 152, 0),   // Orange
        new Color(156, 39, 176),  // Purple
        new Color(139, 195, 74),  // Light Green
        new Color(0, 188, 212)    // Cyan
    };
    
    /**
     * Styles a chart for modern appearance (used for line charts).
     * @param chart The chart to style
     */
    public void styleChartForModernLook(JFreeChart chart) {
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        
        XYPlot plot = null;
        // Only an XYPlot gets background and series colours. Other plot types get just the legend
        // styling and padding.
        if (chart.getPlot() instanceof XYPlot) {
            plot = (XYPlot) chart.getPlot();
            styleXYPlot(plot);
        }
        
        styleLegend(chart);
        applyChartPadding(chart);
    }
    
    /**
     * Styles a bar chart for modern appearance.
     * @param chart The chart to style
     */
    public void styleChartForModernLookBar(JFreeChart chart) {
        // Set modern background colors
        chart.setBackgroundPaint(Color.WHITE);
        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        
        // A non-category plot gets only the white chart background, legend styling and padding.
        if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            plot.setBackgroundPaint(new Color(248, 248, 248));
            plot.setOutlinePaint(new Color(224, 224, 224));
            
            // Set modern colors for bar chart
            if (plot.getRenderer() instanceof BarRenderer) {
                BarRenderer renderer = (BarRenderer) plot.getRenderer();
                applyColorsToBarRenderer(renderer);
                // StandardBarPainter draws flat fills in place of the gradient painter.
                disableGradients(renderer);
            }
        }
        
        styleLegend(chart);
        applyChartPadding(chart);
    }
    
    /**
     * Styles an XY plot with modern colors.
     * @param plot The XY plot to style
     */
    private void styleXYPlot(XYPlot plot) {
        plot.setBackgroundPaint(new Color(248, 248, 248));
        plot.setOutlinePaint(new Color(224, 224, 224));
        
        // Set modern line colors for series
        if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
            applyColorsToXYRenderer(renderer);
        }
    }
    
    /**
     * Styles the chart legend.
     * @param chart The chart containing the legend
     */
    private void styleLegend(JFreeChart chart) {
        LegendTitle legend = chart.getLegend();
        // A chart built without a legend skips legend styling entirely.
        if (legend != null) {
            try {
                // RectangleEdge is in org.jfree.chart.ui in newer JFreeChart and in JCommon's
                // org.jfree.ui in older releases. Reflection tries both, and if both fail the
                // legend stays in its default position.
                Class<?> rectangleEdgeClass = Class.forName("org.jfree.chart.ui.RectangleEdge");
                Object bottomEdge = rectangleEdgeClass.getField("BOTTOM").get(null);
                Method setPositionMethod = legend.getClass().getMethod("setPosition", rectangleEdgeClass);
                setPositionMethod.invoke(legend, bottomEdge);
            } catch (Exception e) {
                // Try old package
                try {
                    Class<?> rectangleEdgeClass = Class.forName("org.jfree.ui.RectangleEdge");
                    Object bottomEdge = rectangleEdgeClass.getField("BOTTOM").get(null);
                    Method setPositionMethod = legend.getClass().getMethod("setPosition", rectangleEdgeClass);
                    setPositionMethod.invoke(legend, bottomEdge);
                } catch (Exception e2) {
                    // RectangleEdge not available
                }
            }
            legend.setBackgroundPaint(Color.WHITE);
            legend.setItemPaint(new Color(51, 51, 51));
            Font legendFont = createChartFont(Font.PLAIN, 11);
            // createChartFont returns null, so this check leaves the legend's default item font in
            // place.
            if (legendFont != null) {
                legend.setItemFont(legendFont);
            }
        }
    }
    
    /**
     * Creates a font for chart text.
     * @param style The font style (Font.PLAIN, Font.BOLD, etc.)
     * @param size The font size
     * @return Always null, leaving the default font in place
     */
    public Font createChartFont(int style, int size) {
        // Callers must accept null. JFreeChart treats a null title font as its default font.
        return null;
    }
    
    /**
     * Gets the modern color palette.
     * @return Array of modern colors
     */
    public Color[] getModernColors() {
        // Returns a copy so callers cannot change the shared palette.
        return MODERN_COLORS.clone();
    }
    
    /**
     * Applies padding to the chart.
     * @param chart The chart to apply padding to
     */
    private void applyChartPadding(JFreeChart chart) {
        Plot plot = chart.getPlot();
        if (plot != null) {
            try {
                // Create RectangleInsets instance via reflection
                Class<?> rectangleInsetsClass = Class.forName("org.jfree.chart.ui.RectangleInsets");
                // Sets 10 units of padding on the top, left, bottom and right; lookup uses the
                // same two-package fallback as styleLegend.
                Object insets = rectangleInsetsClass.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(10.0, 10.0, 10.0, 10.0);
                Method setInsetsMethod = plot.getClass().getMethod("setInsets", rectangleInsetsClass);
                setInsetsMethod.invoke(plot, insets);
            } catch (Exception e) {
                // Try old package
                try {
                    Class<?> rectangleInsetsClass = Class.forName("org.jfree.ui.RectangleInsets");
                    Object insets = rectangleInsetsClass.getConstructor(double.class, double.class, double.class, double.class)
                        .newInstance(10.0, 10.0, 10.0, 10.0);
                    Method setInsetsMethod = plot.getClass().getMethod("setInsets", rectangleInsetsClass);
                    setInsetsMethod.invoke(plot, insets);
                } catch (Exception ex) {
                    // Ignore if RectangleInsets is not available
                }
            }
        }
    }
    
    /**
     * Applies the modern palette to XY renderer series.
     * @param renderer The renderer to apply colors to
     */
    private void applyColorsToXYRenderer(XYLineAndShapeRenderer renderer) {
        // Only series 0 to 5 get palette colours. A seventh series or later keeps the renderer's
        // default paint.
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
    }
    
    /**
     * Applies the modern palette to bar renderer series.
     * @param renderer The renderer to apply colors to
     */
    private void applyColorsToBarRenderer(BarRenderer renderer) {
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
    }
    
    /**
     * Disables gradients in bar renderer.
     * @param renderer The renderer to disable gradients on
     */
    private void disableGradients(BarRenderer renderer) {
        renderer.setBarPainter(new StandardBarPainter());
    }
}
