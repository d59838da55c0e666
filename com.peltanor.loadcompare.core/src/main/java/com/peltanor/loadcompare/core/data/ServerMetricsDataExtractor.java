/*
 * Pulls per-server monitoring series out of load-test results that it reaches only through
 * reflection, and can re-express those series against user level instead of time. Each public
 * entry point accepts either a result object, recognised by a class name containing
 * LoadtestResult, or a repository whose getTestResultList supplies results, of which only the
 * first is used. A facade from DataLoadingService lists the servers. For each server, the set id
 * in its definition selects a metric set from the result's metric set map, and named metrics are
 * turned into two-row arrays keyed by server name plus a suffix. The user-level variant first
 * builds the time-based map, then reads a time-to-user-level series and linearly interpolates
 * every server series at those times. Failures are logged and produce empty, partial or null
 * results rather than exceptions.
 */
package com.peltanor.loadcompare.core.data;

import com.peltanor.loadcompare.core.service.DataLoadingService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dedicated service for extracting server monitoring data from WPI metric sets.
 */
public class ServerMetricsDataExtractor {
    private static final Logger logger = Logger.getLogger(ServerMetricsDataExtractor.class.getName());
    
    /**
     * Performs every reflective call, metric-name lookup and series extraction in this class. One
     * adapter is created per extractor and kept for the extractor's lifetime.
     */
    private final WPIDataAdapter wpiAdapter;
    /**
     * Shared service from getInstance that turns a test result into the analysis facade used for
     * server and user-level lookups.
     */
    private final DataLoadingService dataService;
    
    public ServerMetricsDataExtractor() {
        this.wpiAdapter = new WPIDataAdapter();
        this.dataService = DataLoadingService.getInstance();
    }
    
