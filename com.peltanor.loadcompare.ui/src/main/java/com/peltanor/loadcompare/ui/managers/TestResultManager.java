/*
 * Keeps an ordered list of selected test results and a map from each result's stable ID to the
 * stored object, so a result that comes back as a new object is still treated as the same
 * selection. It also records which repository paths are enabled. Adding and removing a result
 * first turn it into a stable ID, or a key built from its hash code when no ID is found. The list
 * and map are then updated together, and every registered listener receives a snapshot of the
 * selection. Each result's repository path comes from walking a tree node to its root or from
 * reflective getter calls, and that path drives the enabled filter, removal by repository and the
 * summary.
 */
package com.peltanor.loadcompare.ui.managers;

import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.services.ITestResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Centralized management of test result selections and repository enable/disable states.
 */
public class TestResultManager implements ITestResultManager {
    
    private static final Logger logger = Logger.getLogger(TestResultManager.class.getName());
    
    // State management
    private final List<Object> selectedTestResults = new CopyOnWriteArrayList<>();
    
    // Map to track stable IDs to objects for consistent identity
    private final Map<String, Object> idToObjectMap = new ConcurrentHashMap<>();
    /**
     * Holds only paths that were set explicitly, and a missing path counts as enabled; being a
     * ConcurrentHashMap, it rejects a null path with a NullPointerException.
     */
    private final Map<String, Boolean> repositoryEnabledStates = new ConcurrentHashMap<>();
    
    // Event listeners
    private final List<TestSelectionListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * A new ID appends the object and notifies listeners, while a known ID held by a different
     * object swaps in the new reference. Example: with [A, B] where A has ID x, adding A2 with ID
     * x gives [B, A2], size still 2, with one notification; adding A itself again changes nothing
     * and notifies nobody.
     */
    @Override
    public void addTestResult(Object testResult) {
        // Null is logged and ignored, so the selection never holds null.
        if (testResult == null) {
            logger.warning("TestResultManager.addTestResult() called with null");
            return;
        }
        
        String stableId = TestResultIdentityHelper.extractStableId(testResult);
        if (stableId == null) {
            logger.warning("Could not extract stable ID for test result, using fallback");
            // removeTestResult builds the same key, so an object without a stable ID can still be
            // removed through the map.
            stableId = "fallback_" + testResult.hashCode();
        }
        
        String testInfo = extractTestInfo(testResult);
        logger.info("TestResultManager.addTestResult() called with: " + testInfo + 
                   " (stableId=" + stableId + ", hashCode=" + testResult.hashCode() + 
                   ", class=" + testResult.getClass().getName() + ")");
        
        // Check if we already have this test result by stable ID
        Object existingObject = idToObjectMap.get(stableId);
        if (existingObject != null) {
            // Update the mapping to use the newest object reference
            if (existingObject != testResult) {
                logger.info("  -> Updating object reference for stable ID: " + stableId);
                // Removing before adding moves the entry to the end of the list instead of keeping
                // its old position.
                selectedTestResults.remove(existingObject);
                selectedTestResults.add(testResult);
                idToObjectMap.put(stableId, testResult);
                logger.info("  -> UPDATED object reference. Size remains: " + selectedTestResults.size());
                notifySelectionChanged();
            } else {
                logger.info("  -> Test result already in list (same stable ID and object)");
            }
            // Returning here keeps a second copy of the same ID out of the list.
            return;
        }
        
        selectedTestResults.add(testResult);
        idToObjectMap.put(stableId, testResult);
        logger.info("  -> ADDED test result with stable ID: " + stableId + ". New size: " + selectedTestResults.size());
        logger.info("  -> Current selections: " + getSelectionDebugInfo());
        notifySelectionChanged();
    }
    
