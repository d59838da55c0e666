package com.peltanor.loadcompare.ui.repository;

import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Asynchronous job for loading WPT repository files using the platform's Job API.
 * 
 * <p>This job provides integration with the Eclipse platform's job system, allowing
 * repository loading operations to run in the background without blocking the UI thread.
 * It supports cancellation, progress monitoring, and proper error handling.</p>
 * 
 * <p>Usage example:</p>
 * <pre>
 * LoadRepositoryJob job = new LoadRepositoryJob("/path/to/repository.wpt", repositoryManager);
 * job.addJobChangeListener(new JobChangeAdapter() {
 *     public void done(IJobChangeEvent event) {
 *         if (event.getResult().isOK()) {
 *             // Repository loaded successfully
 *         } else {
 *             // Handle error
 *         }
 *     }
 * });
 * job.schedule();
 * </pre>
 * 
 * @see Job
 * @see IRepositoryManager
 */
public class LoadRepositoryJob extends Job {
    
    /**
     * Family identifier for all repository loading jobs.
     * This allows filtering and searching for these specific jobs.
     */
    public static final Object FAMILY = new Object();
    
    private final String repositoryPath;
    private final IRepositoryManager repositoryManager;
    private Repository loadedRepository;
    
    /**
     * Creates a new LoadRepositoryJob as a user job with priority 30.
     * 
     * @param repositoryPath the absolute path to the WPT repository file
     * @param repositoryManager the repository manager to use for loading
     */
    public LoadRepositoryJob(String repositoryPath, IRepositoryManager repositoryManager) {
        // Only the file name goes into the job name, so "/test/repository.wpt" becomes "Loading
        // repository: repository.wpt".
        super("Loading repository: " + new File(repositoryPath).getName());
        this.repositoryPath = repositoryPath;
        this.repositoryManager = repositoryManager;
        
        // Set as user job for better visibility
        setUser(true);
        
        // 30 is the value of Job.LONG.
        setPriority(30);
    }
    
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            // 100 work units in total: 10 after the first cancel check, up to 80 more while
            // polling, and the rest on success.
            monitor.beginTask("Loading repository: " + new File(repositoryPath).getName(), 100);
            
            // Check for cancellation
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            
            monitor.worked(10);
            monitor.subTask("Opening repository...");
            
            // Delegate to the async service and wait for completion
            CompletableFuture<Repository> future = repositoryManager.openRepository(repositoryPath);
            
            // Poll for completion while checking for cancellation
            int waited = 0;
            int lastProgress = 10;
            // 300 polls of 100 ms cap the wait at about 30 seconds. future.get then waits one more
            // second before reporting a timeout.
            while (!future.isDone() && waited < 300) { // 30 seconds max
                if (monitor.isCanceled()) {
                    // For a CompletableFuture the interrupt flag has no effect. The future is
                    // marked cancelled, but the loading task is not stopped.
                    future.cancel(true);
                    return Status.CANCEL_STATUS;
                }
                
                try {
                    Thread.sleep(100); // Poll every 100ms
                    waited++;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the job thread still sees
                    // it.
                    Thread.currentThread().interrupt();
                    return new Status(IStatus.ERROR, "com.peltanor.loadcompare.ui", 
                        "Repository loading interrupted", e);
                }
                
                // Update progress periodically
                int progress = Math.min(90, 10 + (waited * 80 / 300));
                // Progress uses integer scaling, and only forward steps are reported. For example,
                // after 150 polls it is 10 + 150*80/300 = 50.
                if (progress > lastProgress) {
                    monitor.worked(progress - lastProgress);
                    lastProgress = progress;
                }
            }
            
            // Get the result
            try {
                // loadedRepository is set only here, so it stays null after a failure, timeout or
                // cancel. A future cancelled elsewhere throws CancellationException, which the
                // outer catch reports.
                loadedRepository = future.get(1, TimeUnit.SECONDS);
                // Tops the total up to 100: for example, 50 units if polling stopped at 50.
                monitor.worked(100 - lastProgress); // Complete the progress
                monitor.subTask("Repository loaded successfully");
                return Status.OK_STATUS;
                
            } catch (TimeoutException e) {
                // Timeout during loading
                return new Status(IStatus.ERROR, "com.peltanor.loadcompare.ui", 
                    "Repository loading timed out", e);
                    
            } catch (ExecutionException e) {
                // Extract the underlying cause
                Throwable cause = e.getCause();
                // get() returns the supplier's own exception as the cause, so its message becomes
                // the status message.
                String message = cause != null ? cause.getMessage() : e.getMessage();
                
                return new Status(IStatus.ERROR, "com.peltanor.loadcompare.ui", 
                    message != null ? message : "Failed to load repository", e);
            }
            
        } catch (Exception e) {
            // Unexpected error during loading
            return new Status(IStatus.ERROR, "com.peltanor.loadcompare.ui", 
                "Unexpected error loading repository", e);
            
        } finally {
            // Runs on every exit, including the cancel and error returns.
            monitor.done();
        }
    }
    
    @Override
    public boolean belongsTo(Object family) {
        // FAMILY is a plain Object, so only that exact instance matches.
        return FAMILY.equals(family);
    }
    
    /**
     * Gets the loaded repository after successful completion.
     * This method should only be called after the job has completed successfully.
     * 
     * @return the loaded repository, or null if the job failed or was cancelled
     */
    public Repository getLoadedRepository() {
        return loadedRepository;
    }
    
    /**
     * Gets the repository path being loaded.
     * 
     * @return the absolute path to the repository file
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }
}
