package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.managers.ImageManager;
import com.peltanor.loadcompare.ui.utils.DialogColorManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the application about dialog.
 * Shows a custom About dialog with an image and product information,
 * intercepting the default Eclipse About dialog.
 */
public class AboutHandler extends AbstractHandler {
    
    /**
     * Plugin preference key; shouldShowOnStartup reads it and setShowOnStartup writes it. An unset
     * key reads as whatever default the store holds for it, and true is returned only when reading
     * throws.
     */
    private static final String PREF_SHOW_ABOUT_ON_STARTUP = "ui.showAboutOnStartup";
    
    /**
     * Check if the about dialog should be shown on startup
     * @return true if the dialog should be shown, false otherwise
     */
    public static boolean shouldShowOnStartup() {
        // Any failure reading the store, including the plugin activator not being available, falls
        // back to showing the dialog so startup does not break.
        try {
            boolean showOnStartup = Activator.getDefault().getPreferenceStore()
                .getBoolean(PREF_SHOW_ABOUT_ON_STARTUP);
            System.out.println("AboutHandler.shouldShowOnStartup(): Preference value = " + showOnStartup);
            return showOnStartup;
        } catch (Exception e) {
            System.err.println("AboutHandler: Error reading startup preference, defaulting to true: " + e.getMessage());
            e.printStackTrace();
            return true; // Default to showing the dialog
        }
    }
    
    /**
     * Set whether the about dialog should be shown on startup
     * @param show true to show on startup, false to not show
     */
    public static void setShowOnStartup(boolean show) {
        // Errors are only printed, so the caller cannot tell whether the preference changed.
        try {
            Activator.getDefault().getPreferenceStore()
                .setValue(PREF_SHOW_ABOUT_ON_STARTUP, show);
            System.out.println("AboutHandler: Set showAboutOnStartup preference to: " + show);
        } catch (Exception e) {
            System.err.println("AboutHandler: Error saving startup preference: " + e.getMessage());
        }
    }
    
    /**
     * Dialog.open() blocks until the dialog closes, so the "closed" message prints only after the
     * user dismisses it. Every exception is caught here, including the one
     * getActiveWorkbenchWindowChecked throws when there is no active window, so this command never
     * reports failure.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        System.out.println("AboutHandler: execute() called - INTERCEPTING ECLIPSE ABOUT COMMAND!");
        
        try {
            // Get the active window
            IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
            System.out.println("AboutHandler: Got workbench window: " + window);
            
            // Create and open our custom About dialog instead of the Eclipse default
            AboutDialog dialog = new AboutDialog(window.getShell());
            System.out.println("AboutHandler: About to open our custom AboutDialog...");
            dialog.open();
            System.out.println("AboutHandler: Custom AboutDialog closed");
        } catch (Exception e) {
            System.err.println("AboutHandler: Error opening dialog: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Custom About Dialog with light color scheme and racing car image
     * that replaces the Eclipse default About dialog
     */
    public static class AboutDialog extends Dialog {
        private Button dontShowAgainCheckbox;
        
        /**
         * The parent shell is also what getInitialLocation centres on.
         */
        public AboutDialog(Shell parentShell) {
            super(parentShell);
        }
        
        /**
         * The CSS flag is set before the theme colours are applied so that e4 styling does not
         * repaint the shell over them.
         */
        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("About WPLoadAnalyzer-AI");
            // Apply light theme colors
            newShell.setBackground(newShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            
            // Disable CSS styling for this shell to prevent theme interference
            newShell.setData("org.eclipse.e4.ui.css.disabled", true);
            
            // Use the color manager for consistent theming
            DialogColorManager.applyLightTheme(newShell);
        }
        
        /**
         * The dialog area and button bar only exist after super.create(), so the theme is applied
         * again here to reach those widgets. The flag is set again in case creation reset it.
         */
        @Override
        public void create() {
            super.create();
            
            // After dialog creation, ensure colors are applied consistently
            Shell shell = getShell();
            if (shell != null && !shell.isDisposed()) {
                // Disable CSS styling again (in case it was reset during creation)
                shell.setData("org.eclipse.e4.ui.css.disabled", true);
                
                // Reapply light theme to ensure everything is white
                DialogColorManager.applyLightTheme(shell);
            }
        }
        
