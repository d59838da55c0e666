package com.peltanor.loadcompare.report;

import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundReport;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.EntireReportDataProvider;
import com.peltanor.loadcompare.report.sections.DetailedMetricsSection;
import com.peltanor.loadcompare.report.sections.ErrorsSection;
import com.peltanor.loadcompare.report.sections.ExecutiveSummarySection;
import com.peltanor.loadcompare.report.sections.FooterSection;
import com.peltanor.loadcompare.report.sections.HeaderSection;
import com.peltanor.loadcompare.report.sections.PerformanceGoalsSection;
import com.peltanor.loadcompare.report.sections.ServersSection;
import com.peltanor.loadcompare.report.sections.SlowestPagesSection;
import com.peltanor.loadcompare.report.sections.SlowestUrlsSection;
import com.peltanor.loadcompare.report.sections.UserCapacitySection;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.TestResultDTO;

/**
 * Comprehensive load test report built using WPLoadCompare report framework.
 * 
 * This class extends CompoundReport to create a multi-section HTML report
 * that displays load test results with charts, tables, and interactive elements.
 */
public class LoadtestReport extends CompoundReport {
    
    private String repositoryPath;
    private String testId;
    private TestResultDTO testResult;
    private IReportDataService reportService;
    
    /**
     * Creates a new LoadtestReport for the specified test.
     * 
     * @param repositoryPath Path to the test results repository
     * @param testId ID of the test to report on
     * @throws ReportDataException if the test cannot be found or loaded
     */
    public LoadtestReport(String repositoryPath, String testId) throws ReportDataException {
        // Java requires the super call first, so the initial name comes from the raw id alone, and
        // the report is registered with ReportManager while repositoryPath, testId and testResult
        // are still null. loadTestResult later replaces the name with the test's display name.
        super(generateReportName(testId), "Load Test Report");
        
        this.repositoryPath = repositoryPath;
        this.testId = testId;
        // The service is taken from the registry once, at construction; this report keeps using
        // that instance.
        this.reportService = ReportDataServiceRegistry.getInstance().getReportDataService();
        
        // Load test result and initialize report
        loadTestResult();
        // Order matters: initializeSections ends in initializeSharedDataProvider, which
        // dereferences testResult, so the result must be loaded first.
        initializeSections();
    }
    
    /**
     * Load the test result data
     */
    private void loadTestResult() throws ReportDataException {
        // Linear scan of every result in the repository; the first one whose id equals testId
        // wins, and later duplicates are ignored.
        for (TestResultDTO result : reportService.getTestResults(repositoryPath)) {
            if (result.getId().equals(testId)) {
                testResult = result;
                break;
            }
        }
        
        // An unknown id fails the whole construction, so a LoadtestReport never exists with a null
        // testResult.
        if (testResult == null) {
            throw new ReportDataException("Test result not found: " + testId);
        }
        
        // Update report name and description with test data
        setName(testResult.getName() + " - Load Test Report");
        setDescription("Comprehensive load test analysis for " + testResult.getName());
    }
    
    /**
     * Initialize all report sections
     */
    private void initializeSections() throws ReportDataException {
        // Set header section
        setHeaderSection(new HeaderSection(getRootSection()));
        
        // Add main sections
        addSection(new ExecutiveSummarySection(getRootSection(), repositoryPath, testId));
        // Every content section gets the same root section, repository path and test id; they are
        // added to the root in the order of these calls.
        addSection(new UserCapacitySection(getRootSection(), repositoryPath, testId));
        
        addSection(new PerformanceGoalsSection(getRootSection(), repositoryPath, testId));
        addSection(new SlowestPagesSection(getRootSection(), repositoryPath, testId));
        addSection(new SlowestUrlsSection(getRootSection(), repositoryPath, testId));
        addSection(new ErrorsSection(getRootSection(), repositoryPath, testId));
 
        addSection(new ServersSection(getRootSection(), repositoryPath, testId));
      
        addSection(new DetailedMetricsSection(getRootSection(), repositoryPath, testId));
        
        // Set footer section
        setFooterSection(new FooterSection(getRootSection()));
        
        // Initialize shared data provider
        initializeSharedDataProvider();
    }
    
    /**
     * Initialize the shared data provider with common report data
     */
    @Override
    public void initializeSharedDataProvider() {
        // super must run first: it registers the template and style files and initializes the root
        // section before the test-specific values below are added.
        super.initializeSharedDataProvider();
        
        // The cast holds because CompoundReport always creates an EntireReportDataProvider as its
        // shared provider.
        EntireReportDataProvider dataProvider = (EntireReportDataProvider) getDataProvider();
        
        // Add common test result data
        dataProvider.addString("report.title", getName());
        dataProvider.addString("report.description", getDescription());
        dataProvider.addString("test.name", testResult.getName());
        dataProvider.addLong("test.startTime", testResult.getStartTime());
        dataProvider.addLong("test.duration", testResult.getDuration());
        dataProvider.addBoolean("test.complete", testResult.isComplete());
        
        // Add mode information to determine if this is real or mock data
        boolean isMockService = !ReportDataServiceRegistry.getInstance().hasRealService();
        
        // True whenever the registry has no real service, so templates can tell placeholder data
        // from real results.
        dataProvider.addBoolean("mode.mock", isMockService);
        // Charts and tables are always enabled for this report type.
        dataProvider.addBoolean("mode.showCharts", true);
        dataProvider.addBoolean("mode.showTables", true);
    }
    
    /**
     * Get the report type identifier
     */
    @Override
    public String getReportKey() {
        return "loadtest";
    }
    
    /**
     * Get the default section to show when loading the report
     */
    @Override
    public IReportSection getDefaultSection() {
        // Return the executive summary as the default section
        IReportSection rootSection = getRootSection();
        if (rootSection instanceof CompoundSection) {
            // Lookup is by key: the root itself, its direct children, then nested compound
            // sections. Null if no section has exactly this key.
            return ((CompoundSection) rootSection).getSectionByName("executive-summary");
        }
        // Callers also get null when the root is not a CompoundSection.
        return null;
    }
    
    /**
     * Generate a unique name for this report based on test ID
     */
    private static String generateReportName(String testId) {
        // Keeps at most the first 8 characters, e.g. "1234567890ab" gives "LoadTest_12345678";
        // shorter ids are used whole. A null id fails here with a NullPointerException.
        return "LoadTest_" + testId.substring(0, Math.min(8, testId.length()));
    }
    
    // Getters
    public String getRepositoryPath() {
        return repositoryPath;
    }
    
    public String getTestId() {
        return testId;
    }
    
    public TestResultDTO getTestResult() {
        // Never null once construction has returned.
        return testResult;
    }
}
