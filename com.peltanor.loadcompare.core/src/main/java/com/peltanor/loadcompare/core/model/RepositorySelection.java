/*
 * Serializable holder that pairs one repository, identified by path and display name, with the
 * test executions chosen from it. Both constructors start with an empty execution list, but under
 * the no-argument constructor the path and name stay null until their setters are called.
 */
package com.peltanor.loadcompare.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a selected repository with its selected test executions
 */
public class RepositorySelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private String repositoryPath;
    private String repositoryName;
    private List<TestExecutionSelection> testExecutions;

    public RepositorySelection() {
        this.testExecutions = new ArrayList<>();
    }

    public RepositorySelection(String path, String name) {
        this.repositoryPath = path;
        this.repositoryName = name;
        this.testExecutions = new ArrayList<>();
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    /**
     * Returns the list itself, so callers add or remove executions directly on this selection.
     */
    public List<TestExecutionSelection> getTestExecutions() {
        return testExecutions;
    }

    public void setTestExecutions(List<TestExecutionSelection> testExecutions) {
        this.testExecutions = testExecutions;
    }
}
