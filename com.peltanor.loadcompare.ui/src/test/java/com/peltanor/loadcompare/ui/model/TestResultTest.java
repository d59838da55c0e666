/*
 * Pins down the contract of the TestResult model through JUnit 4 cases that each start from one
 * fresh instance built in setUp. The cases check that constructor arguments come back through the
 * getters, and that metrics are kept in a name-to-value store that ignores null keys and values.
 * They also cover identity at three levels: getUniqueId joins repository path, name and date time,
 * isSameTest matches only on name and repository, and equals with hashCode must agree for
 * instances built from identical arguments. Date handling is checked for a null date and for
 * copying on read.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Test class for TestResult model.
 */
public class TestResultTest {
    
    /**
     * Rebuilt before every test, so metrics added in one case never leak into another.
     */
    private TestResult testResult;
    private Date executionDate;
    /**
     * A plain Object serves as the WPI result because the cases only check that the same reference
     * comes back.
     */
    private Object mockWpiResult;
    
    @Before
    public void setUp() {
        // Kept in a field so later cases can compare against this exact instance and its getTime
        // value.
        executionDate = new Date();
        mockWpiResult = new Object(); // Mock WPI result object
        testResult = new TestResult("Test1", "🧪 Test1", executionDate, 
                                   "/path/to/repo", mockWpiResult, 100, "Completed");
    }
    
    @Test
    public void testConstructor() {
        assertEquals("Test1", testResult.getName());
        assertEquals("🧪 Test1", testResult.getDisplayName());
        assertEquals(executionDate, testResult.getExecutionDate());
        assertEquals("/path/to/repo", testResult.getRepositoryPath());
        assertEquals(mockWpiResult, testResult.getWpiTestResult());
        // The int 100 passed to the constructor comes back as 100L, so the comparison uses the
        // long overload of assertEquals.
        assertEquals(100L, testResult.getUserLevel());
        assertEquals("Completed", testResult.getStatus());
    }
    
    @Test
    public void testConstructorWithNullDate() {
        TestResult result = new TestResult("Test2", "Test2", null, "/repo", mockWpiResult, 50, "Running");
        assertNull(result.getExecutionDate());
        // A null date must not break formatting; the string form falls back to "N/A".
        assertEquals("N/A", result.getExecutionDateString());
    }
    
    @Test
    public void testMetricManagement() {
        testResult.addMetric("hits/sec", 150.5);
        testResult.addMetric("pages/sec", 25.3);
        
        assertEquals(Double.valueOf(150.5), testResult.getMetric("hits/sec"));
        assertEquals(Double.valueOf(25.3), testResult.getMetric("pages/sec"));
        assertTrue(testResult.hasMetric("hits/sec"));
        assertFalse(testResult.hasMetric("bandwidth"));
        
        // Test null handling
        testResult.addMetric(null, 100.0);
        // A null key and a null value are both expected to be dropped silently, so afterwards
        // neither null nor "test" is reported as present.
        testResult.addMetric("test", null);
        assertFalse(testResult.hasMetric(null));
        assertFalse(testResult.hasMetric("test"));
    }
    
    @Test
    public void testGetAllMetrics() {
        testResult.addMetric("metric1", 10.0);
        testResult.addMetric("metric2", 20.0);
        
        Map<String, Double> metrics = testResult.getAllMetrics();
        assertEquals(2, metrics.size());
        assertEquals(Double.valueOf(10.0), metrics.get("metric1"));
        assertEquals(Double.valueOf(20.0), metrics.get("metric2"));
        
        // Should be a copy, not the original map
        metrics.put("metric3", 30.0);
        // Writing to the returned map must not reach the stored metrics, so getAllMetrics is
        // expected to hand back a copy.
        assertFalse(testResult.hasMetric("metric3"));
    }
    
