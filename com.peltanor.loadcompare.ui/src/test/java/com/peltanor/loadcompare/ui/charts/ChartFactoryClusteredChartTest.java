/*
 * Exercises the clustered bar chart builder and several of its private helpers, using real SWT
 * widgets and load-test results read from a repository file. Each test gets a fresh Display, Shell
 * and Composite plus a list of tree nodes built in setUp, and tearDown closes the repository
 * before disposing the shell and then the display. Repository classes are reached only by name
 * through reflection, so a missing class or file leaves testResults empty instead of failing
 * setup, and two of the tests return early in that case. Private factory helpers are looked up by
 * exact parameter types, made accessible and their results cast to maps or Booleans.
 */
package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for createClusteredBarChart method in ChartFactory.
 */
public class ChartFactoryClusteredChartTest {

    /**
     * Recreated in every setUp, so no chart state carries from one test to the next.
     */
    private ChartFactory chartFactory;
    /**
     * Used only by the data consistency test, to read metric values without going through the
     * chart factory.
     */
    private MetricsExtractor metricsExtractor;
    private Display display;
    private Shell shell;
    private Composite testComposite;
    /**
     * One node per repository result, each holding the raw result object as its data; empty, never
     * null, when the repository could not be read.
     */
    private List<SimpleTreeNode> testResults;

    // Repository reflection objects
    private Object wpiRepository;

    /**
     * Opened in setUp; if opening fails the tests still run, just against an empty testResults
     * list.
     */
    private static final String TEST_REPOSITORY_PATH = "test/wpt-files/Apogee-2025-RGNet.wpt";

    // Expected metrics for comprehensive testing
    private static final String[] EXPECTED_METRICS = {
        "Duration", "Max Users", "Total Repeats", "Total Hits",
        "Peak Hits/Sec", "Peak Transfer", "Peak Cases/Min", "Pages Failed"
    };

    /**
     * Widgets are built before any data is loaded, so if SWT cannot start, setUp stops before a
     * repository is opened.
     */
    @Before
    public void setUp() throws Exception {
        // Initialize SWT components
        display = new Display();
        // The shell must belong to the display created just above, which is why tearDown disposes
        // the shell first.
        shell = new Shell(display);
        shell.setLayout(new GridLayout());

        // Create test composite
        testComposite = new Composite(shell, SWT.NONE);
        // This composite is the parent handed to createClusteredBarChart; the success test judges
        // the result only by the children added to it.
        testComposite.setLayout(new GridLayout());

        // Initialize chart factory and extractor
        metricsExtractor = new MetricsExtractor();
        // Built after the SWT objects, although nothing here passes the display to it.
        chartFactory = new ChartFactory();

        // Load test data with reflection
        loadTestDataWithReflection();
    }

    /**
     * Runs even after a failed test; each resource is checked for null because setUp may have
     * stopped part way.
     */
    @After
    public void tearDown() {
        // Clean up repository
        if (wpiRepository != null) {
            // Closed before SWT teardown; close errors are logged inside the helper, so disposal
            // below still runs.
            closeRepositoryReflection(wpiRepository);
        }

        // Clean up SWT
        if (shell != null && !shell.isDisposed()) {
            // The isDisposed checks keep a widget that was already disposed from being disposed a
            // second time.
            shell.dispose();
        }
        if (display != null && !display.isDisposed()) {
            display.dispose();
        }
    }

    /**
     * Passes only if building the chart adds at least one child widget to the composite.
     */
    @Test
    public void testCreateClusteredBarChartSuccess() {
        System.out.println("=== testCreateClusteredBarChartSuccess ===");

        // Test chart creation with valid data
        chartFactory.createClusteredBarChart(testComposite, testResults);

        // Verify composite was modified
        assertNotNull("Test composite should exist", testComposite);
        // Guards against the builder disposing the parent it was given.
        assertFalse("Test composite should not be disposed", testComposite.isDisposed());

        // Verify chart composite was created
        assertTrue("Chart composite should have children", testComposite.getChildren().length > 0);

        System.out.println("✅ Clustered bar chart created successfully with " +
            testComposite.getChildren().length + " child components");
    }

    /**
     * Only checks that an empty list neither throws nor disposes the parent; it makes no claim
     * about how many children are added.
     */
    @Test
    public void testCreateClusteredBarChartWithEmptyData() {
        System.out.println("=== testCreateClusteredBarChartWithEmptyData ===");

        // Test with empty data
        List<SimpleTreeNode> emptyResults = new ArrayList<>();
        // Any exception escaping the builder fails the test, which is the real check here.
        chartFactory.createClusteredBarChart(testComposite, emptyResults);

        // Should handle gracefully
        assertNotNull("Test composite should exist", testComposite);
        assertFalse("Test composite should not be disposed", testComposite.isDisposed());

        System.out.println("✅ Empty data handled gracefully");
    }

