package com.peltanor.loadcompare.core.statistics;

import com.peltanor.loadcompare.core.data.AdapterFactory;
import com.peltanor.loadcompare.core.data.IWPIDataAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of IStatisticsService that combines both MetricCalculatorImpl and MetricCalculatorImpl2
 * to provide comprehensive statistics services with WPI data adapter integration.
 * 
 * This implementation provides statistical analysis capabilities for WPI performance test data:
 * - Repository-level statistics calculation for specified metrics
 * - Comprehensive statistics for all available metrics in a profile
 * - Cross-profile test result comparison analysis
 * - Time series data extraction with DataPoint2 structures
 * - Available metrics discovery from test data
 * 
 * Features:
 * - Integration with AdapterFactory to obtain proper WPI data adapters
 * - Uses MetricCalculatorImpl2 for numerical operations
 * - Data caching for performance optimization
 * - Error handling and logging
 * - Input validation following established patterns
 * 
 * @see IStatisticsService
 * @see MetricCalculatorImpl
 * @see MetricCalculatorImpl2
 * @see AdapterFactory
 * @see IWPIDataAdapter
 */
public class StatisticsServiceImpl implements IStatisticsService {
    
    /**
     * Logger for statistics service operations.
     */
    private static final Logger logger = Logger.getLogger(StatisticsServiceImpl.class.getName());
    
    /**
     * Factory for obtaining WPI data adapters.
     */
    private final AdapterFactory adapterFactory;
    
    /**
     * First metric calculator for specialized double-based calculations.
     */
    private final IMetricCalculator metricCalculator;
    
    /**
     * Second metric calculator for generic DataPoint2 calculations.
     */
    private final IMetricCalculator2<Double> metricCalculator2;
    
    /**
     * Adapter for converting LoadtestResult to DataPoint2 structures.
     */
    private final WPIDataPointAdapter wpiAdapter;
    
    /**
     * Cache for time series data.
     * Key format: "{repository.hashCode()}:{profileName}:{comma-joined metricNames}"
     */
    private final Map<String, List<DataPoint2<Double>>> dataCache = new ConcurrentHashMap<String, List<DataPoint2<Double>>>();
    
    /**
     * Creates a new StatisticsServiceImpl with default components.
     */
    public StatisticsServiceImpl() {
        // Default wiring takes the shared factory instance and new calculators; the second
        // calculator is fixed to Double.
        this(AdapterFactory.getInstance(), new MetricCalculatorImpl(), new MetricCalculatorImpl2<Double>());
    }
    
    /**
     * Creates a new StatisticsServiceImpl with specified components.
     * 
     * @param adapterFactory The factory for obtaining WPI data adapters
     * @param metricCalculator The first metric calculator implementation
     * @param metricCalculator2 The second metric calculator implementation
     */
    public StatisticsServiceImpl(AdapterFactory adapterFactory, 
                               IMetricCalculator metricCalculator, 
                               IMetricCalculator2<Double> metricCalculator2) {
        // Null components are rejected at construction, so later methods never check these fields.
        if (adapterFactory == null) {
            throw new IllegalArgumentException("AdapterFactory cannot be null");
        }
        if (metricCalculator == null) {
            throw new IllegalArgumentException("MetricCalculator cannot be null");
        }
        if (metricCalculator2 == null) {
            throw new IllegalArgumentException("MetricCalculator2 cannot be null");
        }
        
        this.adapterFactory = adapterFactory;
        this.metricCalculator = metricCalculator;
        this.metricCalculator2 = metricCalculator2;
        // The data point adapter is always built here and cannot be supplied by the caller.
        this.wpiAdapter = new WPIDataPointAdapter();
        
        logger.info("StatisticsService initialized with both metric calculators and WPI adapter");
    }
    
    @Override
    public IWPIDataAdapter getWPIDataAdapter() {
        return adapterFactory.getAdapter();
    }
    
