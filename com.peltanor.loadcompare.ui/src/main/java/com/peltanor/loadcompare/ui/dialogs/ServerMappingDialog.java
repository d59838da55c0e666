/*
 * Shows the anonymizer's current original-to-anonymized server name mapping in a resizable
 * two-column table, with a search box, column sorting and CSV export. createDialogArea builds the
 * search panel, table and button panel, and only then loads the mapping, because populateTable
 * writes into mappingTable. The mapping is cached in allMappings, so filtering rebuilds rows from
 * that cache while Refresh re-reads it from the anonymizer singleton. Sorting and export both work
 * on the rows currently in the table, so the filtered and sorted view is what gets exported.
 */
package com.peltanor.loadcompare.ui.dialogs;

import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to display and export all server name mappings (original → anonymized).
 * Provides a table view with columns for original and anonymized names.
 */
public class ServerMappingDialog extends Dialog {
    
    /**
     * Holds one row per entry, with column 0 the original name and column 1 the anonymized one;
     * sorting and export read their rows from here rather than from allMappings.
     */
    private Table mappingTable;
    private Text searchText;
    /**
     * Last mapping read by loadMappings; filterTable rebuilds the rows from it on every edit of
     * the search text, and it stays null until loadMappings first runs.
     */
    private Map<String, String> allMappings;
    
    public ServerMappingDialog(Shell parentShell) {
        super(parentShell);
        // Adds SWT.RESIZE to the inherited style so the window can be resized; the table's
        // grab-both GridData then takes up the extra space.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Name Mappings");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        
        // Search panel
        createSearchPanel(container);
        
        // Table
        createMappingTable(container);
        
        // Action buttons
        createButtonPanel(container);
        
        // Load mappings
        loadMappings();
        
        return container;
    }
    
