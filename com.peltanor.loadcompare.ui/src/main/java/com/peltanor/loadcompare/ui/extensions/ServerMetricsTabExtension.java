/*
 * Builds and refreshes a "Server Metrics" tab: a white scrolled page holding an optional
 * collapsible table of server-name mappings above a two-column grid of charts. The constructor
 * creates the extractor, matcher and chart builder and subscribes to preference changes.
 * createServerMetricsTab must run before updateServerMetrics, because the update fills the
 * chartsContainer and mainContainer that it creates. An update unwraps each selected result,
 * extracts metric arrays per test, matches servers across tests and asks the chart builder for up
 * to six charts per server. The last selection is kept so the preference listener can replay the
 * update when the anonymize flag flips; getServerCharts renders the live charts to images, and
 * dispose unsubscribes.
 */
package com.peltanor.loadcompare.ui.extensions;

import com.peltanor.loadcompare.core.data.ServerMetricsDataExtractor;
import com.peltanor.loadcompare.core.matching.ServerMetricsMatcher;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.charts.ServerMetricsChartBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swtchart.Chart;

/**
 * Creates and manages the "Server Metrics" tab.
 * Displays server performance metrics with an optional server name anonymization.
 */
public class ServerMetricsTabExtension {
    private static final Logger logger = Logger.getLogger(ServerMetricsTabExtension.class.getName());
    
    private CTabItem serverMetricsTab;
    private ScrolledComposite scrolledComposite;
    private Composite mainContainer;
    /**
     * The legend widgets (bar, item, table) are null whenever the anonymize preference was off
     * when the legend was last considered; updateMappingLegendVisibility treats a null bar as "no
     * legend yet" and recreates it.
     */
    private ExpandBar mappingExpandBar;
    private ExpandItem mappingExpandItem;
    private Table mappingTable;
    private Composite chartsContainer;
    
    // Components
    private ServerMetricsDataExtractor dataExtractor;
    private ServerMetricsMatcher metricsMatcher;
    private ServerMetricsChartBuilder chartBuilder;
    
    // Data
    private List<Object> selectedTestResults;
    
