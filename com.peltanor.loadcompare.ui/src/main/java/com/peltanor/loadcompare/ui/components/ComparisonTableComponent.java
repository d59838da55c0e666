package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.core.data.AdapterFactory;
import com.peltanor.loadcompare.core.data.IWPIDataAdapter;
import com.peltanor.loadcompare.core.data.ServerMetricsDataExtractor;
import com.peltanor.loadcompare.core.service.DataLoadingService;
import com.peltanor.loadcompare.ui.charts.MetricsExtractor;
import com.peltanor.loadcompare.ui.helpers.TestResultDisplayHelper;
import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.interfaces.TableSizeReporter;
import com.peltanor.loadcompare.ui.managers.ChartManager;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * ComparisonTableComponent - Concrete modular table component for comparison results display.
 * 
 * This component provides a flat comparison table showing detailed metrics for the test results
 * selected in the TestResultManager. Metrics are read through analysis facades created by the
 * DataLoadingService, and the table is refreshed whenever the selection changes.
 * 
 * <p><strong>Table Structure:</strong>
 * <ul>
 *   <li>1. Test Result Name</li>
 *   <li>2. Duration</li>
 *   <li>3. Max Users</li>
 *   <li>4. Total Repeats</li>
 *   <li>5. Total Hits</li>
 *   <li>6. Peak Hits/Sec</li>
 *   <li>7. Peak Transfer</li>
 *   <li>8. Peak Cases/Min</li>
 *   <li>9. Pages Failed</li>
 *   <li>10. Servers (✓/✗)</li>
 *   <li>11. Start Time</li>
 * </ul>
 */
public class ComparisonTableComponent implements TestResultManager.TestSelectionListener {
    
    private final TestResultManager testResultManager;

    private final MetricsExtractor metricsExtractor;
    private ChartManager chartManager;
    
    // SWT components - Modular table component
    private Table comparisonTable;
    private Label resultsLabel;
    private org.eclipse.swt.custom.ScrolledComposite scrolledComposite;
    
    // Table size reporter for proper sizing
    private TableSizeReporter sizeReporter;
    
    // Service used to create analysis facades
    private final DataLoadingService dataLoadingService;
    
    // AnalysisFacade cache keyed by WPI result
    private final Map<Object, Object> analysisFacadeCache;
    
    // Centralized WPI data access
    private final IWPIDataAdapter wpiAdapter;
    
    // Server metrics extractor for enhanced server metrics detection
    private final ServerMetricsDataExtractor serverMetricsExtractor = new ServerMetricsDataExtractor();
    
    // Cache for server metrics results to improve performance
    private final Map<Object, Boolean> serverMetricsCache = new HashMap<>();
    
    // Table configuration
    private static final String[] COLUMN_HEADERS = {
        "Test Result", "Duration", "Max Users", "Total Repeats", "Total Hits",
        "Peak Hits/Sec", "Peak Transfer", "Peak Cases/Min", "Pages Failed",
        "Servers", "Start Time"
    };
    
    // Default column widths in pixels, one per column
    private static final int[] COLUMN_WIDTHS = {200, 100, 80, 100, 100, 120, 120, 120, 100, 60, 120};
    
    /**
     * Constructor for concrete ComparisonTableComponent with injected TestResultManager.
     * 
     * @param testResultManager the injected test result manager for state management
     * @param chartManager the chart manager for creating charts (optional, can be null)
     */
    public ComparisonTableComponent(TestResultManager testResultManager, ChartManager chartManager) {
        this.testResultManager = testResultManager;
        this.metricsExtractor = new MetricsExtractor();
        this.chartManager = chartManager;
        
        // Initialize DataLoadingService for AnalysisFacade integration
        this.dataLoadingService = DataLoadingService.getInstance();
        this.analysisFacadeCache = new HashMap<>();
        
        // Initialize centralized WPI adapter
        this.wpiAdapter = AdapterFactory.getInstance().getAdapter();
        
        // Register with centralized test result manager for state coordination
        this.testResultManager.addSelectionListener(this);
    }
    
    /**
     * Constructor for concrete ComparisonTableComponent with injected TestResultManager.
     * Can be used without ChartManager.
     * 
     * @param testResultManager the injected test result manager for state management
     */
    public ComparisonTableComponent(TestResultManager testResultManager) {
        this.testResultManager = testResultManager;
        this.metricsExtractor = new MetricsExtractor();
        this.chartManager = null; // Can be set later via setter if needed
        
        // Initialize DataLoadingService for AnalysisFacade integration
        this.dataLoadingService = DataLoadingService.getInstance();
        this.analysisFacadeCache = new HashMap<>();
        
        // Initialize centralized WPI adapter
        this.wpiAdapter = AdapterFactory.getInstance().getAdapter();
        
        // Register with centralized test result manager for state coordination
        this.testResultManager.addSelectionListener(this);
    }
    
    /**
     * Sets the ChartManager after construction.
     * 
     * @param chartManager the chart manager to use for creating charts
     */
    public void setChartManager(ChartManager chartManager) {
        this.chartManager = chartManager;
    }
    
    // ===== AUTOMATIC HEIGHT CALCULATION FOR DYNAMIC SIZING =====
    
    /**
     * Interface for components that need to be notified of table content changes.
     */
    public interface TableResizeListener {
        void onTableContentChanged(int rowCount, int preferredHeight);
    }
    
    /**
     * List of resize listeners to notify when table content changes.
     */
    private final java.util.List<TableResizeListener> resizeListeners = new java.util.ArrayList<>();

    // ===== LIFECYCLE METHODS FOR DYNAMIC TABLE CONTENT =====
    
    /**
     * Add a listener to be notified when table content changes.
     */
    public void addTableResizeListener(TableResizeListener listener) {
        // Null listeners and repeat registrations are ignored, so each listener is called once per
        // change.
        if (listener != null && !resizeListeners.contains(listener)) {
            resizeListeners.add(listener);
        }
    }
    
    /**
     * Remove a table resize listener.
     */
    public void removeTableResizeListener(TableResizeListener listener) {
        resizeListeners.remove(listener);
    }
    
    /**
     * Set the table size reporter for automatic sizing management.
     * 
     * @param reporter The size reporter to coordinate with
     */
    public void setSizeReporter(TableSizeReporter reporter) {
        this.sizeReporter = reporter;
        System.out.println("PHASE 3: TableSizeReporter connected to ComparisonTableComponent");
    }
    
    /**
     * Update the ScrolledComposite minimum size based on table content.
     */
    private void updateScrolledCompositeSize(int preferredHeight) {
        if (scrolledComposite == null || scrolledComposite.isDisposed() || 
            comparisonTable == null || comparisonTable.isDisposed()) {
            return;
        }
        
        // Calculate minimum width based on sum of column widths
        int minWidth = 0;
        // Summing the current column widths makes the horizontal scrollbar appear once the
        // viewport is narrower than all columns together. These are the packed widths when called
        // after updateTable.
        for (TableColumn column : comparisonTable.getColumns()) {
            minWidth += column.getWidth();
        }
        
        // Set the minimum size for the ScrolledComposite
        scrolledComposite.setMinSize(minWidth, preferredHeight);
        
    }
    
