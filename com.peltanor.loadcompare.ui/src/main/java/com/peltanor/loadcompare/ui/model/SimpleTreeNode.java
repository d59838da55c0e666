/*
 * Builds a mutable tree of named nodes, where each node links to its parent and holds a list of
 * its children, an arbitrary data object and a flag marking it as a test result node.
 */
package com.peltanor.loadcompare.ui.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple tree node implementation.
 */
public class SimpleTreeNode {
    private String name;
    private SimpleTreeNode parent;
    private List<SimpleTreeNode> children;
    private Object data;
    private boolean isTestResult;
    
    /**
     * Passing a parent attaches the node at once through addChild, which appends it to the
     * parent's children; a null parent makes a root.
     */
    public SimpleTreeNode(String name, SimpleTreeNode parent) {
        this.name = name;
        this.children = new ArrayList<>();
        this.parent = parent;
        this.isTestResult = false;
        if (parent != null) {
            parent.addChild(this);
        }
    }
    
    /**
     * The flag is set after the delegated constructor has already attached the node to its parent.
     */
    public SimpleTreeNode(String name, SimpleTreeNode parent, boolean isTestResult) {
        this(name, parent);
        this.isTestResult = isTestResult;
    }
    
    public void addChild(SimpleTreeNode child) {
        this.children.add(child);
        child.parent = this;
    }
    
    public String getName() {
        return name;
    }
    
    public SimpleTreeNode getParent() {
        return parent;
    }
    
    /**
     * Returns the live list, so changes made through it alter this node's children directly.
     */
    public List<SimpleTreeNode> getChildren() {
        return children;
    }
    
    public Object getData() {
        return data;
    }
    
    public void setData(Object data) {
        this.data = data;
    }
    
    public boolean isTestResult() {
        return isTestResult;
    }
    
    public void setTestResult(boolean testResult) {
        this.isTestResult = testResult;
    }
}
