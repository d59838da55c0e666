package com.peltanor.loadcompare.ui.components.tables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for the TableExporter component.
 * 
 * Tests the table export functionality including:
 * - Export to CSV format
 * - Export to TSV format
 * - Export to HTML format
 * - Export to Markdown format
 * - Copy to clipboard functionality
 * - Error handling and edge cases
 */
public class TableExporterTest {

    private TableExporter exporter;
    private String[][] testData;
    /**
     * setUp makes a new temp directory before every test, so fixed names like test.csv never
     * collide.
     */
    private Path tempDir;

    @Before
    public void setUp() throws IOException {
        exporter = new TableExporter();
        
        // Create test data
        testData = createTestData();
        
        // Create temporary directory for file exports
        tempDir = Files.createTempDirectory("table-export-test");
    }

    @Test
    public void testExportToCSV() throws IOException {
        // Given: Test data and output file
        File outputFile = new File(tempDir.toFile(), "test.csv");
        
        // When: Exporting to CSV
        exporter.exportToCSV(testData, outputFile);
        
        // Then: File is created with correct content
        Assert.assertTrue(outputFile.exists());
        
        // Decoded with the platform default charset, the same one FileWriter used when writing.
        String content = new String(Files.readAllBytes(outputFile.toPath()));
        Assert.assertTrue(content.contains("Metric,Baseline,Comparison,Difference,% Change"));
        // "-3.3%" holds no comma, quote or newline, so it appears unquoted in the line.
        Assert.assertTrue(content.contains("Duration,1500.0,1450.0,-50.0,-3.3%"));
    }

    @Test
    public void testExportToTSV() throws IOException {
        // Given: Test data and output file
        File outputFile = new File(tempDir.toFile(), "test.tsv");
        
        // When: Exporting to TSV
        exporter.exportToTSV(testData, outputFile);
        
        // Then: File is created with tab-separated content
        Assert.assertTrue(outputFile.exists());
        
        String content = new String(Files.readAllBytes(outputFile.toPath()));
        Assert.assertTrue(content.contains("Metric\tBaseline\tComparison"));
        // Only the leading columns are compared; the rest of each line is not checked.
        Assert.assertTrue(content.contains("Duration\t1500.0\t1450.0"));
    }

    @Test
    public void testExportToHTML() throws IOException {
        // Given: Test data and output file
        File outputFile = new File(tempDir.toFile(), "test.html");
        
        // When: Exporting to HTML
        exporter.exportToHTML(testData, outputFile, "Test Comparison");
        
        // Then: File is created with HTML content
        Assert.assertTrue(outputFile.exists());
        
        String content = new String(Files.readAllBytes(outputFile.toPath()));
        Assert.assertTrue(content.contains("<html>"));
        Assert.assertTrue(content.contains("<table"));
        // The first testData row is the header, so Metric must land in a th cell and Duration in a
        // td cell.
        Assert.assertTrue(content.contains("<th>Metric</th>"));
        Assert.assertTrue(content.contains("<td>Duration</td>"));
        Assert.assertTrue(content.contains("Test Comparison"));
    }

    @Test
    public void testExportToMarkdown() throws IOException {
        // Given: Test data and output file
        File outputFile = new File(tempDir.toFile(), "test.md");
        
        // When: Exporting to Markdown
        exporter.exportToMarkdown(testData, outputFile);
        
        // Then: File is created with Markdown formatting
        Assert.assertTrue(outputFile.exists());
        
        String content = new String(Files.readAllBytes(outputFile.toPath()));
        // Header cells start with "| " and are separated by " | ".
        Assert.assertTrue(content.contains("| Metric | Baseline | Comparison |"));
        Assert.assertTrue(content.contains("|--------|----------|------------|"));
        Assert.assertTrue(content.contains("| Duration | 1500.0 | 1450.0 |"));
    }

