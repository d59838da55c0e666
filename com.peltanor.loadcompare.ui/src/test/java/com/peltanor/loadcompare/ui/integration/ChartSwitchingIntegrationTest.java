/*
 * Runs the chart layer against a real SWT display, using one shell that is created once before the
 * class and disposed after it, shared by every test. Tests that need composites parent them on
 * that shell and dispose them before returning. One test checks that the factory returns a
 * provider whose class simple name is SWTChartProvider. Another builds a line chart from a
 * ChartConfig, checks that it gets a live control, and pushes two-series sample data through
 * updateData. A third checks that ChartManager reports SWTChart as enabled after initializeCharts
 * receives a map of titled composites.
 */
package com.peltanor.loadcompare.ui.integration;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartProviderFactory;
import com.peltanor.loadcompare.ui.charts.core.IChartProvider;
import com.peltanor.loadcompare.ui.managers.ChartManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Integration tests for SWTChart chart functionality.
 */
public class ChartSwitchingIntegrationTest {
    
    private static Display display;
    private static Shell shell;
    
    @BeforeClass
    public static void setUpClass() {
        // Initialize SWT display for testing
        display = Display.getDefault();
        shell = new Shell(display);
        // FillLayout lets each composite that a test adds take up the shell's area.
        shell.setSize(800, 600);
        shell.setLayout(new FillLayout());
    }
    
    @AfterClass
    public static void tearDownClass() {
        // Clean up SWT resources
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        
        // Process any remaining events
        while (display != null && !display.isDisposed() && display.readAndDispatch()) {
            // Continue processing events
        }
    }
    
    @Test
    public void testSWTChartProviderCreation() {
        // Test that SWTChart provider can be created
        IChartProvider provider = ChartProviderFactory.createProvider();
        Assert.assertNotNull("SWTChart provider should be created", provider);
        // Compares the simple class name as a string, so the test never references the provider
        // class directly.
        Assert.assertEquals("Provider should be SWTChartProvider", 
                    "SWTChartProvider", provider.getClass().getSimpleName());
        
        // Clean up
        provider.dispose();
    }
    
    @Test
    public void testBasicChartCreation() {
        // Test basic chart creation with SWTChart
        ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
            .title("Test Chart")
            .xAxisLabel("X Axis")
            .yAxisLabel("Y Axis")
            .showLegend(true)
            .build();
        
        // Create chart with SWTChart provider
        IChartProvider provider = ChartProviderFactory.createProvider();
        org.eclipse.swt.widgets.Composite composite = new org.eclipse.swt.widgets.Composite(shell, SWT.NONE);
        composite.setLayout(new FillLayout());
        
        // No assertion follows the later updateData call, so that step passes as long as it throws
        // nothing.
        org.eclipse.swt.widgets.Control chartControl = provider.createChart(composite, config);
        Assert.assertNotNull("SWTChart control should be created", chartControl);
        Assert.assertFalse("SWTChart control should not be disposed", chartControl.isDisposed());
        
        // Test data update
        ChartData testData = createTestData();
        provider.updateData(testData);
        
        // Clean up
        provider.dispose();
        // The provider is disposed before the composite that parents its chart control.
        composite.dispose();
    }
    
    @Test
    public void testChartManagerInitialization() {
        // Test that ChartManager can be initialized with SWTChart
        java.util.Map<String, org.eclipse.swt.widgets.Composite> chartComposites = new java.util.HashMap<>();
        
        // Create some test composites
        String[] chartTypes = {"Hits/Sec vs Users", "Page Duration vs Users", "Pages/Sec vs Users"};
        // The map keys are the chart titles, and each composite gets its own FillLayout.
        for (String chartType : chartTypes) {
            org.eclipse.swt.widgets.Composite composite = new org.eclipse.swt.widgets.Composite(shell, SWT.NONE);
            composite.setLayout(new FillLayout());
            chartComposites.put(chartType, composite);
        }
        
        // Test ChartManager initialization
        ChartManager chartManager = new ChartManager();
        // Only isSWTChartEnabled is asserted afterwards; the test does not check what each
        // composite holds.
        chartManager.initializeCharts(chartComposites);
        
        // Verify SWTChart is enabled
        Assert.assertTrue("SWTChart should be enabled", chartManager.isSWTChartEnabled());
        
        // Clean up
        for (org.eclipse.swt.widgets.Composite composite : chartComposites.values()) {
            // Only the per-test composites are disposed; the shared shell stays until
            // tearDownClass.
            composite.dispose();
        }
    }
    
    /**
     * Create test chart data for integration testing.
     */
    private ChartData createTestData() {
        ChartData data = new ChartData();
        
        // Add test series 1
        ChartData.Series series1 = data.addSeries("Test 1");
        // Both series use x values 10 to 50 in steps of 10, and series 1 is higher at every x. For
        // example, at x = 30 the two y values are 200 and 160, and both series dip at x = 40.
        series1.addPoint(10.0, 100.0);
        series1.addPoint(20.0, 150.0);
        series1.addPoint(30.0, 200.0);
        series1.addPoint(40.0, 180.0);
        series1.addPoint(50.0, 220.0);
        
        // Add test series 2
        ChartData.Series series2 = data.addSeries("Test 2");
        series2.addPoint(10.0, 80.0);
        series2.addPoint(20.0, 120.0);
        series2.addPoint(30.0, 160.0);
        series2.addPoint(40.0, 140.0);
        series2.addPoint(50.0, 190.0);
        
        return data;
    }
}