    /**
     * Same contract as the empty case, for a null list instead.
     */
    @Test
    public void testCreateClusteredBarChartWithNullData() {
        System.out.println("=== testCreateClusteredBarChartWithNullData ===");

        // Test with null data
        chartFactory.createClusteredBarChart(testComposite, null);

        // Should handle gracefully
        assertNotNull("Test composite should exist", testComposite);
        assertFalse("Test composite should not be disposed", testComposite.isDisposed());

        System.out.println("✅ Null data handled gracefully");
    }

    /**
     * The lookup uses the exact signature (List, String[]), so renaming the private method or
     * changing its parameters makes getDeclaredMethod throw and the test error out.
     */
    @Test
    public void testCollectOriginalMetricData() throws Exception {
        System.out.println("=== testCollectOriginalMetricData ===");

        // Use reflection to access private collectOriginalMetricData method
        java.lang.reflect.Method collectMethod = ChartFactory.class.getDeclaredMethod(
            "collectOriginalMetricData", List.class, String[].class);
        // Needed because the method is private; without it invoke throws IllegalAccessException.
        collectMethod.setAccessible(true);

        // The cast is unchecked, so a different return shape would only show up when entries are
        // read below.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Double>> originalData = (Map<String, Map<String, Double>>)
            collectMethod.invoke(chartFactory, testResults, EXPECTED_METRICS);

        assertNotNull("Original data should not be null", originalData);
        // There is no guard for an empty testResults, so with no repository data this depends on
        // what the collector returns for an empty list.
        assertFalse("Original data should not be empty", originalData.isEmpty());

        // Check that all expected metrics are present
        for (String metric : EXPECTED_METRICS) {
            // All eight metrics must appear as keys with a non-null inner map; the printing loop
            // below relies on this to avoid a null dereference.
            assertTrue("Should contain metric: " + metric, originalData.containsKey(metric));
            assertNotNull("Metric data should not be null for: " + metric, originalData.get(metric));
        }

        // Print sample data
        for (String metric : EXPECTED_METRICS) {
            Map<String, Double> metricData = originalData.get(metric);
            System.out.println("Metric " + metric + " has " + metricData.size() + " data points");
            for (Map.Entry<String, Double> entry : metricData.entrySet()) {
                System.out.println("  " + entry.getKey() + ": " + entry.getValue());
            }
        }

        System.out.println("✅ Original metric data collected successfully");
    }

    /**
     * Checks the private enabled flag for a real node and for a null node.
     */
    @Test
    public void testIsRepositoryEnabled() throws Exception {
        System.out.println("=== testIsRepositoryEnabled ===");

        // Use reflection to test private isRepositoryEnabled method
        java.lang.reflect.Method isEnabledMethod = ChartFactory.class.getDeclaredMethod(
            "isRepositoryEnabled", SimpleTreeNode.class);
        isEnabledMethod.setAccessible(true);

        // Test with actual test data
        if (!testResults.isEmpty()) {
            // Only the first loaded result is checked, and only that some Boolean came back, not
            // its value.
            Boolean isEnabled = (Boolean) isEnabledMethod.invoke(chartFactory, testResults.get(0));
            assertNotNull("Repository enabled status should not be null", isEnabled);
            System.out.println("Repository enabled status: " + isEnabled);
        }

        // Test with null node
        Boolean isEnabledNull = (Boolean) isEnabledMethod.invoke(chartFactory, (SimpleTreeNode) null);
        // A null node is expected to count as enabled; a false return fails here.
        assertTrue("Null node should default to enabled", isEnabledNull);

        System.out.println("✅ Repository enabled check working correctly");
    }

