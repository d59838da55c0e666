package com.peltanor.loadcompare.core.service.impl;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.ITestResultNameService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of ITestResultNameService that manages custom display names for TestResult objects.
 * This service integrates with the existing ComparisonConfiguration framework for persistence
 * and provides thread-safe operations for concurrent access.
 * 
 * Custom names are keyed by the test result's unique ID.
 */
public class TestResultNameService implements ITestResultNameService {

    private static final Logger logger = Logger.getLogger(TestResultNameService.class.getName());
    
    /**
     * Maximum allowed length for custom names
     */
    private static final int MAX_NAME_LENGTH = 255;
    
    /**
     * Minimum allowed length for custom names
     */
    private static final int MIN_NAME_LENGTH = 1;
    
    /**
     * Thread-safe map storing uniqueId -> customName mappings
     */
    private final ConcurrentHashMap<String, String> customNames;

    /**
     * Constructor that initializes the service with an empty custom names map.
     */
    public TestResultNameService() {
        // ConcurrentHashMap rejects null keys and values, so every lookup and store below first
        // screens out a null ID.
        this.customNames = new ConcurrentHashMap<>();
        logger.log(Level.FINE, "TestResultNameService initialized");
    }

    /**
     * Returns the custom name when one is stored for the result's ID, otherwise the result's own
     * name.
     */
    @Override
    public String getDisplayName(TestResult testResult) {
        if (testResult == null) {
            throw new IllegalArgumentException("TestResult cannot be null");
        }

        String uniqueId = testResult.getId();
        // A result with a null ID falls back to its original name instead of reaching the map
        // lookup.
        if (uniqueId == null) {
            logger.log(Level.WARNING, "TestResult has null unique ID, returning original name");
            return testResult.getName();
        }

        String customName = customNames.get(uniqueId);
        if (customName != null) {
            logger.log(Level.FINEST, "Returning custom name for test result: {0}", uniqueId);
            return customName;
        }

        // Return original name if no custom name is set
        return testResult.getName();
    }

    @Override
    public void setCustomName(TestResult testResult, String customName) {
        if (testResult == null) {
            throw new IllegalArgumentException("TestResult cannot be null");
        }

        // Whitespace-only names are rejected here with their own message; isValidCustomName then
        // enforces the trimmed length of 1 to 255.
        if (customName == null || customName.trim().isEmpty()) {
            throw new IllegalArgumentException("Custom name cannot be null or empty");
        }

        if (!isValidCustomName(customName)) {
            throw new IllegalArgumentException("Custom name is invalid: " + customName);
        }

        String uniqueId = testResult.getId();
        // Rejected rather than stored, because the map cannot hold a null key.
        if (uniqueId == null) {
            throw new IllegalArgumentException("TestResult has null unique ID");
        }

        String trimmedName = customName.trim();
        // Names are stored trimmed, e.g. "  Run A " is stored and displayed as "Run A". The
        // previous value returned by put selects which message is logged.
        String previousName = customNames.put(uniqueId, trimmedName);

        if (previousName == null) {
            logger.log(Level.INFO, "Set custom name for test result {0}: {1}", new Object[]{uniqueId, trimmedName});
        } else {
            logger.log(Level.INFO, "Updated custom name for test result {0}: {1} -> {2}",
                    new Object[]{uniqueId, previousName, trimmedName});
        }
    }

    @Override
    public boolean hasCustomName(TestResult testResult) {
        if (testResult == null) {
            throw new IllegalArgumentException("TestResult cannot be null");
        }

        String uniqueId = testResult.getId();
        // A result without an ID can never have a custom name, so this reports false instead of
        // throwing.
        if (uniqueId == null) {
            return false;
        }

        return customNames.containsKey(uniqueId);
    }

    @Override
    public void clearCustomName(TestResult testResult) {
        if (testResult == null) {
            throw new IllegalArgumentException("TestResult cannot be null");
        }

        String uniqueId = testResult.getId();
        if (uniqueId == null) {
            logger.log(Level.WARNING, "TestResult has null unique ID, nothing to clear");
            return;
        }

        String removedName = customNames.remove(uniqueId);
        if (removedName != null) {
            logger.log(Level.INFO, "Cleared custom name for test result {0}: {1}", new Object[]{uniqueId, removedName});
        }
    }

