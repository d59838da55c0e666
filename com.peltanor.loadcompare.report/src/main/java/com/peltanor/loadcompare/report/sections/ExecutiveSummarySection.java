package com.peltanor.loadcompare.report.sections;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Section that shows an executive summary of the load test report. Contains key
 * metrics and high-level information about the test.
 */
public class ExecutiveSummarySection extends CompoundSection {

	/**
	 * Section ID constant
	 */
	public static final String SECTION_ID = "executive-summary";

	private String repositoryPath;
	private String testId;

	/**
	 * Creates a new executive summary section.
	 *
	 * @param parent         The parent section
	 * @param repositoryPath Path to the results repository
	 * @param testId         ID of the test
	 * @throws ReportDataException if an error occurs loading data
	 */
	public ExecutiveSummarySection(IReportSection parent, String repositoryPath, String testId)
			throws ReportDataException {
		super(SECTION_ID, parent.getReport());
		setParentSection(parent);

		// Both fields must be set before the data provider is created, because its constructor
		// reads them to load data.
		this.repositoryPath = repositoryPath;
		this.testId = testId;

		// Create data provider
		setDataProvider(new ExecutiveSummaryDataProvider(this));
	}

	@Override
	public String getTemplateFilename() {
		return "executive-summary.ftl";
	}

	/**
	 * Data provider for the executive summary section.
	 */
	public class ExecutiveSummaryDataProvider extends ReportSectionDataProvider {

		/**
		 * The data is loaded once at construction, and every getter reads this same result.
		 */
		private AnalysisDataDTO analysisData;

		/**
		 * Creates a new data provider.
		 *
		 * @param section The section this provider belongs to
		 * @throws ReportDataException if an error occurs loading data
		 */
		public ExecutiveSummaryDataProvider(IReportSection section) throws ReportDataException {
			super(section);
			// Data loads eagerly, so a service failure propagates out of the section's
			// constructor.
			loadData();
		}

		/**
		 * Loads data from the report service.
		 *
		 * @throws ReportDataException if an error occurs loading data
		 */
		private void loadData() throws ReportDataException {
			// Get the report data service
			IReportDataService service = ReportDataServiceRegistry.getInstance().getReportDataService();

			// Get analysis data for the test
			analysisData = service.getAnalysisData(repositoryPath, testId);
		}

		/**
		 * Gets the section title.
		 *
		 * @return Executive Summary
		 */
		@Override
		public String getSectionTitle() {
			return "Executive Summary";
		}

		/**
		 * Gets the section description.
		 *
		 * @return Description text
		 */
		@Override
		public String getSectionDescription() {
			return "High-level overview of load test results and key performance indicators";
		}

		/**
		 * Gets the test name.
		 *
		 * @return Test name
		 */
		public String getTestName() {
			return analysisData.getTestName();
		}

		/**
		 * Gets the test start date and time.
		 *
		 * @return Start date and time
		 */
		public String getStartTime() {
			return analysisData.getStartTime();
		}

		/**
		 * Gets the test duration.
		 *
		 * @return Duration
		 */
		public String getDuration() {
			return analysisData.getDuration();
		}

		/**
		 * Gets the total hits.
		 *
		 * @return Total hits
		 */
		public String getTotalHits() {
			return analysisData.getTotalHits();
		}

		/**
		 * Gets the total failed hits.
		 *
		 * @return Failed hits
		 */
		public String getTotalFailures() {
			return analysisData.getTotalFailures();
		}

		/**
		 * Gets the total number of repeats.
		 *
		 * @return Repeats
		 */
		public String getTotalRepeats() {
			return analysisData.getTotalRepeats();
		}

		/**
		 * Gets the maximum number of concurrent users.
		 *
		 * @return Max users
		 */
		public String getMaxUsers() {
			return analysisData.getMaxUsers();
		}

		/**
		 * Gets the peak hits per second.
		 *
		 * @return Peak hits per second
		 */
		public String getPeakHitsPerSecond() {
			return analysisData.getPeakHitsPerSecond();
		}

