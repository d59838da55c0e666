/*
 * Tests ComparisonData with JUnit 4 against three fixture results that are rebuilt before each
 * test. Two results share the name Test1 and the repository /repo1, and the third is Test2 in
 * /repo2. Each result carries hits/sec and pages/sec values. The fixture uses the named-list
 * constructor, which computes no metrics, so the metrics map starts empty and any test that counts
 * metrics sees only what it adds. The other tests cover grouping, percentage arithmetic, null
 * filtering in ComparisonMetric and the copies or read-only views that the getters return.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for ComparisonData class.
 * Tests comparison functionality and metric calculations.
 */
public class ComparisonDataTest {
    
    private ComparisonData comparison;
    private TestResult result1;
    private TestResult result2;
    private TestResult result3;
    
    /**
     * This runs before every test, so a change such as the extra "test" metric added to result1 in
     * testCalculatePercentageChange never reaches other tests.
     */
    @Before
    public void setUp() {
        // Create test results with metrics
        result1 = new TestResult("Test1", "Test1", new Date(), "/repo1", new Object(), 100, "Completed");
        result1.addMetric("hits/sec", 100.0);
        result1.addMetric("pages/sec", 10.0);
        
        result2 = new TestResult("Test1", "Test1", new Date(), "/repo1", new Object(), 200, "Completed");
        result2.addMetric("hits/sec", 150.0);
        result2.addMetric("pages/sec", 15.0);
        
        result3 = new TestResult("Test2", "Test2", new Date(), "/repo2", new Object(), 100, "Completed");
        result3.addMetric("hits/sec", 120.0);
        result3.addMetric("pages/sec", 12.0);
        
        List<TestResult> results = Arrays.asList(result1, result2, result3);
        // Arrays.asList yields a fixed-size list, and the constructor copies it into its own
        // ArrayList, so the same results can also feed the separate comparisons built in
        // testIsMultiRepository.
        comparison = new ComparisonData("Test Comparison", results);
    }
    
    @Test
    public void testConstructor() {
        assertEquals("Test Comparison", comparison.getComparisonName());
        assertEquals(3, comparison.getTestResultCount());
        assertNotNull(comparison.getCreatedDate());
        // The constructor sets the selected metric to hits/sec by default, whatever metrics the
        // results carry.
        assertEquals("hits/sec", comparison.getSelectedMetricType());
        
        // Check test results
        List<TestResult> results = comparison.getTestResults();
        assertEquals(3, results.size());
        assertTrue(results.contains(result1));
        assertTrue(results.contains(result2));
        assertTrue(results.contains(result3));
    }
    
    @Test
    public void testMetricManagement() {
        ComparisonData.ComparisonMetric metric = new ComparisonData.ComparisonMetric("hits/sec", "hits/sec");
        metric.addValue(result1, 100.0);
        metric.addValue(result2, 150.0);
        metric.addValue(result3, 120.0);
        
        comparison.addMetric("hits/sec", metric);
        
        assertNotNull(comparison.getMetric("hits/sec"));
        assertNull(comparison.getMetric("nonexistent"));
        
        comparison.addMetric(null, metric); // Should not add
        comparison.addMetric("test", null); // Should not add
        
        // Only the hits/sec entry is present, because addMetric skips a null name and a null
        // metric and the fixture's metrics map started empty.
        assertEquals(1, comparison.getAllMetrics().size());
    }
    
