/*
 * Writes a two-dimensional string table out as CSV, TSV, HTML or Markdown files, or puts it on the
 * SWT clipboard as tab-separated text. Each exporter treats the array as rows of cells, writes
 * them in order, and closes its writer through try-with-resources. The first row is styled as a
 * header only in the HTML and Markdown output. CSV and HTML cells pass through the public escape
 * helpers, while TSV, Markdown and clipboard text carry cell values as they are. The class keeps
 * no state apart from a fixed list of format names, so the methods can be called in any order.
 */
package com.peltanor.loadcompare.ui.components.tables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class for exporting table data to various formats.
 */
public class TableExporter {
    
    /**
     * Shared by every instance, so it is handed out only as a copy from getSupportedFormats.
     */
    private static final String[] SUPPORTED_FORMATS = {
        "CSV", "TSV", "HTML", "Markdown"
    };
    
    /**
     * Export data to CSV format.
     */
    public void exportToCSV(String[][] data, File outputFile) throws IOException {
        // A null table becomes an empty one, so the output file is still created (or truncated)
        // and left empty.
        if (data == null) {
            data = new String[0][0];
        }
        
        // FileWriter replaces any existing file and encodes with the platform default charset, and
        // newLine writes the platform line separator.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String[] row : data) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) line.append(",");
                    // Rows may differ in length, and each row is written with only its own cells,
                    // so lines can hold different numbers of fields.
                    line.append(escapeCSV(row[i]));
                }
                writer.write(line.toString());
                writer.newLine();
            }
        }
    }
    
    /**
     * Export data to TSV format.
     */
    public void exportToTSV(String[][] data, File outputFile) throws IOException {
        if (data == null) {
            data = new String[0][0];
        }
        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String[] row : data) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) line.append("\t");
                    // Cells are not escaped, so a tab or newline inside a value is written into
                    // the output unchanged.
                    line.append(row[i] != null ? row[i] : "");
                }
                writer.write(line.toString());
                writer.newLine();
            }
        }
    }
    
    /**
     * Export data to HTML format.
     */
    public void exportToHTML(String[][] data, File outputFile, String title) throws IOException {
        if (data == null) {
            data = new String[0][0];
        }
        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write("<html>\n<head>\n");
            // A null title falls back to "Table Export", both here and in the heading below.
            writer.write("<title>" + escapeHTML(title != null ? title : "Table Export") + "</title>\n");
            writer.write("<style>\n");
            writer.write("table { border-collapse: collapse; width: 100%; }\n");
            writer.write("th, td { border: 1px solid #ddd; padding: 8px; text-align: left; }\n");
            writer.write("th { background-color: #f2f2f2; font-weight: bold; }\n");
            writer.write("tr:nth-child(even) { background-color: #f9f9f9; }\n");
            writer.write(".negative { color: green; }\n");
            writer.write(".positive { color: red; }\n");
            writer.write("</style>\n");
            writer.write("</head>\n<body>\n");
            writer.write("<h2>" + escapeHTML(title != null ? title : "Table Export") + "</h2>\n");
            writer.write("<table>\n");
            
            // Only the first row of the array becomes th cells, and every row after it is written
            // with td cells.
            boolean isHeader = true;
            for (String[] row : data) {
                writer.write("<tr>");
                for (int i = 0; i < row.length; i++) {
                    String tag = isHeader ? "th" : "td";
                    String value = row[i] != null ? row[i] : "";
                    String cssClass = "";
                    
                    // Apply color coding to percentage values in the last column
                    if (!isHeader && i == row.length - 1 && value.contains("%")) {
                        // For example, "-3.3%" in the last column gets class negative and "4.1%"
                        // gets class positive, while a last-column value without a percent sign
                        // gets no class.
                        if (value.startsWith("-")) {
                            cssClass = " class=\"negative\"";
                        } else if (!value.equals("N/A") && !value.equals("-")) {
                            cssClass = " class=\"positive\"";
                        }
                    }
                    
                    // The class is chosen from the raw value before escaping, and only the text is
                    // escaped.
                    writer.write("<" + tag + cssClass + ">" + escapeHTML(value) + "</" + tag + ">");
                }
                writer.write("</tr>\n");
                isHeader = false;
            }
            
            writer.write("</table>\n");
            writer.write("</body>\n</html>");
        }
    }
    
    /**
     * Export data to Markdown format.
     */
    public void exportToMarkdown(String[][] data, File outputFile) throws IOException {
        // An empty or null table is replaced by a one-cell header reading "No data", so the file
        // holds a header row, a separator and no data rows.
        if (data == null || data.length == 0) {
            data = new String[][]{{"No data"}};
        }
        
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            if (data.length > 0) {
                // Write header
                writer.write("| ");
                for (int i = 0; i < data[0].length; i++) {
                    writer.write(data[0][i] != null ? data[0][i] : "");
                    writer.write(" | ");
                }
                writer.newLine();
                
                // Write separator
                writer.write("|");
                // One dash segment per header column, as wide as its header cell; data rows with
                // more or fewer cells than the header are written as they stand.
                for (int i = 0; i < data[0].length; i++) {
                    // For example, the header "Metric" (6 characters) gives 8 dashes, which
                    // matches the width of "| Metric " with its surrounding spaces.
                    writer.write("-".repeat((data[0][i] != null ? data[0][i].length() : 0) + 2) + "|");
                }
                writer.newLine();
                
                // Write data rows
                for (int rowIndex = 1; rowIndex < data.length; rowIndex++) {
                    writer.write("| ");
                    for (int colIndex = 0; colIndex < data[rowIndex].length; colIndex++) {
                        writer.write(data[rowIndex][colIndex] != null ? data[rowIndex][colIndex] : "");
                        writer.write(" | ");
                    }
                    writer.newLine();
                }
            }
        }
    }
    
    /**
     * Copy data to system clipboard as tab-separated text.
     */
    public void copyToClipboard(String[][] data) {
        // Nothing is copied for a null or empty table, so the clipboard keeps what it held before.
        if (data == null || data.length == 0) {
            return;
        }
        
        StringBuilder text = new StringBuilder();
        
        // Convert to tab-separated format
        for (String[] row : data) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) {
                    text.append("\t");
                }
                text.append(row[i] != null ? row[i] : "");
            }
            text.append("\n");
        }
        
        // Copy to system clipboard
        Display display = Display.getCurrent();
        // getCurrent returns null off the UI thread, and in that case the default display is used.
        if (display == null) {
            display = Display.getDefault();
        }
        Clipboard clipboard = new Clipboard(display);
        try {
            TextTransfer textTransfer = TextTransfer.getInstance();
            clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { textTransfer });
        } finally {
            // The Clipboard holds native resources and is disposed even if setContents throws. The
            // copied text stays on the system clipboard after disposal.
            clipboard.dispose();
        }
    }
    
    /**
     * Get list of supported export formats.
     */
    public String[] getSupportedFormats() {
        // Returning a clone keeps callers from changing the shared array.
        return SUPPORTED_FORMATS.clone();
    }
    
    /**
     * Escape CSV field (add quotes if needed).
     */
    public String escapeCSV(String field) {
        // A null cell is exported as an empty field.
        if (field == null) {
            return "";
        }
        
        // Check if field needs quoting
        if (field.contains(",") || field.contains("\n") || field.contains("\"")) {
            // Escape quotes by doubling them
            field = field.replace("\"", "\"\"");
            // Add quotes around the field
            return "\"" + field + "\"";
        }
        
        // A field with a comma, newline or double quote has each quote doubled and the whole field
        // wrapped in quotes, so a"b,c becomes "a""b,c". Other fields are returned unchanged.
        return field;
    }
    
    /**
     * Escape HTML field (encode special characters).
     */
    public String escapeHTML(String text) {
        if (text == null) {
            // Like escapeCSV, a null value yields an empty string, so callers need no null check
            // of their own.
            return "";
        }
        
        // The ampersand is replaced first; doing it later would turn the entities just produced,
        // such as &lt;, into &amp;lt;.
        return text.replace("&", "&amp;")
                  .replace("<", "&lt;")
                  .replace(">", "&gt;")
                  .replace("\"", "&quot;")
                  .replace("'", "&#39;");
    }
    
}
