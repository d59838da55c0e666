package com.peltanor.loadcompare.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple tree node for displaying hierarchical data.
 */
public class SimpleTreeNode {
    private String name;
    private SimpleTreeNode parent;
    private List<SimpleTreeNode> children;
    private Object data;
    private boolean isTestResult = false; // Flag to identify test results

    /**
     * Creates a new tree node with the specified name and parent.
     *
     * @param name The node name to display
     * @param parent The parent node (can be null for root)
     */
    public SimpleTreeNode(String name, SimpleTreeNode parent) {
        this.children = new ArrayList<>();
        this.name = name;
        this.parent = parent;
        // Passing a parent attaches this node to it. Calling addChild again for the same node
        // would list it twice.
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Creates a new tree node with the specified name, parent, and test result flag.
     *
     * @param name The node name to display
     * @param parent The parent node (can be null for root)
     * @param isTestResult Whether this node represents a test result
     */
    public SimpleTreeNode(String name, SimpleTreeNode parent, boolean isTestResult) {
        // The flag is set after attaching to the parent, so it overrides the false default.
        this(name, parent);
        this.isTestResult = isTestResult;
    }

    /**
     * Adds a child node to this node.
     *
     * @param child The child node to add
     */
    public void addChild(SimpleTreeNode child) {
        // There is no duplicate check, and the child is not removed from a previous parent's list.
        // Re-parenting an attached node leaves it listed under both parents.
        children.add(child);
        child.parent = this;
    }

    /**
     * Gets the node name.
     *
     * @return The name to display
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the parent node.
     *
     * @return The parent node (null for root)
     */
    public SimpleTreeNode getParent() {
        return parent;
    }

    /**
     * Gets all child nodes.
     *
     * @return List of child nodes
     */
    public List<SimpleTreeNode> getChildren() {
        // Returns the live list; changes made through it bypass addChild and do not set the parent
        // link.
        return children;
    }

    /**
     * Gets the data associated with this node.
     *
     * @return The node data object
     */
    public Object getData() {
        return data;
    }

    /**
     * Sets the data associated with this node.
     *
     * @param data The data object to associate
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Checks if this node represents a test result.
     *
     * @return true if this is a test result node
     */
    public boolean isTestResult() {
        return isTestResult;
    }

    /**
     * Sets whether this node represents a test result.
     *
     * @param isTestResult true if this is a test result node
     */
    public void setTestResult(boolean isTestResult) {
        this.isTestResult = isTestResult;
    }
}
