package com.peltanor.loadcompare.core.service;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service for loading test executions + test cases + metrics from the repository.
 * This service encapsulates all the logic for extracting data from LoadtestResult objects
 * and converting it to a form that can be displayed in the UI.
 */
public class DataLoadingService {

    private static DataLoadingService instance;

    private DataLoadingService() {
        // Private constructor for singleton
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the single instance
     * is created lazily on first use.
     */
    public static synchronized DataLoadingService getInstance() {
        if (instance == null) {
            instance = new DataLoadingService();
        }
        return instance;
    }

    /**
     * Loads test executions from a repository for a given load profile.
     * This method filters repository results by LoadProfile name and extracts execution info.
     *
     * @param repo The repository containing test results
     * @param profile The LoadProfile to filter executions for
     * @return List of TestExecutionInfo objects
     */
    public List<TestExecutionInfo> loadTestExecutions(
            com.dalvinia.repository.Repository repo,
            LoadProfile profile) {
        List<TestExecutionInfo> executions = new ArrayList<>();

        // An empty list is returned, never null, both for null inputs and after a failure in the
        // outer try.
        if (repo == null || profile == null) {
            return executions;
        }

        try {
            System.out.println("Loading test executions for profile: " + profile.getName());

            // Get all test results from the repository
            List<LoadtestResult> testResults = repo.getTestResultList();
            System.out.println("Repository contains " + testResults.size() + " test results");

            String targetProfileName = profile.getName();

            // Each result has its own try, so one unreadable result is logged and skipped instead
            // of losing the whole list.
            for (LoadtestResult result : testResults) {
                try {
                    // Get the LoadProfile from this LoadtestResult
                    LoadProfile resultProfile = result.getLoadProfile();

                    // Check if this result belongs to the profile we're looking for
                    if (resultProfile != null && targetProfileName.equals(resultProfile.getName())) {
                        // Extract execution information
                        String id = result.getName(); // Use result name as ID
                        // The ID falls back from the result name to the test ID to "Unknown", so
                        // IDs are not guaranteed unique across executions.
                        if (id == null || id.trim().isEmpty()) {
                            id = result.getTestId() != null ? result.getTestId().toString() : "Unknown";
                        }

                        // new Date(long) reads getStartTime() as milliseconds since the epoch.
                        Date executionDate = new Date(result.getStartTime());
                        // Passed through unchanged and logged as milliseconds.
                        long duration = result.getDuration();
                        String status = "COMPLETED"; // Repository results are always completed
                        int maxUsers = extractMaxUsers(resultProfile); // Extract from LoadProfile

                        TestExecutionInfo execution = new TestExecutionInfo(
                            id, executionDate, duration, status, maxUsers);

                        executions.add(execution);

                        System.out.println("Found execution: " + id +
                            " (start: " + executionDate + ", duration: " + duration + "ms, max users: " + maxUsers + ")");
                    }
                } catch (Exception e) {
                    System.err.println("Error processing test result " + result.getName() + ": " + e.getMessage());
                    // Continue with other results rather than failing completely
                }
            }

            System.out.println("Loaded " + executions.size() + " test executions for profile: " + targetProfileName);

        } catch (Exception e) {
            System.err.println("Error loading test executions: " + e.getMessage());
            e.printStackTrace();
        }

        return executions;
    }

    /**
     * Extracts the maximum number of users from a LoadProfile.
     * This is used to populate the "Max Users" column in the UI.
     *
     * @param profile The LoadProfile to extract from
     * @return The maximum number of users (currently a fixed default)
     */
    private int extractMaxUsers(LoadProfile profile) {
        // Not yet derived from the LoadProfile; return a default value
        return 100;
    }


    /**
     * Loads test cases from a LoadtestResult.
     * This extracts test case names from the MetricSetMap.
     *
     * @param result The LoadtestResult to extract test cases from
     * @return List of test case names
     */
    public List<String> loadTestCases(LoadtestResult result) {
        List<String> testCases = new ArrayList<>();

        if (result == null) {
            return testCases;
        }

        try {
            System.out.println("Loading test cases from result: " + result.getName());

            // Get the MetricSetMap which contains the actual data sets
            MetricSetMap metricSetMap = result.getMetricSetMap();
            if (metricSetMap == null) {
                System.err.println("No metric set map found in result");
                return testCases;
            }

            // Get all set IDs
            Set<Integer> setIds = metricSetMap.getSetIds();
            System.out.println("Found " + setIds.size() + " metric sets to examine");

            // Extract test case names from metric sets
            Set<String> uniqueTestCases = new HashSet<>();

            // Prune empty sets to get only sets with data
            metricSetMap.pruneEmptySets();
            // Re-read after pruning, because the set obtained above describes the map as it was
            // before empty sets were removed.
            setIds = metricSetMap.getSetIds();
            System.out.println("After pruning empty sets: " + setIds.size() + " metric sets remain");

            for (Integer setId : setIds) {
                try {
                    IMetricSet metricSet = metricSetMap.getSet(setId);
                    // Checked again after pruning so a set reported with no samples is never
                    // named.
                    if (metricSet != null && metricSet.getNumberSamples() > 0) {
                        // Extract test case name from metric set
                        String testCaseName = extractTestCaseName(metricSet, setId);
                        if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                            uniqueTestCases.add(testCaseName);
                        }

                        // Limit to reasonable number
                        if (uniqueTestCases.size() >= 20) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    System.err.println("Error examining metric set " + setId + ": " + e.getMessage());
                    // Continue with other sets
                }
            }

            testCases.addAll(uniqueTestCases);
            // Lexicographic order, so "Script_10" sorts before "Script_2".
            testCases.sort(String::compareTo);

            System.out.println("Found " + testCases.size() + " unique test cases");
            for (String testCase : testCases) {
                System.out.println("  Test case: " + testCase);
            }

        } catch (Exception e) {
            System.err.println("Error loading test cases: " + e.getMessage());
            e.printStackTrace();
        }

        return testCases;
    }

    /**
     * Extracts a test case name from a metric set.
     * This is a simplified implementation that derives the name from the set ID only.
     */
    private String extractTestCaseName(IMetricSet metricSet, Integer setId) {
        try {
            // Create test case names based on set ID

            if (setId <= 50) {
                // These appear to be main test case sets
                return "Script_" + setId;
            } else if (setId <= 200) {
                // These appear to be page-level sets
                int testCaseId = ((setId - 51) / 10) + 1;
                int pageId = ((setId - 51) % 10) + 1;
                return "Script_" + testCaseId + "_Page_" + pageId;
            } else {
                // Other sets
                return "Metric_Set_" + setId;
            }
        } catch (Exception e) {
            System.err.println("Error extracting test case name from set " + setId + ": " + e.getMessage());
            return "Unknown_" + setId;
        }
    }

    /**
     * Loads metrics for a specific test case from a LoadtestResult.
     * This extracts time series data from the MetricSetMap for the specified test case.
     *
     * @param result The LoadtestResult containing the metrics
     * @param testCaseName The test case name to extract metrics for
     * @return Map of metric name to values data
     */
    public Map<String, MetricData> loadMetrics(LoadtestResult result, String testCaseName) {
        Map<String, MetricData> metrics = new HashMap<>();

        // Every path returns a map and never null; null inputs give an empty one.
        if (result == null || testCaseName == null) {
            return metrics;
        }

        try {
            System.out.println("Loading metrics for test case: " + testCaseName + " from result: " + result.getName());

            // Get the MetricSetMap which contains the actual data sets
            MetricSetMap metricSetMap = result.getMetricSetMap();
            if (metricSetMap == null) {
                System.err.println("No metric set map found in result");
                return metrics;
            }

            // Prune empty sets to get only sets with data
            metricSetMap.pruneEmptySets();
            metricSetMap.getSetIds();

            // Find the metric set that matches this test case
            // Extract the set ID from the test case name (e.g., "Script_220" -> 220)
            Integer targetSetId = extractSetIdFromTestCaseName(testCaseName);
            if (targetSetId == null) {
                System.err.println("Could not extract set ID from test case name: " + testCaseName);
                return metrics;
            }

            IMetricSet targetMetricSet = metricSetMap.getSet(targetSetId);
            // A set with zero samples is treated like a missing one, so the caller gets an empty
            // map rather than MetricData built from empty arrays.
            if (targetMetricSet == null || targetMetricSet.getNumberSamples() == 0) {
                System.err.println("No metric set found for test case: " + testCaseName + " (set ID: " + targetSetId + ")");
                return metrics;
            }

            System.out.println("Found metric set with " + targetMetricSet.getNumberSamples() + " samples");

            // Extract time series data from the metric set
            int numSamples = targetMetricSet.getNumberSamples();
            List<Double> responseTimesMs = new ArrayList<>();
            List<Double> throughputTps = new ArrayList<>();
            List<Double> errorRates = new ArrayList<>();
            List<Long> timestamps = new ArrayList<>();

            // Extract data from each sample
            for (int i = 0; i < numSamples; i++) {
                try {
                    ISample sample = targetMetricSet.getSample(i);
                    if (sample != null) {
                        // Get timestamp
                        long timestamp = extractTimestamp(sample);
                        timestamps.add(timestamp);

                        // Extract response time (in ms)
                        double responseTime = extractResponseTime(sample);
                        responseTimesMs.add(responseTime);

                        // Extract throughput (TPS)
                        double throughput = extractThroughput(sample);
                        throughputTps.add(throughput);

                        // Extract error rate
                        double errorRate = extractErrorRate(sample);
                        errorRates.add(errorRate);
                    }
                } catch (Exception e) {
                    System.err.println("Error processing sample " + i + ": " + e.getMessage());
                    // Continue with other samples
                }
            }

            // Create MetricData objects for each metric type
            if (!responseTimesMs.isEmpty()) {
                double[] values = responseTimesMs.stream().mapToDouble(Double::doubleValue).toArray();
                // toArray builds a new array on every call, so each MetricData owns its own
                // timestamps and changing one does not touch the others.
                long[] times = timestamps.stream().mapToLong(Long::longValue).toArray();
                metrics.put("Response Time", new MetricData("Response Time", "ms", values, times));
            }

            if (!throughputTps.isEmpty()) {
                double[] values = throughputTps.stream().mapToDouble(Double::doubleValue).toArray();
                long[] times = timestamps.stream().mapToLong(Long::longValue).toArray();
                metrics.put("Throughput", new MetricData("Throughput", "TPS", values, times));
            }

            if (!errorRates.isEmpty()) {
                double[] values = errorRates.stream().mapToDouble(Double::doubleValue).toArray();
                long[] times = timestamps.stream().mapToLong(Long::longValue).toArray();
                metrics.put("Error Rate", new MetricData("Error Rate", "%", values, times));
            }

            System.out.println("Loaded " + metrics.size() + " metric types for test case: " + testCaseName);

            // Debug print the loaded metrics
            for (String metricName : metrics.keySet()) {
                MetricData data = metrics.get(metricName);
                System.out.println("  " + metricName + ": " + data.getValues().length + " samples, " +
                    "avg=" + String.format("%.2f", data.getAvg()) + " " + data.getUnit());
            }

        } catch (Exception e) {
            System.err.println("Error loading metrics: " + e.getMessage());
            e.printStackTrace();
        }

        return metrics;
    }

    /**
     * Extracts the metric set ID from a test case name.
     * For example, "Script_220" -> 220, "Script_5_Page_3" -> 93, "Metric_Set_250" -> 250
     */
    private Integer extractSetIdFromTestCaseName(String testCaseName) {
        // Only NumberFormatException is caught, so a null name would throw; loadMetrics checks for
        // null before calling.
        try {
            if (testCaseName.startsWith("Metric_Set_")) {
                return Integer.parseInt(testCaseName.substring("Metric_Set_".length()));
            }
            if (!testCaseName.startsWith("Script_")) {
                return null;
            }

            // "Script_12" gives 12. "Script_" leaves an empty string and "Script_abc" a
            // non-number; parseInt rejects both, so null is returned.
            String idStr = testCaseName.substring("Script_".length());

            // Handle different formats
            if (idStr.contains("_")) {
                // Format: Script_5_Page_3, mapped back to its page-level set ID
                String[] parts = idStr.split("_Page_");
                if (parts.length == 2) {
                    return 51 + (Integer.parseInt(parts[0]) - 1) * 10 + (Integer.parseInt(parts[1]) - 1);
                }
                // Other formats: use the first number
                idStr = idStr.substring(0, idStr.indexOf("_"));
            }

            // Parse the set ID
            return Integer.parseInt(idStr);

        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Extracts timestamp from a sample.
     */
    private long extractTimestamp(ISample sample) {
        try {
            // Timestamp is read from the first metric (index 0)
            return (Long) sample.getMetric(0);
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Extracts response time from a sample.
     */
    private double extractResponseTime(ISample sample) {
        try {
            // Response time is read from index 1, falling back to index 2
            Object metric1 = sample.getMetric(1);
            if (metric1 instanceof Number) {
                // A negative value at index 1 is passed over for index 2, which is taken whatever
                // its sign. If neither is numeric, or getMetric throws, the result is 0.0.
                double responseTime = ((Number) metric1).doubleValue();
                if (responseTime >= 0) {
                    return responseTime;
                }
            }

            Object metric2 = sample.getMetric(2);
            if (metric2 instanceof Number) {
                return ((Number) metric2).doubleValue();
            }

            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Extracts throughput from a sample.
     */
    private double extractThroughput(ISample sample) {
        try {
            // Throughput is read from index 3
            Object metric = sample.getMetric(3);
            // A non-numeric value, null or a failing getMetric all yield 0.0, so a zero here
            // cannot be told apart from a missing value.
            if (metric instanceof Number) {
                return ((Number) metric).doubleValue();
            }
            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Extracts error rate from a sample.
     */
    private double extractErrorRate(ISample sample) {
        try {
            // Error rate is read from index 5
            Object metric = sample.getMetric(5);
            // Same rule as throughput: 0.0 stands in for anything at index 5 that is not a Number.
            if (metric instanceof Number) {
                return ((Number) metric).doubleValue();
            }
            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Data class for test execution information.
     */
    public static class TestExecutionInfo {
        private final String id;
        /**
         * Date is mutable and getExecutionDate returns this same object, so a caller's change to
         * it shows through in this info.
         */
        private final Date executionDate;
        private final long duration;
        private final String status;
        private final int maxUsers;

        public TestExecutionInfo(String id, Date executionDate, long duration, String status, int maxUsers) {
            this.id = id;
            this.executionDate = executionDate;
            this.duration = duration;
            this.status = status;
            this.maxUsers = maxUsers;
        }

        public String getId() { return id; }
        public Date getExecutionDate() { return executionDate; }
        public long getDuration() { return duration; }
        public String getStatus() { return status; }
        public int getMaxUsers() { return maxUsers; }
    }

    /**
     * Loads test results from repository files.
     * This method handles repository opening and test result extraction.
     *
     * @param repositoryPath Path to repository files
     * @return Map of test result names to test result objects
     */
    public Map<String, Object> loadTestResults(String repositoryPath) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Use the existing RepositoryService to open the repository
            RepositoryService repositoryService = RepositoryService.getInstance();

            // Open the repository
            RepositoryService.RepositoryInfo repoInfo = repositoryService.openRepository(repositoryPath, null);

            // A null RepositoryInfo or repository gives an empty map. An exception partway through
            // the loop returns whatever was added before it.
            if (repoInfo != null && repoInfo.getRepository() != null) {
                // Access the repository directly to extract test results
                Repository repository = (Repository) repoInfo.getRepository();

                // Get all test results from the repository
                List<LoadtestResult> testResults = repository.getTestResultList();

                // Convert to the expected format (Map<String, Object>)
                for (LoadtestResult result : testResults) {
                    // Keyed by result name. Results with the same name overwrite each other, with
                    // the last one in list order winning, and a null name becomes the null key
                    // that HashMap allows.
                    results.put(result.getName(), result);
                }

                return results;
            }
        } catch (Exception e) {
            // Log error but don't fail - return the results collected so far
            System.err.println("Error loading test results: " + e.getMessage());
        }
        return results;
    }

    /**
     * Extracts metrics for a specific user level from a test result.
     *
     * @param testResult The test result object
     * @param userLevel The user level to extract metrics for
     * @return Map of metric names to their values
     */
    public Map<String, Object> extractMetricsForUserLevel(Object testResult, double userLevel) {
        Map<String, Object> metrics = new HashMap<>();
        // Not implemented yet - return empty map
        return metrics;
    }

    /**
     * Creates a LoadtestAnalysisFacade for the given test result.
     * This method handles the complex object creation and initialization.
     *
     * @param testResult The test result object
     * @return A LoadtestAnalysisFacade instance or null if creation fails
     */
    public Object createAnalysisFacade(Object testResult) {
        System.out.println("DEBUG DataLoadingService.createAnalysisFacade() ENTRY");
        System.out.println("DEBUG   testResult=" + testResult);

        if (testResult == null) {
            System.err.println("Cannot create LoadtestAnalysisFacade: testResult is null");
            return null;
        }

        try {
            System.out.println("DEBUG   Loading facade class...");
            // The facade class is looked up by name at run time. If it is absent,
            // ClassNotFoundException reaches the outer catch and the method returns null.
            Class<?> facadeClass = Class.forName("com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade");
            System.out.println("DEBUG   Facade class loaded: " + facadeClass);

            System.out.println("DEBUG   Loading LoadtestResult class...");
            Class<?> loadtestResultClass = Class.forName("com.dalvinia.datamodel.metrics.loadtest.LoadtestResult");
            System.out.println("DEBUG   LoadtestResult class loaded: " + loadtestResultClass);

            System.out.println("DEBUG   Checking if testResult is instance of LoadtestResult...");
            // Anything that is not a LoadtestResult, checked against the class loaded by name,
            // gets null.
            if (loadtestResultClass.isInstance(testResult)) {
                System.out.println("DEBUG   Instance check passed");
                System.out.println("DEBUG   Creating facade instance...");

                // Call constructor
                Object facade;
                try {
                    facade = facadeClass.getConstructor(loadtestResultClass).newInstance(testResult);
                    if (facade == null) {
                        System.out.println("WARN: First facade creation returned null, retrying...");
                        facade = facadeClass.getConstructor(loadtestResultClass).newInstance(testResult);
                    }

                    System.out.println("Successfully created LoadtestAnalysisFacade in core module");
                    System.out.println("DEBUG   Facade object: " + facade);
                    return facade;
                } catch (InvocationTargetException ite) {
                    System.err.println("ERROR: InvocationTargetException during facade creation");
                    System.err.println("  Target exception: " + ite.getTargetException().getClass().getName());
                    System.err.println("  Target message: " + ite.getTargetException().getMessage());
                    ite.getTargetException().printStackTrace();

                    // Try once more
                    System.out.println("WARN: Retrying facade creation after exception...");
                    try {
                        facade = facadeClass.getConstructor(loadtestResultClass).newInstance(testResult);
                        System.out.println("SUCCESS: Retry succeeded");
                        return facade;
                    } catch (Exception retryException) {
                        System.err.println("ERROR: Retry also failed: " + retryException.getMessage());
                        return null;
                    }
                }
            } else {
                System.err.println("Cannot create LoadtestAnalysisFacade: testResult is not a LoadtestResult instance");
                System.err.println("  Actual type: " + testResult.getClass().getName());
            }
        } catch (Exception e) {
            System.err.println("ERROR creating LoadtestAnalysisFacade: " + e.getClass().getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts peak metrics from a test result.
     *
     * @param testResult The test result object
     * @return Map of peak metric names to their values
     */
    public Map<String, Object> extractPeakMetrics(Object testResult) {
        Map<String, Object> metrics = new HashMap<>();
        // Not implemented yet - return empty map
        return metrics;
    }

    /**
     * Extracts table metrics for a test result.
     * This provides metrics for table display.
     *
     * @param testResult The test result object
     * @return Map of table metric names to their values
     */
    public Map<String, Object> extractTableMetrics(Object testResult) {
        Map<String, Object> metrics = new HashMap<>();

        // Check if it's a LoadtestResult
        if (testResult instanceof LoadtestResult) {
            LoadtestResult result = (LoadtestResult) testResult;

            // Get basic properties from LoadtestResult
            metrics.put("duration", result.getDuration());
        }

        return metrics;
    }

    /**
     * Represents metric data extracted from a LoadtestResult.
     * Contains time series values and calculated statistics.
     */
    public static class MetricData {
        private final String name;
        private final String unit;
        private final double[] values;
        private final long[] timestamps;
        private final double min;
        private final double max;
        private final double avg;
        private final double percentile90;
        private final double percentile95;

        /**
         * values must not be null, since Arrays.stream on it would throw. The statistics are
         * computed once here. The array is stored and returned by reference, so later changes to
         * it are not reflected in min, max, avg or the percentiles.
         */
        public MetricData(String name, String unit, double[] values, long[] timestamps) {
            this.name = name;
            this.unit = unit;
            this.values = values;
            this.timestamps = timestamps;
            this.min = calculateMin(values);
            this.max = calculateMax(values);
            this.avg = calculateAvg(values);
            this.percentile90 = calculatePercentile(values, 90);
            this.percentile95 = calculatePercentile(values, 95);
        }

        private double calculateMin(double[] values) {
            // orElse(0.0) makes min, max and average 0.0 for an empty array.
            return Arrays.stream(values).min().orElse(0.0);
        }

        private double calculateMax(double[] values) {
            return Arrays.stream(values).max().orElse(0.0);
        }

        private double calculateAvg(double[] values) {
            return Arrays.stream(values).average().orElse(0.0);
        }

        private double calculatePercentile(double[] values, int percentile) {
            if (values.length == 0) return 0.0;
            // Sorts a copy so the stored array, which getValues() hands back, keeps its sample
            // order and stays aligned with the timestamps.
            double[] sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
            // Nearest-rank index, ceil(p/100 * n) - 1. With 10 sorted values, p=90 gives ceil(9.0)
            // - 1 = 8, the ninth smallest. p=95 gives ceil(9.5) - 1 = 9, the largest. With a
            // single value both give 0.
            int index = (int) Math.ceil(percentile / 100.0 * sorted.length) - 1;
            // The clamp keeps the index inside the array for any percentile argument. For example,
            // 0 would give -1, and this reads element 0 instead.
            return sorted[Math.max(0, Math.min(index, sorted.length - 1))];
        }

        public String getName() { return name; }
        public String getUnit() { return unit; }
        public double[] getValues() { return values; }
        public long[] getTimestamps() { return timestamps; }
        public double getMin() { return min; }
        public double getMax() { return max; }
        public double getAvg() { return avg; }
        public double getPercentile90() { return percentile90; }
        public double getPercentile95() { return percentile95; }
    }

}
