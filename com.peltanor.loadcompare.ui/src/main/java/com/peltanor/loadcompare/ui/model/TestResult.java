package com.peltanor.loadcompare.ui.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Value object representing a single test execution and its performance metrics.
 * Contains essential information about a test run and provides access to related data.
 */
public class TestResult {
    
    private final String name;
    private final String displayName;
    private final Date executionDate;
    private final String repositoryPath;
    private final Object wpiTestResult; // WPI TestResult object
    /**
     * The field is final, but the map stays mutable through addMetric.
     */
    private final Map<String, Double> metrics;
    private final int userLevel;
    private final String status;
    
    /**
     * Creates a new TestResult object.
     * 
     * @param name The internal test name
     * @param displayName The user-friendly display name
     * @param executionDate The date when the test was executed
     * @param repositoryPath The path to the source repository
     * @param wpiTestResult The underlying WPI TestResult object
     * @param userLevel The number of simulated users in this test
     * @param status The test execution status
     */
    public TestResult(String name, String displayName, Date executionDate, 
                     String repositoryPath, Object wpiTestResult, 
                     int userLevel, String status) {
        this.name = name;
        this.displayName = displayName;
        this.executionDate = executionDate;
        this.repositoryPath = repositoryPath;
        this.wpiTestResult = wpiTestResult;
        this.userLevel = userLevel;
        this.status = status;
        this.metrics = new HashMap<>();
    }
    
    /**
     * Adds a performance metric to this test result.
     * 
     * @param metricName The name of the metric
     * @param value The metric value
     */
    public void addMetric(String metricName, Double value) {
        // A null name or value is ignored. Adding a name again replaces its earlier value.
        if (metricName != null && value != null) {
            metrics.put(metricName, value);
        }
    }
    
    /**
     * Gets the value of a specific metric.
     * 
     * @param metricName The name of the metric
     * @return The metric value, or null if not found
     */
    public Double getMetric(String metricName) {
        return metrics.get(metricName);
    }
    
    /**
     * Gets all available metrics for this test result.
     * 
     * @return Map of metric names to values
     */
    public Map<String, Double> getAllMetrics() {
        // Returns a copy, so callers cannot change the stored metrics.
        return new HashMap<>(metrics);
    }
    
    /**
     * Alias for getAllMetrics().
     * 
     * @return Map of metric names to values
     */
    public Map<String, Double> getMetrics() {
        return getAllMetrics();
    }
    
    /**
     * Checks if this test result has a specific metric.
     * 
     * @param metricName The name of the metric to check
     * @return true if the metric exists
     */
    public boolean hasMetric(String metricName) {
        return metrics.containsKey(metricName);
    }
    
    /**
     * Gets the internal test name.
     * 
     * @return The test name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the user-friendly display name.
     * 
     * @return The display name
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Gets the test execution date.
     * 
     * @return The execution date
     */
    public Date getExecutionDate() {
        // Date is mutable, so a copy is returned to keep callers from changing this result's date.
        return executionDate != null ? new Date(executionDate.getTime()) : null;
    }
    
    /**
     * Gets the repository path this test came from.
     * 
     * @return The repository path
     */
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    /**
     * Gets the underlying WPI TestResult object.
     * 
     * @return The WPI TestResult
     */
    public Object getWpiTestResult() {
        return wpiTestResult;
    }
    
    /**
     * Gets the number of simulated users in this test.
     * 
     * @return The user level
     */
    public int getUserLevel() {
        return userLevel;
    }
    
    /**
     * Gets the test execution status.
     * 
     * @return The status
     */
    public String getStatus() {
        return status;
    }
    
    /**
     * Gets a unique identifier for this test result.
     * Uses a combination of repository path, name, and execution date to ensure uniqueness.
     * 
     * @return Unique identifier string
     */
    public String getUniqueId() {
        // Example: path "/repo1", name "Test1", time 1000 gives "/repo1:Test1:1000". A missing
        // date gives the suffix "0", and a null path or name appears as "null". Display name, user
        // level, status and metrics play no part.
        return repositoryPath + ":" + name + ":" + (executionDate != null ? executionDate.getTime() : "0");
    }
    
    /**
     * Gets a formatted string representation of the execution date.
     * 
     * @return Formatted date string
     */
    public String getExecutionDateString() {
        if (executionDate == null) {
            return "N/A";
        }
        // Formats as year-month-day then hours:minutes:seconds in the default time zone.
        return String.format("%tF %tT", executionDate, executionDate);
    }
    
    /**
     * Checks if this test result is from the same test as another result.
     * 
     * @param other The other test result to compare
     * @return true if they are from the same test
     */
    public boolean isSameTest(TestResult other) {
        if (other == null) {
            return false;
        }
        // Ignores the execution date, so different runs of one test match. Requires this result's
        // name and repository path to be non-null.
        return name.equals(other.name) && repositoryPath.equals(other.repositoryPath);
    }
    
    /**
     * Overrides equals to use unique identifier comparison.
     * 
     * @param obj The object to compare
     * @return true if equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TestResult other = (TestResult) obj;
        // Equality follows the unique id alone, so results built separately with the same path,
        // name and time are equal.
        return getUniqueId().equals(other.getUniqueId());
    }
    
    /**
     * Overrides hashCode to use unique identifier hash.
     * 
     * @return Hash code based on unique identifier
     */
    @Override
    public int hashCode() {
        // Uses the same id as equals, keeping hashing consistent for the HashSet and HashMap keys
        // in SelectionState.
        return getUniqueId().hashCode();
    }
    
    /**
     * Returns a string representation of this test result.
     * 
     * @return String representation
     */
    @Override
    public String toString() {
        return String.format("TestResult[%s, %d users, %s]", 
                           displayName, userLevel, getExecutionDateString());
    }
}
