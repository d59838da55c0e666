/*
 * Pulls server metric time series out of a load test result, or out of the first result of a
 * repository, reaching every object reflectively by method name through WPIDataAdapter. Both
 * public methods first build an ExtractionContext holding the test result, an analysis facade, its
 * servers, the metric set map and the user level definition and set. For each server, its metric
 * set is found through the set id, an x axis column is chosen (Time or a user level name), and
 * each metric becomes a pair of arrays. When user level mode falls back to Time, values are
 * re-sampled against a shared user level progression. Exceptions are logged and yield partial or
 * empty results instead of propagating.
 */
package com.peltanor.loadcompare.core.data;

import com.peltanor.loadcompare.core.service.DataLoadingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * No field is changed after construction, so one instance can serve repeated extraction calls
 * without leftover state between them.
 */
public class ServerMetricsDataExtractorV2 {
    
    private static final Logger logger = Logger.getLogger(ServerMetricsDataExtractorV2.class.getName());
    /**
     * All reflective access in this class goes through this adapter, and results from
     * invokeMethodSafely are checked for null before use.
     */
    private final WPIDataAdapter wpiAdapter = new WPIDataAdapter();
    
    /**
     * Bundles the objects resolved once per call, so the per-server loop does not repeat these
     * lookups; testResult and analysisFacade are always non-null here, while the other fields may
     * be null.
     */
    private static class ExtractionContext {
        final Object testResult;
        final Object analysisFacade;
        final List<?> servers;
        /**
         * Taken from the raw test result rather than the facade, and keyed by the set id that each
         * server definition reports.
         */
        final Object metricSetMap;
        /**
         * Definition and data of the user level metric set; both must be non-null before a user
         * level progression is built.
         */
        final Object userLevelMetricDef;
        final Object userLevelMetricSet;
        
        ExtractionContext(Object testResult, Object analysisFacade, List<?> servers,
                         Object metricSetMap, Object userLevelMetricDef, Object userLevelMetricSet) {
            this.testResult = testResult;
            this.analysisFacade = analysisFacade;
            this.servers = servers;
            this.metricSetMap = metricSetMap;
            this.userLevelMetricDef = userLevelMetricDef;
            this.userLevelMetricSet = userLevelMetricSet;
        }
    }
    
    /**
     * Tried first to build the analysis facade; when it is null or returns null, the facade is
     * built reflectively instead.
     */
    private DataLoadingService dataService = DataLoadingService.getInstance();
    
    /**
     * Reports the metric names in the first server's definition only; other servers are not
     * inspected. Returns an empty set when there is no context, no servers, no definition, or when
     * an exception occurs.
     */
    public Set<String> getAvailableServerMetrics(Object repositoryOrResult) {
        Set<String> availableMetrics = new HashSet<>();
        
        try {
            ExtractionContext context = createExtractionContext(repositoryOrResult);
            if (context == null || context.servers == null || context.servers.isEmpty()) {
                return availableMetrics;
            }
            
            Object firstServer = context.servers.get(0);
            Object serverDef = wpiAdapter.invokeMethodSafely(firstServer, "getServerDefinition");
            
            if (serverDef != null) {
                availableMetrics = discoverMetricsInDefinition(serverDef);
            }
            
            logger.fine("Available server metrics: " + availableMetrics);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error discovering available server metrics", e);
        }
        
        return availableMetrics;
    }

