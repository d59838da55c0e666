/*
 * Builds JFreeChart bar charts that compare load test results and embeds them in SWT composites
 * through an AWT frame. Both public chart builders skip nodes whose repository the test selection
 * view reports as disabled. They strip the checkbox prefix from node names to get test names.
 * Metric values are read by reflection: Duration and Max Users come straight from the node's data
 * object, and the rest come from an analysis facade obtained from DataLoadingService. The grouped
 * view first collects every metric into a metric → test name → value map on the calling thread,
 * then builds one small chart per metric on the Swing event thread. The single-parameter view
 * reads one value per test, and every chart goes through the shared styling that applies a fixed
 * six-color palette.
 */
package com.peltanor.loadcompare.ui.charts;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Factory for creating different types of charts with modern styling.
 * Charts are embedded into SWT composites through the SWT_AWT bridge.
 */
public class ChartFactory {
    
    // Modern color palette for consistent styling
    private static final Color[] MODERN_COLORS = {
        new Color(76, 175, 80),    // Green
        new Color(33, 150, 243),   // Blue
        new Color(255, 152, 0),    // Orange
        new Color(156, 39, 176),   // Purple
        new Color(139, 195, 74),   // Light Green
        new Color(0, 188, 212)     // Cyan
    };
    
    /**
     * Creates a grid of bar charts, one per key load test metric.
     */
    public void createClusteredBarChart(Composite parent, List<SimpleTreeNode> selectedTestResults) {
        // SWT-side failures here, such as data collection, composite creation or frame creation,
        // fall into the outer catch and become an error label in the parent.
        try {
            System.out.println("=== Grouped Metrics Bar Charts Debug ===");
            System.out.println("Selected test results count: " + (selectedTestResults != null ? selectedTestResults.size() : "null"));
            
            // Null or empty input returns before any composite is created, so the parent receives
            // neither a chart nor an error label in that case.
            if (selectedTestResults == null || selectedTestResults.isEmpty()) {
                System.out.println("No test results provided - skipping chart creation");
                return;
            }

            // Define metric groups
            String[][] metricGroups = {
                {"Duration"},                                        // Time-based (shows test execution time)
                {"Max Users"},                                      // User load (shows virtual user count)
                {"Total Repeats"},                                  // Page repetitions (shows iteration completion)
                {"Total Hits"},                                     // Total requests (comprehensive activity metric)
                {"Peak Hits/Sec"},                                  // Performance rate (hits per second)
                {"Peak Cases/Min"},                                 // Business case rate (cases per minute)
                {"Peak Transfer"},                                  // Throughput (bandwidth utilization)
                {"Pages Failed"}                                    // Error count (quality metric)
            };
            
            // Collect original metric data
            Map<String, Map<String, Double>> originalData = collectOriginalMetricData(selectedTestResults, flattenMetricGroups(metricGroups));
            
            // Use SWT_AWT bridge
            Composite swtComposite = new Composite(parent, SWT.CENTER);
            // GridData only takes effect when the parent uses a GridLayout; the composite then
            // fills its cell in both directions and grabs the extra space.
            swtComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            swtComposite.setData("org.eclipse.e4.ui.css.disabled", true); // Disable CSS styling
            
            // new_Frame returns the AWT frame that hosts Swing content inside the composite. Swing
            // components added to it are built on the Swing event thread, which is why the panel
            // work below is deferred with invokeLater.
            java.awt.Frame frame = SWT_AWT.new_Frame(swtComposite);
            
            // The metric data was already gathered on the calling thread, so the lambda only
            // builds Swing components from the captured groups and map. This method returns before
            // the charts exist, and failures inside the lambda are only logged, never shown as an
            // SWT label.
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    // Create main panel with grid layout for 4x2 arrangement
                    javax.swing.JPanel mainPanel = new javax.swing.JPanel(new java.awt.GridLayout(2, 4, 10, 10));
                    
                    // Create individual charts for each metric
                    for (String[] metricGroup : metricGroups) {
                        // GridLayout(2, 4) fills row by row, so the first row shows Duration, Max
                        // Users, Total Repeats and Total Hits and the second row shows Peak
                        // Hits/Sec, Peak Cases/Min, Peak Transfer and Pages Failed. The eight
                        // groups fill the grid exactly.
                        javax.swing.JPanel groupPanel = createMetricGroupChart(metricGroup, selectedTestResults, originalData);
                        mainPanel.add(groupPanel);
                    }
                    
                    frame.add(mainPanel);
                    // validate lays out the frame after the panel is added so each chart cell gets
                    // its size.
                    frame.validate();
                    System.out.println("Grouped bar charts created with " + metricGroups.length + " metric groups");
                    
                } catch (Exception e) {
                    System.err.println("Error creating grouped charts on EDT: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
        } catch (Exception e) {
            System.err.println("Error creating clustered bar chart: " + e.getMessage());
            e.printStackTrace();
            
            // The label replaces the chart in the parent; the composite may already have been
            // created above, depending on where the exception was thrown.
            Label errorLabel = new Label(parent, SWT.CENTER);
            errorLabel.setText("Error creating grouped bar charts");
            errorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        }
    }
    
    /**
     * Creates a bar chart for a specific parameter across all selected test results.
     */
    public void createParameterBarChart(Composite parent, String parameter, List<SimpleTreeNode> selectedTestResults) {
        // Same SWT/Swing split as the grouped chart, but the value for each test is read during
        // dataset building rather than from a precollected map.
        try {
            if (selectedTestResults == null || selectedTestResults.isEmpty()) {
                System.out.println("No test results provided for " + parameter + " chart - skipping chart creation");
                return;
            }
            
            // Create dataset for the specific parameter
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            
            // Each enabled test becomes one column of the single "Value" series, so all bars share
            // the first palette color. A test whose value is NaN or negative is left out rather
            // than drawn as zero.
            for (SimpleTreeNode result : selectedTestResults) {
                // Only include enabled repositories
                if (!isRepositoryEnabled(result)) continue;
                
                Object wpiResult = result.getData();
                if (wpiResult != null) {
                    // Extract test name (remove checkbox symbols)
                    String testName = result.getName();
                    // Both checkbox glyphs are single UTF-16 characters, so substring(2) drops the
                    // glyph and the following space: "☑ Run A" becomes "Run A".
                    if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                        testName = testName.substring(2);
                    }
                    
                    // Extract parameter value using LoadtestAnalysisFacade
                    double value = extractParameterValueUsingFacade(wpiResult, parameter);
                    if (!Double.isNaN(value) && value >= 0) {
                        // If two tests share a name, the later addValue replaces the earlier value
                        // in that column, so only one bar appears for the name.
                        dataset.addValue(value, "Value", testName);
                    }
                }
            }
            
            // The three booleans after the orientation turn the legend off, tooltips on and URLs
            // off.
            JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart(
                parameter + " Comparison",
                "Test Results",
                parameter + " (" + getParameterUnit(parameter) + ")",
                dataset,
                PlotOrientation.VERTICAL,
                false,
                true,
                false
            );
            
            // Apply modern styling
            styleChart(chart);
            
            // Use SWT_AWT bridge for parameter chart
            Composite swtComposite = new Composite(parent, SWT.CENTER);
            swtComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            swtComposite.setData("org.eclipse.e4.ui.css.disabled", true); // Disable CSS styling
            
            java.awt.Frame frame = SWT_AWT.new_Frame(swtComposite);
            
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    ChartPanel chartPanel = new ChartPanel(chart);
                    // The 600x400 size is only a preferred-size hint; the BorderLayout wrapper and
                    // the frame may stretch the panel to the composite's size.
                    chartPanel.setPreferredSize(new java.awt.Dimension(600, 400));
                    
                    javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
                    panel.add(chartPanel, java.awt.BorderLayout.CENTER);
                    
                    frame.add(panel);
                    frame.validate();
                } catch (Exception e) {
                    System.err.println("Error creating parameter chart panel on EDT: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
        } catch (Exception e) {
            // Only the message is logged on this path before the error label is added to the
            // parent.
            System.err.println("Error creating bar chart for " + parameter + ": " + e.getMessage());
            
            Label errorLabel = new Label(parent, SWT.CENTER);
            errorLabel.setText("Error creating bar chart for " + parameter);
            errorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        }
    }
    
    /**
     * Applies anti-aliasing and the color palette to a chart.
     */
    public void styleChart(JFreeChart chart) {
        // A null chart is ignored here, while the two styleChartForModernLook variants below have
        // no such guard and need a non-null chart.
        if (chart != null) {
            chart.setAntiAlias(true);
            // Apply basic color palette
            applyColorPalette(chart);
        }
    }
    
    /**
     * Applies anti-aliasing, the color palette and flat bars to a bar chart.
     */
    public void styleChartForModernLookBar(JFreeChart chart) {
        chart.setAntiAlias(true);
        applyColorPalette(chart);
        // Flat bars are applied only to category plots drawn by a BarRenderer or a subclass; any
        // other plot gets only anti-aliasing and the palette.
        if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            if (plot.getRenderer() instanceof BarRenderer) {
                BarRenderer renderer = (BarRenderer) plot.getRenderer();
                disableGradients(renderer);
            }
        }
    }
    
