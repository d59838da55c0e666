package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State management class for tracking selected TestResults.
 * Maintains the selection state across tree updates and provides methods
 * to manage test result selection, repository filtering, and state persistence.
 */
public class SelectionState {
    
    // Selected test results - using Set to prevent duplicates
    private final Set<TestResult> selectedTestResults = new HashSet<>();
    
    // Repository enabled/disabled states for filtering
    private final Map<String, Boolean> repositoryEnabledStates = new HashMap<>();
    
    // Tree expansion state for maintaining user preferences
    private final Map<String, Boolean> treeExpansionStates = new HashMap<>();
    
    // Check states for individual TestResults
    private final Map<TestResult, Boolean> testResultCheckStates = new HashMap<>();
    
    // Configuration state
    private String currentConfigurationPath = null;
    /**
     * Set by selection and repository-enabled changes but not by tree expansion changes. Cleared
     * only by setCurrentConfigurationPath and restoreFromSnapshot.
     */
    private boolean isDirty = false;
    
    /**
     * Adds a TestResult to the selection.
     * 
     * @param testResult The TestResult to select
     */
    public void selectTestResult(TestResult testResult) {
        // Set.add returns false for a result already selected, so check state and the dirty flag
        // change only on a real change. Results count as the same when their unique ids match,
        // even if they are different objects.
        if (testResult != null && selectedTestResults.add(testResult)) {
            testResultCheckStates.put(testResult, true);
            setDirty(true);
        }
    }
    
    /**
     * Removes a TestResult from the selection.
     * 
     * @param testResult The TestResult to deselect
     */
    public void deselectTestResult(TestResult testResult) {
        // Set.remove returns false when the result was not selected, so nothing is marked dirty.
        // The check entry is kept and set to false rather than removed.
        if (testResult != null && selectedTestResults.remove(testResult)) {
            testResultCheckStates.put(testResult, false);
            setDirty(true);
        }
    }
    
    /**
     * Checks if a TestResult is currently selected.
     * 
     * @param testResult The TestResult to check
     * @return true if selected
     */
    public boolean isTestResultSelected(TestResult testResult) {
        return testResult != null && selectedTestResults.contains(testResult);
    }
    
    /**
     * Gets all currently selected TestResults.
     * 
     * @return Unmodifiable set of selected test results
     */
    public Set<TestResult> getSelectedTestResults() {
        // Read-only view backed by the live set, so later selections show through it.
        return Collections.unmodifiableSet(selectedTestResults);
    }
    
    /**
     * Gets selected TestResults as a list.
     * 
     * @return List of selected test results
     */
    public List<TestResult> getSelectedTestResultsList() {
        // Independent copy. Order follows HashSet iteration, not the order of selection.
        return new ArrayList<>(selectedTestResults);
    }
    
    /**
     * Clears all test result selections.
     */
    public void clearAllSelections() {
        // Marks dirty even when nothing was selected. Repository and tree states are left as they
        // are.
        selectedTestResults.clear();
        testResultCheckStates.clear();
        setDirty(true);
    }
    
    /**
     * Gets the total number of selected TestResults.
     * 
     * @return Count of selected test results
     */
    public int getSelectionCount() {
        return selectedTestResults.size();
    }
    
    /**
     * Checks if any TestResults are selected.
     * 
     * @return true if at least one TestResult is selected
     */
    public boolean hasSelections() {
        return !selectedTestResults.isEmpty();
    }
    
    /**
     * Sets the enabled state for a repository.
     * 
     * @param repositoryPath The repository path
     * @param enabled true to enable, false to disable
     */
    public void setRepositoryEnabled(String repositoryPath, boolean enabled) {
        if (repositoryPath != null) {
            Boolean oldValue = repositoryEnabledStates.get(repositoryPath);
            // An absent entry counts as a change even when enabled matches the default of true. So
            // the first explicit call always stores an entry and marks dirty.
            if (oldValue == null || oldValue != enabled) {
                repositoryEnabledStates.put(repositoryPath, enabled);
                setDirty(true);
            }
        }
    }
    
    /**
     * Gets the enabled state for a repository.
     * 
     * @param repositoryPath The repository path
     * @return true if enabled (default), false if disabled
     */
    public boolean isRepositoryEnabled(String repositoryPath) {
        // A null path reads as disabled, while an unknown non-null path defaults to enabled.
        return repositoryPath != null && repositoryEnabledStates.getOrDefault(repositoryPath, true);
    }
    
