/*
 * Unit tests for the extraction helper, using JUnit 4. Before each test, setUp builds a fresh tree
 * node, an empty XY series and an anonymous mock result object. The tests feed these to the public
 * methods and check the normalized strings, the NaN result, null returns and an untouched series.
 * Because the mock's getters are public no-argument methods, the helper's reflective
 * getObjectProperty can call them just as it calls real result objects.
 */
package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import org.jfree.data.xy.XYSeries;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Comprehensive test suite for MetricsExtractionHelper.
 * Tests metric value extraction, parsing, and formatting logic.
 */
public class MetricsExtractionHelperTest {
    
    /**
     * All three fixtures are rebuilt by setUp before every test, so changes such as setData on the
     * node never leak between tests.
     */
    private SimpleTreeNode mockNode;
    private Object mockWpiResult;
    private XYSeries testSeries;
    
    @Before
    public void setUp() {
        mockNode = new SimpleTreeNode("Test Node", null);
        testSeries = new XYSeries("Test Series");
        mockWpiResult = createMockWpiResult();
    }
    
    @Test
    public void testExtractNumericValueInteger() {
        assertEquals("Should extract integer", "123", 
                    MetricsExtractionHelper.extractNumericValue("123"));
    }
    
    @Test
    public void testExtractNumericValueDecimal() {
        // The regex strips " ms" and leaves "45.6". That is not a whole number, so it is formatted
        // to one decimal and stays "45.6".
        String result = MetricsExtractionHelper.extractNumericValue("45.6 ms");
        assertEquals("Should extract decimal", "45.6", result);
    }
    
    @Test 
    public void testExtractNumericValueWithUnits() {
        // "1000 users" parses to 1000.0, which equals its long cast and prints as "1000". In
        // "Speed: 99.5 mph" the letters, colon and spaces are all stripped.
        assertEquals("Should extract number from string with units", 
                    "1000", MetricsExtractionHelper.extractNumericValue("1000 users"));
        assertEquals("Should extract decimal from complex string", 
                    "99.5", MetricsExtractionHelper.extractNumericValue("Speed: 99.5 mph"));
    }
    
    @Test
    public void testExtractNumericValueNegative() {
        // The minus sign survives the regex, so -25.0 prints as a whole number and -12.3 keeps one
        // decimal.
        assertEquals("Should handle negative numbers", "-25", 
                    MetricsExtractionHelper.extractNumericValue("-25"));
        assertEquals("Should handle negative decimals", "-12.3", 
                    MetricsExtractionHelper.extractNumericValue("-12.3 degrees"));
    }
    
    @Test
    public void testExtractNumericValueInvalid() {
        // The "Error" prefix and the exact "N/A" string both take the early return, as does null,
        // without reaching the regex.
        assertEquals("Should handle invalid input", "N/A", 
                    MetricsExtractionHelper.extractNumericValue("Error: invalid"));
        assertEquals("Should handle null input", "N/A", 
                    MetricsExtractionHelper.extractNumericValue(null));
        assertEquals("Should handle N/A input", "N/A", 
                    MetricsExtractionHelper.extractNumericValue("N/A"));
    }
    
    @Test
    public void testExtractNumericValueEmptyOrNonNumeric() {
        // Neither input has anything numeric after stripping, so the helper returns the original
        // string, including the empty one.
        assertEquals("Should handle empty string", "", 
                    MetricsExtractionHelper.extractNumericValue(""));
        assertEquals("Should return original for text only", "hello world", 
                    MetricsExtractionHelper.extractNumericValue("hello world"));
    }
    
    @Test
    public void testGetMetricDisplayNameKnownTypes() {
        assertEquals("Should return hits/sec display name", "Hits/Sec", 
                    MetricsExtractionHelper.getMetricDisplayName("hits/sec"));
        assertEquals("Should return pages/sec display name", "Pages/Sec", 
                    MetricsExtractionHelper.getMetricDisplayName("pages/sec"));
        assertEquals("Should return duration display name", "Duration (sec)", 
                    MetricsExtractionHelper.getMetricDisplayName("duration"));
        assertEquals("Should return bandwidth display name", "Bandwidth (Mbps)", 
                    MetricsExtractionHelper.getMetricDisplayName("bandwidth"));
        assertEquals("Should return cases/min display name", "Cases/Min", 
                    MetricsExtractionHelper.getMetricDisplayName("cases/min"));
    }
    
