package com.peltanor.loadcompare.core.facade;

import com.peltanor.loadcompare.core.Activator;
import com.peltanor.loadcompare.core.extractor.RepositoryDataExtractor;
import com.peltanor.loadcompare.core.jobs.CloseRepositoryJob;
import com.peltanor.loadcompare.core.jobs.LoadRepositoryJob;
import com.peltanor.loadcompare.core.model.MetricData;
import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.ITestResultManager;
import com.peltanor.loadcompare.core.service.RepositoryException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Facade for repository operations that provides a simplified interface
 * for UI components and handles async operations properly.
 * 
 * This facade encapsulates job creation, management, and result handling,
 * providing a clean API for UI components to use without dealing with
 * job scheduling details.
 */
public class RepositoryOperationsFacade {
    
    /**
     * Operation types for tracking and monitoring.
     */
    public enum RepositoryOperation {
        LOAD("Loading"),
        CLOSE("Closing"),
        EXTRACT_DATA("Extracting Data"),
        VALIDATE("Validating");
        
        private final String displayName;
        
        RepositoryOperation(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private final IRepositoryManager repositoryManager;
    private final ITestResultManager testResultManager;
    private final RepositoryDataExtractor dataExtractor;
    
    // Operation tracking and monitoring
    private final List<RepositoryOperationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keys are the plain path for a load and path + ":close" for a close, so both jobs on one path
     * can be tracked at once. cancelOperation rebuilds keys the same way, so the three places must
     * stay in step.
     */
    private final Map<String, Job> runningJobs = new ConcurrentHashMap<>();
    
    /**
     * Creates a new repository operations facade with default services.
     */
    public RepositoryOperationsFacade() {
        // Needs the plug-in Activator to be started already; the extractor below is built on these
        // same two managers.
        this.repositoryManager = Activator.getDefault().getRepositoryManager();
        this.testResultManager = Activator.getDefault().getTestResultManager();
        this.dataExtractor = new RepositoryDataExtractor(repositoryManager, testResultManager);
    }
    
    /**
     * Creates a new repository operations facade with specific services.
     * 
     * @param repositoryManager The repository manager service
     * @param testResultManager The test result manager service
     */
    public RepositoryOperationsFacade(IRepositoryManager repositoryManager, ITestResultManager testResultManager) {
        this.repositoryManager = repositoryManager;
        this.testResultManager = testResultManager;
        this.dataExtractor = new RepositoryDataExtractor(repositoryManager, testResultManager);
    }
    
    // Repository Operations
    
    /**
     * Loads a repository asynchronously with default read-only mode.
     * 
     * @param repositoryPath The repository path to load
     * @return CompletableFuture that completes with the loaded repository
     */
    public CompletableFuture<Repository> loadRepository(String repositoryPath) {
        return loadRepository(repositoryPath, true);
    }
    
    /**
     * Loads a repository asynchronously with specified access mode.
     * 
     * @param repositoryPath The repository path to load
     * @param readOnly Whether to load in read-only mode
     * @return CompletableFuture that completes with the loaded repository
     */
    public CompletableFuture<Repository> loadRepository(String repositoryPath, boolean readOnly) {
        // Validate input
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            // A null or blank path fails at once, with no listener notification and no job
            // scheduled.
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository path cannot be null or empty", 
                                      RepositoryException.ErrorType.FILE_NOT_FOUND, repositoryPath));
        }
        
