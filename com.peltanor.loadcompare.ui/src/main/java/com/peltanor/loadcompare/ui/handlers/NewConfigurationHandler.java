/*
 * Starts a new configuration in the test selection view when the command runs, by finding the open
 * view by id and calling its newConfiguration method.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the New Configuration command
 */
public class NewConfigurationHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Any Exception is caught and printed to standard error, so none leaves execute. This
        // includes a ClassCastException from a part with this id that is not a
        // SimpleTestSelectionView.
        try {
            IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
            IWorkbenchPage page = window.getActivePage();
            
            SimpleTestSelectionView view = (SimpleTestSelectionView) page.findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
            // findView returns null when the view is not open in the active page; the command then
            // only logs to standard error.
            if (view != null) {
                view.newConfiguration();
            } else {
                System.err.println("Could not find SimpleTestSelectionView");
            }
        } catch (Exception e) {
            System.err.println("Error creating new configuration: " + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
}
