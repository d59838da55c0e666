/*
 * Holds the values of one named metric for one test result as a list of points, each pairing a
 * user level with a value. Points are appended in call order, with null points skipped and
 * repeated levels allowed, and the list is exposed read-only. Summary methods scan the whole list
 * on every call. ComparisonData reads these points to line up several test results by user level.
 */
package com.peltanor.loadcompare.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 指标数据模型
 * 用于表示单个指标在特定测试结果下的数据
 */
public class MetricData {
    
    private final String metricName;
    private final String metricUnit;
    private final TestResult testResult;
    
    // 按用户数量分组的数据点：userLevel -> value
    private final List<DataPoint> dataPoints;
    
    /**
     * All three arguments are required; a null one throws NullPointerException with the given
     * message.
     */
    public MetricData(String metricName, String metricUnit, TestResult testResult) {
        this.metricName = Objects.requireNonNull(metricName, "Metric name cannot be null");
        this.metricUnit = Objects.requireNonNull(metricUnit, "Metric unit cannot be null");
        this.testResult = Objects.requireNonNull(testResult, "Test result cannot be null");
        this.dataPoints = new ArrayList<>();
    }
    
    public String getMetricName() {
        return metricName;
    }
    
    public String getMetricUnit() {
        return metricUnit;
    }
    
    public TestResult getTestResult() {
        return testResult;
    }
    
    /**
     * A read-only view over the live list, so it reflects later additions, sorts and clear.
     */
    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }
    
    /**
     * 添加数据点
     */
    public void addDataPoint(DataPoint dataPoint) {
        if (dataPoint != null) {
            dataPoints.add(dataPoint);
        }
    }
    
    /**
     * 添加数据点（简化版）
     */
    public void addDataPoint(int userLevel, double value) {
        // Neither level nor value is checked, so negative levels or NaN values are stored as
        // given.
        addDataPoint(new DataPoint(userLevel, value));
    }
    
    /**
     * 获取数据点数量
     */
    public int getDataPointCount() {
        return dataPoints.size();
    }
    
    /**
     * 是否有数据
     */
    public boolean hasData() {
        return !dataPoints.isEmpty();
    }
    
    /**
     * 获取最小值
     */
    public double getMinValue() {
        // An empty list gives NaN for min, max and average; ComparisonData checks hasData before
        // using these for per-test statistics.
        return dataPoints.stream()
                .mapToDouble(DataPoint::getValue)
                .min()
                .orElse(Double.NaN);
    }
    
    /**
     * 获取最大值
     */
    public double getMaxValue() {
        return dataPoints.stream()
                .mapToDouble(DataPoint::getValue)
                .max()
                .orElse(Double.NaN);
    }
    
    /**
     * 获取平均值
     */
    public double getAverageValue() {
        return dataPoints.stream()
                .mapToDouble(DataPoint::getValue)
                .average()
                .orElse(Double.NaN);
    }
    
    /**
     * 获取最小用户数量
     */
    public int getMinUserLevel() {
        // Unlike the value getters, an empty list yields 0 here, which cannot be told apart from a
        // real level of 0.
        return dataPoints.stream()
                .mapToInt(DataPoint::getUserLevel)
                .min()
                .orElse(0);
    }
    
    /**
     * 获取最大用户数量
     */
    public int getMaxUserLevel() {
        return dataPoints.stream()
                .mapToInt(DataPoint::getUserLevel)
                .max()
                .orElse(0);
    }
    
    /**
     * 按用户数量排序数据点
     */
    public void sortByUserLevel() {
        // Sorts the list in place, and List.sort is stable, so points at an equal level keep their
        // insertion order. ComparisonData takes the first point per level, so this order decides
        // which duplicate wins.
        dataPoints.sort((a, b) -> Integer.compare(a.getUserLevel(), b.getUserLevel()));
    }
    
    /**
     * 按值排序数据点
     */
    public void sortByValue() {
        // Double.compare places NaN after every other value and -0.0 before 0.0.
        dataPoints.sort((a, b) -> Double.compare(a.getValue(), b.getValue()));
    }
    
    /**
     * 清空数据
     */
    public void clear() {
        dataPoints.clear();
    }
    
    @Override
    public String toString() {
        return String.format("MetricData[metric='%s', unit='%s', testResult='%s', points=%d]", 
            metricName, metricUnit, testResult.getName(), dataPoints.size());
    }
    
    /**
     * 数据点
     * 表示在特定用户数量下的指标值
     */
    public static class DataPoint {
        private final int userLevel;
        private final double value;
        
        public DataPoint(int userLevel, double value) {
            this.userLevel = userLevel;
            this.value = value;
        }
        
        public int getUserLevel() {
            return userLevel;
        }
        
        public double getValue() {
            return value;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DataPoint dataPoint = (DataPoint) obj;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // stays consistent with the boxed values hashed by Objects.hash.
            return userLevel == dataPoint.userLevel && 
                   Double.compare(dataPoint.value, value) == 0;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(userLevel, value);
        }
        
        @Override
        public String toString() {
            return String.format("DataPoint[userLevel=%d, value=%.2f]", userLevel, value);
        }
    }
}
