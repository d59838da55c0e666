package com.peltanor.loadcompare.ui.comparison;

import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.core.statistics.DataPoint2;
import com.peltanor.loadcompare.core.statistics.IStatisticsService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MetricsDataExtractor - Extracts performance metric data from PeltaNor test results
 * 
 * Provides an interface for extracting bandwidth, hits/sec, duration and other metric data from WPI objects.
 *
 */
public class MetricsDataExtractor {

    private static final Logger logger = Logger.getLogger(MetricsDataExtractor.class.getName());

    /**
     * Metric name mappings for different systems.
     * 
     * <p>Two mapping strategies are kept:</p>
     * <ul>
     *   <li>Legacy WPI names for direct WPI API calls</li>
     *   <li>Statistics service names for integration with the statistics service</li>
     * </ul>
     */
    private static class MetricMappings {
        /** Legacy WPI metric names for direct WPI API integration */
        private static final Map<String, String> LEGACY_WPI_NAMES = Map.of(
            "hits/sec", "Hits/sec",
            "duration", "Avg Page Dur",
            "pages/sec", "Pages/second",
            "bandwidth", "Bandwidth Out",
            "failures", "Page Failure Rate",
            "cases/min", "Cases/min"
        );

        /** Statistics service metric names for integration with StatisticsService */
        private static final Map<String, String> STATISTICS_SERVICE_NAMES = Map.of(
            "hits/sec", "HITS_PER_SECOND",
            "duration", "AVG_DURATION",
            "pages/sec", "PAGES_PER_SECOND",
            "failures", "FAILURE_RATE",
            "bandwidth", "BANDWIDTH_MBPS",
            "cases/min", "TEST_CASES_PER_MINUTE"
        );
    }

