/*
 * Exercises RepositoryTreeViewer on a real SWT shell, feeding it a fixed two-repository model and
 * checking both the rendered Tree items and the wrapper's providers. Each test starts from a fresh
 * viewer built without SWT.CHECK; tests that need checkboxes call enableCheckboxes first and then
 * set the input, because the swapped-in viewer starts empty. The model from createTestData fixes
 * every count the assertions expect: two roots, two profiles under the first repository and two
 * results under its first profile. tearDown disposes the shell so no widget outlives its test.
 */
package com.peltanor.loadcompare.ui.components.tree;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.model.TreeNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for RepositoryTreeViewer.
 */
public class RepositoryTreeViewerTest {

    /**
     * Rebuilt in setUp before every test, so state changed by one test never carries into the
     * next.
     */
    private Display display;
    private Shell shell;
    private RepositoryTreeViewer treeViewer;
    private List<Repository> testRepositories;

    @Before
    public void setUp() {
        display = Display.getDefault();
        shell = new Shell(display);
        // The style has no SWT.CHECK bit, so the wrapper starts with a plain TreeViewer and
        // checkboxTreeViewer stays null until enableCheckboxes is called.
        treeViewer = new RepositoryTreeViewer(shell, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        testRepositories = createTestData();
    }

    @After
    public void tearDown() {
        // Disposing the shell also disposes the tree inside it; the guard avoids disposing the
        // shell a second time.
        if (!shell.isDisposed()) {
            shell.dispose();
        }
        // Processes one pending event, if any, so disposal work queued on the display runs before
        // the next test.
        display.readAndDispatch();
    }

    @Test
    public void testCreateTreeViewer() {
        Assert.assertNotNull(treeViewer);
        Assert.assertNotNull(treeViewer.getTree());
        Assert.assertFalse(treeViewer.getTree().isDisposed());
    }

    @Test
    public void testSetInput() {
        treeViewer.setInput(testRepositories);

        // Verify input is set
        Tree tree = treeViewer.getTree();
        // Two root items, one per repository in createTestData.
        Assert.assertEquals(2, tree.getItemCount());

        TreeItem repo1 = tree.getItem(0);
        Assert.assertEquals("Repository 1", repo1.getText());
        // The first repository holds Profile 1 and Profile 2, so two child items are expected.
        Assert.assertEquals(2, repo1.getItemCount());
    }

    @Test
    public void testCheckboxSupport() {
        // Replaces the plain viewer with a CheckboxTreeViewer and disposes the old tree; the input
        // is set only afterwards because enableCheckboxes does not carry any earlier input over to
        // the new viewer.
        treeViewer.enableCheckboxes(true);
        treeViewer.setInput(testRepositories);

        // Verify checkbox style is enabled
        Assert.assertTrue((treeViewer.getTree().getStyle() & SWT.CHECK) != 0);

        // Test setting checked state
        TreeNode testNode = new TreeNode("Test", TreeNode.NodeType.TEST_RESULT,
            null, "/test/path", null);
        // This node is not part of the input; the call goes straight to the checkbox viewer, and
        // without a prior enableCheckboxes it would be ignored and getChecked would return false.
        treeViewer.setChecked(testNode, true);
        Assert.assertTrue(treeViewer.getChecked(testNode));
    }

    @Test
    public void testSelectionHandling() {
        final List<Object> selectedItems = new ArrayList<>();

        // The listener replaces the list contents on each event, so the list holds only the most
        // recent selection.
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection selection = (StructuredSelection) event.getSelection();
                selectedItems.clear();
                selectedItems.addAll(selection.toList());
            }
        });

        treeViewer.setInput(testRepositories);

        // Simulate selection
        Repository repo = testRepositories.get(0);
        // Selecting one repository through the wrapper is expected to reach the listener with a
        // one-element selection holding that same object.
        treeViewer.setSelection(new StructuredSelection(repo));

        // Verify selection listener was called
        Assert.assertEquals(1, selectedItems.size());
        Assert.assertEquals(repo, selectedItems.get(0));
    }

    @Test
    public void testCheckStateListener() {
        final List<Object> checkedItems = new ArrayList<>();
        final List<Boolean> checkedStates = new ArrayList<>();

        // Checkboxes are enabled first, so the listener below is attached directly to the checkbox
        // viewer as well as recorded in the wrapper's list.
        treeViewer.enableCheckboxes(true);
        treeViewer.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                checkedItems.add(event.getElement());
                checkedStates.add(event.getChecked());
            }
        });

        treeViewer.setInput(testRepositories);

        // Test check state change
        Repository repo = testRepositories.get(0);
        treeViewer.setChecked(repo, true);

        // Note: Setting checked state programmatically may not trigger listener
        Assert.assertTrue(checkedItems.size() > 0);
    }

    @Test
    public void testExpandCollapse() {
        // Input must be set before expanding, otherwise there are no items to expand.
        treeViewer.setInput(testRepositories);

        // Test expand all
        treeViewer.expandAll();
        Tree tree = treeViewer.getTree();
        TreeItem repo1 = tree.getItem(0);
        // expandAll opens every level, so the first root item reports expanded.
        Assert.assertTrue(repo1.getExpanded());

        // Test collapse all
        treeViewer.collapseAll();
        // The same TreeItem instance is inspected again after collapseAll.
        Assert.assertFalse(repo1.getExpanded());
    }

    @Test
    public void testGetCheckedElements() {
        // Checking requires the checkbox viewer, so it is enabled before the input is set.
        treeViewer.enableCheckboxes(true);
        treeViewer.setInput(testRepositories);

        // Set some items as checked
        Repository repo1 = testRepositories.get(0);
        treeViewer.setChecked(repo1, true);

        // Test results also checked
        LoadProfile profile = repo1.getLoadProfiles().get(0);
        // Test 1 under Profile 1, so two distinct elements are checked in total.
        TestResult result = profile.getTestResults().get(0);
        treeViewer.setChecked(result, true);

        // Get all checked elements
        Object[] checked = treeViewer.getCheckedElements();
        // Only a lower bound is asserted, so any count of two or more passes.
        Assert.assertTrue(checked.length >= 2);
    }

    @Test
    public void testTreeNodeStructure() {
        treeViewer.setInput(testRepositories);

        // Returns the provider instance created when the wrapper set up its providers.
        ITreeContentProvider contentProvider = treeViewer.getContentProvider();
        Assert.assertNotNull(contentProvider);

        // Test getting elements
        Object[] roots = contentProvider.getElements(testRepositories);
        // A List input is turned into an array of its two repositories.
        Assert.assertEquals(2, roots.length);

        // Test getting children
        Repository repo1 = (Repository) roots[0];
        Object[] children = contentProvider.getChildren(repo1);
        // Repository 1 yields Profile 1 and Profile 2.
        Assert.assertEquals(2, children.length);

        // Test getting grandchildren
        LoadProfile profile1 = (LoadProfile) children[0];
        Object[] grandchildren = contentProvider.getChildren(profile1);
        // Profile 1 yields Test 1 and Test 2.
        Assert.assertEquals(2, grandchildren.length);
    }

    @Test
    public void testLabelProvider() {
        treeViewer.setInput(testRepositories);

        ILabelProvider labelProvider = treeViewer.getLabelProvider();
        Assert.assertNotNull(labelProvider);

        // Test repository label
        Repository repo = testRepositories.get(0);
        String repoLabel = labelProvider.getText(repo);
        // A Repository label is its name as passed to the constructor.
        Assert.assertEquals("Repository 1", repoLabel);

        // Test profile label
        LoadProfile profile = repo.getLoadProfiles().get(0);
        String profileLabel = labelProvider.getText(profile);
        Assert.assertEquals("Profile 1", profileLabel);
    }

    @Test
    public void testRefresh() {
        treeViewer.setInput(testRepositories);

        // Get the first repository
        Repository repo = testRepositories.get(0);

        // Create a new repository with updated name to simulate data update
        Repository updatedRepo = new Repository(repo.getPath(), "Updated Repository",
            repo.getWpiRepository());

        // Copy the load profiles to maintain structure
        for (LoadProfile profile : repo.getLoadProfiles()) {
            // The same profile objects are reused, so only the root's name differs from the old
            // repository.
            updatedRepo.addLoadProfile(profile);
        }

        // Replace in list
        testRepositories.set(0, updatedRepo);

        // Refresh tree
        treeViewer.refresh();

        // Verify update is reflected in tree
        Tree tree = treeViewer.getTree();
        TreeItem repoItem = tree.getItem(0);
        // After refresh the first root item's text is expected to come from the new repository's
        // name.
        Assert.assertEquals("Updated Repository", repoItem.getText());
    }

    @Test
    public void testDispose() {
        treeViewer.setInput(testRepositories);

        Assert.assertFalse(treeViewer.getTree().isDisposed());

        // Disposes the label provider and then the tree, unless the tree is already disposed.
        treeViewer.dispose();

        // getTree still returns the same widget after dispose, now in its disposed state.
        Assert.assertTrue(treeViewer.getTree().isDisposed());
    }

    /**
     * Creates test data structure for tests.
     */
    private List<Repository> createTestData() {
        // Builds two repositories: Repository 1 with Profile 1 (Test 1, Test 2) and Profile 2
        // (Test 3), and Repository 2 with Profile 3 (Test 4); these counts back the assertions
        // above.
        List<Repository> repos = new ArrayList<>();

        // Create first repository with path, name, and null wpiRepository
        Repository repo1 = new Repository("/path/to/repo1", "Repository 1", null);
        LoadProfile profile1 = new LoadProfile("Profile 1", "/path/to/repo1", null);
        // Each result shares its parent repository's path and is marked Completed, so its label
        // ends with the status text.
        profile1.addTestResult(new TestResult("Test 1", "Test 1", new Date(),
            "/path/to/repo1", null, 100, "Completed"));
        profile1.addTestResult(new TestResult("Test 2", "Test 2", new Date(),
            "/path/to/repo1", null, 200, "Completed"));

        LoadProfile profile2 = new LoadProfile("Profile 2", "/path/to/repo1", null);
        profile2.addTestResult(new TestResult("Test 3", "Test 3", new Date(),
            "/path/to/repo1", null, 300, "Completed"));

        // Add profiles to repo1
        repo1.addLoadProfile(profile1);
        repo1.addLoadProfile(profile2);

        // Create second repository
        Repository repo2 = new Repository("/path/to/repo2", "Repository 2", null);
        LoadProfile profile3 = new LoadProfile("Profile 3", "/path/to/repo2", null);
        profile3.addTestResult(new TestResult("Test 4", "Test 4", new Date(),
            "/path/to/repo2", null, 400, "Completed"));

        repo2.addLoadProfile(profile3);

        // Repository 1 is added first, so it is root item 0 in the tree.
        repos.add(repo1);
        repos.add(repo2);

        return repos;
    }
}
