// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

/**
 * A row of values read from a repository file.
 */
public class Sample implements ISample {

    private final Object[] values;

    Sample(Object[] values) {
        this.values = values;
    }

    @Override
    public Object getMetric(int index) {
        return values[index];
    }
}
