package com.peltanor.loadcompare.ui.components.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * JFace TreeViewer wrapper for repository navigation.
 */
public class RepositoryTreeViewer {

	/**
	 * Always the active viewer; when checkboxes are on it is the same object as
	 * checkboxTreeViewer, so every non-checkbox call goes through this field.
	 */
	private TreeViewer treeViewer;
	private CheckboxTreeViewer checkboxTreeViewer;
	/**
	 * Records only the constructor's style bits and stays false after enableCheckboxes, so use
	 * hasCheckboxes for the current state.
	 */
	private final boolean useCheckboxes;

	private TreeContentProvider contentProvider;
	private TreeLabelProvider labelProvider;

	/**
	 * Kept here as well as on the viewer so listeners added before checkboxes exist can be
	 * attached to the replacement viewer that enableCheckboxes creates.
	 */
	private final List<ICheckStateListener> checkStateListeners = new ArrayList<>();

	/**
	 * Creates a new repository tree viewer.
	 *
	 * @param parent composite parent
	 * @param style  tree style bits
	 */
	public RepositoryTreeViewer(Composite parent, int style) {
		// Check if checkboxes are requested via style
		this.useCheckboxes = (style & SWT.CHECK) != 0;

		// SWT.CHECK must be present when the Tree widget is created; style bits cannot be added
		// later, which is why enableCheckboxes builds a new tree.
		if (useCheckboxes) {
			checkboxTreeViewer = new CheckboxTreeViewer(parent, style);
			treeViewer = checkboxTreeViewer;
		} else {
			treeViewer = new TreeViewer(parent, style);
		}

		initializeProviders();
	}

	/**
	 * Enables checkbox support for multi-selection.
	 * Note: This requires recreating the viewer, so should be called during initialization.
	 *
	 * @param enable true to enable checkboxes
	 */
	public void enableCheckboxes(boolean enable) {
		// Acts at most once, and only on a viewer built without SWT.CHECK; passing false or
		// calling again does nothing, so checkboxes are never removed.
		if (enable && !useCheckboxes && checkboxTreeViewer == null) {
			// Replace the existing tree viewer with checkbox version
			Composite parent = treeViewer.getTree().getParent();
			// Keeps the old tree's other style bits, such as multi-selection and scroll bars, on
			// the replacement.
			int style = treeViewer.getTree().getStyle() | SWT.CHECK;

			// Save the existing tree state
			Tree oldTree = treeViewer.getTree();

			// Create new checkbox tree viewer
			checkboxTreeViewer = new CheckboxTreeViewer(parent, style);
			// The new tree starts empty. Input, selection and expansion of the old tree are not
			// carried over, so call this before setInput.
			treeViewer = checkboxTreeViewer;

			// Dispose old tree
			oldTree.dispose();

			// Re-initialize providers
			initializeProviders();

			// Re-add any existing check state listeners
			for (ICheckStateListener listener : checkStateListeners) {
				// Listeners added while there was no checkbox viewer were only stored; this makes
				// them active.
				checkboxTreeViewer.addCheckStateListener(listener);
			}
		}
	}

	/**
	 * Initialize content and label providers.
	 */
	private void initializeProviders() {
		// Fresh instances on every call, so providers obtained earlier from getContentProvider or
		// getLabelProvider belong to the discarded viewer.
		contentProvider = new TreeContentProvider();
		labelProvider = new TreeLabelProvider();

		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(labelProvider);

		// Enable tooltips
		ColumnViewerToolTipSupport.enableFor(treeViewer);
	}

	/**
	 * Sets the input for the tree viewer.
	 *
	 * @param input the input object (typically a List of Repositories)
	 */
	public void setInput(Object input) {
		treeViewer.setInput(input);
	}

	/**
	 * Gets the underlying SWT Tree.
	 *
	 * @return SWT Tree widget
	 */
	public Tree getTree() {
		return treeViewer.getTree();
	}

