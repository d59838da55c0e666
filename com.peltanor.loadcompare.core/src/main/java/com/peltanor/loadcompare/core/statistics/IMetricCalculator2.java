package com.peltanor.loadcompare.core.statistics;

import java.util.List;

/**
 * Type-safe interface for metric calculation operations with configurable numeric types.
 * 
 * <p>This interface provides statistical calculations over load test data with
 * compile-time type safety, eliminating the need for runtime type casting.</p>
 * 
 * <p><strong>Thread Safety:</strong> All implementations must be thread-safe.
 * Methods should not modify the input data and should be safe for concurrent use.</p>
 * 
 * @param <T> numeric type for metric values (must implement Number and Comparable)
 * @see DataPoint2
 */
public interface IMetricCalculator2<T extends Number & Comparable<T>> {
    
    /**
     * Calculates the minimum value for a specific metric across all data points.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate minimum for, must not be null
     * @return minimum value with same type as input, or null if no valid data points
     */
    T calculateMinimum(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the maximum value for a specific metric across all data points.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate maximum for, must not be null
     * @return maximum value with same type as input, or null if no valid data points
     */
    T calculateMaximum(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the arithmetic average for a specific metric.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate average for, must not be null
     * @return average value, or null if no valid data points
     */
    Double calculateAverage(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the weighted average for a specific metric using another metric as weights.
     * 
     * <p>The weight for each data point is determined by another metric value
     * in the same data point.</p>
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate weighted average for, must not be null
     * @param weightMetric name of the metric to use as weights, must not be null
     * @return weighted average value, or null if no valid data points or zero weights
     */
    Double calculateWeightedAverage(List<DataPoint2<T>> dataPoints, String metricName, String weightMetric);
    
    /**
     * Calculates the sum of all values for a specific metric.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to sum, must not be null
     * @return sum value, or null if no valid data points
     */
    Double calculateSum(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the population standard deviation for a specific metric.
     * 
     * <p>Uses the N divisor. Use this when you have the entire population
     * of data points.</p>
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate population standard deviation for, must not be null
     * @return population standard deviation, or null if no valid data points
     */
    Double calculateStandardDeviation(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the sample standard deviation for a specific metric.
     * 
     * <p>Uses the N-1 divisor. Use this when your data points are a sample
     * of a larger population.</p>
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate sample standard deviation for, must not be null
     * @return sample standard deviation, or null if no valid data points
     */
    Double calculateSampleStandardDeviation(List<DataPoint2<T>> dataPoints, String metricName);
    
    /**
     * Calculates the percentile value for a specific metric.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate percentile for, must not be null
     * @param percentile percentile to calculate (0-100, e.g., 95 for 95th percentile)
     * @return percentile value, or null if no valid data points
     */
    Double calculatePercentile(List<DataPoint2<T>> dataPoints, String metricName, double percentile);
    
    /**
     * Calculates the median (50th percentile) for a specific metric.
     * 
     * <p>This is a convenience method that calls {@code calculatePercentile(dataPoints, metricName, 50.0)}.</p>
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate median for, must not be null
     * @return median value, or null if no valid data points
     */
    default Double calculateMedian(List<DataPoint2<T>> dataPoints, String metricName) {
        // The median is whatever calculatePercentile returns for 50.0, including null for empty or
        // missing data. An implementation changes both results by overriding calculatePercentile
        // alone.
        return calculatePercentile(dataPoints, metricName, 50.0);
    }
    
    /**
     * Calculates all statistics for a specific metric.
     * 
     * @param dataPoints list of data points to analyze, must not be null
     * @param metricName name of the metric to calculate all statistics for, must not be null
     * @return statistics summary for the metric
     */
    StatisticsSummary calculateAllStatistics(List<DataPoint2<T>> dataPoints, String metricName);
}