    // Preference listener
    private IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
        // Only the "server.anonymize" key triggers work, and only when results were selected
        // earlier; with no selection, the legend is brought in line with the preference at the
        // next updateServerMetrics call instead.
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if ("server.anonymize".equals(event.getProperty())) {
                logger.info("Server anonymization preference changed - refreshing charts");

                // asyncExec queues the rebuild on the UI thread, so widgets are touched there
                // whatever thread changed the preference. The lambda reads selectedTestResults
                // when it runs, not when it is queued, so a later update or dispose in between
                // decides which list is replayed.
                if (selectedTestResults != null && !selectedTestResults.isEmpty()) {
                    // Regenerate chart data with the new anonymization setting
                    Display.getDefault().asyncExec(() -> updateServerMetrics(selectedTestResults));
                }
            }
        }
    };
    
    /**
     * Registering here ties the listener's lifetime to this object rather than to the tab; dispose
     * must be called to unsubscribe. Activator.getDefault() must already return the started
     * plug-in, or construction fails.
     */
    public ServerMetricsTabExtension() {
        dataExtractor = new ServerMetricsDataExtractor();
        metricsMatcher = new ServerMetricsMatcher();
        chartBuilder = new ServerMetricsChartBuilder();

        // Register preference listener
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);
    }
    
    /**
     * Create the Server Metrics tab
     */
    public void createServerMetricsTab(CTabFolder tabFolder) {
        // Create the tab item
        serverMetricsTab = new CTabItem(tabFolder, SWT.NONE);
        // The tab's control is a ScrolledComposite that is a direct child of the tab folder, as
        // CTabItem.setControl requires.
        serverMetricsTab.setText("Server Metrics");
        
        // Create scrolled composite
        scrolledComposite = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
        // With both expand flags set, the content is stretched to fill the viewport but never
        // shrunk below the size given to setMinSize. That is why every content change below ends
        // with a setMinSize call: without it, no scrollbars appear.
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Create main container
        mainContainer = new Composite(scrolledComposite, SWT.NONE);
        // A single column stacks the legend (when present) above the charts container.
        GridLayout mainLayout = new GridLayout(1, false);
        mainLayout.marginWidth = 10;
        mainLayout.marginHeight = 10;
        mainLayout.verticalSpacing = 10;
        mainContainer.setLayout(mainLayout);
        mainContainer.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Create mapping legend FIRST (will be positioned at top)
        createMappingLegend(mainContainer);

        // Create charts container AFTER the legend
        chartsContainer = new Composite(mainContainer, SWT.NONE);
        // Two equal-width columns place charts in pairs in the order they are created. For
        // example, a server with all six charts fills three rows (CPU|MEM, CTX|DISK, TX|RX). A
        // server with only CPU, MEM and DISK leaves DISK in the left column, so the next server's
        // CPU chart lands on the right.
        GridLayout chartsLayout = new GridLayout(2, true);
        chartsLayout.marginWidth = 0;
        chartsLayout.marginHeight = 0;
        chartsLayout.horizontalSpacing = 10;
        chartsLayout.verticalSpacing = 10;
        chartsContainer.setLayout(chartsLayout);
        chartsContainer.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Make charts container fill remaining space
        GridData chartsData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Grabbing both directions lets the charts area take all space the legend leaves, and lets
        // each chart's own fill and grab data stretch it.
        chartsContainer.setLayoutData(chartsData);
        
        // Set the main container as the content of the scrolled composite
        scrolledComposite.setContent(mainContainer);
        
        // Set the scrolled composite as the control of the tab
        serverMetricsTab.setControl(scrolledComposite);
        
        // Add resize listener to properly update scroll size
        scrolledComposite.addListener(SWT.Resize, event -> {
            if (!mainContainer.isDisposed()) {
                // computeSize(-1, -1) is SWT.DEFAULT in both directions: the container's preferred
                // size. Used as the minimum size, it makes scrollbars appear once the viewport is
                // smaller than the content.
                Point size = mainContainer.computeSize(-1, -1);
                System.out.println("SCROLL FIX: Resize event - setting minSize to: " + size);
                scrolledComposite.setMinSize(size);
            }
        });
        
        // Force immediate repaint when scrollbars are dragged
        ScrollBar vBar = scrolledComposite.getVerticalBar();
        // Each bar is null-checked before a listener is added; redraw followed by update repaints
        // synchronously while the thumb is dragged instead of waiting for the next paint event.
        if (vBar != null) {
            vBar.addListener(SWT.Selection, event -> {
                mainContainer.redraw();
                mainContainer.update();
            });
        }
        
        ScrollBar hBar = scrolledComposite.getHorizontalBar();
        if (hBar != null) {
            hBar.addListener(SWT.Selection, event -> {
                mainContainer.redraw();
                mainContainer.update();
            });
        }
        
        // Create initial "no data" message
        createEmptyStateMessage();
 
        // At this point the charts container holds only the placeholder label; the first
        // updateServerMetrics call disposes it through clearCharts.
        logger.info("Server Metrics tab created");
    }
    
    /**
     * Create server name mapping legend (collapsible), placed at the top
     */
    private void createMappingLegend(Composite parent) {
        // Only create if anonymization is enabled
        if (!isAnonymizationEnabled()) {
            // Leaving the legend fields null lets updateMappingLegendVisibility create the legend
            // later if the preference is switched on.
            return;
        }
        
        // Create ExpandBar as a direct child of the main container
        mappingExpandBar = new ExpandBar(parent, SWT.NONE);
        mappingExpandBar.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Position it at the top and do not expand vertically
        GridData expandBarData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The 150-pixel hint matches the item height set below, so the bar reserves room for the
        // expanded table.
        expandBarData.heightHint = 150; // Give it a fixed height when expanded
        mappingExpandBar.setLayoutData(expandBarData);
        
        // Move it above the charts container
        if (chartsContainer != null && !chartsContainer.isDisposed()) {
            // During the first tab creation chartsContainer is still null, so creation order alone
            // puts the legend first; when the legend is recreated later, the charts container
            // already exists and this move keeps the legend on top.
            mappingExpandBar.moveAbove(chartsContainer);
        }
        
        // Create expand item
        mappingExpandItem = new ExpandItem(mappingExpandBar, SWT.NONE);
        mappingExpandItem.setText("Server Name Mapping");
        
        // Create table for mapping
        mappingTable = new Table(mappingExpandBar, SWT.BORDER | SWT.FULL_SELECTION);
        mappingTable.setHeaderVisible(true);
        mappingTable.setLinesVisible(true);
        mappingTable.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        // Add columns
        TableColumn originalColumn = new TableColumn(mappingTable, SWT.NONE);
        originalColumn.setText("Original Name");
        originalColumn.setWidth(250);
        
        TableColumn anonymizedColumn = new TableColumn(mappingTable, SWT.NONE);
        anonymizedColumn.setText("Anonymized Name");
        anonymizedColumn.setWidth(150);
        
        // Set table as the control for the expand item
        mappingExpandItem.setControl(mappingTable);
        // Fixes the expanded item height; more mapping rows than fit are reached by scrolling the
        // table.
        mappingExpandItem.setHeight(150);
        
        // Start collapsed
        mappingExpandItem.setExpanded(false);
        
        // Update with current mappings
        updateMappingTable();
    }
    
    /**
     * Update the mapping table with current server names
     */
    private void updateMappingTable() {
        // Check if the mappingTable itself is managed and not disposed
        if (mappingTable == null || mappingTable.isDisposed()) {
            // The legend is absent when anonymization was off at creation time, or after it was
            // disposed by updateMappingLegendVisibility.
            return;
        }
        
        // The table is cleared first so repeated calls rebuild it rather than append duplicate
        // rows.
        mappingTable.removeAll();
        
        // Each entry yields one row: the key in "Original Name", the value in "Anonymized Name".
        // Row order follows the returned map's iteration order.
        Map<String, String> mappings = ServerNameAnonymizer.getInstance().getCurrentMapping();
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            TableItem item = new TableItem(mappingTable, SWT.NONE);
            item.setText(0, entry.getKey());
            item.setText(1, entry.getValue());
        }
        
        // Update expand item text with server count
        if (mappingExpandItem != null && !mappingExpandItem.isDisposed()) {
            // For example, three entries give "Server Name Mapping (3 servers)"; an empty map
            // leaves the plain title.
            int count = mappings.size();
            String headerText = "Server Name Mapping" + (count > 0 ? 
                " (" + count + " servers)" : "");
            
             
            mappingExpandItem.setText(headerText);
        }
    }
    
    /**
     * Check if server anonymization is enabled
     */
    private boolean isAnonymizationEnabled() {
        // Check the preference directly
        return Activator.getDefault().getPreferenceStore()
            .getBoolean("server.anonymize");
    }
    
    /**
     * Update server metrics when test results are selected
     */
    public void updateServerMetrics(List<Object> testResults) {
        // Must run on the UI thread, since it disposes and creates widgets, and only after
        // createServerMetricsTab. Each call rebuilds the whole charts area from scratch; nothing
        // is reused from the previous selection.
        logger.info("=== SERVER METRICS TAB UPDATE TRIGGERED ===");
        logger.info("Received " + (testResults != null ? testResults.size() : 0) + " test results");
        
        // Stored before the empty check, so a later preference change replays exactly this list,
        // or does nothing if it is null or empty.
        this.selectedTestResults = testResults;
        
        // Update legend visibility based on current preference
        updateMappingLegendVisibility();
        
        // Clear existing charts
        logger.info("Clearing existing charts");
        // Disposes every child of the charts container, including any earlier placeholder or error
        // label, so each outcome below starts from an empty grid.
        clearCharts();
        
        if (testResults == null || testResults.isEmpty()) {
            logger.info("No test results provided - showing empty state");
            createEmptyStateMessage();
            return;
        }
        
        try {
            // Extract server metrics for each test separately
            Map<String, Map<String, double[][]>> testMetrics = new HashMap<>();
            // 1-based counter used only in log lines.
            int testIndex = 0;
            
            for (Object testResult : testResults) {
                testIndex++;
                logger.info("=== PROCESSING TEST " + testIndex + "/" + testResults.size() + " ===");
                logger.info("Test result class: " + testResult.getClass().getName());
                
                // Handle SimpleTreeNode wrapper if present
                Object actualData = testResult;
                
                // Check if this is a SimpleTreeNode wrapper
                if (testResult.getClass().getName().contains("SimpleTreeNode")) {
                    try {
                        logger.info("Extracting data from SimpleTreeNode wrapper");
                        
                        // Use reflection to call getData() method
                        Method getDataMethod = testResult.getClass().getMethod("getData");
                        actualData = getDataMethod.invoke(testResult);
                        
                        if (actualData == null) {
                            logger.warning("SimpleTreeNode has null data, skipping test " + testIndex);
                            continue;
                        }
                        
                        logger.info("SUCCESS: Extracted actual data from SimpleTreeNode: " + actualData.getClass().getName());
                        
                    } catch (Exception e) {
                        logger.severe("FAILED: Failed to extract data from SimpleTreeNode: " + e.getMessage());
                        continue;
                    }
                } else {
                    logger.info("Direct data object (not SimpleTreeNode): " + actualData.getClass().getName());
                }
                
                // Get test name from the actual data object
                String testName = getRepositoryName(actualData);
                // Name lookup falls back from the unwrapped data, to the wrapper, to "Test N". N
                // is one more than the number of tests stored so far. For example, if the first
                // test yielded no metrics and the second has no name, the second becomes "Test 1".
                if (testName == null) {
                    // Fallback: try to get name from the wrapper
                    testName = getRepositoryName(testResult);
                    if (testName == null) {
                        testName = "Test " + (testMetrics.size() + 1);
                    }
                }
                
                logger.info("Test name resolved: " + testName);
                
                // Extract from the unwrapped data object
                logger.info("Calling dataExtractor.extractServerMetricsByUserLevel() for " + testName);
                // The result is used without a null check. The log below reads each value as rows
                // of points, with row 0's length as the point count, and reports "invalid data"
                // for fewer than two rows.
                Map<String, double[][]> metrics = dataExtractor.extractServerMetricsByUserLevel(actualData);
                
                logger.info("Extraction result for " + testName + ": " + metrics.size() + " metrics");
                for (String key : metrics.keySet()) {
                    double[][] data = metrics.get(key);
                    logger.info("  - " + key + ": " + (data != null && data.length >= 2 ? 
                               data[0].length + " data points" : "invalid data"));
                }
                
                // Tests with no extracted metrics are left out, so the matcher sees only tests
                // that contributed data.
                if (!metrics.isEmpty()) {
                    testMetrics.put(testName, metrics);
                    logger.info("SUCCESS: Added " + metrics.size() + " metrics for " + testName);
                } else {
                    logger.warning("NO METRICS: No server metrics extracted for " + testName);
                }
            }
            
            logger.info("=== EXTRACTION PHASE COMPLETE ===");
            logger.info("Total tests with metrics: " + testMetrics.size() + "/" + testResults.size());
            
            // Log summary of what was extracted
            logger.info("Test metrics summary:");
            for (Map.Entry<String, Map<String, double[][]>> entry : testMetrics.entrySet()) {
                logger.info("  " + entry.getKey() + ": " + entry.getValue().size() + " metrics");
            }
            
            // Reached when every selected test was skipped or produced an empty map.
            if (testMetrics.isEmpty()) {
                logger.warning("NO DATA: No server monitoring data available in selected tests");
                createNoDataMessage("No server monitoring data available in selected tests");
                return;
            }
            
            // Match servers across tests
            logger.info("Calling metricsMatcher.matchServers() with " + testMetrics.size() + " test metric sets");
            // Each returned group carries one server name and the per-test metrics for it; the
            // chart builder consumes these groups.
            List<ServerMetricsMatcher.ServerMetricsGroup> serverGroups = metricsMatcher.matchServers(testMetrics);
            logger.info("Server matching result: " + serverGroups.size() + " server groups");
            
            // Log server groups found
            for (ServerMetricsMatcher.ServerMetricsGroup group : serverGroups) {
                logger.info("  Server group: " + group.getServerName() + " with " + group.getTestMetrics().size() + " test metrics");
            }
            
            // Tests may all have data yet share no server, which leaves the group list empty.
            if (serverGroups.isEmpty()) {
                logger.warning("NO SERVERS: No matching servers found across selected tests");
                createNoDataMessage("No matching servers found across selected tests");
                return;
            }
            
            // Create charts for each server group
            logger.info("Calling createServerCharts() with " + serverGroups.size() + " server groups");
            createServerCharts(serverGroups);
            
            logger.info("=== SERVER METRICS UPDATE COMPLETE ===");
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION during server metrics update", e);
            createErrorMessage("Error loading server metrics: " + e.getMessage());
        }
    }
    
    /**
     * Update the visibility of the mapping legend based on current preference
     */
    private void updateMappingLegendVisibility() {
        // Three cases: the preference is on with no legend (create it), off with a live legend
        // (dispose it and null the fields), or on with a live legend (refresh its rows). A legend
        // that is non-null but already disposed matches none of them.
        boolean shouldShow = isAnonymizationEnabled();
         
        
        if (shouldShow && mappingExpandBar == null) {
            createMappingLegend(mainContainer);
            // Laying out again after adding or removing the legend moves the charts container to
            // its new position.
            mainContainer.layout();
        } else if (!shouldShow && mappingExpandBar != null && !mappingExpandBar.isDisposed()) {
            mappingExpandBar.dispose();
            // The fields are nulled after disposal so the first branch can recreate the legend
            // when the preference turns back on.
            mappingExpandBar = null;
            mappingExpandItem = null;
            mappingTable = null;
            mainContainer.layout();
        } else if (shouldShow && mappingExpandBar != null && !mappingExpandBar.isDisposed()) {
             
            updateMappingTable();
        }
    }
    
    /**
     * Create charts for server metrics
     */
    private void createServerCharts(List<ServerMetricsMatcher.ServerMetricsGroup> serverGroups) {
        // For each server group, six metric keys are requested in a fixed order. The chart builder
        // returns null when a metric cannot be charted; such slots are simply skipped, so a server
        // can contribute between zero and six charts.
        logger.info("=== CREATING SERVER CHARTS ===");
        logger.info("Input: " + serverGroups.size() + " server groups");
        
        List<Control> charts = new ArrayList<>();
        int serverIndex = 0;
        
        for (ServerMetricsMatcher.ServerMetricsGroup group : serverGroups) {
            serverIndex++;
            logger.info("Creating charts for server " + serverIndex + "/" + serverGroups.size() + ": " + group.getServerName());
            
            // Create CPU chart
            logger.info("Creating CPU chart for " + group.getServerName());
            Control cpuChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "CPU");
            
            if (cpuChart != null) {
                // Every chart gets the same fill and grab data with a 300-pixel minimum height and
                // a 400-pixel minimum width. The grid columns cannot collapse below roughly 810
                // pixels (two minimum widths plus spacing); narrower viewports scroll
                // horizontally.
                GridData cpuData = new GridData(SWT.FILL, SWT.FILL, true, true);
                cpuData.minimumHeight = 300; // Minimum height for CPU
                cpuData.minimumWidth = 400;  // Minimum width for CPU
                cpuChart.setLayoutData(cpuData);
                charts.add(cpuChart);
                logger.info("SUCCESS: CPU chart created and added for " + group.getServerName());
            } else {
                logger.warning("FAILED: CPU chart creation returned null for " + group.getServerName());
            }
            
            // Create Memory chart
            logger.info("Creating Memory chart for " + group.getServerName());
            Control memChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "MEM");
            
            if (memChart != null) {
                GridData memData = new GridData(SWT.FILL, SWT.FILL, true, true);
                memData.minimumHeight = 300; // Minimum height for Memory
                memData.minimumWidth = 400;  // Minimum width for Memory
                memChart.setLayoutData(memData);
                charts.add(memChart);
                logger.info("SUCCESS: Memory chart created and added for " + group.getServerName());
            } else {
                logger.warning("FAILED: Memory chart creation returned null for " + group.getServerName());
            }
            
            // Create Context Switches chart (if data exists)
            logger.info("Creating Context Switches chart for " + group.getServerName());
            Control ctxChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "CTX_SWITCHES");
            
            if (ctxChart != null) {
                GridData ctxData = new GridData(SWT.FILL, SWT.FILL, true, true);
                ctxData.minimumHeight = 300; // Minimum height
                ctxData.minimumWidth = 400;  // Minimum width
                ctxChart.setLayoutData(ctxData);
                charts.add(ctxChart);
                logger.info("SUCCESS: Context Switches chart created and added for " + group.getServerName());
            } else {
                logger.info("No Context Switches data for " + group.getServerName());
            }
            
            // Create Disk I/O chart (if data exists)
            logger.info("Creating Disk I/O chart for " + group.getServerName());
            Control diskChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "DISK_IO");
            
            if (diskChart != null) {
                GridData diskData = new GridData(SWT.FILL, SWT.FILL, true, true);
                diskData.minimumHeight = 300; // Minimum height
                diskData.minimumWidth = 400;  // Minimum width
                diskChart.setLayoutData(diskData);
                charts.add(diskChart);
                logger.info("SUCCESS: Disk I/O chart created and added for " + group.getServerName());
            } else {
                logger.info("No Disk I/O data for " + group.getServerName());
            }
            
            // Create Network TX chart (if data exists)
            logger.info("Creating Network TX chart for " + group.getServerName());
            Control txChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "NET_TX");
            
            if (txChart != null) {
                GridData txData = new GridData(SWT.FILL, SWT.FILL, true, true);
                txData.minimumHeight = 300; // Minimum height
                txData.minimumWidth = 400;  // Minimum width
                txChart.setLayoutData(txData);
                charts.add(txChart);
                logger.info("SUCCESS: Network TX chart created and added for " + group.getServerName());
            } else {
                logger.info("No Network TX data for " + group.getServerName());
            }
            
            // Create Network RX chart (if data exists)
            logger.info("Creating Network RX chart for " + group.getServerName());
            Control rxChart = chartBuilder.createServerMetricChart(
                chartsContainer, group, "NET_RX");
            
            if (rxChart != null) {
                GridData rxData = new GridData(SWT.FILL, SWT.FILL, true, true);
                rxData.minimumHeight = 300; // Minimum height
                rxData.minimumWidth = 400;  // Minimum width
                rxChart.setLayoutData(rxData);
                charts.add(rxChart);
                logger.info("SUCCESS: Network RX chart created and added for " + group.getServerName());
            } else {
                logger.info("No Network RX data for " + group.getServerName());
            }
        }
        
        // Update mapping table, now that the charts have given every server its alias
        if (isAnonymizationEnabled()) {
            // Refreshed only when the preference is on; otherwise no legend table exists to
            // update.
            updateMappingTable();
        }
        
        // Force layout update for the entire container and scroll area
        logger.info("Updating layout and scroll size");
        try {
            // layout(true, true) re-lays out all descendants, including the new charts. The new
            // preferred size then becomes the scroll minimum, so the vertical bar reflects the
            // added chart rows.
            mainContainer.layout(true, true);
            scrolledComposite.setMinSize(mainContainer.computeSize(-1, -1));
            logger.info("Layout updated successfully");
        } catch (Exception e) {
            logger.severe("EXCEPTION updating layout: " + e.getMessage());
        }
        
        logger.info("=== CHART CREATION COMPLETE ===");
        // The expected figure is six per server group. For example, 3 groups with CTX and DISK
        // missing everywhere give 6 charts out of an expected 18.
        logger.info("Total charts created: " + charts.size() + " (expected up to " + (serverGroups.size() * 6) + " for CPU+MEM+CTX+DISK+TX+RX)");
        
        if (charts.isEmpty()) {
            logger.severe("CRITICAL: No charts were created despite having " + serverGroups.size() + " server groups");
        }
    }
    
    /**
     * Clear all charts from container
     */
    private void clearCharts() {
        // Disposing every child empties the two-column grid; the caller decides what to show next.
        for (Control control : chartsContainer.getChildren()) {
            control.dispose();
        }
        // Re-lays out the page so the emptied area shrinks before new content arrives.
        mainContainer.layout();
    }
    
    /**
     * Create empty state message
     */
    private void createEmptyStateMessage() {
        // Clears again so this method can be called on its own from tab creation as well as after
        // an update.
        clearCharts();
        
        Label messageLabel = new Label(chartsContainer, SWT.CENTER | SWT.WRAP);
        messageLabel.setText("Select test results to view server metrics");
        messageLabel.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // Spanning both columns centres the single label across the grid instead of leaving it in
        // the left cell.
        data.horizontalSpan = 2;
        messageLabel.setLayoutData(data);
        
        mainContainer.layout();
        // Resets the scroll minimum to the now small content, so scrollbars left over from earlier
        // charts disappear.
        scrolledComposite.setMinSize(mainContainer.computeSize(-1, -1));
    }
    
    /**
     * Create no data message
     */
    private void createNoDataMessage(String message) {
        // Same layout as the empty-state label, but with caller-supplied text.
        clearCharts();
        
        Label messageLabel = new Label(chartsContainer, SWT.CENTER | SWT.WRAP);
        messageLabel.setText(message);
        messageLabel.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        data.horizontalSpan = 2;
        messageLabel.setLayoutData(data);
        
        mainContainer.layout();
        scrolledComposite.setMinSize(mainContainer.computeSize(-1, -1));
    }
    
    /**
     * Create error message
     */
    private void createErrorMessage(String message) {
        clearCharts();
        
        Label messageLabel = new Label(chartsContainer, SWT.CENTER | SWT.WRAP);
        messageLabel.setText(message);
        // Red text is the only visual difference from the no-data message.
        messageLabel.setForeground(
            Display.getCurrent().getSystemColor(SWT.COLOR_RED));
        messageLabel.setBackground(
            Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        data.horizontalSpan = 2;
        messageLabel.setLayoutData(data);
        
        mainContainer.layout();
        scrolledComposite.setMinSize(mainContainer.computeSize(-1, -1));
    }
    
    /**
     * Get repository name using reflection
     */
    private String getRepositoryName(Object repository) {
        // Looks up a public no-argument getName through reflection. Any failure returns null: a
        // missing method, an exception from the call, or a non-String result (ClassCastException).
        // The caller then tries its next fallback.
        try {
            Method nameMethod = repository.getClass().getMethod("getName");
            if (nameMethod == null) return null;
            return (String) nameMethod.invoke(repository);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get server metrics charts for report export
     * Returns map of chart title to image
     */
    public Map<String, Image> getServerCharts() {
        // Returns an empty map, not null, when the tab was never created or is gone.
        Map<String, Image> charts = new HashMap<>();
        
        if (chartsContainer == null || chartsContainer.isDisposed()) {
            logger.warning("getServerCharts: chartsContainer is null or disposed");
            return charts;
        }
        
        logger.info("Extracting server charts for export. Container has " + 
                   chartsContainer.getChildren().length + " children");
        
        // Iterate through all children in the charts container
        for (Control control : chartsContainer.getChildren()) {
            // Only direct children that are SWTChart instances are captured; labels and other
            // controls in the grid are skipped.
            if (control instanceof Chart && !control.isDisposed()) {
                Chart chart = (Chart) control;
                // Titles are used as keys, so two charts with identical titles leave only the last
                // captured image.
                String title = chart.getTitle().getText();
                logger.info("Capturing chart: " + title);
                
                try {
                    Image image = captureChartAsImage(chart);
                    if (image != null) {
                        // Nothing in this class disposes the returned Images, so whoever receives
                        // the map owns their native resources.
                        charts.put(title, image);
                        logger.info("Successfully captured chart: " + title);
                    } else {
                        logger.warning("Failed to capture chart: " + title);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error capturing chart: " + title, e);
                }
            }
        }
        
        logger.info("Extracted " + charts.size() + " server charts for export");
        return charts;
    }
    
    /**
     * Capture a chart as an SWT Image
     */
    private Image captureChartAsImage(Chart chart) {
        // The image size is the chart's current on-screen bounds. A chart never laid out has zero
        // width or height, for which SWT rejects the Image constructor; the catch below turns that
        // into null.
        if (chart == null || chart.isDisposed()) {
            return null;
        }
        
        try {
            Rectangle bounds = chart.getBounds();
            Image image = new Image(Display.getCurrent(), bounds.width, bounds.height);
            // print draws the control and its content into the GC backed by the image; the GC is
            // disposed before the image is returned, so the image can be used elsewhere.
            GC gc = new GC(image);
            
            // Use the chart's print method to draw to the GC
            chart.print(gc);
            
            gc.dispose();
            return image;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error capturing chart as image", e);
            return null;
        }
    }
    
    /**
     * Clean up resources
     */
    public void dispose() {
        // Remove preference listener
        if (preferenceListener != null) {
            // Unsubscribing stops preference changes from queuing rebuilds against this object;
            // the tab's widgets are not disposed here.
            Activator.getDefault().getPreferenceStore()
                .removePropertyChangeListener(preferenceListener);
            // Nulling the listener makes a second dispose call skip the removal.
            preferenceListener = null;
        }
        
        // Dropping the stored selection stops a replay queued afterwards from rebuilding the old
        // charts.
        selectedTestResults = null;
        
        logger.info("ServerMetricsTabExtension disposed");
    }
}
