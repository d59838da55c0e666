/*
 * Tests TreeStateManager against a small model rebuilt before each test: one repository holding
 * one load profile that holds two test results. Each test calls the manager's public methods and
 * then checks its checked and grayed sets, its parent and child maps, or a snapshot restore. The
 * manager is never handed the model, so it knows the hierarchy only through registerParentChild
 * calls; tests that need propagation register the pairs first.
 */
package com.peltanor.loadcompare.ui.components.tree;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.Date;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for TreeStateManager to verify three-state checkbox logic.
 */
public class TreeStateManagerTest {
    
    /**
     * A fresh manager per test means no checked, grayed or parent state carries over from one test
     * to the next.
     */
    private TreeStateManager stateManager;
    private Repository testRepo;
    private LoadProfile testProfile;
    private TestResult testResult1;
    private TestResult testResult2;
    
    @Before
    public void setUp() {
        stateManager = new TreeStateManager();
        
        // Create test data
        testRepo = new Repository("/path/to/repo", "Test Repo", null);
        testProfile = new LoadProfile("Test Profile", "/path/to/repo", null);
        testResult1 = new TestResult("Test 1", "Test 1", new Date(), 
                "/path/to/repo", null, 100, "Completed");
        testResult2 = new TestResult("Test 2", "Test 2", new Date(), 
                "/path/to/repo", null, 200, "Completed");
        
        // These calls act only on the model objects; the manager learns the same tree only when a
        // test registers it.
        testProfile.addTestResult(testResult1);
        testProfile.addTestResult(testResult2);
        testRepo.addLoadProfile(testProfile);
    }
    
    @Test
    public void testSetCheckedState() {
        // Test setting checked state
        stateManager.setChecked(testResult1, true);
        Assert.assertTrue(stateManager.isChecked(testResult1));
        
        // Test unsetting checked state
        stateManager.setChecked(testResult1, false);
        Assert.assertFalse(stateManager.isChecked(testResult1));
    }
    
    @Test
    public void testGetCheckedElements() {
        stateManager.setChecked(testResult1, true);
        stateManager.setChecked(testResult2, true);
        
        Set<Object> checked = stateManager.getCheckedElements();
        // The set size is an int that widens to long to match the expected value.
        Assert.assertEquals(2L, checked.size());
        Assert.assertTrue(checked.contains(testResult1));
        Assert.assertTrue(checked.contains(testResult2));
    }
    
    @Test
    public void testClearCheckedState() {
        stateManager.setChecked(testResult1, true);
        stateManager.setChecked(testResult2, true);
        
        // clearCheckedState empties both the checked and the grayed sets, but it leaves the parent
        // and child maps as they were.
        stateManager.clearCheckedState();
        
        Assert.assertFalse(stateManager.isChecked(testResult1));
        Assert.assertFalse(stateManager.isChecked(testResult2));
        Assert.assertEquals(0L, stateManager.getCheckedElements().size());
    }
    
    @Test
    public void testSetGrayedState() {
        stateManager.setGrayed(testProfile, true);
        Assert.assertTrue(stateManager.isGrayed(testProfile));
        
        stateManager.setGrayed(testProfile, false);
        Assert.assertFalse(stateManager.isGrayed(testProfile));
    }
    
    @Test
    public void testParentChildRelationship() {
        // Register parent-child relationships
        stateManager.registerParentChild(testProfile, testResult1);
        stateManager.registerParentChild(testProfile, testResult2);
        // With this pair registered, updateParentStates keeps recursing up to the repository,
        // which has no parent, and stops there.
        stateManager.registerParentChild(testRepo, testProfile);
        
        // Some children checked - parent should be grayed
        stateManager.setChecked(testResult1, true);
        // One of two children is checked, so the count is 1, not 2, and the profile turns grayed.
        // The repository then sees its only child grayed and turns grayed too. setChecked alone
        // does not propagate, so this call is required.
        stateManager.updateParentStates(testResult1);
        Assert.assertTrue(stateManager.isGrayed(testProfile));
        Assert.assertFalse(stateManager.isChecked(testProfile));
        
        // All children checked - parent should be checked
        stateManager.setChecked(testResult2, true);
        // Now the count is 2 of 2, so the profile becomes checked and loses its gray. Recursion
        // then makes the repository checked as well, since its one child is checked.
        stateManager.updateParentStates(testResult2);
        Assert.assertTrue(stateManager.isChecked(testProfile));
        Assert.assertFalse(stateManager.isGrayed(testProfile));
    }
    
