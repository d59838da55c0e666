// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * A metric set read from a repository file: its definition and its rows, in file order.
 */
public class MetricSet implements IMetricSet {

    private final MetricSetDefinition definition;
    private final List<ISample> samples;

    /**
     * @param rows one value per column of the definition in each row
     */
    public MetricSet(MetricSetDefinition definition, List<Object[]> rows) {
        this.definition = definition;
        List<ISample> list = new ArrayList<>();
        for (Object[] row : rows) {
            list.add(new Sample(row));
        }
        this.samples = List.copyOf(list);
    }

    public MetricSetDefinition getDefinition() {
        return definition;
    }

    @Override
    public int getNumberSamples() {
        return samples.size();
    }

    @Override
    public ISample getSample(int index) {
        return samples.get(index);
    }

    @Override
    public List<ISample> getSampleList() {
        return samples;
    }
}