    /**
     * Looks up the stored object by stable ID rather than using the argument, so a different
     * instance carrying the same ID removes the one actually held. If the ID is unknown, it tries
     * equals-based removal on the list. Listeners are notified only when something was removed.
     */
    @Override
    public void removeTestResult(Object testResult) {
        if (testResult == null) {
            logger.warning("TestResultManager.removeTestResult() called with null");
            return;
        }
        
        String stableId = TestResultIdentityHelper.extractStableId(testResult);
        if (stableId == null) {
            stableId = "fallback_" + testResult.hashCode();
        }
        
        String testInfo = extractTestInfo(testResult);
        logger.info("TestResultManager.removeTestResult() called with: " + testInfo +
                   " (stableId=" + stableId + ", hashCode=" + testResult.hashCode() + ")");
        
        // Find the object in the ID map first
        Object existingObject = idToObjectMap.remove(stableId);
        if (existingObject != null) {
            boolean removed = selectedTestResults.remove(existingObject);
            if (removed) {
                logger.info("  -> REMOVED test result with stable ID: " + stableId + ". New size: " + selectedTestResults.size());
                logger.info("  -> Current selections: " + getSelectionDebugInfo());
                notifySelectionChanged();
            } else {
                logger.warning("  -> Object was in ID map but not in selection list!");
            }
        } else {
            // Try direct removal as fallback
            boolean removed = selectedTestResults.remove(testResult);
            if (removed) {
                logger.info("  -> REMOVED test result (direct removal). New size: " + selectedTestResults.size());
                notifySelectionChanged();
            } else {
                logger.info("  -> NOT REMOVED (not found). Size remains: " + selectedTestResults.size());
            }
        }
    }
    
    /**
     * A stable-ID match counts as selected even when the stored object is another instance;
     * objects with no stable ID are compared with equals against the list, not through the
     * fallback key.
     */
    @Override
    public boolean isTestResultSelected(Object testResult) {
        if (testResult == null) {
            return false;
        }
        String stableId = TestResultIdentityHelper.extractStableId(testResult);
        if (stableId != null && idToObjectMap.containsKey(stableId)) {
            return true;
        }
        // Fallback to direct comparison (for objects without stable IDs)
        return selectedTestResults.contains(testResult);
    }
    
    @Override
    public List<Object> getSelectedTestResults() {
        // The copy lets callers and listeners change the returned list without touching the
        // manager's state.
        List<Object> results = new ArrayList<>(selectedTestResults);
        logger.fine("TestResultManager.getSelectedTestResults() returning " + results.size() + " results: " + getSelectionDebugInfo());
        return results;
    }
    
    /**
     * Keeps results whose repository path is known and not disabled, and drops any result that
     * resolves to a null path. Example: results mapped to "default_repository" drop out once
     * setRepositoryEnabled("default_repository", false) is called.
     */
    @Override
    public List<Object> getEnabledSelectedTestResults() {
        return selectedTestResults.stream()
                .filter(result -> {
                    String repositoryPath = getRepositoryPathForResult(result);
                    return repositoryPath != null && isRepositoryEnabled(repositoryPath);
                })
                .collect(Collectors.toList());
    }
    
    @Override
    public void clearAllSelections() {
        // Clearing an already empty selection sends no notification.
        if (!selectedTestResults.isEmpty()) {
            selectedTestResults.clear();
            idToObjectMap.clear();
            notifySelectionChanged();
        }
    }
    
    @Override
    public int getSelectedCount() {
        return selectedTestResults.size();
    }
    
    @Override
    public boolean hasSelections() {
        return !selectedTestResults.isEmpty();
    }
    
    // Repository Enable/Disable Management
    @Override
    public void setRepositoryEnabled(String repositoryPath, boolean enabled) {
        // put returns the old value, and null means the path was never set, so the first call
        // notifies even when it stores true, the same as the default.
        Boolean previousState = repositoryEnabledStates.put(repositoryPath, enabled);
        if (previousState == null || !previousState.equals(enabled)) {
            // Re-enabling triggers only this repository callback; on disabling, selection
            // listeners get the full selection, not only its enabled part.
            notifyRepositoryStateChanged(repositoryPath, enabled);
            
            // Disabling a repository changes the enabled selection, so notify listeners
            if (!enabled) {
                notifySelectionChanged();
            }
        }
    }
    
