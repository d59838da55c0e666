package com.peltanor.loadcompare.ui.charts;

import com.peltanor.loadcompare.core.data.ServerMetric;
import com.peltanor.loadcompare.core.data.ServerMetricConstants;
import com.peltanor.loadcompare.core.matching.ServerMetricsMatcherV2.ServerMetricsGroup;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;

import java.util.ArrayList;
import java.util.List;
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
 * Chart builder for server monitoring metrics using SWTChart.
 * Creates time series charts with multiple test value series for each server metric type.
 */
public class ServerMetricsChartBuilderV2 {
	
	private static final Logger logger = Logger.getLogger(ServerMetricsChartBuilderV2.class.getName());
	
	// Color palette for different test value series within a chart
	private static final int[][] SERIES_COLORS = {
		{0, 0, 255},      // Blue
		{255, 0, 0},      // Red
		{0, 128, 0},      // Green
		{255, 140, 0},    // Orange
		{128, 0, 128},    // Purple
		{0, 128, 128},    // Teal
		{255, 20, 147},   // Pink
		{0, 191, 255}     // Sky Blue
	};

	/**
	 * Create a chart for a specific server and metric type.
	 * Each chart contains multiple series representing different test values for the same metric.
	 * 
	 * @param parent Parent composite
	 * @param serverGroup Server metrics group
	 * @param metricType Type of metric to display
	 * @return Chart control or null if no data
	 */
	public Control createServerMetricChart(Composite parent, ServerMetricsGroup serverGroup, 
			com.peltanor.loadcompare.core.data.ServerMetric.MetricType metricType) {
		// Logs the request before any validation, so the banner appears even for calls that end up
		// returning null.
		logger.info("=== CREATING CHART FOR SERVER: " + serverGroup.getServerName() + 
				   " " + metricType.getDisplayName() + " ===");
		
		try {
			if (parent == null || serverGroup == null) {
				logger.severe("FAILED: Invalid parameters for chart creation");
				return null;
			}
			
			List<ServerMetric> metricsOfType = serverGroup.getMetricsOfType(metricType);
			
			// Only metrics of the requested type become series. An empty list means no chart is
			// built, so callers must be ready for null.
			if (metricsOfType.isEmpty()) {
				logger.info("No " + metricType.getDisplayName() + " data available for " + 
						   serverGroup.getServerName() + " - skipping chart creation");
				return null; // Don't create empty charts
			}
			
			logger.info("Creating SWTChart for " + serverGroup.getServerName() + " " + metricType.getDisplayName() + 
					   " with " + metricsOfType.size() + " metrics");
			
			// Create SWTChart
			Chart chart = new Chart(parent, SWT.NONE);
			if (chart == null) {
				logger.severe("FAILED: Chart creation returned null");
				return null;
			}
			
			// Set chart title (anonymize server name if needed)
			String serverName = serverGroup.getServerName();
			// Only the chart title is anonymized. The log lines here still use the real server
			// name, and the preference is read again for every chart.
			if (shouldAnonymizeServerNames()) {
				serverName = ServerNameAnonymizer.getInstance().anonymize(serverName);
			}
			// For example, server "web01" with group name "Memory" gives the title "web01 -
			// Memory".
			String title = serverName + " - " + metricType.getGroupName();
			chart.getTitle().setText(title);
			logger.info("Set chart title: " + title);
			
			// Get axis references
			IAxis xAxis = chart.getAxisSet().getXAxis(0);
			// Index 0 is the primary X and Y axis that every new SWTChart chart already has.
			IAxis yAxis = chart.getAxisSet().getYAxis(0);
			
			// Set axis labels (use the first metric's labels as they should all be the same)
			ServerMetric firstMetric = metricsOfType.get(0);
			// Axis titles come from the first metric only. Later metrics with different labels do
			// not change them.
			xAxis.getTitle().setText(firstMetric.getXAxisLabel());
			yAxis.getTitle().setText(getYAxisLabel(metricType, firstMetric));
			
			// Add series for each test value
			int colorIndex = 0;
			// The color index wraps modulo 8, so the ninth series reuses blue. It also advances
			// when addSeriesToChart skips an empty metric, which leaves a gap in the color
			// sequence.
			for (ServerMetric metric : metricsOfType) {
				addSeriesToChart(chart, metric, colorIndex);
				colorIndex = (colorIndex + 1) % SERIES_COLORS.length;
			}
			
			// Adjust ranges and redraw
			chart.getAxisSet().adjustRange();
			chart.redraw();
			
			logger.info("SUCCESS: Created chart for " + serverGroup.getServerName() + " " + metricType.getDisplayName() + 
					   " with " + metricsOfType.size() + " series");
			return chart;
			
		} catch (Exception e) {
			logger.severe("EXCEPTION during chart creation for " + serverGroup.getServerName() + " " + 
						 metricType.getDisplayName() + ": " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Create charts for all server groups and metric types.
	 * 
	 * @param parent Parent composite
	 * @param serverGroups List of server metrics groups
	 * @return List of chart controls
	 */
	public List<Control> createAllServerCharts(Composite parent, List<ServerMetricsGroup> serverGroups) {
		List<Control> charts = new ArrayList<>();
		
		// A null or empty input gives an empty mutable list, never null.
		if (serverGroups == null || serverGroups.isEmpty()) {
			logger.info("No server groups provided for chart creation");
			return charts;
		}
		
		logger.info("=== CREATING CHARTS FOR " + serverGroups.size() + " SERVER GROUPS ===");
		
		for (ServerMetricsGroup group : serverGroups) {
			logger.info("Processing server group: " + group.getServerName());
			// Charts are returned in group order, and within a group in the order
			// getAvailableMetricTypes gives.
			for (com.peltanor.loadcompare.core.data.ServerMetric.MetricType metricType : group.getAvailableMetricTypes()) {
				logger.info("Creating " + metricType.getDisplayName() + " chart for " + group.getServerName());
				Control chart = createServerMetricChart(parent, group, metricType);
				// Null covers both "no data" and exceptions, and both are logged as warnings here.
				if (chart != null) {
					charts.add(chart);
					logger.info("SUCCESS: Added " + metricType.getDisplayName() + " chart for " + group.getServerName());
				} else {
					logger.warning("FAILED: " + metricType.getDisplayName() + " chart creation returned null for " + group.getServerName());
				}
			}
		}
		
		logger.info("=== CHART CREATION COMPLETE ===");
		logger.info("Total charts created: " + charts.size());
		return charts;
	}

	/**
	 * Add a series to the chart for a specific metric.
	 * 
	 * @param chart The chart to add the series to
	 * @param metric The metric data
	 * @param colorIndex Index for color selection
	 */
	private void addSeriesToChart(Chart chart, ServerMetric metric, int colorIndex) {
		try {
			// Create series name using test result ID and metric display label
			String seriesName = createSeriesName(metric);
			
			// Get data arrays
			double[] xValues = metric.getXValues();
			double[] yValues = metric.getYValues();
			
			// If either array is empty, no series is created at all. Nothing is added to the chart
			// in that case.
			if (xValues.length == 0 || yValues.length == 0) {
				logger.warning("Empty data for metric: " + metric.getMetricName() + " from test: " + metric.getTestResultId());
				return;
			}
			
			// Create line series
			ILineSeries lineSeries = (ILineSeries) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, seriesName);
			
			// Set data
			lineSeries.setXSeries(xValues);
			lineSeries.setYSeries(yValues);
			
			// Set color
			Color seriesColor = getSeriesColor(colorIndex);
			lineSeries.setLineColor(seriesColor);
			
			// Set style
			lineSeries.setLineStyle(LineStyle.SOLID);
			lineSeries.setLineWidth(2);
			lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE); // No individual point symbols for time series
			lineSeries.setAntialias(SWT.ON);
			
			logger.fine("Added series '" + seriesName + "' with " + xValues.length + " data points (color index: " + colorIndex + ")");
			
		} catch (Exception e) {
			// The failure is logged and swallowed, so the caller still returns the chart with the
			// series that did succeed.
			logger.severe("Failed to add series for metric: " + metric.getMetricName() + 
						 " from test: " + metric.getTestResultId() + ": " + e.getMessage());
		}
	}

	/**
	 * Create a descriptive series name for a metric.
	 * 
	 * @param metric The metric
	 * @return Series name
	 */
	private String createSeriesName(ServerMetric metric) {
		String testId = metric.getTestResultId();
		// For example, test "Run A" with label "Disk Read" under type "Disk" gives "Run A (Disk
		// Read)". When the label equals the type's display name, the result is just "Run A".
		String displayLabel = ServerMetricConstants.getDisplayLabel(metric.getMetricName());
		
		// Include the metric label when it differs from the metric type's name
		if (!displayLabel.equals(metric.getType().getDisplayName())) {
			return testId + " (" + displayLabel + ")";
		} else {
			return testId;
		}
	}

	/**
	 * Get Y-axis label for a metric type.
	 * 
	 * @param metricType The metric type
	 * @param sampleMetric A sample metric to get units from
	 * @return Y-axis label
	 */
	private String getYAxisLabel(com.peltanor.loadcompare.core.data.ServerMetric.MetricType metricType, 
								ServerMetric sampleMetric) {
		// Use the Y-axis label from the first metric (they should all have the same)
		return sampleMetric.getYAxisLabel();
	}

	/**
	 * Get color for series index.
	 * 
	 * @param colorIndex Color index
	 * @return SWT Color
	 */
	private Color getSeriesColor(int colorIndex) {
		// The modulo keeps any non-negative index inside the 8-entry palette. A negative index
		// would throw.
		int[] rgb = SERIES_COLORS[colorIndex % SERIES_COLORS.length];
		// Display.getCurrent() is null off the SWT UI thread, so this method has to run on that
		// thread.
		return new Color(Display.getCurrent(), rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Check if server names should be anonymized based on user preference.
	 * 
	 * @return true if server names should be anonymized
	 */
	private boolean shouldAnonymizeServerNames() {
		// Any exception while reading the preference means server names are shown unchanged.
		try {
			return Activator.getDefault().getPreferenceStore()
				.getBoolean("ai.analysis.anonymizeServerNames");
		} catch (Exception e) {
			logger.fine("Could not read server anonymization preference, defaulting to false");
			return false;
		}
	}

	/**
	 * Create a summary view showing chart organization by metric type.
	 * This creates one chart per metric type with all servers as series.
	 * 
	 * @param parent Parent composite
	 * @param serverGroups List of server metrics groups
	 * @return List of chart controls
	 */
	public List<Control> createChartsByMetricType(Composite parent, List<ServerMetricsGroup> serverGroups) {
		List<Control> charts = new ArrayList<>();
		
		if (serverGroups == null || serverGroups.isEmpty()) {
			return charts;
		}
		
		logger.info("=== CREATING CHARTS ORGANIZED BY METRIC TYPE ===");
		
		// Collect all metric types
		List<com.peltanor.loadcompare.core.data.ServerMetric.MetricType> availableTypes = new ArrayList<>();
		for (ServerMetricsGroup group : serverGroups) {
			for (com.peltanor.loadcompare.core.data.ServerMetric.MetricType type : group.getAvailableMetricTypes()) {
				if (!availableTypes.contains(type)) {
					availableTypes.add(type);
				}
			}
		}
		
		// Create one chart per metric type with all servers
		for (com.peltanor.loadcompare.core.data.ServerMetric.MetricType metricType : availableTypes) {
			Control chart = createCombinedChart(parent, serverGroups, metricType);
			if (chart != null) {
				charts.add(chart);
				logger.info("Created combined " + metricType.getDisplayName() + " chart");
			}
		}
		
		logger.info("Created " + charts.size() + " combined metric type charts");
		return charts;
	}

	/**
	 * Create a combined chart showing all servers for a specific metric type.
	 */
	private Control createCombinedChart(Composite parent, List<ServerMetricsGroup> serverGroups, 
										com.peltanor.loadcompare.core.data.ServerMetric.MetricType metricType) {
		try {
			// The chart is created before it is known whether any data exists. It is disposed
			// below if no series gets added.
			Chart chart = new Chart(parent, SWT.NONE);
			String title = metricType.getGroupName() + " - All Servers";
			chart.getTitle().setText(title);
			
			// Get axis references
			IAxis xAxis = chart.getAxisSet().getXAxis(0);
			IAxis yAxis = chart.getAxisSet().getYAxis(0);
			
			// Track if we've set axis labels
			boolean axisLabelsSet = false;
			int colorIndex = 0;
			int seriesCount = 0;
			
			// Add series for each server
			for (ServerMetricsGroup group : serverGroups) {
				List<ServerMetric> metricsOfType = group.getMetricsOfType(metricType);
				
				for (ServerMetric metric : metricsOfType) {
					// The labels come from the first metric of this type in any group, even if
					// that metric's data arrays are empty.
					if (!axisLabelsSet) {
						xAxis.getTitle().setText(metric.getXAxisLabel());
						yAxis.getTitle().setText(metric.getYAxisLabel());
						axisLabelsSet = true;
					}
					
					// Create series name with server name
					String seriesName = group.getServerName() + " - " + createSeriesName(metric);
					// When anonymizing, the series name built just above is replaced, and the real
					// server name does not appear in it.
					if (shouldAnonymizeServerNames()) {
						String anonymizedName = ServerNameAnonymizer.getInstance().anonymize(group.getServerName());
						seriesName = anonymizedName + " - " + createSeriesName(metric);
					}
					
					// Add series
					double[] xValues = metric.getXValues();
					double[] yValues = metric.getYValues();
					
					if (xValues.length > 0 && yValues.length > 0) {
						ILineSeries lineSeries = (ILineSeries) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, seriesName);
						lineSeries.setXSeries(xValues);
						lineSeries.setYSeries(yValues);
						
						// Set color
						Color seriesColor = getSeriesColor(colorIndex);
						lineSeries.setLineColor(seriesColor);
						lineSeries.setLineStyle(LineStyle.SOLID);
						lineSeries.setLineWidth(2);
						lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
						lineSeries.setAntialias(SWT.ON);
						
						// The color only advances for series that were actually added, so an empty
						// metric leaves no gap in the colors.
						colorIndex = (colorIndex + 1) % SERIES_COLORS.length;
						seriesCount++;
					}
				}
			}
			
			if (seriesCount == 0) {
				logger.info("No data found for metric type: " + metricType.getDisplayName());
				// Disposal is needed because the chart is already a child of parent. Returning
				// null alone would leave an empty chart widget in the layout.
				chart.dispose();
				return null;
			}
			
			// Adjust ranges and redraw
			chart.getAxisSet().adjustRange();
			chart.redraw();
			
			logger.info("Created combined chart for " + metricType.getDisplayName() + " with " + seriesCount + " series");
			return chart;
			
		} catch (Exception e) {
			// Unlike the per-server chart, no stack trace is printed here; only the message is
			// logged.
			logger.severe("Failed to create combined chart for " + metricType.getDisplayName() + ": " + e.getMessage());
			return null;
		}
	}
}