    /**
     * Extract metric data from WPI result object.
     * 
     * @param wpiResult The WPI loadtest result object
     * @param metricType The metric type to extract (hits/sec, duration, bandwidth, etc.)
     * @return Map of user loads to metric values, empty map if extraction fails
     */
    public Map<Integer, Double> extractMetricData(Object wpiResult, String metricType) {

        // Insertion order follows the sample list. When two samples share a user level, the later
        // value replaces the earlier one, but the key keeps its first position.
        Map<Integer, Double> dataMap = new LinkedHashMap<>();

        if (wpiResult == null) {

            return dataMap;
        }

        try {
            DataLoadingService dataService = DataLoadingService.getInstance();
            Object analysisFacade = dataService.createAnalysisFacade(wpiResult);
            if (analysisFacade == null) {

                System.err.println("Could not create LoadtestAnalysisFacade for metric extraction");
                return dataMap;
            }

            // Get metric definitions and data
            Object userLevelMetricDef = invokeMethodSafely(analysisFacade, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = invokeMethodSafely(analysisFacade, "getUserLevelMetricSet");

            if (userLevelMetricDef == null || userLevelMetricSet == null) {

                return dataMap;
            }

            // Map metric type to WPI metric name
            String wpiMetricName = mapMetricTypeToLegacyWPIName(metricType);
            if (wpiMetricName == null) {

                System.err.println("Unknown metric type: " + metricType);
                return dataMap;
            }

            // Find metric indices by name lookup
            Integer metricIndex = findMetricIndexByName(userLevelMetricDef, wpiMetricName);
            Integer userLevelIndex = findMetricIndexByName(userLevelMetricDef, "User Level");
            // "User Level" is tried first, then each alternative in order; the first name found is
            // used.
            if (userLevelIndex == null) {
                // Try alternative names for user level
                String[] alternativeNames = {"Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS"};
                for (String altName : alternativeNames) {
                    userLevelIndex = findMetricIndexByName(userLevelMetricDef, altName);
                    if (userLevelIndex != null) {
                        break;
                    }
                }
            }

            if (metricIndex == null || userLevelIndex == null) {

                System.err.println("Could not find metric indices for " + wpiMetricName);
                return dataMap;
            }

            // Extract data samples
            Object samplesObj = invokeMethodSafely(userLevelMetricSet, "getSampleList");

            if (!(samplesObj instanceof List)) {

                return dataMap;
            }

            List<?> samples = (List<?>) samplesObj;

            for (Object sample : samples) {
                Object userLevelObj = invokeMethodSafely(sample, "getMetric", userLevelIndex);
                Object metricValueObj = invokeMethodSafely(sample, "getMetric", metricIndex);

                if (userLevelObj != null && metricValueObj != null) {
                    int userLevel = extractUserLevel(userLevelObj);
                    double metricValue = extractMetricValue(metricValueObj, metricType);

                    // extractUserLevel returns 0 when it cannot read a level, so unreadable rows
                    // are dropped along with non-positive levels.
                    if (userLevel > 0) {
                        dataMap.put(userLevel, metricValue);
                    }
                }
            }


        } catch (Exception e) {

            // Rows already put before the exception stay in the returned map.
            System.err.println("Error extracting metric data: " + e.getMessage());
            e.printStackTrace();
        }

        return dataMap;
    }
    
    /**
     * Extract metric data using the statistics service.
     * Falls back to legacy extraction if statistics service fails.
     * 
     * @param wpiResult The WPI test result object
     * @param metricType The metric type to extract (hits/sec, duration, bandwidth, etc.)
     * @param statisticsService The statistics service to use
     * @return Map of user loads to metric values, empty map if extraction fails
     */
    public Map<Integer, Double> extractMetricDataUsingStatistics(Object wpiResult, String metricType, IStatisticsService statisticsService) {
        Map<Integer, Double> dataMap = new LinkedHashMap<>();
        
        // A null service returns an empty map. The legacy path is used only when the service
        // throws.
        if (wpiResult == null || statisticsService == null) {
            return dataMap;
        }
        
        try {
            // Map metric type to statistics service metric name
            String wpiMetricName = mapMetricTypeToStatisticsServiceName(metricType);
            if (wpiMetricName == null) {
                logger.log(Level.WARNING, "Unknown metric type for statistics service: " + metricType);
                return dataMap;
            }
            
            // Use statistics service to extract time series data
            List<DataPoint2<Double>> dataPoints = statisticsService.extractTimeSeriesData(wpiResult, null, Arrays.asList(wpiMetricName));
            
            if (dataPoints == null || dataPoints.isEmpty()) {
                logger.log(Level.FINE, "No data points returned from statistics service for " + wpiMetricName);
                return dataMap;
            }
            
            // Convert data points to map
            for (DataPoint2<Double> dataPoint : dataPoints) {
                int userLevel = dataPoint.getUserLevel();
                // Values are keyed by the statistics-service name, not by the visual metric type.
                Double metricValue = dataPoint.getMetricValue(wpiMetricName);
                
                if (userLevel > 0 && metricValue != null) {
                    dataMap.put(userLevel, metricValue);
                }
            }
            
            logger.log(Level.FINE, "Extracted " + dataMap.size() + " data points using statistics service for " + metricType);
            
        } catch (Exception e) {
            // The retry starts from an empty map, so points already added here are discarded.
            // Values from the statistics service are stored as returned, without the conversions
            // extractMetricValue applies on the legacy path.
            logger.log(Level.WARNING, "Error extracting metric data using statistics service", e);
            // Fall back to legacy extraction
            return extractMetricData(wpiResult, metricType);
        }
        
        return dataMap;
    }

    /**
     * Map visual metric type to legacy WPI metric name.
     * 
     * <p>Uses the {@link MetricMappings#LEGACY_WPI_NAMES} mapping.</p>
     * 
     * @param metricType Visual metric type (hits/sec, duration, pages/sec, bandwidth, failures, cases/min)
     * @return WPI metric name or null if unknown
     */
    private String mapMetricTypeToLegacyWPIName(String metricType) {
        // Map.of maps reject a null key, so a null metricType throws NullPointerException here.
        // Both callers make this call inside their try blocks.
        return MetricMappings.LEGACY_WPI_NAMES.get(metricType);
    }
    
    /**
     * Map visual metric type to statistics service metric name.
     * 
     * <p>Uses the {@link MetricMappings#STATISTICS_SERVICE_NAMES} mapping.</p>
     * 
     * @param metricType Visual metric type (hits/sec, duration, pages/sec, bandwidth, failures, cases/min)
     * @return Statistics service metric name or null if unknown
     */
    private String mapMetricTypeToStatisticsServiceName(String metricType) {
        return MetricMappings.STATISTICS_SERVICE_NAMES.get(metricType);
    }

    /**
     * Find metric index by name in metric set definition.
     */
    private Integer findMetricIndexByName(Object metricSetDef, String metricName) {
        try {
            Object defCountObj = invokeMethodSafely(metricSetDef, "getNumberDefinitions");
            // Anything other than an Integer count, including null from a failed call, means no
            // index.
            if (!(defCountObj instanceof Integer)) {
                return null;
            }

            int count = (Integer) defCountObj;

            for (int i = 0; i < count; i++) {
                Object metricDef = invokeMethodSafely(metricSetDef, "getDefinition", i);
                if (metricDef != null) {
                    Object name = invokeMethodSafely(metricDef, "getName");

                    // The comparison is exact and case-sensitive; the first matching definition
                    // index wins.
                    if (name != null && name.toString().equals(metricName)) {
                        return i;
                    }
                }
            }

        } catch (Exception e) {

            System.err.println("Error finding metric index: " + e.getMessage());
        }
        return null;
    }

    /**
     * Extract user level from metric object.
     */
    private int extractUserLevel(Object userLevelObj) {
        if (userLevelObj == null) return 0;

        // Handle UserLevel object
        if (userLevelObj.getClass().getName().contains("UserLevel")) {
            Object usersObj = invokeMethodSafely(userLevelObj, "getUsers");
            if (usersObj instanceof Number) {
                return ((Number) usersObj).intValue();
            }
        }

        // Handle numeric user level
        if (userLevelObj instanceof Number) {
            return ((Number) userLevelObj).intValue();
        }

        return 0;
    }

    /**
     * Extract metric value with appropriate conversions.
     */
    private double extractMetricValue(Object metricValueObj, String metricType) {
        if (metricValueObj == null) return 0.0;

        // Examples: bandwidth 1,000,000 bytes/sec becomes 8.0; duration 5.0 becomes 5000.0, 9.99
        // becomes 9990.0 and 10.0 stays 10.0; failures 0.065 becomes 6.5.
        double value = 0.0;
        
        // Extract raw numeric value
        if (metricValueObj instanceof Number) {
            value = ((Number) metricValueObj).doubleValue();
        } else {
            // A value that is neither a Number nor has a public getValue returning a Number stays
            // 0.0, which still passes through the conversions below.
            Object numValue = invokeMethodSafely(metricValueObj, "getValue");
            if (numValue instanceof Number) {
                value = ((Number) numValue).doubleValue();
            }
        }
        
        // Apply unit conversions based on metric type
        if ("bandwidth".equals(metricType)) {
            // Convert bytes/sec to Mbps (Megabits per second)
            value = value / 1000000.0 * 8.0;
        } else if ("duration".equals(metricType)) {
            // Values less than 10 are taken as seconds and converted to milliseconds
            if (value < 10.0) {
                value *= 1000.0;
            }
        } else if ("failures".equals(metricType)) {
            // Convert decimal rate to percentage
            value *= 100.0;
        }
        
        return value;
    }

    /**
     * Safe method invocation with parameter support.
     */
    private Object invokeMethodSafely(Object obj, String methodName, Object... args) {
        try {
            if (obj == null) return null;

            // A null element in args throws NullPointerException at getClass. The catch turns that
            // into a null result like any other failure.
            Class<?>[] paramTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // WPI Java methods use primitive int, not Integer objects
                if (args[i] instanceof Integer) {
                    paramTypes[i] = int.class;  // Use primitive type for WPI compatibility
                } else if (args[i] instanceof String) {
                    paramTypes[i] = String.class;
                } else {
                    paramTypes[i] = args[i].getClass();
                }
            }

            // getMethod finds only public methods whose parameter types match exactly. Because
            // Integer arguments are declared as int above, a target declared with an Integer
            // parameter is not found and null is returned.
            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, args);

        } catch (Exception e) {
            // Silent failure - caller handles a null result
            return null;
        }
    }
}