    /**
     * Applies anti-aliasing and the color palette to a chart.
     */
    public void styleChartForModernLook(JFreeChart chart) {
        chart.setAntiAlias(true);
        applyColorPalette(chart);
    }
    
    /**
     * Returns no chart font; font setting is disabled.
     */
    public Font createChartFont(int size) {
        return null;
    }
    
    /**
     * Gets the display name for a metric type.
     */
    private String getMetricDisplayName(String metricType) {
        // Matching is case-insensitive through toLowerCase, and unknown types come back unchanged,
        // so "Errors" stays "Errors". A null metricType throws NullPointerException.
        switch (metricType.toLowerCase()) {
            case "duration": return "Duration (sec)";
            case "hits/sec": return "Hits/Sec";
            case "pages/sec": return "Pages/Sec";
            case "bandwidth": return "Bandwidth (Mbps)";
            case "cases/min": return "Cases/Min";
            default: return metricType;
        }
    }
    
    /**
     * Gets the appropriate unit for a parameter.
     */
    private String getParameterUnit(String parameter) {
        // Same lowercase matching as above. Any unrecognized parameter gets the generic unit, so
        // "Peak Pages/Sec" would label its axis "Peak Pages/Sec (units)".
        switch (parameter.toLowerCase()) {
            case "max users": return "users";
            case "total hits": return "hits";
            case "peak hits/sec": return "hits/sec";
            case "peak transfer": return "Mbps";
            case "peak cases/min": return "cases/min";
            case "completed pages": return "pages";
            case "pages failed": return "pages";
            case "duration": return "HH:MM:SS";
            default: return "units";
        }
    }
    
