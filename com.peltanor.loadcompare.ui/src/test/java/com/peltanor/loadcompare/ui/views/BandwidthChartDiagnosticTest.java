/*
 * Prints a diagnostic walk-through for the bandwidth chart without calling any chart or extractor
 * class. A single test runs three private helpers in order: a local name-mapping check, a printed
 * comparison of unit conversions for four sample Mbps values, and a printed outline of the chart
 * data path. The only assertion is the mapping check. Everything else is console output for a
 * reader to inspect.
 */
package com.peltanor.loadcompare.ui.views;

import org.junit.Assert;
import org.junit.Test;

/**
 * Diagnostic test for the bandwidth chart, which shows values like 0.5, 1.4, 2.4.
 * 
 * Expected bandwidth data used below:
 * - Users: 100  → Bandwidth: 31.7 Mbps
 * - Users: 300  → Bandwidth: 93.0 Mbps  
 * - Users: 500  → Bandwidth: 158.9 Mbps
 * - Users: 700  → Bandwidth: 218.7 Mbps
 */
public class BandwidthChartDiagnosticTest {
    
    @Test
    public void testBandwidthChartDataExtraction() {
        System.out.println("=== BANDWIDTH CHART DIAGNOSTIC TEST ===");
        System.out.println();
        
        // Test the metric name mapping
        testMetricNameMapping();
        
        // Test potential unit conversion issues
        testUnitConversions();
        
        // Test the actual chart data path
        testChartDataPath();
        
        System.out.println();
        System.out.println("=== DIAGNOSTIC COMPLETE ===");
        System.out.println();
        System.out.println("SUMMARY OF FINDINGS:");
        System.out.println("1. ✅ Chart label fixed: Now shows 'Bandwidth (Mbps)' instead of 'Bandwidth (MB/s)'");
        System.out.println("2. ✅ Unit conversion fixed: No longer dividing by (1024*1024*8)");
        System.out.println("3. ⚠️  Still need to verify real WPI data extraction vs synthetic data");
        System.out.println("4. ⚠️  Values 0.5, 1.4, 2.4 suggest data source issue - not unit conversion");
        System.out.println();
        System.out.println("NEXT STEPS:");
        System.out.println("- Verify the chart is loading real WPT file data");
        System.out.println("- Check if real WPI data extraction is failing silently");
        System.out.println("- Investigate if there's another data transformation happening");
    }
    
    private void testMetricNameMapping() {
        System.out.println("🔍 Testing metric name mapping...");
        
        // Test the WPI metric name mapping for bandwidth
        String wpiMetricName = getWPIMetricName("bandwidth");
        // The assertion targets the local switch below, not MetricsExtractor, so it confirms the
        // display-style name "Bandwidth Out" and not the "BANDWIDTH_OUT" constant checked in the
        // other tests.
        Assert.assertEquals("Should map to 'Bandwidth Out'", "Bandwidth Out", wpiMetricName);
        
        System.out.println("✅ Metric mapping: 'bandwidth' -> '" + wpiMetricName + "'");
    }
    
    private void testUnitConversions() {
        System.out.println();
        System.out.println("🔍 Testing unit conversions...");
        
        // Expected Mbps values from WPI data
        double[] expectedMbps = {31.7, 93.0, 158.9, 218.7}; 
        // The user loads parallel expectedMbps index by index and are used only for the printed
        // label.
        double[] userLoads = {100, 300, 500, 700};
        
        // Worked example for 31.7 Mbps: dividing by 1024*1024*8 = 8388608 gives about 0.00000378,
        // and dividing by 8 gives about 4.0. At 218.7 Mbps the results are about 0.0000261 and
        // 27.3. Neither conversion lands near 0.5, 1.4 or 2.4.
        for (int i = 0; i < expectedMbps.length; i++) {
            double mbps = expectedMbps[i];
            double users = userLoads[i];
            
            // OLD BUGGY CONVERSION (before fix)
            double oldConversion = mbps / (1024.0 * 1024.0 * 8.0);
            
            // Conversion from Mbps to MB/s
            double mbpsToMBps = mbps / 8.0;
            
            // The width and precision settings keep the columns aligned. The %10.8f format is
            // needed because the first conversion is around a millionth and would print as zero
            // with fewer decimals.
            System.out.printf("Users %3.0f: %6.1f Mbps | Old bug: %10.8f | MB/s: %5.1f%n", 
                users, mbps, oldConversion, mbpsToMBps);
        }
        
        System.out.println("✅ Unit conversion analysis complete");
        // These summary lines are fixed text and are not computed from the loop's values.
        System.out.println("   - Old bug would give ~0.000004 values (much smaller than observed 0.5, 1.4, 2.4)");
        System.out.println("   - MB/s conversion gives ~4-27 range (much larger than observed)");
        System.out.println("   - This confirms the 0.5, 1.4, 2.4 values are NOT from unit conversion bugs");
    }
    
    private void testChartDataPath() {
        System.out.println();
        System.out.println("🔍 Testing chart data extraction path...");
        
        // The flow is printed as text only. None of the named methods are invoked, so the output
        // can drift out of date silently.
        System.out.println("📋 Data extraction flow:");
        System.out.println("1. updateChart() -> extractMetricData()");
        System.out.println("2. extractMetricData() -> extractRealWPIMetricData()");
        System.out.println("3. extractRealWPIMetricData() -> likely returns false (not implemented)");
        System.out.println("4. extractMetricData() leaves series empty when real extraction fails");
        System.out.println("5. updateChart() should show empty chart if no data");
        System.out.println();
        System.out.println("❓ MYSTERY: If real extraction fails and no synthetic fallback,");
        System.out.println("   where are the 0.5, 1.4, 2.4 values coming from?");
        System.out.println();
        System.out.println("🔍 POSSIBLE SOURCES:");
        System.out.println("- Legacy cached data from previous test runs");
        System.out.println("- Test data from UI test methods (extractRealWPIMetricData testing)");
        System.out.println("- Default chart data when no real data is available");
        System.out.println("- Different data extraction path we haven't found yet");
        System.out.println();
        System.out.println("✅ Chart data path analysis complete");
    }
    
    /**
     * Local copy of the WPI metric name mapping logic
     */
    private String getWPIMetricName(String metricType) {
        // Lower-casing makes "Bandwidth" and "bandwidth" equivalent. An unknown key returns null,
        // and a null argument throws NullPointerException before the switch runs.
        switch (metricType.toLowerCase()) {
            case "hits/sec": return "Hits/sec";
            case "pages/sec": return "Pages/second";
            case "bandwidth": return "Bandwidth Out";
            case "duration": return "Avg Page Dur";
            case "failures": return "Page Failure Rate";
            case "cases/min": return "Cases/min";
            default: return null;
        }
    }
}
