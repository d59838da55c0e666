/*
 * Immutable record of one server metric series from one test result. It pairs x values (time in
 * seconds or user level) with y values, and carries the server, metric name, category and unit.
 * The constructor validates the arrays and copies them, and getDataPoints, getXValues and
 * getYValues each return a fresh copy, so callers cannot alter a stored series. create derives the
 * category from substrings of the metric name and the unit from ServerMetricConstants. The labels,
 * statistics, unique key and equality are all built from these fields.
 */
package com.peltanor.loadcompare.core.data;

import java.util.Arrays;
import java.util.Objects;

public final class ServerMetric {

    private final String serverName;
    private final String metricName;
    private final MetricType type;
    private final String unit;
    private final double[][] dataPoints;
    private final String testResultId;
    private final boolean isUserLevelBased;

    public enum MetricType {
        CPU("CPU", "CPU Metrics"),
        MEMORY("Memory", "Memory Metrics"),
        DISK("Disk", "Disk I/O Metrics"),
        NETWORK_TX("Network TX", "Network Transmit Metrics"),
        NETWORK_RX("Network RX", "Network Receive Metrics"),
        NETWORK_ERROR("Network Error", "Network Error Metrics"),
        TCP("TCP", "TCP Connection Metrics"),
        OTHER("Other", "Other Metrics");

        private final String displayName;
        private final String groupName;

        MetricType(String displayName, String groupName) {
            this.displayName = displayName;
            this.groupName = groupName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getGroupName() {
            return groupName;
        }

        /**
         * Checks run in a fixed order and match substrings, so the first hit wins. Any name
         * containing Page is MEMORY. TX or RX names containing Error skip the transmit and receive
         * branches and fall through to NETWORK_ERROR. Examples: Network RX Errors gives
         * NETWORK_ERROR, Memory Page Reads/sec gives MEMORY, and TCP Connection Failures gives
         * TCP. A null or unmatched name gives OTHER.
         */
        public static MetricType fromMetricName(String metricName) {
            if (metricName == null) return OTHER;

            if (metricName.contains("CPU") || metricName.contains("Context Switch") ||
                metricName.contains("Process Queue")) {
                return CPU;
            } else if (metricName.contains("Memory") || metricName.contains("Page")) {
                return MEMORY;
            } else if (metricName.contains("Disk")) {
                return DISK;
            } else if (metricName.contains("Bytes Sent") || metricName.contains("Packets Sent") ||
                       (metricName.contains("TX") && !metricName.contains("Error"))) {
                return NETWORK_TX;
            } else if (metricName.contains("Bytes Received") || metricName.contains("Packets Received") ||
                       (metricName.contains("RX") && !metricName.contains("Error"))) {
                return NETWORK_RX;
            } else if (metricName.contains("Network") && (metricName.contains("Error") || metricName.contains("Collision"))) {
                return NETWORK_ERROR;
            } else if (metricName.contains("TCP")) {
                return TCP;
            } else {
                return OTHER;
            }
        }
    }

    /**
     * Every reference must be non-null, so a metric without a unit needs an empty string. Null
     * arguments throw NullPointerException with the field named in the message; bad data points
     * throw IllegalArgumentException.
     */
    public ServerMetric(String serverName, String metricName, MetricType type, String unit,
                       double[][] dataPoints, String testResultId, boolean isUserLevelBased) {
        this.serverName = Objects.requireNonNull(serverName, "Server name cannot be null");
        this.metricName = Objects.requireNonNull(metricName, "Metric name cannot be null");
        this.type = Objects.requireNonNull(type, "Metric type cannot be null");
        this.unit = Objects.requireNonNull(unit, "Unit cannot be null");
        this.dataPoints = validateDataPoints(dataPoints);
        this.testResultId = Objects.requireNonNull(testResultId, "Test result ID cannot be null");
        this.isUserLevelBased = isUserLevelBased;
    }

    /**
     * Type and unit both come from the metric name. CPU % gives CPU and %. A name absent from the
     * units table gets an empty unit, which getYAxisLabel then leaves out.
     */
    public static ServerMetric create(String serverName, String metricName, double[][] dataPoints,
                                      String testResultId, boolean isUserLevelBased) {
        MetricType type = MetricType.fromMetricName(metricName);
        String unit = ServerMetricConstants.getUnit(metricName);

        return new ServerMetric(serverName, metricName, type, unit, dataPoints, testResultId, isUserLevelBased);
    }

