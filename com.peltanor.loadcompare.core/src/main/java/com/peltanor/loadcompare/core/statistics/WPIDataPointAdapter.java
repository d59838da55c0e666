package com.peltanor.loadcompare.core.statistics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapter for converting WPI Data Model objects to DataPoint2 framework
 * Supports full WPI interface chain: LoadtestResult -> MetricSetMap -> MetricSet -> Sample
 * Works on the WPI Data Model objects using reflection
 */
public class WPIDataPointAdapter {

    private static final Logger logger = Logger.getLogger(WPIDataPointAdapter.class.getName());

    // Performance optimization: cache for reflected methods
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Converts LoadtestResult to DataPoint2 list using the full WPI interface chain
     */
    public List<DataPoint2<Double>> convertLoadtestResult(Object loadtestResult, List<String> metricNames) {
        List<DataPoint2<Double>> dataPoints = new ArrayList<>();

        if (loadtestResult == null || metricNames == null || metricNames.isEmpty()) {
            logger.warning("Invalid input: loadtestResult or metricNames is null/empty");
            return dataPoints;
        }

        try {
            // Step 1: Extract LoadtestResult components using reflection
            Object loadtestDefinition = invokeMethod(loadtestResult, "getDefinition");
            Object metricSetMap = invokeMethod(loadtestResult, "getMetricSetMap");
            // Used as the base time: each point's timestamp is startTime plus the sample's
            // ELAPSED_TIME value.
            Long startTime = (Long) invokeMethod(loadtestResult, "getStartTime");

            if (loadtestDefinition == null || metricSetMap == null || startTime == null) {
                logger.warning("Failed to extract basic LoadtestResult properties");
                return dataPoints;
            }

            // Step 2: Get test summary definition and its metric set
            Object testSummaryDef = invokeMethod(loadtestDefinition, "getTestSummaryDefinition");
            if (testSummaryDef == null) {
                logger.warning("No test summary definition found");
                return dataPoints;
            }

            // setId may be null. invokeMethod then matches getSet by arity rather than by exact
            // type.
            Object setId = invokeMethod(testSummaryDef, "getSetId");
            Object metricSet = invokeMethod(metricSetMap, "getSet", setId);
            if (metricSet == null) {
                logger.warning("No metric set found for summary definition");
                return dataPoints;
            }

            // Step 3: Get samples and convert each one
            List<Object> samples = (List<Object>) invokeMethod(metricSet, "getSampleList");
            if (samples == null || samples.isEmpty()) {
                logger.fine("No samples found in metric set");
                return dataPoints;
            }

            // Step 4: Find metric indices in definition
            MetricIndices indices = findMetricIndices(testSummaryDef, metricNames);

            // Step 5: Convert samples to DataPoint2
            for (Object sample : samples) {
                DataPoint2<Double> dataPoint = convertSample(sample, indices, startTime);
                if (dataPoint != null) {
                    dataPoints.add(dataPoint);
                }
            }

            logger.fine(String.format("Converted %d samples from LoadtestResult", dataPoints.size()));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error converting LoadtestResult to DataPoint2 list", e);
        }

        return dataPoints;
    }

    /**
     * Converts MetricSetMap to DataPoint2 list
     * For cases where we have metric sets directly
     */
    public List<DataPoint2<Double>> convertMetricSetMap(Object metricSetMap, Object setId, List<String> metricNames) {
        List<DataPoint2<Double>> dataPoints = new ArrayList<>();

        if (metricSetMap == null || setId == null || metricNames == null || metricNames.isEmpty()) {
            logger.warning("Invalid input parameters for MetricSetMap conversion");
            return dataPoints;
        }

        try {
            Object metricSet = invokeMethod(metricSetMap, "getSet", setId);
            if (metricSet == null) {
                logger.warning("No metric set found for setId: " + setId);
                return dataPoints;
            }

            Object metricDefinition = invokeMethod(metricSet, "getDefinition");
            if (metricDefinition == null) {
                logger.warning("No metric definition found for set");
                return dataPoints;
            }

            List<Object> samples = (List<Object>) invokeMethod(metricSet, "getSampleList");
            if (samples == null || samples.isEmpty()) {
                logger.fine("No samples found in metric set");
                return dataPoints;
            }

            MetricIndices indices = findMetricIndices(metricDefinition, metricNames);
            // Without an ELAPSED_TIME column, samples are spaced 1000 ms apart from the current
            // time by list position. For example, the fourth sample gets baseTime + 3000. Dropped
            // samples still use up their slot.
            long baseTime = System.currentTimeMillis();

            for (int i = 0; i < samples.size(); i++) {
                Object sample = samples.get(i);
                long sampleTime = indices.timeIndex >= 0 ?
                    extractTimestamp(sample, indices.timeIndex, baseTime) : baseTime + (i * 1000);

                DataPoint2<Double> dataPoint = convertSampleWithTimestamp(sample, indices, sampleTime);
                if (dataPoint != null) {
                    dataPoints.add(dataPoint);
                }
            }

            logger.fine(String.format("Converted %d samples from MetricSetMap", dataPoints.size()));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error converting MetricSetMap to DataPoint2 list", e);
        }

        return dataPoints;
    }

