/*
 * Runs the manager checks as a plain Java program without a test framework. main calls each check
 * in turn inside its own try block, counts a pass when the check returns and a failure when it
 * throws AssertionError, then prints the totals and exits with status 1 if anything failed. Each
 * check first calls setUp, so it starts from a new manager and two fresh results in different
 * repositories. The local assertEquals compares with equals and throws AssertionError on a
 * mismatch.
 */
package com.peltanor.loadcompare.ui.services.impl;

import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Date;
import java.util.List;

/**
 * Test runner for TestResultManagerImpl tests
 */
public class TestResultManagerImplRunner {
    
    /**
     * These fields are reassigned by setUp at the start of every check, so no state carries over
     * between checks.
     */
    private TestResultManagerImpl manager;
    private TestResult result1;
    private TestResult result2;
    
    public static void main(String[] args) {
        System.out.println("Running TestResultManagerImpl tests...\n");
        
        // A single runner instance serves all checks; state is reset by setUp inside each check,
        // not by main.
        TestResultManagerImplRunner runner = new TestResultManagerImplRunner();
        
        int passed = 0;
        int failed = 0;
        
        // Only AssertionError is caught. Any other exception, such as a RuntimeException from the
        // manager, ends main before the totals are printed.
        try {
            runner.testInitialState();
            System.out.println("✓ testInitialState passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testInitialState failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testAddTestResult();
            System.out.println("✓ testAddTestResult passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testAddTestResult failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testAddNullTestResult();
            System.out.println("✓ testAddNullTestResult passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testAddNullTestResult failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testRemoveTestResult();
            System.out.println("✓ testRemoveTestResult passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testRemoveTestResult failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testGetSelectedTestResults();
            System.out.println("✓ testGetSelectedTestResults passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testGetSelectedTestResults failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testClearAllSelections();
            System.out.println("✓ testClearAllSelections passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testClearAllSelections failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testSelectionSummaryWithOneResult();
            System.out.println("✓ testSelectionSummaryWithOneResult passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testSelectionSummaryWithOneResult failed: " + e.getMessage());
            failed++;
        }
        
        try {
            runner.testSelectionSummaryWithMultipleResults();
            System.out.println("✓ testSelectionSummaryWithMultipleResults passed");
            passed++;
        } catch (AssertionError e) {
            System.out.println("✗ testSelectionSummaryWithMultipleResults failed: " + e.getMessage());
            failed++;
        }
        
        // With all eight checks passing, this prints "8 tests passed, 0 tests failed".
        System.out.println("\n" + passed + " tests passed, " + failed + " tests failed");
        
        if (failed > 0) {
            // A nonzero status lets a calling script detect failure; when every check passes, main
            // simply returns and the status is 0.
            System.exit(1);
        }
    }
    
    private void setUp() {
        manager = new TestResultManagerImpl();
        
        result1 = new TestResult("Test1", "Test1", new Date(), "/repo1", new Object(), 100, "Completed");
        // A different repository path from result1 lets the summary checks count two repositories.
        result2 = new TestResult("Test2", "Test2", new Date(), "/repo2", new Object(), 200, "Completed");
    }  
  
    private void testInitialState() {
        setUp();
        assertEquals(false, manager.hasSelections());
        assertEquals(0, manager.getSelectedCount());
        // An exact match, the fixed text returned when the list is empty.
        assertEquals("No test results selected", manager.getSelectionSummary());
    }
    
    private void testAddTestResult() {
        setUp();
        
        manager.addTestResult(result1);
        
        assertEquals(true, manager.hasSelections());
        assertEquals(1, manager.getSelectedCount());
        assertEquals(true, manager.isTestResultSelected(result1));
        // result2 was never added, so it must report as unselected.
        assertEquals(false, manager.isTestResultSelected(result2));
    }
    
    private void testAddNullTestResult() {
        setUp();
        
        // A null argument is ignored without an exception.
        manager.addTestResult(null);
        
        assertEquals(false, manager.hasSelections());
        assertEquals(0, manager.getSelectedCount());
    }
    
    private void testRemoveTestResult() {
        setUp();
        
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        // Removing one of two selections must leave the other in place.
        manager.removeTestResult(result1);
        
        assertEquals(1, manager.getSelectedCount());
        assertEquals(false, manager.isTestResultSelected(result1));
        assertEquals(true, manager.isTestResultSelected(result2));
    }
    
    private void testGetSelectedTestResults() {
        setUp();
        
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        
        List<TestResult> selected = manager.getSelectedTestResults();
        
        assertEquals(2, selected.size());
        // The list returned is a copy, but its elements are the same objects, so contains finds
        // them.
        assertEquals(true, selected.contains(result1));
        assertEquals(true, selected.contains(result2));
    }
    
    private void testClearAllSelections() {
        setUp();
        
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        // Clearing after two adds must reset both the count and hasSelections.
        manager.clearAllSelections();
        
        assertEquals(false, manager.hasSelections());
        assertEquals(0, manager.getSelectedCount());
    }
    
    private void testSelectionSummaryWithOneResult() {
        setUp();
        
        manager.addTestResult(result1);
        
        String summary = manager.getSelectionSummary();
        // contains is used instead of equality; the full text is "1 test result selected from 1
        // repository".
        assertEquals(true, summary.contains("1 test result selected"));
        assertEquals(true, summary.contains("1 repository"));
    }
    
    private void testSelectionSummaryWithMultipleResults() {
        setUp();
        
        manager.addTestResult(result1);
        manager.addTestResult(result2);
        
        String summary = manager.getSelectionSummary();
        // /repo1 and /repo2 differ, so the full text is "2 test results selected from 2
        // repositories".
        assertEquals(true, summary.contains("2 test results selected"));
        assertEquals(true, summary.contains("2 repositories"));
    }
    
    // Simple assertion method
    private static void assertEquals(Object expected, Object actual) {
        // Primitive arguments are boxed, so ints compare as Integer and booleans as Boolean by
        // value.
        if (!expected.equals(actual)) {
            throw new AssertionError("Expected: " + expected + ", but was: " + actual);
        }
    }
}
