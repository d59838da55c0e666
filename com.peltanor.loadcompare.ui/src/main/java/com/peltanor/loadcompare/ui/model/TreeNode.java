/*
 * Models the repository tree that the viewer shows. Each node holds fixed identity fields (name,
 * type, data and repository path), a children list that it owns, a parent link, and checked and
 * expanded flags for the viewer. addChild is the step that links parent and child both ways. Other
 * queries either copy the children, recurse through them (getDescendants), or climb the parent
 * chain (getPath, getDisplayPath, isAncestorOf).
 */
package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed tree node for the repository tree viewer. Each node carries a name, a node type, an
 * arbitrary data object and the path of the repository it belongs to, plus its checked and
 * expanded state.
 */
public class TreeNode {

    /**
     * Kinds of node in the repository tree.
     */
    public enum NodeType {
        REPOSITORY,
        LOAD_PROFILE,
        TEST_RESULT,
        FOLDER
    }

    private final String name;
    private final NodeType type;
    private final Object data;
    private final String repositoryPath;
    /**
     * The parent link is not final because addChild reassigns it.
     */
    private TreeNode parent;
    /**
     * The list is never handed out directly; getChildren returns a copy.
     */
    private final List<TreeNode> children;
    private boolean checked;
    private boolean expanded;

    /**
     * Creates a node. Passing a parent only sets the parent link; the node is not added to the
     * parent's children, which is done with addChild.
     *
     * @param name the display name
     * @param type the node type
     * @param data the model object behind the node (may be null)
     * @param repositoryPath the path of the repository the node belongs to
     * @param parent the parent node, or null for a root
     */
    public TreeNode(String name, NodeType type, Object data, String repositoryPath, TreeNode parent) {
        this.name = name;
        this.type = type;
        this.data = data;
        this.repositoryPath = repositoryPath;
        // Only the upward link is set here. A node built with a parent but never passed to
        // addChild shows that parent in getPath, yet it is missing from the parent's children.
        this.parent = parent;
        this.children = new ArrayList<>();
        this.checked = false;
        this.expanded = false;
    }

    public String getName() {
        return name;
    }

    public NodeType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Adds a child and sets its parent link to this node. A null child or one that is already
     * present is ignored.
     *
     * @param child the child to add
     */
    public void addChild(TreeNode child) {
        // contains uses equals, which TreeNode does not override, so only the same object counts
        // as a duplicate. A different node with the same name is still added.
        if (child == null || children.contains(child)) {
            return;
        }
        children.add(child);
        child.parent = this;
    }

    /**
     * Removes a child; the other children stay in place.
     *
     * @param child the child to remove
     */
    public void removeChild(TreeNode child) {
        // Removal matches by identity, because equals is not overridden.
        children.remove(child);
    }

    /**
     * Removes all children.
     */
    public void clearChildren() {
        children.clear();
    }

    /**
     * Finds a direct child by name.
     *
     * @param childName the name to look for
     * @return the first child with that name, or null if there is none
     */
    public TreeNode findChild(String childName) {
        for (TreeNode child : children) {
            // Children with a null name are skipped, so findChild(null) always returns null.
            if (child.getName() != null && child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns a new list with the children, so changes to it leave this node unchanged.
     */
    public List<TreeNode> getChildren() {
        return new ArrayList<>(children);
    }

    public int getChildCount() {
        return children.size();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Collects all descendants depth first (each node before its children).
     *
     * @param filterType the node type to keep, or null for all descendants
     * @return the matching descendants, not including this node
     */
    public List<TreeNode> getDescendants(NodeType filterType) {
        List<TreeNode> result = new ArrayList<>();
        collectDescendants(filterType, result);
        return result;
    }

    private void collectDescendants(NodeType filterType, List<TreeNode> result) {
        for (TreeNode child : children) {
            if (filterType == null || child.getType() == filterType) {
                result.add(child);
            }
            // The recursion goes on below children that fail the filter. So TEST_RESULT nodes
            // under FOLDER nodes are still found: on repository → profile → result,
            // getDescendants(TEST_RESULT) returns [result].
            child.collectDescendants(filterType, result);
        }
    }

    /**
     * Tells whether this node lies on the parent chain of the given node.
     *
     * @param node the node to test
     * @return true if this node is the node's parent, grandparent and so on
     */
    public boolean isAncestorOf(TreeNode node) {
        // The search starts at the node's parent, so a node is never its own ancestor, and a null
        // node gives false.
        TreeNode current = node != null ? node.getParent() : null;
        while (current != null) {
            if (current == this) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Returns the nodes from the root down to this node, both included.
     */
    public List<TreeNode> getPath() {
        List<TreeNode> path = new ArrayList<>();
        for (TreeNode current = this; current != null; current = current.getParent()) {
            // Inserting at index 0 while climbing leaves the list in root-first order.
            path.add(0, current);
        }
        return path;
    }

    /**
     * Returns the names from the root down to this node joined with " > ", for example
     * "Repository > Profile1 > Test1".
     */
    public String getDisplayPath() {
        StringBuilder sb = new StringBuilder();
        for (TreeNode node : getPath()) {
            if (sb.length() > 0) {
                sb.append(" > ");
            }
            // A null name is written as "null", since StringBuilder appends null that way.
            sb.append(node.getName());
        }
        return sb.toString();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        return "TreeNode[name=" + name + ", type=" + type + "]";
    }
}
