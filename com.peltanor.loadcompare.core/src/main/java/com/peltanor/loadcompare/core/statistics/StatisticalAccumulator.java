package com.peltanor.loadcompare.core.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Streaming Welford accumulator for computing basic statistics
 * (count, sum, min, max, mean, variance, standard deviation) without
 * requiring access to the full dataset at once. Also maintains a
 * fixed-size reservoir sample for approximate percentile estimation.
 *
 * Mean/variance use Welford's numerically stable method.
 * Percentiles use reservoir sampling, and thus are approximations once
 * the number of values exceeds the reservoir size.
 */
public class StatisticalAccumulator {
    
    private final String metricName;
    /**
     * min and max start at the opposite infinities so the first value replaces both. The getters
     * hide them until count is above 0.
     */
    private long count = 0;
    private double sum = 0.0;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private double mean = 0.0;
    private double m2 = 0.0; // Sum of squares of differences from the current mean
    
    // Reservoir sampling for percentile approximation
    private static final int RESERVOIR_SIZE = 10000;
    private final List<Double> reservoir;
    private boolean needsSort = true;
    
    /**
     * Creates a new StatisticalAccumulator for the specified metric.
     * 
     * @param metricName The name of the metric being accumulated
     */
    public StatisticalAccumulator(String metricName) {
        this.metricName = metricName;
        this.reservoir = new ArrayList<>(RESERVOIR_SIZE);
    }
    
    /**
     * Adds a new value to the accumulator using Welford's numerically stable algorithm
     * for mean and variance calculation, and reservoir sampling for percentile estimation.
     * 
     * @param value The value to add to the accumulator
     */
    public synchronized void addValue(double value) {
        count++;
        sum += value;
        
        // Update min/max
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        
        // Welford's method for mean and variance
        double delta = value - mean;
        // delta uses the mean before the update and delta2 the mean after it; swapping these lines
        // changes m2. Example: adding 2 then 4 gives delta 2, mean 3, delta2 1, m2 2, so the
        // population variance is 1 and the sample variance is 2.
        mean += delta / count;
        double delta2 = value - mean;
        m2 += delta * delta2;
        
        // Reservoir sampling for percentile approximation
        if (reservoir.size() < RESERVOIR_SIZE) {
            // The first RESERVOIR_SIZE values are all kept as they arrive.
            reservoir.add(value);
        } else {
            // Random replacement for reservoir sampling
            int index = (int) (Math.random() * count);
            // Once full, the nth value replaces a uniformly chosen slot with probability
            // RESERVOIR_SIZE / n. Each value seen so far is then equally likely to be in the
            // sample.
            if (index < RESERVOIR_SIZE) {
                reservoir.set(index, value);
            }
        }
        
        // Any add may change the reservoir, so the next percentile query sorts again.
        needsSort = true; // Mark that sorting is needed for percentile calculation
    }
    
    /**
     * Adds multiple values to the accumulator.
     * 
     * @param values Array of values to add
     */
    public void addValues(double[] values) {
        // Each value takes the lock separately, so the batch as a whole is not atomic against
        // other threads.
        for (double value : values) {
            addValue(value);
        }
    }
    
    /**
     * Gets the count of values accumulated so far.
     * 
     * @return The number of values added to the accumulator
     */
    public long getCount() {
        return count;
    }
    
    /**
     * Gets the minimum value seen so far.
     * 
     * @return The minimum value, or null if no values have been added
     */
    public Double getMinimum() {
        return count > 0 ? min : null;
    }
    
    /**
     * Gets the maximum value seen so far.
     * 
     * @return The maximum value, or null if no values have been added
     */
    public Double getMaximum() {
        return count > 0 ? max : null;
    }
    
    /**
     * Gets the sum of all values accumulated.
     * 
     * @return The sum of all values, or null if no values have been added
     */
    public Double getSum() {
        return count > 0 ? sum : null;
    }
    
    /**
     * Gets the mean (average) of all values accumulated.
     * Uses Welford's numerically stable algorithm.
     * 
     * @return The mean value, or null if no values have been added
     */
    public Double getMean() {
        return count > 0 ? mean : null;
    }
    
    /**
     * Gets the population variance of all values accumulated.
     * 
     * @return The population variance, or null if no values have been added
     */
    public Double getPopulationVariance() {
        if (count < 1) {
            return null;
        }
        return m2 / count;
    }
    