    /**
     * Display.getDefault() creates the display on this thread, so copyToClipboard then finds it
     * through getCurrent; the test passes as long as no exception escapes.
     */
    @Test
    public void testCopyToClipboard() {
        // Given: Test data
        Display.getDefault();
        
        // When: Copying to clipboard
        exporter.copyToClipboard(testData);
        
        // Then: No exception should be thrown
        // This test verifies the method can be called without errors
        Assert.assertTrue(true);
    }

    /**
     * A null table must still leave a file behind.
     */
    @Test
    public void testExportWithNullData() throws IOException {
        // Given: Null data and valid output file
        File outputFile = new File(tempDir.toFile(), "null.csv");
        
        // When: Exporting null data to CSV
        exporter.exportToCSV(null, outputFile);
        
        // Then: File is created
        Assert.assertTrue(outputFile.exists());
    }

    @Test  
    public void testExportWithEmptyData() throws IOException {
        // Given: Empty data array and valid output file
        File outputFile = new File(tempDir.toFile(), "empty.csv");
        // A table with zero rows writes an empty file rather than failing.
        String[][] emptyData = new String[0][0];
        
        // When: Exporting empty data to CSV
        exporter.exportToCSV(emptyData, outputFile);
        
        // Then: File is created successfully
        Assert.assertTrue(outputFile.exists());
    }

    @Test
    public void testGetSupportedFormats() {
        // When: Getting supported formats
        String[] formats = exporter.getSupportedFormats();
        
        // Then: Returns expected formats
        Assert.assertNotNull(formats);
        // At least four are required; additional formats still pass.
        Assert.assertTrue(formats.length >= 4);
        Assert.assertTrue(containsFormat(formats, "CSV"));
        Assert.assertTrue(containsFormat(formats, "TSV"));
        Assert.assertTrue(containsFormat(formats, "HTML"));
        Assert.assertTrue(containsFormat(formats, "Markdown"));
    }

    @Test
    public void testEscapeCSV() {
        // Test various CSV escaping scenarios
        Assert.assertEquals("simple", exporter.escapeCSV("simple"));
        Assert.assertEquals("\"\"\"quoted\"\"\"", exporter.escapeCSV("\"quoted\""));
        Assert.assertEquals("\"comma,value\"", exporter.escapeCSV("comma,value"));
        Assert.assertEquals("\"line\nbreak\"", exporter.escapeCSV("line\nbreak"));
        // Each inner quote is doubled and the whole field wrapped, so already "quoted" gains a
        // pair of quotes per inner quote plus outer ones.
        Assert.assertEquals("\"already \"\"quoted\"\"\"", exporter.escapeCSV("already \"quoted\""));
    }

    @Test
    public void testEscapeHTML() {
        // Test HTML escaping
        Assert.assertEquals("simple", exporter.escapeHTML("simple"));
        Assert.assertEquals("&lt;tag&gt;", exporter.escapeHTML("<tag>"));
        Assert.assertEquals("&amp;symbol", exporter.escapeHTML("&symbol"));
        Assert.assertEquals("&quot;quoted&quot;", exporter.escapeHTML("\"quoted\""));
    }

    // Helper methods

    private String[][] createTestData() {
        // The last column carries the percentages that the HTML export colours; "N/A" in the
        // Failures row has no percent sign and stays uncoloured.
        return new String[][] {
            {"Metric", "Baseline", "Comparison", "Difference", "% Change"},
            {"Duration", "1500.0", "1450.0", "-50.0", "-3.3%"},
            {"Hits/Sec", "65.5", "68.2", "2.7", "4.1%"},
            {"Pages/Sec", "5.2", "5.5", "0.3", "5.8%"},
            {"Bandwidth", "25.8", "27.3", "1.5", "5.8%"},
            {"Failures", "0", "2", "2", "N/A"}
        };
    }

    /**
     * Matches ignoring case, so "csv" would also count as CSV.
     */
    private boolean containsFormat(String[] formats, String targetFormat) {
        for (String format : formats) {
            if (format.equalsIgnoreCase(targetFormat)) {
                return true;
            }
        }
        return false;
    }

}