    @Override
    public boolean isAvailable() {
        // Any exception from the factory counts as unavailable instead of propagating.
        try {
            IWPIDataAdapter adapter = adapterFactory.getAdapter();
            return adapter != null;
        } catch (Exception e) {
            logger.warning("Statistics service availability check failed: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public IMetricCalculator getMetricCalculator() {
        return metricCalculator;
    }
    
    @Override
    public IMetricCalculator2<Double> getMetricCalculator2() {
        return metricCalculator2;
    }
    
    @Override
    public StatisticsSummary calculateRepositoryStatistics(Object repository, String profileName, String metricName) {
        // Bad input returns an empty summary instead of throwing, the same result as missing data
        // or a failure below.
        if (repository == null || profileName == null || metricName == null) {
            logger.warning("Invalid input parameters for calculateRepositoryStatistics");
            return StatisticsSummary.builder(metricName).build();
        }
        
        try {
            // Extract time series data for the specified metric
            List<DataPoint2<Double>> dataPoints = extractTimeSeriesData(repository, profileName, Arrays.asList(metricName));
            
            // An empty list covers several cases: no matching profile, no results, a conversion
            // failure, or a reflection error. All of them give an empty summary.
            if (dataPoints.isEmpty()) {
                logger.warning("No data points found for metric: " + metricName + " in profile: " + profileName);
                return StatisticsSummary.builder(metricName).build();
            }
            
            // Use MetricCalculatorImpl2 for comprehensive statistics
            StatisticsSummary summary = metricCalculator2.calculateAllStatistics(dataPoints, metricName);
            
            logger.fine(String.format("Calculated statistics for %s: %d data points", metricName, dataPoints.size()));
            return summary;
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error calculating repository statistics for metric: " + metricName, e);
            return StatisticsSummary.builder(metricName).build();
        }
    }
    
    @Override
    public Map<String, StatisticsSummary> calculateAllMetricStatistics(Object repository, String profileName) {
        // If a later step throws, the map is returned with whatever metrics were already filled
        // in.
        Map<String, StatisticsSummary> results = new HashMap<String, StatisticsSummary>();
        
        if (repository == null || profileName == null) {
            logger.warning("Invalid input parameters for calculateAllMetricStatistics");
            return results;
        }
        
        try {
            // Get available metrics for the profile
            List<String> availableMetrics = getAvailableMetrics(repository, profileName);
            
            if (availableMetrics.isEmpty()) {
                logger.warning("No metrics found for profile: " + profileName);
                return results;
            }
            
            // Extract all time series data for the profile in one operation
            List<DataPoint2<Double>> dataPoints = extractTimeSeriesData(repository, profileName, availableMetrics);
            
            // One extraction covers every metric. Each summary then reads only its own metric from
            // the shared points.
            if (dataPoints.isEmpty()) {
                logger.warning("No data points found for profile: " + profileName);
                return results;
            }
            
            // Calculate statistics for each metric
            for (String metricName : availableMetrics) {
                // A failure on one metric records an empty summary for it and moves on to the
                // rest.
                try {
                    StatisticsSummary summary = metricCalculator2.calculateAllStatistics(dataPoints, metricName);
                    results.put(metricName, summary);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Error calculating statistics for metric: " + metricName, e);
                    results.put(metricName, StatisticsSummary.builder(metricName).build());
                }
            }
            
            logger.fine(String.format("Calculated statistics for %d metrics in profile: %s", results.size(), profileName));
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error calculating all metric statistics for profile: " + profileName, e);
        }
        
        return results;
    }
    
    @Override
    public ComparisonResult compareTestResults(Object repository1, String profile1, Object repository2, String profile2, String metricName) {
        // Invalid input gives the same INSUFFICIENT_DATA result with empty summaries as the
        // failure path below.
        if (repository1 == null || repository2 == null || profile1 == null || profile2 == null || metricName == null) {
            logger.warning("Invalid input parameters for compareTestResults");
            return ComparisonResult.builder(metricName)
                .baseline(StatisticsSummary.builder(metricName).build())
                .comparison(StatisticsSummary.builder(metricName).build())
                .trend(ComparisonResult.TrendAnalysis.INSUFFICIENT_DATA)
                .metrics(ComparisonResult.ComparisonMetrics.builder().build())
                .build();
        }
        
        try {
            // Calculate statistics for both profiles
            StatisticsSummary baseline = calculateRepositoryStatistics(repository1, profile1, metricName);
            // Both sides go through calculateRepositoryStatistics, which returns an empty summary
            // rather than throwing on missing data. autoCalculate then decides the trend from
            // whatever summaries result.
            StatisticsSummary comparison = calculateRepositoryStatistics(repository2, profile2, metricName);
            
            // Use the builder's autoCalculate method for automatic comparison calculation
            ComparisonResult result = ComparisonResult.builder(metricName)
                .baseline(baseline)
                .comparison(comparison)
                .autoCalculate()
                .build();
            
            logger.fine(String.format("Compared metric %s between profiles %s and %s: trend=%s", 
                metricName, profile1, profile2, result.getTrend()));
            
            return result;
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error comparing test results for metric: " + metricName, e);
            return ComparisonResult.builder(metricName)
                .baseline(StatisticsSummary.builder(metricName).build())
                .comparison(StatisticsSummary.builder(metricName).build())
                .trend(ComparisonResult.TrendAnalysis.INSUFFICIENT_DATA)
                .metrics(ComparisonResult.ComparisonMetrics.builder().build())
                .build();
        }
    }
    
    @Override
    public List<DataPoint2<Double>> extractTimeSeriesData(Object repository, String profileName, List<String> metricNames) {
        if (repository == null || profileName == null || metricNames == null || metricNames.isEmpty()) {
            logger.warning("Invalid input parameters for extractTimeSeriesData");
            return new ArrayList<DataPoint2<Double>>();
        }
        
        // Check cache first
        String cacheKey = repository.hashCode() + ":" + profileName + ":" + String.join(",", metricNames);
        // The key joins the repository hash, the profile and the metric names in the given order,
        // so the same metrics in a different order make a separate entry. Example: hash 42,
        // profile P, metrics A and B give "42:P:A,B".
        List<DataPoint2<Double>> cachedData = dataCache.get(cacheKey);
        if (cachedData != null) {
            logger.fine("Returning cached time series data for: " + profileName);
            // Returns a copy so callers cannot change the cached list. The DataPoint2 objects
            // inside are shared, not copied.
            return new ArrayList<DataPoint2<Double>>(cachedData);
        }
        
        try {
            // Extract LoadtestResult from the repository for the specified profile
            Object loadtestResult = extractLoadtestResult(repository, profileName);
            
            if (loadtestResult == null) {
                logger.warning("No LoadtestResult found for profile: " + profileName);
                return new ArrayList<DataPoint2<Double>>();
            }
            
            // Convert to DataPoint2 structures using WPIDataPointAdapter
            List<DataPoint2<Double>> dataPoints = wpiAdapter.convertLoadtestResult(loadtestResult, metricNames);
            
            // Cache the result
            if (!dataPoints.isEmpty()) {
                // Empty results are never cached, so a profile with no data is read again on every
                // call. Entries stay until clearCache; nothing evicts them.
                dataCache.put(cacheKey, new ArrayList<DataPoint2<Double>>(dataPoints));
            }
            
            logger.fine(String.format("Extracted %d data points for profile: %s", dataPoints.size(), profileName));
            return dataPoints;
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error extracting time series data for profile: " + profileName, e);
            return new ArrayList<DataPoint2<Double>>();
        }
    }
    
    @Override
    public List<String> getAvailableMetrics(Object repository, String profileName) {
        if (repository == null || profileName == null) {
            logger.warning("Invalid input parameters for getAvailableMetrics");
            return new ArrayList<String>();
        }
        
        try {
            // Extract LoadtestResult from the repository for the specified profile
            Object loadtestResult = extractLoadtestResult(repository, profileName);
            
            if (loadtestResult == null) {
                logger.warning("No LoadtestResult found for profile: " + profileName);
                return new ArrayList<String>();
            }
            
            // Extract available metrics from the LoadtestResult
            List<String> metrics = extractAvailableMetrics(loadtestResult);
            
            logger.fine(String.format("Found %d available metrics for profile: %s", metrics.size(), profileName));
            return metrics;
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting available metrics for profile: " + profileName, e);
            return new ArrayList<String>();
        }
    }
    
    /**
     * Extracts the LoadtestResult for a specific profile from a repository.
     * Uses reflection to work with WPI API objects.
     * 
     * @param repository The Repository object
     * @param profileName The name of the profile to extract
     * @return The LoadtestResult, or null if not found
     */
    private Object extractLoadtestResult(Object repository, String profileName) {
        try {
            // The lookups go through reflection on the runtime class. A return that is not an
            // array throws ClassCastException, which is caught below and treated as not found.
            Object[] profiles = (Object[]) invokeMethod(repository, "getLoadProfiles");
            if (profiles != null) {
                for (Object profile : profiles) {
                    String name = (String) invokeMethod(profile, "getName");
                    if (profileName.equals(name)) {
                        Object[] results = (Object[]) invokeMethod(profile, "getLoadtestResults");
                        // Only the first result is used. A matching profile with no results lets
                        // the loop continue to any later profile with the same name.
                        if (results != null && results.length > 0) {
                            // Return the first LoadtestResult if multiple exist
                            return results[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure is logged and treated as no result.
            logger.log(Level.WARNING, "Error extracting LoadtestResult for profile: " + profileName, e);
        }
        
        return null;
    }
    
    /**
     * Extracts available metric names from a LoadtestResult object.
     * 
     * @param loadtestResult The LoadtestResult object
     * @return List of available metric names
     */
    private List<String> extractAvailableMetrics(Object loadtestResult) {
        List<String> metrics = new ArrayList<String>();
        
        try {
            // Get TestSummaryDefinition to extract available metrics
            Object definition = invokeMethod(loadtestResult, "getDefinition");
            // invokeMethod returns null for a null target, so a null definition leads to an empty
            // list rather than an exception.
            Object summaryDef = invokeMethod(definition, "getTestSummaryDefinition");
            
            // Once a summary definition exists, this fixed list is returned regardless of what the
            // definition contains.
            if (summaryDef != null) {
                // Common WPI metrics
                metrics.addAll(Arrays.asList(
                    "PAGES_PER_SEC", "HITS_SEC", "AVG_DUR", "MIN_DUR", "MAX_DUR",
                    "FAILURE_RATE", "TOTAL_USERS", "BUSY_USERS", "BANDWIDTH_IN", 
                    "BANDWIDTH_OUT", "SIZE_AVG", "SIZE_TOTAL"
                ));
            }
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting available metrics", e);
            // Return default metrics as fallback
            metrics.addAll(Arrays.asList("PAGES_PER_SEC", "FAILURE_RATE", "AVG_DUR", "TOTAL_USERS"));
        }
        
        return metrics;
    }
    
    /**
     * Helper method for reflection-based method invocation.
     * 
     * @param target The target object
     * @param methodName The method to invoke
     * @param args Method arguments
     * @return The result of the method call
     * @throws Exception if invocation fails
     */
    private Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        if (target == null) {
            return null;
        }
        
        Class<?> clazz = target.getClass();
        try {
            // Finds only a public method with no parameters; args are passed to invoke but play no
            // part in the lookup.
            Method method = clazz.getMethod(methodName);
            return method.invoke(target, args);
        } catch (Exception e) {
            logger.log(Level.FINE, "Method invocation failed: " + methodName, e);
            // Logged at FINE and rethrown, so each caller decides how to treat the failure.
            throw e;
        }
    }
    
    /**
     * Clears the data cache.
     */
    public void clearCache() {
        dataCache.clear();
        logger.fine("Statistics service cache cleared");
    }
    
    /**
     * Gets cache statistics for monitoring and debugging.
     * 
     * @return Map containing cache statistics
     */
    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("cacheSize", dataCache.size());
        // The keys are copied so the returned snapshot does not change as the cache does.
        stats.put("cacheKeys", new ArrayList<String>(dataCache.keySet()));
        return stats;
    }
}
