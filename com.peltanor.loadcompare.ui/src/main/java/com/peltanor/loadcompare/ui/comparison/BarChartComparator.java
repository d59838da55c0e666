package com.peltanor.loadcompare.ui.comparison;

import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.ui.charts.MetricsExtractor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Bar chart comparator for comparing test results using bar charts.
 * Handles bar chart creation, styling, and updates for parameter comparisons.
 */
public class BarChartComparator {
    
    // Bar chart parameter names
    private static final String[] PARAMETER_NAMES = {
        "Duration", "Max Users", "Completed Pages", "Total Hits", 
        "Peak Hits/Sec", "Peak Transfer", "Peak Cases/Min", "Pages Failed"
    };
    
    // Clustered bar chart metrics
    private static final String[] CLUSTERED_METRICS = {"hits/sec", "pages/sec", "duration", "bandwidth", "cases/min"};
    /**
     * Matched to CLUSTERED_METRICS by index. Both arrays must keep the same length and order.
     */
    private static final String[] CLUSTERED_METRIC_LABELS = {"Hits/sec", "Pages/sec", "Duration (ms)", "Bandwidth (Mbps)", "Cases/min"};
    
    /**
     * Tabs 0 to 5 are never touched here. With 8 parameters, the single-parameter charts take tabs
     * 6 to 13 and the clustered chart takes tab 14.
     */
    private static final int BAR_CHART_START_INDEX = 6; // First bar chart index
    
    private final MetricsExtractor metricsExtractor;
    private final ChartStyleManager styleManager;
    
    public BarChartComparator() {
        this.metricsExtractor = new MetricsExtractor();
        this.styleManager = new ChartStyleManager();
    }
    
    /**
     * Updates all bar chart tabs with comparison data.
     * @param resultTabs Tab folder containing the bar charts
     * @param selectedResults List of selected test results
     */
    public void updateBarChartTabs(CTabFolder resultTabs, List<TestResult> selectedResults) {
        // Update individual parameter bar charts
        for (int i = 0; i < PARAMETER_NAMES.length; i++) {
            // Tab index is 6 + i, so "Duration" goes to tab 6 and "Pages Failed" to tab 13.
            updateBarChartTab(resultTabs, selectedResults, PARAMETER_NAMES[i], BAR_CHART_START_INDEX + i);
        }
        
        // Update clustered bar chart
        updateClusteredBarChartTab(resultTabs, selectedResults, BAR_CHART_START_INDEX + PARAMETER_NAMES.length);
    }
    
    /**
     * Updates a bar chart tab with comparison data for a specific parameter.
     * @param resultTabs Tab folder containing the chart
     * @param selectedResults List of selected test results
     * @param parameter Parameter name to extract values for
     * @param tabIndex Index of the tab to update
     */
    private void updateBarChartTab(CTabFolder resultTabs, List<TestResult> selectedResults, 
                                  String parameter, int tabIndex) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        // Build dataset
        for (TestResult testResult : selectedResults) {
            String testName = getTestDisplayName(testResult);
            double value = metricsExtractor.extractParameterValue(testResult.getWpiTestResult(), parameter);
            // A NaN value leaves that test out of the chart. Tests that share a name share one
            // category key, so the later value replaces the earlier bar.
            if (!Double.isNaN(value)) {
                dataset.addValue(value, parameter, testName);
            }
        }
        
        // Create chart
        JFreeChart chart = createBarChart(parameter + " Comparison", "Test", parameter, dataset);
        
        // Apply styling
        styleManager.styleChartForModernLookBar(chart);
        
        // Customize renderer
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // The dataset has a single series (row key = parameter), so only series 0 is drawn. It
        // gets the first palette colour.
        renderer.setSeriesPaint(0, styleManager.getModernColors()[0]);
        
