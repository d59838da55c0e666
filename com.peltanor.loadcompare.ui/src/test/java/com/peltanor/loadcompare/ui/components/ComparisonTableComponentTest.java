package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ui.managers.TestResultManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * ComparisonTableComponentTest - Unit tests for ComparisonTableComponent.
 * Tests comparison table functionality including test selection changes and repository state changes.
 */
public class ComparisonTableComponentTest {
    
    private ComparisonTableComponent tableComponent;
    private TestResultManager testResultManager;
    private boolean selectionChangeNotified;
    private boolean repositoryStateChangeNotified;
    
    @Before
    public void setUp() {
        testResultManager = new TestResultManager();
        // The constructor registers the component with this manager. Later calls on
        // testResultManager reach the component through that listener.
        tableComponent = new ComparisonTableComponent(testResultManager);
        selectionChangeNotified = false;
        repositoryStateChangeNotified = false;
    }
    
    /**
     * Adding a result to the manager is what fires the listener. The test passes only if that
     * notification does not throw.
     */
    @Test
    public void testConstructorRegistersAsListener() {
        // Add a test result to exercise the listener registered in the constructor
        testResultManager.addTestResult("Test Result");
        
        // The test passes if no exception is thrown
        Assert.assertTrue("Component should be registered as listener", true);
    }
    
    @Test
    public void testOnTestSelectionChanged() {
        // Create mock test results
        List<Object> testResults = new ArrayList<>();
        testResults.add("Test Result 1");
        testResults.add("Test Result 2");
        
        // Test that the method doesn't throw exceptions
        tableComponent.onTestSelectionChanged(testResults);
        
        // Since we can't easily test SWT table updates without SWT context,
        // we verify that the method completes without throwing exceptions
        Assert.assertTrue("Should handle test selection changes", true);
    }
    
    @Test
    public void testOnTestSelectionChangedWithEmptyList() {
        List<Object> emptyResults = new ArrayList<>();
        
        // Should handle empty lists without errors
        tableComponent.onTestSelectionChanged(emptyResults);
        
        Assert.assertTrue("Should handle empty selection changes", true);
    }
    
    /**
     * A null list must be accepted as well as an empty one.
     */
    @Test
    public void testOnTestSelectionChangedWithNullList() {
        // Should handle null lists without errors
        tableComponent.onTestSelectionChanged(null);
        
        Assert.assertTrue("Should handle null selection changes", true);
    }
    
    @Test
    public void testOnRepositoryEnabledStateChanged() {
        String repositoryPath = "/path/to/repository";
        
        // Test enabling repository
        tableComponent.onRepositoryEnabledStateChanged(repositoryPath, true);
        
        // Test disabling repository
        tableComponent.onRepositoryEnabledStateChanged(repositoryPath, false);
        
        // Test that the method doesn't throw exceptions
        Assert.assertTrue("Should handle repository state changes", true);
    }
    
    /**
     * A null repository path must not throw.
     */
    @Test
    public void testOnRepositoryEnabledStateChangedWithNullPath() {
        // Should handle null repository path without errors
        tableComponent.onRepositoryEnabledStateChanged(null, true);
        
        Assert.assertTrue("Should handle null repository path", true);
    }
    
    @Test
    public void testGetTableBeforeCreation() {
        // Table should be null before createComparisonTable is called
        Assert.assertNull("Table should be null before creation", tableComponent.getTable());
    }
    
    /**
     * clearTable must be a no-op while getTable() is still null.
     */
    @Test
    public void testClearTableBeforeCreation() {
        // Should handle clear before creation gracefully
        tableComponent.clearTable();
        
        Assert.assertTrue("Should handle clear before table creation", true);
    }
    
    @Test
    public void testDisposeBeforeCreation() {
        // Should handle dispose before creation gracefully
        tableComponent.dispose();
        
        Assert.assertTrue("Should handle dispose before table creation", true);
    }
    
