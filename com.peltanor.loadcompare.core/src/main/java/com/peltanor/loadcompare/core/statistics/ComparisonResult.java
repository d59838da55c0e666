package com.peltanor.loadcompare.core.statistics;

import java.util.Objects;

/**
 * Result of comparing two test runs or time periods.
 * Contains detailed comparison metrics including improvements and degradations.
 */
public final class ComparisonResult {

    /**
     * Trend analysis for metric comparison.
     */
    public enum TrendAnalysis {
        /** Performance improved significantly */
        IMPROVEMENT("Performance improved"),
        
        /** Performance degraded significantly */
        DEGRADATION("Performance degraded"),
        
        /** No significant change detected */
        NEUTRAL("No significant change"),
        
        /** Mixed results across metrics */
        MIXED("Mixed results - some metrics improved, others degraded"),
        
        /** Insufficient data for comparison */
        INSUFFICIENT_DATA("Insufficient data for comparison");

        /**
         * Returned by toString as well, so formatted output shows this text rather than the
         * constant name.
         */
        private final String description;

        TrendAnalysis(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        /**
         * ComparisonResult.toString prints the trend through %s, so it shows this description,
         * such as "No significant change".
         */
        @Override
        public String toString() {
            return description;
        }
    }

    private final String metricName;
    private final StatisticsSummary baseline;
    private final StatisticsSummary comparison;
    private final ComparisonMetrics metrics;
    private final TrendAnalysis trend;

    /**
     * All five fields are required. Building without autoCalculate, or without explicit metrics
     * and trend, throws NullPointerException naming the missing field.
     */
    private ComparisonResult(Builder builder) {
        this.metricName = Objects.requireNonNull(builder.metricName, "metricName cannot be null");
        this.baseline = Objects.requireNonNull(builder.baseline, "baseline cannot be null");
        this.comparison = Objects.requireNonNull(builder.comparison, "comparison cannot be null");
        this.metrics = Objects.requireNonNull(builder.metrics, "metrics cannot be null");
        this.trend = Objects.requireNonNull(builder.trend, "trend cannot be null");
    }

    /**
     * Gets the name of the metric being compared.
     * 
     * @return metric name
     */
    public String getMetricName() {
        return metricName;
    }

    /**
     * Gets the baseline statistics summary.
     * 
     * @return baseline statistics
     */
    public StatisticsSummary getBaseline() {
        return baseline;
    }

    /**
     * Gets the comparison statistics summary.
     * 
     * @return comparison statistics
     */
    public StatisticsSummary getComparison() {
        return comparison;
    }

    /**
     * Gets the detailed comparison metrics.
     * 
     * @return comparison metrics
     */
    public ComparisonMetrics getMetrics() {
        return metrics;
    }

    /**
     * Gets the overall trend analysis.
     * 
     * @return trend analysis
     */
    public TrendAnalysis getTrend() {
        return trend;
    }

    /**
     * Gets the percentage improvement in average values.
     * Positive values indicate improvement, negative values indicate degradation.
     * 
     * @return average improvement percentage
     */
    public Double getAverageImprovement() {
        // Null when either summary had no average, because autoCalculate skips that pair.
        return metrics.getAverageImprovement();
    }

    /**
     * Gets the percentage improvement in 95th percentile values.
     * Positive values indicate improvement, negative values indicate degradation.
     * 
     * @return p95 improvement percentage
     */
    public Double getP95Improvement() {
        return metrics.getP95Improvement();
    }

    /**
     * Checks if the comparison represents an overall improvement.
     * 
     * @return true if trend is IMPROVEMENT
     */
    public boolean isImprovement() {
        return trend == TrendAnalysis.IMPROVEMENT;
    }

    /**
     * Checks if the comparison represents a degradation.
     * 
     * @return true if trend is DEGRADATION
     */
    public boolean isDegradation() {
        return trend == TrendAnalysis.DEGRADATION;
    }

    /**
     * Checks if the comparison shows neutral result.
     * 
     * @return true if trend is NEUTRAL
     */
    public boolean isNeutral() {
        return trend == TrendAnalysis.NEUTRAL;
    }

    @Override
    public String toString() {
        // Reads the fields directly. A null improvement prints as 0.00%, the same as a measured
        // zero change.
        return String.format("ComparisonResult[metric=%s, trend=%s, avgImprovement=%.2f%%, p95Improvement=%.2f%%]",
                metricName, trend, 
                metrics.averageImprovement != null ? metrics.averageImprovement : 0.0,
                metrics.p95Improvement != null ? metrics.p95Improvement : 0.0);
    }

