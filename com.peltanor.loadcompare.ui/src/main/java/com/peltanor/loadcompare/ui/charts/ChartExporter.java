package com.peltanor.loadcompare.ui.charts;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Handles chart export functionality to various formats.
 * Supports PNG, JPEG and SVG export with customizable dimensions.
 */
public class ChartExporter {
    
    /**
     * exportToImage lowercases its argument before looking it up, so entries must stay lowercase.
     * "PNG" and "Jpg" are accepted.
     */
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList("png", "jpeg", "jpg", "svg");
    
    /**
     * Export chart to PNG format.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param width the image width
     * @param height the image height
     * @throws IOException if export fails
     */
    public void exportToPNG(JFreeChart chart, File outputFile, int width, int height) throws IOException {
        // Validation must run before getParentFile so that a null file raises
        // IllegalArgumentException, not NullPointerException.
        validateInputs(chart, outputFile, width, height);
        
        // Ensure output directory exists
        File parentDir = outputFile.getParentFile();
        // A bare file name has no parent and is written relative to the working directory. The
        // result of mkdirs is ignored, so a directory that cannot be created surfaces as an
        // IOException from the write.
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        
        ChartUtilities.saveChartAsPNG(outputFile, chart, width, height);
    }
    
    /**
     * Export chart to JPEG format.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param width the image width
     * @param height the image height
     * @throws IOException if export fails
     */
    public void exportToJPEG(JFreeChart chart, File outputFile, int width, int height) throws IOException {
        // The default JPEG quality is 0.9.
        exportToJPEG(chart, outputFile, width, height, 0.9f);
    }
    
    /**
     * Export chart to JPEG format with quality setting.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param width the image width
     * @param height the image height
     * @param quality the JPEG quality (0.0-1.0)
     * @throws IOException if export fails
     */
    public void exportToJPEG(JFreeChart chart, File outputFile, int width, int height, float quality) throws IOException {
        validateInputs(chart, outputFile, width, height);
        
        // Ensure output directory exists
        File parentDir = outputFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        
        ChartUtilities.saveChartAsJPEG(outputFile, quality, chart, width, height);
    }
    
    /**
     * Export chart to SVG format.
     * Note: This is a basic implementation that writes only the title and a placeholder frame.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param width the image width
     * @param height the image height
     * @throws IOException if export fails
     */
    public void exportToSVG(JFreeChart chart, File outputFile, int width, int height) throws IOException {
        validateInputs(chart, outputFile, width, height);
        // Ensure output directory exists
        File parentDir = outputFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        
        String svgContent = createSimpleSVG(chart, width, height);
        // Files.writeString encodes as UTF-8, matching the XML declaration, and replaces any
        // existing file.
        Files.writeString(outputFile.toPath(), svgContent);
    }
    
