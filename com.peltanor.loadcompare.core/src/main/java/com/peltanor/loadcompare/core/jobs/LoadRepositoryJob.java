package com.peltanor.loadcompare.core.jobs;

import com.peltanor.loadcompare.core.Activator;
import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.RepositoryException;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Background job for loading repository files asynchronously.
 * 
 * <p>This job supports progress monitoring, cancellation, and completion callbacks
 * while loading repository files in the background.</p>
 */
public class LoadRepositoryJob extends Job {
    
    private final String repositoryPath;
    private final boolean readOnly;
    private final IRepositoryManager repositoryManager;
    private CompletableFuture<Repository> resultFuture;
    private LoadCallback onSuccess;
    private ErrorCallback onError;
    private Runnable onFinally;
    
    /**
     * Creates a new repository load job.
     * 
     * @param repositoryPath the full path to the repository file
     * @param readOnly whether to open the repository in read-only mode
     * @param repositoryManager the repository manager to use for loading
     */
    public LoadRepositoryJob(String repositoryPath, boolean readOnly, IRepositoryManager repositoryManager) {
        // The job name shows only the last path segment, cut at either '/' or '\\'. A null path
        // shows "Unknown" instead of failing here.
        super("Loading Repository: " + extractFileName(repositoryPath));
        this.repositoryPath = repositoryPath;
        this.readOnly = readOnly;
        this.repositoryManager = repositoryManager;
        // There is one future per instance. If the job is scheduled again, the future is already
        // complete, and later complete calls leave the first result in place.
        this.resultFuture = new CompletableFuture<>();
        
        // Set job properties
        setSystem(false);
        // A user job gives the user progress feedback instead of running silently.
        // setSystem(false) keeps it visible as an ordinary job.
        setUser(true);
    }
    
    /**
     * Creates a new repository load job using the default repository manager.
     * 
     * @param repositoryPath the full path to the repository file
     * @param readOnly whether to open the repository in read-only mode
     */
    public LoadRepositoryJob(String repositoryPath, boolean readOnly) {
        // A null manager is resolved at run time through the Activator, not at construction.
        this(repositoryPath, readOnly, null);
    }
    
