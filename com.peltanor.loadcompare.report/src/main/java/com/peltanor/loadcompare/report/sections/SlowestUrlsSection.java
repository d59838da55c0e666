package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Slowest URLs section that identifies and analyzes the slowest URL calls.
 */
public class SlowestUrlsSection extends CompoundSection {

    /** Section identifier. */
    public static final String SECTION_ID = "slowest-urls";

    /** Repository path. */
    private String repositoryPath;

    /** Test result ID. */
    private String testId;

    /**
     * Creates a new slowest URLs section.
     *
     * @param parent parent section
     * @param repositoryPath repository path
     * @param testId test result ID
     * @throws ReportDataException if data loading fails
     */
    public SlowestUrlsSection(IReportSection parent, String repositoryPath, String testId)
            throws ReportDataException {
        super(SECTION_ID, parent.getReport());
        setParentSection(parent);
        this.repositoryPath = repositoryPath;
        this.testId = testId;
        // The provider loads and analyzes data in its constructor, so repositoryPath and testId
        // must be assigned before this line; a data-loading failure surfaces as this constructor's
        // ReportDataException.
        setDataProvider(new SlowestUrlsDataProvider(this));
    }

    @Override
    public String getTemplateFilename() {
        return "slowest-urls.ftl";
    }

    /**
     * Data provider for slowest URLs section.
     */
    public class SlowestUrlsDataProvider extends ReportSectionDataProvider {

        private AnalysisDataDTO analysisData;
        private List<UrlPerformanceData> slowestUrls;

        public SlowestUrlsDataProvider(IReportSection section) throws ReportDataException {
            super(section);
            // loadData must run before analyzeUrls, which reads analysisData.
            loadData();
            analyzeUrls();
        }

        private void loadData() throws ReportDataException {
            IReportDataService service =
                ReportDataServiceRegistry.getInstance().getReportDataService();

            analysisData = service.getAnalysisData(repositoryPath, testId);
        }

        private void analyzeUrls() {
            slowestUrls = new ArrayList<>();

            // A null page list leaves slowestUrls empty, so every count below is 0 and both
            // response-time getters return 0.0.
            if (analysisData.getSlowestPages() != null) {
                for (AnalysisDataDTO.PagePerformanceDTO page : analysisData.getSlowestPages()) {
                    UrlPerformanceData urlData = new UrlPerformanceData();
                    // Only spaces are replaced, so "Checkout Page" becomes "/api/checkout-page";
                    // other characters are kept as lower case.
                    urlData.setUrl("/api/" + page.getPageName().toLowerCase().replace(" ", "-"));
                    urlData.setTestcaseName(page.getTestcaseName());
                    urlData.setAverageDuration(page.getAverageDuration());
                    urlData.setMaxDuration(page.getMaxDuration());
                    // Derived from the average, not measured: an average of 800 gives a minimum of
                    // 400.
                    urlData.setMinDuration(page.getAverageDuration() * 0.5); // Estimate
                    urlData.setHitCount(page.getHitCount());
                    // Also derived from the average: 800 gives 1200.
                    urlData.setPercentile95(page.getAverageDuration() * 1.5); // Estimate

                    // Determine performance category (durations are in seconds)
                    if (page.getMaxDuration() > 5.0) {
                        urlData.setPerformanceCategory("Critical");
                    } else if (page.getMaxDuration() > 2.0) {
                        urlData.setPerformanceCategory("Warning");
                    } else {
                        urlData.setPerformanceCategory("Normal");
                    }

                    slowestUrls.add(urlData);
                }
            }

            // Sort by max duration descending
            slowestUrls.sort(Comparator.comparing(UrlPerformanceData::getMaxDuration).reversed());
        }

        @Override
        public String getSectionTitle() {
            return "Slowest URL Calls";
        }

        @Override
        public String getSectionDescription() {
            return "Analysis of the slowest performing URLs to identify bottlenecks";
        }

        /**
         * Gets all URL performance data.
         *
         * @return URL performance data
         */
        public List<UrlPerformanceData> getSlowestUrls() {
            // Returns the provider's own list, so changes made by a caller change every later
            // count and filter.
            return slowestUrls;
        }

        /**
         * Gets the top N slowest URLs.
         *
         * @param limit number of URLs to return
         * @return top slowest URLs
         */
        public List<UrlPerformanceData> getTopSlowestUrls(int limit) {
            // Relies on the descending max-duration sort done in analyzeUrls. A limit larger than
            // the list returns all entries, and a negative limit makes Stream.limit throw
            // IllegalArgumentException.
            return slowestUrls.stream()
                    .limit(limit)
                    .collect(Collectors.toList());
        }

