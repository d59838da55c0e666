package com.peltanor.loadcompare.ui.charts.comparison;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;

/**
 * Factory class for creating test data for chart comparison and validation.
 */
public class ChartTestDataFactory {
	
	/**
	 * Create a basic line chart configuration for testing.
	 * 
	 * @return LINE chart config
	 */
	public static ChartConfig createLineChartConfig() {
		// The chart type, title, legend and grid flags are asserted verbatim by
		// ChartTestDataFactoryTest. Changing them means updating those tests.
		return new ChartConfig.Builder()
			.type(ChartConfig.ChartType.LINE)
			.title("Performance Test Results")
			.xAxisLabel("Virtual Users")
			.yAxisLabel("Response Time (ms)")
			.showLegend(true)
			.showGrid(true)
			.build();
	}
	
	/**
	 * Create a basic bar chart configuration for testing.
	 * 
	 * @return BAR chart config
	 */
	public static ChartConfig createBarChartConfig() {
		return new ChartConfig.Builder()
			.type(ChartConfig.ChartType.BAR)
			.title("Test Comparison")
			.xAxisLabel("Test Scenarios")
			.yAxisLabel("Average Response Time")
			.showLegend(true)
			.showGrid(true)
			.build();
	}
	
	/**
	 * Create a basic scatter chart configuration for testing.
	 * 
	 * @return SCATTER chart config
	 */
	public static ChartConfig createScatterChartConfig() {
		return new ChartConfig.Builder()
			.type(ChartConfig.ChartType.SCATTER)
			.title("Response Time Distribution")
			.xAxisLabel("Request Number")
			.yAxisLabel("Response Time (ms)")
			.showLegend(true)
			.showGrid(true)
			.build();
	}
	
	/**
	 * Create simple line chart data with basic performance metrics.
	 * 
	 * @return ChartData with line series
	 */
	public static ChartData createSimpleLineData() {
		ChartData data = new ChartData();
		
		// Add a typical performance test result series
		ChartData.Series series1 = data.addSeries("Test Run 1");
		// X is the virtual-user count and Y is milliseconds, matching the axis labels of
		// createLineChartConfig.
		series1.addPoint(10, 150.5);  // 10 users, 150.5ms
		series1.addPoint(20, 180.2);  // 20 users, 180.2ms
		series1.addPoint(30, 220.8);  // 30 users, 220.8ms
		series1.addPoint(40, 195.3);  // 40 users, 195.3ms
		series1.addPoint(50, 210.7);  // 50 users, 210.7ms
		
		return data;
	}
	
	/**
	 * Create line chart data with multiple series for comparison.
	 * 
	 * @return ChartData with multiple line series
	 */
	public static ChartData createMultiSeriesLineData() {
		ChartData data = new ChartData();
		
		// Response time series
		ChartData.Series series1 = data.addSeries("Response Time");
		series1.addPoint(10, 150.5);
		series1.addPoint(20, 180.2);
		series1.addPoint(30, 220.8);
		series1.addPoint(40, 195.3);
		series1.addPoint(50, 210.7);
		
		// Throughput series (different scale)
		ChartData.Series series2 = data.addSeries("Throughput");
		// All three series share the x values 10 to 50 but use very different y scales. Response
		// time is around 150–220, while error rate is around 2–6.
		series2.addPoint(10, 95.2);
		series2.addPoint(20, 110.5);
		series2.addPoint(30, 125.1);
		series2.addPoint(40, 108.7);
		series2.addPoint(50, 115.3);
		
		// Error rate series
		ChartData.Series series3 = data.addSeries("Error Rate");
		series3.addPoint(10, 2.1);
		series3.addPoint(20, 3.5);
		series3.addPoint(30, 5.8);
		series3.addPoint(40, 4.2);
		series3.addPoint(50, 6.1);
		
		return data;
	}
	
	/**
	 * Create simple bar chart data with categories.
	 * 
	 * @return ChartData with categorized series
	 */
	public static ChartData createBarChartData() {
		ChartData data = new ChartData();
		
		ChartData.Series series1 = data.addSeries("Average Response Time");
		// Categories are added before the points. Each point's x value is a category's position,
		// so 0 is "Login" and 3 is "Dashboard".
		series1.addCategory("Login");
		series1.addCategory("Search");
		series1.addCategory("Checkout");
		series1.addCategory("Dashboard");
		
		series1.addPoint(0, 250.5);  // Login
		series1.addPoint(1, 180.2);  // Search
		series1.addPoint(2, 320.8);  // Checkout
		series1.addPoint(3, 195.3);  // Dashboard
		
		return data;
	}
	
