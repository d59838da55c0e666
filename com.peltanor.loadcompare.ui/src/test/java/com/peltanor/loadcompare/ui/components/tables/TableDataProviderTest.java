/*
 * Exercises TableDataProvider with JUnit 4 against three TestResult objects. All three share the
 * keys duration, hits/sec, pages/sec, bandwidth and failures, and every value rises from the first
 * result to the third. setUp rebuilds the provider and data before each test, so tests share no
 * state. Comparison and export tests pair the first result as baseline with the second as
 * comparison. The summary tests pool all three.
 */
package com.peltanor.loadcompare.ui.components.tables;

import com.peltanor.loadcompare.ui.model.ComparisonData;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for TableDataProvider.
 * 
 * Tests data queries, aggregations, formatting, and export functionality.
 */
public class TableDataProviderTest {
    
    private TableDataProvider dataProvider;
    private List<TestResult> testResults;
    
    @Before
    public void setUp() {
        dataProvider = new TableDataProvider();
        testResults = createTestResults();
    }
    
    @Test
    public void testGetMetricsSummary() {
        // Act
        Map<String, Object[]> summary = dataProvider.getMetricsSummary(testResults);
        
        // Assert
        assertNotNull(summary);
        assertFalse(summary.isEmpty());
        
        // Check that common metrics are present
        assertTrue(summary.containsKey("duration"));
        assertTrue(summary.containsKey("hits/sec"));
        assertTrue(summary.containsKey("pages/sec"));
    }
    
    @Test
    public void testMetricAggregation() {
        // Act
        Map<String, Object[]> summary = dataProvider.getMetricsSummary(testResults);
        
        // Assert
        Object[] durationStats = summary.get("duration");
        assertNotNull(durationStats);
        // Durations 1500, 1600 and 1800 give min 1500, mean about 1633.33 and max 1800, so both
        // ordering checks hold.
        assertEquals(5, durationStats.length); // min, max, avg, median, stddev
        
        Double min = (Double) durationStats[0];
        Double max = (Double) durationStats[1];
        Double avg = (Double) durationStats[2];
        
        assertTrue(min <= avg);
        assertTrue(avg <= max);
    }
    
    @Test
    public void testGetComparisonMatrix() {
        // Arrange
        List<TestResult> baseline = Arrays.asList(testResults.get(0));
        // With one result per side the averages equal the raw values: duration goes from 1500 to
        // 1600, a difference of "100" and "6.7%". Failures has a zero baseline, so its change is
        // reported as "0.0%". Five keys plus the header give six rows, which the length check only
        // bounds from below.
        List<TestResult> comparison = Arrays.asList(testResults.get(1));
        
        // Act
        String[][] matrix = dataProvider.getComparisonMatrix(baseline, comparison);
        
        // Assert
        assertNotNull(matrix);
        assertTrue(matrix.length > 1); // Should have header and data rows
        
        // Check header
        assertEquals("Metric", matrix[0][0]);
        assertEquals("Baseline", matrix[0][1]);
        assertEquals("Comparison", matrix[0][2]);
        assertEquals("Difference", matrix[0][3]);
        assertEquals("% Change", matrix[0][4]);
    }
    
    @Test
    public void testFormatTableData() {
        // Arrange
        ComparisonData compData = new ComparisonData(
            Arrays.asList(testResults.get(0)),
            Arrays.asList(testResults.get(1))
        );
        
        // Act
        List<String[]> tableData = dataProvider.formatTableData(compData);
        
        // Assert
        assertNotNull(tableData);
        assertTrue(tableData.size() > 1); // Header + data rows
        
        // Check header row
        String[] header = tableData.get(0);
        assertEquals("Metric", header[0]);
        
        // Check that a Duration row exists
        boolean foundDuration = false;
        for (String[] row : tableData) {
            // "Duration" is the fixed label formatMetricName gives the key "duration".
            if ("Duration".equals(row[0])) {
                foundDuration = true;
                break;
            }
        }
        assertTrue("Should have Duration metric row", foundDuration);
    }
    
