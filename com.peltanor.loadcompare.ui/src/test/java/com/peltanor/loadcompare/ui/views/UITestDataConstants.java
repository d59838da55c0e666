package com.peltanor.loadcompare.ui.views;

import java.io.File;

/**
 * Test data constants for UI tests.
 * Provides paths to all import-related test data files for consistent testing.
 */
public class UITestDataConstants {
    
    /**
     * Get the project root directory path dynamically.
     * This works regardless of where the project is checked out.
     */
    private static String getProjectRootPath() {
        // Walk up from the user directory until we find the pom.xml
        File currentDir = new File(System.getProperty("user.dir"));
        
        // Stops at the nearest ancestor holding pom.xml. getParentFile() returns null above the
        // filesystem root, which ends the loop.
        while (currentDir != null && !new File(currentDir, "pom.xml").exists()) {
            currentDir = currentDir.getParentFile();
        }
        
        if (currentDir != null) {
            return currentDir.getAbsolutePath();
        }
        
        // If we can't find it, fallback to the user directory
        return System.getProperty("user.dir");
    }
    
    
    
    // Sample data files
    public static final String APOGEE_2025_RGNET_WPT = getProjectRootPath() + "/test/wpt-files/Northwind-Spring2021.wpt";
    /**
     * Evaluated once at class initialisation. Each constant repeats the directory walk, and "/"
     * separators are accepted by java.io.File on every platform.
     */
    public static final String APOGEE_2025_RGNET_CSV = getProjectRootPath() + "/test/wpt-files/Contoso-2025-NetCo.csv";
    public static final String APOGEE_2025_RGNET_EXPECTED_CSV = getProjectRootPath() + "/test/wpt-files/Contoso-2025-NetCo.csv";

}
