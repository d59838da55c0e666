/*
 * Exercises the export paths of SWTChartProvider against a real chart laid out in an open shell:
 * writing PNG files, producing an SWT Image, and copying to the system clipboard. One Display and
 * one 850x650 Shell with FillLayout serve every test in the class. Each test gets a fresh provider
 * whose chart lives in a new Composite under that shell, is filled with two sample series and is
 * themed before the shell opens. The tests check that output sizes follow the requested width and
 * height, that the chart's on-screen size is the same afterwards, and that exports after dispose
 * throw IllegalStateException.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swtchart.Chart;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SWT-specific tests for export operations in SWTChartProvider.
 * Tests PNG export, clipboard operations, and image generation.
 */
public class SWTChartProviderExportTest {

    /**
     * Static so the display and shell are built once in setUpClass and reused by all tests, while
     * the provider, chart and parent composite below are rebuilt per test.
     */
    private static Display display;
    private static Shell shell;
    private SWTChartProvider provider;
    private Chart swtChart;
    private Composite chartParent;

    /**
     * Gives each test its own scratch directory that JUnit deletes afterwards, so file names only
     * need to be unique within one test.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    @BeforeClass
    public static void setUpClass() {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setSize(850, 650);
        shell.setLayout(new FillLayout());
    }

    @AfterClass
    public static void tearDownClass() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        // readAndDispatch returns false once the queue is empty, so this pumps the events left by
        // disposing the shell before the class finishes.
        while (display != null && !display.isDisposed() && display.readAndDispatch()) {
            // Exhaust event queue
        }
    }

    @Before
    public void setUp() {
        provider = new SWTChartProvider();

        // Create a chart for testing exports
        ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
                .title("Export Test Chart")
                .xAxisLabel("X Axis")
                .yAxisLabel("Y Axis")
                .showLegend(true)
                .showGrid(true)
                .build();

        // A per-test child of the shared shell, so tearDown can dispose just this subtree and
        // leave the shell for the next test.
        chartParent = new Composite(shell, SWT.NONE);
        chartParent.setLayout(new FillLayout());
        // The test needs the concrete Chart to read its on-screen size, which export tests compare
        // before and after each export.
        Control chartControl = provider.createChart(chartParent, config);
        swtChart = (Chart) chartControl;

        // Add sample data
        ChartData data = createSampleChartData();
        provider.updateData(data);

        // Apply theme
        provider.applyTheme(new ChartTheme());

        // The layout gives the chart its real size from the shell's FillLayout, and the loop below
        // runs queued resize and paint events so getSize() is settled before any test reads it.
        shell.layout(true, true);
        shell.open();

        while (display.readAndDispatch()) {
            // Allow UI to update
        }
    }

    @After
    public void tearDown() {
        // The provider is disposed here even when a test already disposed it, so dispose must
        // accept repeat calls.
        if (provider != null) {
            provider.dispose();
        }
        if (chartParent != null && !chartParent.isDisposed()) {
            chartParent.dispose();
        }

        // Drains the events raised by disposal so they do not run during the next test's setUp.
        while (display.readAndDispatch()) {
            // Exhaust event queue
        }
    }

    // ==================== PNG Export Tests ====================

    @Test
    public void testExportToPNG_Success() throws IOException {
        // Create temporary PNG file path
        File outputFile = tempFolder.newFile("chart.png");

        int exportWidth = 800;
        int exportHeight = 600;

        // Store original chart size
        Point initialSize = swtChart.getSize();

        // Export to PNG
        provider.exportToPNG(outputFile.getAbsolutePath(), exportWidth, exportHeight);

        // Verify file was created
        Assert.assertTrue("PNG file should be created", outputFile.exists());
        // TemporaryFolder.newFile has already created an empty file, so exists() holds even before
        // export; only this length check shows the export wrote data.
        Assert.assertTrue("PNG file should not be empty", outputFile.length() > 0);

        // Verify image dimensions by loading it
        ImageData imageData = new ImageData(outputFile.getAbsolutePath());
        // Reading the file back with ImageData checks the decoded size, so an 800x600 request must
        // yield an 800-pixel-wide, 600-pixel-high image, not the chart's on-screen size.
        Assert.assertEquals("Exported image width should match", exportWidth, imageData.width);
        Assert.assertEquals("Exported image height should match", exportHeight, imageData.height);

        // Verify chart size was restored
        Point finalSize = swtChart.getSize();
        // Point.equals compares x and y, so any temporary resize made for the export has to be
        // undone exactly.
        Assert.assertEquals("Chart size should be restored after export", initialSize, finalSize);
    }

    @Test
    public void testExportToPNG_DifferentSizes() throws IOException {
        // Test various export sizes
        int[][] sizes = {
                {640, 480},    // VGA
                {1024, 768},   // XGA
                {1920, 1080},  // Full HD
                {400, 300}     // Small
        };

        // Each size uses the same provider and chart, so an export must not leave a size behind
        // that affects the next one.
        for (int[] size : sizes) {
            // The name includes both dimensions, for example chart_640x480.png, because newFile
            // throws if the file already exists.
            File outputFile = tempFolder.newFile("chart_" + size[0] + "x" + size[1] + ".png");

            provider.exportToPNG(outputFile.getAbsolutePath(), size[0], size[1]);

            // Verify image dimensions
            ImageData imageData = new ImageData(outputFile.getAbsolutePath());
            Assert.assertEquals("Width should match for " + size[0] + "x" + size[1],
                    size[0], imageData.width);
            Assert.assertEquals("Height should match for " + size[0] + "x" + size[1],
                    size[1], imageData.height);
        }
    }

    /**
     * The parent folder is never created, so writing the PNG must fail and the provider is
     * expected to report it as IOException.
     */
    @Test(expected = IOException.class)
    public void testExportToPNG_InvalidPath() throws IOException {
        File invalidDir = new File(tempFolder.getRoot(), "nonexistent");
        File outputFile = new File(invalidDir, "chart.png");

        // Should throw IOException due to invalid path
        provider.exportToPNG(outputFile.getAbsolutePath(), 800, 600);
    }