    /**
     * Notify all listeners that table content has changed.
     */
    private void notifyTableContentChanged() {
        if (comparisonTable == null || comparisonTable.isDisposed()) {
            return;
        }
        
        // Ensure we're on the UI thread
        if (Display.getCurrent() == null) {
            // Off the UI thread this re-posts itself and returns. The re-run repeats the disposal
            // check because the table may be disposed before it executes.
            Display.getDefault().asyncExec(() -> notifyTableContentChanged());
            return;
        }
        
        // Calculate current table height requirements
        int rowCount = comparisonTable.getItemCount();
        int preferredHeight = calculateRequiredHeight();
        
        System.out.println("PHASE 4: calculateRequiredHeight() returned " + preferredHeight + "px for " + rowCount + " rows");
        
        // Report size via interface, otherwise update the ScrolledComposite minimum size directly
        if (sizeReporter != null) {
            // Either the reporter or this component sizes the ScrolledComposite, never both.
            // Resize listeners are notified either way.
            sizeReporter.reportTableSizeRequirement(rowCount, preferredHeight);
        } else {
            updateScrolledCompositeSize(preferredHeight);
        }
        
        // Notify all listeners of the change
        for (TableResizeListener listener : resizeListeners) {
            // Each listener is isolated, so one throwing does not stop the rest from being
            // notified.
            try {
                listener.onTableContentChanged(rowCount, preferredHeight);
            } catch (Exception e) {
                System.err.println("Error notifying table resize listener: " + e.getMessage());
            }
        }
    }
    
    
    /**
     * Create the comparison table UI with scrollable support.
     */
    public void createComparisonTable(Composite parent) {
        // Create main composite for the table section
        Composite tableComposite = new Composite(parent, SWT.NONE);
        GridLayout tableLayout = new GridLayout();
        tableLayout.marginHeight = 0;
        tableLayout.marginWidth = 0;
        tableComposite.setLayout(tableLayout);
        
        // Grid data for table composite - fills available space
        GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableComposite.setLayoutData(tableGridData);
        
        // Create label above table to show comparison count
        resultsLabel = new Label(tableComposite, SWT.NONE);
        resultsLabel.setText("Comparison Results");
        resultsLabel.setData("org.eclipse.e4.ui.css.id", "results-label");
        
        GridData labelGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        resultsLabel.setLayoutData(labelGridData);
        
        // Mark the composite as CSS-disabled
        tableComposite.setData("org.eclipse.e4.ui.css.disabled", true);
        
        // Apply light theme styling to ensure white backgrounds
        com.peltanor.loadcompare.ui.utils.DialogColorManager.applyLightThemeToComposite(tableComposite);
        
        // Create ScrolledComposite to provide horizontal scrolling for table
        scrolledComposite = new ScrolledComposite(tableComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        GridData scrollGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        scrolledComposite.setLayoutData(scrollGridData);
        // With both expand flags set, the table stretches to fill the viewport. The min size set
        // below decides when scrollbars appear.
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        
        // Create the actual table inside the ScrolledComposite
        comparisonTable = new Table(scrolledComposite, SWT.BORDER | SWT.FULL_SELECTION);
        comparisonTable.setHeaderVisible(true);
        comparisonTable.setLinesVisible(true);
        // Set white background for the table
        comparisonTable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        comparisonTable.setLayoutData(tableData);
        
        // Set the table as the content of the ScrolledComposite
        scrolledComposite.setContent(comparisonTable);
        
        // Minimum height for the header plus two rows
        int headerHeight = 30; // Approximate header height in pixels
        int rowHeight = 25;    // Approximate row height in pixels
        // Two rows plus header: 30 + 2 × 25 = 80 px, the same default calculateRequiredHeight
        // returns when no table exists.
        int minHeightFor2Rows = headerHeight + (2 * rowHeight);
        
        // Initial size calculation
        org.eclipse.swt.graphics.Point initialSize = comparisonTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int initialHeight = Math.max(minHeightFor2Rows, initialSize.y);
        scrolledComposite.setMinSize(initialSize.x, initialHeight);
        
        // Respond to table size changes to keep scrolling working properly
        comparisonTable.addListener(SWT.Resize, e -> {
            // Update the minimum size to match the table's preferred size, with at least two rows of height
            org.eclipse.swt.graphics.Point preferredTableSize = comparisonTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            // The minimum height never drops below the two-row floor, even when the table's
            // preferred height is smaller, such as when it is empty.
            int constrainedHeight = Math.max(minHeightFor2Rows, preferredTableSize.y);
            scrolledComposite.setMinSize(preferredTableSize.x, constrainedHeight);
        });
        
        // Create table columns
        createTableColumns();
        
        // Initial table update
        updateTable();
        
        // Initial size calculation and notification
        // Use async execution to ensure UI is fully created before size calculation
        Display.getDefault().asyncExec(() -> {
            // Display.timerExec must be called on the UI thread, so the asyncExec wrapper makes
            // this safe from any caller. The extra 100 ms lets the first updateTable and layout
            // settle before heights are measured and reported.
            Display.getDefault().timerExec(100, () -> {
                // Delay to ensure table data is populated and visible
                notifyTableContentChanged();
            });
        });
    }
    
    /**
     * Create and configure table columns with their default widths.
     */
    private void createTableColumns() {
        // Get system colors
        Display display = Display.getDefault();
        // These are Display-owned system colors and must not be disposed here.
        Color whiteColor = display.getSystemColor(SWT.COLOR_WHITE);
        Color blackColor = display.getSystemColor(SWT.COLOR_BLACK);
        
        // Set table header background to white
        if (comparisonTable != null) {
            comparisonTable.setHeaderBackground(whiteColor);
            comparisonTable.setHeaderForeground(blackColor);
        }
        
        // COLUMN_HEADERS and COLUMN_WIDTHS are read with the same index, so they must stay the
        // same length. Every setText(n, ...) in this class relies on this column order, with name
        // at 0 and start time at 10.
        for (int i = 0; i < COLUMN_HEADERS.length; i++) {
            TableColumn column = new TableColumn(comparisonTable, SWT.NONE);
            column.setText(COLUMN_HEADERS[i]);
            column.setWidth(COLUMN_WIDTHS[i]);
        }
    }
    
    /**
     * Update the table with current selected test results from TestResultManager.
     * This method is called whenever the selected test results change.
     */
    public void updateTable() {
        System.out.println("=== ComparisonTableComponent.updateTable() ===");
        
        if (comparisonTable == null || comparisonTable.isDisposed()) {
            System.out.println("WARNING: comparisonTable is null or disposed - cannot update");
            return;
        }
        
        // Get actual table row count, not TestResultManager selection count
        int currentRowCount = comparisonTable.getItemCount();
        System.out.println("Current table row count BEFORE update: " + currentRowCount);
        
        // STEP 1: Completely clear all existing table items
        System.out.println("Clearing existing table items...");
        // Rows are always rebuilt from scratch, so repeated selection events never duplicate rows.
        // Both caches survive the clear, and facades and server flags are reused for results
        // already seen.
        comparisonTable.removeAll();
        
        // STEP 2: Get currently selected test results of enabled repositories from TestResultManager
        System.out.println("Getting selected test results from TestResultManager...");
        List<Object> selectedResults = testResultManager.getEnabledSelectedTestResults();
        System.out.println("TestResultManager returned " + selectedResults.size() + " selected results");
        
        // STEP 3: Log each selected result
        for (int i = 0; i < selectedResults.size(); i++) {
            Object result = selectedResults.get(i);
            String resultInfo = extractResultInfo(result);
            String stableId = TestResultIdentityHelper.extractStableId(result);
            System.out.println("  [" + (i+1) + "] " + resultInfo + " (stableId=" + stableId + ", hash=" + result.hashCode() + ")");
        }
        
        // STEP 4: Update results label with current count
        System.out.println("Updating results label...");
        updateResultsLabel(selectedResults.size());
        
        // STEP 5: Create table rows for each selected test result
        System.out.println("Populating table with " + selectedResults.size() + " results...");
        for (int i = 0; i < selectedResults.size(); i++) {
            Object result = selectedResults.get(i);
            System.out.println("  -> Creating table row for result " + (i+1) + ": " + extractResultInfo(result));
            createTableRow(result);
        }
        
        // Update ScrolledComposite to reflect any size changes
        scrolledComposite.setMinSize(comparisonTable.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        
        // Pack columns to optimal widths
        for (TableColumn column : comparisonTable.getColumns()) {
            // Packing replaces the COLUMN_WIDTHS defaults with content-based widths. Because
            // createComparisonTable runs updateTable right away, the defaults only hold until the
            // first fill.
            column.pack();
        }
        
        int finalRowCount = comparisonTable.getItemCount();
        System.out.println("Final table row count AFTER update: " + finalRowCount);
        
        // Notify size listeners of content change
        System.out.println("Notifying table content changed listeners...");
        notifyTableContentChanged();
        
        System.out.println("Table update completed successfully");
        System.out.println("=== End ComparisonTableComponent.updateTable() ===\n");
    }
    
    /**
     * Helper method to extract readable info from result object for logging.
     */
    private String extractResultInfo(Object result) {
        if (result == null) {
            return "NULL";
        }
        
        // Handle SimpleTreeNode
        if (result instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) result;
            return "SimpleTreeNode[name=" + node.getName() + ", isTestResult=" + node.isTestResult() + "]";
        }
        
        // Try to extract name via reflection
        try {
            // Any type with a public no-arg getName() is described by it. Everything else falls
            // back to toString().
            java.lang.reflect.Method getName = result.getClass().getMethod("getName");
            Object name = getName.invoke(result);
            return result.getClass().getSimpleName() + "[name=" + name + "]";
        } catch (Exception e) {
            // Fall back to class name and toString
            return result.getClass().getSimpleName() + "[" + result.toString() + "]";
        }
    }
    
    /**
     * Update results label with current comparison count.
     * 
     * @param count The number of selected test results
     */
    private void updateResultsLabel(int count) {
        if (resultsLabel == null || resultsLabel.isDisposed()) {
            return;
        }
        
        // Update label text to show current count
        String labelText = count == 0 ? "Comparison Results" : "Comparison Results (" + count + " selected)";
        resultsLabel.setText(labelText);
    }
    
    /**
     * Create a single table row for the given test result, falling back to error indicators on failure.
     */
    private void createTableRow(Object testResult) {
        // The item is created before the try so a failed extraction still leaves one row per
        // selected result, filled with "Error", and the row count keeps matching the selection
        // count.
        TableItem item = new TableItem(comparisonTable, SWT.NONE);
        // Set black text for visibility against white background
        item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        
        try {
            // Diagnostic logging
            System.out.println("=== COMPARISON TABLE DIAGNOSTIC ===");
            System.out.println("Object type: " + (testResult != null ? testResult.getClass().getName() : "null"));
            System.out.println("ChartManager available: " + (chartManager != null));
            
            // Set the test result name in column 0
            String name = extractTestResultName(testResult);
            item.setText(0, name);
            
            Object wpiResult = extractWPIData(testResult);
            System.out.println("Extracted WPI data type: " + (wpiResult != null ? wpiResult.getClass().getName() : "null"));
            
            // Use the AnalysisFacade pattern for data extraction
            Object objectToAnalyze = wpiResult != null ? wpiResult : testResult;
            populateTableRowWithChartManagerPattern(item, objectToAnalyze);
            
        } catch (Exception e) {
            System.err.println("Error extracting metrics for table row: " + e.getMessage());
            // If everything fails, populate with error indicators
            populateRowWithErrorData(item);
        }
        
        System.out.println("=== END COMPARISON TABLE DIAGNOSTIC ===\n");
    }
    
    /**
     * Populate TableItem row with metrics aggregated from the test result.
     */
    private void populateRowWithFacadeData(TableItem item, Object testResult, Object facade) {
        item.setText(1, formatDuration(getObjectProperty(testResult, "getDuration")));           // Duration from test result
        item.setText(2, getObjectProperty(testResult, "getMaxUsers"));                          // Max Users from test result
        item.setText(3, extractMetricValue(testResult, "pages/sec"));                           // Total Repeats from aggregated metrics
        item.setText(4, extractMetricValue(testResult, "hits/sec"));                            // Total Hits from aggregated metrics
        item.setText(5, formatNumberWithUnits(extractMetricValue(testResult, "hits/sec"), "hits/sec")); // Peak Hits/Sec from aggregated metrics
        item.setText(6, formatTransferSpeed(extractMetricValue(testResult, "bandwidth")));      // Peak Transfer from aggregated metrics
        item.setText(7, formatNumberWithUnits(extractMetricValue(testResult, "cases/min"), "cases/min")); // Peak Cases/Min from aggregated metrics
        item.setText(8, extractMetricValue(testResult, "failures"));                            // Pages Failed from aggregated metrics
        
        // Enhanced Server Metrics detection using the new extractor
        // Use the original testResult object (not the facade) for server metrics detection
        Object repository = testResult; // Pass the test result object directly as repository
        Boolean hasServerMetrics = serverMetricsCache.get(repository);
        if (hasServerMetrics == null) {
            // Cache miss - perform detection and cache the result
            hasServerMetrics = serverMetricsExtractor.hasServerMetrics(repository);
            serverMetricsCache.put(repository, hasServerMetrics);
        }
        item.setText(9, hasServerMetrics ? "✓" : "✗");                                         // Servers from enhanced detection
        
        item.setText(10, formatStartTime(getObjectProperty(testResult, "getStartTime")));         // Start time from test result
    }
    
    /**
     * Populate TableItem row with direct test result data (fallback).
     */
    private void populateRowWithDirectData(TableItem item, Object testResult) {
        item.setText(1, formatDuration(getObjectProperty(testResult, "getDuration")));                // Duration from actual method
        item.setText(2, getObjectProperty(testResult, "getMaxUsers"));                               // Max users from actual method
        item.setText(3, getRobustCompletedPages(testResult));                                       // Total repeats with robust extraction
        item.setText(4, getObjectProperty(testResult, "getTotalHits"));                              // Total hits from actual method
        item.setText(5, formatNumberWithUnits(getRobustPeakHitsPerSecond(testResult), "hits/sec")); // Peak hits/sec with robust extraction
        item.setText(6, formatTransferSpeed(getRobustPeakTransferSpeed(testResult)));               // Peak transfer with robust extraction
        item.setText(7, formatNumberWithUnits(getRobustPeakCasesPerMinute(testResult), "cases/min")); // Peak cases/min with robust extraction
        item.setText(8, getRobustTotalPagesFailed(testResult));                                     // Pages failed with robust extraction
        
        // Enhanced Server Metrics detection using the new extractor
        Object repository = testResult; // Pass the test result object directly as repository
        Boolean hasServerMetrics = serverMetricsCache.get(repository);
        if (hasServerMetrics == null) {
            // Cache miss - perform detection and cache the result
            hasServerMetrics = serverMetricsExtractor.hasServerMetrics(repository);
            serverMetricsCache.put(repository, hasServerMetrics);
        }
        item.setText(9, hasServerMetrics ? "✓" : "✗");                                         // Servers from enhanced detection
        
        item.setText(10, formatStartTime(getObjectProperty(testResult, "getStartTime")));             // Start time from actual method
    }
    
    
    /**
     * Populate TableItem row with error indicators when all extraction attempts fail.
     */
    private void populateRowWithErrorData(TableItem item) {
        // The loop starts at 1 so a name already written to column 0 is kept.
        for (int i = 1; i < COLUMN_HEADERS.length; i++) {
            item.setText(i, "Error");
        }
    }
    
    /**
     * Extract WPI data object from test result wrapper objects.
     * 
     * @param testResult The test result object (SimpleTreeNode or WPI object)
     * @return The WPI data object, or null if not found
     */
    private Object extractWPIData(Object testResult) {
        if (testResult == null) return null;
        
        // If it's a SimpleTreeNode, get the WPI data
        if (testResult.getClass().getSimpleName().equals("SimpleTreeNode")) {
            try {
                java.lang.reflect.Method getDataMethod = testResult.getClass().getMethod("getData");
                Object data = getDataMethod.invoke(testResult);
                System.out.println("  SimpleTreeNode.getData() returned: " + (data != null ? data.getClass().getName() : "null"));
                return data;
            } catch (Exception e) {
                System.out.println("  Failed to extract data from SimpleTreeNode: " + e.getMessage());
                return testResult; // Fallback to original object
            }
        }
        
        // If it's already a WPI object, return as-is
        return testResult;
    }
    
    
    /**
     * Extract the display name of a test result.
     * 
     * @param testResult The test result object
     * @return The test result name
     */
    private String extractTestResultName(Object testResult) {
        if (testResult == null) {
            return "Unknown";
        }
        
        // Handle SimpleTreeNode using shared helper
        if (testResult instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) testResult;
            String originalName = node.getName();
            // Strip checkbox prefixes before passing to helper
            if (originalName != null) {
                // Only one leading marker is removed: the checkbox glyph plus its space, which is
                // two chars. "☑ Run A" becomes "Run A".
                if (originalName.startsWith("\u2611 ")) { // ☑
                    originalName = originalName.substring(2);
                } else if (originalName.startsWith("\u2610 ")) { // ☐
                    originalName = originalName.substring(2);
                }
            }
            // Use shared helper with the node's WPI data
            Object wpiResult = node.getData();
            // TestResultDisplayHelper gets the prefix-stripped node name to work with. A node
            // without data just shows that stripped name.
            String name = (wpiResult != null) ? 
                TestResultDisplayHelper.getDisplayName(wpiResult, originalName) : 
                originalName;
            return name != null ? name : "Unknown";
        }
        
        // Handle direct objects - strip checkbox prefixes
        String name = testResult.toString();
        // Non-node objects use toString() with the same single-prefix stripping, so "☐ Run B"
        // shows as "Run B".
        if (name.startsWith("\u2611 ")) {
            name = name.substring(2);
        } else if (name.startsWith("\u2610 ")) {
            name = name.substring(2);
        }
        return name;
    }
    