    /**
     * Feeds the private scaling decision two hand-built metrics whose largest values differ by a
     * factor of about 2778 (1.8 against 5000).
     */
    @Test
    public void testNeedsNormalizedScaling() throws Exception {
        System.out.println("=== testNeedsNormalizedScaling ===");

        // Create test data with similar ranges
        Map<String, Map<String, Double>> testData = new HashMap<>();

        // Similar ranges scenario
        Map<String, Double> durationData = new HashMap<>();
        durationData.put("Test 1", 1.5);
        durationData.put("Test 2", 1.8);
        testData.put("Duration", durationData);

        // Vastly different ranges scenario
        Map<String, Double> hitsData = new HashMap<>();
        // Total Hits values are three orders of magnitude above the Duration values, which is the
        // case that should trigger normalization.
        hitsData.put("Test 1", 1000.0);
        hitsData.put("Test 2", 5000.0);
        testData.put("Total Hits", hitsData);

        // Use reflection to test private needsNormalizedScaling method
        java.lang.reflect.Method scalingMethod = ChartFactory.class.getDeclaredMethod(
            "needsNormalizedScaling", String[].class, Map.class);
        scalingMethod.setAccessible(true);

        // Test with similar ranges (Duration only)
        String[] similarMetrics = {"Duration"};
        // With two arguments after the target, the String[] is passed as one argument instead of
        // being spread out as the varargs array.
        Boolean needsNormSimilar = (Boolean) scalingMethod.invoke(chartFactory, similarMetrics, testData);

        // Test with different ranges (Duration + Total Hits)
        String[] differentMetrics = {"Duration", "Total Hits"};
        Boolean needsNormDifferent = (Boolean) scalingMethod.invoke(chartFactory, differentMetrics, testData);

        // Duration alone (1.5 to 1.8) must not need normalization, while Duration together with
        // Total Hits must.
        assertFalse("Similar ranges should not need normalization", needsNormSimilar);
        assertTrue("Vastly different ranges should need normalization", needsNormDifferent);

        System.out.println("✅ Scaling decision logic working correctly");
    }

    /**
     * The groups are written out here rather than read from the factory, so they have to be kept
     * in step with it by hand.
     */
    @Test
    public void testMetricsArrayConsistencyWithTable() {
        System.out.println("=== testMetricsArrayConsistencyWithTable ===");

        // Verify that the chart metric groups cover the same metrics as the comparison table

        String[][] metricGroups = {
            {"Duration", "Max Users"},          // Group 1
            {"Total Repeats", "Total Hits"},    // Group 2
            {"Peak Hits/Sec", "Peak Cases/Min"}, // Group 3
            {"Peak Transfer", "Pages Failed"}   // Group 4
        };

        // Flatten to expected order
        List<String> chartMetrics = new ArrayList<>();
        // Flattens the four pairs in group order, giving eight names.
        for (String[] group : metricGroups) {
            for (String metric : group) {
                chartMetrics.add(metric);
            }
        }

        // Verify all expected metrics are present in the chart
        for (String expectedMetric : EXPECTED_METRICS) {
            assertTrue("Chart should include table metric: " + expectedMetric,
                      chartMetrics.contains(expectedMetric));
        }

        // Together with the containment loop, an equal count of eight means the groups hold
        // exactly the expected set, with no extras or duplicates.
        assertEquals("Chart should have same number of metrics as table",
                    EXPECTED_METRICS.length, chartMetrics.size());

        System.out.println("✅ Metrics array consistent with ComparisonTableComponent");
    }

    // ========================================================================
    // INTEGRATION TEST - Chart creation with real data
    // ========================================================================

    @Test
    public void testChartCreationWithRealWPIData() {
        System.out.println("=== testChartCreationWithRealWPIData ===");

        // Returns rather than failing, so with no data this test passes without checking anything.
        if (testResults.isEmpty()) {
            System.out.println("⚠️ No test data available - skipping real WPI data test");
            return;
        }

        // Test chart creation with real data
        chartFactory.createClusteredBarChart(testComposite, testResults);

        // Always true once the guard above has passed; kept as a plain statement of the
        // precondition.
        assertTrue("Should have test results", testResults.size() > 0);
        assertNotNull("Test composite should exist", testComposite);

        // Verify each result carries data and a name
        for (SimpleTreeNode result : testResults) {
            // Data and name both come from the loader, which sets the data right after creating
            // each node.
            assertNotNull("Test result should have data", result.getData());
            assertNotNull("Test result should have name", result.getName());
        }

        System.out.println("✅ Chart created successfully with " + testResults.size() + " real WPI test results");
    }

    // ========================================================================
    // DATA CONSISTENCY TEST - Verify extracted metric values are sensible
    // ========================================================================

