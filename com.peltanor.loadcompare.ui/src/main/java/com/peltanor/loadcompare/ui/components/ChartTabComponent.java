/*
 * Builds an SWT tab folder of performance charts and keeps each chart tab in step with the latest
 * selected test results. createChartTabs adds one tab per ChartManager chart type, then an "All
 * Metrics Chart" tab, then the server metrics and AI analysis extension tabs; each chart composite
 * is stored under its tab text, and that same string is later handed back to ChartManager to pick
 * the chart. updateAllCharts stores the results and repository states, forwards the results to
 * both extensions and redraws every chart, while a tab switch redraws only the newly selected
 * chart from the stored data. createChartTabs must run first, because every update returns early
 * while the folder is null or disposed.
 */
package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ai.ui.AIAnalysisTabExtension;
import com.peltanor.loadcompare.ui.extensions.ServerMetricsTabExtension;
import com.peltanor.loadcompare.ui.managers.ChartManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * ChartTabComponent - Handles chart tabs with lazy loading.
 *
 */
public class ChartTabComponent implements IChartTabComponent {
    
    // Core dependencies
    private CTabFolder chartTabFolder;
    /**
     * Keys are the exact tab texts, so the selection handler's tab text can be passed straight to
     * ChartManager as a chart type; the extension tabs are never added here, and the map is
     * emptied in dispose.
     */
    private final Map<String, Composite> chartComposites;
    private final ChartManager chartManager;
    
    // Current state
    private List<Object> currentTestResults;
    /**
     * Passed unchanged to ChartManager on every single-chart update; null until updateAllCharts
     * first runs.
     */
    private Map<String, Boolean> currentRepositoryStates;
    /**
     * Text of the selected tab, compared on each selection event so that reselecting the same tab
     * causes no redraw.
     */
    private String currentlyVisibleChart;
    private boolean chartsInitialized = false;
    
    // Extensions
    private AIAnalysisTabExtension aiAnalysisTab;
    /**
     * Both extensions stay null until createChartTabs and are reset to null by dispose, which is
     * why every use checks for null.
     */
    private ServerMetricsTabExtension serverMetricsTab;
    
    /**
     * Create a new chart tab component.
     */
    public ChartTabComponent(ChartManager chartManager) {
        // Required dependencies
        this.chartManager = chartManager;
        
        // Internal state
        this.chartComposites = new HashMap<>();
    }
    
