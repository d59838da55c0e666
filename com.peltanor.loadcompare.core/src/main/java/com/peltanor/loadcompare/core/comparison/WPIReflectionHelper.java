/*
 * Reaches a test-result object model that this bundle sees only as Object, using reflection. It
 * obtains an analysis facade through DataLoadingService, takes the user-level metric set and its
 * definition, finds a metric's column index by name, and then reads that column from each sample.
 * Map a UI metric label with getWPIMetricName before calling findDefinitionIndex, then pass the
 * index to getMetricValue. getObjectSafely, findDefinitionIndex, getWPIMetricName and invokeMethod
 * return null or -1 on failure; the other lookups let reflection exceptions reach the caller.
 */
package com.peltanor.loadcompare.core.comparison;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Logger;

public class WPIReflectionHelper {
    private static final Logger logger = Logger.getLogger(WPIReflectionHelper.class.getName());
    /**
     * Looks up a public method by exact parameter types and invokes it. Integer arguments are
     * looked up as int and String as String, so getDefinition(i) matches a getDefinition(int)
     * method. Any failure gives null, including a missing method, a null argument or an exception
     * thrown by the target, so callers cannot tell a null result from an error.
     */
    private static Object getObjectSafely(Object obj, String methodName, Object... args) {
        try {
            if (obj == null) return null;

            Class<?>[] paramTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Integer) {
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
            return null;
        }
    }

    public static Object createAnalysisFacade(Object wpiResult) throws Exception {
        // The class is loaded by name, and both methods are looked up on every call. getInstance
        // is static, hence the invoke with a null receiver.
        Class<?> dataServiceClass = Class.forName("com.peltanor.loadcompare.core.service.DataLoadingService");
        Object dataService = dataServiceClass.getMethod("getInstance").invoke(null);

        Method createMethod = dataServiceClass.getMethod("createAnalysisFacade", Object.class);
        return createMethod.invoke(dataService, wpiResult);
    }

    public static Object getUserLevelMetricSetDefinition(Object analysisFacade) throws Exception {
        Method method = analysisFacade.getClass().getMethod("getUserLevelMetricSetDefinition");
        return method.invoke(analysisFacade);
    }

    public static Object getUserLevelMetricSet(Object analysisFacade) throws Exception {
        Method method = analysisFacade.getClass().getMethod("getUserLevelMetricSet");
        return method.invoke(analysisFacade);
    }

    /**
     * Scans definitions 0 to count-1 and returns the first one whose name's toString equals
     * metricName exactly (case-sensitive). Example: with definitions named Hits/sec and Avg Page
     * Dur, metricName Avg Page Dur returns 1. Returns -1 if the count cannot be read, no name
     * matches, or anything throws; each of these cases is logged.
     */
    public static int findDefinitionIndex(Object metricSetDef, String metricName) {
        try {
            Object defCountObj = getObjectSafely(metricSetDef, "getNumberDefinitions");
            // A null from getObjectSafely also fails this check, so a missing getNumberDefinitions
            // method ends the search here.
            if (!(defCountObj instanceof Integer)) {
                logger.warning("Could not get number of definitions for metric: " + metricName);
                return -1;
            }

            int count = ((Integer) defCountObj).intValue();
            for (int i = 0; i < count; i++) {
                Object metricDef = getObjectSafely(metricSetDef, "getDefinition", i);
                if (metricDef != null) {
                    Object name = getObjectSafely(metricDef, "getName");
                    if (name != null && name.toString().equals(metricName)) {
                        return i;
                    }
                }
            }
            logger.warning("Could not find metric definition: " + metricName);
            return -1;
        } catch (Exception e) {
            logger.warning("Error searching for metric index: " + metricName + " - " + e.getMessage());
            return -1;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getSampleList(Object metricSet) throws Exception {
        Method method = metricSet.getClass().getMethod("getSampleList");
        return (List<Object>) method.invoke(metricSet);
    }

    /**
     * Looks up getMetric(int) on the sample's runtime class on every call. A null result counts as
     * 0.0. A result whose class name contains UserLevel is unwrapped through its getValue method.
     * Any other result must be a Number, otherwise the cast throws ClassCastException.
     */
    public static double getMetricValue(Object sample, int metricIndex) throws Exception {
        Method method = sample.getClass().getMethod("getMetric", int.class);
        Object result = method.invoke(sample, metricIndex);

        if (result == null) return 0.0;

        if (result.getClass().getName().contains("UserLevel")) {
            Method getValueMethod = result.getClass().getMethod("getValue");
            Object valueObj = getValueMethod.invoke(result);
            return ((Number) valueObj).doubleValue();
        } else {
            return ((Number) result).doubleValue();
        }
    }

    public static String getWPIMetricName(String uiMetricType) {
        // The input is lower-cased first, so Duration and DURATION both give Avg Page Dur. A null
        // argument throws NullPointerException. An unrecognised label is logged and returns null,
        // which findDefinitionIndex matches to no name.
        switch (uiMetricType.toLowerCase()) {
            case "duration":
                return "Avg Page Dur";
            case "hits/sec":
                return "Hits/sec";
            case "pages/sec":
                return "Pages/second";
            case "cases/min":
                return "Cases/min";
            case "bandwidth":
                return "Bandwidth Out";
            case "failures":
                return "Page Failure Rate";
            default:
                logger.warning("Unknown metric type: " + uiMetricType);
                return null;
        }
    }

    /**
     * Divides by 1,000,000 and multiplies by 8, turning bytes per second into decimal megabits per
     * second. Example: 1,250,000 bytes/sec gives 1.25 × 8 = 10.0.
     */
    public static double convertBandwidthToMbps(double bytesPerSec) {
        return (bytesPerSec / 1_000_000.0) * 8.0;
    }

    /**
     * Unlike getObjectSafely, the parameter types are the arguments' runtime classes, so an
     * Integer argument matches an Integer parameter rather than int. Failures are logged and
     * return null.
     */
    public static Object invokeMethod(Object obj, String methodName, Object... args) {
        try {
            Class<?>[] paramTypes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    paramTypes[i] = args[i].getClass();
                }
            }

            Method method = obj.getClass().getMethod(methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (Exception e) {
            logger.warning("Failed to invoke method " + methodName + ": " + e.getMessage());
            return null;
        }
    }
}
