/*
 * Handles the report command. execute finds the test selection view on the active page and passes
 * it, with the window's shell, to generateReport. generateReport checks the first selected tree
 * node, climbs to the root for the repository path, asks for a folder, then builds a
 * LoadtestReport and exports it as HTML. Failures inside generateReport are shown as dialogs and
 * never reach the caller; execute always returns null.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.report.LoadtestReport;
import com.peltanor.loadcompare.report.exporter.ReportExporter;
import com.peltanor.loadcompare.ui.helpers.MetricsExtractionHelper;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that writes the HTML report of the test result selected in the tree of the test
 * selection view into a folder that the user picks.
 */
public class GenerateReportHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The checked variant throws ExecutionException when there is no active window, instead of
        // returning null.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        // The view is looked up by its id. When it is not open the command does nothing.
        IViewPart viewPart = window.getActivePage().findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
        
        // instanceof is false for null, which covers the case where the view is not open.
        if (viewPart instanceof SimpleTestSelectionView) {
            SimpleTestSelectionView view = (SimpleTestSelectionView) viewPart;
            generateReport(view, window.getShell());
        }
        
        return null;
    }
    
    /**
     * The selected tree node must be a test result; its data is the host result, whose getId() is
     * the test id of the report. The repository path comes from the root node of its branch.
     */
    private void generateReport(SimpleTestSelectionView view, Shell shell) {
        // Only the first element of a multiple selection is used. An empty selection gives null,
        // which fails the check below.
        Object selected = view.getTreeViewer().getStructuredSelection().getFirstElement();
        
        if (!(selected instanceof SimpleTreeNode) || !((SimpleTreeNode) selected).isTestResult()) {
            showErrorDialog(shell, "No Test Result", 
                "Please select a test result in the tree before generating a report.");
            return;
        }
        
        SimpleTreeNode resultNode = (SimpleTreeNode) selected;
        // The loop climbs getParent until it reaches null, so the root is used even when the
        // result sits under nested nodes. A result with no parent is its own root.
        SimpleTreeNode repositoryNode = resultNode;
        while (repositoryNode.getParent() != null) {
            repositoryNode = repositoryNode.getParent();
        }
        String repositoryPath = MetricsExtractionHelper.extractRepositoryPath(repositoryNode);
        
        DirectoryDialog dialog = new DirectoryDialog(shell);
        dialog.setText("Generate Report");
        dialog.setMessage("Choose the folder for the report of " + resultNode.getName());
        // open() returns null when the user cancels, and nothing is written then.
        String folder = dialog.open();
        
        if (folder != null) {
            try {
                Object result = resultNode.getData();
                // getId is looked up by reflection on the data's runtime class, so any data object
                // with a public no-argument getId works. A missing method throws
                // NoSuchMethodException, and null data throws NullPointerException; both end in
                // the generic error branch. A null id becomes the text "null".
                String testId = String.valueOf(result.getClass().getMethod("getId").invoke(result));
                
                LoadtestReport report = new LoadtestReport(repositoryPath, testId);
                new ReportExporter(report).exportToHTML(new File(folder));
                
                showInfoDialog(shell, "Report Generated", 
                    "The report of " + report.getTestResult().getName() + " has been written.\n\n" +
                    "Location: " + new File(folder, "index.html").getAbsolutePath() + "\n\n" +
                    "Open the HTML file in a web browser to view the report.");
            } catch (IOException ex) {
                // IOException must be caught before Exception; otherwise the compiler rejects the
                // more specific catch as unreachable.
                showErrorDialog(shell, "Report Failed", 
                    "Failed to write the report:\n" + ex.getMessage());
            } catch (Exception ex) {
                // This also catches reflection failures. A null exception message shows as "null"
                // in the dialog.
                showErrorDialog(shell, "Report Error", 
                    "An unexpected error occurred while generating the report:\n" + ex.getMessage());
            }
        }
    }
    
    private void showErrorDialog(Shell shell, String title, String message) {
        MessageDialog.openError(shell, title, message);
    }
    
    private void showInfoDialog(Shell shell, String title, String message) {
        MessageDialog.openInformation(shell, title, message);
    }
}
