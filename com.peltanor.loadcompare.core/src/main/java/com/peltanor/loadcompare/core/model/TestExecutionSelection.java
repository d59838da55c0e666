/*
 * Serializable record of one chosen test execution: the load configuration and execution names,
 * its date, and the set of test case names checked within it. It is the element type of
 * RepositorySelection's execution list. Both constructors start with an empty HashSet, so each
 * test case name is held at most once and iteration order is unspecified.
 */
package com.peltanor.loadcompare.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a selected test execution (load configuration/test execution) with selected test cases
 */
public class TestExecutionSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private String loadConfigurationName;
    private String testExecutionName;
    private Date executionDate;
    private Set<String> selectedTestCases; // Test case names that are checked

    public TestExecutionSelection() {
        this.selectedTestCases = new HashSet<>();
    }

    public TestExecutionSelection(String configName, String execName, Date execDate) {
        this.loadConfigurationName = configName;
        this.testExecutionName = execName;
        this.executionDate = execDate;
        this.selectedTestCases = new HashSet<>();
    }

    public String getLoadConfigurationName() {
        return loadConfigurationName;
    }

    public void setLoadConfigurationName(String loadConfigurationName) {
        this.loadConfigurationName = loadConfigurationName;
    }

    public String getTestExecutionName() {
        return testExecutionName;
    }

    public void setTestExecutionName(String testExecutionName) {
        this.testExecutionName = testExecutionName;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    /**
     * Returns the set itself; adding a name that is already present leaves it unchanged, so
     * checking the same case twice keeps one entry.
     */
    public Set<String> getSelectedTestCases() {
        return selectedTestCases;
    }

    public void setSelectedTestCases(Set<String> selectedTestCases) {
        this.selectedTestCases = selectedTestCases;
    }
}
