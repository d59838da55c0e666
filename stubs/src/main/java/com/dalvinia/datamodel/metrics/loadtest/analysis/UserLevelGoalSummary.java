// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

/**
 * Goal outcome of one user level.
 */
public class UserLevelGoalSummary {

    private final boolean passed;

    UserLevelGoalSummary(boolean passed) {
        this.passed = passed;
    }

    public boolean isPassed() {
        return passed;
    }
}
