/*
 * Serves report support files from the class path. fileExists and writeContent both look up
 * /templates/ plus the resource name through this class, so a name that fileExists accepts is one
 * that writeContent can open. getMimeType guesses the type from the name's extension. equals and
 * hashCode use only the name, so two instances for one file count as one entry in a set or map.
 */
package com.peltanor.loadcompare.report.builder;

import com.peltanor.loadcompare.report.api.IReport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Objects;

/**
 * A support file of the report (style sheet, script, image, template) served from the
 * class path folder /templates, the same folder the report templates are loaded from.
 * The resource name is the file name inside that folder.
 */
public class FileResource extends ReportResource {

    private static final String FOLDER = "/templates/";

    public FileResource(IReport report, String filename) {
        super(report, filename);
    }

    /**
     * Checks whether a support file is present in the /templates folder.
     */
    public static boolean fileExists(String filename) {
        return FileResource.class.getResource(FOLDER + filename) != null;
    }

    /**
     * The MIME type known for the file extension, e.g. text/css or image/png; application/octet-stream
     * for unknown extensions.
     */
    @Override
    public String getMimeType() {
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(getName());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Copies the file unchanged to the stream.
     */
    @Override
    public void writeContent(OutputStream outputstream) throws IOException {
        try (InputStream in = FileResource.class.getResourceAsStream(FOLDER + getName())) {
            // A null resource is allowed in try-with-resources and is simply not closed, so a
            // missing file is reported here as FileNotFoundException rather than as a
            // NullPointerException later.
            if (in == null) {
                throw new FileNotFoundException("Report file not found: " + FOLDER + getName());
            }
            // The caller's stream is left open; only the input is closed.
            in.transferTo(outputstream);
        }
    }

    /**
     * Two file resources are equal if they serve the same file.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FileResource) {
            return Objects.equals(getName(), ((FileResource) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getName());
    }
}
