package com.peltanor.loadcompare.ai.service;

import com.peltanor.loadcompare.ai.config.AIContextFileManager;
import com.peltanor.loadcompare.ai.model.AnalysisType;
import com.peltanor.loadcompare.ai.preferences.AIAnalysisPreferencePage;
import com.peltanor.loadcompare.core.data.AdapterFactory;
import com.peltanor.loadcompare.core.data.IWPIDataAdapter;
import com.peltanor.loadcompare.core.data.ServerMetricsDataExtractor;
import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds AI analysis prompts from load test results.
 */
public class ClaudeAIService implements AIReportService {

    private static final Logger logger = Logger.getLogger(ClaudeAIService.class.getName());

    private final DataLoadingService dataLoadingService = DataLoadingService.getInstance();
    /**
     * Keyed by the result object itself, so lookups depend on its equals and hashCode. Entries are
     * never removed in this class and live as long as the service. ConcurrentHashMap rejects null
     * keys with a NullPointerException.
     */
    private final Map<Object, Object> analysisFacadeCache = new ConcurrentHashMap<>();

    private final IWPIDataAdapter wpiAdapter;
    private final ServerMetricsDataExtractor serverMetricsExtractor;
    private String lastActualPromptSent;

    public ClaudeAIService() {
        // Initialize the adapter factory and get WPI adapter
        AdapterFactory adapterFactory = AdapterFactory.getInstance();
        this.wpiAdapter = adapterFactory.getAdapter();
        this.serverMetricsExtractor = new ServerMetricsDataExtractor();
    }

    /**
     * Builds the analysis prompt for a WPI load test result
     *
     * @param wpiResult The WPI result object to analyze
     * @return HTML-formatted prompt with the test metrics
     */
    @Override
    public String analyzeWpiResult(Object wpiResult) {
        return analyzeWpiResult(wpiResult, null);
    }

    @Override
    public String analyzeWpiResult(Object wpiResult, String customPrompt) {
        return analyzeWpiResult(wpiResult, customPrompt, null);
    }

    @Override
    public String analyzeWpiResult(Object wpiResult, String customPrompt, AnalysisType analysisType) {
        if (wpiResult == null) {
            return "<p>Error: No test result data provided</p>";
        }

        try {
            // Get or create analysis facade for this test run
            Object analysis = analysisFacadeCache.get(wpiResult);
            // A failed facade is not cached, so the next call tries to build it again.
            if (analysis == null) {
                analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                if (analysis != null) {
                    analysisFacadeCache.put(wpiResult, analysis);
                }
            }

            if (analysis == null) {
                return "<p>Error: Failed to create analysis facade</p>";
            }

            StringBuilder prompt = new StringBuilder();
            // Appended verbatim whenever it is non-null, even if blank, unlike the generate
            // methods, which drop blank text.
            if (customPrompt != null) {
                prompt.append(customPrompt).append("\n\n");
            }

            // Get user-level metric definitions and sets
            Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");

            prompt.append("Test Analysis Data:\n\n");

            // Append static metrics
            appendStaticMetrics(analysis, prompt, false); // false = single mode

            // Route to appropriate analysis method based on analysisType
            if (analysisType == AnalysisType.BACKEND) {
                // Backend data is read from the raw result, not the facade, and 0 selects
                // single-test heading depth. Every other analysisType, including null, takes the
                // frontend branch.
                appendBackendMetricsSection(wpiResult, prompt, 0);
            } else {
                // Default to frontend analysis
                appendFrontendMetricsSection(analysis, prompt, userLevelMetricDef, userLevelMetricSet, false);
            }

            // Store the actual prompt without HTML formatting for accurate display
            String promptText = prompt.toString();
            // Set only on success. Error returns leave the previously stored prompt in place.
            this.lastActualPromptSent = promptText;
            
            // Write prompt to file for debugging
            logPromptToFile(promptText, analysisType != null ? analysisType.toString() : "FRONTEND");
            
            // Format as HTML <pre> to preserve whitespace and prevent browser formatting
            return formatPromptAsHtml(promptText);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error analyzing WPI result", e);
            // Failures come back as an HTML error paragraph rather than an exception. A null
            // message shows as "null".
            return "<p>Error analyzing test result: " + e.getMessage() + "</p>";
        }
    }

    /**
     * Builds the comparison prompt for multiple load tests and returns it as HTML.
     *
     * @param wpiResults List of WPI result objects to analyze
     * @return HTML-formatted prompt comparing the load tests
     */
    @Override
    public String analyzeWpiResultComparison(List<Object> wpiResults) {
        return analyzeWpiResultComparison(wpiResults, null);
    }

    @Override
    public String analyzeWpiResultComparison(List<Object> wpiResults, String customPrompt) {
        return analyzeWpiResultComparison(wpiResults, customPrompt, null);
    }

