/*
 * Collapses every node of the test selection view's tree. The handler finds that view on the
 * active page by its id and calls collapseAll on its tree viewer, and it quietly skips when the
 * page, the view or the viewer is missing or the viewer's control is already disposed.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for collapsing all tree nodes in the test selection view.
 */
public class CollapseAllHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
            IWorkbenchPage page = window.getActivePage();
            
            if (page != null) {
                IViewPart viewPart = page.findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
                if (viewPart instanceof SimpleTestSelectionView) {
                    SimpleTestSelectionView testSelectionView = (SimpleTestSelectionView) viewPart;
                    
                    // Get the tree viewer and collapse all nodes
                    TreeViewer treeViewer = testSelectionView.getTreeViewer();
                    // A disposed tree control cannot be collapsed, so a viewer whose control is
                    // already gone is left alone.
                    if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                        treeViewer.collapseAll();
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            // Any runtime failure is wrapped so that the command framework receives it as an
            // ExecutionException.
            throw new ExecutionException("Failed to collapse all tree nodes", e);
        }
    }
}