    @Test
    public void testCalculatePercentageChange() {
        // Test normal calculation
        double change = comparison.calculatePercentageChange(result1, result2, "hits/sec");
        // The result is (150 - 100) / 100 * 100 = 50, because result1 is the baseline and the
        // change is measured against its value.
        assertEquals("Should calculate 50% increase", 50.0, change, 0.001);
        
        // Test reverse calculation
        change = comparison.calculatePercentageChange(result2, result1, "hits/sec");
        // Swapping the arguments changes the base to (100 - 150) / 150 * 100 = -33.333 rather than
        // -50, so the result depends on argument order.
        assertEquals("Should calculate reverse change", -33.333, change, 0.001);
        
        // Test with missing metric
        double noChange = comparison.calculatePercentageChange(result3, result1, "bandwidth"); // Non-existent metric
        // Neither result has bandwidth, so getMetric yields null and the null check returns 0.0
        // before any arithmetic unboxes the values.
        assertEquals("Should return 0 for missing metrics", 0.0, noChange, 0.001);
        
        // Test zero baseline
        TestResult zeroBaseline = new TestResult("Zero", "Zero", new Date(), "/repo", new Object(), 100, "Completed");
        zeroBaseline.addMetric("test", 0.0);
        result1.addMetric("test", 100.0);
        
        change = comparison.calculatePercentageChange(zeroBaseline, result1, "test");
        // A zero baseline would divide by zero, so the guard returns 0.0, the same value the
        // missing-metric case gives.
        assertEquals("Should return 0 for zero baseline", 0.0, change, 0.001);
    }
    
    @Test
    public void testSelectedMetricType() {
        assertEquals("hits/sec", comparison.getSelectedMetricType());
        
        comparison.setSelectedMetricType("pages/sec");
        assertEquals("pages/sec", comparison.getSelectedMetricType());
    }
    
    @Test
    public void testGetTestResultsByRepository() {
        Map<String, List<TestResult>> byRepo = comparison.getTestResultsByRepository();
        
        // Grouping keys on getRepositoryPath, so result1 and result2 share the /repo1 list and
        // result3 alone forms /repo2.
        assertEquals("Should have 2 repositories", 2, byRepo.size());
        assertTrue("Should contain /repo1", byRepo.containsKey("/repo1"));
        assertTrue("Should contain /repo2", byRepo.containsKey("/repo2"));
        
        List<TestResult> repo1Results = byRepo.get("/repo1");
        assertEquals("Repo1 should have 2 results", 2, repo1Results.size());
        assertTrue(repo1Results.contains(result1));
        assertTrue(repo1Results.contains(result2));
        
        List<TestResult> repo2Results = byRepo.get("/repo2");
        assertEquals("Repo2 should have 1 result", 1, repo2Results.size());
        assertTrue(repo2Results.contains(result3));
    }
    
    @Test
    public void testGetTestResultsByName() {
        Map<String, List<TestResult>> byName = comparison.getTestResultsByName();
        
        // Grouping keys on getName, so both Test1 results land in one list even though their other
        // constructor arguments differ.
        assertEquals("Should have 2 test names", 2, byName.size());
        assertTrue("Should contain Test1", byName.containsKey("Test1"));
        assertTrue("Should contain Test2", byName.containsKey("Test2"));
        
        List<TestResult> test1Results = byName.get("Test1");
        assertEquals("Test1 should have 2 results", 2, test1Results.size());
        assertTrue(test1Results.contains(result1));
        assertTrue(test1Results.contains(result2));
        
        List<TestResult> test2Results = byName.get("Test2");
        assertEquals("Test2 should have 1 result", 1, test2Results.size());
        assertTrue(test2Results.contains(result3));
    }
    
    @Test
    public void testIsMultiRepository() {
        // The check takes the first result's repository, /repo1, and succeeds once any later
        // result differs, which result3 in /repo2 does.
        assertTrue("Should be multi-repository with results from different repos", 
                   comparison.isMultiRepository());
        
        // Test single repository
        List<TestResult> singleRepo = Arrays.asList(result1, result2);
        ComparisonData singleRepoComp = new ComparisonData("Single", singleRepo);
        assertFalse("Should not be multi-repository with same repo", 
                    singleRepoComp.isMultiRepository());
        
        // Test single result
        List<TestResult> singleResult = Arrays.asList(result1);
        // With fewer than two results, the method returns false before it reads any repository
        // path.
        ComparisonData singleResultComp = new ComparisonData("Single", singleResult);
        assertFalse("Should not be multi-repository with single result", 
                    singleResultComp.isMultiRepository());
    }
    
