/*
 * Holds the data for one chart: named series in insertion order, a chart-wide list of distinct
 * category names, an optional unit and a chart type. A Series is a growable list of immutable
 * DataPoints with its own category list. Callers either build a Series and register it under a
 * name, or let addSeries(name) create and register one and then add points to the returned
 * instance, which is the one held in the map. Getters return fresh copies of the lists and the
 * map, but the Series objects inside those copies are shared.
 */
package com.peltanor.loadcompare.ui.charts.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for chart data supporting multiple series.
 */
public class ChartData {
    
    /**
     * getAllSeries and getSeriesNames keep the order the series were added in. Adding under an
     * existing name replaces that series.
     */
    private final Map<String, Series> seriesMap = new LinkedHashMap<>();
    /**
     * Null until setDataUnit is called; clear leaves it unchanged.
     */
    private String dataUnit;
    private ChartConfig.ChartType chartType;
    /**
     * Chart-wide list without duplicates, kept apart from each Series's own categories; clear does
     * not empty it.
     */
    private final List<String> categories = new ArrayList<>();
    
    /**
     * The key is the name given here, not series.getName(), so the two may differ. Re-adding under
     * a key keeps that key's first position in the order.
     */
    public void addSeries(String name, Series series) {
        seriesMap.put(name, series);
    }
    
    /**
     * Add a series with the given name.
     *
     * @param name The name of the series
     * @return The added series
     */
    public Series addSeries(String name) {
        Series series = new Series(name);
        seriesMap.put(name, series);
        return series;
    }
    
    public Series getSeries(String name) {
        return seriesMap.get(name);
    }
    
    /**
     * Copies into a HashMap, so iteration order is not the insertion order that getAllSeries and
     * getSeriesNames keep.
     */
    public Map<String, Series> getAllSeriesMap() {
        return new HashMap<>(seriesMap);
    }
    
    public List<Series> getAllSeries() {
        return new ArrayList<>(seriesMap.values());
    }
    
    public List<String> getSeriesNames() {
        return new ArrayList<>(seriesMap.keySet());
    }
    
    /**
     * Removes only the series; categories, unit and chart type remain.
     */
    public void clear() {
        seriesMap.clear();
    }
    
    public String getDataUnit() {
        return dataUnit;
    }
    
    public void setDataUnit(String unit) {
        this.dataUnit = unit;
    }
    
    public ChartConfig.ChartType getChartType() {
        return chartType;
    }
    
    public void setChartType(ChartConfig.ChartType chartType) {
        this.chartType = chartType;
    }
    
    public void addCategory(String category) {
        // contains scans the list, so each call is linear in the category count; a repeated name
        // is ignored and keeps its first position.
        if (!categories.contains(category)) {
            categories.add(category);
        }
    }
    
    public java.util.List<String> getCategories() {
        return new java.util.ArrayList<>(categories);
    }
    
    /**
     * Represents a single data series with multiple data points.
     */
    public static class Series {
        private final String name;
        private final List<DataPoint> points;
        private final List<String> categories;
        /**
         * Free-form string, null until setColor is called; nothing here parses or checks it.
         */
        private String color; // Optional color hint
        
        public Series(String name) {
            this.name = name;
            this.points = new ArrayList<>();
            this.categories = new ArrayList<>();
        }
        
        public String getName() {
            return name;
        }
        
        public void addPoint(double x, double y) {
            points.add(new DataPoint(x, y));
        }
        
        public void addPoint(double x, double y, String label) {
            points.add(new DataPoint(x, y, label));
        }
        
        public List<DataPoint> getPoints() {
            return new ArrayList<>(points);
        }
        
        /**
         * Values come out in the order the points were added, index-aligned with getYValues.
         */
        public double[] getXValues() {
            return points.stream().mapToDouble(DataPoint::getX).toArray();
        }
        
        public double[] getYValues() {
            return points.stream().mapToDouble(DataPoint::getY).toArray();
        }
        
        public int getPointCount() {
            return points.size();
        }
        
        /**
         * Empties the points only; the category list stays, so addCategoryValue keeps reusing the
         * old indices.
         */
        public void clear() {
            points.clear();
        }
        
        public String getColor() {
            return color;
        }
        
        public void setColor(String color) {
            this.color = color;
        }
        
        /**
         * Appends without a duplicate check, unlike addCategoryValue, which looks the name up
         * first.
         */
        public void addCategory(String category) {
            categories.add(category);
        }
        
        public String[] getCategories() {
            return categories.toArray(new String[0]);
        }
        
        public boolean hasCategories() {
            return !categories.isEmpty();
        }
        
        /**
         * Stores the value as a point whose x is the category's position in this series' list and
         * whose label is the name. Example: "A"=5, "B"=7, then "A"=3 gives (0,5,"A"), (1,7,"B"),
         * (0,3,"A"), so one category can hold several points.
         */
        public void addCategoryValue(String category, double value) {
            int index = categories.indexOf(category);
            if (index < 0) {
                categories.add(category);
                index = categories.size() - 1;
            }
            addPoint(index, value, category);
        }
    }
    
    /**
     * Represents a single data point with x, y coordinates and optional label.
     */
    public static class DataPoint {
        private final double x;
        private final double y;
        private final String label;
        
        public DataPoint(double x, double y) {
            this(x, y, null);
        }
        
        public DataPoint(double x, double y, String label) {
            this.x = x;
            this.y = y;
            this.label = label;
        }
        
        public double getX() {
            return x;
        }
        
        public double getY() {
            return y;
        }
        
        public String getLabel() {
            return label;
        }
        
        @Override
        public String toString() {
            // A label, when present, wins over the coordinates. Otherwise String.format prints two
            // decimals in the default locale, e.g. (1.5, 2.5) gives "(1.50, 2.50)".
            return label != null ? label : String.format("(%.2f, %.2f)", x, y);
        }
    }
}
