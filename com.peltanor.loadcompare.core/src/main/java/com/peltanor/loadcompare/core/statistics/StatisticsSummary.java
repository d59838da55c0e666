/*
 * Holds one metric's descriptive statistics as an immutable snapshot assembled through a fluent
 * builder. Callers get a Builder from builder(name), set whichever values they computed, then call
 * build, which copies every builder field into the summary. Only the metric name is required, and
 * every numeric field except count may stay null. The derived getters and toString are written to
 * cope with those gaps, returning null or printing zeros rather than failing.
 */
package com.peltanor.loadcompare.core.statistics;

import java.util.Objects;

/**
 * Statistical Summary
 *
 * Immutable value object containing comprehensive statistical analysis results
 * for performance metric data. Includes basic statistics (min, max, mean),
 * variability measures (standard deviation), and percentile values (median,
 * 25th, 75th, 90th, 95th, 99th percentiles).
 */
public final class StatisticsSummary {

    private final String metricName;
    private final long count;
    /**
     * The numeric fields are boxed so that null can mean "never supplied to the builder", which
     * stays distinct from a computed 0.0.
     */
    private final Double minimum;
    private final Double maximum;
    private final Double sum;
    private final Double average;
    private final Double populationStdDev;
    private final Double sampleStdDev;
    private final Double median;
    private final Double percentile25;
    private final Double percentile75;
    private final Double percentile90;
    private final Double percentile95;
    private final Double percentile99;

    /**
     * Creates a statistics summary (use Builder instead).
     */
    private StatisticsSummary(Builder builder) {
        // The name is checked here at build time, not in builder(), so builder(null) succeeds and
        // only build() throws NullPointerException.
        this.metricName = Objects.requireNonNull(builder.metricName, "metricName cannot be null");
        this.count = builder.count;
        this.minimum = builder.minimum;
        this.maximum = builder.maximum;
        this.sum = builder.sum;
        this.average = builder.average;
        this.populationStdDev = builder.populationStdDev;
        this.sampleStdDev = builder.sampleStdDev;
        this.median = builder.median;
        this.percentile25 = builder.percentile25;
        this.percentile75 = builder.percentile75;
        this.percentile90 = builder.percentile90;
        this.percentile95 = builder.percentile95;
        this.percentile99 = builder.percentile99;
    }

    public String getMetricName() { return metricName; }
    public long getCount() { return count; }
    public Double getMinimum() { return minimum; }
    public Double getMaximum() { return maximum; }
    public Double getSum() { return sum; }
    public Double getAverage() { return average; }
    public Double getPopulationStdDev() { return populationStdDev; }
    public Double getSampleStdDev() { return sampleStdDev; }
    public Double getMedian() { return median; }
    public Double getPercentile25() { return percentile25; }
    public Double getPercentile75() { return percentile75; }
    public Double getPercentile90() { return percentile90; }
    public Double getPercentile95() { return percentile95; }
    public Double getPercentile99() { return percentile99; }

    /**
     * Gets the interquartile range (IQR).
     */
    public Double getInterquartileRange() {
        // Yields null unless both quartiles were supplied. For example, percentile75 = 180.0 and
        // percentile25 = 120.0 give 60.0. The difference is taken as given, so a percentile25
        // above percentile75 would come out negative.
        if (percentile75 != null && percentile25 != null) {
            return percentile75 - percentile25;
        }
        return null;
    }

    /**
     * Gets the range (max - min).
     */
    public Double getRange() {
        // Yields null if either bound is missing. For example, maximum 250.0 and minimum 40.0 give
        // 210.0.
        if (maximum != null && minimum != null) {
            return maximum - minimum;
        }
        return null;
    }

    @Override
    public String toString() {
        // Each missing value is printed as 0.00 so that %.2f never receives null, which means the
        // text cannot tell an absent value from a real zero. The stdDev shown is the population
        // one. Sum, sampleStdDev, the range, the IQR and every percentile except the median are
        // left out. Decimals follow the default locale.
        return String.format("StatisticsSummary[metric=%s, count=%d, min=%.2f, max=%.2f, " +
                "avg=%.2f, stdDev=%.2f, median=%.2f]",
                metricName, count,
                minimum != null ? minimum : 0.0,
                maximum != null ? maximum : 0.0,
                average != null ? average : 0.0,
                populationStdDev != null ? populationStdDev : 0.0,
                median != null ? median : 0.0);
    }

    /**
     * Creates a new builder for StatisticsSummary.
     */
    public static Builder builder(String metricName) {
        return new Builder(metricName);
    }

    /**
     * Builder for StatisticsSummary to handle optional percentile fields.
     */
    public static class Builder {
        /**
         * These fields mirror the summary's fields one for one. Calling a setter again overwrites
         * the earlier value, so the last call wins.
         */
        private final String metricName;
        /**
         * A summary built without calling count() reports zero samples, while every other field in
         * that case stays null.
         */
        private long count = 0;
        private Double minimum;
        private Double maximum;
        private Double sum;
        private Double average;
        private Double populationStdDev;
        private Double sampleStdDev;
        private Double median;
        private Double percentile25;
        private Double percentile75;
        private Double percentile90;
        private Double percentile95;
        private Double percentile99;

        private Builder(String metricName) {
            this.metricName = metricName;
        }

        public Builder count(long count) {
            this.count = count;
            return this;
        }

        public Builder minimum(Double minimum) {
            this.minimum = minimum;
            return this;
        }

        public Builder maximum(Double maximum) {
            this.maximum = maximum;
            return this;
        }

        public Builder sum(Double sum) {
            this.sum = sum;
            return this;
        }

        public Builder average(Double average) {
            this.average = average;
            return this;
        }

        public Builder populationStdDev(Double populationStdDev) {
            this.populationStdDev = populationStdDev;
            return this;
        }

        public Builder sampleStdDev(Double sampleStdDev) {
            this.sampleStdDev = sampleStdDev;
            return this;
        }

        public Builder median(Double median) {
            this.median = median;
            return this;
        }

        public Builder percentile25(Double percentile25) {
            this.percentile25 = percentile25;
            return this;
        }

        public Builder percentile75(Double percentile75) {
            this.percentile75 = percentile75;
            return this;
        }

        public Builder percentile90(Double percentile90) {
            this.percentile90 = percentile90;
            return this;
        }

        public Builder percentile95(Double percentile95) {
            this.percentile95 = percentile95;
            return this;
        }

        public Builder percentile99(Double percentile99) {
            this.percentile99 = percentile99;
            return this;
        }

        /**
         * Can be called more than once. Each call creates a new summary from the builder's current
         * state. Because the copied String and Double values are immutable, later setter calls do
         * not change summaries already built.
         */
        public StatisticsSummary build() {
            return new StatisticsSummary(this);
        }
    }
}
