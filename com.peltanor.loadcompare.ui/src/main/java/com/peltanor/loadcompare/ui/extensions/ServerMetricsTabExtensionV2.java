/*
 * Builds and refreshes an SWT tab that charts server metrics for a list of selected test results.
 * createServerMetricsTab must run first: it builds the scrolled area, the options group, the
 * mapping legend and the charts container. updateServerMetrics then extracts metrics per test,
 * matches servers across tests, fills the legend and has the chart builder fill the charts
 * container. The last list passed in stays in selectedTestResults, so a radio-button change or an
 * anonymization preference change can rebuild the view from it, and dispose unregisters the
 * preference listener that the constructor adds.
 */
package com.peltanor.loadcompare.ui.extensions;

import com.peltanor.loadcompare.core.data.ServerMetric;
import com.peltanor.loadcompare.core.data.ServerMetricsDataExtractorV2;
import com.peltanor.loadcompare.core.matching.ServerMetricsMatcherV2;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.charts.ServerMetricsChartBuilderV2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Enhanced controller class for the Server Metrics tab UI.
 * Manages multiple server charts with matching and provides UI controls.
 */
public class ServerMetricsTabExtensionV2 {
    
    private static final Logger logger = Logger.getLogger(ServerMetricsTabExtensionV2.class.getName());
    
    private CTabItem serverMetricsTab;
    /**
     * Holds mainContainer as its content; its minimum size is reset after each chart rebuild so
     * the scroll bars follow the content.
     */
    private ScrolledComposite scrolledComposite;
    private Composite mainContainer;
    
    // Server mapping legend
    private ExpandBar mappingExpandBar;
    /**
     * Its height is recomputed from the row count in updateMappingLegend.
     */
    private ExpandItem mappingExpandItem;
    /**
     * Three columns: server name, test IDs and metric type names. Each successful match clears and
     * refills it.
     */
    private Table mappingTable;
    
    // Controls section
    private Composite controlsContainer;
    
    
    // Charts container
    private Composite chartsContainer;
    
    // Data components
    private ServerMetricsDataExtractorV2 dataExtractor;
    private ServerMetricsMatcherV2 metricsMatcher;
    private ServerMetricsChartBuilderV2 chartBuilder;
    
    // Current data
    private List<Object> selectedTestResults;
    
    // Preference listener
    private IPropertyChangeListener preferenceListener;
    
