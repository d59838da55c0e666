package com.peltanor.loadcompare.core.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Generic implementation of IMetricCalculator2 interface providing comprehensive statistical analysis capabilities
 * for generic numeric data points in the LoadCompare performance analysis framework.
 * 
 * This implementation calculates a wide range of statistics including basic descriptive statistics 
 * (min, max, average, sum), dispersion measures (standard deviation), and percentile calculations
 * for generic numeric metric data.
 * 
 * @param <T> The numeric type of data values that extend both Number and Comparable<T>
 */
public class MetricCalculatorImpl2<T extends Number & Comparable<T>> implements IMetricCalculator2<T> {
    
    /**
     * Logger instance for this class to log calculation operations and performance data.
     */
    private static final Logger logger = Logger.getLogger(MetricCalculatorImpl2.class.getName());
    
    /**
     * Calculates the minimum value for a specific metric from a collection of DataPoint2 objects.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate minimum for
     * @return The minimum value for the specified metric, or null if no valid values exist
     */
    @Override
    public T calculateMinimum(List<DataPoint2<T>> dataPoints, String metricName) {
        // A null or empty list, or a null metric name, returns null instead of throwing. The same
        // check guards every public calculation in this class.
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        T min = null;
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            // Points that lack the metric or hold NaN are skipped, and the first usable value
            // seeds min, so a list of only NaN or missing values returns null. The comparison is
            // strict, so on ties the earliest value is kept.
            if (value != null && !isNaN(value) && (min == null || value.compareTo(min) < 0)) {
                min = value;
            }
        }
        return min;
    }
    
    /**
     * Calculates the maximum value for a specific metric from a collection of DataPoint2 objects.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate maximum for
     * @return The maximum value for the specified metric, or null if no valid values exist
     */
    @Override
    public T calculateMaximum(List<DataPoint2<T>> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        T max = null;
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            // Same filtering as calculateMinimum. A list with no usable value returns null.
            if (value != null && !isNaN(value) && (max == null || value.compareTo(max) > 0)) {
                max = value;
            }
        }
        return max;
    }
    
    /**
     * Calculates the average (arithmetic mean) for a specific metric from a collection of DataPoint2 objects.
     * Uses StatisticalAccumulator for efficiency.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate average for
     * @return The average value for the specified metric, or null if no valid values exist
     */
    @Override
    public Double calculateAverage(List<DataPoint2<T>> dataPoints, String metricName) {
        // Average, sum and both deviations go through the accumulator, which returns null when its
        // count is 0. Invalid input and all-missing values therefore both yield null without a
        // separate check here.
        StatisticalAccumulator acc = createAccumulator(dataPoints, metricName);
        return acc.getMean();
    }
    
    /**
     * Calculates the weighted average of a metric using another metric as weights from DataPoint2 objects.
     * 
     * @param dataPoints List of DataPoint2 objects containing both metric values and weights
     * @param metricName The name of the metric to calculate weighted average for
     * @param weightMetric The name of the metric to use as weights
     * @return The weighted average for the specified metric, or null if no valid values exist
     */
    @Override
    public Double calculateWeightedAverage(List<DataPoint2<T>> dataPoints, String metricName, String weightMetric) {
        // weightMetric is checked here because isValidInput only checks the value metric name.
        if (!isValidInput(dataPoints, metricName) || weightMetric == null) {
            return null;
        }
        
        double weightedSum = 0.0;
        double totalWeight = 0.0;
        
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            T weight = dp.getMetricValue(weightMetric);
            
            // A point counts only when both its value and its weight are present and not NaN. A
            // point missing either one adds nothing to the sum or the total weight.
            if (value != null && weight != null && !isNaN(value) && !isNaN(weight)) {
                double doubleValue = value.doubleValue();
                double doubleWeight = weight.doubleValue();
                weightedSum += doubleValue * doubleWeight;
                totalWeight += doubleWeight;
            }
        }
        
        // A total weight of zero or below returns null instead of dividing. That covers no usable
        // pairs and weights that cancel out. Example: values 10 and 20 with weights 1 and 3 give
        // (10 + 60) / 4 = 17.5.
        if (totalWeight > 0.0) {
            return weightedSum / totalWeight;
        }
        
        return null;
    }
    
    /**
     * Calculates the sum for a specific metric from a collection of DataPoint2 objects.
     * Uses StatisticalAccumulator for efficiency.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate sum for
     * @return The sum of values for the specified metric, or null if no valid values exist
     */
    @Override
    public Double calculateSum(List<DataPoint2<T>> dataPoints, String metricName) {
        StatisticalAccumulator acc = createAccumulator(dataPoints, metricName);
        return acc.getSum();
    }
    
    /**
     * Calculates the population standard deviation for a specific metric from a collection of DataPoint2 objects.
     * Uses StatisticalAccumulator for numerically stable calculation.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate standard deviation for
     * @return The population standard deviation for the specified metric, or null if no valid values exist
     */
    @Override
    public Double calculateStandardDeviation(List<DataPoint2<T>> dataPoints, String metricName) {
        StatisticalAccumulator acc = createAccumulator(dataPoints, metricName);
        return acc.getPopulationStdDev();
    }
    
    /**
     * Calculates the sample standard deviation for a specific metric from a collection of DataPoint2 objects.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate sample standard deviation for
     * @return The sample standard deviation for the specified metric, or null if insufficient data
     */
    @Override
    public Double calculateSampleStandardDeviation(List<DataPoint2<T>> dataPoints, String metricName) {
        StatisticalAccumulator acc = createAccumulator(dataPoints, metricName);
        // Returns null with fewer than two usable values, since the sample deviation divides by
        // count - 1.
        return acc.getSampleStdDev();
    }
    
    /**
     * Calculates a specific percentile for a metric from a collection of DataPoint2 objects.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate percentile for
     * @param percentile The percentile to calculate (0.0 to 100.0)
     * @return The value at the specified percentile, or null if no valid values exist
     * @throws IllegalArgumentException if percentile is not between 0 and 100
     */
    @Override
    public Double calculatePercentile(List<DataPoint2<T>> dataPoints, String metricName, double percentile) {
        // The range check runs before input validation, so an out-of-range percentile throws even
        // when the data is empty.
        if (percentile < 0.0 || percentile > 100.0) {
            throw new IllegalArgumentException("Percentile must be between 0.0 and 100.0");
        }
        
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        // Extract values and convert to double for calculation
        List<Double> values = new ArrayList<>();
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                values.add(value.doubleValue());
            }
        }
        
        if (values.isEmpty()) {
            return null;
        }
        
        // Use linear interpolation method for percentile calculation
        Collections.sort(values);
        // The index runs from 0 at the smallest value to size - 1 at the largest. Example: 5
        // values at the 90th percentile give index 3.6, so the result is values[3] + 0.6 *
        // (values[4] - values[3]).
        double index = (percentile / 100.0) * (values.size() - 1);
        int lowerIndex = (int) Math.floor(index);
        int upperIndex = (int) Math.ceil(index);
        
        // A whole-number index takes the element directly. That includes a single value, where the
        // index is always 0.
        if (lowerIndex == upperIndex) {
            return values.get(lowerIndex);
        }
        
        // Linear interpolation between lower and upper values
        double lowerValue = values.get(lowerIndex);
        double upperValue = values.get(upperIndex);
        double fraction = index - lowerIndex;
        
        return lowerValue + fraction * (upperValue - lowerValue);
    }
    
    /**
     * Calculates comprehensive statistics summary for a specific metric from a collection of DataPoint2 objects.
     * Uses StatisticalAccumulator for major statistics and percentile calculation for accuracy.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to calculate comprehensive statistics for
     * @return A StatisticsSummary containing all calculated statistics for the specified metric
     */
    @Override
    public StatisticsSummary calculateAllStatistics(List<DataPoint2<T>> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return StatisticsSummary.builder(metricName).build();
        }
        
        // One pass feeds both the accumulator and a full list. Percentiles are taken from the full
        // list, so they are exact rather than drawn from the accumulator's sampled reservoir.
        StatisticalAccumulator acc = new StatisticalAccumulator(metricName);
        List<Double> allValues = new ArrayList<>();
        
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                double dv = value.doubleValue();
                acc.addValue(dv);
                allValues.add(dv);
            }
        }
        
        // Every point lacking the metric or holding NaN gives the same empty summary as invalid
        // input.
        if (allValues.isEmpty()) {
            return StatisticsSummary.builder(metricName).build();
        }
        
        // Sort for exact percentile rules
        Collections.sort(allValues);
        
        StatisticsSummary.Builder builder = StatisticsSummary.builder(metricName)
                .count(acc.getCount())
                .minimum(acc.getMinimum())
                .maximum(acc.getMaximum())
                .sum(acc.getSum())
                .average(acc.getMean())
                .populationStdDev(acc.getPopulationStdDev())
                .sampleStdDev(acc.getSampleStdDev())
                .median(calculateExactPercentile(allValues, 50.0))
                .percentile25(calculateExactPercentile(allValues, 25.0))
                .percentile75(calculateExactPercentile(allValues, 75.0))
                .percentile90(calculateExactPercentile(allValues, 90.0))
                .percentile95(calculateExactPercentile(allValues, 95.0))
                .percentile99(calculateExactPercentile(allValues, 99.0));
        
        return builder.build();
    }
    
    /**
     * Creates a StatisticalAccumulator with all values from the given DataPoint2 collection for a specific metric.
     * This is a helper method that efficiently processes the data stream.
     * 
     * @param dataPoints List of DataPoint2 objects containing metric values
     * @param metricName The name of the metric to process
     * @return A StatisticalAccumulator containing all values for the metric
     */
    private StatisticalAccumulator createAccumulator(List<DataPoint2<T>> dataPoints, String metricName) {
        StatisticalAccumulator acc = new StatisticalAccumulator(metricName);
        
        // Invalid input still yields an empty accumulator, never null, so callers can read its
        // getters directly.
        if (!isValidInput(dataPoints, metricName)) {
            return acc;
        }
        
        for (DataPoint2<T> dp : dataPoints) {
            T value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                acc.addValue(value.doubleValue());
            }
        }
        
        return acc;
    }
    
    /**
     * Calculates a percentile using exact sort-based method (for comprehensive statistics).
     * This is more accurate than the reservoir sampling approximation.
     * 
     * @param sortedValues List of values already sorted in ascending order
     * @param percentile The percentile to calculate (0.0 to 100.0)
     * @return The value at the specified percentile, or null if no values exist
     */
    private Double calculateExactPercentile(List<Double> sortedValues, double percentile) {
        // The percentile is not range-checked here. It relies on the fixed arguments, 25 to 99,
        // passed by calculateAllStatistics.
        if (sortedValues.isEmpty()) {
            return null;
        }
        
        // Use linear interpolation method
        double index = (percentile / 100.0) * (sortedValues.size() - 1);
        // Same interpolation as calculatePercentile. Example: 4 values at the median give index
        // 1.5, the midpoint of values[1] and values[2].
        int lowerIndex = (int) Math.floor(index);
        int upperIndex = (int) Math.ceil(index);
        
        if (lowerIndex == upperIndex) {
            return sortedValues.get(lowerIndex);
        }
        
        // Linear interpolation between lower and upper values
        double lowerValue = sortedValues.get(lowerIndex);
        double upperValue = sortedValues.get(upperIndex);
        double fraction = index - lowerIndex;
        
        return lowerValue + fraction * (upperValue - lowerValue);
    }
    
    /**
     * Validates input parameters for calculation methods.
     * 
     * @param dataPoints List of DataPoint2 objects to validate
     * @param metricName Metric name to validate
     * @return true if input is valid, false otherwise
     */
    private boolean isValidInput(List<DataPoint2<T>> dataPoints, String metricName) {
        if (dataPoints == null || dataPoints.isEmpty() || metricName == null) {
            logger.fine("Invalid input: null or empty data points or metric name");
            return false;
        }
        return true;
    }
    
    /**
     * Checks if a value is NaN (for floating-point types).
     * 
     * @param value The value to check
     * @return true if the value is NaN, false otherwise
     */
    private boolean isNaN(T value) {
        // Only Double and Float can hold NaN, so integer types always pass. Infinite values also
        // pass this check.
        if (value instanceof Double) {
            return Double.isNaN((Double) value);
        } else if (value instanceof Float) {
            return Float.isNaN((Float) value);
        }
        return false;
    }
}
