/*
 * Builds the error-analysis section for one test: the constructor stores the repository path and
 * test ID, fetches the report data service once and runs initialize(), which loads the test
 * result, analysis and metrics data and passes them to a private provider. That provider filters
 * the analysis error entries and merges them by message into categorised summaries. From these it
 * derives totals, a most-common message, a metrics-based rate, category counts, a top-ten list and
 * a narrative, stored under "errors." keys for errors.ftl. A failed data lookup ends
 * initialization with a RuntimeException.
 */
package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;
import com.peltanor.reporting.api.dto.MetricsDataDTO;
import com.peltanor.reporting.api.dto.TestResultDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorsSection extends CompoundSection {
    public static final String SECTION_ID = "errors";

    /**
     * Assigned before initialize() runs, because it and findTestResult() read these values.
     */
    private final String repositoryPath;
    private final String testId;
    /**
     * Looked up from the registry once per section and reused for every lookup in initialize() and
     * findTestResult().
     */
    private final IReportDataService reportService;

    public ErrorsSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        this.repositoryPath = repositoryPath;
        this.testId = testId;
        this.reportService = ReportDataServiceRegistry.getInstance().getReportDataService();
        // Called last so the fields above are set; data loading therefore happens while the
        // section is constructed.
        initialize();
    }

    @Override
    public void initialize() {
        super.initialize();

        try {
            // Get test data
            TestResultDTO testResult = findTestResult();

            // Get analysis and metrics data
            AnalysisDataDTO analysis = reportService.getAnalysisData(repositoryPath, testId);
            // Error entries come from the analysis data and the error rate from the metrics data,
            // so the error total and the rate rest on separate figures.
            MetricsDataDTO metrics = reportService.getMetricsData(repositoryPath, testId);

            // Create and initialize data provider
            ErrorsDataProvider dataProvider = new ErrorsDataProvider(this);
            dataProvider.initialize(testResult, analysis, metrics);
            setDataProvider(dataProvider);

        } catch (ReportDataException e) {
            // This override declares no checked exception, so a ReportDataException from any
            // lookup is wrapped as unchecked with the original as cause, and no provider is
            // attached.
            throw new RuntimeException("Failed to initialize ErrorsSection", e);
        }
    }

    /**
     * Finds test result for current testId
     */
    private TestResultDTO findTestResult() throws ReportDataException {
        // Scans the results in order and returns the first whose ID equals testId; with no match
        // it throws, which initialize() rethrows unchecked.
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
        return "errors.ftl";
    }

    @Override
    public String getTitle() {
        return "Error Analysis";
    }

    /**
     * Custom data provider for error analysis section
     */
    private static class ErrorsDataProvider extends ReportSectionDataProvider {

        public ErrorsDataProvider(IReportSection section) {
            super(section);
        }

        /**
         * Initialize data provider with processed test data
         */
        public void initialize(TestResultDTO testResult, AnalysisDataDTO analysis,
                MetricsDataDTO metrics) throws ReportDataException {

            // Set basic section information
            addString("section.title", "Error Analysis");
            addString("section.id", SECTION_ID);

            // Set test information
            addString("test.name", testResult.getName());
            addString("test.id", testResult.getId());

            // Calculate error statistics
            List<ErrorInfo> errors = extractErrors(analysis);
            Map<String, ErrorSummary> errorSummaries = summarizeErrors(errors);

            // Add error counts
            int totalErrors = errors.stream().mapToInt(error -> error.count).sum();
            int uniqueErrorTypes = errorSummaries.size();
            String mostCommonError = findMostCommonError(errorSummaries);

            // errors.total sums the counts of kept entries, e.g. 3 + 4 = 7, while
            // errors.uniqueTypes counts distinct messages, so two entries sharing one message give
            // 1.
            addInteger("errors.total", totalErrors);
            addInteger("errors.uniqueTypes", uniqueErrorTypes);
            addString("errors.mostCommon", mostCommonError != null ? mostCommonError : "None");

            // Calculate error rates
            double overallErrorRate = calculateOverallErrorRate(metrics);
            // The rate is already a percentage, so the format only adds two decimals and a percent
            // sign, e.g. 2.5 becomes "2.50%".
            addString("errors.overallRate", String.format("%.2f%%", overallErrorRate));

            // Categorize errors
            Map<String, Integer> errorCategories = categorizeErrors(errorSummaries);
            List<String> categories = new ArrayList<>();
            List<String> counts = new ArrayList<>();

            // Both lists are filled in one pass over the same map, so index i of each refers to
            // the same category; the order follows HashMap iteration and is not sorted.
            for (Map.Entry<String, Integer> entry : errorCategories.entrySet()) {
                categories.add(entry.getKey());
                counts.add(String.valueOf(entry.getValue()));
            }

            addStringList("errors.categories", categories);
            addStringList("errors.categoryCounts", counts);

            // Get top errors
            List<String> topErrors = new ArrayList<>();
            List<String> topErrorCounts = new ArrayList<>();
            List<String> topErrorTypes = new ArrayList<>();

            int count = 0;
            // At most ten summaries, highest count first; the three lists stay parallel and count
            // ends equal to their size, e.g. four summaries give errors.topCount 4.
            for (ErrorSummary summary : getTopErrors(errorSummaries, 10)) {
                topErrors.add(summary.message);
                topErrorCounts.add(String.valueOf(summary.count));
                topErrorTypes.add(summary.category);
                count++;
            }

            addInteger("errors.topCount", count);
            addStringList("errors.topMessages", topErrors);
            addStringList("errors.topCounts", topErrorCounts);
            addStringList("errors.topTypes", topErrorTypes);

            // Generate error analysis
            String errorAnalysis = analyzeErrors(totalErrors, overallErrorRate, errorCategories);
            addString("errors.analysis", errorAnalysis);
        }

        /**
         * Extract errors from analysis data
         */
        private List<ErrorInfo> extractErrors(AnalysisDataDTO analysis) {
            List<ErrorInfo> errors = new ArrayList<>();

            for (AnalysisDataDTO.ErrorSummaryDTO errorSummary : analysis.getErrors()) {
                // A non-null severity is required: any of the service's levels (HIGH, MEDIUM, LOW,
                // in any case) passes; otherwise the type must contain lowercase "error" or "failure".
                if (errorSummary.getSeverity() != null &&
                        (List.of("HIGH", "MEDIUM", "LOW").contains(errorSummary.getSeverity().toUpperCase()) ||
                                errorSummary.getErrorType().contains("error") ||
                                errorSummary.getErrorType().contains("failure"))) {

                    // Entries that fail the filter are dropped and count toward no total, category
                    // or rate text.
                    ErrorInfo error = new ErrorInfo();
                    error.message = errorSummary.getDescription();
                    error.type = errorSummary.getErrorType();
                    error.count = errorSummary.getCount();
                    errors.add(error);
                }
            }

            return errors;
        }

        /**
         * Summarize errors by message
         */
        private Map<String, ErrorSummary> summarizeErrors(List<ErrorInfo> errors) {
            Map<String, ErrorSummary> summaries = new HashMap<>();

            for (ErrorInfo error : errors) {
                // Merging is by exact message text: the first entry with a message fixes the
                // summary's category, and later ones only add their count, e.g. counts 2 and 5
                // give 7.
                String key = error.message;
                ErrorSummary summary = summaries.get(key);

                if (summary == null) {
                    summary = new ErrorSummary();
                    summary.message = error.message;
                    summary.category = categorizeError(error);
                    summary.count = 0;
                    summaries.put(key, summary);
                }

                summary.count += error.count;
            }

            return summaries;
        }

        /**
         * Categorize error based on message and type
         */
        private String categorizeError(ErrorInfo error) {
            // Rules are tried in order and the first match wins: "Connection timeout" is Timeout,
            // and "HTTP 500 connection reset" is Connection because that rule precedes the 500
            // rule. Only the timeout and connection rules also look at the type.
            String msg = error.message.toLowerCase();
            String type = error.type.toLowerCase();

            if (msg.contains("timeout") || type.contains("timeout")) {
                return "Timeout";
            } else if (msg.contains("connection") || type.contains("connection")) {
                return "Connection";
            } else if (msg.contains("404") || msg.contains("not found")) {
                return "Not Found";
            } else if (msg.contains("500") || msg.contains("server error")) {
                return "Server Error";
            } else if (msg.contains("auth") || msg.contains("forbidden") ||
                    msg.contains("401") || msg.contains("403")) {
                return "Authentication";
            } else if (msg.contains("validation") || msg.contains("invalid")) {
                return "Validation";
            } else {
                return "Other";
            }
        }

        /**
         * Find most common error
         */
        private String findMostCommonError(Map<String, ErrorSummary> summaries) {
            ErrorSummary mostCommon = null;

            for (ErrorSummary summary : summaries.values()) {
                // Strict > keeps the first summary met among equal counts, and HashMap iteration
                // order decides which one that is.
                if (mostCommon == null || summary.count > mostCommon.count) {
                    mostCommon = summary;
                }
            }

            return mostCommon != null ? mostCommon.message : null;
        }

        /**
         * Calculate overall error rate from metrics
         */
        private double calculateOverallErrorRate(MetricsDataDTO metrics) {
            double totalErrors = 0;
            double totalRequests = 0;

            for (MetricsDataDTO.MetricSeriesDTO series : metrics.getMetricSeries()) {
                String metricName = series.getMetricName();

                for (MetricsDataDTO.DataPointDTO point : series.getDataPoints()) {
                    // Names are matched case-sensitively, and a name with "Error" or "Failure"
                    // never counts as requests. Example: error samples 2 and 3 against request
                    // samples 100 and 100 give 5 / 200 * 100 = 2.5.
                    if (metricName.contains("Error") || metricName.contains("Failure")) {
                        totalErrors += point.getValue();
                    } else if (metricName.contains("Total") && metricName.contains("Pages")) {
                        totalRequests += point.getValue();
                    }
                }
            }

            // With no matching request series, or only zero values, the rate is 0 instead of a
            // division by zero.
            if (totalRequests > 0) {
                return (totalErrors / totalRequests) * 100;
            }

            return 0;
        }

        /**
         * Categorize errors by type
         */
        private Map<String, Integer> categorizeErrors(Map<String, ErrorSummary> summaries) {
            Map<String, Integer> categories = new HashMap<>();

            for (ErrorSummary summary : summaries.values()) {
                // Adds each summary's count to its category total, creating the entry when first
                // seen; two Timeout summaries of 3 and 4 give Timeout=7.
                categories.merge(summary.category, summary.count, Integer::sum);
            }

            return categories;
        }

        /**
         * Get top errors by count
         */
        private List<ErrorSummary> getTopErrors(Map<String, ErrorSummary> summaries, int limit) {
            List<ErrorSummary> sorted = new ArrayList<>(summaries.values());
            // Sorts a copy by descending count; ties keep the HashMap order, so their relative
            // order is not fixed.
            sorted.sort((a, b) -> Integer.compare(b.count, a.count));

            // Caps the result at limit and returns all summaries when there are fewer, e.g. 3
            // summaries with limit 10 give 3.
            return sorted.subList(0, Math.min(limit, sorted.size()));
        }

        /**
         * Generate error analysis narrative
         */
        private String analyzeErrors(int totalErrors, double errorRate,
                Map<String, Integer> categories) {
            StringBuilder analysis = new StringBuilder();

            // Zero total errors gives a fixed text whatever the rate.
            if (totalErrors == 0) {
                analysis.append("No errors were detected during the test run. ");
                analysis.append("The system performed without any failures.");
            } else {
                analysis.append("The test encountered ").append(totalErrors).append(" errors ");
                analysis.append("with an overall error rate of ").append(String.format("%.2f%%", errorRate)).append(". ");

                // Find dominant category
                String dominantCategory = null;
                // Starting at 0 with strict > means only a category with a positive count can be
                // dominant; among equal maxima the first in HashMap order wins, and with none the
                // sentence is skipped.
                int maxCount = 0;

                for (Map.Entry<String, Integer> entry : categories.entrySet()) {
                    if (entry.getValue() > maxCount) {
                        dominantCategory = entry.getKey();
                        maxCount = entry.getValue();
                    }
                }

                if (dominantCategory != null) {
                    analysis.append("The majority of errors were ").append(dominantCategory);
                    analysis.append(" related (").append(maxCount).append(" occurrences). ");
                }

                // Add assessment
                if (errorRate > 5) {
                    // Bands: above 5 is high, above 1 up to exactly 5 is the middle band (5.00
                    // lands here), 1 or less is acceptable; with no request series the rate is 0,
                    // so a run with errors still reads as acceptable.
                    analysis.append("The high error rate indicates significant issues ");
                    analysis.append("that should be addressed.");
                } else if (errorRate > 1) {
                    analysis.append("The error rate suggests some reliability issues ");
                    analysis.append("under load.");
                } else {
                    analysis.append("The error rate is within acceptable limits.");
                }
            }

            return analysis.toString();
        }
    }

    /**
     * Helper class for error information
     */
    private static class ErrorInfo {
        /**
         * Description of one analysis entry, and the merge key in summarizeErrors().
         */
        String message;
        String type;
        int count;
    }

    /**
     * Helper class for error summary
     */
    private static class ErrorSummary {
        /**
         * Message shared by every merged entry.
         */
        String message;
        /**
         * Category taken from the first entry seen with this message.
         */
        String category;
        /**
         * Summed count of all entries with this message; drives the top list, the most-common pick
         * and category totals.
         */
        int count;
    }
}
