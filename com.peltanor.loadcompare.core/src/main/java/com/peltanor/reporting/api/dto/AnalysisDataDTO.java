/*
 * Carries the analysis summary of one test as plain fields with setters and mostly getters, plus
 * five static nested DTOs: page durations, user capacity, errors, server metrics and page
 * performance. Nested DTOs and lists are held by reference: setters store what they are given and
 * getters return the same object, so a change made on either side shows on both. Top-level summary
 * values are Strings, so their format is whatever the filler wrote. The nested DTOs use double and
 * int fields that start at 0.
 */
package com.peltanor.reporting.api.dto;

import java.util.List;
import java.util.Map;

/**
 * Analysis summary of one test. The summary values are kept as the text the analysis gives
 * them in; every field is null until set.
 */
public class AnalysisDataDTO {

    private String testId;
    private String testName;
    /**
     * startTime and duration are stored as given; this class enforces no format or unit on them.
     */
    private String startTime;
    private String duration;
    /**
     * The counts are strings as well, so nothing here checks that they hold numbers; any parsing
     * is left to whoever reads them.
     */
    private String totalHits;
    private String totalFailures;
    private String totalRepeats;
    private String maxUsers;
    private String peakHitsPerSecond;
    private String peakTransferSpeed;
    /**
     * Null until set, so a reader must check it before using its numbers.
     */
    private PerformanceSummaryDTO performanceSummary;
    private UserCapacityDTO userCapacity;
    /**
     * The lists may be null, empty or hold duplicates; nothing here validates or limits them.
     */
    private List<ErrorSummaryDTO> errors;
    private List<ServerMetricsDTO> serverMetrics;
    /**
     * Kept in the order the setter received; this class does not sort it.
     */
    private List<PagePerformanceDTO> slowestPages;

    public void setTestId(String testId) {
        this.testId = testId;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(String totalHits) {
        this.totalHits = totalHits;
    }

    public String getTotalFailures() {
        return totalFailures;
    }

    public void setTotalFailures(String totalFailures) {
        this.totalFailures = totalFailures;
    }

    public String getTotalRepeats() {
        return totalRepeats;
    }

    public void setTotalRepeats(String totalRepeats) {
        this.totalRepeats = totalRepeats;
    }

    public String getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(String maxUsers) {
        this.maxUsers = maxUsers;
    }

    public String getPeakHitsPerSecond() {
        return peakHitsPerSecond;
    }

    public void setPeakHitsPerSecond(String peakHitsPerSecond) {
        this.peakHitsPerSecond = peakHitsPerSecond;
    }

    public String getPeakTransferSpeed() {
        return peakTransferSpeed;
    }

    public void setPeakTransferSpeed(String peakTransferSpeed) {
        this.peakTransferSpeed = peakTransferSpeed;
    }

    public PerformanceSummaryDTO getPerformanceSummary() {
        return performanceSummary;
    }

    public void setPerformanceSummary(PerformanceSummaryDTO performanceSummary) {
        this.performanceSummary = performanceSummary;
    }

    public UserCapacityDTO getUserCapacity() {
        return userCapacity;
    }

    public void setUserCapacity(UserCapacityDTO userCapacity) {
        this.userCapacity = userCapacity;
    }

    public List<ErrorSummaryDTO> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorSummaryDTO> errors) {
        this.errors = errors;
    }

    public List<ServerMetricsDTO> getServerMetrics() {
        return serverMetrics;
    }

    public void setServerMetrics(List<ServerMetricsDTO> serverMetrics) {
        this.serverMetrics = serverMetrics;
    }

    public List<PagePerformanceDTO> getSlowestPages() {
        return slowestPages;
    }

    public void setSlowestPages(List<PagePerformanceDTO> slowestPages) {
        this.slowestPages = slowestPages;
    }

    /**
     * Page durations (in seconds) and performance goal counts.
     */
    public static class PerformanceSummaryDTO {

        /**
         * Durations are doubles that start at 0.0, so an unset summary reads as zero-second pages
         * rather than as missing data.
         */
        private double averagePageDuration;
        private double maxPageDuration;
        private double averageWaitTime;
        /**
         * Goal counts start at 0. Passed and failed are set separately, so their sum is not
         * checked against any total.
         */
        private int performanceGoalsPassed;
        private int performanceGoalsFailed;

        public double getAveragePageDuration() {
            return averagePageDuration;
        }

