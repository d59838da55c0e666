// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Analysis of one test result. The summary figures are computed from the result's user-level
 * set on each call: a user level lasts from the previous level's Time (0 for the first) to its
 * own, so a total is the sum of rate times level length. Counts come back comma-grouped, rates
 * with one decimal, start time and duration as plain milliseconds.
 */
public class LoadtestAnalysisFacade {

    private final LoadtestResult result;

    public LoadtestAnalysisFacade(LoadtestResult result) {
        this.result = result;
    }

    public MetricSetDefinition getUserLevelMetricSetDefinition() {
        return result.getUserLevelMetricSet().getDefinition();
    }

    /**
     * @return one sample per user level, in user-level order
     */
    public IMetricSet getUserLevelMetricSet() {
        return result.getUserLevelMetricSet();
    }

    public String getName() {
        return result.getName();
    }

    /**
     * @return epoch milliseconds as digits
     */
    public String getStartTime() {
        return String.valueOf(result.getStartTime());
    }

    /**
     * @return milliseconds as digits
     */
    public String getDuration() {
        return String.valueOf(result.getDuration());
    }

    /**
     * @return hits over all user levels, e.g. "2,345,678", or null without a Hits/sec column
     */
    public String getTotalHits() {
        return count(total("Hits/sec", null, 1.0));
    }

    /**
     * @return failed pages over all user levels (pages per second times the page failure rate),
     *         or null without those columns
     */
    public String getTotalFailures() {
        return count(total("Pages/second", "Page Failure Rate", 1.0));
    }

    /**
     * @return completed test cases over all user levels, or null without a Cases/min column
     */
    public String getTotalRepeats() {
        return count(total("Cases/min", null, 60.0));
    }

    public String getMaxUsers() {
        return String.valueOf(result.getMaxUsers());
    }

    public int getMaxUsersValue() {
        return result.getMaxUsers();
    }

    /**
     * @return the highest Hits/sec of the user levels, e.g. "685.6", or null
     */
    public String getPeakHitsSec() {
        return decimal(peak("Hits/sec"), 1.0, "");
    }

    /**
     * @return the highest Cases/min of the user levels, e.g. "41.3", or null
     */
    public String getPeakCasesMin() {
        return decimal(peak("Cases/min"), 1.0, "");
    }

    /**
     * @return the highest Bandwidth Out of the user levels (bytes/s) in megabits per second,
     *         e.g. "338.9 Mbps", or null
     */
    public String getPeakTransferSpeed() {
        return decimal(peak("Bandwidth Out"), 8.0 / 1_000_000.0, " Mbps");
    }

    public List<ServerAnalysis> getServers() {
        return result.getServers();
    }

    public List<ErrorSummary> getErrors() {
        return result.getErrors();
    }

    /**
     * @return per user level whether its Avg Page Dur met the result's page duration goal, or
     *         null when the result has no goal or no Avg Page Dur column
     */
    public PerformanceGoalSummary getPerformanceGoalSummary() {
        Double goal = result.getPageDurationGoal();
        MetricSet set = result.getUserLevelMetricSet();
        int index = set.getDefinition().findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
        if (goal == null || index < 0) {
            return null;
        }
        List<UserLevelGoalSummary> summaries = new ArrayList<>();
        for (ISample sample : set.getSampleList()) {
            Number duration = (Number) sample.getMetric(index);
            summaries.add(new UserLevelGoalSummary(duration != null && duration.doubleValue() <= goal));
        }
        return new PerformanceGoalSummary(summaries);
    }

    /**
     * @return the pages at the peak user level ordered by average page duration, slowest first,
     *         or null for any other metric
     */
    public PeakPageAnalysis getPeakPageAnalysis(PredefinedMetricDefinition metric) {
        if (metric != PredefinedMetricDefinition.AVG_PAGE_DUR) {
            return null;
        }
        List<PageAnalysis> pages = new ArrayList<>(result.getPages());
        pages.sort(Comparator.comparingDouble((PageAnalysis page) -> page.averageDuration).reversed());
        return new PeakPageAnalysis(pages);
    }

    /**
     * Sum over the user levels of column value times level length in seconds, times the
     * fraction column if one is given, divided by perSeconds.
     *
     * @return the sum, or null when a column is missing
     */
    private Double total(String column, String fractionColumn, double perSeconds) {
        MetricSet set = result.getUserLevelMetricSet();
        MetricSetDefinition definition = set.getDefinition();
        int timeIndex = definition.findDefinitionIndex("Time");
        int valueIndex = definition.findDefinitionIndex(column);
        int fractionIndex = fractionColumn != null ? definition.findDefinitionIndex(fractionColumn) : -1;
        if (valueIndex < 0 || (fractionColumn != null && fractionIndex < 0)) {
            return null;
        }
        double sum = 0;
        long levelStart = 0;
        for (ISample sample : set.getSampleList()) {
            Long levelEnd = (Long) sample.getMetric(timeIndex);
            if (levelEnd == null) {
                continue;
            }
            Number value = (Number) sample.getMetric(valueIndex);
            Number fraction = fractionIndex >= 0 ? (Number) sample.getMetric(fractionIndex) : Double.valueOf(1.0);
            if (value != null && fraction != null) {
                sum += value.doubleValue() * fraction.doubleValue() * (levelEnd - levelStart) / 1000.0;
            }
            levelStart = levelEnd;
        }
        return sum / perSeconds;
    }

    /**
     * @return the highest value of the column over the user levels, or null
     */
    private Double peak(String column) {
        MetricSet set = result.getUserLevelMetricSet();
        int index = set.getDefinition().findDefinitionIndex(column);
        if (index < 0) {
            return null;
        }
        Double peak = null;
        for (ISample sample : set.getSampleList()) {
            Number value = (Number) sample.getMetric(index);
            if (value != null && (peak == null || value.doubleValue() > peak)) {
                peak = value.doubleValue();
            }
        }
        return peak;
    }

    private static String count(Double value) {
        return value != null ? String.format(Locale.US, "%,d", Math.round(value)) : null;
    }

    private static String decimal(Double value, double factor, String unit) {
        return value != null ? String.format(Locale.ROOT, "%.1f", value * factor) + unit : null;
    }
}