    /**
     * Extracts specific metric values from a sample using the metric definition
     */
    public Double extractMetricValue(Object sample, String metricName, Object metricDefinition) {
        if (sample == null || metricName == null || metricDefinition == null) {
            return null;
        }

        try {
            int index = findMetricIndex(metricDefinition, metricName);
            if (index < 0) {
                return null;
            }

            Object value = invokeMethod(sample, "getMetric", index);
            return convertToDouble(value, metricName);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting metric value: " + metricName, e);
            return null;
        }
    }

    /**
     * Converts a single sample to DataPoint2
     */
    private DataPoint2<Double> convertSample(Object sample, MetricIndices indices, long baseTime) {
        try {
            // Extract timestamp
            long timestamp = extractTimestamp(sample, indices.timeIndex, baseTime);

            // Extract user level (if available)
            int userLevel = extractUserLevel(sample, indices.userIndex);

            // Build DataPoint2
            DataPoint2.Builder<Double> builder = new DataPoint2.Builder<Double>()
                .timestamp(timestamp)
                .userLevel(userLevel);

            // Add all available metrics to the builder
            for (String metricName : indices.metricNames) {
                int index = indices.getMetricIndex(metricName);
                if (index >= 0) {
                    Object value = invokeMethod(sample, "getMetric", index);
                    Double doubleValue = convertToDouble(value, metricName);
                    if (doubleValue != null) {
                        builder.addMetric(metricName, doubleValue);
                    }
                }
            }

            return builder.build();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error converting sample to DataPoint2", e);
            return null;
        }
    }

    /**
     * Converts a sample with explicit timestamp
     */
    private DataPoint2<Double> convertSampleWithTimestamp(Object sample, MetricIndices indices, long timestamp) {
        try {
            // Extract user level (if available)
            int userLevel = extractUserLevel(sample, indices.userIndex);

            // Build DataPoint2
            DataPoint2.Builder<Double> builder = new DataPoint2.Builder<Double>()
                .timestamp(timestamp)
                .userLevel(userLevel);

            // Add all available metrics to the builder
            for (String metricName : indices.metricNames) {
                int index = indices.getMetricIndex(metricName);
                if (index >= 0) {
                    Object value = invokeMethod(sample, "getMetric", index);
                    Double doubleValue = convertToDouble(value, metricName);
                    if (doubleValue != null) {
                        builder.addMetric(metricName, doubleValue);
                    }
                }
            }

            return builder.build();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error converting sample with timestamp", e);
            return null;
        }
    }

