/*
 * Builds the user-capacity report section. The constructor stores the repository path and test ID,
 * takes the report data service from the registry, then calls initialize. Initialize looks up the
 * matching test result and the metrics, and passes both to a nested data provider. The provider
 * groups metric data points by user count into one record per level, sorts the records, and
 * publishes string, integer and list entries for the template. From those records it picks the
 * highest user level and the level with the best throughput per user, then writes a text summary
 * comparing their response times.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.MetricsDataDTO;
import com.peltanor.reporting.api.dto.TestResultDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * User Capacity section report.
 *
 * Provides user capacity analysis including maximum capacity reached
 * and scalability metrics based on different user loads.
 */
public class UserCapacitySection extends CompoundSection {

    /** Section identifier. */
    public static final String SECTION_ID = "user-capacity";

    /** Repository path. */
    private final String repositoryPath;

    /** Test ID. */
    private final String testId;

    /** Report data service. */
    private final IReportDataService reportService;

    /**
     * Constructor.
     *
     * @param parent parent section
     * @param repositoryPath repository path
     * @param testId test ID
     * @throws ReportDataException if creation fails
     */
    public UserCapacitySection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);

        this.repositoryPath = repositoryPath;
        this.testId = testId;
        // All three fields are assigned before initialize is called, because initialize reads
        // repositoryPath, testId and reportService.
        this.reportService = ReportDataServiceRegistry.getInstance().getReportDataService();

        initialize();
    }

    /**
     * Initializes the section with data.
     */
    @Override
    public void initialize() {
        super.initialize();

        try {
            // Get test result data
            TestResultDTO testResult = findTestResult();

            // Get metrics data for capacity analysis
            MetricsDataDTO metrics = reportService.getMetricsData(repositoryPath, testId);

            // Create data provider
            UserCapacityDataProvider dataProvider = new UserCapacityDataProvider(this);
            // The provider is filled before it is attached, so if filling it throws, no provider
            // is set on the section.
            dataProvider.initialize(testResult, metrics);
            setDataProvider(dataProvider);

        } catch (ReportDataException e) {
            // The overriding initialize declares no checked exceptions, so ReportDataException is
            // wrapped; constructor callers receive a RuntimeException rather than a
            // ReportDataException.
            throw new RuntimeException("Failed to initialize UserCapacitySection", e);
        }
    }

    /**
     * Finds test result by ID.
     */
    private TestResultDTO findTestResult() throws ReportDataException {
        // Linear scan in which the first result whose ID equals testId wins; an empty list falls
        // straight through to the exception.
        List<TestResultDTO> results = reportService.getTestResults(repositoryPath);
        for (TestResultDTO result : results) {
            if (result.getId().equals(testId)) {
                return result;
            }
        }
        throw new ReportDataException("Test result not found: " + testId);
    }

    @Override
    public String getTemplateFilename() {
        return "user-capacity.ftl";
    }

    @Override
    public String getTitle() {
        return "User Capacity Analysis";
    }

    /**
     * User Capacity data provider.
     */
    private static class UserCapacityDataProvider extends ReportSectionDataProvider {

        /**
         * Constructor.
         *
         * @param section parent section
         */
        public UserCapacityDataProvider(IReportSection section) {
            super(section);
        }

        /**
         * Initializes the data provider with capacity metrics.
         *
         * @param testResult test result data
         * @param metrics metrics data
         * @throws ReportDataException if initialization fails
         */
        public void initialize(TestResultDTO testResult, MetricsDataDTO metrics)
                throws ReportDataException {

            // Basic section information
            addString("section.title", "User Capacity Analysis");
            addString("section.id", SECTION_ID);
            addString("test.name", testResult.getName());
            addString("test.id", testResult.getId());

            // Analyze user capacity levels from metrics
            List<UserCapacityData> capacityData = analyzeUserCapacity(metrics);

            // Calculate capacity metrics
            int maxUsers = 0;
            // Since capacityData is sorted ascending with unique levels, the last record ends as
            // maxUsers, and maxThroughput is the throughput at that level.
            double maxThroughput = 0;
            double optimalUsers = 0;
            double optimalThroughput = 0;

            for (UserCapacityData data : capacityData) {
                if (data.userLevel > maxUsers) {
                    maxUsers = data.userLevel;
                    maxThroughput = data.throughput;
                }

                // Find optimal point where throughput/user is highest
                double throughputPerUser = data.throughput / data.userLevel;
                // The best ratio so far is recomputed from the stored pair, and is 0 before any
                // level is chosen. Levels 10 (throughput 50) and 20 (throughput 80) give 5 then 4,
                // so 10 stays optimal. Because the comparison is strict, ties keep the lower
                // level, and if every throughput is 0 optimalUsers stays 0.
                double optimalPerUser = optimalUsers > 0 ? optimalThroughput / optimalUsers : 0;

                if (throughputPerUser > optimalPerUser) {
                    optimalUsers = data.userLevel;
                    optimalThroughput = data.throughput;
                }
            }

            // Add capacity results
            addInteger("capacity.maxUsers", maxUsers);
            addString("capacity.maxThroughput", String.format("%.2f", maxThroughput));
            // optimalUsers only ever holds an int user level, so this cast loses nothing.
            addInteger("capacity.optimalUsers", (int) optimalUsers);
            addString("capacity.optimalThroughput", String.format("%.2f", optimalThroughput));

            // Capacity progression data
            List<String> userLevels = new ArrayList<>();
            List<String> throughputs = new ArrayList<>();
            List<String> responseTimes = new ArrayList<>();
            List<String> errorRates = new ArrayList<>();

            // All four lists are filled in the same sorted order, so index i refers to the same
            // user level in each.
            for (UserCapacityData data : capacityData) {
                userLevels.add(String.valueOf(data.userLevel));
                throughputs.add(String.format("%.2f", data.throughput));
                // Response times keep three decimals; throughput and error rate keep two.
                responseTimes.add(String.format("%.3f", data.avgResponseTime));
                errorRates.add(String.format("%.2f", data.errorRate));
            }

            addStringList("capacity.userLevels", userLevels);
            addStringList("capacity.throughputs", throughputs);
            addStringList("capacity.responseTimes", responseTimes);
            addStringList("capacity.errorRates", errorRates);

            // Capacity analysis
            String analysis = analyzeCapacityTrends(capacityData, maxUsers, optimalUsers);
            addString("capacity.analysis", analysis);
        }

        /**
         * Analyzes user capacity from metrics data.
         */
        private List<UserCapacityData> analyzeUserCapacity(MetricsDataDTO metrics) {
            List<UserCapacityData> capacityData = new ArrayList<>();

            // Collect data for each user level
            for (MetricsDataDTO.MetricSeriesDTO series : metrics.getMetricSeries()) {
                String metricName = series.getMetricName();

                for (MetricsDataDTO.DataPointDTO point : series.getDataPoints()) {
                    int userLevel = point.getUserCount();
                    // Skipping non-positive user counts keeps the per-user division in initialize
                    // from dividing by zero.
                    if (userLevel <= 0) continue;

                    // Points from different series with the same user count merge into one record.
                    // A later point at the same level in the same series overwrites the earlier
                    // value.
                    UserCapacityData data = findOrCreateCapacityData(capacityData, userLevel);
                    double value = point.getValue();

                    // Assign metric to appropriate field based on metric name
                    if (metricName.contains("Pages/sec") || metricName.contains("Throughput")) {
                        data.throughput = value;
                    } else if (metricName.contains("Duration") || metricName.contains("Response Time")) {
                        data.avgResponseTime = value;
                    } else if (metricName.contains("Error") || metricName.contains("Failure")) {
                        data.errorRate = value;
                    }
                }
            }

            // Sort by user level
            capacityData.sort((a, b) -> Integer.compare(a.userLevel, b.userLevel));

            return capacityData;
        }

        /**
         * Finds or creates capacity data for a specific user level.
         */
        private UserCapacityData findOrCreateCapacityData(List<UserCapacityData> list, int userLevel) {
            // Linear search over the records, so cost grows with the square of the number of
            // distinct levels.
            for (UserCapacityData data : list) {
                if (data.userLevel == userLevel) {
                    return data;
                }
            }
            UserCapacityData newData = new UserCapacityData(userLevel);
            list.add(newData);
            return newData;
        }

        /**
         * Analyzes capacity trends and generates insights.
         */
        private String analyzeCapacityTrends(List<UserCapacityData> data, int maxUsers, double optimalUsers) {
            StringBuilder analysis = new StringBuilder();

            // The first two sentences are always written; the degradation sentence is added only
            // when the peak level exceeds the optimal one.
            analysis.append("The system was tested with up to ").append(maxUsers).append(" concurrent users. ");
            analysis.append("Optimal performance was observed at ").append((int) optimalUsers).append(" users. ");

            // Check for performance degradation
            if (maxUsers > optimalUsers) {
                // With no data, both values are 0 and this block is skipped. If optimalUsers is 0
                // while maxUsers is above it, the lookup for level 0 finds nothing, degradation is
                // 0 and the text says the system scaled well.
                double degradation = calculateDegradation(data, (int) optimalUsers, maxUsers);
                // Above 20 percent the text includes the rounded figure; above 10 it is
                // "moderate"; otherwise it reports good scaling.
                if (degradation > 20) {
                    analysis.append("Significant performance degradation (")
                           .append(String.format("%.0f%%", degradation))
                           .append(") was observed beyond the optimal user count.");
                } else if (degradation > 10) {
                    analysis.append("Moderate performance degradation was observed at higher user loads.");
                } else {
                    analysis.append("The system scaled well with minimal performance degradation.");
                }
            }

            return analysis.toString();
        }

        /**
         * Calculates performance degradation between optimal and max user levels.
         */
        private double calculateDegradation(List<UserCapacityData> data, int optimalUsers, int maxUsers) {
            UserCapacityData optimal = null;
            UserCapacityData max = null;

            for (UserCapacityData item : data) {
                // These are two separate checks rather than else-if, so one record can match both
                // levels when they are equal.
                if (item.userLevel == optimalUsers) {
                    optimal = item;
                }
                if (item.userLevel == maxUsers) {
                    max = item;
                }
            }

            // Returns 0 if either level is missing or the optimal response time is 0, which avoids
            // dividing by zero. For example, 0.5 at optimal and 0.8 at max give (0.3 / 0.5) * 100
            // = 60.
            if (optimal != null && max != null && optimal.avgResponseTime > 0) {
                double degradation = ((max.avgResponseTime - optimal.avgResponseTime) / optimal.avgResponseTime) * 100;
                // Improvements are not reported as negative degradation
                return Math.max(0.0, degradation);
            }

            return 0;
        }
    }

    /**
     * Helper class to store capacity data for each user level.
     */
    private static class UserCapacityData {
        /**
         * userLevel is the grouping key; metric fields that no series sets for that level stay at
         * 0.
         */
        int userLevel;
        double throughput;
        double avgResponseTime;
        double errorRate;

        UserCapacityData(int userLevel) {
            this.userLevel = userLevel;
        }
    }
}