    /**
     * Checks whether the repository of a test node is enabled, asking the test selection view by reflection.
     */
    private boolean isRepositoryEnabled(SimpleTreeNode result) {
        // findRepositoryRoot returns null only for a null node, so any real node goes on to ask
        // the view.
        SimpleTreeNode repositoryRoot = findRepositoryRoot(result);
        if (repositoryRoot == null) return true; // If no repository found, include by default
        
        try {
            // Use reflection to get enabled state from the view
            org.eclipse.ui.IWorkbenchPage page = org.eclipse.ui.PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage();
            
            // The view is looked up by its id in the active page. findViewReference returns null
            // when the view is not part of the page, and the test is then included.
            org.eclipse.ui.IViewReference viewRef = page.findViewReference(
                    "com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
            
            if (viewRef == null) {
                return true; // If view not found, include by default
            }
            
            // With false, getView does not restore or create the view, so a view that has never
            // been instantiated counts as unavailable and the test is included.
            Object viewInstance = viewRef.getView(false);
            if (viewInstance == null) {
                return true; // If view instance not available, include by default
            }
            
            // Use reflection to call isRepositoryEnabled method
            java.lang.reflect.Method method = viewInstance.getClass()
                    .getMethod("isRepositoryEnabled", SimpleTreeNode.class);
            
            // The test node itself is handed to the view's isRepositoryEnabled. The reflective
            // call means this class compiles without a reference to the view class.
            return (Boolean) method.invoke(viewInstance, result);
            
        } catch (Exception e) {
            // If any error occurs, default to including the repository
            System.err.println("Could not access repository enabled state: " + e.getMessage());
            // Any failure lands here and includes the test. Examples are a missing active window,
            // a missing method, a null result or a non-Boolean result. Filtering can therefore
            // only remove a test when the view actually answers false.
            return true;
        }
    }
    
    /**
     * Finds the root repository node for any test node.
     */
    private SimpleTreeNode findRepositoryRoot(SimpleTreeNode node) {
        if (node == null) return null;
        
        SimpleTreeNode current = node;
        // Walks parent links up to the topmost node; a node without a parent is its own root.
        while (current.getParent() != null) {
            current = current.getParent();
        }
        return current;
    }
    
    /**
     * Applies padding to a chart plot.
     */
    private void applyChartPadding(JFreeChart chart) {
        // Insets of 10 on each side are built and applied by reflection. If the RectangleInsets
        // class or a setInsets method taking it cannot be found, the plot keeps its default insets
        // and only a message is logged.
        if (chart.getPlot() != null) {
            try {
                // Use reflection to create and set the insets
                Class<?> insetsClass = Class.forName("org.jfree.chart.ui.RectangleInsets");
                Object insets = insetsClass.getConstructor(double.class, double.class, double.class, double.class)
                    .newInstance(10.0, 10.0, 10.0, 10.0);
                
                java.lang.reflect.Method setInsetsMethod = chart.getPlot().getClass()
                    .getMethod("setInsets", insetsClass);
                setInsetsMethod.invoke(chart.getPlot(), insets);
            } catch (Exception e) {
                // If RectangleInsets fails, continue without padding
                System.err.println("Could not apply chart padding: " + e.getMessage());
            }
        }
    }
    
    /**
     * Applies a modern color palette to the chart.
     */
    private void applyColorPalette(JFreeChart chart) {
        // Only XY plots drawn by an XYLineAndShapeRenderer and category plots drawn by a
        // BarRenderer, or subclasses of these, receive palette colors; other plots keep their
        // default paints.
        if (chart.getPlot() instanceof XYPlot) {
            XYPlot plot = (XYPlot) chart.getPlot();
            if (plot.getRenderer() instanceof XYLineAndShapeRenderer) {
                applyColorsToXYRenderer((XYLineAndShapeRenderer) plot.getRenderer());
            }
        } else if (chart.getPlot() instanceof CategoryPlot) {
            CategoryPlot plot = (CategoryPlot) chart.getPlot();
            if (plot.getRenderer() instanceof BarRenderer) {
                applyColorsToBarRenderer((BarRenderer) plot.getRenderer());
            }
        }
    }
    
    /**
     * Applies modern colors to XY line chart renderer.
     */
    private void applyColorsToXYRenderer(XYLineAndShapeRenderer renderer) {
        // Colors are assigned by series index 0 to 5 in palette order; series from index 6 onward
        // keep whatever paint the renderer would otherwise use.
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
    }
    
    /**
     * Applies modern colors to bar renderer.
     */
    private void applyColorsToBarRenderer(BarRenderer renderer) {
        // In the grouped charts each test is its own series, so the first six tests get green,
        // blue, orange, purple, light green and cyan in selection order, and a seventh test falls
        // outside the palette.
        for (int i = 0; i < MODERN_COLORS.length; i++) {
            renderer.setSeriesPaint(i, MODERN_COLORS[i]);
        }
    }
    
    /**
     * Disables gradient paint to ensure solid colors (flat design).
     */
    private void disableGradients(BarRenderer renderer) {
        try {
            // Set a StandardBarPainter, looked up by reflection
            Class<?> painterClass = Class.forName("org.jfree.chart.renderer.category.StandardBarPainter");
            // Class.newInstance needs an accessible no-argument constructor. Any failure here or
            // in the method lookup below leaves the renderer's current bar painter in place.
            Object painter = painterClass.newInstance();
            
            java.lang.reflect.Method setBarPainterMethod = renderer.getClass()
                .getMethod("setBarPainter", Class.forName("org.jfree.chart.renderer.category.BarPainter"));
            setBarPainterMethod.invoke(renderer, painter);
        } catch (Exception e) {
            // If everything fails, just continue with the standard renderer
            System.err.println("Could not disable gradients: " + e.getMessage());
        }
    }
    
    /**
     * Creates a chart panel for a single metric group.
     */
    private javax.swing.JPanel createMetricGroupChart(
            String[] metricGroup, 
            List<SimpleTreeNode> selectedTestResults,
            Map<String, Map<String, Double>> originalData) {
        
        // Called on the Swing event thread from the grouped chart builder. It reads only the
        // precollected map, so no facade or reflection calls on the data objects happen here.
        try {
            // Create dataset for this metric group
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            
            // The enabled-repository check is repeated per test here, so the view is asked again
            // for every chart cell as well as during collection.
            for (SimpleTreeNode result : selectedTestResults) {
                // Only include enabled repositories
                if (!isRepositoryEnabled(result)) continue;
                
                Object wpiResult = result.getData();
                if (wpiResult != null) {
                    // Extract test name (remove checkbox symbols)
                    String testName = result.getName();
                    if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                        testName = testName.substring(2);
                    }
                    
                    // Each metric group contains only one metric
                    String metric = metricGroup[0];
                    // originalData must contain a map for every metric in the group.
                    // collectOriginalMetricData guarantees that for every name produced by
                    // flattenMetricGroups, and a test missing from that map gives null and is
                    // skipped.
                    Double originalValue = originalData.get(metric).get(testName);
                    if (originalValue != null && !Double.isNaN(originalValue) && originalValue >= 0) {
                        // Each test is its own series (row key) under one column named after the
                        // metric, so the bars of one chart stand side by side in palette colors.
                        // With the legend off, only tooltips identify the bar.
                        dataset.addValue(originalValue, testName, metric);
                    }
                }
            }
            
            // Get the single metric name and create appropriate Y-axis label
            String metricName = metricGroup[0];
            // Axis labels come from getYAxisLabel, which matches the exact metric strings declared
            // in the grouped chart builder.
            String yAxisLabel = getYAxisLabel(metricName);
            
            // Create chart for this metric
            JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart(
                metricName,
                "Test Results", 
                yAxisLabel,
                dataset,
                PlotOrientation.VERTICAL,
                false,
                true,
                false
            );
            
            // Apply modern styling
            styleChart(chart);
            
            // Create Swing chart panel
            ChartPanel chartPanel = new ChartPanel(chart);
            // GridLayout gives every cell the same size, so these hints mainly feed the frame's
            // preferred size; the 250x200 minimum keeps a cell from being asked to shrink below
            // that.
            chartPanel.setPreferredSize(new java.awt.Dimension(300, 250));
            chartPanel.setMinimumSize(new java.awt.Dimension(250, 200));
            
            // Wrap in panel
            javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
            panel.add(chartPanel, java.awt.BorderLayout.CENTER);
            
            return panel;
            
        } catch (Exception e) {
            // A failure for one metric replaces only that grid cell with a "Chart Error" label;
            // the other cells are still built by the caller's loop.
            System.err.println("Error creating metric group chart: " + e.getMessage());
            e.printStackTrace();
            
            // Create error panel
            javax.swing.JPanel errorPanel = new javax.swing.JPanel();
            errorPanel.add(new javax.swing.JLabel("Chart Error"));
            return errorPanel;
        }
    }
    