    /**
     * Tab order follows the creation order below, so index 0 is the first ChartManager chart type,
     * or "All Metrics Chart" if ChartManager returns no types.
     */
    @Override
    public void createChartTabs(Composite parent) {
        // Create the chart tab folder
        chartTabFolder = new CTabFolder(parent, SWT.BORDER);
        chartTabFolder.setSimple(false);
        chartTabFolder.setTabHeight(25);
        // GridData only takes effect if the parent uses a GridLayout; FILL with both grab flags
        // lets the folder take all spare space.
        GridData chartTabData = new GridData(SWT.FILL, SWT.FILL, true, true);
        chartTabFolder.setLayoutData(chartTabData);

        createLineChartTabs();

        // Create the All Metrics Chart tab
        createAllMetricsChartTab();

        // Create the Servers Metrics tab extension
        serverMetricsTab = new ServerMetricsTabExtension();
        // The extensions build their own tabs in the folder after the chart tabs, so they appear
        // last and get no entry in chartComposites.
        serverMetricsTab.createServerMetricsTab(chartTabFolder);

        // Create the AI Analysis tab extension
        aiAnalysisTab = new AIAnalysisTabExtension();
        aiAnalysisTab.createAIAnalysisTab(chartTabFolder);

        // Add tab selection listener for lazy loading
        chartTabFolder.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                CTabItem selectedItem = chartTabFolder.getSelection();
                if (selectedItem != null) {
                    String chartTitle = selectedItem.getText();
                    // Nothing is redrawn when the selection event reports the tab that is already
                    // recorded as visible.
                    if (!chartTitle.equals(currentlyVisibleChart)) {
                        currentlyVisibleChart = chartTitle;
                        // Returns early while no results are stored, so switching tabs before the
                        // first update only records the title.
                        updateVisibleChart();

                        // Force UI update for the selected tab
                        Control tabControl = selectedItem.getControl();
                        // layout(true, true) re-lays out all descendants, then redraw and update
                        // paint the tab at once instead of waiting for the next paint event.
                        if (tabControl != null && !tabControl.isDisposed()) {
                            if (tabControl instanceof Composite) {
                                ((Composite) tabControl).layout(true, true);
                            }
                            tabControl.redraw();
                            tabControl.update();
                        }
                    }
                }
            }
        });
        
        if (chartTabFolder.getItemCount() > 0) {
            // setSelection does not send a selection event, so the visible title is recorded by
            // hand; without it the first tab switch back to tab 0 would compare against null.
            chartTabFolder.setSelection(0);
            currentlyVisibleChart = chartTabFolder.getSelection().getText();
        }

        // Initialize the charts in their composites
        chartManager.initializeCharts(chartComposites);

        // If we already have test results, update the chart immediately
        if (currentTestResults != null && !currentTestResults.isEmpty()) {
            // Only runs when results were stored before this point; updateAllCharts stores none
            // while the folder is still missing.
            updateVisibleChart();
        }
    }
    
    /**
     * Create line chart tabs using ChartManager's exact chart titles.
     */
    private void createLineChartTabs() {
        // Each returned string becomes both the tab text and the map key, so it must be a name
        // that updateSingleChart accepts.
        String[] chartTypes = chartManager.getChartTypes();
        System.out.println("DEBUG: ChartTabComponent.createLineChartTabs - Got " + chartTypes.length + " chart types from ChartManager");
        
        for (String chartType : chartTypes) {
            System.out.println("DEBUG: ChartTabComponent.createLineChartTabs - Creating tab for chart type: '" + chartType + "'");
            CTabItem tabItem = new CTabItem(chartTabFolder, SWT.NONE);
            tabItem.setText(chartType);
            
            Composite chartComposite = new Composite(chartTabFolder, SWT.NONE);
            // FillLayout makes the single chart widget that ChartManager places here fill the
            // whole tab.
            chartComposite.setLayout(new FillLayout());
            tabItem.setControl(chartComposite);
            chartComposites.put(chartType, chartComposite);
            System.out.println("DEBUG: ChartTabComponent.createLineChartTabs - Added to chartComposites with key: '" + chartType + "'");
        }
        System.out.println("DEBUG: ChartTabComponent.createLineChartTabs - chartComposites now has " + chartComposites.size() + " entries");
    }

    /**
     * Create the All Metrics Chart tab with all metrics on a single chart.
     */
    private void createAllMetricsChartTab() {
        CTabItem allMetricsChartTab = new CTabItem(chartTabFolder, SWT.NONE);
        allMetricsChartTab.setText("All Metrics Chart");
        Composite allMetricsComposite = new Composite(chartTabFolder, SWT.NONE);
        // A one-column GridLayout is needed because the placeholder label in
        // updateAllMetricsChartTab uses GridData.
        allMetricsComposite.setLayout(new GridLayout(1, false));
        allMetricsChartTab.setControl(allMetricsComposite);
        // This literal must match the checks in updateAllChartTabs, updateVisibleChart,
        // updateAllMetricsChartTab and forceUpdateAllCharts, which all route this tab away from
        // updateSingleChart.
        chartComposites.put("All Metrics Chart", allMetricsComposite);
    }
    
    @Override
    public void updateAllCharts(List<Object> selectedTestResults, Map<String, Boolean> repositoryEnabledStates) {
        // Does nothing before createChartTabs or after dispose, and stores nothing in that case
        // either.
        if (chartTabFolder == null || chartTabFolder.isDisposed()) {
            return;
        }

        // The list and map references are kept as given and reused by later tab switches and
        // forceUpdateAllCharts.
        this.currentTestResults = selectedTestResults;
        this.currentRepositoryStates = repositoryEnabledStates;

        if (aiAnalysisTab != null) {
            aiAnalysisTab.updateSelectedTestResults(selectedTestResults);
        }

        // Debug: Check if serverMetricsTab is properly initialized
        System.out.println("DEBUG: About to update ServerMetricsTab - serverMetricsTab is " +
                         (serverMetricsTab != null ? "NOT NULL" : "NULL"));

        if (serverMetricsTab != null) {
            System.out.println("DEBUG: Calling serverMetricsTab.updateServerMetrics() with " +
                             (selectedTestResults != null ? selectedTestResults.size() : 0) + " test results");
            // An exception from the server metrics tab is caught and printed so the chart tabs
            // below are still updated.
            try {
                serverMetricsTab.updateServerMetrics(selectedTestResults);
                System.out.println("DEBUG: serverMetricsTab.updateServerMetrics() completed successfully");
            } catch (Exception e) {
                System.err.println("ERROR: Exception in serverMetricsTab.updateServerMetrics(): " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.err.println("ERROR: serverMetricsTab is NULL!");
        }

        updateAllChartTabs();
    }
    
    /**
     * Update all chart tabs with current data.
     */
    private void updateAllChartTabs() {
        // A null list means no data, so nothing is redrawn; an empty list still reaches the charts
        // and shows the All Metrics placeholder.
        if (currentTestResults == null) {
            return;
        }

        // Debug: List all chart types in chartComposites
        System.out.println("DEBUG: ChartTabComponent.updateAllChartTabs - chartComposites has " + chartComposites.size() + " entries");
        System.out.println("DEBUG: ChartTabComponent.updateAllChartTabs - Keys in chartComposites:");
        for (String key : chartComposites.keySet()) {
            System.out.println("  - '" + key + "' (length=" + key.length() + ")");
        }

        // Update line charts
        for (String chartType : chartComposites.keySet()) {
            System.out.println("DEBUG: ChartTabComponent.updateAllChartTabs - Processing chart type: '" + chartType + "'");
            if ("All Metrics Chart".equals(chartType)) {
                updateAllMetricsChartTab(currentTestResults);
            } else {
                System.out.println("DEBUG: ChartTabComponent.updateAllChartTabs - Calling updateSingleChart for: '" + chartType + "'");
                chartManager.updateSingleChart(chartType, currentTestResults, currentRepositoryStates);
            }
        }

        // Force a complete UI refresh at the end to ensure everything is visible
        // Use async to ensure it happens after all updates are processed
        CTabItem selectedTab = chartTabFolder.getSelection();
        // Only the selected tab is refreshed; asyncExec queues the refresh to run later on the UI
        // thread, after the current event has finished.
        if (selectedTab != null && selectedTab.getControl() != null) {
            Control tabControl = selectedTab.getControl();
            Display.getDefault().asyncExec(() -> {
                // The control may be disposed before the queued runnable runs, so it is checked
                // again inside it.
                if (!tabControl.isDisposed()) {
                    if (tabControl instanceof Composite) {
                        ((Composite) tabControl).layout(true, true);
                    }
                    tabControl.redraw();
                    tabControl.update();

                    // Also ensure the tab folder itself is refreshed
                    if (!chartTabFolder.isDisposed()) {
                        chartTabFolder.redraw();
                        chartTabFolder.update();
                    }
                }
            });
        }
    }
    
    /**
     * Update only the currently visible chart with current data.
     */
    private void updateVisibleChart() {
        // Redraws just one chart, the one on the selected tab, instead of all charts as
        // updateAllChartTabs does.
        if (currentlyVisibleChart == null || currentTestResults == null) {
            return;
        }

        // Update the chart data
        if ("All Metrics Chart".equals(currentlyVisibleChart)) {
            updateAllMetricsChartTab(currentTestResults);
        } else {
            chartManager.updateSingleChart(currentlyVisibleChart, currentTestResults, currentRepositoryStates);
        }

        // Force UI refresh on the selected tab
        CTabItem selectedTab = chartTabFolder.getSelection();
        if (selectedTab != null && selectedTab.getControl() != null) {
            Control tabControl = selectedTab.getControl();

            // Force immediate refresh if we're on the UI thread, otherwise use asyncExec
            if (Display.getCurrent() != null) {
                // We're on the UI thread, refresh immediately
                if (!tabControl.isDisposed()) {
                    if (tabControl instanceof Composite) {
                        ((Composite) tabControl).layout(true, true);
                    }
                    tabControl.redraw();
                    tabControl.update();

                    // Also ensure the tab folder itself is refreshed
                    if (!chartTabFolder.isDisposed()) {
                        // Only this synchronous path also re-lays out the tab folder itself; the
                        // asynchronous path below just redraws it.
                        chartTabFolder.layout(true, true);
                        chartTabFolder.redraw();
                        chartTabFolder.update();
                    }
                }
            } else {
                // We're not on the UI thread, use asyncExec
                Display.getDefault().asyncExec(() -> {
                    if (!tabControl.isDisposed()) {
                        if (tabControl instanceof Composite) {
                            ((Composite) tabControl).layout(true, true);
                        }
                        tabControl.redraw();
                        tabControl.update();

                        // Also ensure the tab folder itself is refreshed
                        if (!chartTabFolder.isDisposed()) {
                            chartTabFolder.redraw();
                            chartTabFolder.update();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Update the All Metrics Chart tab.
     */
    private void updateAllMetricsChartTab(List<Object> selectedTestResults) {
        // Any exception is printed and swallowed, so one failing chart does not stop the caller's
        // other updates.
        try {
            Composite allMetricsComposite = chartComposites.get("All Metrics Chart");
            if (allMetricsComposite == null || allMetricsComposite.isDisposed()) {
                System.err.println("All Metrics Chart composite is null or disposed");
                return;
            }
            
            // An empty selection disposes every child of the composite and adds a centred hint
            // label, so an old chart is never left showing stale data.
            if (selectedTestResults.isEmpty()) {
                // Clear the composite and show placeholder
                for (Control child : allMetricsComposite.getChildren()) {
                    child.dispose();
                }
                
                Label placeholder = new Label(allMetricsComposite, SWT.CENTER);
                placeholder.setText("Select test results to view All Metrics Chart");
                placeholder.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
                // A layout is needed after adding the label, otherwise it stays unsized and does
                // not show.
                allMetricsComposite.layout(true, true);
                return;
            }
            
            // Update the all metrics chart with the selected data
            System.out.println("All Metrics Chart: Updating with " + selectedTestResults.size() + " test results");
            chartManager.updateAllMetricsChart(allMetricsComposite, selectedTestResults);
            
        } catch (Exception e) {
            System.err.println("Error updating All Metrics Chart: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public CTabFolder getTabFolder() {
        return chartTabFolder;
    }
    
    /**
     * Extensions are disposed first, then the chart composites, then the folder; afterwards the
     * folder counts as disposed, so updateAllCharts returns early.
     */
    @Override
    public void dispose() {
        // Dispose extensions
        if (serverMetricsTab != null) {
            serverMetricsTab.dispose();
            serverMetricsTab = null;
        }
        if (aiAnalysisTab != null) {
            aiAnalysisTab.dispose();
            aiAnalysisTab = null;
        }
        
        if (chartTabFolder != null && !chartTabFolder.isDisposed()) {
            // Dispose chart composites
            for (Composite composite : chartComposites.values()) {
                // A composite may already be disposed, so each is checked before dispose is
                // called.
                if (composite != null && !composite.isDisposed()) {
                    composite.dispose();
                }
            }
            chartComposites.clear();
            
            // Dispose the tab folder
            chartTabFolder.dispose();
        }
    }
    
    /**
     * Get a copy of the chart composites map
     */
    public Map<String, Composite> getChartComposites() {
        // Returns a new map, so callers cannot add or remove entries, but the Composite objects
        // themselves are shared.
        return new HashMap<>(chartComposites);
    }
    
    /**
     * Force update all charts
     */
    public void forceUpdateAllCharts() {
        // Does nothing while no results or an empty list is stored.
        if (currentTestResults != null && !currentTestResults.isEmpty()) {
            String previouslyVisibleChart = currentlyVisibleChart;
            try {
                // Update all charts
                for (String chartType : chartManager.getChartTypes()) {
                    // currentlyVisibleChart is set to each chart in turn while it updates; the
                    // finally block puts back the real selection and redraws it, even if an update
                    // throws.
                    currentlyVisibleChart = chartType;
                    chartManager.updateSingleChart(chartType, currentTestResults, currentRepositoryStates);
                }
                // Update All Metrics Chart
                currentlyVisibleChart = "All Metrics Chart";
                updateAllMetricsChartTab(currentTestResults);
            } finally {
                currentlyVisibleChart = previouslyVisibleChart;
                updateVisibleChart();
            }
        }
    }
    
    /**
     * Get the ServerMetricsTabExtension for external access
     */
    public ServerMetricsTabExtension getServerMetricsTabExtension() {
        // Returns null before createChartTabs and after dispose.
        return serverMetricsTab;
    }
    
    /**
     * Get the AIAnalysisTabExtension for external access
     */
    public AIAnalysisTabExtension getAIAnalysisTabExtension() {
        // Returns null before createChartTabs and after dispose, like the server metrics getter.
        return aiAnalysisTab;
    }
}
