/*
 * Turns load-test result objects into display values: numeric strings, per-metric peak values,
 * parameter strings, chart series data, metric display names and repository paths. Result objects
 * are untyped and read by reflection, so any lookup that fails becomes a sentinel instead of an
 * exception: "N/A" or an "Error: ..." string for text, and NaN for numbers.
 * extractClusteredMetricValue walks a chain of reflective lookups on an analysis facade built from
 * the result, and returns NaN as soon as any link is missing. extractParameterValue prefers that
 * facade and falls back to the raw result object, and extractNumericValue normalizes the strings
 * these lookups produce.
 */
package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.List;

import org.jfree.data.xy.XYSeries;

/**
 * Helper class for extracting numeric and metric values from WPI test results.
 */
public class MetricsExtractionHelper {
    
    /**
     * Extracts numeric value from a string, removing non-numeric characters.
     * Handles cases like "45.6" (preserving decimals), "123 ms" -> "123", "N/A" -> "N/A"
     */
    public static String extractNumericValue(String value) {
        // Strings starting with "Error" are how getObjectProperty reports reflective failures, so
        // they collapse to "N/A" here just as a genuinely missing value does.
        if (value == null || value.startsWith("Error") || value.equals("N/A")) {
            return "N/A";
        }
        
        try {
            // Digits, dots and minus signs are kept wherever they appear, so "Speed: 99.5 mph"
            // becomes "99.5", but "v1.2.3" becomes "1.2.3", which does not parse and falls into
            // the catch below.
            String numericOnly = value.replaceAll("[^0-9.-]", ""); // Preserve decimal points and negative signs
            if (numericOnly.isEmpty()) {
                // With nothing numeric left, the input comes back unchanged: "" stays "" and
                // "hello world" stays "hello world".
                return value; // Return original if nothing numeric found
            }
            
            // A value equal to its long cast prints without a fraction, so 123.0 gives "123" and
            // -25.0 gives "-25". Anything else is formatted to one decimal, so 45.6 gives "45.6"
            // and 45.67 rounds to "45.7".
            double parsed = Double.parseDouble(numericOnly);
            
            // If it's a whole number, return as integer to avoid ".0"
            if (parsed == (long) parsed) {
                return String.valueOf((long) parsed);
            }
            
            // Return with one decimal place for non-whole numbers
            return String.format("%.1f", parsed);
            
        } catch (Exception e) {
            // Unparseable leftovers such as "1.2.3" or a lone "-" throw NumberFormatException,
            // which is logged here while the untouched input is returned.
            System.err.println("Error extracting numeric value from: '" + value + "' - " + e.getMessage());
            return value; // Return original value if we can't parse it
        }
    }
    