    @Test
    public void testComparisonMetric() {
        ComparisonData.ComparisonMetric metric = new ComparisonData.ComparisonMetric("hits/sec", "hits/sec");
        
        assertEquals("hits/sec", metric.getName());
        assertEquals("hits/sec", metric.getUnit());
        
        // Test adding values
        metric.addValue(result1, 100.0);
        metric.addValue(result2, 150.0);
        metric.addValue(result3, 120.0);
        
        assertEquals(Double.valueOf(100.0), metric.getValue(result1));
        assertEquals(Double.valueOf(150.0), metric.getValue(result2));
        // A result that was never added has no map entry, so getValue returns null.
        assertNull("Should return null for non-existent result", 
                   metric.getValue(new TestResult("Other", "Other", new Date(), "/repo", new Object(), 100, "Completed")));
        
        // Test min/max/average
        assertEquals(Double.valueOf(100.0), metric.getMinValue());
        assertEquals(Double.valueOf(150.0), metric.getMaxValue());
        // The average is (100 + 150 + 120) / 3 = 123.333..., compared with a 0.001 tolerance
        // because the decimal does not terminate.
        assertEquals(Double.valueOf(123.333), metric.getAverageValue(), 0.001);
        
        // Test null handling
        metric.addValue(null, 200.0);
        metric.addValue(result1, null);
        // addValue ignores a null result and a null value, so neither call adds an entry or
        // overwrites result1's 100.0.
        assertEquals(3, metric.getAllValues().size()); // No change
    }
    
    @Test
    public void testComparisonMetricWithNulls() {
        ComparisonData.ComparisonMetric metric = new ComparisonData.ComparisonMetric("test", "units");
        
        // Test empty metric
        assertNull("Empty metric should return null min", metric.getMinValue());
        assertNull("Empty metric should return null max", metric.getMaxValue());
        // With no values, min and max fall back to null through orElse, and the average falls back
        // to null through its empty-list check.
        assertNull("Empty metric should return null average", metric.getAverageValue());
        
        // Test with null values
        metric.addValue(result1, null);
        assertNull("All null values should return null min", metric.getMinValue());
        assertNull("All null values should return null max", metric.getMaxValue());
        // addValue dropped the null value, so the map is still empty and every statistic stays
        // null.
        assertNull("All null values should return null average", metric.getAverageValue());
    }
    
    @Test
    public void testToString() {
        // Add some metrics before testing
        comparison.addMetric("metric1", new ComparisonData.ComparisonMetric("metric1", "units"));
        comparison.addMetric("metric2", new ComparisonData.ComparisonMetric("metric2", "units"));
        
        String str = comparison.toString();
        assertTrue("Should contain class name", str.contains("ComparisonData"));
        assertTrue("Should contain comparison name", str.contains("Test Comparison"));
        assertTrue("Should contain result count", str.contains("3 results"));
        // toString formats as ComparisonData[name, N results, M metrics], giving
        // ComparisonData[Test Comparison, 3 results, 2 metrics] here because the fixture computed
        // no metrics of its own.
        assertTrue("Should contain metric count", str.contains("2 metrics"));
    }
    
    @Test
    public void testGetTestResultsReturnsUnmodifiable() {
        List<TestResult> results = comparison.getTestResults();
        
        try {
            results.add(result1);
            // Reaching fail would mean the list accepted the add. getTestResults wraps the
            // internal list in Collections.unmodifiableList, whose add throws
            // UnsupportedOperationException.
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
    }
    
    @Test
    public void testGetAllMetricsReturnsUnmodifiable() {
        comparison.addMetric("test", new ComparisonData.ComparisonMetric("test", "units"));
        Map<String, ComparisonData.ComparisonMetric> metrics = comparison.getAllMetrics();
        
        try {
            metrics.put("new", new ComparisonData.ComparisonMetric("new", "units"));
            // getAllMetrics returns a Collections.unmodifiableMap view, so put throws
            // UnsupportedOperationException and the internal map keeps only the "test" entry.
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
    }
    
    @Test
    public void testCreatedDateImmutability() {
        Date created = comparison.getCreatedDate();
        // getCreatedDate builds a new Date from the stored time, so setting this copy to zero
        // leaves the stored creation time unchanged.
        created.setTime(0); // Modify returned date
        
        assertNotEquals("Created date should be immutable", 0, 
                       comparison.getCreatedDate().getTime());
    }
}
