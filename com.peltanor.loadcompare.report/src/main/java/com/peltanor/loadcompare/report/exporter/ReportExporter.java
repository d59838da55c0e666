package com.peltanor.loadcompare.report.exporter;

import com.peltanor.loadcompare.report.api.IReport;
import com.peltanor.loadcompare.report.api.IReportResource;
import com.peltanor.loadcompare.report.api.IReportResourceManager;
import com.peltanor.loadcompare.report.api.IReportSection;
import com.peltanor.loadcompare.report.builder.CompoundReport;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.builder.RootSection;

import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Report exporter for HTML and ZIP output
 * Handles the final output generation from the in-memory report structure
 */
public class ReportExporter {

    private final IReport report;
    private final IReportResourceManager resourceManager;

    public ReportExporter(IReport report) {
        this.report = report;
        this.resourceManager = report.getResourceManager();
    }

    /**
     * Export report to HTML directory structure
     *
     * @param outputDir Target directory
     * @throws IOException if export fails
     */
    public void exportToHTML(File outputDir) throws IOException {
        // Create directory if not exists
        if (!outputDir.exists()) {
            // index.html links css/report.css relatively, so exportCSS must write under this same
            // outputDir.
            outputDir.mkdirs();
        }

        // Export main HTML file
        File htmlFile = new File(outputDir, "index.html");
        try (PrintWriter writer = new PrintWriter(htmlFile, StandardCharsets.UTF_8)) {
            // Create a simple HTML structure
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<title>" + report.getName() + "</title>");
            writer.println("<meta charset=\"UTF-8\">");
            writer.println("<link rel=\"stylesheet\" href=\"css/report.css\">");
            writer.println("</head>");
            writer.println("<body>");

            // Get root section and export it
            if (report instanceof CompoundReport) {
                CompoundReport compoundReport = (CompoundReport) report;

                IReportSection rootSection = compoundReport.getRootSection();
                if (rootSection != null) {
                    exportSection(writer, rootSection);
                }
            }

            writer.println("</body>");
            writer.println("</html>");
        }

        // Export resources
        exportResources(outputDir);

        // Export CSS
        exportCSS(outputDir);
    }

    /**
     * Export a section to HTML: the root renders its header, its own template, its content
     * sections and its footer; a content section renders its template with its data
     */
    private void exportSection(PrintWriter writer, IReportSection section) throws IOException {
        // The section ID goes into the id attribute, so the root's menu can link to it.
        writer.println("<div class=\"section\" id=\"" + section.getID() + "\">");

        if (section instanceof RootSection) {
            RootSection root = (RootSection) section;
            if (root.getHeaderSection() != null) {
                writer.println(render(root.getHeaderSection()));
            }
            writer.println(render(root));
            for (IReportSection child : root.getChildSections()) {
                exportSection(writer, child);
            }
            if (root.getFooterSection() != null) {
                writer.println(render(root.getFooterSection()));
            }
        } else {
            try {
                writer.println(((CompoundSection) section).renderToHtml());
            } catch (TemplateException e) {
                throw new IOException("Failed to render section: " + section.getID(), e);
            }
        }

        writer.println("</div>");
    }

    /**
     * Render a section through its own template (ReportSection.render)
     */
    private String render(IReportSection section) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section.render(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Export all resources to directory
     */
    private void exportResources(File outputDir) throws IOException {
        File resourceDir = new File(outputDir, "resources");
        if (!resourceDir.exists()) {
            resourceDir.mkdirs();
        }

        // Export all resources
        Map<String, IReportResource> resources = resourceManager.getAllResources();
        // Each resource becomes a file under resources/. The first failing resource aborts the
        // export, and files already written stay on disk.
        for (Map.Entry<String, IReportResource> entry : resources.entrySet()) {
            IReportResource resource = entry.getValue();
            // Written under the resource's file name, the name the templates link to.
            File resourceFile = new File(resourceDir, resource.getName());
            try {
                resource.writeContent(resourceFile);
            } catch (Exception e) {
                // Any exception, including runtime ones, is rethrown as IOException with the
                // resource key in its message.
                throw new IOException("Failed to export resource: " + entry.getKey(), e);
            }
        }
    }

    /**
     * Export CSS file
     */
    private void exportCSS(File outputDir) throws IOException {
        File cssDir = new File(outputDir, "css");
        if (!cssDir.exists()) {
            cssDir.mkdirs();
        }

        File cssFile = new File(cssDir, "report.css");
        // report.css is rewritten on every export.
        try (PrintWriter writer = new PrintWriter(cssFile)) {
            writer.println("/* Report CSS */");
            writer.println("body { font-family: Arial, sans-serif; margin: 20px; }");
            writer.println("h1, h2, h3 { color: #333; }");
            writer.println(".section { margin-bottom: 20px; padding: 10px; border: 1px solid #ddd; }");
            writer.println("table { border-collapse: collapse; width: 100%; }");
            writer.println("th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }");
            writer.println("th { background-color: #f2f2f2; }");
            writer.println(".chart { margin: 20px 0; }");
        }
    }

    /**
     * Export to ZIP file containing HTML directory
     *
     * @param zipFile Target ZIP file
     * @throws IOException if export fails
     */
    public void exportToZIP(File zipFile) throws IOException {
        // Create temp directory
        Path tempDir = Files.createTempDirectory("report-export");
        File tempDirFile = tempDir.toFile();

        // The finally block removes the temp directory even when export or zipping fails. In that
        // case the ZIP may be left partial.
        try {
            // Export to temp directory
            exportToHTML(tempDirFile);

            // Create ZIP
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                // Entry names start with the generated temp directory name, for example
                // "report-export123/index.html", so the archive unpacks into one folder.
                addToZip(tempDirFile, tempDirFile.getName(), zos);
            }
        } finally {
            // Clean up temp directory
            deleteDirectory(tempDirFile);
        }
    }

    /**
     * Add file or directory to ZIP
     */
    private void addToZip(File file, String entryName, ZipOutputStream zos) throws IOException {
        // Directories get no entries of their own, so empty directories are absent from the
        // archive. A null listing (I/O error) is skipped.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(child, entryName + "/" + child.getName(), zos);
                }
            }
        } else {
            // ZIP entry names always use "/" as the separator, whatever the platform.
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            Files.copy(file.toPath(), zos);
            zos.closeEntry();
        }
    }

    /**
     * Delete directory recursively
     */
    private void deleteDirectory(File dir) {
        // Delete results are ignored, so undeletable files remain without any error.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Export to PDF (not supported)
     *
     * @param pdfFile Target PDF file
     * @throws IOException if export fails
     */
    public void exportToPDF(File pdfFile) throws IOException {
        throw new UnsupportedOperationException("PDF export not yet implemented");
    }
}