    /**
     * Extracts the maximum value of a metric across the user-level samples of a WPI result.
     * Returns NaN when the value cannot be determined.
     */
    public static double extractClusteredMetricValue(Object wpiResult, String metricType, Object chartManager) {
        try {
            // Each link below (facade, metric definition and set, WPI metric name, indices, sample
            // list) must resolve, and any missing link returns NaN. Callers must therefore test
            // the result with Double.isNaN rather than compare it against a number.
            Object tempAnalysisObj = createAnalysisFacade(wpiResult);
            if (tempAnalysisObj == null) {
                System.out.println("Could not create LoadtestAnalysisFacade for metric extraction");
                return Double.NaN;
            }
            
            // Try to get user-level metric data
            Object userLevelMetricDef = getObjectSafely(tempAnalysisObj, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = getObjectSafely(tempAnalysisObj, "getUserLevelMetricSet");
            
            if (userLevelMetricDef == null || userLevelMetricSet == null) {
                System.out.println("Could not get user-level metric data for " + metricType);
                return Double.NaN;
            }
            
            // Find the correct metric index
            String wpiMetricName = getWPIMetricName(metricType, chartManager);
            if (wpiMetricName == null) {
                System.out.println("Unknown metric type: " + metricType);
                return Double.NaN;
            }
            
            // Get metric and user level indices
            Object metricIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", wpiMetricName);
            // Both the requested metric and the "USER_LEVEL" entry must be found in the same
            // definition before the samples are read.
            Object userLevelIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", "USER_LEVEL");
            
            if (metricIndexObj == null || userLevelIndexObj == null) {
                System.out.println("Could not find metric indices for " + metricType);
                return Double.NaN;
            }
            
            // The indices must be Integers. Any other type throws ClassCastException, which the
            // outer catch turns into NaN.
            int metricIndex = (Integer) metricIndexObj;
            int userLevelIndex = (Integer) userLevelIndexObj;
            
            // Get all samples and find maximum value across all time points
            Object samplesObj = getObjectSafely(userLevelMetricSet, "getSampleList");
            // A null or non-List sample collection is treated as no data.
            if (!(samplesObj instanceof List)) return Double.NaN;
            List<?> samples = (List<?>) samplesObj;
            
            // NEGATIVE_INFINITY works as a "nothing accepted yet" marker, because any accepted
            // value is at least 0 and replaces it.
            double maxValue = Double.NEGATIVE_INFINITY;
            for (Object sample : samples) {
                // Samples whose metric value is not a Number are skipped and do not end the scan.
                Object metricValueObj = getObjectSafely(sample, "getMetric", metricIndex);
                if (metricValueObj instanceof Number) {
                    // Bandwidth is converted from bytes/sec to megabits, so 2,500,000 becomes 2.5
                    // × 8 = 20.0 Mbps. Duration is converted from ms to seconds, so 1500 becomes
                    // 1.5. Other metric types pass through unchanged.
                    double currentValue = ((Number) metricValueObj).doubleValue();
                    
                    // Apply unit conversions
                    if (metricType.equals("bandwidth")) {
                        // Convert from bytes/sec to Mbps
                        currentValue = (currentValue / 1000000.0) * 8;
                    } else if (metricType.equals("duration")) {
                        // Convert from ms to seconds
                        currentValue = currentValue / 1000.0;
                    }
                    
                    // Pick the maximum value, ignoring NaN or negative values
                    if (currentValue > maxValue && !Double.isNaN(currentValue) && currentValue >= 0) {
                        // Negative and NaN readings never become the maximum. A NaN also fails the
                        // greater-than comparison on its own.
                        maxValue = currentValue;
                    }
                }
            }
            
            // An empty sample list, or one holding only negative or non-numeric values, leaves the
            // marker in place and yields NaN.
            return maxValue != Double.NEGATIVE_INFINITY ? maxValue : Double.NaN;
            
        } catch (Exception e) {
            // This also catches the ClassCastException from the index casts, so the method never
            // throws to its caller.
            System.err.println("Error extracting clustered metric " + metricType + ": " + e.getMessage());
            return Double.NaN;
        }
    }
    
    /**
     * Extracts parameter values from WPI test results.
     */
    public static String extractParameterValue(Object wpiResult, String parameter) {
        try {
            // The facade is built once before the switch, even for "Max Users" and "Duration",
            // which read the raw result object instead.
            Object facade = createAnalysisFacade(wpiResult);
            
            // A null parameter makes the String switch throw NullPointerException, which the catch
            // turns into an "Error: ..." string.
            switch (parameter) {
                case "Max Users":
                    return getObjectProperty(wpiResult, "getMaxUsers");
                case "Duration":
                    return formatDuration(getObjectProperty(wpiResult, "getDuration"));
                case "Completed Pages":
                    System.out.println("DEBUG: Extracting Completed Pages parameter");
                    if (facade != null) {
                        System.out.println("DEBUG: Using facade for completed pages");
                        // Try to get numeric repeats value first
                        String numericValue = getObjectProperty(facade, "getTotalRepeatsValue");
                        System.out.println("DEBUG: facade.getTotalRepeatsValue() returned: " + numericValue);
                        // getObjectProperty never returns null, so these equals and startsWith
                        // checks are safe. Either sentinel moves on to the next source.
                        if (!numericValue.equals("N/A") && !numericValue.startsWith("Error")) {
                            return numericValue;
                        }
                        // Fallback to string format and extract numeric
                        String repeatsString = getObjectProperty(facade, "getTotalRepeats");
                        System.out.println("DEBUG: facade.getTotalRepeats() returned: " + repeatsString);
                        if (!repeatsString.equals("N/A") && !repeatsString.startsWith("Error")) {
                            // A value such as "500 pages" from the facade is normalized to "500".
                            String extracted = extractNumericValue(repeatsString);
                            return extracted;
                        }
                    }
                    // The final fallback is returned raw, without extractNumericValue, so a result
                    // object answering "500 pages" yields "500 pages".
                    String mainTotalRepeats = getObjectProperty(wpiResult, "getTotalRepeats");
                    return mainTotalRepeats;
                case "Total Hits":
                    // The remaining parameters all follow one pattern: ask the facade when one
                    // exists, otherwise call the same getter on the result object.
                    return (facade != null) ? getObjectProperty(facade, "getTotalHits") : getObjectProperty(wpiResult, "getTotalHits");
                case "Pages Failed":
                    return (facade != null) ? getObjectProperty(facade, "getTotalPagesFailed") : getObjectProperty(wpiResult, "getTotalPagesFailed");
                case "Peak Hits/Sec":
                    return (facade != null) ? getObjectProperty(facade, "getPeakHitsSec") : getObjectProperty(wpiResult, "getPeakHitsSec");
                case "Peak Transfer Speed":
                    return (facade != null) ? getObjectProperty(facade, "getPeakTransferSpeed") : getObjectProperty(wpiResult, "getPeakTransferSpeed");
                case "Peak Cases/Min":
                    return (facade != null) ? getObjectProperty(facade, "getPeakCasesMin") : getObjectProperty(wpiResult, "getPeakCasesMin");
                default:
                    // Unrecognized names come back as a readable string, not an exception, so
                    // callers detect them by the "Unknown parameter:" prefix.
                    return "Unknown parameter: " + parameter;
            }
        } catch (Exception e) {
            System.err.println("Error extracting parameter " + parameter + ": " + e.getMessage());
            return "Error: " + e.getMessage();
        }
    }
    
    /**
     * Extracts metric data from test results for time series or clustered display.
     */
    public static void extractMetricData(Object wpiResult, org.jfree.data.xy.XYSeries series, 
                                       com.peltanor.loadcompare.ui.model.SimpleTreeNode result, 
                                       String metricType, Object chartManager) {
        try {
            String testName = result.getName();
            System.out.println("Extracting " + metricType + " data from WPI test result: " + testName);
            
            // Extract real numeric data from WPI MetricSetMap for time series charts
            boolean success = extractRealWPIMetricData(wpiResult, series, metricType, chartManager);
            if (success) {
                System.out.println("✅ Successfully extracted real " + metricType + " data from WPI MetricSetMap for " + testName);
            } else {
                String errorMsg = "⚠️ FAILED to extract real " + metricType + " data from WPI test result: " + testName + ". This test result will have no data points for " + metricType + " chart.";
                System.err.println(errorMsg);
            }
            
        } catch (Exception e) {
            System.err.println("Error extracting " + metricType + " data from " + result.getName() + ": " + e.getMessage());
            // Don't create fake data - let the chart be empty to indicate real data issue
            e.printStackTrace();
        }
    }
    
    // Helper methods for object property access
    private static Object getObjectSafely(Object obj, String methodName) {
        return null;
    }
    
    private static Object getObjectSafely(Object obj, String methodName, Object... args) {
        return null;
    }
    
    /**
     * Only public no-argument methods are found by getMethod. A null return maps to "N/A". Any
     * failure, including a missing method or a null obj, comes back as "Error: " plus the
     * exception message.
     */
    private static String getObjectProperty(Object obj, String methodName) {
        try {
            Object result = obj.getClass().getMethod(methodName).invoke(obj);
            return result != null ? result.toString() : "N/A";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }
    
    private static Object createAnalysisFacade(Object wpiResult) {
        return null;
    }
    
    private static String formatDuration(String duration) {
        return duration;
    }
    
    private static String getWPIMetricName(String metricType, Object chartManager) {
        return null;
    }
    
    private static boolean extractRealWPIMetricData(Object wpiResult, org.jfree.data.xy.XYSeries series, 
                                                  String metricType, Object chartManager) {
        return false;
    }
    
    /**
     * Formats metric type to human-readable display name.
     */
    public static String getMetricDisplayName(String metricType) {
        // Keys are matched in lowercase, so "HITS/SEC" and "Duration" both resolve. The default
        // returns the input with its original casing, for example "failures". A null metricType
        // throws NullPointerException here, since nothing catches it.
        switch (metricType.toLowerCase()) {
            case "hits/sec": return "Hits/Sec";
            case "pages/sec": return "Pages/Sec";
            case "duration": return "Duration (sec)";
            case "bandwidth": return "Bandwidth (Mbps)";
            case "cases/min": return "Cases/Min";
            default: return metricType;
        }
    }
    
    /**
     * Extracts repository path from a SimpleTreeNode.
     */
    public static String extractRepositoryPath(SimpleTreeNode repositoryNode) {
        try {
            // A null node throws NullPointerException, which the catch turns into null. Node data
            // that is null or not RepositoryData also yields null.
            Object data = repositoryNode.getData();
            if (data instanceof com.peltanor.loadcompare.ui.model.RepositoryData) {
                com.peltanor.loadcompare.ui.model.RepositoryData repoData = 
                    (com.peltanor.loadcompare.ui.model.RepositoryData) data;
                return repoData.getFilePath();
            }
            return null;
        } catch (Exception e) {
            System.err.println("Error extracting repository path: " + e.getMessage());
            return null;
        }
    }
}
