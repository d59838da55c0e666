/*
 * Persists comparison configurations as indented JSON and can still read files written with Java
 * serialization, trying JSON first and falling back to a filtered ObjectInputStream. Every
 * successful load or save pushes the file's absolute path onto a most-recent-first list, which is
 * kept in memory and rewritten to a properties file after each change. User preferences are stored
 * in a separate properties file, with a marker string standing in for null values. A single lazily
 * created instance owns this state, and its constructor creates the config directory before
 * reading the recent list from it.
 */
package com.peltanor.loadcompare.core.service;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.peltanor.loadcompare.core.model.ComparisonConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Service for saving and loading comparison configurations.
 * Supports JSON format with backward compatibility for the legacy binary format.
 */
public class ConfigurationService {
    /**
     * Created on the first getInstance call and cleared by resetInstance.
     */
    private static ConfigurationService instance;
    /**
     * This is an instance field, so the system property is read only when the singleton is
     * constructed; a later change takes effect after resetInstance and the next getInstance call.
     */
    private final String CONFIG_DIR = System.getProperty("wploadcompare.config.dir",
            System.getProperty("user.home") + "/.wploadcompare");
    /**
     * Holds keys config.0 through config.9, with config.0 being the most recent path.
     */
    private final String RECENT_CONFIGS_FILE = CONFIG_DIR + "/recent_configs.properties";
    private final String PREFERENCES_FILE = CONFIG_DIR + "/preferences.properties";
    /**
     * Caps the list both when a path is added and when the file is read back.
     */
    private final int MAX_RECENT = 10;

    // Classes that may appear in a legacy binary configuration file
    private static final ObjectInputFilter LEGACY_FORMAT_FILTER = ObjectInputFilter.Config.createFilter(
            "java.**;com.peltanor.loadcompare.**;!*");

    /**
     * Index 0 is the most recently used path; saveRecentConfigurations mirrors this order to disk.
     */
    private List<String> recentConfigurations = new ArrayList<>();
    private final ObjectMapper objectMapper;

    private ConfigurationService() {
        // Configure Jackson ObjectMapper for JSON support
        this.objectMapper = new ObjectMapper();
        // Writes the JSON pretty-printed rather than on one line.
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // Lets objects with no detectable properties serialize as {} instead of throwing.
        this.objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Detects fields and creators of any access level, so private fields without getters are
        // still written and read.
        this.objectMapper.setVisibility(objectMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withCreatorVisibility(JsonAutoDetect.Visibility.ANY)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));

