/*
 * JUnit tests of ChartData and its nested Series and DataPoint types. Each test starts from an
 * empty ChartData made in setUp. The tests build Series directly, fill them with points, register
 * them by name, and read them back through names, counts, value arrays, labels and toString.
 */
package com.peltanor.loadcompare.ui.charts.core;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ChartData container with multiple series support.
 */
public class ChartDataTest {
    
    private ChartData chartData;
    
    @Before
    public void setUp() {
        // A new container per test, so series counts start at zero.
        chartData = new ChartData();
    }
    
    @Test
    public void testAddAndRetrieveSeries() {
        ChartData.Series series = new ChartData.Series("Test Series");
        series.addPoint(1.0, 2.0);
        series.addPoint(2.0, 4.0);
        
        // Registered under the same string as the series name; the container keys by this
        // argument, not by the series' own name.
        chartData.addSeries("Test Series", series);
        
        Assert.assertEquals(1, chartData.getSeriesNames().size());
        Assert.assertTrue(chartData.getSeriesNames().contains("Test Series"));
        
        ChartData.Series retrieved = chartData.getSeries("Test Series");
        Assert.assertNotNull(retrieved);
        Assert.assertEquals(2, retrieved.getPointCount());
    }
    
    @Test
    public void testSeriesDataPoints() {
        ChartData.Series series = new ChartData.Series("Test Series");
        series.addPoint(1.0, 10.0, "Point 1");
        series.addPoint(2.0, 20.0, "Point 2");
        series.addPoint(3.0, 30.0);
        
        Assert.assertEquals(3, series.getPointCount());
        
        double[] xValues = series.getXValues();
        double[] yValues = series.getYValues();
        
        // Coordinates must come back in insertion order and match within 0.001.
        Assert.assertArrayEquals(new double[]{1.0, 2.0, 3.0}, xValues, 0.001);
        Assert.assertArrayEquals(new double[]{10.0, 20.0, 30.0}, yValues, 0.001);
        
        // Check labels
        Assert.assertEquals("Point 1", series.getPoints().get(0).getLabel());
        Assert.assertEquals("Point 2", series.getPoints().get(1).getLabel());
        // A point added without a label stores null.
        Assert.assertNull(series.getPoints().get(2).getLabel());
    }
    
    @Test
    public void testDataPointToString() {
        ChartData.DataPoint point1 = new ChartData.DataPoint(1.5, 2.5);
        ChartData.DataPoint point2 = new ChartData.DataPoint(3.0, 4.0, "Custom Label");
        
        // toString formats in the default locale, so this expectation holds where that locale
        // writes a dot as the decimal separator.
        Assert.assertEquals("(1.50, 2.50)", point1.toString());
        Assert.assertEquals("Custom Label", point2.toString());
    }
    
    @Test
    public void testSeriesColorHint() {
        ChartData.Series series = new ChartData.Series("Test Series");
        Assert.assertNull(series.getColor());
        
        series.setColor("#FF0000");
        Assert.assertEquals("#FF0000", series.getColor());
    }
    
    @Test
    public void testClearOperations() {
        ChartData.Series series = new ChartData.Series("Series 1");
        series.addPoint(1.0, 2.0);
        series.addPoint(3.0, 4.0);
        
        chartData.addSeries("Series 1", series);
        chartData.addSeries("Series 2", new ChartData.Series("Series 2"));
        
        Assert.assertEquals(2, chartData.getAllSeries().size());
        
        // This drops the series from the container but not their points; the removed series object
        // still holds two points until its own clear below.
        chartData.clear();
        Assert.assertEquals(0, chartData.getAllSeries().size());
        
        // Series should be empty after clear
        series.clear();
        Assert.assertEquals(0, series.getPointCount());
    }
    
    @Test
    public void testDataUnit() {
        // The constructor sets no unit.
        Assert.assertNull(chartData.getDataUnit());
        
        chartData.setDataUnit("MB/s");
        Assert.assertEquals("MB/s", chartData.getDataUnit());
    }
    
    @Test
    public void testMultipleSeries() {
        ChartData.Series series1 = new ChartData.Series("Baseline");
        series1.addPoint(1.0, 100.0);
        series1.addPoint(2.0, 200.0);
        
        ChartData.Series series2 = new ChartData.Series("Current");
        series2.addPoint(1.0, 150.0);
        series2.addPoint(2.0, 250.0);
        
        chartData.addSeries("Baseline", series1);
        chartData.addSeries("Current", series2);
        
        // Two distinct names give two entries, and getSeries finds each one by its key.
        Assert.assertEquals(2, chartData.getAllSeries().size());
        Assert.assertNotNull(chartData.getSeries("Baseline"));
        Assert.assertNotNull(chartData.getSeries("Current"));
    }
}
