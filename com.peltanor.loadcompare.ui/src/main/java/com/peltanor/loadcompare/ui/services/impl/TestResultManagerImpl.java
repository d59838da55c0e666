/*
 * Keeps an ordered list of selected test results plus a per-repository enabled flag, and tells
 * registered listeners when either changes. Methods that change the selection, except dispose, end
 * in notifySelectionChanged, which builds one SelectionState from both collections and hands that
 * snapshot to every listener. setRepositoryEnabled instead fires repositoryEnabledStateChanged
 * with just the path and flag. Enabled flags outlive the selections that created them, so
 * getEnabledSelectedTestResults filters the current list against them, and unknown paths count as
 * enabled. The compare, filter and aggregate methods work only on the lists passed in and leave
 * this state alone.
 */
package com.peltanor.loadcompare.ui.services.impl;

import com.peltanor.loadcompare.ui.model.ComparisonData;
import com.peltanor.loadcompare.ui.model.SelectionState;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.services.ITypedTestResultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the TestResultManager service for managing test result selection and operations.
 * Provides centralized management of test result selections with proper state management.
 */
public class TestResultManagerImpl implements ITypedTestResultManager {
    
    /**
     * Insertion order is kept; addTestResult keeps entries unique by equals, and getters hand out
     * new lists built from it.
     */
    private final List<TestResult> selectedTestResults = new ArrayList<>();
    /**
     * An absent key reads as enabled in isRepositoryEnabled; entries stay here after that
     * repository's results are deselected.
     */
    private final Map<String, Boolean> repositoryEnabledStates = new HashMap<>();
    private final List<ISelectionChangeListener> listeners = new ArrayList<>();
    
    @Override
    public void addTestResult(TestResult testResult) {
        if (testResult == null) {
            return;
        }
        
        // Re-adding a result that is already selected does nothing and sends no notification.
        if (!selectedTestResults.contains(testResult)) {
            selectedTestResults.add(testResult);
            
            // Ensure repository is enabled by default
            String repoPath = testResult.getRepositoryPath();
            // An existing flag, including a false set earlier, is kept, so re-selecting a result
            // from a disabled repository leaves that repository disabled.
            if (!repositoryEnabledStates.containsKey(repoPath)) {
                repositoryEnabledStates.put(repoPath, true);
            }
            
            notifySelectionChanged();
        }
    }
    
    @Override
    public void removeTestResult(TestResult testResult) {
        // List.remove returns true only when an element was actually removed, so listeners hear
        // only about real changes.
        if (testResult != null && selectedTestResults.remove(testResult)) {
            notifySelectionChanged();
        }
    }
    
    @Override
    public boolean isTestResultSelected(TestResult testResult) {
        return testResult != null && selectedTestResults.contains(testResult);
    }
    
    @Override
    public List<TestResult> getSelectedTestResults() {
        return new ArrayList<>(selectedTestResults);
    }
    
    @Override
    public List<TestResult> getEnabledSelectedTestResults() {
        List<TestResult> enabled = new ArrayList<>();
        
        for (TestResult result : selectedTestResults) {
            // Results from a disabled repository stay selected and are only left out here; a
            // result with a null path is always left out, because a null path reads as disabled.
            if (isRepositoryEnabled(result.getRepositoryPath())) {
                enabled.add(result);
            }
        }
        
        return enabled;
    }
    
    @Override
    public void clearAllSelections() {
        selectedTestResults.clear();
        // Listeners are notified even when the list was already empty.
        notifySelectionChanged();
    }
    
    @Override
    public int getSelectedCount() {
        return selectedTestResults.size();
    }
    
    @Override
    public boolean hasSelections() {
        return !selectedTestResults.isEmpty();
    }
    
    @Override
    public void setRepositoryEnabled(String repositoryPath, boolean enabled) {
        if (repositoryPath == null) {
            return;
        }
        
        // The flag is stored even for a path with no selected results, and the notification is
        // sent even if the value did not change; selectionChanged is not called here.
        repositoryEnabledStates.put(repositoryPath, enabled);
        notifyRepositoryEnabledStateChanged(repositoryPath, enabled);
    }
    
    @Override
    public boolean isRepositoryEnabled(String repositoryPath) {
        if (repositoryPath == null) {
            // A null path counts as disabled, while an unknown non-null path falls through to the
            // default of true.
            return false;
        }
        
        return repositoryEnabledStates.getOrDefault(repositoryPath, true);
    }
    
    @Override
    public Map<String, Boolean> getRepositoryEnabledStates() {
        return new HashMap<>(repositoryEnabledStates);
    }
    
    @Override
    public void removeTestResultsFromRepository(String repositoryPath) {
        if (repositoryPath == null) {
            return;
        }
        
        // Matching uses equals on the path. The path's enabled flag stays in the map, and
        // listeners are notified even when nothing matched.
        selectedTestResults.removeIf(result -> 
            repositoryPath.equals(result.getRepositoryPath()));
        
        notifySelectionChanged();
    }
    
    @Override
    public Set<String> getSelectedRepositoryPaths() {
        // Using a set means each repository is counted once; for example, results from /repo1,
        // /repo1 and /repo2 give two paths.
        Set<String> paths = new HashSet<>();
        
        for (TestResult result : selectedTestResults) {
            paths.add(result.getRepositoryPath());
        }
        
        return paths;
    }
    
