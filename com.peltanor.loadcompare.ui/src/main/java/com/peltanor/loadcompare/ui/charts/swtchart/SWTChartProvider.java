/*
 * Builds a chart widget inside a parent composite, fills it with series, restyles it and renders
 * it to an image, a file or the clipboard. createChart must run first: it creates the chart and
 * the styler and stores the config. updateData then reads that config to choose line, scatter or
 * bar series for each data series, and rescales the axes. applyTheme restyles whatever series
 * exist. exportToImage draws the chart at a requested size into a new Image, which exportToPNG and
 * copyToClipboard build on and then dispose, while dispose releases the chart and styler and
 * clears all three fields.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;
import com.peltanor.loadcompare.ui.charts.core.IChartProvider;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.IAxisSet;
import org.eclipse.swtchart.IBarSeries;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.LineStyle;
import org.eclipse.swtchart.Range;

/**
 * SWTChart implementation of IChartProvider.
 */
public class SWTChartProvider implements IChartProvider {
    
    /**
     * Null before createChart and after dispose. In that state updateData, exportToImage and
     * copyToClipboard throw IllegalStateException, while applyTheme just returns.
     */
    private Chart chart;
    /**
     * Created in createChart after the chart exists. The add-series methods and applyTheme skip
     * styling while it is null.
     */
    private SWTChartStyler styler;
    /**
     * Kept from createChart so that updateData can choose the series kind for the chart type and
     * reset the legend visibility. Cleared by dispose.
     */
    private ChartConfig currentConfig;
    
    /**
     * Throws UnsupportedOperationException for a PIE config; any other Exception or Error becomes
     * a fallback Label, and null is returned only when that Label also fails.
     */
    @Override
    public Control createChart(Composite parent, ChartConfig config) {
        // Stored before the try, so the config is kept even when building the chart fails.
        this.currentConfig = config;
        
        System.out.println("DEBUG: SWTChartProvider.createChart() - Starting chart creation for: " + config.getTitle());
        System.out.println("DEBUG: Parent composite: " + parent);
        System.out.println("DEBUG: Parent disposed: " + parent.isDisposed());
        
        // Create SWTChart with error handling
        try {
            System.out.println("DEBUG: About to create new Chart instance...");
            chart = new Chart(parent, SWT.NONE);
            System.out.println("DEBUG: Chart created successfully: " + chart);
            System.out.println("DEBUG: Chart disposed status: " + (chart != null ? chart.isDisposed() : "null"));
            
            // Ensure chart has a size
            if (!parent.isDisposed()) {
                // A parent that has not been laid out yet reports 0x0, as a freshly created shell
                // does. In that case the chart gets 800x400 instead of a zero size. The parent's
                // layout call below may still resize it in either branch.
                Point parentSize = parent.getSize();
                if (parentSize.x > 0 && parentSize.y > 0) {
                    chart.setSize(parentSize);
                } else {
                    chart.setSize(800, 400); // Default size
                }
                
                // Force layout updates
                parent.layout(true, true);
                chart.layout(true, true);
            }
        
            // Set basic properties
            chart.setBackgroundMode(SWT.INHERIT_DEFAULT);
            
            // Configure titles
            chart.getTitle().setText(config.getTitle());
            // Only the first X axis and the first Y axis are used anywhere in this class.
            chart.getAxisSet().getXAxis(0).getTitle().setText(config.getXAxisLabel());
            chart.getAxisSet().getYAxis(0).getTitle().setText(config.getYAxisLabel());
        
            // Configure legend
            chart.getLegend().setVisible(config.isShowLegend());
            // The position is set only when the legend is shown, so a hidden legend keeps the
            // chart's default position.
            if (config.isShowLegend()) {
                chart.getLegend().setPosition(SWT.BOTTOM);
            }
            System.out.println("DEBUG: SWTChartProvider - Legend visibility set to: " + config.isShowLegend() + 
                             " for chart: " + config.getTitle());
            
            // Configure grid
            configureGrid(config);
        
            // Create styler with default theme
            styler = new SWTChartStyler();
            // A fresh default theme is applied here, and applyTheme can replace it later.
            ChartTheme theme = new ChartTheme();
            styler.applyTheme(chart, theme);
        
            // Configure chart based on type
            switch (config.getType()) {
                // SCATTER shares LINE's numeric X axis; updateData makes the difference between
                // the two when it adds each series.
                case LINE:
                case SCATTER:
                    configureLineChart();
                    break;
                case BAR:
                case CLUSTERED_BAR:
                    configureBarChart();
                    break;
                // This throw is passed on to the caller by the catch below.
                case PIE:
                    throw new UnsupportedOperationException("Pie charts not supported by SWTChart");
            }
            
            // Ensure chart is properly laid out
            if (chart != null && !chart.isDisposed()) {
                chart.layout(true, true);
                if (!parent.isDisposed()) {
                    parent.layout(true, true);
                }
                
                // Debug layout state
                System.out.println("DEBUG: Final chart bounds after layout: " + chart.getBounds());
            }
            
            System.out.println("DEBUG: SWTChartProvider.createChart() - Returning chart: " + chart);
            System.out.println("DEBUG: Chart bounds: " + (chart != null ? chart.getBounds() : "null"));
            return chart;
            
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            // Log error details for debugging
            System.err.println("ERROR: Failed to create SWTChart for '" + config.getTitle() + "'");
            System.err.println("ERROR: Exception type: " + e.getClass().getName());
            System.err.println("ERROR: Exception message: " + e.getMessage());
            e.printStackTrace();
            
            // Try to create a simple fallback label
            try {
                // The fallback goes into the same parent, so callers get a Control either way and
                // must not assume it is a Chart.
                Label errorLabel = new Label(parent, SWT.WRAP | SWT.CENTER);
                errorLabel.setText("Chart unavailable:\n" + e.getMessage());
                errorLabel.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
                System.out.println("DEBUG: Created fallback error label");
                return errorLabel;
            } catch (Exception fallbackError) {
                System.err.println("ERROR: Even fallback label failed: " + fallbackError.getMessage());
                return null;
            }
            
        } catch (Error e) {
            // Catch other serious errors
            System.err.println("ERROR: Fatal error creating SWTChart for '" + config.getTitle() + "'");
            System.err.println("ERROR: Error type: " + e.getClass().getName());
            System.err.println("ERROR: Error message: " + e.getMessage());
            e.printStackTrace();
            
            // Create simple fallback
            Label errorLabel = new Label(parent, SWT.WRAP | SWT.CENTER);
            errorLabel.setText("Chart failed: " + e.getClass().getSimpleName());
            return errorLabel;
        }
    }
    
