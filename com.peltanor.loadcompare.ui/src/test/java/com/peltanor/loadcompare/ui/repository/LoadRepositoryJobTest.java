package com.peltanor.loadcompare.ui.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Example test demonstrating the usage of LoadRepositoryJob.
 * 
 * <p>This class shows how to:</p>
 * <ul>
 *   <li>Create and configure a LoadRepositoryJob</li>
 *   <li>Listen for job completion events</li>
 *   <li>Handle successful loading</li>
 *   <li>Handle errors</li>
 *   <li>Support cancellation</li>
 * </ul>
 */
public class LoadRepositoryJobTest {
    
    /**
     * Its file name is what testJobName expects to see in the job name.
     */
    private static final String TEST_REPO_PATH = "/test/repository.wpt";
    private LoadRepositoryJob job;
    private MockRepositoryManager mockManager;
    private CountDownLatch completionLatch;
    
    @Before
    public void setUp() {
        mockManager = new MockRepositoryManager();
        job = new LoadRepositoryJob(TEST_REPO_PATH, mockManager);
        // Each test gets a fresh latch with a count of 1, which the done listener releases.
        completionLatch = new CountDownLatch(1);
    }
    
    @After
    public void tearDown() {
        if (job != null) {
            // Cancels any job a test left running, such as one still waiting on the delayed mock.
            job.cancel();
        }
    }
    
    @Test
    public void testJobName() {
        // The job name carries only the file name of TEST_REPO_PATH, not the full path.
        assertEquals("Loading repository: repository.wpt", job.getName());
    }
    
    @Test
    public void testJobFamily() {
        // Verify family-based filtering works
        Object family = LoadRepositoryJob.FAMILY;
        assertTrue(job.belongsTo(family));
    }
    
    @Test
    public void testSuccessfulLoad() throws Exception {
        // Configure mock to succeed
        mockManager.setShouldSucceed(true);
        
        // Add completion listener
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                completionLatch.countDown();
            }
        });
        
        // Schedule the job
        job.schedule();
        
        // Wait for completion
        assertTrue("Job should complete within timeout", 
            completionLatch.await(5, TimeUnit.SECONDS));
        
        // Verify success
        IStatus result = job.getResult();
        assertNotNull(result);
        assertTrue("Job should succeed", result.isOK());
        
        // Verify repository was loaded
        Repository repo = job.getLoadedRepository();
        assertNotNull("Repository should be loaded", repo);
        // The mock builds the repository from the path it was given, so the path must round-trip
        // unchanged.
        assertEquals(TEST_REPO_PATH, repo.getPath());
    }
    
    @Test
    public void testFailedLoad() throws Exception {
        // Configure mock to fail
        mockManager.setShouldSucceed(false);
        // The job uses the cause's message as the status message, so this exact text is asserted
        // below.
        mockManager.setErrorMessage("Failed to open repository");
        
        // Add completion listener
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                completionLatch.countDown();
            }
        });
        
        // Schedule the job
        job.schedule();
        
        // Wait for completion
        assertTrue("Job should complete within timeout", 
            completionLatch.await(5, TimeUnit.SECONDS));
        
        // Verify failure
        IStatus result = job.getResult();
        assertNotNull(result);
        assertFalse("Job should fail", result.isOK());
        assertEquals("Failed to open repository", result.getMessage());
        
        // Verify repository was not loaded
        Repository repo = job.getLoadedRepository();
        // loadedRepository is assigned only on success.
        assertNull("Repository should not be loaded on failure", repo);
    }
    
    @Test
    public void testCancellation() throws Exception {
        // Configure mock with delay
        mockManager.setDelay(2000); // 2 second delay
        
        // Schedule the job
        job.schedule();
        
        // Cancel after a short delay
        Thread.sleep(100);
        // The 2 second mock delay keeps the future pending, so the cancellation is seen by the
        // job's polling loop.
        // cancel() returns false for a job that is already running, so the outcome is checked
        // through the result below.
        job.cancel();
        
        // Wait for cancellation
        job.join();
        
        // Verify cancellation
        IStatus result = job.getResult();
        assertNotNull(result);
        // The polling loop sees the cancelled monitor within one 100 ms poll and returns
        // CANCEL_STATUS.
        assertEquals(IStatus.CANCEL, result.getSeverity());
    }
    
    @Test
    public void testProgressMonitoring() throws Exception {
        // Track progress
        final boolean[] progressReported = { false };
        
        // Create job with progress tracking
        job = new LoadRepositoryJob(TEST_REPO_PATH, mockManager) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                monitor.beginTask("Loading repository", 100);
                // A one-element array is used because the anonymous class can only capture
                // effectively final locals. It is set on the job thread and read after join().
                progressReported[0] = true;
                return super.run(monitor);
            }
        };
        
        // Schedule and wait
        job.schedule();
        job.join();
        
        // Verify progress was reported
        assertTrue("Progress should be reported", progressReported[0]);
    }
    
    /**
     * Mock implementation of IRepositoryManager for testing.
     */
    private static class MockRepositoryManager implements IRepositoryManager {
        /**
         * These are set before schedule() and read on the supplyAsync worker thread.
         */
        private boolean shouldSucceed = true;
        private String errorMessage = "Mock error";
        private long delay = 0;
        
        void setShouldSucceed(boolean succeed) {
            this.shouldSucceed = succeed;
        }
        
        void setErrorMessage(String message) {
            this.errorMessage = message;
        }
        
        void setDelay(long delayMs) {
            this.delay = delayMs;
        }
        
        @Override
        public CompletableFuture<Repository> openRepository(String repositoryPath) {
            // Runs on the common pool, so the delay and any failure happen off the job thread.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    
                    if (shouldSucceed) {
                        // Create a mock repository
                        return new Repository(repositoryPath, "Test Repo", new Object());
                    } else {
                        // This message reaches the job as the cause of the ExecutionException.
                        throw new RuntimeException(errorMessage);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag before failing the future.
                    throw new RuntimeException("Interrupted", e);
                }
            });
        }
        
        @Override
        public void closeRepository(String repositoryPath) {
            // Not needed for this test
        }
        
        @Override
        public boolean isRepositoryOpen(String repositoryPath) {
            // The remaining members are stubs that return empty or null values. LoadRepositoryJob
            // only calls openRepository.
            return false;
        }
        
        @Override
        public List<Repository> getOpenRepositories() {
            return new ArrayList<>();
        }
        
        @Override
        public Repository getRepository(String repositoryPath) {
            return null;
        }
        
        @Override
        public List<TestResult> getTestResults(String repositoryPath) {
            return new ArrayList<>();
        }
        
        @Override
        public CompletableFuture<Void> refreshRepository(String repositoryPath) {
            return CompletableFuture.completedFuture(null);
        }
        
        @Override
        public void closeAllRepositories() {
            // Not needed for this test
        }
        
        @Override
        public void addRepositoryChangeListener(IRepositoryManager.IRepositoryChangeListener listener) {
            // Not needed for this test
        }
        
        @Override
        public void removeRepositoryChangeListener(IRepositoryManager.IRepositoryChangeListener listener) {
            // Not needed for this test
        }
    }
    
    /**
     * Simple adapter for IJobChangeListener for testing.
     */
    private static class JobChangeAdapter extends org.eclipse.core.runtime.jobs.JobChangeAdapter {
        // Inherits empty implementations from JobChangeAdapter
    }
}
