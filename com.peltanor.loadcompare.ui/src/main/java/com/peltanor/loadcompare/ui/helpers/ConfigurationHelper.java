/*
 * Converts between a checkbox tree of repository, load-configuration and test-result nodes and a
 * ComparisonConfiguration that ConfigurationService writes to and reads from disk.
 * createConfigurationFromSelections walks each selected result up two parent levels to group it by
 * repository path and load configuration name. It also records repository enabled states and
 * load-profile checkbox states, keyed by path strings rather than node objects. On the way back,
 * waitForRepositoriesToLoad polls from a background thread until the tree looks populated or about
 * two seconds pass, then runs restoreSelectionsFromConfiguration on the UI thread, which matches
 * saved entries to nodes and sets checkboxes. Names are compared after cleanDisplayName strips a
 * leading symbol prefix, so saving and restoring must clean names the same way.
 */
package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.RepositorySelection;
import com.peltanor.loadcompare.core.model.TestExecutionSelection;
import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helper class for configuration management operations
 */
public class ConfigurationHelper {
    
    /**
     * Only the name-service step in createConfigurationFromSelections logs through this logger;
     * every other method prints to standard output or standard error.
     */
    private static final Logger logger = Logger.getLogger(ConfigurationHelper.class.getName());
    
    /**
     * Create a configuration from current selections for auto-saving
     */
    public static ComparisonConfiguration createConfigurationFromSelections(
            List<SimpleTreeNode> selectedTestResults,
            Map<SimpleTreeNode, Boolean> repositoryEnabledStates,
            CheckboxTreeViewer treeViewer) {
        
        // Name and description are constant, so every configuration built here carries the same
        // label whatever it contains.
        ComparisonConfiguration config = new ComparisonConfiguration();
        config.setConfigurationName("Auto-saved Configuration");
        config.setDescription("Configuration saved from current selections");
        
        // Convert current selections to RepositorySelection objects
        Map<String, RepositorySelection> repoMap = new HashMap<>();
        
        // Two modes. With selections, only repositories that own at least one selected result are
        // saved, each with its executions and test cases. With no selections, every root in the
        // tree is saved as a bare repository with no executions.
        if (!selectedTestResults.isEmpty()) {
            for (SimpleTreeNode testResult : selectedTestResults) {
                // Assumes the tree shape result → load configuration → repository. A result with
                // fewer than two ancestors yields a null here or at the next step and is skipped
                // by the check below rather than failing.
                SimpleTreeNode loadConfig = testResult.getParent();
                SimpleTreeNode repository = loadConfig != null ? loadConfig.getParent() : null;
                
                if (repository != null && loadConfig != null) {
                    String repoName = repository.getName();
                    // The grouping key is the path from MetricsExtractionHelper, the same helper
                    // the restore code uses for its enabled-state and load-profile lookups, so
                    // saved keys line up with what restore computes.
                    String repoPath = MetricsExtractionHelper.extractRepositoryPath(repository);
                    
                    // computeIfAbsent groups results by path: two results under the same
                    // repository share one RepositorySelection, and the stored name comes from the
                    // first result seen for that path.
                    RepositorySelection repoSelection = repoMap.computeIfAbsent(repoPath, 
                        path -> new RepositorySelection(path, repoName));
                    
                    // Find or create test execution selection - strip emoji prefix from names
                    String loadConfigName = cleanDisplayName(loadConfig.getName());
                    // Linear search of the repository's executions for one whose load
                    // configuration name equals the cleaned parent name. For example, two selected
                    // results under a node named "☑ Ramp" both clean to "Ramp" and end up in the
                    // same execution.
                    TestExecutionSelection execSelection = repoSelection.getTestExecutions().stream()
                        .filter(exec -> exec.getLoadConfigurationName().equals(loadConfigName))
                        .findFirst()
                        .orElseGet(() -> {
                            // The execution name is the constant "Execution" and the date is the
                            // moment of saving; restore matches only on the load configuration
                            // name and test case names, and prints the execution name only as
                            // diagnostics.
                            TestExecutionSelection newExec = new TestExecutionSelection(
                                loadConfigName, "Execution", new Date());
                            repoSelection.getTestExecutions().add(newExec);
                            return newExec;
                        });
                    
                    // Add the test case name without prefix
                    execSelection.getSelectedTestCases().add(cleanDisplayName(testResult.getName()));
                }
            }
        } else {
            // No selections - save full repositories
            List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
            // The viewer input is cast unchecked to a list of nodes; a null input simply leaves
            // the repository list empty.
            if (rootNodes != null) {
                for (SimpleTreeNode repositoryNode : rootNodes) {
                    String repoName = repositoryNode.getName();
                    String repoPath = MetricsExtractionHelper.extractRepositoryPath(repositoryNode);
                    
                    RepositorySelection repoSelection = new RepositorySelection(repoPath, repoName);
                    repoMap.put(repoPath, repoSelection);
                }
            }
        }
        
        // Repository order follows HashMap iteration over the path keys, not the order of the
        // tree.
        config.setRepositorySelections(new ArrayList<>(repoMap.values()));
        
        // Set default metrics
        Set<String> defaultMetrics = new HashSet<>();
        // The metric set is fixed to these three identifiers; nothing from the current view is
        // consulted.
        defaultMetrics.add("AVG_DUR");
        defaultMetrics.add("HITS_SEC");
        defaultMetrics.add("AVG_RESPONSE_TIME");
        config.setSelectedMetrics(defaultMetrics);
        
        // Save repository enabled states
        Map<String, Boolean> repoStates = new HashMap<>();
        // Enabled states are re-keyed from node objects to path strings so they still apply after
        // the tree is rebuilt with new node instances. Restore looks these up by full path and
        // then by bare file name.
        for (Map.Entry<SimpleTreeNode, Boolean> entry : repositoryEnabledStates.entrySet()) {
            String repoPath = MetricsExtractionHelper.extractRepositoryPath(entry.getKey());
            repoStates.put(repoPath, entry.getValue());
        }
        config.setRepositoryEnabledStates(repoStates);
        
        // Save load profile checkbox states
        Map<String, Boolean> loadProfileStates = new HashMap<>();
        // This pass runs in both modes above, so checkbox states are recorded even when no test
        // result is selected.
        List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
        if (rootNodes != null) {
            for (SimpleTreeNode repositoryNode : rootNodes) {
                // The key prefix here comes from this class's own extractRepositoryPath, which
                // tries RepositoryData, a String payload, a reflective getRepositoryPath and
                // finally the node name.
                String repoPath = extractRepositoryPath(repositoryNode);
                
                for (SimpleTreeNode loadProfileNode : repositoryNode.getChildren()) {
                    // Key format is repository path, a vertical bar, then the cleaned child name.
                    // For example, path "/tmp/r.xml" and a child named "☑ Ramp" give
                    // "/tmp/r.xml|Ramp", the same key the restore code builds.
                    String loadProfileKey = repoPath + "|" + cleanDisplayName(loadProfileNode.getName());
                    // Every direct child of every root is recorded, checked or not, so an
                    // unchecked state is stored as false and can be restored as unchecked.
                    boolean isChecked = treeViewer.getChecked(loadProfileNode);
                    loadProfileStates.put(loadProfileKey, isChecked);
                }
            }
        }
        config.setLoadProfileCheckboxStates(loadProfileStates);
        
        // Save custom test result names to configuration
        try {
            // The name service is looked up through the OSGi registry at call time. If there is no
            // bundle context, no registered service or the lookup throws, custom names are simply
            // not saved and the configuration is still returned.
            BundleContext context = Activator.getDefault().getBundle().getBundleContext();
            if (context != null) {
                ServiceReference<ITestResultNameService> serviceRef = 
                    context.getServiceReference(ITestResultNameService.class);
                if (serviceRef != null) {
                    ITestResultNameService nameService = context.getService(serviceRef);
                    if (nameService != null) {
                        // The service writes its custom test result names into the configuration
                        // object passed in.
                        nameService.saveToConfiguration(config);
                        logger.log(Level.INFO, "Saved custom test result names to configuration");
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged as warnings and not propagated, so a missing or failing name
            // service never prevents an auto-save.
            logger.log(Level.WARNING, "Failed to save custom test result names to configuration", e);
        }
        
        return config;
    }
    
    /**
     * Save configuration to file
     */
    public static void saveConfiguration(ComparisonConfiguration config, String filePath) {
        // Every failure is printed and rethrown unchecked, so callers learn that the file was not
        // written.
        try {
            // A relative path resolves against the process working directory, as File does for any
            // relative name.
            File configFile = new File(filePath);
            
            // Ensure the parent directory exists
            File parentDir = configFile.getParentFile();
            // Missing parent directories are created first. The result of mkdirs is only printed,
            // so a failure to create them surfaces as an exception from the save call below and is
            // rethrown.
            if (parentDir != null && !parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                System.out.println("Created directory: " + parentDir.getAbsolutePath() + " = " + created);
            }
            
            System.out.println("About to save configuration to: " + filePath);
            // The existence and size printouts around the save are diagnostics only; nothing
            // branches on them.
            System.out.println("File exists before save: " + configFile.exists());
            
            // Serialization itself is delegated to the ConfigurationService singleton.
            ConfigurationService configService = ConfigurationService.getInstance();
            configService.saveConfiguration(config, configFile);
            
            System.out.println("File exists after save: " + configFile.exists());
            System.out.println("File size: " + configFile.length() + " bytes");
            System.out.println("Configuration saved successfully to: " + filePath);
        } catch (Exception e) {
            System.err.println("Error saving configuration to " + filePath + ": " + e.getMessage());
            e.printStackTrace();
            // The cause is kept on the unchecked exception so callers can inspect what went wrong.
            throw new RuntimeException("Error saving configuration to " + filePath, e);
        }
    }
    
    /**
     * Load configuration from file
     */
    public static ComparisonConfiguration loadConfiguration(String filePath) {
        // Unlike saveConfiguration, loading never throws: any failure, such as a missing or
        // unparsable file, is printed and reported as a null return, so every caller must check
        // for null.
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            ComparisonConfiguration config = configService.loadConfiguration(new File(filePath));
            System.out.println("Configuration loaded successfully from: " + filePath);
            return config;
        } catch (Exception e) {
            System.err.println("Error loading configuration: " + e.getMessage());
            e.printStackTrace();
            // Null is the only failure signal here.
            return null;
        }
    }
    
    /**
     * Create new configuration (clear all repositories and selections)
     */
    public static void newConfiguration(
            List<SimpleTreeNode> selectedTestResults,
            Map<SimpleTreeNode, Boolean> repositoryEnabledStates,
            CheckboxTreeViewer treeViewer) {
        
        // Resets the window state in place rather than replacing collections, so any other holder
        // of these same list and map references also sees them empty.
        System.out.println("Creating new configuration...");
        
        // Clear all data structures
        selectedTestResults.clear();
        // Enabled states are keyed by node objects, which become meaningless once the roots are
        // removed, so they are cleared together.
        repositoryEnabledStates.clear();
        
        // Clear the tree viewer
        List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
        // The viewer's input list itself is emptied, so the viewer keeps the same input instance
        // and the refresh below shows an empty tree.
        if (roots != null) {
            roots.clear();
        }
        
        // Clear any cached configuration references
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            // A failure to forget the most recent configuration is printed and ignored; the reset
            // of the tree and collections still goes ahead.
            configService.clearMostRecentConfiguration();
        } catch (Exception e) {
            System.err.println("Error clearing recent configuration: " + e.getMessage());
        }
        
        // Refresh the tree view to show empty state
        if (treeViewer != null) {
            // Refresh is needed because the input list was changed in place and the viewer is not
            // otherwise told about it.
            treeViewer.refresh();
        }
        
        System.out.println("New configuration created - all repositories and selections cleared");
    }
    
    /**
     * Load directory preferences from persistent storage
     */
    public static Map<String, String> loadDirectoryPreferences() {
        // Returns a map with both keys when the service answers; a key missing from the stored
        // preferences is put as a null value. Any exception, such as a null preferences map or a
        // non-String value failing the cast, yields an empty map instead.
        Map<String, String> preferences = new HashMap<>();
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            Map<String, Object> prefs = configService.loadPreferences();
            
            String lastRepositoryDirectory = (String) prefs.get("lastRepositoryDirectory");
            String lastConfigurationDirectory = (String) prefs.get("lastConfigurationDirectory");
            
            preferences.put("lastRepositoryDirectory", lastRepositoryDirectory);
            preferences.put("lastConfigurationDirectory", lastConfigurationDirectory);
            
            System.out.println("Loaded directory preferences:");
            System.out.println("  Last repository directory: " + lastRepositoryDirectory);
            System.out.println("  Last configuration directory: " + lastConfigurationDirectory);
            
        } catch (Exception e) {
            // The exception is swallowed without detail, so a corrupt preferences store looks the
            // same as a first run.
            System.out.println("No previous directory preferences found, using defaults");
        }
        return preferences;
    }
    
