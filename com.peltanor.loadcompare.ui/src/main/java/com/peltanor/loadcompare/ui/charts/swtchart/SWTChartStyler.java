package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.core.ChartTheme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.IAxisSet;
import org.eclipse.swtchart.IBarSeries;
import org.eclipse.swtchart.ILegend;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ITitle;
import org.eclipse.swtchart.LineStyle;

/**
 * Styler for applying themes and styling to SWT Charts.
 * Handles color management, fonts, and visual appearance.
 */
public class SWTChartStyler {

    /**
     * These colors are owned by this styler. Each applyTheme replaces them, and dispose or
     * disposeColors releases them.
     */
    private Color bgColor;
    private Color plotBgColor;
    private Color titleColor;
    private Color labelColor;
    private Color tickColor;
    private Color gridColor;
    private Color legendFgColor;

    /**
     * Applies a theme to an SWT Chart.
     *
     * @param chart the SWT Chart to style
     * @param theme the theme to apply
     */
    public void applyTheme(Chart chart, ChartTheme theme) {
        // Display.getCurrent returns null off the UI thread, so applyTheme and the style methods
        // must run on the UI thread.
        Display display = Display.getCurrent();

        // Dispose old colors
        disposeColors();

        // Apply chart background
        bgColor = new Color(display, theme.getBackgroundColor());
        // disposeColors ran just before this, so the chart gets a newly created color here.
        chart.setBackground(bgColor);

        // Apply plot area background
        plotBgColor = new Color(display, theme.getPlotBackgroundColor());
        // The plot area has its own background, separate from the chart's.
        chart.getPlotArea().setBackground(plotBgColor);

        // Apply title styling
        styleTitle(chart.getTitle(), theme);

        // Apply axis styling
        styleAxes(chart.getAxisSet(), theme);

        // Apply legend styling
        styleLegend(chart.getLegend(), theme);

        // Make title and legend visible
        chart.getTitle().setVisible(true);
        chart.getLegend().setVisible(true);
    }

    /**
     * Styles the chart title.
     *
     * @param title the title to style
     * @param theme the theme to apply
     */
    private void styleTitle(ITitle title, ChartTheme theme) {
        Display display = Display.getCurrent();

        titleColor = new Color(display, theme.getTitleColor());
        title.setForeground(titleColor);

        title.setFont(display.getSystemFont());
    }

    /**
     * Styles the chart axes.
     *
     * @param axisSet the axis set to style
     * @param theme the theme to apply
     */
    private void styleAxes(IAxisSet axisSet, ChartTheme theme) {
        Display display = Display.getCurrent();

        // Only the first x and y axes (index 0) are styled; any further axes keep their defaults.
        IAxis xAxis = axisSet.getXAxis(0);
        IAxis yAxis = axisSet.getYAxis(0);

        // Label colors
        labelColor = new Color(display, theme.getLabelColor());
        xAxis.getTitle().setForeground(labelColor);
        yAxis.getTitle().setForeground(labelColor);

        // Tick colors
        tickColor = new Color(display, theme.getTickColor());
        xAxis.getTick().setForeground(tickColor);
        yAxis.getTick().setForeground(tickColor);

        // Grid colors and visibility
        gridColor = new Color(display, theme.getGridColor());

        xAxis.getGrid().setForeground(gridColor);
        yAxis.getGrid().setForeground(gridColor);

        // Configure horizontal and vertical grids separately
        if (theme.isShowHorizontalGrid()) {
            // Horizontal grid lines belong to the y axis, so isShowHorizontalGrid drives yAxis,
            // and vertical lines drive xAxis.
            yAxis.getGrid().setStyle(LineStyle.SOLID);
        } else {
            yAxis.getGrid().setStyle(LineStyle.NONE);
        }

        if (theme.isShowVerticalGrid()) {
            xAxis.getGrid().setStyle(LineStyle.SOLID);
        } else {
            xAxis.getGrid().setStyle(LineStyle.NONE);
        }
    }

    /**
     * Styles the chart legend.
     *
     * @param legend the legend to style
     * @param theme the theme to apply
     */
    private void styleLegend(ILegend legend, ChartTheme theme) {
        Display display = Display.getCurrent();

        // The legend shares the bgColor object instead of getting its own, so disposing bgColor
        // affects the legend too. It is set in applyTheme before styleLegend runs.
        if (bgColor != null) {
            legend.setBackground(bgColor);
        }

        legendFgColor = new Color(display, theme.getLabelColor());
        legend.setForeground(legendFgColor);
    }