    @Test
    public void testCheckSubtree() {
        // Set up parent-child relationship
        stateManager.registerParentChild(testProfile, testResult1);
        stateManager.registerParentChild(testProfile, testResult2);
        
        // Check entire subtree
        stateManager.setSubtreeChecked(testProfile, true);
        
        // All elements should be checked
        Assert.assertTrue(stateManager.isChecked(testProfile));
        // The leaves have no children entry, so getChildren returns an empty copy and the
        // recursion stops at them.
        Assert.assertTrue(stateManager.isChecked(testResult1));
        Assert.assertTrue(stateManager.isChecked(testResult2));
    }
    
    @Test
    public void testUncheckSubtree() {
        // Set up initial checked state
        stateManager.setChecked(testProfile, true);
        stateManager.setChecked(testResult1, true);
        stateManager.setChecked(testResult2, true);
        
        // Register parent-child relationships
        stateManager.registerParentChild(testProfile, testResult1);
        // Registration after the checks is fine because the state sets and the relationship maps
        // are kept apart.
        stateManager.registerParentChild(testProfile, testResult2);
        
        // Uncheck entire subtree
        stateManager.setSubtreeChecked(testProfile, false);
        
        // All elements should be unchecked
        Assert.assertFalse(stateManager.isChecked(testProfile));
        Assert.assertFalse(stateManager.isChecked(testResult1));
        Assert.assertFalse(stateManager.isChecked(testResult2));
    }
    
    @Test
    public void testGetChildren() {
        // Set up parent-child relationship
        stateManager.registerParentChild(testProfile, testResult1);
        stateManager.registerParentChild(testProfile, testResult2);
        
        Set<Object> children = stateManager.getChildren(testProfile);
        Assert.assertEquals(2L, children.size());
        Assert.assertTrue(children.contains(testResult1));
        Assert.assertTrue(children.contains(testResult2));
    }
    
    @Test
    public void testGetParent() {
        // Set up parent-child relationship
        stateManager.registerParentChild(testProfile, testResult1);
        
        Object parent = stateManager.getParent(testResult1);
        Assert.assertEquals(testProfile, parent);
    }
    
    @Test
    public void testSaveAndRestoreState() {
        // Set up some state
        stateManager.setChecked(testResult1, true);
        // Unchecking an element that was never checked is a no-op removal from the set.
        stateManager.setChecked(testResult2, false);
        stateManager.setGrayed(testProfile, true);
        
        // Save state
        TreeStateManager.StateSnapshot snapshot = stateManager.saveState();
        
        // Clear state
        stateManager.clearCheckedState();
        
        // Restore state
        stateManager.restoreState(snapshot);
        
        // Verify state is restored
        Assert.assertTrue(stateManager.isChecked(testResult1));
        Assert.assertFalse(stateManager.isChecked(testResult2));
        Assert.assertTrue(stateManager.isGrayed(testProfile));
    }
    
    @Test
    public void testRemoveElement() {
        // Set some state
        stateManager.setChecked(testResult1, true);
        
        // Set up parent-child relationship
        stateManager.registerParentChild(testProfile, testResult1);
        
        // Remove element
        stateManager.removeElement(testResult1);
        
        // Element should be completely removed
        Assert.assertFalse(stateManager.isChecked(testResult1));
        // removeElement drops the child-to-parent entry, so getParent now returns null.
        Assert.assertNull(stateManager.getParent(testResult1));
        // The profile keeps its children entry, now empty, and getChildren returns a copy of it.
        Assert.assertFalse(stateManager.getChildren(testProfile).contains(testResult1));
    }
}
