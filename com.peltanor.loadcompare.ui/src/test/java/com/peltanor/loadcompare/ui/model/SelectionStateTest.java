/*
 * Exercises SelectionState through its public methods, with each test starting from a fresh state
 * and three TestResult objects built in setUp: two in /repo1 and one in /repo2. The tests check
 * selection counts, the dirty flag, repository enable filtering, tree expansion defaults, summary
 * wording, snapshot copying and restore, and that returned collections reject changes. Several
 * tests call setDirty(false) after their setup. A later isDirty assertion can then pass only if
 * the operation under test set the flag.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for SelectionState functionality.
 */
public class SelectionStateTest {
    
    /**
     * Rebuilt before every test by setUp, so no test sees selections, flags or map entries left by
     * another.
     */
    private SelectionState state;
    private TestResult result1;
    private TestResult result2;
    private TestResult result3;
    
    @Before
    public void setUp() {
        state = new SelectionState();
        
        // TestResult equality uses repository path, name and execution time joined with colons, so
        // these three differ by name alone even if new Date() gives the same millisecond.
        result1 = new TestResult("Test1", "Test1", new Date(), "/repo1", new Object(), 100, "Completed");
        result2 = new TestResult("Test2", "Test2", new Date(), "/repo1", new Object(), 200, "Completed");
        result3 = new TestResult("Test3", "Test3", new Date(), "/repo2", new Object(), 300, "Completed");
    }
    
    @Test
    public void testInitialState() {
        // A new state has no selections, no configuration path and is not dirty, since the dirty
        // field starts false.
        assertFalse(state.hasSelections());
        assertEquals(0, state.getSelectionCount());
        assertTrue(state.getSelectedTestResults().isEmpty());
        assertNull(state.getCurrentConfigurationPath());
        assertFalse(state.isDirty());
    }
    
    @Test
    public void testTestResultSelection() {
        // Select first result
        state.selectTestResult(result1);
        assertTrue(state.isTestResultSelected(result1));
        assertFalse(state.isTestResultSelected(result2));
        assertEquals(1, state.getSelectionCount());
        assertTrue(state.hasSelections());
        // Selecting a result that was not yet in the set marks the state dirty.
        assertTrue(state.isDirty());
        
        // Select second result
        state.selectTestResult(result2);
        assertEquals(2, state.getSelectionCount());
        
        // Select same result again (should not duplicate)
        state.selectTestResult(result1);
        // HashSet add returns false for a result whose unique id is already present, so neither
        // the count nor the check-state map changes.
        assertEquals(2, state.getSelectionCount());
        
        // Select null (should be ignored)
        state.selectTestResult(null);
        // selectTestResult checks for null before touching the set, so nothing is added or marked.
        assertEquals(2, state.getSelectionCount());
    }
    
    @Test
    public void testTestResultDeselection() {
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        // Clearing the flag here means the isDirty assertion below can only pass if
        // deselectTestResult itself set it.
        state.setDirty(false);
        
        // Deselect first result
        state.deselectTestResult(result1);
        assertFalse(state.isTestResultSelected(result1));
        assertTrue(state.isTestResultSelected(result2));
        assertEquals(1, state.getSelectionCount());
        assertTrue(state.isDirty());
        
        // Deselect non-selected result (should be ignored)
        state.deselectTestResult(result3);
        // result3 was never selected, so the set's remove returns false and nothing changes,
        // including the dirty flag.
        assertEquals(1, state.getSelectionCount());
        
        // Deselect null (should be ignored)
        state.deselectTestResult(null);
        assertEquals(1, state.getSelectionCount());
    }
    
    @Test
    public void testClearAllSelections() {
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        state.selectTestResult(result3);
        state.setDirty(false);
        
        state.clearAllSelections();
        
        assertEquals(0, state.getSelectionCount());
        assertFalse(state.hasSelections());
        // clearAllSelections marks the state dirty unconditionally, after emptying both the
        // selection set and the check-state map.
        assertTrue(state.isDirty());
    }
    