        /**
         * Gets URLs with critical performance.
         *
         * @return critical performance URLs
         */
        public List<UrlPerformanceData> getCriticalUrls() {
            // The category strings must match the literals assigned in analyzeUrls exactly.
            return slowestUrls.stream()
                    .filter(url -> "Critical".equals(url.getPerformanceCategory()))
                    .collect(Collectors.toList());
        }

        /**
         * Gets URLs with warning performance.
         *
         * @return warning performance URLs
         */
        public List<UrlPerformanceData> getWarningUrls() {
            return slowestUrls.stream()
                    .filter(url -> "Warning".equals(url.getPerformanceCategory()))
                    .collect(Collectors.toList());
        }

        /**
         * Gets total number of URLs analyzed.
         *
         * @return total URL count
         */
        public int getTotalUrlCount() {
            return slowestUrls.size();
        }

        /**
         * Gets count of critical performance URLs.
         *
         * @return critical URL count
         */
        public int getCriticalUrlCount() {
            // The stream count is a long; the cast assumes fewer than Integer.MAX_VALUE entries.
            return (int) slowestUrls.stream()
                    .filter(url -> "Critical".equals(url.getPerformanceCategory()))
                    .count();
        }

        /**
         * Gets count of warning performance URLs.
         *
         * @return warning URL count
         */
        public int getWarningUrlCount() {
            return (int) slowestUrls.stream()
                    .filter(url -> "Warning".equals(url.getPerformanceCategory()))
                    .count();
        }

        /**
         * Gets URL performance chart ID.
         *
         * @return chart ID
         * @throws ReportDataException if fails
         */
        public String getUrlPerformanceChartId() throws ReportDataException {
            // Fixed identifier; nothing here throws despite the declared exception.
            String chartId = "url-performance-chart";
            return chartId;
        }

        /**
         * Gets URL distribution chart ID.
         *
         * @return chart ID
         * @throws ReportDataException if fails
         */
        public String getUrlDistributionChartId() throws ReportDataException {
            String chartId = "url-distribution-chart";
            return chartId;
        }

        /**
         * Gets average response time across all URLs.
         *
         * @return average response time
         */
        public double getAverageResponseTime() {
            // An empty list yields 0.0 rather than an empty result.
            if (slowestUrls.isEmpty()) {
                return 0.0;
            }

            // Each URL counts once, whatever its hit count: averages of 100 (10 hits) and 300 (1
            // hit) give 200.
            return slowestUrls.stream()
                    .mapToDouble(UrlPerformanceData::getAverageDuration)
                    .average()
                    .orElse(0.0);
        }

        /**
         * Gets maximum response time across all URLs.
         *
         * @return maximum response time
         */
        public double getMaxResponseTime() {
            if (slowestUrls.isEmpty()) {
                return 0.0;
            }

            // Because of the descending sort, this equals the first entry's max duration.
            return slowestUrls.stream()
                    .mapToDouble(UrlPerformanceData::getMaxDuration)
                    .max()
                    .orElse(0.0);
        }
    }

    /**
     * URL performance data POJO.
     */
    public static class UrlPerformanceData {
        private String url;
        private String testcaseName;
        private double averageDuration;
        private double maxDuration;
        private double minDuration;
        private int hitCount;
        private double percentile95;
        private String performanceCategory;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTestcaseName() {
            return testcaseName;
        }

        public void setTestcaseName(String testcaseName) {
            this.testcaseName = testcaseName;
        }

        public double getAverageDuration() {
            return averageDuration;
        }

        public void setAverageDuration(double averageDuration) {
            this.averageDuration = averageDuration;
        }

        public double getMaxDuration() {
            return maxDuration;
        }

        public void setMaxDuration(double maxDuration) {
            this.maxDuration = maxDuration;
        }

        public double getMinDuration() {
            return minDuration;
        }

        public void setMinDuration(double minDuration) {
            this.minDuration = minDuration;
        }

        public int getHitCount() {
            return hitCount;
        }

        public void setHitCount(int hitCount) {
            this.hitCount = hitCount;
        }

        public double getPercentile95() {
            return percentile95;
        }

        public void setPercentile95(double percentile95) {
            this.percentile95 = percentile95;
        }

        public String getPerformanceCategory() {
            return performanceCategory;
        }

        public void setPerformanceCategory(String performanceCategory) {
            this.performanceCategory = performanceCategory;
        }

        public String getCssClass() {
            // A switch on a null String throws NullPointerException, so performanceCategory must
            // be set first; entries built by analyzeUrls always have it.
            switch (performanceCategory) {
                case "Critical":
                    return "performance-critical";
                case "Warning":
                    return "performance-warning";
                default:
                    return "performance-normal";
            }
        }
    }
}
