package com.peltanor.loadcompare.core.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a single type-safe data point in load test measurements with configurable 
 * numeric types while preserving precision.
 * 
 * <p>A data point captures performance metrics at a specific point in time during
 * a load test, associating measured values with their temporal and user load context.
 * The generic type parameter allows constraint to appropriate numeric types while
 * ensuring thread safety and immutability.</p>
 * 
 * <p><strong>Thread Safety:</strong> This class is immutable and thread-safe.</p>
 * 
 * <p><strong>Type Safety Example:</strong></p>
 * <pre>{@code
 * // Type-safe construction using builder pattern
 * DataPoint2<Double> dataPoint = new DataPoint2.Builder<Double>()
 *     .timestamp(System.currentTimeMillis())
 *     .userLevel(100)
 *     .addMetric("responseTime", 250.5)
 *     .addMetric("throughput", 1000.2)
 *     .build();
 * 
 * // Type-safe retrieval - no casting needed
 * Double responseTime = dataPoint.getMetricValue("responseTime");
 * }</pre>
 * 
 * @param <T> the numeric type (must extend Number and implement Comparable)
 */
public final class DataPoint2<T extends Number & Comparable<T>> {
    private final long timestamp;
    private final int userLevel;
    private final Map<String, T> metrics;

    /**
     * Creates an immutable DataPoint2 with all required data.
     * 
     * @param timestamp the measurement timestamp
     * @param userLevel the number of concurrent users
     * @param metrics metrics map, wrapped as unmodifiable
     * @throws NullPointerException if metrics is null
     */
    private DataPoint2(long timestamp, 
                      int userLevel, 
                      Map<String, T> metrics) {
        this.timestamp = timestamp;
        this.userLevel = userLevel;
        // The map is wrapped, not copied. The builder relies on its built flag so that the map it
        // passes here can never be changed afterwards.
        this.metrics = metrics instanceof UnmodifiableMap ? 
            metrics : Collections.unmodifiableMap(metrics);
    }

    /**
     * Gets the timestamp of this measurement in milliseconds since epoch.
     * 
     * @return measurement timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the number of concurrent users at the time of measurement.
     * 
     * @return user load level
     */
    public int getUserLevel() {
        return userLevel;
    }

    /**
     * Gets the value of a specific metric with type safety.
     * 
     * @param name the metric name, must not be null
     * @return the metric value, or null if not found
     */
    public T getMetricValue(String name) {
        return metrics.get(name);
    }

    /**
     * Checks if a specific metric exists in this data point.
     * 
     * @param name the metric name, must not be null
     * @return true if the metric exists
     */
    public boolean hasMetric(String name) {
        return metrics.containsKey(name);
    }

    /**
     * Gets all metrics as an unmodifiable map.
     * 
     * @return immutable map of metric names to values
     */
    public Map<String, T> getAllMetrics() {
        return metrics; // Already unmodifiable
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Values are compared with their own equals regardless of T, so a Double 5.0 and an
        // Integer 5 under the same name make the points unequal.
        if (!(o instanceof DataPoint2<?> that)) return false;
        return timestamp == that.timestamp &&
               userLevel == that.userLevel &&
               Objects.equals(metrics, that.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, userLevel, metrics);
    }

    /**
     * Type-safe builder for creating DataPoint2 instances.
     * 
     * <p>This builder follows the fluent interface pattern for easy construction
     * while maintaining type safety through generics.</p>
     * 
     * <p><strong>Thread Safety:</strong> Builder instances are NOT thread-safe. 
     * The built DataPoint2 instances are immutable and thread-safe.</p>
     * 
     * @param <T> the numeric type matching the DataPoint2 being built
     */
    public static class Builder<T extends Number & Comparable<T>> {
        private long timestamp;
        private int userLevel;
        private Map<String, T> metrics;
        /**
         * One-shot flag: once build() has run, every method of this builder throws. The built
         * instance shares this builder's map.
         */
        private boolean built = false;

        /**
         * Sets the timestamp for the data point.
         * 
         * @param timestamp milliseconds since epoch
         * @return this builder for method chaining
         * @throws IllegalStateException if build() has already been called
         */
        public Builder<T> timestamp(long timestamp) {
            checkNotBuilt();
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Sets the user level (concurrent users) for the data point.
         * 
         * @param userLevel number of concurrent users
         * @return this builder for method chaining  
         * @throws IllegalStateException if build() has already been called
         */
        public Builder<T> userLevel(int userLevel) {
            checkNotBuilt();
            this.userLevel = userLevel;
            return this;
        }

        /**
         * Adds a metric to the data point. Null names or values are ignored.
         * 
         * @param name metric name
         * @param value metric value
         * @return this builder for method chaining
         * @throws IllegalStateException if build() has already been called
         */
        public Builder<T> addMetric(String name, T value) {
            checkNotBuilt();
            if (name != null && value != null) {
                // Created lazily, so a builder given no metrics produces a point with an empty
                // map.
                if (this.metrics == null) {
                    this.metrics = new HashMap<>();
                }
                this.metrics.put(name, value);
            }
            return this;
        }

        /**
         * Adds multiple metrics at once.
         * 
         * @param metrics map of metric names to values, null or empty maps are ignored
         * @return this builder for method chaining
         * @throws IllegalStateException if build() has already been called
         */
        public Builder<T> addMetrics(Map<String, T> metrics) {
            checkNotBuilt();
            if (metrics != null && !metrics.isEmpty()) {
                if (this.metrics == null) {
                    // Copies the argument, so later changes to the caller's map do not leak into
                    // the built point.
                    this.metrics = new HashMap<>(metrics);
                } else {
                    this.metrics.putAll(metrics);
                }
            }
            return this;
        }

        /**
         * Builds an immutable DataPoint2 instance.
         * 
         * <p>After calling build(), this builder cannot be used again. 
         * This prevents accidental mutations of the built object.</p>
         * 
         * @return new immutable DataPoint2 instance, never null
         * @throws IllegalStateException if build() has already been called
         */
        public DataPoint2<T> build() {
            // The check runs before the flag is set, so the first build() succeeds and any later
            // call throws.
            checkNotBuilt();
            built = true;
            // Collections.emptyMap() is already immutable; wrapping it again in the constructor
            // does no harm.
            Map<String, T> finalMetrics = metrics != null ? metrics : Collections.emptyMap();
            return new DataPoint2<>(timestamp, userLevel, finalMetrics);
        }
        
        private void checkNotBuilt() {
            if (built) {
                throw new IllegalStateException("Builder has already been used");
            }
        }
    }
    
    /**
     * Marker interface for unmodifiable maps to avoid double-wrapping.
     */
    private interface UnmodifiableMap {}
}
