/*
 * Unit tests for the optional statistics-service path used by the chart code: the system-property
 * feature flag, the consistency of ChartMetricsConfig, the translation of chart metric types into
 * statistics metric names by MetricsDataExtractor, and the extractor's behaviour when the service
 * throws. Two in-file IStatisticsService implementations drive the extractor. One records the
 * first requested metric name and returns three synthetic points. The other reports itself
 * available but throws on extraction. The flag is a JVM-wide system property, so tearDown clears
 * it after every test to keep tests independent of run order.
 */
package com.peltanor.loadcompare.ui.comparison;

import com.peltanor.loadcompare.core.statistics.IStatisticsService;
import com.peltanor.loadcompare.ui.config.ChartMetricsConfig;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Integration tests for LineChartComparator statistics service integration.
 * Tests the feature flag, metric mapping, and fallback behavior.
 */
public class LineChartComparatorStatisticsIntegrationTest {

    /**
     * Recreated before each test. LineChartComparator reads no flag in its constructor, so a fresh
     * instance carries no state from earlier tests.
     */
    private LineChartComparator comparator;
    /**
     * Exercised directly rather than through LineChartComparator, so the tests need no SWT
     * widgets, chart tabs or OSGi bundle context.
     */
    private MetricsDataExtractor extractor;

    @Before
    public void setUp() {
        comparator = new LineChartComparator();
        extractor = new MetricsDataExtractor();
    }

    /**
     * Boolean.getBoolean reads the process-wide system properties. Without this reset, a "true"
     * left by one test would break the disabled-by-default assertion in another, depending on
     * which ran first.
     */
    @After
    public void tearDown() {
        // Clean up system property after each test
        System.clearProperty("wploadcompare.statistics.chartintegration.enabled");
    }

    // ========== Feature Flag Tests ==========

    @Test
    public void testStatisticsIntegrationFeatureToggle() {
        // Test: Feature flag can be enabled and disabled
        // Given feature flag is disabled by default
        assertFalse("Statistics integration should be disabled by default",
                    Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));

        // When feature flag is enabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "true");

