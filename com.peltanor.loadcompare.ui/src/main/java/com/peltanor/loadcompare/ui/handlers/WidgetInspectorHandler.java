/*
 * Builds a text report of suspicious widgets in the active shell for a debug command, then
 * re-applies the theme. execute walks the shell's control tree through inspectAllWidgets, which
 * appends to one shared StringBuilder the getWidgetInfo details of each control whose label text
 * or CSS id mentions comparison and results, or whose background is near-black. It then runs
 * WidgetThemeEnforcer's dark-widget search, forces the theme on the active shell, shows the report
 * in a modal dialog, and finally queues a theme pass over the other open shells.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.theme.WidgetThemeEnforcer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Command handler to inspect widgets and styles for debugging dark elements
 */
public class WidgetInspectorHandler extends AbstractHandler {

    /**
     * Any exception from inspection or theming is caught and shown in an error dialog rather than
     * thrown as ExecutionException.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            StringBuilder report = new StringBuilder();
            report.append("🔍 WIDGET INSPECTION REPORT\n");
            report.append("================================\n\n");

            // Get the active shell
            Shell activeShell = Display.getDefault().getActiveShell();

            // Inspect all widgets recursively
            inspectAllWidgets(activeShell, report);

            // Find problematic dark widgets
            report.append("\n🔍 SEARCHING FOR DARK WIDGETS:\n");
            report.append("=====================================\n");
            WidgetThemeEnforcer.debugFindDarkWidgets(activeShell);

            // Force apply theme one more time
            if (activeShell != null) {
                WidgetThemeEnforcer.forceThemeOnShell(activeShell);
            }

            // Show report
            MessageDialog.openInformation(activeShell, "Widget Inspector Report", report.toString());

            // Also apply to all other shells
            Display.getDefault().asyncExec(() -> {
                // openInformation blocks until the dialog closes, so this task is queued only
                // afterwards. It skips the active shell, which was themed above, and skips
                // disposed shells, on which SWT calls would throw.
                for (Shell shell : Display.getDefault().getShells()) {
                    if (shell != activeShell && !shell.isDisposed()) {
                        WidgetThemeEnforcer.forceThemeOnShell(shell);
                    }
                }
            });

        } catch (Exception e) {
            // The active shell is looked up again because the variable from the try block is out
            // of scope here.
            Shell activeShell = Display.getDefault().getActiveShell();
            MessageDialog.openError(activeShell, "Widget Inspector Error", "Error during widget inspection: " + e.getMessage());
        }

        return null;
    }

    /**
     * Depth-first walk that checks a control before recursing into its children, so flagged
     * controls appear in tree order. A null or disposed control ends that branch. A control
     * matching several checks gets one line per match but its details only once.
     */
    private void inspectAllWidgets(Control control, StringBuilder report) {
        if (control == null || control.isDisposed()) return;

        boolean isRelevant = false;
        String widgetInfo = getWidgetInfo(control);

        // Check if this is one of our target problematic widgets
        if (control instanceof Label) {
            Label label = (Label) control;
            String text = label.getText();
            // Both words must appear, case-insensitively and in any order: 'results of comparison'
            // matches, 'Comparison' alone does not. The line written is the same fixed text
            // whatever the label says.
            if (text != null && text.toLowerCase().contains("comparison") && text.toLowerCase().contains("results")) {
                isRelevant = true;
                report.append("🎯 FOUND TARGET LABEL: 'Comparison Results'\n");
            }
        }

        // Either word alone is enough here. The table composite built by ChartTabHelper, with id
        // comparison-table-composite, matches.
        Object cssId = control.getData("org.eclipse.e4.ui.css.id");
        if (cssId != null) {
            String cssIdStr = cssId.toString();
            if (cssIdStr.contains("results") || cssIdStr.contains("comparison")) {
                isRelevant = true;
                report.append("🎯 FOUND TARGET CSS ID: ").append(cssIdStr).append("\n");
            }
        }

        // Check for dark backgrounds
        Color bg = control.getBackground();
        if (bg != null) {
            int r = bg.getRed();
            int g = bg.getGreen();
            int b = bg.getBlue();

            // Every channel must be below 50: RGB(30,30,30) is flagged, RGB(30,30,60) is not.
            if (r < 50 && g < 50 && b < 50) {
                isRelevant = true;
                report.append("🚨 FOUND DARK BACKGROUND: RGB(").append(r).append(",").append(g).append(",").append(b).append(")\n");
            }
        }

        // Details are written once per flagged control, followed by a separator.
        if (isRelevant) {
            report.append(widgetInfo).append("\n");
            report.append("-----------------------------------\n\n");
        }

        // Recursively inspect children
        if (control instanceof Composite) {
            Composite composite = (Composite) control;
            for (Control child : composite.getChildren()) {
                inspectAllWidgets(child, report);
            }
        }
    }

    /**
     * Returns a multi-line block, each line newline-terminated, so it can be appended straight
     * into the report.
     */
    private String getWidgetInfo(Control control) {
        StringBuilder info = new StringBuilder();

        // Basic info
        info.append("Widget Type: ").append(control.getClass().getSimpleName()).append("\n");
        info.append("Full Class: ").append(control.getClass().getName()).append("\n");

        // Text content
        if (control instanceof Label) {
            Label label = (Label) control;
            info.append("Text: '").append(label.getText()).append("'\n");
        }

        // Style bits - check for problematic styles
        int style = control.getStyle();
        // Example: style 0x40040000 prints as 1074003968 (0x40040000) and triggers both warnings
        // below.
        info.append("Style Bits: ").append(style).append(" (0x").append(Integer.toHexString(style)).append(")\n");

        // Check for specific problematic style bits
        if ((style & 0x40000000) != 0) { // SWT.TRANSPARENT
            info.append("🚨 HAS SWT.TRANSPARENT STYLE BIT!\n");
        }
        if ((style & 0x00040000) != 0) { // SWT.NO_BACKGROUND
            info.append("🚨 HAS SWT.NO_BACKGROUND STYLE BIT!\n");
        }

        // CSS ID
        Object cssId = control.getData("org.eclipse.e4.ui.css.id");
        if (cssId != null) {
            info.append("CSS ID: ").append(cssId).append("\n");
        }

        // Colors
        Color bg = control.getBackground();
        if (bg != null) {
            info.append("Background Color: RGB(").append(bg.getRed()).append(",").append(bg.getGreen()).append(",").append(bg.getBlue()).append(")\n");
        } else {
            info.append("Background Color: null (inherited)\n");
        }

        Color fg = control.getForeground();
        if (fg != null) {
            info.append("Foreground Color: RGB(").append(fg.getRed()).append(",").append(fg.getGreen()).append(",").append(fg.getBlue()).append(")\n");
        }

        // Parent info
        Composite parent = control.getParent();
        if (parent != null) {
            info.append("Parent Type: ").append(parent.getClass().getSimpleName()).append("\n");
            // Showing the parent's background beside the control's helps tell whether a dark color
            // comes from the control or from its container.
            Color parentBg = parent.getBackground();
            if (parentBg != null) {
                info.append("Parent Background: RGB(").append(parentBg.getRed()).append(",").append(parentBg.getGreen()).append(",").append(parentBg.getBlue()).append(")\n");
            }
        }

        // Size and position
        info.append("Bounds: ").append(control.getBounds()).append("\n");
        info.append("Visible: ").append(control.getVisible()).append("\n");
        info.append("Enabled: ").append(control.getEnabled()).append("\n");

        return info.toString();
    }
}
