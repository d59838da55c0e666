package com.peltanor.loadcompare.ui.comparison;

import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.statistics.IStatisticsService;
import com.peltanor.loadcompare.ui.config.ChartMetricsConfig;
import com.peltanor.loadcompare.ui.helpers.TestResultDisplayHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Handles the creation and updating of line charts for test result comparison.
 * Uses MetricsDataExtractor to get chart data and ChartStyleManager for consistent styling.
 *
 * Supports a feature flag for statistics service integration.
 */
public class LineChartComparator {

    private static final Logger logger = Logger.getLogger(LineChartComparator.class.getName());

    private final MetricsDataExtractor metricsExtractor;
    private final ChartStyleManager styleManager;

    public LineChartComparator() {
        this.metricsExtractor = new MetricsDataExtractor();
        this.styleManager = new ChartStyleManager();
    }

    /**
     * Updates all chart tabs with data from selected test results.
     * Creates one chart per performance metric as defined in ChartMetricsConfig.
     *
     * @param resultTabs The tab folder widget to update
     * @param selectedResults List of TestResult objects to compare
     */
    public void updateAllCharts(CTabFolder resultTabs, List<TestResult> selectedResults) {
        // Create a chart for each metric type
        for (int i = 0; i < ChartMetricsConfig.getMetricCount(); i++) {
            // Metric i is always written to tab i, so the order in ChartMetricsConfig fixes the
            // tab order.
            ChartMetricsConfig.MetricConfig config = ChartMetricsConfig.getMetricByIndex(i);
            updateChart(resultTabs,
                       selectedResults,
                       config.getMetricType(),
                       config.getDisplayTitle(),
                       config.getYAxisLabel(),
                       i);
        }
    }

