package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.List;

public class SlowestPagesSection extends CompoundSection {
    public static final String SECTION_ID = "slowest-pages";

    /**
     * Sets the ID, report and parent, and a data provider with one row per page from the report
     * data service: "pages.count" and "pages.0", "pages.1"... (page, test case, average and maximum
     * duration in seconds, hits).
     */
    public SlowestPagesSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        // The parent must not be null, because the report is read from it before anything else is
        // set.
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        ReportSectionDataProvider provider = new ReportSectionDataProvider(this);
        int row = 0;
        for (AnalysisDataDTO.PagePerformanceDTO page : ReportDataServiceRegistry.getInstance()
                .getReportDataService().getAnalysisData(repositoryPath, testId).getSlowestPages()) {
            provider.addStringList("pages." + row++, List.of(page.getPageName(), page.getTestcaseName(),
                    String.format("%.2f", page.getAverageDuration()), String.format("%.2f", page.getMaxDuration()),
                    String.valueOf(page.getHitCount())));
        }
        provider.addInteger("pages.count", row);
        setDataProvider(provider);
    }

    @Override
    public String getTemplateFilename() {
        return "slowest-pages.ftl";
    }
}
