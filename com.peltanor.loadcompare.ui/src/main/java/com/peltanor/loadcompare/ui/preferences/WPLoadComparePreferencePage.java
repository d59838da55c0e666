/*
 * Shows a workbench preference page with two checkboxes backed by the plugin's preference store
 * under the keys "ui.showAboutOnStartup" and "server.anonymize", plus an indented panel that
 * reports how many server name mappings the ServerNameAnonymizer singleton holds, with buttons to
 * view or clear them. The checkbox values are read from the store when the contents are built,
 * written back only in performOk and reset to the store defaults in performDefaults. The panel's
 * enabled state follows the anonymize checkbox. Mapping changes made through the panel act on the
 * singleton at once, separate from OK or Cancel.
 */
package com.peltanor.loadcompare.ui.preferences;

import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.dialogs.ServerMappingDialog;
import com.peltanor.loadcompare.ui.utils.DialogColorManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for WPLoadAnalyzer-AI application general settings.
 * 
 * This preference page provides options for:
 * - Show About dialog on startup
 * - Server name anonymization settings
 * - Server mapping management
 */
public class WPLoadComparePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    
    /**
     * These widgets exist only after createContents has run, and performOk and performDefaults
     * read the two checkboxes directly, so both depend on that call having happened first.
     */
    private Button showAboutCheckbox;
    private Button anonymizeCheckbox;
    private Label mappingCountLabel;
    private Button viewMappingsButton;
    private Button clearMappingsButton;
    
    /**
     * Default constructor
     */
    public WPLoadComparePreferencePage() {
        super();
        // The store is set here, before any UI exists, so that every later getPreferenceStore call
        // in this page returns the plugin's store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Configure general settings for the WPLoadAnalyzer-AI application.");
    }
    
    @Override
    protected Control createContents(Composite parent) {
        // Create main container
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Apply light theme to ensure readability
        DialogColorManager.applyLightThemeToComposite(composite);
        
        IPreferenceStore store = getPreferenceStore();
        
        // Show About on startup checkbox
        showAboutCheckbox = new Button(composite, SWT.CHECK);
        showAboutCheckbox.setText("Show About dialog when application starts");
        // The checkbox starts from the stored value; for a boolean key with no stored value and no
        // registered default, IPreferenceStore returns false.
        showAboutCheckbox.setSelection(store.getBoolean("ui.showAboutOnStartup"));
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        showAboutCheckbox.setLayoutData(gd);
        
        // Anonymize server names checkbox
        anonymizeCheckbox = new Button(composite, SWT.CHECK);
        anonymizeCheckbox.setText("Anonymize server names in charts and AI analysis");
        anonymizeCheckbox.setSelection(store.getBoolean("server.anonymize"));
        gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        anonymizeCheckbox.setLayoutData(gd);
        
        // Add listener to update mapping panel state
        anonymizeCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Toggling enables or disables the panel immediately, even though the preference
                // itself is not saved until OK.
                updateMappingPanelState();
            }
        });
        
        // Create mapping management panel
        createMappingInfoPanel(composite);
        
        // Set initial state
        updateMappingPanelState();
        
        // The panel is built before updateMappingPanelState runs, so its widgets already exist and
        // receive the initial enabled state instead of being skipped by the null checks.
        return composite;
    }
    
    /**
     * Create the mapping information panel with label and action buttons
     */
    private void createMappingInfoPanel(Composite parent) {
        Composite mappingPanel = new Composite(parent, SWT.NONE);
        // Three columns place the count label, the View button and the Clear button on one row,
        // and the 20-pixel left margin indents the row under the anonymize checkbox.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginLeft = 20; // Indent the panel
        mappingPanel.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        mappingPanel.setLayoutData(gd);
        
        // Mapping count label
        mappingCountLabel = new Label(mappingPanel, SWT.NONE);
        // The label is filled as soon as it is created, so it shows the current mapping count when
        // the page first opens.
        updateMappingCountLabel();
        // The label takes the spare horizontal space, which pushes the two buttons to the right.
        mappingCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // View mappings button
        viewMappingsButton = new Button(mappingPanel, SWT.PUSH);
        viewMappingsButton.setText("View Mappings");
        viewMappingsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openMappingDialog();
            }
        });
        
        // Clear all mappings button
        clearMappingsButton = new Button(mappingPanel, SWT.PUSH);
        clearMappingsButton.setText("Clear All");
        clearMappingsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                clearAllMappings();
            }
        });
    }
    
    /**
     * Update the mapping count label
     */
    private void updateMappingCountLabel() {
        if (mappingCountLabel != null && !mappingCountLabel.isDisposed()) {
            // The count is the size of the singleton's current mapping; for example, 0 gives "No
            // server mappings", 1 gives "1 server mapped" and 3 gives "3 servers mapped".
            int count = ServerNameAnonymizer.getInstance().getCurrentMapping().size();
            String text;
            if (count == 0) {
                text = "No server mappings";
            } else if (count == 1) {
                text = "1 server mapped";
            } else {
                text = count + " servers mapped";
            }
            // The text length changes with the count, so the parent is laid out again after the
            // text is set; otherwise the new text can be clipped to the old width.
            mappingCountLabel.setText(text);
            // Force update the label's parent to ensure it refreshes
            mappingCountLabel.getParent().layout();
        }
    }
    
    /**
     * Update the mapping panel enabled state based on anonymization checkbox
     */
    private void updateMappingPanelState() {
        // The state comes from the checkbox widget rather than the store, so it follows unsaved
        // toggles and the reset done in performDefaults.
        boolean isEnabled = anonymizeCheckbox.getSelection();
        if (mappingCountLabel != null && !mappingCountLabel.isDisposed()) {
            mappingCountLabel.setEnabled(isEnabled);
        }
        if (viewMappingsButton != null && !viewMappingsButton.isDisposed()) {
            viewMappingsButton.setEnabled(isEnabled);
        }
        if (clearMappingsButton != null && !clearMappingsButton.isDisposed()) {
            clearMappingsButton.setEnabled(isEnabled);
        }
    }
    
    /**
     * Open the server mapping dialog
     */
    private void openMappingDialog() {
        ServerMappingDialog dialog = new ServerMappingDialog(getShell());
        // The count is read again after open returns, so any mapping changes made in the dialog
        // appear on the page.
        dialog.open();
        // Update the label after dialog closes
        updateMappingCountLabel();
    }
    
    /**
     * Clear all server mappings with confirmation
     */
    private void clearAllMappings() {
        // Confirm with user
        if (MessageDialog.openConfirm(
                getShell(),
                "Clear All Mappings",
                "Are you sure you want to clear all server name mappings?\n\n" +
                "This will reset all anonymized names and cannot be undone.")) {
            
            // Clear all mappings
            ServerNameAnonymizer.getInstance().clearMappings();
            // The clear has already reached the singleton at this point, and pressing Cancel on
            // the preference page does not restore the mappings.
            updateMappingCountLabel();
        }
    }
    
    @Override
    public boolean performOk() {
        // Save preferences
        IPreferenceStore store = getPreferenceStore();
        // This is the only place the page writes to the store, so checkbox changes are lost if the
        // page is closed with Cancel.
        store.setValue("ui.showAboutOnStartup", 
                      showAboutCheckbox.getSelection());
        store.setValue("server.anonymize",
                      anonymizeCheckbox.getSelection());
        
        return super.performOk();
    }
    
    @Override
    protected void performDefaults() {
        // Restore default values
        IPreferenceStore store = getPreferenceStore();
        // getDefaultBoolean reads the store's default layer, and only the widgets change here; the
        // stored value stays unchanged until performOk.
        showAboutCheckbox.setSelection(
            store.getDefaultBoolean("ui.showAboutOnStartup"));
        anonymizeCheckbox.setSelection(
            store.getDefaultBoolean("server.anonymize"));
        // Setting a selection from code does not fire SWT selection listeners, so the panel state
        // has to be refreshed explicitly here.
        updateMappingPanelState();
        
        super.performDefaults();
    }
    
    /**
     * The store is already set in the constructor, so there is nothing to prepare from the
     * workbench.
     */
    @Override
    public void init(IWorkbench workbench) {
        // Nothing to initialize
    }
}