    /**
     * Updates or creates a single chart tab with data from the selected test results.
     *
     * Uses an integration strategy where both new statistics service extraction and
     * legacy extraction can be tried, preferring statistics service when:
     * - Feature flag is enabled
     * - Service is available
     * Otherwise falls back to legacy extraction.
     *
     * @param resultTabs The tab folder widget to update
     * @param selectedResults List of TestResult objects to compare
     * @param metricType The performance metric to display
     * @param title The chart title
     * @param yAxisLabel The Y-axis label
     * @param tabIndex The tab index to create/update
     */
    private void updateChart(CTabFolder resultTabs, List<TestResult> selectedResults,
                           String metricType, String title, String yAxisLabel, int tabIndex) {
        // A fresh dataset per call, so a chart never keeps series from an earlier update.
        XYSeriesCollection dataset = new XYSeriesCollection();

        // Check if statistics service integration is enabled
        boolean useStatisticsService = isStatisticsIntegrationEnabled();
        // Non-null means a service reference is held, and it must be released exactly once: below
        // on the unavailable or error paths, or in the finally block.
        ServiceHolder<IStatisticsService> serviceHolder = null;

        if (useStatisticsService) {
            try {
                serviceHolder = getStatisticsServiceWithReference();
                if (serviceHolder == null) {
                    // Service returns null when not registered or unavailable
                    logger.log(Level.INFO, "Statistics service not available (service not registered), using legacy extraction");
                    useStatisticsService = false;
                } else if (!serviceHolder.service.isAvailable()) {
                    // Service exists but isAvailable() returns false
                    logger.log(Level.INFO, "Statistics service not ready (isAvailable() returned false), using legacy extraction");
                    // The getter has already checked availability, so this branch runs only if the
                    // service reported unavailable on this second call; the reference is still
                    // returned before falling back.
                    releaseStatisticsService(serviceHolder);
                    serviceHolder = null;
                    useStatisticsService = false;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to acquire statistics service due to error: " + e.getMessage(), e);
                // serviceHolder can be non-null here only when the getter returned and the
                // isAvailable() call above threw.
                if (serviceHolder != null) {
                    releaseStatisticsService(serviceHolder);
                    serviceHolder = null;
                }
                useStatisticsService = false;
            }
        }

        // The service is acquired once per chart and held across the whole loop over results;
        // finally returns it even when an extraction throws.
        try {
            for (TestResult testResult : selectedResults) {
                String seriesName = getTestDisplayName(testResult);
                XYSeries series = new XYSeries(seriesName);
                Map<Integer, Double> metricData;

                // Dual-path integration: try statistics service first, fall back to legacy
                if (useStatisticsService && serviceHolder != null) {
                    // Use MetricsDataExtractor.extractMetricDataUsingStatistics()
                    // This delegates to the extractor which handles the statistics service extraction
                    metricData = metricsExtractor.extractMetricDataUsingStatistics(
                        testResult.getWpiTestResult(),
                        metricType,
                        serviceHolder.service);
                } else {
                    // Use legacy extraction
                    metricData = metricsExtractor.extractMetricData(testResult.getWpiTestResult(), metricType);
                }

                // Add data points to series
                for (Map.Entry<Integer, Double> entry : metricData.entrySet()) {
                    // The user level key becomes the X value. An XYSeries built with only a key
                    // sorts by X, so points plot in load order whatever the map's iteration order.
                    series.add(entry.getKey().doubleValue(), entry.getValue());
                }

                // The series index equals the result's position in selectedResults, which picks
                // its color in createLineChart. A result with no data still adds an empty series
                // and a legend entry.
                dataset.addSeries(series);
            }
        } finally {
            // Always release the service if it was acquired
            if (serviceHolder != null) {
                // Released before the chart is built, since charting no longer needs the service.
                releaseStatisticsService(serviceHolder);
            }
        }

        // Create chart and apply styling
        JFreeChart chart = createLineChart(title, "User Load", yAxisLabel, dataset);
        styleManager.styleChartForModernLook(chart);

        // Update the chart tab
        updateChartTab(resultTabs, chart, title, tabIndex);
    }

    /**
     * Creates a JFreeChart line chart with the given parameters.
     */
    private JFreeChart createLineChart(String title, String xAxisLabel, String yAxisLabel, XYSeriesCollection dataset) {
        NumberAxis xAxis = new NumberAxis(xAxisLabel);
        NumberAxis yAxis = new NumberAxis(yAxisLabel);

        // Draws both connecting lines and point shapes for every series.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);

        // Set modern colors for each series
        Color[] colors = styleManager.getModernColors();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            // Colors cycle by series index: with five colors, the sixth result reuses the first.
            // An empty color array would make the modulo throw ArithmeticException.
            renderer.setSeriesPaint(i, colors[i % colors.length]);
            renderer.setSeriesStroke(i, new BasicStroke(2.0f));
        }

        XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
        plot.setOrientation(PlotOrientation.VERTICAL);
        // The final true adds a legend showing each series name.
        JFreeChart chart = new JFreeChart(title, styleManager.createChartFont(Font.BOLD, 14), plot, true);

        return chart;
    }

    /**
     * Updates or creates a chart tab with the given chart.
     */
    private void updateChartTab( CTabFolder resultTabs, JFreeChart chart, String title, int tabIndex) {
    	   org.eclipse.swt.custom.CTabItem item;
           // An existing tab at this index is reused; its old chart composite is disposed first so
           // repeated updates do not pile up embedded frames.
           if (tabIndex < resultTabs.getItemCount()) {
              
               item = resultTabs.getItem(tabIndex);
               if (item.getControl() != null) {
                   item.getControl().dispose();
               }
           } else {
               
               // A new item is appended at the end, so it lands at tabIndex only when tabs are
               // filled in index order, as updateAllCharts does.
               item = new org.eclipse.swt.custom.CTabItem(resultTabs, SWT.NONE);
           }
           item.setText(title);
           // Create composite that fills the tab
           Composite composite = new Composite(resultTabs, SWT.EMBEDDED);
           // The composite's parent must be the tab folder itself, because CTabItem.setControl
           // rejects a control with any other parent; SWT.EMBEDDED is required for
           // SWT_AWT.new_Frame.
           composite.setLayout(new FillLayout());
           // Keeps Eclipse 4 CSS styling from being applied to the composite that hosts the AWT
           // frame.
           composite.setData("org.eclipse.e4.ui.css.disabled", true);

           // Embed ChartPanel using SWT_AWT
           final Frame frame = SWT_AWT.new_Frame(composite);
           ChartPanel    chartPanel = new ChartPanel(chart);
           // Only a hint; FillLayout sizes the composite, and the embedded frame with it, to the
           // tab.
           chartPanel.setPreferredSize(new Dimension(800, 600));
           frame.add(chartPanel);

           // Bind the composite to the tab item
           item.setControl(composite); 
    }

