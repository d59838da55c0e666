/*
 * Computes statistics for one named metric over a list of DataPoint objects. Each method reads
 * that metric from every point, skips points where it is missing or is a Double or Float NaN, and
 * works in double precision. Each public method first calls isValidInput, so a null or empty list
 * or a null metric name gives null. Null also comes back when no point holds a usable value.
 * calculateStandardDeviation calls calculateAverage first and then walks the list a second time
 * with that mean.
 */
package com.peltanor.loadcompare.core.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Implementation of metric calculation operations.
 * 
 * Provides statistical calculations including minimum, maximum,
 * weighted average, and standard deviation.
 */
public class MetricCalculatorImpl implements IMetricCalculator {
    
    /**
     * Shared by all instances and used only for fine-level result messages and one warning on zero
     * total weight.
     */
    private static final Logger logger = Logger.getLogger(MetricCalculatorImpl.class.getName());
    
    @Override
    public Number calculateMinimum(List<DataPoint> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        // Stays null until the first usable value, so a list with no usable values returns null.
        // The result is always a boxed Double, even when the inputs are Integer or Long: values 3
        // and 7L give 3.0.
        Double min = null;
        int validPoints = 0;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                double doubleValue = value.doubleValue();
                if (min == null || doubleValue < min) {
                    min = doubleValue;
                }
                validPoints++;
            }
        }
        
        // Logs only when at least one usable value was seen.
        if (validPoints > 0) {
            logger.fine(String.format("Calculated minimum for %s: %f from %d valid points", 
                    metricName, min, validPoints));
        }
        
        return min;
    }
    
    @Override
    public Number calculateMaximum(List<DataPoint> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        // Same null-start rule as the minimum: null when nothing usable is found, otherwise a
        // Double.
        Double max = null;
        int validPoints = 0;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                double doubleValue = value.doubleValue();
                if (max == null || doubleValue > max) {
                    max = doubleValue;
                }
                validPoints++;
            }
        }
        
        if (validPoints > 0) {
            logger.fine(String.format("Calculated maximum for %s: %f from %d valid points", 
                    metricName, max, validPoints));
        }
        
        return max;
    }
    
    @Override
    public Double calculateAverage(List<DataPoint> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        double sum = 0.0;
        int count = 0;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                sum += value.doubleValue();
                count++;
            }
        }
        
        if (count == 0) {
            return null;
        }
        
        double average = sum / count;
        logger.fine(String.format("Calculated average for %s: %f from %d valid points", 
                metricName, average, count));
        
        return average;
    }
    
    @Override
    public Double calculateWeightedAverage(List<DataPoint> dataPoints, String metricName, String weightMetric) {
        // A null weight metric name returns null, just like invalid list or metric input.
        if (!isValidInput(dataPoints, metricName) || weightMetric == null) {
            return null;
        }
        
        double weightedSum = 0.0;
        double totalWeight = 0.0;
        int validPairs = 0;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            Number weight = dp.getMetricValue(weightMetric);
            
            // A point counts only if both its value and its weight are present and not NaN. A
            // point missing either one is left out of both sums.
            if (value != null && weight != null && !isNaN(value) && !isNaN(weight)) {
                double doubleValue = value.doubleValue();
                double doubleWeight = weight.doubleValue();
                
                weightedSum += doubleValue * doubleWeight;
                totalWeight += doubleWeight;
                validPairs++;
            }
        }
        
        // Catches the case where no pairs were found and also weights that cancel out, such as 2
        // and -2. Returning null here avoids dividing by zero. Example: values 10 and 20 with
        // weights 1 and 3 give (10 + 60) / 4 = 17.5.
        if (totalWeight == 0.0) {
            logger.warning(String.format("Cannot calculate weighted average for %s: total weight is zero", 
                    metricName));
            return null;
        }
        
        double weightedAverage = weightedSum / totalWeight;
        logger.fine(String.format("Calculated weighted average for %s: %f from %d valid pairs", 
                metricName, weightedAverage, validPairs));
        
        return weightedAverage;
    }
    
    @Override
    public Number calculateSum(List<DataPoint> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        double sum = 0.0;
        int count = 0;
        // Becomes true once any usable value has a fractional part. It decides whether the sum is
        // returned as a Long or a Double.
        boolean hasDecimals = false;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                double doubleValue = value.doubleValue();
                sum += doubleValue;
                count++;
                
                // Check if any values have decimals
                if (!hasDecimals && doubleValue != Math.floor(doubleValue)) {
                    hasDecimals = true;
                }
            }
        }
        
        if (count == 0) {
            return null;
        }
        
        logger.fine(String.format("Calculated sum for %s: %f from %d valid points", 
                metricName, sum, count));
        
        // Return Long if all values are whole numbers, Double otherwise
        if (!hasDecimals && sum == Math.floor(sum)) {
            return (long) sum;
        } else {
            return sum;
        }
    }
    
    @Override
    public Double calculateStandardDeviation(List<DataPoint> dataPoints, String metricName) {
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        // First calculate mean
        Double mean = calculateAverage(dataPoints, metricName);
        // A null mean means no point held a usable value, so there is nothing to measure spread
        // against.
        if (mean == null) {
            return null;
        }
        
        // Then calculate sum of squared differences
        double sumSquaredDifferences = 0.0;
        // Uses the same skip rules as calculateAverage, so this count matches the count used for
        // the mean.
        int count = 0;
        
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                double difference = value.doubleValue() - mean;
                sumSquaredDifferences += difference * difference;
                count++;
            }
        }
        
        if (count == 0) {
            return null;
        }
        
        // Calculate standard deviation (population)
        double variance = sumSquaredDifferences / count;
        // Divides by the count, not count minus one, which makes this the population deviation.
        // Example: 2, 4 and 6 have mean 4 and squared differences 4 + 0 + 4 = 8. That gives
        // variance 8/3 and a deviation of about 1.633.
        double stdDev = Math.sqrt(variance);
        
        logger.fine(String.format("Calculated standard deviation for %s: %f from %d valid points", 
                metricName, stdDev, count));
        
        return stdDev;
    }
    
    @Override
    public Double calculatePercentile(List<DataPoint> dataPoints, String metricName, double percentile) {
        // The range is checked before the input, so a bad percentile throws even when the list is
        // empty or null.
        if (percentile < 0.0 || percentile > 100.0) {
            throw new IllegalArgumentException("Percentile must be between 0.0 and 100.0");
        }
        
        if (!isValidInput(dataPoints, metricName)) {
            return null;
        }
        
        // Collect valid values and sort them
        List<Double> values = new ArrayList<>();
        for (DataPoint dp : dataPoints) {
            Number value = dp.getMetricValue(metricName);
            if (value != null && !isNaN(value)) {
                values.add(value.doubleValue());
            }
        }
        
        if (values.isEmpty()) {
            return null;
        }
        
        // Sort values for percentile calculation
        Collections.sort(values);
        
        // Calculate percentile using linear interpolation
        double index = (percentile / 100.0) * (values.size() - 1);
        // The percentile is mapped onto positions 0 to size-1 of the sorted list. Example: for
        // [10, 20, 30, 40] at 50, the index is 0.5 * 3 = 1.5. That reads positions 1 and 2 with
        // fraction 0.5, giving 25.
        int lowerIndex = (int) Math.floor(index);
        int upperIndex = (int) Math.ceil(index);
        
        // An index that lands exactly on a position is returned directly and is not logged. At 100
        // the index is 3, which returns 40. A single value returns itself at any percentile.
        if (lowerIndex == upperIndex) {
            return values.get(lowerIndex);
        }
        
        double lowerValue = values.get(lowerIndex);
        double upperValue = values.get(upperIndex);
        double fraction = index - lowerIndex;
        double percentileValue = lowerValue + fraction * (upperValue - lowerValue);
        
        logger.fine(String.format("Calculated %f percentile for %s: %f from %d valid points", 
                percentile, metricName, percentileValue, values.size()));
        
        return percentileValue;
    }
    
    private boolean isValidInput(List<DataPoint> dataPoints, String metricName) {
        if (dataPoints == null || dataPoints.isEmpty() || metricName == null) {
            logger.fine("Invalid input: null or empty data points or metric name");
            return false;
        }
        return true;
    }
    
    /**
     * Only Double and Float are tested for NaN. Every other Number subclass is treated as a usable
     * value.
     */
    private boolean isNaN(Number value) {
        if (value instanceof Double) {
            return Double.isNaN((Double) value);
        } else if (value instanceof Float) {
            return Float.isNaN((Float) value);
        }
        return false;
    }
}
