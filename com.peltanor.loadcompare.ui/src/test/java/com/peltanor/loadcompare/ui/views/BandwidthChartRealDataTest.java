/*
 * Two print-only JUnit tests compare hard-coded expected bandwidth figures in Mbps with hard-coded
 * chart readings and report which byte-to-megabit conversion the gap resembles.
 * testActualBandwidthChartValues prints a per-point table, then passes the same two arrays to
 * analyzeConversionPattern and then to testBinaryVsDecimalUnits. analyzeConversionPattern averages
 * the expected/actual ratios. testBinaryVsDecimalUnits rebuilds bytes per second from the first
 * reading and converts it three ways. testPreciseBandwidthConversionFactor repeats the ratio
 * average on its own with a tighter window. No method asserts, so results are read from standard
 * output.
 */
package com.peltanor.loadcompare.ui.views;

import org.junit.Test;

/**
 * Test with REAL chart values to identify actual mathematical differences
 * Compares expected values with current chart output
 */
public class BandwidthChartRealDataTest {
    
    private static final double TOLERANCE = 0.1;
    
    @Test
    public void testActualBandwidthChartValues() {
        System.out.println("=== REAL BANDWIDTH CHART DATA TEST ===");
        System.out.println();
        
        // Expected values from targets
        double[] expectedMbps = {31.7, 93.0, 158.9, 218.7};      // Values from targets
        // Matches expectedMbps by index; only the first three loads are used below, and the fourth
        // actual reading is zero.
        double[] userLoads = {100, 300, 500, 700};
        
        // Current chart values
        double[] actualChartValues = {30.3, 88.7, 151.6, 0};     // Current chart output
        
        System.out.println("CHART VALUES COMPARISON:");
        System.out.println("User Load | Expected | Actual Chart | Difference | % Error");
        System.out.println("----------|----------|--------------|------------|--------");
        
        // Capped at three points because the fourth reading is zero and would print a -100% error.
        // Example at 100 users: 30.3 - 31.7 = -1.4, and -1.4 / 31.7 * 100 is about -4.4%.
        for (int i = 0; i < Math.min(expectedMbps.length, 3); i++) {
            double expected = expectedMbps[i];
            double actual = actualChartValues[i];
            double users = userLoads[i];
            
            double difference = actual - expected;
            double percentError = (difference / expected) * 100;
            
            System.out.printf("%8.0f  | %8.1f | %12.1f | %10.1f | %6.1f%%%n", 
                users, expected, actual, difference, percentError);
        }
        
        System.out.println();
        
        // Analyze the pattern
        analyzeConversionPattern(expectedMbps, actualChartValues);
        
        // Test different unit conversions
        testBinaryVsDecimalUnits(expectedMbps, actualChartValues);
        
        System.out.println();
        System.out.println("=== REAL DATA TEST COMPLETE ===");
    }
    
    /**
     * Averages expected/actual over the first three points that have a positive reading. If none
     * is positive, count stays zero and the average is NaN. NaN matches neither factor comparison,
     * so the unknown branch prints.
     */
    private void analyzeConversionPattern(double[] expected, double[] actual) {
        System.out.println("CONVERSION PATTERN ANALYSIS:");
        
        // Calculate the ratio for each point
        double totalRatio = 0;
        int count = 0;
        
        for (int i = 0; i < Math.min(expected.length, 3); i++) {
            if (actual[i] > 0) {
                // With the shown data the ratios are about 1.0462, 1.0485 and 1.0482, which
                // average to about 1.0476.
                double ratio = expected[i] / actual[i];
                totalRatio += ratio;
                count++;
                
                // The label is picked by index rather than read from userLoads; it lines up only
                // because the loop stops at index 2.
                System.out.printf("Users %3.0f: Expected/Actual = %.1f/%.1f = %.4f%n", 
                    i == 0 ? 100.0 : (i == 1 ? 300.0 : 500.0), expected[i], actual[i], ratio);
            }
        }
        
        double avgRatio = totalRatio / count;
        System.out.printf("Average ratio: %.4f%n", avgRatio);
        
        // Test common conversion factors
        if (Math.abs(avgRatio - 1.024) < 0.01) {
            // The ±0.01 windows around 1.024 and 1.048576 do not overlap, so at most one diagnosis
            // prints; the average of about 1.0476 falls in the second window.
            System.out.println("✅ DIAGNOSIS: Binary vs Decimal units issue!");
            System.out.println("   Current: Using 1024-based conversion");
            System.out.println("   Should use: 1000-based conversion for network units");
        } else if (Math.abs(avgRatio - 1.048576) < 0.01) {
            System.out.println("✅ DIAGNOSIS: Double binary conversion issue!");
            System.out.println("   Current: Using 1024² in conversion");
            System.out.println("   Should use: Mixed 1024 and 1000 conversion");
        } else {
            System.out.printf("❓ UNKNOWN: Ratio %.4f doesn't match common unit conversions%n", avgRatio);
            System.out.println("   Common ratios: 1.024 (1024/1000), 1.048576 (1024²/1000²)");
        }
    }
    
