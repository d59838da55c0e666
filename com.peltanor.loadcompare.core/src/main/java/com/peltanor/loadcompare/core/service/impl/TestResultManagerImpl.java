/*
 * Implements the test result manager on top of an analysis facade that the code reaches only by
 * class name and reflection. Single-metric requests go through extractMetricData, which notifies
 * listeners, builds a MetricData and fills it via extractDataFromWPI. That helper finds the column
 * index of the chosen metric and of the user level, reads both values from each sample and
 * converts units. extractAllMetrics, compareTestResults and hasMetricData all reuse
 * extractMetricData, so each fires the same listener events per metric; statistics, outlier
 * detection and the CSV, JSON and XML exporters work on data already built. The only mutable
 * shared state is the listener list, which the notify helpers walk while containing each
 * listener's exceptions.
 */
package com.peltanor.loadcompare.core.service.impl;

import com.peltanor.loadcompare.core.model.ComparisonData;
import com.peltanor.loadcompare.core.model.MetricData;
import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.ITestResultManager;
import com.peltanor.loadcompare.core.service.RepositoryException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of the ITestResultManager interface.
 * Provides methods for extracting, comparing, and analyzing test result data using WPI's analysis classes.
 */
public class TestResultManagerImpl implements ITestResultManager {
    
    /**
     * Listeners notified of extraction and comparison events. The copy-on-write list makes each
     * notify loop iterate a snapshot, so a listener that adds or removes listeners inside a
     * callback does not disturb the loop in progress.
     */
    private final List<IAnalysisListener> listeners = new CopyOnWriteArrayList<>();
    
    // Mapping of our metric types to WPI's metric names
    private static final Map<MetricType, String> WPI_METRIC_NAMES = createMetricNameMap();
    
    /**
     * Builds the fixed lookup from metric type to the column name used by the facade's metric
     * definition. The returned map is unmodifiable, and a type with no entry makes
     * extractDataFromWPI fail with "Unknown metric type".
     */
    private static Map<MetricType, String> createMetricNameMap() {
        Map<MetricType, String> map = new HashMap<>();
        map.put(MetricType.HITS_PER_SECOND, "Hits/sec");
        map.put(MetricType.PAGES_PER_SECOND, "Pages/second");
        map.put(MetricType.AVERAGE_DURATION, "Avg Page Dur");
        map.put(MetricType.BANDWIDTH, "Bandwidth Out");
        map.put(MetricType.FAILURES, "Page Failure Rate");
        map.put(MetricType.CASES_PER_MINUTE, "Cases/min");
        return Collections.unmodifiableMap(map);
    }
    
    /**
     * Once past the null check, listeners see extractionStarted, then either extractionCompleted
     * with the filled data or extractionFailed with the exception the caller is about to receive.
     */
    @Override
    public MetricData extractMetricData(TestResult testResult, Repository repository, 
                                       MetricType metricType, IProgressMonitor monitor) 
                                       throws RepositoryException {
        // The repository path is attached only when repository is non-null, because this same
        // check fires when repository is the null argument.
        if (testResult == null || repository == null || metricType == null) {
            throw new RepositoryException("Parameters cannot be null", 
                                         RepositoryException.ErrorType.INTERNAL_ERROR, 
                                         repository != null ? repository.getPath() : null);
        }
        
        // Create monitor if not provided
        SubMonitor subMonitor = SubMonitor.convert(monitor, 
            "Extracting " + metricType.getDisplayName() + " data", 100);
        
        // All 100 ticks go to the one child monitor handed to extractDataFromWPI, and the finally
        // block marks the monitor done whether extraction returns or throws. SubMonitor.convert
        // accepts a null monitor, which hasMetricData relies on.
        try {
            // Notify listeners
            notifyExtractionStarted(testResult, metricType);
            
            // Create metric data container
            MetricData metricData = new MetricData(
                metricType.getDisplayName(),
                getMetricUnit(metricType),
                testResult
            );
            
            // Extract data from WPI analysis facade
            extractDataFromWPI(testResult, metricType, metricData, subMonitor.newChild(100));
            
            // Notify completion
            notifyExtractionCompleted(testResult, metricType, metricData);
            
            return metricData;
            
        } catch (RepositoryException e) {
            // RepositoryExceptions are reported and rethrown unchanged so their error type reaches
            // the caller.
            notifyExtractionFailed(testResult, metricType, e);
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a runtime exception from building MetricData, is
            // wrapped as a data extraction error carrying the repository path and the original
            // cause.
            RepositoryException repoEx = new RepositoryException(
                "Failed to extract metric data: " + e.getMessage(),
                RepositoryException.ErrorType.DATA_EXTRACTION_ERROR,
                repository.getPath(),
                e
            );
            notifyExtractionFailed(testResult, metricType, repoEx);
            throw repoEx;
        } finally {
            subMonitor.done();
        }
    }
    
