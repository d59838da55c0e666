/*
 * Exercises the manager with plain String results and a fresh manager per test, with no listeners
 * registered, so notifications reach nobody. The cases check add, remove, clear, the returned
 * selection, duplicate and null input, removal of an absent result, and the repository enabled
 * flag with its default.
 */
package com.peltanor.loadcompare.ui.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for TestResultManager business logic.
 */
public class TestResultManagerTest {
    
    private TestResultManager manager;
    private Object testResult1;
    private Object testResult2;
    
    @Before
    public void setUp() {
        manager = new TestResultManager();
        // Strings have no getName or repository getters, so log text falls back to toString and
        // the repository path resolves to "default_repository".
        testResult1 = "Test Result 1"; // Simple objects for testing
        testResult2 = "Test Result 2";
    }
    
    @Test
    public void testAddTestResult() {
        manager.addTestResult(testResult1);
        
        assertTrue("Test result should be selected", manager.isTestResultSelected(testResult1));
        assertEquals("Selected count should be 1", 1, manager.getSelectedCount());
        assertTrue("Should have selections", manager.hasSelections());
    }
    
    @Test
    public void testRemoveTestResult() {
        manager.addTestResult(testResult1);
        manager.addTestResult(testResult2);
        
        // Removal goes through the ID map when the result has a stable ID and through equals
        // otherwise; either way only testResult1 leaves, so one entry remains.
        manager.removeTestResult(testResult1);
        
        assertFalse("Test result 1 should not be selected", manager.isTestResultSelected(testResult1));
        assertTrue("Test result 2 should still be selected", manager.isTestResultSelected(testResult2));
        assertEquals("Selected count should be 1", 1, manager.getSelectedCount());
    }
    
    @Test
    public void testClearAllSelections() {
        manager.addTestResult(testResult1);
        manager.addTestResult(testResult2);
        
        // clearAllSelections empties both the list and the ID map, taking the count from 2 to 0.
        manager.clearAllSelections();
        
        assertFalse("No test results should be selected", manager.hasSelections());
        assertEquals("Selected count should be 0", 0, manager.getSelectedCount());
    }
    
    @Test
    public void testGetSelectedTestResults() {
        manager.addTestResult(testResult1);
        manager.addTestResult(testResult2);
        
        // The returned list is a copy holding both distinct strings in insertion order.
        List<Object> selected = manager.getSelectedTestResults();
        
        assertEquals("Should have 2 selected results", 2, selected.size());
        assertTrue("Should contain test result 1", selected.contains(testResult1));
        assertTrue("Should contain test result 2", selected.contains(testResult2));
    }
    
    @Test
    public void testRepositoryEnabledState() {
        // The path is never set before the first assertion, so isRepositoryEnabled returns the
        // default true; each later call stores and then reads back an explicit flag.
        String repositoryPath = "/path/to/repository";
        
        // Default should be enabled
        assertTrue("Repository should be enabled by default", manager.isRepositoryEnabled(repositoryPath));
        
        // Disable repository
        manager.setRepositoryEnabled(repositoryPath, false);
        assertFalse("Repository should be disabled", manager.isRepositoryEnabled(repositoryPath));
        
        // Re-enable repository
        manager.setRepositoryEnabled(repositoryPath, true);
        assertTrue("Repository should be enabled again", manager.isRepositoryEnabled(repositoryPath));
    }
    
    @Test
    public void testAddDuplicateTestResult() {
        manager.addTestResult(testResult1);
        // The second add of the same reference takes the existing-entry branch, which appends
        // nothing when the stored object is that very reference.
        manager.addTestResult(testResult1); // Add the same result again
        
        assertEquals("Should only have 1 selection (no duplicates)", 1, manager.getSelectedCount());
    }
    
    @Test
    public void testAddNullTestResult() {
        // Null returns early in addTestResult, before any ID lookup.
        manager.addTestResult(null);
        
        assertEquals("Should not add null test result", 0, manager.getSelectedCount());
        assertFalse("Should not have selections", manager.hasSelections());
    }
    
    @Test
    public void testRemoveNonExistentTestResult() {
        manager.addTestResult(testResult1);
        // testResult2 is in neither the ID map nor the list, so both removal routes find nothing,
        // no notification is sent, and the size stays 1.
        manager.removeTestResult(testResult2); // Try to remove non-existent result
        
        assertEquals("Should still have 1 selection", 1, manager.getSelectedCount());
        assertTrue("Test result 1 should still be selected", manager.isTestResultSelected(testResult1));
    }
}
