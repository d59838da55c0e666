/*
 * Checks that the chart factory's private facade-based extraction yields usable metric values for
 * every result in a repository file, and that the core data-loading service can build an analysis
 * facade for each of those results. setUp opens the repository through the manager singleton by
 * reflection and fails the run if that throws, and tearDown closes it. The single test collects
 * results from every load profile, then for each result first asserts that a facade can be created
 * and then extracts eight metrics, requiring at least two valid values per result.
 */
package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test to verify ChartFactory metric extraction together with DataLoadingService.createAnalysisFacade().
 */
public class ChartFactoryMetricsTest {

    /**
     * Repository file opened in setUp; unlike the clustered chart test, a failure to open it fails
     * the run.
     */
    private static final String TEST_REPOSITORY_PATH = "test/wpt-files/Apogee-2025-RGNet.wpt";
    /**
     * Held as a plain Object because every call on it goes through reflection.
     */
    private Object repository;
    private ChartFactory chartFactory;
    private MetricsExtractor metricsExtractor;

    @Before
    public void setUp() throws Exception {
        System.out.println("=== ChartFactoryMetricsTest Setup ===");

        // Create instances
        metricsExtractor = new MetricsExtractor();
        // A fresh factory per test; its private extraction method is called directly by the test.
        chartFactory = new ChartFactory();

        // Open the repository using RepositoryManager
        try {
            // Unlike the clustered chart test, this uses the single-argument openRepository, with
            // no progress listener or read-only flag.
            Class<?> repositoryManagerClass = Class.forName("com.dalvinia.repository.RepositoryManager");
            java.lang.reflect.Method getInstanceMethod = repositoryManagerClass.getMethod("getInstance");
            Object repositoryManager = getInstanceMethod.invoke(null);

            java.lang.reflect.Method openRepositoryMethod = repositoryManagerClass.getMethod("openRepository", String.class);
            repository = openRepositoryMethod.invoke(repositoryManager, TEST_REPOSITORY_PATH);

            // This assertion is inside the try, but AssertionError is not an Exception, so it
            // passes the catch and fails setup directly.
            assertNotNull("Repository should be opened successfully", repository);
            System.out.println("✅ Repository opened: " + repository.getClass().getName());

        } catch (Exception e) {
            System.err.println("❌ Failed to open repository: " + e.getMessage());
            e.printStackTrace();
            // Turns any reflective or opening failure into a test failure, so the test body never
            // runs without a repository.
            fail("Could not open test repository: " + e.getMessage());
        }
    }

    @After
    public void tearDown() throws Exception {
        // Close failures are only logged, so a problem at close time never hides the test's own
        // result.
        if (repository != null) {
            try {
                java.lang.reflect.Method closeMethod = repository.getClass().getMethod("close");
                closeMethod.invoke(repository);
                System.out.println("✅ Repository closed successfully");
            } catch (Exception e) {
                System.err.println("⚠️ Error closing repository: " + e.getMessage());
            }
        }
    }

    /**
     * Runs both checks on every collected result, stopping at the first result that fails an
     * assertion.
     */
    @Test
    public void testChartFactoryDataLoadingServiceIntegration() throws Exception {
        System.out.println("=== Testing ChartFactory DataLoadingService Integration ===");

        // Get test results using reflection
        List<Object> testResults = getTestResultsFromRepository();
        assertNotNull("Test results should not be null", testResults);
        // The repository must hold at least one result across all its profiles, or the test fails
        // here.
        assertFalse("Should have at least one test result", testResults.isEmpty());

        System.out.println("Found " + testResults.size() + " test results");

        // Test with each test result
        for (int i = 0; i < testResults.size(); i++) {
            Object testResult = testResults.get(i);
            System.out.println("\n--- Testing Result " + (i + 1) + " ---");

            // 1. First verify DataLoadingService facade creation works
            boolean facadeCreated = testDataLoadingServiceFacadeCreation(testResult);
            // Facade creation is asserted before extraction, so a result whose facade cannot be
            // built fails here instead of inside the extraction.
            assertTrue("DataLoadingService facade should be created successfully", facadeCreated);

            // 2. Test ChartFactory metric extraction methods
            testChartFactoryMetricExtraction(testResult);
        }

        System.out.println("\n✅ All ChartFactory DataLoadingService integration tests passed!");
    }

