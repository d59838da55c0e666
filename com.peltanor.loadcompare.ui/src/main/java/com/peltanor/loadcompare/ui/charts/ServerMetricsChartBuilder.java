/*
 * Builds SWTChart line charts that compare per-test server metrics for each server group.
 * createAllServerCharts asks createServerMetricChart for a CPU chart and a MEM chart per group.
 * That method checks its inputs, sets the title, axes, grid and legend, then calls addDataSeries,
 * which adds one line per test whose metric key ends in "_" plus the metric type. Each metric
 * value is a double[][] whose row 0 holds the X values and row 1 the Y values. Failures are logged
 * and give a null chart or a skipped series rather than a thrown exception.
 */
package com.peltanor.loadcompare.ui.charts;

import com.peltanor.loadcompare.ai.preferences.AIAnalysisPreferencePage;
import com.peltanor.loadcompare.core.matching.ServerMetricsMatcher;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries;
import org.eclipse.swtchart.LineStyle;

/**
 * Builder for creating server metric charts
 */
public class ServerMetricsChartBuilder {

    private static final Logger logger = Logger.getLogger(ServerMetricsChartBuilder.class.getName());
    
    // Color palette for the series lines
    private static final int[][] SERIES_COLORS = {
        {0, 0, 255},        // Blue
        {255, 0, 0},        // Red  
        {0, 128, 0},        // Green
        {255, 140, 0},      // Orange
        {128, 0, 128},      // Purple
        {0, 128, 128}       // Teal
    };
    
