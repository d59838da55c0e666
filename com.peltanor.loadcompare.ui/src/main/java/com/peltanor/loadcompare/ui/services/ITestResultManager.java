package com.peltanor.loadcompare.ui.services;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service interface for test result selection and management.
 * 
 * This interface defines the contract for managing test result selection state,
 * repository enable/disable states, and providing selection-related operations.
 */
public interface ITestResultManager {
    
    /**
     * Adds a test result to the selection state.
     * 
     * @param testResult The test result to add
     */
    void addTestResult(Object testResult);
    
    /**
     * Removes a test result from the selection state.
     * 
     * @param testResult The test result to remove
     */
    void removeTestResult(Object testResult);
    
    /**
     * Checks if a specific test result is currently selected.
     * 
     * @param testResult The test result to check
     * @return true if the test result is selected, false otherwise
     */
    boolean isTestResultSelected(Object testResult);
    
    /**
     * Gets all currently selected test results.
     * 
     * @return List of selected test results
     */
    List<Object> getSelectedTestResults();
    
    /**
     * Gets all currently selected test results from enabled repositories only.
     * 
     * @return List of selected test results from enabled repositories
     */
    List<Object> getEnabledSelectedTestResults();
    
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
     * Disposes of all resources and clears all internal state.
     */
    void dispose();
}