    @Override
    public String analyzeWpiResultComparison(List<Object> wpiResults, String customPrompt, AnalysisType analysisType) {
        if (wpiResults == null || wpiResults.isEmpty()) {
            return "<p>Error: No test results provided for comparison</p>";
        }

        try {
            // A single result goes through single mode. It gets no "## Test 1" heading and none of
            // the comparison-only static fields.
            if (wpiResults.size() == 1) {
                return analyzeWpiResult(wpiResults.get(0), customPrompt, analysisType);
            }

            StringBuilder prompt = new StringBuilder();
            if (customPrompt != null) {
                prompt.append(customPrompt).append("\n\n");
            }

            prompt.append("Test Comparison Analysis:\n\n");

            for (int i = 0; i < wpiResults.size(); i++) {
                Object wpiResult = wpiResults.get(i);
                // A null element throws here, because ConcurrentHashMap rejects null keys, and the
                // whole comparison then returns the error paragraph.
                Object analysis = analysisFacadeCache.get(wpiResult);
                if (analysis == null) {
                    analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                    if (analysis != null) {
                        analysisFacadeCache.put(wpiResult, analysis);
                    }
                }

                // A result whose facade cannot be built is skipped, but numbering keeps its list
                // position, so the output can read Test 1 then Test 3.
                if (analysis != null) {
                    prompt.append("## Test ").append(i + 1).append(":\n\n");

                    // Append static metrics
                    appendStaticMetrics(analysis, prompt, true); // true = comparison mode

                    // Route to appropriate analysis method based on analysisType
                    if (analysisType == AnalysisType.BACKEND) {
                        // Backend analysis mode
                        appendBackendMetricsSection(wpiResult, prompt, i + 1);
                    } else {
                        // Default to frontend analysis
                        // Add user-level metrics by metric name
                        Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
                        Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");
                        appendFrontendMetricsSection(analysis, prompt, userLevelMetricDef, userLevelMetricSet, true);
                    }

                    prompt.append("\n");
                }
            }

            // Store the actual prompt without HTML formatting for accurate display
            String promptText = prompt.toString();
            this.lastActualPromptSent = promptText;
            
            // Write prompt to file for debugging
            logPromptToFile(promptText, analysisType != null ? analysisType.toString() : "FRONTEND");
            
            // Format as HTML <pre> to preserve whitespace and prevent browser formatting
            return formatPromptAsHtml(promptText);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error analyzing WPI result comparison", e);
            // Same contract as the single-result method: errors are returned as HTML, never
            // thrown.
            return "<p>Error analyzing comparison: " + e.getMessage() + "</p>";
        }
    }

    /**
     * Checks if the AI service is available.
     *
     * @return always true
     */
    @Override
    public boolean isServiceAvailable() {
        // Constant, with no checks made.
        return true;
    }

    /**
     * Gets the last generated prompt (without HTML formatting)
     */
    public String getLastActualPromptSent() {
        // Null until the first prompt has been built successfully.
        return lastActualPromptSent;
    }

    /**
     * Generates a frontend performance analysis prompt.
     * Uses the frontend-specific prompt template.
     *
     * @param wpiResults List of WPI result objects to analyze
     * @param customText The user's custom text to append
     * @return The generated frontend prompt
     */
    public String generateFrontendPrompt(List<Object> wpiResults, String customText) {
        // Unlike the analyze methods, bad input and failures throw here, and the result is plain
        // text, not HTML.
        if (wpiResults == null || wpiResults.isEmpty()) {
            throw new IllegalArgumentException("No test results provided");
        }

        try {
            // Read frontend-specific template
            String templateContent = AIContextFileManager.readPromptFromFile(AnalysisType.FRONTEND);

            // The prompt is built as template, then custom text, then data. A blank template or
            // blank custom text is left out.
            StringBuilder prompt = new StringBuilder();
            
            // Add frontend template
            if (templateContent != null && !templateContent.trim().isEmpty()) {
                prompt.append(templateContent).append("\n\n");
            }

            // Add user's custom text if provided
            if (customText != null && !customText.trim().isEmpty()) {
                prompt.append(customText).append("\n\n");
            }

            // Add test data (without HTML wrapper)
            if (wpiResults.size() == 1) {
                Object wpiResult = wpiResults.get(0);
                Object analysis = analysisFacadeCache.get(wpiResult);
                if (analysis == null) {
                    analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                    if (analysis != null) {
                        analysisFacadeCache.put(wpiResult, analysis);
                    }
                }

                // If the facade cannot be built, the prompt holds only the template and custom
                // text, with no error line.
                if (analysis != null) {
                    prompt.append("Test Analysis Data:\n\n");
                    appendStaticMetrics(analysis, prompt, false); // false = single mode

                    Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
                    Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");
                    appendFrontendMetricsSection(analysis, prompt, userLevelMetricDef, userLevelMetricSet, false);
                }
            } else {
                prompt.append("Test Comparison Data:\n\n");
                for (int i = 0; i < wpiResults.size(); i++) {
                    Object wpiResult = wpiResults.get(i);
                    
                    System.out.println("Processing test " + (i + 1) + ": " + wpiResult);
                    
                    Object analysis = analysisFacadeCache.get(wpiResult);
                    if (analysis == null) {
                        System.out.println("Creating analysis facade for test " + (i + 1));
                        analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                        if (analysis != null) {
                            analysisFacadeCache.put(wpiResult, analysis);
                            System.out.println("Analysis facade created successfully for test " + (i + 1));
                        } else {
                            System.out.println("Failed to create analysis facade for test " + (i + 1));
                        }
                    }

                    if (analysis != null) {
                        prompt.append("Test ").append(i + 1).append(":\n");
                        appendStaticMetrics(analysis, prompt, true); // true = comparison mode

                        Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
                        Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");
                        appendFrontendMetricsSection(analysis, prompt, userLevelMetricDef, userLevelMetricSet, true);

                        prompt.append("\n");
                    } else {
                        System.out.println("WARNING: No analysis available for test " + (i + 1));
                    }
                }
            }

            String promptText = prompt.toString();
            this.lastActualPromptSent = promptText;
            
            // Write prompt to file for debugging
            logPromptToFile(promptText, "FRONTEND");
            
            return promptText;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error generating frontend prompt", e);
            // Every failure is rethrown with the original exception as its cause. This includes a
            // null list element rejected by the cache.
            throw new RuntimeException("Failed to generate frontend prompt: " + e.getMessage(), e);
        }
    }

