package com.peltanor.loadcompare.ui.startup;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.RepositorySelection;
import com.peltanor.loadcompare.core.model.TestExecutionSelection;
import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.ui.dialogs.StyledMessageDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Handles first-time initialization of WPLoadAnalyzer-AI application
 * Copies sample data and creates default configuration files
 */
public class FirstRunInitializer {
    
    
    /**
     * Directory under user.home that holds the samples. The welcome dialog text spells out this
     * same name, so change both together.
     */
    private static final String SAMPLES_DIR_NAME = "WPLoadCompare-Samples";
    private static final String SAMPLE_CONFIG_NAME = "sample_comparison.json";
    /**
     * Each name must exist under resources/samples/ in the UI bundle. The same names are used as
     * repository names and repoStates keys in createSampleConfiguration.
     */
    private static final String[] SAMPLE_FILES = {
        "LoadTestFall2020.wpt",
        "LoadTestSep2019.wpt",
        "LoadTestFall2025.wpt"
    };
    
    /**
     * Initialize sample data on first run
     * @param shell The shell to use for dialogs
     * @return true if initialization was performed
     */
    public static boolean checkAndInitialize(Shell shell) {
        // Every failure is logged and turned into false. No exception reaches the caller.
        try {
            // Check if this is the first run by looking for recent configurations
            if (!isFirstRun()) {
                System.out.println("FirstRunInitializer: Not a first run, skipping initialization");
                return false;
            }
            
            System.out.println("FirstRunInitializer: First run detected, initializing sample data...");
            
            // Create samples directory
            Path samplesDir = createSamplesDirectory();
            // Null means the directory could not be created, so nothing is copied or saved.
            if (samplesDir == null) {
                return false;
            }
            
            // Copy sample WPT files
            if (!copySampleFiles(samplesDir)) {
                // This is reached only when the bundle is missing or an unexpected error occurs. A
                // single missing or failed sample file does not stop initialization.
                System.err.println("FirstRunInitializer: Failed to copy sample files");
                return false;
            }
            
            // Create sample configuration
            if (!createSampleConfiguration(samplesDir)) {
                System.err.println("FirstRunInitializer: Failed to create sample configuration");
                return false;
            }
            
            // Optionally show a welcome dialog
            if (shell != null && !shell.isDisposed()) {
                showWelcomeDialog(shell);
            }
            
            System.out.println("FirstRunInitializer: Sample data initialization completed successfully");
            return true;
            
        } catch (Exception e) {
            System.err.println("FirstRunInitializer: Error during initialization: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Check if this is the first run of the application
     * @return true if this is the first run
     */
    private static boolean isFirstRun() {
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            List<String> recentConfigs = configService.getRecentConfigurations();
            
            // Count valid recent configuration files (not stale paths)
            int validRecentConfigs = 0;
            // A null list is treated the same as an empty one.
            if (recentConfigs != null) {
                for (String configPath : recentConfigs) {
                    // Null entries and paths that no longer exist do not count, so a list of only
                    // stale entries still means first run. A malformed path string makes Paths.get
                    // throw, which the catch below turns into true.
                    if (configPath != null && java.nio.file.Files.exists(java.nio.file.Paths.get(configPath))) {
                        validRecentConfigs++;
                        System.out.println("FirstRunInitializer: Found valid recent config: " + configPath);
                    } else {
                        System.out.println("FirstRunInitializer: Ignoring invalid recent config: " + configPath);
                    }
                }
            }
            
            // Check if the sample configuration exists in the home directory
            String userHome = System.getProperty("user.home");
            Path sampleConfigPath = Paths.get(userHome, SAMPLES_DIR_NAME, SAMPLE_CONFIG_NAME);
            boolean sampleConfigExists = Files.exists(sampleConfigPath);
            
            System.out.println("FirstRunInitializer: Valid recent configs: " + validRecentConfigs);
            System.out.println("FirstRunInitializer: Sample config exists: " + sampleConfigExists);
            
            // Consider it first run if:
            // 1. No valid recent configurations exist, AND
            // 2. Sample config doesn't exist yet
            boolean isFirstRun = (validRecentConfigs == 0) && !sampleConfigExists;
            System.out.println("FirstRunInitializer: Is first run: " + isFirstRun);
            
            return isFirstRun;
        } catch (Exception e) {
            // Any error reports first run, so initialization is retried. Sample files already
            // present are not copied again.
            System.err.println("FirstRunInitializer: Error checking first run status: " + e.getMessage());
            // If we can't determine, assume it's the first run
            return true;
        }
    }
    
    /**
     * Create the samples directory in user's home
     * @return The samples directory path, or null if creation failed
     */
    private static Path createSamplesDirectory() {
        try {
            String userHome = System.getProperty("user.home");
            Path samplesDir = Paths.get(userHome, SAMPLES_DIR_NAME);
            
            // createDirectories also creates missing parents. An existing directory is reused as
            // is.
            if (!Files.exists(samplesDir)) {
                Files.createDirectories(samplesDir);
                System.out.println("FirstRunInitializer: Created samples directory: " + samplesDir);
            } else {
                System.out.println("FirstRunInitializer: Samples directory already exists: " + samplesDir);
            }
            
            return samplesDir;
        } catch (IOException e) {
            System.err.println("FirstRunInitializer: Failed to create samples directory: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Copy sample WPT files to the samples directory
     * @param samplesDir The target directory
     * @return true unless the UI bundle is missing or an unexpected error occurs
     */
    private static boolean copySampleFiles(Path samplesDir) {
        try {
            // Get the bundle containing the resources
            Bundle bundle = Platform.getBundle("com.peltanor.loadcompare.ui");
            // Null when no bundle with this symbolic name is installed.
            if (bundle == null) {
                System.err.println("FirstRunInitializer: Could not find UI bundle");
                return false;
            }
            
            for (String fileName : SAMPLE_FILES) {
                // Try to find the resource in the bundle
                URL resourceUrl = bundle.getEntry("resources/samples/" + fileName);
                // A missing resource is logged and skipped rather than failing the whole copy.
                if (resourceUrl == null) {
                    System.err.println("FirstRunInitializer: Could not find resource: " + fileName);
                    continue;
                }
                
                Path targetPath = samplesDir.resolve(fileName);
                
                // Skip if file already exists
                if (Files.exists(targetPath)) {
                    System.out.println("FirstRunInitializer: File already exists, skipping: " + targetPath);
                    continue;
                }
                
                // Copy file from resources to target location
                try (InputStream inputStream = resourceUrl.openStream()) {
                    Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("FirstRunInitializer: Copied " + fileName + " to " + targetPath);
                } catch (IOException e) {
                    System.err.println("FirstRunInitializer: Failed to copy " + fileName + ": " + e.getMessage());
                }
            }
            
            // Returns true even if every file was missing or failed to copy.
            return true;
        } catch (Exception e) {
            System.err.println("FirstRunInitializer: Error copying sample files: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Create a sample configuration file
     * @param samplesDir The directory containing the samples
     * @return true if configuration was created successfully
     */
    private static boolean createSampleConfiguration(Path samplesDir) {
        try {
            // Build the sample configuration
            ComparisonConfiguration config = new ComparisonConfiguration();
            config.setConfigurationName("Sample Test Comparison - Demo");
            config.setDescription("Sample load test comparison demonstrating WebPerfAI capabilities");
            config.setCreatedDate(new Date());
            config.setLastModifiedDate(new Date());
            
            // Configure settings
            config.setIncludeClientMetrics(true);
            config.setIncludeServerMetrics(false);
            config.setPercentileValue(95);
            
            // Add repository selections
            List<RepositorySelection> selections = new ArrayList<>();
            // The tree labels a result "name (MM/dd/yyyy HH:mm)" in this JVM's time zone, so the
            // selected labels are built the same way from the samples' start times.
            SimpleDateFormat labelFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            
            // First WPT file - Fall 2020 loadtest
            RepositorySelection fall2020 = new RepositorySelection("LoadTestFall2020.wpt", "LoadTestFall2020.wpt");
            // Fixed epoch-millisecond timestamp, so this entry is the same on every first run.
            TestExecutionSelection exec2020 = new TestExecutionSelection("Fall 2020 loadtest #1B", "Fall 2020 loadtest #1B", 
                                                                        new Date(1603851476829L));
            Set<String> testCases2020 = new HashSet<>();
            testCases2020.add("Test #1B (" + labelFormat.format(new Date(1603851476829L)) + ")");
            exec2020.setSelectedTestCases(testCases2020);
            List<TestExecutionSelection> executions2020 = new ArrayList<>();
            executions2020.add(exec2020);
            fall2020.setTestExecutions(executions2020);
            selections.add(fall2020);
            
            // Second WPT file - September 2019 loadtest
            RepositorySelection sep2019 = new RepositorySelection("LoadTestSep2019.wpt", "LoadTestSep2019.wpt");
            TestExecutionSelection exec2019 = new TestExecutionSelection("Fall 2019", "Fall 2019", 
                                                                        new Date(1569633540000L));
            Set<String> testCases2019 = new HashSet<>();
            testCases2019.add("Fall 2019 (" + labelFormat.format(new Date(1569641348000L)) + ")");
            exec2019.setSelectedTestCases(testCases2019);
            List<TestExecutionSelection> executions2019 = new ArrayList<>();
            executions2019.add(exec2019);
            sep2019.setTestExecutions(executions2019);
            selections.add(sep2019);
            
            // Third WPT file - Fall 2025 loadtest
            RepositorySelection fall2025 = new RepositorySelection("LoadTestFall2025.wpt", "LoadTestFall2025.wpt");
            // Uses the current time, unlike the fixed timestamps of the other two entries, so this
            // date differs per run.
            TestExecutionSelection exec2025 = new TestExecutionSelection("2025 Load Test #1", "2025 Load Test #1", 
                                                                        new Date());
            Set<String> testCases2025 = new HashSet<>();
            testCases2025.add("Fall 2025 (" + labelFormat.format(new Date(1751599781000L)) + ")");
            exec2025.setSelectedTestCases(testCases2025);
            List<TestExecutionSelection> executions2025 = new ArrayList<>();
            executions2025.add(exec2025);
            fall2025.setTestExecutions(executions2025);
            selections.add(fall2025);
            
            config.setRepositorySelections(selections);
            
            // Set selected metrics
            Set<String> selectedMetrics = new HashSet<>();
            selectedMetrics.add("HITS_SEC");
            selectedMetrics.add("AVG_RESPONSE_TIME");
            selectedMetrics.add("AVG_DUR");
            config.setSelectedMetrics(selectedMetrics);
            
            // Set repository enabled states
            Map<String, Boolean> repoStates = new HashMap<>();
            repoStates.put("LoadTestFall2020.wpt", true);
            repoStates.put("LoadTestSep2019.wpt", true);
            repoStates.put("LoadTestFall2025.wpt", true);
            config.setRepositoryEnabledStates(repoStates);
            
            // Save configuration
            Path configPath = samplesDir.resolve(SAMPLE_CONFIG_NAME);
            File configFile = configPath.toFile();
            
            ConfigurationService configService = ConfigurationService.getInstance();
            // Any exception from saving is caught below and reported as false.
            configService.saveConfiguration(config, configFile);
            
            System.out.println("FirstRunInitializer: Sample configuration saved to: " + configPath);
            return true;
        } catch (Exception e) {
            System.err.println("FirstRunInitializer: Error creating sample configuration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Show welcome dialog to first-time users
     * @param shell The parent shell
     */
    private static void showWelcomeDialog(Shell shell) {
        // This check is repeated here so the method is safe to call without the caller's check.
        if (shell == null || shell.isDisposed()) {
            return;
        }
        
        // The path shown is literal text and must match SAMPLES_DIR_NAME.
        StyledMessageDialog.openInformation(shell,
            "Welcome to WPLoadAnalyzer-AI!",
            "We've loaded sample test data to help you explore the application's capabilities.\n\n" +
            "The sample comparison shows performance trends across three different load tests, " +
            "demonstrating how WPLoadAnalyzer-AI can help you analyze and compare test results.\n\n" +
            "Sample files have been placed in: ~/WPLoadCompare-Samples/\n\n" +
            "You can start by exploring the charts and comparison table.");
    }
}
