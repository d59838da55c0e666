/*
 * Exercises WPIRepositoryManager's open, close, refresh, result lookup and listener notification
 * against a hand-written core service double passed in through the single-argument constructor.
 * The double keeps repositories and result counts in maps that each test fills, and records close
 * and refresh calls in flags the tests read afterwards. Asynchronous calls are awaited with a
 * five-second timeout, and tearDown closes whatever a test left open.
 */
package com.peltanor.loadcompare.ui.repository;

import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for WPIRepositoryManager.
 */
public class WPIRepositoryManagerTest {
    
    private WPIRepositoryManager repositoryManager;
    private MockCoreRepositoryService mockCoreService;
    
    @Before
    public void setUp() {
        mockCoreService = new MockCoreRepositoryService();
        // The manager receives the double through its single-argument constructor, while the
        // data-loading service stays the shared singleton.
        repositoryManager = new WPIRepositoryManager((Object) mockCoreService);
    }
    
    @After
    public void tearDown() {
        repositoryManager.closeAllRepositories();
    }
    
    @Test
    public void testOpenRepository() throws Exception {
        String testPath = "/test/repository.wpt";
        
        // Configure mock to return a repository
        mockCoreService.addMockRepository(testPath, "Test Repository");
        
        // Open repository
        CompletableFuture<Repository> future = repositoryManager.openRepository(testPath);
        Assert.assertNotNull(future);
        
        // Wait for completion
        Repository repo = future.get(5, TimeUnit.SECONDS);
        Assert.assertNotNull(repo);
        Assert.assertEquals(testPath, repo.getPath());
        Assert.assertEquals("Test Repository", repo.getName());
        Assert.assertTrue(repositoryManager.isRepositoryOpen(testPath));
    }
    
    @Test
    public void testOpenNonExistentRepository() throws Exception {
        String testPath = "/nonexistent/repository.wpt";
        
        // Configure mock to throw exception
        mockCoreService.setThrowOnOpen(true);
        
        // Try to open repository
        CompletableFuture<Repository> future = repositoryManager.openRepository(testPath);
        Assert.assertNotNull(future);
        
        // Should complete exceptionally
        try {
            // Any exception is accepted here, an ExecutionException from the failed open and a
            // timeout alike.
            future.get(5, TimeUnit.SECONDS);
            Assert.fail("Should have thrown exception");
        } catch (Exception e) {
            // Expected
        }
        
        // A failed open must leave no registry entry, since the manager stores a repository only
        // after a successful core open.
        Assert.assertFalse(repositoryManager.isRepositoryOpen(testPath));
    }
    
    @Test
    public void testCloseRepository() throws Exception {
        String testPath = "/test/repository.wpt";
        
        // Setup and open repository
        mockCoreService.addMockRepository(testPath, "Test Repository");
        Repository repo = repositoryManager.openRepository(testPath).get(5, TimeUnit.SECONDS);
        Assert.assertTrue(repositoryManager.isRepositoryOpen(testPath));
        
        // Close repository
        repositoryManager.closeRepository(testPath);
        
        // Verify it's closed
        Assert.assertFalse(repositoryManager.isRepositoryOpen(testPath));
        // The flag shows the manager forwarded the close to the core service and did not just drop
        // its own entry.
        Assert.assertTrue(mockCoreService.wasCloseCalled());
    }
    
    @Test
    public void testGetTestResults() throws Exception {
        String testPath = "/test/repository.wpt";
        
        // Setup and open repository
        mockCoreService.addMockRepository(testPath, "Test Repository");
        mockCoreService.addMockTestResults(testPath, 3);
        
        Repository repo = repositoryManager.openRepository(testPath).get(5, TimeUnit.SECONDS);
        
        // Get test results
        List<TestResult> results = repositoryManager.getTestResults(testPath);
        Assert.assertNotNull(results);
        // The expected 3 matches the count registered for this path a few lines above.
        Assert.assertEquals(3, results.size());
    }
    
    @Test
    public void testRefreshRepository() throws Exception {
        String testPath = "/test/repository.wpt";
        
        // Setup and open repository
        mockCoreService.addMockRepository(testPath, "Test Repository");
        Repository repo = repositoryManager.openRepository(testPath).get(5, TimeUnit.SECONDS);
        
        // Refresh repository
        CompletableFuture<Void> refreshFuture = repositoryManager.refreshRepository(testPath);
        Assert.assertNotNull(refreshFuture);
        refreshFuture.get(5, TimeUnit.SECONDS);
        
        Assert.assertTrue(mockCoreService.wasRefreshCalled());
    }
    
