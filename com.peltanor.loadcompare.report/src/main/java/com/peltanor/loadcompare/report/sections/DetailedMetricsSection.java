/*
 * Builds the detailed-metrics section by reading every metric series of one test from the shared
 * report data service and flattening it into a generic provider for detailed-metrics.ftl. All the
 * work happens in the constructor: one pass fills the name list, the user-level set and one
 * formatted value per sample, and the provider is attached after both lists are added.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.MetricsDataDTO;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DetailedMetricsSection extends CompoundSection {
    public static final String SECTION_ID = "detailed-metrics";

    /**
     * Sets the ID, report and parent, and a data provider with the test's metric series from the
     * report data service: "metrics.names", "metrics.userLevels" (in the order of the samples) and
     * each value under "series name@user level", e.g. "Hits/sec@100".
     */
    public DetailedMetricsSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        ReportSectionDataProvider provider = new ReportSectionDataProvider(this);
        List<String> names = new ArrayList<>();
        // A LinkedHashSet keeps each user level once, in first-seen order across all series:
        // series A at 10 and 50 users and series B at 50 and 100 give 10, 50, 100.
        Set<String> userLevels = new LinkedHashSet<>();
        for (MetricsDataDTO.MetricSeriesDTO series : ReportDataServiceRegistry.getInstance()
                .getReportDataService().getMetricsData(repositoryPath, testId).getMetricSeries()) {
            names.add(series.getMetricName());
            for (MetricsDataDTO.DataPointDTO point : series.getDataPoints()) {
                userLevels.add(String.valueOf(point.getUserCount()));
                // Values are rounded to two decimals in the default locale, so 3.14159 becomes
                // "3.14" and the decimal separator follows that locale.
                provider.addString(series.getMetricName() + "@" + point.getUserCount(),
                        String.format("%.2f", point.getValue()));
            }
        }
        provider.addStringList("metrics.names", names);
        provider.addStringList("metrics.userLevels", new ArrayList<>(userLevels));
        setDataProvider(provider);
    }

    @Override
    public String getTemplateFilename() {
        return "detailed-metrics.ftl";
    }
}
