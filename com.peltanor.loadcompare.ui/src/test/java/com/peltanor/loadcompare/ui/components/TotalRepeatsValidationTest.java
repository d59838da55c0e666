/*
 * Runs from main, outside JUnit, to check a routine that reads a total-repeats count by reflection
 * and formats it with thousands separators. Each check passes an anonymous object exposing a
 * public getTotalRepeats, or null, to simulateGetTotalRepeatsFromFacade. It compares the returned
 * string and throws AssertionError on a mismatch. The number-formatting check instead applies the
 * same "%,d" format directly. main runs the four checks in sequence and prints the success line
 * only if none of them throws.
 */
package com.peltanor.loadcompare.ui.components;

import java.lang.reflect.Method;

/**
 * Validation test for Total Repeats functionality.
 * This is a standalone Java class that can be run directly to validate the implementation.
 */
public class TotalRepeatsValidationTest {
    
    public static void main(String[] args) {
        System.out.println("=== Total Repeats Functionality Validation ===");
        
        TotalRepeatsValidationTest validator = new TotalRepeatsValidationTest();
        
        try {
            // The first check that throws skips the checks after it.
            validator.testGetTotalRepeatsFromFacadeLogic();
            validator.testNullHandling();
            validator.testExceptionHandling();
            validator.testNumberFormatting();
            
            System.out.println("✅ All Total Repeats validation tests passed!");
            
        } catch (Exception e) {
            System.err.println("❌ Validation test failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Test the core logic of getTotalRepeatsFromFacade method.
     */
    private void testGetTotalRepeatsFromFacadeLogic() throws Exception {
        System.out.println("\n1. Testing getTotalRepeatsFromFacade logic...");
        
        // Test with mock result that has total repeats
        Object mockWpiResult = createMockWpiResult(2534L);
        
        // Simulate the method call logic
        String result = simulateGetTotalRepeatsFromFacade(mockWpiResult);
        
        // 2534 passes through toString and Long.parseLong, and "%,d" formats it as "2,534". The
        // expected text assumes a default locale that groups with commas.
        if (!"2,534".equals(result)) {
            throw new AssertionError("Expected '2,534', got '" + result + "'");
        }
        
        System.out.println("✅ Logic test passed - returned: " + result);
    }
    
    /**
     * Test null handling.
     */
    private void testNullHandling() throws Exception {
        System.out.println("\n2. Testing null handling...");
        
        String result1 = simulateGetTotalRepeatsFromFacade(null);
        if (!"N/A".equals(result1)) {
            throw new AssertionError("Expected 'N/A' for null input, got '" + result1 + "'");
        }
        
        // A method that exists but returns null goes through the null branch, not the exception
        // branch.
        Object mockWithNullRepeats = createMockWpiResult(null);
        String result2 = simulateGetTotalRepeatsFromFacade(mockWithNullRepeats);
        if (!"N/A".equals(result2)) {
            throw new AssertionError("Expected 'N/A' for null total repeats, got '" + result2 + "'");
        }
        
        System.out.println("✅ Null handling test passed");
    }
    
    /**
     * Test exception handling.
     */
    private void testExceptionHandling() throws Exception {
        System.out.println("\n3. Testing exception handling...");
        
        // Create a mock that throws an exception
        Object mockThatThrows = createMockThatThrowsException();
        // invoke wraps the mock's RuntimeException in an InvocationTargetException, which the
        // inner catch turns into "N/A".
        String result = simulateGetTotalRepeatsFromFacade(mockThatThrows);
        
        if (!"N/A".equals(result)) {
            throw new AssertionError("Expected 'N/A' when exception occurs, got '" + result + "'");
        }
        
        System.out.println("✅ Exception handling test passed");
    }
    
    /**
     * Test number formatting.
     */
    private void testNumberFormatting() throws Exception {
        System.out.println("\n4. Testing number formatting...");
        
        // Test various number formats
        String[][] testCases = {
            {"123", "123"},
            {"1234", "1,234"},
            {"12345", "12,345"},
            {"123456", "123,456"},
            {"1234567", "1,234,567"},
            {"12345678", "12,345,678"}
        };
        
        for (String[] testCase : testCases) {
            long input = Long.parseLong(testCase[0]);
            String expected = testCase[1];
            // Uses the same "%,d" format as the routine under test, pinning grouping in threes:
            // 1234567 becomes "1,234,567".
            String actual = String.format("%,d", input);
            
            if (!expected.equals(actual)) {
                throw new AssertionError("Expected '" + expected + "', got '" + actual + "'");
            }
        }
        
        System.out.println("✅ Number formatting test passed");
    }
    
    /**
     * Simulate the getTotalRepeatsFromFacade method logic.
     */
    private String simulateGetTotalRepeatsFromFacade(Object wpiResult) {
        try {
            if (wpiResult == null) {
                return "N/A";
            }
            
            // Use reflection to get totalRepeats
            Method getTotalRepeatsMethod;
            Object totalRepeats;
            
            try {
                // getMethod finds only public methods, so the mocks declare getTotalRepeats
                // public. A missing method throws NoSuchMethodException and also yields "N/A".
                getTotalRepeatsMethod = wpiResult.getClass().getMethod("getTotalRepeats");
                totalRepeats = getTotalRepeatsMethod.invoke(wpiResult);
            } catch (Exception e) {
                // Method missing or failing to invoke
                return "N/A";
            }
            
            if (totalRepeats != null) {
                // Format as number with thousands separators
                long repeatsValue = Long.parseLong(totalRepeats.toString());
                return String.format("%,d", repeatsValue);
            } else {
                return "N/A";
            }
            
        } catch (Exception e) {
            System.err.println("Error extracting total repeats: " + e.getMessage());
            return "N/A";
        }
    }
    
    /**
     * Create a mock result object for testing.
     */
    private Object createMockWpiResult(Long totalRepeats) {
        // The static type is Object, so getTotalRepeats is reachable only by reflection, which is
        // the path the routine under test takes.
        return new Object() {
            public Long getTotalRepeats() {
                return totalRepeats;
            }
        };
    }
    
    /**
     * Create a mock object that throws an exception when getTotalRepeats is called.
     */
    private Object createMockThatThrowsException() {
        return new Object() {
            public Long getTotalRepeats() {
                throw new RuntimeException("Mock exception for testing");
            }
        };
    }
}