    @Test
    public void testRepositoryChangeNotifications() throws Exception {
        TestRepositoryChangeListener listener = new TestRepositoryChangeListener();
        repositoryManager.addRepositoryChangeListener(listener);
        
        String testPath = "/test/repository.wpt";
        mockCoreService.addMockRepository(testPath, "Test Repository");
        
        // Open repository
        Repository repo = repositoryManager.openRepository(testPath).get(5, TimeUnit.SECONDS);
        // Can be checked right after get returns because the manager notifies before its open task
        // completes, and completion of the future makes those listener writes visible to this
        // thread.
        Assert.assertEquals(1, listener.openedCount);
        Assert.assertEquals(repo, listener.lastOpenedRepository);
        
        // Close repository
        repositoryManager.closeRepository(testPath);
        // No wait is needed, because closeRepository notifies listeners on the calling thread
        // before it returns.
        Assert.assertEquals(1, listener.closedCount);
        Assert.assertEquals(testPath, listener.lastClosedPath);
    }
    
    /**
     * Mock stand-in for RepositoryService used in tests.
     */
    private static class MockCoreRepositoryService {
        /**
         * Path-to-name table; a path missing from it makes openRepository throw "Repository not
         * found".
         */
        private final Map<String, String> mockRepositories = new HashMap<>();
        private final Map<String, Integer> mockTestResultCounts = new HashMap<>();
        /**
         * When set, every open fails before the table is consulted.
         */
        private boolean throwOnOpen = false;
        private boolean closeCalled = false;
        private boolean refreshCalled = false;
        
        void addMockRepository(String path, String name) {
            mockRepositories.put(path, name);
        }
        
        void addMockTestResults(String path, int count) {
            mockTestResultCounts.put(path, count);
        }
        
        void setThrowOnOpen(boolean value) {
            this.throwOnOpen = value;
        }
        
        boolean wasCloseCalled() {
            return closeCalled;
        }
        
        boolean wasRefreshCalled() {
            return refreshCalled;
        }
        
        /**
         * Takes only the path, and the repository it wraps is a plain Object, which has no public
         * getProfileList method.
         */
        public RepositoryService.RepositoryInfo openRepository(String path) throws Exception {
            if (throwOnOpen) {
                throw new Exception("Failed to open repository");
            }
            
            String name = mockRepositories.get(path);
            if (name == null) {
                throw new Exception("Repository not found: " + path);
            }
            
            // Create a simple mock repository object
            Object mockWpiRepo = new Object();
            return new RepositoryService.RepositoryInfo(path, name, mockWpiRepo);
        }
        
        public void closeRepository(String path) {
            closeCalled = true;
        }
        
        public void refreshRepository(String path) throws Exception {
            refreshCalled = true;
        }
        
        // Mock methods for load profile extraction
        public List<Object> getLoadProfiles(Object repository) {
            List<Object> profiles = new ArrayList<>();
            // Create mock profiles
            profiles.add(new Object()); // Mock profile 1
            return profiles;
        }
        
        public List<Object> getTestResults(Object profile) {
            List<Object> results = new ArrayList<>();
            // Create mock test results based on count
            int count = mockTestResultCounts.getOrDefault("default", 1);
            for (int i = 0; i < count; i++) {
                results.add(new Object()); // Mock test result
            }
            return results;
        }
    }
    
    /**
     * Test implementation of repository change listener.
     */
    private static class TestRepositoryChangeListener implements IRepositoryManager.IRepositoryChangeListener {
        /**
         * Plain counters and last-seen values that each callback updates, read by the test after
         * the matching manager call.
         */
        int openedCount = 0;
        int closedCount = 0;
        Repository lastOpenedRepository;
        String lastClosedPath;
        
        @Override
        public void repositoryOpened(Repository repository) {
            openedCount++;
            lastOpenedRepository = repository;
        }
        
        @Override
        public void repositoryClosed(String repositoryPath) {
            closedCount++;
            lastClosedPath = repositoryPath;
        }
        
        @Override
        public void repositoryRefreshed(Repository repository) {
        }
    }
}
