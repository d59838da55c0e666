/*
 * Feeds a JFace tree viewer from a list of root nodes. getElements turns the input list into the
 * top level, and every deeper level comes from SimpleTreeNode's own children and parent links. The
 * viewer walks down with getChildren and back up with getParent.
 */
package com.peltanor.loadcompare.ui.providers;

import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider for the repository tree view.
 * 
 * <p>The input is the list of repository root nodes; every element below is a
 * {@link SimpleTreeNode} that supplies its own children and parent.</p>
 */
public class TreeContentProvider implements ITreeContentProvider {
    
    /**
     * One shared empty array answers any input or element that is not a List or a SimpleTreeNode,
     * so such elements show as childless leaves.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];
    
    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof List) {
            return ((List<?>) inputElement).toArray();
        }
        return EMPTY_ARRAY;
    }
    
    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof SimpleTreeNode) {
            return ((SimpleTreeNode) parentElement).getChildren().toArray();
        }
        return EMPTY_ARRAY;
    }
    
    @Override
    public Object getParent(Object element) {
        if (element instanceof SimpleTreeNode) {
            return ((SimpleTreeNode) element).getParent();
        }
        return null;
    }
    
    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof SimpleTreeNode) {
            return !((SimpleTreeNode) element).getChildren().isEmpty();
        }
        return false;
    }
}
