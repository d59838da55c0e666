package com.peltanor.loadcompare.ui.services;

import com.peltanor.loadcompare.ui.model.ComparisonData;
import com.peltanor.loadcompare.ui.model.SelectionState;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service interface for test result selection and management.
 * Uses typed TestResult objects instead of Object parameters.
 * 
 * This interface defines the contract for managing test result selection state,
 * repository enable/disable states, and providing selection-related operations.
 */
public interface ITypedTestResultManager {
    
    /**
     * Listener interface for selection change notifications.
     */
    interface ISelectionChangeListener {
        
        /**
         * Called when the selection state changes.
         * 
         * @param selectionState the new selection state snapshot
         */
        void selectionChanged(SelectionState selectionState);
        
        /**
         * Called when a repository's enabled state changes.
         * 
         * @param repositoryPath the path of the repository that changed
         * @param enabled the new enabled state
         */
        void repositoryEnabledStateChanged(String repositoryPath, boolean enabled);
    }
    
    /**
     * Adds a test result to the selection state.
     * 
     * @param testResult The test result to add
     */
    void addTestResult(TestResult testResult);
    
    /**
     * Removes a test result from the selection state.
     * 
     * @param testResult The test result to remove
     */
    void removeTestResult(TestResult testResult);
    
    /**
     * Checks if a specific test result is currently selected.
     * 
     * @param testResult The test result to check
     * @return true if the test result is selected, false otherwise
     */
    boolean isTestResultSelected(TestResult testResult);
    
    /**
     * Gets all currently selected test results.
     * 
     * @return List of selected test results
     */
    List<TestResult> getSelectedTestResults();
    
    /**
     * Gets all currently selected test results from enabled repositories only.
     * 
     * @return List of selected test results from enabled repositories
     */
    List<TestResult> getEnabledSelectedTestResults();
    
    /**
     * Clears all test result selections.
     */
    void clearAllSelections();
    
    /**
     * Gets the total number of selected test results.
     * 
     * @return The count of selected test results
     */
    int getSelectedCount();
    
    /**
     * Checks if any test results are currently selected.
     * 
     * @return true if at least one test result is selected
     */
    boolean hasSelections();
    
    /**
     * Sets the enabled state for a repository by its file path.
     * 
     * @param repositoryPath The file path of the repository
     * @param enabled true to enable the repository, false to disable it
     */
    void setRepositoryEnabled(String repositoryPath, boolean enabled);
    
    /**
     * Checks if a repository is enabled by its file path.
     * 
     * @param repositoryPath The file path of the repository to check
     * @return true if the repository is enabled, false if disabled
     */
    boolean isRepositoryEnabled(String repositoryPath);
    
    /**
     * Gets all repository enable/disable states.
     * 
     * @return A map of repository paths to their enabled state
     */
    Map<String, Boolean> getRepositoryEnabledStates();
    
    /**
     * Removes all test result selections from a specific repository.
     * 
     * @param repositoryPath The file path of the repository to remove selections from
     */
    void removeTestResultsFromRepository(String repositoryPath);
    
    /**
     * Gets the set of repository paths that have selected test results.
     * 
     * @return Set of repository file paths that have selected test results
     */
    Set<String> getSelectedRepositoryPaths();
    
    /**
     * Gets a summary of the current selection state.
     * 
     * @return A user-friendly summary string describing the current selection
     */
    String getSelectionSummary();
    
    /**
     * Gets the current selection state snapshot.
     * 
     * @return the current selection state
     */
    SelectionState getSelectionState();
    
    /**
     * Restores the selection state from a snapshot.
     * 
     * @param selectionState the selection state to restore
     */
    void restoreSelectionState(SelectionState selectionState);
    
    /**
     * Adds a listener for selection change notifications.
     * 
     * @param listener the listener to add
     */
    void addSelectionChangeListener(ISelectionChangeListener listener);
    
    /**
     * Removes a selection change listener.
     * 
     * @param listener the listener to remove
     */
    void removeSelectionChangeListener(ISelectionChangeListener listener);
    
    /**
     * Compares two sets of test results and returns the comparison data.
     * 
     * @param leftResults The left test results
     * @param rightResults The right test results
     * @return ComparisonData containing the comparison analysis
     */
    ComparisonData compareResults(List<TestResult> leftResults, List<TestResult> rightResults);
    
    /**
     * Filters test results based on criteria.
     * 
     * @param results The test results to filter
     * @param filterCriteria The filter criteria to apply
     * @return Filtered list of test results
     */
    List<TestResult> filterResults(List<TestResult> results, String filterCriteria);
    
    /**
     * Aggregates multiple test results into a single representative result.
     * 
     * @param results The test results to aggregate
     * @return Aggregated test result
     */
    TestResult aggregateResults(List<TestResult> results);
    
    /**
     * Disposes of all resources and clears all internal state.
     */
    void dispose();
}
