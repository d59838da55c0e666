/*
 * Builds and refreshes the SWT parts of the comparison area: a white, bordered composite holding
 * the comparison table, and the bar chart tabs of a CTabFolder. updateBarChartTabs walks the
 * folder's tabs after the first, derives a parameter name from each title ending in " Chart", and
 * passes each such tab to updateBarChartTab. That method disposes the tab's old children and asks
 * ChartFactory to draw a fresh bar chart for the selected test results. createBarChartTabs is
 * empty, so updates refresh only tabs already present in the folder.
 */
package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.charts.ChartFactory;
import com.peltanor.loadcompare.ui.components.ComparisonTableComponent;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Helper class for chart tab creation and updates including table and bar charts.
 */
public class ChartTabHelper {

    /**
     * Create the combined table and bar charts tab with SashForm layout.
     */
    public static Composite createTableAndBarChartsArea(SashForm parent, 
                                                       ComparisonTableComponent comparisonTableComponent,
                                                       TestResultManager testResultManager) {
        // Create composite for table and charts area
        Composite tableComposite = new Composite(parent, SWT.BORDER);
        // Inner layout (isOuter false), so margins and spacing are 8 pixels, and the single column
        // stacks content vertically.
        tableComposite.setLayout(createMinimalistGridLayout(1, false, false));

        // Apply SWT theme - set default widget colors (CSS styling is just reference)
        tableComposite.setData("org.eclipse.e4.ui.css.id", "comparison-table-composite");
        // System colors are owned by the Display and must not be disposed here.
        Display display = Display.getDefault();
        Color whiteColor = display.getSystemColor(SWT.COLOR_WHITE);
        Color blackColor = display.getSystemColor(SWT.COLOR_BLACK);
        tableComposite.setBackground(whiteColor);
        tableComposite.setForeground(blackColor);

        // Create comparison table component to handle table creation and management
        if (comparisonTableComponent == null) {
            // A null argument yields a new component local to this call. Only the returned
            // composite reaches the caller, not this instance.
            comparisonTableComponent = new ComparisonTableComponent(testResultManager);
        }
        // The table is built inside tableComposite, so it sits within the 8-pixel grid set above.
        comparisonTableComponent.createComparisonTable(tableComposite);

        return tableComposite;
    }

    /**
     * Create bar chart tabs. Does nothing.
     */
    public static void createBarChartTabs(CTabFolder tableAndBarChartsFolder) {
    }

    /**
     * Update all bar chart tabs with current data.
     */
    public static void updateBarChartTabs(CTabFolder tableAndBarChartsFolder, 
                                         ChartFactory chartFactory,
                                         List<SimpleTreeNode> selectedTestResults) {
        // These timings only feed the debug log and do not affect behaviour.
        long startTime = System.currentTimeMillis();
        System.out.println("=== DEBUG: updateBarChartTabs() ENTRY ===");
        System.out.println("DEBUG: Thread: " + Thread.currentThread().getName());
        System.out.println("DEBUG: Start time: " + startTime);

        // Returning early avoids calling getItems on a disposed widget, which SWT rejects with an
        // exception.
        if (tableAndBarChartsFolder == null || tableAndBarChartsFolder.isDisposed()) {
            System.out.println("DEBUG: tableAndBarChartsFolder is null or disposed - returning");
            return;
        }

        System.out.println("DEBUG: Getting tab items...");
        CTabItem[] tabItems = tableAndBarChartsFolder.getItems();
        System.out.println("DEBUG: Found " + tabItems.length + " tab items");

        // Update each bar chart tab (skip the first tab)
        for (int i = 1; i < tabItems.length; i++) {
            // With zero or one tab the loop body never runs.
            long tabStartTime = System.currentTimeMillis();
            CTabItem tabItem = tabItems[i];
            String tabText = tabItem.getText();

            System.out.println("DEBUG: Processing tab " + i + ": " + tabText);

            // Extract parameter from tab text (remove " Chart" suffix)
            if (tabText.endsWith(" Chart")) {
                // 6 is the length of " Chart". For example, "Response Time Chart" gives "Response
                // Time". Titles without that suffix are left untouched.
                String parameter = tabText.substring(0, tabText.length() - 6); // Remove " Chart"
                System.out.println("DEBUG: Updating " + parameter + " Chart tab...");
                updateBarChartTab(tabItem, parameter, chartFactory, selectedTestResults);
                long tabEndTime = System.currentTimeMillis();
                System.out.println("DEBUG: " + parameter + " Chart tab updated in " + (tabEndTime - tabStartTime) + "ms");
            }
        }

        long endTime = System.currentTimeMillis();
        System.out.println("=== DEBUG: updateBarChartTabs() EXIT - Total time: " + (endTime - startTime) + "ms ===");
    }

