/*
 * Checks ChartExporter by writing real files into a fresh temporary directory for each test and
 * inspecting what lands there. setUp builds a new exporter, a titled XY line chart with an empty
 * dataset, and the directory; tearDown removes everything under the directory afterwards. The
 * tests cover byte signatures, SVG text, batch file naming, format dispatch, input rejection and
 * the settings path.
 */
package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for ChartExporter functionality.
 */
public class ChartExporterTest {
    
    private ChartExporter chartExporter;
    private JFreeChart testChart;
    private Path tempDir;
    
    @Before
    public void setUp() throws IOException {
        chartExporter = new ChartExporter();
        testChart = createTestChart();
        tempDir = Files.createTempDirectory("chart-export-test");
    }
    
    @After
    public void tearDown() throws IOException {
        // Clean up temporary files
        if (tempDir != null && Files.exists(tempDir)) {
            // Sorting paths in reverse order puts each child ahead of its parent, because a child
            // path extends its parent's path; directories are then empty when deleteIfExists
            // reaches them.
            Files.walk(tempDir)
                .sorted((a, b) -> b.compareTo(a)) // Delete files before directories
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        // Ignore cleanup errors
                    }
                });
        }
    }
    
    @Test
    public void testExportToPNG() throws IOException {
        File outputFile = new File(tempDir.toFile(), "test-chart.png");
        
        // The temp directory already exists, so the exporter's parent mkdirs call has nothing to
        // create here.
        chartExporter.exportToPNG(testChart, outputFile, 800, 600);
        
        assertTrue("PNG file should be created", outputFile.exists());
        assertTrue("PNG file should have content", outputFile.length() > 0);
        
        // Verify it's a valid PNG file by checking header
        byte[] header = Files.readAllBytes(outputFile.toPath());
        assertEquals((byte) 0x89, header[0]); // PNG signature
        assertEquals((byte) 0x50, header[1]); // 'P'
        assertEquals((byte) 0x4E, header[2]); // 'N'
        assertEquals((byte) 0x47, header[3]); // 'G'
    }
    
    @Test
    public void testExportToJPEG() throws IOException {
        File outputFile = new File(tempDir.toFile(), "test-chart.jpg");
        
        chartExporter.exportToJPEG(testChart, outputFile, 800, 600);
        
        assertTrue("JPEG file should be created", outputFile.exists());
        assertTrue("JPEG file should have content", outputFile.length() > 0);
        
        // Verify it's a valid JPEG file by checking header
        byte[] header = Files.readAllBytes(outputFile.toPath());
        // A JPEG stream opens with the 0xFF 0xD8 start-of-image marker, and the next marker also
        // begins with 0xFF.
        assertEquals((byte) 0xFF, header[0]); // JPEG signature
        assertEquals((byte) 0xD8, header[1]);
        assertEquals((byte) 0xFF, header[2]);
    }
    
    @Test
    public void testExportToSVG() throws IOException {
        File outputFile = new File(tempDir.toFile(), "test-chart.svg");
        
        chartExporter.exportToSVG(testChart, outputFile, 800, 600);
        
        assertTrue("SVG file should be created", outputFile.exists());
        assertTrue("SVG file should have content", outputFile.length() > 0);
        
        // Verify it's a valid SVG file by checking content
        String content = new String(Files.readAllBytes(outputFile.toPath()));
        assertTrue("Should contain SVG tag", content.contains("<svg"));
        // The frame rectangle is written as 800-100 = 700 wide and 600-100 = 500 high, so these
        // two matches can only come from the root svg element.
        assertTrue("Should contain width", content.contains("width=\"800\""));
        assertTrue("Should contain height", content.contains("height=\"600\""));
    }
    
    @Test
    public void testExportToImageWithFormat() throws IOException {
        // Test PNG export
        File pngFile = new File(tempDir.toFile(), "test.png");
        chartExporter.exportToImage(testChart, pngFile, 800, 600, "png");
        assertTrue(pngFile.exists());
        
        // Test JPEG export
        File jpegFile = new File(tempDir.toFile(), "test.jpg");
        // The file ends in ".jpg" but the format string "jpeg" alone selects the encoder; the
        // exporter never looks at the extension.
        chartExporter.exportToImage(testChart, jpegFile, 800, 600, "jpeg");
        assertTrue(jpegFile.exists());
        
        // Test SVG export
        File svgFile = new File(tempDir.toFile(), "test.svg");
        chartExporter.exportToImage(testChart, svgFile, 800, 600, "svg");
        assertTrue(svgFile.exists());
    }
    
    @Test
    public void testExportMultipleCharts() throws IOException {
        List<JFreeChart> charts = List.of(
            createTestChart("Chart 1"),
            createTestChart("Chart 2"),
            createTestChart("Chart 3")
        );
        
        File outputDir = new File(tempDir.toFile(), "batch-export");
        // Names are built as base-index.format with a 1-based index, so three charts give
        // chart-1.png to chart-3.png; the exporter creates outputDir itself.
        List<File> exportedFiles = chartExporter.exportMultipleCharts(
            charts, outputDir, "chart", 800, 600, "png");
        
        assertEquals(3, exportedFiles.size());
        assertTrue(new File(outputDir, "chart-1.png").exists());
        assertTrue(new File(outputDir, "chart-2.png").exists());
        assertTrue(new File(outputDir, "chart-3.png").exists());
    }
    
    @Test
    public void testExportToClipboard() {
        // This test verifies the method doesn't throw exceptions
        chartExporter.exportToClipboard(testChart, 800, 600);
        assertTrue(true);
    }
    
    @Test
    public void testGetSupportedFormats() {
        // The exporter returns a new ArrayList on each call, so changes to this list leave its
        // format set unchanged.
        List<String> formats = chartExporter.getSupportedFormats();
        
        assertNotNull(formats);
        assertTrue("Should support PNG", formats.contains("png"));
        assertTrue("Should support JPEG", formats.contains("jpeg"));
        assertTrue("Should support JPG", formats.contains("jpg"));
        assertTrue("Should support SVG", formats.contains("svg"));
    }
    
    @Test
    public void testExportWithCustomDimensions() throws IOException {
        int[][] dimensions = {{400, 300}, {1024, 768}, {1920, 1080}};
        
        for (int[] dim : dimensions) {
            // Each pair sets the file name, for example {400, 300} gives chart-400x300.png.
            File outputFile = new File(tempDir.toFile(), 
                String.format("chart-%dx%d.png", dim[0], dim[1]));
            
            chartExporter.exportToPNG(testChart, outputFile, dim[0], dim[1]);
            assertTrue(outputFile.exists());
            assertTrue(outputFile.length() > 0);
        }
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testExportWithNullChart() throws IOException {
        File outputFile = new File(tempDir.toFile(), "null-chart.png");
        // validateInputs rejects the null chart before any directory or file is touched.
        chartExporter.exportToPNG(null, outputFile, 800, 600);
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testExportWithNullFile() throws IOException {
        chartExporter.exportToPNG(testChart, null, 800, 600);
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testExportWithInvalidDimensions() throws IOException {
        File outputFile = new File(tempDir.toFile(), "invalid.png");
        // A width of -1 fails the width <= 0 check; a zero width or height would be rejected the
        // same way.
        chartExporter.exportToPNG(testChart, outputFile, -1, 600);
    }
    
    @Test(expected = IllegalArgumentException.class)
    public void testExportWithUnsupportedFormat() throws IOException {
        File outputFile = new File(tempDir.toFile(), "test.xyz");
        // Validation passes, then "xyz" is missing from SUPPORTED_FORMATS and the format check
        // throws.
        chartExporter.exportToImage(testChart, outputFile, 800, 600, "xyz");
    }
    
    @Test
    public void testExportSettings() {
        ChartExportSettings settings = new ChartExportSettings();
        settings.setWidth(1024);
        settings.setHeight(768);
        settings.setFormat("png");
        settings.setQuality(0.95f);
        
        assertEquals(1024, settings.getWidth());
        assertEquals(768, settings.getHeight());
        assertEquals("png", settings.getFormat());
        // Float quality is compared with a 0.001 tolerance rather than exact equality.
        assertEquals(0.95f, settings.getQuality(), 0.001);
    }
    
    @Test
    public void testExportWithSettings() throws IOException {
        ChartExportSettings settings = new ChartExportSettings();
        settings.setWidth(1024);
        settings.setHeight(768);
        settings.setFormat("png");
        
        File outputFile = new File(tempDir.toFile(), "settings-export.png");
        // Format "png" matches neither "jpeg" nor "jpg", so exportWithSettings routes through
        // exportToImage and the quality setting is never used.
        chartExporter.exportWithSettings(testChart, outputFile, settings);
        
        assertTrue(outputFile.exists());
        assertTrue(outputFile.length() > 0);
    }
    
    private JFreeChart createTestChart() {
        return createTestChart("Test Chart");
    }
    
    private JFreeChart createTestChart(String title) {
        // The collection holds no series, so the chart has axes, a title and a legend but no
        // plotted data; the trailing booleans enable the legend and tooltips and disable URLs.
        XYSeriesCollection dataset = new XYSeriesCollection();
        return ChartFactory.createXYLineChart(
            title,
            "X Axis",
            "Y Axis",
            dataset,
            PlotOrientation.VERTICAL,
            true,
            true,
            false
        );
    }
}
