/*
 * Rebuilds one line chart and its data table for a metric from the selected test results.
 * updateChart finds the chart's Swing panel and table frame by chartType. It turns each enabled
 * test result that has data into an XYSeries through MetricsExtractionHelper, and collects the
 * non-empty series into one dataset. If no series remain, the panel and frame are emptied.
 * Otherwise a JFreeChart line chart replaces the panel content and is registered in chartPanels
 * for copying, and the view builds a matching JTable that replaces the frame content.
 */
package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.managers.ChartManager;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Helper class for chart visualization and update operations.
 */
public class ChartUpdateHelper {

    /**
     * Update a specific chart with new data for the specified metric type
     */
    public static void updateChart(String chartType, String yAxisLabel, String metricType, 
                                 Map<String, JPanel> chartAwtContainers, 
                                 Map<String, Frame> tableFrames,
                                 List<SimpleTreeNode> selectedTestResults,
                                 ChartManager chartManager,
                                 Map<String, ChartPanel> chartPanels,
                                 SimpleTestSelectionView viewInstance) {
        // Both containers must already be registered under the same chartType key. If either is
        // missing, the call returns without changing anything.
        JPanel chartPanel = chartAwtContainers.get(chartType);
        Frame tableFrame = tableFrames.get(chartType);
        if (chartPanel == null || tableFrame == null) return;

        // Get data collections
        XYSeriesCollection dataset = new XYSeriesCollection();

        // Process all test results using helper classes
        System.out.println("Processing " + selectedTestResults.size() + " selected test results for " + chartType);

        // Each result ends in one case: skipped when its repository is disabled, skipped without a
        // data object, dropped when extraction yields no points or throws, or otherwise added as a
        // series. An exception from one result is logged and the loop moves on to the next.
        for (SimpleTreeNode testResult : selectedTestResults) {
            // Check if repository is enabled
            if (!viewInstance.isRepositoryEnabled(testResult)) {
                System.out.println("Skipping test result " + testResult.getName() + " - repository disabled");
                continue;
            }

            Object wpiDataObj = testResult.getData();
            if (wpiDataObj != null) {
                try {
                    String seriesName = testResult.getName();
                    // The prefix is two characters, a box symbol plus a space. For example, "☑ Run
                    // 12" becomes the series name "Run 12". Names without the prefix are used
                    // unchanged.
                    if (seriesName.startsWith("☑ ") || seriesName.startsWith("☐ ")) {
                        seriesName = seriesName.substring(2); // Remove checkbox
                    }

                    System.out.println("Processing test result: " + seriesName + " for " + metricType);

                    // Extract the metric's data points into the series
                    XYSeries series = new XYSeries(seriesName);
                    MetricsExtractionHelper.extractMetricData(wpiDataObj, series, testResult, metricType, chartManager);

                    if (series.getItemCount() > 0) {
                        System.out.println("✅ Added series '" + seriesName + "' with " + series.getItemCount() + " data points to " + chartType);
                        dataset.addSeries(series);
                    } else {
                        System.out.println("⚠️ Test result '" + seriesName + "' has no data points for " + metricType + " - skipping");
                    }
                } catch (Exception e) {
                    System.err.println("❌ Error processing test result '" + testResult.getName() + "' for " + chartType + " chart: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                System.out.println("⚠️ Test result '" + testResult.getName() + "' has no WPI data - skipping");
            }
        }

        // Log final chart summary
        System.out.println("📊 Chart generation summary for " + chartType + ":");
        System.out.println("  - Selected test results: " + selectedTestResults.size());
        System.out.println("  - Series added to chart: " + dataset.getSeriesCount());
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeries(i);
            System.out.println("    * " + series.getKey() + ": " + series.getItemCount() + " data points");
        }

        // Don't create charts if no data is available
        if (dataset.getSeriesCount() == 0) {
            // An empty dataset clears both the panel and the table, so neither keeps showing an
            // earlier selection. chartPanels keeps its previous entry for this chartType.
            System.out.println("⚠️ No data available for " + chartType + " - skipping chart creation");
            // Clear the panel to show it's empty
            chartPanel.removeAll();
            chartPanel.revalidate();
            chartPanel.repaint();

            // Clear the table as well
            tableFrame.removeAll();
            tableFrame.validate();
            tableFrame.repaint();
            return;
        }

        // Create line chart
        JFreeChart chart = ChartFactory.createXYLineChart(
            chartType, // Chart name as title
            "Load Level (Users)",
            yAxisLabel,
            dataset,
            PlotOrientation.VERTICAL,
            true,
            true,
            false
        );

        // Clear previous content and add new chart
        chartPanel.removeAll();
        // 800x600 is only the starting size. Because the maximum draw size is unbounded, larger
        // panels draw the chart at their real size. Below 450 pixels in either direction,
        // JFreeChart draws at 450 and scales the image down.
        ChartPanel jfreeChartPanel = new ChartPanel(chart);
        jfreeChartPanel.setPreferredSize(new Dimension(800, 600));

        jfreeChartPanel.setMaximumDrawWidth(Integer.MAX_VALUE);
        jfreeChartPanel.setMaximumDrawHeight(Integer.MAX_VALUE);
        jfreeChartPanel.setMinimumDrawWidth(450);
        jfreeChartPanel.setMinimumDrawHeight(450);

        // Add right-click context menu to copy the chart
        viewInstance.addChartContextMenu(jfreeChartPanel, chart);

        // Store reference for copying
        chartPanels.put(chartType, jfreeChartPanel);

        // CENTER placement relies on the panel using a BorderLayout. revalidate and repaint are
        // needed because the content changed after the panel was shown.
        chartPanel.add(jfreeChartPanel, BorderLayout.CENTER);
        chartPanel.revalidate();
        chartPanel.repaint();

        // Update corresponding data table
        JTable dataTable = viewInstance.createDataTable(dataset, metricType);
        // When the view returns no table, the frame keeps its previous table, which may belong to
        // an earlier dataset.
        if (dataTable != null) {
            tableFrame.removeAll();
            // The scroll pane lets tables larger than their 800x600 preferred size scroll instead
            // of being clipped.
            JScrollPane tableScrollPane = new JScrollPane(dataTable);
            tableScrollPane.setPreferredSize(new Dimension(800, 600));
            tableFrame.add(tableScrollPane, BorderLayout.CENTER);
            tableFrame.validate();
            tableFrame.repaint();
        }
    }
}