    /**
     * With the grid on, only horizontal lines are drawn, because only the Y axis grid becomes
     * SOLID. The X axis grid is NONE in both branches.
     */
    private void configureGrid(ChartConfig config) {
        IAxis xAxis = chart.getAxisSet().getXAxis(0);
        IAxis yAxis = chart.getAxisSet().getYAxis(0);
        
        if (config.isShowGrid()) {
            yAxis.getGrid().setStyle(LineStyle.SOLID);
            xAxis.getGrid().setStyle(LineStyle.NONE);
        } else {
            xAxis.getGrid().setStyle(LineStyle.NONE);
            yAxis.getGrid().setStyle(LineStyle.NONE);
        }
    }
    
    private void configureLineChart() {
        // Use a numeric X axis for line and scatter charts
        chart.getAxisSet().getXAxis(0).enableCategory(false);
    }
    
    /**
     * Category mode places bars at category slots instead of numeric X positions; addBarSeries
     * supplies the labels.
     */
    private void configureBarChart() {
        // Configure for category-based bar charts
        chart.getAxisSet().getXAxis(0).enableCategory(true);
    }
    
    /**
     * Replaces all series: every existing series is deleted by id first, so calling this twice
     * with the same data leaves one copy of each series, not two. Each new series gets its
     * position in data.getAllSeries() as its style index, so the third series gets index 2.
     */
    @Override
    public void updateData(ChartData data) {
        System.out.println("DEBUG: SWTChartProvider.updateData() called");
        System.out.println("DEBUG: Chart instance: " + chart);
        System.out.println("DEBUG: Chart disposed: " + (chart != null ? chart.isDisposed() : "null"));
        System.out.println("DEBUG: Data series count: " + (data != null ? data.getAllSeries().size() : "null data"));
        
        // Safety check
        if (chart == null || chart.isDisposed()) {
            System.err.println("ERROR: Chart is null or disposed in updateData!");
            throw new IllegalStateException("Chart not created or disposed");
        }
        
        // Clear existing series
        ISeries[] existingSeries = chart.getSeriesSet().getSeries();
        System.out.println("DEBUG: Clearing " + existingSeries.length + " existing series");
        // The series are read into an array first, so deleting them does not disturb the loop.
        for (ISeries series : existingSeries) {
            chart.getSeriesSet().deleteSeries(series.getId());
        }
        
        // Add new series based on type
        int seriesIndex = 0;
        System.out.println("DEBUG: Adding " + data.getAllSeries().size() + " new series");
        for (ChartData.Series series : data.getAllSeries()) {
            System.out.println("DEBUG: Adding series '" + series.getName() + "' with " + series.getXValues().length + " points");
            // PIE has no case here, because createChart rejects a PIE config before any data can
            // arrive.
            switch (currentConfig.getType()) {
                case LINE:
                    addLineSeries(series, seriesIndex);
                    break;
                case BAR:
                case CLUSTERED_BAR:
                    addBarSeries(series, seriesIndex);
                    break;
                case SCATTER:
                    addScatterSeries(series, seriesIndex);
                    break;
            }
            seriesIndex++;
        }
        
        // Adjust axis ranges
        adjustAxisRanges();
        
        // The legend follows the configuration again at once (applyTheme shows it), so a chart
        // captured before the queued update below runs has the legend it is configured with
        chart.getLegend().setVisible(currentConfig.isShowLegend());
        
        // Force legend and axis update after adding data
        Display.getDefault().asyncExec(() -> {
            // The runnable runs later on the UI thread, possibly after dispose, which is why the
            // chart is checked again here.
            if (chart != null && !chart.isDisposed()) {
                System.out.println("DEBUG: After data update - Legend visibility: " + chart.getLegend().isVisible() + 
                                 " for chart: " + currentConfig.getTitle());
                
                // Force layout and redraw sequence
                if (chart.getParent() != null && !chart.getParent().isDisposed()) {
                    chart.getParent().layout(true, true);
                }
                // redraw only marks the chart for repainting; update then paints the pending areas
                // at once.
                chart.redraw();
                chart.update();
            }
        });
    }
    
