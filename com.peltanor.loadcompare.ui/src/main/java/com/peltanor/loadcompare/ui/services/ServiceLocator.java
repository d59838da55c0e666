package com.peltanor.loadcompare.ui.services;

import com.peltanor.loadcompare.ui.services.impl.SimpleRepositoryManager;
import com.peltanor.loadcompare.ui.services.impl.TestResultManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service locator providing centralized access to service instances.
 * 
 * Usage:
 * - Register services during application startup
 * - Retrieve services using type-safe getters
 * - Supports both real services and test mocks
 */
public class ServiceLocator {
    
    /**
     * Shared by every caller. Each interface class maps to at most one instance, which is replaced
     * only by register, the setters or reset.
     */
    private static final Map<Class<?>, Object> services = new HashMap<>();
    
    /**
     * Gets the repository manager service instance.
     * Creates a default implementation if none is registered.
     * 
     * @return The repository manager service
     */
    public static IRepositoryManager getRepositoryManager() {
        // The first call creates and caches a SimpleRepositoryManager. Later calls return that
        // same instance until another is registered or reset runs.
        return getService(IRepositoryManager.class, () -> 
            new SimpleRepositoryManager());
    }
    
    /**
     * Gets the test result manager service instance.
     * Creates a mock implementation if none is registered.
     * 
     * @return The test result manager service
     */
    public static ITestResultManager getTestResultManager() {
        // The default is the private MockTestResultManager, which does no repository filtering.
        return getService(ITestResultManager.class, () -> 
            new MockTestResultManager());
    }
    
    /**
     * Gets the typed test result manager service instance.
     * Creates a default implementation if none is registered.
     * 
     * @return The typed test result manager service
     */
    public static ITypedTestResultManager getTypedTestResultManager() {
        return getService(ITypedTestResultManager.class, () -> 
            new TestResultManagerImpl());
    }
    
    /**
     * Registers a service implementation.
     * 
     * @param <T> The service interface type
     * @param serviceClass The service interface class
     * @param implementation The service implementation instance
     */
    public static <T> void register(Class<T> serviceClass, T implementation) {
        // Rejecting null here matters because getService treats a null entry as absent and would
        // replace it with a default.
        if (implementation == null) {
            throw new IllegalArgumentException("Service implementation cannot be null");
        }
        services.put(serviceClass, implementation);
    }
    
    /**
     * Resets all registered services.
     */
    public static void reset() {
        services.clear();
    }
    
    /**
     * Sets the repository manager implementation.
     * 
     * @param manager The repository manager implementation
     */
    public static void setRepositoryManager(IRepositoryManager manager) {
        // There is no null check here. Storing null makes the next getRepositoryManager call
        // create a fresh default.
        services.put(IRepositoryManager.class, manager);
    }
    
    /**
     * Sets the typed test result manager implementation.
     * 
     * @param manager The test result manager implementation
     */
    public static void setTestResultManager(ITypedTestResultManager manager) {
        // This is keyed by ITypedTestResultManager, so it changes what getTypedTestResultManager
        // returns and leaves getTestResultManager untouched.
        services.put(ITypedTestResultManager.class, manager);
    }
    
    /**
     * Internal method to get or create a service instance.
     * 
     * @param <T> The service type
     * @param serviceClass The service class
     * @param factory Factory to create default instance if needed
     * @return The service instance
     */
    @SuppressWarnings("unchecked")
    private static <T> T getService(Class<T> serviceClass, ServiceFactory<T> factory) {
        // The unchecked cast holds as long as entries go in through register or the setters, whose
        // parameter types match their key.
        T service = (T) services.get(serviceClass);
        // The factory runs only when nothing, or null, is stored for the key. Its result is cached
        // for later calls.
        if (service == null) {
            service = factory.create();
            services.put(serviceClass, service);
        }
        return service;
    }
    
    /**
     * Factory interface for creating default service instances.
     */
    private interface ServiceFactory<T> {
        T create();
    }
    
    /**
     * Simple mock implementation of ITestResultManager for testing and placeholder use.
     */
    private static class MockTestResultManager implements ITestResultManager {
        private final List<Object> selectedResults = new ArrayList<>();
        private final Map<String, Boolean> repositoryEnabledStates = new HashMap<>();
        
        @Override
        public void addTestResult(Object testResult) {
            // Nulls are ignored and duplicates by equals are skipped, so the list keeps insertion
            // order with each result at most once.
            if (testResult != null && !selectedResults.contains(testResult)) {
                selectedResults.add(testResult);
            }
        }
        
        @Override
        public void removeTestResult(Object testResult) {
            selectedResults.remove(testResult);
        }
        
        @Override
        public boolean isTestResultSelected(Object testResult) {
            return selectedResults.contains(testResult);
        }
        
        @Override
        public List<Object> getSelectedTestResults() {
            // Returns a copy so callers cannot change the selection through it.
            return new ArrayList<>(selectedResults);
        }
        
        @Override
        public List<Object> getEnabledSelectedTestResults() {
            // For mock, return all selected results (no repository filtering)
            return getSelectedTestResults();
        }
        
        @Override
        public void clearAllSelections() {
            selectedResults.clear();
        }
        
        @Override
        public int getSelectedCount() {
            return selectedResults.size();
        }
        
        @Override
        public boolean hasSelections() {
            return !selectedResults.isEmpty();
        }
        
        @Override
        public void setRepositoryEnabled(String repositoryPath, boolean enabled) {
            if (repositoryPath != null) {
                repositoryEnabledStates.put(repositoryPath, enabled);
            }
        }
        
        /**
         * A null path always reports disabled.
         */
        @Override
        public boolean isRepositoryEnabled(String repositoryPath) {
            // Default to enabled if not explicitly set
            return repositoryPath != null && 
                   repositoryEnabledStates.getOrDefault(repositoryPath, true);
        }
        
        @Override
        public Map<String, Boolean> getRepositoryEnabledStates() {
            return new HashMap<>(repositoryEnabledStates);
        }
        
        @Override
        public void removeTestResultsFromRepository(String repositoryPath) {
            // Mock implementation - no-op
        }
        
        @Override
        public Set<String> getSelectedRepositoryPaths() {
            return new HashSet<>();
        }
        
        @Override
        public String getSelectionSummary() {
            int count = selectedResults.size();
            // For example, 1 gives "1 test result selected" and 3 gives "3 test results selected".
            if (count == 0) return "No test results selected";
            return count + " test result" + (count > 1 ? "s" : "") + " selected";
        }
        
        @Override
        public void dispose() {
            selectedResults.clear();
            repositoryEnabledStates.clear();
        }
    }
}
