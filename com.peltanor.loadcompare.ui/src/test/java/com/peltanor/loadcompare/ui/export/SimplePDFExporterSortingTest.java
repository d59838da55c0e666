/*
 * Checks SimplePDFExporter's private getChartOrder, which it reaches through reflection and which
 * ranks chart titles. The first test asserts the rank of each of eight titles, from 1 to 8. The
 * second test inserts the same titles in shuffled order and checks that sorting them by rank gives
 * that same sequence. Both tests need the method to take a String and return an Integer. They call
 * invoke with a null target, which works only if the method is static.
 */
package com.peltanor.loadcompare.ui.export;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class SimplePDFExporterSortingTest {

    @Test
    public void testGetChartOrder_UserRequestedOrder() throws Exception {
        // getDeclaredMethod finds private methods that getMethod would miss, and setAccessible
        // removes the access check so invoke can call it.
        Method getOrderMethod = SimplePDFExporter.class.getDeclaredMethod(
                "getChartOrder", String.class);
        getOrderMethod.setAccessible(true);

        // The expected values are boxed Integers because invoke returns Object, and an Integer
        // equals only another Integer.
        Assert.assertEquals("Avg Page Duration should be first", Integer.valueOf(1), getOrderMethod.invoke(null, "Avg Page Duration"));
        Assert.assertEquals("Pages/Sec should be second", Integer.valueOf(2), getOrderMethod.invoke(null, "Pages/Sec"));
        Assert.assertEquals("Hits/Sec should be third", Integer.valueOf(3), getOrderMethod.invoke(null, "Hits/Sec"));
        Assert.assertEquals("Min Page Duration should be 4th", Integer.valueOf(4), getOrderMethod.invoke(null, "Min Page Duration"));
        Assert.assertEquals("Max Page Duration should be 5th", Integer.valueOf(5), getOrderMethod.invoke(null, "Max Page Duration"));
        Assert.assertEquals("Failures should be 6th", Integer.valueOf(6), getOrderMethod.invoke(null, "Failures"));
        Assert.assertEquals("Bandwidth should be 7th", Integer.valueOf(7), getOrderMethod.invoke(null, "Bandwidth"));
        Assert.assertEquals("All Metrics Chart should be 8th", Integer.valueOf(8), getOrderMethod.invoke(null, "All Metrics Chart"));
    }

    @Test
    public void testChartSortingOrder() throws Exception {
        // Create a map of charts in a shuffled order
        Map<String, Object> charts = new LinkedHashMap<>();
        // LinkedHashMap keeps this insertion order, which puts the titles out of rank order,
        // starting with Bandwidth at rank 7. The string values are never read.
        charts.put("Bandwidth", "chart7");
        charts.put("Hits/Sec", "chart3");
        charts.put("Max Page Duration", "chart5");
        charts.put("Avg Page Duration", "chart1");
        charts.put("Failures", "chart6");
        charts.put("Pages/Sec", "chart2");
        charts.put("Min Page Duration", "chart4");
        charts.put("All Metrics Chart", "chart8");

        // Sort them by chart order
        List<Map.Entry<String, Object>> sortedCharts = new ArrayList<>(charts.entrySet());
        
        // Get the method using reflection since it's not public
        Method getOrderMethod = SimplePDFExporter.class.getDeclaredMethod(
                "getChartOrder", String.class);
        getOrderMethod.setAccessible(true);

        // A Comparator cannot throw checked exceptions, so reflection failures are rethrown as
        // RuntimeException and fail the test. Ranks 1 to 8 then place Avg Page Duration first and
        // All Metrics Chart last.
        sortedCharts.sort((a, b) -> {
            try {
                int orderA = (Integer) getOrderMethod.invoke(null, a.getKey());
                int orderB = (Integer) getOrderMethod.invoke(null, b.getKey());
                return Integer.compare(orderA, orderB);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Verify the order
        Assert.assertEquals("First chart should be Avg Page Duration", "Avg Page Duration", sortedCharts.get(0).getKey());
        Assert.assertEquals("Second chart should be Pages/Sec", "Pages/Sec", sortedCharts.get(1).getKey());
        Assert.assertEquals("Third chart should be Hits/Sec", "Hits/Sec", sortedCharts.get(2).getKey());
        Assert.assertEquals("Fourth chart should be Min Page Duration", "Min Page Duration", sortedCharts.get(3).getKey());
        Assert.assertEquals("Fifth chart should be Max Page Duration", "Max Page Duration", sortedCharts.get(4).getKey());
        Assert.assertEquals("Sixth chart should be Failures", "Failures", sortedCharts.get(5).getKey());
        Assert.assertEquals("Seventh chart should be Bandwidth", "Bandwidth", sortedCharts.get(6).getKey());
        Assert.assertEquals("Eighth chart should be All Metrics Chart", "All Metrics Chart", sortedCharts.get(7).getKey());
    }
}