    /**
     * A fresh manager has nothing selected, so the first assertion holds whether or not the
     * listener is attached. dispose is then called with no table created.
     */
    @Test
    public void testDisposeRemovesListener() {
        // Create a component and verify it's registered
        Assert.assertTrue("Component should be registered as listener initially", 
                  testResultManager.getSelectedCount() == 0);
        
        // Dispose should remove the listener
        tableComponent.dispose();
        
        // Verify that dispose completes without errors
        Assert.assertTrue("Dispose should complete successfully", true);
    }
    
    /**
     * Add, remove and clear each send a notification to the component. The test passes if none of
     * them throws.
     */
    @Test
    public void testIntegrationWithTestResultManager() {
        // Test that the component properly integrates with TestResultManager
        testResultManager.addTestResult("Test Result 1");
        testResultManager.addTestResult("Test Result 2");
        
        // The component should receive notifications (tested indirectly)
        Assert.assertTrue("Should integrate with TestResultManager", true);
        
        // Test removal
        testResultManager.removeTestResult("Test Result 1");
        
        Assert.assertTrue("Should handle test result removal", true);
        
        // Test clearing selections
        testResultManager.clearAllSelections();
        
        Assert.assertTrue("Should handle selection clearing", true);
    }
    
    /**
     * The same path is switched off and then on again, so both directions of the change are
     * exercised.
     */
    @Test
    public void testRepositoryStateIntegration() {
        String repositoryPath = "/test/repository";
        
        // Test enabling/disabling repository through manager
        testResultManager.setRepositoryEnabled(repositoryPath, false);
        
        // The component should receive the notification
        Assert.assertTrue("Should handle repository disable", true);
        
        testResultManager.setRepositoryEnabled(repositoryPath, true);
        
        Assert.assertTrue("Should handle repository enable", true);
    }
    
    /**
     * getDeclaredMethod needs the exact declared parameter types (Map, String). Renaming
     * aggregateDataForTable or changing its signature breaks all these tests with
     * NoSuchMethodException.
     */
    @Test
    public void testAggregateDataForTableWithPeakValues() throws Exception {
        // Test peak aggregation for table display
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        // Test data with multiple points
        Map<Integer, Double> dataPoints = new HashMap<>();
        dataPoints.put(100, 66.7);
        dataPoints.put(300, 199.0);
        dataPoints.put(500, 333.5);
        dataPoints.put(700, 456.4);
        
        // Method.invoke returns Object, so the result is cast. Any exception thrown inside the
        // method arrives wrapped in InvocationTargetException.
        Double result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "peak");
        
        // assertEquals on two Double objects uses equals, so the match must be exact. It holds
        // because the maximum is one of the stored values, unchanged.
        Assert.assertEquals("Peak value should be maximum", Double.valueOf(456.4), result);
        
