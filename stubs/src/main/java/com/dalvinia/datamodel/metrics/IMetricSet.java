// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics;

import java.util.List;

/**
 * A table of samples, one per row, whose columns a {@link MetricSetDefinition} describes.
 */
public interface IMetricSet {

    int getNumberSamples();

    ISample getSample(int index);

    List<ISample> getSampleList();
}
