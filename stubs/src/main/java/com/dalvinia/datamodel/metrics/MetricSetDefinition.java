// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a metric set, in sample order, and the set's id in its result's
 * {@link MetricSetMap}.
 */
public class MetricSetDefinition {

    private final int setId;
    private final List<MetricDefinition> definitions;

    /**
     * @param setId id of the set in its result's metric set map
     * @param names column display names; a predefined name gets its constant
     */
    public MetricSetDefinition(int setId, List<String> names) {
        this.setId = setId;
        List<MetricDefinition> list = new ArrayList<>();
        for (String name : names) {
            PredefinedMetricDefinition predefined = PredefinedMetricDefinition.named(name);
            list.add(predefined != null ? predefined : new MetricDefinition(name));
        }
        this.definitions = List.copyOf(list);
    }

    public int getNumberDefinitions() {
        return definitions.size();
    }

    public MetricDefinition getDefinition(int index) {
        return definitions.get(index);
    }

    /**
     * @return the column index of this very definition, or -1
     */
    public int findDefinitionIndex(MetricDefinition definition) {
        return definitions.indexOf(definition);
    }

    /**
     * @return the index of the first column with this display name, or -1
     */
    public int findDefinitionIndex(String name) {
        for (int i = 0; i < definitions.size(); i++) {
            if (definitions.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getSetId() {
        return setId;
    }
}
