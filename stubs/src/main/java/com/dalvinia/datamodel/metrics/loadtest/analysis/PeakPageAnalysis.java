// Stand-in for the load-testing host API, written from this project's calls.
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import java.util.List;

/**
 * The pages at the peak user level, slowest first.
 */
public class PeakPageAnalysis {

    private final List<PageAnalysis> pageAnalyses;

    PeakPageAnalysis(List<PageAnalysis> pageAnalyses) {
        this.pageAnalyses = List.copyOf(pageAnalyses);
    }

    public List<PageAnalysis> getPageAnalyses() {
        return pageAnalyses;
    }
}