    @Test
    public void testGetUniqueId() {
        // The id is repository path, name and millisecond time joined by colons, e.g.
        // "/path/to/repo:Test1:" followed by executionDate.getTime().
        String expectedId = "/path/to/repo:Test1:" + executionDate.getTime();
        assertEquals(expectedId, testResult.getUniqueId());
        
        // Test with null date
        TestResult resultNoDate = new TestResult("Test3", "Test3", null, "/repo2", mockWpiResult, 200, "Failed");
        // With no date the time part becomes 0, giving "/repo2:Test3:0".
        assertEquals("/repo2:Test3:0", resultNoDate.getUniqueId());
    }
    
    @Test
    public void testExecutionDateString() {
        String dateString = testResult.getExecutionDateString();
        assertNotNull(dateString);
        // Only checks that the yyyy-MM-dd date and the 24-hour HH:MM:SS time appear somewhere in
        // the string, so surrounding text and layout may vary.
        assertTrue(dateString.contains(String.format("%tF", executionDate))); // yyyy-MM-dd format
        assertTrue(dateString.contains(String.format("%tT", executionDate))); // time format
    }
    
    @Test
    public void testIsSameTest() {
        TestResult sameTest = new TestResult("Test1", "Different Display", new Date(), 
                                           "/path/to/repo", mockWpiResult, 200, "Completed");
        // Display name, date and user level all differ here, yet it counts as the same test
        // because only name and repository path are compared.
        assertTrue(testResult.isSameTest(sameTest));
        
        TestResult differentName = new TestResult("Test2", "Test2", new Date(), 
                                                "/path/to/repo", mockWpiResult, 100, "Completed");
        // A differing name alone makes it a different test; the next case does the same for the
        // repository path.
        assertFalse(testResult.isSameTest(differentName));
        
        TestResult differentRepo = new TestResult("Test1", "Test1", new Date(), 
                                                "/different/repo", mockWpiResult, 100, "Completed");
        assertFalse(testResult.isSameTest(differentRepo));
        
        assertFalse(testResult.isSameTest(null));
    }
    
    @Test
    public void testEquals() {
        assertTrue(testResult.equals(testResult)); // Same object
        
        TestResult equal = new TestResult("Test1", "🧪 Test1", executionDate, 
                                         "/path/to/repo", mockWpiResult, 100, "Completed");
        // A second instance built from the same arguments, including the same Date object, must be
        // equal, so equality is by value and not by reference.
        assertTrue(testResult.equals(equal));
        
        TestResult different = new TestResult("Test2", "Test2", executionDate, 
                                             "/path/to/repo", mockWpiResult, 100, "Completed");
        assertFalse(testResult.equals(different));
        
        assertFalse(testResult.equals(null));
        assertFalse(testResult.equals("Not a TestResult"));
    }
    
    @Test
    public void testHashCode() {
        TestResult equal = new TestResult("Test1", "🧪 Test1", executionDate, 
                                         "/path/to/repo", mockWpiResult, 100, "Completed");
        assertEquals(testResult.hashCode(), equal.hashCode());
        
        TestResult different = new TestResult("Test2", "Test2", executionDate, 
                                             "/path/to/repo", mockWpiResult, 100, "Completed");
        // Equal instances must share a hash code, and this case also expects these two differently
        // named instances not to collide.
        assertNotEquals(testResult.hashCode(), different.hashCode());
    }
    
    @Test
    public void testToString() {
        String str = testResult.toString();
        assertTrue(str.contains("TestResult"));
        assertTrue(str.contains("🧪 Test1"));
        // The user level is rendered with a "users" suffix, as "100 users".
        assertTrue(str.contains("100 users"));
        assertTrue(str.contains(testResult.getExecutionDateString()));
    }
    
    @Test
    public void testExecutionDateImmutability() {
        // Test that the execution date is defensively copied
        Date originalDate = testResult.getExecutionDate();
        // Mutating the Date returned by the getter must leave the stored date alone, which
        // requires the model to hand out or keep a copy.
        originalDate.setTime(0); // Modify the returned date
        
        // The stored date should remain unchanged
        assertNotEquals(0, testResult.getExecutionDate().getTime());
    }
}