        // Update tab
        updateChartTab(resultTabs, chart, parameter, tabIndex);
    }
    
    /**
     * Updates clustered bar chart tab with multiple metrics.
     * @param resultTabs Tab folder containing the chart
     * @param selectedResults List of selected test results
     * @param tabIndex Index of the tab to update
     */
    private void updateClusteredBarChartTab(CTabFolder resultTabs, List<TestResult> selectedResults, int tabIndex) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        // Build clustered dataset
        for (TestResult testResult : selectedResults) {
            String testName = getTestDisplayName(testResult);
            
            for (int i = 0; i < CLUSTERED_METRICS.length; i++) {
                double value = metricsExtractor.extractClusteredMetricValue(testResult.getWpiTestResult(), CLUSTERED_METRICS[i]);
                if (!Double.isNaN(value)) {
                    // Small duration values are treated as seconds and scaled to milliseconds
                    if ("duration".equals(CLUSTERED_METRICS[i]) && value < 10.0) {
                        value = value * 1000.0; // Convert seconds to milliseconds
                    }
                    // Row key is the metric and column key is the test, so each test shows up to
                    // five bars. The bars share one value axis even though their units differ.
                    dataset.addValue(value, CLUSTERED_METRIC_LABELS[i], testName);
                }
            }
        }
        
        // Create chart
        JFreeChart chart = createBarChart("Performance Metrics Comparison", "Test", "Value", dataset);
        
        // Apply styling
        styleManager.styleChartForModernLookBar(chart);
        
        // Update tab
        updateChartTab(resultTabs, chart, "Clustered Metrics", tabIndex);
    }
    
    /**
     * Creates a bar chart with the given data.
     * @param title Chart title
     * @param categoryAxisLabel X-axis label
     * @param valueAxisLabel Y-axis label
     * @param dataset The data to plot
     * @return JFreeChart instance
     */
    private JFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel, 
                                     DefaultCategoryDataset dataset) {
        CategoryAxis categoryAxis = new CategoryAxis(categoryAxisLabel);
        NumberAxis valueAxis = new NumberAxis(valueAxisLabel);
        BarRenderer renderer = new BarRenderer();
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);
        plot.setOrientation(PlotOrientation.VERTICAL);
        // createChartFont returns null, so JFreeChart falls back to its default title font. The
        // final true adds a legend.
        return new JFreeChart(title, styleManager.createChartFont(Font.BOLD, 14), plot, true);
    }
    
    /**
     * Updates a chart tab with new content.
     * @param resultTabs Tab folder containing the chart
     * @param chart The new chart to display
     * @param title Tab title
     * @param tabIndex Index of the tab to update (or add new if needed)
     */
    private void updateChartTab(CTabFolder resultTabs, JFreeChart chart, String title, int tabIndex) {
        // Reuses the tab at tabIndex when one exists; otherwise a new tab is appended at the end.
        // The new tab therefore lands at tabIndex only when every earlier index is already filled.
        CTabItem tabItem;
        
        // Get or create tab item
        if (tabIndex < resultTabs.getItemCount()) {
            tabItem = resultTabs.getItem(tabIndex);
            // Dispose old control
            if (tabItem.getControl() != null) {
                // The previous chart control is disposed before its replacement is built. The tab
                // itself keeps its position.
                tabItem.getControl().dispose();
            }
        } else {
            tabItem = new CTabItem(resultTabs, SWT.NONE);
        }
        
        tabItem.setText(title);
        
        // Create new chart control
        Composite chartComposite = new Composite(resultTabs, SWT.EMBEDDED);
        chartComposite.setLayout(new FillLayout());
        
        // Disable CSS styling (Eclipse RCP specific)
        chartComposite.setData("org.eclipse.e4.ui.css.disabled", true);
        
        Frame frame = SWT_AWT.new_Frame(chartComposite);
        ChartPanel chartPanel = new ChartPanel(chart);
        // This size is only a hint. The FillLayout on the composite sizes the frame to the tab.
        chartPanel.setPreferredSize(new Dimension(800, 600));
        frame.add(chartPanel);
        
        tabItem.setControl(chartComposite);
    }
    
    /**
     * Gets a display name for a test result.
     * @param testResult The test result
     * @return Display name for the test
     */
    private String getTestDisplayName(TestResult testResult) {
        // This name becomes the category key, so tests with equal names merge into one category.
        return testResult.getName();
    }
}
