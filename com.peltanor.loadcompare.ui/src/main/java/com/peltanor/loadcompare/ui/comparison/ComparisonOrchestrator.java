package com.peltanor.loadcompare.ui.comparison;

import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;

/**
 * Orchestrates the comparison of selected test results using delegated comparators.
 * Coordinates between line chart and bar chart comparators to provide complete
 * comparison functionality.
 */
public class ComparisonOrchestrator {
    
    private final TreeViewer treeViewer;
    private final CTabFolder resultTabs;
    private final LineChartComparator lineChartComparator;
    private final BarChartComparator barChartComparator;
    private final List<SimpleTreeNode> selectedTestResults;
    
    public ComparisonOrchestrator(TreeViewer treeViewer, CTabFolder resultTabs) {
        this.treeViewer = treeViewer;
        this.resultTabs = resultTabs;
        this.lineChartComparator = new LineChartComparator();
        this.barChartComparator = new BarChartComparator();
        this.selectedTestResults = new ArrayList<>();
    }
    
    /**
     * Sets the list of selected test results for comparison.
     * @param selectedResults List of selected tree nodes containing test results
     */
    public void setSelectedTestResults(List<SimpleTreeNode> selectedResults) {
        // Copies the nodes, so later changes to the caller's list do not affect this selection.
        selectedTestResults.clear();
        selectedTestResults.addAll(selectedResults);
    }
    
    /**
     * Compares all selected test results asynchronously.
     * Updates line charts and bar charts with comparison data.
     */
    public void compareSelectedResultsAsync() {
        if (selectedTestResults.isEmpty()) {
            System.out.println("No test results selected for comparison");
            return;
        }
        
        // Runs after the empty check, so a single selection gets this message.
        if (selectedTestResults.size() < 2) {
            System.out.println("Please select at least 2 test results to compare");
            return;
        }
        
        System.out.println("Comparing " + selectedTestResults.size() + " test results...");
        
        // Extract test results for comparison
        List<TestResult> resultsToCompare = convertToTestResults(selectedTestResults);
        
        // Run comparison asynchronously
        CompletableFuture.runAsync(() -> {
            compareSelectedResults(resultsToCompare);
        }).exceptionally(ex -> {
            // Only exceptions raised before the UI work is posted reach this handler. Failures
            // inside the posted runnable happen later on the UI thread.
            Display.getDefault().asyncExec(() -> {
                System.err.println("Error during comparison: " + ex.getMessage());
                ex.printStackTrace();
            });
            return null;
        });
    }
    
    /**
     * Performs the actual comparison of selected results.
     * @param selectedResults List of test results to compare
     */
    private void compareSelectedResults(List<TestResult> selectedResults) {
        // This try covers only the posting of the runnable, not the chart updates it runs.
        try {
            // Update UI components in async way
            Display.getDefault().asyncExec(() -> {
                System.out.println("Starting comparison of " + selectedResults.size() + " test results");
                
                // Update time series charts
                lineChartComparator.updateAllCharts(resultTabs, selectedResults);
                
                // Update bar charts
                barChartComparator.updateBarChartTabs(resultTabs, selectedResults);
                
                // Select the first tab by default
                if (resultTabs.getItemCount() > 0) {
                    // Runs after both comparators have rebuilt their tabs, so tab 0 already exists
                    // whenever any chart was built.
                    resultTabs.setSelection(0);
                }
                
                System.out.println("Comparison complete");
            });
        } catch (Exception e) {
            Display.getDefault().asyncExec(() -> {
                System.err.println("Error during comparison: " + e.getMessage());
                e.printStackTrace();
            });
        }
    }
    
    /**
     * Converts tree nodes to test results for comparison.
     * @param treeNodes List of tree nodes containing test data
     * @return List of test results
     */
    private List<TestResult> convertToTestResults(List<SimpleTreeNode> treeNodes) {
        List<TestResult> results = new ArrayList<>();
        
        for (SimpleTreeNode node : treeNodes) {
            if (node.isTestResult() && node.getData() != null) {
                // The node name is passed as both of the first two arguments.
                TestResult testResult = new TestResult(
                    node.getName(),
                    node.getName(),
                    node.getData()
                );
                
                // Extract repository path from parent nodes for display
                SimpleTreeNode parent = node.getParent();
                // Walks up to the nearest ancestor that has data and stores its name as
                // repositoryPath. If no ancestor has data, that metadata is never set.
                while (parent != null) {
                    if (parent.getData() != null) {
                        testResult.setMetadata("repositoryPath", parent.getName());
                        break;
                    }
                    parent = parent.getParent();
                }
                
                results.add(testResult);
            }
        }
        
        return results;
    }
}
