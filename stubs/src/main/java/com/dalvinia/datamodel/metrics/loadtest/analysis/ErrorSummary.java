// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

/**
 * One kind of error seen during a test run.
 */
public class ErrorSummary {

    private final String type;
    private final String description;
    private final int count;
    private final long firstTime;

    /**
     * @param firstTime epoch milliseconds of the first occurrence
     */
    public ErrorSummary(String type, String description, int count, long firstTime) {
        this.type = type;
        this.description = description;
        this.count = count;
        this.firstTime = firstTime;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    /**
     * @return epoch milliseconds of the first occurrence
     */
    public long getFirstTime() {
        return firstTime;
    }
}