	/**
	 * Create clustered bar chart data with multiple series.
	 * 
	 * @return ChartData with multiple categorized series
	 */
	public static ChartData createClusteredBarData() {
		ChartData data = new ChartData();
		
		// Before optimization
		ChartData.Series series1 = data.addSeries("Before Optimization");
		series1.addCategory("Login");
		series1.addCategory("Search");
		series1.addCategory("Checkout");
		series1.addCategory("Dashboard");
		series1.addPoint(0, 250.5);
		series1.addPoint(1, 180.2);
		series1.addPoint(2, 320.8);
		series1.addPoint(3, 195.3);
		
		// After optimization
		ChartData.Series series2 = data.addSeries("After Optimization");
		// Each series holds its own copy of the category labels. The labels need to stay in the
		// same order so the indexes 0 to 3 line up across both series.
		series2.addCategory("Login");
		series2.addCategory("Search");
		series2.addCategory("Checkout");
		series2.addCategory("Dashboard");
		series2.addPoint(0, 190.2);
		series2.addPoint(1, 145.7);
		series2.addPoint(2, 280.1);
		series2.addPoint(3, 160.8);
		
		return data;
	}
	
	/**
	 * Create scatter chart data with response time distribution.
	 * 
	 * @return ChartData with scatter points
	 */
	public static ChartData createScatterData() {
		ChartData data = new ChartData();
		
		ChartData.Series series1 = data.addSeries("Response Times");
		
		// Create some scatter points representing individual request response times
		double[] xValues = {1, 5, 8, 12, 15, 18, 22, 25, 28, 30};
		double[] yValues = {120.0, 145.0, 180.0, 165.0, 200.0, 185.0, 220.0, 195.0, 230.0, 210.0};
		
		// The loop runs to xValues.length and reads yValues at the same index, so both arrays must
		// keep the same length.
		for (int i = 0; i < xValues.length; i++) {
			series1.addPoint(xValues[i], yValues[i]);
		}
		
		return data;
	}
	
	/**
	 * Create edge case data for testing boundary conditions.
	 * 
	 * @return ChartData with edge cases
	 */
	public static ChartData createEdgeCaseData() {
		ChartData data = new ChartData();
		
		// Series with single point
		ChartData.Series series1 = data.addSeries("Edge Cases");
		// A single point gives a series with no x or y spread, which exercises axis range
		// handling.
		series1.addPoint(1, 100.0);  // Single point
		
		return data;
	}
	
	/**
	 * Create data with negative values for testing.
	 * 
	 * @return ChartData with negative values
	 */
	public static ChartData createNegativeValueData() {
		ChartData data = new ChartData();
		
		ChartData.Series series1 = data.addSeries("Performance Delta");
		// The signs alternate so the data always contains values strictly above and strictly below
		// zero.
		series1.addPoint(10, -15.5);
		series1.addPoint(20, 25.2);
		series1.addPoint(30, -8.8);
		series1.addPoint(40, 45.3);
		series1.addPoint(50, -12.7);
		
		return data;
	}
	
	/**
	 * Create large dataset for performance testing.
	 * 
	 * @return ChartData with many points
	 */
	public static ChartData createLargeDataset() {
		ChartData data = new ChartData();
		
		ChartData.Series series1 = data.addSeries("Large Dataset");
		
		// Add 1000 data points
		for (int i = 0; i < 1000; i++) {
			double x = i;
			// 50·sin spans −50 to 50 over the roughly 10 radians covered, and the random part adds
			// 0 to under 20. That keeps y between 50 and just under 170, and the values differ on
			// every run.
			double y = 100 + 50 * Math.sin(i * 0.01) + Math.random() * 20;
			series1.addPoint(x, y);
		}
		
		return data;
	}
	
	/**
	 * Create empty data for testing error handling.
	 * 
	 * @return Empty ChartData
	 */
	public static ChartData createEmptyData() {
		// This has no series at all, which is different from a series with zero points.
		return new ChartData();
	}
}