    /**
     * Determines if a metric group needs normalized scaling based on value ranges.
     */
    private boolean needsNormalizedScaling(String[] metricGroup, Map<String, Map<String, Double>> originalData) {
        // A group of one metric never needs scaling; every group defined in the grouped chart
        // builder has exactly one metric.
        if (metricGroup.length <= 1) return false;
        
        double minMax = Double.MAX_VALUE;
        // minMax and maxMax track the smallest and largest per-metric maximum. Metrics without
        // data are skipped, and if none has data the ratio stays far below 100 and the result is
        // false.
        double maxMax = Double.MIN_VALUE;
        
        for (String metric : metricGroup) {
            Map<String, Double> metricData = originalData.get(metric);
            if (metricData != null && !metricData.isEmpty()) {
                double maxValue = metricData.values().stream()
                    .mapToDouble(Double::doubleValue)
                    .max()
                    .orElse(0.0);
                minMax = Math.min(minMax, maxValue);
                // Example: maxima 5 and 2,000 give 2,000 / 5 = 400, which exceeds 100 and returns
                // true, while maxima 50 and 2,000 give 40 and return false. A zero maximum next to
                // a positive one divides to infinity and returns true; all zeros give NaN and
                // return false.
                maxMax = Math.max(maxMax, maxValue);
            }
        }
        
        // If the ratio between max and min values is too large, use normalization
        return (maxMax / minMax) > 100.0; // Only use normalization for extreme differences
    }
    
