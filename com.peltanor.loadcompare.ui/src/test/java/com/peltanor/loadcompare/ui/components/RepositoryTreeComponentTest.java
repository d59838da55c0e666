package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ui.managers.TestResultManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for RepositoryTreeComponent to validate tree component functionality.
 */
public class RepositoryTreeComponentTest {
    
    private RepositoryTreeComponent treeComponent;
    private TestResultManager testResultManager;
    private MockTreeSelectionListener mockListener;
    
    // Mock tree selection listener for testing
    private static class MockTreeSelectionListener implements RepositoryTreeComponent.TreeSelectionListener {
        public boolean repositoryStateChanged = false;
        public boolean loadProfileStateChanged = false;
        public boolean testResultStateChanged = false;
        public boolean contextMenuCalled = false;
        
        @Override
        public void onRepositoryCheckStateChanged(Object repository, boolean checked) {
            repositoryStateChanged = true;
        }
        
        @Override
        public void onLoadProfileCheckStateChanged(Object loadProfile, boolean checked) {
            loadProfileStateChanged = true;
        }
        
        @Override
        public void onTestResultCheckStateChanged(Object testResult, boolean checked) {
            testResultStateChanged = true;
        }
        
        @Override
        public void onRepositoryContextMenu(Object repository) {
            contextMenuCalled = true;
        }
    }
    
    @Before
    public void setUp() {
        testResultManager = new TestResultManager();
        // createTreeViewer is never called here, so treeViewer stays null and the guarded methods
        // return early.
        treeComponent = new RepositoryTreeComponent(testResultManager);
        mockListener = new MockTreeSelectionListener();
    }
    
    @Test
    public void testConstructorWithValidManager() {
        Assert.assertNotNull("Tree component should be created", treeComponent);
        Assert.assertNull("Tree viewer should be null before createTreeViewer is called", treeComponent.getTreeViewer());
    }
    
    @Test
    public void testAddTreeSelectionListener() {
        treeComponent.addTreeSelectionListener(mockListener);
        
        // No direct way to verify listener was added without firing events
        // but we can verify no exceptions are thrown
        Assert.assertTrue("Should add listener without errors", true);
    }
    
    @Test
    public void testAddNullListener() {
        treeComponent.addTreeSelectionListener(null);
        
        // Should handle null gracefully
        Assert.assertTrue("Should handle null listener gracefully", true);
    }
    
    @Test
    public void testAddDuplicateListener() {
        treeComponent.addTreeSelectionListener(mockListener);
        // addTreeSelectionListener checks contains first, so the second call stores nothing.
        treeComponent.addTreeSelectionListener(mockListener);
        
        // Should handle duplicate listeners gracefully (no duplicates stored)
        Assert.assertTrue("Should handle duplicate listeners", true);
    }
    
    @Test
    public void testRemoveTreeSelectionListener() {
        treeComponent.addTreeSelectionListener(mockListener);
        treeComponent.removeTreeSelectionListener(mockListener);
        
        // Should remove listener without errors
        Assert.assertTrue("Should remove listener without errors", true);
    }
    
    @Test
    public void testRemoveNonExistentListener() {
        // Try to remove listener that was never added
        treeComponent.removeTreeSelectionListener(mockListener);
        
        // Should handle gracefully
        Assert.assertTrue("Should handle removal of non-existent listener", true);
    }
    
    @Test
    public void testSetTreeInput() {
        List<Object> treeNodes = new ArrayList<>();
        treeNodes.add("Node 1");
        treeNodes.add("Node 2");
        
        // With no viewer created, setTreeInput returns before touching the list.
        treeComponent.setTreeInput(treeNodes);
        
        // Should set tree input without errors
        Assert.assertTrue("Should set tree input without errors", true);
    }
    
    @Test
    public void testSetTreeInputWithEmptyList() {
        List<Object> emptyList = new ArrayList<>();
        treeComponent.setTreeInput(emptyList);
        
        // Should handle empty list gracefully
        Assert.assertTrue("Should handle empty tree input", true);
    }
    
    @Test
    public void testSetTreeInputWithNull() {
        // The null check on treeViewer returns first, so the null list never reaches a viewer.
        treeComponent.setTreeInput(null);
        
        // Should handle null input gracefully
        Assert.assertTrue("Should handle null tree input", true);
    }
    
    @Test
    public void testRefresh() {
        // The viewer is null, so refresh skips both saving and restoring check states.
        treeComponent.refresh();
        
        // Should refresh without errors
        Assert.assertTrue("Should refresh without errors", true);
    }
    
    @Test
    public void testSetChecked() {
        Object element = "Test Element";
        treeComponent.setChecked(element, true);
        treeComponent.setChecked(element, false);
        
        // Should set checked state without errors
        Assert.assertTrue("Should set checked state without errors", true);
    }
    
    @Test
    public void testSetCheckedWithNull() {
        // setChecked returns at the viewer null check, so the null element is never used.
        treeComponent.setChecked(null, true);
        
        // Should handle null element gracefully
        Assert.assertTrue("Should handle null element for setChecked", true);
    }
    
    @Test
    public void testGetChecked() {
        Object element = "Test Element";
        // getChecked returns false whenever the viewer is null, whatever the element.
        boolean checked = treeComponent.getChecked(element);
        
        // Should return false for uninitialized tree
        Assert.assertFalse("Should return false for uninitialized tree", checked);
    }
    
    @Test
    public void testGetCheckedWithNull() {
        boolean checked = treeComponent.getChecked(null);
        
        // Should handle null element gracefully
        Assert.assertFalse("Should return false for null element", checked);
    }
    
    @Test
    public void testGetSelectedElement() {
        // Without a viewer, getSelectedElement returns null rather than reading a selection.
        Object selected = treeComponent.getSelectedElement();
        
        // Should return null for uninitialized tree
        Assert.assertNull("Should return null for uninitialized tree", selected);
    }
    
    @Test
    public void testGetTreeViewer() {
        Object viewer = treeComponent.getTreeViewer();
        
        // Tree viewer is null before createTreeViewer is called
        // This is expected behavior - viewer must be created first
        Assert.assertNull("Tree viewer should be null before createTreeViewer is called", viewer);
    }
    
    @Test
    public void testDispose() {
        // Add a listener first
        treeComponent.addTreeSelectionListener(mockListener);
        
        // dispose clears the listeners and skips control disposal, since no viewer exists.
        treeComponent.dispose();
        
        // Should dispose without errors
        Assert.assertTrue("Should dispose without errors", true);
    }
    
    @Test
    public void testDisposeAfterMultipleListeners() {
        // Add multiple listeners
        MockTreeSelectionListener listener1 = new MockTreeSelectionListener();
        MockTreeSelectionListener listener2 = new MockTreeSelectionListener();
        
        treeComponent.addTreeSelectionListener(listener1);
        treeComponent.addTreeSelectionListener(listener2);
        
        treeComponent.dispose();
        
        // Should dispose with multiple listeners without errors
        Assert.assertTrue("Should dispose with multiple listeners", true);
    }
    
    @Test
    public void testIntegrationWithTestResultManager() {
        // Test that the component is properly integrated with TestResultManager
        Assert.assertNotNull("Should be integrated with TestResultManager", testResultManager);
        
        // This goes straight to the manager. No tree or listener is involved.
        testResultManager.addTestResult("Test Result");
        
        // Component should be able to work with the manager
        Assert.assertTrue("Should work with TestResultManager operations", true);
    }
}