    // UI State
    private boolean groupByMetricType = false;
    
    
    /**
     * Constructor initializes data components
     */
    public ServerMetricsTabExtensionV2() {
        // The helpers are created once and reused for every update. The constructor also registers
        // with the plug-in's preference store, so dispose must be called to remove that
        // registration.
        this.dataExtractor = new ServerMetricsDataExtractorV2();
        this.metricsMatcher = new ServerMetricsMatcherV2();
        this.chartBuilder = new ServerMetricsChartBuilderV2();
        
        // Create preference change listener
        this.preferenceListener = new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                // Only the anonymization key triggers a rebuild; any other preference change is
                // ignored.
                if ("server.anonymize".equals(event.getProperty())) {
                    logger.info("Server anonymization preference changed - refreshing charts");
                    
                    // Refresh the charts if we have data
                    if (selectedTestResults != null && !selectedTestResults.isEmpty()) {
                        // asyncExec runs the rebuild later on the UI thread, where SWT requires
                        // widget access, whichever thread fired the event. The lambda reads the
                        // field when it runs, so it uses the latest selection.
                        Display.getDefault().asyncExec(() -> {
                            updateServerMetrics(selectedTestResults);
                        });
                    }
                }
            }
        };
        
        // Register the listener
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);
    }
    
    /**
     * Create the Server Metrics tab in the main tab folder
     */
    public void createServerMetricsTab(CTabFolder tabFolder) {
        serverMetricsTab = new CTabItem(tabFolder, SWT.NONE);
        serverMetricsTab.setText("Server Metrics (Enhanced)");
        
        // Create scrolled composite
        scrolledComposite = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
        // Expanding in both directions makes the content fill the viewport. Combined with
        // setMinSize, scroll bars appear only when the content is larger than that minimum.
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Create main container
        mainContainer = new Composite(scrolledComposite, SWT.NONE);
        // One column, so the options, the legend and the charts stack vertically.
        GridLayout mainLayout = new GridLayout(1, false);
        mainLayout.marginWidth = 10;
        mainLayout.marginHeight = 10;
        mainLayout.verticalSpacing = 10;
        mainContainer.setLayout(mainLayout);
        mainContainer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Create controls section
        createControlsSection(mainContainer);
        
        // Create mapping legend
        createMappingLegend(mainContainer);
        
        // Create charts container
        chartsContainer = new Composite(mainContainer, SWT.NONE);
        // Starts with two equal-width columns to match the empty-state label's span.
        // updateServerMetricsInternal overwrites numColumns on every rebuild.
        GridLayout chartsLayout = new GridLayout(2, true);
        chartsLayout.marginWidth = 0;
        chartsLayout.marginHeight = 0;
        chartsLayout.horizontalSpacing = 10;
        chartsLayout.verticalSpacing = 10;
        chartsContainer.setLayout(chartsLayout);
        chartsContainer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Expand charts container to fill available space
        GridData chartsData = new GridData(SWT.FILL, SWT.FILL, true, true);
        chartsContainer.setLayoutData(chartsData);
        
        // Set scrolled content
        scrolledComposite.setContent(mainContainer);
        serverMetricsTab.setControl(scrolledComposite);
        
        // Create empty state message
        createEmptyStateMessage();
        
        logger.info("Enhanced Server Metrics tab created");
    }
    
    /**
     * Create the controls section
     */
    private void createControlsSection(Composite parent) {
        // Created as a Group but stored in a Composite field, so the title needs a cast.
        controlsContainer = new Group(parent, SWT.NONE);
        ((Group)controlsContainer).setText("Chart Options");
        // Three columns: the two radio buttons and a filler label.
        GridLayout controlsLayout = new GridLayout(3, false);
        controlsContainer.setLayout(controlsLayout);
        GridData controlsData = new GridData(SWT.FILL, SWT.TOP, true, false);
        controlsContainer.setLayoutData(controlsData);
        
        // Group by options
        Button groupByServerButton = new Button(controlsContainer, SWT.RADIO);
        groupByServerButton.setText("Group by Server");
        // The initial selection mirrors groupByMetricType; the other button's selection is its
        // inverse.
        groupByServerButton.setSelection(!groupByMetricType);
        groupByServerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends a selection event to the radio button being deselected as well as to
                // the one being selected. getSelection filters out the deselect event, and the
                // flag check skips a rebuild when that mode is already active.
                if (groupByServerButton.getSelection() && groupByMetricType) {
                    groupByMetricType = false;
                    refreshCharts();
                }
            }
        });
        
        Button groupByMetricButton = new Button(controlsContainer, SWT.RADIO);
        groupByMetricButton.setText("Group by Metric Type");
        groupByMetricButton.setSelection(groupByMetricType);
        groupByMetricButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Same guard as the server button, with the flag test reversed.
                if (groupByMetricButton.getSelection() && !groupByMetricType) {
                    groupByMetricType = true;
                    refreshCharts();
                }
            }
        });
        
        // Empty space to balance layout
        new Label(controlsContainer, SWT.NONE);
    }
    
    /**
     * Create the server mapping legend
     */
    private void createMappingLegend(Composite parent) {
        // heightHint fixes the bar's layout height at 150 whatever the number of table rows.
        mappingExpandBar = new ExpandBar(parent, SWT.V_SCROLL);
        GridData expandData = new GridData(SWT.FILL, SWT.TOP, true, false);
        expandData.heightHint = 150;
        mappingExpandBar.setLayoutData(expandData);
        
        mappingExpandItem = new ExpandItem(mappingExpandBar, SWT.NONE);
        mappingExpandItem.setText("Server Mapping Legend");
        
        // Create table for mapping
        mappingTable = new Table(mappingExpandBar, SWT.BORDER | SWT.FULL_SELECTION);
        mappingTable.setHeaderVisible(true);
        mappingTable.setLinesVisible(true);
        
        // Add columns
        TableColumn serverCol = new TableColumn(mappingTable, SWT.LEFT);
        serverCol.setText("Server Name");
        serverCol.setWidth(200);
        
        TableColumn testsCol = new TableColumn(mappingTable, SWT.LEFT);
        testsCol.setText("Available in Tests");
        testsCol.setWidth(300);
        
        TableColumn metricsCol = new TableColumn(mappingTable, SWT.LEFT);
        metricsCol.setText("Available Metrics");
        metricsCol.setWidth(400);
        
        mappingExpandItem.setControl(mappingTable);
        // Initial height for an empty table, taken from a 100-pixel height hint.
        mappingExpandItem.setHeight(mappingTable.computeSize(SWT.DEFAULT, 100).y);
        // The legend starts collapsed, so it takes little space until the user opens it.
        mappingExpandItem.setExpanded(false);
    }
    
    /**
     * Create empty state message
     */
    private void createEmptyStateMessage() {
        // Adds a label to chartsContainer without removing anything. Every caller either has a
        // fresh container or has just cleared it, which keeps labels from piling up.
        Label emptyLabel = new Label(chartsContainer, SWT.CENTER);
        emptyLabel.setText("Select test results to view server metrics.\n\n" +
                          "Phase 1 metrics include:\n" +
                          "• CPU % and Context Switches/sec\n" +
                          "• Memory % and VM Memory %\n" +
                          "• Disk I/O Time %\n" +
                          "• Network TX/RX");
        emptyLabel.setAlignment(SWT.CENTER);
        GridData emptyData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        emptyData.horizontalSpan = 2;
        emptyLabel.setLayoutData(emptyData);
    }
    
    /**
     * Update server metrics display
     */
    public void updateServerMetrics(List<Object> testResults) {
        // The list is stored even when null or empty. After that, refreshCharts and the preference
        // listener do nothing.
        this.selectedTestResults = testResults;
        
        if (testResults == null || testResults.isEmpty()) {
            clearCharts();
            createEmptyStateMessage();
            return;
        }
        
        logger.info("=== UPDATING SERVER METRICS (V2) ===");
        logger.info("Number of test results: " + testResults.size());
        
        updateServerMetricsInternal(testResults);
    }
    
    private void updateServerMetricsInternal(List<Object> testResults) {
        try {
            // Extract metrics from each test
            Map<String, List<ServerMetric>> testMetrics = new HashMap<>();
            
            for (Object testResult : testResults) {
                String testId = extractTestId(testResult);
                logger.info("Extracting metrics for test: " + testId);
                
                List<ServerMetric> metrics = dataExtractor.extractServerMetrics(testResult, true);
                // Tests with no metrics are left out, so the matcher sees only tests that have
                // data.
                if (!metrics.isEmpty()) {
                    testMetrics.put(testId, metrics);
                    logger.info("Extracted " + metrics.size() + " metrics for " + testId);
                } else {
                    logger.info("No server metrics found for " + testId);
                }
            }
            
            // The legend is not touched on this path, so it keeps the rows of the previous
            // successful update.
            if (testMetrics.isEmpty()) {
                logger.info("No server metrics found in any test results");
                clearCharts();
                createEmptyStateMessage();
                return;
            }
            
            // Match servers across tests
            List<ServerMetricsMatcherV2.ServerMetricsGroup> serverGroups = metricsMatcher.matchServers(testMetrics);
            logger.info("Created " + serverGroups.size() + " server groups");
            
            // Update mapping legend
            updateMappingLegend(serverGroups);
            
            // Clear existing charts
            clearCharts();
            
            // Create charts based on grouping preference
            List<Control> charts;
            // Metric-type view always uses one column. Server view derives its column count from
            // the number of charts. Either value is set before the layout call below, so it
            // applies to this rebuild.
            if (groupByMetricType) {
                charts = chartBuilder.createChartsByMetricType(chartsContainer, serverGroups);
                // Adjust grid layout for metric type view
                ((GridLayout)chartsContainer.getLayout()).numColumns = 1;
            } else {
                charts = chartBuilder.createAllServerCharts(chartsContainer, serverGroups);
                // Calculate optimal columns based on chart count
                int numColumns = calculateOptimalColumns(charts.size());
                ((GridLayout)chartsContainer.getLayout()).numColumns = numColumns;
            }
            
            // When the builder returns no charts, the empty-state message takes their place.
            if (charts.isEmpty()) {
                createEmptyStateMessage();
            } else {
                logger.info("Created " + charts.size() + " charts");
                
                // Force layout refresh
                chartsContainer.layout(true, true);
                updateScrolledContentSize();
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error updating server metrics", e);
            clearCharts();
            Label errorLabel = new Label(chartsContainer, SWT.CENTER);
            errorLabel.setText("Error loading server metrics: " + e.getMessage());
            errorLabel.setAlignment(SWT.CENTER);
            GridData errorData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
            errorData.horizontalSpan = 2;
            errorLabel.setLayoutData(errorData);
        }
    }
    
    /**
     * Update the mapping legend
     */
    private void updateMappingLegend(List<ServerMetricsMatcherV2.ServerMetricsGroup> serverGroups) {
        // Existing rows are dropped so the table reflects only the current groups.
        mappingTable.removeAll();
        
        for (ServerMetricsMatcherV2.ServerMetricsGroup group : serverGroups) {
            TableItem item = new TableItem(mappingTable, SWT.NONE);
            
            // Server name
            String serverName = group.getServerName();
            try {
                // Anonymization applies only to the displayed name; the group keeps the real one.
                // If reading the preference fails, the real name is shown.
                if (Activator.getDefault().getPreferenceStore().getBoolean("server.anonymize")) {
                    serverName = ServerNameAnonymizer.getInstance().anonymize(serverName);
                }
            } catch (Exception ex) {
                // Ignore preference store errors
            }
            item.setText(0, serverName);
            
            // Test IDs
            Set<String> testIds = group.getTestResultIds();
            // Test IDs appear in the set's iteration order.
            item.setText(1, String.join(", ", testIds));
            
            // Available metrics
            Set<ServerMetric.MetricType> metricTypes = group.getAvailableMetricTypes();
            List<String> metricTypeNames = new ArrayList<>();
            for (ServerMetric.MetricType type : metricTypes) {
                metricTypeNames.add(type.getDisplayName());
            }
            item.setText(2, String.join(", ", metricTypeNames));
        }
        
        // Resize expand bar item
        if (serverGroups.size() > 0) {
            int tableHeight = mappingTable.getItemHeight() * Math.min(serverGroups.size() + 1, 5);
            mappingExpandItem.setHeight(tableHeight);
        }
    }
    
    /**
     * Calculate optimal columns for charts layout
     */
    private int calculateOptimalColumns(int chartCount) {
        // Column counts by chart count: 1 gives 1, 2 gives 2, 3 to 4 give 2, 5 to 9 give 3, and 10
        // or more give 4. For example, 7 charts give 3 columns, laid out as rows of 3, 3 and 1. A
        // count of 0 returns 0.
        if (chartCount <= 2) return chartCount;
        if (chartCount <= 4) return 2;
        if (chartCount <= 9) return 3;
        return 4;
    }
    
    
    /**
     * Extract test ID from test result
     */
    private String extractTestId(Object testResult) {
        // Uses reflection, so any result type with public no-argument getName and getStartTime
        // methods works. For example, name Login and start time 42 give Login_42.
        try {
            Method getNameMethod = testResult.getClass().getMethod("getName");
            Method getStartTimeMethod = testResult.getClass().getMethod("getStartTime");
            
            Object name = getNameMethod.invoke(testResult);
            Object startTime = getStartTimeMethod.invoke(testResult);
            
            String nameStr = name != null ? name.toString() : "unknown";
            // A null start time is replaced by the current time in milliseconds, so the same
            // result can get a different ID on each update.
            String timeStr = startTime != null ? startTime.toString() : String.valueOf(System.currentTimeMillis());
            
            return nameStr + "_" + timeStr;
        } catch (Exception e) {
            // Any reflection failure, including a missing method or a null result, yields test_
            // plus the current milliseconds. Two failures in the same millisecond share an ID, and
            // the second overwrites the first in the metrics map.
            return "test_" + System.currentTimeMillis();
        }
    }
    
    /**
     * Clear all charts
     */
    private void clearCharts() {
        // Every child is disposed, including empty-state and error labels, so the caller starts
        // from an empty container.
        for (Control child : chartsContainer.getChildren()) {
            child.dispose();
        }
    }
    
    /**
     * Refresh charts with current data
     */
    private void refreshCharts() {
        // Reuses the stored selection through the public entry point. With no stored data,
        // switching the grouping mode only flips the flag.
        if (selectedTestResults != null && !selectedTestResults.isEmpty()) {
            updateServerMetrics(selectedTestResults);
        }
    }
    
    /**
     * Update scrolled content size
     */
    private void updateScrolledContentSize() {
        // Layout must run first so that computeSize measures the newly created charts. The minimum
        // size then tells the scrolled composite when to show scroll bars.
        mainContainer.layout(true, true);
        scrolledComposite.setMinSize(mainContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }
    
    /**
     * Dispose resources and remove listeners
     */
    public void dispose() {
        // Only the preference listener is removed here; the widgets belong to the tab folder and
        // are not disposed by this method. A failure while removing the listener is logged at FINE
        // level and not rethrown.
        if (preferenceListener != null) {
            try {
                Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferenceListener);
            } catch (Exception e) {
                logger.fine("Error removing preference listener: " + e.getMessage());
            }
        }
    }
}
