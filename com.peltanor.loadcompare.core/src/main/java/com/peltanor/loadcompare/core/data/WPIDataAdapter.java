package com.peltanor.loadcompare.core.data;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the WPIDataAdapter interface.
 * 
 * This adapter uses reflection and safe extraction methods to access
 * the WPI data objects.
 */
public class WPIDataAdapter implements IWPIDataAdapter {
    
    // Logger for the class
    private static final Logger logger = Logger.getLogger(WPIDataAdapter.class.getName());
    
    // Layout of time series results: one row of times, one row of values
    private static final int TIME_SERIES_DIMENSION = 2;
    /**
     * Row positions in the two-row array returned by extractTimeSeriesData.
     */
    private static final int TIME_INDEX = 0;
    private static final int VALUE_INDEX = 1;
    
    /**
     * Safely invokes a method on an object using reflection.
     * 
     * @param obj the object to invoke the method on
     * @param methodName the name of the method to invoke
     * @param args the arguments to pass to the method
     * @return the result of the method invocation, or null if the method could not be invoked
     */
    private Object getObjectSafely(Object obj, String methodName, Object... args) {
        // Every failure ends in the catch below and yields null: no matching public method, a bad
        // argument, or an exception thrown by the invoked method. Callers therefore cannot tell a
        // failed call from a method that returned null.
        try {
            if (obj == null) {
                return null;
            }
            
            // Convert args to proper classes for reflection
            Class<?>[] paramTypes = new Class<?>[args.length];
            // Parameter types come from the runtime arguments, and getMethod needs an exact match.
            // An Integer argument only finds a method declared with int, and a null argument only
            // finds one declared with Object.
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    paramTypes[i] = Object.class;  // Fallback for null
                } else if (args[i] instanceof Integer) {
                    paramTypes[i] = int.class;
                } else if (args[i] instanceof String) {
                    paramTypes[i] = String.class;
                } else {
                    paramTypes[i] = args[i].getClass();
                }
            }
            
            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (Exception e) { 
            logger.log(Level.FINE, "Reflection call failed: " + methodName, e);
            return null; 
        }
    }
    
    /**
     * Safely converts an object to a double value.
     * 
     * @param value the object to convert
     * @return the double value, or 0.0 if the value could not be converted
     */
    private double convertToDouble(Object value) {
        if (value == null) {
            return 0.0;
        }
        
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        
        // UserLevel handling
        if (value != null && value.getClass().getName().contains("UserLevel")) {
            Object innerValue = getObjectSafely(value, "getValue");
            if (innerValue instanceof Number) {
                return ((Number) innerValue).doubleValue();
            }
            
            // If it's a range, take middle point
            Object startUsers = getObjectSafely(value, "getStartUsers");
            Object endUsers = getObjectSafely(value, "getEndUsers");
            
            if (startUsers instanceof Number && endUsers instanceof Number) {
                double start = ((Number) startUsers).doubleValue();
                double end = ((Number) endUsers).doubleValue();
                return (start + end) / 2.0;
            }
        }
        
        // Try parsing as string, handling potential dash notation
        String str = value.toString();
        // An "A-B" range gives its midpoint, e.g. "1,000-2,000" gives 1500.0. A leading minus such
        // as "-5" splits into "" and "5"; the empty part fails to parse, so the whole string is
        // parsed instead, giving -5.0. Three or more parts, e.g. "1-2-3", go straight to the
        // whole-string parse.
        if (str.contains("-")) {
            String[] parts = str.split("-");
            if (parts.length == 2) {
                try {
                    double start = parseNumericString(parts[0].trim());
                    double end = parseNumericString(parts[1].trim());
                    return (start + end) / 2.0;
                } catch (NumberFormatException e) {
                    // Fall through to try parsing the whole string
                }
            }
        }
        
        // Anything still unparseable becomes 0.0, so a zero in the output can be a real zero or an
        // unreadable value.
        try {
            return parseNumericString(str);
        } catch (NumberFormatException e) {
            logger.log(Level.FINE, "Could not convert value to double: " + value, e);
            return 0.0;
        }
    }
    
    /**
     * Parses a string into a number, ignoring commas.
     * 
     * @param str the string to parse
     * @return the parsed number
     * @throws NumberFormatException if the string cannot be parsed
     */
    private double parseNumericString(String str) {
        // Remove commas
        return Double.parseDouble(str.replace(",", ""));
    }
    
    @Override
    public double[] extractMetricValues(Object metricSet, int metricIndex) {
        if (metricSet == null || metricIndex < 0) {
            return new double[0];
        }
        
        try {
            Object samplesObj = getObjectSafely(metricSet, "getSampleList");
            if (!(samplesObj instanceof java.util.List<?> samples)) {
                return new double[0];
            }
            
            List<Double> values = new ArrayList<>();
            // Samples whose metric is null are dropped. The result can be shorter than the sample
            // list, and positions then no longer match sample positions.
            for (Object sample : samples) {
                Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
                if (metricValue != null) {
                    values.add(convertToDouble(metricValue));
                }
            }
            
            return values.stream().mapToDouble(Double::doubleValue).toArray();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting metric values", e);
            return new double[0];
        }
    }
    
    @Override
    public List<Double> extractSampleValues(List<?> samples, int metricIndex) {
        if (samples == null || samples.isEmpty() || metricIndex < 0) {
            // This empty list cannot be modified, while a non-empty result is a new ArrayList.
            return Collections.emptyList();
        }
        
        List<Double> values = new ArrayList<>();
        for (Object sample : samples) {
            // A failure on one sample is logged and skipped so the remaining samples are still
            // read.
            try {
                Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
                if (metricValue != null) {
                    values.add(convertToDouble(metricValue));
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Error extracting value from sample", e);
                // Continue with next sample
            }
        }
        
        return values;
    }
    
    @Override
    public double[] extractUserLevelData(Object analysisFacade, String metricName) {
        if (analysisFacade == null || metricName == null || metricName.isEmpty()) {
            return new double[0];
        }
        
        try {
            // analysisFacade is expected to provide getUserLevelMetricSetDefinition() and getUserLevelMetricSet()
            Object userLevelMetricDef = getObjectSafely(analysisFacade, "getUserLevelMetricSetDefinition");
            Object userLevelMetricSet = getObjectSafely(analysisFacade, "getUserLevelMetricSet");
            
            if (userLevelMetricDef == null || userLevelMetricSet == null) {
                return new double[0];
            }
            
            // Find the matching metric by name
            Integer metricIndex = findMetricIndex(userLevelMetricDef, metricName);
            if (metricIndex == null) {
                logger.log(Level.FINE, "Metric not found: " + metricName);
                return new double[0];
            }
            
            return extractMetricValues(userLevelMetricSet, metricIndex);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting user-level data for: " + metricName, e);
            return new double[0];
        }
    }
    
    @Override
    public Integer findMetricIndex(Object metricSetDef, String metricName) {
        if (metricSetDef == null || metricName == null || metricName.isEmpty()) {
            return null;
        }
        
        try {
            Object countObj = getObjectSafely(metricSetDef, "getNumberDefinitions");
            // The count arrives boxed from the reflective call; anything other than an Integer
            // means the definitions cannot be walked.
            if (!(countObj instanceof Integer)) {
                return null;
            }
            
            int count = (Integer) countObj;
            for (int i = 0; i < count; i++) {
                Object metricDef = getObjectSafely(metricSetDef, "getDefinition", i);
                if (metricDef != null) {
                    Object name = getObjectSafely(metricDef, "getName");
                    // The first definition with an equal name wins. String.equals only matches
                    // when the returned name is itself a String.
                    if (metricName.equals(name)) {
                        return i;
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error finding metric index for: " + metricName, e);
            return null;
        }
    }
    
    @Override
    public double[][] extractTimeSeriesData(Object metricSet, int metricIndex, int timeIndex) {
        // Empty results still have two zero-length rows, so callers can index TIME_INDEX and
        // VALUE_INDEX without a null check.
        if (metricSet == null || metricIndex < 0 || timeIndex < 0) {
            return new double[TIME_SERIES_DIMENSION][0];
        }
        
        if (timeIndex == metricIndex) {
            logger.log(Level.WARNING, "Time index and metric index cannot be the same: " + timeIndex);
            return new double[TIME_SERIES_DIMENSION][0];
        }
        
        try {
            Object samplesObj = getObjectSafely(metricSet, "getSampleList");
            if (!(samplesObj instanceof java.util.List<?> samples)) {
                return new double[TIME_SERIES_DIMENSION][0];
            }
            
            List<Double> timeValues = new ArrayList<>();
            List<Double> metricValues = new ArrayList<>();
            
            for (Object sample : samples) {
                Object timeValue = getObjectSafely(sample, "getMetric", timeIndex);
                Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
                
                // A sample is kept only when both values exist, so the two rows always have equal
                // length and pair up by position.
                if (timeValue != null && metricValue != null) {
                    timeValues.add(convertToDouble(timeValue));
                    metricValues.add(convertToDouble(metricValue));
                }
            }
            
            double[][] result = new double[TIME_SERIES_DIMENSION][];
            result[TIME_INDEX] = timeValues.stream().mapToDouble(Double::doubleValue).toArray();
            result[VALUE_INDEX] = metricValues.stream().mapToDouble(Double::doubleValue).toArray();
            
            return result;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error extracting time series data", e);
            return new double[TIME_SERIES_DIMENSION][0];
        }
    }
    
    @Override
    public Object invokeMethodSafely(Object obj, String methodName, Object... args) {
        return getObjectSafely(obj, methodName, args);
    }
}
