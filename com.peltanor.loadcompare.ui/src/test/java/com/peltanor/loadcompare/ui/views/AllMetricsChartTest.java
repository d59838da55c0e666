/*
 * Opens a WPT repository file through reflection on RepositoryService and takes its first test
 * result. The tests then check clustered metric extraction, value ranges, the metric name mapping
 * and the signature of createClusteredBarChart. setUp runs before every test, so the file is
 * reopened and closed each time. If loading fails, wpiResult is null. The three data-dependent
 * tests then fail at their assertNotNull, while testWPIMetricNameMapping still runs because it
 * needs no data.
 */
package com.peltanor.loadcompare.ui.views;

import com.peltanor.loadcompare.ui.charts.ChartFactory;
import com.peltanor.loadcompare.ui.charts.MetricsExtractor;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the All Metrics Chart.
 * 
 * This test checks:
 * 1. Clustered metric values can be extracted from a loaded test result
 * 2. The clustered bar chart creation method exists
 * 3. Extracted metric values lie in reasonable ranges
 * 4. Metric name mappings to WPI names are correct
 */
public class AllMetricsChartTest {
    
    private MetricsExtractor metricsExtractor;
    private ChartFactory chartFactory;
    /**
     * Holds null when the file is missing, the repository cannot be opened, or the repository
     * holds no results. It is typed Object because the result is obtained reflectively and its
     * class is never named here.
     */
    private Object wpiResult;
    /**
     * The path comes from UITestDataConstants. A relative path resolves against the JVM working
     * directory, because File is used without a base directory.
     */
    private String testWptFile;
    
    @Before
    public void setUp() throws Exception {
        // Fresh instances are created before each test, so no extractor or factory state carries
        // over between tests.
        metricsExtractor = new MetricsExtractor();
        chartFactory = new ChartFactory();
        
        // Use the shared test data file
        testWptFile = UITestDataConstants.APOGEE_2025_RGNET_WPT;
        
        // Load WPI test result for testing
        wpiResult = loadWPITestResult(testWptFile);
    }
    
    /**
     * Test data extraction for All Metrics Chart
     */
    @Test
    public void testExtractClusteredMetricValues() {
        System.out.println("=== Testing All Metrics Chart Data Extraction ===");
        
        // Load test data
        Object testResult = wpiResult;
        Assert.assertNotNull("WPI test result should not be null", testResult);
        
        // Test metrics that All Metrics Chart uses
        String[] allMetricsChartMetrics = {"hits/sec", "pages/sec", "duration", "bandwidth", "cases/min"};
        
        // Each metric is extracted independently from the same result. One bad metric fails the
        // test at that point, and the remaining metrics in the array are not checked.
        for (String metric : allMetricsChartMetrics) {
            System.out.println("\nTesting metric: " + metric);
            
            // Extract value using the clustered method (same as All Metrics Chart)
            double value = metricsExtractor.extractClusteredMetricValue(testResult, metric);
            
            System.out.println("Extracted value: " + value);
            
            // Verify that we get a valid, non-negative value
            if (Double.isNaN(value)) {
                // NaN has to be tested first because every comparison with NaN is false. Without
                // this branch, a NaN would skip the negative check and fail at the final
                // assertTrue with a less specific message.
                System.err.println("ERROR: Could not extract value for metric: " + metric);
                Assert.fail("Failed to extract value for metric: " + metric);
            } else if (value < 0) {
                System.err.println("ERROR: Negative value for metric " + metric + ": " + value);
                Assert.fail("Negative value for metric " + metric + ": " + value);
            } else {
                System.out.println("SUCCESS: Valid value extracted for " + metric + ": " + value);
                // Only values of zero or more reach this branch, so the assertion always holds
                // here. A value of exactly 0.0 passes.
                Assert.assertTrue("Value should be positive for " + metric, value >= 0.0);
            }
        }
    }
    