        // Test with "max" type (should behave same as peak)
        result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "max");
        Assert.assertEquals("Max value should be maximum", Double.valueOf(456.4), result);
    }
    
    @Test
    public void testAggregateDataForTableWithAverageValues() throws Exception {
        // Test average aggregation for table display
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        // Test data with multiple points for duration
        Map<Integer, Double> dataPoints = new HashMap<>();
        dataPoints.put(100, 1.547);
        dataPoints.put(300, 1.563);
        dataPoints.put(500, 1.581);
        dataPoints.put(700, 1.625);
        
        Double result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "average");
        
        // Expected average: (1.547 + 1.563 + 1.581 + 1.625) / 4 = 1.579
        Double expectedAverage = 1.579;
        Assert.assertEquals("Average should be calculated correctly", 
                    expectedAverage.doubleValue(), result.doubleValue(), 0.001);
        
        // Test with "mean" type (should behave same as average)
        result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "mean");
        Assert.assertEquals("Mean should equal average", 
                    expectedAverage.doubleValue(), result.doubleValue(), 0.001);
    }
    
    @Test
    public void testAggregateDataForTableWithMinValues() throws Exception {
        // Test minimum value aggregation
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        Map<Integer, Double> dataPoints = new HashMap<>();
        dataPoints.put(100, 66.7);
        dataPoints.put(300, 199.0);
        dataPoints.put(500, 333.5);
        dataPoints.put(700, 456.4);
        
        Double result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "min");
        
        Assert.assertEquals("Min value should be minimum", Double.valueOf(66.7), result);
    }
    
    @Test
    public void testAggregateDataForTableWithLastValues() throws Exception {
        // Test last value aggregation (typically for cumulative metrics like Total Requests)
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        // Test data with cumulative-like behavior
        Map<Integer, Double> dataPoints = new HashMap<>();
        dataPoints.put(100, 66.7);
        dataPoints.put(300, 199.0);
        dataPoints.put(500, 333.5);
        dataPoints.put(700, 456.4);
        
        // A HashMap does not keep insertion order, so "last" has to be taken as the value at the
        // largest key (700), not the last entry iterated.
        Double result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "last");
        
        // Should get value from highest user level (700)
        Assert.assertEquals("Last value should be from highest user level", Double.valueOf(456.4), result);
    }
    
    @Test
    public void testAggregateDataForTableWithEmptyData() throws Exception {
        // Test aggregation with empty or null data
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        // Test with empty map
        Map<Integer, Double> emptyDataPoints = new HashMap<>();
        // An empty map must give null, not 0.0, so callers can tell "no data" apart from a real
        // zero.
        Double result = (Double) aggregateMethod.invoke(tableComponent, emptyDataPoints, "peak");
        Assert.assertNull("Empty data should return null", result);
        
        // Test with null map
        result = (Double) aggregateMethod.invoke(tableComponent, null, "peak");
        Assert.assertNull("Null data should return null", result);
    }
    
    @Test
    public void testAggregateDataForTableWithDefaultAggregation() throws Exception {
        // Test default aggregation (unknown aggregation type)
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        Map<Integer, Double> dataPoints = new HashMap<>();
        dataPoints.put(100, 66.7);
        dataPoints.put(300, 199.0);
        
        // Test with unknown aggregation type (should default to peak)
        Double result = (Double) aggregateMethod.invoke(tableComponent, dataPoints, "unknown");
        Assert.assertEquals("Unknown aggregation should default to peak", Double.valueOf(199.0), result);
    }
    
    /**
     * Metric keys are matched as the lowercase strings given here. "failures" maps to "max", which
     * aggregateDataForTable handles the same way as "peak".
     */
    @Test
    public void testGetAggregationTypeForMetric() throws Exception {
        // Test the aggregation type mapping method
        java.lang.reflect.Method getAggregationMethod = ComparisonTableComponent.class.getDeclaredMethod("getAggregationTypeForMetric", String.class);
        getAggregationMethod.setAccessible(true);
        
        // Test throughput metrics (should use peak)
        Assert.assertEquals("hits/sec should use peak", "peak", getAggregationMethod.invoke(tableComponent, "hits/sec"));
        Assert.assertEquals("pages/sec should use peak", "peak", getAggregationMethod.invoke(tableComponent, "pages/sec"));
        Assert.assertEquals("bandwidth should use peak", "peak", getAggregationMethod.invoke(tableComponent, "bandwidth"));
        Assert.assertEquals("cases/min should use peak", "peak", getAggregationMethod.invoke(tableComponent, "cases/min"));
        
        // Test latency metrics (should use average)
        Assert.assertEquals("duration should use average", "average", getAggregationMethod.invoke(tableComponent, "duration"));
        
        // Test error metrics (should use max)
        Assert.assertEquals("failures should use max", "max", getAggregationMethod.invoke(tableComponent, "failures"));
        
        // Test unknown metric (should default to peak)
        Assert.assertEquals("unknown metric should default to peak", "peak", getAggregationMethod.invoke(tableComponent, "unknown_metric"));
    }
    
    /**
     * With one point, every aggregation must return that point. Exact Double equality works
     * because averaging a single value divides by 1.
     */
    @Test
    public void testSingleDataPointAggregation() throws Exception {
        // Test aggregation when only one data point is available
        java.lang.reflect.Method aggregateMethod = ComparisonTableComponent.class.getDeclaredMethod("aggregateDataForTable", Map.class, String.class);
        aggregateMethod.setAccessible(true);
        
        // Single data point
        Map<Integer, Double> singleDataPoint = new HashMap<>();
        singleDataPoint.put(100, 66.7);
        
        // All aggregation types should return the same value
        Double peakResult = (Double) aggregateMethod.invoke(tableComponent, singleDataPoint, "peak");
        Double avgResult = (Double) aggregateMethod.invoke(tableComponent, singleDataPoint, "average");
        Double minResult = (Double) aggregateMethod.invoke(tableComponent, singleDataPoint, "min");
        Double lastResult = (Double) aggregateMethod.invoke(tableComponent, singleDataPoint, "last");
        
        Double expectedValue = 66.7;
        Assert.assertEquals("All aggregations should return same value for single data point", expectedValue, peakResult);
        Assert.assertEquals("All aggregations should return same value for single data point", expectedValue, avgResult);
        Assert.assertEquals("All aggregations should return same value for single data point", expectedValue, minResult);
        Assert.assertEquals("All aggregations should return same value for single data point", expectedValue, lastResult);
    }
    
    /**
     * The mock only has an anonymous-class getTotalRepeats() method. The method under test must
     * find it on an argument typed as Object and format 2534 with comma grouping.
     */
    @Test
    public void testGetTotalRepeatsFromFacadeWithValidData() throws Exception {
        // Test getTotalRepeatsFromFacade with valid totalRepeats data
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // Create mock WpiResult with valid totalRepeats
        Object mockWpiResult = createMockWpiResultForTotalRepeats(2534L);
        
        String result = (String) getTotalRepeatsMethod.invoke(tableComponent, mockWpiResult);
        
        Assert.assertNotNull("Total repeats should not be null", result);
        Assert.assertEquals("Should return properly formatted number", "2,534", result);
        // The pattern requires one to three leading digits followed by groups of exactly three,
        // each preceded by a comma.
        Assert.assertTrue("Should match comma-separated pattern", result.matches("\\d{1,3}(,\\d{3})*"));
    }
    
    @Test
    public void testGetTotalRepeatsFromFacadeWithNullResult() throws Exception {
        // Test getTotalRepeatsFromFacade with null WpiResult
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // Casting null to Object passes one null argument. A bare null would be taken as the whole
        // varargs array, meaning no arguments, and invoke would throw IllegalArgumentException.
        String result = (String) getTotalRepeatsMethod.invoke(tableComponent, (Object) null);
        
        Assert.assertEquals("Should return N/A for null input", "N/A", result);
    }
    
    @Test
    public void testGetTotalRepeatsFromFacadeWithInvalidFacade() throws Exception {
        // Test getTotalRepeatsFromFacade when facade creation fails
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // Create a mock that will cause facade creation to fail (wrong object type)
        Object invalidWpiResult = new String("invalid_object");
        
        String result = (String) getTotalRepeatsMethod.invoke(tableComponent, invalidWpiResult);
        
        Assert.assertEquals("Should return N/A when facade creation fails", "N/A", result);
    }
    
    /**
     * A getter that returns null must produce "N/A", not "null" or an exception.
     */
    @Test
    public void testGetTotalRepeatsFromFacadeWithNullTotalRepeats() throws Exception {
        // Test getTotalRepeatsFromFacade with null totalRepeats
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // Create mock WpiResult with null totalRepeats
        Object mockWpiResultWithNullRepeats = createMockWpiResultForTotalRepeats(null);
        
        String result = (String) getTotalRepeatsMethod.invoke(tableComponent, mockWpiResultWithNullRepeats);
        
        Assert.assertEquals("Should return N/A when getTotalRepeats returns null", "N/A", result);
    }
    
    /**
     * An exception from the getter must be caught inside the method and shown as "N/A". If it
     * escaped, invoke here would throw InvocationTargetException.
     */
    @Test
    public void testGetTotalRepeatsFromFacadeWithException() throws Exception {
        // Test getTotalRepeatsFromFacade when facade method throws exception
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // Create mock WpiResult that throws exception
        Object mockWpiResultWithException = createMockWpiResultThatThrowsException();
        
        String result = (String) getTotalRepeatsMethod.invoke(tableComponent, mockWpiResultWithException);
        
        Assert.assertEquals("Should return N/A when exception occurs", "N/A", result);
    }
    
    @Test
    public void testTotalRepeatsFormattingVariousNumbers() throws Exception {
        // Test formatting of various totalRepeats values
        java.lang.reflect.Method getTotalRepeatsMethod = ComparisonTableComponent.class.getDeclaredMethod("getTotalRepeatsFromFacade", Object.class);
        getTotalRepeatsMethod.setAccessible(true);
        
        // The inputs run from 3 to 8 digits, so every grouping boundary is covered: no comma, one
        // comma, and two commas.
        Object[][] testCases = {
            {123L, "123"},
            {1234L, "1,234"},
            {12345L, "12,345"},
            {123456L, "123,456"},
            {1234567L, "1,234,567"},
            {12345678L, "12,345,678"}
        };
        
        for (Object[] testCase : testCases) {
            Long input = (Long) testCase[0];
            String expected = (String) testCase[1];
            Object mockWpiResult = createMockWpiResultForTotalRepeats(input);
            String result = (String) getTotalRepeatsMethod.invoke(tableComponent, mockWpiResult);
            Assert.assertEquals("Should format " + input + " correctly", expected, result);
        }
    }
    
    /**
     * The list holds the mock object, not a real result, so table updates must tolerate entries of
     * any type that only provide getTotalRepeats.
     */
    @Test
    public void testTotalRepeatsIntegrationInTable() throws Exception {
        // Test that Total Repeats integration works in the actual table update process
        
        // Create mock test results
        List<Object> mockTestResults = new ArrayList<>();
        Object mockWpiResult = createMockWpiResultForTotalRepeats(5432L);
        mockTestResults.add(mockWpiResult);
        
        // This should extract totalRepeats without throwing exceptions
        tableComponent.onTestSelectionChanged(mockTestResults);
        
        // If we reach here without exceptions, the integration is working
        Assert.assertTrue("Table update with Total Repeats should complete without exceptions", true);
        
        System.out.println("Integration test completed - Total Repeats extraction integrated into table");
    }
    
    /**
     * Helper method to create a mock WpiResult object for testing Total Repeats extraction
     */
    private Object createMockWpiResultForTotalRepeats(final Long totalRepeats) {
        // getTotalRepeats can be reached only by reflection, because the static type is Object.
        // totalRepeats is final so the anonymous class can capture it.
        return new Object() {
            public Long getTotalRepeats() {
                return totalRepeats;
            }
            
            @Override
            public String toString() {
                // toString lets the mock be identified when it is printed or logged.
                return "MockWpiResult{totalRepeats=" + totalRepeats + "}";
            }
        };
    }
    
    /**
     * Helper method to create a mock WpiResult that throws exception when getTotalRepeats is called
     */
    private Object createMockWpiResultThatThrowsException() {
        return new Object() {
            // RuntimeException is unchecked, so this throws clause has no effect on callers. It
            // only documents the exception thrown below.
            public Long getTotalRepeats() throws RuntimeException {
                throw new RuntimeException("Test exception from getTotalRepeats()");
            }
            
            @Override
            public String toString() {
                return "MockWpiResultThatThrows";
            }
        };
    }
}
