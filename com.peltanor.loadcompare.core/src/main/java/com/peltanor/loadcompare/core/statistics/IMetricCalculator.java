package com.peltanor.loadcompare.core.statistics;

import java.util.List;

/**
 * Interface for metric calculation operations.
 */
public interface IMetricCalculator {
    
    /**
     * Calculates the minimum value for a specific metric across all data points.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate minimum for
     * @return minimum value, or null if no valid data points
     */
    Number calculateMinimum(List<DataPoint> dataPoints, String metricName);
    
    /**
     * Calculates the maximum value for a specific metric across all data points.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate maximum for
     * @return maximum value, or null if no valid data points
     */
    Number calculateMaximum(List<DataPoint> dataPoints, String metricName);
    
    /**
     * Calculates the arithmetic average for a specific metric.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate average for
     * @return average value, or null if no valid data points
     */
    Double calculateAverage(List<DataPoint> dataPoints, String metricName);
    
    /**
     * Calculates the weighted average for a specific metric using another metric as weights.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate weighted average for
     * @param weightMetric name of the metric to use as weights
     * @return weighted average value, or null if no valid data points
     */
    Double calculateWeightedAverage(List<DataPoint> dataPoints, String metricName, String weightMetric);
    
    /**
     * Calculates the sum of all values for a specific metric.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to sum
     * @return sum value, or null if no valid data points
     */
    Number calculateSum(List<DataPoint> dataPoints, String metricName);
    
    /**
     * Calculates the standard deviation for a specific metric.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate standard deviation for
     * @return standard deviation, or null if no valid data points
     */
    Double calculateStandardDeviation(List<DataPoint> dataPoints, String metricName);
    
    /**
     * Calculates the percentile value for a specific metric.
     * 
     * @param dataPoints list of data points to analyze
     * @param metricName name of the metric to calculate percentile for
     * @param percentile percentile to calculate (0-100, e.g., 95 for 95th percentile)
     * @return percentile value, or null if no valid data points
     * @throws IllegalArgumentException if percentile is not in range 0-100
     */
    Double calculatePercentile(List<DataPoint> dataPoints, String metricName, double percentile);
}