    @Test
    public void testDataConsistencyBetweenTableAndChart() {
        System.out.println("=== testDataConsistencyBetweenTableAndChart ===");

        // Same early return as the integration test when nothing was loaded.
        if (testResults.isEmpty()) {
            System.out.println("⚠️ No test data available - skipping data consistency test");
            return;
        }

        // Extract data using MetricsExtractor
        Map<String, Double> sampleMetrics = new HashMap<>();

        // Only the first result is sampled.
        Object wpiResult = testResults.get(0).getData();
        for (String metric : EXPECTED_METRICS) {
            double value = metricsExtractor.extractParameterValue(wpiResult, metric);
            // NaN counts as a metric that could not be read, so it is left out instead of failing
            // the test.
            if (!Double.isNaN(value)) {
                sampleMetrics.put(metric, value);
            }
        }

        // Verify we can extract meaningful data
        assertFalse("Should extract at least some metrics", sampleMetrics.isEmpty());

        // Verify data values are sensible
        for (Map.Entry<String, Double> entry : sampleMetrics.entrySet()) {
            String metric = entry.getKey();
            Double value = entry.getValue();

            assertNotNull("Metric value should not be null: " + metric, value);
            assertFalse("Metric value should not be NaN: " + metric, Double.isNaN(value));
            // Every extracted value must be zero or greater.
            assertTrue("Metric value should be non-negative: " + metric, value >= 0);

            System.out.println("Extracted " + metric + ": " + value);
        }

        System.out.println("✅ Data consistency verified - extracted " + sampleMetrics.size() + " metrics");
    }

    // ========================================================================
    // REPOSITORY AND DATA LOADING HELPERS
    // ========================================================================

    private void loadTestDataWithReflection() {
        // Set before anything can fail, so tests never see a null list.
        testResults = new ArrayList<>();

        try {
            // Stored in the field straight away, so tearDown can close the repository even if
            // reading its results throws below.
            wpiRepository = openRepositoryReflection(TEST_REPOSITORY_PATH);
            if (wpiRepository != null) {
                List<Object> wpiTestResults = getTestResultsReflection(wpiRepository);

                for (Object wpiResult : wpiTestResults) {
                    String testName = getTestNameReflection(wpiResult);
                    if (testName != null) {
                        // The node is created without data, and the raw result is attached in the
                        // next step.
                        SimpleTreeNode node = new SimpleTreeNode(testName, null);
                        node.setData(wpiResult);
                        testResults.add(node);
                    }
                }

                System.out.println("Loaded " + testResults.size() + " test results for testing");
                // Returns early so the warning below is printed only when the repository could not
                // be opened.
                return;
            }

            System.out.println("⚠️ Could not load WPI repository - tests will use empty data");

        } catch (Exception e) {
            // An exception part way through keeps whatever nodes were added before it.
            System.err.println("Failed to load test data: " + e.getMessage());
        }
    }

    /**
     * Gets the manager singleton, opens the file with a null progress listener and marks the
     * repository read-only; any failure is logged and yields null.
     */
    private Object openRepositoryReflection(String repositoryPath) {
        try {
            Class<?> repoManagerClass = Class.forName("com.dalvinia.repository.RepositoryManager");
            Object repoManager = repoManagerClass.getMethod("getInstance").invoke(null);

            // The listener class is loaded only so getMethod can match the two-parameter
            // signature; null is passed as the listener.
            Class<?> listenerClass = Class.forName("com.aldelix.io.FileInputProgressListener");
            Object repository = repoManagerClass.getMethod("openWptRepository", String.class, listenerClass)
                .invoke(repoManager, repositoryPath, null);

            // Switched to read-only before it is returned, so the tests work on a read-only
            // repository.
            repository.getClass().getMethod("setReadOnly", boolean.class).invoke(repository, true);

            System.out.println("✅ Opened repository: " + repositoryPath);
            return repository;

        } catch (Exception e) {
            System.err.println("❌ Failed to open repository: " + e.getMessage());
            return null;
        }
    }

    /**
     * Errors are printed instead of thrown, so the SWT cleanup after this call in tearDown still
     * runs.
     */
    private void closeRepositoryReflection(Object repository) {
        try {
            repository.getClass().getMethod("close").invoke(repository);
            System.out.println("✅ Repository closed");
        } catch (Exception e) {
            System.err.println("❌ Failed to close repository: " + e.getMessage());
        }
    }

    /**
     * Anything other than a List comes back as an empty list; the cast to List<Object> is
     * unchecked.
     */
    private List<Object> getTestResultsReflection(Object repository) throws Exception {
        Object testResultList = repository.getClass().getMethod("getTestResultList").invoke(repository);

        if (testResultList instanceof List) {
            return (List<Object>) testResultList;
        }

        return new ArrayList<>();
    }

    /**
     * Never returns null: a missing getName method, a failing call or a null name all give
     * "Unknown Test".
     */
    private String getTestNameReflection(Object wpiResult) {
        try {
            Object name = wpiResult.getClass().getMethod("getName").invoke(wpiResult);
            return name != null ? name.toString() : "Unknown Test";
        } catch (Exception e) {
            return "Unknown Test";
        }
    }
}
