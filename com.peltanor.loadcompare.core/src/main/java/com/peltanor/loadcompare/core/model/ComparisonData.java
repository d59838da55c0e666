/*
 * Builds chart-ready data for one metric across several test results. MetricData for each test
 * result is registered through addMetricData, and every registration rebuilds the ComparisonPoint
 * list: one point per distinct user level, holding the values of those test results that have a
 * point at that level. Test results act as map keys, so lookups depend on TestResult equality and
 * hashing. Only test results passed to the constructor appear in points and per-test statistics;
 * metric data for others is stored and counted in overall statistics but never placed in a point.
 */
package com.peltanor.loadcompare.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 比对数据模型
 * 用于图表显示的核心数据结构,支持多个TestResult的比对
 */
public class ComparisonData {
    
    private final String metricName;
    private final String metricUnit;
    private final List<TestResult> testResults;
    private final Map<TestResult, MetricData> metricDataByTest;
    
    // 按用户数量分组的数据点,方便图表显示
    private final List<ComparisonPoint> comparisonPoints;
    
    /**
     * Name and unit must be non-null. A null test-result list becomes empty. The list is copied,
     * so later changes to the caller's list do not alter which tests appear in points.
     */
    public ComparisonData(String metricName, String metricUnit, List<TestResult> testResults) {
        this.metricName = Objects.requireNonNull(metricName, "Metric name cannot be null");
        this.metricUnit = Objects.requireNonNull(metricUnit, "Metric unit cannot be null");
        this.testResults = new ArrayList<>(testResults != null ? testResults : Collections.emptyList());
        this.metricDataByTest = new HashMap<>();
        this.comparisonPoints = new ArrayList<>();
    }
    
    public String getMetricName() {
        return metricName;
    }
    
    public String getMetricUnit() {
        return metricUnit;
    }
    
    public List<TestResult> getTestResults() {
        return Collections.unmodifiableList(testResults);
    }
    
    /**
     * 添加指定测试结果的指标数据
     */
    public void addMetricData(TestResult testResult, MetricData metricData) {
        // Null arguments are ignored without error. Data for a test already present replaces its
        // earlier MetricData. Each call rebuilds all points, costing roughly levels × tests ×
        // points, so loading many tests repeats this work every time.
        if (testResult != null && metricData != null) {
            metricDataByTest.put(testResult, metricData);
            // 重新构建比对点
            updateComparisonPoints();
        }
    }
    
    /**
     * 获取指定测试结果的指标数据
     */
    public MetricData getMetricData(TestResult testResult) {
        return metricDataByTest.get(testResult);
    }
    
    /**
     * 获取所有指标数据
     */
    public Map<TestResult, MetricData> getAllMetricData() {
        return Collections.unmodifiableMap(metricDataByTest);
    }
    
    /**
     * 获取比对数据点
     */
    public List<ComparisonPoint> getComparisonPoints() {
        return Collections.unmodifiableList(comparisonPoints);
    }
    
    /**
     * 获取测试结果数量
     */
    public int getTestResultCount() {
        return testResults.size();
    }
    
    /**
     * 是否有数据
     */
    public boolean hasData() {
        // Can be false even when metric data is present, if none of the constructor's test results
        // has any points.
        return !metricDataByTest.isEmpty() && !comparisonPoints.isEmpty();
    }
    
    /**
     * 获取所有用户数量(X轴数据)
     */
    public List<Integer> getAllUserLevels() {
        // Points are already built in ascending level order with one point per level, so distinct
        // and sorted only reaffirm that order.
        return comparisonPoints.stream()
                .map(ComparisonPoint::getUserLevel)
                .distinct()
                .sorted()
                .toList();
    }
    
    /**
     * 获取指定用户数量对应的所有测试结果值
     */
    public ComparisonPoint getComparisonPoint(int userLevel) {
        // Linear search. Returns null when no point exists for the level, for example a level
        // found only in a test not given to the constructor.
        return comparisonPoints.stream()
                .filter(point -> point.getUserLevel() == userLevel)
                .findFirst()
                .orElse(null);
    }
    
