/*
 * Collects the metrics of one test. It holds a list of MetricSeriesDTO, each a named metric with
 * an optional type and unit and its DataPointDTO values in the order they were added. It also
 * holds named summary values kept as text. Callers build it by appending series and points, and
 * readers get the live lists back.
 */
package com.peltanor.reporting.api.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Metric series and summary metrics of one test.
 */
public class MetricsDataDTO {

    private final String testId;
    private final List<MetricSeriesDTO> metricSeries = new ArrayList<>();
    /**
     * A LinkedHashMap keeps summary metrics in first-insertion order, and replacing the value
     * under an existing name leaves that entry at its old position.
     */
    private final Map<String, String> summaryMetrics = new LinkedHashMap<>();

    public MetricsDataDTO(String testId) {
        this.testId = testId;
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this object.
     */
    public List<MetricSeriesDTO> getMetricSeries() {
        return metricSeries;
    }

    public void addMetricSeries(MetricSeriesDTO series) {
        metricSeries.add(series);
    }

    /**
     * Adds a summary value; a second value under the same name replaces the first.
     */
    public void addSummaryMetric(String name, String value) {
        summaryMetrics.put(name, value);
    }

    /**
     * One metric over the samples of a test.
     */
    public static class MetricSeriesDTO {

        private final String metricName;
        /**
         * Type and unit stay null unless their setters are called.
         */
        private String metricType;
        private String unit;
        private final List<DataPointDTO> dataPoints = new ArrayList<>();

        public MetricSeriesDTO(String metricName) {
            this.metricName = metricName;
        }

        public String getMetricName() {
            return metricName;
        }

        public void setMetricType(String metricType) {
            this.metricType = metricType;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public List<DataPointDTO> getDataPoints() {
            return dataPoints;
        }

        public void addDataPoint(DataPointDTO point) {
            dataPoints.add(point);
        }
    }

    /**
     * One value of a metric series, with the user level it was measured at.
     */
    public static class DataPointDTO {

        private final long timestamp;
        private final double value;
        private final int userCount;

        /**
         * Immutable once built: all three fields are final and have no setters.
         */
        public DataPointDTO(long timestamp, double value, int userCount) {
            this.timestamp = timestamp;
            this.value = value;
            this.userCount = userCount;
        }

        public double getValue() {
            return value;
        }

        public int getUserCount() {
            return userCount;
        }
    }
}
