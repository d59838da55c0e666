package com.peltanor.loadcompare.ui.services;

import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for ServiceLocator.
 */
public class ServiceLocatorTest {
    
    /**
     * The locator's map is static and shared by every test. It is cleared before and after each
     * test so cached instances do not leak between them.
     */
    @Before
    public void setUp() {
        // Clear any existing services before each test
        ServiceLocator.reset();
    }
    
    @After
    public void tearDown() {
        ServiceLocator.reset();
    }
    
    @Test
    public void testGetRepositoryManager() {
        // Verify we can retrieve a repository manager
        IRepositoryManager manager = ServiceLocator.getRepositoryManager();
        Assert.assertNotNull("Repository manager should not be null", manager);
        
        // Verify we get the same instance on subsequent calls
        IRepositoryManager manager2 = ServiceLocator.getRepositoryManager();
        // Getting the same instance twice shows that getService caches the default instead of
        // creating one per call.
        Assert.assertSame("Should return the same instance", manager, manager2);
    }
    
    @Test
    public void testGetTestResultManager() {
        // Verify we can retrieve a test result manager
        ITestResultManager manager = ServiceLocator.getTestResultManager();
        Assert.assertNotNull("Test result manager should not be null", manager);
        
        // Verify we get the same instance on subsequent calls
        ITestResultManager manager2 = ServiceLocator.getTestResultManager();
        Assert.assertSame("Should return the same instance", manager, manager2);
    }
    
    @Test
    public void testServiceIsolation() {
        // Verify that different service types are independent
        IRepositoryManager repoManager = ServiceLocator.getRepositoryManager();
        ITestResultManager testManager = ServiceLocator.getTestResultManager();
        
        Assert.assertNotNull("Repository manager should not be null", repoManager);
        Assert.assertNotNull("Test result manager should not be null", testManager);
        // Each interface class has its own entry, so the two defaults are separate objects.
        Assert.assertNotSame("Services should be different instances", repoManager, testManager);
    }
    
    @Test
    public void testResetClearsServices() {
        // Get initial service instance
        IRepositoryManager manager1 = ServiceLocator.getRepositoryManager();
        Assert.assertNotNull(manager1);
        
        // Reset services
        ServiceLocator.reset();
        
        // Get service again - should be new instance
        IRepositoryManager manager2 = ServiceLocator.getRepositoryManager();
        Assert.assertNotNull(manager2);
        // reset drops the cached instance, so the next call runs the factory again.
        Assert.assertNotSame("Should be a new instance after reset", manager1, manager2);
    }
    
    @Test
    public void testRegisterCustomService() {
        // Create a custom implementation
        IRepositoryManager customManager = new MockRepositoryManager();
        
        // Register it
        ServiceLocator.register(IRepositoryManager.class, customManager);
        
        // Verify we get the custom implementation
        IRepositoryManager retrieved = ServiceLocator.getRepositoryManager();
        // register runs before the first get, so getService finds the stored instance and never
        // runs the default factory.
        Assert.assertSame("Should return the registered custom implementation", customManager, retrieved);
    }
    
    @Test
    public void testRegisterNullService() {
        try {
            // Null is rejected before anything is stored. Reaching the next line means no
            // exception was thrown.
            ServiceLocator.register(IRepositoryManager.class, null);
            Assert.fail("Should throw exception for null service");
        } catch (IllegalArgumentException e) {
            // Expected behavior
        }
    }
    
    /**
     * Mock implementation of IRepositoryManager for testing.
     */
    private static class MockRepositoryManager implements IRepositoryManager {
        
        @Override
        public CompletableFuture<Repository> openRepository(String repositoryPath) {
            // The futures are already completed with null, so tests never wait on this stub.
            return CompletableFuture.completedFuture(null);
        }
        
        @Override
        public void closeRepository(String repositoryPath) {
            // No-op for testing
        }
        
        @Override
        public boolean isRepositoryOpen(String repositoryPath) {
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
            // No-op for testing
        }
        
        @Override
        public void addRepositoryChangeListener(IRepositoryChangeListener listener) {
            // No-op for testing
        }
        
        @Override
        public void removeRepositoryChangeListener(IRepositoryChangeListener listener) {
            // No-op for testing
        }
    }
}