    @Test
    public void testGetMetricDisplayNameCaseInsensitive() {
        // The helper lowercases the input before the switch, so "HITS/SEC" and "Duration" reach
        // the same cases as their lowercase forms.
        assertEquals("Should handle uppercase", "Hits/Sec", 
                    MetricsExtractionHelper.getMetricDisplayName("HITS/SEC"));
        assertEquals("Should handle mixed case", "Duration (sec)", 
                    MetricsExtractionHelper.getMetricDisplayName("Duration"));
    }
    
    @Test
    public void testGetMetricDisplayNameUnknown() {
        // Unknown types fall to the default branch and come back exactly as given.
        assertEquals("Should return input for unknown type", "unknown", 
                    MetricsExtractionHelper.getMetricDisplayName("unknown"));
        assertEquals("Should return input for custom type", "custom_metric", 
                    MetricsExtractionHelper.getMetricDisplayName("custom_metric"));
    }
    
    @Test
    public void testExtractRepositoryPathValid() {
        String testPath = "/test/path/repository.wpt";
        RepositoryData repoData = new RepositoryData(testPath, null);
        // Only data that is a RepositoryData yields a path; its getFilePath value is expected back
        // unchanged.
        mockNode.setData(repoData);
        
        String result = MetricsExtractionHelper.extractRepositoryPath(mockNode);
        assertEquals("Should extract repository path", testPath, result);
    }
    
    @Test
    public void testExtractRepositoryPathInvalid() {
        // String data fails the instanceof check, so the helper returns null without throwing.
        mockNode.setData("Not a RepositoryData object");
        String result = MetricsExtractionHelper.extractRepositoryPath(mockNode);
        assertNull("Should return null for invalid data", result);
    }
    
    @Test
    public void testExtractRepositoryPathNull() {
        // instanceof is false for null, so null data also gives null.
        mockNode.setData(null);
        String result = MetricsExtractionHelper.extractRepositoryPath(mockNode);
        assertNull("Should return null for null data", result);
    }
    
    @Test
    public void testExtractParameterValueMaxUsers() {
        // "Max Users" skips the facade and calls getMaxUsers on the mock directly, which returns
        // "1000".
        String result = MetricsExtractionHelper.extractParameterValue(mockWpiResult, "Max Users");
        assertNotNull("Should return parameter value for Max Users", result);
        // The mock returns 1000
        assertTrue("Should contain expected value", result.contains("1000") || result.equals("1000"));
    }
    
    @Test
    public void testExtractParameterValueDuration() {
        // Duration passes through formatDuration; the test checks only that some non-null string
        // comes back.
        String result = MetricsExtractionHelper.extractParameterValue(mockWpiResult, "Duration");
        assertNotNull("Should return parameter value for Duration", result);
        // The mock returns 300000
    }
    
    @Test
    public void testExtractParameterValueUnknown() {
        // An unrecognized name hits the default branch, which returns "Unknown parameter: "
        // followed by the name.
        String result = MetricsExtractionHelper.extractParameterValue(mockWpiResult, "Unknown Parameter");
        assertTrue("Should indicate unknown parameter", result.startsWith("Unknown parameter:"));
    }
    
    @Test
    public void testExtractClusteredMetricValueWithNullAnalysis() {
        // Test with null analysis facade - should return NaN
        double result = MetricsExtractionHelper.extractClusteredMetricValue(mockWpiResult, "hits/sec", null);
        // NaN is expected when the analysis facade cannot be obtained, because the first lookup
        // failure returns NaN before any sample is read.
        assertTrue("Should return NaN when analysis facade is null", Double.isNaN(result));
    }
    
    @Test
    public void testExtractMetricDataWithNullChartManager() {
        // Test that extractMetricData doesn't crash with null chart manager
        MetricsExtractionHelper.extractMetricData(mockWpiResult, testSeries, mockNode, "hits/sec", null);
        // Should complete without throwing exception
        assertEquals("Series should remain empty when extraction fails", 0, testSeries.getItemCount());
    }
    
    /**
     * Creates a mock WPI result object for testing.
     */
    private Object createMockWpiResult() {
        // Every getter returns a String, so getObjectProperty's toString leaves values unchanged.
        // getTotalRepeats carries a unit suffix, so the Completed Pages fallback to this object
        // returns it raw.
        return new Object() {
            public String getMaxUsers() { return "1000"; }
            public String getDuration() { return "300000"; }
            public String getTotalRepeats() { return "500 pages"; }
            public String getTotalHits() { return "10000"; }
            public String getPeakHitsSec() { return "150.5"; }
            public String getPeakTransferSpeed() { return "50.2 MB/s"; }
            public String getPeakCasesMin() { return "75"; }
            public String getTotalPagesFailed() { return "5"; }
        };
    }
}