    /**
     * Reports success or failure as a boolean instead of throwing, so the caller's assertion shows
     * the failure; a null facade counts as failure.
     */
    private boolean testDataLoadingServiceFacadeCreation(Object testResult) {
        try {
            // Get DataLoadingService singleton
            Class<?> dataServiceClass = Class.forName("com.peltanor.loadcompare.core.service.DataLoadingService");
            java.lang.reflect.Method getInstanceMethod = dataServiceClass.getMethod("getInstance");
            Object dataService = getInstanceMethod.invoke(null);

            // Create facade using DataLoadingService
            java.lang.reflect.Method createAnalysisFacadeMethod = dataServiceClass.getMethod("createAnalysisFacade", Object.class);
            // The service's method is looked up with an Object parameter, so any result object can
            // be passed in.
            Object analysis = createAnalysisFacadeMethod.invoke(dataService, testResult);

            if (analysis != null) {
                System.out.println("✅ DataLoadingService.createAnalysisFacade() succeeded: " + analysis.getClass().getName());
                return true;
            } else {
                System.err.println("❌ DataLoadingService.createAnalysisFacade() returned null");
                return false;
            }

        } catch (Exception e) {
            System.err.println("❌ DataLoadingService facade creation failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts how many of the eight metrics come back as valid values from the factory's private
     * extraction method for one result.
     */
    private void testChartFactoryMetricExtraction(Object testResult) throws Exception {
        System.out.println("Testing ChartFactory metric extraction methods...");

        // Metrics to extract
        String[] metricsToTest = {
            "Duration",
            "Max Users",
            "Total Repeats",
            "Total Hits",
            "Peak Hits/Sec",
            "Peak Transfer",
            "Peak Cases/Min",
            "Pages Failed"
        };

        // Test each metric using reflection on the ChartFactory's extraction method
        java.lang.reflect.Method extractParameterMethod = ChartFactory.class.getDeclaredMethod(
            "extractParameterValueUsingFacade", Object.class, String.class);
        // Needed because the extraction method is private.
        extractParameterMethod.setAccessible(true);

        int successCount = 0;
        for (String metric : metricsToTest) {
            try {
                // Extract metric using ChartFactory method
                Double value = (Double) extractParameterMethod.invoke(chartFactory, testResult, metric);

                // A value counts only if it is non-null, not NaN and zero or greater; anything
                // else is logged and not counted.
                if (value != null && !Double.isNaN(value) && value >= 0) {
                    System.out.println("✅ " + metric + ": " + value);
                    successCount++;
                } else {
                    System.out.println("⚠️ " + metric + ": " + value + " (invalid or NaN)");
                }

            } catch (Exception e) {
                // An exception for one metric is logged and counts as a miss without stopping the
                // remaining metrics.
                System.err.println("❌ " + metric + ": Error - " + e.getMessage());
            }
        }

        // Assert that at least the basic metrics work
        assertTrue("Should extract at least 2 metrics (Duration, Max Users)", successCount >= 2);

        // This threshold only picks the message: for example, 5 valid metrics out of 8 pass the
        // assertion above but print the warning.
        if (successCount >= 6) {
            System.out.println("🎉 ChartFactory successfully extracts " + successCount + "/" + metricsToTest.length + " metrics!");
        } else {
            System.out.println("⚠️ ChartFactory extracted only " + successCount + "/" + metricsToTest.length + " metrics");
        }
    }

    /**
     * Gathers results from every load profile into one list; a null or empty profile list yields
     * an empty list, which the test then rejects.
     */
    private List<Object> getTestResultsFromRepository() throws Exception {
        List<Object> allResults = new ArrayList<>();

        // Get profile list
        java.lang.reflect.Method getProfileListMethod = repository.getClass().getMethod("getProfileList");
        List<?> profiles = (List<?>) getProfileListMethod.invoke(repository);

        if (profiles != null && !profiles.isEmpty()) {
            System.out.println("Found " + profiles.size() + " load profiles");

            for (Object profile : profiles) {
                // Get results from each profile
                try {
                    // A profile whose results cannot be read is logged and skipped, so the other
                    // profiles still contribute.
                    java.lang.reflect.Method getResultsMethod = profile.getClass().getMethod("getResults");
                    List<?> results = (List<?>) getResultsMethod.invoke(profile);

                    if (results != null) {
                        System.out.println("Profile has " + results.size() + " test results");
                        // Null result lists are skipped; results from all profiles are appended in
                        // profile order.
                        allResults.addAll(results);
                    }
                } catch (Exception e) {
                    System.err.println("Could not get results from profile: " + e.getMessage());
                }
            }
        }

        return allResults;
    }
}
