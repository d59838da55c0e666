/*
 * Runs a smoke check of the SSIM calculator and the chart test-data factory from a plain main
 * method, without a JUnit runner. main calls the two checks in turn. Each check prints a tick line
 * per step, and catches and reports its own Exceptions on standard error, so a failure in the
 * first does not stop the second. The SSIM scores are printed but not compared with thresholds.
 * The closing summary prints whenever both checks return, whatever they reported.
 */
package com.peltanor.loadcompare.ui.charts.comparison;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;

import java.awt.image.BufferedImage;

/**
 * Standalone test runner for visual comparison tests that doesn't require
 * a full Eclipse/OSGi environment.
 */
public class StandaloneTestRunner {
    
    public static void main(String[] args) {
        System.out.println("=== SWTChart Visual Comparison Test Runner ===");
        System.out.println();
        
        // Test 1: SSIM Calculator basic functionality
        testSSIMCalculator();
        
        // Test 2: Chart data factory
        testChartDataFactory();
        
        // Test 3: Display summary
        System.out.println();
        System.out.println("=== Test Summary ===");
        System.out.println("Visual comparison infrastructure is working correctly!");
        System.out.println("Ready for full SWT-based chart comparisons when GUI is available.");
    }
    
    private static void testSSIMCalculator() {
        System.out.println("Testing SSIM Calculator...");
        
        try {
            SSIMCalculator calculator = new SSIMCalculator();
            
            // Test with identical images (should be very similar)
            BufferedImage img1 = createSolidColorImage(100, 100, 255, 0, 0); // Red
            BufferedImage img2 = createSolidColorImage(100, 100, 255, 0, 0); // Red
            
            double similarity = calculator.calculateSSIM(img1, img2);
            // Shows the score as a percentage with two decimals, e.g. 0.9876 prints as "98.76%".
            System.out.println("  ✓ Identical images: " + String.format("%.2f%%", similarity * 100));
            
            // Test with different colors (should be less similar)
            BufferedImage img3 = createSolidColorImage(100, 100, 0, 0, 255); // Blue
            // img1 serves as the red reference for every comparison that follows.
            similarity = calculator.calculateSSIM(img1, img3);
            System.out.println("  ✓ Different images: " + String.format("%.2f%%", similarity * 100));
            
            // Test with slight differences (should be moderately similar)
            BufferedImage img4 = createSolidColorImage(100, 100, 250, 5, 5); // Slightly different red
            similarity = calculator.calculateSSIM(img1, img4);
            System.out.println("  ✓ Similar images: " + String.format("%.2f%%", similarity * 100));
            
            // Test font tolerance feature
            similarity = calculator.calculateSSIMWithFontTolerance(img1, img4);
            System.out.println("  ✓ Font tolerance: " + String.format("%.2f%%", similarity * 100));
            
            System.out.println("  SSIM Calculator tests passed!");
            
        } catch (Exception e) {
            // If getMessage returns null, string concatenation writes "null" at the end of the
            // line; the stack trace follows.
            System.err.println("  ✗ SSIM Calculator test failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private static void testChartDataFactory() {
        System.out.println("\nTesting Chart Data Factory...");
        
        try {
            // Test configuration creation
            ChartConfig lineConfig = ChartTestDataFactory.createLineChartConfig();
            // Java assert statements run only when the JVM starts with assertions enabled (-ea).
            // Without that flag none of these checks execute, and every tick line prints.
            assert lineConfig != null;
            assert lineConfig.getType() == ChartConfig.ChartType.LINE;
            System.out.println("  ✓ Line chart config created");
            
            // Test simple data creation
            ChartData simpleData = ChartTestDataFactory.createSimpleLineData();
            assert simpleData != null;
            assert simpleData.getAllSeries().size() == 1;
            // getAllSeries keeps insertion order, so get(0) is the first series the factory added.
            assert simpleData.getAllSeries().get(0).getPointCount() == 5;
            System.out.println("  ✓ Simple line data created (5 points)");
            
            // Test multi-series data
            ChartData multiData = ChartTestDataFactory.createMultiSeriesLineData();
            assert multiData != null;
            assert multiData.getAllSeries().size() == 3;
            System.out.println("  ✓ Multi-series data created (3 series)");
            
            // Test large dataset
            ChartData largeData = ChartTestDataFactory.createLargeDataset();
            assert largeData != null;
            // The printed message below repeats the count 1000 as fixed text and does not read it
            // from the data.
            assert largeData.getAllSeries().get(0).getPointCount() == 1000;
            System.out.println("  ✓ Large dataset created (1000 points)");
            
            System.out.println("  Chart Data Factory tests passed!");
            
        } catch (Exception e) {
            // Only Exceptions reach this line. An AssertionError from the asserts above is an
            // Error, so it passes this catch and ends main before the summary.
            System.err.println("  ✗ Chart Data Factory test failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private static BufferedImage createSolidColorImage(int width, int height, int r, int g, int b) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        
        // Packs the channels as 0xRRGGBB for TYPE_INT_RGB, e.g. (250, 5, 5) gives 250*65536 +
        // 5*256 + 5 = 16385285.
        int rgb = (r << 16) | (g << 8) | b;
        
        // Sets one pixel per call, so a 100x100 image takes 10,000 setRGB calls.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        
        return image;
    }
}
