// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

/**
 * One metric (one column) of a metric set, known by its display name.
 */
public class MetricDefinition {

    private final String name;

    MetricDefinition(String name) {
        this.name = name;
    }

    /**
     * @return the display name, e.g. "Hits/sec"
     */
    public String getName() {
        return name;
    }
}
