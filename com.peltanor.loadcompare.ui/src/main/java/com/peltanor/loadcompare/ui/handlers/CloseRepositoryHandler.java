/*
 * Closes a repository in the test selection view when the command runs, by finding that view on
 * the active page and calling its no-argument closeRepository.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for closing repositories from the test selection view
 */
public class CloseRepositoryHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        
        // Get the SimpleTestSelectionView instance
        var viewRef = window.getActivePage().findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
        
        // findView gives null when the view is not open on the page, so the pattern match fails
        // and the command does nothing instead of failing.
        if (viewRef instanceof SimpleTestSelectionView selectionView) {
            selectionView.closeRepository();
        }
        
        return null;
    }
}