    /**
     * Replaces the whole mapping rather than merging: IDs absent from the configuration lose their
     * names. Clearing and refilling are separate steps, so a concurrent reader may see an empty or
     * partly loaded map.
     */
    @Override
    public void loadFromConfiguration(ComparisonConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }

        // Clear existing custom names
        customNames.clear();

        // Load custom names from configuration
        Map<String, String> configNames = configuration.getCustomTestResultNames();
        if (configNames != null && !configNames.isEmpty()) {
            for (Map.Entry<String, String> entry : configNames.entrySet()) {
                String uniqueId = entry.getKey();
                String customName = entry.getValue();

                // Null keys, null values and names failing validation are skipped with a warning,
                // so one bad entry does not stop the load.
                if (uniqueId != null && customName != null && isValidCustomName(customName)) {
                    customNames.put(uniqueId, customName.trim());
                } else {
                    logger.log(Level.WARNING, "Skipping invalid custom name entry: {0} -> {1}",
                            new Object[]{uniqueId, customName});
                }
            }
            
            // The logged count is the entries kept, which can be smaller than the configuration's
            // map.
            logger.log(Level.INFO, "Loaded {0} custom names from configuration", customNames.size());
        } else {
            logger.log(Level.FINE, "No custom names found in configuration");
        }
    }

    /**
     * The configuration always receives a new HashMap, never null and never the live map, so later
     * changes here do not reach it.
     */
    @Override
    public void saveToConfiguration(ComparisonConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration cannot be null");
        }

        if (!customNames.isEmpty()) {
            // Create a copy of the custom names map to avoid concurrent modification
            Map<String, String> namesToSave = new HashMap<>(customNames);
            configuration.setCustomTestResultNames(namesToSave);
            logger.log(Level.INFO, "Saved {0} custom names to configuration", namesToSave.size());
        } else {
            // Ensure the configuration has an empty map rather than null
            configuration.setCustomTestResultNames(new HashMap<>());
            logger.log(Level.FINE, "No custom names to save to configuration");
        }
    }

    @Override
    public void clearAllCustomNames() {
        // Size and clear are separate operations, so under concurrent writes the logged count may
        // not match what was removed.
        int count = customNames.size();
        customNames.clear();
        
        if (count > 0) {
            logger.log(Level.INFO, "Cleared all {0} custom names", count);
        } else {
            logger.log(Level.FINE, "No custom names to clear");
        }
    }

    /**
     * Returns an unmodifiable copy of all custom names.
     * 
     * @return a copy of all custom name mappings
     */
    @Override
    public Map<String, String> getAllCustomNames() {
        // A snapshot: later changes are not visible through it, and callers cannot modify it.
        return Collections.unmodifiableMap(new HashMap<>(customNames));
    }

    /**
     * Returns the number of custom names currently stored.
     * 
     * @return the number of custom names
     */
    @Override
    public int getCustomNameCount() {
        return customNames.size();
    }

    /**
     * Validates a custom name according to the defined rules.
     * 
     * @param customName the custom name to validate
     * @return true if the name is valid, false otherwise
     */
    @Override
    public boolean isValidCustomName(String customName) {
        if (customName == null) {
            return false;
        }

        String trimmed = customName.trim();
        // Length is counted in UTF-16 chars after trimming, so surrounding spaces do not count
        // toward the 255 limit.
        return trimmed.length() >= MIN_NAME_LENGTH && 
               trimmed.length() <= MAX_NAME_LENGTH;
    }

    /**
     * Returns a modifiable copy of the internal custom names map.
     * 
     * @return copy of the custom names map
     */
    protected Map<String, String> getInternalMapCopy() {
        // Changes to the returned map do not affect the stored names.
        return new HashMap<>(customNames);
    }

}