    /**
     * The data series name is passed as the series id, which is the id updateData later uses to
     * delete the series.
     */
    private void addLineSeries(ChartData.Series dataSeries, int index) {
        ILineSeries series = (ILineSeries) chart.getSeriesSet()
            .createSeries(ISeries.SeriesType.LINE, dataSeries.getName());
        
        series.setXSeries(dataSeries.getXValues());
        series.setYSeries(dataSeries.getYValues());
        
        // Apply styling
        if (styler != null) {
            styler.styleLineSeries(series, index);
        }
    }
    
    /**
     * Scatter series are line series with the line hidden, so only the symbols show. applyTheme
     * relies on LineStyle.NONE to tell them apart from line series.
     */
    private void addScatterSeries(ChartData.Series dataSeries, int index) {
        ILineSeries series = (ILineSeries) chart.getSeriesSet()
            .createSeries(ISeries.SeriesType.LINE, dataSeries.getName());
        
        series.setXSeries(dataSeries.getXValues());
        series.setYSeries(dataSeries.getYValues());
        series.setLineStyle(LineStyle.NONE); // Scatter plot
        
        // Apply styling
        if (styler != null) {
            styler.styleScatterSeries(series, index);
        }
    }
    
    /**
     * X values of the data series are ignored here, and bars are placed by category position.
     */
    private void addBarSeries(ChartData.Series dataSeries, int index) {
        IBarSeries series = (IBarSeries) chart.getSeriesSet()
            .createSeries(ISeries.SeriesType.BAR, dataSeries.getName());
        
        // For bar charts, Y values represent the bar heights
        series.setYSeries(dataSeries.getYValues());
        
        // If we have categories, set them on the X axis
        if (dataSeries.hasCategories()) {
            // The axis holds one category list, so each series that has categories overwrites it,
            // and the last such series decides the labels.
            chart.getAxisSet().getXAxis(0).setCategorySeries(dataSeries.getCategories());
        }
        
        // Apply styling
        if (styler != null) {
            styler.styleBarSeries(series, index);
        }
    }
    
