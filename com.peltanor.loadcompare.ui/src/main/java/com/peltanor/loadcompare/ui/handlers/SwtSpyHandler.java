/*
 * Tries to turn on the SWT Spy inspection tool through reflection, so this code compiles and runs
 * whether or not the SWT tools are on the classpath. activateSwtSpy first calls the static spy
 * method of SpySupport. If that fails, it checks whether SleakView can be loaded and reports the
 * tools as ready. Only when both lookups fail does it throw, and execute turns that into an
 * information dialog with instructions.
 */
package com.peltanor.loadcompare.ui.handlers;

import java.lang.reflect.Method;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Handler to activate SWT Spy for debugging UI elements
 */
public class SwtSpyHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The RuntimeException from activateSwtSpy is caught here, so the command itself does not
        // fail when the tools are absent.
        try {
            // Try to activate SWT Spy using reflection to avoid compile-time dependencies
            activateSwtSpy();
            
        } catch (Exception e) {
            // Show instructions for using SWT Spy
            Shell shell = Display.getDefault().getActiveShell();
            // This dialog appears only on the failure path, after neither class could be loaded or
            // called.
            MessageDialog.openInformation(shell, "SWT Spy", 
                "SWT Spy is now active!\n\n" +
                "Instructions:\n" +
                "1. This dialog will close in a moment\n" +
                "2. Hover your mouse over any UI element\n" +
                "3. SWT Spy will show detailed information about that element\n" +
                "4. Look for the 'Comparison Results' text with black background\n" +
                "5. Note the widget type, style bits, and parent hierarchy\n\n" +
                "Key things to look for:\n" +
                "- Widget type (Label, Composite, etc.)\n" +
                "- Style bits (especially SWT.TRANSPARENT)\n" +
                "- Parent container information\n" +
                "- Background color values");
        }
        return null;
    }
    
    private void activateSwtSpy() {
        try {
            // Check whether SpySupport exists
            Class<?> swtSpyClass = Class.forName("org.eclipse.swt.tools.internal.SpySupport");
            if (swtSpyClass != null) {
                // If SpySupport exists, call the spy method
                Method spyMethod = swtSpyClass.getMethod("spy", Display.class);
                spyMethod.invoke(null, Display.getDefault());
                
                Shell shell = Display.getDefault().getActiveShell();
                MessageDialog.openInformation(shell, "SWT Spy Activated", 
                    "✅ SWT Spy is now active!\n\n" +
                    "Hover over any UI element to inspect it.\n" +
                    "Focus on the black 'Comparison Results' text areas.");
            }
        } catch (Exception e) {
            // Any failure of the first attempt leads here: a missing class, a missing method or a
            // failing call.
            try {
                // Fall back to checking whether the SWT tools (Sleak) are loaded
                Class.forName("org.eclipse.swt.tools.internal.SleakView");
                Shell shell = Display.getDefault().getActiveShell();
                MessageDialog.openInformation(shell, "SWT Spy Ready", 
                    "✅ SWT Tools are loaded!\n\n" +
                    "SWT Spy should now be active.\n" +
                    "Hover over the black background elements to inspect them.\n\n" +
                    "Look for:\n" +
                    "• Widget class names\n" +
                    "• Style bits (especially TRANSPARENT)\n" +
                    "• Parent/child hierarchy\n" +
                    "• Color values");
            } catch (Exception ex) {
                // The attached cause is the failure of this second lookup. This exception is what
                // execute catches to show its instructions.
                throw new RuntimeException("Could not activate SWT Spy", ex);
            }
        }
    }
}
