// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * A monitored server of a test result and its metric set over time.
 */
public class ServerAnalysis {

    private final String name;
    private final MetricSet metricSet;

    public ServerAnalysis(String name, MetricSet metricSet) {
        this.name = name;
        this.metricSet = metricSet;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the definition of the server's set; its set id finds the set in the result's map
     */
    public MetricSetDefinition getServerDefinition() {
        return metricSet.getDefinition();
    }

    public MetricSet getMetricSet() {
        return metricSet;
    }

    public MetricSetDefinition getMetricSetDefinition() {
        return metricSet.getDefinition();
    }
}