    /**
     * Test that the clustered bar chart creation method is available
     */
    @Test
    public void testChartCreationProcess() {
        System.out.println("\n=== Testing All Metrics Chart Creation Process ===");
        
        Object testResult = wpiResult;
        Assert.assertNotNull("WPI test result should not be null", testResult);
        
        // Create TreeNode list for testing
        List<SimpleTreeNode> testResults = new ArrayList<>();
        
        try {
            // The node wraps the loaded result as its data, but the list is only built and
            // counted. The chart itself is never created, so no SWT Composite is required.
            SimpleTreeNode treeNode = new SimpleTreeNode("Test Result", null, true);
            treeNode.setData(testResult);
            testResults.add(treeNode);
            System.out.println("Created test TreeNode list with " + testResults.size() + " items");
            
            // Verify that the method exists and has the right signature
            Method createClusteredChartMethod = chartFactory.getClass()
                .getDeclaredMethod("createClusteredBarChart", 
                    Composite.class, List.class);
            
            Assert.assertNotNull("createClusteredBarChart method should exist", createClusteredChartMethod);
            System.out.println("SUCCESS: createClusteredBarChart method found");
            
        } catch (Exception e) {
            System.err.println("ERROR in chart creation test: " + e.getMessage());
            e.printStackTrace();
            Assert.fail("Chart creation test failed: " + e.getMessage());
        }
    }
    
    /**
     * Test data ranges for All Metrics Chart to ensure they're reasonable
     */
    @Test
    public void testMetricValueRanges() {
        System.out.println("\n=== Testing All Metrics Chart Value Ranges ===");
        
        Object testResult = wpiResult;
        Assert.assertNotNull("WPI test result should not be null", testResult);
        
        // Test that all metrics return reasonable values
        
        // Hits/sec - should be positive and reasonable
        double hitsPerSec = metricsExtractor.extractClusteredMetricValue(testResult, "hits/sec");
        // A NaN skips every check for that metric, so unextracted metrics pass silently. For a
        // value that is present, both bounds apply: a duration of 2.5 passes (0 < 2.5 < 60), while
        // 75 fails.
        if (!Double.isNaN(hitsPerSec)) {
            Assert.assertTrue("Hits/sec should be positive", hitsPerSec > 0);
            Assert.assertTrue("Hits/sec should be reasonable (< 10000)", hitsPerSec < 10000);
            System.out.println("Hits/sec: " + hitsPerSec + " ✓");
        }
        
        // Pages/sec - should be positive and reasonable
        double pagesPerSec = metricsExtractor.extractClusteredMetricValue(testResult, "pages/sec");
        if (!Double.isNaN(pagesPerSec)) {
            Assert.assertTrue("Pages/sec should be positive", pagesPerSec > 0);
            Assert.assertTrue("Pages/sec should be reasonable (< 1000)", pagesPerSec < 1000);
            System.out.println("Pages/sec: " + pagesPerSec + " ✓");
        }
        
        // Duration - should be positive and reasonable
        double duration = metricsExtractor.extractClusteredMetricValue(testResult, "duration");
        if (!Double.isNaN(duration)) {
            Assert.assertTrue("Duration should be positive", duration > 0);
            Assert.assertTrue("Duration should be reasonable (< 60 seconds)", duration < 60);
            System.out.println("Duration: " + duration + " seconds ✓");
        }
        
        // Bandwidth - should be positive and reasonable
        double bandwidth = metricsExtractor.extractClusteredMetricValue(testResult, "bandwidth");
        if (!Double.isNaN(bandwidth)) {
            Assert.assertTrue("Bandwidth should be positive", bandwidth > 0);
            // The upper bound of 1000 treats the extracted value as Mbps. For example, a reading
            // of 158.9 passes.
            Assert.assertTrue("Bandwidth should be reasonable (< 1000 Mbps)", bandwidth < 1000);
            System.out.println("Bandwidth: " + bandwidth + " Mbps ✓");
        }
        
        // Cases/min - should be positive
        double casesPerMin = metricsExtractor.extractClusteredMetricValue(testResult, "cases/min");
        // Cases per minute has only a lower bound. Any positive value, however large, passes.
        if (!Double.isNaN(casesPerMin)) {
            Assert.assertTrue("Cases/min should be positive", casesPerMin > 0);
            System.out.println("Cases/min: " + casesPerMin + " ✓");
        }
    }
    
