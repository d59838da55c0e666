package com.peltanor.loadcompare.core.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a single data point in a load test with metrics at a specific time/user level.
 */
public class DataPoint {
    private final long timestamp;
    private final int userLevel;
    private final Map<String, Number> metrics;

    /**
     * Creates a DataPoint with timestamp, user level, and metrics.
     * 
     * @param timestamp the measurement timestamp
     * @param userLevel the number of concurrent users
     * @param metrics map of metric names to values
     */
    public DataPoint(long timestamp, int userLevel, Map<String, Number> metrics) {
        this.timestamp = timestamp;
        this.userLevel = userLevel;
        // Copies before wrapping, so later changes to the caller's map or the builder's map do not
        // reach this instance. A null map throws NullPointerException.
        this.metrics = Collections.unmodifiableMap(new HashMap<>(metrics));
    }

    /**
     * Gets the timestamp of this data point.
     * 
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the user level (number of concurrent users) for this data point.
     * 
     * @return user level
     */
    public int getUserLevel() {
        return userLevel;
    }

    /**
     * Gets the value of a specific metric.
     * 
     * @param metricName name of the metric
     * @return metric value, or null if not found
     */
    public Number getMetricValue(String metricName) {
        return metrics.get(metricName);
    }

    /**
     * Checks if this data point has a specific metric.
     * 
     * @param metricName name of the metric
     * @return true if metric exists
     */
    public boolean hasMetric(String metricName) {
        return metrics.containsKey(metricName);
    }

    /**
     * Gets all metric names available in this data point.
     * 
     * @return set of metric names
     */
    public Set<String> getMetricNames() {
        // A view of the unmodifiable map, so removing through it is refused.
        return metrics.keySet();
    }

    /**
     * Gets all metrics as an unmodifiable map.
     * 
     * @return metrics map
     */
    public Map<String, Number> getAllMetrics() {
        return metrics;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataPoint dataPoint = (DataPoint) o;
        // Values are compared with Number.equals, so Integer 5 and Long 5 count as different
        // metrics.
        return timestamp == dataPoint.timestamp &&
               userLevel == dataPoint.userLevel &&
               Objects.equals(metrics, dataPoint.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, userLevel, metrics);
    }

    @Override
    public String toString() {
        return "DataPoint{" +
               "timestamp=" + timestamp +
               ", userLevel=" + userLevel +
               ", metrics=" + metrics +
               '}';
    }

    /**
     * Builder for creating DataPoint instances.
     */
    public static class Builder {
        private long timestamp;
        private int userLevel;
        private final Map<String, Number> metrics = new HashMap<>();

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder userLevel(int userLevel) {
            this.userLevel = userLevel;
            return this;
        }

        public Builder addMetric(String name, Number value) {
            // Null names and values are dropped silently. addMetrics below copies entries as
            // given.
            if (name != null && value != null) {
                this.metrics.put(name, value);
            }
            return this;
        }

        public Builder addMetrics(Map<String, Number> metrics) {
            if (metrics != null) {
                this.metrics.putAll(metrics);
            }
            return this;
        }

        public DataPoint build() {
            // The builder keeps its own map, so it can be reused; each build takes a separate
            // snapshot.
            return new DataPoint(timestamp, userLevel, metrics);
        }
    }
}