        // Check if already open
        if (repositoryManager.isRepositoryOpen(repositoryPath)) {
            // An already open path is reported only through the returned future; listeners hear
            // nothing about it.
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository is already open", 
                                      RepositoryException.ErrorType.ALREADY_OPEN, repositoryPath));
        }
        
        // Notify listeners
        notifyOperationStarted(RepositoryOperation.LOAD, repositoryPath);
        
        // Create and configure job
        LoadRepositoryJob job = new LoadRepositoryJob(repositoryPath, readOnly, repositoryManager);
        
        // Set up completion handling
        job.onCompletion(repository -> {
            // Clear any cached data for this repository
            dataExtractor.clearCache(repositoryPath);
            
            // Notify listeners
            notifyRepositoryLoaded(repository);
            notifyOperationCompleted(RepositoryOperation.LOAD, repositoryPath);
        })
        .onError(error -> {
            notifyOperationFailed(RepositoryOperation.LOAD, repositoryPath, error);
        })
        .onFinally(() -> {
            // Removes the tracking entry whether the load succeeded, failed or was cancelled.
            runningJobs.remove(repositoryPath);
        });
        
        // Track and schedule
        runningJobs.put(repositoryPath, job);
        return job.scheduleAndGetResult();
    }
    
    /**
     * Closes a repository asynchronously.
     * 
     * @param repositoryPath The repository path to close
     * @return CompletableFuture that completes when the repository is closed
     */
    public CompletableFuture<Void> closeRepository(String repositoryPath) {
        // Validate input
        if (repositoryPath == null || repositoryPath.trim().isEmpty()) {
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository path cannot be null or empty", 
                                      RepositoryException.ErrorType.INTERNAL_ERROR, repositoryPath));
        }
        
        // Check if repository is open
        if (!repositoryManager.isRepositoryOpen(repositoryPath)) {
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository is not open", 
                                      RepositoryException.ErrorType.NOT_OPEN, repositoryPath));
        }
        
        // Notify listeners
        notifyOperationStarted(RepositoryOperation.CLOSE, repositoryPath);
        
        // Create and configure job
        CloseRepositoryJob job = new CloseRepositoryJob(repositoryPath, repositoryManager);
        
        // Set up completion handling
        job.onCompletion(closedPath -> {
            // Clear any cached data for this repository
            dataExtractor.clearCache(closedPath);
            
            // Notify listeners
            notifyRepositoryClosed(closedPath);
            notifyOperationCompleted(RepositoryOperation.CLOSE, closedPath);
        })
        .onError(error -> {
            notifyOperationFailed(RepositoryOperation.CLOSE, repositoryPath, error);
        })
        .onFinally(() -> {
            // Must use the same ":close" suffix as the put below and cancelOperation.
            runningJobs.remove(repositoryPath + ":close");
        });
        
        // Track and schedule
        runningJobs.put(repositoryPath + ":close", job);
        return job.scheduleAndGetResult();
    }
    
    /**
     * Closes all open repositories asynchronously.
     * 
     * @return CompletableFuture that completes when all repositories are closed
     */
    public CompletableFuture<Void> closeAllRepositories() {
        // This is a snapshot. Each close is checked again on its own, so a repository closed in
        // the meantime makes its future fail with NOT_OPEN.
        List<Repository> openRepos = repositoryManager.getOpenRepositories();
        if (openRepos.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        
        CompletableFuture<?>[] closeFutures = openRepos.stream()
            .map(repo -> closeRepository(repo.getPath()))
            .toArray(CompletableFuture[]::new);
            
        // Completes once every close has finished. It fails if any one fails, but the other closes
        // still run to the end.
        return CompletableFuture.allOf(closeFutures);
    }
    
    // Data Extraction Operations
    
    /**
     * Extracts test results from a repository asynchronously.
     * 
     * @param repository The repository to extract from
     * @return CompletableFuture that completes with list of test results
     */
    public CompletableFuture<List<TestResult>> extractTestResults(Repository repository) {
        if (repository == null) {
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository cannot be null", 
                                      RepositoryException.ErrorType.INTERNAL_ERROR, null));
        }
        
        // Only the null check is done here; everything else is left to the extractor.
        return dataExtractor.extractTestResultsAsync(repository);
    }
    
    /**
     * Extracts load profiles from a repository asynchronously.
     * 
     * @param repository The repository to extract from
     * @return CompletableFuture that completes with list of load profile names
     */
    public CompletableFuture<List<String>> extractLoadProfiles(Repository repository) {
        if (repository == null) {
            return CompletableFuture.failedFuture(
                new RepositoryException("Repository cannot be null", 
                                      RepositoryException.ErrorType.INTERNAL_ERROR, null));
        }
        
        return dataExtractor.extractLoadProfilesAsync(repository);
    }
    
    /**
     * Extracts metric data for a specific test result and metric type.
     * 
     * @param testResult The test result to extract data for
     * @param repository The repository containing the test result
     * @param metricType The type of metric to extract
     * @return CompletableFuture that completes with metric data
     */
    public CompletableFuture<MetricData> extractMetricData(
            TestResult testResult, Repository repository, ITestResultManager.MetricType metricType) {
        
        // The path is put into the exception only when repository is not null.
        if (testResult == null || repository == null || metricType == null) {
            return CompletableFuture.failedFuture(
                new RepositoryException("Parameters cannot be null", 
                                      RepositoryException.ErrorType.INTERNAL_ERROR, 
                                      repository != null ? repository.getPath() : null));
        }
        
        return dataExtractor.extractMetricDataAsync(testResult, repository, metricType);
    }
    
    /**
     * Validates a repository path asynchronously.
     * 
     * @param repositoryPath The path to validate
     * @return CompletableFuture that completes with the repository metadata
     */
    public CompletableFuture<Map<String, Object>> validateRepositoryPath(String repositoryPath) {
        // Runs on the common ForkJoinPool. On failure the future holds a CompletionException
        // wrapping a RuntimeException, which in turn wraps the RepositoryException, so callers
        // must unwrap twice to get the error type.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!repositoryManager.validateRepositoryPath(repositoryPath)) {
                    throw new RepositoryException("Invalid repository path", 
                                                RepositoryException.ErrorType.FILE_NOT_FOUND, repositoryPath);
                }
                
                // Get metadata if valid
                return repositoryManager.getRepositoryMetadata(repositoryPath);
                
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    // Job Management
    
    /**
     * Cancels a running operation.
     * 
     * @param repositoryPath The repository path
     * @param operation The operation to cancel
     * @return true if the operation was cancelled, false if not found
     */
    public boolean cancelOperation(String repositoryPath, RepositoryOperation operation) {
        // Any operation other than CLOSE maps to the plain path key, which is the load entry.
        String jobKey = operation == RepositoryOperation.CLOSE ? 
            repositoryPath + ":close" : repositoryPath;
            
        Job job = runningJobs.get(jobKey);
        if (job != null) {
            // Eclipse only stops a waiting job here; a running job just sees the cancel flag at
            // its next check and may still finish. The entry is removed now, and the later remove
            // in onFinally does nothing.
            job.cancel();
            runningJobs.remove(jobKey);
            // Listeners are told of the cancellation straight away, before the job has actually
            // stopped.
            notifyOperationCancelled(operation, repositoryPath);
            return true;
        }
        
        return false;
    }
    
    /**
     * Cancels all running operations.
     */
    public void cancelAllOperations() {
        // Unlike cancelOperation, this sends no cancellation notifications to listeners.
        for (Job job : runningJobs.values()) {
            job.cancel();
        }
        runningJobs.clear();
    }
    
    /**
     * Gets the data extractor for advanced operations.
     * 
     * @return The repository data extractor
     */
    public RepositoryDataExtractor getDataExtractor() {
        return dataExtractor;
    }
    
    /**
     * Gets all currently open repositories.
     * 
     * @return List of open repositories
     */
    public List<Repository> getOpenRepositories() {
        return repositoryManager.getOpenRepositories();
    }
    
    /**
     * Checks if a repository is currently open.
     * 
     * @param repositoryPath The repository path to check
     * @return true if open, false otherwise
     */
    public boolean isRepositoryOpen(String repositoryPath) {
        return repositoryManager.isRepositoryOpen(repositoryPath);
    }
    
    /**
     * Gets a repository by path from the repository manager.
     * 
     * @param repositoryPath The repository path
     * @return The repository for the given path
     */
    public Repository getRepository(String repositoryPath) {
        return repositoryManager.getRepository(repositoryPath);
    }
    
    /**
     * Adds a listener to receive operation notifications.
     * 
     * @param listener The listener to add
     */
    public void addListener(RepositoryOperationListener listener) {
        // Null listeners are ignored, so notification loops never meet null.
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes a listener.
     * 
     * @param listener The listener to remove
     */
    public void removeListener(RepositoryOperationListener listener) {
        listeners.remove(listener);
    }
    
    // Notification Methods
    
    private void notifyOperationStarted(RepositoryOperation operation, String repositoryPath) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // while being notified. An exception from one listener is caught so the rest are still
        // notified.
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.operationStarted(operation, repositoryPath);
            } catch (Exception e) {
                // Log but continue notifying other listeners
                System.err.println("Error notifying operation started: " + e.getMessage());
            }
        }
    }
    
    private void notifyOperationCompleted(RepositoryOperation operation, String repositoryPath) {
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.operationCompleted(operation, repositoryPath);
            } catch (Exception e) {
                System.err.println("Error notifying operation completed: " + e.getMessage());
            }
        }
    }
    
    private void notifyOperationFailed(RepositoryOperation operation, String repositoryPath, Exception error) {
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.operationFailed(operation, repositoryPath, error);
            } catch (Exception e) {
                System.err.println("Error notifying operation failed: " + e.getMessage());
            }
        }
    }
    
    private void notifyOperationCancelled(RepositoryOperation operation, String repositoryPath) {
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.operationCancelled(operation, repositoryPath);
            } catch (Exception e) {
                System.err.println("Error notifying operation cancelled: " + e.getMessage());
            }
        }
    }
    
    private void notifyRepositoryLoaded(Repository repository) {
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.repositoryLoaded(repository);
            } catch (Exception e) {
                System.err.println("Error notifying repository loaded: " + e.getMessage());
            }
        }
    }
    
    private void notifyRepositoryClosed(String repositoryPath) {
        for (RepositoryOperationListener listener : listeners) {
            try {
                listener.repositoryClosed(repositoryPath);
            } catch (Exception e) {
                System.err.println("Error notifying repository closed: " + e.getMessage());
            }
        }
    }
    
    /**
     * Listener interface for repository operations.
     */
    public interface RepositoryOperationListener {
        /**
         * Called when an operation starts.
         * 
         * @param operation The operation type
         * @param repositoryPath The repository path
         */
        default void operationStarted(RepositoryOperation operation, String repositoryPath) {}
        
        /**
         * Called when an operation completes successfully.
         * 
         * @param operation The operation type
         * @param repositoryPath The repository path
         */
        default void operationCompleted(RepositoryOperation operation, String repositoryPath) {}
        
        /**
         * Called when an operation fails.
         * 
         * @param operation The operation type
         * @param repositoryPath The repository path
         * @param error The error that occurred
         */
        default void operationFailed(RepositoryOperation operation, String repositoryPath, Exception error) {}
        
        /**
         * Called when an operation is cancelled.
         * 
         * @param operation The operation type
         * @param repositoryPath The repository path
         */
        default void operationCancelled(RepositoryOperation operation, String repositoryPath) {}
        
        /**
         * Called when a repository is successfully loaded.
         * 
         * @param repository The loaded repository
         */
        default void repositoryLoaded(Repository repository) {}
        
        /**
         * Called when a repository is closed.
         * 
         * @param repositoryPath The path of the closed repository
         */
        default void repositoryClosed(String repositoryPath) {}
    }
}
