// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

/**
 * One row of a metric set.
 */
public interface ISample {

    /**
     * @return the value of the column at this index (Integer for the user level, Long for the
     *         time, Double otherwise), or null when the row has none
     */
    Object getMetric(int index);
}
