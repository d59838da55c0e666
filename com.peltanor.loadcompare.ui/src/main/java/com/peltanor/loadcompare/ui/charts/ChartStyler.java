package com.peltanor.loadcompare.ui.charts;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * Handles modern styling and theming for JFreeChart components.
 * Provides consistent look and feel for all chart types in the performance analysis application.
 */
public class ChartStyler {

    // ========================================================================
    // COLOR PALETTE DEFINITIONS
    // ========================================================================

    /**
     * Modern color palette for chart series - easy to update colors in one place
     */
    private static final Color[] MODERN_COLORS = {
        new Color(76, 175, 80),   // Green
        new Color(33, 150, 243),  // Blue
        new Color(255, 152, 0),   // Orange
        new Color(156, 39, 176),  // Purple
        new Color(139, 195, 74),  // Light Green
        new Color(0, 188, 212)    // Cyan
    };

    // ========================================================================
    // PUBLIC INTERFACE
    // ========================================================================

    /**
     * Apply modern styling to any chart type.
     * Automatically detects chart type and applies appropriate styling.
     *
     * @param chart JFreeChart to style
     */
    public void applyModernStyling(JFreeChart chart) {
        // A null chart is ignored without error.
        if (chart == null) return;

        chart.setAntiAlias(true);
        // Unlike the type-specific methods, this only sets series paints; it does not call
        // styleXYPlot or styleCategoryPlot.
        applyColorPalette(chart);
    }

    /**
     * Main method for styling line charts.
     * Enables antialiasing and applies the modern color scheme.
     *
     * @param chart The JFreeChart to style
     * @return The styled JFreeChart
     */
    public JFreeChart styleLineChart(JFreeChart chart) {
        if (chart != null) {
            // Set antialiasing for smooth rendering
            chart.setAntiAlias(true);

            // Apply shared color palette
            applyColorPalette(chart);

            // styleXYPlot sets the same paints applyColorPalette already set, so the two steps can
            // run in either order.
            if (chart.getPlot() instanceof XYPlot) {
                XYPlot plot = (XYPlot) chart.getPlot();
                styleXYPlot(plot);
            }
        }
        return chart;
    }

    /**
     * Style a bar chart with modern styling and appropriate colors.
     * Uses the shared color palette for consistent theming.
     *
     * @param chart JFreeChart to style
     * @return Styled JFreeChart (same instance)
     */
    public JFreeChart styleBarChart(JFreeChart chart) {
        if (chart != null) {
            // Set antialiasing for smooth rendering
            chart.setAntiAlias(true);

            // Apply shared color palette
            applyColorPalette(chart);

            // Non-category plots only get antialiasing and whatever applyColorPalette handles.
            if (chart.getPlot() instanceof CategoryPlot) {
                CategoryPlot plot = (CategoryPlot) chart.getPlot();
                styleCategoryPlot(plot);
            }
        }
        return chart;
    }

    /**
     * Get the shared modern color palette from ChartStyler.
     *
     * @return Array of Color objects from the palette
     */
    public Color[] getModernColorPalette() {
        // Color is immutable, so a shallow copy is enough to keep callers from changing the shared
        // palette.
        return MODERN_COLORS.clone(); // Return copy to prevent modification
    }

    /**
     * Font for chart typography.
     *
     * @param size Font size in points
     * @return Always null, so JFreeChart uses its default font
     */
    public Font createChartFont(int size) {
        // The size is ignored. Callers must accept a null font.
        return null; // Let JFreeChart use default font
    }

    // ========================================================================
    // PRIVATE STYLING METHODS
    // ========================================================================

    private void styleXYPlot(XYPlot plot) {
        if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
            applyColorsToXYRenderer(renderer);
        }
    }

    private void styleCategoryPlot(CategoryPlot plot) {
        if (plot.getRenderer() instanceof BarRenderer) {
            BarRenderer renderer = (BarRenderer) plot.getRenderer();
            applyColorsToBarRenderer(renderer);
        }
    }


    // ========================================================================
    // PRIVATE HELPER METHODS
    // ========================================================================

    /**
     * Style numeric axis. Currently leaves JFreeChart defaults in place.
     */
    private void styleNumberAxis(NumberAxis axis) {
    }

    /**
     * Apply padding around the chart content. Currently leaves JFreeChart defaults in place.
     */
    private void applyChartPadding(JFreeChart chart) {
    }

    /**
     * Apply the modern color palette to chart series.
     * Automatically detects chart type and applies appropriate renderer colors.
     */
    private void applyColorPalette(JFreeChart chart) {
        // Plots that are neither XY nor category, and renderers of other types, are left
        // unchanged.
        if (chart.getPlot() instanceof XYPlot) {
            XYPlot plot = (XYPlot) chart.getPlot();
            if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                applyColorsToXYRenderer((XYLineAndShapeRenderer) plot.getRenderer());
            }
        } else if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            if (plot.getRenderer() instanceof BarRenderer) {
                applyColorsToBarRenderer((BarRenderer) plot.getRenderer());
            }
        }
    }

    /**
     * Apply colors to XY chart renderer (line charts).
     */
    private void applyColorsToXYRenderer(XYLineAndShapeRenderer renderer) {
        // Paint is assigned by series index, so series 0 is always green. Series 6 and above keep
        // the renderer's own paint.
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
    }

    /**
     * Apply colors to bar chart renderer.
     */
    private void applyColorsToBarRenderer(BarRenderer renderer) {
        // Series paints are set before the painter is replaced. The painter swap does not depend
        // on the colors.
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
        // Remove gradient effects
        disableGradients(renderer);
    }

    /**
     * Disable gradients for flat bar styling.
     * Uses StandardBarPainter for flat, solid color bars.
     */
    private void disableGradients(BarRenderer renderer) {
        // Set StandardBarPainter to disable gradients and use solid colors
        renderer.setBarPainter(new StandardBarPainter());
    }
}