    /**
     * Extracts timestamp from sample
     */
    private long extractTimestamp(Object sample, int timeIndex, long baseTime) {
        if (timeIndex < 0) {
            return baseTime;
        }

        try {
            Object timeValue = invokeMethod(sample, "getMetric", timeIndex);
            if (timeValue instanceof Long) {
                return baseTime + (Long) timeValue;
            } else if (timeValue instanceof Number) {
                return baseTime + ((Number) timeValue).longValue();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting timestamp", e);
        }

        return baseTime;
    }

    /**
     * Extracts user level from sample
     */
    private int extractUserLevel(Object sample, int userIndex) {
        if (userIndex < 0) {
            return 1;
        }

        try {
            Object userValue = invokeMethod(sample, "getMetric", userIndex);
            if (userValue instanceof Number) {
                return ((Number) userValue).intValue();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting user level", e);
        }

        return 1;
    }

    /**
     * Converts a value to Double type with generic logic
     */
    private Double convertToDouble(Object value, String metricName) {
        if (value == null) {
            return null;
        }

        if (value instanceof Double) {
            return handleSpecialMetrics((Double) value, metricName);
        } else if (value instanceof Number) {
            Double doubleValue = ((Number) value).doubleValue();
            return handleSpecialMetrics(doubleValue, metricName);
        }

        // Try parsing as string
        try {
            Double doubleValue = Double.valueOf(value.toString());
            return handleSpecialMetrics(doubleValue, metricName);
        } catch (NumberFormatException e) {
            logger.warning("Cannot convert value to Double: " + value + " for metric: " + metricName);
            return null;
        }
    }

    /**
     * Handles special case conversions for specific metrics
     */
    private Double handleSpecialMetrics(Double value, String metricName) {
        if (value == null) {
            return null;
        }

        // Failure rates are scaled by 100 (fraction to percentage)
        if (metricName.toLowerCase().contains("failure") && metricName.toLowerCase().contains("rate")) {
            return value * 100.0;
        }

        return value;
    }

    /**
     * Finds metric indices in the metric definition
     */
    private MetricIndices findMetricIndices(Object metricDefinition, List<String> metricNames) {
        MetricIndices indices = new MetricIndices(metricNames);

        // Try to find elapsed time index
        indices.timeIndex = findMetricIndex(metricDefinition, "ELAPSED_TIME");

        // Try to find user level index
        indices.userIndex = findMetricIndex(metricDefinition, "TOTAL_USERS");
        // TOTAL_USERS takes precedence; USERS is used only when it is absent.
        if (indices.userIndex < 0) {
            indices.userIndex = findMetricIndex(metricDefinition, "USERS");
        }

        // Find all requested metrics
        for (String metricName : metricNames) {
            int index = findMetricIndex(metricDefinition, metricName);
            indices.setMetricIndex(metricName, index);
        }

        return indices;
    }

    /**
     * Finds the index of a specific metric in the definition
     */
    private int findMetricIndex(Object metricDefinition, String metricName) {
        try {
            // Try direct metric name lookup using findDefinitionIndex
            Object result = invokeMethod(metricDefinition, "findDefinitionIndex", metricName);
            if (result instanceof Integer) {
                return (Integer) result;
            }

            // Try predefined metric lookup as fallback
            String predefinedName = "com.dalvinia.datamodel.metrics.PredefinedMetricDefinition." + metricName;
            try {
                // This would require the WPI JAR to be available at runtime
                Class<?> predefinedClass = Class.forName("com.dalvinia.datamodel.metrics.PredefinedMetricDefinition");
                // metricName must equal the name of a public static field on that class exactly.
                Object metricDef = predefinedClass.getField(metricName).get(null);
                result = invokeMethod(metricDefinition, "findDefinitionIndex", metricDef);
                if (result instanceof Integer) {
                    return (Integer) result;
                }
            } catch (Exception ignored) {
                // Predefined metric not found, which is okay
            }

            return -1;

        } catch (Exception e) {
            logger.log(Level.FINE, "Metric not found: " + metricName, e);
            return -1;
        }
    }

    /**
     * Uses reflection to call a method on an object with caching for performance
     */
    private Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        // A null target yields null instead of an exception, which lets callers chain lookups and
        // test only the final result.
        if (target == null) {
            return null;
        }

        // Create cache key with more specific type information for overloaded method resolution
        Class<?> targetClass = target.getClass();
        StringBuilder keyBuilder = new StringBuilder(targetClass.getName())
            .append('.')
            .append(methodName);

        // Include argument types in cache key to handle overloaded methods
        for (Object arg : args) {
            // The key uses simple class names, and a null argument is keyed as "null" and matched
            // as Object.
            keyBuilder.append('_').append(arg != null ? arg.getClass().getSimpleName() : "null");
        }
        String cacheKey = keyBuilder.toString();

        Method method = METHOD_CACHE.get(cacheKey);

        if (method == null) {
            // Find method by name and parameter types with improved matching
            Class[] paramTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i] != null ? args[i].getClass() : Object.class;
            }

            try {
                // Needs exact parameter classes, so a boxed Integer does not match an int
                // parameter and lookup falls through to the loop below.
                method = targetClass.getMethod(methodName, paramTypes);
                METHOD_CACHE.put(cacheKey, method);
            } catch (NoSuchMethodException e) {
                // Try to find a compatible method by checking all methods with the same name
                Method[] methods = targetClass.getMethods();
                // Candidates are tried by actually invoking them. A method that throws, including
                // from inside its own body, is skipped, so a side effect can run before the next
                // candidate. The first call that succeeds is cached, and its result is returned
                // without a second invoke.
                for (Method m : methods) {
                    if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                        try {
                            // Attempt to invoke to see if it's compatible
                            Object result = m.invoke(target, args);
                            METHOD_CACHE.put(cacheKey, m);
                            return result;
                        } catch (Exception ignored) {
                            // Continue looking for other methods
                        }
                    }
                }
                // Rethrown even when a same-named candidate existed but every invocation failed.
                throw e; // Re-throw original exception if no compatible method found
            }
        }

        return method.invoke(target, args);
    }

    /**
     * Helper class to track metric indices
     */
    private static class MetricIndices {
        final List<String> metricNames;
        final List<Integer> metricIndices;
        int timeIndex = -1;
        int userIndex = -1;

        MetricIndices(List<String> metricNames) {
            // Copied so later changes to the caller's list cannot shift positions.
            this.metricNames = new ArrayList<>(metricNames);
            this.metricIndices = new ArrayList<>();
            for (int i = 0; i < metricNames.size(); i++) {
                metricIndices.add(-1);
            }
        }

        void setMetricIndex(String metricName, int index) {
            // indexOf finds the first occurrence, so duplicate names share one slot and are each
            // extracted with the same index.
            int listIndex = metricNames.indexOf(metricName);
            if (listIndex >= 0) {
                metricIndices.set(listIndex, index);
            }
        }

        int getMetricIndex(String metricName) {
            int listIndex = metricNames.indexOf(metricName);
            return listIndex >= 0 ? metricIndices.get(listIndex) : -1;
        }
    }
}
