/*
 * Exports the charts for the test results selected in the test selection view to a report file the
 * user chooses. execute finds the view by its id and passes it to exportChartsToPdf. That method
 * checks that a ChartManager and a non-empty selection exist, asks for a title and description,
 * asks for a target file, and then calls one of two ChartManager export overloads. The title and
 * description reach the export through two system properties that are set just before the call and
 * cleared after it returns normally. Every checked failure path ends in a dialog rather than an
 * exception.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.components.ChartTabComponent;
import com.peltanor.loadcompare.ui.managers.ChartManager;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.utils.DialogColorManager;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExportPdfHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // getActiveWorkbenchWindowChecked throws ExecutionException instead of returning null when
        // no window is active, so window is never null below.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IViewPart viewPart = window.getActivePage().findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
        
        // findView only looks up a view that is already open; it does not create one. When it
        // returns null or a part of another type, this test is false and the command does nothing.
        if (viewPart instanceof SimpleTestSelectionView) {
            SimpleTestSelectionView view = (SimpleTestSelectionView) viewPart;
            exportChartsToPdf(view, window.getShell());
        }
        
        // AbstractHandler requires an Object result; null is returned on every path, including
        // when no view was found.
        return null;
    }
    
    /**
     * Runs the whole export on the UI thread in a fixed order: validation, title dialog, file
     * dialog, export call, result dialog. A cancel or a failed check returns before the file
     * system is touched.
     */
    private void exportChartsToPdf(SimpleTestSelectionView view, Shell shell) {
        // getChartManager returns Object, so the type is checked below before casting. The null
        // check comes first so that a missing manager gets its own message.
        Object chartManagerObj = view.getChartManager();
        List<SimpleTreeNode> selectedTestResults = view.getSelectedTestResults();
        
        if (chartManagerObj == null) {
            showErrorDialog(shell, "Export Error", 
                "Chart manager is not available. Please try again.");
            return;
        }
        
        if (!(chartManagerObj instanceof ChartManager)) {
            showErrorDialog(shell, "Export Error", 
                "Chart manager is not compatible with HTML export.");
            return;
        }
        
        // An empty selection is rejected as well as null, so the export is never called with zero
        // test results.
        if (selectedTestResults == null || selectedTestResults.isEmpty()) {
            showErrorDialog(shell, "No Data", 
                "Please select test results before exporting to HTML.");
            return;
        }
        
        ChartManager chartManager = (ChartManager) chartManagerObj;
        
        // Show dialog to collect title and description
        final String[] dialogResult = new String[2];
        // The two-slot array is a mutable holder the anonymous dialog can write into, because the
        // locals it captures must be effectively final. Slot 0 holds the title and slot 1 the
        // description; the defaults stay in place unless okPressed runs.
        dialogResult[0] = "Load Test Performance Report"; // default title
        dialogResult[1] = ""; // default description
        
        // TitleAreaDialog is subclassed inline so its widgets can read and write dialogResult.
        // titleText and descriptionText are created in createDialogArea and must exist before
        // okPressed reads them.
        TitleAreaDialog titleDialog = new TitleAreaDialog(shell) {
            private Text titleText;
            private Text descriptionText;
            
            @Override
            protected void configureShell(Shell newShell) {
                // configureShell runs while the shell is being created, before any dialog content
                // exists. The same flag and theme are applied again in create, once the content
                // has been built.
                super.configureShell(newShell);
                // Disable CSS styling
                newShell.setData("org.eclipse.e4.ui.css.disabled", true);
                // Apply light theme
                DialogColorManager.applyLightTheme(newShell);
            }
            
            @Override
            public void create() {
                // super.create builds the shell, title area, dialog area and buttons, so
                // reapplying the theme afterwards reaches widgets that did not exist when
                // configureShell ran. The null and disposed check skips this step if no live shell
                // is left.
                super.create();
                // Apply colors after dialog is fully created
                Shell shell = getShell();
                if (shell != null && !shell.isDisposed()) {
                    // Disable CSS on the actual shell that gets displayed
                    shell.setData("org.eclipse.e4.ui.css.disabled", true);
                    // Apply light theme colors
                    DialogColorManager.applyLightTheme(shell);
                }
            }
            
            @Override
            protected Control createDialogArea(Composite parent) {
                // setTitle and setMessage can be called before super.createDialogArea because
                // TitleAreaDialog builds its title area before the dialog area.
                setTitle("Report Details");
                setMessage("Enter the title and optional description for the HTML report");
                
                Composite area = (Composite) super.createDialogArea(parent);
                Composite container = new Composite(area, SWT.NONE);
                container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                // Two columns of unequal width: labels on the left and fields stretching on the
                // right, so each Label/Text pair fills one row.
                GridLayout layout = new GridLayout(2, false);
                container.setLayout(layout);
                
                // Title field
                Label titleLabel = new Label(container, SWT.NONE);
                titleLabel.setText("Title:");
                
                titleText = new Text(container, SWT.BORDER);
                titleText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                // Prefills the title with the current default. The description field starts empty,
                // which matches the empty default in slot 1.
                titleText.setText(dialogResult[0]);
                
                // Description field
                Label descLabel = new Label(container, SWT.NONE);
                descLabel.setText("Description:");
                // Top alignment keeps the label next to the first line of the multi-line field
                // instead of at its vertical centre.
                descLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
                
                descriptionText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
                GridData descData = new GridData(SWT.FILL, SWT.FILL, true, true);
                // Gives the description box a preferred height of 100 pixels; because its layout
                // data grabs and fills space, it can still grow with the dialog.
                descData.heightHint = 100;
                descriptionText.setLayoutData(descData);
                
                return area;
            }
            
            @Override
            protected void okPressed() {
                // Both fields are read before super.okPressed, which closes the dialog and
                // disposes the Text widgets. Values are trimmed, so a title made only of spaces
                // becomes an empty string.
                dialogResult[0] = titleText.getText().trim();
                dialogResult[1] = descriptionText.getText().trim();
                super.okPressed();
            }
        };
        
        // open blocks until the dialog closes. Any result other than OK, such as Cancel or closing
        // the window, ends the export before the file dialog appears.
        if (titleDialog.open() != Window.OK) {
            return; // User cancelled
        }
        
        // The values are copied into final locals once the dialog has closed; the array is not
        // read again after this point.
        final String reportTitle = dialogResult[0];
        final String reportDescription = dialogResult[1];
        
        // Show file save dialog
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Export All Charts to HTML");
        // Filter extensions and filter names are matched by position, so both arrays must keep the
        // same order and length.
        dialog.setFilterExtensions(new String[] { "*.html", "*.*" });
        dialog.setFilterNames(new String[] { "HTML Files (*.html)", "All Files (*.*)" });
        dialog.setFileName("LoadTestCharts.html");
        // Returns the chosen path, or null when the user cancels. On null nothing is exported and
        // no message is shown.
        String filename = dialog.open();
        
        if (filename != null) {
            try {
                // Convert SimpleTreeNode list to Object list for the method call
                List<Object> testResults = convertToObjectList(selectedTestResults);
                
                // The export method may not exist at runtime
                try {
                    // Set both title and description as system properties
                    System.setProperty("wploadcompare.export.title", reportTitle);
                    // System properties are process-wide, so these values are visible to all code
                    // in the JVM, including the export call below, until they are cleared after it
                    // returns.
                    System.setProperty("wploadcompare.export.description", reportDescription);
                    
                    // These lines only print the values and the thread name to standard output for
                    // tracing.
                    System.out.println("DEBUG ExportPdfHandler: Setting system properties:");
                    System.out.println("  Title: '" + reportTitle + "'");
                    System.out.println("  Description: '" + reportDescription + "'");
                    System.out.println("  Thread: " + Thread.currentThread().getName());
                    
                    // Try to get chart tab component from main view
                    Object chartTabComponentObj = view.getChartTabComponent();
                    // With a ChartTabComponent available, the five-argument overload is used and
                    // the server metrics and AI analysis extensions are passed as the view returns
                    // them, without checks. Otherwise the two-argument overload exports from the
                    // test results alone.
                    if (chartTabComponentObj instanceof ChartTabComponent) {
                        ChartTabComponent chartTabComponent = (ChartTabComponent) chartTabComponentObj;
                        // Get other tab extensions from main view
                        Object serverMetricsTabExtension = view.getServerMetricsTabExtension();
                        Object aiAnalysisTabExtension = view.getAIAnalysisTabExtension();
                        
                        // Export with all available tab objects
                        chartManager.exportAllChartsToPDF(filename, testResults, chartTabComponent, 
                                                         serverMetricsTabExtension, aiAnalysisTabExtension);
                    } else {
                        chartManager.exportAllChartsToPDF(filename, testResults);
                    }
                    
                    System.out.println("DEBUG ExportPdfHandler: After export:");
                    // Reads the title back after the export to show whether it was still set at
                    // that point.
                    System.out.println("  Title still set: " + System.getProperty("wploadcompare.export.title"));
                    
                    // Clear the system properties
                    System.clearProperty("wploadcompare.export.title");
                    // Clearing happens only when the export returns normally. An exception from
                    // the export jumps to the catch blocks before these lines run.
                    System.clearProperty("wploadcompare.export.description");
                    
                    // Determine the actual path where the report was exported
                    String exportLocation = filename;
                    // The path is adjusted only when the chosen name ends in .pdf; the default
                    // LoadTestCharts.html skips this block and is reported exactly as chosen. For
                    // a .pdf name, a _charts directory derived from the name without its last four
                    // characters is checked. If that directory exists, the message points to
                    // index.html inside it.
                    if (filename.endsWith(".pdf")) {
                        // Check if the export created an HTML version instead
                        String baseName = filename.substring(0, filename.length() - 4);
                        File outputFile = new File(filename);
                        File imageDir = new File(outputFile.getParentFile(), baseName + "_charts");
                        if (imageDir.exists() && imageDir.isDirectory()) {
                            // PDF export created a directory with HTML
                            exportLocation = imageDir.getAbsolutePath() + "/index.html";
                        }
                    }
                    
                    // The listed chart names are fixed text and are not read from the export
                    // result.
                    showInfoDialog(shell, "Export Successful", 
                        "All performance charts have been successfully exported to HTML.\n\n" +
                        "Charts included: Hits/Sec, Min/Avg/Max Page Duration, Pages/Sec, Failures, Bandwidth\n\n" +
                        "Location: " + exportLocation + "\n\n" +
                        "Open the HTML file in a web browser to view all charts.");
                        
                } catch (NoSuchMethodError e) {
                    // NoSuchMethodError is an Error, not an Exception, so the outer catch
                    // (Exception) would not see it. This inner catch turns a missing export method
                    // at run time into a dialog.
                    showErrorDialog(shell, "Export Method Not Available", 
                        "The chart export method is not available.\n\n" +
                        "Please ensure the chart manager is properly initialized with chart providers for:\n" +
                        "- Hits/Sec vs Users\n" +
                        "- Min/Avg/Max Page Duration vs Users\n" +
                        "- Pages/Sec vs Users\n" +
                        "- Failures vs Users\n" +
                        "- Bandwidth vs Users");
                }
            } catch (IOException ex) {
                // An IOException from the export is shown with its message; any other Exception
                // falls through to the next block.
                showErrorDialog(shell, "Export Failed", 
                    "Failed to export charts to HTML:\n" + ex.getMessage());
            } catch (Exception ex) {
                showErrorDialog(shell, "Export Error", 
                    "An unexpected error occurred during HTML export:\n" + ex.getMessage());
            }
        }
    }
    /**
     * Convert SimpleTreeNode list to Object list for export compatibility
     */
    private List<Object> convertToObjectList(List<SimpleTreeNode> nodes) {
        // Produces a new list of the same nodes in the same order and leaves the input untouched.
        // A null input would throw here, but the caller has already rejected null and empty
        // selections.
        return nodes.stream()
                   .map(node -> (Object) node)
                   .collect(Collectors.toList());
    }
    
    /**
     * Both helpers open modal dialogs and block until the user dismisses them.
     */
    private void showErrorDialog(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }
    
    private void showInfoDialog(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }
}
