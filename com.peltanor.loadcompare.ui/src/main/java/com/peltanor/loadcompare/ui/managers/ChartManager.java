package com.peltanor.loadcompare.ui.managers;

import com.peltanor.loadcompare.core.data.AdapterFactory;
import com.peltanor.loadcompare.core.data.IWPIDataAdapter;
import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.core.statistics.DataPoint;
import com.peltanor.loadcompare.core.statistics.DataPoint2;
import com.peltanor.loadcompare.core.statistics.IMetricCalculator;
import com.peltanor.loadcompare.core.statistics.IStatisticsService;
import com.peltanor.loadcompare.ui.charts.core.ChartColorManager;
import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartProviderFactory;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;
import com.peltanor.loadcompare.ui.charts.core.IChartProvider;
import com.peltanor.loadcompare.ui.components.ChartTabComponent;
import com.peltanor.loadcompare.ui.export.SimplePDFExporter;
import com.peltanor.loadcompare.ui.helpers.TestResultDisplayHelper;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.utils.FeatureFlags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Chart Manager - integrated with WPI data loading and the chart system
 */
public class ChartManager {
    /**
     * Owns one provider and one control per line chart, keyed by chart title. It also builds the
     * All Metrics bar grid and the PDF exports. forceChartRefresh is the only step that moves work
     * to the UI thread on its own.
     */
    private static final Logger logger = Logger.getLogger(ChartManager.class.getName());

    /**
     * Keyed by chart title. It holds the same keys as chartControls; createChart, disposeChart and
     * disposeAllCharts change both together.
     */
    private final Map<String, IChartProvider> chartProviders = new HashMap<>();
    // Chart controls, used to force refreshes
    private final Map<String, Control> chartControls = new HashMap<>();
    // Services for data loading and processing
    // WPI Integration comes through createAnalysisFacade()
    private final DataLoadingService dataLoadingService = DataLoadingService.getInstance();


    // Cache LoadtestAnalysisFacade instances to avoid recreating them constantly
    // Key: WPI result object taken from the test result node
    private final Map<Object, Object> analysisFacadeCache = new HashMap<>();

    // Single WPI adapter instance for extracting metrics (created once for
    // reflection operations only)
    // NOTE: This is NOT a cache of data - just a reflection engine for extracting
    // values
    private final IWPIDataAdapter wpiAdapter = AdapterFactory.getInstance().getAdapter();


    // Most recently selected test results
    private List<Object> currentTestResults;

    // Chart definitions
    private static final String[] CHART_TYPES = {
            "Hits/Sec",
            "Min Page Duration",
            "Avg Page Duration",
            "Max Page Duration",
            "Pages/Sec",
            "Failures",
            "Bandwidth"
    };

    /**
     * Parallel to CHART_TYPES: entry i is the y-axis label for chart i.
     */
    private static final String[] Y_AXIS_LABELS = {
            "Hits/Sec",
            "Min Page Duration (sec)",
            "Avg Page Duration (sec)",
            "Max Page Duration (sec)",
            "Pages/Sec",
            "Failure %",
            "Bandwidth (Mbps)"
    };

    /**
     * Parallel to CHART_TYPES. These strings are matched by both metric-name switches and by the
     * unit conversions: "bandwidth" exactly, and "duration" as a substring that covers
     * min_duration, duration and max_duration.
     */
    private static final String[] METRIC_TYPES = {
            "hits/sec",
            "min_duration",
            "duration",
            "max_duration",
            "pages/sec",
            "failures",
            "bandwidth"
    };

    // Statistics service integration constants
    private static final String STATISTICS_INTEGRATION_ENABLED = "wploadcompare.statistics.chartintegration.enabled";

    /**
     * Initialize all chart providers
     */
    public void initializeCharts(Map<String, Composite> chartComposites) {
        // Clear existing providers
        disposeAllCharts();

        // Create new chart providers
        for (int i = 0; i < CHART_TYPES.length; i++) {
            // CHART_TYPES, Y_AXIS_LABELS and METRIC_TYPES are parallel arrays: index i of each
            // describes the same chart, so all three must keep the same length and order.
            String chartTitle = CHART_TYPES[i];
            Composite parent = chartComposites.get(chartTitle);

            // A title with no composite gets no provider. Later updates for that title return
            // early in updateChart.
            if (parent != null) {
                createChart(parent, chartTitle, Y_AXIS_LABELS[i], METRIC_TYPES[i]);
            }
        }
    }

    /**
     * Create a single chart
     */
    private void createChart(Composite parent, String chartTitle, String yAxisLabel, String metricType) {
        // The factory receives the uppercased metric type, e.g. "hits/sec" becomes "HITS/SEC". Any
        // exception is logged, and the chart is left out of both maps.
        try {
            // Create chart using factory
            IChartProvider provider = ChartProviderFactory.createProvider(metricType.toUpperCase());

            // Configure chart
            ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
                    .title(chartTitle)
                    .xAxisLabel("Load Level (Users)")
                    .yAxisLabel(yAxisLabel)
                    .showLegend(true)
                    .showGrid(true)
                    .showTooltips(true)
                    .enableZoom(true)
                    .build();

            // Create chart control
            Control chartControl = provider.createChart(parent, config);

            // Set layout data
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            // These repeat what the true, true arguments of the GridData constructor already set.
            gridData.grabExcessHorizontalSpace = true;
            gridData.grabExcessVerticalSpace = true;
            chartControl.setLayoutData(gridData);

            // Apply theme
            provider.applyTheme(new ChartTheme());

            // Add context menu with copy functionality
            createChartContextMenu(chartControl, provider);

            // Store provider and control
            chartProviders.put(chartTitle, provider);
            // Providers and controls are stored under the same title, so forceChartRefresh can
            // find the control that belongs to a provider's chart.
            chartControls.put(chartTitle, chartControl);

            logger.info("✅ ChartManager: Created chart '" + chartTitle + "' using "
                    + ChartProviderFactory.getCurrentEngine());

        } catch (Exception e) {
            logger.severe("❌ ChartManager: Error creating chart '" + chartTitle + "': " + e.getMessage());
        }
    }

