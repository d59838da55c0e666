package com.peltanor.loadcompare.ui.components.charts;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface for Chart Manager component.
 * 
 * Defines the contract for managing chart lifecycle, creation, updates, and export
 * functionality in the load comparison tool.
 */
public interface IChartManager {

    /**
     * Creates or updates a chart in the specified parent composite.
     * 
     * @param parent The composite to contain the chart
     * @param chartType The type of chart to create
     * @param data The data to display in the chart
     * @param title The title for the chart
     * @return The created chart composite
     */
    Composite createOrUpdateChart(Composite parent, ChartType chartType, ChartData data, String title);

    /**
     * Updates an existing chart with new data.
     * 
     * @param chart The chart composite to update
     * @param data The new data to display
     */
    void updateChart(Composite chart, ChartData data);

    /**
     * Exports the current chart to clipboard as an image.
     * 
     * @param chart The chart composite to export
     */
    void exportToClipboard(Composite chart);

    /**
     * Exports the current chart to a file.
     * 
     * @param chart The chart composite to export
     * @param filePath The file path to save to
     */
    void exportToFile(Composite chart, String filePath);

    /**
     * Gets the available chart types for the current data.
     * 
     * @param chartData The data to analyze
     * @return List of supported chart types
     */
    List<ChartType> getAvailableChartTypes(ChartData chartData);

    /**
     * Disposes of a chart and cleans up its resources.
     * 
     * @param chart The chart to dispose
     */
    void disposeChart(Composite chart);

    /**
     * Disposes of all managed charts.
     */
    void disposeAll();

    /**
     * Enumeration of supported chart types.
     */
    enum ChartType {
        /**
         * Each constant carries its own label for getDisplayName, so renaming a constant leaves
         * the shown label unchanged, and the reverse.
         */
        LINE_CHART("Line Chart"),
        BAR_CHART("Bar Chart"),
        CLUSTERED_BAR_CHART("Clustered Bar Chart"),
        GROUPED_BAR_CHART("Grouped Bar Chart"),
        ALL_METRICS_CHART("All Metrics Chart"),
        BANDWIDTH_CHART("Bandwidth Chart");

        private final String displayName;

        ChartType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Represents chart data for visualization.
     */
    class ChartData {
        /**
         * As a class nested in an interface, ChartData is implicitly public and static, so it can
         * be built without an IChartManager instance. It keeps the map reference it is given, and
         * getSeries returns that same map. Later changes by the caller therefore show through, and
         * only the field binding is final.
         */
        private final Map<String, List<DataPoint>> series;
        private final String xAxisLabel;
        private final String yAxisLabel;
        private final String metricType;

        /**
         * No argument is checked, so any of them may be null and the matching getter then returns
         * null.
         */
        public ChartData(Map<String, List<DataPoint>> series, String xAxisLabel, String yAxisLabel, String metricType) {
            this.series = series;
            this.xAxisLabel = xAxisLabel;
            this.yAxisLabel = yAxisLabel;
            this.metricType = metricType;
        }

        public Map<String, List<DataPoint>> getSeries() {
            return series;
        }

        public String getXAxisLabel() {
            return xAxisLabel;
        }

        public String getYAxisLabel() {
            return yAxisLabel;
        }

        public String getMetricType() {
            return metricType;
        }
    }

    /**
     * Represents a data point in a chart series.
     */
    class DataPoint {
        /**
         * A DataPoint cannot change: both coordinates are fixed at construction and there are no
         * setters.
         */
        private final double x;
        private final double y;

        public DataPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }
}
