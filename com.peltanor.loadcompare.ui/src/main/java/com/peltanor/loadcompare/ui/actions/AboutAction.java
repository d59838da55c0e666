/*
 * Opens a modal About dialog over the active workbench window when the action runs. The nested
 * dialog lays out its area as a single column: an optional image from the shared image manager, a
 * 10-pixel spacer, then a wrapped block of product text, with only an OK button below. Any failure
 * while opening is printed to standard error and not passed on to the caller.
 */
package com.peltanor.loadcompare.ui.actions;

import com.peltanor.loadcompare.ui.managers.ImageManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action that displays the About dialog with racing car image and copyright information.
 */
public class AboutAction extends Action {
    /**
     * Constructs a new about action.
     */
    public AboutAction() {
        super("About WPLoadCompare...");
    }
    
    @Override
    public void run() {
        System.out.println("AboutAction: run() called!");
        try {
            // If no workbench window is active this returns null, and the getShell() call then
            // throws into the catch below.
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            System.out.println("AboutAction: Got workbench window: " + window);
            AboutDialog dialog = new AboutDialog(window.getShell());
            System.out.println("AboutAction: About to open dialog...");
            // JFace dialogs block on open by default, so the next line runs only after the user
            // closes the dialog.
            dialog.open();
            System.out.println("AboutAction: Dialog closed");
        } catch (Exception e) {
            // Catching every Exception means a failed About dialog never breaks the menu that
            // invoked it.
            System.err.println("AboutAction: Error opening dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Custom about dialog with image and copyright information.
     */
    private static class AboutDialog extends Dialog {
        /**
         * Constructs a new about dialog with the given parent shell.
         * 
         * @param parentShell the parent shell
         */
        public AboutDialog(Shell parentShell) {
            super(parentShell);
        }
        
        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("About WPLoadCompare");
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            // The superclass supplies the composite, and its layout is replaced here with one
            // column and 20-pixel margins so every widget stacks vertically.
            Composite container = (Composite) super.createDialogArea(parent);
            container.setLayout(GridLayoutFactory.swtDefaults()
                .numColumns(1)
                .margins(20, 20)
                .create());
            
            // Create image label
            Label imageLabel = new Label(container, SWT.CENTER);
            Image racingCarImage = ImageManager.getInstance().getAboutImage();
            // When no image is available the label is still created but stays empty and keeps
            // default layout data.
            if (racingCarImage != null) {
                imageLabel.setImage(racingCarImage);
            imageLabel.setLayoutData(GridDataFactory.fillDefaults()
                    .align(SWT.CENTER, SWT.CENTER)
                    .create());
            }
            
            // Create spacer
            Label spacer = new Label(container, SWT.NONE);
            // A height hint of 10 with default width makes this empty label a fixed vertical gap.
            spacer.setLayoutData(GridDataFactory.fillDefaults()
                .hint(SWT.DEFAULT, 10)
                .create());
            
            // Create text label
            Label textLabel = new Label(container, SWT.CENTER | SWT.WRAP);
            textLabel.setText(
                "WPLoadCompare\n" +
                "Example Software Load Test Comparison Tool\n\n" +
                "Copyright \u00a9 2025 Example Software Inc.\n" +
                "All rights reserved.\n\n" +
                "This software is designed for comparing and analyzing\n" +
                "load test results from Example Software test repositories.\n\n" +
                "Example Software Inc. - Accelerating the Web Since 1999"
            );
            
            // The 400-pixel width hint lets SWT.WRAP break lines at that width, so the label does
            // not widen to fit its longest line.
            textLabel.setLayoutData(GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .hint(400, SWT.DEFAULT)
                .create());
            
            return container;
        }
        
        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // OK is the sole and default button, so pressing Enter closes the dialog.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
