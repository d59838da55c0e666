/*
 * Opens the save dialog of the test selection view when the command runs, finding the view by id
 * in the active page.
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
 * Handler for the Save Configuration command
 */
public class SaveConfigurationHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        
        // A null from findView passes the cast and reaches the else branch. A part of another
        // class with this id would raise ClassCastException out of execute.
        SimpleTestSelectionView view = (SimpleTestSelectionView) page.findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
        // When the view is missing, the user sees nothing; the message goes only to standard
        // error.
        if (view != null) {
            view.saveConfigurationDialog();
        } else {
            System.err.println("Could not find SimpleTestSelectionView");
        }
        
        return null;
    }
}
