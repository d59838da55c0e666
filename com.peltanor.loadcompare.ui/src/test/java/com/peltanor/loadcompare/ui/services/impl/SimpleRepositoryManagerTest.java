/*
 * Exercises SimpleRepositoryManager through its public calls: opening, closing, listing, result
 * lookup, refresh, bulk close and listener notification. Each test gets a fresh manager, waits on
 * the asynchronous open and refresh futures with a five-second bound, and then checks the
 * manager's state synchronously. A small recording listener counts each kind of event and keeps
 * the last argument, so tests can check both that a notification happened and what it carried, and
 * that removal stops further notifications.
 */
package com.peltanor.loadcompare.ui.services.impl;

import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for SimpleRepositoryManager implementation.
 */
public class SimpleRepositoryManagerTest {
    
    private SimpleRepositoryManager manager;
    private String testRepositoryPath;
    private TestRepositoryChangeListener listener;
    
    /**
     * A new manager per test keeps the open-repository map and listener list from leaking between
     * tests.
     */
    @Before
    public void setUp() {
        manager = new SimpleRepositoryManager();
        testRepositoryPath = "/test/repository/path.wpt";
        listener = new TestRepositoryChangeListener();
    }
    
    @After
    public void tearDown() {
        // Closing everything after each test also fires close notifications to any listener still
        // registered.
        if (manager != null) {
            manager.closeAllRepositories();
        }
    }
    
    @Test
    public void testInitialState() {
        // Verify no repositories are initially open
        Assert.assertEquals(0, manager.getOpenRepositories().size());
        // The path was never opened, so the map lookup must miss and the null-path guards are not
        // involved.
        Assert.assertFalse(manager.isRepositoryOpen(testRepositoryPath));
        Assert.assertNull(manager.getRepository(testRepositoryPath));
    }
    
    @Test
    public void testOpenRepository() throws Exception {
        // Test opening a repository
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Assert.assertNotNull(future);
        
        // Opening completes on a pool thread; waiting with a timeout turns a hung open into a
        // TimeoutException instead of a stuck build.
        Repository repo = future.get(5, TimeUnit.SECONDS);
        Assert.assertNotNull(repo);
        Assert.assertEquals(testRepositoryPath, repo.getPath());
        
        // Verify repository is now open
        Assert.assertTrue(manager.isRepositoryOpen(testRepositoryPath));
        Assert.assertEquals(1, manager.getOpenRepositories().size());
    }
    
    @Test
    public void testOpenNullRepository() {
        // Test opening null path
        CompletableFuture<Repository> future = manager.openRepository(null);
        Assert.assertNotNull(future);
        // No wait is needed here because openRepository returns an already failed future for a
        // null path.
        Assert.assertTrue(future.isCompletedExceptionally());
    }
    
    @Test
    public void testCloseRepository() throws Exception {
        // Open repository first
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Repository repo = future.get(5, TimeUnit.SECONDS);
        Assert.assertTrue(manager.isRepositoryOpen(testRepositoryPath));
        
        // Close repository
        manager.closeRepository(testRepositoryPath);
        
        // Verify repository is closed
        Assert.assertFalse(manager.isRepositoryOpen(testRepositoryPath));
        Assert.assertEquals(0, manager.getOpenRepositories().size());
        // closeRepository is synchronous, so these checks hold right after it returns without
        // waiting.
        Assert.assertNull(manager.getRepository(testRepositoryPath));
    }
    
    @Test
    public void testGetTestResults() throws Exception {
        // Open repository
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Repository repo = future.get(5, TimeUnit.SECONDS);
        
        // Get test results
        List<TestResult> results = manager.getTestResults(testRepositoryPath);
        Assert.assertNotNull(results);
        // The manager puts one mock result in one mock profile, so a non-empty list means the open
        // and the flattening across profiles both worked.
        Assert.assertTrue(results.size() > 0); // Our mock implementation should return results
    }
    
    @Test
    public void testRefreshRepository() throws Exception {
        // Open repository
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Repository repo = future.get(5, TimeUnit.SECONDS);
        
        // Refresh repository
        CompletableFuture<Void> refreshFuture = manager.refreshRepository(testRepositoryPath);
        Assert.assertNotNull(refreshFuture);
        // Refresh only notifies listeners, so completing without an exception and leaving the
        // repository open is the whole observable effect.
        refreshFuture.get(5, TimeUnit.SECONDS); // Should complete successfully
        
        // Repository should still be open
        Assert.assertTrue(manager.isRepositoryOpen(testRepositoryPath));
    }
    
