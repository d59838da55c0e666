package com.peltanor.loadcompare.core.extractor;

import com.peltanor.loadcompare.core.model.MetricData;
import com.peltanor.loadcompare.core.model.Repository;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.ITestResultManager;
import com.peltanor.loadcompare.core.service.RepositoryException;
import com.peltanor.loadcompare.core.service.util.ProgressMonitorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Specialized component for extracting data from PeltaNor repositories.
 * 
 * This class provides data extraction operations with caching and
 * error handling. It abstracts the complexities of
 * repository data extraction and provides a clean interface for comparison
 * operations.
 */
public class RepositoryDataExtractor {
    
    private final IRepositoryManager repositoryManager;
    private final ITestResultManager testResultManager;
    /**
     * Keys are the repository path, ":" and a suffix: "<path>:testResults", "<path>:loadProfiles"
     * and "<path>:<test id>:<metric type name>". clearCache relies on this prefix form.
     */
    private final Map<String, List<TestResult>> testResultsCache = new ConcurrentHashMap<>();
    private final Map<String, List<String>> loadProfilesCache = new ConcurrentHashMap<>();
    private final Map<String, MetricData> metricDataCache = new ConcurrentHashMap<>();
    
    /**
     * Creates a new RepositoryDataExtractor.
     * 
     * @param repositoryManager the repository manager for connection management
     * @param testResultManager the test result manager for data extraction
     */
    public RepositoryDataExtractor(IRepositoryManager repositoryManager, ITestResultManager testResultManager) {
        this.repositoryManager = repositoryManager;
        this.testResultManager = testResultManager;
    }
    
