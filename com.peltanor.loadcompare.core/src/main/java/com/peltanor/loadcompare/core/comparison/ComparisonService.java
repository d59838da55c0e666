/*
 * Compares load-test executions by percentage change at each user load level, on a background
 * thread, and reports progress and outcome to a `ComparisonProgressListener`. `performComparison`
 * validates the configured repositories and loads each selected execution by reflection.
 * `performComparisonWithObjects` starts from result objects the caller already holds. Both paths
 * then build `TestData` (metric to user level to value) and re-sample it onto the union of all
 * observed load levels as `AlignedTestData`. They group executions by test name, compare the first
 * two of each group into a `MetricSummary`, and add warnings for large increases. The listener's
 * `isCancelled` is polled between items, so cancellation takes effect only at those points.
 */
package com.peltanor.loadcompare.core.comparison;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.ComparisonResult;
import com.peltanor.loadcompare.core.model.RepositorySelection;
import com.peltanor.loadcompare.core.model.TestExecutionSelection;
import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.core.service.RepositoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Service for performing performance comparisons between test runs.
 * Handles data loading, alignment, and comparison calculations.
 */
public class ComparisonService {

    /**
     * Used for per-item load failures and the final counts, which are logged rather than sent to
     * the listener.
     */
    private static final Logger logger = Logger.getLogger(ComparisonService.class.getName());
    /**
     * A single worker thread, so comparisons submitted through `performComparison` run one at a
     * time in submission order; `shutdown` stops it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Any failure, including a thrown exception, is reported through `listener.onError` and
     * completes the returned `Future` with null rather than exceptionally, so callers must
     * null-check the value.
     */
    public Future<ComparisonResult> performComparison(ComparisonConfiguration configuration,
                                                      ComparisonProgressListener listener) {
        // The whole pipeline runs on the executor thread, so every listener callback arrives on
        // that thread, not the caller's.
        return executor.submit(() -> {
            try {
                ComparisonResult result = new ComparisonResult(configuration);

                // Phase 1: Validate repositories
                if (!validateRepositories(configuration, listener)) {
                    // Cancellation during validation also lands here, so a cancelled run is
                    // reported as a validation failure.
                    listener.onError("Repository validation failed");
                    return null;
                }

                // Phase 2: Load test data
                Map<String, TestData> testDataMap = loadTestData(configuration, listener);
                // An empty map covers both "nothing selected loaded" and "cancelled before the
                // first execution was loaded".
                if (testDataMap == null || testDataMap.isEmpty()) {
                    listener.onError("Failed to load test data");
                    return null;
                }

                // Phase 3: Align data by load level
                Map<String, AlignedTestData> alignedData = alignDataByLoadLevel(testDataMap, listener);

                // Phase 4: Calculate comparisons
                calculateComparisons(result, alignedData, configuration, listener);

                // Phase 5: Generate summaries and warnings
                generateSummaries(result, listener);

                // Called only after all five phases have returned; a cancelled run still reaches
                // here with whatever partial comparisons were built.
                listener.onComplete(result);
                return result;

            } catch (Exception e) {
                // The message is all the listener receives; the stack trace is not logged on this
                // path.
                listener.onError("Comparison failed: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Returns nothing: the result is only delivered through `onComplete`, and failures only
     * through `onError`. `runAsync` without an executor uses the common fork-join pool, so this
     * path is not serialized with `performComparison` and is unaffected by `shutdown`.
     */
    public void performComparisonWithObjects(List<TestResultInfo> testResults,
                                             ComparisonConfiguration config,
                                             ComparisonProgressListener listener) {
        CompletableFuture.runAsync(() -> {
            try {
                listener.onProgress("Preparing comparison", 0);

                // Create a comparison result with the configuration
                ComparisonResult result = new ComparisonResult(config);

                // Load test data from the provided objects
                Map<String, TestData> testDataMap = loadTestDataFromObjects(testResults, listener);

                // Unlike `performComparison`, no repository validation happens here; an entry is
                // missing only when its analysis facade could not be built or loading threw.
                if (testDataMap.isEmpty()) {
                    listener.onError("No test data could be loaded");
                    return;
                }

                Map<String, AlignedTestData> alignedData = alignDataByLoadLevel(testDataMap, listener);

                // Alignment returns an empty map when no execution has any load level, or when
                // cancelled before the first entry.
                if (alignedData.isEmpty()) {
                    listener.onError("Could not align test data");
                    return;
                }

                // Calculate comparisons
                calculateComparisons(result, alignedData, config, listener);

                // Generate summaries
                generateSummaries(result, listener);

                // Complete
                listener.onComplete(result);

            } catch (Exception e) {
                listener.onError("Comparison failed: " + e.getMessage());
            }
        });
    }

    /**
     * Helper class to group test info
     */
    public static class TestResultInfo {
        /**
         * Repository path and test name together form the `repositoryPath::testName` key used for
         * the data map, so two infos with the same pair overwrite each other.
         */
        private final String repositoryPath;
        private final String testName;
        /**
         * Passed unchanged to `DataLoadingService.createAnalysisFacade`; its type is whatever that
         * service accepts.
         */
        private final Object testResultObject;

        public TestResultInfo(String repositoryPath, String testName, Object testResultObject) {
            this.repositoryPath = repositoryPath;
            this.testName = testName;
            this.testResultObject = testResultObject;
        }

        public String getRepositoryPath() { return repositoryPath; }
        public String getTestName() { return testName; }
        public Object getTestResultObject() { return testResultObject; }
    }

    /**
     * Load test data from provided test result objects
     */
    private Map<String, TestData> loadTestDataFromObjects(List<TestResultInfo> testResults,
                                                          ComparisonProgressListener listener) {
        listener.onProgress("Loading test data from objects", 0);
        // Insertion order is kept so that later grouping lists executions in the order the caller
        // supplied them, which decides which one becomes the baseline.
        Map<String, TestData> dataMap = new LinkedHashMap<>();

        int total = testResults.size();
        int current = 0;

        for (TestResultInfo testInfo : testResults) {
            if (listener.isCancelled()) {
                break;
            }

            try {
                // Extract data from the test result object
                TestData testData = new TestData(testInfo.getRepositoryPath(), testInfo.getTestName());
                // The execution name is just the test name, and the date is the load time, not the
                // time the test ran.
                testData.executionName = testInfo.getTestName();
                testData.executionDate = new Date();

                // Use the DataLoadingService to load the test data
                DataLoadingService dataService = DataLoadingService.getInstance();

                // Create analysis facade from the test result object
                Object analysisFacade = dataService.createAnalysisFacade(testInfo.getTestResultObject());

                // An entry is stored whenever a facade exists, even if no metric could be
                // extracted below, so empty `TestData` can reach alignment.
                if (analysisFacade != null) {
                    // Get user level metric definitions and sample list
                    Object userLevelMetricDef = WPIReflectionHelper.getUserLevelMetricSetDefinition(analysisFacade);
                    Object userLevelMetricSet = WPIReflectionHelper.getUserLevelMetricSet(analysisFacade);

                    if (userLevelMetricDef != null && userLevelMetricSet != null) {
                        // Find the USER_LEVEL metric index
                        int userLevelIndex = -1;
                        // Candidate labels for the user-count column, tried in this order; the
                        // first one that resolves to a definition index wins.
                        String[] userLevelNames = {"USER_LEVEL", "User Level", "Users", "USERS", "VIRTUAL_USERS"};

                        for (String userLevelName : userLevelNames) {
                            userLevelIndex = WPIReflectionHelper.findDefinitionIndex(userLevelMetricDef, userLevelName);
                            if (userLevelIndex >= 0) {
                                break;
                            }
                        }

                        // Without a user-level column the samples cannot be keyed by load, so no
                        // metrics are extracted for this execution.
                        if (userLevelIndex >= 0) {
                            // Extract metric data for common metrics
                            extractMetricData(testData, userLevelMetricSet, userLevelMetricDef,
                                    userLevelIndex, "hits/sec", "Hits/sec");
                            extractMetricData(testData, userLevelMetricSet, userLevelMetricDef,
                                    userLevelIndex, "pages/sec", "Pages/second");
                            extractMetricData(testData, userLevelMetricSet, userLevelMetricDef,
                                    userLevelIndex, "duration", "Avg Page Dur");
                            extractMetricData(testData, userLevelMetricSet, userLevelMetricDef,
                                    userLevelIndex, "bandwidth", "Bandwidth Out");
                        } else {
                            logger.warning("Could not find USER_LEVEL metric index for: " + testInfo.getTestName());
                        }
                    } else {
                        logger.warning("Could not get metric definitions for: " + testInfo.getTestName());
                    }

                    String key = testInfo.getRepositoryPath() + "::" + testInfo.getTestName();
                    dataMap.put(key, testData);
                    logger.info("Successfully loaded test data for: " + testInfo.getTestName());
                } else {
                    logger.warning("Could not create analysis facade for: " + testInfo.getTestName());
                }

            } catch (Exception e) {
                // A failure on one item is logged and skipped; the loop continues and the progress
                // count below still advances.
                logger.warning("Error loading test data for " + testInfo.getTestName() + ": " + e.getMessage());
            }

            current++;
            // Integer arithmetic: with 3 items the reported values are 33, 66 and 100.
            listener.onProgress("Loading test data from objects", current * 100 / total);
        }

        listener.onPhaseComplete("Test data loading");
        return dataMap;
    }

    /**
     * Returns false on the first repository that `RepositoryService` cannot resolve, or as soon as
     * the listener reports cancellation; the error for an inaccessible path is sent here, and the
     * caller then sends a second, generic one.
     */
    private boolean validateRepositories(ComparisonConfiguration config,
                                         ComparisonProgressListener listener) {
        listener.onProgress("Validating repositories", 0);

        RepositoryService repoService = RepositoryService.getInstance();
        int total = config.getRepositorySelections().size();
        int current = 0;

        for (RepositorySelection repoSel : config.getRepositorySelections()) {
            if (listener.isCancelled()) {
                return false;
            }

            String path = repoSel.getRepositoryPath();
            RepositoryService.RepositoryInfo info = repoService.getRepository(path);

            // A null lookup is the only check; unlike `loadTestData`, a resolved info with a null
            // repository object still passes.
            if (info == null) {
                listener.onError("Repository not accessible: " + path);
                return false;
            }

            current++;
            listener.onProgress("Validating repositories", current * 100 / total);
        }

        listener.onPhaseComplete("Repository validation");
        return true;
    }


    /**
     * Builds one `TestData` per selected execution, keyed `repositoryPath::testName`. Unavailable
     * repositories and executions that fail to load are skipped with a log entry, so the map can
     * be smaller than the selection.
     */
    private Map<String, TestData> loadTestData(ComparisonConfiguration config,
                                               ComparisonProgressListener listener) {
        listener.onProgress("Loading test data", 0);
        Map<String, TestData> dataMap = new LinkedHashMap<>();
        RepositoryService repoService = RepositoryService.getInstance();

        int totalSelections = config.getRepositorySelections().size();
        int currentSelection = 0;

        for (RepositorySelection repoSel : config.getRepositorySelections()) {
            if (listener.isCancelled()) {
                break;
            }

            String repoPath = repoSel.getRepositoryPath();
            RepositoryService.RepositoryInfo repoInfo = repoService.getRepository(repoPath);

            // Repositories that pass validation can still be skipped here if the info carries no
            // repository object.
            if (repoInfo == null || repoInfo.getRepository() == null) {
                logger.warning("Repository not available: " + repoPath);
                continue;
            }

            // Process each test execution in the repository
            for (TestExecutionSelection testExec : repoSel.getTestExecutions()) {
                // This inner break only leaves the current repository; the outer check then stops
                // the remaining ones.
                if (listener.isCancelled()) {
                    break;
                }

                String testName = testExec.getTestExecutionName();
                TestData testData = loadSingleTestData(repoInfo.getRepository(),
                        repoPath, testName, testExec);

                if (testData != null) {
                    // A repeated test name within one repository replaces the earlier entry.
                    String key = repoPath + "::" + testName;
                    dataMap.put(key, testData);
                }
            }

            currentSelection++;
            // Progress advances per repository, not per execution.
            listener.onProgress("Loading test data", currentSelection * 100 / totalSelections);
        }

        listener.onPhaseComplete("Test data loading");
        return dataMap;
    }

    /**
     * Returns null when the test result is missing or any step throws. It returns a `TestData`
     * with no metrics when no user-level column is found, so the caller still stores it.
     */
    private TestData loadSingleTestData(Object repository, String repoPath,
                                        String testName, TestExecutionSelection testExec) {
        try {
            TestData testData = new TestData(repoPath, testName);

            // Get the test result from repository
            Object testResult = getTestResult(repository, testName);
            if (testResult == null) {
                logger.warning("Test result not found: " + testName);
                return null;
            }

            testData.executionName = testName;
            // As in the object-based path, the date records load time only.
            testData.executionDate = new Date();

            // Create analysis facade
            Object analysisFacade = WPIReflectionHelper.createAnalysisFacade(testResult);

            // Get user level metric definitions
            Object userLevelMetricDef = WPIReflectionHelper.getUserLevelMetricSetDefinition(analysisFacade);
            Object userLevelMetricSet = WPIReflectionHelper.getUserLevelMetricSet(analysisFacade);

            // Find USER_LEVEL index
            int userLevelIndex = -1;
            String[] userLevelNames = {"USER_LEVEL", "User Level", "Users", "USERS", "VIRTUAL_USERS"};

            for (String userLevelName : userLevelNames) {
                userLevelIndex = WPIReflectionHelper.findDefinitionIndex(userLevelMetricDef, userLevelName);
                if (userLevelIndex >= 0) {
                    break;
                }
            }

            // Returning the empty `TestData` rather than null keeps the execution in the map; it
            // then contributes no load levels and no aligned metrics.
            if (userLevelIndex < 0) {
                logger.warning("Could not find user level metric index for test: " + testName);
                return testData;
            }

            // Extract metrics for each selected test case
            Set<String> selectedMetrics = testExec.getSelectedTestCases().isEmpty() ?
                    Set.of("hits/sec", "pages/sec", "duration", "bandwidth") :
                    testExec.getSelectedTestCases();

            // Selected test cases are used as metric type keys. When none are selected, the four
            // default types are used; a type with no reflection metric name is silently skipped.
            for (String metricType : selectedMetrics) {
                String wpiMetricName = WPIReflectionHelper.getWPIMetricName(metricType);
                if (wpiMetricName != null) {
                    extractMetricData(testData, userLevelMetricSet, userLevelMetricDef,
                            userLevelIndex, metricType, wpiMetricName);
                }
            }

            return testData;

        } catch (Exception e) {
            logger.severe("Error loading test data for " + testName + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one value per sample for a single metric, keyed by that sample's user level. A missing
     * definition or any reflection error only logs a warning, leaving the metric absent from
     * `TestData`.
     */
    private void extractMetricData(TestData testData, Object metricSet,
                                   Object metricDef, int userLevelIndex,
                                   String metricType, String wpiMetricName) {
        try {
            int metricIndex = WPIReflectionHelper.findDefinitionIndex(metricDef, wpiMetricName);
            if (metricIndex < 0) {
                logger.warning("Could not find metric definition for: " + wpiMetricName + " (metric type: " + metricType + ")");
                return;
            }

            // The same sample list is read once per metric type, so each call re-walks every
            // sample.
            List<Object> samples = WPIReflectionHelper.getSampleList(metricSet);

            for (Object sample : samples) {
                // User level is read as a double and truncated to an int below; for example 49.9
                // becomes 49. Samples whose levels truncate to the same int overwrite one another,
                // and the last sample wins.
                double userLevel = WPIReflectionHelper.getMetricValue(sample, userLevelIndex);
                double metricValue = WPIReflectionHelper.getMetricValue(sample, metricIndex);

                // Convert bandwidth to Mbps
                if ("bandwidth".equalsIgnoreCase(metricType)) {
                    // Only the bandwidth type is converted before storing; every other metric is
                    // stored as read.
                    metricValue = WPIReflectionHelper.convertBandwidthToMbps(metricValue);
                }

                testData.addMetric(metricType, (int) userLevel, metricValue);
            }

        } catch (Exception e) {
            logger.warning("Error extracting metric " + metricType + ": " + e.getMessage());
        }
    }

    /**
     * Scans the repository's result list for an entry whose `getName` (via `String.valueOf`)
     * equals the test name exactly, returning the first match. It returns null if the list is not
     * a `List` or nothing matches.
     */
    private Object getTestResult(Object repository, String testName) {
        try {
            Object testResults = WPIReflectionHelper.invokeMethod(repository, "getTestResultList");
            if (testResults instanceof List) {
                for (Object result : (List<?>) testResults) {
                    try {
                        String resultName = String.valueOf(
                                WPIReflectionHelper.invokeMethod(result, "getName"));
                        // Comparison is case-sensitive, and a null name becomes the string "null"
                        // rather than throwing.
                        if (testName.equals(resultName)) {
                            return result;
                        }
                    } catch (Exception e) {
                        // Continue checking other results
                    }
                }
            }
        } catch (Exception e) {
            logger.warning("Error getting test result: " + e.getMessage());
        }
        return null;
    }

    /**
     * Every execution is re-sampled onto the sorted union of all load levels seen in any
     * execution. For example, with levels {10, 30} in one execution and {20} in another, both are
     * evaluated at 10, 20 and 30 where possible.
     */
    private Map<String, AlignedTestData> alignDataByLoadLevel(Map<String, TestData> testDataMap,
                                                              ComparisonProgressListener listener) {
        listener.onProgress("Aligning data by load level", 0);
        Map<String, AlignedTestData> alignedMap = new LinkedHashMap<>();

        // Collect all load levels across all executions
        Set<Integer> allLoadLevels = new TreeSet<>();
        for (TestData testData : testDataMap.values()) {
            allLoadLevels.addAll(testData.getLoadLevels());
        }

        // The error is reported, but the empty map is returned instead of null, so callers decide
        // whether to stop.
        if (allLoadLevels.isEmpty()) {
            listener.onError("No load levels found in test data");
            return alignedMap;
        }

        int totalTests = testDataMap.size();
        int currentTest = 0;

        for (Map.Entry<String, TestData> entry : testDataMap.entrySet()) {
            if (listener.isCancelled()) {
                break;
            }

            String key = entry.getKey();
            TestData testData = entry.getValue();
            // Aligned data keeps a reference to the original for its repository path, names and
            // date.
            AlignedTestData aligned = new AlignedTestData(testData);

            // Align each metric to the collected load levels
            for (String metricType : testData.metricsByLoadLevel.keySet()) {
                // Levels that cannot be matched or interpolated are simply absent from the aligned
                // map, so aligned series can differ in length between executions.
                Map<Integer, Double> alignedMetrics = alignMetricToLoadLevels(
                        testData.metricsByLoadLevel.get(metricType),
                        allLoadLevels);

                for (Map.Entry<Integer, Double> metricEntry : alignedMetrics.entrySet()) {
                    aligned.addAlignedMetric(metricType, metricEntry.getKey(), metricEntry.getValue());
                }
            }

            alignedMap.put(key, aligned);
            currentTest++;
            listener.onProgress("Aligning data by load level", currentTest * 100 / totalTests);
        }

        listener.onPhaseComplete("Data alignment");
        return alignedMap;
    }

    /**
     * Returns a sorted map containing each target level that either exists in the original data or
     * lies strictly between two original levels. Levels below the lowest or above the highest
     * original level are dropped.
     */
    private Map<Integer, Double> alignMetricToLoadLevels(Map<Integer, Double> originalMetrics,
                                                         Set<Integer> targetLoadLevels) {
        Map<Integer, Double> alignedMetrics = new TreeMap<>();

        for (Integer targetLevel : targetLoadLevels) {
            if (originalMetrics.containsKey(targetLevel)) {
                // Direct match
                alignedMetrics.put(targetLevel, originalMetrics.get(targetLevel));
            } else {
                // Interpolate missing value
                Double interpolatedValue = interpolateValue(originalMetrics, targetLevel);
                if (interpolatedValue != null) {
                    alignedMetrics.put(targetLevel, interpolatedValue);
                }
            }
        }

        return alignedMetrics;
    }

    /**
     * Finds the nearest original level on each side by a full scan: the largest level below the
     * target and the smallest above it. It then interpolates linearly between them and returns
     * null when either side is missing.
     */
    private Double interpolateValue(Map<Integer, Double> metrics, int targetLevel) {
        // Find surrounding data points
        Integer lowerLevel = null;
        Integer higherLevel = null;

        for (Integer level : metrics.keySet()) {
            if (level < targetLevel && (lowerLevel == null || level > lowerLevel)) {
                lowerLevel = level;
            }
            if (level > targetLevel && (higherLevel == null || level < higherLevel)) {
                higherLevel = level;
            }
        }

        // Only interpolate if we have bounding values
        if (lowerLevel != null && higherLevel != null) {
            double lowerValue = metrics.get(lowerLevel);
            double higherValue = metrics.get(higherLevel);

            // Linear interpolation
            double weight = (double) (targetLevel - lowerLevel) / (higherLevel - lowerLevel);
            // Worked example: levels 10 → 100 and 30 → 200, target 20. The weight is (20 − 10) /
            // (30 − 10) = 0.5, giving 100 + 0.5 × 100 = 150.
            double interpolated = lowerValue + weight * (higherValue - lowerValue);

            // Validate result - ensure interpolated value is sensible
            if (!isValidInterpolatedValue(interpolated, lowerValue, higherValue)) {
                // The weight is strictly between 0 and 1, so this branch is reached mainly through
                // NaN inputs, since NaN fails both comparisons in `isValidInterpolatedValue`.
                logger.warning("Invalid interpolation for level " + targetLevel +
                        ": " + interpolated);
                return null;
            }

            return interpolated;
        }

        // Don't extrapolate beyond data range
        return null;
    }

    /**
     * Accepts a value inside the closed range of the two bounds in either order. For example,
     * bounds 200 and 100 accept 150, and NaN is rejected.
     */
    private boolean isValidInterpolatedValue(double value, double lowerBound, double upperBound) {
        // Value should be within bounds (between min and max)
        double min = Math.min(lowerBound, upperBound);
        double max = Math.max(lowerBound, upperBound);

        if (value >= min && value <= max) {
            return true;
        }

        // If interpolated value is outside range, it's invalid
        return false;
    }

    /**
     * Builds one `TestCaseComparison` per test name, holding one `ExecutionMetrics` per execution,
     * and computes summaries only for groups with at least two executions. Single-execution groups
     * are still added to the result, and `generateSummaries` later flags them.
     */
    private void calculateComparisons(ComparisonResult result,
                                      Map<String, AlignedTestData> alignedData,
                                      ComparisonConfiguration config,
                                      ComparisonProgressListener listener) {
        listener.onProgress("Calculating comparisons", 0);

        // Group by test case name for comparison
        Map<String, List<AlignedTestData>> testCaseGroups = groupByTestCase(alignedData);

        // With no aligned data there are no groups, the loop is skipped, and `totalGroups` is
        // never used as a divisor.
        int totalGroups = testCaseGroups.size();
        int currentGroup = 0;

        for (Map.Entry<String, List<AlignedTestData>> entry : testCaseGroups.entrySet()) {
            if (listener.isCancelled()) {
                break;
            }

            String testCaseName = entry.getKey();
            List<AlignedTestData> testDataList = entry.getValue();

            // Create test case comparison
            ComparisonResult.TestCaseComparison comparison =
                    new ComparisonResult.TestCaseComparison(testCaseName);

            // Add execution metrics
            for (AlignedTestData alignedTestData : testDataList) {
                TestData original = alignedTestData.getOriginalData();
                // A missing execution date falls back to the current time. Both loading paths set
                // a date, so this is a guard for other callers.
                ComparisonResult.TestCaseComparison.ExecutionMetrics execMetrics =
                        new ComparisonResult.TestCaseComparison.ExecutionMetrics(
                                original.repositoryPath,
                                original.executionName,
                                original.executionDate != null ? original.executionDate : new Date()
                        );

                // Convert aligned metrics to proper format
                for (String metricType : alignedTestData.alignedMetrics.keySet()) {
                    Map<Integer, Double> metrics = alignedTestData.getAlignedMetrics(metricType);
                    for (Map.Entry<Integer, Double> metricEntry : metrics.entrySet()) {
                        // `addMetrics` receives one single-entry map per metric per load level;
                        // combining entries for the same level across metric types is left to
                        // `ExecutionMetrics`.
                        Map<String, Object> metricsMap = new HashMap<>();
                        metricsMap.put(metricType, metricEntry.getValue());
                        execMetrics.addMetrics(metricEntry.getKey(), metricsMap);
                    }
                }

                comparison.getExecutionMetrics().add(execMetrics);
            }

            // Calculate comparison metrics if we have 2+ executions
            if (testDataList.size() >= 2) {
                // Requires only list size; whether the two executions share any load level is
                // checked later, per level.
                calculateMetricComparisons(comparison, config);
            }

            result.addTestCaseComparison(testCaseName, comparison);

            currentGroup++;
            listener.onProgress("Calculating comparisons", currentGroup * 100 / totalGroups);
        }

        listener.onPhaseComplete("Comparison calculations");
    }

    /**
     * Groups by test name only, so the same test from different repositories lands in one group.
     * Within a group, order follows the aligned map's insertion order; the order of groups
     * themselves is unspecified because a `HashMap` is used.
     */
    private Map<String, List<AlignedTestData>> groupByTestCase(Map<String, AlignedTestData> alignedData) {
        Map<String, List<AlignedTestData>> groups = new HashMap<>();

        for (Map.Entry<String, AlignedTestData> entry : alignedData.entrySet()) {
            String testName = entry.getValue().getOriginalData().testName;
            // The list order set here decides which execution `calculateMetricComparisons` treats
            // as the baseline.
            groups.computeIfAbsent(testName, k -> new ArrayList<>()).add(entry.getValue());
        }

        return groups;
    }

    /**
     * Compares only the first two executions of the group, index 0 as baseline and index 1 as the
     * new test, and ignores any further ones. It writes one `MetricSummary` per metric type into
     * the comparison.
     */
    private void calculateMetricComparisons(ComparisonResult.TestCaseComparison comparison,
                                            ComparisonConfiguration config) {
        List<ComparisonResult.TestCaseComparison.ExecutionMetrics> executions =
                comparison.getExecutionMetrics();

        if (executions.size() < 2) {
            return;
        }

        // Use first as baseline, second as comparison
        ComparisonResult.TestCaseComparison.ExecutionMetrics baseline = executions.get(0);
        ComparisonResult.TestCaseComparison.ExecutionMetrics newTest = executions.get(1);

        // Get all metric types
        Set<String> metricTypes = new HashSet<>();
        // Metric types come from the baseline alone, so a metric present only in the new test gets
        // no summary.
        for (Map<String, Object> metrics : baseline.getMetricsByUserCount().values()) {
            metricTypes.addAll(metrics.keySet());
        }

        // Calculate comparison for each metric type
        for (String metricType : metricTypes) {
            ComparisonResult.TestCaseComparison.MetricSummary summary =
                    calculateMetricSummary(baseline, newTest, metricType, config);
            comparison.getMetricSummaries().put(metricType, summary);
        }
    }

    /**
     * Collects the percentage change at every load level where both executions have a numeric
     * value for this metric, then summarizes the sorted changes. If no level qualifies, the
     * summary is returned without any values set.
     */
    private ComparisonResult.TestCaseComparison.MetricSummary calculateMetricSummary(
            ComparisonResult.TestCaseComparison.ExecutionMetrics baseline,
            ComparisonResult.TestCaseComparison.ExecutionMetrics newTest,
            String metricType,
            ComparisonConfiguration config) {

        ComparisonResult.TestCaseComparison.MetricSummary summary =
                new ComparisonResult.TestCaseComparison.MetricSummary();

        List<Double> percentageChanges = new ArrayList<>();

        // Calculate percentage change for each load level
        for (Integer loadLevel : baseline.getMetricsByUserCount().keySet()) {
            // Levels are taken from the baseline; a level the new test lacks returns null here and
            // is skipped.
            Map<String, Object> baselineMetrics = baseline.getMetricsByUserCount().get(loadLevel);
            Map<String, Object> newMetrics = newTest.getMetricsByUserCount().get(loadLevel);

            if (baselineMetrics != null && newMetrics != null) {
                Object baselineValue = baselineMetrics.get(metricType);
                Object newValue = newMetrics.get(metricType);

                if (baselineValue instanceof Number && newValue instanceof Number) {
                    double change = calculatePercentageChange(
                            ((Number) baselineValue).doubleValue(),
                            ((Number) newValue).doubleValue()
                    );

                    // Infinite changes, from a zero baseline with a non-zero new value, are
                    // excluded rather than distorting the min, max and average.
                    if (!Double.isInfinite(change)) {
                        percentageChanges.add(change);
                    }
                }
            }
        }

        // Calculate statistics from the percentage changes
        if (!percentageChanges.isEmpty()) {
            // Sorting first lets min and max be read from the ends and gives `calculatePercentile`
            // an ordered list.
            Collections.sort(percentageChanges);

            summary.setMinValue(percentageChanges.get(0));
            summary.setMaxValue(percentageChanges.get(percentageChanges.size() - 1));
            summary.setAvgValue(percentageChanges.stream()
                    .mapToDouble(Double::doubleValue)
                    .average()
                    .orElse(0.0));

            // Calculate percentile
            int percentile = config.getPercentileValue();
            // The percentile is taken over the changes, not raw values. For example, with changes
            // [−5, 0, 10, 20] and percentile 90, the index is ceil(3.6) − 1 = 3, giving 20.
            summary.setPercentileValue(calculatePercentile(percentageChanges, percentile));

            // Calculate standard deviation
            summary.setStdDeviation(calculateStandardDeviation(percentageChanges));
        }

        return summary;
    }

    /**
     * Relative change in percent: baseline 200 and new 250 give 25.0, and baseline 200 and new 150
     * give −25.0. A zero baseline yields 0 when both are zero, otherwise positive infinity.
     */
    private double calculatePercentageChange(double baseline, double newValue) {
        if (baseline == 0) {
            return newValue == 0 ? 0 : Double.POSITIVE_INFINITY;
        }
        return ((newValue - baseline) / baseline) * 100.0;
    }

    // Calculate the percentile value from a list of values

    public static double calculatePercentile(List<Double> values, int percentile) {
        // An empty list gives 0.0 rather than throwing.
        if (values.isEmpty()) {
            return 0.0;
        }

        // Sorts the caller's list in place, so the argument must be mutable and its order changes.
        Collections.sort(values);
        // Nearest-rank method: with 4 values, percentile 50 gives ceil(2.0) − 1 = 1. Percentile 0
        // gives −1, which the clamp below raises to 0; values over 100 clamp to the last index.
        int index = (int) Math.ceil(percentile / 100.0 * values.size()) - 1;
        return values.get(Math.max(0, Math.min(index, values.size() - 1)));
    }

    /**
     * Population standard deviation: variance divides by n, not n − 1. For [−5, 5] the mean is 0,
     * the variance is 25 and the result is 5.
     */
    private double calculateStandardDeviation(List<Double> values) {
        if (values.isEmpty()) {
            return 0.0;
        }

        double mean = values.stream()
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.0);

        double variance = values.stream()
                .mapToDouble(v -> Math.pow(v - mean, 2))
                .average()
                .orElse(0.0);

        return Math.sqrt(variance);
    }

    /**
     * Adds warnings to the result and logs totals; it does not change any comparison. It must run
     * after `calculateComparisons`, since it reads the metric summaries that step fills in.
     */
    private void generateSummaries(ComparisonResult result, ComparisonProgressListener listener) {
        listener.onProgress("Generating summaries", 0);

        // Check for data issues
        for (ComparisonResult.TestCaseComparison comparison : result.getTestCaseComparisons().values()) {
            // Counts executions in the group, so a test name seen in only one repository or
            // execution is flagged here.
            if (comparison.getExecutionMetrics().size() < 2) {
                result.addWarning("Test case '" + comparison.getTestCaseName() +
                        "' has insufficient data for comparison (needs at least 2 executions)");
            }

            // Check for significant performance degradation
            for (Map.Entry<String, ComparisonResult.TestCaseComparison.MetricSummary> entry :
                    comparison.getMetricSummaries().entrySet()) {

                ComparisonResult.TestCaseComparison.MetricSummary summary = entry.getValue();
                // A maximum change above 20% is treated as degradation except for the two
                // throughput metrics, where an increase is an improvement. For example, a duration
                // max of 25.0 produces "up to 25.0% increase".
                if (summary.getMaxValue() > 20.0 && !"hits/sec".equalsIgnoreCase(entry.getKey())
                        && !"pages/sec".equalsIgnoreCase(entry.getKey())) { // More than 20% increase
                    result.addWarning("Significant performance degradation detected in '" +
                            comparison.getTestCaseName() + "' for metric '" + entry.getKey() +
                            "': up to " + String.format("%.1f%%", summary.getMaxValue()) + " increase");
                }
            }
        }

        // These counts only go to the log; the listener is not told about warnings.
        logger.info("Comparison completed: " + result.getTestCaseComparisons().size() + " test cases analyzed");
        logger.info("Warnings: " + result.getWarnings().size());
        logger.info("Errors: " + result.getErrors().size());

        listener.onPhaseComplete("Summary generation");
    }

    /**
     * Raw per-execution data before alignment, with fields read directly by the enclosing service.
     */
    static class TestData {
        private String repositoryPath;
        private String testName;
        private String executionName;
        private Date executionDate;
        /**
         * Metric type → (user level → value). Inner maps are `TreeMap`s, so levels iterate in
         * ascending order.
         */
        private Map<String, Map<Integer, Double>> metricsByLoadLevel;

        public TestData(String repositoryPath, String testName) {
            this.repositoryPath = repositoryPath;
            this.testName = testName;
            this.metricsByLoadLevel = new HashMap<>();
        }

        /**
         * A repeated metric type and user count replaces the earlier value.
         */
        public void addMetric(String metricType, int userCount, double value) {
            metricsByLoadLevel.computeIfAbsent(metricType, k -> new TreeMap<>())
                    .put(userCount, value);
        }

        /**
         * Returns the sorted union of levels across all metric types, and an empty set when no
         * metric was extracted.
         */
        public Set<Integer> getLoadLevels() {
            Set<Integer> levels = new TreeSet<>();
            for (Map<Integer, Double> metrics : metricsByLoadLevel.values()) {
                levels.addAll(metrics.keySet());
            }
            return levels;
        }

        /**
         * Returns null both when the metric type is absent and when that level has no value.
         */
        public Double getMetricValue(String metricType, int userCount) {
            Map<Integer, Double> metrics = metricsByLoadLevel.get(metricType);
            return metrics != null ? metrics.get(userCount) : null;
        }
    }

    /**
     * One execution's metrics after re-sampling onto the shared load levels, paired with the
     * original `TestData`.
     */
    static class AlignedTestData {
        private final TestData originalData;
        /**
         * Same shape as `TestData.metricsByLoadLevel`, but holding only matched or interpolated
         * levels.
         */
        private final Map<String, Map<Integer, Double>> alignedMetrics;

        public AlignedTestData(TestData originalData) {
            this.originalData = originalData;
            this.alignedMetrics = new HashMap<>();
        }

        public void addAlignedMetric(String metricType, int userCount, double value) {
            alignedMetrics.computeIfAbsent(metricType, k -> new TreeMap<>())
                    .put(userCount, value);
        }

        /**
         * For an unknown metric type it returns a fresh empty map that is not stored, so writes to
         * it are lost.
         */
        public Map<Integer, Double> getAlignedMetrics(String metricType) {
            return alignedMetrics.getOrDefault(metricType, new TreeMap<>());
        }

        public TestData getOriginalData() {
            return originalData;
        }
    }

    /**
     * Callbacks used by both comparison paths. They are called from a worker thread, so
     * implementations that touch UI state must hand off themselves.
     */
    public interface ComparisonProgressListener {
        /**
         * Percentages restart at 0 for each phase and reach 100 when its loop finishes.
         */
        void onProgress(String phase, int percentage);
        void onPhaseComplete(String phase);
        void onComplete(ComparisonResult result);
        void onError(String error);
        /**
         * Polled only between items, so cancellation stops the current phase's loop but the
         * remaining phases still run on the data gathered so far.
         */
        boolean isCancelled();
    }

    /**
     * Stops the single-thread executor; later `performComparison` calls are rejected by it. Work
     * started through `performComparisonWithObjects` runs on the common pool and is unaffected.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits up to 60 seconds for the running comparison to finish before interrupting it.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If the calling thread is interrupted while waiting, the executor is forced down
            // immediately.
            executor.shutdownNow();
        }
    }
}