    @Test
    public void testCloseAllRepositories() throws Exception {
        // Open multiple repositories
        String path1 = "/test/repo1.wpt";
        String path2 = "/test/repo2.wpt";
        
        // Both opens run concurrently on pool threads with different paths, so they do not share a
        // map entry.
        CompletableFuture<Repository> future1 = manager.openRepository(path1);
        CompletableFuture<Repository> future2 = manager.openRepository(path2);
        
        future1.get(5, TimeUnit.SECONDS);
        future2.get(5, TimeUnit.SECONDS);
        
        // Counted only after both futures finished, since each stores its repository before
        // completing.
        Assert.assertEquals(2, manager.getOpenRepositories().size());
        
        // Close all repositories
        manager.closeAllRepositories();
        
        // Verify all are closed
        Assert.assertEquals(0, manager.getOpenRepositories().size());
        Assert.assertFalse(manager.isRepositoryOpen(path1));
        Assert.assertFalse(manager.isRepositoryOpen(path2));
    }
    
    @Test
    public void testRepositoryChangeListener() throws Exception {
        // Add listener
        manager.addRepositoryChangeListener(listener);
        
        // Open repository
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Repository repo = future.get(5, TimeUnit.SECONDS);
        
        // Verify open notification
        Assert.assertEquals(1, listener.openedCount);
        // Safe to read after get(): the notification ran inside the open task before the future
        // completed, and completion is visible to the waiting thread.
        Assert.assertEquals(repo, listener.lastOpenedRepository);
        
        // Close repository
        manager.closeRepository(testRepositoryPath);
        
        // Verify close notification
        Assert.assertEquals(1, listener.closedCount);
        // The close notification ran on this thread inside closeRepository, so it is already
        // recorded.
        Assert.assertEquals(testRepositoryPath, listener.lastClosedPath);
        
        // Remove listener
        manager.removeRepositoryChangeListener(listener);
        
        // Reset listener
        listener.reset();
        
        // Reopen the repository - should not notify
        future = manager.openRepository(testRepositoryPath);
        // The earlier close removed the entry, so this open builds a new repository and would
        // notify; a zero count therefore shows the removed listener is no longer called.
        future.get(5, TimeUnit.SECONDS);
        
        // No notifications should have been received
        Assert.assertEquals(0, listener.openedCount);
    }
    
    @Test
    public void testRepositoryRefreshListener() throws Exception {
        // Add listener
        manager.addRepositoryChangeListener(listener);
        
        // Open repository
        CompletableFuture<Repository> future = manager.openRepository(testRepositoryPath);
        Repository repo = future.get(5, TimeUnit.SECONDS);
        
        // Refresh repository
        CompletableFuture<Void> refreshFuture = manager.refreshRepository(testRepositoryPath);
        refreshFuture.get(5, TimeUnit.SECONDS);
        
        // Verify refresh notification
        Assert.assertEquals(1, listener.refreshedCount);
        // Refresh looks up the stored repository, so the listener receives the very instance
        // returned by the open.
        Assert.assertEquals(repo, listener.lastRefreshedRepository);
    }
    
    /**
     * Test implementation of IRepositoryChangeListener.
     */
    private static class TestRepositoryChangeListener implements IRepositoryManager.IRepositoryChangeListener {
        /**
         * Plain fields read by the test thread after waiting on the futures that wrote them from
         * pool threads.
         */
        int openedCount = 0;
        int closedCount = 0;
        int refreshedCount = 0;
        Repository lastOpenedRepository;
        String lastClosedPath;
        Repository lastRefreshedRepository;
        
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
            refreshedCount++;
            lastRefreshedRepository = repository;
        }
        
        /**
         * Clears counts and last arguments so later assertions see only events received after this
         * call.
         */
        void reset() {
            openedCount = 0;
            closedCount = 0;
            refreshedCount = 0;
            lastOpenedRepository = null;
            lastClosedPath = null;
            lastRefreshedRepository = null;
        }
    }
}
