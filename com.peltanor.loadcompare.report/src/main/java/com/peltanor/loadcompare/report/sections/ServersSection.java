/*
 * Builds the servers section from the server metrics in the test's analysis data, turning each
 * metric into one five-field string row in a generic provider for servers.ftl and recording how
 * many rows were written.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.List;

public class ServersSection extends CompoundSection {
    public static final String SECTION_ID = "servers";

    /**
     * Sets the ID, report and parent, and a data provider with one row per server metric from the
     * report data service: "servers.count" and "servers.0", "servers.1"... (server, metric,
     * average, maximum, unit).
     */
    public ServersSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        ReportSectionDataProvider provider = new ReportSectionDataProvider(this);
        int row = 0;
        for (AnalysisDataDTO.ServerMetricsDTO metric : ReportDataServiceRegistry.getInstance()
                .getReportDataService().getAnalysisData(repositoryPath, testId).getServerMetrics()) {
            // row++ uses the current value before incrementing, so two metrics give "servers.0"
            // and "servers.1" and leave row at 2 for "servers.count"; averages and maxima are
            // rounded to two decimals, and List.of rejects null fields.
            provider.addStringList("servers." + row++, List.of(metric.getServerName(), metric.getMetricName(),
                    String.format("%.2f", metric.getAverageValue()), String.format("%.2f", metric.getMaxValue()),
                    metric.getUnit()));
        }
        provider.addInteger("servers.count", row);
        setDataProvider(provider);
    }

    @Override
    public String getTemplateFilename() {
        return "servers.ftl";
    }
}
