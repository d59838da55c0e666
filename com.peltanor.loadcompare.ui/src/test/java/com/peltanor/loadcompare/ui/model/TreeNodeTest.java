/*
 * Exercises the TreeNode model, a tree of typed nodes (repository, load profile, test result) each
 * carrying a name, a payload, a repository path, a parent link and checked and expanded flags.
 * setUp builds a three-level hierarchy whose parent links are set through the constructor, but
 * every child list starts empty: a case must call addChild itself before children, descendants,
 * ancestry or lookups see a node. The cases cover child list upkeep with duplicate and null
 * rejection, type-filtered descendant search, ancestry checks, root-first paths and their " > "
 * display form, and that getChildren returns a fresh list on each call.
 */
package com.peltanor.loadcompare.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Test class for TreeNode model.
 */
public class TreeNodeTest {
    
    /**
     * Root of the fixture; its null parent makes it the first entry of every path.
     */
    private TreeNode rootNode;
    private TreeNode childNode1;
    private TreeNode childNode2;
    /**
     * Its parent is childNode1, so once linked it sits two levels below the root.
     */
    private TreeNode grandchildNode;
    
    @Before
    public void setUp() {
        // Payloads are plain Objects because no case inspects them beyond checking they are
        // non-null.
        rootNode = new TreeNode("Repository", TreeNode.NodeType.REPOSITORY, new Object(), "/path/to/repo", null);
        childNode1 = new TreeNode("Profile1", TreeNode.NodeType.LOAD_PROFILE, new Object(), "/path/to/repo", rootNode);
        childNode2 = new TreeNode("Profile2", TreeNode.NodeType.LOAD_PROFILE, new Object(), "/path/to/repo", rootNode);
        grandchildNode = new TreeNode("Test1", TreeNode.NodeType.TEST_RESULT, new Object(), "/path/to/repo", childNode1);
    }
    
    @Test
    public void testConstructor() {
        assertEquals("Repository", rootNode.getName());
        assertEquals(TreeNode.NodeType.REPOSITORY, rootNode.getType());
        assertNotNull(rootNode.getData());
        assertEquals("/path/to/repo", rootNode.getRepositoryPath());
        assertNull(rootNode.getParent());
        // New nodes start unchecked and collapsed.
        assertFalse(rootNode.isChecked());
        assertFalse(rootNode.isExpanded());
    }
    
    @Test
    public void testParentChildRelationship() {
        // These parent links come straight from the constructor argument, with no addChild call
        // involved.
        assertEquals(rootNode, childNode1.getParent());
        assertEquals(rootNode, childNode2.getParent());
        assertEquals(childNode1, grandchildNode.getParent());
    }
    
    @Test
    public void testChildManagement() {
        // Although the child nodes name rootNode as parent, its child list is still empty, because
        // the constructor's parent argument does not register the child.
        assertFalse(rootNode.hasChildren());
        assertEquals(0, rootNode.getChildCount());
        
        rootNode.addChild(childNode1);
        rootNode.addChild(childNode2);
        
        assertTrue(rootNode.hasChildren());
        assertEquals(2, rootNode.getChildCount());
        
        List<TreeNode> children = rootNode.getChildren();
        assertEquals(2, children.size());
        assertTrue(children.contains(childNode1));
        assertTrue(children.contains(childNode2));
        
        // Test duplicate addition
        rootNode.addChild(childNode1);
        // Adding a node that is already present is ignored, so the count stays at 2 rather than
        // becoming 3.
        assertEquals(2, rootNode.getChildCount()); // Should not increase
        
        // Test null addition
        rootNode.addChild(null);
        // Null is rejected the same way and leaves the count unchanged.
        assertEquals(2, rootNode.getChildCount()); // Should not increase
    }
    
    @Test
    public void testRemoveChild() {
        rootNode.addChild(childNode1);
        rootNode.addChild(childNode2);
        
        // Removal targets the given node and leaves its sibling in place, taking the count from 2
        // to 1.
        rootNode.removeChild(childNode1);
        
        assertEquals(1, rootNode.getChildCount());
        assertFalse(rootNode.getChildren().contains(childNode1));
        assertTrue(rootNode.getChildren().contains(childNode2));
    }
    
    @Test
    public void testClearChildren() {
        rootNode.addChild(childNode1);
        rootNode.addChild(childNode2);
        
        // A single call empties the list, and both hasChildren and getChildCount must reflect it.
        rootNode.clearChildren();
        
        assertFalse(rootNode.hasChildren());
        assertEquals(0, rootNode.getChildCount());
    }
    
    @Test
    public void testFindChild() {
        rootNode.addChild(childNode1);
        rootNode.addChild(childNode2);
        
        // Lookup matches a child by its name; an unmatched name yields null rather than an
        // exception.
        assertEquals(childNode1, rootNode.findChild("Profile1"));
        assertEquals(childNode2, rootNode.findChild("Profile2"));
        assertNull(rootNode.findChild("NonExistent"));
    }
    
    @Test
    public void testCheckedState() {
        assertFalse(rootNode.isChecked());
        
        rootNode.setChecked(true);
        // The flag toggles both ways, so setChecked(false) must clear a value set earlier.
        assertTrue(rootNode.isChecked());
        
        rootNode.setChecked(false);
        assertFalse(rootNode.isChecked());
    }
    
    @Test
    public void testExpandedState() {
        assertFalse(rootNode.isExpanded());
        
        rootNode.setExpanded(true);
        assertTrue(rootNode.isExpanded());
        
        rootNode.setExpanded(false);
        assertFalse(rootNode.isExpanded());
    }
    
