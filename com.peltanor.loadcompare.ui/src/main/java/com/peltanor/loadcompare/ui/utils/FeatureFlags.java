package com.peltanor.loadcompare.ui.utils;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Feature flags for refactored components.
 * 
 * Allows enabling/disabling of refactored components at runtime.
 * 
 * Configuration is stored in the Eclipse instance preferences and can be
 * modified through Eclipse preferences or programmatically.
 */
public class FeatureFlags {
    
    // Feature flag keys
    private static final String USE_REFACTORED_VIEW = "use_refactored_view";
    /**
     * Keys are private, so outside callers of enableFeature and disableFeature must pass the same
     * literal strings.
     */
    private static final String USE_NEW_CHART_MANAGER = "use_new_chart_manager";
    private static final String USE_NEW_REPOSITORY_MANAGER = "use_new_repository_manager";
    private static final String USE_NEW_TREE_COMPONENT = "use_new_tree_component";
    private static final String USE_NEW_TABLE_COMPONENT = "use_new_table_component";
    private static final String USE_MVP_ARCHITECTURE = "use_mvp_architecture";
    private static final String USE_STATISTICS_SERVICE = "use_statistics_service";
    
    // Default values
    private static final boolean DEFAULT_USE_REFACTORED_VIEW = false;
    /**
     * Every default is false, so a key never written reads as disabled.
     */
    private static final boolean DEFAULT_USE_NEW_CHART_MANAGER = false;
    private static final boolean DEFAULT_USE_NEW_REPOSITORY_MANAGER = false;
    private static final boolean DEFAULT_USE_NEW_TREE_COMPONENT = false;
    private static final boolean DEFAULT_USE_NEW_TABLE_COMPONENT = false;
    private static final boolean DEFAULT_USE_MVP_ARCHITECTURE = false;
    private static final boolean DEFAULT_USE_STATISTICS_SERVICE = false;
    
    /**
     * Check if the refactored view should be used.
     * 
     * @return true if refactored view should be used, false for original
     */
    public static boolean useRefactoredView() {
        return getBoolean(USE_REFACTORED_VIEW, DEFAULT_USE_REFACTORED_VIEW);
    }
    
    /**
     * Check if the new chart manager should be used.
     * 
     * @return true if new chart manager should be used
     */
    public static boolean useNewChartManager() {
        return getBoolean(USE_NEW_CHART_MANAGER, DEFAULT_USE_NEW_CHART_MANAGER);
    }
    
    /**
     * Check if the new repository manager should be used.
     * 
     * @return true if new repository manager should be used
     */
    public static boolean useNewRepositoryManager() {
        return getBoolean(USE_NEW_REPOSITORY_MANAGER, DEFAULT_USE_NEW_REPOSITORY_MANAGER);
    }
    
    /**
     * Check if the new tree component should be used.
     * 
     * @return true if new tree component should be used
     */
    public static boolean useNewTreeComponent() {
        return getBoolean(USE_NEW_TREE_COMPONENT, DEFAULT_USE_NEW_TREE_COMPONENT);
    }
    
    /**
     * Check if the new table component should be used.
     * 
     * @return true if new table component should be used
     */
    public static boolean useNewTableComponent() {
        return getBoolean(USE_NEW_TABLE_COMPONENT, DEFAULT_USE_NEW_TABLE_COMPONENT);
    }
    
    /**
     * Check if the MVP architecture should be used.
     * 
     * @return true if MVP architecture should be used
     */
    public static boolean useMVPArchitecture() {
        return getBoolean(USE_MVP_ARCHITECTURE, DEFAULT_USE_MVP_ARCHITECTURE);
    }
    
    /**
     * Check if the new statistics service should be used.
     * 
     * @return true if new statistics service should be used
     */
    public static boolean useStatisticsService() {
        return getBoolean(USE_STATISTICS_SERVICE, DEFAULT_USE_STATISTICS_SERVICE);
    }
    
    // Configuration methods
    
    /**
     * Enable a specific feature flag.
     */
    public static void enableFeature(String featureKey) {
        // Any key string is accepted. A key that matches no constant is stored but never read by a
        // getter.
        setBoolean(featureKey, true);
    }
    
    /**
     * Disable a specific feature flag.
     */
    public static void disableFeature(String featureKey) {
        setBoolean(featureKey, false);
    }
    
    /**
     * Enable all refactoring features.
     */
    public static void enableAllRefactoringFeatures() {
        // Each setBoolean flushes on its own, so this makes seven writes. A failed flush on one
        // key does not stop the rest.
        setBoolean(USE_REFACTORED_VIEW, true);
        setBoolean(USE_NEW_CHART_MANAGER, true);
        setBoolean(USE_NEW_REPOSITORY_MANAGER, true);
        setBoolean(USE_NEW_TREE_COMPONENT, true);
        setBoolean(USE_NEW_TABLE_COMPONENT, true);
        setBoolean(USE_MVP_ARCHITECTURE, true);
        setBoolean(USE_STATISTICS_SERVICE, true);
    }
    
    /**
     * Disable all refactoring features.
     */
    public static void disableAllRefactoringFeatures() {
        setBoolean(USE_REFACTORED_VIEW, false);
        setBoolean(USE_NEW_CHART_MANAGER, false);
        setBoolean(USE_NEW_REPOSITORY_MANAGER, false);
        setBoolean(USE_NEW_TREE_COMPONENT, false);
        setBoolean(USE_NEW_TABLE_COMPONENT, false);
        setBoolean(USE_MVP_ARCHITECTURE, false);
        setBoolean(USE_STATISTICS_SERVICE, false);
    }
    
    /**
     * Get current status of all feature flags.
     * 
     * @return formatted string with all flag statuses
     */
    public static String getFeatureFlagStatus() {
        // Each line calls its getter, so the text reflects the preference node at this moment
        // rather than a cached state.
        StringBuilder status = new StringBuilder();
        status.append("Feature Flag Status:\n");
        status.append("- Refactored View: ").append(useRefactoredView()).append("\n");
        status.append("- New Chart Manager: ").append(useNewChartManager()).append("\n");
        status.append("- New Repository Manager: ").append(useNewRepositoryManager()).append("\n");
        status.append("- New Tree Component: ").append(useNewTreeComponent()).append("\n");
        status.append("- New Table Component: ").append(useNewTableComponent()).append("\n");
        status.append("- MVP Architecture: ").append(useMVPArchitecture()).append("\n");
        status.append("- Statistics Service: ").append(useStatisticsService()).append("\n");
        return status.toString();
    }
    
    // Private helper methods
    
    private static boolean getBoolean(String key, boolean defaultValue) {
        try {
            // Readers and writers must use this same node name, or stored flags would not be seen.
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.peltanor.loadcompare.ui");
            // A missing key returns defaultValue.
            return prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            // Log error but don't fail - use default
            System.err.println("Error reading feature flag '" + key + "': " + e.getMessage());
            // Any exception, including runtime ones, falls back to the default and logs to stderr,
            // so a flag read never throws.
            return defaultValue;
        }
    }
    
    private static void setBoolean(String key, boolean value) {
        try {
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.peltanor.loadcompare.ui");
            // putBoolean changes the in-memory node at once. Flush persists it, so a failed flush
            // leaves the new value live for this session only.
            prefs.putBoolean(key, value);
            prefs.flush();
        } catch (BackingStoreException e) {
            // Only BackingStoreException is caught here. Other exceptions from the preference node
            // propagate to the caller.
            System.err.println("Error setting feature flag '" + key + "': " + e.getMessage());
        }
    }
}
