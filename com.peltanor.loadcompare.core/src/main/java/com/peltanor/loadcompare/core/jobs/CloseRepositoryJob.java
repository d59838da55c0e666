package com.peltanor.loadcompare.core.jobs;

import com.peltanor.loadcompare.core.Activator;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.RepositoryException;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Eclipse Job for asynchronously closing WPI repositories with proper progress
 * monitoring and cancellation support.
 * 
 * This job executes the repository close operation in a background thread,
 * allows for proper cleanup, and provides progress feedback during the operation.
 */
public class CloseRepositoryJob extends Job {
    
    private final String repositoryPath;
    private final IRepositoryManager repositoryManager;
    /**
     * Created in the constructor, so getResultFuture() returns the same instance before and after
     * scheduling.
     */
    private CompletableFuture<Void> resultFuture;
    
    // Optional callbacks for result handling
    private CloseCallback onSuccess;
    /**
     * All three callbacks are read inside run(), so they must be set before schedule().
     */
    private ErrorCallback onError;
    private Runnable onFinally;
    
    /**
     * Creates a new CloseRepositoryJob for the specified repository.
     * 
     * @param repositoryPath The path to the repository to close
     * @param repositoryManager The repository manager to use
     */
    public CloseRepositoryJob(String repositoryPath, IRepositoryManager repositoryManager) {
        // The job name shows only the last path segment, e.g. "/data/runs/a.db" gives "Closing
        // Repository: a.db".
        super("Closing Repository: " + extractFileName(repositoryPath));
        this.repositoryPath = repositoryPath;
        this.repositoryManager = repositoryManager;
        this.resultFuture = new CompletableFuture<>();
        
        // Configure job properties
        setSystem(false); // User-visible job
        // A user job is shown with a progress dialog, not only in the progress view.
        setUser(true);    // User-initiated operation
    }
    