    /**
     * After dispose, export is expected to throw IllegalStateException rather than write a file.
     */
    @Test(expected = IllegalStateException.class)
    public void testExportToPNG_DisposedChart() throws IOException {
        File outputFile = tempFolder.newFile("disposed_chart.png");

        // Dispose the provider
        provider.dispose();

        // Should throw IllegalStateException due to disposed chart
        provider.exportToPNG(outputFile.getAbsolutePath(), 800, 600);
    }

    // ==================== Clipboard Tests ====================

    @Test
    public void testCopyToClipboard_Success() {
        // Store original chart size
        Point chartSize = swtChart.getSize();

        // Unlike the file and image exports, the clipboard copy takes no size, so the assertions
        // below expect the chart's current on-screen width and height.
        provider.copyToClipboard();

        // Verify clipboard contains image data
        Clipboard clipboard = new Clipboard(display);
        ImageTransfer imageTransfer = ImageTransfer.getInstance();

        // A Clipboard holds a native resource; the finally block disposes it even when an
        // assertion fails.
        try {
            Object contents = clipboard.getContents(imageTransfer);
            Assert.assertNotNull("Clipboard should contain image data", contents);
            Assert.assertTrue("Clipboard content should be ImageData",
                    contents instanceof ImageData);

            ImageData clipboardData = (ImageData) contents;
            Assert.assertEquals("Clipboard image width should match chart width",
                    chartSize.x, clipboardData.width);
            Assert.assertEquals("Clipboard image height should match chart height",
                    chartSize.y, clipboardData.height);

        } finally {
            clipboard.dispose();
        }
    }

    @Test(expected = IllegalStateException.class)
    public void testCopyToClipboard_DisposedChart() {
        // Dispose the provider
        provider.dispose();

        // Should throw IllegalStateException due to disposed chart
        provider.copyToClipboard();
    }

    // ==================== Export to Image Tests ====================

    @Test
    public void testExportToImage_Success() {
        int exportWidth = 640;
        int exportHeight = 480;

        // The returned Image belongs to the caller, which is why each test disposes it once its
        // checks are done.
        Image image = provider.exportToImage(exportWidth, exportHeight);

        Assert.assertNotNull("Exported image should not be null", image);
        // A 640x480 request must come back as an undisposed image of exactly that size.
        Assert.assertFalse("Exported image should not be disposed", image.isDisposed());

        // Verify image dimensions
        ImageData imageData = image.getImageData();
        Assert.assertEquals("Image width should match requested", exportWidth, imageData.width);
        Assert.assertEquals("Image height should match requested", exportHeight, imageData.height);

        // Clean up
        image.dispose();
    }

