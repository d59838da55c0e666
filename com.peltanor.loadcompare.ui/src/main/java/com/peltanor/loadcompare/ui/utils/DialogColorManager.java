package com.peltanor.loadcompare.ui.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Paints a widget tree white-on-black-text using Display system colors. It throws on null or
 * disposed input rather than returning quietly.
 */
public class DialogColorManager {
    
    /**
     * Applies light theme colors to a dialog shell and all its children
     * @param dialogShell the dialog shell to apply colors to
     */
    public static void applyLightTheme(Shell dialogShell) {
        // Precondition checks
        if (dialogShell == null) {
            // A null shell is a caller error. A disposed shell throws SWTException instead,
            // because its Display can no longer be read.
            throw new IllegalArgumentException("Dialog shell cannot be null");
        }
        if (dialogShell.isDisposed()) {
            throw new SWTException("Dialog shell is disposed");
        }
        
        // Light theme color definitions
        Color whitePrimary = dialogShell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        // System colors are shared and owned by the Display, so they need no disposal when the
        // dialog closes.
        Color blackPrimary = dialogShell.getDisplay().getSystemColor(SWT.COLOR_BLACK);
        
        // Apply colors to dialog shell
        dialogShell.setBackground(whitePrimary);
        dialogShell.setForeground(blackPrimary);
        
        // Apply colors to all children recursively
        applyColorsToChildren(dialogShell, whitePrimary, blackPrimary);
    }
    
    /**
     * Applies light theme colors to a composite and all its children
     * @param composite the composite to apply colors to
     */
    public static void applyLightThemeToComposite(Composite composite) {
        // Precondition checks
        if (composite == null) {
            throw new IllegalArgumentException("Composite cannot be null");
        }
        if (composite.isDisposed()) {
            throw new SWTException("Composite is disposed");
        }
        
        // Light theme color definitions
        Color whitePrimary = composite.getDisplay().getSystemColor(SWT.COLOR_WHITE);
        Color blackPrimary = composite.getDisplay().getSystemColor(SWT.COLOR_BLACK);
        
        // Apply colors to composite
        composite.setBackground(whitePrimary);
        composite.setForeground(blackPrimary);
        
        // Apply colors to all children recursively
        applyColorsToChildren(composite, whitePrimary, blackPrimary);
    }
    
    /**
     * Recursively applies colors to all children of a composite
     * @param parent the parent composite
     * @param backgroundColor the background color to apply
     * @param foregroundColor the foreground color to apply
     */
    private static void applyColorsToChildren(Composite parent, Color backgroundColor, Color foregroundColor) {
        // Recursion goes as deep as composites are nested. Disposed children are skipped, but the
        // parent itself must be live.
        Control[] children = parent.getChildren();
        
        for (Control child : children) {
            // Skip disposed controls
            if (child.isDisposed()) {
                continue;
            }
            
            // Apply colors based on control type
            if (child instanceof Label) {
                Label label = (Label) child;
                label.setBackground(backgroundColor);
                label.setForeground(foregroundColor);
            } 
            else if (child instanceof Text) {
                Text text = (Text) child;
                text.setBackground(backgroundColor);
                text.setForeground(foregroundColor);
            }
            else if (child instanceof Button) {
                Button button = (Button) child;
                // Push buttons keep their native colors
                if ((button.getStyle() & SWT.PUSH) == 0) {
                    button.setBackground(backgroundColor);
                    button.setForeground(foregroundColor);
                }
            }
            else if (child instanceof Composite) {
                // Every Composite subclass not caught by the branches above lands here, so its
                // whole subtree is recolored too.
                Composite childComposite = (Composite) child;
                childComposite.setBackground(backgroundColor);
                childComposite.setForeground(foregroundColor);
                // Recursively apply to children
                applyColorsToChildren(childComposite, backgroundColor, foregroundColor);
            }
            else {
                // Apply to other controls
                child.setBackground(backgroundColor);
                // Non-composite controls are colored with no further descent.
                child.setForeground(foregroundColor);
            }
        }
    }
}