    @Test
    public void testExportToCSV() {
        // Arrange
        ComparisonData compData = new ComparisonData(
            Arrays.asList(testResults.get(0)),
            Arrays.asList(testResults.get(1))
        );
        
        // Act
        String csv = dataProvider.exportToCSV(compData);
        
        // Assert
        assertNotNull(csv);
        // Matches the header line that formatTableData always puts first.
        assertTrue(csv.contains("Metric,Baseline,Comparison,Difference,% Change"));
        assertTrue(csv.contains("Duration"));
        // "Hits/Sec" comes from the fixed label for "hits/sec", not from the general capitalising
        // branch.
        assertTrue(csv.contains("Hits/Sec"));
    }
    
    @Test
    public void testExportToHTML() {
        // Arrange
        ComparisonData compData = new ComparisonData(
            Arrays.asList(testResults.get(0)),
            Arrays.asList(testResults.get(1))
        );
        
        // Act
        String html = dataProvider.exportToHTML(compData);
        
        // Assert
        assertNotNull(html);
        assertTrue(html.contains("<table"));
        assertTrue(html.contains("<th>Metric</th>"));
        // The metric label sits in column 0, and only column 4 receives a CSS class, so the label
        // appears in a plain td.
        assertTrue(html.contains("<td>Duration</td>"));
    }
    
    @Test
    public void testGetMetricStatistics() {
        // Arrange
        double[] values = {100.0, 200.0, 300.0, 400.0, 500.0};
        
        // Act
        Map<String, Double> stats = dataProvider.getMetricStatistics("test-metric", values);
        
        // Assert
        assertNotNull(stats);
        // Five evenly spaced values give min 100, max 500 and mean 300. The odd count makes the
        // median the middle element, 300. The standard deviation would be about 141.42, but only
        // its presence is asserted.
        assertEquals(100.0, stats.get("min"), 0.01);
        assertEquals(500.0, stats.get("max"), 0.01);
        assertEquals(300.0, stats.get("average"), 0.01);
        assertEquals(300.0, stats.get("median"), 0.01);
        assertTrue(stats.containsKey("stddev"));
    }
    
    @Test
    public void testEmptyData() {
        // Act
        Map<String, Object[]> summary = dataProvider.getMetricsSummary(
            Arrays.asList());  // Empty list of test results
        
        // Assert
        assertNotNull(summary);
        // Arrays.asList() with no arguments takes its type from the parameter, giving an empty
        // list that returns through the isEmpty guard.
        assertTrue(summary.isEmpty());
    }
    
    @Test
    public void testNullSafety() {
        // Act & Assert
        Map<String, Object[]> summary = dataProvider.getMetricsSummary(null);
        assertNotNull(summary);
        assertTrue(summary.isEmpty());
        
        // Null input still produces text: a header-only CSV line and a header-only HTML table.
        // Only non-null is asserted.
        String csv = dataProvider.exportToCSV(null);
        assertNotNull(csv);
        
        String html = dataProvider.exportToHTML(null);
        assertNotNull(html);
    }
    
    private List<TestResult> createTestResults() {
        // Create test results with common metrics
        TestResult result1 = new TestResult(
            "Test 1",
            "Test 1",
            new Date(),
            "/repo1",
            null,
            100,
            "Completed"
        );
        // The zero failures value here is the baseline in the comparison tests, which exercises
        // the zero-baseline rule in getComparisonMatrix.
        result1.addMetric("duration", 1500.0);
        result1.addMetric("hits/sec", 65.5);
        result1.addMetric("pages/sec", 5.2);
        result1.addMetric("bandwidth", 25.8);
        result1.addMetric("failures", 0.0);
        
        TestResult result2 = new TestResult(
            "Test 2",
            "Test 2",
            new Date(),
            "/repo1",
            null,
            200,
            "Completed"
        );
        result2.addMetric("duration", 1600.0);
        result2.addMetric("hits/sec", 125.3);
        result2.addMetric("pages/sec", 10.5);
        result2.addMetric("bandwidth", 52.1);
        result2.addMetric("failures", 2.0);
        
        TestResult result3 = new TestResult(
            "Test 3",
            "Test 3",
            new Date(),
            "/repo1",
            null,
            300,
            "Completed"
        );
        result3.addMetric("duration", 1800.0);
        result3.addMetric("hits/sec", 195.8);
        result3.addMetric("pages/sec", 15.8);
        result3.addMetric("bandwidth", 85.3);
        result3.addMetric("failures", 5.0);
        
        return Arrays.asList(result1, result2, result3);
    }
}