    /**
     * Creates a new Builder for constructing ComparisonResult instances.
     * 
     * @param metricName name of the metric being compared
     * @return new Builder instance
     */
    public static Builder builder(String metricName) {
        return new Builder(metricName);
    }

    /**
     * Detailed comparison metrics between baseline and comparison values.
     */
    public static final class ComparisonMetrics {
        /**
         * Any field may be null, meaning that statistic was missing from one side. autoCalculate
         * never fills reliabilityChange.
         */
        private final Double averageImprovement;
        private final Double medianImprovement;
        private final Double p95Improvement;
        private final Double p99Improvement;
        private final Double variabilityChange;
        private final Double reliabilityChange;

        private ComparisonMetrics(Builder builder) {
            this.averageImprovement = builder.averageImprovement;
            this.medianImprovement = builder.medianImprovement;
            this.p95Improvement = builder.p95Improvement;
            this.p99Improvement = builder.p99Improvement;
            this.variabilityChange = builder.variabilityChange;
            this.reliabilityChange = builder.reliabilityChange;
        }

        public Double getAverageImprovement() { return averageImprovement; }
        public Double getMedianImprovement() { return medianImprovement; }
        public Double getP95Improvement() { return p95Improvement; }
        public Double getP99Improvement() { return p99Improvement; }
        public Double getVariabilityChange() { return variabilityChange; }
        public Double getReliabilityChange() { return reliabilityChange; }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private Double averageImprovement;
            private Double medianImprovement;
            private Double p95Improvement;
            private Double p99Improvement;
            private Double variabilityChange;
            private Double reliabilityChange;

            public Builder averageImprovement(Double improvement) {
                this.averageImprovement = improvement;
                return this;
            }

            public Builder medianImprovement(Double improvement) {
                this.medianImprovement = improvement;
                return this;
            }

            public Builder p95Improvement(Double improvement) {
                this.p95Improvement = improvement;
                return this;
            }

            public Builder p99Improvement(Double improvement) {
                this.p99Improvement = improvement;
                return this;
            }

            public Builder variabilityChange(Double change) {
                this.variabilityChange = change;
                return this;
            }

            public Builder reliabilityChange(Double change) {
                this.reliabilityChange = change;
                return this;
            }

            public ComparisonMetrics build() {
                return new ComparisonMetrics(this);
            }
        }
    }

    /**
     * Builder for constructing ComparisonResult instances.
     */
    public static class Builder {
        private final String metricName;
        private StatisticsSummary baseline;
        private StatisticsSummary comparison;
        private ComparisonMetrics metrics;
        private TrendAnalysis trend;

        private Builder(String metricName) {
            // metricName is not checked here; a null name only fails at build().
            this.metricName = metricName;
        }

        public Builder baseline(StatisticsSummary baseline) {
            this.baseline = baseline;
            return this;
        }

        public Builder comparison(StatisticsSummary comparison) {
            this.comparison = comparison;
            return this;
        }

