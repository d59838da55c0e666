/*
 * Stand-in for SpySupport of the SWT tools bundle, which no registry serves here. Written only from
 * this project's one call (SwtSpyHandler, by reflection): spy(Display). Once called, a small "SWT
 * Spy" window shows the control under the mouse: its class, style bits, bounds, colours and parent
 * chain. Closing the window ends the spying.
 */
package org.eclipse.swt.tools.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SpySupport {

    /** style bits that are shown by name; some share a value and are shown together */
    private static final String[] STYLE_NAMES = { "BORDER", "FLAT", "SINGLE", "MULTI", "READ_ONLY/PUSH",
            "CHECK", "RADIO", "TOGGLE", "WRAP", "H_SCROLL", "V_SCROLL", "LEFT", "CENTER", "RIGHT",
            "FULL_SELECTION", "NO_BACKGROUND", "NO_FOCUS", "DOUBLE_BUFFERED", "TRANSPARENT" };
    private static final int[] STYLE_BITS = { SWT.BORDER, SWT.FLAT, SWT.SINGLE, SWT.MULTI, SWT.READ_ONLY,
            SWT.CHECK, SWT.RADIO, SWT.TOGGLE, SWT.WRAP, SWT.H_SCROLL, SWT.V_SCROLL, SWT.LEFT, SWT.CENTER,
            SWT.RIGHT, SWT.FULL_SELECTION, SWT.NO_BACKGROUND, SWT.NO_FOCUS, SWT.DOUBLE_BUFFERED,
            SWT.TRANSPARENT };

    private static Shell spyShell;

    /** Opens the spy window, or brings it forward when it is open already. */
    public static void spy(Display display) {
        if (spyShell != null && !spyShell.isDisposed()) {
            spyShell.forceActive();
            return;
        }
        Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.ON_TOP | SWT.TOOL);
        shell.setText("SWT Spy");
        shell.setLayout(new FillLayout());
        Text info = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        info.setText("Hover over a control");
        Listener hover = event -> {
            if (event.widget instanceof Control control && control.getShell() != shell) {
                info.setText(describe(control));
            }
        };
        display.addFilter(SWT.MouseMove, hover);
        shell.addListener(SWT.Dispose, event -> display.removeFilter(SWT.MouseMove, hover));
        shell.setBounds(display.getBounds().width - 500, display.getBounds().height - 340, 480, 320);
        shell.open();
        spyShell = shell;
    }

    private static String describe(Control control) {
        StringBuilder text = new StringBuilder(control.getClass().getName());
        text.append("\nStyle: ").append(style(control.getStyle()));
        text.append("\nBounds: ").append(control.getBounds());
        text.append("\nBackground: ").append(control.getBackground().getRGB());
        text.append("\nForeground: ").append(control.getForeground().getRGB());
        text.append("\n\nParents:");
        for (Composite parent = control.getParent(); parent != null; parent = parent.getParent()) {
            text.append("\n  ").append(parent.getClass().getName()).append("  ").append(style(parent.getStyle()));
        }
        return text.toString();
    }

    private static String style(int bits) {
        StringBuilder names = new StringBuilder(String.format("0x%08X", bits));
        for (int i = 0; i < STYLE_BITS.length; i++) {
            if ((bits & STYLE_BITS[i]) != 0) {
                names.append(' ').append(STYLE_NAMES[i]);
            }
        }
        return names.toString();
    }
}
