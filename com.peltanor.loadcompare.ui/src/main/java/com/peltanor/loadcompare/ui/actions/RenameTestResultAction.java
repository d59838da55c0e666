package com.peltanor.loadcompare.ui.actions;

import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.ui.adapters.TestResultAdapter;
import com.peltanor.loadcompare.ui.dialogs.RenameTestResultDialog;
import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to rename a test result with a custom name.
 * This action allows users to set custom names for test results
 * without modifying the underlying WPI test results.
 */
public class RenameTestResultAction extends Action {
    
    private static final Logger logger = Logger.getLogger(RenameTestResultAction.class.getName());
    
    private final Shell shell;
    private final StructuredViewer viewer;
    /**
     * After updateSelection, at most one of testResult and treeNode is non-null, and each reset
     * clears the other.
     */
    private TestResult testResult;
    private SimpleTreeNode treeNode;
    /**
     * This stays null if the service lookup fails, and run() then only logs a warning.
     */
    private ITestResultNameService nameService;
    
    /**
     * Constructor for RenameTestResultAction.
     * 
     * @param shell the parent shell
     * @param viewer the structured viewer to refresh after renaming
     */
    public RenameTestResultAction(Shell shell, StructuredViewer viewer) {
        super("Rename Test Result");
        this.shell = shell;
        this.viewer = viewer;
        this.setToolTipText("Set a custom name for this test result");
        this.setEnabled(false); // Disabled until a test result is selected
        
        // Get the name service from the OSGi service registry
        initializeNameService();
    }
    
    /**
     * Initialize the name service from the OSGi service registry.
     */
    private void initializeNameService() {
        try {
            org.osgi.framework.BundleContext context = 
                com.peltanor.loadcompare.ui.Activator.getDefault().getBundle().getBundleContext();
            // OSGi returns a null context when the bundle is not starting, active or stopping.
            if (context != null) {
                org.osgi.framework.ServiceReference<ITestResultNameService> serviceRef = 
                    context.getServiceReference(ITestResultNameService.class);
                if (serviceRef != null) {
                    // The service is looked up once at construction, so a service registered later
                    // is not picked up by this action.
                    nameService = context.getService(serviceRef);
                }
            }
        } catch (Exception e) {
            // The failure is only logged and nameService stays null.
            logger.log(Level.WARNING, "Failed to get TestResultNameService", e);
        }
    }
    
    /**
     * Updates the action's enabled state and selected node based on the current selection.
     * Enabled when the first selected element is a test result.
     * 
     * @param selection The current selection
     */
    public void updateSelection(IStructuredSelection selection) {
        // A null or empty selection clears both targets so run() cannot act on a stale element.
        if (selection == null || selection.isEmpty()) {
            this.setEnabled(false);
            this.testResult = null;
            this.treeNode = null;
            return;
        }
        
        // Only the first element counts, so a multi-selection renames just that one.
        Object element = selection.getFirstElement();
        if (element instanceof TestResult) {
            this.testResult = (TestResult) element;
            this.treeNode = null;
            this.setEnabled(true);
        } else if (element instanceof SimpleTreeNode) {
            SimpleTreeNode node = (SimpleTreeNode) element;
            // For tree nodes, we can't get the TestResult model directly,
            // but we can still rename them if it's a test result node
            if (node.isTestResult() && node.getData() != null) {
                this.treeNode = node;
                this.testResult = null;
                this.setEnabled(true);
            } else {
                this.testResult = null;
                this.treeNode = null;
                this.setEnabled(false);
            }
        } else {
            this.testResult = null;
            this.treeNode = null;
            this.setEnabled(false);
        }
    }
    