    /**
     * Creates a normalized dataset (0-100%) for metrics with widely different value ranges.
     */
    private DefaultCategoryDataset createNormalizedDataset(
            String[] metricGroup, 
            List<SimpleTreeNode> selectedTestResults,
            Map<String, Map<String, Double>> originalData) {
        
        // Two passes are needed because every value is divided by its metric's maximum across all
        // tests, which must be known before any test is added.
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        // First pass: find max value for each metric for normalization
        Map<String, Double> maxValues = new java.util.HashMap<>();
        for (String metric : metricGroup) {
            Map<String, Double> metricData = originalData.get(metric);
            if (metricData != null && !metricData.isEmpty()) {
                // orElse is reached only for an empty stream, which the isEmpty check above
                // already rules out.
                double maxValue = metricData.values().stream()
                    .mapToDouble(Double::doubleValue)
                    .max()
                    .orElse(1.0); // Default to 1 to avoid division by zero
                maxValues.put(metric, maxValue);
            }
        }
        
        // Second pass: create normalized dataset
        for (SimpleTreeNode result : selectedTestResults) {
            // Only include enabled repositories
            if (!isRepositoryEnabled(result)) continue;
            
            Object wpiResult = result.getData();
            if (wpiResult != null) {
                // Extract test name (remove checkbox symbols)
                String testName = result.getName();
                if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                    testName = testName.substring(2);
                }
                
                for (String metric : metricGroup) {
                    // originalData must contain a map for every metric in the group, as
                    // collectOriginalMetricData provides for the names it was given.
                    Double originalValue = originalData.get(metric).get(testName);
                    Double maxValue = maxValues.get(metric);
                    
                    // Values are scaled against their metric's maximum: with a maximum of 200, a
                    // test at 50 becomes 25% and the test at 200 becomes 100%. A metric whose
                    // maximum is zero is skipped so no division by zero happens.
                    if (originalValue != null && maxValue != null && !Double.isNaN(originalValue) && originalValue >= 0 && maxValue > 0) {
                        // Normalize to 0-100%
                        double normalizedValue = (originalValue / maxValue) * 100.0;
                        // Here the metric is the row key and the test the column, so each metric
                        // is a colored series and the bars are grouped per test.
                        dataset.addValue(normalizedValue, metric, testName);
                        System.out.println("Normalized: " + metric + " -> " + testName + " = " + normalizedValue + "% (orig: " + originalValue + ")");
                    }
                }
            }
        }
        