    /**
     * Collects metrics from every server that has a non-null name into one flat list. With
     * useUserLevel the x axis of each series is user level where it can be resolved, otherwise
     * Time. If an exception occurs partway, the metrics already gathered from earlier servers are
     * still returned.
     */
    public List<ServerMetric> extractServerMetrics(Object repositoryOrResult, boolean useUserLevel) {
        List<ServerMetric> metrics = new ArrayList<>();
        
        try {
            logger.info("=== Starting enhanced server metrics extraction ===");
            System.out.println("DEBUG: extractServerMetrics called with object type: " + (repositoryOrResult != null ? repositoryOrResult.getClass().getName() : "null"));
            System.out.println("DEBUG: useUserLevel = " + useUserLevel);
            
            ExtractionContext context = createExtractionContext(repositoryOrResult);
            if (context == null) {
                logger.warning("Failed to create extraction context");
                System.out.println("DEBUG: createExtractionContext returned NULL!");
                return metrics;
            }
            
            if (context.servers == null || context.servers.isEmpty()) {
                logger.info("No servers found in repository");
                System.out.println("DEBUG: No servers in context! servers = " + (context.servers == null ? "null" : "empty list"));
                return metrics;
            }
            
            logger.info("Found " + context.servers.size() + " servers for metrics extraction");
            System.out.println("DEBUG: Found " + context.servers.size() + " servers");
            
            // Computed once and attached to every ServerMetric, so series from different runs can
            // be told apart when compared.
            String testResultId = extractTestResultId(context.testResult);
            
            // Extract user level progression over time
            double[][] userLevelProgression = null;
            // The progression is built once per call and shared by every server; it stays null
            // when user level is off or either user level object is missing, which turns off
            // interpolation later.
            if (useUserLevel && context.userLevelMetricDef != null && context.userLevelMetricSet != null) {
                userLevelProgression = extractUserLevelProgression(context);
            }
            
            for (Object server : context.servers) {
                String serverName = (String) wpiAdapter.invokeMethodSafely(server, "getName");
                // A server without a name is skipped, because the name labels each metric it would
                // produce.
                if (serverName == null) {
                    System.out.println("DEBUG: Skipping server with null name");
                    continue;
                }
                
                logger.info("Processing server: " + serverName);
                System.out.println("DEBUG: Processing server: " + serverName);
                List<ServerMetric> serverMetrics = extractMetricsForServer(
                    server, serverName, context, testResultId, useUserLevel, userLevelProgression);
                
                metrics.addAll(serverMetrics);
                logger.info("Extracted " + serverMetrics.size() + " metrics from " + serverName);
            }
            
            logger.info("=== Extraction complete: " + metrics.size() + " total metrics ===");
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to extract server metrics", e);
        }
        
        return metrics;
    }
    
