/*
 * JUnit 4 tests that call each of ChartTestDataFactory's static builders once and check the result
 * against the values that factory hardcodes: chart type and title for the three configs, and
 * series count, names, point counts and category presence for the data sets. Every factory call
 * builds new objects, so the tests share no fixture or state and can run in any order.
 */
package com.peltanor.loadcompare.ui.charts.comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;

import org.junit.Test;

/**
 * Tests for ChartTestDataFactory to validate data generation for chart comparison.
 */
public class ChartTestDataFactoryTest {
	
	/**
	 * Only this config test also checks the legend and grid flags; the bar and scatter tests skip
	 * them even though their builders set both flags to true as well.
	 */
	@Test
	public void testCreateLineChartConfig() {
		ChartConfig config = ChartTestDataFactory.createLineChartConfig();
		assertNotNull("Config should not be null", config);
		assertEquals("Should be LINE chart", ChartConfig.ChartType.LINE, config.getType());
		assertEquals("Should have correct title", "Performance Test Results", config.getTitle());
		assertTrue("Should show legend", config.isShowLegend());
		assertTrue("Should show grid", config.isShowGrid());
	}
	
	@Test
	public void testCreateBarChartConfig() {
		ChartConfig config = ChartTestDataFactory.createBarChartConfig();
		assertNotNull("Config should not be null", config);
		assertEquals("Should be BAR chart", ChartConfig.ChartType.BAR, config.getType());
		assertEquals("Should have correct title", "Test Comparison", config.getTitle());
	}
	
	@Test
	public void testCreateScatterChartConfig() {
		ChartConfig config = ChartTestDataFactory.createScatterChartConfig();
		assertNotNull("Config should not be null", config);
		assertEquals("Should be SCATTER chart", ChartConfig.ChartType.SCATTER, config.getType());
		assertEquals("Should have correct title", "Response Time Distribution", config.getTitle());
	}
	
	@Test
	public void testCreateSimpleLineData() {
		ChartData data = ChartTestDataFactory.createSimpleLineData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		assertEquals("Should have correct series name", "Test Run 1", series.getName());
		// The five points are the factory's addPoint calls at x = 10, 20, 30, 40 and 50.
		assertEquals("Should have 5 data points", 5, series.getPointCount());
	}
	
	@Test
	public void testCreateMultiSeriesLineData() {
		ChartData data = ChartTestDataFactory.createMultiSeriesLineData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 3 series", 3, data.getAllSeries().size());
		
		// Check series names
		assertEquals("First series name", "Response Time", data.getAllSeries().get(0).getName());
		assertEquals("Second series name", "Throughput", data.getAllSeries().get(1).getName());
		assertEquals("Third series name", "Error Rate", data.getAllSeries().get(2).getName());
	}
	
	@Test
	public void testCreateBarChartData() {
		ChartData data = ChartTestDataFactory.createBarChartData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		assertTrue("Should have categories", series.hasCategories());
		// The factory adds the four categories Login, Search, Checkout and Dashboard, then adds
		// points at indexes 0 to 3, so the category count and the point count should both be 4.
		assertEquals("Should have 4 categories", 4, series.getCategories().length);
		assertEquals("Should have 4 data points", 4, series.getPointCount());
	}
	
	@Test
	public void testCreateClusteredBarData() {
		ChartData data = ChartTestDataFactory.createClusteredBarData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 2 series", 2, data.getAllSeries().size());
		
		ChartData.Series series1 = data.getAllSeries().get(0);
		ChartData.Series series2 = data.getAllSeries().get(1);
		
		assertTrue("First series should have categories", series1.hasCategories());
		assertTrue("Second series should have categories", series2.hasCategories());
		// Only the category counts are compared, not their names or values; both series in the
		// factory add the same four categories.
		assertEquals("Both series should have same number of categories", 
					series1.getCategories().length, series2.getCategories().length);
	}
	
	@Test
	public void testCreateScatterData() {
		ChartData data = ChartTestDataFactory.createScatterData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		// The ten points come from the factory's two parallel 10-element x and y arrays, added
		// pairwise in a loop.
		assertEquals("Should have 10 data points", 10, series.getPointCount());
		// createScatterData never calls addCategory, so this series is expected to report no
		// categories.
		assertFalse("Scatter data should not have categories", series.hasCategories());
	}
	
	@Test
	public void testCreateEdgeCaseData() {
		ChartData data = ChartTestDataFactory.createEdgeCaseData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		// The factory adds exactly one point, (1, 100.0), to exercise single-point handling.
		assertEquals("Should have 1 data point", 1, series.getPointCount());
	}
	
	@Test
	public void testCreateNegativeValueData() {
		ChartData data = ChartTestDataFactory.createNegativeValueData();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		assertEquals("Should have 5 data points", 5, series.getPointCount());
		
		// Verify we have both positive and negative values
		double[] yValues = series.getYValues();
		// Each flag is set by at least one matching value; the factory's y values -15.5, 25.2,
		// -8.8, 45.3 and -12.7 set hasNegative on the first and hasPositive on the second, and a
		// 0.0 would set neither.
		boolean hasPositive = false;
		boolean hasNegative = false;
		
		for (double value : yValues) {
			if (value > 0) hasPositive = true;
			if (value < 0) hasNegative = true;
		}
		
		assertTrue("Should have positive values", hasPositive);
		assertTrue("Should have negative values", hasNegative);
	}
	
	@Test
	public void testCreateLargeDataset() {
		ChartData data = ChartTestDataFactory.createLargeDataset();
		assertNotNull("Data should not be null", data);
		assertEquals("Should have 1 series", 1, data.getAllSeries().size());
		
		ChartData.Series series = data.getAllSeries().get(0);
		// The y values include Math.random, so only the count is asserted; the loop for i = 0 to
		// 999 gives 1000 points.
		assertEquals("Should have 1000 data points", 1000, series.getPointCount());
	}
	
	@Test
	public void testCreateEmptyData() {
		ChartData data = ChartTestDataFactory.createEmptyData();
		assertNotNull("Data should not be null", data);
		// createEmptyData returns a new ChartData without calling addSeries, so zero series is
		// expected.
		assertEquals("Should have 0 series", 0, data.getAllSeries().size());
	}
}