    /**
     * Extracts every MetricType with one monitor tick each, skipping failures instead of aborting,
     * so the returned map holds only the metrics that extracted and may be empty. Example: if
     * FAILURES throws, the map has every other type and the error is printed to standard error.
     */
    @Override
    public Map<MetricType, MetricData> extractAllMetrics(TestResult testResult, Repository repository,
                                                         IProgressMonitor monitor) throws RepositoryException {
        MetricType[] allTypes = MetricType.values();
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Extracting all metrics", allTypes.length);
        
        Map<MetricType, MetricData> results = new HashMap<>();
        
        for (MetricType metricType : allTypes) {
            // Cancellation is checked only between metrics, so a metric already in progress
            // finishes before the exception is thrown.
            if (subMonitor.isCanceled()) {
                throw new RepositoryException("Operation was cancelled",
                                            RepositoryException.ErrorType.CANCELLED,
                                            repository.getPath());
            }
            
            try {
                MetricData data = extractMetricData(testResult, repository, metricType, 
                                                   subMonitor.newChild(1));
                results.put(metricType, data);
            } catch (RepositoryException e) {
                // Log but continue with other metrics
                System.err.println("Failed to extract " + metricType.getDisplayName() + 
                                 " for " + testResult.getName() + ": " + e.getMessage());
            }
        }
        
        return results;
    }
    
