/*
 * JUnit tests that build bar charts through the provider and check that each series gets its own
 * bar color. setUp reuses the thread's Display or creates one, and leaves shell null when SWT
 * cannot start; each test then returns early and passes without checking anything. The clustered
 * test also compares the first two colors with the default theme's series colors 0 and 1, while
 * the plain bar test compares three series pair by pair. tearDown disposes the provider, the shell
 * and the display in that order and ignores failures.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.comparison.ChartTestDataFactory;
import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IBarSeries;
import org.eclipse.swtchart.ISeries;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test to verify that bar charts properly set different colors for each series.
 */
public class SWTBarChartColorTest {
    
    private Display display;
    /**
     * Stays null after a failed setUp, and the tests use that as their signal to skip.
     */
    private Shell shell;
    private SWTChartProvider provider;
    
    @Before
    public void setUp() {
        try {
            // getCurrent returns the Display bound to this thread, if there is one, so a thread
            // that already has a Display does not create a second.
            display = Display.getCurrent();
            if (display == null) {
                display = new Display();
            }
            shell = new Shell(display);
            shell.setLayout(new FillLayout());
            shell.setSize(800, 600);
            
            provider = new SWTChartProvider();
        } catch (Exception | SWTError | LinkageError e) {
            // Skip tests in headless environments
            System.out.println("Skipping SWT test setup in headless environment: " + e.getMessage());
        }
    }
    
    @After
    public void tearDown() {
        // Disposing the provider first lets it dispose its chart and styler while the chart still
        // exists. If the shell went first, the provider's isDisposed check would skip the chart.
        try {
            if (provider != null) {
                provider.dispose();
            }
            if (shell != null && !shell.isDisposed()) {
                shell.dispose();
            }
            if (display != null && !display.isDisposed()) {
                display.dispose();
            }
        } catch (Exception ignored) {
            // Ignore cleanup errors in headless environments
        }
    }
    
