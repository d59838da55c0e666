package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ui.actions.RenameTestResultAction;
import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.providers.TreeContentProvider;
import com.peltanor.loadcompare.ui.providers.TreeLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * RepositoryTreeComponent - Manages the SWT TreeViewer for repository navigation.
 * Handles tree display, selection logic, and coordinates with TestResultManager.
 */
public class RepositoryTreeComponent {
    
    /**
     * Listener interface for tree selection events.
     */
    public interface TreeSelectionListener {
        void onRepositoryCheckStateChanged(Object repository, boolean checked);
        void onLoadProfileCheckStateChanged(Object loadProfile, boolean checked);
        void onTestResultCheckStateChanged(Object testResult, boolean checked);
        void onRepositoryContextMenu(Object repository);
    }
    
    /**
     * Null until createTreeViewer runs. The public accessors check for null and a disposed
     * control, but the event handlers and getTreeContentProvider assume the viewer exists.
     */
    private CheckboxTreeViewer treeViewer;
    private final TestResultManager testResultManager;
    /**
     * Listeners are notified in the order they were added. addTreeSelectionListener keeps out
     * nulls and duplicates.
     */
    private final List<TreeSelectionListener> listeners;
    
    /**
     * Creates a new RepositoryTreeComponent.
     * 
     * @param testResultManager The manager for test result selections
     */
    public RepositoryTreeComponent(TestResultManager testResultManager) {
        this.testResultManager = testResultManager;
        this.listeners = new ArrayList<>();
    }
    