    /**
     * Checks if server metrics data is available in the given repository or LoadtestResult.
     */
    public boolean hasServerMetrics(Object repositoryOrResult) {
        // A null argument throws on getClass inside the try and ends in false, as does any other
        // exception, so this method never throws to its caller.
        try {
            logger.info("=== hasServerMetrics called ===");
            logger.info("Object class: " + repositoryOrResult.getClass().getName());
            
            // Debug what methods are available
            debugObjectMethods(repositoryOrResult);
            
            // If this is already a LoadtestResult, use it directly
            if (repositoryOrResult.getClass().getName().contains("LoadtestResult")) {
                // The test is a substring match on the fully qualified class name, so any class
                // whose name contains LoadtestResult takes this branch and skips the repository
                // lookup.
                logger.info("Direct LoadtestResult detected, creating facade directly");
                
                // Create analysis facade from LoadtestResult directly
                Object analysisFacade = dataService.createAnalysisFacade(repositoryOrResult);
                if (analysisFacade != null) {
                    // The return value of getServers is cast to List. A non-list value throws
                    // ClassCastException, which the outer catch turns into false.
                    List<?> servers = (List<?>) wpiAdapter.invokeMethodSafely(analysisFacade, "getServers");
                    boolean hasServers = servers != null && !servers.isEmpty();
                    logger.info("Server check result: " + hasServers + " (" + (servers != null ? servers.size() : 0) + " servers)");
                    return hasServers;
                } else {
                    logger.fine("Failed to create analysis facade from LoadtestResult");
                    return false;
                }
            }
            
            // FALLBACK: Try to handle as repository
            logger.info("Treating as repository, looking for test results");
            // Repository path: only the first entry of getTestResultList is inspected. A
            // repository whose first result has no servers therefore reports false, even if later
            // results have servers.
            Object testResults = wpiAdapter.invokeMethodSafely(repositoryOrResult, "getTestResultList");
            if (testResults == null) {
                logger.fine("No test results found in repository");
                return false;
            }
            
            // Get first test result
            Object firstResult = null;
            // The result list may arrive as a List or as an object array. Any other type, or an
            // empty collection, leaves firstResult null. A primitive array would fail the Object[]
            // cast and end in the catch.
            if (testResults instanceof List) {
                List<?> resultList = (List<?>) testResults;
                if (!resultList.isEmpty()) {
                    firstResult = resultList.get(0);
                }
            } else if (testResults.getClass().isArray()) {
                Object[] resultArray = (Object[]) testResults;
                if (resultArray.length > 0) {
                    firstResult = resultArray[0];
                }
            }
            
            if (firstResult == null) {
                logger.fine("No test results to check for server metrics");
                return false;
            }
            
            // Create analysis facade
            Object analysisFacade = dataService.createAnalysisFacade(firstResult);
            if (analysisFacade == null) {
                logger.fine("Failed to create analysis facade for server check");
                return false;
            }
            
            // Check if servers are available
            List<?> servers = (List<?>) wpiAdapter.invokeMethodSafely(analysisFacade, "getServers");
            boolean hasServers = servers != null && !servers.isEmpty();
            
            if (hasServers) {
                logger.fine("Server metrics available: " + servers.size() + " servers found");
            } else {
                logger.fine("No server metrics available");
            }
            
            return hasServers;
            
        } catch (Exception e) {
            // Exceptions are only logged at FINE, so under the default INFO logging level a
            // failure looks the same as having no servers.
            logger.fine("Error checking for server metrics: " + e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Returns server metrics correlated with user levels (user level as X-axis).
     */
    public Map<String, double[][]> extractServerMetricsByUserLevel(Object repositoryOrResult) {
        // Time-based extraction runs first. If no user-level progression can be found, this
        // returns the time-based map instead, so the X axis can still be time.
        return correlateServerMetricsWithUserLevels(repositoryOrResult);
    }
    
    /**
     * Extract all server metrics with time as X-axis values.
     */
    public Map<String, double[][]> extractServerMetrics(Object repositoryOrResult) {
        // Always passes false here, so the X column is the metric named Time in each server
        // definition.
        return extractServerMetricsInternal(repositoryOrResult, false); // false = use time
    }
    
    /**
     * Internal method that can return either time-based or user-level data
     * @param useUserLevel If true, returns user level vs metric; if false, returns time vs metric
     */
    private Map<String, double[][]> extractServerMetricsInternal(Object repositoryOrResult, boolean useUserLevel) {
        // The map is created before the try, so every early return and the catch hand back the
        // same instance. It is either empty or holds whatever servers finished before a failure.
        Map<String, double[][]> results = new HashMap<>();
        
        try {
            logger.info("=== extractServerMetrics called ===");
            logger.info("Object class: " + repositoryOrResult.getClass().getName());
            
            Object testResult = null;
            
            // Check if we're passing a LoadtestResult directly or a repository
            if (repositoryOrResult.getClass().getName().contains("LoadtestResult")) {
                // Direct LoadtestResult approach
                logger.info("Direct LoadtestResult detected, using it directly");
                // A direct result is used as is. extractServerData later reads its metric set map,
                // so the same object must serve both the facade and that lookup.
                testResult = repositoryOrResult;
            } else {
                // Treat as repository and take its first test result
                logger.info("Treating as repository, extracting test results");
                // As in hasServerMetrics, only the first test result of a repository is processed,
                // whether the list arrives as a List or an Object array.
                Object testResults = wpiAdapter.invokeMethodSafely(repositoryOrResult, "getTestResultList");
                if (testResults == null) {
                    logger.fine("No test results found in repository");
                    return results;
                }
                
                // Get first test result - handle both List and array types
                if (testResults instanceof List) {
                    List<?> resultList = (List<?>) testResults;
                    if (!resultList.isEmpty()) {
                        testResult = resultList.get(0);
                    }
                } else if (testResults.getClass().isArray()) {
                    Object[] resultArray = (Object[]) testResults;
                    if (resultArray.length > 0) {
                        testResult = resultArray[0];
                    }
                }
            }
            
            if (testResult == null) {
                logger.fine("No test result to process");
                return results;
            }
            
            // Create analysis facade
            Object analysisFacade = dataService.createAnalysisFacade(testResult);
            if (analysisFacade == null) {
                logger.warning("Failed to create analysis facade");
                return results;
            }
            
            // Every element of getServers must answer getName and getServerDefinition for
            // extractServerData. A bad server is handled inside that call and does not stop the
            // loop.
            List<?> servers = (List<?>) wpiAdapter.invokeMethodSafely(analysisFacade, "getServers");
            if (servers == null || servers.isEmpty()) {
                logger.info("No server monitoring data available - servers list is " + 
                               (servers == null ? "null" : "empty"));
                return results;
            }
            
            logger.info("Found " + servers.size() + " servers for metrics extraction");
            
            // Process each server
            int serverIndex = 0;
            // Servers are processed in list order into one shared map. Keys are the server name
            // plus a suffix, so two servers with the same name leave only the later server's
            // series.
            for (Object server : servers) {
                logger.info("Processing server " + (++serverIndex) + "/" + servers.size());
                extractServerData(server, testResult, results, useUserLevel);
            }
            
            logger.info("=== EXTRACTION COMPLETE ===");
            // Six is the number of suffixes extractServerData can write per server: _CPU, _MEM,
            // _CTX_SWITCHES, _DISK_IO, _NET_TX and _NET_RX. For 3 servers the logged bound is 18.
            logger.info("Total metrics extracted: " + results.size() + " (up to " + (servers.size() * 6) + " possible for CPU+MEM+CTX+DISK+TX+RX)");
            logger.info("Results map keys: " + results.keySet());
            
            // Debug: Show actual data ranges for each metric
            for (Map.Entry<String, double[][]> entry : results.entrySet()) {
                // An entry counts as valid in this report when it has at least two rows, and the
                // length of row 0 is its point count.
                double[][] data = entry.getValue();
                logger.info("  " + entry.getKey() + ": " + 
                               (data != null && data.length >= 2 ? data[0].length + " data points" : "null or invalid data"));
            }
            logger.info("=== END EXTRACTION RESULTS ===");
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to extract server metrics", e);
        }
        
        return results;
    }
    
    /**
     * Extracts all server data for timeline visualization from a server object.
     */
    private void extractServerData(Object server, Object testResult, Map<String, double[][]> results, boolean useUserLevel) {
        // The placeholder keeps the catch-block log readable when getName itself fails, or returns
        // a non-String that the cast rejects with ClassCastException.
        String serverName = "UNKNOWN";
        try {
            serverName = (String) wpiAdapter.invokeMethodSafely(server, "getName");
            logger.info("=== EXTRACTING DATA FOR SERVER: " + serverName + " ===");
            
            if (serverName == null) {
                logger.warning("Server has no name, skipping");
                return;
            }
            
            // Lookup chain: server, then definition, then set id, then the result's metric set
            // map, then getSet(setId). A null at any step skips this server without touching
            // results.
            Object serverDef = wpiAdapter.invokeMethodSafely(server, "getServerDefinition");
            if (serverDef == null) {
                logger.warning("No server definition for: " + serverName);
                return;
            }
            
            logger.info("Server definition found for: " + serverName);
            
            Object setId = wpiAdapter.invokeMethodSafely(serverDef, "getSetId");
            if (setId == null) {
                logger.warning("No set ID for server: " + serverName);
                return;
            }
            logger.info("Set ID for " + serverName + ": " + setId);
            
            // CRITICAL: Get metric set from MetricSetMap using setId
            Object metricSetMap = wpiAdapter.invokeMethodSafely(testResult, "getMetricSetMap");
            if (metricSetMap == null) {
                logger.warning("No MetricSetMap in test result for server: " + serverName);
                return;
            }
            
            logger.info("MetricSetMap found for server: " + serverName);
            
            Object metricSet = wpiAdapter.invokeMethodSafely(metricSetMap, "getSet", setId);
            if (metricSet == null) {
                logger.warning("No metric set found for server: " + serverName + " with setId: " + setId);
                return;
            }
            
            logger.info("Metric set found for server: " + serverName + " with setId: " + setId);
            
            // Find metric indices
            Integer cpuIndex = wpiAdapter.findMetricIndex(serverDef, "CPU %");
            Integer memIndex = wpiAdapter.findMetricIndex(serverDef, "OS Memory %");
            
            // Phase 1 metrics: try multiple naming variants (WPI API may use different names)
            Integer ctxSwitchIndex = wpiAdapter.findMetricIndex(serverDef, "Context switches/Sec");
            // Each fallback name is tried only while the earlier lookups returned null, so the
            // first listed name that the definition contains decides the index.
            if (ctxSwitchIndex == null) ctxSwitchIndex = wpiAdapter.findMetricIndex(serverDef, "Context Switches/sec");
            if (ctxSwitchIndex == null) ctxSwitchIndex = wpiAdapter.findMetricIndex(serverDef, "Context Switches");
            
            Integer diskIOIndex = wpiAdapter.findMetricIndex(serverDef, "Disk I/O Time %");
            // Names are tried in order, so a definition with both Disk Busy % and Avg Disk Service
            // Time (ms) uses Disk Busy %. Whichever name matches, the series is stored under
            // _DISK_IO.
            if (diskIOIndex == null) diskIOIndex = wpiAdapter.findMetricIndex(serverDef, "Disk IO Time %");
            if (diskIOIndex == null) diskIOIndex = wpiAdapter.findMetricIndex(serverDef, "Disk Busy %");
            if (diskIOIndex == null) diskIOIndex = wpiAdapter.findMetricIndex(serverDef, "Avg Disk Service Time (ms)");
            
            Integer netTxIndex = wpiAdapter.findMetricIndex(serverDef, "Bandwidth Out");
            // Bandwidth Out is preferred. The byte-counter names are tried only when it is absent,
            // and every variant lands under the same _NET_TX key.
            if (netTxIndex == null) netTxIndex = wpiAdapter.findMetricIndex(serverDef, "Bytes Sent/sec");
            if (netTxIndex == null) netTxIndex = wpiAdapter.findMetricIndex(serverDef, "Network Bytes Sent/sec");
            if (netTxIndex == null) netTxIndex = wpiAdapter.findMetricIndex(serverDef, "TX Bytes/sec");
            
            Integer netRxIndex = wpiAdapter.findMetricIndex(serverDef, "Bandwidth In");
            // Same ordered fallback as the transmit side. Any of these four names feeds the
            // _NET_RX key.
            if (netRxIndex == null) netRxIndex = wpiAdapter.findMetricIndex(serverDef, "Bytes Received/sec");
            if (netRxIndex == null) netRxIndex = wpiAdapter.findMetricIndex(serverDef, "Network Bytes Received/sec");
            if (netRxIndex == null) netRxIndex = wpiAdapter.findMetricIndex(serverDef, "RX Bytes/sec");
            
            // For user level mode, try to find User Level as X-axis, otherwise use Time
            Integer xAxisIndex = null;
            String xAxisName = null;
            
            // With useUserLevel, the X column is a user-count metric in this server's own
            // definition. The five alternatives are tried only after User Level misses, and
            // xAxisName records which one matched, for the logs.
            if (useUserLevel) {
                // Try to find User Level as X-axis
                xAxisName = "User Level";
                xAxisIndex = wpiAdapter.findMetricIndex(serverDef, "User Level");
                if (xAxisIndex == null) {
                    // If User Level not found, try some common alternatives
                    logger.info("'User Level' not found for server " + serverName + ", trying alternatives...");
                    String[] alternativeNames = {"Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS", "Virtual Users"};
                    for (String altName : alternativeNames) {
                        xAxisIndex = wpiAdapter.findMetricIndex(serverDef, altName);
                        if (xAxisIndex != null) {
                            logger.info("Found user level using alternative name: " + altName);
                            xAxisName = altName;
                            break;
                        }
                    }
                }
            } else {
                // Use Time as X-axis (default behavior)
                xAxisName = "Time";
                // Time mode needs a metric named exactly Time. If it is missing, xAxisIndex stays
                // null and no series at all is stored for this server.
                xAxisIndex = wpiAdapter.findMetricIndex(serverDef, "Time");
            }
            
            logger.info("Metric indices for " + serverName + ": CPU %=" + cpuIndex + ", OS Memory %=" + memIndex + ", " + xAxisName + "=" + xAxisIndex);
            logger.info("Phase 1 metric indices for " + serverName + ": Context switches/Sec=" + ctxSwitchIndex
                           + ", Disk I/O Time %=" + diskIOIndex + ", Bandwidth Out=" + netTxIndex + ", Bandwidth In=" + netRxIndex);
            
            // Extract CPU data
            if (cpuIndex != null && xAxisIndex != null) {
                logger.info("Attempting CPU extraction for " + serverName + " (cpuIndex=" + cpuIndex + ", " + xAxisName + "Index=" + xAxisIndex + ")");
                // The adapter receives the Y index first and the X index second. The rest of this
                // class reads row 0 of the result as X values and row 1 as metric values.
                double[][] cpuData = wpiAdapter.extractTimeSeriesData(metricSet, cpuIndex, xAxisIndex);
                
                // A series is stored only if it has at least two rows and a non-empty first row.
                // Otherwise its key is simply absent from results.
                if (cpuData != null && cpuData.length >= 2 && cpuData[0].length > 0) {
                    results.put(serverName + "_CPU", cpuData);
                    logger.info("SUCCESS: Extracted " + cpuData[0].length + " CPU data points for " + serverName);
                } else {
                    logger.warning("FAILED: CPU data extraction for " + serverName + " returned " + 
                        (cpuData == null ? "null" : "invalid data structure"));
                }
            } else {
                logger.warning("CPU metrics not available for " + serverName + " (cpuIndex=" + cpuIndex + ", " + xAxisName + "Index=" + xAxisIndex + ")");
            }
            
            // Extract memory data
            if (memIndex != null && xAxisIndex != null) {
                logger.info("Attempting Memory extraction for " + serverName + " (memIndex=" + memIndex + ", " + xAxisName + "Index=" + xAxisIndex + ")");
                double[][] memData = wpiAdapter.extractTimeSeriesData(metricSet, memIndex, xAxisIndex);
                
                if (memData != null && memData.length >= 2 && memData[0].length > 0) {
                    results.put(serverName + "_MEM", memData);
                    logger.info("SUCCESS: Extracted " + memData[0].length + " memory data points for " + serverName);
                } else {
                    logger.warning("FAILED: Memory data extraction for " + serverName + " returned " + 
                        (memData == null ? "null" : "invalid data structure"));
                }
            } else {
                logger.warning("Memory metrics not available for " + serverName + " (memIndex=" + memIndex + ", " + xAxisName + "Index=" + xAxisIndex + ")");
            }
            
            // Extract Phase 1 server metrics
            if (ctxSwitchIndex != null && xAxisIndex != null) {
                // Unlike CPU and memory, a missing index for this and the next three metrics logs
                // nothing here. The debug listing below reports those cases instead.
                logger.info("Attempting Context switches/Sec extraction for " + serverName);
                double[][] ctxData = wpiAdapter.extractTimeSeriesData(metricSet, ctxSwitchIndex, xAxisIndex);
                if (ctxData != null && ctxData.length >= 2 && ctxData[0].length > 0) {
                    results.put(serverName + "_CTX_SWITCHES", ctxData);
                    logger.info("SUCCESS: Extracted " + ctxData[0].length + " Context switches/Sec data points for " + serverName);
                } else {
                    logger.warning("FAILED: Context switches/Sec data extraction for " + serverName);
                }
            }
            if (diskIOIndex != null && xAxisIndex != null) {
                logger.info("Attempting Disk I/O Time extraction for " + serverName + " (diskIOIndex=" + diskIOIndex + ", xAxisIndex=" + xAxisIndex + ")");
                double[][] diskData = wpiAdapter.extractTimeSeriesData(metricSet, diskIOIndex, xAxisIndex);
                // Same validity rule as CPU: at least two rows and a non-empty X row, or nothing
                // is stored under _DISK_IO.
                if (diskData != null && diskData.length >= 2 && diskData[0].length > 0) {
                    results.put(serverName + "_DISK_IO", diskData);
                    logger.info("SUCCESS: Extracted " + diskData[0].length + " Disk I/O Time data points for " + serverName);
                } else {
                    logger.warning("FAILED: Disk I/O Time data extraction for " + serverName + " - data was " + 
                           (diskData == null ? "null" : "invalid structure (length=" + diskData.length + ")"));
                }
            }
            if (netTxIndex != null && xAxisIndex != null) {
                logger.info("Attempting Bandwidth Out extraction for " + serverName);
                double[][] txData = wpiAdapter.extractTimeSeriesData(metricSet, netTxIndex, xAxisIndex);
                if (txData != null && txData.length >= 2 && txData[0].length > 0) {
                    results.put(serverName + "_NET_TX", txData);
                    logger.info("SUCCESS: Extracted " + txData[0].length + " Bandwidth Out data points for " + serverName);
                } else {
                    logger.warning("FAILED: Bandwidth Out data extraction for " + serverName);
                }
            }
            if (netRxIndex != null && xAxisIndex != null) {
                logger.info("Attempting Bandwidth In extraction for " + serverName);
                double[][] rxData = wpiAdapter.extractTimeSeriesData(metricSet, netRxIndex, xAxisIndex);
                if (rxData != null && rxData.length >= 2 && rxData[0].length > 0) {
                    results.put(serverName + "_NET_RX", rxData);
                    logger.info("SUCCESS: Extracted " + rxData[0].length + " Bandwidth In data points for " + serverName);
                } else {
                    logger.warning("FAILED: Bandwidth In data extraction for " + serverName);
                }
            }
            
            // DEBUG: Show what metrics are actually available for this server
            if (diskIOIndex == null || ctxSwitchIndex == null || netTxIndex == null || netRxIndex == null) {
                // Runs when any of the four optional metrics is missing, even if the other three
                // were found. A CPU or memory miss alone does not trigger it.
                logger.info("Debugging available metrics for server: " + serverName);
                debugServerMetrics(serverDef, serverName);
            }
            
            logger.info("=== END SERVER " + serverName + " EXTRACTION ===");
            
        } catch (Exception e) {
            // Anything thrown here is caught, so the caller's loop continues with the next server.
            // Series already put for this server stay in results.
            logger.log(Level.SEVERE, "EXCEPTION during server data extraction for " + serverName, e);
        }
    }
    
    /**
     * Correlates server metrics with user levels by interpolating metric values at user level timestamps.
     * This replaces time-based X-axis with user level X-axis for server monitoring charts.
     */
    private Map<String, double[][]> correlateServerMetricsWithUserLevels(Object repositoryOrResult) {
        // Results keep the keys of the time-based map, but their X values become user levels.
        Map<String, double[][]> results = new HashMap<>();
        
        try {
            logger.info("=== CORRELATING SERVER METRICS WITH USER LEVELS ===");
            
            // 1. Extract time-based server metrics (existing functionality)
            Map<String, double[][]> timeBasedServerMetrics = extractServerMetrics(repositoryOrResult);
            if (timeBasedServerMetrics.isEmpty()) {
                logger.info("No time-based server metrics available for correlation");
                return results;
            }
            
            logger.info("Extracted " + timeBasedServerMetrics.size() + " time-based server metrics");
            
            // 2. Extract user level progression from performance metrics
            double[][] userLevelProgression = extractUserLevelProgression(repositoryOrResult);
            if (userLevelProgression == null || userLevelProgression.length < 2 || userLevelProgression[0].length == 0) {
                logger.warning("No user level progression data available - falling back to time-based data");
                // When no progression exists, the time-based map is returned as is. Callers can
                // then receive time on the X axis with no flag to tell them so.
                return timeBasedServerMetrics; // Return original time-based data
            }
            
            logger.info("Extracted user level progression with " + userLevelProgression[0].length + " data points");
            
            // 3. Correlate each metric with user levels by interpolation
            for (Map.Entry<String, double[][]> entry : timeBasedServerMetrics.entrySet()) {
                String metricKey = entry.getKey(); // e.g., "<server>_CPU", "<server>_MEM"
                double[][] timeBasedData = entry.getValue(); // [time][values]
                
                if (timeBasedData == null || timeBasedData.length < 2 || timeBasedData[0].length == 0) {
                    logger.warning("Skipping " + metricKey + " - invalid time-based data");
                    continue;
                }
                
                // Interpolate server metric values at user level timestamps
                double[][] correlatedData = interpolateServerMetricAtUserLevels(timeBasedData, userLevelProgression);
                
                // Metrics whose interpolation yields null are dropped, so results can hold fewer
                // keys than the time-based map.
                if (correlatedData != null && correlatedData.length >= 2 && correlatedData[0].length > 0) {
                    results.put(metricKey, correlatedData);
                    logger.info("Successfully correlated " + metricKey + " with " + correlatedData[0].length + " user level points");
                } else {
                    logger.warning("Failed to correlate " + metricKey + " with user levels");
                }
            }
            
            logger.info("=== USER LEVEL CORRELATION COMPLETE ===");
            logger.info("Successfully correlated " + results.size() + "/" + timeBasedServerMetrics.size() + " metrics");
            
        } catch (Exception e) {
            // An exception here returns whatever metrics were already correlated, not the
            // time-based map.
            logger.log(Level.SEVERE, "EXCEPTION during user level correlation", e);
        }
        
        return results;
    }
    
    /**
     * Extracts user level progression (time vs user level) from performance metrics.
     */
    private double[][] extractUserLevelProgression(Object repositoryOrResult) {
        try {
            logger.info("Extracting user level progression from performance metrics");
            
            // Get the LoadtestResult
            Object testResult = repositoryOrResult;
            if (!repositoryOrResult.getClass().getName().contains("LoadtestResult")) {
                // Try to extract from repository
                Object testResults = wpiAdapter.invokeMethodSafely(repositoryOrResult, "getTestResultList");
                // Unlike the other two resolvers, a null result list passes through here:
                // instanceof is false for null, and the array branch checks for null first.
                if (testResults instanceof List) {
                    List<?> resultList = (List<?>) testResults;
                    if (!resultList.isEmpty()) {
                        testResult = resultList.get(0);
                    }
                } else if (testResults != null && testResults.getClass().isArray()) {
                    Object[] resultArray = (Object[]) testResults;
                    if (resultArray.length > 0) {
                        testResult = resultArray[0];
                    }
                }
            }
            
            if (testResult == null) {
                logger.warning("No test result available for user level extraction");
                return null;
            }
            
            // Create analysis facade
            Object analysisFacade = dataService.createAnalysisFacade(testResult);
            if (analysisFacade == null) {
                logger.warning("Failed to create analysis facade for user level extraction");
                return null;
            }
            
            // Get user level metric set from facade
            Object userLevelMetricDef = wpiAdapter.invokeMethodSafely(analysisFacade, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = wpiAdapter.invokeMethodSafely(analysisFacade, "getUserLevelMetricSet");
            
            if (userLevelMetricDef == null || userLevelMetricSet == null) {
                logger.warning("No user level metric definition or set available");
                return null;
            }
            
            // Find time and user level indices
            Integer timeIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, "Time");
            Integer userLevelIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, "User Level");
            
            // If "User Level" not found, try alternatives
            if (userLevelIndex == null) {
                String[] alternativeNames = {"Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS", "Virtual Users"};
                for (String altName : alternativeNames) {
                    userLevelIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, altName);
                    if (userLevelIndex != null) {
                        logger.info("Found user level using alternative name: " + altName);
                        break;
                    }
                }
            }
            
            if (timeIndex == null || userLevelIndex == null) {
                logger.warning("Could not find time or user level indices in performance metrics " +
                               "(timeIndex=" + timeIndex + ", userLevelIndex=" + userLevelIndex + ")");
                return null;
            }
            
            // Extract user level progression data
            double[][] progressionData = wpiAdapter.extractTimeSeriesData(userLevelMetricSet, userLevelIndex, timeIndex);
            
            if (progressionData != null && progressionData.length >= 2 && progressionData[0].length > 0) {
                logger.info("Successfully extracted user level progression: " + progressionData[0].length + " points");
                return progressionData;
            } else {
                logger.warning("Failed to extract user level progression data");
                return null;
            }
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception extracting user level progression", e);
            return null;
        }
    }
    
    /**
     * Interpolates server metric values at user level timestamps by finding values between time data points.
     */
    private double[][] interpolateServerMetricAtUserLevels(double[][] timeBasedData, double[][] userLevelProgression) {
        try {
            // Row 0 of each input is the time axis. Both series must share the same time unit and
            // origin, because their values are compared directly.
            double[] serverTimes = timeBasedData[0];
            double[] serverValues = timeBasedData[1];
            double[] userLevelTimes = userLevelProgression[0];
            double[] userLevels = userLevelProgression[1];
            
            List<Double> resultUserLevels = new ArrayList<>();
            List<Double> resultServerValues = new ArrayList<>();
            
            // For each user level timestamp, interpolate the server metric value
            for (int i = 0; i < userLevelTimes.length; i++) {
                double targetTime = userLevelTimes[i];
                // userLevels is indexed over the length of the time row. A shorter user-level row
                // throws ArrayIndexOutOfBoundsException, and the catch returns null.
                double userLevel = userLevels[i];
                
                // Find interpolated server metric value at this timestamp
                double interpolatedValue = interpolateValueAtTime(serverTimes, serverValues, targetTime);
                
                // NaN marks samples with no usable value, for example when the server rows differ
                // in length. Those samples are skipped rather than plotted.
                if (!Double.isNaN(interpolatedValue)) {
                    // Pair user level (X-axis) with interpolated server metric (Y-axis)
                    resultUserLevels.add(userLevel);
                    resultServerValues.add(interpolatedValue);
                }
            }
            
            // An empty result becomes null, which the correlation loop treats as a failed metric
            // and omits.
            if (resultUserLevels.isEmpty()) {
                logger.warning("No interpolated values could be calculated");
                return null;
            }
            
            // Convert to arrays
            double[] userLevelArray = resultUserLevels.stream().mapToDouble(Double::doubleValue).toArray();
            double[] valueArray = resultServerValues.stream().mapToDouble(Double::doubleValue).toArray();
            
            // The layout matches the time-based data: row 0 is X (user level) and row 1 is the
            // interpolated metric.
            return new double[][] { userLevelArray, valueArray };
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception during interpolation", e);
            return null;
        }
    }
    
    /**
     * Linear interpolation of server metric value at a specific time.
     */
    private double interpolateValueAtTime(double[] times, double[] values, double targetTime) {
        // Mismatched or empty arrays give NaN for every target, which makes the caller return null
        // for the whole metric.
        if (times.length != values.length || times.length == 0) {
            return Double.NaN;
        }
        
        // Handle edge cases
        if (targetTime <= times[0]) {
            return values[0]; // Use first value if target is before all data
        }
        if (targetTime >= times[times.length - 1]) {
            return values[values.length - 1]; // Use last value if target is after all data
        }
        
        // Find the two points to interpolate between
        for (int i = 0; i < times.length - 1; i++) {
            if (targetTime >= times[i] && targetTime <= times[i + 1]) {
                // Linear interpolation: value = v1 + (v2 - v1) * (t - t1) / (t2 - t1)
                double t1 = times[i];
                double t2 = times[i + 1];
                double v1 = values[i];
                double v2 = values[i + 1];
                
                // Equal neighbouring timestamps can only enclose a target equal to both, so v1 is
                // the value at that time, and returning it avoids a division by zero.
                if (t2 == t1) {
                    return v1; // Avoid division by zero
                }
                
                double interpolatedValue = v1 + (v2 - v1) * (targetTime - t1) / (t2 - t1);
                return interpolatedValue;
            }
        }
        
        // Reached only when no segment encloses the target. This can happen with times that do not
        // ascend, or with a NaN target, since every comparison with NaN is false.
        return Double.NaN; // No enclosing interval found
    }
    
    /**
     * Debug helper to show what metrics are available for a server definition.
     */
    private void debugServerMetrics(Object serverDef, String serverName) {
        try {
            logger.info("=== DEBUGGING METRICS FOR SERVER: " + serverName + " ===");
            
            // The count must come back as an Integer. Any other type, including null, logs a
            // warning and lists nothing. Otherwise definitions are read by index from 0 to count -
            // 1, and only their names are logged.
            Object countObj = wpiAdapter.invokeMethodSafely(serverDef, "getNumberDefinitions");
            if (countObj instanceof Integer) {
                int count = (Integer) countObj;
                logger.info("Server " + serverName + " has " + count + " metric definitions");
                
                for (int i = 0; i < count; i++) {
                    Object metricDef = wpiAdapter.invokeMethodSafely(serverDef, "getDefinition", i);
                    if (metricDef != null) {
                        Object name = wpiAdapter.invokeMethodSafely(metricDef, "getName");
                        logger.info("  Metric " + i + ": " + name);
                    }
                }
            } else {
                logger.warning("Could not get metric count for server: " + serverName);
            }
            logger.info("=== END METRICS DEBUG FOR " + serverName + " ===");
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error debugging server metrics for " + serverName, e);
        }
    }
    
    // Helper method to see available methods
    public void debugObjectMethods(Object obj) {
        // Writes to standard output rather than the logger, so this listing ignores logging
        // configuration. hasServerMetrics calls it on every invocation.
        if (obj == null) {
            System.out.println("=== Object is null ===");
            return;
        }
        System.out.println("=== Available methods for " + obj.getClass().getName() + " ===");
        // getMethods returns public methods only, inherited ones included. Only zero-argument
        // methods whose names start with get are printed, along with their return type's simple
        // name.
        for (Method m : obj.getClass().getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0) {
                System.out.println("  - " + m.getName() + "() -> " + m.getReturnType().getSimpleName());
            }
        }
        System.out.println("=== End of methods ===");
    }
}
