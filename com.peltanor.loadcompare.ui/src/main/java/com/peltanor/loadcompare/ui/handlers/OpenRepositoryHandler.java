/*
 * Asks the open test selection view to open a repository when the command runs.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenRepositoryHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // getActiveWorkbenchWindowChecked throws ExecutionException instead of returning null when
        // no window is active.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IViewPart viewPart = window.getActivePage().findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
        
        // The instanceof test is false both for null and for a part of another type, so in either
        // case the command silently does nothing.
        if (viewPart instanceof SimpleTestSelectionView) {
            SimpleTestSelectionView view = (SimpleTestSelectionView) viewPart;
            view.openRepository();
        }
        
        return null;
    }
}