    /**
     * Gets the sample variance of all values accumulated.
     * This uses Bessel's correction (dividing by count - 1).
     * 
     * @return The sample variance, or null if fewer than 2 values have been added
     */
    public Double getSampleVariance() {
        // One value gives null here, while the population variance for one value is 0.
        if (count < 2) {
            return null;
        }
        return m2 / (count - 1);
    }
    
    /**
     * Gets the population standard deviation of all values accumulated.
     * 
     * @return The population standard deviation, or null if no values have been added
     */
    public Double getPopulationStdDev() {
        Double variance = getPopulationVariance();
        return variance != null ? Math.sqrt(variance) : null;
    }
    
    /**
     * Gets the sample standard deviation of all values accumulated.
     * This uses Bessel's correction (dividing by count - 1).
     * 
     * @return The sample standard deviation, or null if fewer than 2 values have been added
     */
    public Double getSampleStdDev() {
        Double variance = getSampleVariance();
        return variance != null ? Math.sqrt(variance) : null;
    }
    
    /**
     * Calculates an approximate percentile value using the reservoir sample.
     * 
     * @param percentile The percentile to calculate (0.0 to 100.0)
     * @return The approximate value at the specified percentile, or null if no values exist
     * @throws IllegalArgumentException if percentile is not between 0 and 100
     */
    public synchronized Double getPercentile(double percentile) {
        if (percentile < 0.0 || percentile > 100.0) {
            throw new IllegalArgumentException("Percentile must be between 0 and 100");
        }
        
        // The reservoir is empty only when count is 0, because the first values always go into it.
        if (reservoir.isEmpty()) {
            return null;
        }
        
        // Sort if needed
        if (needsSort) {
            // Sorting reorders the reservoir in place. Replacement picks a slot uniformly, so the
            // order does not bias the sample.
            Collections.sort(reservoir);
            needsSort = false;
        }
        
        // Calculate percentile using linear interpolation
        double index = (percentile / 100.0) * (reservoir.size() - 1);
        // Same interpolation as MetricCalculatorImpl2, but over the sample. Example: 101 sampled
        // values at the 99th percentile give index 99.0, an exact element.
        int lowerIndex = (int) Math.floor(index);
        int upperIndex = (int) Math.ceil(index);
        
        if (lowerIndex == upperIndex) {
            return reservoir.get(lowerIndex);
        }
        
        // Linear interpolation between lower and upper values
        double lowerValue = reservoir.get(lowerIndex);
        double upperValue = reservoir.get(upperIndex);
        double fraction = index - lowerIndex;
        
        return lowerValue + fraction * (upperValue - lowerValue);
    }
    
    /**
     * Gets the median (50th percentile) of all values accumulated.
     * 
     * @return The approximate median value, or null if no values have been added
     */
    public Double getMedian() {
        return getPercentile(50.0);
    }
    
    /**
     * Builds a complete StatisticsSummary from the accumulated data.
     * 
     * @return A StatisticsSummary containing all calculated statistics
     */
    public StatisticsSummary buildSummary() {
        // These percentiles come from the reservoir and are approximate past RESERVOIR_SIZE
        // values. MetricCalculatorImpl2.calculateAllStatistics instead sorts every value.
        StatisticsSummary.Builder builder = StatisticsSummary.builder(metricName)
                .count(count)
                .minimum(getMinimum())
                .maximum(getMaximum())
                .sum(getSum())
                .average(getMean())
                .populationStdDev(getPopulationStdDev())
                .sampleStdDev(getSampleStdDev())
                .median(getMedian())
                .percentile25(getPercentile(25.0))
                .percentile75(getPercentile(75.0))
                .percentile90(getPercentile(90.0))
                .percentile95(getPercentile(95.0))
                .percentile99(getPercentile(99.0));
        
        return builder.build();
    }
    
    /**
     * Resets the accumulator to its initial state.
     * This clears all accumulated data while keeping the same metric name.
     */
    public synchronized void reset() {
        // Restores the same start values as the field initializers, so the getters return null
        // again.
        count = 0;
        sum = 0.0;
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        mean = 0.0;
        m2 = 0.0;
        reservoir.clear();
        needsSort = true;
    }
}
