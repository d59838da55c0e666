package com.peltanor.loadcompare.ui.theme;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * WidgetThemeEnforcer - Forces light theme using systemColor approach
 */
public class WidgetThemeEnforcer {
    private static final boolean DEBUG = false;  // Set to false to disable debug output
    
    private static Color WHITE;
    private static Color BLACK;
    
    private static Display display;
    private static boolean isInitialized = false;
    
    private static final Set<Control> processedWidgets = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Initialize color constants using systemColor
     */
    public static void initialize(Display d) {
        // Only the first Display passed in is kept. Later calls return here, even with a different
        // Display, so the colors always come from the first one.
        if (isInitialized) return;
        
        display = d;
        
        // System colors belong to the Display, so this class never disposes them.
        WHITE = display.getSystemColor(SWT.COLOR_WHITE); // Light background
        BLACK = display.getSystemColor(SWT.COLOR_BLACK); // Dark text
        
        isInitialized = true;
        System.out.println("\ud83c\udfa8 WidgetThemeEnforcer: Initialized colors only (event filters disabled to prevent loops)");
    }
    
    /**
     * Manually force theme on a shell and all its children
     */
    public static void forceThemeOnShell(Shell shell) {
        // Returns without effect until initialize has run, because WHITE and BLACK are still null
        // before then.
        if (shell == null || shell.isDisposed() || WHITE == null || BLACK == null) {
            return;
        }
        
        // Any exception, such as from a widget disposed during the call, is swallowed, so callers
        // never see a theming failure.
        try {
            // FIRST: Force the shell itself
            shell.setBackground(WHITE);
            shell.setForeground(BLACK);
            
            // SECOND: Then process its child widgets
            forceThemeOnAllChildren(shell);
            
        } catch (Exception e) {
            // Theming errors are ignored
        }
    }
    
    /**
     * Force theme on a specific widget (currently a no-op)
     */
    public static void forceThemeOnWidget(Control widget) {
        // Do nothing - widgets inherit from parents that are already themed
    }
    
    /**
     * Force theme on each direct child widget
     */
    private static void forceThemeOnAllChildren(Composite composite) {
        if (composite == null || composite.isDisposed()) {
            return;
        }
        
        try {
            Control[] children = composite.getChildren();
            // Only direct children are visited, and each is passed to forceThemeOnWidget, which
            // does nothing with it.
            for (Control child : children) {
                forceThemeOnWidget(child);
            }
        } catch (Exception e) {
            // Ignore errors while processing children
        }
    }
    
    public static void forceThemeRecursively(Control widget) {
        // Disabled
    }
    
    public static void debugFindDarkWidgets(Control control) {
        // Disabled
    }
}
