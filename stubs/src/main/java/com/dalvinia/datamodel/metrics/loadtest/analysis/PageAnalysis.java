// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.Locale;

/**
 * Figures of one page at the peak user level.
 */
public class PageAnalysis {

    private final String pageName;
    private final String testcaseName;
    /** Milliseconds; the facade orders pages by it. */
    final double averageDuration;
    private final double maximumDuration;
    private final int repeats;

    /**
     * @param averageDuration milliseconds
     * @param maximumDuration milliseconds
     * @param repeats how often the page completed
     */
    public PageAnalysis(String pageName, String testcaseName, double averageDuration, double maximumDuration,
            int repeats) {
        this.pageName = pageName;
        this.testcaseName = testcaseName;
        this.averageDuration = averageDuration;
        this.maximumDuration = maximumDuration;
        this.repeats = repeats;
    }

    public String getPageName() {
        return pageName;
    }

    public String getTestcaseName() {
        return testcaseName;
    }

    /**
     * @return the average duration in seconds, e.g. "3.83s"
     */
    public String getAverageDuration() {
        return String.format(Locale.ROOT, "%.2fs", averageDuration / 1000.0);
    }

    /**
     * @return the maximum duration in seconds, e.g. "9.12s"
     */
    public String getMaximumDuration() {
        return String.format(Locale.ROOT, "%.2fs", maximumDuration / 1000.0);
    }

    public int getRepeats() {
        return repeats;
    }
}
