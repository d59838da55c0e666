/*
 * Holds one chart as a plain mutable tree: a ChartDataDTO owns its ChartSeriesDTO list, and each
 * series owns its ChartPointDTO list, both filled by appending in call order. Title and chart type
 * are fixed at construction, while the axis labels can be set later and stay null until then.
 */
package com.peltanor.reporting.api.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of one chart: its title, type, axis labels and series.
 */
public class ChartDataDTO {

    private final String title;
    private final String chartType;
    private String xAxisLabel;
    private String yAxisLabel;
    /**
     * Series keep the order in which addSeries was called.
     */
    private final List<ChartSeriesDTO> series = new ArrayList<>();

    public ChartDataDTO(String title, String chartType) {
        this.title = title;
        this.chartType = chartType;
    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public void addSeries(ChartSeriesDTO chartSeries) {
        series.add(chartSeries);
    }

    /**
     * One named series of points.
     */
    public static class ChartSeriesDTO {

        private final String name;
        private final List<ChartPointDTO> data = new ArrayList<>();

        public ChartSeriesDTO(String name) {
            this.name = name;
        }

        /**
         * Returns the live list rather than a copy, so points added through it belong to the
         * series just as with addDataPoint.
         */
        public List<ChartPointDTO> getData() {
            return data;
        }

        public void addDataPoint(ChartPointDTO point) {
            data.add(point);
        }
    }

    /**
     * One x/y point of a series.
     */
    public static class ChartPointDTO {

        private final double x;
        private final double y;

        public ChartPointDTO(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