    /**
     * Export chart to image in the given format.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param width the image width
     * @param height the image height
     * @param format the image format
     * @throws IOException if export fails
     */
    public void exportToImage(JFreeChart chart, File outputFile, int width, int height, String format) throws IOException {
        validateInputs(chart, outputFile, width, height);
        
        // The format is lowercased before the check. A null format throws NullPointerException
        // here, not IllegalArgumentException.
        if (!SUPPORTED_FORMATS.contains(format.toLowerCase())) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        
        switch (format.toLowerCase()) {
            case "png":
                exportToPNG(chart, outputFile, width, height);
                break;
            case "jpeg":
            case "jpg":
                exportToJPEG(chart, outputFile, width, height);
                break;
            case "svg":
                exportToSVG(chart, outputFile, width, height);
                break;
            default:
                throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }
    
    /**
     * Export multiple charts as a batch operation.
     * 
     * @param charts the list of charts to export
     * @param outputDir the output directory
     * @param baseFilename the base filename for charts
     * @param width the image width
     * @param height the image height
     * @param format the image format
     * @return list of exported files
     * @throws IOException if export fails
     */
    public List<File> exportMultipleCharts(List<JFreeChart> charts, File outputDir, String baseFilename, 
                                         int width, int height, String format) throws IOException {
        if (charts == null || charts.isEmpty()) {
            throw new IllegalArgumentException("Charts list cannot be null or empty");
        }
        
        // outputDir must not be null. The mkdirs result is ignored, as in the single-file exports.
        outputDir.mkdirs();
        List<File> exportedFiles = new ArrayList<>();
        
        for (int i = 0; i < charts.size(); i++) {
            // The extension uses format exactly as passed, not lowercased, and numbering starts at
            // 1: base "chart" with "png" gives chart-1.png, chart-2.png, and so on.
            String filename = String.format("%s-%d.%s", baseFilename, i + 1, format);
            File outputFile = new File(outputDir, filename);
            
            // An exception on one chart stops the batch. Files already written stay on disk, and
            // no list is returned.
            exportToImage(charts.get(i), outputFile, width, height, format);
            exportedFiles.add(outputFile);
        }
        
        return exportedFiles;
    }
    
    /**
     * Export chart to clipboard as image.
     * 
     * @param chart the chart to export
     * @param width the image width
     * @param height the image height
     */
    public void exportToClipboard(JFreeChart chart, int width, int height) {
        if (chart == null) {
            throw new IllegalArgumentException("Chart cannot be null");
        }
        
        // Width and height are not validated on this path; only the null chart is rejected.
        BufferedImage image = chart.createBufferedImage(width, height);

        // Use system clipboard
        TransferableImage transferable = new TransferableImage(image);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // A null owner means no lostOwnership callback. On a headless JVM, getSystemClipboard
        // throws HeadlessException.
        toolkit.getSystemClipboard().setContents(transferable, null);
    }
    
    /**
     * Export chart with custom settings.
     * 
     * @param chart the chart to export
     * @param outputFile the output file
     * @param settings the export settings
     * @throws IOException if export fails
     */
    public void exportWithSettings(JFreeChart chart, File outputFile, ChartExportSettings settings) throws IOException {
        if (settings == null) {
            throw new IllegalArgumentException("Settings cannot be null");
        }
        
        // Apply settings to chart
        if (settings.isAntiAlias()) {
            // This only switches anti-aliasing on, and it changes the caller's chart. A false
            // setting leaves the chart as it was.
            chart.setAntiAlias(true);
        }
        
        // Export based on format
        if ("jpeg".equalsIgnoreCase(settings.getFormat()) || "jpg".equalsIgnoreCase(settings.getFormat())) {
            // JPEG is routed here so the quality from settings is used. exportToImage would apply
            // the 0.9 default, and other formats ignore quality.
            exportToJPEG(chart, outputFile, settings.getWidth(), settings.getHeight(), settings.getQuality());
        } else {
            exportToImage(chart, outputFile, settings.getWidth(), settings.getHeight(), settings.getFormat());
        }
    }
    
    /**
     * Get supported export formats.
     * 
     * @return list of supported formats
     */
    public List<String> getSupportedFormats() {
        // A copy is returned so callers cannot set() entries in the shared list that exportToImage
        // checks against.
        return new ArrayList<>(SUPPORTED_FORMATS);
    }
    
    /**
     * Validate export inputs.
     */
    private void validateInputs(JFreeChart chart, File outputFile, int width, int height) {
        // The order of the checks decides which message is reported when several inputs are bad.
        if (chart == null) {
            throw new IllegalArgumentException("Chart cannot be null");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file cannot be null");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width and height must be positive");
        }
    }
    
    /**
     * Create a simple SVG representation of the chart.
     * Note: This is a very basic implementation with only the title and a placeholder frame.
     */
    private String createSimpleSVG(JFreeChart chart, int width, int height) {
        StringBuilder svg = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        svg.append("<svg width=\"").append(width).append("\" height=\"").append(height)
           .append("\" xmlns=\"http://www.w3.org/2000/svg\">\n");
        
        // Add basic chart title if available
        if (chart.getTitle() != null) {
            // Integer division centers the title: width 801 gives x=400.
            svg.append("  <text x=\"").append(width/2).append("\" y=\"30\" ")
               .append("text-anchor=\"middle\" font-size=\"16\" font-weight=\"bold\">")
               .append(escapeXml(chart.getTitle().getText())).append("</text>\n");
        }
        
        // Add placeholder for chart content
        svg.append("  <rect x=\"50\" y=\"50\" width=\"").append(width-100)
           .append("\" height=\"").append(height-100)
           .append("\" fill=\"none\" stroke=\"#333\" stroke-width=\"1\"/>\n");
        
        // The frame is inset 50 px on each side: 800x600 gives a 700x500 rect at (50,50), and this
        // label sits at its center, (400,300).
        svg.append("  <text x=\"").append(width/2).append("\" y=\"").append(height/2)
           .append("\" text-anchor=\"middle\" font-size=\"12\">")
           .append("Chart content would be rendered here")
           .append("</text>\n");
        
        svg.append("</svg>");
        return svg.toString();
    }
    
    /**
     * Escape XML special characters so text can be embedded in SVG markup.
     */
    private String escapeXml(String text) {
        // A null title text yields null, which StringBuilder.append writes as the text "null".
        if (text == null) {
            return text;
        }
        // "&" must be replaced first; otherwise the "&" in "&lt;" would be escaped again into
        // "&amp;lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }
    
    /**
     * Helper class for transferring images to clipboard.
     */
    private static class TransferableImage implements Transferable {
        private final Image image;
        
        public TransferableImage(Image image) {
            this.image = image;
        }
        
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Only imageFlavor is offered, so paste targets that need other flavors receive
            // nothing.
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }
        
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }
        
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