    /**
     * Test that WPI metric name mappings work correctly
     */
    @Test
    public void testWPIMetricNameMapping() {
        System.out.println("\n=== Testing WPI Metric Name Mapping ===");
        
        // Test all the metrics that All Metrics Chart uses
        String[] testMetrics = {"hits/sec", "pages/sec", "duration", "bandwidth", "cases/min"};
        String[] expectedWPINames = {"HITS_SEC", "PAGES_PER_SEC", "AVG_PAGE_DUR", "BANDWIDTH_OUT", "CASES_PER_MIN"};
        
        // The two arrays are parallel, so index i pairs a key with its expected name, for example
        // i=2 pairs "duration" with "AVG_PAGE_DUR". Both arrays must keep the same length and
        // order.
        for (int i = 0; i < testMetrics.length; i++) {
            String wpiName = metricsExtractor.getWPIMetricName(testMetrics[i]);
            Assert.assertEquals("WPI name mapping for " + testMetrics[i], expectedWPINames[i], wpiName);
            System.out.println(testMetrics[i] + " → " + wpiName + " ✓");
        }
    }
    
    /**
     * Load WPI test result using RepositoryService
     */
    private Object loadWPITestResult(String wptFilePath) {
        try {
            // The file is checked before any reflective call, so a missing file yields null and a
            // clear message instead of an exception from the repository layer.
            File testFile = new File(wptFilePath);
            if (!testFile.exists()) {
                System.err.println("Test file not found: " + wptFilePath);
                return null;
            }
            
            System.out.println("Loading WPI test result from: " + wptFilePath);
            
            // The service is looked up by name, so this test module needs no compile-time
            // reference to it. newInstance requires an accessible no-argument constructor.
            Class<?> repositoryServiceClass = Class.forName("com.peltanor.loadcompare.core.service.RepositoryService");
            Object repositoryService = repositoryServiceClass.newInstance();
            
            // getMethod finds only public methods whose parameter types exactly match (String,
            // Object). The second argument is passed as null.
            Object repoInfo = repositoryServiceClass.getMethod("openRepository", String.class, Object.class)
                .invoke(repositoryService, wptFilePath, null);
            
            if (repoInfo == null) {
                System.err.println("Could not open repository: " + wptFilePath);
                return null;
            }
            
            // openRepository returns a wrapper, and the repository itself is taken from it with
            // getRepository. A null at either step ends the load with null.
            Object repository = repoInfo.getClass().getMethod("getRepository").invoke(repoInfo);
            if (repository == null) {
                System.err.println("Repository object is null");
                return null;
            }
            
            System.out.println("Opened repository successfully");
            
            // A result list that is not a List falls through to the close-and-return-null path
            // below, just like an empty list.
            Object resultListObj = repository.getClass().getMethod("getTestResultList").invoke(repository);
            if (resultListObj instanceof List) {
                List<?> resultList = (List<?>) resultListObj;
                System.out.println("Found " + resultList.size() + " test results");
                
                if (!resultList.isEmpty()) {
                    Object testResult = resultList.get(0);
                    System.out.println("Successfully loaded test result");
                    
                    // The repository is closed before the first result is returned. The tests then
                    // read that result after close, so they depend on it remaining readable.
                    repository.getClass().getMethod("close").invoke(repository);
                    return testResult;
                }
            }
            
            repository.getClass().getMethod("close").invoke(repository);
            System.err.println("No test results found in repository");
            return null;
            
        } catch (Exception e) {
            // Any failure, including a missing class, method or a wrapped
            // InvocationTargetException, is logged and turned into null. The stack trace shows the
            // underlying cause.
            System.err.println("Error loading WPI test result: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