    @Override
    public void run() {
        // Allow rename for either TestResult model OR SimpleTreeNode with test result data
        if (testResult == null && treeNode == null || nameService == null) {
            logger.warning("Cannot rename: test result or service not available");
            return;
        }
        
        // Handle SimpleTreeNode (test result nodes in tree view)
        if (treeNode != null && testResult == null) {
            Object wpiResult = treeNode.getData();
            
            // Extract the test result name from the WPI result for display purposes
            String actualName = extractTestResultName(wpiResult);
            
            // Generate consistent unique ID using shared helper
            String uniqueId = TestResultIdentityHelper.extractStableId(wpiResult);
            
            // Create a core model TestResult for the service
            com.peltanor.loadcompare.core.model.TestResult coreTestResult = 
                new com.peltanor.loadcompare.core.model.TestResult(actualName, uniqueId, wpiResult);
            
            // Use the generic handling code
            handleRename(coreTestResult, actualName, treeNode);
            // The return keeps the UI-model path below from running for a tree node.
            return;
        }
        
        try {
            // Convert UI test result to minimal core test result for identity purposes
            com.peltanor.loadcompare.core.model.TestResult coreTestResult = 
                TestResultAdapter.toMinimalCoreModel(testResult);
            
            if (coreTestResult == null) {
                logger.warning("Failed to convert test result to core model");
                return;
            }
            
            // Get current custom name if it exists
            String currentCustomName = null;
            // An existing custom name pre-fills the dialog; null leaves it showing the original
            // name.
            if (nameService.hasCustomName(coreTestResult)) {
                currentCustomName = nameService.getDisplayName(coreTestResult);
            }
            
            // Show the dialog
            String result = RenameTestResultDialog.showRenameDialog(
                shell, 
                testResult.getName(), 
                currentCustomName, 
                nameService
            );
            
            // Process the result
            if (RenameTestResultDialog.isCancelled(result)) {
                // User cancelled, do nothing
                return;
            } else if (result == null) {
                // User wants to clear/remove the custom name
                nameService.clearCustomName(coreTestResult);
                // The dialog returns null to clear the name, which differs from the cancel marker
                // checked by isCancelled.
                logger.info("Cleared custom name for test result: " + testResult.getName());
            } else {
                // User wants to set a custom name
                nameService.setCustomName(coreTestResult, result);
                logger.info("Set custom name for test result: " + testResult.getName() + " -> " + result);
            }
            
            // Refresh the viewer to show the updated name
            if (viewer != null) {
                // Check if this is the CheckboxTreeViewer and we have the component
                if (viewer instanceof org.eclipse.jface.viewers.CheckboxTreeViewer) {
                    // Try to refresh via the component for proper metadata handling
                    org.eclipse.swt.widgets.Control control = viewer.getControl();
                    if (control != null) {
                        // The tree component is found through data stored on the viewer's control
                        // under this key. If it is absent, a plain viewer refresh is used.
                        Object data = control.getData("repositoryTreeComponent");
                        if (data instanceof com.peltanor.loadcompare.ui.components.RepositoryTreeComponent) {
                            com.peltanor.loadcompare.ui.components.RepositoryTreeComponent component = 
                                (com.peltanor.loadcompare.ui.components.RepositoryTreeComponent) data;
                            // Use the component's refresh method which handles adapter metadata
                            component.refresh(testResult, true);
                        } else {
                            // Fallback to simple refresh
                            viewer.refresh(testResult, true);
                        }
                    } else {
                        viewer.refresh(testResult, true);
                    }
                } else {
                    viewer.refresh(testResult, true);
                }
            }
            
        } catch (Exception e) {
            // Any failure from the service or dialog ends the rename here, and the viewer is not
            // refreshed.
            logger.log(Level.SEVERE, "Error renaming test result", e);
        }
    }
    
    /**
     * Helper method to handle rename logic for any test result.
     * 
     * @param coreTestResult The core test result model
     * @param originalName The original test result name
     * @param elementToRefresh The element to refresh in the viewer
     */
    private void handleRename(com.peltanor.loadcompare.core.model.TestResult coreTestResult, 
                             String originalName, Object elementToRefresh) {
        try {
            // Get current custom name if it exists
            String currentCustomName = null;
            // This has the same pre-fill rule as the model path: the current custom name, or null
            // if there is none.
            if (nameService.hasCustomName(coreTestResult)) {
                currentCustomName = nameService.getDisplayName(coreTestResult);
            }
            
            // Show the dialog
            String result = RenameTestResultDialog.showRenameDialog(
                shell, originalName, currentCustomName, nameService);
            
            // Process the result
            if (RenameTestResultDialog.isCancelled(result)) {
                // A cancelled dialog changes nothing, and no refresh happens.
                return;
            } else if (result == null) {
                // User wants to clear/remove the custom name
                nameService.clearCustomName(coreTestResult);
                logger.info("Cleared custom name for test result: " + originalName);
            } else {
                // User wants to set a custom name
                nameService.setCustomName(coreTestResult, result);
                logger.info("Set custom name for test result: " + originalName + " -> " + result);
            }
            
            // Refresh the viewer
            if (viewer != null && elementToRefresh != null) {
                // Check if this is the CheckboxTreeViewer and we have the component
                if (viewer instanceof org.eclipse.jface.viewers.CheckboxTreeViewer) {
                    // Try to refresh via the component for proper metadata handling
                    org.eclipse.swt.widgets.Control control = viewer.getControl();
                    // This is the same refresh routing as in run(), applied to the element passed
                    // in, which here is the tree node.
                    if (control != null) {
                        Object data = control.getData("repositoryTreeComponent");
                        if (data instanceof com.peltanor.loadcompare.ui.components.RepositoryTreeComponent) {
                            com.peltanor.loadcompare.ui.components.RepositoryTreeComponent component = 
                                (com.peltanor.loadcompare.ui.components.RepositoryTreeComponent) data;
                            // Use the component's refresh method which handles adapter metadata
                            component.refresh(elementToRefresh, true);
                        } else {
                            // Fallback to simple refresh
                            viewer.refresh(elementToRefresh, true);
                        }
                    } else {
                        viewer.refresh(elementToRefresh, true);
                    }
                } else {
                    viewer.refresh(elementToRefresh, true);
                }
            }
            
        } catch (Exception e) {
            // Errors are logged, and the custom name and viewer stay as they were.
            logger.log(Level.SEVERE, "Error in handleRename", e);
        }
    }
    
    /**
     * Extract the test result name from the WPI test result object.
     */
    private String extractTestResultName(Object wpiResult) {
        try {
            // The WPI result is held as Object, so any class with a public no-argument getName
            // works. A missing method or a thrown exception gives "Unknown".
            java.lang.reflect.Method getName = wpiResult.getClass().getMethod("getName");
            Object result = getName.invoke(wpiResult);
            // A null name also maps to "Unknown", so the dialog never receives null as the
            // original name.
            return result != null ? result.toString() : "Unknown";
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not extract name from WPI result", e);
            return "Unknown";
        }
    }
}
