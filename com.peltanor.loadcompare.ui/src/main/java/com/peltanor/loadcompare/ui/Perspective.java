/*
 * Sets up the initial page: the editor area is hidden, and the test selection view is added as a
 * standalone view with no title bar, given 95 % of the space beside it.
 */
package com.peltanor.loadcompare.ui;

import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The main perspective: the test selection view fills the window.
 */
public class Perspective implements IPerspectiveFactory {

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.addStandaloneView(SimpleTestSelectionView.ID, false, IPageLayout.LEFT, 0.95f, layout.getEditorArea());
    }
}
