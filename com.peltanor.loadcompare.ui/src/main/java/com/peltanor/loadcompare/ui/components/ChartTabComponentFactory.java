package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.ui.managers.ChartManager;

/**
 * ChartTabComponentFactory - Factory class for creating chart tab components.
 * Provides a centralized way to create chart components with proper configuration.
 * Helps with error handling and provides a single point for component creation.
 */
public class ChartTabComponentFactory {
	
	/**
	 * Factory method to create a ChartTabComponent with native SWT charts.
	 * This method handles creation and any necessary initialization.
	 * 
	 * @param chartManager The manager that handles native chart rendering
	 * @return A new IChartTabComponent instance with native SWT charts
	 * @throws IllegalArgumentException if chartManager is not a ChartManager instance
	 */
	public static IChartTabComponent createChartTabComponent(Object chartManager) {
		// A null argument fails this instanceof check as well, so null gets the same
		// IllegalArgumentException as a manager of the wrong type.
		if (chartManager instanceof ChartManager) {
			System.out.println("🎨 Creating ChartTabComponent with native SWT charts");
			// The cast cannot fail because the instanceof check above has already matched.
			return new ChartTabComponent((ChartManager) chartManager);
		} else {
			throw new IllegalArgumentException("Invalid chart manager type provided. Expected ChartManager instance.");
		}
	}
}