    /**
     * 更新比对点数据
     */
    private void updateComparisonPoints() {
        // Clearing first keeps points from earlier data from surviving a rebuild.
        comparisonPoints.clear();
        
        if (metricDataByTest.isEmpty()) {
            return;
        }
        
        // 获取所有用户数量
        List<Integer> allUserLevels = metricDataByTest.values().stream()
                .flatMap(metricData -> metricData.getDataPoints().stream())
                .map(MetricData.DataPoint::getUserLevel)
                .distinct()
                .sorted()
                .toList();
        
        // 为每个用户数量创建比对点
        for (int userLevel : allUserLevels) {
            // Example: test A has (10, 1.5) and (20, 2.0), and test B has (20, 3.0); level 10
            // yields {A=1.5} and level 20 yields {A=2.0, B=3.0}.
            Map<TestResult, Double> valuesByTest = new HashMap<>();
            
            for (TestResult testResult : testResults) {
                MetricData metricData = metricDataByTest.get(testResult);
                if (metricData != null) {
                    // If one MetricData holds several points at the same level, only the first in
                    // its list order is used.
                    metricData.getDataPoints().stream()
                            .filter(point -> point.getUserLevel() == userLevel)
                            .findFirst()
                            .ifPresent(point -> valuesByTest.put(testResult, point.getValue()));
                }
            }
            
            // A level where none of the constructor's tests has a value gets no point.
            if (!valuesByTest.isEmpty()) {
                comparisonPoints.add(new ComparisonPoint(userLevel, valuesByTest));
            }
        }
    }
    
    /**
     * 计算统计信息
     */
    public Map<String, Double> calculateStatistics() {
        // Keys are each test result's name followed by _min, _max or _avg, plus overall_min,
        // overall_max and overall_avg across all values.
        Map<String, Double> stats = new HashMap<>();
        
        // Returns an empty map when there are no points, even if metric data exists.
        if (comparisonPoints.isEmpty()) {
            return stats;
        }
        
        // 为每个测试结果计算统计信息
        for (TestResult testResult : testResults) {
            MetricData metricData = metricDataByTest.get(testResult);
            if (metricData != null && metricData.hasData()) {
                // Two test results with the same name share a prefix, so the later one in list
                // order overwrites the earlier entries.
                String prefix = testResult.getName() + "_";
                stats.put(prefix + "min", metricData.getMinValue());
                stats.put(prefix + "max", metricData.getMaxValue());
                stats.put(prefix + "avg", metricData.getAverageValue());
            }
        }
        
        // 全局统计信息
        List<Double> allValues = metricDataByTest.values().stream()
                .flatMap(metricData -> metricData.getDataPoints().stream())
                .map(MetricData.DataPoint::getValue)
                .toList();
        
        if (!allValues.isEmpty()) {
            // The overall values pool every point of every registered MetricData, so a test with
            // more points weighs more in overall_avg. Example: A=[1, 2] and B=[6] give overall_avg
            // 3.0, not the 4.25 average of the per-test averages.
            stats.put("overall_min", allValues.stream().mapToDouble(Double::doubleValue).min().orElse(Double.NaN));
            stats.put("overall_max", allValues.stream().mapToDouble(Double::doubleValue).max().orElse(Double.NaN));
            stats.put("overall_avg", allValues.stream().mapToDouble(Double::doubleValue).average().orElse(Double.NaN));
        }
        
        return stats;
    }
    
    @Override
    public String toString() {
        return String.format("ComparisonData[metric='%s', unit='%s', testResults=%d, points=%d]", 
            metricName, metricUnit, testResults.size(), comparisonPoints.size());
    }
    
    /**
     * 比对数据点
     * 包含指定用户数量下所有测试结果的值
     */
    public static class ComparisonPoint {
        private final int userLevel;
        private final Map<TestResult, Double> valuesByTest;
        
        public ComparisonPoint(int userLevel, Map<TestResult, Double> valuesByTest) {
            this.userLevel = userLevel;
            // Copies the given map so later reuse of the caller's map cannot change the point;
            // null becomes empty.
            this.valuesByTest = new HashMap<>(valuesByTest != null ? valuesByTest : Collections.emptyMap());
        }
        
        public int getUserLevel() {
            return userLevel;
        }
        
        public Map<TestResult, Double> getValuesByTest() {
            return Collections.unmodifiableMap(valuesByTest);
        }
        
        /**
         * 获取指定测试结果的值
         */
        public Double getValue(TestResult testResult) {
            return valuesByTest.get(testResult);
        }
        
        /**
         * 获取所有值
         */
        public List<Double> getAllValues() {
            // Returns a fresh list in HashMap iteration order, which is not tied to the order of
            // the test-result list.
            return new ArrayList<>(valuesByTest.values());
        }
        
        /**
         * 获取数据点数量
         */
        public int getDataCount() {
            return valuesByTest.size();
        }
        
        /**
         * 是否包含指定测试结果的数据
         */
        public boolean hasData(TestResult testResult) {
            return valuesByTest.containsKey(testResult);
        }
        
        @Override
        public String toString() {
            return String.format("ComparisonPoint[userLevel=%d, dataCount=%d]", userLevel, valuesByTest.size());
        }
    }
}