    /**
     * Gets the display name for a test result in charts.
     * Uses TestResultDisplayHelper to get the proper display name.
     */
    private String getTestDisplayName(TestResult testResult) {
        // Use TestResultDisplayHelper to get the proper display name
        return TestResultDisplayHelper.getDisplayName(
            testResult.getWpiTestResult(),
            testResult.getName());
    }

    /**
     * Gets the IStatisticsService from the bundle context and returns both the service
     * and its ServiceReference for proper lifecycle management.
     * Keeping the ServiceReference allows a later ungetService().
     *
     * @return ServiceHolder containing both service and reference, or null if not available
     */
    private ServiceHolder<IStatisticsService> getStatisticsServiceWithReference() {
        // Every failure path returns null rather than throwing, so the caller treats an
        // unregistered service, an unavailable one and an error alike and falls back to legacy
        // extraction. FrameworkUtil.getBundle gives null when this class is not loaded from a
        // bundle, as in a plain unit test; the resulting NullPointerException lands in the catch
        // below.
        try {
            // Get bundle context from the bundle that contains this class
            BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

            // A bundle has a context only while it is starting, active or stopping.
            if (context == null) {
                logger.log(Level.FINE, "Bundle context not available");
                return null;
            }

            // Get reference to statistics service
            ServiceReference<IStatisticsService> ref = context.getServiceReference(IStatisticsService.class);
            if (ref == null) {
                logger.log(Level.FINE, "Statistics service reference not found");
                return null;
            }

            // Get the service instance
            IStatisticsService service = context.getService(ref);
            if (service == null) {
                logger.log(Level.WARNING, "Statistics service is null despite valid reference");
                // Each early return after getService undoes it with ungetService, so this bundle's
                // use count on the service stays balanced.
                context.ungetService(ref);
                return null;
            }

            // Check if service is available
            if (!service.isAvailable()) {
                // Because availability is checked here, a non-null holder always held an available
                // service at the moment it was acquired.
                logger.log(Level.FINE, "Statistics service is not available");
                context.ungetService(ref);
                return null;
            }

            // Return both service and reference
            return new ServiceHolder<>(service, ref);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting statistics service", e);
            return null;
        }
    }

    /**
     * Releases the statistics service using its ServiceReference.
     *
     * @param holder The service holder containing both service and reference
     */
    private void releaseStatisticsService(ServiceHolder<IStatisticsService> holder) {
        // A null holder or null reference is ignored, so callers may pass whatever they currently
        // hold.
        if (holder != null && holder.reference != null) {
            try {
                BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
                if (context != null) {
                    context.ungetService(holder.reference);
                }
            } catch (Exception e) {
                // Failures are logged, not thrown, so a release in the finally block never
                // replaces an exception from extraction.
                logger.log(Level.WARNING, "Error releasing statistics service", e);
            }
        }
    }

    /**
     * Checks if statistics service integration is enabled via feature flag.
     *
     * @return true if integration is enabled
     */
    private boolean isStatisticsIntegrationEnabled() {
        // Check system property for feature flag
        // Default: disabled (use legacy extraction)
        return Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled");
    }

    /**
     * Simple holder class to maintain both service instance and its ServiceReference,
     * so the service can be released later.
     *
     * @param <T> The service type
     */
    private static class ServiceHolder<T> {
        /**
         * The reference is kept beside the service because ungetService needs the reference, not
         * the service object.
         */
        final T service;
        final ServiceReference<T> reference;

        ServiceHolder(T service, ServiceReference<T> reference) {
            this.service = service;
            this.reference = reference;
        }
    }
}