    @Test
    public void testRepositoryEnabledStates() {
        // Default state (enabled)
        assertTrue(state.isRepositoryEnabled("/repo1"));
        assertTrue(state.isRepositoryEnabled("/repo2"));
        
        // Disable repository
        state.setRepositoryEnabled("/repo1", false);
        assertFalse(state.isRepositoryEnabled("/repo1"));
        assertTrue(state.isRepositoryEnabled("/repo2"));
        assertTrue(state.isDirty());
        
        // Set same value (should not mark dirty again)
        state.setDirty(false);
        state.setRepositoryEnabled("/repo1", false);
        // setRepositoryEnabled compares against the stored Boolean and only writes and marks dirty
        // when the value is new or different; here false equals the stored false.
        assertFalse(state.isDirty());
        
        // Null repository path (should be ignored)
        state.setRepositoryEnabled(null, true);
        // isRepositoryEnabled short-circuits to false for a null path rather than using the
        // default of true given to unknown paths.
        assertFalse(state.isRepositoryEnabled(null));
    }
    
    @Test
    public void testGetEnabledSelectedTestResults() {
        // Select all test results
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        state.selectTestResult(result3);
        
        // All should be enabled by default
        List<TestResult> enabled = state.getEnabledSelectedTestResults();
        assertEquals(3, enabled.size());
        
        // Disable first repository
        state.setRepositoryEnabled("/repo1", false);
        enabled = state.getEnabledSelectedTestResults();
        // Filtering is by repository, not by selection: disabling /repo1 hides both result1 and
        // result2 while they stay selected, leaving 1 of 3.
        assertEquals(1, enabled.size());
        assertTrue(enabled.contains(result3));
        assertFalse(enabled.contains(result1));
        assertFalse(enabled.contains(result2));
    }
    
    @Test
    public void testTreeExpansionStates() {
        // Unknown nodes default to collapsed, unlike unknown repositories, which default to
        // enabled.
        assertFalse(state.isTreeNodeExpanded("/repo1"));
        
        state.setTreeNodeExpanded("/repo1", true);
        assertTrue(state.isTreeNodeExpanded("/repo1"));
        assertFalse(state.isTreeNodeExpanded("/repo2"));
        
        state.clearTreeExpansionStates();
        assertFalse(state.isTreeNodeExpanded("/repo1"));
        
        // Null key (should be ignored)
        state.setTreeNodeExpanded(null, true);
        assertFalse(state.isTreeNodeExpanded(null));
    }
    
    @Test
    public void testConfigurationManagement() {
        assertNull(state.getCurrentConfigurationPath());
        
        state.setDirty(true);
        state.setCurrentConfigurationPath("/path/to/config.json");
        
        assertEquals("/path/to/config.json", state.getCurrentConfigurationPath());
        // setCurrentConfigurationPath clears the flag, so the setDirty(true) just before is
        // overwritten.
        assertFalse(state.isDirty()); // Should reset dirty flag
    }
    
    @Test
    public void testRemoveSelectionsFromRepository() {
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        state.selectTestResult(result3);
        state.setRepositoryEnabled("/repo1", false);
        state.setDirty(false);
        
        // Remove repository 1 results
        state.removeSelectionsFromRepository("/repo1");
        
        // The two /repo1 results are deselected one by one, and result3 in /repo2 remains.
        assertEquals(1, state.getSelectionCount());
        assertFalse(state.isTestResultSelected(result1));
        assertFalse(state.isTestResultSelected(result2));
        assertTrue(state.isTestResultSelected(result3));
        assertTrue(state.isDirty());
        
        // Repository should be removed from enabled states (defaults to true)
        assertTrue(state.isRepositoryEnabled("/repo1"));
        
        // Remove null (should be ignored)
        state.removeSelectionsFromRepository(null);
        assertEquals(1, state.getSelectionCount());
    }
    
    @Test
    public void testGetSelectedRepositoryPaths() {
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        state.selectTestResult(result3);
        
        Set<String> paths = state.getSelectedRepositoryPaths();
        // Three selected results span only two repositories, and the set collapses the repeated
        // /repo1 path to give 2.
        assertEquals(2, paths.size());
        assertTrue(paths.contains("/repo1"));
        assertTrue(paths.contains("/repo2"));
    }
    
    @Test
    public void testGetSelectionSummary() {
        // No selections
        assertEquals("No test results selected", state.getSelectionSummary());
        
        // One selection
        state.selectTestResult(result1);
        // A count of 1 skips the plural s, and a repository count of 1 picks the y ending, giving
        // "1 test result selected from 1 repository".
        String summary = state.getSelectionSummary();
        assertTrue(summary.contains("1 test result selected"));
        assertTrue(summary.contains("from 1 repository"));
        
        // Multiple selections from multiple repos
        state.selectTestResult(result2);
        state.selectTestResult(result3);
        summary = state.getSelectionSummary();
        assertTrue(summary.contains("3 test results selected"));
        assertTrue(summary.contains("from 2 repositories"));
        
        // Disable one repository
        state.setRepositoryEnabled("/repo1", false);
        // With /repo1 disabled only result3 counts as enabled, and because 1 is less than 3 the
        // summary reads "3 test results selected (1 enabled) from 2 repositories".
        summary = state.getSelectionSummary();
        assertTrue(summary.contains("3 test results selected"));
        assertTrue(summary.contains("(1 enabled)"));
    }
    