    /**
     * Accepts either a load test result, detected by its class name, or a container whose
     * getTestResultList returns a List or an Object array; only the first result is used. Returns
     * null when no result is found, the facade cannot be built, or any exception occurs.
     */
    private ExtractionContext createExtractionContext(Object repositoryOrResult) {
        try {
            Object testResult = null;
            
            System.out.println("DEBUG createExtractionContext: Input type: " + (repositoryOrResult != null ? repositoryOrResult.getClass().getName() : "null"));
            
            // If repositoryOrResult is already a LoadtestResult, use it directly
            String inputTypeName = repositoryOrResult.getClass().getName();
            // Detection is by substring of the runtime class name, so any class whose name
            // contains this text is used directly as the result.
            if (inputTypeName.contains("LoadtestResult")) {
                testResult = repositoryOrResult;
                System.out.println("DEBUG: Using passed LoadtestResult directly");
            } else {
                // Otherwise take the first test result from the repository
                System.out.println("DEBUG: Not a LoadtestResult, trying to extract from repository");
                Object testResults = wpiAdapter.invokeMethodSafely(repositoryOrResult, "getTestResultList");
                if (testResults instanceof List) {
                    List<?> resultList = (List<?>) testResults;
                    System.out.println("DEBUG: Found testResultList with " + resultList.size() + " results");
                    if (!resultList.isEmpty()) {
                        testResult = resultList.get(0);
                    }
                } else if (testResults != null && testResults.getClass().isArray()) {
                    // The cast holds only for arrays of reference types; an array of primitives
                    // would throw here, and the outer catch would then return null.
                    Object[] resultArray = (Object[]) testResults;
                    System.out.println("DEBUG: Found testResult array with " + resultArray.length + " results");
                    if (resultArray.length > 0) {
                        testResult = resultArray[0];
                    }
                } else {
                    System.out.println("DEBUG: getTestResultList returned: " + (testResults != null ? testResults.getClass().getName() : "null"));
                }
            }
            if (testResult == null) {
                System.out.println("DEBUG: No testResult could be obtained!");
                return null;
            }
            System.out.println("DEBUG: Have testResult of type: " + testResult.getClass().getName());
            
            Object analysisFacade = null;
            // The service route comes first; the reflective constructor below is used only if it
            // yields nothing.
            if (dataService != null) {
                analysisFacade = dataService.createAnalysisFacade(testResult);
            }
            
            if (analysisFacade == null) {
                try {
                    // getConstructor matches parameter types exactly, so the lookup uses the
                    // result's runtime class; if no such constructor exists, the context is
                    // abandoned and null is returned.
                    Class<?> facadeClass = Class.forName(
                        "com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade");
                    analysisFacade = facadeClass.getConstructor(testResult.getClass()).newInstance(testResult);
                } catch (Exception e) {
                    logger.warning("Failed to create analysis facade: " + e.getMessage());
                    return null;
                }
            }
            
            // Servers come from the facade, while the metric set map below comes from the raw test
            // result.
            List<?> servers = (List<?>) wpiAdapter.invokeMethodSafely(analysisFacade, "getServers");
            System.out.println("DEBUG: analysisFacade.getServers() returned: " + (servers != null ? ("List with " + servers.size() + " servers") : "null"));
            
            Object metricSetMap = wpiAdapter.invokeMethodSafely(testResult, "getMetricSetMap");
            Object userLevelMetricDef = wpiAdapter.invokeMethodSafely(
                analysisFacade, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = wpiAdapter.invokeMethodSafely(
                analysisFacade, "getUserLevelMetricSet");
            
            return new ExtractionContext(testResult, analysisFacade, servers,
                                        metricSetMap, userLevelMetricDef, userLevelMetricSet);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error creating extraction context", e);
            return null;
        }
    }
    
    /**
     * Reads getNumberDefinitions, then calls getDefinition(i) for i from 0 to count-1 and keeps
     * each name that is a String. A count that is not an Integer yields an empty set. Because a
     * HashSet is used, duplicate names collapse and iteration order differs from definition order.
     */
    private Set<String> discoverMetricsInDefinition(Object serverDef) {
        Set<String> metricNames = new HashSet<>();
        
        try {
            Object countObj = wpiAdapter.invokeMethodSafely(serverDef, "getNumberDefinitions");
            if (!(countObj instanceof Integer)) {
                return metricNames;
            }
            
            int count = (Integer) countObj;
            System.out.println("DEBUG: Server has " + count + " metric definitions");
            
            for (int i = 0; i < count; i++) {
                Object metricDef = wpiAdapter.invokeMethodSafely(serverDef, "getDefinition", i);
                if (metricDef != null) {
                    Object name = wpiAdapter.invokeMethodSafely(metricDef, "getName");
                    if (name instanceof String) {
                        metricNames.add((String) name);
                        System.out.println("  DEBUG: Discovered metric[" + i + "]: '" + (String) name + "'");
                    }
                }
            }
            
            logger.fine("Discovered " + metricNames.size() + " metrics in server definition");
            System.out.println("DEBUG: Total metrics discovered: " + metricNames.size());
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error discovering metrics", e);
        }
        
        return metricNames;
    }
    
    /**
     * Works in order: server definition, its set id, the matching metric set from the map, the
     * metric names, the x axis column, then one series per metric. A missing link returns an empty
     * list, and an exception returns whatever was added before it.
     */
    private List<ServerMetric> extractMetricsForServer(Object server, String serverName,
                                                      ExtractionContext context,
                                                      String testResultId,
                                                      boolean useUserLevel,
                                                      double[][] userLevelProgression) {
        List<ServerMetric> metrics = new ArrayList<>();
        
        System.out.println("\n=== DEBUG extractMetricsForServer START for server: " + serverName + " ===");
        
        try {
            Object serverDef = wpiAdapter.invokeMethodSafely(server, "getServerDefinition");
            if (serverDef == null) {
                System.out.println("DEBUG FAIL: serverDef is NULL for server " + serverName);
                return metrics;
            }
            System.out.println("DEBUG: serverDef obtained: " + serverDef.getClass().getName());
            
            Object setId = wpiAdapter.invokeMethodSafely(serverDef, "getSetId");
            // Both the set id and the map are needed to find this server's data, so either being
            // null ends extraction for this server.
            if (setId == null || context.metricSetMap == null) {
                System.out.println("DEBUG FAIL: setId=" + setId + ", metricSetMap=" + (context.metricSetMap != null ? "not-null" : "null"));
                return metrics;
            }
            System.out.println("DEBUG: setId=" + setId);
            
            Object metricSet = wpiAdapter.invokeMethodSafely(
                context.metricSetMap, "getSet", setId);
            if (metricSet == null) {
                System.out.println("DEBUG FAIL: metricSet is NULL for setId=" + setId);
                return metrics;
            }
            System.out.println("DEBUG: metricSet obtained: " + metricSet.getClass().getName());
            
            Set<String> availableMetrics = discoverMetricsInDefinition(serverDef);
            System.out.println("DEBUG: Server " + serverName + " has " + availableMetrics.size() + " available metrics: " + availableMetrics);
            
            Integer xAxisIndex = null;
            // The starting axis name follows the mode; it may be replaced below by an alternative
            // user level name or by Time.
            String xAxisName = useUserLevel ? "User Level" : "Time";
            
            // DIAGNOSTIC: Print all available metrics to find correct name
            System.out.println("DEBUG: Looking for xAxis '" + xAxisName + "' in " + availableMetrics.size() + " available metrics:");
            int idx = 0;
            for (String metric : availableMetrics) {
                System.out.println("  [" + idx + "] '" + metric + "'");
                if (metric.equalsIgnoreCase("Time") || metric.equalsIgnoreCase("User Level") || 
                    metric.equalsIgnoreCase("Users") || metric.equalsIgnoreCase("Virtual Users")) {
                    System.out.println("    -> POTENTIAL xAxis match!");
                }
                idx++;
            }
            
            // In user level mode, the primary name is tried first, then each
            // USER_LEVEL_ALTERNATIVES entry in list order, stopping at the first one found;
            // xAxisName then records the name that matched.
            if (useUserLevel) {
                xAxisIndex = wpiAdapter.findMetricIndex(serverDef, xAxisName);
                System.out.println("DEBUG: Tried primary name '" + xAxisName + "', index=" + xAxisIndex);
                if (xAxisIndex == null) {
                    System.out.println("DEBUG: Primary name failed, trying alternatives:");
                    for (String altName : ServerMetricConstants.USER_LEVEL_ALTERNATIVES) {
                        xAxisIndex = wpiAdapter.findMetricIndex(serverDef, altName);
                        System.out.println("  - Tried '" + altName + "', index=" + xAxisIndex);
                        if (xAxisIndex != null) {
                            xAxisName = altName;
                            break;
                        }
                    }
                }
            } else {
                xAxisIndex = wpiAdapter.findMetricIndex(serverDef, xAxisName);
                System.out.println("DEBUG: Looking for Time axis '" + xAxisName + "', index=" + xAxisIndex);
            }
            
            // When the server has no user level column, Time is tried instead. Switching to Time
            // is what later lets the metric be interpolated against the shared progression. With
            // no usable x axis at all, the server contributes nothing.
            if (xAxisIndex == null) {
                System.out.println("ERROR: Could not find xAxis '" + xAxisName + "' for server " + serverName);
                if (useUserLevel) {
                    // Fallback to Time axis
                    System.out.println("DEBUG: Falling back to Time axis since User Level not found");
                    xAxisName = "Time";
                    xAxisIndex = wpiAdapter.findMetricIndex(serverDef, xAxisName);
                    System.out.println("DEBUG: Time fallback result - xAxisName=" + xAxisName + ", index=" + xAxisIndex);
                }
                if (xAxisIndex == null) {
                    System.out.println("ERROR: Cannot extract metrics without xAxis! Returning empty.");
                    logger.warning("No " + xAxisName + " index found for server " + serverName);
                    return metrics;
                }
            }
            
            System.out.println("DEBUG: Successfully found xAxis '" + xAxisName + "' at index " + xAxisIndex);
            
            System.out.println("DEBUG: Processing " + availableMetrics.size() + " available metrics...");
            int metricsProcessed = 0;
            int metricsOfInterest = 0;
            int metricsExtracted = 0;
            
            // Iteration follows HashSet order, so the order of this server's metrics in the result
            // is not the definition order.
            for (String metricName : availableMetrics) {
                metricsProcessed++;
                if (!isMetricOfInterest(metricName)) {
                    System.out.println("  DEBUG: Skipping metric '" + metricName + "' - not of interest");
                    System.out.println("    -> Not CPU %: " + !("CPU %".equals(metricName)));
                    System.out.println("    -> Not OS Memory %: " + !("OS Memory %".equals(metricName)));
                    System.out.println("    -> Not in PHASE1: " + !ServerMetricConstants.PHASE1_METRICS.contains(metricName));
                    System.out.println("    -> Not in PHASE2: " + !ServerMetricConstants.PHASE2_METRICS.contains(metricName));
                    System.out.println("    -> Not in PHASE3: " + !ServerMetricConstants.PHASE3_METRICS.contains(metricName));
                    continue;
                }
                
                metricsOfInterest++;
                System.out.println("  DEBUG: Processing metric of interest: " + metricName);
                
                // The column index is looked up by name for each metric; a name that does not
                // resolve is skipped.
                Integer metricIndex = wpiAdapter.findMetricIndex(serverDef, metricName);
                if (metricIndex == null) {
                    System.out.println("    DEBUG: Could not find index for metric: " + metricName);
                    continue;
                }
                System.out.println("    DEBUG: Found metric index: " + metricIndex);
                
                // Row 0 holds the x axis values and row 1 the metric values, which is how the
                // interpolation reads them; fewer than two rows or an empty first row leaves
                // nothing to plot.
                double[][] data = wpiAdapter.extractTimeSeriesData(metricSet, metricIndex, xAxisIndex);
                if (data == null || data.length < 2 || data[0].length == 0) {
                    System.out.println("    DEBUG: No valid data extracted for metric: " + metricName + " (data=" + (data == null ? "null" : "length=" + data.length) + ")");
                    continue;
                }
                
                System.out.println("    DEBUG: Extracted data for metric: " + metricName + " (points=" + data[0].length + ")");
                
                // Apply user level interpolation if needed
                if (useUserLevel && userLevelProgression != null && "Time".equals(xAxisName)) {
                    // Runs only when user level was requested, a progression exists, and this
                    // server fell back to Time. A null result, meaning no point could be
                    // interpolated or an error occurred, drops the metric.
                    data = interpolateAtUserLevels(data, userLevelProgression);
                    if (data == null) continue;
                }
                
                // The mode flag passed here is the one requested by the caller, not derived from
                // the axis name finally resolved.
                ServerMetric metric = ServerMetric.create(
                    serverName, metricName, data, testResultId, useUserLevel);
                
                metrics.add(metric);
                metricsExtracted++;
                logger.fine("Successfully extracted " + metricName + " for " + serverName + 
                          " (" + metric.getDataPointCount() + " points)");
            }
            
            System.out.println("DEBUG: SUMMARY for " + serverName + ": processed=" + metricsProcessed + ", ofInterest=" + metricsOfInterest + ", extracted=" + metricsExtracted);
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting metrics for server " + serverName, e);
        }
        
        return metrics;
    }
    
    private boolean isMetricOfInterest(String metricName) {
        // Every metric is currently accepted
        return true;
    }
    
    private boolean isPhase2Enabled() {
        return true;
    }
    
    private boolean isPhase3Enabled() {
        return true;
    }
    
    /**
     * Builds the shared mapping from test time to user level out of the user level metric set: row
     * 0 holds the times and row 1 the user level at each time. Returns null when either column is
     * missing or on error, which turns off interpolation for every server in the call.
     */
    private double[][] extractUserLevelProgression(ExtractionContext context) {
        try {
            Integer timeIndex = null;
            Integer userLevelIndex = null;
            
            // Find Time and User Level within the user level metric set definition
            timeIndex = wpiAdapter.findMetricIndex(context.userLevelMetricDef, "Time");
            userLevelIndex = wpiAdapter.findMetricIndex(context.userLevelMetricDef, "User Level");
            
            // Try alternative names if not found
            if (userLevelIndex == null) {
                // Alternatives are tried in list order and the first match wins, the same order
                // used when resolving a server's axis.
                for (String altName : ServerMetricConstants.USER_LEVEL_ALTERNATIVES) {
                    userLevelIndex = wpiAdapter.findMetricIndex(context.userLevelMetricDef, altName);
                    if (userLevelIndex != null) break;
                }
            }
            
            if (timeIndex == null || userLevelIndex == null) {
                return null;
            }
            
            // Extract time series (User Level on y, Time on x)
            return wpiAdapter.extractTimeSeriesData(
                context.userLevelMetricSet, userLevelIndex, timeIndex);
                
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting user level progression", e);
            return null;
        }
    }
    
    /**
     * Re-samples a server's time series at each time point of the progression and pairs each value
     * with the user level at that time, so the x axis changes from time to user level. For
     * example, server times {0,10,20} with values {5,15,25} and progression times {5,15} with
     * levels {10,20} give {{10,20},{10,20}}.
     */
    private double[][] interpolateAtUserLevels(double[][] timeBasedData, 
                                               double[][] userLevelProgression) {
        try {
            // Extract arrays for interpolation
            double[] serverTimes = timeBasedData[0];
            double[] serverValues = timeBasedData[1];
            // The loop runs over userLevelTimes, so extra user levels are ignored, and a shorter
            // userLevels row throws, which the catch turns into a null result.
            double[] userLevelTimes = userLevelProgression[0];
            double[] userLevels = userLevelProgression[1];
            
            // Create result arrays
            List<Double> resultUserLevels = new ArrayList<>();
            List<Double> resultValues = new ArrayList<>();
            
            // For each time point in user level progression
            for (int i = 0; i < userLevelTimes.length; i++) {
                double targetTime = userLevelTimes[i];
                double userLevel = userLevels[i];
                
                // Find interpolated value at this time
                double interpolatedValue = interpolateValueAtTime(
                    serverTimes, serverValues, targetTime);
                
                // A NaN, whether from mismatched or empty server arrays or from NaN values in the
                // data, drops that point; if every point is dropped, null is returned.
                if (!Double.isNaN(interpolatedValue)) {
                    resultUserLevels.add(userLevel);
                    resultValues.add(interpolatedValue);
                }
            }
            
            if (resultUserLevels.isEmpty()) {
                return null;
            }
            
            // Convert to arrays
            double[] userLevelArray = resultUserLevels.stream()
                .mapToDouble(Double::doubleValue)
                .toArray();
            double[] valueArray = resultValues.stream()
                .mapToDouble(Double::doubleValue)
                .toArray();
            
            return new double[][]{userLevelArray, valueArray};
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error interpolating at user levels", e);
            return null;
        }
    }
    
    /**
     * Linear interpolation with clamping: a target at or before the first time returns the first
     * value, and one at or after the last time returns the last value, so nothing is extrapolated.
     * The binary search assumes times are sorted ascending.
     */
    private double interpolateValueAtTime(double[] times, double[] values, double targetTime) {
        // Handle edge cases
        if (times.length != values.length || times.length == 0) {
            return Double.NaN;
        }
        
        // If target time is before first data point, return first value
        if (targetTime <= times[0]) {
            return values[0];
        }
        
        // If target time is after last data point, return last value
        if (targetTime >= times[times.length - 1]) {
            return values[values.length - 1];
        }
        
        // Binary search for the two nearest points
        int left = 0;
        int right = times.length - 1;
        
        // Keeps times[left] <= target < times[right], which the clamps above make true at the
        // start. Example: times {0,10,20,30} with target 25 gives mid=1 so left=1, then mid=2 so
        // left=2, and the loop stops at left=2, right=3; the result lies halfway between values[2]
        // and values[3].
        while (left < right - 1) {
            int mid = (left + right) / 2;
            if (times[mid] <= targetTime) {
                left = mid;
            } else {
                right = mid;
            }
        }
        
        // Now left and right are consecutive indices with times[left] <= targetTime < times[right]
        double t1 = times[left];
        double t2 = times[right];
        double v1 = values[left];
        double v2 = values[right];
        
        // Avoid division by zero
        if (t2 == t1) {
            return v1;
        }
        
        // Linear interpolation
        return v1 + (v2 - v1) * (targetTime - t1) / (t2 - t1);
    }
    
    /**
     * Joins the result's name and start time with an underscore, e.g. name Run1 and a start time
     * whose toString is 1000 give Run1_1000. A missing name becomes unknown and a missing start
     * time becomes the current clock in milliseconds, so such ids differ between calls.
     */
    private String extractTestResultId(Object testResult) {
        try {
            Object name = wpiAdapter.invokeMethodSafely(testResult, "getName");
            Object startTime = wpiAdapter.invokeMethodSafely(testResult, "getStartTime");
            
            String nameStr = name != null ? name.toString() : "unknown";
            String timeStr = startTime != null ? startTime.toString() : 
                           String.valueOf(System.currentTimeMillis());
            
            return nameStr + "_" + timeStr;
        } catch (Exception e) {
            return "test_" + System.currentTimeMillis();
        }
    }
    
}
