/*
 * Reads numeric load-test figures from a result object whose type is not known at compile time, by
 * calling its public getters by name through reflection. Calls go through getObjectProperty, which
 * turns a result into text and a failure into text starting with "Error" or into "N/A"; callers
 * treat those as missing and otherwise pass the text to parseParameterValue to get a double.
 * extractParameterValue tries several sources in turn: direct getters, an analysis facade built
 * around the result, alternative getter names, and finally a pass over the facade's sample list.
 * The class keeps no state, logs its progress to standard output and error, and reports every
 * failure as Double.NaN rather than throwing.
 */
package com.peltanor.loadcompare.ui.charts;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts load test metrics from WPI result objects using reflection
 */

public class MetricsExtractor {

	/**
	 * Extract a single metric value for the given metric type
	 */
	public double extractClusteredMetricValue(Object wpiResult, String metricType) {
		try {
			System.out.println("Extracting clustered metric: " + metricType);

			// An unknown metric type maps to a null method name, so getObjectProperty returns its
			// "Error" text and this method returns NaN. A null metricType throws in toLowerCase,
			// is caught below, and also gives NaN.
			String valueStr = getObjectProperty(wpiResult, getMethodForMetricType(metricType));

			System.out.println("Raw value for " + metricType + ": " + valueStr);

			if (valueStr != null && !valueStr.startsWith("Error") && !valueStr.equals("N/A")) {
				// Only "duration" is renamed to "Duration" so that parseParameterValue applies its
				// hh:mm:ss handling; every other type goes through the generic digit-stripping
				// branch.
				double value = parseParameterValue(valueStr, "duration".equalsIgnoreCase(metricType) ? "Duration" : metricType);
				System.out.println("Parsed value for " + metricType + ": " + value);
				return value;
			} else {
				System.err.println("Failed to read " + metricType + " from WPI result: " + valueStr);
				return Double.NaN;
			}

		} catch (Exception e) {
			System.err.println("Error extracting clustered metric " + metricType + ": " + e.getMessage());
			return Double.NaN;
		}
	}

	/**
	 * Get method name for metric type
	 */
	private String getMethodForMetricType(String metricType) {
		switch (metricType.toLowerCase()) {
		case "duration":
			return "getDuration";
		case "bandwidth":
			return "getPeakTransferSpeed";
		case "hits/sec":
			return "getPeakHitsPerSecond";
		case "pages/sec":
			return "getPeakPagesPerSecond";
		case "cases/min":
			return "getPeakCasesPerMinute";
		default:
			return null;
		}
	}

