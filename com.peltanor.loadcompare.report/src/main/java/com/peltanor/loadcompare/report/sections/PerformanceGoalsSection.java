/*
 * Builds the performance-goals section: the constructor fetches the test's analysis data once,
 * takes its performance summary and stores the passed and failed goal counts as integers and both
 * page durations as formatted strings in a generic provider for performance-goals.ftl.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;

public class PerformanceGoalsSection extends CompoundSection {
    public static final String SECTION_ID = "performance-goals";

    /**
     * Sets the ID, report and parent, and a data provider with the test's goal counts and page
     * durations (in seconds) from the report data service.
     */
    public PerformanceGoalsSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        AnalysisDataDTO.PerformanceSummaryDTO summary = ReportDataServiceRegistry.getInstance()
                .getReportDataService().getAnalysisData(repositoryPath, testId).getPerformanceSummary();
        ReportSectionDataProvider provider = new ReportSectionDataProvider(this);
        provider.addInteger("goals.passed", summary.getPerformanceGoalsPassed());
        provider.addInteger("goals.failed", summary.getPerformanceGoalsFailed());
        // Durations are rounded to three decimals in the default locale, e.g. 1.23456 becomes
        // "1.235", while the goal counts above stay integers.
        provider.addString("goals.averagePageDuration", String.format("%.3f", summary.getAveragePageDuration()));
        provider.addString("goals.maxPageDuration", String.format("%.3f", summary.getMaxPageDuration()));
        setDataProvider(provider);
    }

    @Override
    public String getTemplateFilename() {
        return "performance-goals.ftl";
    }
}
