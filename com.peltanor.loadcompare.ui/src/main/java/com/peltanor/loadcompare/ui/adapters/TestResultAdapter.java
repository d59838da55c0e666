package com.peltanor.loadcompare.ui.adapters;

import com.peltanor.loadcompare.core.model.TestResult;

/**
 * Adapter to convert between UI test result model and core test result model.
 * This adapter bridges the UI components and the service layer.
 */
public class TestResultAdapter {
    
    /**
     * Converts a UI test result model to a core test result model.
     * 
     * @param uiTestResult The UI test result model
     * @return The core test result model, or null if input is null
     */
    public static TestResult toCoreModel(com.peltanor.loadcompare.ui.model.TestResult uiTestResult) {
        // Null input gives null, with no placeholder.
        if (uiTestResult == null) {
            return null;
        }
        
        // Get the unique ID from the UI test result
        String uniqueId = uiTestResult.getUniqueId();
        
        // Create the core test result with the unique ID
        String name = uiTestResult.getName();
        Object wpiTestResult = uiTestResult.getWpiTestResult();
        
        TestResult coreTestResult = new TestResult(name, uniqueId, wpiTestResult);
        
        // Set additional metadata
        coreTestResult.setExecutionDate(uiTestResult.getExecutionDate());
        // The UI user level is stored in the core model's userCount field.
        coreTestResult.setUserCount(uiTestResult.getUserLevel()); // Note: Core TestResult uses userCount
        // Repository path and status go into metadata under the keys "repositoryPath" and
        // "status".
        coreTestResult.setMetadata("repositoryPath", uiTestResult.getRepositoryPath());
        coreTestResult.setMetadata("status", uiTestResult.getStatus());
        
        return coreTestResult;
    }
    
    /**
     * Creates a minimal core test result model from a UI test result.
     * Only essential fields are copied; a missing WPI result is replaced by a placeholder object.
     * 
     * @param uiTestResult The UI test result model
     * @return The minimal core test result model, or null if input is null
     */
    public static TestResult toMinimalCoreModel(com.peltanor.loadcompare.ui.model.TestResult uiTestResult) {
        // Null input gives null.
        if (uiTestResult == null) {
            return null;
        }
        
        // Just get the unique ID from the UI result
        String uniqueId = uiTestResult.getUniqueId();
        
        // Create core model with just the essential fields
        String name = uiTestResult.getName();
        // A missing WPI result is replaced by a new plain Object, so the core model never receives
        // null. Each call creates its own placeholder, so two conversions of the same result never
        // share one.
        Object wpiTestResult = uiTestResult.getWpiTestResult() != null ? uiTestResult.getWpiTestResult() : new Object();
        return new TestResult(name, uniqueId, wpiTestResult);
    }
}