    /**
     * Create context menu for copy functionality
     */
    private void createChartContextMenu(Control chartControl, IChartProvider provider) {
        // Find the plot area Control to attach context menu to - it handles all mouse
        // events
        Control targetControl = chartControl;

        // For an SWTChart chart the menu goes on the plot area. Any other control, or a plot area
        // that is not a Control, keeps the menu on the chart control itself.
        if (chartControl instanceof org.eclipse.swtchart.Chart) {
            org.eclipse.swtchart.Chart chart = (org.eclipse.swtchart.Chart) chartControl;
            org.eclipse.swtchart.IPlotArea plotArea = chart.getPlotArea();
            if (plotArea instanceof Control) {
                targetControl = (Control) plotArea;
            }
        }

        // The menu is parented to the control it is attached to, so the two are disposed together.
        Menu menu = new Menu(targetControl);
        targetControl.setMenu(menu);

        MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
        copyItem.setText("Copy");
        copyItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Clipboard errors are logged and are not passed on to the menu handler's
                    // caller.
                    provider.copyToClipboard();
                    logger.info("Chart copied to clipboard");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error copying chart to clipboard", ex);
                }
            }
        });
    }

    /**
     * Update all charts with current data
     */
    public void updateAllCharts(List<Object> selectedTestResults,
            Map<String, Boolean> repositoryEnabledStates) {
        // Before initializeCharts, or after disposeAllCharts, there are no providers and nothing
        // is updated. currentTestResults and the facade cache then stay as they were.
        if (chartProviders.isEmpty()) {
            return;
        }

        currentTestResults = selectedTestResults;

        // Clear cache when test results change (cache is per-test-result, not merged
        // per-repository)
        analysisFacadeCache.clear();

        // All seven charts are updated in CHART_TYPES order against the freshly cleared facade
        // cache.
        for (int i = 0; i < CHART_TYPES.length; i++) {
            updateChart(CHART_TYPES[i], METRIC_TYPES[i], selectedTestResults, repositoryEnabledStates);
        }
    }

    /**
     * Update a single chart
     */
    public void updateSingleChart(String chartTitle, List<Object> selectedTestResults,
            Map<String, Boolean> repositoryEnabledStates) {
        System.out.println("DEBUG: ChartManager.updateSingleChart - Called with chartTitle: '" + chartTitle
                + "' (length="
                + (chartTitle != null ? chartTitle.length() : "null") + ")");

        // Unlike updateAllCharts, this does not clear the facade cache, so facades from the last
        // full update are reused.
        currentTestResults = selectedTestResults;

        // Find the metric type for this chart
        boolean found = false;
        for (int i = 0; i < CHART_TYPES.length; i++) {
            System.out.println("DEBUG: ChartManager.updateSingleChart - Comparing '" + chartTitle + "' with CHART_TYPES["
                    + i + "]='"
                    + CHART_TYPES[i] + "'");
            // This is an exact, case-sensitive match against the chart titles. An unmatched title
            // updates nothing and is only printed.
            if (CHART_TYPES[i].equals(chartTitle)) {
                System.out.println(
                        "DEBUG: ChartManager.updateSingleChart - Found match! Calling updateChart for metric type: "
                                + METRIC_TYPES[i]);
                updateChart(chartTitle, METRIC_TYPES[i], selectedTestResults, repositoryEnabledStates);
                found = true;
                break;
            }
        }

        if (!found) {
            System.out.println("DEBUG: ChartManager.updateSingleChart - NO MATCH FOUND for chartTitle: '" + chartTitle
                    + "'");
            System.out.println(
                    "DEBUG: ChartManager.updateSingleChart - Available CHART_TYPES: " + String.join(", ", CHART_TYPES));
        }
    }

    /**
     * Update a specific chart
     */
    private void updateChart(String chartTitle, String metricType,
            List<Object> selectedTestResults,
            Map<String, Boolean> repositoryEnabledStates) {
        // A title with no provider, whether never created or already disposed, is ignored without
        // logging.
        IChartProvider provider = chartProviders.get(chartTitle);
        if (provider == null) {
            return;
        }

        try {
            // Create chart data
            ChartData chartData = new ChartData();

            // Process each selected test result
            for (Object testResult : selectedTestResults) {
                // Entries that are not SimpleTreeNode are skipped.
                if (testResult instanceof SimpleTreeNode) {
                    SimpleTreeNode result = (SimpleTreeNode) testResult;

                    // Check repository enabled state (but don't filter for now to debug)
                    boolean isEnabled = isRepositoryEnabled(result, repositoryEnabledStates);
                    if (!isEnabled) {
                        logger.warning("ChartManager: Repository appears disabled for " + result.getName()
                                + " but including it anyway (filter temporarily bypassed)");
                    }

                    String treeName = result.getName();
                    // Remove checkbox symbols if present
                    if (treeName.startsWith("☑ ") || treeName.startsWith("☐ ")) {
                        // Removes the two-char prefix of checkbox symbol plus space, e.g. "☑ Run
                        // A" becomes "Run A".
                        treeName = treeName.substring(2);
                    }

                    // Get WPI repository object from tree node data
                    Object wpiResult = result.getData();
                    // A node with no data object contributes no series.
                    if (wpiResult != null) {
                        // Generate display name using helper class with original WPI object
                        String displayName = TestResultDisplayHelper.getDisplayName(wpiResult, treeName);

                        // Extract metric data
                        ChartData.Series series = extractMetricData(wpiResult, displayName, metricType);
                        // A series with no points is not added, so that test result gets no legend
                        // entry in this chart.
                        if (series != null && series.getPointCount() > 0) {
                            chartData.addSeries(displayName, series);
                        }
                    }
                }
            }

            // Update provider with data
            if (!chartData.getAllSeries().isEmpty()) {
                // Data is always pushed: a non-empty set replaces the chart's series, and the
                // empty ChartData in the else branch clears series left from an earlier selection.
                provider.updateData(chartData);
            } else {
                // Clear the chart to show empty state
                provider.updateData(new ChartData()); // Empty chart data
                logger.warning("⚠️ ChartManager: No data available for " + chartTitle);
            }

            // Force UI update to ensure chart data is displayed immediately
            forceChartRefresh(chartTitle);

        } catch (Exception e) {
            // When an exception is thrown before updateData, the chart keeps its previous data and
            // no refresh is forced.
            logger.severe("❌ ChartManager: Error updating chart '" + chartTitle + "': " + e.getMessage());
        }
    }

    /**
     * Force UI update to ensure chart refresh is visible immediately
     */
    private void forceChartRefresh(String chartTitle) {
        // A missing or disposed control, such as one whose tab has been closed, skips the refresh.
        Control chartControl = chartControls.get(chartTitle);
        if (chartControl != null && !chartControl.isDisposed()) {
            // Force comprehensive UI refresh on the UI thread
            if (org.eclipse.swt.widgets.Display.getCurrent() != null) {
                // Already on UI thread
                performChartRefresh(chartControl);
            } else {
                // Need to sync with UI thread
                org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
                    // Checked again because the control can be disposed between posting this
                    // runnable and running it.
                    if (!chartControl.isDisposed()) {
                        performChartRefresh(chartControl);
                    }
                });
            }
        }
    }

    /**
     * Perform comprehensive chart refresh
     */
    private void performChartRefresh(Control chartControl) {
        if (chartControl != null && !chartControl.isDisposed()) {
            // Force layout update first
            Composite parent = chartControl.getParent();
            // Each ancestor is laid out and the walk stops once the next parent is a CTabFolder,
            // so the folder itself is not laid out here.
            while (parent != null && !parent.isDisposed()) {
                parent.layout(true, true);
                parent = parent.getParent();
                // Don't go beyond the tab folder level
                if (parent instanceof org.eclipse.swt.custom.CTabFolder) {
                    break;
                }
            }

            // Force chart control redraw
            chartControl.redraw();

            // Update to ensure immediate visibility
            chartControl.update();
        }
    }

    /**
     * Extract metric data from WPI result.
     * Tries the statistics service first if enabled, falls back to the original extraction if needed
     */
    private ChartData.Series extractMetricData(Object wpiResult, String seriesName, String metricType) {
        // Try statistics service extraction first if enabled
        if (isStatisticsIntegrationEnabled()) {
            // This path runs only when the system property
            // wploadcompare.statistics.chartintegration.enabled is "true", case ignored. Any other
            // value, or none, goes straight to the facade path below. A null or empty result here
            // also falls through to that path.
            ChartData.Series series = extractMetricDataUsingStatistics(wpiResult, seriesName, metricType);
            if (series != null && series.getPointCount() > 0) {
                logger.fine("Successfully extracted " + series.getPointCount() + " data points using statistics service for metric: " + metricType);
                return series;
            }
            logger.fine("Falling back to original extraction method for metric: " + metricType);
        }

        // Fall back to original extraction method (always available)
        try {
            // Create a temporary ChartData.Series to fill
            ChartData tempData = new ChartData();
            ChartData.Series series = tempData.addSeries(seriesName);

            boolean success = extractRealWPIMetricData(wpiResult, series, metricType);

            if (!success || series.getPointCount() <= 0) {
                return null;
            }

            return series;

        } catch (Exception e) {
            logger.severe("ChartManager: Error extracting " + metricType + " data: " + e.getMessage());
            return null;
        }
    }


    /**
     * Extract metric data using the statistics service
     * This uses the adapter pattern to extract data without coupling to WPI directly
     */
    private ChartData.Series extractMetricDataUsingStatistics(Object wpiResult, String seriesName, String metricType) {
        ServiceHolder<IStatisticsService> serviceHolder = null;
        try {
            serviceHolder = getStatisticsServiceWithReference();
            // serviceHolder can be null here. The finally block still runs, and
            // releaseStatisticsService accepts null.
            if (serviceHolder == null || serviceHolder.service == null) {
                logger.fine("Statistics service not available for metric extraction");
                return null;
            }

            IStatisticsService statsService = serviceHolder.service;
            // Check if service is available
            if (!statsService.isAvailable()) {
                logger.fine("Statistics service not available for metric extraction");
                return null;
            }

            // Map the metric type to WPI constant name
            String wpiMetricName = mapMetricTypeToWPIName(metricType);
            if (wpiMetricName == null) {
                logger.warning("Unknown metric type for statistics service: " + metricType);
                return null;
            }

            // Get the load profile name from the repository
            String profileName = getFirstProfileName(wpiResult);
            if (profileName == null) {
                logger.warning("No load profile found in repository");
                return null;
            }

            // Extract time series data using the statistics service
            List<String> metricNames = Arrays.asList(wpiMetricName);
            List<DataPoint2<Double>> dataPoints = statsService.extractTimeSeriesData(wpiResult, profileName, metricNames);

            if (dataPoints == null || dataPoints.isEmpty()) {
                logger.fine("No data points extracted for metric: " + wpiMetricName);
                return null;
            }

            // Convert data points to chart series
            ChartData tempData = new ChartData();
            ChartData.Series series = tempData.addSeries(seriesName);

            for (DataPoint2<Double> dp : dataPoints) {
                double x = dp.getUserLevel();
                Double yValue = dp.getMetricValue(wpiMetricName);

                // Null and NaN values are dropped. The remaining points keep the order the service
                // returned them in; nothing is sorted on this path.
                if (yValue != null && !Double.isNaN(yValue)) {
                    double y = yValue;

                    // Apply the same unit conversions as the original extraction
                    if (metricType.equals("bandwidth")) {
                        // Convert Bytes/sec to Mbps
                        y = (y / 1_000_000) * 8;
                    } else if (metricType.contains("duration")) {
                        // WPI stores durations in milliseconds - convert to seconds
                        y = y / 1000.0;
                    } else if (metricType.equals("failures")) {
                        // Convert ratio to percentage
                        y = y * 100;
                    }

                    series.addPoint(x, y);
                }
            }

            // An empty series is returned as null, so extractMetricData treats it as a miss and
            // falls back to the facade path.
            return series.getPointCount() > 0 ? series : null;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting metric data using statistics service", e);
            return null;
        } finally {
            // Always release the service reference
            releaseStatisticsService(serviceHolder);
        }
    }

    /**
     * Map chart metric type to WPI constant name
     */
    private String mapMetricTypeToWPIName(String metricType) {
        // Lowercased first, so the match ignores case. An unknown type returns null; the
        // statistics path then logs a warning and the caller falls back to the facade path.
        switch (metricType.toLowerCase()) {
            case "hits/sec":
                return "HITS_SEC";
            case "min_duration":
                return "MIN_DUR";
            case "duration":
                return "AVG_DUR";
            case "max_duration":
                return "MAX_DUR";
            case "pages/sec":
                return "PAGES_PER_SEC";
            case "failures":
                return "FAILURE_RATE";
            case "bandwidth":
                return "BANDWIDTH_OUT";
            default:
                return null;
        }
    }

    /**
     * Get the first profile name from the repository
     */
    private String getFirstProfileName(Object repository) {
        try {
            // Get load profiles array
            Object[] loadProfiles = (Object[]) getObjectSafely(repository, "getLoadProfiles");
            // Only the first load profile is used. An empty array gives null, and a non-array
            // result throws a ClassCastException that is caught and also gives null.
            if (loadProfiles != null && loadProfiles.length > 0) {
                return (String) getObjectSafely(loadProfiles[0], "getName");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting profile name from repository", e);
        }
        return null;
    }

    /**
     * Extract real WPI metric data through the analysis facade
     */
    private boolean extractRealWPIMetricData(Object wpiResult, ChartData.Series series, String metricType) {
        try {
            // Create or get cached LoadtestAnalysisFacade
            Object analysis = analysisFacadeCache.get(wpiResult);
            if (analysis == null) {
                analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                if (analysis == null) {
                    logger.severe("ChartManager: Failed to create LoadtestAnalysisFacade");
                    return false;
                }
                analysisFacadeCache.put(wpiResult, analysis);
            }

            // Get user-level metric set definition and data
            Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");

            // Both the definition and the metric set are needed to chart by index. If either is
            // missing, the repository's metric set map is tried instead, and a missing map returns
            // false.
            if (userLevelMetricDef == null || userLevelMetricSet == null) {
                // Fallback: try to find metric data in the repository
                Object metricSetMap = getObjectSafely(wpiResult, "getMetricSetMap");
                if (metricSetMap == null) {
                    return false;
                }

                // Try different metric set types using the utility method
                return findAndExtractUserLevelMetrics(metricSetMap, series, metricType);
            }

            // Extract data using the metric definition
            return extractUserLevelData(analysis, userLevelMetricDef, userLevelMetricSet, series, metricType);

        } catch (Exception e) {
            logger.severe("ChartManager: Error extracting WPI metric data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Extract user-level data as (x, y) pairs using interface methods
     */
    private boolean extractUserLevelData(Object analysis, Object userLevelMetricDef,
            Object userLevelMetricSet, ChartData.Series series, String metricType) {
        try {
            // Get the WPI metric name for this chart
            String wpiMetricName = getWPIMetricName(metricType);
            if (wpiMetricName == null) {
                logger.warning("Unknown metric type: " + metricType);
                return false;
            }

            // Without a metric definition, fall back to the direct mapping strategy
            if (userLevelMetricDef == null) {
                logger.warning("ChartManager: getMetricDefinition() returned NULL - using Spring 2021 fallback strategy");
                return extractDataUsingDirectMapping(analysis, userLevelMetricSet, series, wpiMetricName, metricType);
            }

            // Find the metric index
            Integer metricIndex = findMetricIndexByName(userLevelMetricDef, wpiMetricName);
            Integer userLevelIndex = findMetricIndexByName(userLevelMetricDef, "User Level");

            if (metricIndex == null) {
                logger.warning("ChartManager: Could not find metric index for: " + wpiMetricName);
            }
            // The alternative names are tried in order and the first one found wins, so "Users"
            // takes precedence over "Time".
            if (userLevelIndex == null) {
                // Try alternative user level metric names
                String[] alternativeMetrics = {"Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS", "Time"};
                for (String altMetric : alternativeMetrics) {
                    Integer altIndex = findMetricIndexByName(userLevelMetricDef, altMetric);
                    if (altIndex != null) {
                        userLevelIndex = altIndex;
                        break;
                    }
                }
                if (userLevelIndex == null) {
                    logger.warning("ChartManager: Could not find user level metric index with any known names");
                }
            }
            // A missing metric index is only logged above, and both indices are needed. Either one
            // missing returns false, and no points are added.
            if (metricIndex == null || userLevelIndex == null) {
                return false;
            }

            // Extract arrays using the found indices
            return extractDataUsingIndices(userLevelMetricSet, series, metricIndex, userLevelIndex, metricType);

        } catch (Exception e) {
            logger.severe("Error extracting user-level data: " + e.getMessage());
            return false;
        }
    }

    /**
     * Debug method to understand UserLevelSelector behavior and catch configuration issues
     * Uses interface methods instead of direct class casting
     */
    private void debugUserLevelSelector(Object analysis, Object wpiResult, String seriesName) {
        // DEBUG methods use reflection directly for investigation - this is acceptable for debugging
        try {
            logger.info("=== DEBUG UserLevelSelector for " + seriesName + " ===");

            // Check what getAnalysisUserLevels() actually returns
            Object userLevels = getObjectSafely(analysis, "getAnalysisUserLevels");
            if (userLevels instanceof List<?>) {
                List<?> levels = (List<?>) userLevels;
                logger.info("DEBUG: getAnalysisUserLevels() returned " + levels.size() + " user levels");
                for (int i = 0; i < levels.size(); i++) {
                    Object level = levels.get(i);
                    logger.info("DEBUG:   UserLevel[" + i + "]: " + level);
                    if (level != null) {
                        try {
                            Object startUsers = getObjectSafely(level, "getStartUsers");
                            Object endUsers = getObjectSafely(level, "getEndUsers");
                            if (startUsers != null || endUsers != null) {
                                logger.info("DEBUG:     Range: " + startUsers + " to " + endUsers + " users");
                            }
                        } catch (Exception e) {
                            // Safe method call failed
                        }
                    }
                }
            } else {
                logger.info("DEBUG: getAnalysisUserLevels() returned: " + userLevels);
            }

            // Check UserLevelSelector type - try multiple ways to access it
            Object selector = getObjectSafely(wpiResult, "getUserLevelSelector");
            if (selector != null) {
                logger.info("DEBUG: UserLevelSelector type: " + selector.getClass().getSimpleName());

                if (selector.getClass().getSimpleName().contains("SingleUserLevel")) {
                    logger.info("DEBUG: *** FOUND ISSUE: Using SingleUserLevelSelector ***");
                    logger.info("DEBUG: This explains why only 1 user level is returned!");
                }
            } else {
                logger.info("DEBUG: No UserLevelSelector found on wpiResult");

                // Try alternative methods to get user level information
                Object analysisSelector = getObjectSafely(analysis, "getUserLevelSelector");
                if (analysisSelector != null) {
                    logger.info("DEBUG: Analysis UserLevelSelector type: " + analysisSelector.getClass().getSimpleName());
                }
            }

            // Check profile configuration
            Object loadProfile = getObjectSafely(wpiResult, "getLoadProfile");
            if (loadProfile != null) {
                logger.info("DEBUG: LoadProfile type: " + loadProfile.getClass().getSimpleName());

                // Check VU Profile settings
                Object vuProfile = getObjectSafely(loadProfile, "getVUProfile");
                if (vuProfile != null) {
                    logger.info("DEBUG: VUProfile type: " + vuProfile.getClass().getSimpleName());
                    Object startUsers = getObjectSafely(vuProfile, "getStartUsers");
                    Object endUsers = getObjectSafely(vuProfile, "getEndUsers");
                    if (startUsers != null && endUsers != null) {
                        logger.info("DEBUG: VU Profile range: " + startUsers + " to " + endUsers + " users");
                    }
                }
            }

            logger.info("=== END DEBUG UserLevelSelector ===");

        } catch (Exception e) {
            logger.severe("DEBUG: Error in debugUserLevelSelector: " + e.getMessage());
        }
    }

    /**
     * Find and extract user-level metrics from metric set map
     */
    private boolean findAndExtractUserLevelMetrics(Object metricSetMap, ChartData.Series series, String metricType) {
        // For now, return false to indicate no fallback data is available
        // This will show an empty chart until proper metric definitions are available
        return false;
    }

    /**
     * Extract data using pre-found indices
     */
    private boolean extractDataUsingIndices(Object userLevelMetricSet, ChartData.Series series,
            int metricIndex, int userLevelIndex, String metricType) {
        try {
            // Use wpiAdapter interface method for data extraction
            double[][] timeSeriesData = wpiAdapter.extractTimeSeriesData(userLevelMetricSet, metricIndex,
                    userLevelIndex);

            // The adapter result must have exactly two rows: row 0 holds user levels (x) and row 1
            // the metric values (y), read pairwise by index. An empty first row means there are no
            // points, and the method returns false.
            if (timeSeriesData.length != 2 || timeSeriesData[0].length == 0) {
                return false;
            }

            double[] userLevels = timeSeriesData[0];
            double[] metricValues = timeSeriesData[1];

            logger.info("ChartManager: Found " + userLevels.length + " data points for " + series.getName());

            // Create data points, COLLECT and SORT BY USER LEVEL before adding to series
            List<ChartPoint> dataPoints = new ArrayList<>();
            // Points are collected before any reach the series. An exception part-way through this
            // loop is caught below and leaves the series empty rather than half-filled.
            for (int i = 0; i < userLevels.length; i++) {
                double x = userLevels[i];
                double y = metricValues[i];
                double originalY = y;

                // Apply unit conversions
                if (metricType.equals("bandwidth")) {
                    // Example: 2,500,000 bytes/sec / 1,000,000 × 8 = 20 Mbps, in decimal megabits.
                    y = (y / 1_000_000) * 8; // Convert Bytes/sec to Mbps
                } else if (metricType.contains("duration")) {
                    // Example: 1500 ms becomes 1.5 sec. contains("duration") also matches
                    // "min_duration" and "max_duration", so all three duration charts are
                    // converted.
                    y = y / 1000.0; // WPI stores durations in milliseconds, chart expects seconds

                    // DEBUG: Track duration conversion in fallback path
                    logger.info("ChartManager: Converting duration from " + originalY + " ms to " + y
                            + " sec for metric type: " + metricType);
                } else if (metricType.equals("failures")) {
                    // Example: a ratio of 0.025 becomes 2.5 on the "Failure %" axis.
                    y = y * 100; // Convert ratio to percentage
                }

                // A NaN in either coordinate drops the point. List.sort is stable, so after
                // sorting by x, points with the same user level keep their source order.
                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    dataPoints.add(new ChartPoint(x, y));
                }
            }

            // Sort data points by user level (X-axis)
            dataPoints.sort((a, b) -> Double.compare(a.x, b.x));

            // Add sorted points to series
            for (ChartPoint point : dataPoints) {
                series.addPoint(point.x, point.y);
                logger.info("ChartManager: Added point (" + point.x + ", " + point.y + ") for "
                        + series.getName());
            }

            return series.getPointCount() > 0;

        } catch (Exception e) {
            logger.severe("Error extracting data using indices: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get WPI metric name for chart type
     */
    private String getWPIMetricName(String metricType) {
        // These are the names looked up in the user-level metric definition. They differ from the
        // constants in mapMetricTypeToWPIName, and both switches must cover every entry in
        // METRIC_TYPES.
        switch (metricType.toLowerCase()) {
            case "hits/sec":
                return "Hits/sec";
            case "min_duration":
                return "Min Page Dur";
            case "duration":
                return "Avg Page Dur";
            case "max_duration":
                return "Max Page Dur";
            case "pages/sec":
                return "Pages/second";
            case "failures":
                return "Page Failure Rate";
            case "bandwidth":
                return "Bandwidth Out";
            default:
                return null;
        }
    }

    /**
     * Extract data using direct mapping for TestCompressedStorageSummary (Spring 2021 fallback)
     */
    private boolean extractDataUsingDirectMapping(Object analysis, Object userLevelMetricSet,
            ChartData.Series series, String wpiMetricName, String metricType) {
        try {
            logger.info("ChartManager: Using direct mapping strategy for " + series.getName());

            // Get user levels to find mapping length
            Object userLevels = getObjectSafely(analysis, "getAnalysisUserLevels");
            if (!(userLevels instanceof List<?>)) {
                logger.warning("ChartManager: Could not get user levels for direct mapping");
                return false;
            }

            List<?> levels = (List<?>) userLevels;
            Object numSamplesObj = getObjectSafely(userLevelMetricSet, "getNumberSamples");

            if (!(numSamplesObj instanceof Number)) {
                logger.warning("ChartManager: Could not get number of samples");
                return false;
            }

            int numSamples = ((Number) numSamplesObj).intValue();
            int numLevels = levels.size();

            logger.info("ChartManager: Direct mapping - " + numSamples + " samples, " + numLevels + " user levels");

            // Direct mapping pairs sample i with user level i, so it only goes ahead when the two
            // counts are equal. For example, 5 samples against 4 levels returns false rather than
            // guessing a pairing.
            if (numSamples != numLevels) {
                logger.warning("ChartManager: Sample count doesn't match user level count - cannot use direct mapping");
                return false;
            }

            // Get metric index for direct mapping
            int targetMetricIndex = getMetricIndexForDirectMapping(wpiMetricName);

            // Direct mapping: sample[i] → userLevel[i]
            for (int i = 0; i < numSamples; i++) {
                try {
                    Object sample = getObjectSafely(userLevelMetricSet, "getSample", i);
                    Object level = levels.get(i);

                    if (sample != null && level != null) {
                        double userLevel = extractUserLevelFromUserLevelObject(level);

                        // Get metric value from sample using the mapped index
                        Object metricValueObj = getObjectSafely(sample, "getMetric", targetMetricIndex);

                        // Only Number results are charted; any other result skips the sample
                        // quietly. Points are added in user-level order, without sorting.
                        if (metricValueObj instanceof Number) {
                            double metricValue = ((Number) metricValueObj).doubleValue();

                            // Apply unit conversions
                            double originalValue = metricValue;
                            if (metricType.equals("bandwidth")) {
                                metricValue = (metricValue / 1_000_000) * 8; // Convert Bytes/sec to Mbps
                            } else if (metricType.contains("duration")) {
                                metricValue = metricValue / 1000.0; // WPI stores durations in milliseconds, chart expects seconds

                                // DEBUG: Track duration conversion for problem analysis
                                logger.info("ChartManager: Converting duration from " + originalValue + " ms to " + metricValue
                                        + " sec for metric type: " + metricType);
                            } else if (metricType.equals("failures")) {
                                metricValue = metricValue * 100; // Convert ratio to percentage
                            }

                            series.addPoint(userLevel, metricValue);

                            logger.info(
                                    "ChartManager: Direct mapping added point: (" + userLevel + ", " + metricValue + ")");
                        }
                    }
                } catch (Exception e) {
                    // A failure on one sample is logged and the loop moves on, so one bad sample
                    // does not drop the others.
                    logger.info("ChartManager: Error processing sample " + i + ": " + e.getMessage());
                }
            }

            logger.info("ChartManager: Direct mapping extracted " + series.getPoints().size() + " points for "
                    + series.getName());
            return series.getPoints().size() > 0;

        } catch (Exception e) {
            logger.severe("ChartManager: Error in direct mapping extraction: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get metric index for direct mapping based on TestCompressedStorageSummary sample layout
     */
    private int getMetricIndexForDirectMapping(String metricName) {
        // The name is lowercased before matching, so "Page Failure Rate" and "PAGE_FAILURE_RATE"
        // reach the same case. The values are positions passed to the sample's getMetric. A name
        // outside these cases logs a warning and gets index 3.
        switch (metricName.toLowerCase()) {
            case "hits/sec":
            case "hits_sec":
                return 3;
            case "avg_page_dur":
            case "duration":
                return 11;
            case "page failure rate":
            case "page_failure_rate":
            case "failures":
                return 19;
            case "bandwidth out":
            case "bandwidth_out":
            case "bandwidth":
                return 8;
            case "pages_per_sec":
            case "pages/sec":
                return 14;
            case "min page dur":
            case "min_page_dur":
            case "min_duration":
                return 25;
            case "max page dur":
            case "max_page_dur":
            case "max_duration":
                return 27;
            default:
                logger.warning("ChartManager: Unknown metric for direct mapping: " + metricName + ", using index 3");
                return 3; // Safe fallback
        }
    }

    /**
     * Extract user level from UserLevel object using reflection
     */
    private double extractUserLevelFromUserLevelObject(Object userLevel) {
        try {
            // UserLevel objects have start and end users - use the average as representative
            Object startUsers = getObjectSafely(userLevel, "getStartUsers");
            Object endUsers = getObjectSafely(userLevel, "getEndUsers");

            if (startUsers instanceof Number && endUsers instanceof Number) {
                double start = ((Number) startUsers).doubleValue();
                double end = ((Number) endUsers).doubleValue();
                // The midpoint of the range is the x value. Example: start 10 and end 20 give 15.
                return (start + end) / 2.0; // Use average for smoothing
            }

            // Fallback to toString parsing
            String levelStr = userLevel.toString();
            // Example: a toString of "1,000-2,000" parses to 1000 and 2000, giving 1500. Only a
            // split into exactly two parts is treated as a range; any other string is parsed
            // whole.
            if (levelStr.contains("-")) {
                String[] parts = levelStr.split("-");
                if (parts.length == 2) {
                    try {
                        double start = parseDouble(parts[0]);
                        double end = parseDouble(parts[1]);
                        return (start + end) / 2.0;
                    } catch (Exception e) {
                        // Fall through
                    }
                }
            }

            // parseDouble gives NaN for text that is not a number. 0.0 is returned only when an
            // exception escapes the calls above.
            return parseDouble(levelStr);

        } catch (Exception e) {
            logger.info("ChartManager: Error extracting user level from: " + userLevel);
            return 0.0;
        }
    }

    /**
     * Find metric index by name using WPI methods
     */
    private Integer findMetricIndexByName(Object metricDef, String metricName) {
        return wpiAdapter.findMetricIndex(metricDef, metricName);
    }

    /**
     * Get any object method safely using wpiAdapter
     */
    private Object getObjectSafely(Object obj, String methodName, Object... args) {
        return wpiAdapter.invokeMethodSafely(obj, methodName, args);
    }

    /**
     * Look up the WPI data adapter from the statistics service
     */
    private IWPIDataAdapter useStatisticsService() {
        // Statistics service now available through service registry
        BundleContext context = null;
        ServiceReference<IStatisticsService> serviceRef = null;
        try {
            // Get bundle context using FrameworkUtil
            context = org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext();
            if (context == null) {
                return null;
            }

            serviceRef = context.getServiceReference(IStatisticsService.class);
            if (serviceRef == null) {
                return null;
            }

            IStatisticsService service = (IStatisticsService) context.getService(serviceRef);
            if (service == null) {
                return null;
            }

            try {
                // Get adapter from service if available
                return service.getWPIDataAdapter();
            } finally {
                // Always release service
                context.ungetService(serviceRef);
            }
        } catch (Exception e) {
            logger.severe("Error looking up statistics service: " + e.getMessage());
            return null;
        }
    }

    private double parseDouble(String str) {
        try {
            // Commas are stripped first, so "12,345.6" becomes 12345.6. Any failure, a null string
            // included, returns NaN instead of throwing.
            str = str.replaceAll(",", "").trim();
            return Double.parseDouble(str);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Parse user level from string (handles ranges like "1-10")
     */
    private double parseUserLevel(Object userLevelValue) {
        try {
            if (userLevelValue instanceof Number) {
                return ((Number) userLevelValue).doubleValue();
            }

            String str = userLevelValue.toString();
            if (str.contains("-")) {
                // Handle ranges like "1-10" - use average
                String[] parts = str.split("-");
                if (parts.length == 2) {
                    double start = parseNumericString(parts[0].trim());
                    double end = parseNumericString(parts[1].trim());
                    return (start + end) / 2.0;
                }
            }

            return parseNumericString(str);

        } catch (Exception e) {
            logger.severe("Error parsing user level: " + userLevelValue + " - " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Parse numeric string, handling commas
     */
    private double parseNumericString(String str) {
        return Double.parseDouble(str.replace(",", ""));
    }

    /**
     * Check if repository is enabled
     */
    private boolean isRepositoryEnabled(SimpleTreeNode result,
            Map<String, Boolean> repositoryEnabledStates) {
        // Find the repository root node
        SimpleTreeNode repositoryRoot = findRepositoryRoot(result);
        if (repositoryRoot == null) {
            logger.fine("ChartManager: No repository root found for " + result.getName() + " - assuming enabled");
            return true; // If we can't find repo, assume enabled
        }

        String repoName = repositoryRoot.getName();
        Boolean enabled = repositoryEnabledStates.get(repoName);
        logger.fine("ChartManager: Repository '" + repoName + "' enabled state = " + enabled + " (states map: "
                + repositoryEnabledStates + ")");
        return enabled != null ? enabled : true; // Default to enabled if not found (normal for implicit selection)
    }

    /**
     * Find repository root node for a test result
     */
    private SimpleTreeNode findRepositoryRoot(SimpleTreeNode node) {
        if (node == null) {
            return null;
        }

        // Navigate up to find the root repository node
        SimpleTreeNode current = node;
        while (current.getParent() != null) {
            current = current.getParent();
        }

        return current;
    }


    /**
     * Export a specific chart to image
     */
    public void exportChart(String chartTitle, String filename, int width, int height) {
        // An unknown title is logged, and nothing is written.
        IChartProvider provider = chartProviders.get(chartTitle);
        if (provider == null) {
            logger.severe("Chart not found: " + chartTitle);
            return;
        }

        try {
            provider.exportToPNG(filename, width, height);
            logger.info("✅ Exported chart to: " + filename);
        } catch (Exception e) {
            logger.severe("❌ Error exporting chart: " + e.getMessage());
        }
    }

    /**
     * Copy a specific chart to the clipboard
     */
    public void copyChartToClipboard(String chartTitle) {
        // An unknown title is logged, and the clipboard is left unchanged.
        IChartProvider provider = chartProviders.get(chartTitle);
        if (provider == null) {
            logger.severe("Chart not found: " + chartTitle);
            return;
        }

        try {
            provider.copyToClipboard();
            logger.info("✅ Copied chart to clipboard");
        } catch (Exception e) {
            logger.severe("❌ Error copying chart: " + e.getMessage());
        }
    }

    /**
     * Get current chart engine type
     */
    public String getCurrentEngine() {
        return ChartProviderFactory.getCurrentEngine().toString();
    }

    /**
     * Check if using modern SWTChart engine
     */
    public boolean isSWTChartEnabled() {
        return ChartProviderFactory.isSWTChartEnabled();
    }

    /**
     * Helper method to get statistics service from OSGi service registry with reference counting
     */
    private ServiceHolder<IStatisticsService> getStatisticsServiceWithReference() {
        BundleContext context = null;
        ServiceReference<IStatisticsService> serviceRef = null;
        try {
            // Get bundle context using FrameworkUtil
            context = org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext();
            if (context == null) {
                logger.warning("Cannot get bundle context for statistics service");
                return null;
            }

            // Try to get service reference
            serviceRef = context.getServiceReference(IStatisticsService.class);
            if (serviceRef == null) {
                logger.fine("Statistics service not available");
                return null;
            }

            // getService can return null even when a reference exists. The reference is released
            // at once so that its usage count is not left raised.
            IStatisticsService service = (IStatisticsService) context.getService(serviceRef);
            if (service == null) {
                context.ungetService(serviceRef);
                return null;
            }

            // Return holder with both service and reference for cleanup
            return new ServiceHolder<>(service, serviceRef);
        } catch (Exception e) {
            // On success the caller owns the service reference and must pass the holder to
            // releaseStatisticsService. The catch below releases a reference only if one was
            // already obtained.
            logger.log(Level.WARNING, "Error getting statistics service", e);
            // Clean up on error
            if (serviceRef != null && context != null) {
                try {
                    context.ungetService(serviceRef);
                } catch (Exception ignored) {
                    // Ignore cleanup errors
                }
            }
            return null;
        }
    }

    /**
     * Helper class to hold service and its reference for proper cleanup
     */
    private static class ServiceHolder<T> {
        /**
         * Pairs a service with the exact reference it came from, so that the same reference can be
         * ungot later.
         */
        final T service;
        final ServiceReference<T> reference;

        ServiceHolder(T service, ServiceReference<T> reference) {
            this.service = service;
            this.reference = reference;
        }
    }

    /**
     * Release a service reference
     */
    private void releaseStatisticsService(ServiceHolder<IStatisticsService> holder) {
        if (holder != null && holder.reference != null) {
            try {
                // The bundle context is looked up again at release time. When none is available,
                // nothing is ungot.
                BundleContext context = org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext();
                if (context != null) {
                    context.ungetService(holder.reference);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error releasing statistics service", e);
            }
        }
    }

    /**
     * Check if statistics integration is enabled via system property
     */
    private boolean isStatisticsIntegrationEnabled() {
        // Use Boolean.getBoolean which returns false if property doesn't exist
        return Boolean.getBoolean(STATISTICS_INTEGRATION_ENABLED);
    }

    /**
     * Clean up all chart providers
     */
    public void disposeAllCharts() {
        for (IChartProvider provider : chartProviders.values()) {
            try {
                provider.dispose();
            } catch (Exception e) {
                logger.severe("Error disposing provider: " + e.getMessage());
            }
        }
        // Maps are cleared only after every provider has been tried; a provider that throws on
        // dispose does not stop the others.
        chartProviders.clear();
        chartControls.clear();
    }

    /**
     * Dispose a specific chart
     */
    public void disposeChart(String chartTitle) {
        // The provider is removed before dispose, so it leaves the map even if dispose throws.
        IChartProvider provider = chartProviders.remove(chartTitle);
        if (provider != null) {
            try {
                provider.dispose();
            } catch (Exception e) {
                logger.severe("Error disposing chart: " + e.getMessage());
            }
        }
        chartControls.remove(chartTitle);
    }

    /**
     * Get list of chart types
     */
    public String[] getChartTypes() {
        // Returns the shared static array, not a copy. Writing through it would change the titles
        // that every lookup in this class matches against.
        return CHART_TYPES;
    }

    /**
     * Update the All Metrics Chart with data from multiple test results
     */
    public void updateAllMetricsChart(Composite parent, List<Object> selectedTestResults) {
        try {
            // Clear existing content
            for (Control child : parent.getChildren()) {
                // Disposing every child also removes the previous unified legend and its color
                // swatches.
                child.dispose();
            }

            // Reset color assignments for consistent coloring
            ChartColorManager.reset();

            // Colors are reset and the old charts are already disposed, so an empty selection
            // leaves the parent blank.
            if (selectedTestResults.isEmpty()) {
                return; // Empty chart for no selection
            }

            logger.info("All Metrics Chart: Creating charts for " + selectedTestResults.size() + " test results...");
            long startTime = System.currentTimeMillis();

            // Extract all metric data for all test results
            Map<String, Map<String, Double>> allData = extractAllMetricsData(selectedTestResults);

            // Disable CSS on parent composite before creating charts
            parent.setData("org.eclipse.e4.ui.css.disabled", Boolean.TRUE);

            // Create 4-column grid layout
            GridLayout gridLayout = new GridLayout(4, true); // 4 columns, equal width
            // Four equal columns hold the eight metric charts in two rows; the legend below spans
            // all four.
            gridLayout.horizontalSpacing = 10;
            gridLayout.verticalSpacing = 10;
            gridLayout.marginWidth = 5;
            gridLayout.marginHeight = 5;
            parent.setLayout(gridLayout);

            // Define all metrics we want to display
            String[] metricTitles = {
                    "Avg Duration (sec)", "Max Users", "Total Repeats", "Total Hits",
                    "Peak Hits/Sec", "Peak Cases/Min", "Peak Transfer (Mbps)", "Pages Failed"
            };

            // metricTypes is parallel to metricTitles. Its entries must match the keys built in
            // extractAllMetricsData and the cases in getYAxisLabel. A type with no data map gives
            // a chart with no bars.
            String[] metricTypes = {
                    "duration", "max_users", "total_repeats", "total_hits",
                    "peak_hits_sec", "peak_cases_min", "peak_transfer", "pages_failed"
            };

            // Create individual charts for each metric
            for (int i = 0; i < metricTitles.length; i++) {
                long chartStart = System.currentTimeMillis();
                createIndividualMetricChart(parent, metricTitles[i], metricTypes[i], allData);
                long chartTime = System.currentTimeMillis() - chartStart;
                logger.info("  Created chart '" + metricTitles[i] + "' in " + chartTime + "ms");
            }

            // Create unified legend that spans all columns
            createUnifiedLegend(parent, selectedTestResults);

            // Force layout updates
            parent.layout(true, true);

            long totalTime = System.currentTimeMillis() - startTime;
            logger.info("✅ ChartManager: All Metrics Chart created in " + totalTime + "ms");

        } catch (Exception e) {
            logger.severe("❌ ChartManager: Error updating All Metrics Chart: " + e.getMessage());
        }
    }

    /**
     * Recursively disable CSS on all controls
     */
    private void disableCSSRecursively(Control control) {
        control.setData("org.eclipse.e4.ui.css.disabled", Boolean.TRUE);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                disableCSSRecursively(child);
            }
        }
    }

    /**
     * Extract data for all metrics from all test results
     */
    private Map<String, Map<String, Double>> extractAllMetricsData(List<Object> selectedTestResults) {
        // Map: metricName -> (testResultName -> metricValue)
        Map<String, Map<String, Double>> allData = new LinkedHashMap<>();

        // Define all metrics we're extracting
        String[] metricTypes = {
                "duration", "max_users", "total_repeats", "total_hits",
                "peak_hits_sec", "peak_cases_min", "peak_transfer", "pages_failed"
        };

        // Initialize data structures
        for (String metricType : metricTypes) {
            // Every metric key gets its map up front, so the extractors can call
            // allData.get(key).put(...) with no null check. Their keys must match these.
            allData.put(metricType, new LinkedHashMap<>());
        }

        // Extract data from each test result
        for (Object testResult : selectedTestResults) {
            if (testResult instanceof SimpleTreeNode) {
                SimpleTreeNode node = (SimpleTreeNode) testResult;

                // Get the ORIGINAL WPI object from the tree node first
                String originalName = node.getName();
                // Remove checkbox symbols if present
                if (originalName.startsWith("☑ ") || originalName.startsWith("☐ ")) {
                    originalName = originalName.substring(2);
                }

                // Get WPI repository object and create display name that matches chart series
                // names
                Object wpiResult = node.getData();
                // The display name is the inner key. When two tests share a display name, the
                // later one overwrites the earlier one's value in each metric map.
                String testName = wpiResult != null
                        ? TestResultDisplayHelper.getDisplayName(wpiResult, originalName)
                        : originalName;

                // Extract all metrics for this test result
                extractAllMetricsForSingleTest(node, testName, allData);
            }
        }

        return allData;
    }

    /**
     * Create an individual metric chart
     */
    private void createIndividualMetricChart(Composite parent, String title, String metricType,
            Map<String, Map<String, Double>> allData) {
        try {
            // Create chart composite with NO CSS inheritance
            Composite chartComposite = new Composite(parent, SWT.NONE);
            GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gridData.grabExcessHorizontalSpace = true;
            gridData.grabExcessVerticalSpace = true;
            chartComposite.setLayoutData(gridData);

            // Disable CSS on this composite and all its children
            chartComposite.setData("org.eclipse.e4.ui.css.disabled", Boolean.TRUE);
            chartComposite.setLayout(new FillLayout());

            // Create bar chart provider
            IChartProvider provider = ChartProviderFactory.createProvider("BAR");

            // Configure chart
            // Suppress category labels for cleaner appearance in All Metrics Chart
            ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.BAR)
                    .title(title)
                    .xAxisLabel("") // Empty to suppress category labels
                    .yAxisLabel(getYAxisLabel(metricType))
                    .showLegend(false) // We'll show unified legend separately
                    .showGrid(true)
                    .showTooltips(true)
                    .build();

            // Create chart control
            Control chartControl = provider.createChart(chartComposite, config);

            // Disable CSS on the chart control
            disableCSSRecursively(chartControl);

            // Add context menu with copy functionality
            createChartContextMenu(chartControl, provider);

            // Apply theme
            provider.applyTheme(new ChartTheme());

            // Create chart data
            ChartData chartData = new ChartData();
            chartData.setChartType(ChartConfig.ChartType.BAR);

            // Get data for this metric
            Map<String, Double> metricData = allData.get(metricType);
            if (metricData != null && !metricData.isEmpty()) {
                // Always use a single placeholder category that matches the chart title
                // The category labels will be hidden by ChartConfig.xAxisLabel("")
                chartData.addCategory(title);

                // Each test result gets its own series
                // Series names are shortened for cleaner display
                for (Map.Entry<String, Double> entry : metricData.entrySet()) {
                    String testName = entry.getKey();
                    Double value = entry.getValue();

                    // Null and NaN values get no bar, so a metric that a test lacks is simply
                    // absent from that chart.
                    if (value != null && !value.isNaN()) {
                        // Series are named with the full display name, so two tests whose short
                        // names are the same keep a bar each. The unified legend uses the same
                        // full name as its color key.
                        ChartData.Series series = chartData.addSeries(testName);
                        series.addCategoryValue(title, value);
                    }
                }

                // Update provider with data
                provider.updateData(chartData);
            }

            // Force layout and refresh after creating chart
            if (chartControl != null && !chartControl.isDisposed()) {
                // Layout the composite containing the chart
                chartComposite.layout(true, true);

                // Then layout all parent containers
                Composite parentComp = chartComposite.getParent();
                // Unlike performChartRefresh, this loop lays out the CTabFolder itself before it
                // stops.
                while (parentComp != null && !parentComp.isDisposed()) {
                    parentComp.layout(true, true);

                    // Stop at the CTabFolder level
                    if (parentComp instanceof org.eclipse.swt.custom.CTabFolder) {
                        break;
                    }
                    parentComp = parentComp.getParent();
                }

                // Force the chart control to redraw
                chartControl.redraw();
                chartControl.update();
            }

        } catch (Exception e) {
            logger.severe("❌ Error creating individual chart for " + title + ": " + e.getMessage());
        }
    }

    /**
     * Get Y-axis label for metric type
     */
    private String getYAxisLabel(String metricType) {
        switch (metricType) {
            case "duration":
                return "Seconds";
            case "max_users":
                return "Users";
            case "total_repeats":
                return "Pages";
            case "total_hits":
                return "Hits";
            case "peak_hits_sec":
                return "Hits/Sec";
            case "pages_failed":
                return "Failed Pages";
            case "peak_cases_min":
                return "Cases/Min";
            case "peak_transfer":
                return "Mbps";
            default:
                return "Value";
        }
    }

    /**
     * Shorten test name for cleaner display in charts and legends
     * Removes the status icon and the trailing parenthesized part, then truncates
     */
    private String getShortTestName(String fullName) {
        String name = fullName;

        // Remove status icon if present
        if (name.startsWith("🔬 ")) {
            // The microscope icon lies outside the Basic Multilingual Plane, so it takes two Java
            // chars. substring(2) removes just those two, and the space that follows is removed by
            // the trim below.
            name = name.substring(2);
        }

        // Drop the trailing parenthesized part
        int parenIndex = name.lastIndexOf(" (");
        // parenIndex > 0 leaves a name that starts with " (" untouched, so this step never empties
        // the name. Example: "Checkout Flow (run 3)" becomes "Checkout Flow".
        if (parenIndex > 0) {
            name = name.substring(0, parenIndex);
        }

        // Clean up and truncate if still too long
        name = name.trim();
        // Example: a 25-char name keeps its first 17 chars plus "...", which is exactly 20.
        // Truncated and untruncated names both stay within 20 chars. Two long names that share
        // their first 17 chars get the same short name; it is only the legend text.
        if (name.length() > 20) {
            name = name.substring(0, 17) + "...";
        }

        return name;
    }

    /**
     * Extract all metrics for a single test result
     */
    private void extractAllMetricsForSingleTest(SimpleTreeNode testNode, String testName,
            Map<String, Map<String, Double>> allData) {
        try {
            // Get WPI result data
            Object wpiResult = testNode.getData();
            if (wpiResult == null) {
                logger.warning("No WPI data for test: " + testName);
                return;
            }

            // Get or create LoadtestAnalysisFacade
            Object analysis = analysisFacadeCache.get(wpiResult);
            if (analysis == null) {
                analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                if (analysis == null) {
                    logger.severe("Failed to create LoadtestAnalysisFacade for: " + testName);
                    return;
                }
                analysisFacadeCache.put(wpiResult, analysis);
            }

            // Extract static metrics directly from wpiResult
            extractDirectMetrics(wpiResult, testName, allData);

            // Extract analysis metrics using LoadtestAnalysisFacade
            extractAnalysisMetrics(analysis, testName, allData);

        } catch (Exception e) {
            logger.severe("Error extracting metrics for test " + testName + ": " + e.getMessage());
        }
    }

    /**
     * Extract metrics directly available from the WPI result object
     */
    private void extractDirectMetrics(Object wpiResult, String testName,
            Map<String, Map<String, Double>> allData) {
        try {
            // Duration is in milliseconds, convert to seconds
            Object durationObj = getObjectSafely(wpiResult, "getDuration");
            // Only an exact Long is accepted. Example: 93,500 ms gives 93.5 sec. Other number
            // types leave duration empty for this test.
            if (durationObj instanceof Long) {
                double durationSec = ((Long) durationObj).longValue() / 1000.0;
                allData.get("duration").put(testName, durationSec);
                logger.info("Added Duration = " + durationSec + " sec for test: " + testName);
            }

            // Max Users
            Object maxUsersObj = getObjectSafely(wpiResult, "getMaxUsers");
            // Only an exact Integer is accepted; other types leave Max Users empty for this test.
            if (maxUsersObj instanceof Integer) {
                double maxUsers = ((Integer) maxUsersObj).doubleValue();
                allData.get("max_users").put(testName, maxUsers);
                logger.info("Added Max Users = " + maxUsers + " for test: " + testName);
            }

        } catch (Exception e) {
            logger.severe("Error extracting direct metrics for " + testName + ": " + e.getMessage());
        }
    }

    /**
     * Extract metrics from the LoadtestAnalysisFacade
     */
    private void extractAnalysisMetrics(Object analysis, String testName,
            Map<String, Map<String, Double>> allData) {
        try {
            // Total Repeats
            Object totalRepeatsObj = getObjectSafely(analysis, "getTotalRepeats");
            if (totalRepeatsObj != null) {
                // Values are parsed from toString, so formatted text such as "1,234" gives 1234.
                // NaN results are not stored.
                double totalRepeats = parseNumericValue(totalRepeatsObj.toString());
                if (!Double.isNaN(totalRepeats)) {
                    allData.get("total_repeats").put(testName, totalRepeats);
                    logger.info("Added Total Repeats = " + totalRepeats + " for test: " + testName);
                }
            }

            // Total Hits
            Object totalHitsObj = getObjectSafely(analysis, "getTotalHits");
            if (totalHitsObj != null) {
                double totalHits = parseNumericValue(totalHitsObj.toString());
                if (!Double.isNaN(totalHits)) {
                    allData.get("total_hits").put(testName, totalHits);
                    logger.info("Added Total Hits = " + totalHits + " for test: " + testName);
                }
            }

            // Peak Hits/Sec
            Object peakHitsSecObj = getObjectSafely(analysis, "getPeakHitsSec");
            if (peakHitsSecObj != null) {
                double peakHitsSec = parseNumericValue(peakHitsSecObj.toString());
                if (!Double.isNaN(peakHitsSec)) {
                    allData.get("peak_hits_sec").put(testName, peakHitsSec);
                    logger.info("Added Peak Hits/Sec = " + peakHitsSec + " for test: " + testName);
                }
            }

            // Peak Cases/Min
            Object peakCasesMinObj = getObjectSafely(analysis, "getPeakCasesMin");
            if (peakCasesMinObj != null) {
                double peakCasesMin = parseNumericValue(peakCasesMinObj.toString());
                if (!Double.isNaN(peakCasesMin)) {
                    allData.get("peak_cases_min").put(testName, peakCasesMin);
                    logger.info("Added Peak Cases/Min = " + peakCasesMin + " for test: " + testName);
                }
            }

            // Peak Transfer Speed
            Object peakTransferObj = getObjectSafely(analysis, "getPeakTransferSpeed");
            if (peakTransferObj != null) {
                String transferStr = peakTransferObj.toString();
                logger.info("DEBUG: Peak Transfer raw value = '" + transferStr + "' for test: " + testName);
                // Extract numeric value from possibly formatted string (e.g., "34,368,697" ->
                // 34368697)
                // Look for the first run of digits, dots and commas
                Pattern pattern = Pattern.compile("([0-9.,]+)");
                Matcher matcher = pattern.matcher(transferStr);
                // The first run of digits, dots and commas is taken, e.g. "12.5 Mbps" gives
                // "12.5". A run made only of dots or commas parses to NaN and is logged. The
                // number is stored as parsed, with no unit conversion.
                if (matcher.find()) {
                    String numericStr = matcher.group(1);
                    logger.info("DEBUG: Peak Transfer extracted numeric value = '" + numericStr + "'");
                    double peakTransfer = parseNumericValue(numericStr);
                    logger.info("DEBUG: Peak Transfer parsed value = " + peakTransfer);
                    if (!Double.isNaN(peakTransfer)) {
                        allData.get("peak_transfer").put(testName, peakTransfer);
                        logger.info("Added Peak Transfer = " + peakTransfer + " Mbps for test: " + testName);
                    } else {
                        logger.info("ERROR: Failed to parse Peak Transfer numeric value '" + numericStr + "'");
                    }
                } else {
                    logger.info("ERROR: No numeric value found in Peak Transfer string '" + transferStr + "'");
                }
            } else {
                logger.info("ERROR: getPeakTransferSpeed returned null for test: " + testName);
            }

            // Pages Failed
            Object pagesFailedObj = getObjectSafely(analysis, "getTotalFailures");
            if (pagesFailedObj != null) {
                double pagesFailed = parseNumericValue(pagesFailedObj.toString());
                if (!Double.isNaN(pagesFailed)) {
                    allData.get("pages_failed").put(testName, pagesFailed);
                    logger.info("Added Pages Failed = " + pagesFailed + " for test: " + testName);
                }
            }

        } catch (Exception e) {
            logger.severe("Error extracting analysis metrics for " + testName + ": " + e.getMessage());
        }
    }

    /**
     * Parse numeric value from string, handling commas and other formatting
     */
    private double parseNumericValue(String str) {
        try {
            // Remove commas and other formatting
            return Double.parseDouble(str.replaceAll(",", "").trim());
        } catch (NumberFormatException e) {
            // Only NumberFormatException becomes NaN, so callers must pass a non-null string.
            return Double.NaN;
        }
    }

    // Track the unified legend composite
    private Composite unifiedLegendComposite;

    /**
     * Create a unified legend showing all test results with their colors
     */
    private void createUnifiedLegend(Composite parent, List<Object> selectedTestResults) {
        // Dispose any existing legend
        if (unifiedLegendComposite != null && !unifiedLegendComposite.isDisposed()) {
            // Only one legend is kept: the previous one is disposed before a new one is made.
            unifiedLegendComposite.dispose();
        }

        // Create legend composite that spans all columns
        unifiedLegendComposite = new Composite(parent, SWT.NONE);
        GridData legendData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        // The span of 4 matches the four-column GridLayout set in updateAllMetricsChart.
        legendData.horizontalSpan = 4; // Span all 4 columns
        unifiedLegendComposite.setLayoutData(legendData);
        RowLayout legendLayout = new RowLayout(SWT.HORIZONTAL);
        legendLayout.spacing = 10;
        legendLayout.marginLeft = 10;
        legendLayout.marginRight = 10;
        legendLayout.marginTop = 10;
        legendLayout.marginBottom = 5;
        legendLayout.wrap = true;
        legendLayout.center = true;
        unifiedLegendComposite.setLayout(legendLayout);
        unifiedLegendComposite.setBackground(parent.getBackground());

        // Create legend entries for each test result
        for (Object testResult : selectedTestResults) {
            if (testResult instanceof SimpleTreeNode) {
                SimpleTreeNode node = (SimpleTreeNode) testResult;

                // Get the full display name using the same logic as charts
                String originalName = node.getName();
                Object wpiResult = node.getData();
                String fullName = wpiResult != null
                        ? TestResultDisplayHelper.getDisplayName(wpiResult, originalName)
                        : originalName;

                // Get the short name for the legend (same as chart series names)
                String shortName = getShortTestName(fullName);

                // Create legend entry composite
                Composite legendItem = new Composite(unifiedLegendComposite, SWT.NONE);
                RowLayout itemLayout = new RowLayout(SWT.HORIZONTAL);
                itemLayout.marginWidth = 0;
                itemLayout.marginHeight = 0;
                itemLayout.spacing = 1;
                legendItem.setLayout(itemLayout);
                legendItem.setBackground(parent.getBackground()); // Use inherited background

                // Create 16x16 color swatch
                Canvas colorSwatch = new Canvas(legendItem, SWT.NONE);
                colorSwatch.setSize(16, 16);
                colorSwatch.setBackground(parent.getBackground()); // Use inherited background

                // Get color for this test result using the full name for consistency
                // The chart series uses fullName as the key, so we must use the same
                org.eclipse.swt.graphics.RGB rgb = ChartColorManager.getColorForTestResult(fullName);
                logger.info("Legend: Assigning color for '" + shortName + "' -> RGB(" + rgb.red + ", " + rgb.green
                        + ", " + rgb.blue + ")");
                // One Color is created for each entry. The dispose listener below ties its
                // lifetime to the swatch.
                org.eclipse.swt.graphics.Color color = new org.eclipse.swt.graphics.Color(
                        Display.getCurrent(), rgb);

                // Paint the color swatch
                colorSwatch.addPaintListener(e -> {
                    e.gc.setBackground(color);
                    // The fill is fixed at 16x16 to match setSize above.
                    e.gc.fillRectangle(0, 0, 16, 16);
                });

                // Clean up color on dispose
                colorSwatch.addDisposeListener(e -> color.dispose());

                // Create label with short name and date
                // Show both test name and date for clarity
                Composite labelContainer = new Composite(legendItem, SWT.NONE);
                GridLayout labelLayout = new GridLayout(1, false);
                labelLayout.marginWidth = 0;
                labelLayout.marginHeight = 0;
                labelLayout.verticalSpacing = 0;
                labelContainer.setLayout(labelLayout);
                labelContainer.setBackground(parent.getBackground()); // Use inherited background

                // Extract just the test name and date for cleaner display
                String displayName = shortName;
                String dateTime = "";

                // Extract date from the last parentheses
                if (fullName.contains("(") && fullName.contains(")")) {
                    // The last "(" and the last ")" are used, so "(a) (b)" yields "b". A ")" that
                    // comes before the last "(" yields no date line.
                    int dateStart = fullName.lastIndexOf("(");
                    int dateEnd = fullName.lastIndexOf(")");
                    if (dateStart < dateEnd) {
                        dateTime = fullName.substring(dateStart + 1, dateEnd);
                    }
                }

                // Show test name (without extra info)
                Label nameLabel = new Label(labelContainer, SWT.NONE);
                nameLabel.setText(displayName);
                nameLabel.setBackground(parent.getBackground()); // Use inherited background

                // Show date on second line
                if (!dateTime.isEmpty()) {
                    Label dateLabel = new Label(labelContainer, SWT.NONE);
                    dateLabel.setText(dateTime);
                    dateLabel.setBackground(parent.getBackground()); // Use inherited background
                }
            }
        }

        // Ensure no CSS is applied to the legend
        disableCSSRecursively(unifiedLegendComposite);

        // The count covers every selected entry, including those that were not SimpleTreeNode and
        // got no legend item.
        logger.info("Created unified legend with " + selectedTestResults.size() + " items");
    }

    /**
     * Export all performance charts to a single PDF document
     *
     * @param filename            The path to save the PDF file
     * @param selectedTestResults The test results included in the charts
     * @param chartTabComponent   The chart tab component to ensure all charts are
     *                            updated
     * @throws IOException if the export fails
     */
    public void exportAllChartsToPDF(String filename, List<Object> selectedTestResults,
            ChartTabComponent chartTabComponent) throws IOException {
        // Bad arguments raise IllegalArgumentException, an unchecked exception, not IOException.
        if (selectedTestResults == null || selectedTestResults.isEmpty()) {
            throw new IllegalArgumentException("No test results available for export");
        }

        if (chartTabComponent == null) {
            throw new IllegalArgumentException("Chart tab component is required for export");
        }

        logger.info("📊 Starting PDF export of ALL charts to: " + filename);

        Map<String, Image> chartsToExport = new LinkedHashMap<>();

        try {
            // STEP 1: Force update all charts in the ChartTabComponent
            logger.info("📈 Updating all charts with latest data...");
            // Charts are refreshed first, so the captures show current data.
            chartTabComponent.forceUpdateAllCharts();

            // STEP 2: Get all chart composites from the ChartTabComponent
            Map<String, Composite> composites = chartTabComponent.getChartComposites();

            // STEP 2b: DIAGNOSTIC - list all composites
            logger.info("🔍 DIAGNOSTIC: Found " + composites.size() + " composites in map");
            for (String name : composites.keySet()) {
                logger.info("  - Composite: " + name);
            }

            // STEP 3: Capture each chart composite as an Image
            logger.info("📸 Capturing chart images with tab visibility switching...");

            // Falls back to the default display when the caller is not on the UI thread.
            Display display = Display.getCurrent();
            if (display == null) {
                display = Display.getDefault();
            }

            // Get tab folder reference
            org.eclipse.swt.custom.CTabFolder tabFolder = chartTabComponent.getTabFolder();
            org.eclipse.swt.custom.CTabItem originalSelection = tabFolder.getSelection();

            for (Map.Entry<String, Composite> entry : composites.entrySet()) {
                String chartName = entry.getKey();
                Composite composite = entry.getValue();

                // Skip "AI Analysis"
                if ("AI Analysis".equals(chartName)) {
                    // The AI Analysis tab is never captured in this overload.
                    continue;
                }

                try {
                    final Composite finalComposite = composite;

                    logger.info("🔧 DIAGNOSTIC: Switching to tab: " + chartName);

                    // Find the tab item for this chart and make it visible
                    org.eclipse.swt.custom.CTabItem targetTab = null;
                    for (org.eclipse.swt.custom.CTabItem item : tabFolder.getItems()) {
                        // The tab is found by text equal to the composite's map key. If there is
                        // no match, the chart is logged and left out of the PDF.
                        if (chartName.equals(item.getText())) {
                            targetTab = item;
                            break;
                        }
                    }

                    if (targetTab != null) {
                        final org.eclipse.swt.custom.CTabItem finalTargetTab = targetTab;

                        // Switch to the tab that contains this chart
                        display.syncExec(() -> {
                            // syncExec runs on the UI thread and waits for the result. The tab
                            // must be selected so the composite has real bounds before it is
                            // printed.
                            tabFolder.setSelection(finalTargetTab); // Make tab visible

                            // Force layout update while tab is visible
                            finalComposite.layout(true, true);
                        });

                        // Small delay to allow tab switch and layout to complete
                        try {
                            // A 50 ms pause after the switch, before the bounds are read and the
                            // composite is captured.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        // Check bounds and capture
                        org.eclipse.swt.graphics.Rectangle bounds = finalComposite.getBounds();
                        logger.info("🔍 DIAGNOSTIC: " + chartName + " bounds after tab switch: "
                                + bounds.width + "x" + bounds.height);

                        // Capture the composite as an image
                        Image chartImage = captureCompositeAsImage(finalComposite, display);
                        if (chartImage != null) {
                            chartsToExport.put(chartName, chartImage);
                            logger.info("  ✅ Captured: " + chartName);
                        } else {
                            logger.severe(
                                    "  ❌ Failed to capture " + chartName + ": captureCompositeAsImage returned null");
                        }
                    } else {
                        logger.severe("  ❌ Could not find tab for chart: " + chartName);
                    }
                } catch (Exception e) {
                    logger.severe("  ❌ Failed to capture " + chartName + ": " + e.getMessage());
                }
            }

            // Restore original tab selection
            if (originalSelection != null) {
                // The original tab is restored after all captures, so the user's view ends where
                // it began.
                final org.eclipse.swt.custom.CTabItem finalOriginalSelection = originalSelection;
                logger.info(
                        "🔄 DIAGNOSTIC: Restoring original tab selection: " + originalSelection.getText());
                display.syncExec(() -> {
                    tabFolder.setSelection(finalOriginalSelection);
                });
            }

            // At least one image is needed; otherwise no PDF is written.
            if (chartsToExport.isEmpty()) {
                throw new IOException("No charts were successfully captured for export");
            }

            // STEP 4: Export all captured charts to PDF
            logger.info("📄 Creating PDF with " + chartsToExport.size() + " charts...");
            SimplePDFExporter.exportChartsToPDF(
                    chartsToExport,
                    new java.io.File(filename),
                    selectedTestResults);

            logger.info("✅ PDF export completed successfully: " + filename);

        } finally {
            // Clean up all captured images
            for (Image image : chartsToExport.values()) {
                // Images are disposed only after the exporter returns, so the exporter must not
                // keep them.
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
        }
    }

    /**
     * Export all performance charts to a single PDF document with server metrics and AI analysis
     *
     * @param filename            The path to save the PDF file
     * @param selectedTestResults The test results included in the charts
     * @param chartTabComponent   The chart tab component to ensure all charts are
     *                            updated
     * @param serverMetricsObj     Optional ServerMetricsComponent
     * @param aiAnalysisObj       Optional AIAnalysisComponent
     * @throws IOException if the export fails
     */
    public void exportAllChartsToPDF(String filename, List<Object> selectedTestResults,
            ChartTabComponent chartTabComponent, Object serverMetricsObj, Object aiAnalysisObj) throws IOException {
        if (selectedTestResults == null || selectedTestResults.isEmpty()) {
            throw new IllegalArgumentException("No test results available for export");
        }

        if (chartTabComponent == null) {
            throw new IllegalArgumentException("Chart tab component is required for export");
        }

        logger.info("📊 Starting enhanced PDF export with server metrics and AI analysis to: " + filename);

        Map<String, Image> chartsToExport = new LinkedHashMap<>();

        try {
            // STEP 1: Force update all charts in the ChartTabComponent
            logger.info("📈 Updating all charts with latest data...");
            chartTabComponent.forceUpdateAllCharts();

            // STEP 2: Get all chart composites from the ChartTabComponent
            Map<String, Composite> composites = chartTabComponent.getChartComposites();

            // STEP 3: Capture charts by switching to each tab
            Display display = Display.getCurrent();
            if (display == null) {
                display = Display.getDefault();
            }

            org.eclipse.swt.custom.CTabFolder tabFolder = chartTabComponent.getTabFolder();
            org.eclipse.swt.custom.CTabItem originalSelection = tabFolder.getSelection();

            for (Map.Entry<String, Composite> entry : composites.entrySet()) {
                String chartName = entry.getKey();
                Composite composite = entry.getValue();

                // Skip "AI Analysis" and "Server Metrics" - we'll handle them separately
                if ("AI Analysis".equals(chartName) || "Server Metrics".equals(chartName)) {
                    // Server Metrics and AI Analysis are gathered separately below rather than
                    // captured as tabs.
                    continue;
                }

                try {
                    org.eclipse.swt.custom.CTabItem targetTab = null;
                    for (org.eclipse.swt.custom.CTabItem item : tabFolder.getItems()) {
                        if (chartName.equals(item.getText())) {
                            targetTab = item;
                            break;
                        }
                    }

                    if (targetTab != null) {
                        // Here the tab is switched directly. readAndDispatch handles at most one
                        // pending event before the pause.
                        tabFolder.setSelection(targetTab);
                        display.readAndDispatch();
                        Thread.sleep(50); // Allow UI to update

                        Image chartImage = captureCompositeAsImage(composite, display);
                        if (chartImage != null) {
                            chartsToExport.put(chartName, chartImage);
                            logger.info("  ✅ Captured: " + chartName);
                        }
                    }
                } catch (Exception e) {
                    logger.warning("Failed to capture chart " + chartName + ": " + e.getMessage());
                }
            }

            // Restore original selection
            if (originalSelection != null) {
                tabFolder.setSelection(originalSelection);
            }

        } catch (Exception e) {
            // Capture errors are logged and the export goes on with whatever images were captured,
            // possibly none.
            logger.severe("Error capturing charts: " + e.getMessage());
        }

        // STEP 4: Get server charts if available
        Map<String, Image> serverCharts = null;
        if (serverMetricsObj != null) {
            try {
                // The method is looked up by reflection, so this class needs no compile-time type
                // for the server metrics component. The result must be a Map of String to Image
                // for the unchecked cast to hold.
                java.lang.reflect.Method getServerChartsMethod =
                    serverMetricsObj.getClass().getMethod("getServerCharts");
                if (getServerChartsMethod != null) {
                    // A chart draws nothing into the capture unless its tab is showing, so the
                    // Server Metrics tab is shown while the charts are captured, then the tab shown
                    // before it again.
                    org.eclipse.swt.custom.CTabFolder tabFolder = chartTabComponent.getTabFolder();
                    org.eclipse.swt.custom.CTabItem shownTab = tabFolder.getSelection();
                    for (org.eclipse.swt.custom.CTabItem item : tabFolder.getItems()) {
                        if ("Server Metrics".equals(item.getText())) {
                            tabFolder.setSelection(item);
                        }
                    }
                    Object result = getServerChartsMethod.invoke(serverMetricsObj);
                    tabFolder.setSelection(shownTab);
                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Image> typedResult = (Map<String, Image>) result;
                        serverCharts = typedResult;
                        logger.info("📈 Captured " + serverCharts.size() + " server charts for export");
                    }
                }
            } catch (Exception e) {
                logger.warning("Failed to get server charts: " + e.getMessage());
            }
        }

        // STEP 5: Get AI analysis HTML and type if available
        String aiAnalysisHtml = null;
        String aiAnalysisType = null;
        String frontendAnalysisHtml = null;
        String backendAnalysisHtml = null;

        if (aiAnalysisObj != null) {
            try {
                // Try to get frontend analysis HTML
                try {
                    // The frontend and backend getters are each optional. A missing one is skipped
                    // without logging.
                    java.lang.reflect.Method getFrontendMethod =
                        aiAnalysisObj.getClass().getMethod("getFrontendAnalysisHtml");
                    if (getFrontendMethod != null) {
                        Object frontendResult = getFrontendMethod.invoke(aiAnalysisObj);
                        if (frontendResult instanceof String) {
                            frontendAnalysisHtml = (String) frontendResult;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, skip frontend
                }

                // Try to get backend analysis HTML
                try {
                    java.lang.reflect.Method getBackendMethod =
                        aiAnalysisObj.getClass().getMethod("getBackendAnalysisHtml");
                    if (getBackendMethod != null) {
                        Object backendResult = getBackendMethod.invoke(aiAnalysisObj);
                        if (backendResult instanceof String) {
                            backendAnalysisHtml = (String) backendResult;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Method doesn't exist, skip backend
                }

                // Fall back to legacy method if new methods don't exist
                if (frontendAnalysisHtml == null && backendAnalysisHtml == null) {
                    // The legacy getters are used only when neither frontend nor backend HTML was
                    // found. If they are missing, the NoSuchMethodException reaches the outer
                    // catch and is logged.
                    java.lang.reflect.Method getHtmlMethod =
                        aiAnalysisObj.getClass().getMethod("getLastAnalysisHtml");
                    if (getHtmlMethod != null) {
                        Object htmlResult = getHtmlMethod.invoke(aiAnalysisObj);
                        if (htmlResult instanceof String) {
                            aiAnalysisHtml = (String) htmlResult;
                        }
                    }

                    java.lang.reflect.Method getTypeMethod =
                        aiAnalysisObj.getClass().getMethod("getLastAnalysisType");
                    if (getTypeMethod != null) {
                        Object typeResult = getTypeMethod.invoke(aiAnalysisObj);
                        if (typeResult != null) {
                            aiAnalysisType = typeResult.toString();
                        }
                    }

                    if (aiAnalysisHtml != null) {
                        logger.info("🤖 Including AI analysis (" + aiAnalysisType + ") in export");
                    }
                } else {
                    if (frontendAnalysisHtml != null) {
                        logger.info("🤖 Including frontend AI analysis in export");
                    }
                    if (backendAnalysisHtml != null) {
                        logger.info("🤖 Including backend AI analysis in export");
                    }
                }
            } catch (Exception e) {
                logger.warning("Failed to get AI analysis: " + e.getMessage());
            }
        }

        try {
            // STEP 6: Export all captured charts to PDF with enhanced content
            Class<?> exporterClass = Class.forName(
                "com.peltanor.loadcompare.ui.export.SimplePDFExporter");

            if (frontendAnalysisHtml == null && backendAnalysisHtml == null) {
                // Single (legacy) AI analysis
                try {
                    // With no dual HTML the legacy six-argument exporter is tried first. If it is
                    // missing, the three-argument exporter is used.
                    java.lang.reflect.Method enhancedMethod = exporterClass.getMethod(
                        "exportChartsToPDFLegacy",
                        Map.class,                     // chartImages
                        File.class,                    // outputFile
                        List.class,                    // testResults
                        Map.class,                     // serverImages
                        String.class,                  // analysis HTML
                        String.class                   // analysis type
                    );
                    enhancedMethod.invoke(null,
                        chartsToExport,
                        new File(filename),
                        selectedTestResults,
                        serverCharts,
                        aiAnalysisHtml,
                        aiAnalysisType
                    );
                    logger.info("✅ Enhanced PDF export completed with server metrics and AI analysis");
                } catch (NoSuchMethodException e) {
                    // Fallback: call the basic method
                    logger.info("Enhanced export method not available, using standard export");
                    java.lang.reflect.Method standardMethod = exporterClass.getMethod(
                        "exportChartsToPDF",
                        Map.class,                     // chartImages
                        File.class,                    // outputFile
                        List.class                     // testResults
                    );
                    standardMethod.invoke(null,
                        chartsToExport,
                        new File(filename),
                        selectedTestResults
                    );

                    logger.info("✅ Standard PDF export completed");
                }
            } else {
                // Dual AI analyses: use the method taking frontend and backend HTML
                try {
                    // Fails with NoSuchMethodException if the dual method is missing
                    exporterClass.getMethod(
                        "exportChartsToPDF",
                        Map.class,                     // chartImages
                        File.class,                    // outputFile
                        List.class,                    // testResults
                        Map.class,                     // serverImages
                        String.class,                  // frontendAnalysisHtml
                        String.class                   // backendAnalysisHtml
                    );

                    boolean hasDualMethod = false;
                    // The match is by name, six parameters and String in positions 4 and 5, and
                    // only the first match is invoked.
                    for (java.lang.reflect.Method m : exporterClass.getMethods()) {
                        if (m.getName().equals("exportChartsToPDF") && m.getParameterTypes().length == 6
                                && m.getParameterTypes()[4] == String.class
                                && m.getParameterTypes()[5] == String.class) {
                            m.invoke(null,
                                chartsToExport,
                                new File(filename),
                                selectedTestResults,
                                serverCharts,
                                frontendAnalysisHtml,
                                backendAnalysisHtml
                            );
                            hasDualMethod = true;
                            logger.info("✅ Dual AI analysis PDF export completed with both frontend and backend analyses");
                            break;
                        }
                    }
                    if (!hasDualMethod) {
                        throw new NoSuchMethodException("Dual analysis method not found");
                    }
                } catch (NoSuchMethodException e) {
                    if (aiAnalysisHtml != null) {
                        java.lang.reflect.Method singleMethod = exporterClass.getMethod(
                            "exportChartsToPDFLegacy",
                            Map.class,
                            File.class,
                            List.class,
                            Map.class,
                            String.class,
                            String.class
                        );
                        singleMethod.invoke(null,
                            chartsToExport,
                            new File(filename),
                            selectedTestResults,
                            serverCharts,
                            aiAnalysisHtml,
                            aiAnalysisType
                        );
                        logger.info("✅ Enhanced PDF export completed with server metrics and AI analysis");
                    } else {
                        throw e;
                    }
                }
            }

        } catch (Exception e) {
            // Every failure in this block, reflection errors included, is rethrown as IOException
            // with the cause attached.
            throw new IOException("Failed to export charts to PDF: " + e.getMessage(), e);
        } finally {
            // Clean up all captured images
            for (Image image : chartsToExport.values()) {
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
            // Clean up server chart images if any
            if (serverCharts != null) {
                // Server chart images are disposed here too, so the component that returned them
                // must not reuse them.
                for (Image image : serverCharts.values()) {
                    if (image != null && !image.isDisposed()) {
                        image.dispose();
                    }
                }
            }
        }
    }

    /**
     * Capture a composite widget as an Image
     */
    private Image captureCompositeAsImage(Composite composite, Display display) {
        if (composite == null || composite.isDisposed()) {
            logger.warning("🔍 DIAGNOSTIC: Composite is null or disposed");
            return null;
        }

        // Get the bounds of the composite
        org.eclipse.swt.graphics.Rectangle bounds = composite.getBounds();
        logger.info("🔍 DIAGNOSTIC: Composite bounds for capture: " + bounds.width + "x" + bounds.height);

        // If bounds are not valid, try to get client area
        if (bounds.width <= 0 || bounds.height <= 0) {
            // Bounds are zero for a composite that has not been laid out. The client area is tried
            // next, and null is returned if it is empty too.
            bounds = composite.getClientArea();
            logger.info("🔍 DIAGNOSTIC: Client area bounds: " + bounds.width + "x" + bounds.height);

            if (bounds.width <= 0 || bounds.height <= 0) {
                logger.warning("🔍 DIAGNOSTIC: Both bounds and client area are invalid");
                return null;
            }
        }

        // Create an image with the composite's size
        Image image = new Image(display, bounds.width, bounds.height);

        // Create a GC (graphics context) to draw on the image
        org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(image);

        // The caller owns the returned Image and must dispose it. The GC is always disposed, and
        // the image is disposed on failure.
        try {
            // Use SWT's built-in print functionality to capture the composite
            composite.print(gc);
            logger.info("🔍 DIAGNOSTIC: Successfully printed composite to image");
            return image;
        } catch (Exception e) {
            logger.severe("🔍 DIAGNOSTIC: Error capturing composite: " + e.getMessage());
            image.dispose();
            return null;
        } finally {
            gc.dispose();
        }
    }

    /**
     * Ensures all chart providers have their data loaded before export
     *
     * @param selectedTestResults The test results to load into all charts
     */
    private void ensureAllChartsHaveData(List<Object> selectedTestResults) {
        logger.info("🔄 Loading data into all chart providers before export...");

        // Create a map of all enabled repositories (for export, we want ALL data)
        java.util.Map<String, Boolean> allEnabled = new java.util.HashMap<>();
        // Every repository found among the selected results is mapped to true, so all of them
        // count as enabled for this export.
        for (Object result : selectedTestResults) {
            if (result instanceof SimpleTreeNode) {
                SimpleTreeNode node = (SimpleTreeNode) result;
                String repoName = getRepositoryName(node);
                if (repoName != null) {
                    allEnabled.put(repoName, true);
                }
            }
        }

        // Force update all charts with the test data
        updateAllCharts(selectedTestResults, allEnabled);
        logger.info("✅ Chart data loading complete");
    }

    /**
     * Helper method to get repository name from a SimpleTreeNode
     */
    private String getRepositoryName(SimpleTreeNode node) {
        // Walk up the tree to find the repository node (top-level)
        SimpleTreeNode current = node;
        // Same top-level walk as findRepositoryRoot. The result is null only for a null node.
        while (current != null) {
            SimpleTreeNode parent = current.getParent();
            if (parent == null) {
                // This is the top-level repository node
                return current.getName();
            }
            current = parent;
        }
        return null;
    }

    /**
     * Export all performance charts to a unified PDF document
     * This method captures each chart and combines them into a single PDF file
     * @param filename The path to save the PDF file
     * @param selectedTestResults The test results to include in the export
     * @throws IOException if the export fails
     */
    public void exportAllChartsToPDF(String filename, List<Object> selectedTestResults) throws IOException {
        if (selectedTestResults == null || selectedTestResults.isEmpty()) {
            throw new IllegalArgumentException("No test results available for export");
        }

        logger.info("📊 Starting PDF export of ALL charts to: " + filename);

        // Ensure all charts have data loaded before export
        ensureAllChartsHaveData(selectedTestResults);

        Map<String, Image> chartsToExport = new LinkedHashMap<>();

        try {
            // STEP 1: Export main performance charts
            logger.info("📈 Exporting main performance charts...");
            // chartProviders is a HashMap, so the order of the charts on the PDF pages is not
            // fixed.
            for (Map.Entry<String, IChartProvider> entry : chartProviders.entrySet()) {
                String chartTitle = entry.getKey();
                IChartProvider provider = entry.getValue();

                try {
                    // Export chart to image
                    Image chartImage = provider.exportToImage(800, 400);
                    chartsToExport.put(chartTitle, chartImage);
                    logger.info("  ✅ Exported: " + chartTitle);
                } catch (Exception e) {
                    logger.severe("  ❌ Failed to export " + chartTitle + ": " + e.getMessage());
                }
            }

            // STEP 2: Export All Metrics Chart as one unified image (2x4 grid)
            logger.info("📊 Exporting All Metrics Chart as unified 2x4 grid...");
            String[] metricTitles = {
                "Avg Duration (sec)", "Max Users", "Total Repeats", "Total Hits",
                "Peak Hits/Sec", "Peak Cases/Min", "Peak Transfer (Mbps)", "Pages Failed"
            };
            String[] metricTypes = {
                "duration", "max_users", "total_repeats", "total_hits",
                "peak_hits_sec", "peak_cases_min", "peak_transfer", "pages_failed"
            };

            // Extract all metric data
            Map<String, Map<String, Double>> allData = extractAllMetricsData(selectedTestResults);

            // Create a unified 2x4 grid chart image
            Display display = Display.getCurrent();
            if (display == null) {
                display = Display.getDefault();
            }

            // Create a hidden shell for rendering
            Shell tempShell = new Shell(display, SWT.NO_TRIM);
            // A hidden 1x1 shell with no trim only hosts the widgets for offscreen rendering, and
            // is disposed in the finally block.
            tempShell.setSize(1, 1);
            tempShell.setVisible(false);

            try {
                // Create the unified grid chart
                Image allMetricsImage = createUnifiedAllMetricsChart(
                    display, tempShell, metricTitles, metricTypes, allData);

                if (allMetricsImage != null) {
                    chartsToExport.put("All Metrics Chart", allMetricsImage);
                    logger.info("  ✅ Exported: All Metrics Chart (unified 2x4 grid)");
                }
            } finally {
                tempShell.dispose();
            }

            // Verify we have charts to export
            if (chartsToExport.isEmpty()) {
                throw new IOException("No charts were successfully prepared for export");
            }

            // STEP 3: Export all captured charts to PDF
            logger.info("📄 Creating PDF with " + chartsToExport.size() + " charts...");
            SimplePDFExporter.exportChartsToPDF(
                chartsToExport,
                new java.io.File(filename),
                selectedTestResults
            );

            logger.info("✅ PDF export completed successfully: " + filename);

        } finally {
            // Clean up all captured images
            for (Image image : chartsToExport.values()) {
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }
            }
        }
    }

    /**
     * Create a unified All Metrics Chart as one image with 2x4 grid layout
     */
    private Image createUnifiedAllMetricsChart(Display display, Shell tempShell,
                                              String[] metricTitles, String[] metricTypes,
                                              Map<String, Map<String, Double>> allData) {
        try {
            // Create a composite that will hold the entire grid
            Composite gridComposite = new Composite(tempShell, SWT.NONE);
            GridLayout gridLayout = new GridLayout(4, true); // 4 columns for 2x4 grid
            gridLayout.horizontalSpacing = 10;
            gridLayout.verticalSpacing = 10;
            gridLayout.marginWidth = 20;
            gridLayout.marginHeight = 20;
            gridComposite.setLayout(gridLayout);
            // The widths fit the fixed size: 4 × 380 + 3 × 10 + 2 × 20 = 1590, within 1600.
            gridComposite.setSize(1600, 800); // Large size for better quality

            // Store chart providers for cleanup
            List<IChartProvider> providers = new ArrayList<>();

            // Create all charts in the grid
            for (int i = 0; i < metricTitles.length; i++) {
                try {
                    // Create chart provider
                    IChartProvider provider = ChartProviderFactory.createProvider("BAR");
                    // Providers are collected so they can be disposed after the grid is captured.
                    providers.add(provider);

                    // Configure chart
                    ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.BAR)
                        .title(metricTitles[i])
                        .xAxisLabel("") // Suppress category labels for cleaner appearance
                        .yAxisLabel(getYAxisLabel(metricTypes[i]))
                        .showLegend(true)
                        .showGrid(true)
                        .showTooltips(false)  // Disable tooltips for PDF export
                        .build();

                    // Create chart composite within the grid
                    Composite chartComposite = new Composite(gridComposite, SWT.BORDER);
                    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
                    gd.widthHint = 380;
                    gd.heightHint = 380;
                    chartComposite.setLayoutData(gd);
                    chartComposite.setLayout(new FillLayout());

                    // Create the chart
                    provider.createChart(chartComposite, config);

                    // Apply theme
                    provider.applyTheme(new ChartTheme());

                    // Prepare chart data
                    ChartData chartData = new ChartData();
                    chartData.setChartType(ChartConfig.ChartType.BAR);

                    Map<String, Double> metricData = allData.get(metricTypes[i]);
                    if (metricData != null && !metricData.isEmpty()) {
                        // Use a single empty placeholder category
                        chartData.addCategory("");

                        for (Map.Entry<String, Double> dataEntry : metricData.entrySet()) {
                            String testName = dataEntry.getKey();
                            Double value = dataEntry.getValue();

                            if (value != null && !value.isNaN()) {
                                // Use the persistent color assigned to this test result
                                org.eclipse.swt.graphics.RGB rgb = ChartColorManager.getColorForTestResult(testName);
                                // Example: RGB(255, 128, 0) becomes "#FF8000".
                                String colorHex = String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);

                                // Create series with the test name
                                ChartData.Series series = new ChartData.Series(testName);
                                // Each test is a single point at x = 0 in the one placeholder
                                // category.
                                series.addPoint(0, value); // Single point at x=0 for bar chart
                                series.setColor(colorHex); // Set the persistent color
                                chartData.addSeries(testName, series);
                            }
                        }

                        // Update chart with data
                        provider.updateData(chartData);
                    }

                } catch (Exception e) {
                    logger.severe("Failed to create chart for " + metricTitles[i] + ": " + e.getMessage());
                }
            }

            // Layout the grid
            gridComposite.layout(true, true);

            // Give time for rendering
            display.readAndDispatch();

            // Capture the entire grid as one image
            Image gridImage = captureCompositeAsImage(gridComposite, display);

            // Clean up providers
            for (IChartProvider provider : providers) {
                // The captured image does not depend on these widgets, so providers and the grid
                // can be disposed before the image is returned.
                provider.dispose();
            }
            gridComposite.dispose();

            return gridImage;

        } catch (Exception e) {
            logger.severe("Failed to create unified All Metrics Chart: " + e.getMessage());
            return null;
        }
    }

    /**
     * Demonstrate statistics service usage for debugging and verification
     * Only does work if the feature flag is enabled
     */
    private void demonstrateStatisticsServiceUsage(ChartData chartData, String metricName) {
        if (!FeatureFlags.useStatisticsService()) {
            logger.fine("Statistics service feature flag is disabled");
            return;
        }

        try {
            // Use the OSGi service registry
            BundleContext context = org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext();
            ServiceReference<IStatisticsService> serviceRef =
                context.getServiceReference(IStatisticsService.class);

            if (serviceRef == null) {
                logger.warning("Statistics service not available");
                return;
            }

            IStatisticsService statsService = (IStatisticsService) context.getService(serviceRef);
            if (!statsService.isAvailable()) {
                logger.warning("Statistics service is not available");
                return;
            }

            // Get metric calculator for statistical analysis
            IMetricCalculator calculator = statsService.getMetricCalculator();

            // Convert ChartData to DataPoint format for demonstration
            List<DataPoint> dataPoints = new ArrayList<>();
            List<ChartData.Series> allSeries = chartData.getAllSeries();
            if (!allSeries.isEmpty()) {
                ChartData.Series series = allSeries.get(0); // Use first series for demo
                List<ChartData.DataPoint> chartPoints = series.getPoints();
                for (ChartData.DataPoint chartPoint : chartPoints) {
                    DataPoint dp = new DataPoint.Builder()
                        .timestamp(System.currentTimeMillis())
                        .userLevel((int) chartPoint.getX())
                        .addMetric(metricName, chartPoint.getY())
                        .build();
                    dataPoints.add(dp);
                }
            }

            if (!dataPoints.isEmpty()) {
                // Calculate basic statistics using the calculator
                Number min = calculator.calculateMinimum(dataPoints, metricName);
                Number max = calculator.calculateMaximum(dataPoints, metricName);
                Double avg = calculator.calculateAverage(dataPoints, metricName);
                Double stdDev = calculator.calculateStandardDeviation(dataPoints, metricName);
                Double p95 = calculator.calculatePercentile(dataPoints, metricName, 95.0);

                logger.info(String.format(
                    "Statistics for %s: Min=%.2f, Max=%.2f, Avg=%.2f, StdDev=%.2f, P95=%.2f",
                    metricName,
                    min != null ? min.doubleValue() : 0.0,
                    max != null ? max.doubleValue() : 0.0,
                    avg != null ? avg.doubleValue() : 0.0,
                    stdDev != null ? stdDev.doubleValue() : 0.0,
                    p95 != null ? p95.doubleValue() : 0.0
                ));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error demonstrating statistics service usage", e);
        }
    }

    /**
     * Inner class for chart data points
     */
    private static class ChartPoint {
        /**
         * A plain x/y pair, so points can be sorted by user level before they are added to a
         * series.
         */
        final double x;
        final double y;

        ChartPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
