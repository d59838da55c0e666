/*
 * Wraps MessageDialog so its shell gets the light theme. The only entry point, openInformation,
 * builds a dialog with an OK button and blocks in open until the user closes it. The theme is
 * applied twice: in configureShell while the shell is still empty, and in create once the message
 * and buttons exist.
 */
package com.peltanor.loadcompare.ui.dialogs;

import com.peltanor.loadcompare.ui.utils.DialogColorManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog in the application's light theme: CSS styling is switched off for its shell
 * and the colours of DialogColorManager are applied, as the other dialogs of the application do.
 */
public class StyledMessageDialog extends MessageDialog {
    
    /**
     * Creates a styled message dialog.
     * 
     * @param parentShell The parent shell
     * @param title The dialog title
     * @param message The message text
     * @param dialogImageType One of the MessageDialog image kinds, e.g. INFORMATION
     * @param buttonLabels The button labels
     */
    private StyledMessageDialog(Shell parentShell, String title, String message, int dialogImageType,
            String... buttonLabels) {
        // null means no title image. The 0 makes the first button label the default button.
        super(parentShell, title, null, message, dialogImageType, 0, buttonLabels);
    }
    
    /**
     * Opens a styled information dialog with an OK button and waits until it is closed.
     * 
     * @param parent The parent shell
     * @param title The dialog title
     * @param message The message text
     */
    public static void openInformation(Shell parent, String title, String message) {
        // open blocks until the dialog closes. Its return code is dropped because OK is the only
        // choice.
        new StyledMessageDialog(parent, title, message, INFORMATION, IDialogConstants.OK_LABEL).open();
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Disable CSS styling so the theme does not repaint the shell over the light colours
        newShell.setData("org.eclipse.e4.ui.css.disabled", true);
        // Apply light theme
        DialogColorManager.applyLightTheme(newShell);
    }
    
    /**
     * The message area and button bar only exist after super.create(), so the theme is applied
     * again here to reach those widgets.
     */
    @Override
    public void create() {
        super.create();
        Shell shell = getShell();
        // The second pass is skipped if there is no shell or it is already disposed; SWT throws
        // when a disposed widget is used.
        if (shell != null && !shell.isDisposed()) {
            shell.setData("org.eclipse.e4.ui.css.disabled", true);
            DialogColorManager.applyLightTheme(shell);
        }
    }
}
