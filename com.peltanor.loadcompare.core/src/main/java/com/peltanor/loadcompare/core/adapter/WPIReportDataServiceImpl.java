/*
 * Reads load test results from a repository file on disk and turns them into reporting DTOs: a
 * list of results, user-level metric series, a chart series for one metric, and a full analysis
 * summary. Each data method first calls ensureRepositoryLoaded, which keeps one open repository
 * and its path as shared instance state and reopens only when the requested path changes.
 * findTestResult then locates the result by id, and createAnalysisFacade wraps it in an analysis
 * facade whose values are copied into the DTOs. Much of the access to results, samples and servers
 * goes through reflection helpers that log to standard error and return "", 0 or null on failure,
 * so a missing piece usually yields a default value instead of an exception. Failures that escape
 * are wrapped in ReportDataException, and close releases the open repository.
 */
package com.peltanor.loadcompare.core.adapter;

import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.ReportDataException;
import com.peltanor.reporting.api.dto.AnalysisDataDTO;
import com.peltanor.reporting.api.dto.ChartDataDTO;
import com.peltanor.reporting.api.dto.MetricsDataDTO;
import com.peltanor.reporting.api.dto.ReportGenerationResultDTO;
import com.peltanor.reporting.api.dto.TestResultDTO;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IReportDataService that uses WPI's existing infrastructure
 * to extract test data from .wpt repository files.
 * 
 * This service acts as an adapter between WPI's repository system and the
 * reporting DTOs.
 */
public class WPIReportDataServiceImpl implements IReportDataService {
    
    /**
     * The repository that is currently open. It is null until the first data call and after close,
     * and ensureRepositoryLoaded replaces it whenever a different path is requested.
     */
    private Repository repository;
    /**
     * The path the open repository came from. It is compared with each requested path to decide
     * whether to reopen, and it is always cleared together with repository.
     */
    private String currentRepositoryPath;
    
    /**
     * Builds one TestResultDTO per entry of the repository's result list, in list order. Id and
     * name go through getStringProperty, so a missing getter gives "" instead of failing. Start
     * time, duration and status come from an analysis facade; if building the facade throws, this
     * DTO gets 0, 0 and "UNKNOWN" and the loop goes on, so one unreadable result does not drop the
     * others.
     */
    @Override
    public List<TestResultDTO> getTestResults(String repositoryPath) throws ReportDataException {
        try {
            ensureRepositoryLoaded(repositoryPath);
            
            List<TestResultDTO> results = new ArrayList<>();
            // The elements are only touched through reflection, so no concrete result type is
            // assumed here.
            java.util.List<?> wpiResults = repository.getTestResultList();
            
            for (Object wpiResult : wpiResults) {
                TestResultDTO dto = new TestResultDTO();
                
                // Basic test information using reflection
                dto.setId(getStringProperty(wpiResult, "getId"));
                dto.setName(getStringProperty(wpiResult, "getName"));
                
                // Try to get loadProfile name if accessible
                try {
                    // getMethod finds only public methods. A result without getLoadProfile throws
                    // NoSuchMethodException, and the catch below uses the result's own name as the
                    // profile name.
                    java.lang.reflect.Method getLoadProfileMethod = wpiResult.getClass().getMethod("getLoadProfile");
                    Object loadProfile = getLoadProfileMethod.invoke(wpiResult);
                    if (loadProfile != null) {
                        dto.setProfileName(getStringProperty(loadProfile, "getName"));
                    } else {
                        dto.setProfileName(getStringProperty(wpiResult, "getName"));
                    }
                } catch (Exception e) {
                    dto.setProfileName(getStringProperty(wpiResult, "getName"));
                }
                
                // Try to get analysis data if available
                try {
                    // getLongProperty catches its own errors and returns 0, so in this block only
                    // a failure to build the facade reaches the catch.
                    LoadtestAnalysisFacade analysis = createAnalysisFacade(wpiResult);
                    dto.setStartTime(getLongProperty(analysis, "getStartTime"));
                    dto.setDuration(getLongProperty(analysis, "getDuration"));
                    // Status is "COMPLETED" whenever a facade could be built; nothing on the
                    // facade is inspected to decide it.
                    dto.setStatus("COMPLETED"); // Default for completed results
                } catch (Exception e) {
                    // Analysis not available or failed - continue with basic info
                    dto.setStartTime(0L);
                    dto.setDuration(0L);
                    dto.setStatus("UNKNOWN");
                    // The name is fetched again through reflection for the message and is "" if
                    // getName is not available.
                    System.err.println("Warning: Failed to get analysis for test " + 
                                     getStringProperty(wpiResult, "getName") + ": " + e.getMessage());
                }
                
                results.add(dto);
            }
            
            return results;
            
        } catch (Exception e) {
            // Failures outside the per-result handlers, such as a missing repository file or a
            // failed open, abort the whole call and discard the DTOs built so far.
            throw new ReportDataException("Failed to get test results from repository: " + repositoryPath, e);
        }
    }
    
    /**
     * Loads the repository, finds the result whose id equals testId, builds a facade and fills a
     * MetricsDataDTO with up to six user-level series plus five summary values. Both fill steps
     * catch their own exceptions, so only a load, lookup or facade failure reaches the outer
     * catch.
     */
    @Override
    public MetricsDataDTO getMetricsData(String repositoryPath, String testId) throws ReportDataException {
        try {
            ensureRepositoryLoaded(repositoryPath);
            
            Object result = findTestResult(testId);
            LoadtestAnalysisFacade analysis = createAnalysisFacade(result);
            
            MetricsDataDTO dto = new MetricsDataDTO(testId);
            
            // Extract user level metrics
            extractUserLevelMetrics(analysis, dto);
            
            // Extract summary metrics
            addSummaryMetrics(analysis, dto);
            
            return dto;
            
        } catch (Exception e) {
            throw new ReportDataException("Failed to get metrics data for test: " + testId, e);
        }
    }
    