    /**
     * Disposes all SWT colors.
     */
    public void disposeColors() {
        // Each field is set to null after disposal, so a repeat call, or a call before any
        // applyTheme, does nothing.
        if (bgColor != null && !bgColor.isDisposed()) {
            bgColor.dispose();
            bgColor = null;
        }
        if (plotBgColor != null && !plotBgColor.isDisposed()) {
            plotBgColor.dispose();
            plotBgColor = null;
        }
        if (titleColor != null && !titleColor.isDisposed()) {
            titleColor.dispose();
            titleColor = null;
        }
        if (labelColor != null && !labelColor.isDisposed()) {
            labelColor.dispose();
            labelColor = null;
        }
        if (tickColor != null && !tickColor.isDisposed()) {
            tickColor.dispose();
            tickColor = null;
        }
        if (gridColor != null && !gridColor.isDisposed()) {
            gridColor.dispose();
            gridColor = null;
        }
        if (legendFgColor != null && !legendFgColor.isDisposed()) {
            legendFgColor.dispose();
            legendFgColor = null;
        }
    }

    /**
     * Styles a line series.
     *
     * @param series the SWT line series
     * @param colorIndex the series index for color selection
     */
    public void styleLineSeries(ILineSeries series, int colorIndex) {
        // Colors come from a fresh default ChartTheme, not from the theme given to applyTheme.
        ChartTheme theme = new ChartTheme();
        RGB rgb = theme.getSeriesColor(colorIndex);

        Color color = new Color(Display.getCurrent(), rgb);
        series.setLineColor(color);
        series.setSymbolColor(color);
        series.setLineStyle(LineStyle.SOLID);
        // The cast drops any fraction: a width of 1.5 becomes 1.
        series.setLineWidth((int) theme.getLineWidth());
        series.enableArea(false);

        // Show markers if configured
        if (theme.isShowMarkers()) {
            series.setSymbolType(ILineSeries.PlotSymbolType.CIRCLE);
            series.setSymbolSize(theme.getMarkerSize());
        } else {
            series.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        }

        // Anti-aliasing
        series.setAntialias(SWT.ON);
    }

    /**
     * Styles a scatter series (line series with markers only).
     *
     * @param series the SWT line series
     * @param colorIndex the series index for color selection
     */
    public void styleScatterSeries(ILineSeries series, int colorIndex) {
        ChartTheme theme = new ChartTheme();
        RGB rgb = theme.getSeriesColor(colorIndex);

        Color color = new Color(Display.getCurrent(), rgb);
        series.setSymbolColor(color);
        // LineStyle.NONE hides the connecting line, so only the circle symbols are drawn.
        series.setLineStyle(LineStyle.NONE);
        series.setSymbolType(ILineSeries.PlotSymbolType.CIRCLE);
        series.setSymbolSize(theme.getMarkerSize());

        // Anti-aliasing
        series.setAntialias(SWT.ON);
    }

    /**
     * Styles a bar series.
     *
     * @param series the SWT bar series
     * @param colorIndex the series index for color selection
     */
    public void styleBarSeries(IBarSeries series, int colorIndex) {
        ChartTheme theme = new ChartTheme();
        RGB rgb = theme.getSeriesColor(colorIndex);

        Color color = new Color(Display.getCurrent(), rgb);
        // The bar spacing fraction is scaled to a whole number. 0.25 gives 25, and the int cast
        // drops the rest, so 0.255 also gives 25.
        series.setBarColor(color);

        // Bar spacing (padding in SWT)
        series.setBarPadding((int) (theme.getBarSpacing() * 100));

        // Bars are not stacked
        series.enableStack(false);
    }

    /**
     * Gets the color palette from the default theme.
     *
     * @return array of RGB colors
     */
    public RGB[] getColorPalette() {
        ChartTheme theme = new ChartTheme();
        // The palette always has exactly six entries, indexes 0 to 5.
        RGB[] colors = new RGB[6];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = theme.getSeriesColor(i);
        }
        return colors;
    }

    /**
     * Disposes resources.
     */
    public void dispose() {
        // This is the same as disposeColors, so it can be called more than once.
        disposeColors();
    }
}