	/**
	 * Extract parameter values, trying several sources in turn
	 */
	public double extractParameterValue(Object wpiResult, String parameter) {
		try {
			System.out.println("Extracting parameter: " + parameter);

			// PRIORITY 1: Duration and Max Users are read directly from wpiResult
			if ("Duration".equals(parameter) || "Max Users".equals(parameter)) {
				String valueStr = getObjectProperty(wpiResult, getMethodForParameter(parameter));
				System.out.println("Raw value for " + parameter + ": " + valueStr);

				if (valueStr != null && !valueStr.startsWith("Error") && !valueStr.equals("N/A")) {
					double value = parseParameterValue(valueStr, parameter);
					System.out.println("Parsed value for " + parameter + ": " + value);
					return value;
				} else {
					System.err.println("Failed to read " + parameter + " from WPI result: " + valueStr);
					return Double.NaN;
				}
			}

			// PRIORITY 2: Try to get from facade
			Object facade = createAnalysisFacade(wpiResult);
			if (facade != null) {
				// Special debugging for Peak Hits/Sec
				if ("Peak Hits/Sec".equals(parameter)) {
					System.out.println("DEBUG: Special debugging for Peak Hits/Sec");
					// Only lists the facade's public zero-argument methods whose names contain
					// "Peak"; it does not change which value is returned.
					exploreObjectMethods(facade, "LoadtestAnalysisFacade", "Peak");
				}

				String facadeResult = tryFacadeMethod(facade, parameter);
				if (facadeResult != null && !facadeResult.startsWith("Error") && !facadeResult.equals("N/A")) {
					System.out.println("Got value from facade for " + parameter + ": " + facadeResult);
					return parseParameterValue(facadeResult, parameter);
				}
			}

			// PRIORITY 3: Try direct methods on wpiResult
			String directMethod = getMethodForParameter(parameter);
			if (directMethod != null) {
				System.out.println("DEBUG: Trying direct method " + directMethod + " for " + parameter);
				String directResult = getObjectProperty(wpiResult, directMethod);
				System.out.println("DEBUG: wpiResult." + directMethod + "() returned: " + directResult);

				if (directResult != null && !directResult.startsWith("Error") && !directResult.equals("N/A")) {
					System.out.println("Got value from direct method for " + parameter + ": " + directResult);
					return parseParameterValue(directResult, parameter);
				}
			}

			// PRIORITY 4: For Peak Hits/Sec, try alternative methods
			if ("Peak Hits/Sec".equals(parameter)) {
				System.out.println("DEBUG: Trying alternative methods for Peak Hits/Sec");
				String[] altMethods = {"getPeakHitsPerSecond", "getPeakHitRate", "getMaxHitsPerSecond", "getMaxHitRate", "getPeakHits"};

				for (String altMethod : altMethods) {
					System.out.println("DEBUG: Trying alternative method: " + altMethod);
					// When a facade exists, these names are tried on the facade first, then on
					// wpiResult.
					String altResult = (facade != null) ? getObjectProperty(facade, altMethod) : null;
					if (altResult == null || altResult.startsWith("Error") || altResult.equals("N/A")) {
						altResult = getObjectProperty(wpiResult, altMethod);
					}
					System.out.println("DEBUG: " + altMethod + "() returned: " + altResult);

					if (altResult != null && !altResult.startsWith("Error") && !altResult.equals("N/A")) {
						System.out.println("SUCCESS: Got Peak Hits/Sec from " + altMethod + ": " + altResult);
						return parseParameterValue(altResult, parameter);
					}
				}
			}

			// PRIORITY 5: Extract from metric set as last resort
			double metricResult = extractFromMetricSet(wpiResult, parameter);
			if (!Double.isNaN(metricResult)) {
				System.out.println("Got value from metric set for " + parameter + ": " + metricResult);
				return metricResult;
			}

			System.err.println("All extraction methods failed for parameter: " + parameter);
			return Double.NaN;

		} catch (Exception e) {
			System.err.println("Error extracting parameter " + parameter + ": " + e.getMessage());
			return Double.NaN;
		}
	}

	/**
	 * Get method name for parameter
	 */
	private String getMethodForParameter(String parameter) {
		// The switch is case-sensitive and compares against the exact display labels; any other
		// label, including a different letter case, yields null.
		switch (parameter) {
		case "Duration":
			return "getDuration";
		case "Max Users":
			return "getMaxUsers";
		case "Total Hits":
			return "getTotalHits";
		case "Pages Failed":
			return "getTotalFailures";
		case "Peak Transfer":
			return "getPeakTransferSpeed";
		case "Peak Hits/Sec":
			return "getPeakHitsSec";
		case "Peak Cases/Min":
			return "getPeakCasesMin";
		case "Completed Pages":
			return "getCompletedPages";
		default:
			return null;
		}
	}