    @Override
    public String getSelectionSummary() {
        if (selectedTestResults.isEmpty()) {
            return "No test results selected";
        }
        
        // For example, two results from one repository give "2 test results selected from 1
        // repository"; one result gives the singular "1 test result selected from 1 repository".
        int count = selectedTestResults.size();
        Set<String> repos = getSelectedRepositoryPaths();
        StringBuilder summary = new StringBuilder();
        summary.append(count).append(" test result");
        if (count > 1) {
            summary.append("s");
        }
        summary.append(" selected from ");
        summary.append(repos.size()).append(" ");
        summary.append(repos.size() == 1 ? "repository" : "repositories");
        
        return summary.toString();
    }
    
    @Override
    public SelectionState getSelectionState() {
        // Built fresh on each call by replaying every selected result and every stored flag into a
        // new state.
        SelectionState state = new SelectionState();
        
        for (TestResult result : selectedTestResults) {
            state.selectTestResult(result);
        }
        
        for (Map.Entry<String, Boolean> entry : repositoryEnabledStates.entrySet()) {
            state.setRepositoryEnabled(entry.getKey(), entry.getValue());
        }
        
        return state;
    }
    
    @Override
    public void restoreSelectionState(SelectionState state) {
        if (state == null) {
            return;
        }
        
        // Clear current state
        selectedTestResults.clear();
        
        // Restore selected test results
        selectedTestResults.addAll(state.getSelectedTestResultsList());
        
        // Restore repository enabled states
        repositoryEnabledStates.clear();
        // This replaces rather than merges, so flags missing from the state are forgotten and then
        // read as enabled.
        repositoryEnabledStates.putAll(state.getRepositoryEnabledStates());
        
        // Only one selectionChanged is sent; restored flags do not trigger
        // repositoryEnabledStateChanged.
        notifySelectionChanged();
    }
    
    @Override
    public void addSelectionChangeListener(ISelectionChangeListener listener) {
        // A listener that is already registered, by equals, is not added again, so it is called
        // once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    @Override
    public void removeSelectionChangeListener(ISelectionChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    @Override
    public ComparisonData compareResults(List<TestResult> baselineResults, List<TestResult> comparisonResults) {
        // Both lists are passed through as given, without filtering by selection or enabled state.
        return new ComparisonData(baselineResults, comparisonResults);
    }
    
    @Override
    public List<TestResult> filterResults(List<TestResult> results, String criteria) {
        // Whitespace-only criteria return a copy of every result. Other criteria are not trimmed,
        // so " load" only matches text that contains the leading space.
        if (criteria == null || criteria.trim().isEmpty()) {
            return new ArrayList<>(results);
        }
        
        // Both sides are lowercased, so "LOAD" matches a name "loadTest".
        String lowerCriteria = criteria.toLowerCase();
        
        return results.stream()
            .filter(result -> 
                result.getName().toLowerCase().contains(lowerCriteria) ||
                result.getDisplayName().toLowerCase().contains(lowerCriteria))
            .collect(Collectors.toList());
    }
    
    @Override
    public TestResult aggregateResults(List<TestResult> results) {
        if (results.isEmpty()) {
            return null;
        }
        
        // A single result is returned as the same instance, not an aggregate copy.
        if (results.size() == 1) {
            return results.get(0);
        }
        
        // Create aggregated result based on first result as template
        TestResult firstResult = results.get(0);
        // The name, date, repository and the object from getWpiTestResult are taken from the first
        // result. The user level is an integer average that truncates: levels 100 and 201 give 301
        // / 2 = 150.
        TestResult aggregated = new TestResult(
            "Aggregated",
            "Aggregated Results (" + results.size() + " results)",
            firstResult.getExecutionDate(),
            firstResult.getRepositoryPath(),
            firstResult.getWpiTestResult(),
            results.stream().mapToInt(TestResult::getUserLevel).sum() / results.size(),
            "Aggregated"
        );
        
        // Sum the metrics of all results per key
        Map<String, Double> aggregatedMetrics = new HashMap<>();
        
        for (TestResult result : results) {
            Map<String, Double> metrics = result.getAllMetrics();
            for (Map.Entry<String, Double> entry : metrics.entrySet()) {
                // Values are summed per key across all results, so keys found in any result end up
                // in the map.
                aggregatedMetrics.merge(entry.getKey(), entry.getValue(), Double::sum);
            }
        }
        
        // Average the metrics
        for (Map.Entry<String, Double> entry : aggregatedMetrics.entrySet()) {
            // Each sum is divided by the total result count, not by how many results had the key:
            // "rt" of 10 in one result and missing in the other averages to 5.0.
            aggregated.addMetric(entry.getKey(), entry.getValue() / results.size());
        }
        
        return aggregated;
    }
    
    @Override
    public void dispose() {
        // Listeners are dropped without being notified.
        selectedTestResults.clear();
        repositoryEnabledStates.clear();
        listeners.clear();
    }
    
    /**
     * Notifies all listeners of a selection change
     */
    private void notifySelectionChanged() {
        // One snapshot is built before the loop, and every listener receives that same object.
        SelectionState state = getSelectionState();
        
        // Create a copy to avoid concurrent modification issues
        List<ISelectionChangeListener> listenersCopy = new ArrayList<>(listeners);
        
        for (ISelectionChangeListener listener : listenersCopy) {
            listener.selectionChanged(state);
        }
    }
    
    /**
     * Notifies all listeners of a repository enabled state change
     */
    private void notifyRepositoryEnabledStateChanged(String repositoryPath, boolean enabled) {
        // Create a copy to avoid concurrent modification issues
        List<ISelectionChangeListener> listenersCopy = new ArrayList<>(listeners);
        
        for (ISelectionChangeListener listener : listenersCopy) {
            listener.repositoryEnabledStateChanged(repositoryPath, enabled);
        }
    }
}
