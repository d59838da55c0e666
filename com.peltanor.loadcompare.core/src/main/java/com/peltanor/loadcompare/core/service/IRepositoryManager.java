package com.peltanor.loadcompare.core.service;

import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for repository management operations.
 */
public interface IRepositoryManager {
    
    /**
     * Opens a test result repository.
     * @param path Repository file path
     * @param readOnly Whether to open in read-only mode
     * @param monitor Progress monitor
     * @return Opened repository
     * @throws RepositoryException if opening fails
     */
    Repository openRepository(String path, boolean readOnly, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Opens a repository in read-only mode.
     * @param path Repository file path
     * @param monitor Progress monitor
     * @return Opened repository
     * @throws RepositoryException if opening fails
     */
    Repository openRepositoryReadOnly(String path, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Closes a repository.
     * @param path Repository file path
     * @throws RepositoryException if closing fails
     */
    void closeRepository(String path) throws RepositoryException;
    
    /**
     * Closes all open repositories.
     * @throws RepositoryException if closing fails
     */
    void closeAllRepositories() throws RepositoryException;
    
    /**
     * Gets all currently open repositories.
     * @return List of open repositories
     */
    List<Repository> getOpenRepositories();
    
    /**
     * Checks if a repository is currently open.
     * @param path Repository file path
     * @return true if repository is open
     */
    boolean isRepositoryOpen(String path);
    
    /**
     * Gets a repository by its file path.
     * @param path Repository file path
     * @return Repository or null if not open
     */
    Repository getRepository(String path);
    
    /**
     * Extracts test results from a repository.
     * @param repository Repository to extract from
     * @param monitor Progress monitor
     * @return List of test results
     * @throws RepositoryException if extraction fails
     */
    List<TestResult> extractTestResults(Repository repository, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Extracts load profiles from a repository.
     * @param repository Repository to extract from
     * @param monitor Progress monitor
     * @return List of load profiles
     * @throws RepositoryException if extraction fails
     */
    List<String> extractLoadProfiles(Repository repository, IProgressMonitor monitor) 
        throws RepositoryException;
    
    /**
     * Validates if a repository path is valid and accessible.
     * @param path Repository file path
     * @return true if repository is valid
     */
    boolean validateRepositoryPath(String path);
    
    /**
     * Gets repository metadata.
     * @param path Repository file path
     * @return Repository metadata
     * @throws RepositoryException if reading fails
     */
    Map<String, Object> getRepositoryMetadata(String path) throws RepositoryException;
    
    /**
     * Adds a repository listener.
     * @param listener Listener to add
     */
    void addRepositoryListener(IRepositoryListener listener);
    
    /**
     * Removes a repository listener.
     * @param listener Listener to remove
     */
    void removeRepositoryListener(IRepositoryListener listener);
    
    /**
     * Listener interface for repository events.
     */
    public interface IRepositoryListener {
        
        /**
         * Called when a repository is opened.
         * @param repository Opened repository
         */
        void repositoryOpened(Repository repository);
        
        /**
         * Called when a repository is closed.
         * @param path Repository file path
         */
        void repositoryClosed(String path);
        
        /**
         * Called when a repository error occurs.
         * @param path Repository file path
         * @param error Error that occurred
         */
        void repositoryError(String path, Exception error);
    }
}