    /**
     * Create AnalysisFacade for WPI data through shared service.
     * 
     * @param wpiResult The WPI data object
     * @return AnalysisFacade instance or null if creation failed
     */
    private Object createAnalysisFacade(Object wpiResult) {
        try {
            // Use DataLoadingService for centralized facade creation
            DataLoadingService dataService = DataLoadingService.getInstance();
            Object facade = dataService.createAnalysisFacade(wpiResult);
            if (facade == null) {
                System.err.println("ERROR: DataLoadingService.createAnalysisFacade returned null in ComparisonTableComponent");
            }
            return facade;
        } catch (Exception e) {
            System.err.println("ERROR: ComparisonTableComponent facade creation failed: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Extract a property value from an object via reflection.
     * 
     * @param obj The object to read from
     * @param methodName The getter method name to invoke
     * @return String value, "N/A" if missing, or an error description if invocation fails
     */
    private String getObjectProperty(Object obj, String methodName) {
        if (obj == null || methodName == null) {
            System.out.println("    getObjectProperty: obj=" + obj + ", method=" + methodName);
            return "N/A";
        }
        
        try {
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
            Object result = method.invoke(obj);
            String resultStr = result != null ? result.toString() : "N/A";
            System.out.println("    " + obj.getClass().getSimpleName() + "." + methodName + "() = " + resultStr);
            return resultStr;
        } catch (Exception e) {
            String error = "Error: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            System.out.println("    " + obj.getClass().getSimpleName() + "." + methodName + "() FAILED: " + error);
            return error;
        }
    }
    
    /**
     * Format duration string for display.
     * 
     * @param durationStr Raw duration value (milliseconds)
     * @return Formatted duration (HH:MM:SS)
     */
    private String formatDuration(String durationStr) {
        if (durationStr == null || durationStr.equals("Error") || durationStr.equals("N/A")) {
            return durationStr;
        }
        
        try {
            // If it contains ':', it's probably already formatted correctly
            if (durationStr.contains(":")) {
                return durationStr;
            }
            
            // Otherwise parse milliseconds (raw value) and convert to hours/minutes/seconds
            long seconds = Long.parseLong(durationStr) / 1000;
            // Raw milliseconds become HH:MM:SS with hours not wrapped at 24: "3725000" gives
            // 01:02:05 and "90000000" gives 25:00:00. Non-integer text such as "12.5" fails the
            // parse and is returned unchanged.
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        } catch (Exception e) {
            return durationStr;
        }
    }
    
    /**
     * Format number with units for display.
     * 
     * @param valueStr Raw numeric value
     * @param units Units to append
     * @return Formatted number with units
     */
    private String formatNumberWithUnits(String valueStr, String units) {
        if (valueStr == null || valueStr.equals("Error") || valueStr.equals("N/A")) {
            return valueStr;
        }
        
        try {
            double value = Double.parseDouble(valueStr);
            return String.format("%.1f %s", value, units);
        } catch (Exception e) {
            return valueStr;
        }
    }
    
    /**
     * Format transfer speed for display.
     * 
     * @param speedStr Raw transfer speed value (bytes/sec)
     * @return Formatted speed (Mbps)
     */
    private String formatTransferSpeed(String speedStr) {
        if (speedStr == null || speedStr.equals("Error") || speedStr.equals("N/A")) {
            return speedStr;
        }
        
        try {
            double bytesPerSec = Double.parseDouble(speedStr);
            double mbps = (bytesPerSec / 1_000_000) * 8;  // Convert to Mbps
            return String.format("%.1f Mbps", mbps);
        } catch (Exception e) {
            return speedStr;
        }
    }
    
    /**
     * Format start time for display.
     * 
     * @param startTimeStr Raw start time value (milliseconds since epoch)
     * @return Formatted time string (MM/dd/yyyy HH:mm)
     */
    private String formatStartTime(String startTimeStr) {
        if (startTimeStr == null || startTimeStr.equals("Error") || startTimeStr.equals("N/A")) {
            return startTimeStr;
        }
        
        try {
            // The value must be whole epoch milliseconds. Any other text, such as "N/A" from
            // getLoadtestResultProperty, is returned as-is. A new formatter per call uses the
            // default time zone and locale and is never shared.
            long timestamp = Long.parseLong(startTimeStr);
            java.util.Date date = new java.util.Date(timestamp);
            java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm");
            return formatter.format(date);
        } catch (Exception e) {
            return startTimeStr;
        }
    }
    
    // ==================== TestSelectionListener Implementation ====================
    
    /**
     * Handle test selection changes from the centralized state manager.
     * This ensures real-time updates when test results are selected/deselected.
     * 
     * @param selectedResults Updated list of selected test results
     */
    @Override
    public void onTestSelectionChanged(List<Object> selectedResults) {
        // Update the table when selection changes
        updateTable();
    }
    
    /**
     * Handle repository enabled state changes from the centralized state manager.
     * This ensures the table updates when a repository is enabled/disabled.
     * 
     * @param repositoryPath The repository that changed state
     * @param enabled Whether the repository is now enabled
     */
    @Override
    public void onRepositoryEnabledStateChanged(String repositoryPath, boolean enabled) {
        // Update the table to reflect the repository state change
        updateTable();
    }
    
    // ==================== Lifecycle ====================
    
    /**
     * Get the SWT table widget for external management.
     * 
     * @return the comparison table widget
     */
    public Table getTable() {
        return comparisonTable;
    }
    
    /**
     * Clear all data from the table.
     */
    public void clearTable() {
        // Only rows and the label are reset here. The caches, column widths and size listeners are
        // left as they are.
        if (comparisonTable != null && !comparisonTable.isDisposed()) {
            comparisonTable.removeAll();
            
            // Update label to show no results
            updateResultsLabel(0);
        }
    }
    
    // ===== ROBUST DATA EXTRACTION METHODS =====
    
    /**
     * Get completed pages.
     * Uses MetricsExtractor to extract pages/sec metric for table display.
     */
    private String getRobustCompletedPages(Object wpiResult) {
        return extractMetricValue(wpiResult, "pages/sec");
    }
    
    /**
     * Get peak hits per second.
     * Uses MetricsExtractor to extract hits/sec metric for table display.
     */
    private String getRobustPeakHitsPerSecond(Object wpiResult) {
        return extractMetricValue(wpiResult, "hits/sec");
    }
    
    /**
     * Get peak transfer speed.
     * Uses MetricsExtractor to extract bandwidth/transfer metric for table display.
     */
    private String getRobustPeakTransferSpeed(Object wpiResult) {
        return extractMetricValue(wpiResult, "bandwidth");
    }
    
    /**
     * Get peak cases per minute.
     * Uses MetricsExtractor to extract cases/min metric for table display.
     */
    private String getRobustPeakCasesPerMinute(Object wpiResult) {
        return extractMetricValue(wpiResult, "cases/min");
    }
    
    /**
     * Get total pages failed.
     * Uses MetricsExtractor to extract failures metric for table display.
     */
    private String getRobustTotalPagesFailed(Object wpiResult) {
        return extractMetricValue(wpiResult, "failures");
    }
    
    /**
     * Extract metric value from WPI result using the MetricsExtractor data used for charts.
     * 
     * @param wpiResult The WPI data object
     * @param metricType The metric type (e.g., "pages/sec", "hits/sec", "bandwidth", "cases/min", "failures", "duration")
     * @return Aggregated metric value formatted with one decimal, or "N/A"
     */
    private String extractMetricValue(Object wpiResult, String metricType) {
        try {
            // Use MetricsExtractor to get real WPI data for this metric
            MetricsExtractor metricsExtractor = new MetricsExtractor();
            
            // Extract real metric data mapped by user level
            java.util.Map<Integer, Double> metricData = metricsExtractor.extractRealWPIMetricDataAsMap(wpiResult, metricType);
            
            if (metricData == null || metricData.isEmpty()) {
                return "N/A";
            }
            
            // Aggregate the real data using appropriate strategy for table display
            String aggregationType = getAggregationTypeForMetric(metricType);
            Double aggregatedValue = aggregateDataForTable(metricData, aggregationType);
            
            if (aggregatedValue == null) {
                return "N/A";
            }
            
            // Format the value with one decimal place
            return String.format("%.1f", aggregatedValue);
            
        } catch (Exception e) {
            System.err.println("Error extracting metric value for table: " + e.getMessage());
            return "N/A";
        }
    }
    
    /**
     * Get the appropriate aggregation type for table display based on metric type.
     * 
     * @param metricType The metric type
     * @return Aggregation type (peak, average, etc.)
     */
    private String getAggregationTypeForMetric(String metricType) {
        switch (metricType) {
            case "pages/sec":
            case "hits/sec":
            case "bandwidth":
            case "cases/min":
                return "peak"; // Peak values for performance metrics
            case "failures":
                return "max"; // Maximum failure count for table display
            case "duration":
                return "average"; // Average response time for performance metrics
            default:
                return "peak";
        }
    }
    
    
    /**
     * Get WPI metric constant for data path analysis.
     * 
     * @param metricType The UI metric type
     * @return WPI metric constant
     */
    private String getWPIMetricConstant(String metricType) {
        switch (metricType) {
            case "pages/sec": return "PAGES_PER_SEC";
            case "hits/sec": return "HITS_SEC";
            case "bandwidth": return "BANDWIDTH_OUT";
            case "cases/min": return "CASES_PER_MIN";
            case "failures": return "PAGE_FAILURE_RATE";
            case "duration": return "AVG_PAGE_DUR";
            default: return null;
        }
    }
    
    /**
     * Aggregate data for table display to extract the most appropriate value.
     * 
     * @param dataPoints Data points mapped by user level
     * @param aggregationType Aggregation type (peak, average, etc.)
     * @return Aggregated value
     */
    private Double aggregateDataForTable(java.util.Map<Integer, Double> dataPoints, String aggregationType) {
        if (dataPoints == null || dataPoints.isEmpty()) {
            return null;
        }
        
        switch (aggregationType.toLowerCase()) {
            case "peak":
            case "max":
                // Return the peak/maximum value for performance metrics
                return java.util.Collections.max(dataPoints.values());
                
            case "min":
                // Return the minimum value
                return java.util.Collections.min(dataPoints.values());
                
            case "average":
            case "mean":
                // Calculate average value
                return dataPoints.values().stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
                
            case "last":
                // Return the last value (highest user level)
                Integer maxUserLevel = java.util.Collections.max(dataPoints.keySet());
                return dataPoints.get(maxUserLevel);
                
            default:
                // Default to peak for table display
                return java.util.Collections.max(dataPoints.values());
        }
    }
    
    /**
     * Redirects to updateTable(); the given list is ignored because results
     * come from the TestResultManager.
     * 
     * @deprecated Use updateTable() which integrates with the centralized TestResultManager
     */
    @Deprecated
    public void updateComparisonResults(List<SimpleTreeNode> selectedTestResults) {
        System.out.println("=== DEPRECATED: updateComparisonResults() called - redirecting to updateTable() ===");
        updateTable();
    }

    /**
     * Populate a TableItem row using the AnalysisFacade extraction pattern.
     */
    private void populateTableRowWithChartManagerPattern(TableItem item, Object wpiResult) {
        System.out.println("=== DEBUG: populateTableRowWithChartManagerPattern() ===");
        // wpiResult must be non-null here because getClass() is called before any guard.
        // createTableRow passes the raw result when extraction yields null, so only a null entry
        // in the selection reaches this. The resulting NullPointerException is caught there,
        // leaving "Unknown" in column 0 and "Error" in the rest.
        System.out.println("DEBUG: wpiResult class: " + wpiResult.getClass().getName());
        System.out.println("DEBUG: Available methods on " + wpiResult.getClass().getSimpleName() + ":");
        for (java.lang.reflect.Method m : wpiResult.getClass().getMethods()) {
            if (m.getName().startsWith("get") && m.getParameterCount() == 0) {
                System.out.println("  - " + m.getName() + "()");
            }
        }
        
        // LoadtestResult methods
        item.setText(1, formatDuration(getLoadtestResultProperty(wpiResult, "getDuration")));
        item.setText(2, getLoadtestResultProperty(wpiResult, "getMaxUsers"));
        
        // AnalysisFacade methods
        try {
            System.out.println("DEBUG: About to get/create analysis facade...");
            System.out.println("DEBUG: wpiResult hashCode: " + wpiResult.hashCode());
            System.out.println("DEBUG: Cache size: " + analysisFacadeCache.size());
            
            // Get or create facade with caching
            Object analysis = analysisFacadeCache.get(wpiResult);
            System.out.println("DEBUG: Cache lookup returned: " + analysis);
            if (analysis == null) {
                System.out.println("DEBUG: Cache miss - creating new facade...");
                analysis = dataLoadingService.createAnalysisFacade(wpiResult);
                System.out.println("DEBUG: DataLoadingService returned: " + analysis);
                if (analysis != null) {
                    analysisFacadeCache.put(wpiResult, analysis);
                    System.out.println("DEBUG: Facade added to cache, new cache size: " + analysisFacadeCache.size());
                }
            } else {
                System.out.println("DEBUG: Cache hit!");
            }
            System.out.println("DEBUG: Final analysis value: " + analysis);
            
            if (analysis != null) {
                System.out.println("DEBUG: analysis facade is not null, extracting metrics...");
                System.out.println("DEBUG: analysis class: " + analysis.getClass().getName());
                
                // This two-argument call binds to the reflection overload of getObjectSafely, not
                // the varargs adapter one, because Java picks a fixed-arity match before trying
                // varargs. Adding an argument would switch it to the wpiAdapter path.
                Object totalRepeatsObj = getObjectSafely(analysis, "getTotalRepeats");
                System.out.println("DEBUG: getTotalRepeats() returned: " + totalRepeatsObj);
                if (totalRepeatsObj != null) {
                    // Commas are stripped before parsing and the cast truncates: "1,234.9" becomes
                    // 1234 and is shown as "1,234" with the default locale's grouping.
                    double totalRepeats = parseNumericValue(totalRepeatsObj.toString());
                    if (!Double.isNaN(totalRepeats)) {
                        item.setText(3, String.format("%,d", (long) totalRepeats));
                    } else {
                        item.setText(3, "N/A");
                    }
                } else {
                    item.setText(3, "N/A");
                }
                
                Object totalHitsObj = getObjectSafely(analysis, "getTotalHits");
                
                if (totalHitsObj != null) {
                    double totalHits = parseNumericValue(totalHitsObj.toString());
                    if (!Double.isNaN(totalHits)) {
                        item.setText(4, String.format("%,d", (long) totalHits));
                    } else {
                        item.setText(4, "N/A");
                    }
                } else {
                    item.setText(4, "N/A");
                }
                
                Object peakHitsSec = getObjectSafely(analysis, "getPeakHitsSec");
                if (peakHitsSec != null) {
                    // Shown verbatim, with no parsing or unit suffix, unlike the count columns.
                    String formattedValue = peakHitsSec.toString(); // Shown as returned by the facade
                    item.setText(5, formattedValue);
                } else {
                    item.setText(5, "N/A");
                }
                
                Object peakTransferObj = getObjectSafely(analysis, "getPeakTransferSpeed");
                if (peakTransferObj != null) {
                    String transferStr = peakTransferObj.toString();
                    // Extract the numeric part of the transfer value
                    java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("([0-9.,]+)");
                    java.util.regex.Matcher matcher = pattern.matcher(transferStr);
                    if (matcher.find()) {
                        String numericStr = matcher.group(1);
                        double peakTransfer = parseNumericValue(numericStr);
                        if (!Double.isNaN(peakTransfer)) {
                            item.setText(6, String.format("%.1f Mbps", peakTransfer));
                        } else {
                            item.setText(6, "N/A");
                        }
                    } else {
                        item.setText(6, "N/A");
                    }
                } else {
                    item.setText(6, "N/A");
                }
                
                Object peakCasesMin = getObjectSafely(analysis, "getPeakCasesMin");
                if (peakCasesMin != null) {
                    // Shown verbatim, like peak hits/sec.
                    String formattedValue = peakCasesMin.toString(); // Shown as returned by the facade
                    item.setText(7, formattedValue);
                } else {
                    item.setText(7, "N/A");
                }
                
                Object totalFailuresObj = getObjectSafely(analysis, "getTotalFailures");
                if (totalFailuresObj != null) {
                    double totalFailures = parseNumericValue(totalFailuresObj.toString());
                    if (!Double.isNaN(totalFailures)) {
                        item.setText(8, String.format("%,d", (long) totalFailures));
                    } else {
                        item.setText(8, "N/A");
                    }
                } else {
                    item.setText(8, "N/A");
                }
                
            } else {
                // If facade creation fails, set all analysis metrics to N/A
                item.setText(3, "N/A"); // Total Repeats
                item.setText(4, "N/A"); // Total Hits
                item.setText(5, "N/A"); // Peak Hits/Sec
                item.setText(6, "N/A"); // Peak Transfer
                item.setText(7, "N/A"); // Peak Cases/Min
                item.setText(8, "N/A"); // Pages Failed
            }
            
        } catch (Exception e) {
            System.err.println("ERROR in populateTableRowWithChartManagerPattern: " + e.getMessage());
            e.printStackTrace();
            
            // Set fallback values if anything fails
            item.setText(3, "N/A");
            item.setText(4, "N/A");
            item.setText(5, "N/A");
            item.setText(6, "N/A");
            item.setText(7, "N/A");
            item.setText(8, "N/A");
        }
        
        // Enhanced Server Metrics detection - column 9
        Boolean hasServerMetrics = serverMetricsCache.get(wpiResult);
        if (hasServerMetrics == null) {
            // Cache miss - perform detection and cache the result
            hasServerMetrics = serverMetricsExtractor.hasServerMetrics(wpiResult);
            serverMetricsCache.put(wpiResult, hasServerMetrics);
        }
        // Each distinct result is checked for server metrics once. Later updates reuse the cached
        // flag, keyed by equals/hashCode.
        item.setText(9, hasServerMetrics ? "✓" : "✗");
        
        // Start Time - column 10
        String startTime = getLoadtestResultProperty(wpiResult, "getStartTime");
        item.setText(10, formatStartTime(startTime));
    }
    
    /**
     * Simple property extraction for basic objects.
     */
    private String getLoadtestResultProperty(Object wpiResult, String methodName) {
        // This never throws. A null target, a missing method or a null result all yield "N/A".
        try {
            java.lang.reflect.Method method = wpiResult.getClass().getMethod(methodName);
            Object result = method.invoke(wpiResult);
            return result != null ? result.toString() : "N/A";
        } catch (Exception e) {
            return "N/A";
        }
    }
    
    /**
     * Check if the repository containing a test result is enabled.
     * 
     * @param result The SimpleTreeNode representing the test result
     * @return true if the repository is enabled, false otherwise
     */
    private boolean isRepositoryEnabledForResult(SimpleTreeNode result) {
        // Get the repository path for this test result
        String repositoryPath = getRepositoryPathForResult(result);
        if (repositoryPath == null) {
            return true; // Default to enabled if path cannot be determined
        }
        
        // Check if the repository is enabled
        return testResultManager.isRepositoryEnabled(repositoryPath);
    }
    
    /**
     * Get the repository path for a given test result.
     * Walks up the parent chain to find the root repository node.
     * 
     * @param result The SimpleTreeNode representing the test result
     * @return The repository path, or null if it cannot be determined
     */
    private String getRepositoryPathForResult(SimpleTreeNode result) {
        if (result == null) {
            return null;
        }
        
        // Walk up the parent chain to find the root repository node
        SimpleTreeNode current = result;
        while (current.getParent() != null) {
            current = current.getParent();
        }
        
        // The root node should have the repository path as its name
        return current.getName();
    }

    /**
     * Get total repeats from the AnalysisFacade.
     */
    private String getTotalRepeatsFromFacade(Object wpiResult) {
        System.out.println("=== DEBUG: getTotalRepeatsFromFacade() called ===");
        try {
            Object facade = createAnalysisFacade(wpiResult);
            System.out.println("DEBUG: facade created: " + (facade != null));
            if (facade == null) {
                System.err.println("ERROR: createAnalysisFacade returned null for total repeats");
            } else {
                // Try to get totalRepeats using AnalysisFacade method
                java.lang.reflect.Method getTotalRepeatsMethod = facade.getClass().getMethod("getTotalRepeats");
                Object totalRepeats = getTotalRepeatsMethod.invoke(facade);
                System.out.println("DEBUG: getTotalRepeats() returned: " + totalRepeats);
                if (totalRepeats != null) {
                    long repeatsValue = Long.parseLong(totalRepeats.toString());
                    String formatted = String.format("%,d", repeatsValue);
                    System.out.println("DEBUG: formatted total repeats: " + formatted);
                    return formatted;
                }
            }
        } catch (Exception e) {
            System.err.println("Error extracting total repeats: " + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("DEBUG: getTotalRepeatsFromFacade() returning N/A");
        return "N/A";
    }
    
    /**
     * Get total hits from the AnalysisFacade.
     */
    private String getTotalHitsFromFacade(Object wpiResult) {
        try {
            Object facade = createAnalysisFacade(wpiResult);
            if (facade == null) return "N/A";
            
            // Try to get totalHits using AnalysisFacade method
            java.lang.reflect.Method getTotalHitsMethod = facade.getClass().getMethod("getTotalHits");
            Object totalHits = getTotalHitsMethod.invoke(facade);
            if (totalHits != null) {
                long hitsValue = Long.parseLong(totalHits.toString());
                return String.format("%,d", hitsValue);
            }
        } catch (Exception e) {
            System.err.println("Error extracting total hits: " + e.getMessage());
        }
        return "N/A";
    }
    
    /**
     * Get peak hits per second from the AnalysisFacade.
     */
    private String getPeakHitsPerSecFromFacade(Object wpiResult) {
        try {
            Object facade = createAnalysisFacade(wpiResult);
            if (facade == null) return "N/A";
            
            // Try to get peakHitsPerSec using AnalysisFacade method
            java.lang.reflect.Method getPeakHitsPerSecMethod = facade.getClass().getMethod("getPeakHitsSec");
            Object peakHitsPerSec = getPeakHitsPerSecMethod.invoke(facade);
            if (peakHitsPerSec != null) {
                double hitsPerSecValue = Double.parseDouble(peakHitsPerSec.toString());
                return String.format("%.1f hits/sec", hitsPerSecValue);
            }
        } catch (Exception e) {
            System.err.println("Error extracting peak hits per second: " + e.getMessage());
        }
        return "N/A";
    }
    
    /**
     * Get peak bandwidth from the AnalysisFacade.
     */
    private String getPeakBandwidthFromFacade(Object wpiResult) {
        try {
            Object facade = createAnalysisFacade(wpiResult);
            if (facade == null) return "N/A";
            
            // Try to get peakBandwidth using AnalysisFacade method
            java.lang.reflect.Method getPeakBandwidthMethod = facade.getClass().getMethod("getPeakTransferSpeed");
            Object peakBandwidth = getPeakBandwidthMethod.invoke(facade);
            if (peakBandwidth != null) {
                // Convert bytes per second to Mbps
                double bandwidthValue = Double.parseDouble(peakBandwidth.toString());
                double mbps = (bandwidthValue / 1_000_000) * 8;  // Convert bytes/sec to Mbps
                return String.format("%.1f Mbps", mbps);
            }
        } catch (Exception e) {
            System.err.println("Error extracting peak bandwidth: " + e.getMessage());
        }
        return "N/A";
    }
    
    /**
     * Get peak cases per minute from the AnalysisFacade.
     */
    private String getPeakCasesPerMinFromFacade(Object wpiResult) {
        try {
            Object facade = createAnalysisFacade(wpiResult);
            if (facade == null) return "N/A";
            
            // Try to get peakCasesPerMin using AnalysisFacade method
            java.lang.reflect.Method getPeakCasesPerMinMethod = facade.getClass().getMethod("getPeakCasesMin");
            Object peakCasesPerMin = getPeakCasesPerMinMethod.invoke(facade);
            if (peakCasesPerMin != null) {
                double casesPerMinValue = Double.parseDouble(peakCasesPerMin.toString());
                return String.format("%.1f cases/min", casesPerMinValue);
            }
        } catch (Exception e) {
            System.err.println("Error extracting peak cases per minute: " + e.getMessage());
        }
        return "N/A";
    }
    
    /**
     * Get total failures from the AnalysisFacade.
     */
    private String getTotalFailuresFromFacade(Object wpiResult) {
        try {
            Object facade = createAnalysisFacade(wpiResult);
            if (facade == null) return "N/A";
            
            // Try to get totalFailures using AnalysisFacade method
            java.lang.reflect.Method getTotalFailuresMethod = facade.getClass().getMethod("getTotalFailures");
            Object totalFailures = getTotalFailuresMethod.invoke(facade);
            if (totalFailures != null) {
                long failuresValue = Long.parseLong(totalFailures.toString());
                return String.format("%,d", failuresValue);
            }
        } catch (Exception e) {
            System.err.println("Error extracting total failures: " + e.getMessage());
        }
        return "N/A";
    }
    
    /**
     * Get Total Repeats using direct LoadtestResult methods.
     */
    private String getTotalRepeatsDirectly(Object wpiResult) {
        // Try multiple possible method names that might exist in WPI
        String[] methodNames = {"getTotalRepeats", "getCompletedPages", "getTotalPages", "getPageCount"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    long value = Long.parseLong(result);
                    return String.format("%,d", value);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getTotalRepeatsFromFacade(wpiResult);
    }
    
    /**
     * Get Total Hits using direct LoadtestResult methods.
     */
    private String getTotalHitsDirectly(Object wpiResult) {
        String[] methodNames = {"getTotalHits", "getHitCount", "getTotalRequests"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    long value = Long.parseLong(result);
                    return String.format("%,d", value);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getTotalHitsFromFacade(wpiResult);
    }
    
    /**
     * Get Peak Hits/Sec using direct LoadtestResult methods.
     */
    private String getPeakHitsPerSecDirectly(Object wpiResult) {
        String[] methodNames = {"getPeakHitsPerSecond", "getMaxHitsPerSec", "getPeakHitsSec"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    double value = Double.parseDouble(result);
                    return String.format("%.1f hits/sec", value);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getPeakHitsPerSecFromFacade(wpiResult);
    }
    
    /**
     * Get Peak Transfer using direct LoadtestResult methods.
     */
    private String getPeakBandwidthDirectly(Object wpiResult) {
        String[] methodNames = {"getPeakBandwidth", "getMaxBandwidth", "getPeakTransferSpeed"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    double value = Double.parseDouble(result);
                    // Convert bytes per second to Mbps
                    double mbps = (value / 1_000_000) * 8;
                    return String.format("%.1f Mbps", mbps);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getPeakBandwidthFromFacade(wpiResult);
    }
    
    /**
     * Get Peak Cases/Min using direct LoadtestResult methods.
     */
    private String getPeakCasesPerMinDirectly(Object wpiResult) {
        String[] methodNames = {"getPeakCasesPerMinute", "getMaxCasesPerMin", "getPeakCasesMin"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    double value = Double.parseDouble(result);
                    return String.format("%.1f cases/min", value);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getPeakCasesPerMinFromFacade(wpiResult);
    }
    
    /**
     * Get Total Failures using direct LoadtestResult methods.
     */
    private String getTotalFailuresDirectly(Object wpiResult) {
        String[] methodNames = {"getTotalFailures", "getFailureCount", "getTotalPagesFailed", "getFailedPages"};
        
        for (String methodName : methodNames) {
            String result = getLoadtestResultProperty(wpiResult, methodName);
            if (!result.equals("N/A") && !result.startsWith("Error")) {
                try {
                    long value = Long.parseLong(result);
                    return String.format("%,d", value);
                } catch (NumberFormatException e) {
                    // Try next method
                }
            }
        }
        
        // Fallback to AnalysisFacade if all direct methods fail
        return getTotalFailuresFromFacade(wpiResult);
    }
    
    /**
     * Dispose of resources and cleanup listeners.
     * Should be called when the component is no longer needed.
     */
    public void dispose() {
        // Remove test selection listener registration
        if (testResultManager != null) {
            // Deregistering first stops selection events from reaching this component after its
            // widgets are gone.
            testResultManager.removeSelectionListener(this);
        }
        
        // Dispose table widget if it exists and is not disposed
        if (comparisonTable != null && !comparisonTable.isDisposed()) {
            comparisonTable.dispose();
        }
        
        // Dispose results label if it exists and is not disposed
        if (resultsLabel != null && !resultsLabel.isDisposed()) {
            resultsLabel.dispose();
        }
        
        // Dispose scrolled composite if it exists and is not disposed
        if (scrolledComposite != null && !scrolledComposite.isDisposed()) {
            // Disposing the ScrolledComposite also disposes the table inside it if that has not
            // happened already. The outer composite from createComparisonTable is not held here
            // and stays with its parent.
            scrolledComposite.dispose();
        }
    }
    
    // ==================== Helper Methods ====================
    
    /**
     * Get object property safely using reflection.
     * 
     * @param obj the object to extract property from
     * @param methodName the method name to invoke
     * @return the method result, or null if extraction fails
     */
    private Object getObjectSafely(Object obj, String methodName) {
        if (obj == null) {
            System.out.println("DEBUG: getObjectSafely(" + methodName + ") - obj is null");
            return null;
        }
        
        try {
            // A missing method is logged with a full stack trace on every call and returns null,
            // which callers show as "N/A".
            java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
            Object result = method.invoke(obj);
            System.out.println("DEBUG: getObjectSafely(" + methodName + ") succeeded, result=" + result);
            return result;
        } catch (Exception e) {
            System.out.println("DEBUG: getObjectSafely(" + methodName + ") FAILED: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    // ==================== Size Reporting ====================
    
    /**
     * Set the table size reporter for proper size reporting.
     */
    public void setTableSizeReporter(TableSizeReporter reporter) {
        // This sets the same field as setSizeReporter, minus the log line.
        this.sizeReporter = reporter;
    }
    
    
    /**
     * Calculate the required height for the table.
     */
    public int calculateRequiredHeight() {
        if (comparisonTable == null || comparisonTable.isDisposed()) {
            // With no live table, 80 px matches the two-row minimum used when the table is built.
            return 80; // Default minimum height
        }
        
        // Get header height (fixed)
        int headerHeight = 30;
        
        // Calculate height based on row count, without a maximum
        int estimatedRowHeight = 25;
        int rowCount = comparisonTable.getItemCount();
        
        // An empty table reserves three rows: 30 + 3 × 25 = 105 px.
        if (rowCount == 0) {
            // Reserve room for three rows when empty
            return headerHeight + (3 * estimatedRowHeight);
        }
        
        // Calculate based on actual data
        return headerHeight + ((rowCount + 2) * estimatedRowHeight); // header + rows + buffer
    }
    
    /**
     * Update table and report size requirements.
     */
    public void updateTableAndReportSize(List<Object> testResults) {
        // The testResults argument is ignored, since updateTable reads the selection from
        // TestResultManager. updateTable already reports to sizeReporter through
        // notifyTableContentChanged, so the reporter receives the same figures a second time here.
        updateTable();
        if (sizeReporter != null) {
            int requiredHeight = calculateRequiredHeight();
            sizeReporter.reportTableSizeRequirement(comparisonTable.getItemCount(), requiredHeight);
        }
    }
    
    
    /**
     * Invoke a method on a WPI object through the centralized WPI adapter.
     * 
     * @param target The target WPI object
     * @param methodName The method name to invoke
     * @param params Optional parameters for the method
     * @return Result object as returned by the adapter
     */
    private Object getObjectSafely(Object target, String methodName, Object... params) {
        return wpiAdapter.invokeMethodSafely(target, methodName, params);
    }
    
    /**
     * Parse string values safely with proper error handling.
     * 
     * @param value The string value to parse
     * @return Parsed double value or Double.NaN if parsing failed
     */
    private double parseNumericValue(String value) {
        try {
            // Grouping commas are removed first, so "1,234.5" parses as 1234.5. Callers pass
            // toString() results. A null value would throw NullPointerException, which this catch
            // does not handle.
            return Double.parseDouble(value.replaceAll(",", "").trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
    
}