    /**
     * Extracts all test results from a repository.
     * Results are cached to improve performance for repeated access.
     * 
     * @param repository the repository to extract from
     * @param monitor progress monitor for the operation
     * @return list of all test results in the repository
     * @throws RepositoryException if extraction fails
     */
    public List<TestResult> extractTestResults(Repository repository, IProgressMonitor monitor) 
            throws RepositoryException {
        
        // A null repository is rejected before any cache key is built, and the exception carries
        // no path.
        if (repository == null) {
            throw new RepositoryException("Repository cannot be null", 
                    RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
        
        // Check cache first
        String cacheKey = repository.getPath() + ":testResults";
        // A hit returns before beginTask, so the monitor sees neither beginTask nor done for
        // cached data. Lookup and insert are separate steps: two threads that miss at the same
        // time may both call the repository manager, and the later put replaces the earlier entry.
        List<TestResult> cached = testResultsCache.get(cacheKey);
        if (cached != null) {
            return Collections.unmodifiableList(cached);
        }
        
        IProgressMonitor safeMonitor = ProgressMonitorUtil.safe(monitor);
        safeMonitor.beginTask("Extracting test results from " + repository.getName(), 100);
        
        try {
            List<TestResult> results = repositoryManager.extractTestResults(repository, safeMonitor);
            
            // Cache the results
            testResultsCache.put(cacheKey, new ArrayList<>(results));
            
            return Collections.unmodifiableList(results);
        } finally {
            safeMonitor.done();
        }
    }
    
    /**
     * Extracts all load profiles from a repository.
     * 
     * @param repository the repository to extract from
     * @param monitor progress monitor for the operation
     * @return list of load profiles
     * @throws RepositoryException if extraction fails
     */
    public List<String> extractLoadProfiles(Repository repository, IProgressMonitor monitor) 
            throws RepositoryException {
        
        if (repository == null) {
            throw new RepositoryException("Repository cannot be null", 
                    RepositoryException.ErrorType.INTERNAL_ERROR, null);
        }
        
        // Check cache first
        String cacheKey = repository.getPath() + ":loadProfiles";
        List<String> cached = loadProfilesCache.get(cacheKey);
        if (cached != null) {
            return Collections.unmodifiableList(cached);
        }
        
        // As in extractTestResults, a cache hit leaves the monitor untouched.
        IProgressMonitor safeMonitor = ProgressMonitorUtil.safe(monitor);
        safeMonitor.beginTask("Extracting load profiles from " + repository.getName(), 100);
        
        try {
            List<String> profiles = repositoryManager.extractLoadProfiles(repository, safeMonitor);
            
            // Cache the results
            loadProfilesCache.put(cacheKey, new ArrayList<>(profiles));
            
            return Collections.unmodifiableList(profiles);
        } finally {
            safeMonitor.done();
        }
    }
    
    /**
     * Extracts metric data from a test result.
     * Results are cached to improve performance for repeated access.
     * 
     * @param testResult the test result to extract data from
     * @param repository the repository containing the test result
     * @param metricType the type of metric to extract
     * @param monitor progress monitor for the operation
     * @return the extracted metric data
     * @throws RepositoryException if extraction fails
     */
    public MetricData extractMetricData(TestResult testResult, Repository repository, 
                                       ITestResultManager.MetricType metricType, IProgressMonitor monitor) 
            throws RepositoryException {
        
        if (testResult == null || repository == null || metricType == null) {
            throw new RepositoryException("Parameters cannot be null", 
                    RepositoryException.ErrorType.INTERNAL_ERROR, repository != null ? repository.getPath() : null);
        }
        
        // Check cache first
        String cacheKey = repository.getPath() + ":" + testResult.getId() + ":" + metricType.name();
        MetricData cached = metricDataCache.get(cacheKey);
        if (cached != null) {
            // The cached object itself is returned, not a copy, so all callers share the same
            // MetricData instance.
            return cached;
        }
        
        IProgressMonitor safeMonitor = ProgressMonitorUtil.safe(monitor);
        safeMonitor.beginTask("Extracting " + metricType.getDisplayName() + " data", 100);
        
        try {
            MetricData metricData = testResultManager.extractMetricData(testResult, repository, metricType, safeMonitor);
            
            // Cache the result
            metricDataCache.put(cacheKey, metricData);
            
            return metricData;
        } finally {
            safeMonitor.done();
        }
    }
    
    /**
     * Extracts all comparison metrics from a test result.
     * 
     * @param testResult the test result to extract from
     * @param repository the repository containing the test result
     * @param monitor progress monitor for the operation
     * @return map of metric types to their extracted data
     * @throws RepositoryException if extraction fails
     */
    public Map<ITestResultManager.MetricType, MetricData> extractAllMetrics(TestResult testResult, Repository repository, 
                                                         IProgressMonitor monitor) throws RepositoryException {
        
        // Unlike extractMetricData, this neither reads nor fills metricDataCache; every call goes
        // to the test result manager.
        IProgressMonitor safeMonitor = ProgressMonitorUtil.safe(monitor);
        safeMonitor.beginTask("Extracting all metrics for " + testResult.getName(), 100);
        
        try {
            return testResultManager.extractAllMetrics(testResult, repository, safeMonitor);
        } finally {
            safeMonitor.done();
        }
    }
    
    /**
     * Extracts test results asynchronously.
     * 
     * @param repository the repository to extract from
     * @return future that completes with the list of test results
     */
    public CompletableFuture<List<TestResult>> extractTestResultsAsync(Repository repository) {
        // supplyAsync without an executor runs on the common ForkJoinPool. A checked
        // RepositoryException cannot leave a Supplier, so it is wrapped. join then throws a
        // CompletionException whose cause is that RuntimeException, with the RepositoryException
        // beneath it.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return extractTestResults(repository, null);
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Extracts load profiles asynchronously.
     * 
     * @param repository the repository to extract from
     * @return future that completes with the list of load profiles
     */
    public CompletableFuture<List<String>> extractLoadProfilesAsync(Repository repository) {
        // Same wrapping as extractTestResultsAsync, and null is passed as the monitor.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return extractLoadProfiles(repository, null);
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Extracts metric data asynchronously.
     * 
     * @param testResult the test result to extract from
     * @param repository the repository containing the test result
     * @param metricType the type of metric to extract
     * @return future that completes with the extracted metric data
     */
    public CompletableFuture<MetricData> extractMetricDataAsync(TestResult testResult, Repository repository, 
                                                                ITestResultManager.MetricType metricType) {
        // Same wrapping as extractTestResultsAsync. A cached MetricData completes the future
        // without calling the manager.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return extractMetricData(testResult, repository, metricType, null);
            } catch (RepositoryException e) {
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Validates that a repository contains the required data for comparison.
     * 
     * @param repository the repository to validate
     * @param monitor progress monitor for the operation
     * @return validation result with details about the repository
     * @throws RepositoryException if validation cannot be performed
     */
    public RepositoryValidationResult validateRepository(Repository repository, IProgressMonitor monitor) 
            throws RepositoryException {
        
        IProgressMonitor safeMonitor = ProgressMonitorUtil.safe(monitor);
        // Work units add up to the 100 given here: 20 after the open check and 40 for each data
        // check.
        safeMonitor.beginTask("Validating repository " + repository.getName(), 100);
        
        try {
            RepositoryValidationResult result = new RepositoryValidationResult(repository.getPath());
            
            // Check that the repository is open
            if (!repositoryManager.isRepositoryOpen(repository.getPath())) {
                result.addError("Repository is not open");
                return result;
            }
            
            safeMonitor.worked(20);
            
            // Check for test results
            try {
                // Goes through the caching extractor with no monitor, so progress comes only from
                // the worked calls in this method. A successful read also fills the cache for
                // later calls.
                List<TestResult> testResults = extractTestResults(repository, null);
                result.setTestResultCount(testResults.size());
                
                if (testResults.isEmpty()) {
                    result.addWarning("Repository contains no test results");
                }
            } catch (Exception e) {
                // Recording the failure as an error here lets the load profile check still run.
                result.addError("Failed to extract test results: " + e.getMessage());
            }
            
            safeMonitor.worked(40);
            
            // Check for load profiles
            try {
                List<String> profiles = extractLoadProfiles(repository, null);
                result.setLoadProfileCount(profiles.size());
                
                if (profiles.isEmpty()) {
                    result.addWarning("Repository contains no load profiles");
                }
            } catch (Exception e) {
                result.addError("Failed to extract load profiles: " + e.getMessage());
            }
            
            safeMonitor.worked(40);
            
            return result;
        } finally {
            safeMonitor.done();
        }
    }
    
    /**
     * Clears all cached data for a repository.
     * 
     * @param repositoryPath the repository path to clear cache for
     */
    public void clearCache(String repositoryPath) {
        if (repositoryPath == null) {
            return;
        }
        
        // Clear test results cache
        testResultsCache.entrySet().removeIf(entry -> entry.getKey().startsWith(repositoryPath + ":"));
        
        // Clear load profiles cache
        loadProfilesCache.entrySet().removeIf(entry -> entry.getKey().startsWith(repositoryPath + ":"));
        
        // Clear metric data cache
        metricDataCache.entrySet().removeIf(entry -> entry.getKey().startsWith(repositoryPath + ":"));
    }
    
    /**
     * Clears all cached data.
     */
    public void clearAllCache() {
        // Extractions already running are not stopped; a result that finishes after this call is
        // still put into its cache.
        testResultsCache.clear();
        loadProfilesCache.clear();
        metricDataCache.clear();
    }
    
    /**
     * Gets cache statistics.
     * 
     * @return cache statistics
     */
    public CacheStatistics getCacheStatistics() {
        // The three sizes are read one after another rather than as one snapshot, so concurrent
        // inserts or clears can leave them out of step with each other.
        return new CacheStatistics(
            testResultsCache.size(),
            loadProfilesCache.size(),
            metricDataCache.size()
        );
    }
    
    /**
     * Result of repository validation containing details about repository contents and status.
     */
    public static class RepositoryValidationResult {
        private final String repositoryPath;
        private final List<String> errors = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private int testResultCount = 0;
        private int loadProfileCount = 0;
        
        public RepositoryValidationResult(String repositoryPath) {
            this.repositoryPath = repositoryPath;
        }
        
        /**
         * Adds an error message.
         * 
         * @param error the error message
         */
        public void addError(String error) {
            errors.add(error);
        }
        
        /**
         * Adds a warning message.
         * 
         * @param warning the warning message
         */
        public void addWarning(String warning) {
            warnings.add(warning);
        }
        
        /**
         * Checks if the repository is valid for comparison.
         * 
         * @return true if no errors were found
         */
        public boolean isValid() {
            // Only errors make a repository invalid. Warnings, such as no test results or no load
            // profiles, do not.
            return errors.isEmpty();
        }
        
        /**
         * Checks if there are any warnings.
         * 
         * @return true if warnings exist
         */
        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }
        
        /**
         * Gets the repository path.
         * 
         * @return the repository path
         */
        public String getRepositoryPath() {
            return repositoryPath;
        }
        
        /**
         * Gets the list of errors.
         * 
         * @return unmodifiable list of errors
         */
        public List<String> getErrors() {
            return Collections.unmodifiableList(errors);
        }
        
        /**
         * Gets the list of warnings.
         * 
         * @return unmodifiable list of warnings
         */
        public List<String> getWarnings() {
            return Collections.unmodifiableList(warnings);
        }
        
        /**
         * Gets the number of test results found.
         * 
         * @return test result count
         */
        public int getTestResultCount() {
            return testResultCount;
        }
        
        /**
         * Gets the number of load profiles found.
         * 
         * @return load profile count
         */
        public int getLoadProfileCount() {
            return loadProfileCount;
        }
        
        public void setTestResultCount(int count) {
            this.testResultCount = count;
        }
        
        public void setLoadProfileCount(int count) {
            this.loadProfileCount = count;
        }
    }
    
    /**
     * Cache statistics information.
     */
    public static class CacheStatistics {
        /**
         * Values are fixed at construction and do not follow later cache changes.
         */
        private final int testResultsCacheSize;
        private final int loadProfilesCacheSize;
        private final int metricDataCacheSize;
        
        public CacheStatistics(int testResults, int loadProfiles, int metricData) {
            this.testResultsCacheSize = testResults;
            this.loadProfilesCacheSize = loadProfiles;
            this.metricDataCacheSize = metricData;
        }
        
        public int getTestResultsCacheSize() {
            return testResultsCacheSize;
        }
        
        public int getLoadProfilesCacheSize() {
            return loadProfilesCacheSize;
        }
        
        public int getMetricDataCacheSize() {
            return metricDataCacheSize;
        }
        
        /**
         * Sum of the three map sizes, e.g. 2 test result entries, 1 profile entry and 5 metric
         * entries give 8.
         */
        public int getTotalCacheSize() {
            return testResultsCacheSize + loadProfilesCacheSize + metricDataCacheSize;
        }
        
        @Override
        public String toString() {
            return String.format("Cache Statistics: TestResults=%d, LoadProfiles=%d, MetricData=%d, Total=%d",
                               testResultsCacheSize, loadProfilesCacheSize, metricDataCacheSize, getTotalCacheSize());
        }
    }
}