    /**
     * Creates a new CloseRepositoryJob using the default repository manager service.
     * 
     * @param repositoryPath The path to the repository to close
     */
    public CloseRepositoryJob(String repositoryPath) {
        // A null manager makes getRepositoryManager() look up the service when the job runs.
        this(repositoryPath, null); // Will use service during execution
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // 100 units in total: 20 for setup, then 80 for the close itself.
            monitor.beginTask("Closing repository", 100);
            
            // Check for cancellation
            if (monitor.isCanceled()) {
                // Early cancellation fails the future with CANCELLED but does not call onError;
                // onFinally still runs from the finally block.
                resultFuture.completeExceptionally(
                    new RepositoryException("Operation was cancelled", 
                        RepositoryException.ErrorType.CANCELLED, repositoryPath));
                return Status.CANCEL_STATUS;
            }
            
            monitor.subTask("Initializing repository manager");
            IRepositoryManager repositoryManager = getRepositoryManager();
            
            if (repositoryManager == null) {
                // This is caught by the RepositoryException handler below and ends in the default
                // ERROR status.
                throw new RepositoryException("Repository manager service not available", 
                    RepositoryException.ErrorType.INTERNAL_ERROR, repositoryPath);
            }
            
            monitor.worked(20);
            
            // Check for cancellation again
            if (monitor.isCanceled()) {
                resultFuture.completeExceptionally(
                    new RepositoryException("Operation was cancelled", 
                        RepositoryException.ErrorType.CANCELLED, repositoryPath));
                return Status.CANCEL_STATUS;
            }
            
            monitor.subTask("Closing repository and cleaning up resources");
            
            // This is where the actual repository close happens
            repositoryManager.closeRepository(repositoryPath);
            monitor.worked(80);
            
            // Success! Complete the future
            resultFuture.complete(null);
            
            // Call success callback if provided
            if (onSuccess != null) {
                try {
                    // An exception in the callback is only printed; the job still returns OK.
                    onSuccess.onRepositoryClosed(repositoryPath);
                } catch (Exception e) {
                    // Don't let callback errors affect the main result
                    System.err.println("Error in repository close success callback: " + e.getMessage());
                }
            }
            
            return Status.OK_STATUS;
            
        } catch (RepositoryException e) {
            // Handle repository-specific errors
            resultFuture.completeExceptionally(e);
            
            if (onError != null) {
                try {
                    onError.onError(e);
                } catch (Exception callbackError) {
                    System.err.println("Error in repository close error callback: " + callbackError.getMessage());
                }
            }
            
            // Return appropriate Eclipse status based on error type
            switch (e.getErrorType()) {
                case NOT_OPEN:
                    return new Status(IStatus.WARNING, "com.peltanor.loadcompare.core", 
                        "Repository was not open: " + e.getUserMessage(), e);
                case WPI_INTEGRATION_ERROR:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "Error closing repository: " + e.getUserMessage(), e);
                case CANCELLED:
                    return Status.CANCEL_STATUS;
                default:
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                        "Failed to close repository: " + e.getUserMessage(), e);
            }
            
        } catch (Exception e) {
            // Handle unexpected errors
            RepositoryException repoEx = new RepositoryException(
                "Unexpected error closing repository: " + e.getMessage(), 
                RepositoryException.ErrorType.INTERNAL_ERROR, 
                repositoryPath, 
                e);
            
            resultFuture.completeExceptionally(repoEx);
            
            if (onError != null) {
                try {
                    onError.onError(repoEx);
                } catch (Exception callbackError) {
                    System.err.println("Error in repository close error callback: " + callbackError.getMessage());
                }
            }
            
            return new Status(IStatus.ERROR, "com.peltanor.loadcompare.core", 
                "Unexpected error closing repository", e);
                
        } finally {
            // Runs on every exit from run(), including the early cancellation returns, so
            // onFinally is called once each time run() executes.
            monitor.done();
            
            // Call finally callback if provided
            if (onFinally != null) {
                try {
                    onFinally.run();
                } catch (Exception e) {
                    System.err.println("Error in repository close finally callback: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Gets the CompletableFuture that will be completed when the repository close finishes.
     * 
     * @return CompletableFuture that completes when close operation finishes
     */
    public CompletableFuture<Void> getResultFuture() {
        return resultFuture;
    }
    
    /**
     * Sets a callback to be executed when the repository closes successfully.
     * 
     * @param callback The callback to execute on success
     * @return This job instance for method chaining
     */
    public CloseRepositoryJob onCompletion(CloseCallback callback) {
        this.onSuccess = callback;
        return this;
    }
    
    /**
     * Sets a callback to be executed if the repository close fails.
     * 
     * @param callback The callback to execute on error
     * @return This job instance for method chaining
     */
    public CloseRepositoryJob onError(ErrorCallback callback) {
        this.onError = callback;
        return this;
    }
    
    /**
     * Sets a callback to be executed after the repository close operation finishes,
     * regardless of success or failure.
     * 
     * @param callback The callback to execute after completion
     * @return This job instance for method chaining
     */
    public CloseRepositoryJob onFinally(Runnable callback) {
        this.onFinally = callback;
        return this;
    }
    
    /**
     * Schedules this job for execution and returns the result future.
     * This is a convenience method that combines scheduling and getting the future.
     * 
     * @return CompletableFuture that completes when close operation finishes
     */
    public CompletableFuture<Void> scheduleAndGetResult() {
        schedule();
        return getResultFuture();
    }
    
    /**
     * Gets the repository path associated with this job.
     * 
     * @return The repository path
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    /**
     * Gets the repository manager, either from the field or from the service.
     * 
     * @return The repository manager to use
     */
    private IRepositoryManager getRepositoryManager() {
        // Looks up the service on each call whenever no manager was given.
        return repositoryManager != null ? repositoryManager : Activator.getDefault().getRepositoryManager();
    }
    
    /**
     * Extracts the filename from a repository path for display purposes.
     * 
     * @param path The full repository path
     * @return The filename portion of the path
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "Unknown";
        }
        
        // Both '/' and '\\' count as separators. A path ending in a separator gives an empty name,
        // and a path with no separator is used whole.
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }
    
    /**
     * Callback interface for successful repository close operations.
     */
    @FunctionalInterface
    public interface CloseCallback {
        /**
         * Called when the repository is closed successfully.
         * 
         * @param repositoryPath The path of the closed repository
         */
        void onRepositoryClosed(String repositoryPath) throws Exception;
    }
    
    /**
     * Callback interface for repository close error handling.
     */
    @FunctionalInterface
    public interface ErrorCallback {
        /**
         * Called when repository close fails.
         * 
         * @param error The error that occurred
         */
        void onError(RepositoryException error) throws Exception;
    }
}
