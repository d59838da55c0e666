package com.peltanor.loadcompare.ui.repository;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for extracting data from repositories and test results.
 * Provides convenient access to load profiles, test results, and metadata
 * for use across the application.
 * 
 * <p>This extractor provides:
 * <ul>
 * <li>Load profile extraction from repositories</li>
 * <li>Test result extraction with various filters</li>
 * <li>Metadata extraction for display purposes</li>
 * </ul>
 */
public class RepositoryDataExtractor {
    
    /**
     * Extracts all load profiles from a repository.
     * 
     * @param repository the repository to extract from
     * @return a list of load profiles
     */
    public List<LoadProfile> extractLoadProfiles(Repository repository) {
        // A null repository yields a new empty list, never null.
        if (repository == null) {
            return new ArrayList<>();
        }
        // Copied into a new list, so the caller's changes do not alter the repository's list.
        return new ArrayList<>(repository.getLoadProfiles());
    }
    
    /**
     * Extracts all test results from a repository.
     * 
     * @param repository the repository to extract from
     * @return a list of test results
     */
    public List<TestResult> extractTestResults(Repository repository) {
        if (repository == null) {
            return new ArrayList<>();
        }
        // Unlike the other extractors, the result is returned as is, not wrapped in a new list.
        return repository.getAllTestResults();
    }
    
    /**
     * Extracts test results from a specific load profile.
     * 
     * @param profile the load profile to extract from
     * @return a list of test results
     */
    public List<TestResult> extractTestResults(LoadProfile profile) {
        if (profile == null) {
            return new ArrayList<>();
        }
        // Copied into a new list, so the caller's changes do not alter the profile's list.
        return new ArrayList<>(profile.getTestResults());
    }
    
    /**
     * Extracts metadata from a repository for display purposes.
     * 
     * @param repository the repository to extract from
     * @return a map of metadata key-value pairs
     */
    public Map<String, Object> extractMetadata(Repository repository) {
        // A null repository gives an empty map. The keys are fixed strings, and counts and flags
        // are stored boxed.
        Map<String, Object> metadata = new HashMap<>();
        if (repository == null) {
            return metadata;
        }
        
        metadata.put("name", repository.getName());
        metadata.put("path", repository.getPath());
        metadata.put("profileCount", repository.getLoadProfileCount());
        metadata.put("testResultCount", repository.getTotalTestResultCount());
        metadata.put("lastAccessed", repository.getLastAccessed());
        metadata.put("isOpen", repository.isOpen());
        metadata.put("isEnabled", repository.isEnabled());
        
        return metadata;
    }
    
    /**
     * Extracts summary data from a repository.
     * 
     * @param repository the repository to extract from
     * @return a summary object containing key repository information
     */
    public RepositorySummary extractSummary(Repository repository) {
        if (repository == null) {
            // Returns null rather than an empty value, unlike the other methods here.
            return null;
        }
        
        return new RepositorySummary(
            repository.getName(),
            repository.getPath(),
            repository.getLoadProfileCount(),
            repository.getTotalTestResultCount(),
            repository.isOpen(),
            repository.isEnabled()
        );
    }
    
    /**
     * Extracts test results grouped by load profile.
     * 
     * @param repository the repository to extract from
     * @return a map of load profiles to their test results
     */
    public Map<LoadProfile, List<TestResult>> extractTestResultsByProfile(Repository repository) {
        // HashMap keys use LoadProfile's equals and hashCode. Profiles that compare equal collapse
        // to one entry, with the later list winning, and the profile order is not kept.
        Map<LoadProfile, List<TestResult>> resultMap = new HashMap<>();
        if (repository == null) {
            return resultMap;
        }
        
        for (LoadProfile profile : repository.getLoadProfiles()) {
            resultMap.put(profile, new ArrayList<>(profile.getTestResults()));
        }
        
        return resultMap;
    }
    
    /**
     * Filters test results by status.
     * 
     * @param results the test results to filter
     * @param status the status to filter by
     * @return a list of test results matching the status
     */
    public List<TestResult> filterTestResultsByStatus(List<TestResult> results, String status) {
        // A null list or a null status gives an empty list.
        if (results == null || status == null) {
            return new ArrayList<>();
        }
        
        List<TestResult> filtered = new ArrayList<>();
        for (TestResult result : results) {
            // equals is called on status, so results with a null status never match. The
            // comparison is case-sensitive.
            if (status.equals(result.getStatus())) {
                filtered.add(result);
            }
        }
        return filtered;
    }
    
    /**
     * Filters test results by user level range.
     * 
     * @param results the test results to filter
     * @param minUsers minimum user count (inclusive)
     * @param maxUsers maximum user count (inclusive)
     * @return a list of test results within the user range
     */
    public List<TestResult> filterTestResultsByUserCount(List<TestResult> results, int minUsers, int maxUsers) {
        if (results == null) {
            return new ArrayList<>();
        }
        
        List<TestResult> filtered = new ArrayList<>();
        for (TestResult result : results) {
            int userCount = result.getUserLevel();
            // Both bounds are inclusive: with 10 and 50, counts of 10 and 50 are kept but 51 is
            // not. A minUsers above maxUsers gives an empty list.
            if (userCount >= minUsers && userCount <= maxUsers) {
                filtered.add(result);
            }
        }
        return filtered;
    }
}
