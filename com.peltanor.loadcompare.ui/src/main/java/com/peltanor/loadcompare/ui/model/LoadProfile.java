package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model class representing a load profile and its associated test results.
 * Adapts from the original WPI LoadProfile class.
 */
public class LoadProfile {
    
    private final String name;
    private final String repositoryPath;
    private final Object wpiLoadProfile; // Original WPI LoadProfile object
    private final List<TestResult> testResults;
    
    /**
     * Create a new load profile.
     * 
     * @param name Load profile name
     * @param repositoryPath Repository containing this profile
     * @param wpiLoadProfile Original WPI load profile object
     */
    public LoadProfile(String name, String repositoryPath, Object wpiLoadProfile) {
        this.name = name;
        this.repositoryPath = repositoryPath;
        this.wpiLoadProfile = wpiLoadProfile;
        this.testResults = new ArrayList<>();
    }
    
    /**
     * Add a test result to this load profile.
     * 
     * @param testResult TestResult to associate with this profile
     */
    public void addTestResult(TestResult testResult) {
        // Null and already-present results (by equals) are skipped, so each result is held at most
        // once.
        if (testResult != null && !testResults.contains(testResult)) {
            testResults.add(testResult);
        }
    }
    
    /**
     * Remove a test result from this load profile.
     * 
     * @param testResult TestResult to remove
     */
    public void removeTestResult(TestResult testResult) {
        testResults.remove(testResult);
    }
    
    /**
     * Get all test results for this load profile.
     * 
     * @return List of test results (unmodifiable)
     */
    public List<TestResult> getTestResults() {
        return Collections.unmodifiableList(testResults);
    }
    
    /**
     * Find a test result by name.
     * 
     * @param resultName Name of the result to find
     * @return TestResult with the specified name, or null if not found
     */
    public TestResult findTestResult(String resultName) {
        for (TestResult testResult : testResults) {
            // When names repeat, the first match in insertion order is returned.
            if (testResult.getName().equals(resultName)) {
                return testResult;
            }
        }
        return null;
    }
    
    /**
     * Check if this load profile has any test results.
     * 
     * @return true if has test results, false otherwise
     */
    public boolean hasTestResults() {
        return !testResults.isEmpty();
    }
    
    /**
     * Get the count of test results.
     * 
     * @return Number of test results
     */
    public int getTestResultCount() {
        return testResults.size();
    }
    
    /**
     * Get test results sorted by execution date (newest first).
     * 
     * @return List of test results sorted by date
     */
    public List<TestResult> getTestResultsByDate() {
        List<TestResult> sorted = new ArrayList<>(testResults);
        // Newest first; results with no execution date sort last.
        sorted.sort((tr1, tr2) -> {
            // Compare by execution date (newest first)
            if (tr1.getExecutionDate() == null && tr2.getExecutionDate() == null) return 0;
            if (tr1.getExecutionDate() == null) return 1;
            if (tr2.getExecutionDate() == null) return -1;
            return tr2.getExecutionDate().compareTo(tr1.getExecutionDate());
        });
        return sorted;
    }
    
    /**
     * Get test results sorted by user level (lowest first).
     * 
     * @return List of test results sorted by user level
     */
    public List<TestResult> getTestResultsByUserLevel() {
        List<TestResult> sorted = new ArrayList<>(testResults);
        // Integer.compare avoids overflow from subtraction. List.sort is stable, so equal levels
        // keep insertion order.
        sorted.sort((tr1, tr2) -> Integer.compare(tr1.getUserLevel(), tr2.getUserLevel()));
        return sorted;
    }
    
    /**
     * Get the most recent test result.
     * 
     * @return Most recent TestResult, or null if none exist
     */
    public TestResult getLatestTestResult() {
        List<TestResult> byDate = getTestResultsByDate();
        // Because null dates sort last, a null-dated result is returned only when no result has a
        // date.
        return byDate.isEmpty() ? null : byDate.get(0);
    }
    
    // Getters
    
    public String getName() {
        return name;
    }
    
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    public Object getWpiLoadProfile() {
        return wpiLoadProfile;
    }
    
    /**
     * Get a unique identifier for this load profile.
     * 
     * @return Unique identifier string
     */
    public String getUniqueId() {
        // Identity for equals and hashCode: two profiles with the same path and name are equal
        // whatever results they hold.
        return repositoryPath + ":" + name;
    }
    
    /**
     * Get the range of user levels across all test results.
     * 
     * @return User level range as string (e.g., "5-20 users")
     */
    public String getUserLevelRange() {
        if (testResults.isEmpty()) {
            return "No results";
        }
        
        // Sentinels are replaced by the first result, since the list is non-empty here. Example:
        // levels 5, 20 and 10 give "5-20 users"; all 10 give "10 users".
        int minUsers = Integer.MAX_VALUE;
        int maxUsers = Integer.MIN_VALUE;
        
        for (TestResult testResult : testResults) {
            int userLevel = testResult.getUserLevel();
            minUsers = Math.min(minUsers, userLevel);
            maxUsers = Math.max(maxUsers, userLevel);
        }
        
        if (minUsers == maxUsers) {
            return minUsers + " users";
        } else {
            return minUsers + "-" + maxUsers + " users";
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass keeps a subclass instance from ever equalling a LoadProfile.
        if (obj == null || getClass() != obj.getClass()) return false;
        
        LoadProfile that = (LoadProfile) obj;
        return getUniqueId().equals(that.getUniqueId());
    }
    
    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }
    
    @Override
    public String toString() {
        return String.format("LoadProfile[%s, %d results, %s]", 
                           name, getTestResultCount(), getUserLevelRange());
    }
}
