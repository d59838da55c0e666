// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The metric sets of a test result by set id: the user-level set and one set per server.
 */
public class MetricSetMap {

    /** Sorted by id; concurrent because pruneEmptySets may run while other threads read. */
    private final Map<Integer, IMetricSet> sets;

    public MetricSetMap(Map<Integer, IMetricSet> sets) {
        this.sets = new ConcurrentSkipListMap<>(sets);
    }

    public Set<Integer> getSetIds() {
        return Collections.unmodifiableSet(sets.keySet());
    }

    /**
     * @return the set with this id, or null
     */
    public IMetricSet getSet(int setId) {
        return sets.get(setId);
    }

    /**
     * Drops the sets that have no samples.
     */
    public void pruneEmptySets() {
        sets.values().removeIf(set -> set.getNumberSamples() == 0);
    }
}