    /**
     * Gets all repository enabled states.
     * 
     * @return Unmodifiable map of repository enabled states
     */
    public Map<String, Boolean> getRepositoryEnabledStates() {
        return Collections.unmodifiableMap(repositoryEnabledStates);
    }
    
    /**
     * Gets all enabled test results from selected results.
     * 
     * @return List of selected and enabled test results
     */
    public List<TestResult> getEnabledSelectedTestResults() {
        List<TestResult> enabled = new ArrayList<>();
        for (TestResult testResult : selectedTestResults) {
            // A selected result whose repository path is null is always left out here, since a
            // null path reads as disabled.
            if (isRepositoryEnabled(testResult.getRepositoryPath())) {
                enabled.add(testResult);
            }
        }
        return enabled;
    }
    
    /**
     * Sets the expansion state for a tree node.
     * 
     * @param nodeKey The tree node key (e.g., repository path)
     * @param expanded true if expanded
     */
    public void setTreeNodeExpanded(String nodeKey, boolean expanded) {
        if (nodeKey != null) {
            // Expansion changes never mark the state dirty.
            treeExpansionStates.put(nodeKey, expanded);
        }
    }
    
    /**
     * Gets the expansion state for a tree node.
     * 
     * @param nodeKey The tree node key
     * @return true if expanded
     */
    public boolean isTreeNodeExpanded(String nodeKey) {
        // Nodes with no recorded state are collapsed.
        return nodeKey != null && treeExpansionStates.getOrDefault(nodeKey, false);
    }
    
    /**
     * Clears all tree expansion states.
     */
    public void clearTreeExpansionStates() {
        treeExpansionStates.clear();
    }
    
    /**
     * Gets the current configuration file path.
     * 
     * @return The current configuration path, or null if not set
     */
    public String getCurrentConfigurationPath() {
        return currentConfigurationPath;
    }
    
    /**
     * Sets the current configuration file path.
     * 
     * @param configurationPath The configuration file path
     */
    public void setCurrentConfigurationPath(String configurationPath) {
        this.currentConfigurationPath = configurationPath;
        // Any pending changes count as saved once a path is set, even a null one.
        setDirty(false); // When setting a new config path, we're not dirty anymore
    }
    
    /**
     * Checks if the current state has unsaved changes.
     * 
     * @return true if dirty
     */
    public boolean isDirty() {
        return isDirty;
    }
    
