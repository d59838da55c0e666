package com.peltanor.loadcompare.ui.config;

import java.util.Arrays;
import java.util.List;

/**
 * ChartMetricsConfig provides centralized management of chart metric definitions.
 */
public class ChartMetricsConfig {
    
    /**
     * Represents a chart metric configuration
     */
    public static class MetricConfig {
        private final String metricType;
        private final String displayTitle;
        private final String yAxisLabel;
        
        public MetricConfig(String metricType, String displayTitle, String yAxisLabel) {
            this.metricType = metricType;
            this.displayTitle = displayTitle;
            this.yAxisLabel = yAxisLabel;
        }
        
        public String getMetricType() {
            return metricType;
        }
        
        public String getDisplayTitle() {
            return displayTitle;
        }
        
        public String getYAxisLabel() {
            return yAxisLabel;
        }
    }
    
    // Default metric configurations
    private static final List<MetricConfig> DEFAULT_METRICS = Arrays.asList(
        new MetricConfig("hits/sec", "Hits/Second", "Hits/sec"),
        new MetricConfig("duration", "Average Duration (ms)", "Duration (ms)"),
        new MetricConfig("pages/sec", "Pages/Second", "Pages/sec"),
        new MetricConfig("failures", "Failure Rate (%)", "Failure %"),
        new MetricConfig("bandwidth", "Bandwidth (Mbps)", "Bandwidth (Mbps)"),
        new MetricConfig("cases/min", "Cases/Minute", "Cases/min")
    );
    
    /**
     * Get all metric types as an array
     * @return Array of metric type strings
     */
    public static String[] getMetricTypes() {
        // The type, title and label arrays follow the list order, so index i refers to the same
        // metric in all three. Reordering the list changes every array.
        return DEFAULT_METRICS.stream()
            .map(MetricConfig::getMetricType)
            .toArray(String[]::new);
    }
    
    /**
     * Get all metric titles as an array
     * @return Array of metric title strings
     */
    public static String[] getMetricTitles() {
        return DEFAULT_METRICS.stream()
            .map(MetricConfig::getDisplayTitle)
            .toArray(String[]::new);
    }
    
    /**
     * Get all Y-axis labels as an array
     * @return Array of Y-axis label strings
     */
    public static String[] getYAxisLabels() {
        return DEFAULT_METRICS.stream()
            .map(MetricConfig::getYAxisLabel)
            .toArray(String[]::new);
    }
    
    /**
     * Get all metric configurations
     * @return List of all metric configurations
     */
    public static List<MetricConfig> getAllMetrics() {
        // Returns the shared list itself. It is fixed-size: add or remove throws
        // UnsupportedOperationException, while set changes it for every caller.
        return DEFAULT_METRICS;
    }
    
    /**
     * Get the number of configured metrics
     * @return Number of metrics
     */
    public static int getMetricCount() {
        return DEFAULT_METRICS.size();
    }
    
    /**
     * Get a specific metric configuration by index
     * @param index The index of the metric
     * @return The metric configuration
     */
    public static MetricConfig getMetricByIndex(int index) {
        // Valid indexes are 0 to getMetricCount() - 1, which is 0 to 5 here. Other values throw
        // IndexOutOfBoundsException.
        return DEFAULT_METRICS.get(index);
    }
    
    /**
     * Find a metric configuration by type
     * @param metricType The metric type to find
     * @return The metric configuration or null if not found
     */
    public static MetricConfig findMetricByType(String metricType) {
        // An exact, case-sensitive match returning the first hit. A null metricType matches
        // nothing and yields null.
        return DEFAULT_METRICS.stream()
            .filter(config -> config.getMetricType().equals(metricType))
            .findFirst()
            .orElse(null);
    }
}
