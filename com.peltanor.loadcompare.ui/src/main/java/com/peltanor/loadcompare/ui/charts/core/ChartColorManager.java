package com.peltanor.loadcompare.ui.charts.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;

/**
 * Manages consistent color assignment for chart series based on test result names.
 * Ensures that the same test result always gets the same color across different charts.
 */
public class ChartColorManager {
    
    /**
     * All state is static and every accessor is synchronized on the class, so instances are never
     * needed.
     */
    private ChartColorManager() {}
    
    // Nature-inspired color palette
    private static final RGB[] NATURE_COLORS = {
        new RGB(76, 175, 80),    // Forest Green
        new RGB(33, 150, 243),   // Sky Blue
        new RGB(255, 152, 0),    // Sunset Orange
        new RGB(156, 39, 176),   // Twilight Purple
        new RGB(139, 195, 74),   // Spring Green
        new RGB(0, 188, 212)     // Ocean Teal
    };
    
    // Map to store consistent color assignments for test results
    private static final Map<String, RGB> testResultColors = new LinkedHashMap<>();
    
    // Counter to track the next color index
    private static int nextColorIndex = 0;
    
    /**
     * Get a consistent color for a test result name.
     * If the test result name has been seen before, returns the same color.
     * If it's a new name, assigns the next available color from the palette.
     * 
     * @param testResultName The name of the test result
     * @return RGB color for the test result
     */
    public static synchronized RGB getColorForTestResult(String testResultName) {
        if (testResultName == null) {
            // A null name is not recorded and does not advance the counter; it always gets the
            // first palette colour.
            return NATURE_COLORS[0]; // Default color for null names
        }
        
        // Check if we've already assigned a color to this test result
        if (testResultColors.containsKey(testResultName)) {
            return testResultColors.get(testResultName);
        }
        
        // Assign the next color in the palette (cycling through available colors)
        RGB color = NATURE_COLORS[nextColorIndex % NATURE_COLORS.length];
        testResultColors.put(testResultName, color);
        nextColorIndex++;
        
        return color;
    }
    
    /**
     * Get the color index for a test result name.
     * This maintains the same assignment as getColorForTestResult but returns the index.
     * 
     * @param testResultName The name of the test result
     * @return Assignment index for the test result (not wrapped to the palette size)
     */
    public static synchronized int getColorIndexForTestResult(String testResultName) {
        if (testResultName == null) {
            return 0; // Default color index for null names
        }
        
        // Check if we've already assigned a color to this test result
        if (testResultColors.containsKey(testResultName)) {
            // Find the index of the existing color
            int index = 0;
            // LinkedHashMap keeps insertion order, so a name's position here equals the counter
            // value it was assigned. This holds only because entries are added solely in this
            // class and reset clears both together.
            for (String name : testResultColors.keySet()) {
                if (name.equals(testResultName)) {
                    return index;
                }
                index++;
            }
        }
        
        // Assign the next color index and return it
        RGB color = NATURE_COLORS[nextColorIndex % NATURE_COLORS.length];
        testResultColors.put(testResultName, color);
        // The index is not wrapped; the eighth new name returns 7, so callers must apply % palette
        // length themselves.
        int index = nextColorIndex;
        nextColorIndex++;
        
        return index;
    }
    
    /**
     * Get all test result names that have been assigned colors.
     * 
     * @return Map of test result names to their assigned colors
     */
    public static synchronized Map<String, RGB> getAllTestResultColors() {
        // The copy is a HashMap, so insertion order is lost. Changes to the copy do not affect the
        // stored assignments.
        return new HashMap<>(testResultColors);
    }
    
    /**
     * Reset the color assignments.
     */
    public static synchronized void reset() {
        // The map and the counter are cleared together so that map positions keep matching
        // assigned indexes.
        testResultColors.clear();
        nextColorIndex = 0;
    }
    
    /**
     * Get the current number of assigned test results.
     * 
     * @return Number of test results that have been assigned colors
     */
    public static synchronized int getTestResultCount() {
        return testResultColors.size();
    }
}
