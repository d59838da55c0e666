package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.reporting.api.ReportDataException;

public class DetailedMetricsSection extends CompoundSection {
    public static final String SECTION_ID = "detailed-metrics";

    /**
     * Only the ID, report and parent are set here, and no data provider is attached in this
     * constructor.
     */
    public DetailedMetricsSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        // The parent must not be null, because the report is read from it before anything else is
        // set.
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        // Basic setup only
    }

    @Override
    public String getTemplateFilename() {
        return "detailed-metrics.ftl";
    }
}
