package com.peltanor.loadcompare.ui.services;

import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Service interface for repository management.
 * 
 * This interface defines the contract for repository management operations
 * including opening, closing, and managing repositories and their
 * test results.
 */
public interface IRepositoryManager {
    
    /**
     * Opens a repository from the specified path.
     * 
     * @param repositoryPath File path to the repository
     * @return CompletableFuture containing the opened repository
     */
    CompletableFuture<Repository> openRepository(String repositoryPath);
    
    /**
     * Closes a repository and cleans up associated resources.
     * 
     * @param repositoryPath File path to the repository to close
     */
    void closeRepository(String repositoryPath);
    
    /**
     * Checks if a repository is currently open.
     * 
     * @param repositoryPath File path to check
     * @return true if the repository is open, false otherwise
     */
    boolean isRepositoryOpen(String repositoryPath);
    
    /**
     * Gets all currently open repositories.
     * 
     * @return List of open repositories
     */
    List<Repository> getOpenRepositories();
    
    /**
     * Gets a specific repository by path.
     * 
     * @param repositoryPath File path to the repository
     * @return Repository object or null if not found
     */
    Repository getRepository(String repositoryPath);
    
    /**
     * Gets all test results from a specific repository.
     * 
     * @param repositoryPath File path to the repository
     * @return List of all test results in the repository
     */
    List<TestResult> getTestResults(String repositoryPath);
    
    /**
     * Refreshes a repository.
     * 
     * @param repositoryPath File path to the repository to refresh
     * @return CompletableFuture for the refresh operation
     */
    CompletableFuture<Void> refreshRepository(String repositoryPath);
    
    /**
     * Closes all open repositories and cleans up resources.
     */
    void closeAllRepositories();
    
    /**
     * Adds a repository change listener.
     * 
     * @param listener The listener to add
     */
    void addRepositoryChangeListener(IRepositoryChangeListener listener);
    
    /**
     * Removes a repository change listener.
     * 
     * @param listener The listener to remove
     */
    void removeRepositoryChangeListener(IRepositoryChangeListener listener);
    
    /**
     * Listener interface for repository changes.
     */
    interface IRepositoryChangeListener {
        
        /**
         * Called when a repository is opened.
         * 
         * @param repository The repository that was opened
         */
        void repositoryOpened(Repository repository);
        
        /**
         * Called when a repository is closed.
         * 
         * @param repositoryPath The path of the repository that was closed
         */
        void repositoryClosed(String repositoryPath);
        
        /**
         * Called when a repository is refreshed.
         * 
         * @param repository The repository that was refreshed
         */
        void repositoryRefreshed(Repository repository);
    }
}