    @Test
    public void testGetDescendants() {
        rootNode.addChild(childNode1);
        rootNode.addChild(childNode2);
        childNode1.addChild(grandchildNode);
        
        // Test getting all descendants
        List<TreeNode> allDescendants = rootNode.getDescendants(null);
        // The count of 3 is the two profiles plus the grandchild reached through childNode1, so
        // the search goes below the first level.
        assertEquals(3, allDescendants.size());
        assertTrue(allDescendants.contains(childNode1));
        assertTrue(allDescendants.contains(childNode2));
        assertTrue(allDescendants.contains(grandchildNode));
        
        // Test getting profiles only
        List<TreeNode> profiles = rootNode.getDescendants(TreeNode.NodeType.LOAD_PROFILE);
        // With a type given, only nodes of that type come back, here the two profiles out of three
        // descendants.
        assertEquals(2, profiles.size());
        assertTrue(profiles.contains(childNode1));
        assertTrue(profiles.contains(childNode2));
        
        // Test getting test results only
        List<TreeNode> results = rootNode.getDescendants(TreeNode.NodeType.TEST_RESULT);
        // The grandchild is found even though its parent is a LOAD_PROFILE node, so nodes that
        // fail the filter are still searched below.
        assertEquals(1, results.size());
        assertTrue(results.contains(grandchildNode));
    }
    
    @Test
    public void testIsAncestorOf() {
        rootNode.addChild(childNode1);
        childNode1.addChild(grandchildNode);
        
        // Ancestry holds at any depth, so the root is also an ancestor of its grandchild.
        assertTrue(rootNode.isAncestorOf(childNode1));
        assertTrue(rootNode.isAncestorOf(grandchildNode));
        assertTrue(childNode1.isAncestorOf(grandchildNode));
        
        // The relation runs one way only, and siblings are not ancestors of each other; childNode2
        // was not added here yet still names rootNode as parent.
        assertFalse(childNode1.isAncestorOf(rootNode));
        assertFalse(grandchildNode.isAncestorOf(rootNode));
        assertFalse(childNode1.isAncestorOf(childNode2));
    }
    
    @Test
    public void testGetPath() {
        rootNode.addChild(childNode1);
        childNode1.addChild(grandchildNode);
        
        List<TreeNode> rootPath = rootNode.getPath();
        // A root's path holds only the root itself.
        assertEquals(1, rootPath.size());
        assertEquals(rootNode, rootPath.get(0));
        
        List<TreeNode> childPath = childNode1.getPath();
        assertEquals(2, childPath.size());
        // Paths run from the root down and end with the node itself, so the grandchild gives root,
        // childNode1, grandchild in that order.
        assertEquals(rootNode, childPath.get(0));
        assertEquals(childNode1, childPath.get(1));
        
        List<TreeNode> grandchildPath = grandchildNode.getPath();
        assertEquals(3, grandchildPath.size());
        assertEquals(rootNode, grandchildPath.get(0));
        assertEquals(childNode1, grandchildPath.get(1));
        assertEquals(grandchildNode, grandchildPath.get(2));
    }
    
    @Test
    public void testGetDisplayPath() {
        rootNode.addChild(childNode1);
        childNode1.addChild(grandchildNode);
        
        // The display path joins the path's names with " > ", e.g. "Repository > Profile1 > Test1"
        // for the grandchild.
        assertEquals("Repository", rootNode.getDisplayPath());
        assertEquals("Repository > Profile1", childNode1.getDisplayPath());
        assertEquals("Repository > Profile1 > Test1", grandchildNode.getDisplayPath());
    }
    
    @Test
    public void testToString() {
        String str = rootNode.toString();
        // The string form carries both the node name and the enum constant name of its type.
        assertTrue(str.contains("Repository"));
        assertTrue(str.contains("REPOSITORY"));
        
        str = grandchildNode.toString();
        assertTrue(str.contains("Test1"));
        assertTrue(str.contains("TEST_RESULT"));
    }
    
    @Test
    public void testGetChildrenReturnsNewList() {
        rootNode.addChild(childNode1);
        
        List<TreeNode> children1 = rootNode.getChildren();
        List<TreeNode> children2 = rootNode.getChildren();
        
        // Each call builds a new list instance rather than returning one shared list.
        assertNotSame(children1, children2); // Should be different list instances
        
        // Modifying one should not affect the other
        children1.add(childNode2);
        // Adding childNode2 to the returned list leaves the node's count at 1, so changes to that
        // list do not reach the tree.
        assertEquals(1, rootNode.getChildCount()); // Original should be unchanged
    }
    
    @Test
    public void testNodeTypes() {
        // A separate chain linked only through constructor parents, since this case just reads
        // back each node's type.
        TreeNode repoNode = new TreeNode("Repo", TreeNode.NodeType.REPOSITORY, new Object(), "/repo", null);
        TreeNode profileNode = new TreeNode("Profile", TreeNode.NodeType.LOAD_PROFILE, new Object(), "/repo", repoNode);
        TreeNode resultNode = new TreeNode("Result", TreeNode.NodeType.TEST_RESULT, new Object(), "/repo", profileNode);
        
        assertEquals(TreeNode.NodeType.REPOSITORY, repoNode.getType());
        assertEquals(TreeNode.NodeType.LOAD_PROFILE, profileNode.getType());
        assertEquals(TreeNode.NodeType.TEST_RESULT, resultNode.getType());
    }
}
