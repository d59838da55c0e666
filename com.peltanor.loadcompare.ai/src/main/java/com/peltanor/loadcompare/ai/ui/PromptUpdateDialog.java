/*
 * Shows a dialog that tells the user a newer bundled AI prompt exists and records which update
 * action they pick. The constructor reads the update info from AIContextFileManager. The dialog
 * area and button bar are both built from that info. buttonPressed maps each button to a
 * PromptVersionManager.UpdateAction and, for every button except View Differences, sets the return
 * code and closes. showAndApply checks that an update is available, opens the dialog, and passes
 * an action chosen with an OK return code to AIContextFileManager.applyUpdate.
 */
package com.peltanor.loadcompare.ai.ui;

import com.peltanor.loadcompare.ai.config.AIContextFileManager;
import com.peltanor.loadcompare.ai.config.PromptVersionManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for prompt update notifications and merge operations.
 */
public class PromptUpdateDialog extends Dialog {
    
    /**
     * Read once in the constructor; the dialog area and the button bar both use this one object
     * instead of asking the manager again.
     */
    private AIContextFileManager.UpdateInfo updateInfo;
    /**
     * Null until an action button is pressed. Cancel does not reset it, so after View Differences
     * followed by Cancel it still holds VIEW_DIFF.
     */
    private PromptVersionManager.UpdateAction selectedAction;
    
    public PromptUpdateDialog(Shell parentShell) {
        super(parentShell);
        // showAndApply checks update status with its own getUpdateInfo call before constructing,
        // so the dialog renders the object returned by this second call.
        this.updateInfo = AIContextFileManager.getUpdateInfo();
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("AI Prompt Update Available");
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        
        // Two columns, a caption label and its value; the separator and description text span both
        // columns.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        container.setLayout(layout);
        
        // Update status
        Label statusLabel = new Label(container, SWT.NONE);
        statusLabel.setText("Update Status:");
        statusLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        Label statusValue = new Label(container, SWT.NONE);
        statusValue.setText(updateInfo.getStatus().getMessage());
        statusValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Current version
        Label currentLabel = new Label(container, SWT.NONE);
        currentLabel.setText("Your Version:");
        currentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        Label currentValue = new Label(container, SWT.NONE);
        // A null user version shows as "unversioned"; a customized prompt gets a suffix, so "2"
        // becomes "2 (customized)".
        String currentVersion = updateInfo.getUserVersion() != null ? updateInfo.getUserVersion() : "unversioned";
        if (updateInfo.isCustomized()) {
            currentVersion += " (customized)";
        }
        currentValue.setText(currentVersion);
        currentValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // New version
        Label newLabel = new Label(container, SWT.NONE);
        newLabel.setText("New Version:");
        newLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        
        Label newValue = new Label(container, SWT.NONE);
        newValue.setText(updateInfo.getBundledVersion());
        newValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // Separator
        Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData sepData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Spans both columns so the separator runs under the caption and the value alike.
        sepData.horizontalSpan = 2;
        sepData.verticalIndent = 10;
        separator.setLayoutData(sepData);
        
        // Description
        Text infoText = new Text(container, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, true);
        infoData.horizontalSpan = 2;
        // Size hints for the wrapping read-only text; because it grabs space in both directions,
        // it can grow beyond them.
        infoData.widthHint = 500;
        infoData.heightHint = 120;
        infoText.setLayoutData(infoData);
        
        // Only the customized text lists Manual Merge, matching the button that
        // createButtonsForButtonBar adds only in that case.
        if (updateInfo.isCustomized()) {
            infoText.setText(
                "Your prompt file has been customized. The new version contains improvements " +
                "and updates that may benefit your analysis.\n\n" +
                "Options:\n" +
                "• Adopt New Version - Replace your current prompt (backup will be created)\n" +
                "• Keep Current - Continue using your customized version\n" +
                "• View Differences - Compare the two versions\n" +
                "• Manual Merge - Open files to merge changes manually"
            );
        } else {
            infoText.setText(
                "A new version of the AI analysis prompt is available with improvements and updates.\n\n" +
                "Options:\n" +
                "• Adopt New Version - Update to the latest version\n" +
                "• Keep Current - Continue using your current version\n" +
                "• View Differences - Compare the two versions"
            );
        }
        
        return container;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Action buttons appear only when an update is available; in any other status the dialog
        // offers only Cancel. Adopt New Version is the default button.
        if (updateInfo.getStatus() == PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE) {
            createButton(parent, IDialogConstants.OK_ID, "Adopt New Version", true);
            createButton(parent, IDialogConstants.NO_ID, "Keep Current", false);
            createButton(parent, IDialogConstants.DETAILS_ID, "View Differences", false);
            
            if (updateInfo.isCustomized()) {
                createButton(parent, IDialogConstants.HELP_ID, "Manual Merge", false);
            }
        }
        
        // Cancel button is always shown
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        switch (buttonId) {
            case IDialogConstants.OK_ID:
                selectedAction = PromptVersionManager.UpdateAction.ADOPT_NEW;
                setReturnCode(OK);
                close();
                break;
                
            case IDialogConstants.CANCEL_ID:
                // Leaves selectedAction unchanged; showAndApply ignores it because the return code
                // is not OK.
                setReturnCode(CANCEL);
                close();
                break;
                
            case IDialogConstants.NO_ID:
                // Keep Current closes with OK, so showAndApply still calls applyUpdate, passing
                // KEEP_CURRENT.
                selectedAction = PromptVersionManager.UpdateAction.KEEP_CURRENT;
                setReturnCode(OK);
                close();
                break;
                
            case IDialogConstants.DETAILS_ID:
                // The diff is applied right away from inside the dialog, and the dialog stays open
                // so the user can still choose an action afterward.
                selectedAction = PromptVersionManager.UpdateAction.VIEW_DIFF;
                AIContextFileManager.applyUpdate(selectedAction);
                // Don't close dialog for diff view
                break;
                
            case IDialogConstants.HELP_ID:
                // The help button ID is reused for Manual Merge; closing with OK makes
                // showAndApply apply MERGE_MANUAL.
                selectedAction = PromptVersionManager.UpdateAction.MERGE_MANUAL;
                setReturnCode(OK);
                close();
                break;
                
            default:
                // Any other ID, such as a window-close request, falls through to the standard
                // Dialog handling.
                super.buttonPressed(buttonId);
                break;
        }
    }
    
    /**
     * Get the action selected by the user.
     */
    public PromptVersionManager.UpdateAction getSelectedAction() {
        // Meaningful only together with an OK return code; otherwise it may be null or a leftover
        // VIEW_DIFF.
        return selectedAction;
    }
    
    /**
     * Show the dialog and apply the selected action.
     */
    public static boolean showAndApply(Shell parentShell) {
        AIContextFileManager.UpdateInfo info = AIContextFileManager.getUpdateInfo();
        // Returns false without showing anything when there is no update info or the status is not
        // UPDATE_AVAILABLE.
        if (info == null || info.getStatus() != PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE) {
            return false;
        }
        
        PromptUpdateDialog dialog = new PromptUpdateDialog(parentShell);
        // Only an OK return code leads to applying an action; the result of applyUpdate becomes
        // this method's result.
        if (dialog.open() == Dialog.OK) {
            PromptVersionManager.UpdateAction action = dialog.getSelectedAction();
            if (action != null) {
                return AIContextFileManager.applyUpdate(action);
            }
        }
        // Reached on Cancel, any non-OK close, or an OK close with no action selected.
        return false;
    }
}
