// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

import java.util.List;

/**
 * The metrics the project refers to by constant. A column whose header is one of these names
 * gets the constant as its definition, so it can be found by identity.
 */
public final class PredefinedMetricDefinition extends MetricDefinition {

    public static final PredefinedMetricDefinition USER_LEVEL = new PredefinedMetricDefinition("User Level");
    public static final PredefinedMetricDefinition HITS = new PredefinedMetricDefinition("Hits");
    public static final PredefinedMetricDefinition HITS_SEC = new PredefinedMetricDefinition("Hits/sec");
    public static final PredefinedMetricDefinition PAGES_PER_SEC = new PredefinedMetricDefinition("Pages/second");
    public static final PredefinedMetricDefinition AVG_DUR = new PredefinedMetricDefinition("Avg Dur");
    public static final PredefinedMetricDefinition AVG_PAGE_DUR = new PredefinedMetricDefinition("Avg Page Dur");
    public static final PredefinedMetricDefinition MAX_PAGE_DUR = new PredefinedMetricDefinition("Max Page Dur");
    public static final PredefinedMetricDefinition PAGE_AVERAGE_WAIT_TIME = new PredefinedMetricDefinition("Page Avg Wait Time");
    public static final PredefinedMetricDefinition PAGES_COMPLETED = new PredefinedMetricDefinition("Pages Completed");
    public static final PredefinedMetricDefinition PAGE_FAILURE_RATE = new PredefinedMetricDefinition("Page Failure Rate");
    public static final PredefinedMetricDefinition BANDWIDTH_OUT = new PredefinedMetricDefinition("Bandwidth Out");
    public static final PredefinedMetricDefinition ERRORS = new PredefinedMetricDefinition("Errors");
    public static final PredefinedMetricDefinition CPU_PCT = new PredefinedMetricDefinition("CPU %");
    public static final PredefinedMetricDefinition MEMORY_PCT = new PredefinedMetricDefinition("OS Memory %");

    private static final List<PredefinedMetricDefinition> ALL = List.of(USER_LEVEL, HITS, HITS_SEC, PAGES_PER_SEC,
            AVG_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR, PAGE_AVERAGE_WAIT_TIME, PAGES_COMPLETED, PAGE_FAILURE_RATE,
            BANDWIDTH_OUT, ERRORS, CPU_PCT, MEMORY_PCT);

    private PredefinedMetricDefinition(String name) {
        super(name);
    }

    /**
     * @return the constant with this display name, or null if there is none
     */
    static PredefinedMetricDefinition named(String name) {
        for (PredefinedMetricDefinition definition : ALL) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }
}