    @Override
    public boolean isRepositoryEnabled(String repositoryPath) {
        return repositoryEnabledStates.getOrDefault(repositoryPath, true);
    }
    
    @Override
    public Map<String, Boolean> getRepositoryEnabledStates() {
        return new HashMap<>(repositoryEnabledStates);
    }
    
    /**
     * Matches results by their resolved path with equals called on the argument, so the path must
     * not be null. Removing from the map's values view deletes each ID entry whose object was
     * removed, keeping list and map in step, and one notification covers the whole batch.
     */
    @Override
    public void removeTestResultsFromRepository(String repositoryPath) {
        List<Object> toRemove = selectedTestResults.stream()
                .filter(result -> repositoryPath.equals(getRepositoryPathForResult(result)))
                .collect(Collectors.toList());
        
        if (!toRemove.isEmpty()) {
            selectedTestResults.removeAll(toRemove);
            idToObjectMap.values().removeAll(toRemove);
            notifySelectionChanged();
        }
    }
    
    @Override
    public Set<String> getSelectedRepositoryPaths() {
        // Null paths are skipped and the set merges duplicates, so its size is the number of
        // distinct repositories in the selection.
        return selectedTestResults.stream()
                .map(this::getRepositoryPathForResult)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
    
    // Event Management
    public void addSelectionListener(TestSelectionListener listener) {
        // Null and equal listeners are ignored, so each registered listener is called once per
        // event.
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    
    public void removeSelectionListener(TestSelectionListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Takes one snapshot and hands the same list to every listener in registration order. An
     * exception from one listener is printed and the loop goes on, so later listeners are still
     * notified.
     */
    private void notifySelectionChanged() {
        // Make a defensive copy of the current selection
        List<Object> currentSelection = getSelectedTestResults();
        
        System.out.println("*** TestResultManager.notifySelectionChanged() ***");
        System.out.println("Notifying " + listeners.size() + " listeners of selection change");
        System.out.println("Current selection size: " + currentSelection.size());
        
        // Notify listeners in registration order
        for (int i = 0; i < listeners.size(); i++) {
            TestSelectionListener listener = listeners.get(i);
            try {
                System.out.println("  -> Notifying listener " + (i+1) + ": " + listener.getClass().getSimpleName());
                listener.onTestSelectionChanged(currentSelection);
                System.out.println("  -> Listener " + (i+1) + " notified successfully");
            } catch (Exception e) {
                System.err.println("  -> ERROR notifying listener " + (i+1) + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        System.out.println("*** End TestResultManager.notifySelectionChanged() ***");
    }
    
    private void notifyRepositoryStateChanged(String repositoryPath, boolean enabled) {
        // As with selection events, a failing listener does not stop the rest; only its message is
        // printed.
        for (TestSelectionListener listener : listeners) {
            try {
                listener.onRepositoryEnabledStateChanged(repositoryPath, enabled);
            } catch (Exception e) {
                System.err.println("Error notifying repository state listener: " + e.getMessage());
            }
        }
    }
    
    // Helper methods
    private String getRepositoryPathForResult(Object testResult) {
        // Returns null only for a null argument or a null path from the TestResult getter; every
        // other failure ends at "default_repository".
        if (testResult == null) return null;
        
        // Handle SimpleTreeNode objects
        if (testResult instanceof SimpleTreeNode) {
            SimpleTreeNode node = (SimpleTreeNode) testResult;
            
            // Find the root node (repository node)
            SimpleTreeNode current = node;
            // The root is taken as the repository node: a root carrying RepositoryData gives its
            // file path, and any other root gives its own name.
            while (current.getParent() != null) {
                current = current.getParent();
            }
            
            // Now check if the root node has RepositoryData
            if (current.getData() instanceof RepositoryData) {
                RepositoryData repoData = (RepositoryData) current.getData();
                return repoData.getFilePath();
            }
            
            return current.getName();
        }
        
        // Handle TestResult objects
        if (testResult.getClass().getName().equals("com.peltanor.loadcompare.ui.model.TestResult")) {
            // The class is matched by name, not by type, so the getter is reached through
            // reflection; if it is missing or throws, control falls through to the generic lookups
            // below.
            try {
                // Try to get repository info from TestResult
                java.lang.reflect.Method getRepositoryPath = testResult.getClass().getMethod("getRepositoryPath");
                Object path = getRepositoryPath.invoke(testResult);
                return path != null ? path.toString() : null;
            } catch (Exception e) {
                // Fall through to the generic lookups
            }
        }
        
        // Default fallback
        try {
            // This route calls getRepository().getPath(), where a null repository or null path
            // gives "default_repository". A missing method or a thrown exception drops to the
            // getRepositoryPath attempt.
            java.lang.reflect.Method getRepository = testResult.getClass().getMethod("getRepository");
            Object repository = getRepository.invoke(testResult);
            if (repository != null) {
                java.lang.reflect.Method getPath = repository.getClass().getMethod("getPath");
                Object path = getPath.invoke(repository);
                return path != null ? path.toString() : "default_repository";
            }
            return "default_repository";
        } catch (Exception e) {
            // Ignore reflection errors
        }
        
        // Here a null path becomes "default_repository", unlike the TestResult branch above, which
        // returns null.
        try {
            java.lang.reflect.Method getRepositoryPath = testResult.getClass().getMethod("getRepositoryPath");
            Object path = getRepositoryPath.invoke(testResult);
            return path != null ? path.toString() : "default_repository";
        } catch (Exception e) {
            // Ignore reflection errors
        }
        
        // Last resort
        logger.fine("Could not extract repository path from " + testResult.getClass().getSimpleName());
        // Example: a plain String has neither getter, so both reflective attempts throw and it
        // lands here.
        return "default_repository";
    }
    
    @Override
    public String getSelectionSummary() {
        // Example: three selected tests in two repositories, one of them disabled and holding one
        // test, give "Selected: 3 tests from 2 repositories (2 enabled)".
        int totalSelected = getSelectedCount();
        int enabledSelected = getEnabledSelectedTestResults().size();
        int repositoryCount = getSelectedRepositoryPaths().size();
        
        return String.format("Selected: %d tests from %d repositories (%d enabled)", 
                           totalSelected, repositoryCount, enabledSelected);
    }
    
    /**
     * Clean up resources - removes all listeners and clears state.
     */
    @Override
    public void dispose() {
        // Listeners are cleared without a notification, so they are not told the selection was
        // emptied.
        selectedTestResults.clear();
        idToObjectMap.clear();
        repositoryEnabledStates.clear();
        listeners.clear();
    }
    
    /**
     * Extract test information for logging purposes
     */
    private String extractTestInfo(Object testResult) {
        // Used only for log text: a missing getName falls back to toString, and a null name prints
        // "Unknown".
        try {
            java.lang.reflect.Method getName = testResult.getClass().getMethod("getName");
            Object name = getName.invoke(testResult);
            return name != null ? name.toString() : "Unknown";
        } catch (Exception e) {
            return testResult.toString();
        }
    }
    
    /**
     * Get debug information about current selections
     */
    private String getSelectionDebugInfo() {
        // Builds "[name(id=..., h=hash), ...]" for logging, showing "none" where no stable ID is
        // found.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int i = 0;
        for (Object result : selectedTestResults) {
            if (i > 0) sb.append(", ");
            sb.append(extractTestInfo(result));
            String stableId = TestResultIdentityHelper.extractStableId(result);
            sb.append("(id=").append(stableId != null ? stableId : "none");
            sb.append(", h=").append(result.hashCode()).append(")");
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Event listener interface for test selection changes
     */
    public interface TestSelectionListener {
        /**
         * Receives a copy of the whole selection, including results in disabled repositories.
         */
        void onTestSelectionChanged(List<Object> selectedTestResults);
        
        /**
         * Called once per actual change of a path's stored flag, including the first explicit
         * setting of that path.
         */
        void onRepositoryEnabledStateChanged(String repositoryPath, boolean enabled);
    }
}
