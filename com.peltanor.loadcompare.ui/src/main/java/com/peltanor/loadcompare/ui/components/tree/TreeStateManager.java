package com.peltanor.loadcompare.ui.components.tree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * TreeStateManager handles three-state checkbox logic and tree state management.
 * This class manages the checked, unchecked, and grayed states of tree elements
 * and handles parent-child state synchronization.
 */
public class TreeStateManager {
    
    /**
     * Elements are compared by equals and hashCode. Checked and grayed are separate sets, so an
     * element can be in both if a caller sets both.
     */
    private final Set<Object> checkedElements = new HashSet<>();
    private final Set<Object> grayedElements = new HashSet<>();
    private final Map<Object, Object> childToParentMap = new HashMap<>();
    private final Map<Object, Set<Object>> parentToChildrenMap = new HashMap<>();
    
    /**
     * Set the checked state of an element
     * @param element The tree element
     * @param checked The checked state
     */
    public void setChecked(Object element, boolean checked) {
        if (checked) {
            checkedElements.add(element);
        } else {
            checkedElements.remove(element);
        }
    }
    
    /**
     * Check if an element is checked
     * @param element The tree element
     * @return true if checked, false otherwise
     */
    public boolean isChecked(Object element) {
        return checkedElements.contains(element);
    }
    
    /**
     * Get all checked elements
     * @return Set of checked elements
     */
    public Set<Object> getCheckedElements() {
        // Returns a copy, so callers can change it without affecting this manager, and later
        // changes here do not show up in it.
        return new HashSet<>(checkedElements);
    }
    
    /**
     * Clear all checked states
     */
    public void clearCheckedState() {
        // Clears the grayed set as well, but keeps all registered parent-child links.
        checkedElements.clear();
        grayedElements.clear();
    }
    
    /**
     * Set the grayed state of an element
     * @param element The tree element
     * @param grayed The grayed state
     */
    public void setGrayed(Object element, boolean grayed) {
        if (grayed) {
            grayedElements.add(element);
        } else {
            grayedElements.remove(element);
        }
    }
    
    /**
     * Check if an element is grayed
     * @param element The tree element
     * @return true if grayed, false otherwise
     */
    public boolean isGrayed(Object element) {
        return grayedElements.contains(element);
    }
    
    /**
     * Register a parent-child relationship
     * @param parent The parent element
     * @param child The child element
     */
    public void registerParentChild(Object parent, Object child) {
        // Each child has at most one parent in this map. The reverse map keeps a set per parent,
        // so registering the same pair twice adds nothing.
        childToParentMap.put(child, parent);
        parentToChildrenMap.computeIfAbsent(parent, k -> new HashSet<>()).add(child);
    }
    
    /**
     * Get the parent of an element
     * @param child The child element
     * @return The parent element or null if no parent
     */
    public Object getParent(Object child) {
        return childToParentMap.get(child);
    }
    
    /**
     * Get all children of an element
     * @param parent The parent element
     * @return Set of child elements
     */
    public Set<Object> getChildren(Object parent) {
        Set<Object> children = parentToChildrenMap.get(parent);
        // Always returns a new set, empty for an unknown element, so callers can iterate it while
        // this manager changes.
        return children != null ? new HashSet<>(children) : new HashSet<>();
    }
    
