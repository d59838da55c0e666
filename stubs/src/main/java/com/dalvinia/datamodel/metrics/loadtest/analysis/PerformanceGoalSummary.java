// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.List;

/**
 * Whether each user level met the result's page duration goal.
 */
public class PerformanceGoalSummary {

    private final List<UserLevelGoalSummary> userlevelSummaries;

    PerformanceGoalSummary(List<UserLevelGoalSummary> userlevelSummaries) {
        this.userlevelSummaries = List.copyOf(userlevelSummaries);
    }

    /**
     * @return one summary per user level, in user-level order
     */
    public List<UserLevelGoalSummary> getUserlevelSummaries() {
        return userlevelSummaries;
    }
}
