/*
 * Turns a map of titled SWT chart images into one self-contained HTML report, and tells the reader
 * to print it to PDF from a browser. The two exportChartsToPDF overloads reject an empty chart
 * map, log to standard output and hand off to a private report writer. exportChartsToPDFLegacy
 * routes its single analysis into the frontend or backend slot and calls the dual overload. Each
 * writer reads the title and description from system properties, derives an .html path, and writes
 * a header, a summary and the charts ranked by getChartOrder, each PNG-encoded by
 * convertImageToBase64 and embedded inline, with text passed through escapeHtml. Two further
 * helpers save the charts as separate PNG files with an index page, or copy a chart's pixels into
 * an AWT BufferedImage.
 */
package com.peltanor.loadcompare.ui.export;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class SimplePDFExporter {
    
    /**
     * Export charts to PDF - Main entry point called by UI
     */
    public static void exportChartsToPDF(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults) throws IOException {
        
        // The empty check runs before any output file is opened, so an empty map leaves no file
        // behind; a null map throws NullPointerException here rather than the IOException.
        if (charts.isEmpty()) {
            throw new IOException("No charts to export");
        }
        
        // These diagnostics go only to standard output and do not change what is written to the
        // report.
        System.out.println("DEBUG SimplePDFExporter.exportChartsToPDF called:");
        System.out.println("  Output file: " + outputFile.getAbsolutePath());
        System.out.println("  Charts count: " + charts.size());
        System.out.println("  Thread: " + Thread.currentThread().getName());
        
        // Writes an HTML report next to the requested PDF path
        exportAsSingleHTMLReport(charts, outputFile, testResults);
    }
    
    /**
     * Overloaded method with dual AI analysis support
     * @param frontendAnalysisHtml Frontend AI analysis HTML (may be null)
     * @param backendAnalysisHtml Backend AI analysis HTML (may be null)
     */
    public static void exportChartsToPDF(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults,
            Map<String, Image> serverCharts,
            String frontendAnalysisHtml,
            String backendAnalysisHtml) throws IOException {
        
        // Same guard as the short overload; here serverCharts and both analysis strings may be
        // null, and each null part is left out of the summary and of the sections.
        if (charts.isEmpty()) {
            throw new IOException("No charts to export");
        }
        
        System.out.println("DEBUG SimplePDFExporter.exportChartsToPDF (dual AI) called:");
        System.out.println("  Output file: " + outputFile.getAbsolutePath());
        System.out.println("  Main charts count: " + charts.size());
        // A null serverCharts map is logged as zero charts instead of failing.
        System.out.println("  Server charts count: " + (serverCharts != null ? serverCharts.size() : 0));
        System.out.println("  Frontend AI analysis available: " + (frontendAnalysisHtml != null));
        System.out.println("  Backend AI analysis available: " + (backendAnalysisHtml != null));
        System.out.println("  Thread: " + Thread.currentThread().getName());
        
        // Create enhanced HTML report with dual AI analysis
        exportAsDualAnalysisHTMLReport(charts, outputFile, testResults, serverCharts, 
                                      frontendAnalysisHtml, backendAnalysisHtml);
    }
    
    /**
     * Export with a single AI analysis, placed in the frontend or backend section by its type
     */
    public static void exportChartsToPDFLegacy(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults,
            Map<String, Image> serverCharts,
            String aiAnalysisHtml,
            String aiAnalysisType) throws IOException {
        
        // Convert to dual format - this is a single analysis so we'll treat it based on type
        String frontendHtml = null;
        // Both slots start as null, so a null aiAnalysisHtml reaches the dual overload as two
        // nulls and the report gets no analysis section at all.
        String backendHtml = null;
        
        if (aiAnalysisHtml != null) {
            // The type match is exact and case-sensitive: "BACKEND" or "Back-end Analysis" selects
            // the backend slot, while any other value, including "backend", "Backend" or null,
            // puts the text in the frontend slot.
            if ("BACKEND".equals(aiAnalysisType) || "Back-end Analysis".equals(aiAnalysisType)) {
                backendHtml = aiAnalysisHtml;
            } else {
                frontendHtml = aiAnalysisHtml;
            }
        }
        
        // Delegating means the empty-chart check, the logging and the file naming all come from
        // the dual overload; with an empty chart map it throws there before any file is written.
        exportChartsToPDF(charts, outputFile, testResults, serverCharts, frontendHtml, backendHtml);
    }
    
    /**
     * Export all charts into one HTML report
     */
    private static void exportAsSingleHTMLReport(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults) throws IOException {
        
        // Get custom title from system properties or use default
        String reportTitle = System.getProperty("wploadcompare.export.title", "Load Test Performance Report");
        // Both properties are read on every call, so setting them just before an export changes
        // that report; the description defaults to an empty string, which later suppresses its
        // paragraph.
        String reportDescription = System.getProperty("wploadcompare.export.description", "");
        
        System.out.println("DEBUG SimplePDFExporter: Reading system properties:");
        System.out.println("  Title: '" + reportTitle + "'");
        System.out.println("  Description: '" + reportDescription + "'");
        System.out.println("  Thread: " + Thread.currentThread().getName());
        
        // Change extension to .html
        String htmlFileName = outputFile.getAbsolutePath();
        // Only a lowercase ".pdf" suffix is swapped: "/out/run1.pdf" becomes "/out/run1.html",
        // while "/out/run1.PDF" or a path with no extension is used unchanged as the HTML target.
        if (htmlFileName.endsWith(".pdf")) {
            htmlFileName = htmlFileName.substring(0, htmlFileName.length() - 4) + ".html";
        }
        
        File htmlFile = new File(htmlFileName);
        
        // The PrintWriter constructor creates or truncates the file and throws
        // FileNotFoundException, an IOException, if it cannot; try-with-resources closes the file
        // even when an image conversion below throws, in which case the report on disk stops
        // part-way.
        try (PrintWriter writer = new PrintWriter(htmlFile, "UTF-8")) {
            // HTML header
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("    <meta charset='UTF-8'>");
            writer.println("    <title>" + escapeHtml(reportTitle) + "</title>");
            writer.println("    <style>");
            writer.println("        body { margin: 20px; }");
            writer.println("        .header { text-align: center; margin-bottom: 30px; }");
            writer.println("        .chart-section { margin-bottom: 40px; page-break-inside: avoid; }");
            writer.println("        .chart-title { font-size: 18px; font-weight: bold; margin-bottom: 10px; }");
            writer.println("        .chart-image { max-width: 100%; height: auto; border: 1px solid; }");
            writer.println("        .summary { padding: 15px; border-radius: 5px; margin-bottom: 20px; }");
            writer.println("        .test-results { margin-top: 15px; margin-bottom: 15px; }");
            writer.println("        .test-results h3 { font-size: 16px; margin-bottom: 10px; }");
            writer.println("        @media print { .chart-section { page-break-inside: avoid; } }");
            writer.println("    </style>");
            writer.println("</head>");
            writer.println("<body>");
            
            // Header
            writer.println("    <div class='header'>");
            writer.println("        <h1>" + escapeHtml(reportTitle) + "</h1>");
            // Date.toString gives the current time in the JVM's default time zone, in a fixed
            // English format.
            writer.println("        <p>Generated: " + new Date() + "</p>");
            writer.println("    </div>");
            
            // Summary
            writer.println("    <div class='summary'>");
            writer.println("        <h2>Report Summary</h2>");
            
            // Add description if available
            if (!reportDescription.isEmpty()) {
                writer.println("        <p>" + escapeHtml(reportDescription) + "</p>");
            }
            
            // Add test results selected
            if (testResults != null && !testResults.isEmpty()) {
                writer.println("        <div class='test-results'>");
                writer.println("            <h3>Test Results Included:</h3>");
                writer.println("            <ul>");
                for (Object result : testResults) {
                    // Elements of any other type are skipped without notice; only tree nodes
                    // contribute names.
                    if (result instanceof SimpleTreeNode) {
                        SimpleTreeNode node = (SimpleTreeNode) result;
                        String testName = node.getName();
                        // Remove checkbox symbols if present
                        if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                            testName = testName.substring(2);
                        }
                        writer.println("                <li>" + escapeHtml(testName) + "</li>");
                    }
                }
                writer.println("            </ul>");
                writer.println("        </div>");
            }
            
            // Only the count comes from the data; the bullet list that follows is fixed text and
            // is written whatever the chart titles are.
            writer.println("        <p>This report contains " + charts.size() + " performance charts showing:");
            writer.println("        <ul>");
            writer.println("            <li>Response time metrics (Hits/Sec, Page Duration)</li>");
            writer.println("            <li>Throughput analysis (Pages/Sec)</li>");
            writer.println("            <li>Error rates and reliability metrics</li>");
            writer.println("            <li>Bandwidth utilization</li>");
            writer.println("        </ul>");
            writer.println("        <p><strong>Note:</strong> This HTML report can be printed to PDF using your browser's print function.</p>");
            writer.println("    </div>");
            
            // Sort charts in the specified order
            List<Map.Entry<String, Image>> sortedCharts = new ArrayList<>(charts.entrySet());
            // Charts are ranked by getChartOrder, lowest first, so "Hits/Sec" (3) is placed before
            // "Bandwidth" (7); ArrayList.sort is stable, so titles with the same rank keep the
            // iteration order of the charts map.
            sortedCharts.sort((a, b) -> {
                int orderA = getChartOrder(a.getKey());
                int orderB = getChartOrder(b.getKey());
                return Integer.compare(orderA, orderB);
            });
            
            // Add all charts
            for (Map.Entry<String, Image> entry : sortedCharts) {
                String chartTitle = entry.getKey();
                Image chartImage = entry.getValue();
                
                writer.println("    <div class='chart-section'>");
                writer.println("        <div class='chart-title'>" + escapeHtml(chartTitle) + "</div>");
                
                // Convert chart to base64 for embedding
                String base64Image = convertImageToBase64(chartImage);
                // The data URI carries the whole PNG inside the page, so the HTML needs no side
                // files; the alt attribute is single-quoted, which is why escapeHtml also escapes
                // the apostrophe.
                writer.println("        <img src='data:image/png;base64," + base64Image + "' class='chart-image' alt='" + escapeHtml(chartTitle) + "'>");
                
                writer.println("    </div>");
            }
            
            writer.println("</body>");
            writer.println("</html>");
        }
        
        // The path printed is the derived .html one, which differs from outputFile whenever the
        // ".pdf" suffix was swapped.
        System.out.println("Charts exported as HTML report: " + htmlFile.getAbsolutePath());
        System.out.println("To create PDF: Open in browser and use Print -> Save as PDF");
    }
    
    /**
     * Export enhanced report with AI analysis
     */
    private static void exportAsEnhancedHTMLReport(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults,
            Map<String, Image> serverCharts,
            String aiAnalysisHtml,
            String aiAnalysisType) throws IOException {
        
        // Get custom title from system properties or use default
        String reportTitle = System.getProperty("wploadcompare.export.title", "Load Test Performance Report");
        // Follows the same steps and file naming as the single report, and adds a server metrics
        // section and one analysis section labelled by aiAnalysisType.
        String reportDescription = System.getProperty("wploadcompare.export.description", "");
        
        System.out.println("DEBUG SimplePDFExporter (enhanced): Reading system properties:");
        System.out.println("  Title: '" + reportTitle + "'");
        System.out.println("  Description: '" + reportDescription + "'");
        
        // Change extension to .html
        String htmlFileName = outputFile.getAbsolutePath();
        if (htmlFileName.endsWith(".pdf")) {
            htmlFileName = htmlFileName.substring(0, htmlFileName.length() - 4) + ".html";
        }
        
        File htmlFile = new File(htmlFileName);
        
        try (PrintWriter writer = new PrintWriter(htmlFile, "UTF-8")) {
            // HTML header
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("    <meta charset='UTF-8'>");
            writer.println("    <title>" + escapeHtml(reportTitle) + "</title>");
            writer.println("    <style>");
            // Unlike the single report, this stylesheet sets a font and colours and defines the
            // divider, analysis and server-metrics classes used by the later sections.
            writer.println("        body { margin: 20px; font-family: Arial, sans-serif; }");
            writer.println("        .header { text-align: center; margin-bottom: 30px; }");
            writer.println("        .chart-section { margin-bottom: 40px; page-break-inside: avoid; }");
            writer.println("        .chart-title { font-size: 18px; font-weight: bold; margin-bottom: 10px; }");
            writer.println("        .chart-image { max-width: 100%; height: auto; border: 1px solid #ddd; }");
            writer.println("        .summary { padding: 15px; background: #f5f5f5; border-radius: 5px; margin-bottom: 20px; }");
            writer.println("        .test-results { margin-top: 15px; margin-bottom: 15px; }");
            writer.println("        .test-results h3 { font-size: 16px; margin-bottom: 10px; }");
            writer.println("        .section-divider { margin-top: 40px; padding-top: 20px; border-top: 2px solid #ddd; }");
            writer.println("        .ai-analysis-content { padding: 15px; background: #f9f9f9; border-radius: 5px; }");
            writer.println("        .server-metrics { background: #fafafa; padding: 20px; border-radius: 5px; }");
            writer.println("        @media print { .chart-section { page-break-inside: avoid; } }");
            writer.println("    </style>");
            writer.println("</head>");
            writer.println("<body>");
            
            // Header
            writer.println("    <div class='header'>");
            writer.println("        <h1>" + escapeHtml(reportTitle) + "</h1>");
            writer.println("        <p>Generated: " + new Date() + "</p>");
            writer.println("    </div>");
            
            // Summary
            writer.println("    <div class='summary'>");
            writer.println("        <h2>Report Summary</h2>");
            
            // Add description if available
            if (!reportDescription.isEmpty()) {
                writer.println("        <p>" + escapeHtml(reportDescription) + "</p>");
            }
            
            // Add test results selected
            if (testResults != null && !testResults.isEmpty()) {
                writer.println("        <div class='test-results'>");
                writer.println("            <h3>Test Results Included:</h3>");
                writer.println("            <ul>");
                for (Object result : testResults) {
                    if (result instanceof SimpleTreeNode) {
                        SimpleTreeNode node = (SimpleTreeNode) result;
                        String testName = node.getName();
                        // Remove checkbox symbols if present
                        if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                            testName = testName.substring(2);
                        }
                        writer.println("                <li>" + escapeHtml(testName) + "</li>");
                    }
                }
                writer.println("            </ul>");
                writer.println("        </div>");
            }
            
            writer.println("        <p>This report contains:</p>");
            writer.println("        <ul>");
            // The counts are the map sizes, so they match the number of chart sections written
            // below.
            writer.println("            <li>" + charts.size() + " performance charts</li>");
            if (serverCharts != null && !serverCharts.isEmpty()) {
                writer.println("            <li>" + serverCharts.size() + " server metrics charts</li>");
            }
            // The summary bullet is written for any non-null analysis, even an empty one; a null
            // aiAnalysisType is escaped to an empty string, giving "AI-powered analysis ()".
            if (aiAnalysisHtml != null) {
                writer.println("            <li>AI-powered analysis (" + escapeHtml(aiAnalysisType) + ")</li>");
            }
            writer.println("        </ul>");
            writer.println("        <p><strong>Note:</strong> This HTML report can be printed to PDF using your browser's print function.</p>");
            writer.println("    </div>");
            
            // Load Test Charts Section
            writer.println("    <h2>Performance Metrics</h2>");
            
            // Sort charts in the specified order
            List<Map.Entry<String, Image>> sortedCharts = new ArrayList<>(charts.entrySet());
            sortedCharts.sort((a, b) -> {
                int orderA = getChartOrder(a.getKey());
                int orderB = getChartOrder(b.getKey());
                return Integer.compare(orderA, orderB);
            });
            
            // Add all charts
            for (Map.Entry<String, Image> entry : sortedCharts) {
                String chartTitle = entry.getKey();
                Image chartImage = entry.getValue();
                
                writer.println("    <div class='chart-section'>");
                writer.println("        <div class='chart-title'>" + escapeHtml(chartTitle) + "</div>");
                
                // Convert chart to base64 for embedding
                String base64Image = convertImageToBase64(chartImage);
                writer.println("        <img src='data:image/png;base64," + base64Image + "' class='chart-image' alt='" + escapeHtml(chartTitle) + "'>");
                
                writer.println("    </div>");
            }
            
            // Server Metrics Section
            if (serverCharts != null && !serverCharts.isEmpty()) {
                writer.println("    <div class='section-divider'>");
                writer.println("        <h2>Server Metrics</h2>");
                writer.println("        <div class='server-metrics'>");
                writer.println("            <p>CPU and Memory usage across test runs:</p>");
                
                // Sort server charts by title
                List<Map.Entry<String, Image>> sortedServerCharts = new ArrayList<>(serverCharts.entrySet());
                // Server charts are ordered by String.compareTo, which compares char values and is
                // case-sensitive: "CPU Usage" comes before "Memory Usage", and any uppercase
                // initial sorts before a lowercase one.
                sortedServerCharts.sort((a, b) -> a.getKey().compareTo(b.getKey()));
                
                for (Map.Entry<String, Image> entry : sortedServerCharts) {
                    writer.println("            <div class='chart-section'>");
                    writer.println("                <div class='chart-title'>" + escapeHtml(entry.getKey()) + "</div>");
                    String base64 = convertImageToBase64(entry.getValue());
                    writer.println("                <img src='data:image/png;base64," + base64 + "' class='chart-image'>");
                    writer.println("            </div>");
                }
                
                writer.println("        </div>");
                writer.println("    </div>");
            }
            
            // AI Analysis Section
            if (aiAnalysisHtml != null && !aiAnalysisHtml.isEmpty()) {
                writer.println("    <div class='section-divider'>");
                writer.println("        <h2>AI Analysis - " + escapeHtml(aiAnalysisType) + "</h2>");
                writer.println("        <div class='ai-analysis-content'>");
                
                // The AI analysis HTML is already formatted, just insert it
                writer.println(aiAnalysisHtml);
                writer.println("        </div>");
                writer.println("    </div>");
            }
            
            writer.println("</body>");
            writer.println("</html>");
        }
        
        System.out.println("Enhanced report exported as HTML: " + htmlFile.getAbsolutePath());
        System.out.println("To create PDF: Open in browser and use Print -> Save as PDF");
    }
    
    /**
     * Escape HTML special characters
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        // The ampersand must be replaced first; doing it later would turn the "&lt;" produced here
        // into "&amp;lt;". The single quote is escaped because attributes in these reports are
        // single-quoted. A null text gives an empty string.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }
    
    /**
     * Convert SWT Image to base64 string
     */
    private static String convertImageToBase64(Image swtImage) throws IOException {
        // Get image data from SWT image
        ImageData imageData = swtImage.getImageData();
        // ImageLoader saves the frames in its data array; only the one ImageData taken from the
        // image is set, so the PNG holds a single frame at the image's full size.
        ImageLoader loader = new ImageLoader();
        loader.data = new ImageData[]{imageData};
        
        // Save image to byte array in PNG format
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        loader.save(baos, SWT.IMAGE_PNG);
        
        // Convert to base64
        byte[] imageBytes = baos.toByteArray();
        // Base64 turns each 3 bytes into 4 characters, so a 30,000-byte PNG becomes a
        // 40,000-character string held in memory and written into the page.
        return Base64.getEncoder().encodeToString(imageBytes);
    }
    
    /**
     * Export charts as separate image files
     */
    private static void exportAsSimpleImages(
            Map<String, Image> charts,
            File outputFile,
            List<Object> testResults) throws IOException {
        
        System.out.println("DEBUG SimplePDFExporter: exportAsSimpleImages called");
        System.out.println("  Thread: " + Thread.currentThread().getName());
        
        // Create directory for chart images
        String baseName = outputFile.getName();
        // Unlike the report writers, the base name comes from getName, so only the file name is
        // trimmed: "run1.pdf" gives "run1" and a folder "run1_charts" beside it.
        if (baseName.endsWith(".pdf")) {
            baseName = baseName.substring(0, baseName.length() - 4);
        }
        
        // For a bare file name getParentFile returns null, and the File constructor then resolves
        // the folder against the working directory; mkdirs also creates missing parent folders.
        File outputDir = new File(outputFile.getParentFile(), baseName + "_charts");
        outputDir.mkdirs();
        
        // Sort charts in the specified order
        List<Map.Entry<String, Image>> sortedCharts = new ArrayList<>(charts.entrySet());
        sortedCharts.sort((a, b) -> {
            int orderA = getChartOrder(a.getKey());
            int orderB = getChartOrder(b.getKey());
            return Integer.compare(orderA, orderB);
        });
        
        // Save each chart as separate image
        int index = 1;
        for (Map.Entry<String, Image> entry : sortedCharts) {
            // Every character other than an ASCII letter or digit becomes an underscore, so
            // "Hits/Sec" becomes "Hits_Sec"; different titles can reduce to the same text, but the
            // numeric prefix keeps the file names apart.
            String chartTitle = entry.getKey().replaceAll("[^a-zA-Z0-9]", "_");
            // %02d pads the position to two digits, so the first chart is saved as
            // "01_Hits_Sec.png"; from the hundredth chart on the prefix has three digits.
            File imageFile = new File(outputDir, String.format("%02d_%s.png", index++, chartTitle));
            
            Image swtImage = entry.getValue();
            // Save SWT Image directly
            ImageLoader loader = new ImageLoader();
            loader.data = new ImageData[] { swtImage.getImageData() };
            // Saving by path lets SWT open and write each file itself; a failure here ends the
            // export with the earlier images already on disk and no index page.
            loader.save(imageFile.getAbsolutePath(), SWT.IMAGE_PNG);
        }
        
        // Create index HTML file
        File indexFile = new File(outputDir, "index.html");
        // The index is written only after every image is saved, and without an explicit encoding,
        // so the platform default charset applies.
        try (PrintWriter writer = new PrintWriter(indexFile)) {
            writer.println("<!DOCTYPE html>");
            writer.println("<html><head><title>Load Test Charts</title>");
            writer.println("<style>body { margin: 20px; }</style>");
            writer.println("</head><body>");
            writer.println("<h1>Load Test Performance Charts</h1>");
            writer.println("<p>Generated: " + new java.util.Date() + "</p>");
            
            // The counter is reset, and the same sorted list and naming formula are reused, so
            // each link names exactly the file saved above.
            index = 1;
            for (Map.Entry<String, Image> entry : sortedCharts) {
                String chartTitle = entry.getKey();
                String fileName = String.format("%02d_%s.png", index++, chartTitle.replaceAll("[^a-zA-Z0-9]", "_"));
                
                writer.println("<h2>" + chartTitle + "</h2>");
                writer.println("<img src='" + fileName + "' style='max-width: 100%;'><br><br>");
            }
            
            writer.println("</body></html>");
        }
        
        System.out.println("Charts exported as images to: " + outputDir);
    }
    
    /**
     * Convert SWT Image to BufferedImage
     */
    private static BufferedImage convertSWTImageToBufferedImage(Image swtImage) {
        // TYPE_INT_RGB has no alpha channel, so any transparency in the SWT image is lost in the
        // copy.
        ImageData imageData = swtImage.getImageData();
        BufferedImage bufferedImage = new BufferedImage(
            imageData.width, 
            imageData.height, 
            BufferedImage.TYPE_INT_RGB
        );
        
        // Convert SWT ImageData to BufferedImage
        PaletteData palette = imageData.palette;
        for (int y = 0; y < imageData.height; y++) {
            for (int x = 0; x < imageData.width; x++) {
                int pixel = imageData.getPixel(x, y);
                // PaletteData.getRGB maps the pixel value through the colour table for indexed
                // palettes and through the channel masks and shifts for direct ones, so the same
                // loop handles both kinds of image.
                RGB rgb = palette.getRGB(pixel);
                // Packs the channels as 0xRRGGBB: red 255, green 128, blue 0 gives 0xFF8000, which
                // setRGB stores for that one pixel.
                int color = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
                bufferedImage.setRGB(x, y, color);
            }
        }
        
        return bufferedImage;
    }
    
    /**
     * Export dual AI analysis report with charts and server metrics
     * Similar to enhanced report but with both frontend and backend analysis
     */
    private static void exportAsDualAnalysisHTMLReport(
            Map<String, Image> charts,
            File outputFile, 
            List<Object> testResults,
            Map<String, Image> serverCharts,
            String frontendAnalysisHtml,
            String backendAnalysisHtml) throws IOException {
        
        // Get custom title from system properties or use default
        String reportTitle = System.getProperty("wploadcompare.export.title", "Load Test Performance Report");
        // Same steps as the other report writers, but with two separately titled analysis slots;
        // the frontend section is written before the backend one.
        String reportDescription = System.getProperty("wploadcompare.export.description", "");
        
        System.out.println("DEBUG SimplePDFExporter (dual analysis): Reading system properties:");
        System.out.println("  Title: '" + reportTitle + "'");
        System.out.println("  Description: '" + reportDescription + "'");
        
        // Change extension to .html
        String htmlFileName = outputFile.getAbsolutePath();
        if (htmlFileName.endsWith(".pdf")) {
            htmlFileName = htmlFileName.substring(0, htmlFileName.length() - 4) + ".html";
        }
        
        File htmlFile = new File(htmlFileName);
        
        try (PrintWriter writer = new PrintWriter(htmlFile, "UTF-8")) {
            // HTML header
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("    <meta charset='UTF-8'>");
            writer.println("    <title>" + escapeHtml(reportTitle) + "</title>");
            writer.println("    <style>");
            writer.println("        body { margin: 20px; font-family: Arial, sans-serif; }");
            writer.println("        .header { text-align: center; margin-bottom: 30px; }");
            writer.println("        .chart-section { margin-bottom: 40px; page-break-inside: avoid; }");
            writer.println("        .chart-title { font-size: 18px; font-weight: bold; margin-bottom: 10px; }");
            writer.println("        .chart-image { max-width: 100%; height: auto; border: 1px solid #ddd; }");
            writer.println("        .summary { padding: 15px; background: #f5f5f5; border-radius: 5px; margin-bottom: 20px; }");
            writer.println("        .test-results { margin-top: 15px; margin-bottom: 15px; }");
            writer.println("        .test-results h3 { font-size: 16px; margin-bottom: 10px; }");
            writer.println("        .section-divider { margin-top: 40px; padding-top: 20px; border-top: 2px solid #ddd; }");
            writer.println("        .ai-analysis-content { padding: 15px; background: #f9f9f9; border-radius: 5px; }");
            writer.println("        .server-metrics { background: #fafafa; padding: 20px; border-radius: 5px; }");
            writer.println("        @media print { .chart-section { page-break-inside: avoid; } }");
            writer.println("    </style>");
            writer.println("</head>");
            writer.println("<body>");
            
            // Header
            writer.println("    <div class='header'>");
            writer.println("        <h1>" + escapeHtml(reportTitle) + "</h1>");
            writer.println("        <p>Generated: " + new Date() + "</p>");
            writer.println("    </div>");
            
            // Summary
            writer.println("    <div class='summary'>");
            writer.println("        <h2>Report Summary</h2>");
            
            // Add description if available
            if (!reportDescription.isEmpty()) {
                writer.println("        <p>" + escapeHtml(reportDescription) + "</p>");
            }
            
            // Add test results selected
            if (testResults != null && !testResults.isEmpty()) {
                writer.println("        <div class='test-results'>");
                writer.println("            <h3>Test Results Included:</h3>");
                writer.println("            <ul>");
                for (Object result : testResults) {
                    if (result instanceof SimpleTreeNode) {
                        SimpleTreeNode node = (SimpleTreeNode) result;
                        String testName = node.getName();
                        // Remove checkbox symbols if present
                        if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
                            testName = testName.substring(2);
                        }
                        writer.println("                <li>" + escapeHtml(testName) + "</li>");
                    }
                }
                writer.println("            </ul>");
                writer.println("        </div>");
            }
            
            writer.println("        <p>This report contains:</p>");
            writer.println("        <ul>");
            writer.println("            <li>" + charts.size() + " performance charts</li>");
            if (serverCharts != null && !serverCharts.isEmpty()) {
                writer.println("            <li>" + serverCharts.size() + " server metrics charts</li>");
            }
            // These bullets test only for null, so an empty analysis string is still announced
            // although its section below is skipped.
            if (frontendAnalysisHtml != null) {
                writer.println("            <li>AI-powered frontend performance analysis</li>");
            }
            if (backendAnalysisHtml != null) {
                writer.println("            <li>AI-powered backend/server analysis</li>");
            }
            writer.println("        </ul>");
            writer.println("        <p><strong>Note:</strong> This HTML report can be printed to PDF using your browser's print function.</p>");
            writer.println("    </div>");
            
            // Load Test Charts Section
            writer.println("    <h2>Performance Metrics</h2>");
            
            // Sort charts in the specified order
            List<Map.Entry<String, Image>> sortedCharts = new ArrayList<>(charts.entrySet());
            sortedCharts.sort((a, b) -> {
                int orderA = getChartOrder(a.getKey());
                int orderB = getChartOrder(b.getKey());
                return Integer.compare(orderA, orderB);
            });
            
            // Add all charts
            for (Map.Entry<String, Image> entry : sortedCharts) {
                String chartTitle = entry.getKey();
                Image chartImage = entry.getValue();
                
                writer.println("    <div class='chart-section'>");
                writer.println("        <div class='chart-title'>" + escapeHtml(chartTitle) + "</div>");
                
                // Convert chart to base64 for embedding
                String base64Image = convertImageToBase64(chartImage);
                writer.println("        <img src='data:image/png;base64," + base64Image + "' class='chart-image' alt='" + escapeHtml(chartTitle) + "'>");
                
                writer.println("    </div>");
            }
            
            // Server Metrics Section
            if (serverCharts != null && !serverCharts.isEmpty()) {
                writer.println("    <div class='section-divider'>");
                writer.println("        <h2>Server Metrics</h2>");
                writer.println("        <div class='server-metrics'>");
                writer.println("            <p>CPU and Memory usage across test runs:</p>");
                
                // Sort server charts by title
                List<Map.Entry<String, Image>> sortedServerCharts = new ArrayList<>(serverCharts.entrySet());
                // Same case-sensitive title order as in the enhanced report, independent of the
                // ranking used for the main charts.
                sortedServerCharts.sort((a, b) -> a.getKey().compareTo(b.getKey()));
                
                for (Map.Entry<String, Image> entry : sortedServerCharts) {
                    writer.println("            <div class='chart-section'>");
                    writer.println("                <div class='chart-title'>" + escapeHtml(entry.getKey()) + "</div>");
                    String base64 = convertImageToBase64(entry.getValue());
                    writer.println("                <img src='data:image/png;base64," + base64 + "' class='chart-image'>");
                    writer.println("            </div>");
                }
                
                writer.println("        </div>");
                writer.println("    </div>");
            }
            
            // Frontend AI Analysis Section
            if (frontendAnalysisHtml != null && !frontendAnalysisHtml.isEmpty()) {
                writer.println("    <div class='section-divider'>");
                writer.println("        <h2>AI Analysis - Frontend Performance</h2>");
                writer.println("        <div class='ai-analysis-content'>");
                
                // The AI analysis HTML is already formatted, just insert it
                writer.println(frontendAnalysisHtml);
                writer.println("        </div>");
                writer.println("    </div>");
            }
            
            // Backend AI Analysis Section
            if (backendAnalysisHtml != null && !backendAnalysisHtml.isEmpty()) {
                writer.println("    <div class='section-divider'>");
                writer.println("        <h2>AI Analysis - Backend/Server Analysis</h2>");
                writer.println("        <div class='ai-analysis-content'>");
                
                // The AI analysis HTML is already formatted, just insert it
                writer.println(backendAnalysisHtml);
                writer.println("        </div>");
                writer.println("    </div>");
            }
            
            writer.println("</body>");
            writer.println("</html>");
        }
        
        System.out.println("Dual analysis report exported as HTML: " + htmlFile.getAbsolutePath());
        System.out.println("To create PDF: Open in browser and use Print -> Save as PDF");
    }
    
    /**
     * Get the order for sorting charts
     */
    private static int getChartOrder(String chartTitle) {
        // Order priority (lower number = higher priority)
        if (chartTitle.contains("Avg Page Duration")) return 1;
        if (chartTitle.contains("Pages/Sec")) return 2;
        if (chartTitle.contains("Hits/Sec")) return 3;
        if (chartTitle.contains("Min Page Duration")) return 4;
        if (chartTitle.contains("Max Page Duration")) return 5;
        if (chartTitle.contains("Failures")) return 6;
        if (chartTitle.contains("Bandwidth")) return 7;
        // Only this rule needs the exact title, so a longer title such as "All Metrics Chart (v2)"
        // matches none of the rules and gets 99.
        if (chartTitle.equals("All Metrics Chart")) return 8; // Combined chart
        
        // Other charts can follow
        if (chartTitle.contains("Duration")) return 10; // Other duration charts
        if (chartTitle.contains("Max Users")) return 11;
        if (chartTitle.contains("Total Repeats")) return 12;
        if (chartTitle.contains("Total Hits")) return 13;
        if (chartTitle.contains("Peak Hits")) return 14;
        if (chartTitle.contains("Peak Cases")) return 15;
        if (chartTitle.contains("Peak Transfer")) return 16;
        if (chartTitle.contains("Pages Failed")) return 17;
        
        // Unknown titles all share 99, after every named rank, and keep their map order among
        // themselves because the sort is stable.
        return 99; // Default for unknown charts
    }
}
