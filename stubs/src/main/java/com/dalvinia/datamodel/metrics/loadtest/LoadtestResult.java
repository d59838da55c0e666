// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ErrorSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysis;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysis;
import com.dalvinia.repository.Repository;

import java.util.List;

/**
 * One test run of a load profile, as read from a repository file. Nothing changes after the
 * file is read.
 */
public class LoadtestResult {

    private final Repository repository;
    private final LoadProfile profile;
    private final String id;
    private final String name;
    private final long startTime;
    private final long duration;
    private final Double pageDurationGoal;
    private final MetricSetMap metricSetMap;
    private final MetricSet userLevelSet;
    private final List<ServerAnalysis> servers;
    private final List<ErrorSummary> errors;
    private final List<PageAnalysis> pages;

    /**
     * @param startTime epoch milliseconds
     * @param duration milliseconds
     * @param pageDurationGoal highest passing average page duration in ms, or null for no goal
     * @param metricSetMap all metric sets of the result, the user-level and server sets included
     */
    public LoadtestResult(Repository repository, LoadProfile profile, String id, String name, long startTime,
            long duration, Double pageDurationGoal, MetricSetMap metricSetMap, MetricSet userLevelSet,
            List<ServerAnalysis> servers, List<ErrorSummary> errors, List<PageAnalysis> pages) {
        this.repository = repository;
        this.profile = profile;
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.duration = duration;
        this.pageDurationGoal = pageDurationGoal;
        this.metricSetMap = metricSetMap;
        this.userLevelSet = userLevelSet;
        this.servers = List.copyOf(servers);
        this.errors = List.copyOf(errors);
        this.pages = List.copyOf(pages);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the id, unique within the repository
     */
    public String getId() {
        return id;
    }

    public String getTestId() {
        return id;
    }

    /**
     * @return epoch milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return milliseconds
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return the highest user level of the user-level set, 0 if it has none
     */
    public int getMaxUsers() {
        int index = userLevelSet.getDefinition().findDefinitionIndex("User Level");
        int max = 0;
        for (ISample sample : userLevelSet.getSampleList()) {
            Object users = sample.getMetric(index);
            if (users != null) {
                max = Math.max(max, (Integer) users);
            }
        }
        return max;
    }

    public LoadProfile getLoadProfile() {
        return profile;
    }

    public LoadProfile getParentProfile() {
        return profile;
    }

    public MetricSetMap getMetricSetMap() {
        return metricSetMap;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * @return the set with one row per user level (used by the stand-in's analysis facade)
     */
    public MetricSet getUserLevelMetricSet() {
        return userLevelSet;
    }

    /**
     * @return the monitored servers (used by the stand-in's analysis facade)
     */
    public List<ServerAnalysis> getServers() {
        return servers;
    }

    /**
     * @return the errors, in file order (used by the stand-in's analysis facade)
     */
    public List<ErrorSummary> getErrors() {
        return errors;
    }

    /**
     * @return the pages at the peak user level, in file order (used by the stand-in's analysis
     *         facade)
     */
    public List<PageAnalysis> getPages() {
        return pages;
    }

    /**
     * @return highest passing average page duration in ms, or null (used by the stand-in's
     *         analysis facade)
     */
    public Double getPageDurationGoal() {
        return pageDurationGoal;
    }
}