    /**
     * Returns a line chart titled "<metricName> Chart" with user level on the x axis. metricName
     * must be one of the labels mapped by getMetricDefinitionForName. An unknown label, a missing
     * metric set, or a series with no points gives back the DTO with no series instead of an
     * error.
     */
    @Override
    public ChartDataDTO getChartData(String repositoryPath, String testId, String metricName) throws ReportDataException {
        try {
            ensureRepositoryLoaded(repositoryPath);
            
            Object result = findTestResult(testId);
            LoadtestAnalysisFacade analysis = createAnalysisFacade(result);
            
            ChartDataDTO dto = new ChartDataDTO(metricName + " Chart", "line");
            dto.setXAxisLabel("User Level");
            dto.setYAxisLabel(metricName);
            
            // Extract chart data based on metric name
            IMetricSet metricSet = analysis.getUserLevelMetricSet();
            MetricSetDefinition metricSetDef = analysis.getUserLevelMetricSetDefinition();
            
            // Both parts are needed: the definition maps a metric to its column index, and the set
            // holds the samples read at that index.
            if (metricSet != null && metricSetDef != null) {
                // Find the appropriate metric definition
                PredefinedMetricDefinition metricDef = getMetricDefinitionForName(metricName);
                
                if (metricDef != null) {
                    ChartDataDTO.ChartSeriesDTO series = createChartSeries(metricName, metricSet, metricSetDef, metricDef);
                    // createChartSeries returns null when the metric is absent or there are no
                    // samples, and a series with no points is also left out, so the chart then has
                    // no series at all.
                    if (series != null && !series.getData().isEmpty()) {
                        dto.addSeries(series);
                    }
                }
            }
            
            return dto;
            
        } catch (Exception e) {
            throw new ReportDataException("Failed to get chart data for metric: " + metricName, e);
        }
    }
    