    /**
     * Save directory preferences to persistent storage
     */
    public static void saveDirectoryPreferences(String lastRepositoryDirectory, String lastConfigurationDirectory) {
        // Builds a fresh map of at most two entries and hands it to the service in one call.
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            Map<String, Object> preferences = new HashMap<>();
            
            // A null argument leaves that key out of the map rather than storing null.
            if (lastRepositoryDirectory != null) {
                preferences.put("lastRepositoryDirectory", lastRepositoryDirectory);
            }
            if (lastConfigurationDirectory != null) {
                preferences.put("lastConfigurationDirectory", lastConfigurationDirectory);
            }
            
            configService.savePreferences(preferences);
            
            System.out.println("Saved directory preferences:");
            System.out.println("  Last repository directory: " + lastRepositoryDirectory);
            System.out.println("  Last configuration directory: " + lastConfigurationDirectory);
            
        } catch (Exception e) {
            // Errors are printed and swallowed; the caller is not told that the preferences were
            // not saved.
            System.err.println("Error saving directory preferences: " + e.getMessage());
        }
    }
    
    /**
     * Update configuration status label
     */
    public static void updateConfigurationStatusLabel(Label configurationStatusLabel, String currentConfigurationFile) {
        // Does nothing when the label is null or already disposed, for example after its window
        // has closed.
        if (configurationStatusLabel != null && !configurationStatusLabel.isDisposed()) {
            final String statusText;
            if (currentConfigurationFile != null) {
                // Only the last path component is shown, for example "configs/a.json" becomes
                // "Configuration: a.json".
                java.io.File configFile = new java.io.File(currentConfigurationFile);
                statusText = "Configuration: " + configFile.getName();
            } else {
                statusText = "No configuration loaded";
            }
            
            configurationStatusLabel.setText(statusText);
            // The parent is laid out again so the label can resize to fit the new text.
            configurationStatusLabel.getParent().layout();
            return;
        }
    }
    
    /**
     * Generate default configuration name
     */
    public static String generateDefaultConfigName(CheckboxTreeViewer treeViewer) {
        // Derives a file name from the first root node: the name is cut at its first dot and every
        // character other than a letter, digit, hyphen or underscore becomes an underscore.
        try {
            if (treeViewer != null) {
                List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
                if (rootNodes != null && !rootNodes.isEmpty()) {
                    String repoName = rootNodes.get(0).getName();
                    // Cut the name at the first dot
                    if (repoName.contains(".")) {
                        // For example "My Repo.v2.db" becomes "My Repo" here and "My_Repo" after
                        // the replacement below, giving "My_Repo_comparison.json".
                        repoName = repoName.substring(0, repoName.indexOf("."));
                    }
                    // Clean up any special characters that might cause issues
                    repoName = repoName.replaceAll("[^a-zA-Z0-9\\-_]", "_");
                    // A name starting with a dot, such as ".hidden", is cut to an empty string and
                    // yields "_comparison.json".
                    return repoName + "_comparison.json";
                }
            }
        } catch (Exception e) {
            // If anything fails, fall back to date-based name
        }
        
        // Fallback to date-based name
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Reached when the viewer is null, its input is null or empty, or anything above throws,
        // for example on a null repository name. The date uses the local clock in year-month-day
        // form.
        String dateStr = formatter.format(new java.util.Date());
        return "LoadTest_Comparison_" + dateStr + ".json";
    }
    
    /**
     * Restore selections from a loaded configuration
     */
    public static void restoreSelectionsFromConfiguration(
            ComparisonConfiguration config,
            List<SimpleTreeNode> selectedTestResults,
            Map<SimpleTreeNode, Boolean> repositoryEnabledStates,
            CheckboxTreeViewer treeViewer,
            TestResultManager testResultManager) {
        
        // Everything printed in this method is diagnostic; only the setChecked calls and the
        // additions to the manager, list and map change state.
        System.out.println("========================================");
        System.out.println("Restoring selections from configuration...");
        System.out.println("Configuration name: " + config.getConfigurationName());
        System.out.println("Number of repository selections: " + config.getRepositorySelections().size());
        
        // Bails out before touching the manager, list, map or tree when the viewer or its control
        // is gone.
        if (treeViewer == null || treeViewer.getControl() == null || treeViewer.getControl().isDisposed()) {
            System.out.println("ERROR: TreeViewer or control is disposed, cannot restore selections");
            return;
        }
        
        System.out.println("\n=== CURRENT TREE STRUCTURE ===");
        // Dumps the first two tree levels with their result flags, purely to help diagnose
        // matching problems below.
        List<SimpleTreeNode> treeRoots = (List<SimpleTreeNode>) treeViewer.getInput();
        if (treeRoots != null) {
            for (SimpleTreeNode repoNode : treeRoots) {
                System.out.println("Repository: " + repoNode.getName() + " (children: " + repoNode.getChildren().size() + ")");
                for (SimpleTreeNode child1 : repoNode.getChildren()) {
                    System.out.println("  ├─ " + child1.getName() + " (isTestResult: " + child1.isTestResult() + ", children: " + child1.getChildren().size() + ")");
                    if (!child1.getChildren().isEmpty()) {
                        for (SimpleTreeNode child2 : child1.getChildren()) {
                            System.out.println("  │  ├─ " + child2.getName() + " (isTestResult: " + child2.isTestResult() + ")");
                        }
                    }
                }
            }
        } else {
            System.out.println("ERROR: TreeViewer input is null!");
        }
        System.out.println("=== END TREE STRUCTURE ===\n");
        
        // Matching runs in three nested steps: repository node by path or name, load configuration
        // child by name, then test result grandchild by name. A miss at any step is printed and
        // the rest of that branch is skipped.
        for (RepositorySelection repoSelection : config.getRepositorySelections()) {
            System.out.println("\n--- Processing Repository Selection ---");
            System.out.println("Repository path: " + repoSelection.getRepositoryPath());
            System.out.println("Repository name: " + repoSelection.getRepositoryName());
            System.out.println("Test executions: " + repoSelection.getTestExecutions().size());
            
            // Find corresponding repository node in tree
            SimpleTreeNode repoNode = findRepositoryNode(
                repoSelection.getRepositoryPath(), 
                repoSelection.getRepositoryName(), 
                treeViewer);
            
            // An unmatched repository skips all its executions and test cases; the enabled-state
            // and load-profile passes below still run for every node in the tree.
            if (repoNode != null) {
                System.out.println("✓ Found repository node: " + repoNode.getName());
                
                // Find corresponding test executions (load configurations)
                for (TestExecutionSelection execSelection : repoSelection.getTestExecutions()) {
                    System.out.println("  Looking for load configuration: '" + execSelection.getLoadConfigurationName() + "'");
                    System.out.println("  Test execution name: '" + execSelection.getTestExecutionName() + "'");
                    System.out.println("  Selected test cases: " + execSelection.getSelectedTestCases().size());
                    
                    // Saved load configuration names are already cleaned by
                    // createConfigurationFromSelections; findChildByName accepts a child whose raw
                    // or cleaned name equals them.
                    SimpleTreeNode loadConfigNode = findChildByName(
                        repoNode, execSelection.getLoadConfigurationName());
                    
                    if (loadConfigNode != null) {
                        System.out.println("  ✓ Found load config node: " + loadConfigNode.getName());
                        
                        // Becomes true only when a checkbox was actually set; a result added to
                        // the manager whose setChecked then threw does not count toward checking
                        // its parent.
                        boolean foundAnyTestResults = false;
                        
                        // Find corresponding test results and check their checkbox states
                        for (String testCaseName : execSelection.getSelectedTestCases()) {
                            System.out.println("    Searching for test case: '" + testCaseName + "'");
                            
                            // Flush output immediately before testNode lookup
                            System.out.flush();
                            
                            // Only direct children of the load configuration are searched, so test
                            // cases must sit exactly one level below it.
                            SimpleTreeNode testNode = findChildByName(loadConfigNode, testCaseName);
                            // The node must also report itself as a test result; a same-named node
                            // of another kind is reported and skipped.
                            if (testNode != null && testNode.isTestResult()) {
                                // Add to TestResultManager instead of selectedTestResults
                                if (testResultManager != null) {
                                    System.out.println("    ✓ TestResultManager is available, adding test result...");
                                    System.out.flush();
                                    testResultManager.addTestResult(testNode);
                                    System.out.println("    ✓✓ Added to TestResultManager: " + testCaseName);
                                    System.out.flush();
                                } else {
                                    // Fallback: add to selectedTestResults list
                                    selectedTestResults.add(testNode);
                                    System.out.println("    ✓✓ Added to selectedTestResults list: " + testCaseName);
                                    System.out.flush();
                                }
                                
                                // Set the checkbox state on the tree
                                // Wrap in try-catch so a failure doesn't stop the remaining restores
                                try {
                                    System.out.println("    ✓ About to set checkbox for test node: " + testNode.getName());
                                    System.out.flush();
                                    
                                    // Kept inside its own try so one failing node does not stop
                                    // the remaining test cases from being restored.
                                    treeViewer.setChecked(testNode, true);
                                    foundAnyTestResults = true;
                                    System.out.println("    ✓✓ Set checkbox checked for: " + testCaseName);
                                    System.out.flush();
                                } catch (Exception e) {
                                    System.out.println("    ✗✗ ERROR setting checkbox: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                if (testNode == null) {
                                    System.out.println("    ✗ Could not find test case node: " + testCaseName);
                                } else {
                                    System.out.println("    ✗ Found node but it's not a test result: " + testCaseName + 
                                        " (isTestResult=" + testNode.isTestResult() + ")");
                                }
                                System.out.flush();
                            }
                        }
                        
                        // Set parent node checkboxes if any children are checked
                        if (foundAnyTestResults) {
                            // The load configuration is checked only when at least one of its
                            // results was checked, and is never unchecked here. The load-profile
                            // pass further down runs later and can overwrite this with the saved
                            // state.
                            try {
                                System.out.println("  ✓ Checking parent load config node: " + loadConfigNode.getName());
                                treeViewer.setChecked(loadConfigNode, true);
                                System.out.println("  ✓✓ Load config node checkbox set");
                            } catch (Exception e) {
                                System.out.println("  ✗✗ ERROR setting load config checkbox: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Listing the repository's children shows the names that were actually
                        // available, which helps spot prefix or spelling mismatches.
                        System.out.println("  ✗ Could not find load config: '" + execSelection.getLoadConfigurationName() + "'");
                        System.out.println("  Available children of repository:");
                        for (SimpleTreeNode child : repoNode.getChildren()) {
                            System.out.println("    - '" + child.getName() + "' (isTestResult: " + child.isTestResult() + ")");
                        }
                    }
                }
            } else {
                System.out.println("Could not find repository: " + repoSelection.getRepositoryPath());
            }
        }
        
        // The count is read from whichever store received the results, matching the branch taken
        // at the manager check above.
        int restoredCount = (testResultManager != null) ? 
            testResultManager.getSelectedTestResults().size() : selectedTestResults.size();
        System.out.println("Restored " + restoredCount + " test result selections");
        
        // Restore repository enabled states
        System.out.println("\n=== RESTORING REPOSITORY ENABLED STATES ===");
        // Enabled states are matched against every root in the tree, independently of whether the
        // repository was found by findRepositoryNode above.
        Map<String, Boolean> repoStates = config.getRepositoryEnabledStates();
        System.out.println("Repository states from config: " + (repoStates != null ? repoStates.keySet() : "null"));
        
        if (repoStates != null && !repoStates.isEmpty()) {
            // Iterate through all tree items to find and restore repository enabled states
            List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
            if (rootNodes != null) {
                for (SimpleTreeNode repositoryNode : rootNodes) {
                    // Get the full path from the node
                    String fullRepoPath = MetricsExtractionHelper.extractRepositoryPath(repositoryNode);
                    
                    System.out.println("Processing repository node: " + repositoryNode.getName());
                    System.out.println("  Full path from extraction: " + fullRepoPath);
                    
                    // Try to find a match using just the filename if the full path doesn't match
                    Boolean enabled = repoStates.get(fullRepoPath);
                    // Falls back to the bare file name only when the full path misses. For example
                    // a node whose path is "/a/b/run.xml" finds a state saved under the key
                    // "run.xml".
                    if (enabled == null && fullRepoPath != null) {
                        // Try extracting just the filename
                        String filename = new File(fullRepoPath).getName();
                        System.out.println("  Full path not found, trying filename: " + filename);
                        enabled = repoStates.get(filename);
                    }
                    
                    System.out.println("  Enabled state found: " + enabled);
                    
                    // A missing state leaves the node untouched rather than disabling it.
                    if (enabled != null) {
                        // Record the enabled state and set the checkbox state on the tree
                        repositoryEnabledStates.put(repositoryNode, enabled);
                        // The enabled flag is mirrored into both the caller's node-keyed map and
                        // the repository checkbox, so the two stay consistent.
                        treeViewer.setChecked(repositoryNode, enabled);
                        System.out.println("  ✓ Restored repository enabled state: " + repositoryNode.getName() + " = " + enabled);
                    } else {
                        System.out.println("  ✗ No enabled state found for this repository");
                    }
                }
            } else {
                System.out.println("ERROR: rootNodes is null!");
            }
        } else {
            System.out.println("No repository enabled states to restore");
        }
        System.out.println("=== END REPOSITORY ENABLED STATES ===\n");
        
        // Restore load profile checkbox states
        Map<String, Boolean> loadProfileStates = config.getLoadProfileCheckboxStates();
        // Runs after test-result restoration, so a saved false here unchecks a load configuration
        // that was checked earlier because one of its results was restored.
        if (loadProfileStates != null && !loadProfileStates.isEmpty()) {
            List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
            if (rootNodes != null) {
                for (SimpleTreeNode repositoryNode : rootNodes) {
                    String repoPath = MetricsExtractionHelper.extractRepositoryPath(repositoryNode);
                    
                    for (SimpleTreeNode loadProfileNode : repositoryNode.getChildren()) {
                        // The key is built exactly as in createConfigurationFromSelections:
                        // repository path, a vertical bar, then the cleaned child name.
                        String loadProfileKey = repoPath + "|" + cleanDisplayName(loadProfileNode.getName());
                        Boolean checked = loadProfileStates.get(loadProfileKey);
                        
                        // Children with no saved entry keep whatever state they already have.
                        if (checked != null) {
                            treeViewer.setChecked(loadProfileNode, checked);
                            System.out.println("Restored load profile checkbox state: " + loadProfileNode.getName() + " = " + checked);
                        }
                    }
                }
            }
        }
        
        // Refresh the tree viewer while preserving the checked state
        if (treeViewer != null) {
            System.out.println("DEBUG: About to refresh tree viewer (preserving checked state)...");
            
            // Save current checked state and restore it after refresh
            Object[] checkedElements = treeViewer.getCheckedElements();
            // The whole checked set is captured before refreshing and reapplied afterwards with
            // setCheckedElements, which replaces the checked set with exactly these elements, so
            // the restored checks end up in place after the refresh.
            System.out.println("DEBUG: Checked elements before refresh: " + checkedElements.length);
            
            // Perform the refresh
            treeViewer.refresh();
            
            // Restore checked state after refresh
            if (checkedElements.length > 0) {
                System.out.println("DEBUG: Restoring " + checkedElements.length + " checked elements after refresh...");
                // Skipped when nothing was checked.
                treeViewer.setCheckedElements(checkedElements);
                System.out.println("DEBUG: Checked elements restored successfully");
            }
        }
    }
    
    /**
     * Wait for repositories to load before attempting to restore selections
     */
    public static void waitForRepositoriesToLoad(
            ComparisonConfiguration config,
            List<SimpleTreeNode> selectedTestResults,
            Map<SimpleTreeNode, Boolean> repositoryEnabledStates,
            CheckboxTreeViewer treeViewer,
            TestResultManager testResultManager) {
        // Same as the full overload with no completion callback.
        waitForRepositoriesToLoad(config, selectedTestResults, repositoryEnabledStates, treeViewer, testResultManager, null);
    }
    
    /**
     * Wait for repositories to load and restore selections, then execute callback
     */
    public static void waitForRepositoriesToLoad(
            ComparisonConfiguration config,
            List<SimpleTreeNode> selectedTestResults,
            Map<SimpleTreeNode, Boolean> repositoryEnabledStates,
            CheckboxTreeViewer treeViewer,
            TestResultManager testResultManager,
            Runnable onComplete) {
        
        // Create a background thread to wait for repositories to finish loading
        Thread waitThread = new Thread(() -> {
            // Polls every 100 ms for at most 20 attempts, about two seconds, on a background
            // thread so the UI thread is not blocked.
            int maxAttempts = 20; // Wait up to 2 seconds (20 * 100ms)
            int attempts = 0;
            
            while (attempts < maxAttempts) {
                try {
                    Thread.sleep(100);
                    attempts++;
                    
                    // Check if repositories have finished loading
                    List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
                    // Reset on each attempt, so a repository that finishes loading between polls
                    // is picked up on the next one.
                    boolean allRepositoriesLoaded = true;
                    
                    // A null or empty input never counts as loaded; polling then continues until
                    // the timeout.
                    if (rootNodes != null && !rootNodes.isEmpty()) {
                        for (SimpleTreeNode repoNode : rootNodes) {
                            // A repository counts as loaded once it has at least one child, so a
                            // repository that has no children holds the wait until the timeout.
                            if (repoNode.getChildren().isEmpty()) {
                                allRepositoriesLoaded = false;
                                break;
                            }
                        }
                        
                        if (allRepositoriesLoaded) {
                            // All repositories loaded, restore selections
                            Display.getDefault().asyncExec(() -> {
                                // Restoration is posted to the display thread because SWT widgets
                                // may only be touched there. The disposal check runs when the task
                                // executes, since the window can close between posting and
                                // running.
                                if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                                    restoreSelectionsFromConfiguration(config, selectedTestResults, repositoryEnabledStates, treeViewer, testResultManager);
                                    // The callback runs only after restoration, on the UI thread,
                                    // and is skipped when the widgets are disposed.
                                    if (onComplete != null) {
                                        onComplete.run();
                                    }
                                } else {
                                    System.out.println("ConfigurationHelper: Skipping restoration - widgets disposed");
                                }
                            });
                            // The thread ends right after posting; restoration happens later,
                            // asynchronously.
                            return;
                        }
                    }
                    
                } catch (InterruptedException e) {
                    // Interruption re-sets the flag and exits without restoring and without
                    // running the callback.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            
            // If we timeout, try to restore anyway
            System.out.println("Timeout waiting for repositories to load, attempting to restore selections anyway");
            // On timeout the same restoration is attempted anyway; entries whose nodes have not
            // appeared yet simply fail to match and are reported.
            Display.getDefault().asyncExec(() -> {
                if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                    restoreSelectionsFromConfiguration(config, selectedTestResults, repositoryEnabledStates, treeViewer, testResultManager);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                } else {
                    System.out.println("ConfigurationHelper: Skipping restoration on timeout - widgets disposed");
                }
            });
        });
        
        // A daemon thread does not keep the JVM alive if the application shuts down during the
        // wait.
        waitThread.setDaemon(true);
        waitThread.start();
    }
    
    /**
     * Utility method to strip emoji prefixes from display names
     * This ensures we work with clean names for matching and storage
     */
    public static String cleanDisplayName(String displayName) {
        // A null input gives a null result.
        if (displayName == null) {
            return null;
        }
        
        // Remove a leading emoji prefix (📊 🔬 ☑ ☐) followed by whitespace, then trim
        String cleaned = displayName.replaceFirst("^[📊🔬☑☐]\\s+", "");
        // At most one prefix symbol is removed, and only when whitespace follows it. For example
        // "📊 Load 100" becomes "Load 100", "📊Load" keeps its symbol, and "☑ 📊 X" becomes "📊 X".
        return cleaned.trim();
    }
    
    /**
     * Extract repository path from repository node data
     */
    private static String extractRepositoryPath(SimpleTreeNode repositoryNode) {
        // Tries in order a RepositoryData file path, a String payload, then a reflective call to a
        // public no-argument getRepositoryPath. When there is no data, the lookup fails or it
        // returns null, the node name is used.
        if (repositoryNode.getData() != null) {
            Object data = repositoryNode.getData();
            if (data instanceof RepositoryData) {
                return ((RepositoryData) data).getFilePath();
            } else if (data instanceof String) {
                return (String) data;
            } else {
                try {
                    // Any reflective failure, such as the data class lacking that method, is
                    // swallowed and falls through to the node name.
                    Object pathObj = data.getClass().getMethod("getRepositoryPath").invoke(data);
                    if (pathObj != null) {
                        return pathObj.toString();
                    }
                } catch (Exception e) {
                    // Fall through to use node name as fallback
                }
            }
        }
        return repositoryNode.getName();
    }
    
    /**
     * Find repository node by path or name in the tree viewer
     */
    private static SimpleTreeNode findRepositoryNode(String repositoryPath, String repositoryName, TreeViewer treeViewer) {
        // Returns the first root in tree order that passes any of five tests: equal name, equal
        // extracted path, or one of three suffix tests. For example a saved path "/x/run.xml"
        // matches a node named "run.xml" through the suffix test on the name.
        List<SimpleTreeNode> rootNodes = (List<SimpleTreeNode>) treeViewer.getInput();
        System.out.println("DEBUG findRepositoryNode: Looking for repository");
        System.out.println("  - Target path: " + repositoryPath);
        System.out.println("  - Target name: " + repositoryName);
        System.out.println("  - Root nodes count: " + (rootNodes != null ? rootNodes.size() : 0));
        
        if (rootNodes != null) {
            for (SimpleTreeNode node : rootNodes) {
                String nodeName = node.getName();
                String nodePathExtracted = MetricsExtractionHelper.extractRepositoryPath(node);
                
                System.out.println("  - Checking node:");
                System.out.println("    - Node name: " + nodeName);
                System.out.println("    - Node path (extracted): " + nodePathExtracted);
                System.out.println("    - Name match: " + nodeName.equals(repositoryName));
                System.out.println("    - Path match: " + nodePathExtracted.equals(repositoryPath));
                
                // Try to match by name or path
                if (nodeName.equals(repositoryName) ||
                    nodePathExtracted.equals(repositoryPath) ||
                    repositoryPath.endsWith(nodeName) ||
                    nodePathExtracted.endsWith(repositoryPath) ||
                    repositoryPath.endsWith(nodePathExtracted)) {
                    System.out.println("  - MATCH FOUND!");
                    return node;
                }
            }
        }
        System.out.println("  - NO MATCH FOUND");
        // Null tells the caller to skip this repository's executions.
        return null;
    }
    
    /**
     * Find child node by name (supports emoji-prefixed names)
     */
    private static SimpleTreeNode findChildByName(SimpleTreeNode parent, String name) {
        // A null parent gives null rather than an exception.
        if (parent == null) {
            return null;
        }
        
        // Only direct children are searched and the first one in list order wins. The raw name is
        // compared before the cleaned one, so a child named "📊 Login" is found by both "📊 Login"
        // and "Login".
        for (SimpleTreeNode child : parent.getChildren()) {
            if (child.getName().equals(name)) {
                return child;
            }
            // Also match names with the emoji prefix stripped
            if (cleanDisplayName(child.getName()).equals(name)) {
                return child;
            }
        }
        return null;
    }
}