    @Test
    public void testExportToImage_ChartSizeRestored() {
        // Store original chart size
        Point originalSize = swtChart.getSize();

        // An export size larger than the chart's on-screen size, so restoring the original size is
        // checked after a real resize.
        Image image = provider.exportToImage(1024, 768);

        // Verify chart size was restored
        Point finalSize = swtChart.getSize();
        Assert.assertEquals("Chart size should be restored after export", originalSize, finalSize);

        // Clean up
        image.dispose();
    }

    @Test(expected = IllegalStateException.class)
    public void testExportToImage_DisposedChart() {
        // Dispose the provider
        provider.dispose();

        // Should throw IllegalStateException due to disposed chart
        provider.exportToImage(800, 600);
    }

    // ==================== Integration Tests ====================

    @Test
    public void testMultipleExports_StateIntegrity() throws IOException {
        // Store original chart size
        Point originalSize = swtChart.getSize();

        // Multiple export operations
        for (int i = 0; i < 5; i++) {
            // PNG export
            File pngFile = tempFolder.newFile("chart_" + i + ".png");
            // Sizes grow with i, from 800x600 at i = 0 to 1200x800 at i = 4, and the image export
            // below from 640x480 to 840x600, so each pass uses a different size.
            provider.exportToPNG(pngFile.getAbsolutePath(), 800 + i * 100, 600 + i * 50);

            // Image export
            Image image = provider.exportToImage(640 + i * 50, 480 + i * 30);
            // Each Image is disposed right away so five passes do not leave five native images
            // alive.
            image.dispose();

            // Clipboard copy
            provider.copyToClipboard();

            // Verify chart size remains unchanged
            Assert.assertEquals("Chart size should remain unchanged after multiple exports",
                    originalSize, swtChart.getSize());
        }
    }

    @Test
    public void testExportWithDifferentChartTypes() throws IOException {
        // Test export functionality with different chart types
        ChartConfig.ChartType[] types = {
                ChartConfig.ChartType.LINE,
                ChartConfig.ChartType.BAR,
                ChartConfig.ChartType.SCATTER,
                ChartConfig.ChartType.CLUSTERED_BAR
        };

        for (ChartConfig.ChartType type : types) {
            if (type == ChartConfig.ChartType.PIE) {
                continue; // Skip pie charts as they're not supported
            }

            // Each chart type gets its own provider and composite, separate from the chart built
            // in setUp.
            SWTChartProvider typeProvider = new SWTChartProvider();

            ChartConfig config = new ChartConfig.Builder(type)
                    .title(type + " Export Test")
                    .build();

            Composite typeParent = new Composite(shell, SWT.NONE);
            typeParent.setLayout(new FillLayout());

            // The finally block disposes provider and composite even when an assertion fails, so
            // no extra child is left in the shared shell.
            try {
                typeProvider.createChart(typeParent, config);
                typeProvider.updateData(createSampleChartData());

                // Test PNG export
                File pngFile = tempFolder.newFile(type + "_chart.png");
                // No theme is applied on this provider, so the export runs on a chart that has
                // only data.
                typeProvider.exportToPNG(pngFile.getAbsolutePath(), 800, 600);

                Assert.assertTrue(type + " chart PNG should be created", pngFile.exists());
                Assert.assertTrue(type + " chart PNG should not be empty", pngFile.length() > 0);

            } finally {
                // The provider is disposed before its parent composite, the same order tearDown
                // uses.
                typeProvider.dispose();
                typeParent.dispose();
            }
        }
    }

    // ==================== Helper Methods ====================

    private ChartData createSampleChartData() {
        // Two series share x values 1 to 5, so every chart type gets points that line up, with y
        // values between 10 and 30.
        ChartData data = new ChartData();

        // Series 1
        ChartData.Series series1 = data.addSeries("Series 1");
        series1.addPoint(1.0, 10.0);
        series1.addPoint(2.0, 25.0);
        series1.addPoint(3.0, 15.0);
        series1.addPoint(4.0, 30.0);
        series1.addPoint(5.0, 20.0);

        // Series 2
        ChartData.Series series2 = data.addSeries("Series 2");
        series2.addPoint(1.0, 15.0);
        series2.addPoint(2.0, 20.0);
        series2.addPoint(3.0, 25.0);
        series2.addPoint(4.0, 18.0);
        series2.addPoint(5.0, 22.0);

        return data;
    }
}