    /**
     * Update parent states based on their children
     * This implements the three-state checkbox logic:
     * - If all children are checked: parent is checked
     * - If some children are checked or grayed: parent is grayed
     * - If no children are checked or grayed: parent is unchecked
     * 
     * @param element The element whose parents need updating
     */
    public void updateParentStates(Object element) {
        // Works upward one ancestor per call and stops at a root (no parent). The links must not
        // form a cycle, or the recursion never ends.
        Object parent = getParent(element);
        if (parent == null) {
            return;
        }
        
        // The sibling set includes the element itself.
        Set<Object> siblings = getChildren(parent);
        if (siblings.isEmpty()) {
            return;
        }
        
        // Checked siblings are counted; a grayed sibling makes the parent grayed. If both children of a
        // parent are grayed, the count is 0, but the parent still ends up grayed rather than unchecked.
        int checkedCount = 0;
        boolean anyGrayed = false;
        for (Object sibling : siblings) {
            if (isChecked(sibling)) {
                checkedCount++;
            } else if (isGrayed(sibling)) {
                anyGrayed = true;
            }
        }
        
        // Example: with 1 of 2 children checked the parent becomes grayed; with 2 of 2 it becomes
        // checked. Checked and grayed are kept exclusive for the parent.
        if (checkedCount == 0 && !anyGrayed) {
            // No children checked or grayed - parent is unchecked
            setChecked(parent, false);
            setGrayed(parent, false);
        } else if (checkedCount == siblings.size()) {
            // All children checked - parent is checked
            setChecked(parent, true);
            setGrayed(parent, false);
        } else {
            // Some children checked - parent is grayed
            setChecked(parent, false);
            setGrayed(parent, true);
        }
        
        // Recursively update grandparents
        updateParentStates(parent);
    }
    
    /**
     * Set the checked state for all children of an element
     * @param element The parent element
     * @param checked The checked state to propagate
     */
    public void setSubtreeChecked(Object element, boolean checked) {
        // Propagates down only. Ancestors are not recalculated, so callers must call
        // updateParentStates afterwards if parents should follow.
        setChecked(element, checked);
        setGrayed(element, false);
        
        Set<Object> children = getChildren(element);
        for (Object child : children) {
            setSubtreeChecked(child, checked);
        }
    }
    
    /**
     * Remove an element from all tracking data structures
     * @param element The element to remove
     */
    public void removeElement(Object element) {
        // Only this element's own state is dropped. Its former parent keeps its current checked or
        // grayed state until updateParentStates runs for a sibling.
        checkedElements.remove(element);
        grayedElements.remove(element);
        
        // Remove from parent's children set
        Object parent = childToParentMap.remove(element);
        if (parent != null) {
            Set<Object> siblings = parentToChildrenMap.get(parent);
            if (siblings != null) {
                siblings.remove(element);
            }
        }
        
        // Remove as parent and detach its children
        Set<Object> children = parentToChildrenMap.remove(element);
        // The children lose their parent link but keep their own checked state and their own child
        // links.
        if (children != null) {
            for (Object child : children) {
                childToParentMap.remove(child);
            }
        }
    }
    
    /**
     * Save the current state for restoration later
     * @return A snapshot of the current state
     */
    public StateSnapshot saveState() {
        // Captures only the checked and grayed sets; parent-child links are not part of a
        // snapshot.
        return new StateSnapshot(new HashSet<>(checkedElements), 
                                new HashSet<>(grayedElements));
    }
    
    /**
     * Restore state from a snapshot
     * @param snapshot The state snapshot to restore
     */
    public void restoreState(StateSnapshot snapshot) {
        // Replaces both sets wholesale, so states set after the snapshot are lost. A null snapshot
        // throws NullPointerException.
        this.checkedElements.clear();
        this.checkedElements.addAll(snapshot.checkedElements);
        
        this.grayedElements.clear();
        this.grayedElements.addAll(snapshot.grayedElements);
    }
    
    /**
     * Immutable snapshot of the tree state
     */
    public static class StateSnapshot {
        private final Set<Object> checkedElements;
        private final Set<Object> grayedElements;
        
        /**
         * Copies on construction and on every getter, so later changes to the manager or to
         * returned sets never alter the snapshot.
         */
        public StateSnapshot(Set<Object> checkedElements, Set<Object> grayedElements) {
            this.checkedElements = new HashSet<>(checkedElements);
            this.grayedElements = new HashSet<>(grayedElements);
        }
        
        public Set<Object> getCheckedElements() {
            return new HashSet<>(checkedElements);
        }
        
        public Set<Object> getGrayedElements() {
            return new HashSet<>(grayedElements);
        }
    }
}