    /**
     * Generates a backend performance analysis prompt.
     * Uses the backend-specific prompt template.
     *
     * @param wpiResults List of WPI result objects to analyze
     * @param customText The user's custom text to append
     * @return The generated backend prompt
     */
    public String generateBackendPrompt(List<Object> wpiResults, String customText) {
        if (wpiResults == null || wpiResults.isEmpty()) {
            throw new IllegalArgumentException("No test results provided");
        }

        // Same layout as generateFrontendPrompt, but each data section comes from
        // appendBackendMetricsSection.
        try {
            // Read backend-specific template
            String templateContent = AIContextFileManager.readPromptFromFile(AnalysisType.BACKEND);

            StringBuilder prompt = new StringBuilder();
            
            // Add backend template
            if (templateContent != null && !templateContent.trim().isEmpty()) {
                prompt.append(templateContent).append("\n\n");
            }

            // Add user's custom text if provided
            if (customText != null && !customText.trim().isEmpty()) {
                prompt.append(customText).append("\n\n");
            }

            // Add test data with backend metrics
            if (wpiResults.size() == 1) {
                Object wpiResult = wpiResults.get(0);
                Object analysis = analysisFacadeCache.get(wpiResult);
                if (analysis == null) {
                    analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                    if (analysis != null) {
                        analysisFacadeCache.put(wpiResult, analysis);
                    }
                }

                if (analysis != null) {
                    prompt.append("Test Analysis Data:\n\n");
                    appendStaticMetrics(analysis, prompt, false); // false = single mode
                    
                    // Add backend-specific metrics
                    appendBackendMetricsSection(wpiResult, prompt, 0);
                }
            } else {
                prompt.append("Test Comparison Data:\n\n");
                for (int i = 0; i < wpiResults.size(); i++) {
                    Object wpiResult = wpiResults.get(i);
                    
                    System.out.println("Backend: Processing test " + (i + 1) + ": " + wpiResult);
                    
                    Object analysis = analysisFacadeCache.get(wpiResult);
                    if (analysis == null) {
                        System.out.println("Backend: Creating analysis facade for test " + (i + 1));
                        analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                        if (analysis != null) {
                            analysisFacadeCache.put(wpiResult, analysis);
                            System.out.println("Backend: Analysis facade created successfully for test " + (i + 1));
                        } else {
                            System.out.println("Backend: Failed to create analysis facade for test " + (i + 1));
                        }
                    }

                    if (analysis != null) {
                        prompt.append("Test ").append(i + 1).append(":\n");
                        appendStaticMetrics(analysis, prompt, true); // true = comparison mode
                        
                        // Add backend-specific metrics
                        appendBackendMetricsSection(wpiResult, prompt, i + 1);
                        
                        prompt.append("\n");
                    } else {
                        System.out.println("Backend: WARNING - No analysis available for test " + (i + 1));
                    }
                }
            }

            String promptText = prompt.toString();
            this.lastActualPromptSent = promptText;
            
            // Write prompt to file for debugging
            logPromptToFile(promptText, "BACKEND");
            
            return promptText;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error generating backend prompt", e);
            throw new RuntimeException("Failed to generate backend prompt: " + e.getMessage(), e);
        }
    }

    /**
     * Formats a prompt as HTML with <pre> tags to preserve whitespace and line breaks.
     * 
     * @param prompt The prompt text to format
     * @return HTML string with prompt wrapped in <pre> tags
     */
    private String formatPromptAsHtml(String prompt) {
        // Escape HTML special characters to prevent rendering issues
        String escaped = prompt.replace("&", "&amp;")
                              .replace("<", "&lt;")
                              .replace(">", "&gt;")
                              .replace("\"", "&quot;")
                              .replace("'", "&#39;");
        
        // Wrap in <pre> to preserve whitespace
        return "<pre>" + escaped + "</pre>";
    }
    