    /**
     * Builds a ComparisonData for one metric across several test results, each read from the
     * repository mapped to it. Unlike extractAllMetrics, the first failing extraction aborts the
     * whole comparison, so the caller gets either every test result's data or an exception.
     */
    @Override
    public ComparisonData compareTestResults(List<TestResult> testResults,
                                            Map<TestResult, Repository> repositories,
                                            MetricType metricType,
                                            IProgressMonitor monitor) throws RepositoryException {
        if (testResults == null || testResults.isEmpty()) {
            throw new RepositoryException("Test results list cannot be null or empty",
                                         RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
        
        SubMonitor subMonitor = SubMonitor.convert(monitor, 
            "Comparing " + metricType.getDisplayName(), testResults.size());
        
        try {
            // Create comparison data container
            ComparisonData comparisonData = new ComparisonData(
                metricType.getDisplayName(),
                getMetricUnit(metricType),
                testResults
            );
            
            // Extract data from each test result
            for (TestResult testResult : testResults) {
                if (subMonitor.isCanceled()) {
                    throw new RepositoryException("Operation was cancelled",
                                                RepositoryException.ErrorType.CANCELLED,
                                                null);
                }
                
                // The lookup depends on TestResult's equals and hashCode, so the map must be keyed
                // by instances matching the list entries.
                Repository repository = repositories.get(testResult);
                if (repository == null) {
                    throw new RepositoryException(
                        "Repository not found for test result: " + testResult.getName(),
                        RepositoryException.ErrorType.INTERNAL_ERROR,
                        null
                    );
                }
                
                // Extract metric data for this test result
                MetricData metricData = extractMetricData(testResult, repository, 
                                                          metricType, subMonitor.newChild(1));
                
                // Add to comparison
                comparisonData.addMetricData(testResult, metricData);
            }
            
            // Notify completion
            notifyComparisonCompleted(testResults, metricType, comparisonData);
            
            return comparisonData;
            
        } catch (RepositoryException e) {
            // Cancellation, a missing repository and extraction errors all pass through unchanged;
            // notifyComparisonCompleted above is reached only when every test result was added.
            throw e;
        } catch (Exception e) {
            throw new RepositoryException(
                "Failed to compare test results: " + e.getMessage(),
                RepositoryException.ErrorType.DATA_EXTRACTION_ERROR,
                null,
                e
            );
        } finally {
            subMonitor.done();
        }
    }
    
    /**
     * Answers by running a full extraction with no progress monitor, so it costs as much as
     * extractMetricData and fires the same listener events. Any exception, including one from null
     * arguments, yields false, and an extraction that succeeds with no data points also yields
     * false.
     */
    @Override
    public boolean hasMetricData(TestResult testResult, Repository repository, MetricType metricType) {
        try {
            MetricData data = extractMetricData(testResult, repository, metricType, null);
            return data != null && data.hasData();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Checks each MetricType in declaration order, so the list keeps that order and one call
     * performs one full extraction per type.
     */
    @Override
    public List<MetricType> getAvailableMetrics(TestResult testResult, Repository repository) {
        List<MetricType> availableMetrics = new ArrayList<>();
        
        for (MetricType metricType : MetricType.values()) {
            if (hasMetricData(testResult, repository, metricType)) {
                availableMetrics.add(metricType);
            }
        }
        
        return availableMetrics;
    }
    
    /**
     * Returns min, max, average, count, stddev and median under those keys, or an empty map when
     * there are no points; count is stored as a double to fit the map's value type.
     */
    @Override
    public Map<String, Double> calculateStatistics(MetricData metricData) {
        Map<String, Double> stats = new HashMap<>();
        
        if (metricData == null || !metricData.hasData()) {
            return stats;
        }
        
        // Basic statistics
        stats.put("min", metricData.getMinValue());
        stats.put("max", metricData.getMaxValue());
        stats.put("average", metricData.getAverageValue());
        stats.put("count", (double) metricData.getDataPointCount());
        
        // Calculate standard deviation
        double mean = metricData.getAverageValue();
        // Population variance: squared differences are divided by the count, not count minus one.
        // Values 2 and 4 give mean 3, squared differences 1 and 1, variance 2 / 2 = 1, stddev 1.
        double sumSquaredDiffs = metricData.getDataPoints().stream()
            .mapToDouble(point -> Math.pow(point.getValue() - mean, 2))
            .sum();
        double variance = sumSquaredDiffs / metricData.getDataPointCount();
        stats.put("stddev", Math.sqrt(variance));
        
        // Calculate median
        List<Double> sortedValues = metricData.getDataPoints().stream()
            .map(MetricData.DataPoint::getValue)
            .sorted()
            .toList();
        int size = sortedValues.size();
        // An even count averages the two middle values, an odd count takes the middle one: sorted
        // 1, 2, 3, 4 gives (2 + 3) / 2 = 2.5, and sorted 1, 3, 5 gives index 1, value 3.
        double median = size % 2 == 0 
            ? (sortedValues.get(size/2 - 1) + sortedValues.get(size/2)) / 2.0
            : sortedValues.get(size/2);
        stats.put("median", median);
        
        return stats;
    }
    
    /**
     * Flags points whose absolute z-score, the distance from the mean in standard deviations,
     * exceeds threshold. Missing data or a threshold of zero or less returns an empty list.
     */
    @Override
    public List<MetricData.DataPoint> detectOutliers(MetricData metricData, double threshold) {
        List<MetricData.DataPoint> outliers = new ArrayList<>();
        
        if (metricData == null || !metricData.hasData() || threshold <= 0) {
            return outliers;
        }
        
        double mean = metricData.getAverageValue();
        // Computes the full statistics only to obtain stddev; the mean comes from the same
        // getAverageValue that calculateStatistics uses.
        Map<String, Double> stats = calculateStatistics(metricData);
        double stddev = stats.get("stddev");
        
        for (MetricData.DataPoint point : metricData.getDataPoints()) {
            // Example: mean 10, stddev 2, threshold 2; a value of 15 gives |15 - 10| / 2 = 2.5 and
            // is an outlier, while 13 gives 1.5 and is not. The test is strict, so a point exactly
            // at the threshold is kept out.
            double zScore = Math.abs((point.getValue() - mean) / stddev);
            if (zScore > threshold) {
                outliers.add(point);
            }
        }
        
        return outliers;
    }
    
    /**
     * Dispatches to a format-specific builder, each of which returns the whole document as one
     * string.
     */
    @Override
    public String exportMetricData(MetricData metricData, ExportFormat format) 
                                  throws RepositoryException {
        if (metricData == null) {
            throw new RepositoryException("Metric data cannot be null",
                                         RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }

        return switch (format) {
            case CSV -> exportMetricDataAsCSV(metricData);
            case JSON -> exportMetricDataAsJSON(metricData);
            case XML -> exportMetricDataAsXML(metricData);
            // Any ExportFormat constant other than CSV, JSON or XML is rejected as an internal
            // error.
            default -> throw new RepositoryException("Unsupported export format: " + format,
                                         RepositoryException.ErrorType.INTERNAL_ERROR, null);
        };
    }
    
    /**
     * Mirrors exportMetricData for comparison data, with the same null check and format dispatch.
     */
    @Override
    public String exportComparisonData(ComparisonData comparisonData, ExportFormat format)
                                      throws RepositoryException {
        if (comparisonData == null) {
            throw new RepositoryException("Comparison data cannot be null",
                                         RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }

        return switch (format) {
            case CSV -> exportComparisonDataAsCSV(comparisonData);
            case JSON -> exportComparisonDataAsJSON(comparisonData);
            case XML -> exportComparisonDataAsXML(comparisonData);
            default -> throw new RepositoryException("Unsupported export format: " + format,
                                         RepositoryException.ErrorType.INTERNAL_ERROR, null);
        };
    }
    
    @Override
    public void addAnalysisListener(IAnalysisListener listener) {
        // Null listeners are dropped here so the notify loops never call through a null reference.
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeAnalysisListener(IAnalysisListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener);
    }
    
    // Private helper methods
    
    private void extractDataFromWPI(TestResult testResult, MetricType metricType,
                                   MetricData metricData, IProgressMonitor monitor) 
                                   throws RepositoryException {
        // Resolves two column indices once, one for the metric and one for the user level, then
        // walks the sample list and adds one data point per sample in which both columns hold
        // numbers.
        try {
            // Get analysis facade
            Object analysisFacade = createAnalysisFacade(testResult.getWpiTestResult());

            // Get metric set definitions and data
            Object userLevelMetricDef = getObjectSafely(analysisFacade, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = getObjectSafely(analysisFacade, "getUserLevelMetricSet");

            // Find the specific metric
            String wpiMetricName = WPI_METRIC_NAMES.get(metricType);
            if (wpiMetricName == null) {
                throw new RepositoryException(
                    "Unknown metric type: " + metricType,
                    RepositoryException.ErrorType.INTERNAL_ERROR,
                    null
                );
            }
            
            // Both indices come from the same definition: the metric column by its mapped name and
            // the user-level column by the fixed name USER_LEVEL.
            Object metricIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", wpiMetricName);
            Object userLevelIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", "USER_LEVEL");

            // A null index means the lookup failed or returned nothing, so the metric is treated
            // as absent from this test result.
            if (metricIndexObj == null || userLevelIndexObj == null) {
                throw new RepositoryException(
                    "Metric not available in test result: " + metricType.getDisplayName(),
                    RepositoryException.ErrorType.DATA_EXTRACTION_ERROR,
                    null
                );
            }

            // The indices arrive boxed, and casting to Number accepts any numeric wrapper; a
            // non-numeric result throws a ClassCastException, which the catch below wraps.
            int metricIndex = ((Number) metricIndexObj).intValue();
            int userLevelIndex = ((Number) userLevelIndexObj).intValue();

            // Extract data points
            Object samplesObj = getObjectSafely(userLevelMetricSet, "getSampleList");
            // A missing or non-list sample result ends extraction quietly with no points added,
            // which hasMetricData then reports as false.
            if (!(samplesObj instanceof List)) {
                return;
            }
            
            List<?> samples = (List<?>) samplesObj;

            for (Object sample : samples) {
                // Each int index is boxed to Integer here, and getObjectSafely maps it back to int
                // so the lookup matches a getMetric(int) signature.
                Object userLevelValue = getObjectSafely(sample, "getMetric", userLevelIndex);
                Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);

                // Samples where either value is not a number, including null from a failed
                // reflective call, are skipped instead of failing the whole extraction.
                if (userLevelValue instanceof Number && metricValue instanceof Number) {
                    int userLevel = ((Number) userLevelValue).intValue();
                    double value = ((Number) metricValue).doubleValue();

                    // Convert value if needed (e.g., duration from ms to seconds)
                    value = convertMetricValue(metricType, value);
                    
                    // The user level is truncated to an int while the metric value keeps its
                    // converted double.
                    metricData.addDataPoint(userLevel, value);
                }
            }

        } catch (Exception e) {
            // Every exception in this block, including the RepositoryExceptions thrown above, is
            // rewrapped as a data extraction error with the original as cause, so callers see
            // DATA_EXTRACTION_ERROR even for an unmapped metric type.
            throw new RepositoryException(
                "Failed to extract WPI metric data: " + e.getMessage(),
                RepositoryException.ErrorType.DATA_EXTRACTION_ERROR,
                null,
                e
            );
        }
    }
    
    /**
     * Loads the facade class by name at run time and calls its public constructor taking a single
     * Object; a missing class or constructor throws, and extractDataFromWPI wraps that.
     */
    private Object createAnalysisFacade(Object wpiTestResult) throws Exception {
        // Create LoadtestAnalysisFacade instance
        Class<?> facadeClass = Class.forName("com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade");
        return facadeClass.getConstructor(Object.class).newInstance(wpiTestResult);
    }
    
    /**
     * Calls a public method by name and returns its result, or prints to standard error and
     * returns null if lookup or invocation fails. getMethod needs exact parameter types, so they
     * are read from the arguments' runtime classes, which requires every argument to be non-null.
     */
    private Object getObjectSafely(Object obj, String methodName, Object... args) {
        try {
            Class<?>[] paramTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i].getClass();
                // Handle primitive types
                if (paramTypes[i] == Integer.class) {
                    paramTypes[i] = int.class;
                } else if (paramTypes[i] == Double.class) {
                    paramTypes[i] = double.class;
                } else if (paramTypes[i] == Boolean.class) {
                    paramTypes[i] = boolean.class;
                }
            }
            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (Exception e) {
            System.err.println("Failed to call " + methodName + " on " +
                             obj.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Units describe the values after convertMetricValue, so duration is reported in seconds and
     * bandwidth in Mbps; any unlisted type gets an empty unit.
     */
    private String getMetricUnit(MetricType metricType) {
        return switch (metricType) {
            case HITS_PER_SECOND -> "hits/sec";
            case PAGES_PER_SECOND -> "pages/sec";
            case AVERAGE_DURATION -> "seconds";
            case BANDWIDTH -> "Mbps";
            case FAILURES -> "failures/sec";
            case CASES_PER_MINUTE -> "cases/min";
            default -> "";
        };
    }
    
    /**
     * Example: a duration of 2500 ms becomes 2.5 seconds, and a bandwidth of 1,250,000 bytes/sec
     * becomes 1.25 × 8 = 10 Mbps. Every other type passes through unchanged.
     */
    private double convertMetricValue(MetricType metricType, double value) {
        // Convert values based on metric type
        switch (metricType) {
        case AVERAGE_DURATION:
            // Convert from milliseconds to seconds
            return value / 1000.0;
        case BANDWIDTH:
            // Convert from bytes/sec to Mbps
            return (value / 1_000_000.0) * 8.0;
        default:
            return value;
        }
    }
    
    /**
     * Writes a two-column table: a header naming the metric and its unit, then one row per data
     * point in the MetricData's order, with no quoting of fields.
     */
    private String exportMetricDataAsCSV(MetricData metricData) {
        StringBuilder csv = new StringBuilder();
        csv.append("User Level,").append(metricData.getMetricName())
           .append(" (").append(metricData.getMetricUnit()).append(")\n");
        
        for (MetricData.DataPoint point : metricData.getDataPoints()) {
            csv.append(point.getUserLevel()).append(",").append(point.getValue()).append("\n");
        }
        
        return csv.toString();
    }
    
    private String exportMetricDataAsJSON(MetricData metricData) {
        // Simple JSON export
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"metricName\": \"").append(metricData.getMetricName()).append("\",\n");
        json.append("  \"metricUnit\": \"").append(metricData.getMetricUnit()).append("\",\n");
        json.append("  \"testResult\": \"").append(escapeJson(metricData.getTestResult().getName())).append("\",\n");
        json.append("  \"dataPoints\": [\n");
        
        List<MetricData.DataPoint> points = metricData.getDataPoints();
        for (int i = 0; i < points.size(); i++) {
            MetricData.DataPoint point = points.get(i);
            json.append("    {\"userLevel\": ").append(point.getUserLevel());
            json.append(", \"value\": ").append(point.getValue()).append("}");
            // A comma follows every entry but the last, so the array stays valid JSON for zero,
            // one or many points.
            if (i < points.size() - 1) {
                json.append(",");
            }
            json.append("\n");
        }
        
        json.append("  ]\n");
        json.append("}");
        
        return json.toString();
    }
    
    /**
     * Data points become empty elements carrying userLevel and value attributes; the test result
     * name is escaped because it may contain characters such as < or &.
     */
    private String exportMetricDataAsXML(MetricData metricData) {
        // Simple XML export
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<metricData>\n");
        xml.append("  <metricName>").append(metricData.getMetricName()).append("</metricName>\n");
        xml.append("  <metricUnit>").append(metricData.getMetricUnit()).append("</metricUnit>\n");
        xml.append("  <testResult>").append(escapeXml(metricData.getTestResult().getName())).append("</testResult>\n");
        xml.append("  <dataPoints>\n");
        
        for (MetricData.DataPoint point : metricData.getDataPoints()) {
            xml.append("    <dataPoint userLevel=\"").append(point.getUserLevel());
            xml.append("\" value=\"").append(point.getValue()).append("\"/>\n");
        }
        
        xml.append("  </dataPoints>\n");
        xml.append("</metricData>");
        
        return xml.toString();
    }
    
    /**
     * Writes one column per test result in getTestResults order, and each row reads its values in
     * that same order so cells stay aligned with the header. A missing value leaves an empty cell:
     * tests A and B with only A = 5.0 at user level 10 give the row "10,5.0,".
     */
    private String exportComparisonDataAsCSV(ComparisonData comparisonData) {
        StringBuilder csv = new StringBuilder();
        
        // Header row
        csv.append("User Level");
        for (TestResult testResult : comparisonData.getTestResults()) {
            csv.append(",").append(testResult.getName());
        }
        csv.append("\n");
        
        // Data rows
        for (ComparisonData.ComparisonPoint point : comparisonData.getComparisonPoints()) {
            csv.append(point.getUserLevel());
            
            for (TestResult testResult : comparisonData.getTestResults()) {
                Double value = point.getValue(testResult);
                csv.append(",").append(value != null ? value : "");
            }
            csv.append("\n");
        }
        
        return csv.toString();
    }
    
    /**
     * Each comparison point becomes an object whose values map is keyed by escaped test result
     * name, with a JSON null where that test has no value at this user level.
     */
    private String exportComparisonDataAsJSON(ComparisonData comparisonData) {
        // Simple JSON export
        StringBuilder json = new StringBuilder();
        json.append("{\n");
        json.append("  \"metricName\": \"").append(comparisonData.getMetricName()).append("\",\n");
        json.append("  \"comparisonPoints\": [\n");
        
        List<ComparisonData.ComparisonPoint> points = comparisonData.getComparisonPoints();
        for (int i = 0; i < points.size(); i++) {
            ComparisonData.ComparisonPoint point = points.get(i);
            json.append("    {\"userLevel\": ").append(point.getUserLevel()).append(", \"values\": {");
            
            List<TestResult> testResults = comparisonData.getTestResults();
            for (int j = 0; j < testResults.size(); j++) {
                TestResult testResult = testResults.get(j);
                Double value = point.getValue(testResult);
                json.append("\"").append(escapeJson(testResult.getName())).append("\": ");
                json.append(value != null ? value : "null");
                if (j < testResults.size() - 1) {
                    json.append(", ");
                }
            }
            
            json.append("}}");
            if (i < points.size() - 1) {
                json.append(",");
            }
            json.append("\n");
        }
        
        json.append("  ]\n");
        json.append("}");
        
        return json.toString();
    }
    
    /**
     * Each comparison point becomes an element holding one value element per test result, tagged
     * with its escaped name; a missing value gives an empty element.
     */
    private String exportComparisonDataAsXML(ComparisonData comparisonData) {
        // Simple XML export
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<comparisonData>\n");
        xml.append("  <metricName>").append(comparisonData.getMetricName()).append("</metricName>\n");
        xml.append("  <comparisonPoints>\n");
        
        for (ComparisonData.ComparisonPoint point : comparisonData.getComparisonPoints()) {
            xml.append("    <comparisonPoint userLevel=\"").append(point.getUserLevel()).append("\">\n");
            
            for (TestResult testResult : comparisonData.getTestResults()) {
                Double value = point.getValue(testResult);
                xml.append("      <value testResult=\"").append(escapeXml(testResult.getName())).append("\">");
                xml.append(value != null ? value : "");
                xml.append("</value>\n");
            }
            
            xml.append("    </comparisonPoint>\n");
        }
        
        xml.append("  </comparisonPoints>\n");
        xml.append("</comparisonData>");
        
        return xml.toString();
    }
    
    // Escapes characters that would break an XML element or attribute value
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again; otherwise "<" would end up as "&amp;lt;". A null name passes through as
        // null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    // Escapes characters that would break a JSON string literal
    private static String escapeJson(String text) {
        if (text == null) {
            return null;
        }
        // The backslash is replaced first for the same reason: escaping quotes and control
        // characters afterwards adds backslashes that must not be doubled.
        return text.replace("\\", "\\\\").replace("\"", "\\\"")
                   .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
    
    // Notification methods
    
    private void notifyExtractionStarted(TestResult testResult, MetricType metricType) {
        // Each listener call is isolated, so an exception from one listener is printed, the
        // remaining listeners still run, and the extraction carries on.
        for (IAnalysisListener listener : listeners) {
            try {
                listener.extractionStarted(testResult, metricType);
            } catch (Exception e) {
                System.err.println("Error notifying analysis listener: " + e.getMessage());
            }
        }
    }
    
    private void notifyExtractionCompleted(TestResult testResult, MetricType metricType,
                                          MetricData metricData) {
        // Listeners receive the filled MetricData before it is returned, so they see the same
        // instance the caller gets.
        for (IAnalysisListener listener : listeners) {
            try {
                listener.extractionCompleted(testResult, metricType, metricData);
            } catch (Exception e) {
                System.err.println("Error notifying analysis listener: " + e.getMessage());
            }
        }
    }
    
    private void notifyExtractionFailed(TestResult testResult, MetricType metricType,
                                       Exception error) {
        // Called from both catch blocks of extractMetricData with the exception about to be
        // rethrown, so listeners see the same object the caller receives.
        for (IAnalysisListener listener : listeners) {
            try {
                listener.extractionFailed(testResult, metricType, error);
            } catch (Exception e) {
                System.err.println("Error notifying analysis listener: " + e.getMessage());
            }
        }
    }
    
    private void notifyComparisonCompleted(List<TestResult> testResults, MetricType metricType,
                                          ComparisonData comparisonData) {
        // Fired once per successful comparison, after every per-test extraction event; a failed
        // comparison sends no event from here.
        for (IAnalysisListener listener : listeners) {
            try {
                listener.comparisonCompleted(testResults, metricType, comparisonData);
            } catch (Exception e) {
                System.err.println("Error notifying analysis listener: " + e.getMessage());
            }
        }
    }
}