    /**
     * Create a chart for a specific server metric type
     * 
     * @param parent Parent composite for the chart
     * @param serverGroup Server metrics group
     * @param metricType Type of metric (CPU, MEM, NET_RX, etc.)
     * @return Chart control or null if creation failed
     */
    public Control createServerMetricChart(Composite parent, ServerMetricsMatcher.ServerMetricsGroup serverGroup, 
                                         String metricType) {
        
        logger.info("=== CREATING CHART FOR SERVER: " + serverGroup.getServerName() + " " + metricType + " ===");
        
        // Everything below runs inside this try, so any exception is logged and turns into a null
        // return, which callers cannot tell apart from a chart skipped for missing data.
        try {
            // Validate inputs
            if (parent == null) {
                logger.severe("FAILED: Parent composite is null for " + serverGroup.getServerName() + " " + metricType);
                return null;
            }
            if (serverGroup == null) {
                logger.severe("FAILED: ServerGroup is null for " + metricType);
                return null;
            }
            
            // Check if we have data for this metric
            if (!hasMetricData(serverGroup, metricType)) {
                logger.warning("No data available for " + serverGroup.getServerName() + " " + metricType + " - skipping chart creation");
                return null;
            }
            
            logger.info("Creating SWTChart for " + serverGroup.getServerName() + " " + metricType);
            
            // Create SWTChart
            Chart chart = new Chart(parent, SWT.NONE);
            if (chart == null) {
                logger.severe("FAILED: Chart creation returned null for " + serverGroup.getServerName() + " " + metricType);
                return null;
            }
            
            // Configure chart title, anonymizing the server name if requested
            String serverName = serverGroup.getServerName();
            // Only the title carries the server name, so anonymizing here is enough for the chart
            // text; the legend shows test names taken from the metric keys.
            if (shouldAnonymizeServerNames()) {
                serverName = ServerNameAnonymizer.getInstance().anonymize(serverName);
            }
            // For server "db01" and type "CPU" this gives "db01 - CPU Usage"; an unmapped type
            // such as "FOO" appears raw, as "db01 - FOO".
            String title = serverName + " - " + getMetricLabel(metricType);
            chart.getTitle().setText(title);
            logger.info("Set chart title: " + title);
            
            // Configure axes
            IAxis xAxis = chart.getAxisSet().getXAxis(0);
            IAxis yAxis = chart.getAxisSet().getYAxis(0);
            
            // The chart widget already exists in the parent at this point, so it is disposed
            // before returning null to keep an empty chart from staying in the layout.
            if (xAxis == null || yAxis == null) {
                logger.severe("FAILED: Chart axes are null (xAxis=" + xAxis + ", yAxis=" + yAxis + ")");
                chart.dispose();
                return null;
            }
            
            xAxis.getTitle().setText("User Level");
            // The Y title comes from a separate mapping from the chart title, e.g. "CPU" gives
            // "CPU %" on the axis but "CPU Usage" in the title.
            yAxis.getTitle().setText(getYAxisLabel(metricType));
            logger.info("Configured axes for " + serverGroup.getServerName() + " " + metricType);
            
            // Configure grid
            xAxis.getGrid().setStyle(LineStyle.NONE);
            // Only horizontal grid lines are drawn, to mark value levels; vertical lines at each X
            // position are turned off on the line above.
            yAxis.getGrid().setStyle(LineStyle.SOLID);
            // This is a system color owned by the display, so it is not created or disposed here.
            yAxis.getGrid().setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
            
            // Configure legend
            chart.getLegend().setVisible(true);
            // The legend lists one entry per added series, named after the test.
            chart.getLegend().setPosition(SWT.BOTTOM);
            logger.info("Configured legend for " + serverGroup.getServerName() + " " + metricType);
            
            // Add data series
            logger.info("Adding data series for " + serverGroup.getServerName() + " " + metricType);
            // Series must be added before the range adjustment below, because adjustRange fits the
            // axes to the data in the series set at that moment; calling it earlier would fit the
            // axes to no data.
            addDataSeries(chart, serverGroup, metricType);
            
            // Adjust axes to fit data
            chart.getAxisSet().adjustRange();
            logger.info("Adjusted chart range for " + serverGroup.getServerName() + " " + metricType);
            
            logger.info("SUCCESS: Created chart for " + serverGroup.getServerName() + " " + metricType);
            return chart;
            
        } catch (Exception e) {
            logger.severe("EXCEPTION creating chart for " + serverGroup.getServerName() + " " + metricType + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Create the CPU and memory charts for each server group
     * 
     * @param parent Parent composite
     * @param serverGroups List of server groups
     * @return List of created chart controls
     */
    public List<Control> createAllServerCharts(Composite parent, List<ServerMetricsMatcher.ServerMetricsGroup> serverGroups) {
        
        logger.info("=== CREATING ALL SERVER CHARTS ===");
        logger.info("Input: " + (serverGroups != null ? serverGroups.size() : 0) + " server groups");
        
        // The result is never null: null or empty groups and a null parent all return this empty
        // list.
        List<Control> charts = new ArrayList<>();
        
        if (serverGroups == null || serverGroups.isEmpty()) {
            logger.warning("No server groups provided - returning empty chart list");
            return charts;
        }
        
        if (parent == null) {
            logger.severe("Parent composite is null - cannot create charts");
            return charts;
        }
        
        // This counter is 1-based and is used only in the progress log.
        int serverIndex = 0;
        for (ServerMetricsMatcher.ServerMetricsGroup group : serverGroups) {
            logger.info("Processing server " + (++serverIndex) + "/" + serverGroups.size() + ": " + group.getServerName());
            
            // Debug: Check what metrics are available for this server
            Map<String, double[][]> metrics = group.getTestMetrics();
            // This debug listing treats an entry as having data when it has at least two rows, and
            // reports the length of row 0; hasMetricData also requires row 0 to be non-empty.
            logger.info("Server " + group.getServerName() + " has " + metrics.size() + " metric entries:");
            for (String key : metrics.keySet()) {
                logger.info("  - " + key + ": " + (metrics.get(key) != null && metrics.get(key).length >= 2 ? 
                    metrics.get(key)[0].length + " data points" : "invalid data"));
            }
            
            // Create CPU chart
            if (hasMetricData(group, "CPU")) {
                // The data check is repeated inside createServerMetricChart, and a null can still
                // come back from an exception or missing axes. The CPU chart is added before the
                // MEM chart, so each group contributes its charts in that order.
                logger.info("Creating CPU chart for " + group.getServerName());
                Control cpuChart = createServerMetricChart(parent, group, "CPU");
                if (cpuChart != null) {
                    charts.add(cpuChart);
                    logger.info("SUCCESS: Added CPU chart for " + group.getServerName());
                } else {
                    logger.warning("FAILED: CPU chart creation returned null for " + group.getServerName());
                }
            } else {
                logger.info("Skipping CPU chart for " + group.getServerName() + " - no data");
            }
            
            // Create Memory chart
            if (hasMetricData(group, "MEM")) {
                // The same pattern as the CPU chart, so each group adds at most two charts to the
                // list.
                logger.info("Creating Memory chart for " + group.getServerName());
                Control memChart = createServerMetricChart(parent, group, "MEM");
                if (memChart != null) {
                    charts.add(memChart);
                    logger.info("SUCCESS: Added Memory chart for " + group.getServerName());
                } else {
                    logger.warning("FAILED: Memory chart creation returned null for " + group.getServerName());
                }
            } else {
                logger.info("Skipping Memory chart for " + group.getServerName() + " - no data");
            }
        }
        
        logger.info("=== CHART CREATION COMPLETE ===");
        logger.info("Created " + charts.size() + " server metric charts for " + serverGroups.size() + " servers");
        // The expected maximum is two charts per group, e.g. 3 groups give up to 6.
        logger.info("Charts breakdown: " + charts.size() + " total (expected up to " + (serverGroups.size() * 2) + " for CPU+MEM)");
        return charts;
    }
    
    /**
     * Add data series to the chart for a specific metric type
     */
    private void addDataSeries(Chart chart, ServerMetricsMatcher.ServerMetricsGroup serverGroup, String metricType) {
        
        logger.info("=== ADDING DATA SERIES FOR " + serverGroup.getServerName() + " " + metricType + " ===");
        
        // Series are created, and colors handed out, in the iteration order of this map.
        Map<String, double[][]> testMetrics = serverGroup.getTestMetrics();
        logger.info("Available metrics for " + serverGroup.getServerName() + ": " + testMetrics.keySet());
        
        // seriesIndex counts every key that matches the metric type, including invalid ones, and
        // picks the palette slot; validSeries counts only the series actually added.
        int seriesIndex = 0;
        int validSeries = 0;
        
        for (Map.Entry<String, double[][]> entry : testMetrics.entrySet()) {
            String key = entry.getKey();
            // Matching is by suffix: "MyTest_CPU" matches "CPU", and "MyTest_NET_RX" matches
            // "NET_RX" but not "NET_TX".
            logger.info("Processing metric key: " + key);
            
            // Check if this metric matches our type
            if (!key.endsWith("_" + metricType)) {
                logger.info("Skipping " + key + " - doesn't match metric type " + metricType);
                continue;
            }
            
            // The test name is everything before the last "_" plus type, so "Load_A_CPU" gives
            // "Load_A", keeping underscores that belong to the test name.
            logger.info("Found matching metric: " + key);
            
            // Extract test name from key (e.g., "MyTest_CPU" -> "MyTest")
            String testName = key.substring(0, key.lastIndexOf("_" + metricType));
            double[][] data = entry.getValue();
            
            logger.info("Test name: " + testName + ", Data validity: " + 
                (data != null && data.length >= 2 && data[0].length > 0 ? "VALID (" + data[0].length + " points)" : "INVALID"));
            
            // Validate data; invalid entries still take up a color slot
            if (data == null || data.length < 2 || data[0].length == 0) {
                // An entry is invalid when it is null, has fewer than two rows, or has an empty
                // row 0. Row 1 is not checked here, and the entry still uses up a color slot.
                logger.warning("SKIPPED: Invalid data for " + testName + " - " + 
                    (data == null ? "null data" : data.length < 2 ? "insufficient dimensions" : "no data points"));
            } else {
                try {
                    logger.info("Creating line series for " + testName);
                    
                    // Create series
                    ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, testName);
                    // The continue jumps straight to the next entry and skips the seriesIndex
                    // increment at the loop's end, so a null series does not use up a color slot.
                    if (series == null) {
                        logger.severe("FAILED: Series creation returned null for " + testName);
                        continue;
                    }
                    
                    // Row 0 becomes X and row 1 becomes Y; any further rows in the array are not
                    // plotted.
                    series.setXSeries(data[0]);
                    series.setYSeries(data[1]);
                    logger.info("Set series data for " + testName + " (X: " + data[0].length + " points, Y: " + data[1].length + " points)");
                    
                    // Configure series appearance
                    series.setLineWidth(2);
                    // Lines are drawn plain, with no point markers and no filled area beneath
                    // them.
                    series.setSymbolType(ILineSeries.PlotSymbolType.NONE);
                    series.enableArea(false);
                    logger.info("Configured series appearance for " + testName);
                    
                    // Set color
                    if (seriesIndex < SERIES_COLORS.length) {
                        // The palette has six entries, so only the first six matching keys get a
                        // set color. The seventh, with seriesIndex 6, keeps the chart's default
                        // line color.
                        int[] rgb = SERIES_COLORS[seriesIndex];
                        Color color = new Color(Display.getDefault(), rgb[0], rgb[1], rgb[2]);
                        series.setLineColor(color);
                        logger.info("Set color for " + testName + ": RGB(" + rgb[0] + "," + rgb[1] + "," + rgb[2] + ")");
                    }
                    
                    validSeries++;
                    logger.info("SUCCESS: Added series " + validSeries + " for " + testName + " with " + data[0].length + " data points");
                    
                } catch (Exception e) {
                    // A failure on one series is logged and the loop goes on; seriesIndex is still
                    // incremented after this catch, so that slot's color is skipped.
                    logger.severe("EXCEPTION creating series for " + testName + ": " + e.getMessage());
                    e.printStackTrace();
                }
            }
            
            seriesIndex++;
        }
        
        logger.info("=== SERIES CREATION COMPLETE ===");
        logger.info("Total series processed: " + seriesIndex + ", Valid series added: " + validSeries);
        
        // The chart is still returned with no lines. Since hasMetricData found a valid entry
        // first, this happens only when series creation failed.
        if (validSeries == 0) {
            logger.warning("NO VALID SERIES ADDED for " + serverGroup.getServerName() + " " + metricType);
        }
    }
    
    /**
     * Check if server group has data for a specific metric type
     */
    private boolean hasMetricData(ServerMetricsMatcher.ServerMetricsGroup group, String metricType) {
        Map<String, double[][]> testMetrics = group.getTestMetrics();
        
        // Returns true at the first key with the suffix that passes the same validity rule
        // addDataSeries uses; it returns false for an empty map.
        for (String key : testMetrics.keySet()) {
            if (key.endsWith("_" + metricType)) {
                double[][] data = testMetrics.get(key);
                if (data != null && data.length >= 2 && data[0].length > 0) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Get human-readable label for metric type
     */
    private String getMetricLabel(String metricType) {
        // Unknown types fall through to the raw type string. A null type would throw here, and
        // createServerMetricChart's catch would turn that into a null chart.
        switch (metricType) {
            case "CPU":
                return "CPU Usage";
            case "MEM":
                return "Memory Usage";
            case "NET_RX":
                return "Bandwidth In";
            case "NET_TX":
                return "Bandwidth Out";
            case "DISK_IO":
                return "Disk I/O Time";
            case "CTX_SWITCHES":
                return "Context switches";
            default:
                return metricType;
        }
    }
    
    /**
     * Get Y-axis label for metric type
     */
    private String getYAxisLabel(String metricType) {
        // Both network directions share the KB/sec unit; any unmapped type gets the generic
        // "Value".
        switch (metricType) {
            case "CPU":
                return "CPU %";
            case "MEM":
                return "Memory %";
            case "NET_RX":
                return "KB/sec";
            case "NET_TX":
                return "KB/sec";
            case "DISK_IO":
                return "Disk I/O Time %";
            case "CTX_SWITCHES":
                return "Context switches/Sec";
            default:
                return "Value";
        }
    }
    
    /**
     * Check if server names should be anonymized
     */
    private boolean shouldAnonymizeServerNames() {
        // Check system property for command-line/programmatic control
        String systemProp = System.getProperty("wploadcompare.ai.anonymizeServers");
        // When the property is set, it decides alone, ahead of both preferences. Any value other
        // than "true" in any letter case parses as false and turns anonymizing off, even if a
        // preference asks for it.
        if (systemProp != null) {
            return Boolean.parseBoolean(systemProp);
        }
        
        // Check UI preference store first
        try {
            // This UI preference can only turn anonymizing on; a false value or an access failure
            // moves on to the AI analysis preference.
            if (Activator.getDefault().getPreferenceStore().getBoolean("server.anonymize")) {
                return true;
            }
        } catch (Exception e) {
            logger.fine("Could not access UI anonymization preference: " + e.getMessage());
        }
        
        // Fallback to AI analysis preference
        try {
            // If this lookup also fails, names are shown as they are, because the catch returns
            // false.
            return AIAnalysisPreferencePage.shouldAnonymizeServerNames();
        } catch (Exception e) {
            logger.fine("Could not access AI anonymization preference: " + e.getMessage());
            return false;
        }
    }
}
