/*
 * Declares extraction of metric values, user-level data, metric indexes and time-series arrays
 * from test-result objects typed only as Object, plus a method-invocation helper.
 */
package com.peltanor.loadcompare.core.data;

import java.util.List;

public interface IWPIDataAdapter {
    
    double[] extractMetricValues(Object samples, int metricIndex);
    
    List<Double> extractSampleValues(List<?> samples, int metricIndex);
    
    double[] extractUserLevelData(Object testResult, String metricName);
    
    Integer findMetricIndex(Object metricSet, String metricName);
   
    double[][] extractTimeSeriesData(Object metricSet, int metricIndex, int seriesIndex);
    
    Object invokeMethodSafely(Object target, String methodName, Object... args);
}
