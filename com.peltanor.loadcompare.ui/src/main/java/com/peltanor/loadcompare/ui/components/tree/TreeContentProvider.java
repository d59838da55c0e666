/*
 * Maps the viewer's input onto a hierarchy: a List or array of roots, each Repository yielding its
 * load profiles, each LoadProfile its test results, and each TreeNode its own child list.
 * getChildren and hasChildren use the same type tests and the same null-or-empty rule, so an
 * element reports children exactly when getChildren would return a non-empty array. Parents are
 * resolved only for TreeNode; every other element yields null. No state is kept between calls, so
 * one instance can serve any input.
 */
package com.peltanor.loadcompare.ui.components.tree;

import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.model.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the repository tree viewer.
 * Provides hierarchical content for tree-based navigation.
 */
public class TreeContentProvider implements ITreeContentProvider {

    /**
     * Shared zero-length result; it has no slots to write into, so the same instance can be
     * returned from every call.
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    @Override
    public Object[] getElements(Object inputElement) {
        // A List input is copied into a fresh array by toArray, while an array input below is
        // handed back as the same array, not copied.
        if (inputElement instanceof List) {
            return ((List<?>) inputElement).toArray();
        }
        if (inputElement instanceof Object[]) {
            return (Object[]) inputElement;
        }
        // Any other input, including null (instanceof is false for null), gives a tree with no
        // roots.
        return EMPTY_ARRAY;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof Repository) {
            Repository repo = (Repository) parentElement;
            List<LoadProfile> profiles = repo.getLoadProfiles();
            // A Repository whose profile list is null shows as a leaf instead of throwing.
            return profiles != null ? profiles.toArray() : EMPTY_ARRAY;
        }

        if (parentElement instanceof LoadProfile) {
            LoadProfile profile = (LoadProfile) parentElement;
            List<TestResult> results = profile.getTestResults();
            return results != null ? results.toArray() : EMPTY_ARRAY;
        }

        if (parentElement instanceof TreeNode) {
            TreeNode node = (TreeNode) parentElement;
            List<TreeNode> children = node.getChildren();
            return children != null ? children.toArray() : EMPTY_ARRAY;
        }

        // Test results and objects of unknown type have no children here.
        return EMPTY_ARRAY;
    }

    /**
     * Only a TreeNode reports a parent; Repository, LoadProfile, TestResult and any other object
     * fall through to null, so any upward walk from those elements stops at once.
     */
    @Override
    public Object getParent(Object element) {
        if (element instanceof TestResult) {
            // No parent is resolved for test results
            return null;
        }

        if (element instanceof LoadProfile) {
            // No parent is resolved for load profiles
            return null;
        }

        if (element instanceof TreeNode) {
            TreeNode node = (TreeNode) element;
            return node.getParent();
        }

        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof Repository) {
            Repository repo = (Repository) element;
            List<LoadProfile> profiles = repo.getLoadProfiles();
            // Kept in step with getChildren: true only for a non-null, non-empty list, so a
            // Repository with zero profiles reports false and shows no expand toggle.
            return profiles != null && !profiles.isEmpty();
        }

        if (element instanceof LoadProfile) {
            LoadProfile profile = (LoadProfile) element;
            List<TestResult> results = profile.getTestResults();
            return results != null && !results.isEmpty();
        }

        if (element instanceof TreeNode) {
            TreeNode node = (TreeNode) element;
            List<TreeNode> children = node.getChildren();
            return children != null && !children.isEmpty();
        }

        return false;
    }

    @Override
    public void dispose() {
        // No resources to dispose
    }

    /**
     * Nothing is cached per input, so a new input needs no reset.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