    /**
     * Fits both axes to the data, then pads only the top of the Y axis by 5% of the fitted span
     * and pins the lower bound to 0. For example, a fitted Y range of 10 to 30 gives a padding of
     * 1 and a final range of 0 to 31.
     */
    private void adjustAxisRanges() {
        IAxisSet axisSet = chart.getAxisSet();
        
        // Auto-adjust ranges with some padding
        axisSet.adjustRange();
        
        // Add padding to Y axis
        IAxis yAxis = axisSet.getYAxis(0);
        Range range = yAxis.getRange();
        double padding = (range.upper - range.lower) * 0.05; // 5% padding
        yAxis.setRange(new Range(0, range.upper + padding));
        
        // Configure X axis for better display
        IAxis xAxis = axisSet.getXAxis(0);
        xAxis.enableLogScale(false);
    }
    
    /**
     * Restyles the chart and its existing series without rebuilding them. It does nothing before
     * createChart or after dispose.
     */
    @Override
    public void applyTheme(ChartTheme theme) {
        if (chart == null || chart.isDisposed() || styler == null) {
            return;
        }
        
        styler.applyTheme(chart, theme);
        
        // Reapply colors to existing series
        ISeries[] series = chart.getSeriesSet().getSeries();
        // i is the series' position in the series set, and it is passed as the style index just as
        // updateData passes its own counter.
        for (int i = 0; i < series.length; i++) {
            if (series[i] instanceof ILineSeries) {
                ILineSeries lineSeries = (ILineSeries) series[i];
                if (lineSeries.getLineStyle() == LineStyle.NONE) {
                    styler.styleScatterSeries(lineSeries, i);
                } else {
                    styler.styleLineSeries(lineSeries, i);
                }
            } else if (series[i] instanceof IBarSeries) {
                styler.styleBarSeries((IBarSeries) series[i], i);
            }
        }
        
        // Force redraw with UI thread safety
        Display.getDefault().asyncExec(() -> {
            if (chart != null && !chart.isDisposed()) {
                chart.redraw();
                chart.update();
            }
        });
    }
    
    /**
     * Must run on the UI thread, since Display.getCurrent() is null on other threads. The caller
     * owns the returned Image and must dispose it.
     */
    @Override
    public Image exportToImage(int width, int height) {
        if (chart == null || chart.isDisposed()) {
            throw new IllegalStateException("Chart not created or disposed");
        }
        
        Image image = new Image(Display.getCurrent(), width, height);
        GC gc = new GC(image);
        
        // Save current size
        Point oldSize = chart.getSize();
        
        // The chart takes the export size only while printing. The finally block restores the old
        // size and disposes the GC even when printing throws.
        try {
            // Set to desired export size and force layout
            chart.setSize(width, height);
            chart.layout(true, true);
            
            // Force complete redraw
            chart.redraw();
            // update forces the pending paints now, so print copies the content at its new size.
            chart.update();
            
            // Print chart to GC
            chart.print(gc);
            
        } finally {
            // Restore original size
            chart.setSize(oldSize);
            chart.redraw();
            gc.dispose();
        }
        
        return image;
    }
    
    /**
     * An SWTException from saving is rethrown as an IOException, and the image is disposed in
     * every case. The file is written as PNG whatever extension the name has.
     */
    @Override
    public void exportToPNG(String filename, int width, int height) throws IOException {
        Image image = exportToImage(width, height);
        
        try {
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { image.getImageData() };
            loader.save(filename, SWT.IMAGE_PNG);
        } catch (SWTException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            image.dispose();
        }
    }
    
    /**
     * Copies the chart at its present size, so the clipboard image matches what is on screen.
     */
    @Override
    public void copyToClipboard() {
        if (chart == null || chart.isDisposed()) {
            throw new IllegalStateException("Chart not created or disposed");
        }
        
        // Export at current size
        Image image = exportToImage(chart.getSize().x, chart.getSize().y);
        
        try {
            // The image data is placed on the clipboard before the finally block disposes the
            // Image.
            Clipboard clipboard = new Clipboard(Display.getCurrent());
            ImageTransfer imageTransfer = ImageTransfer.getInstance();
            clipboard.setContents(new Object[] { image.getImageData() }, new Transfer[] { imageTransfer });
            clipboard.dispose();
        } finally {
            image.dispose();
        }
    }
    
    /**
     * Can be called more than once: each step checks for null or disposal first, and the fields
     * are nulled afterwards.
     */
    @Override
    public void dispose() {
        if (chart != null && !chart.isDisposed()) {
            chart.dispose();
        }
        chart = null;
        
        if (styler != null) {
            styler.dispose();
            styler = null;
        }
        
        currentConfig = null;
    }
}
