/*
 * Holds the settings in one mutable object passed to ChartExporter.exportWithSettings. Every
 * setter stores its value as given, with no range or null checks.
 */
package com.peltanor.loadcompare.ui.charts;

/**
 * Settings for ChartExporter.exportWithSettings: image format, size, JPEG quality and
 * anti-aliasing.
 */
public class ChartExportSettings {
    
    /**
     * Defaults: 800 x 600 PNG, JPEG quality 0.9 (the default of ChartExporter.exportToJPEG), and
     * anti-aliasing on.
     */
    private String format = "png";
    private int width = 800;
    private int height = 600;
    private float quality = 0.9f;
    /**
     * It is final and has no setter, so anti-aliasing always reads true, unlike the other
     * settings.
     */
    private final boolean antiAlias = true;
    
    public String getFormat() {
        return format;
    }
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
    
    public int getHeight() {
        return height;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * JPEG quality from 0.0 to 1.0; other formats ignore it.
     */
    public float getQuality() {
        return quality;
    }
    
    public void setQuality(float quality) {
        this.quality = quality;
    }
    
    public boolean isAntiAlias() {
        return antiAlias;
    }
}