        public void setAveragePageDuration(double averagePageDuration) {
            this.averagePageDuration = averagePageDuration;
        }

        public double getMaxPageDuration() {
            return maxPageDuration;
        }

        public void setMaxPageDuration(double maxPageDuration) {
            this.maxPageDuration = maxPageDuration;
        }

        public void setAverageWaitTime(double averageWaitTime) {
            this.averageWaitTime = averageWaitTime;
        }

        public int getPerformanceGoalsPassed() {
            return performanceGoalsPassed;
        }

        public void setPerformanceGoalsPassed(int performanceGoalsPassed) {
            this.performanceGoalsPassed = performanceGoalsPassed;
        }

        public int getPerformanceGoalsFailed() {
            return performanceGoalsFailed;
        }

        public void setPerformanceGoalsFailed(int performanceGoalsFailed) {
            this.performanceGoalsFailed = performanceGoalsFailed;
        }
    }

    /**
     * Estimated user capacity and how it was estimated.
     */
    public static class UserCapacityDTO {

        /**
         * 0 until set, so an unset estimate cannot be told apart from a capacity of zero users.
         */
        private int estimatedCapacity;
        private String capacityMethod;
        /**
         * Untyped values keyed by name, stored by reference, and null until set.
         */
        private Map<String, Object> capacityDetails;

        public int getEstimatedCapacity() {
            return estimatedCapacity;
        }

        public void setEstimatedCapacity(int estimatedCapacity) {
            this.estimatedCapacity = estimatedCapacity;
        }

        public String getCapacityMethod() {
            return capacityMethod;
        }

        public void setCapacityMethod(String capacityMethod) {
            this.capacityMethod = capacityMethod;
        }

        public void setCapacityDetails(Map<String, Object> capacityDetails) {
            this.capacityDetails = capacityDetails;
        }
    }

    /**
     * One kind of error seen during the test.
     */
    public static class ErrorSummaryDTO {

        /**
         * errorType and severity are free-form strings; no fixed set of values is enforced here.
         */
        private String errorType;
        private String description;
        /**
         * count starts at 0; firstOccurrence is free text with no enforced format.
         */
        private int count;
        private String firstOccurrence;
        private String severity;

        public String getErrorType() {
            return errorType;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setFirstOccurrence(String firstOccurrence) {
            this.firstOccurrence = firstOccurrence;
        }

        public String getSeverity() {
            return severity;
        }

        public void setSeverity(String severity) {
            this.severity = severity;
        }
    }

    /**
     * Average and maximum of one metric of one monitored server.
     */
    public static class ServerMetricsDTO {

        /**
         * Holds one server and one metric, so a server with several metrics needs one entry per
         * metric.
         */
        private String serverName;
        private String metricName;
        /**
         * averageValue and maxValue carry no unit of their own; the unit string supplies it, and
         * nothing checks that the maximum is at least the average.
         */
        private double averageValue;
        private double maxValue;
        private String unit;

        public String getServerName() {
            return serverName;
        }

        public void setServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getMetricName() {
            return metricName;
        }

        public void setMetricName(String metricName) {
            this.metricName = metricName;
        }

        public double getAverageValue() {
            return averageValue;
        }

        public void setAverageValue(double averageValue) {
            this.averageValue = averageValue;
        }

        public double getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(double maxValue) {
            this.maxValue = maxValue;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }

    /**
     * Durations (in seconds) and hit count of one page.
     */
    public static class PagePerformanceDTO {

        private String pageName;
        /**
         * Stored alongside pageName, so two pages with the same name in different test cases can
         * be told apart.
         */
        private String testcaseName;
        /**
         * Durations start at 0.0; hitCount is an int, so it cannot hold counts above
         * Integer.MAX_VALUE.
         */
        private double averageDuration;
        private double maxDuration;
        private int hitCount;

        public String getPageName() {
            return pageName;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }

        public String getTestcaseName() {
            return testcaseName;
        }

        public void setTestcaseName(String testcaseName) {
            this.testcaseName = testcaseName;
        }

        public double getAverageDuration() {
            return averageDuration;
        }

        public void setAverageDuration(double averageDuration) {
            this.averageDuration = averageDuration;
        }

        public double getMaxDuration() {
            return maxDuration;
        }

        public void setMaxDuration(double maxDuration) {
            this.maxDuration = maxDuration;
        }

        public int getHitCount() {
            return hitCount;
        }

        public void setHitCount(int hitCount) {
            this.hitCount = hitCount;
        }
    }
}