    /**
     * Creates the tree viewer with a container and configures it with providers and event handlers.
     * 
     * @param parent The parent composite to contain the tree
     */
    public void createTreeViewer(Composite parent) {
        // Create tree container
        Composite treeContainer = new Composite(parent, SWT.NONE);
        GridLayout containerLayout = new GridLayout(1, false);
        // Each side margin is added to marginWidth or marginHeight. Those are zeroed below, so the
        // tree sits 12 px from the left and 4 px from the other edges.
        containerLayout.marginLeft = 12; // Padding from left edge
        containerLayout.marginRight = 4; // Smaller right margin for whitespace
        containerLayout.marginTop = 4; // Small top margin
        containerLayout.marginBottom = 4; // Small bottom margin
        containerLayout.marginWidth = 0;
        containerLayout.marginHeight = 0;
        treeContainer.setLayout(containerLayout);
        treeContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
        // Create CheckboxTreeViewer
        treeViewer = new CheckboxTreeViewer(treeContainer, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        treeViewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
        // Store reference to this component in the tree
        treeViewer.getTree().setData("repositoryTreeComponent", this);
        
        // Set content and label providers
        treeViewer.setContentProvider(new TreeContentProvider());
        treeViewer.setLabelProvider(new TreeLabelProvider());
        
        // Configure tooltips
        ColumnViewerToolTipSupport.enableFor(treeViewer);
        
        // Add check state listener - this will handle all checkbox changes
        System.out.println("RepositoryTreeComponent: Registering ICheckStateListener...");
        // JFace fires this only for user clicks, not for setChecked calls. The cascades below
        // therefore do not re-enter this listener.
        treeViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                System.out.println("*** ICheckStateListener.checkStateChanged() FIRED ***");
                System.out.println("Event element: " + event.getElement());
                System.out.println("Event checked: " + event.getChecked());
                System.out.println("Element class: " + event.getElement().getClass().getName());
                handleCheckStateChange(event);
            }
        });
        System.out.println("RepositoryTreeComponent: ICheckStateListener registered successfully");
        
        // Create context menu
        createContextMenu();
        
        // Set initial empty input
        treeViewer.setInput(new ArrayList<>());
    }
    
    /**
     * Handles check state changes in the tree viewer.
     * 
     * @param event The check state changed event
     */
    private void handleCheckStateChange(CheckStateChangedEvent event) {
        Object element = event.getElement();
        boolean checked = event.getChecked();
        
        // Determine element type and handle accordingly
        if (isRepositoryNode(element)) {
            handleRepositoryCheckStateChange(element, checked);
        } else if (isLoadProfileNode(element)) {
            handleLoadProfileCheckStateChange(element, checked);
        } else if (isTestResultNode(element)) {
            handleTestResultCheckStateChange(element, checked);
        }
    }
    
    /**
     * Handles repository-level check state changes.
     */
    private void handleRepositoryCheckStateChange(Object repository, boolean checked) {
        System.out.println("Repository checkbox " + (checked ? "checked" : "unchecked"));
        
        // If repository is unchecked, uncheck all children
        if (!checked) {
            // Only unchecking cascades down the tree. Checking a repository leaves its children as
            // they were.
            uncheckAllChildren(repository);
        }
        
        // Notify listeners
        for (TreeSelectionListener listener : listeners) {
            try {
                // Each listener is wrapped on its own, so one failing listener does not stop the
                // rest from being notified.
                listener.onRepositoryCheckStateChanged(repository, checked);
            } catch (Exception e) {
                System.err.println("Error notifying repository check state listener: " + e.getMessage());
            }
        }
    }
    
    /**
     * Handles load profile-level check state changes.
     */
    private void handleLoadProfileCheckStateChange(Object loadProfile, boolean checked) {
        System.out.println("Load profile checkbox " + (checked ? "checked" : "unchecked"));
        
        // If load profile is unchecked, uncheck all children
        if (!checked) {
            uncheckAllChildren(loadProfile);
        }
        
        // Update parent checkbox state if needed
        updateParentCheckboxState(loadProfile);
        
        // Notify listeners
        for (TreeSelectionListener listener : listeners) {
            try {
                listener.onLoadProfileCheckStateChanged(loadProfile, checked);
            } catch (Exception e) {
                System.err.println("Error notifying load profile check state listener: " + e.getMessage());
            }
        }
    }
    
    /**
     * Handles test result-level check state changes.
     */
    private void handleTestResultCheckStateChange(Object testResult, boolean checked) {
        String testInfo = extractTestDebugInfo(testResult);
        // The stable id is used only for logging here.
        String stableId = TestResultIdentityHelper.extractStableId(testResult);
        
        System.out.println("=== RepositoryTreeComponent.handleTestResultCheckStateChange() ===");
        System.out.println("Action: " + (checked ? "SELECT" : "DESELECT"));
        System.out.println("Test Info: " + testInfo);
        System.out.println("Stable ID: " + stableId);
        System.out.println("Object Hash: " + testResult.hashCode());
        System.out.println("Object Class: " + testResult.getClass().getName());
        System.out.println("TestResultManager size BEFORE: " + testResultManager.getSelectedCount());
        
        // Add or remove the test result from selection manager
        if (checked) {
            System.out.println("Calling testResultManager.addTestResult()...");
            // The manager is updated before the parent check and the listeners run, so listeners
            // already see the new selection.
            testResultManager.addTestResult(testResult);
        } else {
            System.out.println("Calling testResultManager.removeTestResult()...");
            testResultManager.removeTestResult(testResult);
        }
        
        System.out.println("TestResultManager size AFTER: " + testResultManager.getSelectedCount());
        System.out.println("TestResultManager selections: " + testResultManager.getSelectionSummary());
        
        // Update parent states if needed
        updateParentCheckboxState(testResult);
        
        System.out.println("Notifying " + listeners.size() + " listeners...");
        
        // Notify listeners
        for (int i = 0; i < listeners.size(); i++) {
            TreeSelectionListener listener = listeners.get(i);
            try {
                System.out.println("  -> Notifying listener " + (i + 1) + ": " + 
                    listener.getClass().getSimpleName());
                listener.onTestResultCheckStateChanged(testResult, checked);
                System.out.println("  -> Listener " + (i + 1) + " notified successfully");
            } catch (Exception e) {
                System.err.println("  -> ERROR notifying listener " + (i + 1) + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        System.out.println("=== End RepositoryTreeComponent.handleTestResultCheckStateChange() ===\n");
    }
    
    /**
     * Extracts debug information from a test result object.
     */
    private String extractTestDebugInfo(Object testResult) {
        // Returns a text used only for logging. A null element gives "NULL".
        if (testResult == null) return "NULL";
        
        StringBuilder sb = new StringBuilder();
        
        // Check if it's a SimpleTreeNode
        if (testResult instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) testResult;
            sb.append("SimpleTreeNode[name=").append(node.getName());
            sb.append(", isTestResult=").append(node.isTestResult());
            if (node.getParent() != null) {
                sb.append(", parent=").append(node.getParent().getName());
            }
            sb.append("]");
        } else {
            // Try to extract name via reflection
            try {
                // This needs a public no-argument getName. Any failure, including one thrown
                // inside getName, falls back to toString.
                java.lang.reflect.Method getName = testResult.getClass().getMethod("getName");
                Object name = getName.invoke(testResult);
                sb.append(testResult.getClass().getSimpleName())
                  .append("[name=").append(name).append("]");
            } catch (Exception e) {
                sb.append(testResult.getClass().getSimpleName())
                  .append("[").append(testResult.toString()).append("]");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Unchecks all children of a parent element.
     */
    private void uncheckAllChildren(Object parent) {
        // Walks every descendant, recursing as deep as the tree goes. Every test-result descendant
        // is removed from the manager, whether or not it was checked.
        Object[] children = getTreeContentProvider().getChildren(parent);
        if (children != null) {
            for (Object child : children) {
                // setChecked fires no check event, so listeners are not told about these children.
                treeViewer.setChecked(child, false);
                
                // If child is a test result, remove it from selection
                if (isTestResultNode(child)) {
                    testResultManager.removeTestResult(child);
                }
                
                // Recursively uncheck grandchildren
                uncheckAllChildren(child);
            }
        }
    }
    
    /**
     * Updates the checkbox state of the parent element based on its children's states:
     * - Parent is checked if all children are checked
     * - Parent is left unchanged if some (but not all) children are checked
     * - Parent is unchecked if no children are checked
     */
    private void updateParentCheckboxState(Object child) {
        // Rules: all children checked checks the parent, none checked unchecks it, and a mix
        // leaves it unchanged. Only one level is updated. Checking the last result of a profile
        // checks that profile, but its repository is not re-evaluated.
        Object parent = getTreeContentProvider().getParent(child);
        if (parent == null) {
            return;
        }
        
        // Get all sibling elements
        Object[] children = getTreeContentProvider().getChildren(parent);
        if (children == null || children.length == 0) {
            return;
        }
        
        // Check the state of all children
        boolean anyChecked = false;
        boolean allChecked = true;
        
        for (Object sibling : children) {
            // The clicked element is among the siblings, and the viewer has already applied its
            // new state.
            boolean siblingChecked = treeViewer.getChecked(sibling);
            if (siblingChecked) {
                anyChecked = true;
            } else {
                allChecked = false;
            }
        }
        
        // Update parent checkbox based on children states
        if (allChecked) {
            // All children are checked - check parent
            treeViewer.setChecked(parent, true);
        } else if (anyChecked) {
            // Some children are checked - parent's state is left unchanged
        } else {
            // No children are checked - uncheck parent
            treeViewer.setChecked(parent, false);
        }
    }
    
    /**
     * Creates the context menu for the tree viewer.
     */
    private void createContextMenu() {
        MenuManager menuManager = new MenuManager();
        // The menu is emptied each time it opens and rebuilt from the current selection by the
        // listener below.
        menuManager.setRemoveAllWhenShown(true);
        
        // Create rename action instance to reuse
        RenameTestResultAction renameAction = new RenameTestResultAction(
            treeViewer.getControl().getShell(), treeViewer);
        
        menuManager.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
                if (selection == null || selection.isEmpty()) {
                    return;
                }
                
                // With several nodes selected, only the first one decides which items appear.
                Object element = selection.getFirstElement();
                
                if (isRepositoryNode(element)) {
                    // Add repository-specific context menu items
                    manager.add(new Action("Close Repository") {
                        @Override
                        public void run() {
                            // Notify listeners about the context menu action
                            for (TreeSelectionListener listener : listeners) {
                                try {
                                    listener.onRepositoryContextMenu(element);
                                } catch (Exception e) {
                                    System.err.println("Error handling repository context menu: " + e.getMessage());
                                }
                            }
                        }
                    });
                } else if (isTestResultNode(element)) {
                    System.out.println("DEBUG: Test result node detected in context menu");
                    
                    // Update and add the rename action
                    renameAction.updateSelection(selection);
                    manager.add(renameAction);
                    
                    manager.add(new Separator());
                    manager.add(new Action("View Details") {
                        @Override
                        public void run() {
                            System.out.println("View details for test result node");
                        }
                    });
                }
            }
        });
        
        treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
    }
    
    /**
     * Sets the input for the tree viewer.
     * 
     * @param treeNodes List of tree nodes to set as input
     */
    public void setTreeInput(List<Object> treeNodes) {
        // Does nothing before createTreeViewer or after disposal. A null list is passed to the
        // viewer unchanged.
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            treeViewer.setInput(treeNodes);
            treeViewer.refresh();
        }
    }
    
    /**
     * Refreshes the tree viewer, preserving check states.
     */
    public void refresh() {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            // Save current check states before refresh
            Map<String, Boolean> savedCheckStates = saveCheckStates();
            
            // Refresh the viewer
            treeViewer.refresh();
            
            // Restore check states after refresh
            restoreCheckStates(savedCheckStates);
        }
    }
    
    /**
     * Refreshes a specific element in the tree, preserving check states.
     */
    public void refresh(Object element, boolean updateLabels) {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            // Save check states of all checked nodes
            Map<String, Boolean> savedCheckStates = saveCheckStates();
            
            // Refresh the element
            treeViewer.refresh(element, updateLabels);
            
            // Restore check states
            restoreCheckStates(savedCheckStates);
        }
    }
    
    /**
     * Saves the current check states of all nodes in the tree.
     * 
     * @return Map of node identifiers to their check states
     */
    private Map<String, Boolean> saveCheckStates() {
        // Only checked nodes are recorded, so every value is true. Presence of the key is what
        // counts.
        Map<String, Boolean> checkStates = new HashMap<>();
        
        // Get all checked elements
        Object[] checkedElements = treeViewer.getCheckedElements();
        
        for (Object element : checkedElements) {
            String stableId = TestResultIdentityHelper.extractStableId(element);
            if (stableId != null) {
                checkStates.put(stableId, true);
                System.out.println("Saved check state for: " + stableId);
            }
        }
        
        return checkStates;
    }
    
    /**
     * Restores check states for nodes that still exist in the tree.
     * 
     * @param savedStates Map of node identifiers to their check states
     */
    private void restoreCheckStates(Map<String, Boolean> savedStates) {
        if (savedStates == null || savedStates.isEmpty()) {
            return;
        }
        
        // Get the root elements
        Object[] roots = getTreeContentProvider().getElements(treeViewer.getInput());
        if (roots == null) {
            return;
        }
        
        // Recursively restore check states
        for (Object root : roots) {
            restoreNodeCheckState(root, savedStates);
        }
    }
    
    /**
     * Recursively restores check state for a node and its children.
     * 
     * @param node The node to process
     * @param savedStates Map of saved check states
     */
    private void restoreNodeCheckState(Object node, Map<String, Boolean> savedStates) {
        if (node == null) {
            return;
        }
        
        // Check if this node should be checked
        String stableId = TestResultIdentityHelper.extractStableId(node);
        // Parents found in the map are checked directly, not derived from their children.
        if (stableId != null && savedStates.containsKey(stableId)) {
            treeViewer.setChecked(node, true);
            System.out.println("Restored check state for: " + stableId);
            
            // If it's a test result, ensure it's in the TestResultManager
            if (isTestResultNode(node)) {
                // Keeps the manager in step with the restored checks after the viewer has rebuilt
                // its nodes.
                testResultManager.addTestResult(node);
            }
        }
        
        // Process children
        Object[] children = getTreeContentProvider().getChildren(node);
        if (children != null) {
            for (Object child : children) {
                restoreNodeCheckState(child, savedStates);
            }
        }
    }
    
    /**
     * Sets the check state of an element.
     * 
     * @param element The element to check/uncheck
     * @param checked Whether the element should be checked
     */
    public void setChecked(Object element, boolean checked) {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            // Does not notify the listeners or update the TestResultManager. Callers must keep
            // both in step themselves.
            treeViewer.setChecked(element, checked);
        }
    }
    
    /**
     * Gets the check state of an element.
     * 
     * @param element The element to check
     * @return True if the element is checked
     */
    public boolean getChecked(Object element) {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            return treeViewer.getChecked(element);
        }
        return false;
    }
    
    /**
     * Gets the selected element in the tree.
     * 
     * @return The first selected element, or null if none selected
     */
    public Object getSelectedElement() {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            // Returns only the first element of a multi-selection. Returns null when nothing is
            // selected.
            return treeViewer.getStructuredSelection().getFirstElement();
        }
        return null;
    }
    
    /**
     * Adds a tree selection listener.
     * 
     * @param listener The listener to add
     */
    public void addTreeSelectionListener(TreeSelectionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Removes a tree selection listener.
     * 
     * @param listener The listener to remove
     */
    public void removeTreeSelectionListener(TreeSelectionListener listener) {
        // Removing a listener that was never added is a no-op.
        listeners.remove(listener);
    }
    
    /**
     * Gets the underlying tree viewer (for advanced operations).
     * 
     * @return The CheckboxTreeViewer
     */
    public CheckboxTreeViewer getTreeViewer() {
        return treeViewer;
    }
    
    // Helper methods to determine node types
    private boolean isRepositoryNode(Object element) {
        // A repository is any SimpleTreeNode without a parent.
        if (element instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) element;
            // Repository nodes are top-level nodes without parent
            return node.getParent() == null;
        }
        return false;
    }
    
    private boolean isLoadProfileNode(Object element) {
        if (element instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) element;
            // Load profile nodes have a parent and are not test results
            return node.getParent() != null && !node.isTestResult();
        }
        return false;
    }
    
    private boolean isTestResultNode(Object element) {
        if (element instanceof com.peltanor.loadcompare.ui.model.SimpleTreeNode) {
            com.peltanor.loadcompare.ui.model.SimpleTreeNode node = 
                (com.peltanor.loadcompare.ui.model.SimpleTreeNode) element;
            // Test result nodes are flagged as test results
            return node.isTestResult();
        }
        return false;
    }
    
    private TreeContentProvider getTreeContentProvider() {
        // The cast relies on the provider set in createTreeViewer. Before that, treeViewer is
        // null.
        return (TreeContentProvider) treeViewer.getContentProvider();
    }
    
    /**
     * Disposes the component and cleans up resources.
     */
    public void dispose() {
        // Listeners are cleared first so that nothing is notified while the control is torn down.
        // It is safe to call before createTreeViewer.
        listeners.clear();
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            treeViewer.getControl().dispose();
        }
    }
}
