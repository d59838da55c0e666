package com.peltanor.loadcompare.ui.comparison;

import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for MetricsDataExtractor class.
 * 
 * Tests focus on the value conversions, in particular that failure rates
 * are displayed as percentages (0-100%) instead of decimal rates (0-1).
 */
public class MetricsDataExtractorTest {
    
    private MetricsDataExtractor extractor;
    
    @Before
    public void setUp() {
        extractor = new MetricsDataExtractor();
    }
    
    @Test
    public void testFailureRateConversion() {
        // Test that failure rate values are converted from decimal rate to percentage
        
        // Test data: 6.5% failure rate as decimal would be 0.065
        double rawFailureRate = 0.065; // 6.5% as decimal rate
        // 0.065 × 100 = 6.5, asserted within a tolerance of 0.001.
        double expected = 6.5; // Should be converted to percentage
        
        try {
            // Use reflection to access the private convertValue method
            Method convertMethod = MetricsDataExtractor.class
                    .getDeclaredMethod("convertValue", double.class, String.class);
            // convertValue is private, so setAccessible is required before invoke.
            convertMethod.setAccessible(true);
            
            // Test the conversion
            double result = (Double) convertMethod.invoke(extractor, rawFailureRate, "failures");
            
            // invoke boxes the double result, hence the cast to Double before the comparison.
            Assert.assertEquals("Failure rate should be multiplied by 100", expected, result, 0.001);
            
        } catch (Exception e) {
            // Any reflection error, including a missing method, fails the test with its message
            // instead of ending it with an error.
            Assert.fail("Failed to test convertValue method: " + e.getMessage());
        }
    }
    
    @Test
    public void testFailureRateEdgeCases() {
        // Test edge cases for failure rate conversion
        
        try {
            Method convertMethod = MetricsDataExtractor.class
                    .getDeclaredMethod("convertValue", double.class, String.class);
            convertMethod.setAccessible(true);
            
            // Test 0% failure rate
            double result = (Double) convertMethod.invoke(extractor, 0.0, "failures");
            Assert.assertEquals("0% failure rate should remain 0", 0.0, result, 0.001);
            
            // Test 100% failure rate
            result = (Double) convertMethod.invoke(extractor, 1.0, "failures");
            Assert.assertEquals("100% failure rate should be 100", 100.0, result, 0.001);
            
            // Test 0.1% failure rate
            result = (Double) convertMethod.invoke(extractor, 0.001, "failures");
            // 0.001 × 100 = 0.1. The 0.001 tolerance equals 1% of the expected value.
            Assert.assertEquals("0.1% failure rate should be 0.1", 0.1, result, 0.001);
            
        } catch (Exception e) {
            Assert.fail("Failed to test edge cases: " + e.getMessage());
        }
    }
    
    @Test
    public void testBandwidthConversion() {
        // Test that other metrics still convert correctly
        try {
            Method convertMethod = MetricsDataExtractor.class
                    .getDeclaredMethod("convertValue", double.class, String.class);
            convertMethod.setAccessible(true);
            
            // Test bandwidth conversion (bytes/sec to Mbps)
            double bytesPerSec = 1000000.0; // 1MB/sec
            double result = (Double) convertMethod.invoke(extractor, bytesPerSec, "bandwidth");
            // 1,000,000 / 1,000,000 × 8 = 8.0 Mbps.
            Assert.assertEquals("Bandwidth should be converted to Mbps", 8.0, result, 0.001);
            
        } catch (Exception e) {
            Assert.fail("Failed to test bandwidth conversion: " + e.getMessage());
        }
    }

    @Test
    public void testDurationConversion() {
        // Test duration conversion based on value magnitude
        try {
            Method convertMethod = MetricsDataExtractor.class
                    .getDeclaredMethod("convertValue", double.class, String.class);
            convertMethod.setAccessible(true);
            
            // Test seconds to milliseconds conversion (rawValue < 10)
            double seconds = 5.0;
            double result = (Double) convertMethod.invoke(extractor, seconds, "duration");
            // 10 is the threshold. Below it the value is taken as seconds, so 5.0 × 1000 = 5000.0.
            Assert.assertEquals("Duration < 10 should be multiplied by 1000", 5000.0, result, 0.001);
            
            // Test no conversion for values >= 10 (assumed to be milliseconds)
            double milliseconds = 2500.0;
            double result2 = (Double) convertMethod.invoke(extractor, milliseconds, "duration");
            // 2500.0 is at or above 10, so it is returned unchanged.
            Assert.assertEquals("Duration >= 10 should remain unchanged", 2500.0, result2, 0.001);
            
        } catch (Exception e) {
            Assert.fail("Failed to test duration conversion: " + e.getMessage());
        }
    }
}
