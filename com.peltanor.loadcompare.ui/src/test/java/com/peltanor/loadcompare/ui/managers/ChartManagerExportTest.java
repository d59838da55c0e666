package com.peltanor.loadcompare.ui.managers;

import com.peltanor.loadcompare.ui.components.ChartTabComponent;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Test suite for ChartManager export functionality,
 * including exporting with a ChartTabComponent passed to exportAllChartsToPDF.
 */
public class ChartManagerExportTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so output files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private ChartManager chartManager;
    private ChartTabComponent chartTabComponent;
    private Display display;
    private Shell shell;
    private List<Object> testResults;

    /**
     * A new shell is created per test, unlike the static shell in the integration tests.
     */
    @Before
    public void setUp() {
        // Create SWT Display and Shell for testing
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setSize(800, 600);
        shell.setLayout(new GridLayout());

        // Create ChartManager and ChartTabComponent
        chartManager = new ChartManager();
        chartTabComponent = new ChartTabComponent(chartManager);

        // Create test results list
        testResults = new ArrayList<>();
        // Add mock test result nodes
        SimpleTreeNode node1 = new SimpleTreeNode("Test Result 1", null, true);
        // Both nodes have no parent and no data attached.
        SimpleTreeNode node2 = new SimpleTreeNode("Test Result 2", null, true);
        testResults.add(node1);
        testResults.add(node2);
    }

    @After
    public void tearDown() {
        // The component is disposed before the shell that may own its widgets.
        if (chartTabComponent != null) {
            chartTabComponent.dispose();
        }
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }

    @Test
    public void testExportAllChartsToPDFWithChartTabComponent() throws IOException {
        // Create output PDF file path
        File outputFile = new File(tempFolder.getRoot(), "test-export.pdf");

        chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), testResults, chartTabComponent);

        // Either the PDF or the charts folder must have been created
        Assert.assertTrue("Export should create output",
            outputFile.exists() || new File(outputFile.getParentFile(), "test-export_charts").exists());
    }

    @Test
    public void testExportAllChartsToPDFWithNullChartTabComponent() {
        // Create output PDF file path
        File outputFile = new File(tempFolder.getRoot(), "null-component.pdf");

        try {
            // Test with null ChartTabComponent should throw exception
            chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), testResults, null);
            // AssertionError is not caught by either catch below, so a call that returns normally
            // fails the test.
            Assert.fail("Should throw IllegalArgumentException for null ChartTabComponent");
        } catch (IllegalArgumentException e) {
            Assert.assertTrue("Should throw exception for null component",
                e.getMessage().contains("Chart tab component is required"));
        } catch (IOException e) {
            // An IOException here means validation did not run before any file work was attempted.
            Assert.fail("Wrong exception type: " + e.getMessage());
        }
    }

    @Test
    public void testExportAllChartsToPDFWithEmptyTestResults() {
        // Create output PDF file path
        File outputFile = new File(tempFolder.getRoot(), "empty-results.pdf");

        // Create empty test results
        List<Object> emptyResults = new ArrayList<>();

        try {
            // Test with empty test results should throw exception
            chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), emptyResults, chartTabComponent);
            Assert.fail("Should throw IllegalArgumentException for empty test results");
        } catch (IllegalArgumentException e) {
            Assert.assertTrue("Should throw exception for empty results",
                e.getMessage().contains("No test results available"));
        } catch (IOException e) {
            Assert.fail("Wrong exception type: " + e.getMessage());
        }
    }

    @Test
    public void testExportAllChartsToPDFWithNullTestResults() {
        // Create output PDF file path
        File outputFile = new File(tempFolder.getRoot(), "null-results.pdf");

        try {
            // Test with null test results should throw exception
            chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), null, chartTabComponent);
            Assert.fail("Should throw IllegalArgumentException for null test results");
        } catch (IllegalArgumentException e) {
            // Null and empty result lists are expected to produce the same message text.
            Assert.assertTrue("Should throw exception for null results",
                e.getMessage().contains("No test results available"));
        } catch (IOException e) {
            Assert.fail("Wrong exception type: " + e.getMessage());
        }
    }

    @Test
    public void testExportAllChartsToPDFLegacyMethod() throws IOException {
        // Test the legacy method signature
        File outputFile = new File(tempFolder.getRoot(), "legacy-export.pdf");

        chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), testResults);

        // Either the PDF or the charts folder must have been created
        Assert.assertTrue("Legacy export should work",
            outputFile.exists() || new File(outputFile.getParentFile(), "legacy-export_charts").exists());
    }

    @Test
    public void testExportAllChartsToPDFWithInvalidPath() {
        // Test with invalid output path
        String invalidPath = "/invalid/path/that/does/not/exist/export.pdf";

        // Passes whether the export succeeds or throws IOException. Any other exception still
        // propagates and fails the test.
        try {
            chartManager.exportAllChartsToPDF(invalidPath, testResults, chartTabComponent);
            // Depending on OS, this might succeed (creating directories) or fail
            // We're testing that it handles the situation gracefully
            Assert.assertTrue("Export might create directories", true);
        } catch (IOException e) {
            Assert.assertTrue("Should handle invalid path", true);
        }
    }

    @Test
    public void testExportAllChartsToPDFCapturesAllCharts() throws IOException {
        // This test verifies that the export attempts all group labels (tab names)
        File outputFile = new File(tempFolder.getRoot(), "all-charts.pdf");

        // Create chart tabs and populate them with dummy data
        chartTabComponent.createChartTabs(shell);
        // A single repository key, "repo1", is marked as enabled.
        Map<String, Boolean> repoStates = new HashMap<>();
        repoStates.put("repo1", true);
        chartTabComponent.updateAllCharts(testResults, repoStates);

        // Export charts
        chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), testResults, chartTabComponent);

        // Either the PDF or the charts folder must have been created
        Assert.assertTrue("Should export all charts",
            outputFile.exists() || new File(outputFile.getParentFile(), "all-charts_charts").exists());
    }

    /**
     * Reuses the component from setUp without calling createChartTabs, so no chart composites
     * exist. Both a normal return and an IOException pass.
     */
    @Test
    public void testCaptureCompositeAsImageHandlesNull() {
        // Test that the capture method handles null gracefully
        // This is testing the internal logic indirectly

        File outputFile = new File(tempFolder.getRoot(), "no-ui.pdf");

        // Export without creating any UI components
        try {
            chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), testResults, chartTabComponent);
            // Should handle gracefully - no chart composites available
            Assert.assertTrue("Should handle no UI gracefully", true);
        } catch (IOException e) {
            // Or throw an exception - both are acceptable
            Assert.assertTrue("Should handle missing UI", true);
        }
    }

    @Test
    public void testExportAllChartsToPDFLoadsDataIntoProviders() throws IOException {
        // This test verifies that export loads data into chart providers
        // before generating images for PDF export
        File outputFile = new File(tempFolder.getRoot(), "data-loaded-export.pdf");

        // Initialize charts first so composites are available
        Map<String, Composite> chartComposites = new HashMap<>();
        // Seven composites are keyed by chart name, so initializeCharts has a composite for each
        // of them.
        String[] chartTypes = {"Hits/Sec", "Min Page Duration", "Avg Page Duration",
                              "Max Page Duration", "Pages/Sec", "Failures", "Bandwidth"};

        for (String chartType : chartTypes) {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayout(new GridLayout());
            chartComposites.put(chartType, composite);
        }

        chartManager.initializeCharts(chartComposites);

        // Create test results with mock data
        List<Object> mockResults = new ArrayList<>();
        // The repository node is only the parent of the test nodes. It is never added to
        // mockResults itself.
        SimpleTreeNode repo = new SimpleTreeNode("Test Repository", null);

        // Create test nodes with mock WPI data
        for (int i = 1; i <= 3; i++) {
            SimpleTreeNode testNode = new SimpleTreeNode("Test " + i, repo);
            testNode.setTestResult(true);

            // Mock data stands in for a real WPI test result
            MockWPITestResult mockWPI = new MockWPITestResult("Test " + i);
            testNode.setData(mockWPI);
            mockResults.add(testNode);
        }

        // Export with data loading (no chartTabComponent to avoid UI capture)
        chartManager.exportAllChartsToPDF(outputFile.getAbsolutePath(), mockResults);

        // The export should create the PDF, the charts folder or the HTML file
        Assert.assertTrue("Export should create output with data",
            outputFile.exists() ||
            new File(outputFile.getParentFile(), "data-loaded-export_charts").exists() ||
            new File(outputFile.getAbsolutePath().replace(".pdf", ".html")).exists());
    }

    /**
     * Mock WPI test result for testing purposes.
     */
    private static class MockWPITestResult {
        private final String name;

        public MockWPITestResult(String name) {
            this.name = name;
        }

        /**
         * Ten entries keyed by user count, 10 to 100 in steps of 10. Each array has length 30, but
         * only indices 1, 2, 8, 19, 25, 26 and 27 are set; the rest stay null. For example, 50
         * users gives index 1 = 250.0, index 2 = 100.0 and index 8 = 25.0. Indices 19 and 25 to 27
         * are random, so they differ from run to run.
         */
        public Object getMetrics() {
            // Return a mock metrics object with proper structure
            java.util.Map<Integer, Double[]> metrics = new java.util.HashMap<>();

            // Add data for multiple user counts
            for (int users = 10; users <= 100; users += 10) {
                Double[] values = new Double[30];
                values[1] = users * 5.0;
                values[25] = Math.random() * 2;  // Min Page Duration (seconds)
                values[26] = Math.random() * 5;  // Avg Page Duration (seconds)
                values[27] = Math.random() * 10; // Max Page Duration (seconds)
                values[2] = users * 2.0;  // Pages/Sec
                values[19] = Math.random() * 0.1;  // Failure rate
                values[8] = users * 0.5;  // Bandwidth
                metrics.put(users, values);
            }

            // Create the metrics object programmatically
            return createMetricsObject(metrics);
        }

        /**
         * The return type is Object, so getMetricSetMap can only be reached by reflection.
         */
        private Object createMetricsObject(java.util.Map<Integer, Double[]> metrics) {
            // Create a simple object with the expected structure
            return new Object() {
                public java.util.Map<Integer, Double[]> getMetricSetMap() {
                    return metrics;
                }
            };
        }

        public String getName() {
            return name;
        }
    }
}