		/**
		 * Gets the peak transfer speed.
		 *
		 * @return Peak transfer speed
		 */
		public String getPeakTransferSpeed() {
			return analysisData.getPeakTransferSpeed();
		}

		/**
		 * Checks if there is a performance summary.
		 *
		 * @return true if there is a performance summary
		 */
		public boolean hasPerformanceSummary() {
			return analysisData.getPerformanceSummary() != null;
		}

		/**
		 * Gets the average page duration.
		 *
		 * @return Average page duration
		 */
		public double getAveragePageDuration() {
			// A missing performance summary gives 0; hasPerformanceSummary tells that apart from a
			// real zero.
			return analysisData.getPerformanceSummary() != null
					? analysisData.getPerformanceSummary().getAveragePageDuration()
					: 0.0;
		}

		/**
		 * Gets the maximum page duration.
		 *
		 * @return Maximum page duration
		 */
		public double getMaxPageDuration() {
			return analysisData.getPerformanceSummary() != null
					? analysisData.getPerformanceSummary().getMaxPageDuration()
					: 0.0;
		}

		/**
		 * Gets the number of performance goals passed.
		 *
		 * @return Goals passed
		 */
		public int getPerformanceGoalsPassed() {
			return analysisData.getPerformanceSummary() != null
					? analysisData.getPerformanceSummary().getPerformanceGoalsPassed()
					: 0;
		}

		/**
		 * Gets the number of performance goals failed.
		 *
		 * @return Goals failed
		 */
		public int getPerformanceGoalsFailed() {
			return analysisData.getPerformanceSummary() != null
					? analysisData.getPerformanceSummary().getPerformanceGoalsFailed()
					: 0;
		}

		/**
		 * Checks if there is user capacity data.
		 *
		 * @return true if there is user capacity data
		 */
		public boolean hasUserCapacity() {
			return analysisData.getUserCapacity() != null;
		}

		/**
		 * Gets the estimated user capacity.
		 *
		 * @return Estimated capacity
		 */
		public int getEstimatedUserCapacity() {
			// A missing capacity gives 0 here and "Not calculated" for the method; hasUserCapacity
			// distinguishes them.
			return analysisData.getUserCapacity() != null ? analysisData.getUserCapacity().getEstimatedCapacity() : 0;
		}

		/**
		 * Gets the capacity estimation method.
		 *
		 * @return Estimation method
		 */
		public String getCapacityMethod() {
			return analysisData.getUserCapacity() != null ? analysisData.getUserCapacity().getCapacityMethod()
					: "Not calculated";
		}

		/**
		 * Gets the number of errors.
		 *
		 * @return Error count
		 */
		public int getErrorCount() {
			// This counts error summary entries, not occurrences.
			return analysisData.getErrors() != null ? analysisData.getErrors().size() : 0;
		}

		/**
		 * Gets the number of servers monitored.
		 *
		 * @return Server count
		 */
		public int getServerCount() {
			// Servers are counted by distinct name, so metrics named A, A and B give 2.
			return analysisData.getServerMetrics() != null
					? (int) analysisData.getServerMetrics().stream().map(m -> m.getServerName()).distinct().count()
					: 0;
		}

		/**
		 * Gets the key chart for the executive summary.
		 *
		 * @return Chart ID
		 * @throws ReportDataException if an error occurs generating the chart
		 */
		public String getSummaryChartId() throws ReportDataException {
			// Get the report data service
			IReportDataService service = ReportDataServiceRegistry.getInstance().getReportDataService();

			// Get response time chart as a default
			service.getChartData(repositoryPath, testId, "Response Time");

			// The chart ID is fixed
			return "executive-summary-chart";
		}

		/**
		 * Gets the formatted date.
		 *
		 * @return Formatted date
		 */
		public String getFormattedDate() {
			// This formats the time of the call, not the test start, in the default time zone; a
			// fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return formatter.format(new Date());
		}
	}
}
