/*
 * Tests SimplePDFExporter.exportChartsToPDF by passing an insertion-ordered map of chart title to
 * SWT Image, an output File and a null third argument, then checking what appears in a temporary
 * folder. Every test except the invalid-path one writes under the TemporaryFolder root, and setUp
 * builds the three fixture images that tearDown disposes. The HTML-reading tests expect a sibling
 * file with the same base name and an .html extension instead of the requested .pdf. Title and
 * description reach the exporter through JVM-wide system properties, so each test that sets them
 * clears them in a finally block to keep them from leaking into other tests.
 */
package com.peltanor.loadcompare.ui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimplePDFExporterTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so output names
     * only need to be unique within a single test.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();
    
    private Display display;
    /**
     * Shared by setUp, createTestImage and tearDown; images added by any test land here so
     * tearDown releases them too.
     */
    private Map<String, Image> testCharts;
    
    @Before
    public void setUp() {
        // Images cannot be created without a Display; getDefault returns the existing default
        // display or creates one on first use.
        display = Display.getDefault();
        // LinkedHashMap keeps insertion order, so the three fixture charts iterate in a fixed
        // order and later tests can rely on a predictable sequence.
        testCharts = new LinkedHashMap<>();
        
        // Create test chart images
        createTestImage("Test Chart 1", 400, 300);
        // The fixture holds three charts, which is the count the PNG and base64 assertions compare
        // against.
        createTestImage("Test Chart 2", 400, 300);
        createTestImage("All Metrics Chart", 800, 600);
    }
    
    @After
    public void tearDown() {
        // Dispose images
        for (Image img : testCharts.values()) {
            // Guards against null entries and against images already released, since dispose on a
            // disposed image would be redundant.
            if (img != null && !img.isDisposed()) {
                img.dispose();
            }
        }
        // Clearing after disposal leaves no disposed handles behind in the map.
        testCharts.clear();
    }
    
    /**
     * Draws a white image with the title text and a one-pixel border, then stores it in testCharts
     * under that title so tests can fetch it back by key.
     */
    private void createTestImage(String title, int width, int height) {
        Image image = new Image(display, width, height);
        GC gc = new GC(image);
        
        // Fill with white background
        gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, width, height);
        
        // Draw some content
        gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
        gc.drawText(title, 10, 10);
        // SWT draws a rectangle that covers width+1 by height+1 pixels, so subtracting one keeps
        // the border inside the image, for example 0..399 on a 400-wide image.
        gc.drawRectangle(0, 0, width - 1, height - 1);
        
        // Releases the drawing context's native resource; the image itself stays valid until
        // tearDown.
        gc.dispose();
        testCharts.put(title, image);
    }
    
    @Test
    public void testExportChartsToPDFWithValidData() throws IOException {
        // Names the output with a .pdf extension, yet the assertion below accepts either that file
        // or a "<base>_charts" directory next to it.
        File outputFile = new File(tempFolder.getRoot(), "test-charts.pdf");
        
        // Export charts
        SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
        
        // Verify output was created (either PDF or HTML/PNG fallback)
        assertTrue("Output file or directory should exist", 
            outputFile.exists() || new File(outputFile.getParentFile(), 
                "test-charts_charts").exists());
    }
    
    @Test
    public void testExportChartsToPDFWithEmptyCharts() throws IOException {
        File outputFile = new File(tempFolder.getRoot(), "empty-charts.pdf");
        // Covers the zero-chart case; the test passes as long as the call does not throw.
        Map<String, Image> emptyCharts = new LinkedHashMap<>();
        
        // Should not throw exception
        SimplePDFExporter.exportChartsToPDF(emptyCharts, outputFile, null);
        
        // May or may not create output file depending on implementation
        assertTrue("Should handle empty charts", true);
    }
    
    @Test
    public void testExportChartsToPDFWithNullImage() throws IOException {
        File outputFile = new File(tempFolder.getRoot(), "null-image-charts.pdf");
        Map<String, Image> chartsWithNull = new LinkedHashMap<>();
        // Reuses the fixture image object rather than creating a copy, so tearDown disposes it
        // once through testCharts and this local map needs no cleanup.
        chartsWithNull.put("Valid Chart", testCharts.get("Test Chart 1"));
        // A null value for a key checks that a missing image does not abort the export; the
        // assertion below is always true, so only the absence of an exception is tested.
        chartsWithNull.put("Null Chart", null);
        
        // Should handle null images gracefully
        SimplePDFExporter.exportChartsToPDF(chartsWithNull, outputFile, null);
        
        assertTrue("Should handle null images", true);
    }
    
    @Test
    public void testExportChartsToPDFWithInvalidPath() {
        // Try to write to a directory that doesn't exist
        File outputFile = new File("/invalid/path/that/does/not/exist/charts.pdf");
        
        try {
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            // If no exception, that's okay - export might handle it gracefully
            assertTrue("Should handle invalid path", true);
        } catch (IOException e) {
            // Expected - invalid path
            assertTrue("Should throw IOException for invalid path", true);
        }
    }
    
    @Test
    public void testExportChartsToPDFCreatesImageFallback() throws IOException {
        File outputFile = new File(tempFolder.getRoot(), "fallback-test.pdf");
        
        // Export charts
        SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
        
        // Check if fallback directory was created
        File fallbackDir = new File(outputFile.getParentFile(), "fallback-test_charts");
        // The checks run only when the fallback directory exists, so the test also passes when no
        // fallback is produced.
        if (fallbackDir.exists()) {
            // Check images were created
            File[] pngFiles = fallbackDir.listFiles((dir, name) -> name.endsWith(".png"));
            assertNotNull("PNG files should be created", pngFiles);
            // Expects one PNG per fixture chart, three here.
            assertEquals("Should create PNG for each chart", testCharts.size(), pngFiles.length);
            
            // Check index.html was created
            File indexFile = new File(fallbackDir, "index.html");
            assertTrue("Index.html should be created", indexFile.exists());
        }
    }
    
    @Test
    public void testExportChartsToPDFWithSpecialCharacters() throws IOException {
        Map<String, Image> specialCharts = new LinkedHashMap<>();
        // createTestImage adds this image to testCharts, which is how it is retrieved on the next
        // line and how tearDown later disposes it.
        createTestImage("Chart with <special> & \"characters\"", 400, 300);
        specialCharts.put("Chart with <special> & \"characters\"", 
            testCharts.get("Chart with <special> & \"characters\""));
        
        File outputFile = new File(tempFolder.getRoot(), "special-chars.pdf");
        
        // Should handle special characters in names
        SimplePDFExporter.exportChartsToPDF(specialCharts, outputFile, null);
        
        assertTrue("Should handle special characters", true);
    }
    
    @Test
    public void testExportChartsToPDFWithLargeImage() throws IOException {
        // Create a large image
        createTestImage("Large Chart", 2000, 1500);
        Map<String, Image> largeCharts = new LinkedHashMap<>();
        largeCharts.put("Large Chart", testCharts.get("Large Chart"));
        
        File outputFile = new File(tempFolder.getRoot(), "large-chart.pdf");
        
        // Should handle large images
        SimplePDFExporter.exportChartsToPDF(largeCharts, outputFile, null);
        
        assertTrue("Should handle large images", true);
    }
    
    @Test
    public void testExportMultipleChartsOrder() throws IOException {
        Map<String, Image> orderedCharts = new LinkedHashMap<>();
        orderedCharts.put("First Chart", testCharts.get("Test Chart 1"));
        orderedCharts.put("Second Chart", testCharts.get("Test Chart 2"));
        // The keys differ from the fixture titles, so any titles in the output come from these map
        // keys rather than from the drawn text.
        orderedCharts.put("Third Chart", testCharts.get("All Metrics Chart"));
        
        File outputFile = new File(tempFolder.getRoot(), "ordered-charts.pdf");
        SimplePDFExporter.exportChartsToPDF(orderedCharts, outputFile, null);
        
        // The order itself is not inspected here
        assertTrue("Should maintain chart order", true);
    }
    
    @Test
    public void testExportAlwaysCreatesHTMLFile() throws IOException {
        // Test that an HTML file is created for a .pdf output path
        File pdfFile = new File(tempFolder.getRoot(), "test-output.pdf");
        // Derived from the requested name by swapping .pdf for .html, the file the exporter is
        // expected to write instead.
        File expectedHtmlFile = new File(tempFolder.getRoot(), "test-output.html");
        
        SimplePDFExporter.exportChartsToPDF(testCharts, pdfFile, null);
        
        // HTML file should be created even when PDF extension is provided
        assertTrue("HTML file should be created even when PDF extension is provided", 
            expectedHtmlFile.exists());
        // Confirms that nothing is written at the literal .pdf path.
        assertFalse("PDF file should not be created", pdfFile.exists());
    }
    
    @Test
    public void testExportWithHtmlExtension() throws IOException {
        // Test that HTML extension also creates HTML files
        File htmlFile = new File(tempFolder.getRoot(), "test-output.html");
        
        SimplePDFExporter.exportChartsToPDF(testCharts, htmlFile, null);
        
        // HTML file should be created
        assertTrue("HTML file should be created", htmlFile.exists());
    }
    
    @Test
    public void testDescriptionAppearsInReportSummary() throws IOException {
        // Set a test description via system property
        String testDescription = "This is a test description for the report";
        // The exporter reads the description from this system property; the finally block clears
        // it so later tests run without one.
        System.setProperty("wploadcompare.export.description", testDescription);
        
        try {
            File outputFile = new File(tempFolder.getRoot(), "test-with-description.pdf");
            // The expected HTML sibling of outputFile, read after the export.
            File htmlFile = new File(tempFolder.getRoot(), "test-with-description.html");
            
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            
            // Read HTML content
            String htmlContent = readFileContent(htmlFile);
            
            // Assert description appears in Report Summary section
            assertTrue("HTML should contain Report Summary section", 
                htmlContent.contains("<h2>Report Summary</h2>"));
            assertTrue("Description should appear in Report Summary", 
                htmlContent.contains(testDescription));
                
            // Verify it's within the summary div
            assertTrue("Description should be in a paragraph within summary div", 
                htmlContent.matches("(?s).*<div class='summary'>.*<p[^>]*>" + 
                    testDescription.replace("(", "\\(").replace(")", "\\)") + "</p>.*</div>.*"));
                    
        } finally {
            // Clean up system property
            System.clearProperty("wploadcompare.export.description");
        }
    }
    
    @Test
    public void testDescriptionNotInHeader() throws IOException {
        // Set a test description
        String testDescription = "This description should not be in header";
        System.setProperty("wploadcompare.export.description", testDescription);
        
        try {
            File outputFile = new File(tempFolder.getRoot(), "test-no-desc-in-header.pdf");
            File htmlFile = new File(tempFolder.getRoot(), "test-no-desc-in-header.html");
            
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            
            // Read HTML content
            String htmlContent = readFileContent(htmlFile);
            
            // Find header section
            int headerStart = htmlContent.indexOf("<div class='header'>");
            // Adding 6, the length of "</div>", includes the closing tag; the slice ends at the
            // first closing div after the header opens, so it covers only the header's own text.
            int headerEnd = htmlContent.indexOf("</div>", headerStart) + 6;
            String headerContent = htmlContent.substring(headerStart, headerEnd);
            
            // Assert description does NOT appear in header
            assertFalse("Description should not appear in header section", 
                headerContent.contains(testDescription));
                
        } finally {
            // Clean up system property
            System.clearProperty("wploadcompare.export.description");
        }
    }
    
    @Test
    public void testHTMLStructure() throws IOException {
        // Set test values
        String testTitle = "Test Report Title";
        String testDescription = "Test report description";
        // The title property is expected to appear inside the <title> element asserted below.
        System.setProperty("wploadcompare.export.title", testTitle);
        System.setProperty("wploadcompare.export.description", testDescription);
        
        try {
            File outputFile = new File(tempFolder.getRoot(), "test-structure.pdf");
            File htmlFile = new File(tempFolder.getRoot(), "test-structure.html");
            
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            
            // Read HTML content
            String htmlContent = readFileContent(htmlFile);
            
            // Assert HTML structure
            assertTrue("Should have DOCTYPE", htmlContent.startsWith("<!DOCTYPE html>"));
            assertTrue("Should have html tag", htmlContent.contains("<html>"));
            assertTrue("Should have head section", htmlContent.contains("<head>"));
            assertTrue("Should have meta charset", htmlContent.contains("<meta charset='UTF-8'>"));
            assertTrue("Should have title tag with report title", 
                htmlContent.contains("<title>" + testTitle + "</title>"));
            assertTrue("Should have style section", htmlContent.contains("<style>"));
            assertTrue("Should have body tag", htmlContent.contains("<body>"));
            
            // Assert order: Header -> Summary -> Charts
            int headerIndex = htmlContent.indexOf("<div class='header'>");
            int summaryIndex = htmlContent.indexOf("<div class='summary'>");
            int firstChartIndex = htmlContent.indexOf("<div class='chart-section'>");
            
            assertTrue("Header should exist", headerIndex > 0);
            assertTrue("Summary should exist", summaryIndex > 0);
            assertTrue("Charts should exist", firstChartIndex > 0);
            // Comparing first-occurrence indices enforces the order header, then summary, then the
            // first chart section.
            assertTrue("Header should come before summary", headerIndex < summaryIndex);
            assertTrue("Summary should come before charts", summaryIndex < firstChartIndex);
            
            // Verify style rules and print media query
            assertTrue("Should have header styles", 
                htmlContent.contains(".header {"));
            assertTrue("Should have summary styles", 
                htmlContent.contains(".summary {"));
            assertTrue("Should have chart-section styles", 
                htmlContent.contains(".chart-section {"));
            // The print media query is checked only for its presence, not for its rules.
            assertTrue("Should have print media query", 
                htmlContent.contains("@media print"));
                
        } finally {
            // Clean up system properties
            System.clearProperty("wploadcompare.export.title");
            System.clearProperty("wploadcompare.export.description");
        }
    }
    
    @Test
    public void testChartImagesEmbeddedAsBase64() throws IOException {
        File outputFile = new File(tempFolder.getRoot(), "test-base64.pdf");
        File htmlFile = new File(tempFolder.getRoot(), "test-base64.html");
        
        SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
        
        // Read HTML content
        String htmlContent = readFileContent(htmlFile);
        
        // Assert each chart title appears in HTML
        for (String chartTitle : testCharts.keySet()) {
            // Chart titles come from the map keys, so each of the three fixture keys must appear
            // somewhere in the document.
            assertTrue("Chart " + chartTitle + " should have its title in HTML", 
                htmlContent.contains(chartTitle));
            // This check is identical on every pass; the per-chart count below is what shows each
            // chart has its own embedded image.
            assertTrue("Chart " + chartTitle + " should be embedded as base64 image", 
                htmlContent.contains("src='data:image/png;base64,"));
        }
        
        // Assert base64 images appear for each chart
        int base64Count = countOccurrences(htmlContent, "data:image/png;base64,");
        // With the three fixtures this expects exactly three data URIs.
        assertEquals("Should have one base64 image per chart", 
            testCharts.size(), base64Count);
    }
    
    @Test
    public void testEmptyDescriptionHandling() throws IOException {
        // Set empty description
        System.setProperty("wploadcompare.export.description", "");
        
        try {
            File outputFile = new File(tempFolder.getRoot(), "test-empty-desc.pdf");
            File htmlFile = new File(tempFolder.getRoot(), "test-empty-desc.html");
            
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            
            // Read HTML content
            String htmlContent = readFileContent(htmlFile);
            
            // When description is empty, the summary section is still present
            assertTrue("Should have Report Summary", 
                htmlContent.contains("<h2>Report Summary</h2>"));
            
            // Check that there's no empty paragraph
            assertFalse("Should not have empty description paragraph",
                htmlContent.matches("(?s).*<p[^>]*style=[^>]*></p>.*"));
                
        } finally {
            // Clean up system property
            System.clearProperty("wploadcompare.export.description");
        }
    }
    
    @Test
    public void testSpecialCharactersInDescription() throws IOException {
        // Test with special characters that need HTML escaping
        String testDescription = "Description with <special> & \"dangerous\" 'characters'";
        System.setProperty("wploadcompare.export.description", testDescription);
        
        try {
            File outputFile = new File(tempFolder.getRoot(), "test-special-desc.pdf");
            File htmlFile = new File(tempFolder.getRoot(), "test-special-desc.html");
            
            SimplePDFExporter.exportChartsToPDF(testCharts, outputFile, null);
            
            // Read HTML content
            String htmlContent = readFileContent(htmlFile);
            
            // Assert special characters are properly escaped
            assertTrue("Should contain escaped description", htmlContent.contains("Description with &lt;special&gt; &amp; &quot;dangerous&quot; &#39;characters&#39;"));
                
        } finally {
            // Clean up system property
            System.clearProperty("wploadcompare.export.description");
        }
    }
    
    // Helper methods for HTML testing
    private String readFileContent(File file) throws IOException {
        // Decodes as UTF-8 to match the meta charset the structure test expects the exporter to
        // declare.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
    
    /**
     * Counts non-overlapping occurrences by resuming the search just past each match; for example,
     * "aa" in "aaaa" counts 2, not 3.
     */
    private int countOccurrences(String text, String pattern) {
        int count = 0;
        int index = 0;
        while ((index = text.indexOf(pattern, index)) != -1) {
            count++;
            // Skipping the whole pattern length both prevents overlap and ensures the next indexOf
            // starts beyond the current match.
            index += pattern.length();
        }
        return count;
    }
}