    @Test
    public void testSnapshot() {
        // Set up state
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        state.setRepositoryEnabled("/repo1", false);
        state.setTreeNodeExpanded("/repo1/node1", true);
        // Setting the path also clears the dirty flag left by the selections above.
        state.setCurrentConfigurationPath("/config.json");
        
        // Create snapshot
        SelectionState.SelectionStateSnapshot snapshot = state.createSnapshot();
        
        // Verify snapshot content
        assertEquals(2, snapshot.getSelectedTestResults().size());
        assertFalse(snapshot.getRepositoryEnabledStates().get("/repo1"));
        assertTrue(snapshot.getTreeExpansionStates().get("/repo1/node1"));
        assertEquals("/config.json", snapshot.getConfigurationPath());
        
        // Clear current state
        state.clearAllSelections();
        // createSnapshot copies each collection and the snapshot constructor copies them again, so
        // these clearing steps leave the snapshot untouched.
        state.setRepositoryEnabled("/repo1", true);
        state.clearTreeExpansionStates();
        state.setCurrentConfigurationPath(null);
        
        // Restore from snapshot
        state.restoreFromSnapshot(snapshot);
        
        // Verify restoration
        assertEquals(2, state.getSelectionCount());
        assertTrue(state.isTestResultSelected(result1));
        assertTrue(state.isTestResultSelected(result2));
        assertFalse(state.isRepositoryEnabled("/repo1"));
        assertTrue(state.isTreeNodeExpanded("/repo1/node1"));
        assertEquals("/config.json", state.getCurrentConfigurationPath());
        // restoreFromSnapshot reselects each result through selectTestResult, which sets the dirty
        // flag, and only then calls setDirty(false) as its last step.
        assertFalse(state.isDirty()); // Should reset dirty flag
        
        // Null snapshot (should be ignored)
        state.restoreFromSnapshot(null);
        // A null snapshot makes restoreFromSnapshot return at once, before clearAllSelections, so
        // the two restored selections survive.
        assertEquals(2, state.getSelectionCount());
    }
    
    @Test
    public void testSnapshotImmutability() {
        state.selectTestResult(result1);
        SelectionState.SelectionStateSnapshot snapshot = state.createSnapshot();
        
        // Verify snapshot collections are unmodifiable
        try {
            // The getters wrap the snapshot's private copies in unmodifiable views, so add and put
            // throw, and fail runs only if no exception is thrown.
            snapshot.getSelectedTestResults().add(result2);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
        
        try {
            snapshot.getRepositoryEnabledStates().put("/new", true);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
        
        try {
            snapshot.getTreeExpansionStates().put("/new", true);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
    }
    
    @Test
    public void testToString() {
        state.selectTestResult(result1);
        state.selectTestResult(result3);
        state.setDirty(true);
        
        String str = state.toString();
        assertTrue(str.contains("SelectionState"));
        // result1 and result3 come from /repo1 and /repo2, so both the selection count and the
        // distinct repository count are 2.
        assertTrue(str.contains("2 selected"));
        assertTrue(str.contains("2 repos"));
        assertTrue(str.contains("dirty=true"));
    }
    
    @Test
    public void testGetSelectedTestResultsList() {
        state.selectTestResult(result1);
        state.selectTestResult(result2);
        
        List<TestResult> list = state.getSelectedTestResultsList();
        // The list is a fresh ArrayList built from the HashSet, whose order is not fixed, so the
        // test checks membership rather than positions.
        assertEquals(2, list.size());
        assertTrue(list.contains(result1));
        assertTrue(list.contains(result2));
    }
    
    @Test
    public void testGetRepositoryEnabledStatesReturnsUnmodifiable() {
        state.setRepositoryEnabled("/repo1", false);
        
        Map<String, Boolean> states = state.getRepositoryEnabledStates();
        try {
            // The returned map is an unmodifiable view of the internal one, so enabled states can
            // only change through setRepositoryEnabled and the other state methods.
            states.put("/repo2", false);
            fail("Should throw UnsupportedOperationException");
        } catch (UnsupportedOperationException e) {
            // Expected
        }
    }
}