        // Then integration should be enabled
        assertTrue("Statistics integration should be enabled when property is set",
                   Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));

        // When feature flag is disabled again
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "false");

        // Then integration should be disabled
        assertFalse("Statistics integration should be disabled when property is false",
                    Boolean.getBoolean("wploadcompare.statistics.chartintegration.enabled"));
    }

    /**
     * Construction only needs the two helper objects built in the constructor; no service lookup
     * or property read happens until a chart is updated.
     */
    @Test
    public void testLineChartComparatorCreation() {
        // Test: LineChartComparator can be created successfully
        // This verifies basic instantiation works
        assertNotNull("LineChartComparator should be created", comparator);
    }

    // ========== Metric Mapping Tests ==========

    @Test
    public void testMetricTypeMapping() {
        // Test: ChartMetricsConfig metric types can be extracted
        // Verifies that every configured metric yields an empty map for null input

        // When: Get all configured metric types
        String[] metricTypes = ChartMetricsConfig.getMetricTypes();

        // Then: Should have expected count
        assertEquals("Should have 6 configured metric types", 6, metricTypes.length);

        // And: All should extract data without errors (even with null input)
        for (String metricType : metricTypes) {
            // Passing null as the test result checks the extractor's empty-input contract for
            // every configured type, including types the statistics path maps to different names.
            Map<Integer, Double> data = extractor.extractMetricData(null, metricType);
            // updateChart in LineChartComparator iterates the returned map's entries without a
            // null check, so a null return here would surface there as an exception.
            assertNotNull("Should return empty map for null input, not null", data);
            assertTrue("Should return empty map for null input", data.isEmpty());
        }
    }

    /**
     * ChartMetricsConfig is read by index in updateAllCharts, so the parallel type, title and
     * label arrays must have equal lengths or some tab would lack a title or axis label.
     */
    @Test
    public void testChartMetricsConfiguration() {
        // Test: ChartMetricsConfig contains proper configurations

        // Verify counts match
        assertEquals("Metric types and titles should have same count",
                    ChartMetricsConfig.getMetricTypes().length,
                    ChartMetricsConfig.getMetricTitles().length);

        assertEquals("Metric types and Y-axis labels should have same count",
                    ChartMetricsConfig.getMetricTypes().length,
                    ChartMetricsConfig.getYAxisLabels().length);

        // Verify we can find metrics by type
        ChartMetricsConfig.MetricConfig hitsConfig = ChartMetricsConfig.findMetricByType("hits/sec");
        // Looks up a config by its type string, the same key that updateChart passes to the
        // extractor as metricType.
        assertNotNull("Should find hits/sec metric config", hitsConfig);
        assertEquals("Hits/sec config should have correct title", "Hits/Second", hitsConfig.getDisplayTitle());
        assertEquals("Hits/sec config should have correct Y-axis label", "Hits/sec", hitsConfig.getYAxisLabel());

        // Verify all metrics have required fields
        for (int i = 0; i < ChartMetricsConfig.getMetricCount(); i++) {
            // Indexes 0 to getMetricCount() minus one are exactly the range updateAllCharts walks.
            // Each one becomes a tab index, so a null here would fail chart creation for that tab.
            ChartMetricsConfig.MetricConfig config = ChartMetricsConfig.getMetricByIndex(i);
            assertNotNull("Metric config should not be null", config);
            assertNotNull("Metric type should not be null", config.getMetricType());
            assertNotNull("Display title should not be null", config.getDisplayTitle());
            assertNotNull("Y-axis label should not be null", config.getYAxisLabel());
        }
    }

    // ========== Integration Tests ==========

    @Test
    public void testStatisticsServiceIntegrationEnabled() {
        // Test: LineChartComparator with statistics service enabled
        // Given feature flag is enabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "true");

        // When creating a new comparator
        LineChartComparator enabledComparator = new LineChartComparator();

        // Then comparator should be created successfully
        assertNotNull("LineChartComparator should work with statistics integration enabled",
                     enabledComparator);
    }

    /**
     * Even with the flag false, LineChartComparator checks it on every chart update rather than at
     * construction, so this only confirms that construction ignores the property.
     */
    @Test
    public void testStatisticsServiceIntegrationDisabled() {
        // Test: LineChartComparator with statistics service disabled (default)
        // Given feature flag is disabled
        System.setProperty("wploadcompare.statistics.chartintegration.enabled", "false");

        // When creating a comparator
        LineChartComparator disabledComparator = new LineChartComparator();

        // Then comparator should be created successfully
        assertNotNull("LineChartComparator should work with statistics integration disabled",
                     disabledComparator);
    }

    /**
     * The shared mock records only the latest request. Each assertion below therefore sees the
     * name produced by the extraction call directly before it. The new Object() test result is
     * ignored by the mock, so only the metric-name translation is observed.
     */
    @Test
    public void testMetricNameMappingForStatisticsService() {
        // Test: Metric names from ChartMetricsConfig work with MetricsDataExtractor
        MockStatisticsService mockService = new MockStatisticsService();

        // Test: hits/sec maps to HITS_PER_SECOND
        extractor.extractMetricDataUsingStatistics(new Object(), "hits/sec", mockService);
        // Verifies the chart type string is translated before the service is called; the mock
        // would otherwise record the raw "hits/sec".
        assertEquals("Should map hits/sec to HITS_PER_SECOND for statistics service",
                    "HITS_PER_SECOND", mockService.getLastRequestedMetric());

        // Test: duration maps to AVG_DURATION
        extractor.extractMetricDataUsingStatistics(new Object(), "duration", mockService);
        assertEquals("Should map duration to AVG_DURATION for statistics service",
                    "AVG_DURATION", mockService.getLastRequestedMetric());

        // Test: pages/sec maps to PAGES_PER_SECOND
        extractor.extractMetricDataUsingStatistics(new Object(), "pages/sec", mockService);
        assertEquals("Should map pages/sec to PAGES_PER_SECOND for statistics service",
                    "PAGES_PER_SECOND", mockService.getLastRequestedMetric());

        // Test: failures maps to FAILURE_RATE
        extractor.extractMetricDataUsingStatistics(new Object(), "failures", mockService);
        assertEquals("Should map failures to FAILURE_RATE for statistics service",
                    "FAILURE_RATE", mockService.getLastRequestedMetric());

        // Test: bandwidth maps to BANDWIDTH_MBPS
        extractor.extractMetricDataUsingStatistics(new Object(), "bandwidth", mockService);
        assertEquals("Should map bandwidth to BANDWIDTH_MBPS for statistics service",
                    "BANDWIDTH_MBPS", mockService.getLastRequestedMetric());

        // Test: cases/min maps to TEST_CASES_PER_MINUTE
        extractor.extractMetricDataUsingStatistics(new Object(), "cases/min", mockService);
        assertEquals("Should map cases/min to TEST_CASES_PER_MINUTE for statistics service",
                    "TEST_CASES_PER_MINUTE", mockService.getLastRequestedMetric());
    }

    /**
     * Checks the mock itself, so the values it feeds other tests are known. For HITS_PER_SECOND
     * they are 10, 20 and 30 at user levels 1 to 3.
     */
    @Test
    public void testEnhancedMockServiceReturnsRealisticData() {
        // Test: Enhanced MockStatisticsService returns realistic test data
        MockStatisticsService mockService = new MockStatisticsService();

        // Verify availability
        assertTrue("Mock service should be available by default", mockService.isAvailable());

        // Request data for a single metric
        var dataPoints = mockService.extractTimeSeriesData(
            new Object(), "test-profile", java.util.Arrays.asList("HITS_PER_SECOND"));

        // Verify data structure
        assertNotNull("Should return data points", dataPoints);
        // The mock always builds one point per user level from 1 to 3 when at least one metric
        // name is given.
        assertEquals("Should return 3 sample data points", 3, dataPoints.size());

        // Verify values
        for (int i = 0; i < dataPoints.size(); i++) {
            var point = dataPoints.get(i);
            // Levels start at 1 because the mock's loop does. Index 0 corresponds to level 1,
            // index 2 to level 3.
            int expectedUserLevel = i + 1;
            // Mirrors the HITS_PER_SECOND branch of getSampleValueForMetric. At i = 2, level 3
            // gives 10.0 * 3 = 30.0.
            Double expectedValue = 10.0 * expectedUserLevel;
            assertEquals("User level should match", expectedUserLevel, point.getUserLevel());
            assertEquals("Metric value should be realistic", expectedValue,
                        point.getMetricValue("HITS_PER_SECOND"));
        }

        // Test availability can be toggled
        mockService.setAvailable(false);
        // The availability flag is mutable so a test could exercise the branch in updateChart that
        // releases the service and falls back when isAvailable() is false.
        assertFalse("Should be able to disable availability", mockService.isAvailable());

        // Test other service methods
        assertNotNull("getWPIDataAdapter should return non-null", mockService.getWPIDataAdapter());
        // Unlike getMetricCalculator, which returns null in this mock, the second-generation
        // calculator returns a stub with fixed results.
        assertNotNull("getMetricCalculator should return non-null", mockService.getMetricCalculator());
        assertNotNull("getMetricCalculator2 should return non-null", mockService.getMetricCalculator2());
        assertNotNull("calculateRepositoryStatistics should return non-null",
                     mockService.calculateRepositoryStatistics(new Object(), "profile", "metric"));
        assertNotNull("calculateAllMetricStatistics should return non-null",
                     mockService.calculateAllMetricStatistics(new Object(), "profile"));
        assertNotNull("compareTestResults should return non-null",
                     mockService.compareTestResults(new Object(), "p1", new Object(), "p2", "metric"));
        assertNotNull("getAvailableMetrics should return non-null",
                     mockService.getAvailableMetrics(new Object(), "profile"));
    }

    /**
     * Uses a service that passes the availability check but throws during extraction, the one
     * failure that only shows up once data is requested.
     */
    @Test
    public void testFallbackToLegacyExtraction() {
        // Test: Extractor still returns a result when the service fails
        IStatisticsService failingService = new FailingStatisticsService();

        // When extraction is called with a failing service
        Map<Integer, Double> data = extractor.extractMetricDataUsingStatistics(
            new Object(), "hits/sec", failingService);

        // Then a map should still be returned, empty for this input
        assertNotNull("Should return a map even when statistics service fails", data);
        // Because updateChart does not catch extraction exceptions, it depends on the extractor
        // turning this failure into an empty map. An empty map then adds a series with no points.
        assertTrue("Should return empty map for invalid input", data.isEmpty());
    }

    // ========== Mock Implementation ==========

    /**
     * Enhanced mock implementation of IStatisticsService for testing.
     * Returns realistic test data for all metric types and tracks which metrics were requested.
     */
    private static class MockStatisticsService implements IStatisticsService {
        /**
         * Null until the first call with a non-empty metric list. An empty or null list leaves the
         * previous value in place.
         */
        private String lastRequestedMetric;
        /**
         * Starts true so the mock passes availability checks without any setup.
         */
        private boolean available = true;

        public String getLastRequestedMetric() {
            return lastRequestedMetric;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        @Override
        public boolean isAvailable() {
            return available;
        }

        /**
         * Only the first metric name is used, both for tracking and for the generated values. Any
         * further names in the list are ignored.
         */
        @Override
        public List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> extractTimeSeriesData(
            Object testResult,
            String profileName,
            List<String> metricNames) {
            // Track the requested metric
            if (metricNames != null && !metricNames.isEmpty()) {
                // Overwritten on every non-empty request, so it always reflects the latest call,
                // which the mapping test relies on.
                lastRequestedMetric = metricNames.get(0);
            }

            // Return realistic test data based on the metric name
            List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints =
                new java.util.ArrayList<>();

            // With a null or empty name list no points are produced, and the same empty list is
            // returned below.
            if (metricNames != null && !metricNames.isEmpty()) {
                String metricName = metricNames.get(0);

                // Create realistic sample data points based on the metric type
                for (int userLevel = 1; userLevel <= 3; userLevel++) {
                    // Each point carries the current time, its user level and a single metric
                    // keyed by the requested name. Timestamps are not asserted, so their varying
                    // values do not affect tests.
                    var builder = new com.peltanor.loadcompare.core.statistics.DataPoint2.Builder<Double>();
                    builder.timestamp(System.currentTimeMillis())
                          .userLevel(userLevel)
                          .addMetric(metricName, getSampleValueForMetric(metricName, userLevel));

                    dataPoints.add(builder.build());
                }
                return dataPoints;
            }

            return dataPoints;
        }

        /**
         * Produces values that grow linearly with user level. For example, AVG_DURATION at level 2
         * gives 100 + 2 * 50 = 200, and FAILURE_RATE at level 3 gives 7.5.
         */
        private Double getSampleValueForMetric(String metricName, int userLevel) {
            // Return realistic values based on metric type
            switch (metricName) {
                case "HITS_PER_SECOND":
                    return 10.0 * userLevel;
                case "AVG_DURATION":
                    return 100.0 + (userLevel * 50);
                case "PAGES_PER_SECOND":
                    return 5.0 * userLevel;
                case "FAILURE_RATE":
                    return 2.5 * userLevel;
                case "BANDWIDTH_MBPS":
                    return 1.5 * userLevel;
                case "TEST_CASES_PER_MINUTE":
                    return 25.0 * userLevel;
                // Unrecognised names still get a value, 1.0 per user level, so an unmapped metric
                // name yields points rather than an empty list.
                default:
                    return 1.0 * userLevel;
            }
        }

        @Override
        public com.peltanor.loadcompare.core.data.IWPIDataAdapter getWPIDataAdapter() {
            return null; // Not needed for mock
        }

        @Override
        public com.peltanor.loadcompare.core.statistics.IMetricCalculator getMetricCalculator() {
            return null; // Not needed for mock
        }

        /**
         * Every calculation ignores its inputs and returns a constant, for example calculateSum
         * always gives 15.0. Callers can therefore assert exact numbers regardless of data.
         */
        public com.peltanor.loadcompare.core.statistics.IMetricCalculator2<Double> getMetricCalculator2() {
            return new com.peltanor.loadcompare.core.statistics.IMetricCalculator2<Double>() {
                @Override
                public Double calculateMinimum(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 1.0;
                }

                @Override
                public Double calculateMaximum(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 10.0;
                }

                public Double calculateAverage(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 5.0;
                }

                public Double calculateWeightedAverage(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName, String weightMetricName) {
                    return 5.0;
                }

                public Double calculateSum(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 15.0;
                }

                public Double calculateStandardDeviation(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 1.0;
                }

                public Double calculateSampleStandardDeviation(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return 1.1;
                }

                public Double calculatePercentile(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName, double percentile) {
                    return 5.0;
                }

                // The summary reuses the same constants as the individual methods (count 3,
                // minimum 1, maximum 10, average 5) so results stay mutually consistent.
                public com.peltanor.loadcompare.core.statistics.StatisticsSummary calculateAllStatistics(List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> dataPoints, String metricName) {
                    return com.peltanor.loadcompare.core.statistics.StatisticsSummary.builder(metricName)
                        .count(3L)
                        .minimum(1.0)
                        .maximum(10.0)
                        .average(5.0)
                        .build();
                }
            };
        }

        /**
         * Returns a fixed summary: 100 samples between 8 and 12, average 10, population standard
         * deviation 2. Only non-nullness is asserted in the tests.
         */
        public com.peltanor.loadcompare.core.statistics.StatisticsSummary calculateRepositoryStatistics(
            Object repository,
            String profileName,
            String metricName) {
            return com.peltanor.loadcompare.core.statistics.StatisticsSummary.builder(metricName)
                .count(100L)
                .minimum(8.0)
                .maximum(12.0)
                .average(10.0)
                .populationStdDev(2.0)
                .build();
        }

        /**
         * Fills only HITS_PER_SECOND, so callers asking for any other metric's summary get null
         * from the map.
         */
        public Map<String, com.peltanor.loadcompare.core.statistics.StatisticsSummary> calculateAllMetricStatistics(
            Object repository,
            String profileName) {
            Map<String, com.peltanor.loadcompare.core.statistics.StatisticsSummary> results =
                new java.util.HashMap<>();
            results.put("HITS_PER_SECOND", com.peltanor.loadcompare.core.statistics.StatisticsSummary.builder("HITS_PER_SECOND")
                .count(100L)
                .minimum(10.0)
                .maximum(20.0)
                .average(15.0)
                .populationStdDev(5.0)
                .build());
            return results;
        }

        /**
         * The baseline averages 10.0 and the comparison 12.0, giving a fixed 2.0 difference for
         * any metric name passed in.
         */
        public com.peltanor.loadcompare.core.statistics.ComparisonResult compareTestResults(
            Object baseline,
            String baselineProfile,
            Object comparison,
            String comparisonProfile,
            String metricName) {
            var baselineStats = com.peltanor.loadcompare.core.statistics.StatisticsSummary.builder(metricName)
                .count(100L)
                .average(10.0)
                .build();
            var comparisonStats = com.peltanor.loadcompare.core.statistics.StatisticsSummary.builder(metricName)
                .count(100L)
                .average(12.0)
                .build();
            return com.peltanor.loadcompare.core.statistics.ComparisonResult.builder(metricName)
                .baseline(baselineStats)
                .comparison(comparisonStats)
                .build();
        }

        public List<String> getAvailableMetrics(Object repository, String profileName) {
            // The same six statistics names that the mapping test expects, one for each configured
            // chart type counted in testMetricTypeMapping.
            return java.util.Arrays.asList("HITS_PER_SECOND", "AVG_DURATION", "PAGES_PER_SECOND",
                                          "FAILURE_RATE", "BANDWIDTH_MBPS", "TEST_CASES_PER_MINUTE");
        }
    }

    /**
     * Mock implementation that simulates a failing service.
     */
    private static class FailingStatisticsService implements IStatisticsService {
        /**
         * Reporting availability keeps the acquisition checks from rejecting this service, so the
         * failure is reached only inside extraction.
         */
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public List<com.peltanor.loadcompare.core.statistics.DataPoint2<Double>> extractTimeSeriesData(
            Object testResult,
            String profileName,
            List<String> metricNames) {
            // Every extraction call throws, which is what the fallback test needs the extractor to
            // absorb.
            throw new RuntimeException("Simulated statistics service failure");
        }

        @Override
        public com.peltanor.loadcompare.core.data.IWPIDataAdapter getWPIDataAdapter() {
            return null;
        }

        @Override
        public com.peltanor.loadcompare.core.statistics.IMetricCalculator getMetricCalculator() {
            return null;
        }

        /**
         * Returns null, unlike the mock, because the fallback test never reaches calculation.
         */
        public com.peltanor.loadcompare.core.statistics.IMetricCalculator2<Double> getMetricCalculator2() {
            return null;
        }

        public com.peltanor.loadcompare.core.statistics.StatisticsSummary calculateRepositoryStatistics(
            Object repository,
            String profileName,
            String metricName) {
            return null;
        }

        public Map<String, com.peltanor.loadcompare.core.statistics.StatisticsSummary> calculateAllMetricStatistics(
            Object repository,
            String profileName) {
            return null;
        }

        public com.peltanor.loadcompare.core.statistics.ComparisonResult compareTestResults(
            Object baseline,
            String baselineProfile,
            Object comparison,
            String comparisonProfile,
            String metricName) {
            return null;
        }

        /**
         * Like the other non-extraction methods here, returns null, since only
         * extractTimeSeriesData is exercised through this class.
         */
        public List<String> getAvailableMetrics(Object repository, String profileName) {
            return null;
        }
    }
}