    @Test
    public void testClusteredBarChartHasDifferentColorsPerSeries() {
        if (shell == null) {
            System.out.println("Skipping SWT test in headless environment");
            return;
        }
        
        // Only Exception is caught here, so assertion failures (AssertionError is an Error) still
        // fail the test; other exceptions are rethrown as failures.
        try {
            // Arrange
            ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.CLUSTERED_BAR)
                .title("Test Clustered Bar Chart")
                .xAxisLabel("Metrics")
                .yAxisLabel("Values")
                .showLegend(true)
                .build();
            
            // Act
            provider.createChart(shell, config);
            // The factory's data is expected to hold exactly two series, which the count assertion
            // below checks.
            ChartData data = ChartTestDataFactory.createClusteredBarData();
            // updateData styles each series with its index, so series 0 and 1 should receive theme
            // colors 0 and 1.
            provider.updateData(data);
            
            // Assert
            Chart swtChart = (Chart) shell.getChildren()[0];
            ISeries[] allSeries = swtChart.getSeriesSet().getSeries();
            
            // The shell's first child is the chart because createChart added it to an empty shell.
            // Had createChart returned its fallback Label, the cast above would throw
            // ClassCastException, which the catch turns into an AssertionError.
            Assert.assertEquals("Should have 2 series", 2, allSeries.length);
            
            // Get bar series and verify they have different colors
            IBarSeries series1 = (IBarSeries) allSeries[0];
            IBarSeries series2 = (IBarSeries) allSeries[1];
            
            Color color1 = series1.getBarColor();
            Color color2 = series2.getBarColor();
            
            System.out.println("Series 1 (" + series1.getId() + ") color: " + color1);
            System.out.println("Series 2 (" + series2.getId() + ") color: " + color2);
            
            // These should not be null and should be different
            Assert.assertNotNull("Series 1 should have a color", color1);
            Assert.assertNotNull("Series 2 should have a color", color2);
            // SWT Color equality compares the color values, so this fails when two series share a
            // color even if they hold separate Color objects.
            Assert.assertNotEquals("Series colors should be different", color1, color2);
            
            // Verify they have the expected colors from our theme
            ChartTheme theme = new ChartTheme();
            RGB expectedColor1 = theme.getSeriesColor(0);
            RGB expectedColor2 = theme.getSeriesColor(1);
            
            // Checking channel by channel ties the test to theme order: series i must get theme
            // color i.
            Assert.assertEquals("Series 1 red component", expectedColor1.red, color1.getRed());
            Assert.assertEquals("Series 1 green component", expectedColor1.green, color1.getGreen());
            Assert.assertEquals("Series 1 blue component", expectedColor1.blue, color1.getBlue());
            
            Assert.assertEquals("Series 2 red component", expectedColor2.red, color2.getRed());
            Assert.assertEquals("Series 2 green component", expectedColor2.green, color2.getGreen());
            Assert.assertEquals("Series 2 blue component", expectedColor2.blue, color2.getBlue());
            
            System.out.println("✅ Bar chart series have different colors as expected");
            
        } catch (Exception e) {
            // The display is available here, so any exception is a real failure
            throw new AssertionError("Bar chart color test failed: " + e.getMessage(), e);
        }
    }
    
    @Test
    public void testRegularBarChartWithMultipleSeriesHasDifferentColors() {
        if (shell == null) {
            System.out.println("Skipping SWT test in headless environment");
            return;
        }
        
        try {
            // Test with regular bar chart and 3 series
            ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.BAR)
                .title("Test Bar Chart")
                .xAxisLabel("Categories")
                .yAxisLabel("Values")
                .showLegend(true)
                .build();
            
            provider.createChart(shell, config);
            
            // Create data with 3 series
            ChartData data = new ChartData();
            
            // Categories and points are added for each series, but addBarSeries uses only the Y
            // values and sets the categories on the X axis. Each series here supplies the same two
            // labels.
            ChartData.Series series1 = data.addSeries("Metric 1");
            series1.addCategory("Test A");
            series1.addCategory("Test B");
            series1.addPoint(0.0, 100.0); // Test A
            series1.addPoint(1.0, 150.0); // Test B
            
            ChartData.Series series2 = data.addSeries("Metric 2");
            series2.addCategory("Test A");
            series2.addCategory("Test B");
            series2.addPoint(0.0, 200.0); // Test A
            series2.addPoint(1.0, 250.0); // Test B
            
            ChartData.Series series3 = data.addSeries("Metric 3");
            series3.addCategory("Test A");
            series3.addCategory("Test B");
            series3.addPoint(0.0, 300.0); // Test A
            series3.addPoint(1.0, 350.0); // Test B
            
            provider.updateData(data);
            
            // Assert
            Chart swtChart = (Chart) shell.getChildren()[0];
            ISeries[] allSeries = swtChart.getSeriesSet().getSeries();
            
            Assert.assertEquals("Should have 3 series", 3, allSeries.length);
            
            // Get all colors
            Color[] colors = new Color[3];
            for (int i = 0; i < 3; i++) {
                IBarSeries barSeries = (IBarSeries) allSeries[i];
                colors[i] = barSeries.getBarColor();
                System.out.println("Series " + (i + 1) + " (" + barSeries.getId() + ") color: " + colors[i]);
            }
            
            // Verify all colors are different
            Assert.assertNotEquals("Series 1 and 2 should have different colors", colors[0], colors[1]);
            Assert.assertNotEquals("Series 1 and 3 should have different colors", colors[0], colors[2]);
            Assert.assertNotEquals("Series 2 and 3 should have different colors", colors[1], colors[2]);
            
            System.out.println("✅ All bar series have different colors as expected");
            
        } catch (Exception e) {
            // The display is available here, so any exception is a real failure
            throw new AssertionError("Bar chart color test failed: " + e.getMessage(), e);
        }
    }
}