    private void testBinaryVsDecimalUnits(double[] expected, double[] actual) {
        System.out.println();
        System.out.println("BINARY VS DECIMAL UNIT CONVERSION TEST:");
        
        // Work backwards from actual values to find what raw bytes/sec would create them
        double expectedFirst = expected[0];
        // Inverts the 1024² conversion: 30.3 / 8 × 1,048,576 gives about 3,971,482 bytes per
        // second.
        double actualFirst = actual[0];
        
        // Current conversion: bytes/sec → Mbps using binary (1024²)
        // actualFirst = (rawBytesPerSec / (1024*1024)) * 8
        // So: rawBytesPerSec = actualFirst / 8 * (1024*1024)
        double currentBytesPerSec = actualFirst / 8.0 * (1024.0 * 1024.0);
        
        System.out.printf("Current chart shows: %.1f Mbps%n", actualFirst);
        System.out.printf("This implies: %.0f bytes/sec in WPI data%n", currentBytesPerSec);
        System.out.println();
        
        // Test different conversion factors
        System.out.println("Testing different conversion formulas:");
        
        // Test 1: Current binary conversion (1024-based)
        double binaryResult = (currentBytesPerSec / (1024.0 * 1024.0)) * 8.0;
        // Converts back to the chart reading, 30.3, so its error is the full gap of 1.4.
        System.out.printf("1. Binary (1024²): %.1f Mbps%n", binaryResult);
        
        // Test 2: Decimal conversion (1000-based) - standard for networking
        double decimalResult = (currentBytesPerSec / (1000.0 * 1000.0)) * 8.0;
        // Equals the reading scaled by 1.048576: about 31.77, printed as 31.8.
        System.out.printf("2. Decimal (1000²): %.1f Mbps%n", decimalResult);
        
        // Test 3: Mixed: 1024 for bytes, 1000 for Mbps
        double mixedResult = (currentBytesPerSec / 1024.0) / 1000.0 * 8.0;
        // 3,971,481.6 / 1024 / 1000 × 8 is about 31.03, printed as 31.0.
        System.out.printf("3. Mixed (1024×1000): %.1f Mbps%n", mixedResult);
        
        System.out.println();
        System.out.printf("Expected value: %.1f Mbps%n", expectedFirst);
        
        // Find closest match
        double binaryError = Math.abs(binaryResult - expectedFirst);
        double decimalError = Math.abs(decimalResult - expectedFirst);
        double mixedError = Math.abs(mixedResult - expectedFirst);
        
        // Strict comparisons send any tie to the final branch. With the shown numbers the errors
        // are about 1.4, 0.07 and 0.67, so the decimal branch prints.
        if (decimalError < binaryError && decimalError < mixedError) {
            System.out.println("✅ SOLUTION: Use decimal (1000-based) conversion!");
            System.out.println("   Change: (bytes/sec / (1024*1024)) * 8");
            System.out.println("   To:     (bytes/sec / (1000*1000)) * 8");
        } else if (mixedError < binaryError && mixedError < decimalError) {
            System.out.println("✅ SOLUTION: Use mixed (1024×1000) conversion!");
            System.out.println("   Change: (bytes/sec / (1024*1024)) * 8");
            System.out.println("   To:     (bytes/sec / 1024 / 1000) * 8");
        } else {
            System.out.println("❓ Current binary conversion is closest - investigate other factors");
        }
    }
    
    /**
     * Runs on its own with repeated data; expectedMbps sets the loop length, so actualMbps needs
     * at least as many entries.
     */
    @Test
    public void testPreciseBandwidthConversionFactor() {
        System.out.println("=== PRECISE CONVERSION FACTOR TEST ===");
        
        // Calculate the exact multiplication factor needed
        double[] expectedMbps = {31.7, 93.0, 158.9};
        double[] actualMbps = {30.3, 88.7, 151.6};
        
        System.out.println("Calculating precise correction factors:");
        
        double totalFactor = 0;
        for (int i = 0; i < expectedMbps.length; i++) {
            double factor = expectedMbps[i] / actualMbps[i];
            totalFactor += factor;
            System.out.printf("Point %d: %.1f / %.1f = %.6f%n", i+1, expectedMbps[i], actualMbps[i], factor);
        }
        
        // With the shown arrays this averages to about 1.047612.
        double avgFactor = totalFactor / expectedMbps.length;
        System.out.printf("Average factor: %.6f%n", avgFactor);
        
        // Check if this matches common conversion factors
        double ratio1024to1000 = 1024.0 / 1000.0;           // 1.024
        double ratio1024sqto1000sq = (1024.0 * 1024.0) / (1000.0 * 1000.0);  // 1.048576
        
        System.out.printf("Known ratios:%n");
        System.out.printf("  1024/1000 = %.6f%n", ratio1024to1000);
        System.out.printf("  1024²/1000² = %.6f%n", ratio1024sqto1000sq);
        
        // This window is ten times tighter than the one in analyzeConversionPattern. The average
        // sits about 0.00096 below 1.048576, just inside 0.001, so the match branch prints.
        // Slightly different readings could tip it to the custom-factor branch.
        if (Math.abs(avgFactor - ratio1024sqto1000sq) < 0.001) {
            System.out.println("✅ MATCH: Need to change from 1024² to 1000² conversion!");
            System.out.println("Current: (bytes/sec / (1024*1024)) * 8");
            System.out.println("Fix:     (bytes/sec / (1000*1000)) * 8");
        } else {
            System.out.printf("No exact match found. Custom factor needed: %.6f%n", avgFactor);
        }
    }
}