        // Must run before loadRecentConfigurations and any later write, since those files live
        // inside this directory.
        initializeConfigDirectory();
        loadRecentConfigurations();
    }

    /**
     * Synchronized so that concurrent first calls construct only one instance.
     */
    public static synchronized ConfigurationService getInstance() {
        if (instance == null) {
            instance = new ConfigurationService();
        }
        return instance;
    }

    /**
     * Reset the singleton instance.
     */
    public static synchronized void resetInstance() {
        // The next getInstance builds a new service, which re-reads the directory property and the
        // recent list from disk.
        instance = null;
    }

    /**
     * Save configuration to file using JSON format.
     */
    public void saveConfiguration(ComparisonConfiguration config, File file) throws IOException {
        // Overwrites the file; if writing throws, the exception propagates and the recent list is
        // left unchanged.
        objectMapper.writeValue(file, config);
        addToRecentConfigurations(file.getAbsolutePath());
    }

    /**
     * Load configuration from file.
     * Handles both JSON and legacy binary formats for backward compatibility.
     */
    public ComparisonConfiguration loadConfiguration(File file) throws IOException {
        ComparisonConfiguration config;

        // Try JSON format first (new format)
        try {
            // Any exception here, including I/O errors as well as parse errors, sends control to
            // the legacy path below.
            config = objectMapper.readValue(file, ComparisonConfiguration.class);
            addToRecentConfigurations(file.getAbsolutePath());
            return config;
        } catch (Exception e) {
            // Not JSON, try legacy binary format for backward compatibility
            // SECURITY NOTE: This only occurs when JSON deserialization fails, which means
            // the file is likely an old configuration in Java serialization format.
            // This format is no longer saved.
            try (ObjectInputStream ois = new ObjectInputStream(new java.io.FileInputStream(file))) {
                // The filter is set before readObject, so any class outside java.** or
                // com.peltanor.loadcompare.** is rejected with an InvalidClassException, which
                // lands in the generic catch below.
                ois.setObjectInputFilter(LEGACY_FORMAT_FILTER);
                // A stream holding some other type throws ClassCastException, which is also
                // handled by the generic catch.
                config = (ComparisonConfiguration) ois.readObject();
                addToRecentConfigurations(file.getAbsolutePath());
                System.out.println(
                        "ConfigurationService: Loaded legacy binary format, will save as JSON on next save");
                return config;
            } catch (ClassNotFoundException ex) {
                // Only a missing class is reported as an unknown format, with the legacy exception
                // as its cause.
                throw new IOException("Invalid configuration file format (not JSON or legacy binary)", ex);
            } catch (Exception ex) {
                // Every other legacy failure is reported using the earlier JSON exception as its
                // cause and message.
                throw new IOException("Failed to load configuration as JSON: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Get list of recent configurations.
     */
    public List<String> getRecentConfigurations() {
        // Returns a copy, so callers cannot change the internal list or its on-disk mirror.
        return new ArrayList<>(recentConfigurations);
    }

    /**
     * Clear the most recent configuration from the list.
     */
    public void clearMostRecentConfiguration() {
        if (!recentConfigurations.isEmpty()) {
            // Index 0 is the most recent entry.
            recentConfigurations.remove(0);
            saveRecentConfigurations();
        }
    }

    /**
     * Update the list of recent configurations.
     */
    public void updateRecentConfigurations(List<String> newRecentConfigs) {
        // Replaces the list as given, with no de-duplication, cap or auto-save filtering; more
        // than MAX_RECENT entries are all written, but only the first ten are read back on load.
        recentConfigurations.clear();
        recentConfigurations.addAll(newRecentConfigs);
        saveRecentConfigurations();
    }

    /**
     * Save user preferences to disk.
     */
    public void savePreferences(Map<String, Object> preferences) throws IOException {
        // The whole file is rewritten, so keys missing from the map are dropped.
        File file = new File(PREFERENCES_FILE);
        Properties props = new Properties();

        // Convert preferences map to properties with null handling
        for (Map.Entry<String, Object> entry : preferences.entrySet()) {
            if (entry.getValue() != null) {
                // Values are stored through toString, so loadPreferences returns every non-null
                // value as a String; for example, an Integer 5 comes back as "5".
                props.setProperty(entry.getKey(), entry.getValue().toString());
            } else {
                // Store a marker for null values
                props.setProperty(entry.getKey(), "##NULL##");
            }
        }

        // Properties.store escapes keys and values, and load reverses that escaping.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            props.store(fos, "User Preferences");
        }
    }

    /**
     * Load user preferences from disk.
     */
    public Map<String, Object> loadPreferences() throws IOException {
        Map<String, Object> preferences = new HashMap<>();
        File file = new File(PREFERENCES_FILE);

        // A missing file yields an empty map rather than an error.
        if (file.exists()) {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
            }

            // Convert properties to preferences map with null handling
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                // Any stored value equal to the marker becomes null, including a real string
                // "##NULL##" that was saved earlier.
                if ("##NULL##".equals(value)) {
                    preferences.put(key, null);
                } else {
                    preferences.put(key, value);
                }
            }
        }

        return preferences;
    }

    /**
     * Initialize configuration directory if it doesn't exist.
     */
    private void initializeConfigDirectory() {
        File dir = new File(CONFIG_DIR);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if it fails, the later writes in this directory
            // fail with IOException.
            dir.mkdirs();
        }
    }

    /**
     * Add a file path to recent configurations list.
     */
    private void addToRecentConfigurations(String path) {
        // Don't track the default auto-save configuration file
        if (path.endsWith("/last_configuration.json") || path.endsWith("\\last_configuration.json")) {
            // The auto-save file is never tracked; both separators are checked so that Unix and
            // Windows paths are both matched.
            return;
        }

        // Remove if already exists (to move it to top)
        recentConfigurations.remove(path);

        // Add to beginning of list
        recentConfigurations.add(0, path);

        // Keep only max recent
        while (recentConfigurations.size() > MAX_RECENT) {
            // Trims from the end; for example, with 11 entries the entry at index 10, the oldest,
            // is removed.
            recentConfigurations.remove(recentConfigurations.size() - 1);
        }

        // Persisting after every change keeps the file in step with the in-memory list.
        saveRecentConfigurations();
    }

    /**
     * Load recent configurations from disk.
     */
    private void loadRecentConfigurations() {
        try {
            File file = new File(RECENT_CONFIGS_FILE);
            if (file.exists()) {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }

                recentConfigurations.clear();
                boolean removedDefaultConfig = false;
                // Keys are read in index order and reading stops at the first gap; for example,
                // with config.0, config.1 and config.3 present, only the first two are loaded.
                for (int i = 0; i < MAX_RECENT; i++) {
                    String key = "config." + i;
                    String value = props.getProperty(key);
                    if (value != null) {
                        // Filter out the default auto-save file (check both Unix and Windows paths)
                        if (!value.endsWith("/last_configuration.json") &&
                                !value.endsWith("\\last_configuration.json")) {
                            recentConfigurations.add(value);
                        } else {
                            removedDefaultConfig = true;
                        }
                    } else {
                        break;
                    }
                }

                // Save the filtered list back to disk if we removed any entries
                if (removedDefaultConfig) {
                    // Rewrites the file so that the filtered auto-save entries do not reappear on
                    // the next start.
                    saveRecentConfigurations();
                }
            }
        } catch (IOException e) {
            // Ignore recent config loading errors
        }
    }

    /**
     * Save recent configurations to disk.
     */
    private void saveRecentConfigurations() {
        // Errors are swallowed, so a failure to persist the list never makes a save or load of a
        // configuration fail.
        try {
            File file = new File(RECENT_CONFIGS_FILE);
            Properties props = new Properties();

            // The key index matches the list position, which loadRecentConfigurations relies on to
            // restore the order.
            for (int i = 0; i < recentConfigurations.size(); i++) {
                String key = "config." + i;
                props.setProperty(key, recentConfigurations.get(i));
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                props.store(fos, "Recent Configurations");
            }
        } catch (IOException e) {
            // Ignore recent config saving errors
        }
    }

    /**
     * Export configuration template for sharing.
     */
    public void exportTemplate(ComparisonConfiguration config, File file) throws IOException {
        // Create a template without specific file paths
        ComparisonConfiguration template = new ComparisonConfiguration();
        // Only the name, description and metric/report settings are carried over, and the template
        // is written through saveConfiguration, so its path also enters the recent list.
        template.setConfigurationName(config.getConfigurationName() + " (Template)");
        template.setDescription(config.getDescription());
        template.setSelectedMetrics(config.getSelectedMetrics());
        template.setReportOptions(config.getReportOptions());
        template.setPercentileValue(config.getPercentileValue());
        template.setIncludeClientMetrics(config.isIncludeClientMetrics());
        template.setIncludeServerMetrics(config.isIncludeServerMetrics());

        // Save template
        saveConfiguration(template, file);
    }

    /**
     * Get default configuration for new projects.
     */
    public ComparisonConfiguration getDefaultConfiguration() {
        ComparisonConfiguration config = new ComparisonConfiguration();
        config.setConfigurationName("New Comparison");
        // A HashSet, so the order of the default metrics is not defined.
        Set<String> defaultMetrics = new java.util.HashSet<>();
        defaultMetrics.add("AVG_DUR");
        defaultMetrics.add("MIN_DUR");
        defaultMetrics.add("MAX_DUR");
        defaultMetrics.add("AVG_TTFB");
        defaultMetrics.add("HITS_SEC");
        defaultMetrics.add("FAILURE_RATE");
        defaultMetrics.add("CPU_PCT");
        defaultMetrics.add("MEMORY_PCT");
        config.setSelectedMetrics(defaultMetrics);
        return config;
    }
}
