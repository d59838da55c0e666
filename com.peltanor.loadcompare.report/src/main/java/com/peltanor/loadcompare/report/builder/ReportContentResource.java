package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportSection;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Represents the HTML content of a report section as a resource.
 * This resource generates the HTML output for a section.
 */
public class ReportContentResource extends ReportResource {
    
    private final IReportSection section;
    
    public ReportContentResource(IReport report, IReportSection section, String resourceId) {
        super(report, resourceId);
        this.section = section;
    }
    
    /**
     * Returns the MIME type for HTML content.
     */
    @Override
    public String getMimeType() {
        return "text/html";
    }
    
    /**
     * Returns the content type with UTF-8 charset encoding.
     */
    @Override
    public String getContentType() {
        // Always UTF-8, matching the writer below.
        return getMimeType() + "; charset=UTF-8";
    }
    
    /**
     * Writes the section content to the output stream using UTF-8 encoding.
     */
    @Override
    public void writeContent(OutputStream out) throws IOException {
        // Write UTF-8 BOM to help browsers detect encoding
        out.write(0xEF);
        out.write(0xBB);
        out.write(0xBF);
        
        // The BOM bytes go straight to out before the writer exists, so they precede all text.
        // Closing the writer also closes out, which marks end of stream for a reader on the other
        // side.
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            // For now, just write a simple HTML structure
            writer.write("<!DOCTYPE html>\n");
            writer.write("<html>\n");
            writer.write("<head>\n");
            writer.write("<meta charset=\"UTF-8\">\n");
            writer.write("<title>" + escapeHtml(section.getSectionTitle()) + "</title>\n");
            writer.write("</head>\n");
            writer.write("<body>\n");
            writer.write("<h1>" + escapeHtml(section.getSectionTitle()) + "</h1>\n");
            writer.write("<p>Section ID: " + escapeHtml(section.getID()) + "</p>\n");
            writer.write("<!-- Section content would be rendered here -->\n");
            writer.write("</body>\n");
            writer.write("</html>\n");
            writer.flush();
        }
    }
    
    /**
     * Escapes HTML special characters; null becomes "null".
     */
    private static String escapeHtml(String text) {
        // "&" is replaced first so the ampersands in entities added afterwards are not escaped
        // again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * Two content resources are equal if their sections are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ReportContentResource) {
            ReportContentResource other = (ReportContentResource) obj;
            // Equality and hashCode follow the section, so resources with different ids for the
            // same section are equal.
            return section.equals(other.section);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return section.hashCode();
    }
    
    /**
     * Get the section associated with this content resource.
     * @return the section
     */
    public IReportSection getSection() {
        return section;
    }
}