        public Builder metrics(ComparisonMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder trend(TrendAnalysis trend) {
            this.trend = trend;
            return this;
        }

        /**
         * Automatically calculates comparison metrics and trend analysis
         * from the provided baseline and comparison statistics.
         * 
         * @return this builder
         */
        public Builder autoCalculate() {
            // Order matters: baseline() and comparison() must be called before this.
            if (baseline == null || comparison == null) {
                throw new IllegalStateException("Both baseline and comparison must be set before auto-calculation");
            }

            // Fresh metrics and trend replace anything set earlier through metrics() or trend(). A
            // later metrics() call replaces the metrics but leaves this trend in place.
            ComparisonMetrics.Builder metricsBuilder = ComparisonMetrics.builder();

            // Calculate improvements (positive = better performance, negative = worse)
            if (baseline.getAverage() != null && comparison.getAverage() != null) {
                // Example: baseline average 200 and comparison 150 give +25%. A comparison of 250
                // gives -25%.
                double avgImprovement = calculateImprovement(baseline.getAverage(), comparison.getAverage());
                metricsBuilder.averageImprovement(avgImprovement);
            }

            if (baseline.getMedian() != null && comparison.getMedian() != null) {
                double medianImprovement = calculateImprovement(baseline.getMedian(), comparison.getMedian());
                metricsBuilder.medianImprovement(medianImprovement);
            }

            if (baseline.getPercentile95() != null && comparison.getPercentile95() != null) {
                double p95Improvement = calculateImprovement(baseline.getPercentile95(), comparison.getPercentile95());
                metricsBuilder.p95Improvement(p95Improvement);
            }

            if (baseline.getPercentile99() != null && comparison.getPercentile99() != null) {
                double p99Improvement = calculateImprovement(baseline.getPercentile99(), comparison.getPercentile99());
                metricsBuilder.p99Improvement(p99Improvement);
            }

            // Calculate variability change (lower coefficient of variation is better)
            if (baseline.getPopulationStdDev() != null && baseline.getAverage() != null &&
                comparison.getPopulationStdDev() != null && comparison.getAverage() != null) {
                // Coefficient of variation is stddev / average. Baseline 50/100 = 0.5 and
                // comparison 40/100 = 0.4 give a variability change of (0.5 - 0.4) / 0.5 * 100 =
                // +20%.
                double baselineCV = baseline.getPopulationStdDev() / baseline.getAverage();
                double comparisonCV = comparison.getPopulationStdDev() / comparison.getAverage();
                double variabilityChange = ((baselineCV - comparisonCV) / baselineCV) * 100.0;
                metricsBuilder.variabilityChange(variabilityChange);
            }

            this.metrics = metricsBuilder.build();

            // Determine trend based on metric improvements
            this.trend = determineTrend(metrics);

            return this;
        }

        private double calculateImprovement(double baseline, double comparison) {
            // Guards the division. Both values zero report 0% instead of NaN, so an unchanged zero
            // metric counts as neutral.
            if (baseline == 0.0) {
                return comparison == 0.0 ? 0.0 : (comparison > 0.0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
            }
            // Lower values are treated as better, so improvement is baseline - comparison
            // This ensures positive % = improvement, negative % = degradation
            return ((baseline - comparison) / baseline) * 100.0;
        }

        private TrendAnalysis determineTrend(ComparisonMetrics metrics) {
            // The comparisons are strict, so exactly ±5.0% counts as neither improvement nor
            // degradation but still adds to total.
            final double SIGNIFICANCE_THRESHOLD = 5.0; // 5% change is considered significant
            
            int improvements = 0;
            int degradations = 0;
            // Only average, median and p95 vote. p99 and variability change never affect the
            // trend.
            int total = 0;

            // Count significant improvements and degradations (positive = improvement)
            if (metrics.averageImprovement != null) {
                total++;
                if (metrics.averageImprovement > SIGNIFICANCE_THRESHOLD) {
                    improvements++;
                } else if (metrics.averageImprovement < -SIGNIFICANCE_THRESHOLD) {
                    degradations++;
                }
            }

            if (metrics.medianImprovement != null) {
                total++;
                if (metrics.medianImprovement > SIGNIFICANCE_THRESHOLD) {
                    improvements++;
                } else if (metrics.medianImprovement < -SIGNIFICANCE_THRESHOLD) {
                    degradations++;
                }
            }

            if (metrics.p95Improvement != null) {
                total++;
                if (metrics.p95Improvement > SIGNIFICANCE_THRESHOLD) {
                    improvements++;
                } else if (metrics.p95Improvement < -SIGNIFICANCE_THRESHOLD) {
                    degradations++;
                }
            }

            // Reached when none of the three voting metrics could be computed.
            if (total == 0) {
                return TrendAnalysis.INSUFFICIENT_DATA;
            }

            double improvementRatio = (double) improvements / total;
            double degradationRatio = (double) degradations / total;

            // With three voting metrics all three must improve, because 2/3 ≈ 0.67 < 0.7. With
            // two, both must improve. With one, it decides alone.
            if (improvementRatio >= 0.7) { // 70% or more metrics improved
                return TrendAnalysis.IMPROVEMENT;
            } else if (degradationRatio >= 0.7) { // 70% or more metrics degraded
                return TrendAnalysis.DEGRADATION;
            } else if (improvements > 0 && degradations > 0) {
                return TrendAnalysis.MIXED;
            } else {
                return TrendAnalysis.NEUTRAL;
            }
        }

        /**
         * Nothing is recalculated here. Changing baseline or comparison after autoCalculate leaves
         * the earlier metrics and trend in place.
         */
        public ComparisonResult build() {
            return new ComparisonResult(this);
        }
    }
}