    /**
     * Create the search panel for filtering mappings.
     */
    private void createSearchPanel(Composite parent) {
        Composite searchPanel = new Composite(parent, SWT.NONE);
        searchPanel.setLayout(new GridLayout(2, false));
        searchPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Label searchLabel = new Label(searchPanel, SWT.NONE);
        searchLabel.setText("Search:");
        
        searchText = new Text(searchPanel, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        searchText.setMessage("Filter server names...");
        // Every edit of the search text, including clearing it, re-runs filterTable, so the rows
        // follow the current filter.
        searchText.addModifyListener(e -> filterTable());
    }
    
    /**
     * Create the mapping table.
     */
    private void createMappingTable(Composite parent) {
        mappingTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | 
                                         SWT.V_SCROLL | SWT.H_SCROLL);
        mappingTable.setHeaderVisible(true);
        mappingTable.setLinesVisible(true);
        
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // These hints give the table a preferred 600 by 400 area, but getInitialSize still fixes
        // the window at 650 by 550.
        tableData.heightHint = 400;
        tableData.widthHint = 600;
        mappingTable.setLayoutData(tableData);
        
        // Column 1: Original Server Name
        TableColumn originalColumn = new TableColumn(mappingTable, SWT.NONE);
        originalColumn.setText("Original Server Name");
        originalColumn.setWidth(350);
        
        // Column 2: Anonymized Name
        TableColumn anonymizedColumn = new TableColumn(mappingTable, SWT.NONE);
        anonymizedColumn.setText("Anonymized Name");
        anonymizedColumn.setWidth(200);
        
        // Enable column sorting
        originalColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Each click on a header sorts ascending by that column; a second click sorts
                // ascending again rather than reversing.
                sortTable(0);
            }
        });
        
        anonymizedColumn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sortTable(1);
            }
        });
    }
    
    /**
     * Create the button panel.
     */
    private void createButtonPanel(Composite parent) {
        Composite buttonPanel = new Composite(parent, SWT.NONE);
        buttonPanel.setLayout(new GridLayout(3, false));
        buttonPanel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        
        // Mapping count label
        Label countLabel = new Label(buttonPanel, SWT.NONE);
        countLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        int count = ServerNameAnonymizer.getInstance().getCurrentMapping().size();
        // Pluralises the count: a size of 1 gives "Total: 1 mapping", while 0 or 3 give "Total: 0
        // mappings" or "Total: 3 mappings".
        countLabel.setText("Total: " + count + " mapping" + (count != 1 ? "s" : ""));
        
        // Export to CSV button
        Button exportButton = new Button(buttonPanel, SWT.PUSH);
        exportButton.setText("Export to CSV");
        exportButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportToCSV();
            }
        });
        
        // Refresh button
        Button refreshButton = new Button(buttonPanel, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Re-reads the mapping, replaces the cache that later filtering uses, and shows
                // every entry.
                loadMappings();
            }
        });
    }
    
    /**
     * Load all server name mappings.
     */
    private void loadMappings() {
        allMappings = ServerNameAnonymizer.getInstance().getCurrentMapping();
        populateTable(allMappings);
    }
    
    /**
     * Populate the table with mappings.
     */
    private void populateTable(Map<String, String> mappings) {
        // Clearing first makes each call replace the rows instead of appending, so repeated loads
        // never duplicate entries.
        mappingTable.removeAll();
        
        // Rows appear in the map's own iteration order; nothing here sorts them.
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            TableItem item = new TableItem(mappingTable, SWT.NONE);
            item.setText(0, entry.getKey());
            item.setText(1, entry.getValue());
        }
    }
    
    /**
     * Filter the table based on search text.
     */
    private void filterTable() {
        // Lower-casing both the filter and each name makes the match case-insensitive, so "web"
        // matches "WEB-01".
        String filter = searchText.getText().toLowerCase();
        
        // An empty filter restores every cached entry without running the match loop.
        if (filter.isEmpty()) {
            populateTable(allMappings);
            return;
        }
        
        // Filter and populate
        mappingTable.removeAll();
        for (Map.Entry<String, String> entry : allMappings.entrySet()) {
            // An entry is kept if the text occurs anywhere in either column.
            if (entry.getKey().toLowerCase().contains(filter) || 
                entry.getValue().toLowerCase().contains(filter)) {
                TableItem item = new TableItem(mappingTable, SWT.NONE);
                item.setText(0, entry.getKey());
                item.setText(1, entry.getValue());
            }
        }
    }
    
    /**
     * Sort table by column.
     */
    private void sortTable(int column) {
        // Sorts in place by swapping the text cells of adjacent items rather than moving TableItem
        // objects. String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        TableItem[] items = mappingTable.getItems();
        
        // Simple bubble sort
        for (int i = 0; i < items.length - 1; i++) {
            // After pass i, the largest i+1 values sit at the end, so the inner loop stops short
            // of them; for c, a, b the first pass gives a, b, c.
            for (int j = 0; j < items.length - i - 1; j++) {
                String val1 = items[j].getText(column);
                String val2 = items[j + 1].getText(column);
                
                // The strict greater-than leaves equal values where they are, so ties keep their
                // current relative order.
                if (val1.compareTo(val2) > 0) {
                    // Swap items
                    String[] texts1 = {items[j].getText(0), items[j].getText(1)};
                    String[] texts2 = {items[j + 1].getText(0), items[j + 1].getText(1)};
                    
                    items[j].setText(0, texts2[0]);
                    items[j].setText(1, texts2[1]);
                    items[j + 1].setText(0, texts1[0]);
                    items[j + 1].setText(1, texts1[1]);
                }
            }
        }
    }
    
    /**
     * Export mappings to CSV file.
     */
    private void exportToCSV() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.csv", "*.*" });
        dialog.setFilterNames(new String[] { "CSV Files", "All Files" });
        dialog.setFileName("server-mappings.csv");
        
        String fileName = dialog.open();
        // A null file name means the save dialog was cancelled, and in that case nothing is
        // written.
        if (fileName != null) {
            // try-with-resources closes the writer on success and on error. An IOException from
            // opening or writing is shown in an error box instead of propagating.
            try (FileWriter writer = new FileWriter(fileName)) {
                // Write header
                writer.write("Original Server Name,Anonymized Name\n");
                
                // Write data
                for (TableItem item : mappingTable.getItems()) {
                    // Writes the rows now shown, in display order, with each field wrapped in
                    // double quotes, as in "orig","anon".
                    writer.write("\"" + item.getText(0) + "\",\"" + item.getText(1) + "\"\n");
                }
                
                MessageDialog.openInformation(getShell(), "Export Complete",
                    "Server mappings have been exported to:\n" + fileName);
            } catch (IOException ex) {
                MessageDialog.openError(getShell(), "Export Failed",
                    "Failed to export mappings:\n" + ex.getMessage());
            }
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The bar holds a single default button with the OK id and the Close label, so clicking it
        // or pressing Enter closes the dialog with the OK return code.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
    
    @Override
    protected Point getInitialSize() {
        // This fixed size replaces the size that would otherwise be computed from the layout
        // hints.
        return new Point(650, 550);
    }
}