    /**
     * Same delegation as invokeMethodSafely below. The two names are interchangeable.
     */
    private Object getObjectSafely(Object obj, String methodName, Object... args) {
        return wpiAdapter.invokeMethodSafely(obj, methodName, args);
    }

    private Object invokeMethodSafely(Object obj, String methodName, Object... args) {
        return wpiAdapter.invokeMethodSafely(obj, methodName, args);
    }

    /**
     * Blank or unparseable text gives NaN, and callers append it as "NaN".
     */
    private double parseNumericValue(String str) {
        if (str == null || str.trim().isEmpty()) return Double.NaN;
        try {
            // Grouping commas are removed first, so "1,234" becomes 1234.0. Callers append the
            // double directly, so whole counts print with ".0".
            return Double.parseDouble(str.replaceAll(",", "").trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Extracts a specific user-level metric from the analysis
     *
     * @param analysis The analysis object
     * @param userLevelMetricDef The user level metric set definition
     * @param userLevelMetricSet The user level metric set
     * @param metricName The name of the metric to extract
     * @return Formatted string of the metric at different user levels
     */
    private String extractUserLevelMetric(Object analysis, Object userLevelMetricDef,
                                         Object userLevelMetricSet, String metricName) {
        try {
            // Walk the metric definitions (the names are not used)
            if (userLevelMetricDef != null) {
                try {
                    // This walk only calls the accessors. Their results are discarded and any
                    // failure is ignored.
                    Object numberDefsObj = getObjectSafely(userLevelMetricDef, "getNumberDefinitions");

                    if (numberDefsObj instanceof Integer) {
                        int numDefs = (Integer) numberDefsObj;

                        for (int i = 0; i < numDefs; i++) {
                            Object metricDef = getObjectSafely(userLevelMetricDef, "getDefinition", i);
                            if (metricDef != null) {
                                getObjectSafely(metricDef, "getName");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Proceed anyway, the findMetricIndex will do its own search
                }
            }

            // Use the adapter to find metric index and extract time series data
            if (wpiAdapter == null) {
                logger.warning("WPIAdapter not initialized");
                return null;
            }

            Integer metricIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, metricName);
            // A metric missing from the definition returns null, and the caller then leaves out
            // its whole heading.
            if (metricIndex == null) {
                logger.info("Metric '" + metricName + "' not found in definition");
                return null;
            }

            // Look for "User Level" metric to use as x-axis
            Integer userLevelIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, "User Level");
            // The fallback names are tried in this order, and the first one found becomes the
            // x-axis.
            if (userLevelIndex == null) {
                // Try alternative names
                String[] alternatives = {"Users", "USERS", "USER_LEVEL", "VIRTUAL_USERS", "Time"};
                for (String alt : alternatives) {
                    userLevelIndex = wpiAdapter.findMetricIndex(userLevelMetricDef, alt);
                    if (userLevelIndex != null) break;
                }
                if (userLevelIndex == null) {
                    logger.warning("Could not find user level metric index with any known names");
                    return null;
                }
            }

            // Extract time series data using the adapter
            double[][] timeSeries = wpiAdapter.extractTimeSeriesData(userLevelMetricSet, metricIndex, userLevelIndex);
            
            // Requires exactly two rows with a non-empty first row. Row 0 holds user levels and
            // row 1 holds the metric values.
            if (timeSeries == null || timeSeries.length != 2 || timeSeries[0].length == 0) {
                logger.warning("Could not extract time series data for " + metricName);
                return null;
            }

            if (timeSeries.length != 2 || timeSeries[0].length == 0) {
                logger.warning("Invalid time series data format for " + metricName);
                return null;
            }
            
            double[] userLevels = timeSeries[0];
            double[] values = timeSeries[1];

            // Format the data points
            StringBuilder dataPoints = new StringBuilder();

            // Create pairs and sort them
            List<DataPoint> sortedPoints = new ArrayList<>();
            // The loop length comes from the user-level row, so values must be at least that long.
            for (int i = 0; i < userLevels.length; i++) {
                double userLevel = userLevels[i];
                // The value is rescaled by a substring of the metric name, before the NaN filter.
                // Examples: "Avg Page Dur" 2500 gives 2.50 seconds; "Page Failure Rate" 0.034
                // gives 3.40 %; "Bandwidth Out" 1,250,000 gives 10.00 Mbps.
                double value = values[i];

                // Apply unit conversion if needed
                if (metricName.contains("Dur")) {
                    value = value / 1000.0; // Convert ms to seconds
                } else if (metricName.contains("Failure Rate")) {
                    value = value * 100.0; // Convert to percentage
                } else if (metricName.equals("Bandwidth Out")) {
                    value = (value / 1_000_000.0) * 8; // Convert bytes to Mbps
                }

                // Skip NaN user levels and values
                if (!Double.isNaN(userLevel) && !Double.isNaN(value)) {
                    // A point is kept only when both the user level and the converted value are
                    // numbers. A NaN in either drops just that point.
                    sortedPoints.add(new DataPoint(userLevel, value));
                }
            }

            // Sort by user level
            sortedPoints.sort((a, b) -> Double.compare(a.userLevel, b.userLevel));

            // Build the formatted string
            for (DataPoint point : sortedPoints) {
                String unit = getUnitForMetric(metricName);
                // The user level is truncated for the label, so 12.7 prints as "At 12 users".
                // Equal user levels stay as separate lines in their original order, because
                // List.sort is stable.
                dataPoints.append(String.format("- At %d users: %.2f %s\n",
                    (int)point.userLevel, point.value, unit));
            }

            return dataPoints.toString();

        } catch (Exception e) {
            logger.warning("Error extracting user-level metric '" + metricName + "': " + e.getMessage());
            return null;
        }
    }

    private static class DataPoint {
        final double userLevel;
        final double value;

        DataPoint(double userLevel, double value) {
            this.userLevel = userLevel;
            this.value = value;
        }
    }

    /**
     * Gets the appropriate unit for a metric
     */
    private String getUnitForMetric(String metricName) {
        // Tested in order, so names containing "Dur" get seconds before the "/sec" test runs.
        // "Hits/sec" and "Pages/second" get no unit, which leaves a trailing space on their lines.
        if (metricName.contains("Dur")) {
            return "seconds";
        } else if (metricName.contains("/sec") || metricName.contains("/second")) {
            return "";
        } else if (metricName.contains("Failure Rate")) {
            return "%";
        } else if (metricName.equals("Bandwidth Out")) {
            return "Mbps";
        }
        return "";
    }

    /**
     * Formats a metric name for display
     */
    private String formatMetricName(String metricName) {
        // Format common metric names
        if (metricName.equals("CPU")) return "CPU";
        if (metricName.equals("MEM")) return "Memory";
        if (metricName.equals("DISK_READ")) return "Disk Reads";
        if (metricName.equals("DISK_WRITE")) return "Disk Writes";
        if (metricName.equals("DISK_IO")) return "Disk I/O %";
        if (metricName.equals("IO")) return "Disk I/O %";
        if (metricName.equals("CTX_SWITCHES")) return "Context switches/Sec";
        if (metricName.equals("CTX")) return "Context switches/Sec";
        if (metricName.equals("SWITCHES")) return "Context switches/Sec";
        if (metricName.equals("NET_TX")) return "Bandwidth Out";
        if (metricName.equals("NET_RX")) return "Bandwidth In";
        if (metricName.equals("TX")) return "Bandwidth Out";
        if (metricName.equals("RX")) return "Bandwidth In";
        if (metricName.equals("QUEUE")) return "Process Queue Length";
        if (metricName.equals("TCP_CONN")) return "TCP Connections";
        if (metricName.equals("TCP_FAIL")) return "TCP Connection Failures";
        if (metricName.equals("PAGE_IN")) return "PageIns/sec";
        if (metricName.equals("PAGE_OUT")) return "PageOuts/sec";
        if (metricName.equals("STEAL")) return "Steal %";
        if (metricName.equals("CACHE_RATIO")) return "Cache Memory Allocation Ratio";
        if (metricName.equals("DISK_QUEUE")) return "Disk Queue";
        if (metricName.equals("DISK_SERVICE")) return "Avg Disk Service Time (ms)";
        if (metricName.equals("NET_PACKETS_SENT")) return "Network Packets sent/sec";
        if (metricName.equals("NET_PACKETS_RECV")) return "Network Packets received/sec";
        if (metricName.equals("PACKETS_TX")) return "Packets TX";
        if (metricName.equals("PACKETS_RX")) return "Packets RX";
        if (metricName.equals("TCP_RETRANS")) return "TCP Segments Retransmitted/sec";
        if (metricName.equals("NET_COLLISIONS")) return "Network Collisions";
        if (metricName.equals("MAJOR_FAULTS")) return "Major Page Faults/sec";
        return metricName.replace('_', ' '); // Fallback: replace underscores with spaces
    }

    /**
     * Formats a metric value based on metric type and units
     */
    private String formatMetricValue(String metricName, double value) {
        // Format based on metric type
        if (metricName.equals("CPU") || metricName.equals("MEM") || (metricName.contains("IO") && !metricName.equals("NET_COLLISIONS")) || metricName.equals("STEAL")) {
            return String.format("%.1f%%", value); // Percentages with 1 decimal
        }
        if (metricName.equals("CACHE_RATIO")) {
            return String.format("%.1f%%", value); // Cache ratio as percentage
        }
        if (metricName.equals("DISK_READ") || metricName.equals("DISK_WRITE")) {
            return String.format("%.1f/sec", value); // Disk I/O rates
        }
        if (metricName.equals("CTX_SWITCHES") || metricName.equals("CTX") || metricName.equals("SWITCHES")) {
            return String.format("%.0f", value); // Context switches as integers
        }
        if (metricName.equals("TX") || metricName.equals("RX") || metricName.equals("NET_TX") || metricName.equals("NET_RX")) {
            return String.format("%.0f", value); // Network traffic as integers
        }
        if (metricName.equals("DISK_SERVICE")) {
            return String.format("%.1fms", value); // Disk service time in milliseconds
        }
        if (metricName.equals("NET_PACKETS_SENT") || metricName.equals("NET_PACKETS_RECV")) {
            return String.format("%.0f/sec", value); // Network packets per second
        }
        if (metricName.equals("PAGE_IN") || metricName.equals("PAGE_OUT") || metricName.equals("MAJOR_FAULTS") || metricName.equals("TCP_RETRANS")) {
            return String.format("%.1f/sec", value); // Per-second rates with 1 decimal
        }
        if (metricName.equals("QUEUE") || metricName.equals("DISK_QUEUE") || metricName.equals("TCP_CONN") ||
            metricName.equals("TCP_FAIL") || metricName.equals("NET_COLLISIONS") || metricName.equals("PACKETS_TX") || metricName.equals("PACKETS_RX")) {
            return String.format("%.0f", value); // Counts as integers
        }
        // Default
        return String.format("%.1f", value);
    }

    // Server name and metric type parsed from a "<server name>_<metric type>" key
    private static class ServerMetricKey {
        final String serverName;
        final String metricType;

        ServerMetricKey(String serverName, String metricType) {
            this.serverName = serverName;
            this.metricType = metricType;
        }
    }

    /**
     * Parses a key of the form "<server name>_<metric type>" into
     * server name and metric type
     */
    private ServerMetricKey parseServerMetricKey(String key) {
        // Server names may contain underscores, so when a known domain suffix is
        // present the split is made at the first underscore after that suffix
        int domainEnd = -1;

        // Suffixes are tried in array order, and the first one found anywhere after position 0
        // wins, even if another suffix appears earlier in the key. Example: in
        // "web_01.example.com_CPU", ".com" ends at index 18, and the next underscore splits the
        // key into server "web_01.example.com" and metric "CPU".
        String[] domainPatterns = {".edu", ".com", ".org", ".net", ".gov", ".local"};
        for (String pattern : domainPatterns) {
            int idx = key.indexOf(pattern);
            if (idx > 0) {
                domainEnd = idx + pattern.length();
                break;
            }
        }

        // A suffix only counts if something follows it. When the suffix ends the key, the
        // first-underscore split below is used instead.
        if (domainEnd > 0 && domainEnd < key.length()) {
            // Find the underscore after the domain
            int underscoreIdx = key.indexOf('_', domainEnd);
            if (underscoreIdx > 0) {
                String serverName = key.substring(0, underscoreIdx);
                String metricType = key.substring(underscoreIdx + 1);
                return new ServerMetricKey(serverName, metricType);
            }
            // A suffix with no underscore after it makes the whole key the server name, with an
            // empty metric type.
            return new ServerMetricKey(key, "");
        }

        // Fallback: split at the first underscore
        int firstUnderscore = key.indexOf('_');
        // Index 0 is excluded, so a key that starts with "_" is kept whole as the server name.
        // Examples: "db1_MEM" gives "db1" and "MEM"; "app_node_CPU" gives "app" and "node_CPU".
        if (firstUnderscore > 0) {
            String serverName = key.substring(0, firstUnderscore);
            String metricType = key.substring(firstUnderscore + 1);
            return new ServerMetricKey(serverName, metricType);
        }

        // If no underscore found, assume it's just a server name with no metric
        return new ServerMetricKey(key, "");
    }

    /**
     * Appends static metrics (metrics that don't vary by user load level)
     * @param forComparison If true, includes additional fields for comparison (Duration, Max Users, Total Repeats, Peak Cases/Min, Start Time)
     */
    private void appendStaticMetrics(Object analysis, StringBuilder prompt, boolean forComparison) {
        // Lines always come out in this fixed order. Peak Transfer is appended as raw toString
        // text; Duration (milliseconds) is given in minutes and Start Time (epoch milliseconds) as
        // a date; the rest go through parseNumericValue. A null result from the reflective call
        // leaves its line out.
        Object value;

        // Duration (for comparison mode)
        if (forComparison) {
            value = invokeMethodSafely(analysis, "getDuration");
            if (value != null) {
                prompt.append("- Duration: ").append(String.format("%.1f minutes",
                        parseNumericValue(value.toString()) / 60000)).append("\n");
            }
        }

        // Max Users (for comparison mode)
        if (forComparison) {
            value = invokeMethodSafely(analysis, "getMaxUsers");
            if (value != null) {
                prompt.append("- Max Users: ").append(parseNumericValue(value.toString())).append("\n");
            }
        }

        // Total Repeats (for comparison mode)
        if (forComparison) {
            value = invokeMethodSafely(analysis, "getTotalRepeats");
            if (value != null) {
                prompt.append("- Total Repeats: ").append(parseNumericValue(value.toString())).append("\n");
            }
        }

        // Total Hits
        value = invokeMethodSafely(analysis, "getTotalHits");
        if (value != null) {
            prompt.append("- Total Hits: ").append(parseNumericValue(value.toString())).append("\n");
        }

        // Peak Hits/Sec
        value = invokeMethodSafely(analysis, "getPeakHitsSec");
        if (value != null) {
            prompt.append("- Peak Hits/Sec: ").append(parseNumericValue(value.toString())).append("\n");
        }

        // Peak Cases/Min (for comparison mode)
        if (forComparison) {
            value = invokeMethodSafely(analysis, "getPeakCasesMin");
            if (value != null) {
                prompt.append("- Peak Cases/Min: ").append(parseNumericValue(value.toString())).append("\n");
            }
        }

        // Peak Transfer Speed
        value = invokeMethodSafely(analysis, "getPeakTransferSpeed");
        if (value != null) {
            prompt.append("- Peak Transfer: ").append(value).append("\n");
        }

        // Total Failures
        value = invokeMethodSafely(analysis, "getTotalFailures");
        if (value != null) {
            prompt.append("- Total Failures: ").append(parseNumericValue(value.toString())).append("\n");
        }

        // Start Time (for comparison mode)
        if (forComparison) {
            value = invokeMethodSafely(analysis, "getStartTime");
            if (value != null) {
                prompt.append("- Start Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm z")
                        .format(new Date((long) parseNumericValue(value.toString())))).append("\n");
            }
        }
    }

    /**
     * Appends frontend metrics section (metrics by user load level)
     * @param isComparison If true, uses deeper heading levels for the per-test section
     */
    private void appendFrontendMetricsSection(Object analysis, StringBuilder prompt, Object userLevelMetricDef,
                                             Object userLevelMetricSet, boolean isComparison) {
        prompt.append("\n");
        // In single mode this heading is ## and each metric is ###. In comparison mode they are
        // ### and ####, one level under the per-test heading.
        if (isComparison) {
            prompt.append("### Metrics by User Load Level:\n\n");
        } else {
            prompt.append("## Metrics by User Load Level:\n\n");
        }

        // Both the definition and the set are needed. Otherwise only a single placeholder line is
        // written.
        if (userLevelMetricSet != null && userLevelMetricDef != null) {
            // Metrics to extract
            String[] metricsToExtract = {
                "Avg Page Dur", "Min Page Dur", "Max Page Dur",
                "Hits/sec", "Pages/second", "Page Failure Rate",
                "Bandwidth Out"
            };

            for (String metric : metricsToExtract) {
                String data = extractUserLevelMetric(analysis, userLevelMetricDef, userLevelMetricSet, metric);
                // Metrics with no data are left out entirely, heading included.
                if (data != null && !data.isEmpty()) {
                    if (isComparison) {
                        prompt.append("#### ").append(metric).append(":\n");
                    } else {
                        prompt.append("### ").append(metric).append(":\n");
                    }
                    prompt.append(data).append("\n");
                }
            }
        } else {
            prompt.append("- User-level metric data not available\n");
        }
    }

    /**
     * Appends backend metrics section (server metrics by user load level)
     *
     * @param wpiResult The WPI result object containing server monitoring data
     * @param prompt The StringBuilder to append to
     * @param testIndex The 1-based index of the test in a comparison, or 0 for a single test (used for heading level)
     */
    private void appendBackendMetricsSection(Object wpiResult, StringBuilder prompt, int testIndex) {
        // Empty for a single test, where testIndex is 0.
        String debugPrefix = testIndex > 0 ? "Test " + testIndex + " " : "";

        // Heading goes inside the per-test section
        String heading = testIndex > 0 ? "### Server Metrics by User Load Level:\n\n" : "## Server Metrics by User Load Level:\n\n";
        // Comparison mode uses one heading level deeper, so the section sits under the caller's
        // per-test heading.
        prompt.append("\n").append(heading);

        try {
            // Extract server metrics by user level
            Map<String, double[][]> serverMetrics = serverMetricsExtractor.extractServerMetricsByUserLevel(wpiResult);

            // A null or empty map gives a single placeholder line under the heading, not an error.
            if (serverMetrics == null || serverMetrics.isEmpty()) {
                prompt.append("- No server monitoring data available\n");
                return;
            }

            // Reorganize data by user level
            // Structure: userLevel -> (serverName -> metricType -> value)
            Map<Integer, Map<String, Map<String, Double>>> userLevelData = new TreeMap<>();

            // Check if server name anonymization is enabled
            // Try to read from preferences, or use system property for standalone testing
            boolean anonymize = false;
            // Anonymization is off by default. The system property is read only when the
            // preference lookup throws.
            try {
                anonymize = AIAnalysisPreferencePage.shouldAnonymizeServerNames();
            } catch (Exception e) {
                // Preferences not available (e.g., running standalone test)
                // Check system property instead
                String prop = System.getProperty("wploadcompare.ai.anonymizeServers");
                if (prop != null) {
                    anonymize = Boolean.parseBoolean(prop);
                }
            }

            // Parse all keys and their data
            for (Map.Entry<String, double[][]> entry : serverMetrics.entrySet()) {
                String key = entry.getKey();
                ServerMetricKey parsed = parseServerMetricKey(key);
                String serverName = parsed.serverName;

                // Anonymize server name if preference is set
                if (anonymize && serverName != null) {
                    // Runs after parsing, so only the server part of the key is replaced. The
                    // replaced name then becomes the grouping key for the output lines.
                    serverName = ServerNameAnonymizer.getInstance().anonymize(serverName);
                }

                String metricType = parsed.metricType;
                double[][] data = entry.getValue();

                // An entry without both rows is skipped silently. It is not reported in the
                // prompt.
                if (data == null || data.length < 2 || data[0] == null || data[1] == null) {
                    continue;
                }

                // data[0] = userLevels, data[1] = metricValues
                for (int i = 0; i < Math.min(data[0].length, data[1].length); i++) {
                    // The cast truncates toward zero, so samples at 9.4 and 9.9 users both land at
                    // level 9. A later sample for the same level, server and metric overwrites the
                    // earlier one.
                    int userLevel = (int) data[0][i];
                    double value = data[1][i];

                    // Store in nested structure
                    final String server = serverName;
                    userLevelData
                        .computeIfAbsent(userLevel, k -> new LinkedHashMap<>())
                        .computeIfAbsent(server, k -> new LinkedHashMap<>())
                        .put(metricType, value);
                }
            }

            // Format the output by user level
            for (Map.Entry<Integer, Map<String, Map<String, Double>>> levelEntry : userLevelData.entrySet()) {
                int userLevel = levelEntry.getKey();
                prompt.append("At ").append(userLevel).append(" users:\n");

                Map<String, Map<String, Double>> serversAtLevel = levelEntry.getValue();

                for (Map.Entry<String, Map<String, Double>> serverEntry : serversAtLevel.entrySet()) {
                    String serverName = serverEntry.getKey();
                    Map<String, Double> metrics = serverEntry.getValue();

                    prompt.append("  - ").append(serverName).append(": ");

                    // Format metrics for this server at this user level
                    boolean first = true;
                    for (Map.Entry<String, Double> metricEntry : metrics.entrySet()) {
                        String metricType = metricEntry.getKey();
                        Double value = metricEntry.getValue();

                        if (!first) {
                            prompt.append(", ");
                        }
                        first = false;

                        // Format metric name and value
                        String formattedName = formatMetricName(metricType);
                        // Every stored value came from a primitive double, so unboxing here never
                        // meets null.
                        String formattedValue = formatMetricValue(metricType, value);

                        prompt.append(formattedName).append(" ").append(formattedValue);
                    }

                    prompt.append("\n");
                }

                prompt.append("\n");
            }

        } catch (Exception e) {
            // Any failure keeps the lines already appended and adds this error line after them.
            // The exception never reaches the caller.
            logger.warning("Failed to extract server metrics for " + debugPrefix.trim() + ": " + e.getMessage());
            prompt.append("- Server metrics extraction failed: ").append(e.getMessage()).append("\n");
        }
    }

    /**
     * Logs the AI prompt to a debug file for troubleshooting
     *
     * @param prompt The prompt text
     * @param analysisType The type of analysis (BACKEND or FRONTEND)
     */
    private void logPromptToFile(String prompt, String analysisType) {
        try {
            // Create debug logs directory if it doesn't exist
            File debugDir = new File(System.getProperty("user.home") + "/Web Performance/WPLoadCompare/ai-debug-logs");
            if (!debugDir.exists()) {
                // The result of mkdirs is ignored. If the directory cannot be created, the
                // FileWriter below throws and the catch handles it.
                debugDir.mkdirs();
            }

            // Create timestamped filename
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Names have one-second resolution. Two prompts of the same type within one second
            // share a file name, and FileWriter truncates, so the later prompt replaces the
            // earlier one.
            String timestamp = sdf.format(new Date());
            String filename = String.format("ai_prompt_%s_%s.txt", analysisType, timestamp);
            File promptFile = new File(debugDir, filename);

            // Write prompt to file
            try (PrintWriter writer = new PrintWriter(new FileWriter(promptFile))) {
                writer.println("=== AI PROMPT SENT TO CLAUDE ===");
                writer.println("Timestamp: " + new Date());
                writer.println("Analysis Type: " + analysisType);
                writer.println("Prompt Length: " + prompt.length() + " characters");
                writer.println("================================");
                writer.println();
                writer.print(prompt);
                writer.println();
                writer.println("=== END OF PROMPT ===");
            }

            logger.info("AI prompt logged to: " + promptFile.getAbsolutePath());
            // Also print to console for immediate visibility
            System.out.println("AI PROMPT LOGGED TO: " + promptFile.getAbsolutePath());

        } catch (Exception e) {
            // Logging never interrupts prompt generation. Errors only reach the logger and stderr.
            logger.log(Level.WARNING, "Failed to log AI prompt to file", e);
            System.err.println("Failed to log AI prompt: " + e.getMessage());
        }
    }
}