        return dataset;
    }
    
    /**
     * Flattens all metric groups into a single array for data collection.
     */
    private String[] flattenMetricGroups(String[][] metricGroups) {
        // Order is preserved: groups in declared order, then metrics within each group. A metric
        // named twice would appear twice here but share one key in the data map.
        java.util.List<String> allMetrics = new java.util.ArrayList<>();
        for (String[] group : metricGroups) {
            for (String metric : group) {
                allMetrics.add(metric);
            }
        }
        return allMetrics.toArray(new String[0]);
    }
    
    /**
     * Collects the raw metric values per metric and test name.
     */
    private Map<String, Map<String, Double>> collectOriginalMetricData(
            List<SimpleTreeNode> selectedTestResults, String[] metrics) {
        
        Map<String, Map<String, Double>> originalData = new java.util.HashMap<>();
        
        // Initialize data structures
        for (String metric : metrics) {
            // Every requested metric gets an empty map first, so later lookups by metric name
            // never return null, even when no test produced a value.
            originalData.put(metric, new java.util.HashMap<>());
        }
        
        // Collect original values using modern facade
        for (SimpleTreeNode result : selectedTestResults) {
            // Only include enabled repositories
            if (!isRepositoryEnabled(result)) continue;
            
            // Nodes without a data object are skipped entirely and appear in no metric map.
            Object wpiResult = result.getData();
            if (wpiResult != null) {
                // Extract test name (remove checkbox symbols)
                String testName = result.getName();
                if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                    testName = testName.substring(2);
                }
                
                // Use modern LoadtestAnalysisFacade approach
                try {
                    // Get DataLoadingService directly
                    com.peltanor.loadcompare.core.service.DataLoadingService dataService = 
                        com.peltanor.loadcompare.core.service.DataLoadingService.getInstance();
                    
                    // Create analysis facade using DataLoadingService
                    Object analysis = dataService.createAnalysisFacade(wpiResult);
                    
                    // One facade is created per test and reused for all of that test's metrics; a
                    // null facade skips every metric for the test.
                    if (analysis != null) {
                        System.out.println("DEBUG: ChartFactory LoadtestAnalysisFacade created successfully for chart data collection");
                        
                        // Use facade to extract all metrics
                        for (String metric : metrics) {
                            try {
                                System.out.println("DEBUG: ChartFactory extracting metric: " + metric + " for test: " + testName);
                                Double value = null;
                                
                                // Handle specific metrics using direct WpiResult extraction
                                if ("Duration".equals(metric)) {
                                    // Duration and Max Users bypass the facade and read the node's
                                    // data object, because the facade switch returns null for
                                    // these two names.
                                    value = extractDurationFromWpiResult(wpiResult);
                                    System.out.println("DEBUG: ChartFactory Duration extracted: " + value);
                                } else if ("Max Users".equals(metric)) {
                                    value = extractMaxUsersFromWpiResult(wpiResult);
                                    System.out.println("DEBUG: ChartFactory Max Users extracted: " + value);
                                } else {
                                    // Use facade for other metrics
                                    value = extractMetricFromFacade(analysis, metric);
                                    System.out.println("DEBUG: ChartFactory " + metric + " extracted from facade: " + value);
                                }
                                
                                // Null, NaN and negative values are dropped, so a test can be
                                // missing from some metric maps and present in others. A duplicate
                                // test name overwrites the earlier value.
                                if (value != null && !Double.isNaN(value) && value >= 0) {
                                    originalData.get(metric).put(testName, value);
                                    System.out.println("SUCCESS: ChartFactory collected: " + metric + " -> " + testName + " = " + value);
                                } else {
                                    System.err.println("WARNING: ChartFactory " + metric + " extraction failed or returned invalid value: " + value);
                                }
                            } catch (Exception e) {
                                // A failure on one metric is logged, and the loop continues with
                                // the next metric for the same test.
                                System.err.println("ERROR: ChartFactory could not extract " + metric + " for " + testName + ": " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    } else {
                        System.err.println("ERROR: ChartFactory DataLoadingService.createAnalysisFacade returned null for chart data");
                    }
                } catch (Exception e) {
                    // A failure getting the service or facade skips all metrics for this test
                    // only; the outer loop continues with the next node.
                    System.err.println("Error creating analysis facade for chart data: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        
        // Keys are the metric names passed in, and inner keys are test names with the checkbox
        // prefix removed, matching what the chart builders compute.
        return originalData;
    }
    
    /**
     * Extracts metric value using LoadtestAnalysisFacade for consistency.
     */
    private Double extractMetricFromFacade(Object analysis, String metric) {
        try {
            System.out.println("DEBUG: ChartFactory extractMetricFromFacade for metric: " + metric);
            
            // Each case calls a no-argument getter on the facade by reflection and parses its
            // toString(). A missing getter throws NoSuchMethodException, which the outer catch
            // turns into null, and a case that ends in break also returns null.
            switch (metric) {
                case "Duration":
                    // Duration is handled separately - return null to avoid this path
                    System.out.println("DEBUG: Duration should be handled separately - returning null");
                    return null;
                    
                case "Max Users":
                    // Max Users is handled separately - return null to avoid this path
                    System.out.println("DEBUG: Max Users should be handled separately - returning null");
                    return null;
                    
                case "Total Hits":
                    System.out.println("DEBUG: ChartFactory calling getTotalHits()");
                    java.lang.reflect.Method getTotalHitsMethod = analysis.getClass().getMethod("getTotalHits");
                    Object totalHits = getTotalHitsMethod.invoke(analysis);
                    if (totalHits != null) {
                        System.out.println("DEBUG: ChartFactory getTotalHits() returned: " + totalHits);
                        // Thousands separators are removed first, so "1,234,567" parses as
                        // 1234567.0. Peak Hits/Sec, Pages Failed and Peak Cases/Min parse without
                        // this step, so a comma in their strings throws NumberFormatException and
                        // yields null.
                        String cleanValue = totalHits.toString().replaceAll(",", "");
                        return Double.parseDouble(cleanValue);
                    }
                    break;
                    
                case "Peak Hits/Sec":
                    System.out.println("DEBUG: ChartFactory calling getPeakHitsSec()");
                    java.lang.reflect.Method getPeakHitsSecMethod = analysis.getClass().getMethod("getPeakHitsSec");
                    Object peakHitsSec = getPeakHitsSecMethod.invoke(analysis);
                    if (peakHitsSec != null) {
                        System.out.println("DEBUG: ChartFactory getPeakHitsSec() returned: " + peakHitsSec);
                        return Double.parseDouble(peakHitsSec.toString());
                    }
                    break;
                    
                case "Peak Transfer":
                    System.out.println("DEBUG: ChartFactory calling getPeakBandwidth() for raw value");
                    try {
                        // Try to get raw bandwidth value for proper conversion
                        Object rawBandwidth = null;
                        // Getters are tried in this order, and the first that exists and returns
                        // non-null wins. A missing getter is skipped, but one that throws escapes
                        // the inner catch and yields NaN from the handler below.
                        String[] methodNames = {"getPeakBandwidth", "getMaxBandwidth", "getPeakTransferBytes"};
                        
                        for (String methodName : methodNames) {
                            try {
                                java.lang.reflect.Method method = analysis.getClass().getMethod(methodName);
                                rawBandwidth = method.invoke(analysis);
                                if (rawBandwidth != null) {
                                    System.out.println("DEBUG: ChartFactory " + methodName + "() returned: " + rawBandwidth);
                                    break;
                                }
                            } catch (NoSuchMethodException e) {
                                // Try next method
                            }
                        }
                        
                        if (rawBandwidth != null) {
                            // Convert bytes/sec to Mbps
                            double bytesPerSec = Double.parseDouble(rawBandwidth.toString().replaceAll(",", ""));
                            // Decimal megabits: 2,500,000 bytes/sec / 1,000,000 × 8 = 20.0 Mbps.
                            double mbps = bytesPerSec / 1000000.0 * 8.0; // bytes/sec to Mbps
                            System.out.println("PEAK_TRANSFER_SUCCESS: Converted " + bytesPerSec + " bytes/sec to " + mbps + " Mbps");
                            return mbps;
                        } else {
                            // Fallback: extract numeric value from the formatted string
                            System.out.println("DEBUG: No raw bandwidth method found, trying getPeakTransferSpeed() as fallback");
                            java.lang.reflect.Method getPeakTransferSpeedMethod = analysis.getClass().getMethod("getPeakTransferSpeed");
                            Object peakTransferSpeed = getPeakTransferSpeedMethod.invoke(analysis);
                            if (peakTransferSpeed != null) {
                                String speedStr = peakTransferSpeed.toString().trim();
                                System.out.println("PEAK_TRANSFER_FALLBACK: Got formatted value: " + speedStr);
                                
                                // Extract numeric part (assume it's already in Mbps)
                                String numericPart = speedStr.replaceAll("[^0-9.]", "");
                                double result = Double.parseDouble(numericPart);
                                System.out.println("PEAK_TRANSFER_SUCCESS: Extracted " + result + " Mbps from formatted string");
                                return result;
                            }
                        }
                        // Reaching this break means the fallback getter returned null, so the
                        // method ends with null.
                        break;
                    } catch (Exception e) {
                        System.err.println("PEAK_TRANSFER_ERROR: " + e.getMessage());
                        // This path returns NaN where other cases return null; both are rejected
                        // by the callers' null and NaN checks.
                        return Double.NaN;
                    }
                    
                case "Pages Failed":
                    System.out.println("DEBUG: ChartFactory calling getTotalFailures()");
                    java.lang.reflect.Method getTotalFailuresMethod = analysis.getClass().getMethod("getTotalFailures");
                    Object totalFailures = getTotalFailuresMethod.invoke(analysis);
                    if (totalFailures != null) {
                        System.out.println("DEBUG: ChartFactory getTotalFailures() returned: " + totalFailures);
                        return Double.parseDouble(totalFailures.toString());
                    }
                    break;
                    
                case "Peak Cases/Min":
                    System.out.println("DEBUG: ChartFactory calling getPeakCasesMin()");
                    java.lang.reflect.Method getPeakCasesMinMethod = analysis.getClass().getMethod("getPeakCasesMin");
                    Object peakCasesMin = getPeakCasesMinMethod.invoke(analysis);
                    if (peakCasesMin != null) {
                        System.out.println("DEBUG: ChartFactory getPeakCasesMin() returned: " + peakCasesMin);
                        return Double.parseDouble(peakCasesMin.toString());
                    }
                    break;
                    
                case "Total Repeats":
                    System.out.println("DEBUG: ChartFactory calling getTotalRepeats()");
                    java.lang.reflect.Method getTotalRepeatsMethod = analysis.getClass().getMethod("getTotalRepeats");
                    Object totalRepeats = getTotalRepeatsMethod.invoke(analysis);
                    if (totalRepeats != null) {
                        System.out.println("DEBUG: ChartFactory getTotalRepeats() returned: " + totalRepeats);
                        // Remove comma separators before parsing
                        String cleanValue = totalRepeats.toString().replaceAll(",", "");
                        return Double.parseDouble(cleanValue);
                    }
                    break;
                    
                default:
                    // Unknown names fall through to the null return below, so a caller gets no
                    // value rather than an exception.
                    System.err.println("WARNING: ChartFactory unknown metric: " + metric);
                    break;
            }
        } catch (Exception e) {
            System.err.println("ERROR: ChartFactory extracting " + metric + " from facade: " + e.getMessage());
            e.printStackTrace();
        }
        System.out.println("DEBUG: ChartFactory returning null for metric: " + metric);
        return null;
    }
    
    /**
     * Extracts Duration directly from the WpiResult getDuration() method.
     */
    private Double extractDurationFromWpiResult(Object wpiResult) {
        try {
            java.lang.reflect.Method method = wpiResult.getClass().getMethod("getDuration");
            Object result = method.invoke(wpiResult);
            if (result == null) return null;
            
            String durationStr = result.toString();
            // Handle time format like "01:15:21" -> convert to seconds
            if (durationStr.contains(":")) {
                String[] parts = durationStr.split(":");
                if (parts.length == 3) {
                    int hours = Integer.parseInt(parts[0]);
                    int minutes = Integer.parseInt(parts[1]);
                    int seconds = Integer.parseInt(parts[2]);
                    return (double) (hours * 3600 + minutes * 60 + seconds);
                }
            }
            // Values without colons are read as plain seconds, so "4521" or "4521.5" parse
            // directly.
            return Double.parseDouble(durationStr);
        } catch (Exception e) {
            System.err.println("Error extracting duration: " + e.getMessage());
            return null;
        }
    }
    
    
    /**
     * Extracts Max Users directly from WpiResult getMaxUsers() method.
     */
    private Double extractMaxUsersFromWpiResult(Object wpiResult) {
        try {
            // The data object must expose a public no-argument getMaxUsers whose toString() is
            // numeric; otherwise the exception is caught and null is returned.
            java.lang.reflect.Method method = wpiResult.getClass().getMethod("getMaxUsers");
            Object result = method.invoke(wpiResult);
            if (result == null) return null;
            return Double.parseDouble(result.toString());
        } catch (Exception e) {
            System.err.println("Error extracting max users: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extracts parameter value using LoadtestAnalysisFacade.
     */
    private double extractParameterValueUsingFacade(Object wpiResult, String parameter) {
        try {
            System.out.println("DEBUG: ChartFactory extracting parameter: " + parameter + " for " + 
                             (wpiResult != null ? wpiResult.getClass().getSimpleName() : "null"));
            
            // Handle specific parameters using direct WpiResult extraction
            if ("Duration".equals(parameter)) {
                Double value = extractDurationFromWpiResult(wpiResult);
                System.out.println("DEBUG: ChartFactory Duration = " + value);
                // A null from the extractors becomes NaN, so the caller's isNaN check drops the
                // test from the dataset.
                return value != null ? value : Double.NaN;
            } else if ("Max Users".equals(parameter)) {
                Double value = extractMaxUsersFromWpiResult(wpiResult);
                System.out.println("DEBUG: ChartFactory Max Users = " + value);
                return value != null ? value : Double.NaN;
            } else {
                // Use facade for other parameters
                com.peltanor.loadcompare.core.service.DataLoadingService dataService = 
                    com.peltanor.loadcompare.core.service.DataLoadingService.getInstance();
                
                Object analysis = dataService.createAnalysisFacade(wpiResult);
                
                if (analysis != null) {
                    System.out.println("DEBUG: ChartFactory LoadtestAnalysisFacade created successfully");
                    
                    Double value = extractMetricFromFacade(analysis, parameter);
                    System.out.println("DEBUG: ChartFactory " + parameter + " = " + value);
                    return value != null ? value : Double.NaN;
                } else {
                    System.err.println("ERROR: ChartFactory DataLoadingService.createAnalysisFacade returned null for parameter: " + parameter);
                }
            }
        } catch (Exception e) {
            System.err.println("ERROR: ChartFactory extracting parameter " + parameter + " using facade: " + e.getMessage());
            e.printStackTrace();
        }
        // Reached when the facade is null or any step throws; the caller treats NaN as no value.
        return Double.NaN;
    }
    
    
    
    /**
     * Gets the Y-axis label for a metric name.
     */
    private String getYAxisLabel(String metricName) {
        // Names must match the metric strings exactly, including case, and anything else gets
        // "Value". Duration's axis reads Seconds because extractDurationFromWpiResult converts
        // HH:MM:SS to a count of seconds.
        switch (metricName) {
            case "Duration": return "Seconds";
            case "Max Users": return "Users";
            case "Total Repeats": return "Pages";
            case "Total Hits": return "Hits";
            case "Peak Hits/Sec": return "Hits/Second";
            case "Peak Cases/Min": return "Cases/Minute";
            case "Peak Transfer": return "Mbps";
            case "Pages Failed": return "Failed Pages";
            default: return "Value";
        }
    }
}