	/**
	 * Call a method by reflection, returning null on any failure
	 */
	public Object getObjectSafely(Object obj, String methodName, Object... args) {
		if (obj == null) {
			return null;
		}

		try {
			Class<?> clazz = obj.getClass();
			// Parameter types are inferred from the runtime arguments because getMethod needs an
			// exact signature. A null argument makes getClass throw, which is caught and yields
			// null.
			Class<?>[] paramTypes = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				// Integers are matched against primitive int parameters
				if (args[i] instanceof Integer) {
					// An Integer argument is looked up as a primitive int parameter. For example,
					// getObjectSafely(sample, "getMetric", 3) resolves getMetric(int), not
					// getMetric(Integer).
					paramTypes[i] = int.class;
				} else if (args[i] instanceof String) {
					paramTypes[i] = String.class;
				} else {
					paramTypes[i] = args[i].getClass();
				}
			}
			// getMethod finds only public methods, including inherited ones, so a non-public
			// getter also ends in the catch and a null result.
			Method method = clazz.getMethod(methodName, paramTypes);
			return method.invoke(obj, args);
		} catch (Exception e) {
			System.err.println("Error calling " + methodName + " on " + obj.getClass().getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Get object property safely using reflection
	 */
	public String getObjectProperty(Object obj, String methodName) {
		if (obj == null || methodName == null) {
			// Returns error text instead of throwing, so every caller can apply the same "starts
			// with Error" test. A real value whose text begins with "Error" is also treated as a
			// failure.
			return "Error: Null object or method name";
		}

		try {
			Method method = obj.getClass().getMethod(methodName);
			Object result = method.invoke(obj);
			// A getter that returns null is reported as "N/A", which callers treat as missing in
			// the same way as an error.
			return (result != null) ? result.toString() : "N/A";
		} catch (NoSuchMethodException e) {
			return "Error: Method " + methodName + " not found on " + obj.getClass().getSimpleName();
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * Get WPI metric name for a metric type
	 */
	public String getWPIMetricName(String metricType) {
		// Lower-casing makes the lookup case-insensitive; an unrecognised type returns null, and a
		// null type throws because nothing here catches it.
		switch (metricType.toLowerCase()) {
		case "bandwidth":
			return "Bandwidth Out";
		case "hits/sec":
			return "Hits";
		case "pages/sec":
			return "Pages/second";
		case "cases/min":
			return "Cases/min";
		case "duration":
			return "Avg Dur";
		case "failures":
			return "Page Failure Rate";
		default:
			return null;
		}
	}

	/**
	 * Create LoadtestAnalysisFacade instance
	 */
	private Object createAnalysisFacade(Object wpiResult) {
		try {
			Class<?> facadeClass = Class.forName("com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade");

			// Try different constructor patterns
			try {
				// getConstructor needs an exact parameter-type match, so the result's own runtime
				// class is tried first and a constructor taking Object second.
				return facadeClass.getConstructor(wpiResult.getClass()).newInstance(wpiResult);
			} catch (Exception e1) {
				try {
					return facadeClass.getConstructor(Object.class).newInstance(wpiResult);
				} catch (Exception e2) {
					System.err.println("Could not create LoadtestAnalysisFacade: " + e2.getMessage());
					return null;
				}
			}
		} catch (Exception e) {
			System.err.println("LoadtestAnalysisFacade class not found: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Try to get parameter value through facade methods
	 */
	private String tryFacadeMethod(Object facade, String parameter) {
		// Parameters with no facade mapping return null, which extractParameterValue treats as
		// "try the next source".
		String methodName = getFacadeMethodForParameter(parameter);
		if (methodName != null) {
			System.out.println("DEBUG: Trying facade method " + methodName + " for parameter " + parameter);
			String result = getObjectProperty(facade, methodName);
			System.out.println("DEBUG: facade." + methodName + "() returned: " + result);
			return result;
		}
		return null;
	}

	/**
	 * Get facade method name for parameter
	 */
	private String getFacadeMethodForParameter(String parameter) {
		switch (parameter) {
		case "Total Hits":
			return "getTotalHits";
		case "Pages Failed":
			return "getTotalFailures";
		case "Peak Transfer":
			return "getPeakTransferSpeed";
		case "Peak Hits/Sec":
			return "getPeakHitsSec";
		case "Peak Cases/Min":
			return "getPeakCasesMin";
		case "Completed Pages":
			// Completed Pages is read from a differently named getter on the facade than the
			// getCompletedPages used directly on the result.
			return "getTotalRepeatsValue";
		default:
			return null;
		}
	}

	/**
	 * Extract parameter value from metric sets using indexed access
	 */
	private double extractFromMetricSet(Object wpiResult, String parameter) {
		try {
			Object facade = createAnalysisFacade(wpiResult);
			if (facade == null) return Double.NaN;

			Object userLevelMetricDef = getObjectSafely(facade, "getUserLevelMetricSetDefinition");
			Object userLevelMetricSet = getObjectSafely(facade, "getUserLevelMetricSet");

			if (userLevelMetricDef == null || userLevelMetricSet == null) {
				return Double.NaN;
			}

			// Map parameters to WPI metric names and extract
			String wpiMetricName = getWPIMetricNameForParameter(parameter);
			if (wpiMetricName == null) return Double.NaN;

			// The index comes from looking up the metric's name in the definition object and is
			// then used to read that metric from each sample; a non-numeric or null result stops
			// here with NaN.
			Object metricIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", wpiMetricName);
			if (!(metricIndexObj instanceof Number)) return Double.NaN;

			int metricIndex = ((Number) metricIndexObj).intValue();

			Object samplesObj = getObjectSafely(userLevelMetricSet, "getSampleList");
			if (!(samplesObj instanceof List<?> samples)) return Double.NaN;

			// Sum the metric across all samples, or take its maximum for peak parameters
			boolean peak = parameter.startsWith("Peak");
			double totalValue = 0;
			for (Object sample : samples) {
				Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
				// Samples whose getMetric call fails or returns a non-number are skipped rather
				// than ending the loop.
				if (metricValue instanceof Number) {
					double v = ((Number) metricValue).doubleValue();
					totalValue = peak ? Math.max(totalValue, v) : totalValue + v;
				}
			}

			return totalValue;

		} catch (Exception e) {
			System.err.println("Error extracting from metric set for " + parameter + ": " + e.getMessage());
			return Double.NaN;
		}
	}

	/**
	 * Get WPI metric name for parameter
	 */
	private String getWPIMetricNameForParameter(String parameter) {
		switch (parameter) {
		case "Total Hits":
			return "TOTAL_HITS";
		case "Pages Failed":
			return "TOTAL_PAGES_FAILED";
		case "Peak Transfer":
			return "BANDWIDTH_OUT";
		case "Peak Hits/Sec":
			return "HITS_SEC";
		case "Peak Cases/Min":
			return "CASES_PER_MIN";
		case "Completed Pages":
			return "PAGES_COMPLETED";
		default:
			return null;
		}
	}

	/**
	 * Debug helper to explore available methods on an object
	 */
	private void exploreObjectMethods(Object obj, String objectName, String filter) {
		if (obj == null) {
			System.out.println("DEBUG: " + objectName + " is null");
			return;
		}

		System.out.println("DEBUG: Exploring " + objectName + " methods containing '" + filter + "':");

		Method[] methods = obj.getClass().getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			// The filter is matched case-insensitively, and only methods callable through
			// getObjectProperty (no parameters) are listed.
			if (methodName.toLowerCase().contains(filter.toLowerCase()) && method.getParameterCount() == 0) {
				System.out.println("  - " + methodName + "() -> " + method.getReturnType().getSimpleName());
			}
		}
	}

	/**
	 * Parse parameter value from string format
	 */
	private double parseParameterValue(String valueStr, String parameter) {
		System.out.println("DEBUG: parseParameterValue called with: '" + valueStr + "' for parameter: " + parameter);

		// The callers filter out "N/A" before calling this method, but this guard rejects only
		// null and error text; "N/A" would reach the parser and come back as NaN.
		if (valueStr == null || valueStr.startsWith("Error")) {
			System.out.println("DEBUG: Returning NaN due to null or error value");
			return Double.NaN;
		}

		try {
			double result;
			switch (parameter) {
			case "Duration":
				// Parse duration string like "00:05:00" to seconds
				if (valueStr.contains(":")) {
					// Exactly three fields are read as hours, minutes and seconds: "00:05:00"
					// gives 0*3600 + 5*60 + 0 = 300. A two-field value such as "05:00" falls to
					// parseDouble, which throws and yields NaN.
					String[] parts = valueStr.split(":");
					if (parts.length == 3) {
						int hours = Integer.parseInt(parts[0]);
						int minutes = Integer.parseInt(parts[1]);
						int seconds = Integer.parseInt(parts[2]);
						result = hours * 3600 + minutes * 60 + seconds;
					} else {
						result = Double.parseDouble(valueStr);
					}
				} else {
					result = Double.parseDouble(valueStr);
				}
				break;
			default:
				// Strip everything except digits, dots and minus signs
				String cleanValue = valueStr.replaceAll("[^0-9.-]", "");
				System.out.println("DEBUG: Cleaned value for parsing: '" + cleanValue + "'");
				result = Double.parseDouble(cleanValue);
				break;
			}

			System.out.println("DEBUG: Successfully parsed " + parameter + " value: " + result);
			return result;

		} catch (NumberFormatException e) {
			System.err.println("Could not parse " + parameter + " value: '" + valueStr + "' - " + e.getMessage());
			return Double.NaN;
		}
	}

	/**
	 * Extract metric data as a map keyed by time cluster
	 */
	public Map<Integer, Double> extractRealWPIMetricDataAsMap(Object wpiResult, String metricType) {
		// The map always comes back non-null; it is empty when extraction fails.
		Map<Integer, Double> result = new HashMap<>();

		try {
			// Convert single value to single-point map for chart compatibility
			double value = extractClusteredMetricValue(wpiResult, metricType);
			if (!Double.isNaN(value)) {
				// A single scalar value becomes a one-entry map keyed 1, so a reading of 42.0
				// gives {1=42.0}.
				result.put(1, value); // Single point at time cluster 1
			}
		} catch (Exception e) {
			System.err.println("Error extracting metric data as map: " + e.getMessage());
		}

		return result;
	}

}
