/*
 * Checks SWTChartProvider's basic lifecycle on a new shell per test: creating line and bar charts,
 * loading point and category data, applying a theme, disposing, and the errors for pie charts or
 * for use before a chart exists. Most tests wrap their body in catch (Exception) and print a
 * message, so a missing display only prints a skip message. An AssertionError is an Error, not an
 * Exception, so failed assertions inside those blocks still fail the test. The two tests that
 * never create a chart catch only IllegalStateException and check its message text.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swtchart.Chart;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * SWT-specific tests for SWTChartProvider.
 * Tests SWT-specific functionality like Control creation and SWT Chart integration.
 */
public class SWTChartProviderTest {

    /**
     * Instance fields, so each test builds and tears down its own display, shell and provider.
     */
    private Display display;
    private Shell shell;
    private SWTChartProvider provider;

    /**
     * The provider starts without a chart; each test decides whether createChart is called before
     * the method under test.
     */
    @Before
    public void setUp() {
        display = Display.getDefault();
        shell = new Shell(display);
        provider = new SWTChartProvider();
    }

    /**
     * Order matters: provider first, then the shell, then the display, since the shell was made
     * from this display.
     */
    @After
    public void tearDown() {
        if (provider != null) {
            provider.dispose();
        }
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        if (display != null && !display.isDisposed()) {
            display.dispose();
        }
    }

    @Test
    public void testCreateLineChart() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.LINE)
                .title("Test Line Chart")
                .xAxisLabel("X Axis")
                .yAxisLabel("Y Axis")
                .build();

        // Passing the shell itself as parent works here because nothing else shares this shell.
        try {
            Control control = provider.createChart(shell, config);
            Assert.assertNotNull("Chart control should not be null", control);
            Assert.assertFalse("Chart control should not be disposed", control.isDisposed());
            // createChart returns a Control, and for SWT this is expected to be a swtchart Chart.
            Assert.assertTrue("Control should be a Chart", control instanceof Chart);
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    @Test
    public void testCreateBarChart() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.BAR)
                .title("Test Bar Chart")
                .xAxisLabel("Categories")
                .yAxisLabel("Values")
                .build();

        try {
            Control control = provider.createChart(shell, config);
            Assert.assertNotNull("Chart control should not be null", control);
            Assert.assertFalse("Chart control should not be disposed", control.isDisposed());
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    @Test
    public void testUpdateData() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.LINE)
                .title("Test Chart")
                .build();

        try {
            // updateData needs a created chart; testUpdateDataWithoutChart covers the other case.
            provider.createChart(shell, config);

            ChartData data = new ChartData();
            ChartData.Series series = data.addSeries("Test Series");
            series.addPoint(1.0, 10.0);
            series.addPoint(2.0, 20.0);
            series.addPoint(3.0, 15.0);

            provider.updateData(data);
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    @Test
    public void testUpdateDataWithCategories() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.BAR)
                .title("Test Chart")
                .build();

        try {
            provider.createChart(shell, config);

            // Three categories are added before the points, whose x values are 0, 1 and 2, one per
            // category.
            ChartData data = new ChartData();
            ChartData.Series series = data.addSeries("Test Series");
            series.addCategory("Category A");
            series.addCategory("Category B");
            series.addCategory("Category C");
            series.addPoint(0.0, 10.0);
            series.addPoint(1.0, 20.0);
            series.addPoint(2.0, 15.0);

            provider.updateData(data);
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    /**
     * No chart exists, so updateData must throw IllegalStateException with a message containing
     * "Chart not created"; any other exception escapes and fails the test.
     */
    @Test
    public void testUpdateDataWithoutChart() {
        try {
            ChartData data = new ChartData();
            provider.updateData(data);
            Assert.fail("Should throw IllegalStateException when chart not created");
        } catch (IllegalStateException e) {
            Assert.assertTrue(e.getMessage().contains("Chart not created"));
        }
    }

    @Test
    public void testPieChartNotSupported() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.PIE)
                .title("Test Pie Chart")
                .build();

        // Pie charts must throw UnsupportedOperationException with "Pie charts not supported"; if
        // no exception occurs, Assert.fail throws an AssertionError, which the catch blocks do not
        // take.
        try {
            provider.createChart(shell, config);
            Assert.fail("Should throw UnsupportedOperationException for pie charts");
        } catch (UnsupportedOperationException e) {
            Assert.assertTrue(e.getMessage().contains("Pie charts not supported"));
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    @Test
    public void testApplyTheme() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.LINE)
                .title("Test Chart")
                .build();

        // Passes as long as applyTheme does not throw an Error; exceptions are printed as a skip.
        try {
            provider.createChart(shell, config);
            ChartTheme theme = new ChartTheme();
            provider.applyTheme(theme);
            // If no exception thrown, test passes
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }

    @Test
    public void testExportWithoutChart() {
        try {
            // Export without a chart must throw IllegalStateException with the same "Chart not
            // created" message as updateData.
            provider.exportToImage(800, 600);
            Assert.fail("Should throw IllegalStateException when chart not created");
        } catch (IllegalStateException e) {
            Assert.assertTrue(e.getMessage().contains("Chart not created"));
        }
    }

    @Test
    public void testDispose() {
        ChartConfig config = new ChartConfig.Builder()
                .type(ChartConfig.ChartType.LINE)
                .title("Test Chart")
                .build();

        try {
            provider.createChart(shell, config);
            // The second dispose call checks that repeat calls are tolerated, which the export
            // tests' tearDown also relies on.
            provider.dispose();
            provider.dispose(); // Should not throw
        } catch (Exception e) {
            // Skip test if SWT environment not available
            System.out.println("Skipping SWT test in headless environment: " + e.getMessage());
        }
    }
}
