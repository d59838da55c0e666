/*
 * Holds the display settings for one chart as an immutable value. The only way to get one is
 * Builder.build, which passes the Builder to the private constructor; the constructor copies every
 * Builder field, and the class then offers getters but no setters. The Builder starts from its own
 * defaults: line type, empty title and axis labels, legend, tooltips, grid and anti-aliasing on,
 * and zoom off. Each fluent setter overwrites one field and returns the same Builder, so calls can
 * be chained in any order.
 */
package com.peltanor.loadcompare.ui.charts.core;

/**
 * Configuration class for chart creation and rendering with builder pattern support.
 */
public class ChartConfig {
    
    /**
     * Each constant carries a readable name that getDisplayName returns unchanged, e.g.
     * CLUSTERED_BAR gives "Clustered Bar Chart".
     */
    public enum ChartType {
        LINE("Line Chart"),
        BAR("Bar Chart"),
        CLUSTERED_BAR("Clustered Bar Chart"),
        SCATTER("Scatter Plot"),
        PIE("Pie Chart");
        
        private final String displayName;
        
        ChartType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private ChartType type;
    private String title;
    private String xAxisLabel;
    private String yAxisLabel;
    /**
     * The constructor always replaces these initial values, so the defaults that take effect are
     * the Builder's.
     */
    private boolean showLegend = true;
    private boolean showTooltips = true;
    private boolean showGrid = true;
    private boolean antiAlias = true;
    private boolean enableZoom = false;

    
    /**
     * Takes the Builder's values at build time, so later calls on the same Builder change only
     * configs built afterwards; one Builder can produce several variants.
     */
    private ChartConfig(Builder builder) {
        this.type = builder.type;
        this.title = builder.title;
        this.xAxisLabel = builder.xAxisLabel;
        this.yAxisLabel = builder.yAxisLabel;
        this.showLegend = builder.showLegend;
        this.showTooltips = builder.showTooltips;
        this.showGrid = builder.showGrid;
        this.antiAlias = builder.antiAlias;
        this.enableZoom = builder.enableZoom;
    }
    
    public ChartType getType() {
        return type;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getXAxisLabel() {
        return xAxisLabel;
    }
    
    public String getYAxisLabel() {
        return yAxisLabel;
    }
    
    public boolean isShowLegend() {
        return showLegend;
    }
    
    public boolean isShowTooltips() {
        return showTooltips;
    }
    
    public boolean isShowGrid() {
        return showGrid;
    }
    
    public boolean isAntiAlias() {
        return antiAlias;
    }
    
    public boolean isEnableZoom() {
        return enableZoom;
    }
    
    public static class Builder {
        /**
         * Used when the no-argument constructor is chosen. No setter checks for null, so
         * type(null) yields a config whose getType returns null.
         */
        private ChartType type = ChartType.LINE;
        /**
         * Empty strings rather than null, so the title and labels can be read without a null check
         * unless a setter was given null.
         */
        private String title = "";
        private String xAxisLabel = "";
        private String yAxisLabel = "";
        private boolean showLegend = true;
        private boolean showTooltips = true;
        private boolean showGrid = true;
        private boolean antiAlias = true;
        private boolean enableZoom = false;
        
        public Builder() {
        }
        
        public Builder(ChartType type) {
            this.type = type;
        }
        
        public Builder type(ChartType type) {
            this.type = type;
            return this;
        }
        
        public Builder title(String title) {
            this.title = title;
            return this;
        }
        
        public Builder xAxisLabel(String label) {
            this.xAxisLabel = label;
            return this;
        }
        
        public Builder yAxisLabel(String label) {
            this.yAxisLabel = label;
            return this;
        }
        
        public Builder showLegend(boolean show) {
            this.showLegend = show;
            return this;
        }
        
        public Builder showTooltips(boolean show) {
            this.showTooltips = show;
            return this;
        }
        
        public Builder showGrid(boolean show) {
            this.showGrid = show;
            return this;
        }
        
        public Builder antiAlias(boolean enable) {
            this.antiAlias = enable;
            return this;
        }
        
        public Builder enableZoom(boolean enable) {
            this.enableZoom = enable;
            return this;
        }
        
        /**
         * Each call creates a new config and leaves the Builder usable.
         */
        public ChartConfig build() {
            return new ChartConfig(this);
        }
    }
}