    /**
     * Update a specific bar chart tab.
     */
    public static void updateBarChartTab(CTabItem tabItem, String parameter, 
                                        ChartFactory chartFactory, 
                                        List<SimpleTreeNode> selectedTestResults) {
        System.out.println("=== updateBarChartTab called for parameter: " + parameter + " ===");
        // The cast requires the tab's control to be a Composite. A tab with no control gives null
        // and falls to the else branch.
        Composite chartComposite = (Composite) tabItem.getControl();
        if (chartComposite != null && !chartComposite.isDisposed()) {
            System.out.println("DEBUG: Getting children to dispose for " + parameter + "...");
            // Clear existing content
            Control[] children = chartComposite.getChildren();
            System.out.println("DEBUG: Found " + children.length + " children to dispose");
            // getChildren returns a fresh array, so disposing entries while iterating does not
            // disturb the loop.
            for (int i = 0; i < children.length; i++) {
                Control child = children[i];
                System.out.println("DEBUG: Disposing child " + i + " of type: " + child.getClass().getName());
                // Composites with SWT.EMBEDDED host the AWT frame of an SWT_AWT chart. Their
                // dispose is guarded so one failing bridge does not stop the remaining children
                // being cleared. Ordinary controls are disposed unguarded, so an exception there
                // aborts the whole tab update.
                if (child instanceof Composite && (child.getStyle() & SWT.EMBEDDED) != 0) {
                    // This is a SWT_AWT bridge composite - dispose it with error handling
                    System.out.println("DEBUG: Child " + i + " is a SWT_AWT bridge composite - special handling");
                    try {
                        child.dispose();
                        System.out.println("DEBUG: SWT_AWT bridge composite " + i + " disposed successfully");
                    } catch (Exception e) {
                        System.err.println("ERROR: Failed to dispose SWT_AWT bridge: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    // Regular SWT control - normal disposal
                    child.dispose();
                    System.out.println("DEBUG: Child " + i + " disposed");
                }
            }
            System.out.println("DEBUG: All children disposed for " + parameter);

            // Create new chart
            System.out.println("DEBUG: Calling chartFactory.createParameterBarChart() for " + parameter + "...");
            // Runs only after every old child is disposed, so the new chart is the composite's
            // only content.
            chartFactory.createParameterBarChart(chartComposite, parameter, selectedTestResults);
            System.out.println("DEBUG: chartFactory.createParameterBarChart() returned for " + parameter);

            System.out.println("DEBUG: Calling chartComposite.layout() for " + parameter + "...");
            // New children are added after the composite was last laid out. Without layout() they
            // keep zero size until something else triggers a layout.
            chartComposite.layout();
            System.out.println("DEBUG: chartComposite.layout() completed for " + parameter);
            System.out.println("=== " + parameter + " Chart update completed ===");
        } else {
            System.out.println("Chart composite is null or disposed for " + parameter);
        }
    }

    /**
     * Helper method to create a minimalistic GridLayout.
     */
    public static GridLayout createMinimalistGridLayout(int columns, boolean makeColumnsEqualWidth, boolean isOuter) {
        // Outer layouts get 16-pixel margins and gaps, inner ones 8. For example, (1, false,
        // false) gives one column with 8-pixel margins all round.
        GridLayout layout = new GridLayout(columns, makeColumnsEqualWidth);
        if (isOuter) {
            layout.marginWidth = 16;
            layout.marginHeight = 16;
            layout.horizontalSpacing = 16;
            layout.verticalSpacing = 16;
        } else {
            layout.marginWidth = 8;
            layout.marginHeight = 8;
            layout.horizontalSpacing = 8;
            layout.verticalSpacing = 8;
        }
        return layout;
    }
}