    /**
     * Copies headline values straight from the facade, then fills five sections: performance
     * summary, user capacity, errors, server metrics and slowest pages. The page-duration part,
     * the goals part, the error list, the server list and the slowest pages each have their own
     * try, so a failure leaves only that part at zero or empty. The headline getters and the
     * capacity block are not guarded, so an exception there fails the whole call through
     * ReportDataException.
     */
    @Override
    public AnalysisDataDTO getAnalysisData(String repositoryPath, String testId) throws ReportDataException {
        try {
            ensureRepositoryLoaded(repositoryPath);
            
            Object result = findTestResult(testId);
            LoadtestAnalysisFacade analysis = createAnalysisFacade(result);
            
            AnalysisDataDTO dto = new AnalysisDataDTO();
            dto.setTestId(testId);
            dto.setTestName(analysis.getName());
            dto.setStartTime(analysis.getStartTime());
            dto.setDuration(analysis.getDuration());
            
            // Set key metrics
            dto.setTotalHits(analysis.getTotalHits());
            dto.setTotalFailures(analysis.getTotalFailures());
            dto.setTotalRepeats(analysis.getTotalRepeats());
            dto.setMaxUsers(analysis.getMaxUsers());
            dto.setPeakHitsPerSecond(analysis.getPeakHitsSec());
            dto.setPeakTransferSpeed(analysis.getPeakTransferSpeed());
            
            // Performance Summary - Extract actual values from WPI
            AnalysisDataDTO.PerformanceSummaryDTO perfSummary = new AnalysisDataDTO.PerformanceSummaryDTO();
            
            // Extract page duration metrics from user level metric set
            try {
                IMetricSet userLevelSet = analysis.getUserLevelMetricSet();
                MetricSetDefinition userLevelDef = analysis.getUserLevelMetricSetDefinition();
                
                if (userLevelSet != null && userLevelDef != null) {
                    // Calculate average page duration from AVG_PAGE_DUR metric (convert ms to seconds)
                    Number avgPageDur = computeMetricAverage(userLevelSet, userLevelDef, 
                        PredefinedMetricDefinition.AVG_PAGE_DUR, PredefinedMetricDefinition.PAGES_COMPLETED);
                    // computeMetricAverage weights each sample by its completed pages. A null
                    // result (metric absent from the definition, or a reflection failure) becomes
                    // 0.0; for example, a weighted mean of 1250 becomes 1.25.
                    perfSummary.setAveragePageDuration(avgPageDur != null ? avgPageDur.doubleValue() / 1000.0 : 0.0);
                    
                    // Calculate max page duration from MAX_PAGE_DUR metric (convert ms to seconds)
                    Number maxPageDur = computeMetricMaximum(userLevelSet, userLevelDef, 
                        PredefinedMetricDefinition.MAX_PAGE_DUR);
                    // computeMetricMaximum returns the largest sample value. It returns null when
                    // no sample has a value, and that is reported as 0.0.
                    perfSummary.setMaxPageDuration(maxPageDur != null ? maxPageDur.doubleValue() / 1000.0 : 0.0);
                    
                    // Calculate average wait time from PAGE_AVERAGE_WAIT_TIME metric (convert ms to seconds)
                    Number avgWaitTime = computeMetricAverage(userLevelSet, userLevelDef, 
                        PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.PAGES_COMPLETED);
                    // Weighted by completed pages like the page-duration average, so samples with
                    // more completed pages count for more.
                    perfSummary.setAverageWaitTime(avgWaitTime != null ? avgWaitTime.doubleValue() / 1000.0 : 0.0);
                }
            } catch (Exception e) {
                // Any exception in the three computations resets all three values to 0.0,
                // including ones already set before the failure.
                System.err.println("Warning: Failed to extract page duration metrics: " + e.getMessage());
                perfSummary.setAveragePageDuration(0.0);
                perfSummary.setMaxPageDuration(0.0);
                perfSummary.setAverageWaitTime(0.0);
            }
            
            // Extract performance goals from the goal summary
            try {
                // getObjectProperty returns null both when the summary is absent and when the
                // getter does not exist. Either way no goals are counted.
                Object goalSummary = getObjectProperty(analysis, "getPerformanceGoalSummary");
                if (goalSummary != null) {
                    // Count passed/failed performance goals
                    List<?> userLevelSummaries = (List<?>) getObjectProperty(goalSummary, "getUserlevelSummaries");
                    int passed = 0;
                    int failed = 0;
                    
                    if (userLevelSummaries != null) {
                        for (Object summary : userLevelSummaries) {
                            // A summary whose isPassed is missing, null or false counts as failed.
                            // For example, summaries returning true, false and null give 1 passed
                            // and 2 failed.
                            Boolean isPassed = (Boolean) getObjectProperty(summary, "isPassed");
                            if (isPassed != null && isPassed) {
                                passed++;
                            } else {
                                failed++;
                            }
                        }
                    }
                    
                    perfSummary.setPerformanceGoalsPassed(passed);
                    perfSummary.setPerformanceGoalsFailed(failed);
                } else {
                    // No performance goals defined
                    perfSummary.setPerformanceGoalsPassed(0);
                    perfSummary.setPerformanceGoalsFailed(0);
                }
            } catch (Exception e) {
                System.err.println("Warning: Failed to extract performance goals: " + e.getMessage());
                perfSummary.setPerformanceGoalsPassed(0);
                perfSummary.setPerformanceGoalsFailed(0);
            }
            
            dto.setPerformanceSummary(perfSummary);
            
            // User Capacity Analysis
            AnalysisDataDTO.UserCapacityDTO userCapacity = new AnalysisDataDTO.UserCapacityDTO();
            // Capacity is taken directly from the facade's max users value. The details map
            // repeats max users and peak hits per second under fixed keys.
            userCapacity.setEstimatedCapacity(analysis.getMaxUsersValue());
            userCapacity.setCapacityMethod("WPI Analysis");
            Map<String, Object> details = new HashMap<>();
            details.put("maxUsers", analysis.getMaxUsers());
            details.put("peakThroughput", analysis.getPeakHitsSec());
            userCapacity.setCapacityDetails(details);
            dto.setUserCapacity(userCapacity);
            
            // Error Summary - Extract from WPI error tracking
            List<AnalysisDataDTO.ErrorSummaryDTO> errors = new ArrayList<>();
            try {
                // Get errors from analysis
                List<?> errorModels = (List<?>) getObjectProperty(analysis, "getErrors");
                if (errorModels != null) {
                    for (Object errorModel : errorModels) {
                        AnalysisDataDTO.ErrorSummaryDTO errorDto = new AnalysisDataDTO.ErrorSummaryDTO();
                        
                        String errorType = getStringProperty(errorModel, "getType");
                        String description = getStringProperty(errorModel, "getDescription");
                        // Count and first time are cast from the raw return values. A getter
                        // returning another type throws ClassCastException, which ends the whole
                        // loop and keeps only the entries already added.
                        Number count = (Number) getObjectProperty(errorModel, "getCount");
                        Long firstTime = (Long) getObjectProperty(errorModel, "getFirstTime");
                        
                        errorDto.setErrorType(errorType != null ? errorType : "Unknown");
                        errorDto.setDescription(description != null ? description : "No description");
                        errorDto.setCount(count != null ? count.intValue() : 0);
                        
                        // Format first occurrence timestamp
                        if (firstTime != null) {
                            // A new formatter is built for each error and formats in the JVM's
                            // default time zone.
                            errorDto.setFirstOccurrence(
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .format(new Date(firstTime))
                            );
                        } else {
                            errorDto.setFirstOccurrence("Unknown");
                        }
                        
                        // Determine severity based on count
                        if (count != null && count.intValue() > 100) {
                            errorDto.setSeverity("HIGH");
                        } else if (count != null && count.intValue() > 50) {
                            errorDto.setSeverity("MEDIUM");
                        } else {
                            errorDto.setSeverity("LOW");
                        }
                        
                        errors.add(errorDto);
                    }
                }
            } catch (Exception e) {
                System.err.println("Warning: Failed to extract error data: " + e.getMessage());
            }
            dto.setErrors(errors);
            
            // Server Metrics - Extract from WPI server monitoring
            List<AnalysisDataDTO.ServerMetricsDTO> serverMetrics = new ArrayList<>();
            try {
                // Each server contributes zero, one or two entries: one for CPU and one for
                // memory.
                List<?> serverList = (List<?>) getObjectProperty(analysis, "getServers");
                if (serverList != null) {
                    for (Object server : serverList) {
                        String serverName = getStringProperty(server, "getName");
                        
                        // Get server metric set and definition
                        Object metricSet = getObjectProperty(server, "getMetricSet");
                        Object metricSetDef = getObjectProperty(server, "getMetricSetDefinition");
                        
                        if (metricSet != null && metricSetDef != null) {
                            // Extract CPU utilization
                            try {
                                // CPU and memory each have their own try, so one unavailable
                                // metric does not drop the other for the same server. With no
                                // weight metric every sample counts once.
                                Number cpuAvg = computeMetricAverage(metricSet, metricSetDef, 
                                    PredefinedMetricDefinition.CPU_PCT, null);
                                Number cpuMax = computeMetricMaximum(metricSet, metricSetDef, 
                                    PredefinedMetricDefinition.CPU_PCT);
                                
                                // With no weight metric the average is non-null whenever CPU_PCT
                                // is in the definition. Such a server always gets an entry, even
                                // with no samples (average and maximum both 0.0).
                                if (cpuAvg != null || cpuMax != null) {
                                    AnalysisDataDTO.ServerMetricsDTO metric = new AnalysisDataDTO.ServerMetricsDTO();
                                    metric.setServerName(serverName != null ? serverName : "Unknown Server");
                                    metric.setMetricName("CPU Utilization");
                                    metric.setAverageValue(cpuAvg != null ? cpuAvg.doubleValue() : 0.0);
                                    metric.setMaxValue(cpuMax != null ? cpuMax.doubleValue() : 0.0);
                                    metric.setUnit("%");
                                    serverMetrics.add(metric);
                                }
                            } catch (Exception e) {
                                // Metric not available
                            }
                            
                            // Extract Memory utilization
                            try {
                                Number memAvg = computeMetricAverage(metricSet, metricSetDef, 
                                    PredefinedMetricDefinition.MEMORY_PCT, null);
                                Number memMax = computeMetricMaximum(metricSet, metricSetDef, 
                                    PredefinedMetricDefinition.MEMORY_PCT);
                                
                                // Same rule as for CPU. An entry appears whenever MEMORY_PCT is in
                                // the server's definition, and a missing maximum is reported as
                                // 0.0.
                                if (memAvg != null || memMax != null) {
                                    AnalysisDataDTO.ServerMetricsDTO metric = new AnalysisDataDTO.ServerMetricsDTO();
                                    metric.setServerName(serverName != null ? serverName : "Unknown Server");
                                    metric.setMetricName("Memory Utilization");
                                    metric.setAverageValue(memAvg != null ? memAvg.doubleValue() : 0.0);
                                    metric.setMaxValue(memMax != null ? memMax.doubleValue() : 0.0);
                                    metric.setUnit("%");
                                    serverMetrics.add(metric);
                                }
                            } catch (Exception e) {
                                // Metric not available
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors inside one server's CPU or memory block are swallowed there. An error
                // outside them, such as a bad cast of the server list, stops collecting and keeps
                // the entries already added.
                System.err.println("Warning: Failed to extract server metrics: " + e.getMessage());
            }
            dto.setServerMetrics(serverMetrics);
            
            // Slowest Pages - Extract from WPI peak page analysis
            List<AnalysisDataDTO.PagePerformanceDTO> slowestPages = new ArrayList<>();
            try {
                // Get page analysis for slowest pages (use PredefinedMetricDefinition.AVG_PAGE_DUR)
                Object peakPageAnalysis = getObjectProperty(analysis, "getPeakPageAnalysis", 
                    PredefinedMetricDefinition.AVG_PAGE_DUR);
                if (peakPageAnalysis != null) {
                    List<?> pageAnalyses = (List<?>) getObjectProperty(peakPageAnalysis, "getPageAnalyses");
                    if (pageAnalyses != null) {
                        int count = 0;
                        for (Object pageAnalysis : pageAnalyses) {
                            // Pages are kept in the order the analysis returns them, and no
                            // sorting happens here; only the first ten are converted.
                            if (count >= 10) break; // Limit to the first 10 pages
                            
                            AnalysisDataDTO.PagePerformanceDTO pageDto = new AnalysisDataDTO.PagePerformanceDTO();
                            String pageName = getStringProperty(pageAnalysis, "getPageName");
                            String testcaseName = getStringProperty(pageAnalysis, "getTestcaseName");
                            
                            // Parse duration strings such as "38.34s" into milliseconds
                            String avgDurStr = getStringProperty(pageAnalysis, "getAverageDuration");
                            // For example, "38.34s" parses to 38340.0 ms, and the division below
                            // turns it back into 38.34 seconds.
                            double avgDur = parseMillisFromDurationString(avgDurStr);
                            String maxDurStr = getStringProperty(pageAnalysis, "getMaximumDuration");
                            double maxDur = parseMillisFromDurationString(maxDurStr);
                            
                            // The hit count is the page's repeats value. A null value or a failed
                            // lookup gives 0.
                            Number hitCount = (Number) getObjectProperty(pageAnalysis, "getRepeats");
                            
                            pageDto.setPageName(pageName != null ? pageName : "Unknown Page");
                            pageDto.setTestcaseName(testcaseName != null ? testcaseName : "Unknown Test");
                            // A plain number string such as "250" is read as milliseconds, so it
                            // is stored as 0.25 seconds.
                            pageDto.setAverageDuration(avgDur / 1000.0); // Convert ms to seconds
                            pageDto.setMaxDuration(maxDur / 1000.0); // Convert ms to seconds
                            pageDto.setHitCount(hitCount != null ? hitCount.intValue() : 0);
                            
                            slowestPages.add(pageDto);
                            count++;
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Warning: Failed to extract slowest pages: " + e.getMessage());
            }
            dto.setSlowestPages(slowestPages);
            
            return dto;
            
        } catch (Exception e) {
            throw new ReportDataException("Failed to get analysis data for test: " + testId, e);
        }
    }
    
    @Override
    public ReportGenerationResultDTO generateReport(String repositoryPath, String testId, String outputPath) throws ReportDataException {
        throw new UnsupportedOperationException("Report generation not yet implemented");
    }
    
    /**
     * Ensure the specified repository is loaded and ready for use.
     */
    private void ensureRepositoryLoaded(String repositoryPath) throws Exception {
        // Reopens only when nothing is open or the path differs by String.equals. Repeated calls
        // with the same path reuse one repository, while "./a" and "a" count as different paths
        // and cause a reopen. A null path throws NullPointerException.
        if (repository == null || !repositoryPath.equals(currentRepositoryPath)) {
            // Close existing repository if different
            if (repository != null) {
                // The old repository is closed and both fields are cleared before the new one is
                // opened. If the open then fails, nothing is left open, instead of a stale path
                // paired with another file.
                repository.close();
                repository = null;
                currentRepositoryPath = null;
            }
            
            // Load new repository
            File repoFile = new File(repositoryPath);
            // Only existence is checked here. Whether the file is a readable repository is decided
            // by openExistingRepository, whose exception propagates to the caller's catch.
            if (!repoFile.exists()) {
                throw new IllegalArgumentException("Repository file does not exist: " + repositoryPath);
            }
            
            // The path is recorded only after a successful open, so a failed open is tried again
            // on the next call.
            repository = WptRepository.openExistingRepository(repoFile, null);
            currentRepositoryPath = repositoryPath;
        }
    }
    
    /**
     * Find a test result by ID in the current repository.
     */
    private Object findTestResult(String testId) throws ReportDataException {
        // Linear scan in list order. The first result whose id string equals testId is returned,
        // so any later result with the same id is never reached. This relies on
        // ensureRepositoryLoaded having run. A null testId never matches, because
        // getStringProperty returns "" instead of null, and ends in the not-found exception.
        java.util.List<?> results = repository.getTestResultList();
        for (Object result : results) {
            if (getStringProperty(result, "getId").equals(testId)) {
                return result;
            }
        }
        throw new ReportDataException("Test result not found: " + testId);
    }
    
    /**
     * Create a LoadtestAnalysisFacade for the given test result.
     */
    private LoadtestAnalysisFacade createAnalysisFacade(Object result) throws Exception {
        // Makes two attempts. The first uses a constructor taking the result's runtime class and
        // the licensed mode's runtime class; the second uses a one-argument constructor.
        // getConstructor needs exact parameter types, so a constructor declared with a supertype
        // of either class is not found and the next attempt runs. Only a failure of the second
        // attempt is rethrown, with its cause attached.
        try {
            // Try with licensed mode first
            java.lang.Class<?> facadeClass = com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade.class;
            // The mode comes from the ApplicationMode singleton, and its runtime class selects the
            // constructor signature below.
            java.lang.Object appMode = ApplicationMode.getInstance().getBestLicensedMode();
            return (LoadtestAnalysisFacade) facadeClass
                .getConstructor(result.getClass(), appMode.getClass())
                .newInstance(result, appMode);
        } catch (Exception e) {
            // If that fails, fall back to the single-argument constructor
            System.err.println("Warning: Failed to create analysis with licensed mode, trying with null: " + e.getMessage());
            try {
                java.lang.Class<?> facadeClass = com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade.class;
                java.lang.Object facade = facadeClass
                    .getConstructor(result.getClass())
                    .newInstance(result);
                return (LoadtestAnalysisFacade) facade;
            } catch (Exception e2) {
                System.err.println("Warning: Failed to create analysis with null mode: " + e2.getMessage());
                throw new Exception("Cannot create LoadtestAnalysisFacade", e2);
            }
        }
    }
    
    /**
     * Extract user level metrics from the analysis and populate the DTO.
     */
    private void extractUserLevelMetrics(LoadtestAnalysisFacade analysis, MetricsDataDTO dto) {
        try {
            // Both getters are called on the facade directly. An exception from either is logged
            // by the catch below and leaves the DTO with no series.
            IMetricSet userLevelMetricSet = analysis.getUserLevelMetricSet();
            MetricSetDefinition userLevelDef = analysis.getUserLevelMetricSetDefinition();
            
            // Each createMetricSeries call catches its own errors, so a metric missing from the
            // definition skips only its own series. Series are added in the order of these calls.
            if (userLevelMetricSet != null && userLevelDef != null) {
                // Create time series for key metrics
                createMetricSeries(dto, "Hits/sec", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.HITS_SEC);
                createMetricSeries(dto, "Pages/sec", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.PAGES_PER_SEC);
                createMetricSeries(dto, "Avg Page Duration", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.AVG_PAGE_DUR);
                createMetricSeries(dto, "User Level", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.USER_LEVEL);
                // Errors and completed pages per user level, for the report's error rate
                createMetricSeries(dto, "Errors", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.ERRORS);
                createMetricSeries(dto, "Total Pages", userLevelMetricSet, userLevelDef, PredefinedMetricDefinition.PAGES_COMPLETED);
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to extract user level metrics: " + e.getMessage());
        }
    }
    
    /**
     * Create a metric series for a specific metric definition.
     */
    private void createMetricSeries(MetricsDataDTO dto, String metricName, IMetricSet metricSet, 
                                   MetricSetDefinition setDef, PredefinedMetricDefinition metricDef) {
        try {
            // Use reflection to find metric index
            Integer metricIndex = null;
            Integer userLevelIndex = null;
            // findDefinitionIndex is looked up with the MetricDefinition class loaded by name, so
            // it must be declared with exactly that parameter type. The user level column index is
            // found in the same step.
            try {
                java.lang.reflect.Method findDefinitionIndexMethod = setDef.getClass()
                    .getMethod("findDefinitionIndex", Class.forName("com.dalvinia.datamodel.metrics.MetricDefinition"));
                metricIndex = (Integer) findDefinitionIndexMethod.invoke(setDef, metricDef);
                userLevelIndex = (Integer) findDefinitionIndexMethod.invoke(setDef, PredefinedMetricDefinition.USER_LEVEL);
            } catch (Exception e) {
                System.err.println("Warning: Could not find metric index for " + metricName + ": " + e.getMessage());
                return;
            }
            
            // A null or negative index means the definition lacks this metric, so nothing is added
            // to the DTO.
            if (metricIndex == null || metricIndex < 0) {
                return; // Metric not found
            }
            
            MetricsDataDTO.MetricSeriesDTO series = new MetricsDataDTO.MetricSeriesDTO(metricName);
            series.setMetricType("time_series");
            series.setUnit(getMetricUnit(metricDef));
            
            // Extract data points from metric samples using reflection
            java.lang.reflect.Method getSampleListMethod = metricSet.getClass().getMethod("getSampleList");
            java.util.List<?> samples = (java.util.List<?>) getSampleListMethod.invoke(metricSet);
            
            if (samples != null && !samples.isEmpty()) {
                // Get metric getter method
                java.lang.reflect.Method getMetricMethod = samples.get(0).getClass().getMethod("getMetric", int.class);
                
                // For example, 250 samples give at most 100 points, and 40 samples give at most
                // 40.
                int maxSamples = Math.min(samples.size(), 100); // Limit to the first 100 samples
                for (int i = 0; i < maxSamples; i++) {
                    Object sample = samples.get(i);
                    java.lang.Object valueObj = getMetricMethod.invoke(sample, metricIndex);
                    java.lang.Object userLevelObj = userLevelIndex != null && userLevelIndex >= 0 ? 
                        getMetricMethod.invoke(sample, userLevelIndex) : null;
                    
                    // A null or non-numeric value skips the sample, but i still advances, so
                    // fallback user levels for later samples keep their positions.
                    if (valueObj instanceof java.lang.Number) {
                        double value = ((java.lang.Number) valueObj).doubleValue();
                        // When the user level column is missing or non-numeric, the 1-based sample
                        // position is used; for example, the third sample gets level 3.
                        int userLevel = userLevelObj instanceof java.lang.Number ? ((java.lang.Number) userLevelObj).intValue() : i + 1;
                        
                        MetricsDataDTO.DataPointDTO point = new MetricsDataDTO.DataPointDTO(
                            System.currentTimeMillis() + i * 60000, // Mock timestamp
                            value,
                            userLevel
                        );
                        series.addDataPoint(point);
                    }
                }
                
                // An all-skipped series is not added, so the DTO only holds series with at least
                // one point.
                if (!series.getDataPoints().isEmpty()) {
                    dto.addMetricSeries(series);
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to create metric series for " + metricName + ": " + e.getMessage());
        }
    }
    
    /**
     * Get the appropriate unit for a metric definition.
     */
    private String getMetricUnit(PredefinedMetricDefinition metricDef) {
        // Matches by reference identity against six definitions. Any other definition yields
        // "unknown".
        if (metricDef == PredefinedMetricDefinition.HITS) return "hits/sec";
        if (metricDef == PredefinedMetricDefinition.PAGES_PER_SEC) return "pages/sec";
        if (metricDef == PredefinedMetricDefinition.AVG_DUR) return "seconds";
        if (metricDef == PredefinedMetricDefinition.BANDWIDTH_OUT) return "Mbps";
        if (metricDef == PredefinedMetricDefinition.PAGE_FAILURE_RATE) return "%";
        if (metricDef == PredefinedMetricDefinition.USER_LEVEL) return "users";
        return "unknown";
    }
    
    /**
     * Add summary metrics to the DTO.
     */
    private void addSummaryMetrics(LoadtestAnalysisFacade analysis, MetricsDataDTO dto) {
        // Five facade values go in under fixed keys. An exception partway keeps the keys added
        // before it and skips the rest.
        try {
            dto.addSummaryMetric("totalHits", analysis.getTotalHits());
            dto.addSummaryMetric("totalFailures", analysis.getTotalFailures());
            dto.addSummaryMetric("maxUsers", analysis.getMaxUsers());
            dto.addSummaryMetric("peakHitsPerSecond", analysis.getPeakHitsSec());
            dto.addSummaryMetric("peakTransferSpeed", analysis.getPeakTransferSpeed());
        } catch (Exception e) {
            System.err.println("Warning: Failed to add summary metrics: " + e.getMessage());
        }
    }
    
    /**
     * Helper method to safely get string property from an object using reflection.
     */
    private String getStringProperty(Object obj, String methodName) {
        try {
            // Only public no-argument getters are found. A null result and any failure both give
            // "", so the return value is never null and callers cannot tell a missing getter from
            // an empty value.
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
            java.lang.Object result = method.invoke(obj);
            return result != null ? result.toString() : "";
        } catch (Exception e) {
            System.err.println("Warning: Failed to get property " + methodName + ": " + e.getMessage());
            return "";
        }
    }
    
    /**
     * Helper method to safely get long property from an object using reflection.
     */
    private long getLongProperty(Object obj, String methodName) {
        try {
            // Numbers are truncated by longValue (12.9 gives 12), and numeric strings are parsed
            // ("42" gives 42). Any other type, a null result, an unparsable string or a reflection
            // failure gives 0.
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
            java.lang.Object result = method.invoke(obj);
            if (result instanceof java.lang.Number) {
                return ((java.lang.Number) result).longValue();
            } else if (result instanceof java.lang.String) {
                try {
                    return java.lang.Long.parseLong((java.lang.String) result);
                } catch (java.lang.NumberFormatException e) {
                    return 0;
                }
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to get long property " + methodName + ": " + e.getMessage());
        }
        return 0;
    }
    
    /**
     * Cleanup resources when service is no longer needed.
     */
    public void close() {
        // A second call does nothing. The fields are cleared even if close throws, and the next
        // data call then opens the repository again.
        if (repository != null) {
            try {
                repository.close();
            } catch (Exception e) {
                System.err.println("Warning: Failed to close repository: " + e.getMessage());
            }
            repository = null;
            currentRepositoryPath = null;
        }
    }
    
    /**
     * Helper method to get PredefinedMetricDefinition for a given metric name.
     */
    private PredefinedMetricDefinition getMetricDefinitionForName(String metricName) {
        // Case-sensitive exact match on display labels. Labels not listed here, such as "Total
        // Pages", give null, and a null label throws NullPointerException from the switch.
        switch (metricName) {
            case "Hits/sec": return PredefinedMetricDefinition.HITS_SEC;
            case "Pages/sec": return PredefinedMetricDefinition.PAGES_PER_SEC;
            case "Avg Page Duration": return PredefinedMetricDefinition.AVG_PAGE_DUR;
            case "Bandwidth": return PredefinedMetricDefinition.BANDWIDTH_OUT;
            case "Errors": return PredefinedMetricDefinition.ERRORS;
            case "User Level": return PredefinedMetricDefinition.USER_LEVEL;
            default: return null;
        }
    }
    
    /**
     * Helper method to convert Object to double value safely.
     */
    private double convertToDouble(Object value) {
        // Anything that is not a Number, including null and numeric strings, becomes 0.0.
        if (value instanceof java.lang.Number) {
            return ((java.lang.Number) value).doubleValue();
        }
        return 0.0;
    }
    
    /**
     * Helper method to safely get object property from an object using reflection.
     * Similar to getLongProperty but returns Object for use with Number and other types.
     */
    private Object getObjectProperty(Object obj, String methodName, Object... params) {
        try {
            // With no extra arguments, only a public no-argument method is looked up.
            if (params.length == 0) {
                java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
                return method.invoke(obj);
            } else {
                // Parameter types come from each argument's runtime class. Methods declared with
                // an interface, superclass or primitive parameter are therefore not found, and a
                // null argument throws NullPointerException; both cases end in the catch and
                // return null.
                java.lang.Class<?>[] paramTypes = new java.lang.Class<?>[params.length];
                for (int i = 0; i < params.length; i++) {
                    paramTypes[i] = params[i].getClass();
                }
                java.lang.reflect.Method method = obj.getClass().getMethod(methodName, paramTypes);
                return method.invoke(obj, params);
            }
        } catch (Exception e) {
            System.err.println("Warning: Failed to get object property " + methodName + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Helper method to compute average from metric set using count metric as weight.
     * Uses reflection to access the metric set.
     */
    private Number computeMetricAverage(Object metricSet, Object metricSetDef, 
                                       Object metricDef, Object counterMetricDef) {
        // Weighted mean of a per-sample value, using a second metric as the weight; a null weight
        // metric gives every sample the weight 1. Returns null if a metric is missing from the
        // definition or reflection fails, and 0.0 if no sample has a positive weight.
        try {
            // Use reflection to access findDefinitionIndex
            Method findIndexMethod = metricSetDef.getClass()
                .getMethod("findDefinitionIndex", Class.forName("com.dalvinia.datamodel.metrics.MetricDefinition"));
            
            Integer metricIndex = (Integer) findIndexMethod.invoke(metricSetDef, metricDef);
            // The weight column is looked up only when a weight metric is given. A null weight
            // metric leaves counterIndex null, which selects unit weights in the loop.
            Integer counterIndex = counterMetricDef == null ? null
                : (Integer) findIndexMethod.invoke(metricSetDef, counterMetricDef);
            
            if (metricIndex == null || metricIndex < 0
                    || (counterMetricDef != null && (counterIndex == null || counterIndex < 0))) {
                return null;
            }
            
            // Get samples and compute weighted average
            Method getSampleListMethod = metricSet.getClass().getMethod("getSampleList");
            java.util.List<?> samples = (java.util.List<?>) getSampleListMethod.invoke(metricSet);
            
            // Example: samples (value 200, weight 10) and (value 500, weight 30) give total 2000 +
            // 15000 = 17000 and count 40, so the result is 425.0.
            double total = 0;
            long count = 0;
            
            for (Object sample : samples) {
                // getMetric is resolved again for each sample, so samples of different classes are
                // each handled with their own method.
                Method getMetricMethod = sample.getClass().getMethod("getMetric", int.class);
                // The weight is used through longValue, so a fractional weight is truncated (2.7
                // counts as 2). A null weight, or one of 0 or less, skips the sample entirely.
                Number countVal = counterIndex == null ? 1 : (Number) getMetricMethod.invoke(sample, counterIndex);
                if (countVal != null && countVal.longValue() > 0) {
                    Number totalVal = (Number) getMetricMethod.invoke(sample, metricIndex);
                    if (totalVal != null) {
                        total += totalVal.doubleValue() * countVal.longValue();
                        count += countVal.longValue();
                    }
                }
            }
            
            // An empty or all-skipped sample list gives 0.0 instead of null. A null sample list
            // throws in the loop and ends in the catch, which returns null.
            return count > 0 ? total / count : 0.0;
            
        } catch (Exception e) {
            System.err.println("Warning: Failed to compute metric average: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Helper method to compute max value from metric set.
     */
    private Number computeMetricMaximum(Object metricSet, Object metricSetDef, Object metricDef) {
        // Returns the largest value in the column; for example, values 12, null, 47 and 30 give
        // 47. It returns null when the metric is absent or no sample has a value.
        try {
            Method findIndexMethod = metricSetDef.getClass()
                .getMethod("findDefinitionIndex", Class.forName("com.dalvinia.datamodel.metrics.MetricDefinition"));
            
            Integer metricIndex = (Integer) findIndexMethod.invoke(metricSetDef, metricDef);
            
            if (metricIndex == null || metricIndex < 0) {
                return null;
            }
            
            Method getSampleListMethod = metricSet.getClass().getMethod("getSampleList");
            java.util.List<?> samples = (java.util.List<?>) getSampleListMethod.invoke(metricSet);
            
            Number max = null;
            for (Object sample : samples) {
                Method getMetricMethod = sample.getClass().getMethod("getMetric", int.class);
                Number value = (Number) getMetricMethod.invoke(sample, metricIndex);
                // Values are compared by doubleValue, but the original Number is kept, so the
                // caller gets the sample's own type. On equal values the first one found is kept.
                if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                    max = value;
                }
            }
            
            return max;
            
        } catch (Exception e) {
            System.err.println("Warning: Failed to compute metric maximum: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Helper method to parse duration strings like "38.34s" or "263.56s" to milliseconds.
     * Strings with a seconds suffix are converted; anything else is taken as milliseconds.
     */
    private double parseMillisFromDurationString(String durationStr) {
        // A null input gives 0.0, which callers then report as a zero duration.
        if (durationStr == null) {
            return 0.0;
        }
        
        try {
            // Remove all non-numeric characters except decimal point
            String cleaned = durationStr.replaceAll("[^0-9.]", "").trim();
            if (cleaned.isEmpty()) {
                return 0.0;
            }
            
            double value = Double.parseDouble(cleaned);
            
            // If original string contains "s" (seconds), convert to milliseconds
            if (durationStr.contains("s") && !durationStr.contains("ms")) {
                return value * 1000.0;
            }
            
            // Otherwise assume already in milliseconds
            return value;
            
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    /**
     * Helper method to create a chart series by extracting data from metric set.
     */
    private ChartDataDTO.ChartSeriesDTO createChartSeries(String seriesName, IMetricSet metricSet, 
                                                         MetricSetDefinition setDef, PredefinedMetricDefinition metricDef) {
        try {
            // Unlike createMetricSeries, this takes every sample with no cap, and x is a double.
            // It returns null when the metric is missing or the sample list is empty, and the
            // caller then adds no series.
            ChartDataDTO.ChartSeriesDTO series = new ChartDataDTO.ChartSeriesDTO(seriesName);
            
            // Use reflection to find metric index
            java.lang.reflect.Method findDefinitionIndexMethod = setDef.getClass()
                .getMethod("findDefinitionIndex", Class.forName("com.dalvinia.datamodel.metrics.MetricDefinition"));
            // Both indexes are found with the same reflected findDefinitionIndex. A missing or
            // negative user level index only switches x to the fallback below.
            Integer metricIndex = (Integer) findDefinitionIndexMethod.invoke(setDef, metricDef);
            Integer userLevelIndex = (Integer) findDefinitionIndexMethod.invoke(setDef, PredefinedMetricDefinition.USER_LEVEL);
            
            if (metricIndex == null || metricIndex < 0) {
                return null; // Metric not found
            }
            
            // Extract data points from metric samples using reflection
            java.lang.reflect.Method getSampleListMethod = metricSet.getClass().getMethod("getSampleList");
            java.util.List<?> samples = (java.util.List<?>) getSampleListMethod.invoke(metricSet);
            
            if (samples != null && !samples.isEmpty()) {
                // Get metric getter method
                java.lang.reflect.Method getMetricMethod = samples.get(0).getClass().getMethod("getMetric", int.class);
                
                for (Object sample : samples) {
                    Object valueObj = getMetricMethod.invoke(sample, metricIndex);
                    Object userLevelObj = userLevelIndex != null && userLevelIndex >= 0 ? 
                        getMetricMethod.invoke(sample, userLevelIndex) : null;
                    
                    // Null values are skipped, but a non-null value that is not a Number is still
                    // plotted, as 0.0 through convertToDouble.
                    if (valueObj != null) {
                        double value = convertToDouble(valueObj);
                        // The fallback x is the number of points already added, starting at 0. For
                        // example, if the second sample is skipped, the third sample gets x = 1.
                        double xValue = userLevelObj != null ? convertToDouble(userLevelObj) : series.getData().size();
                            
                        series.addDataPoint(new ChartDataDTO.ChartPointDTO(xValue, value));
                    }
                }
                
                return series;
            }
            
            return null;
        } catch (Exception e) {
            System.err.println("Warning: Failed to create chart series for " + seriesName + ": " + e.getMessage());
            return null;
        }
    }
}