        /**
         * Centres the dialog on the parent and then clamps it to the monitor's client area. For
         * example, a parent at x=100 and 800 wide with a 500-wide dialog gives x = 100 + (800 -
         * 500) / 2 = 250. If the dialog is wider than the monitor, the right-edge rule wins and x
         * ends up left of the monitor's edge.
         */
        @Override
        protected Point getInitialLocation(Point initialSize) {
            Shell parent = getParentShell();
            if (parent != null && !parent.isDisposed()) {
                // Center on parent shell
                Rectangle parentBounds = parent.getBounds();
                int x = parentBounds.x + (parentBounds.width - initialSize.x) / 2;
                int y = parentBounds.y + (parentBounds.height - initialSize.y) / 2;
                
                // Make sure the dialog stays on screen
                Monitor monitor = parent.getMonitor();
                // Falls back to the primary monitor if the parent reports no monitor.
                if (monitor == null) {
                    monitor = parent.getDisplay().getPrimaryMonitor();
                }
                Rectangle monitorBounds = monitor.getClientArea();
                
                if (x < monitorBounds.x) {
                    x = monitorBounds.x;
                } else if (x + initialSize.x > monitorBounds.x + monitorBounds.width) {
                    x = monitorBounds.x + monitorBounds.width - initialSize.x;
                }
                
                if (y < monitorBounds.y) {
                    y = monitorBounds.y;
                } else if (y + initialSize.y > monitorBounds.y + monitorBounds.height) {
                    y = monitorBounds.y + monitorBounds.height - initialSize.y;
                }
                
                return new Point(x, y);
            } else {
                // Center on primary screen
                Monitor monitor = getShell().getDisplay().getPrimaryMonitor();
                Rectangle monitorBounds = monitor.getClientArea();
                int x = monitorBounds.x + (monitorBounds.width - initialSize.x) / 2;
                int y = monitorBounds.y + (monitorBounds.height - initialSize.y) / 2;
                return new Point(x, y);
            }
        }
        
        /**
         * The image belongs to ImageManager, which disposes it, so this dialog must not dispose
         * it. When the image is null, the label stays empty with default layout data.
         */
        @Override
        protected Control createDialogArea(Composite parent) {
            Composite superArea = (Composite) super.createDialogArea(parent);
            
            // Get system colors for white background
            Color white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
            Color black = parent.getDisplay().getSystemColor(SWT.COLOR_BLACK);
            
            // Create main container with white background
            Composite dialogArea = new Composite(superArea, SWT.NONE);
            dialogArea.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).margins(20, 20).create());
            dialogArea.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
            dialogArea.setBackground(white);
            dialogArea.setForeground(black);
            
            // Add the racing car image at the top
            Label imageLabel = new Label(dialogArea, SWT.CENTER);
            imageLabel.setBackground(white);
            Image racingCarImage = ImageManager.getInstance().getAboutImage();
            if (racingCarImage != null) {
                imageLabel.setImage(racingCarImage);
                imageLabel.setLayoutData(
                    GridDataFactory.fillDefaults()
                    .align(SWT.CENTER, SWT.CENTER)
                    .grab(false, false)
                    .create()
                );
            }
            
            // Add spacing
            Label spacer = new Label(dialogArea, SWT.NONE);
            spacer.setBackground(white);
            // -1 is SWT.DEFAULT: the width is computed and the height is fixed at a 20-pixel gap.
            spacer.setLayoutData(GridDataFactory.fillDefaults().hint(-1, 20).create());
            
            // Add application info text
            Label textLabel = new Label(dialogArea, SWT.CENTER | SWT.WRAP);
            textLabel.setBackground(white);
            textLabel.setForeground(black);
            textLabel.setText(
                "WPLoadAnalyzer-AI\n" +
                "Version 1.0 Beta\n" +
                "Load Test Analysis && Comparison Tool\n" + // "&&" shows one "&" in a Label
                "\n" +
                "Copyright © 2025 Example Corp.\n" +
                "All rights reserved.\n" +
                "\n" +
                "This software is designed for analyzing and comparing\n" +
                "load test results from Example Corp. test repositories.\n" +
                "\n" +
                "Example Corp. - Accelerating the Web Since 1999"
            );
            // The 400-pixel width hint gives SWT.WRAP a width to wrap at. Without it, the label
            // would size to its longest line.
            textLabel.setLayoutData(
                GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .hint(400, -1)
                .create()
            );
            
            // Add spacing before checkbox
            Label spacer2 = new Label(dialogArea, SWT.NONE);
            spacer2.setBackground(white);
            spacer2.setLayoutData(GridDataFactory.fillDefaults().hint(-1, 15).create());
            
            // Add "Don't show this again" checkbox
            dontShowAgainCheckbox = new Button(dialogArea, SWT.CHECK);
            // Ticking the box can only turn the startup dialog off; leaving it unticked never
            // turns it back on.
            dontShowAgainCheckbox.setText("Don't show this dialog on startup");
            dontShowAgainCheckbox.setLayoutData(
                GridDataFactory.fillDefaults()
                .align(SWT.CENTER, SWT.CENTER)
                .create()
            );
            
            return dialogArea;
        }
        
        /**
         * Closing the window by Escape or the title bar does not reach buttonPressed with OK_ID,
         * so the checkbox is then not saved.
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only create OK button
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
        
        @Override
        protected void buttonPressed(int buttonId) {
            // The checkbox must be read before super.buttonPressed, because for OK that call
            // closes the dialog and disposes its widgets.
            if (buttonId == IDialogConstants.OK_ID) {
                // Check if we need to save the "don't show again" preference
                if (dontShowAgainCheckbox != null && dontShowAgainCheckbox.getSelection()) {
                    setShowOnStartup(false);
                    System.out.println("AboutDialog: User chose not to show dialog on startup");
                }
            }
            super.buttonPressed(buttonId);
        }
    }
}
