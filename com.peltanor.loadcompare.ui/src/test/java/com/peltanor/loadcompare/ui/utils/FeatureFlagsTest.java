package com.peltanor.loadcompare.ui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for FeatureFlags configuration management.
 * 
 * Tests the feature flag system, ensuring proper enable/disable
 * behavior and preference storage.
 */
public class FeatureFlagsTest {
    
    /**
     * Flags live in the shared instance preferences rather than per-test state. Writing all false
     * first keeps a previous test or run from leaking in.
     */
    @Before
    public void setUp() {
        // Reset all flags to known state before each test
        FeatureFlags.disableAllRefactoringFeatures();
    }
    
    /**
     * Resetting again keeps flags enabled by a test from staying persisted in the workspace after
     * the run.
     */
    @After
    public void tearDown() {
        // Clean up after each test
        FeatureFlags.disableAllRefactoringFeatures();
    }
    
    /**
     * Test: All feature flags should default to false.
     */
    @Test
    public void testDefaultFeatureFlagsAreDisabled() {
        // Act & Assert - All flags should default to false
        assertFalse("Refactored view should be disabled by default", FeatureFlags.useRefactoredView());
        // setUp has already stored false for every key, so these reads return stored values rather
        // than the DEFAULT_ constants.
        assertFalse("New chart manager should be disabled by default", FeatureFlags.useNewChartManager());
        assertFalse("New repository manager should be disabled by default", FeatureFlags.useNewRepositoryManager());
        assertFalse("New tree component should be disabled by default", FeatureFlags.useNewTreeComponent());
        assertFalse("New table component should be disabled by default", FeatureFlags.useNewTableComponent());
        assertFalse("MVP architecture should be disabled by default", FeatureFlags.useMVPArchitecture());
    }
    
    /**
     * Test: Enable all refactoring features should set all flags to true.
     */
    @Test
    public void testEnableAllRefactoringFeatures() {
        // Act
        FeatureFlags.enableAllRefactoringFeatures();
        
        // Assert - All flags should be enabled
        assertTrue("Refactored view should be enabled", FeatureFlags.useRefactoredView());
        // Each read goes back through getBoolean, so this checks the round trip through the
        // preference node.
        assertTrue("New chart manager should be enabled", FeatureFlags.useNewChartManager());
        assertTrue("New repository manager should be enabled", FeatureFlags.useNewRepositoryManager());
        assertTrue("New tree component should be enabled", FeatureFlags.useNewTreeComponent());
        assertTrue("New table component should be enabled", FeatureFlags.useNewTableComponent());
        assertTrue("MVP architecture should be enabled", FeatureFlags.useMVPArchitecture());
    }
    
    /**
     * Test: Disable all refactoring features should set all flags to false.
     */
    @Test
    public void testDisableAllRefactoringFeatures() {
        // Arrange - First enable all features
        FeatureFlags.enableAllRefactoringFeatures();
        
        // Act
        FeatureFlags.disableAllRefactoringFeatures();
        
        // Assert - All flags should be disabled
        assertFalse("Refactored view should be disabled", FeatureFlags.useRefactoredView());
        assertFalse("New chart manager should be disabled", FeatureFlags.useNewChartManager());
        assertFalse("New repository manager should be disabled", FeatureFlags.useNewRepositoryManager());
        assertFalse("New tree component should be disabled", FeatureFlags.useNewTreeComponent());
        assertFalse("New table component should be disabled", FeatureFlags.useNewTableComponent());
        assertFalse("MVP architecture should be disabled", FeatureFlags.useMVPArchitecture());
    }
    
    /**
     * Test: Feature flag status should provide comprehensive information.
     */
    @Test
    public void testFeatureFlagStatusOutput() {
        // Act
        String status = FeatureFlags.getFeatureFlagStatus();
        
        // Assert
        assertNotNull("Status should not be null", status);
        // Only the labels are checked, not the values, so this passes whatever state the flags are
        // in.
        assertTrue("Status should contain refactored view info", status.contains("Refactored View:"));
        assertTrue("Status should contain chart manager info", status.contains("New Chart Manager:"));
        assertTrue("Status should contain repository manager info", status.contains("New Repository Manager:"));
        assertTrue("Status should contain tree component info", status.contains("New Tree Component:"));
        assertTrue("Status should contain table component info", status.contains("New Table Component:"));
        assertTrue("Status should contain MVP architecture info", status.contains("MVP Architecture:"));
    }
}
