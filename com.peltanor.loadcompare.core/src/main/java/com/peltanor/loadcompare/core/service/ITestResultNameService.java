package com.peltanor.loadcompare.core.service;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.TestResult;

import java.util.Map;

/**
 * Interface for test result name resolution services.
 * Handles custom naming, display name resolution, and name validation for test results.
 */
public interface ITestResultNameService {
    
    /**
     * Gets the display name for a test result.
     * Checks for custom names first, then falls back to default names.
     * 
     * @param testResult Test result to get name for
     * @return Display name or null if no name can be determined
     */
    String getDisplayName(TestResult testResult);
    
    /**
     * Sets a custom name for a test result.
     * 
     * @param testResult Test result to set name for
     * @param name Custom name to set
     */
    void setCustomName(TestResult testResult, String name);
    
    /**
     * Checks if a test result has a custom name.
     * 
     * @param testResult Test result to check
     * @return true if a custom name exists
     */
    boolean hasCustomName(TestResult testResult);
    
    /**
     * Clears the custom name for a test result.
     * 
     * @param testResult Test result to clear name for
     */
    void clearCustomName(TestResult testResult);
    
    /**
     * Loads custom names from saved configuration.
     * 
     * @param configuration Configuration to load names from
     */
    void loadFromConfiguration(ComparisonConfiguration configuration);
    
    /**
     * Saves custom names to configuration.
     * 
     * @param configuration Configuration to save names to
     */
    void saveToConfiguration(ComparisonConfiguration configuration);
    
    /**
     * Clears all custom names.
     */
    void clearAllCustomNames();
    
    /**
     * Gets all custom names as a map.
     * 
     * @return Map of custom names
     */
    Map<String, String> getAllCustomNames();
    
    /**
     * Gets the number of custom names.
     * 
     * @return Count of custom names
     */
    int getCustomNameCount();
    
    /**
     * Validates that a name is acceptable for use as a custom name.
     * 
     * @param name Name to validate
     * @return true if name is valid
     */
    boolean isValidCustomName(String name);
}
