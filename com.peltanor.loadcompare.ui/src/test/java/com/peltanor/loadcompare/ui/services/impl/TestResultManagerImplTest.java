/*
 * Contains JUnit 4 tests for the manager's selection behaviour: adding, ignoring null, removing,
 * copying out the list, clearing, and the summary text. The @Before method builds a new manager
 * and two results in separate repositories before every test, so no test sees another test's
 * selections.
 */
package com.peltanor.loadcompare.ui.services.impl;

import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for TestResultManagerImpl
 */
public class TestResultManagerImplTest {
    
    private TestResultManagerImpl manager;
    private TestResult result1;
    private TestResult result2;
    
    @Before
    public void setUp() {
        manager = new TestResultManagerImpl();
        
        // Create test data
        result1 = new TestResult("Test1", "Test1", new Date(), "/repo1", new Object(), 100, "Completed");
        // Distinct repository paths are needed for the plural "2 repositories" check.
        result2 = new TestResult("Test2", "Test2", new Date(), "/repo2", new Object(), 200, "Completed");
    }
    
    @Test
    public void testInitialState() {
        Assert.assertFalse(manager.hasSelections());
        // The long literal selects assertEquals(long, long); the int count widens to match, which
        // avoids comparing an Integer with a Long.
        Assert.assertEquals(0L, manager.getSelectedCount());
        Assert.assertEquals("No test results selected", manager.getSelectionSummary());
    }
    
    @Test
    public void testAddTestResult() {
        manager.addTestResult(result1);
        
        Assert.assertTrue(manager.hasSelections());
        Assert.assertEquals(1L, manager.getSelectedCount());
        Assert.assertTrue(manager.isTestResultSelected(result1));
        // result2 is never added in this test.
        Assert.assertFalse(manager.isTestResultSelected(result2));
    }
    
    @Test
    public void testAddNullTestResult() {
        manager.addTestResult(null);
        
        Assert.assertFalse(manager.hasSelections());
        // Adding null must leave the count at zero.
        Assert.assertEquals(0L, manager.getSelectedCount());
    }
    
    @Test
    public void testRemoveTestResult() {
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        manager.removeTestResult(result1);
        
        Assert.assertEquals(1L, manager.getSelectedCount());
        Assert.assertFalse(manager.isTestResultSelected(result1));
        // The remaining selection must survive the removal of the other one.
        Assert.assertTrue(manager.isTestResultSelected(result2));
    }
    
    @Test
    public void testGetSelectedTestResults() {
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        
        List<TestResult> selected = manager.getSelectedTestResults();
        // The list size widens to long for the same overload choice as the count checks.
        Assert.assertEquals(2L, selected.size());
        Assert.assertTrue(selected.contains(result1));
        Assert.assertTrue(selected.contains(result2));
    }
    
    @Test
    public void testClearAllSelections() {
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        manager.clearAllSelections();
        
        Assert.assertFalse(manager.hasSelections());
        Assert.assertEquals(0L, manager.getSelectedCount());
    }
    
    @Test
    public void testSelectionSummaryWithOneResult() {
        manager.addTestResult(result1);
        
        String summary = manager.getSelectionSummary();
        // The full summary text is "1 test result selected from 1 repository"; contains only
        // checks the parts that matter here.
        Assert.assertTrue(summary.contains("1 test result selected"));
        Assert.assertTrue(summary.contains("1 repository"));
    }
    
    @Test
    public void testSelectionSummaryWithMultipleResults() {
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        
        String summary = manager.getSelectionSummary();
        Assert.assertTrue(summary.contains("2 test results selected"));
        // The plural forms appear because the count is above one and the repository count is not
        // one.
        Assert.assertTrue(summary.contains("2 repositories"));
    }
}