    /**
     * Creates a new repository load job in read-only mode.
     * 
     * @param repositoryPath the full path to the repository file
     */
    public LoadRepositoryJob(String repositoryPath) {
        this(repositoryPath, true);
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // The total is 100 units: 10 for resolving the manager plus 90 for opening the file.
            monitor.beginTask("Loading repository", 100);
            
            // Check for cancellation
            if (monitor.isCanceled()) {
                // Completing the future before returning keeps callers that wait on it from
                // blocking. This early return does not call onError; only the future and onFinally
                // see the cancellation.
                resultFuture.completeExceptionally(
                    new RepositoryException("Operation was cancelled", 
                        RepositoryException.ErrorType.CANCELLED, repositoryPath));
                return Status.CANCEL_STATUS;
            }
            
            // Get repository manager
            monitor.subTask("Initializing repository manager");
            IRepositoryManager repositoryManager = getRepositoryManager();
            if (repositoryManager == null) {
                // This is thrown as INTERNAL_ERROR, so the catch below maps it to the generic
                // "Failed to load repository" status.
                throw new RepositoryException("Repository manager service not available", 
                    RepositoryException.ErrorType.INTERNAL_ERROR, repositoryPath);
            }
            monitor.worked(10);
            
            // Check for cancellation
            if (monitor.isCanceled()) {
                resultFuture.completeExceptionally(
                    new RepositoryException("Operation was cancelled", 
                        RepositoryException.ErrorType.CANCELLED, repositoryPath));
                return Status.CANCEL_STATUS;
            }
            
            // Load the repository
            monitor.subTask("Opening repository file");
            // A CANCELLED RepositoryException thrown from here ends the job with CANCEL_STATUS,
            // not an error status.
            Repository repository = repositoryManager.openRepository(repositoryPath, readOnly, monitor);
            monitor.worked(90);
            
            // Complete the future with the loaded repository
            resultFuture.complete(repository);
            
            // Execute success callback
            if (onSuccess != null) {
                try {
                    // The future is completed before this callback runs, so waiters may resume
                    // while it is still running. A failing callback is only printed, and the job
                    // still returns OK.
                    onSuccess.onRepositoryLoaded(repository);
                } catch (Exception e) {
                    // Log error but don't fail the job
                    System.err.println("Error in repository load success callback: " + e.getMessage());
                }
            }
            
            return Status.OK_STATUS;
            
        } catch (RepositoryException e) {
            // Complete the future with the repository exception
            resultFuture.completeExceptionally(e);
            
            // Execute error callback
            if (onError != null) {
                try {
                    // Callback failures are printed to stderr and never change the status the job
                    // returns.
                    onError.onError(e);
                } catch (Exception callbackError) {
                    // Log callback error but don't fail the job further
                    System.err.println("Error in repository load error callback: " + callbackError.getMessage());
                }
            }
            
            // Return appropriate status based on error type
            switch (e.getErrorType()) {
                case CANCELLED:
                    return Status.CANCEL_STATUS;
                case FILE_NOT_FOUND:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "Repository file not found: " + e.getUserMessage(), e);
                case ACCESS_DENIED:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "Access denied: " + e.getUserMessage(), e);
                case WPI_INTEGRATION_ERROR:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "WPI integration error: " + e.getUserMessage(), e);
                default:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "Failed to load repository: " + e.getUserMessage(), e);
            }
            
        } catch (Exception e) {
            // Convert unexpected exception to RepositoryException
            RepositoryException repoEx = new RepositoryException(
                "Unexpected error loading repository: " + e.getMessage(),
                RepositoryException.ErrorType.INTERNAL_ERROR,
                repositoryPath, e);
            // Any other exception, including runtime exceptions from the manager or the Activator,
            // is wrapped as INTERNAL_ERROR. This way the future and onError always receive a
            // RepositoryException.
            resultFuture.completeExceptionally(repoEx);
            
            // Execute error callback
            if (onError != null) {
                try {
                    onError.onError(repoEx);
                } catch (Exception callbackError) {
                    System.err.println("Error in repository load error callback: " + callbackError.getMessage());
                }
            }
            
            return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                "Unexpected error loading repository", e);
            
        } finally {
            // This runs on every path, including the early cancellation returns, after the status
            // to return has been chosen.
            monitor.done();
            
            // Execute finally callback
            if (onFinally != null) {
                try {
                    // onFinally runs last, after the future is completed and after onSuccess or
                    // onError.
                    onFinally.run();
                } catch (Exception e) {
                    System.err.println("Error in repository load finally callback: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Gets the future result of this job.
     * 
     * @return a CompletableFuture that will complete when the job finishes
     */
    public CompletableFuture<Repository> getResultFuture() {
        return resultFuture;
    }
    
    /**
     * Sets a callback to be executed when the repository loads successfully.
     * 
     * @param callback the callback to execute on successful load
     * @return this job for method chaining
     */
    public LoadRepositoryJob onCompletion(LoadCallback callback) {
        // Setters only store the callback, and a second call replaces the first. Set callbacks
        // before schedule(), since run reads these fields on the job's worker thread.
        this.onSuccess = callback;
        return this;
    }
    
    /**
     * Sets a callback to be executed when the repository fails to load.
     * 
     * @param callback the callback to execute on error
     * @return this job for method chaining
     */
    public LoadRepositoryJob onError(ErrorCallback callback) {
        this.onError = callback;
        return this;
    }
    
    /**
     * Sets a callback to be executed regardless of success or failure.
     * 
     * @param callback the callback to execute in finally block
     * @return this job for method chaining
     */
    public LoadRepositoryJob onFinally(Runnable callback) {
        this.onFinally = callback;
        return this;
    }
    
    /**
     * Convenience method to schedule this job and return a future.
     * 
     * @return a CompletableFuture that will complete when the job finishes
     */
    public CompletableFuture<Repository> scheduleAndGetResult() {
        // The job may already have finished when the future is returned; actions attached to a
        // completed CompletableFuture still run.
        schedule();
        return getResultFuture();
    }
    
    /**
     * Gets the repository path being loaded.
     * 
     * @return the repository file path
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    /**
     * Checks if the repository is being loaded in read-only mode.
     * 
     * @return true if read-only, false otherwise
     */
    public boolean isReadOnly() {
        return readOnly;
    }
    
    /**
     * Gets the repository manager service.
     */
    private IRepositoryManager getRepositoryManager() {
        // An explicitly supplied manager wins. Otherwise the Activator's manager is looked up on
        // each call.
        return repositoryManager != null ? repositoryManager : 
            Activator.getDefault().getRepositoryManager();
    }
    
    /**
     * Extracts the file name from a full path for display purposes.
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "Unknown";
        }
        
        // The later of the two separators is used, so mixed paths work: "C:\\runs/a\\b.wpt" gives
        // "b.wpt". A path ending in a separator gives an empty name.
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }
    
    /**
     * Callback interface for successful repository loading.
     */
    @FunctionalInterface
    public interface LoadCallback {
        /**
         * This is declared to throw Exception so lambdas may throw checked exceptions; run catches
         * and prints them.
         */
        void onRepositoryLoaded(Repository repository) throws Exception;
    }
    
    /**
     * Callback interface for repository loading errors.
     */
    @FunctionalInterface
    public interface ErrorCallback {
        void onError(RepositoryException error) throws Exception;
    }
}