    /**
     * Sets the dirty (unsaved changes) flag.
     * 
     * @param dirty true if there are unsaved changes
     */
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }
    
    /**
     * Removes selections for TestResults from a specific repository.
     * 
     * @param repositoryPath The repository path
     */
    public void removeSelectionsFromRepository(String repositoryPath) {
        if (repositoryPath == null) {
            return;
        }
        
        // Matches are collected first because deselectTestResult removes from selectedTestResults.
        // Removing while iterating that set would throw ConcurrentModificationException.
        List<TestResult> toRemove = new ArrayList<>();
        for (TestResult testResult : selectedTestResults) {
            if (repositoryPath.equals(testResult.getRepositoryPath())) {
                toRemove.add(testResult);
            }
        }
        
        for (TestResult testResult : toRemove) {
            deselectTestResult(testResult);
        }
        
        // Also remove repository from enabled states
        repositoryEnabledStates.remove(repositoryPath);
        
        // Marks dirty even when the repository had no selections and no enabled entry.
        setDirty(true);
    }
    
    /**
     * Gets the set of repository paths that have selected test results.
     * 
     * @return Set of repository paths with selections
     */
    public Set<String> getSelectedRepositoryPaths() {
        Set<String> paths = new HashSet<>();
        for (TestResult testResult : selectedTestResults) {
            // A result with a null repository path adds null as one of the paths.
            paths.add(testResult.getRepositoryPath());
        }
        return paths;
    }
    
    /**
     * Creates a summary string describing the current selection state.
     * 
     * @return Human-readable summary of selections
     */
    public String getSelectionSummary() {
        int totalSelected = selectedTestResults.size();
        // Example: 3 selected, 2 of them in a disabled repository across 2 repositories gives "3
        // test results selected (1 enabled) from 2 repositories".
        int enabledSelected = getEnabledSelectedTestResults().size();
        int repoCount = getSelectedRepositoryPaths().size();
        
        if (totalSelected == 0) {
            return "No test results selected";
        }
        
        StringBuilder summary = new StringBuilder();
        summary.append(totalSelected).append(" test result");
        if (totalSelected > 1) {
            summary.append("s");
        }
        summary.append(" selected");
        
        // The enabled count appears only when at least one selected result is filtered out.
        if (enabledSelected < totalSelected) {
            summary.append(" (").append(enabledSelected).append(" enabled)");
        }
        
        summary.append(" from ").append(repoCount).append(" repositor");
        summary.append(repoCount == 1 ? "y" : "ies");
        
        return summary.toString();
    }
    
    /**
     * Creates a copy of the current selection state.
     * 
     * @return SelectionState snapshot
     */
    public SelectionStateSnapshot createSnapshot() {
        // Copies are taken so later changes to this state do not reach the snapshot. The
        // TestResult objects themselves are shared.
        return new SelectionStateSnapshot(
            new ArrayList<>(selectedTestResults),
            new HashMap<>(repositoryEnabledStates),
            new HashMap<>(treeExpansionStates),
            currentConfigurationPath
        );
    }
    
    /**
     * Restores selection state from a snapshot.
     * 
     * @param snapshot The snapshot to restore from
     */
    public void restoreFromSnapshot(SelectionStateSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        
        // Clearing first drops results that are absent from the snapshot and resets check states.
        // The dirty flag this sets is cleared at the end.
        clearAllSelections();
        
        for (TestResult testResult : snapshot.getSelectedTestResults()) {
            // Goes through selectTestResult so check states are rebuilt alongside the selection.
            selectTestResult(testResult);
        }
        
        repositoryEnabledStates.clear();
        repositoryEnabledStates.putAll(snapshot.getRepositoryEnabledStates());
        
        treeExpansionStates.clear();
        treeExpansionStates.putAll(snapshot.getTreeExpansionStates());
        
        currentConfigurationPath = snapshot.getConfigurationPath();
        // After a restore the state counts as saved, whatever its dirty flag was before.
        setDirty(false);
    }
    
    /**
     * Immutable snapshot of selection state for backup/restore operations.
     */
    public static class SelectionStateSnapshot {
        /**
         * Holds its own copies of the lists and maps; the TestResult objects are not copied. The
         * getters only hand out read-only views, so the snapshot cannot change after construction.
         */
        private final List<TestResult> selectedTestResults;
        private final Map<String, Boolean> repositoryEnabledStates;
        private final Map<String, Boolean> treeExpansionStates;
        private final String configurationPath;
        
        public SelectionStateSnapshot(List<TestResult> selectedTestResults,
                                    Map<String, Boolean> repositoryEnabledStates,
                                    Map<String, Boolean> treeExpansionStates,
                                    String configurationPath) {
            // Copied here as well, so a snapshot built directly from caller collections is also
            // decoupled from them. A null collection argument makes these constructors throw
            // NullPointerException.
            this.selectedTestResults = new ArrayList<>(selectedTestResults);
            this.repositoryEnabledStates = new HashMap<>(repositoryEnabledStates);
            this.treeExpansionStates = new HashMap<>(treeExpansionStates);
            this.configurationPath = configurationPath;
        }
        
        public List<TestResult> getSelectedTestResults() {
            return Collections.unmodifiableList(selectedTestResults);
        }
        
        public Map<String, Boolean> getRepositoryEnabledStates() {
            return Collections.unmodifiableMap(repositoryEnabledStates);
        }
        
        public Map<String, Boolean> getTreeExpansionStates() {
            return Collections.unmodifiableMap(treeExpansionStates);
        }
        
        public String getConfigurationPath() {
            return configurationPath;
        }
    }
    
    @Override
    public String toString() {
        // The repos count is the number of distinct repository paths among selected results, not
        // the number with an enabled entry.
        return String.format("SelectionState[%d selected, %d repos, dirty=%b]",
                           selectedTestResults.size(),
                           getSelectedRepositoryPaths().size(),
                           isDirty);
    }
}
