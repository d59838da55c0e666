package com.peltanor.loadcompare.ui.dialogs;

import com.peltanor.loadcompare.core.service.ITestResultNameService;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * RenameTestResultDialog provides a modal dialog for editing test result custom names.
 * Features input validation with an inline error message.
 */
public class RenameTestResultDialog extends Dialog {
    
    /**
     * Maximum length for custom names
     */
    private static final int MAX_NAME_LENGTH = 255;
    
    /**
     * Minimum length for custom names
     */
    private static final int MIN_NAME_LENGTH = 1;
    
    private final String originalName;
    private final String currentCustomName;
    private final ITestResultNameService nameService;
    
    private Text nameText;
    /**
     * Null means "clear the custom name". It is also null after Cancel, so callers must check the
     * dialog result first.
     */
    private String newName;
    private Label errorLabel;
    
    /**
     * Creates a new dialog for renaming a test result
     * 
     * @param parentShell The parent shell
     * @param originalName The original test name
     * @param currentCustomName The current custom name (may be null)
     * @param nameService Name service for validation and operations
     */
    public RenameTestResultDialog(Shell parentShell, String originalName, String currentCustomName, ITestResultNameService nameService) {
        super(parentShell);
        this.originalName = originalName;
        this.currentCustomName = currentCustomName;
        this.nameService = nameService;
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Rename Test Result");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        // Two columns: a right-aligned caption and a value that takes the remaining width.
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        container.setLayout(layout);
        
        // Original name section
        Label originalLabel = new Label(container, SWT.NONE);
        originalLabel.setText("Original name:");
        originalLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        Label originalValue = new Label(container, SWT.NONE);
        originalValue.setText(originalName);
        originalValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Custom name section
        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText("New name:");
        nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        nameText = new Text(container, SWT.BORDER);
        GridData nameData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        nameData.widthHint = 300;
        nameText.setLayoutData(nameData);
        
        // Set initial text - use current custom name or original name
        if (currentCustomName != null) {
            nameText.setText(currentCustomName);
        } else {
            nameText.setText(originalName);
        }
        // Selecting the whole text lets typing replace the prefilled name at once.
        nameText.selectAll();
        
        // Add some spacing
        new Label(container, SWT.NONE); // Empty label for spacing
        
        // Error message area (initially empty)
        errorLabel = new Label(container, SWT.NONE);
        // System colors belong to the display and must not be disposed here.
        errorLabel.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
        GridData errorData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        errorLabel.setLayoutData(errorData);
        
        // Revalidate whenever the text changes
        nameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateInput();
            }
        });
        
        // Initial validation
        validateInput();
        
        // During this first validation the buttons are not created yet, so only the error label is
        // updated.
        return container;
    }
    
    /**
     * Validate the current input and update UI accordingly
     */
    private void validateInput() {
        String text = nameText.getText();
        String error = null;
        
        // All checks use the trimmed text, so a name of only spaces is rejected. 255 characters
        // plus surrounding spaces passes the length check.
        if (text == null || text.trim().isEmpty()) {
            error = "Name cannot be empty";
        } else if (text.trim().length() > MAX_NAME_LENGTH) {
            error = "Name cannot exceed " + MAX_NAME_LENGTH + " characters";
        } else if (!isValidName(text)) {
            error = "Name contains invalid characters";
        }
        
        // Update error message
        if (errorLabel != null && !errorLabel.isDisposed()) {
            errorLabel.setText(error != null ? error : "");
        }
        
        // Update OK button state
        if (getButton(Window.OK) != null) {
            // Window.OK has the same value as IDialogConstants.OK_ID, so this finds the Rename
            // button.
            getButton(Window.OK).setEnabled(error == null);
        }
    }
    
    /**
     * Check if the name is valid using the name service
     */
    private boolean isValidName(String name) {
        if (nameService != null) {
            // The service receives the untrimmed text.
            return nameService.isValidCustomName(name);
        }
        // Fallback validation
        String trimmed = name.trim();
        // This fallback repeats the length bounds that validateInput already checked, so it
        // returns true there.
        return trimmed.length() >= MIN_NAME_LENGTH && trimmed.length() <= MAX_NAME_LENGTH;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Create OK and Cancel buttons
        createButton(parent, IDialogConstants.OK_ID, "Rename", true);
        // Rename uses OK_ID so that okPressed handles it. Clear uses CLIENT_ID, which the base
        // class ignores, so buttonPressed handles it below.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        
        // Add Clear button to reset to original name
        createButton(parent, IDialogConstants.CLIENT_ID, "Clear Custom Name", false);
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        // Clear skips this class's okPressed, so newName stays null whatever the field holds.
        // Setting the text also fires the modify listener.
        if (buttonId == IDialogConstants.CLIENT_ID) {
            // Clear Custom Name button - reset to original name
            nameText.setText(originalName);
            newName = null; // Will signal to clear custom name
            super.okPressed();
        } else {
            super.buttonPressed(buttonId);
        }
    }
    
    @Override
    protected void okPressed() {
        // The trimmed text is stored, and it is compared with the untrimmed original name.
        String text = nameText.getText().trim();
        
        // If the text matches the original name, clear the custom name
        if (text.equals(originalName)) {
            newName = null;
        } else {
            newName = text;
        }
        
        super.okPressed();
    }
    
    /**
     * Get the new name entered by the user
     * 
     * @return The new custom name, or null if reset to original name
     */
    public String getNewName() {
        return newName;
    }
    
    /**
     * Show the dialog and return the result
     * 
     * @param shell Parent shell
     * @param originalName Original test name
     * @param currentCustomName Current custom name (may be null)
     * @param nameService Name service for validation
     * @return New name or null if reset to original, undefined if cancelled
     */
    public static String showRenameDialog(Shell shell, String originalName, String currentCustomName, ITestResultNameService nameService) {
        RenameTestResultDialog dialog = new RenameTestResultDialog(shell, originalName, currentCustomName, nameService);
        // open() blocks until the dialog closes.
        if (dialog.open() == Window.OK) {
            return dialog.getNewName();
        } else {
            // A static final field initialized before any call, so it is never null here.
            return undefined; // Special value to indicate cancellation
        }
    }
    
    /**
     * Special value to indicate dialog was cancelled
     */
    private static final String undefined = new String("undefined");
    
    /**
     * Check if the result from showRenameDialog indicates cancellation
     */
    public static boolean isCancelled(String result) {
        // Identity comparison is needed: a name typed as "undefined" is a different String
        // instance, so it is not treated as a cancellation.
        return result == undefined;
    }
}