    /**
     * Requires at least two non-null rows of equal, non-zero length. Only row 0 (x) and row 1 (y)
     * are copied, so any third row passed in is dropped. Example: rows of length 3 and 3 pass,
     * while lengths 3 and 2 throw.
     */
    private double[][] validateDataPoints(double[][] dataPoints) {
        if (dataPoints == null) {
            throw new IllegalArgumentException("Data points cannot be null");
        }
        if (dataPoints.length < 2) {
            throw new IllegalArgumentException("Data points must have at least 2 arrays (x and y)");
        }
        if (dataPoints[0] == null || dataPoints[1] == null) {
            throw new IllegalArgumentException("X and Y arrays cannot be null");
        }
        if (dataPoints[0].length != dataPoints[1].length) {
            throw new IllegalArgumentException("X and Y arrays must have the same length");
        }
        if (dataPoints[0].length == 0) {
            throw new IllegalArgumentException("Data points cannot be empty");
        }

        double[][] copy = new double[2][];
        copy[0] = Arrays.copyOf(dataPoints[0], dataPoints[0].length);
        copy[1] = Arrays.copyOf(dataPoints[1], dataPoints[1].length);
        return copy;
    }

    public String getServerName() {
        return serverName;
    }

    public String getMetricName() {
        return metricName;
    }

    public MetricType getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public double[][] getDataPoints() {
        double[][] copy = new double[2][];
        copy[0] = Arrays.copyOf(dataPoints[0], dataPoints[0].length);
        copy[1] = Arrays.copyOf(dataPoints[1], dataPoints[1].length);
        return copy;
    }

    public double[] getXValues() {
        return Arrays.copyOf(dataPoints[0], dataPoints[0].length);
    }

    public double[] getYValues() {
        return Arrays.copyOf(dataPoints[1], dataPoints[1].length);
    }

    public String getTestResultId() {
        return testResultId;
    }

    public boolean isUserLevelBased() {
        return isUserLevelBased;
    }

    /**
     * Only the isUserLevelBased flag decides the label; the x values themselves are not inspected.
     */
    public String getXAxisLabel() {
        return isUserLevelBased ? "User Level" : "Time (seconds)";
    }

    /**
     * Example: CPU % with unit % gives CPU % (%); an empty unit gives the bare name.
     */
    public String getYAxisLabel() {
        if (unit.isEmpty()) {
            return metricName;
        }
        return metricName + " (" + unit + ")";
    }

    public int getDataPointCount() {
        return dataPoints[0].length;
    }

    /**
     * The statistics cover the y row only. The 0.0 fallback applies only to an empty row, which
     * the constructor rejects.
     */
    public double getMinValue() {
        return Arrays.stream(dataPoints[1]).min().orElse(0.0);
    }

    public double getMaxValue() {
        return Arrays.stream(dataPoints[1]).max().orElse(0.0);
    }

    public double getAverageValue() {
        return Arrays.stream(dataPoints[1]).average().orElse(0.0);
    }

    /**
     * Joins server, metric and test id with underscores; for example web01, CPU % and run1 give
     * web01_CPU %_run1. Unlike equals, it ignores the data and the unit.
     */
    public String getUniqueKey() {
        return serverName + "_" + metricName + "_" + testResultId;
    }

    /**
     * Uses the short label when ServerMetricConstants has one, otherwise the raw metric name:
     * web01 with CPU % gives web01 - CPU Usage.
     */
    public String getDisplayTitle() {
        String label = ServerMetricConstants.getDisplayLabel(metricName);
        return serverName + " - " + label;
    }

    /**
     * Compares every field, including the full x and y contents through deepEquals, so two series
     * with the same key but different samples are unequal. hashCode folds in deepHashCode to stay
     * consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerMetric that = (ServerMetric) o;
        return isUserLevelBased == that.isUserLevelBased &&
               serverName.equals(that.serverName) &&
               metricName.equals(that.metricName) &&
               type == that.type &&
               unit.equals(that.unit) &&
               testResultId.equals(that.testResultId) &&
               Arrays.deepEquals(this.dataPoints, that.dataPoints);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(serverName, metricName, type, unit, testResultId, isUserLevelBased);
        result = 31 * result + Arrays.deepHashCode(dataPoints);
        return result;
    }

    /**
     * Shows the point count instead of the values.
     */
    @Override
    public String toString() {
        return "ServerMetric{" +
               "server='" + serverName + '\'' +
               ", metric='" + metricName + '\'' +
               ", type=" + type +
               ", points=" + getDataPointCount() +
               ", test='" + testResultId + '\'' +
               ", userLevelBased=" + isUserLevelBased +
               '}';
    }
}