	/**
	 * Adds a selection changed listener.
	 *
	 * @param listener selection change listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Removes a selection changed listener.
	 *
	 * @param listener selection change listener
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.removeSelectionChangedListener(listener);
	}

	/**
	 * Adds a check state listener (only works if checkboxes are enabled).
	 *
	 * @param listener check state listener
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		// Stored even without checkboxes so that a later enableCheckboxes can attach it.
		checkStateListeners.add(listener);
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.addCheckStateListener(listener);
		}
	}

	/**
	 * Removes a check state listener.
	 *
	 * @param listener check state listener
	 */
	public void removeCheckStateListener(ICheckStateListener listener) {
		// Removed from the stored list too, so a later replacement viewer will not re-attach it.
		checkStateListeners.remove(listener);
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.removeCheckStateListener(listener);
		}
	}

	/**
	 * Sets the checked state of an element (only works if checkboxes are enabled).
	 *
	 * @param element element to check/uncheck
	 * @param checked true to check, false to uncheck
	 */
	public void setChecked(Object element, boolean checked) {
		// Silently does nothing without checkboxes; the getters below return false or an empty
		// array in that case.
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.setChecked(element, checked);
		}
	}

	/**
	 * Gets the checked state of an element.
	 *
	 * @param element element to check
	 * @return true if checked
	 */
	public boolean getChecked(Object element) {
		if (checkboxTreeViewer != null) {
			return checkboxTreeViewer.getChecked(element);
		}
		return false;
	}

	/**
	 * Gets all checked elements.
	 *
	 * @return array of checked elements
	 */
	public Object[] getCheckedElements() {
		if (checkboxTreeViewer != null) {
			return checkboxTreeViewer.getCheckedElements();
		}
		return new Object[0];
	}

	/**
	 * Sets the checked elements.
	 *
	 * @param elements elements to check
	 */
	public void setCheckedElements(Object[] elements) {
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.setCheckedElements(elements);
		}
	}

	/**
	 * Gets the underlying TreeViewer.
	 *
	 * @return JFace TreeViewer
	 */
	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * Sets the selection.
	 *
	 * @param selection structured selection to set
	 */
	public void setSelection(IStructuredSelection selection) {
		treeViewer.setSelection(selection);
	}

	/**
	 * Gets the current selection.
	 *
	 * @return structured selection
	 */
	public IStructuredSelection getSelection() {
		// The cast relies on TreeViewer reporting a structured selection.
		return (IStructuredSelection) treeViewer.getSelection();
	}

	/**
	 * Expands all nodes in the tree.
	 */
	public void expandAll() {
		treeViewer.expandAll();
	}

	/**
	 * Collapses all nodes in the tree.
	 */
	public void collapseAll() {
		treeViewer.collapseAll();
	}

	/**
	 * Expands to a specific level in the tree.
	 *
	 * @param level level to expand (1 = root elements)
	 */
	public void expandToLevel(int level) {
		treeViewer.expandToLevel(level);
	}

	/**
	 * Refreshes the entire tree.
	 */
	public void refresh() {
		treeViewer.refresh();
	}

	/**
	 * Refreshes a specific element.
	 *
	 * @param element element to refresh
	 */
	public void refresh(Object element) {
		treeViewer.refresh(element);
	}

	/**
	 * Updates an element when backing data changes.
	 *
	 * @param element    element to update
	 * @param properties properties changed (can be null to update all)
	 */
	public void update(Object element, String[] properties) {
		treeViewer.update(element, properties);
	}

	/**
	 * Gets the content provider.
	 *
	 * @return tree content provider
	 */
	public TreeContentProvider getContentProvider() {
		return contentProvider;
	}

	/**
	 * Gets the label provider.
	 *
	 * @return tree label provider
	 */
	public TreeLabelProvider getLabelProvider() {
		return labelProvider;
	}

	/**
	 * Disposes the viewer and its resources.
	 */
	public void dispose() {
		if (labelProvider != null) {
			labelProvider.dispose();
		}
		// The guard lets dispose run after the tree has already gone with its parent.
		if (!treeViewer.getTree().isDisposed()) {
			treeViewer.getTree().dispose();
		}
	}

	/**
	 * Checks if this viewer supports checkboxes.
	 *
	 * @return true if checkbox support is enabled
	 */
	public boolean hasCheckboxes() {
		// Reflects the current state, including after enableCheckboxes, unlike useCheckboxes.
		return checkboxTreeViewer != null;
	}

	/**
	 * Sets whether an element is grayed (partially checked).
	 *
	 * @param element element to gray
	 * @param grayed  true to gray the element
	 */
	public void setGrayed(Object element, boolean grayed) {
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.setGrayed(element, grayed);
		}
	}

	/**
	 * Gets whether an element is grayed.
	 *
	 * @param element element to check
	 * @return true if grayed
	 */
	public boolean getGrayed(Object element) {
		if (checkboxTreeViewer != null) {
			return checkboxTreeViewer.getGrayed(element);
		}
		return false;
	}

	/**
	 * Sets the checked state of an element and all its children.
	 *
	 * @param element element to check/uncheck
	 * @param checked true to check, false to uncheck
	 */
	public void setSubtreeChecked(Object element, boolean checked) {
		if (checkboxTreeViewer != null) {
			checkboxTreeViewer.setSubtreeChecked(element, checked);
		}
	}

	public TreeViewer getViewer() {
		return treeViewer;
	}

	/**
	 * Null until checkboxes are active, either from the constructor style or from
	 * enableCheckboxes.
	 */
	public CheckboxTreeViewer getCheckboxTreeViewer() {
		return checkboxTreeViewer;
	}
}
