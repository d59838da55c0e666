/*
 * Checks that ChartTheme keeps its palette, colors and fonts fixed while its line, marker, bar and
 * grid styling fields can be changed. setUp builds a fresh theme before each test, so setter calls
 * in one test cannot leak into another. The series color tests trace the index mapping: a negative
 * index returns the first palette entry and any other index wraps modulo the six-entry palette.
 * The color and font setters have empty bodies, so those tests compare each getter's result before
 * and after the setter call.
 */
package com.peltanor.loadcompare.ui.charts.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.graphics.RGB;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for ChartTheme.
 * 
 * Verifies that colors and fonts are fixed while the styling options are configurable.
 */
public class ChartThemeTest {
    
    /**
     * Replaced before every test, so every test starts from the class's default field values.
     */
    private ChartTheme theme;
    
    @Before
    public void setUp() {
        theme = new ChartTheme();
    }
    
    @Test
    public void testSeriesColorReturnsValidColors() {
        // Test all nature colors
        RGB color0 = theme.getSeriesColor(0);
        RGB color1 = theme.getSeriesColor(1);
        // Index 10 exercises wrapping: 10 % 6 = 4 selects the fifth palette entry, (139, 195, 74).
        RGB color10 = theme.getSeriesColor(10);
        
        assertNotNull(color0);
        assertNotNull(color1);
        assertNotNull(color10);
        
        // Verify colors are from nature palette
        assertEquals(new RGB(76, 175, 80), color0);    // Forest green
        assertEquals(new RGB(33, 150, 243), color1);   // Ocean blue
        assertEquals(new RGB(139, 195, 74), color10);  // 10 % 6 = 4, which is grass green
    }
    
    @Test
    public void testDefaultColorsReturnValidColors() {
        assertNotNull(theme.getBackgroundColor());
        assertNotNull(theme.getPlotBackgroundColor());
        assertNotNull(theme.getGridColor());
        assertNotNull(theme.getTitleColor());
        assertNotNull(theme.getLabelColor());
        assertNotNull(theme.getTickColor());
        
        // Verify exact values
        assertEquals(new RGB(255, 255, 255), theme.getBackgroundColor());
        assertEquals(new RGB(248, 248, 248), theme.getPlotBackgroundColor());
        assertEquals(new RGB(224, 224, 224), theme.getGridColor());
        // Title, label and tick colors all return the same constant, so these three checks expect
        // one value, (51, 51, 51).
        assertEquals(new RGB(51, 51, 51), theme.getTitleColor());
        assertEquals(new RGB(51, 51, 51), theme.getLabelColor());
        assertEquals(new RGB(51, 51, 51), theme.getTickColor());
    }
    
    @Test
    public void testDefaultFontsReturnValidValues() {
        assertNotNull(theme.getFontFamily());
        assertNotNull(theme.getFallbackFont());
        // Sizes are fixed constants, so these only guard against a zero or negative constant
        // before the exact checks below.
        assertTrue(theme.getTitleFontSize() > 0);
        assertTrue(theme.getLabelFontSize() > 0);
        assertTrue(theme.getTickFontSize() > 0);
        
        // Verify exact values
        assertEquals("Helvetica", theme.getFontFamily());
        assertEquals("Arial", theme.getFallbackFont());
        assertEquals(14, theme.getTitleFontSize());
        assertEquals(12, theme.getLabelFontSize());
        assertEquals(10, theme.getTickFontSize());
    }
    
    @Test
    public void testDefaultStyling() {
        // The float getter result is widened to double and compared with a tolerance, as is usual
        // for floating-point asserts.
        assertEquals(2.0f, theme.getLineWidth(), 0.01);
        assertEquals(3, theme.getMarkerSize());
        assertTrue(theme.isShowMarkers());
        
        // Test SWTChart-specific defaults
        assertFalse(theme.isGradientBars());
        // 0.2 has no exact binary form, so the default bar spacing is compared within 0.001 rather
        // than exactly.
        assertEquals(0.2, theme.getBarSpacing(), 0.001);
        assertTrue(theme.isShowHorizontalGrid());
        assertFalse(theme.isShowVerticalGrid());
    }
    
    @Test
    public void testSettingColorsHasNoEffect() {
        // Store original values
        RGB originalBg = theme.getBackgroundColor();
        RGB originalTitleColor = theme.getTitleColor();
        
        // Try to change colors
        theme.setBackgroundColor(new RGB(240, 240, 240));
        // RGB equality compares the three components, so this passes as long as setBackgroundColor
        // discards its argument.
        assertEquals(originalBg, theme.getBackgroundColor());
        
        // The title color comes from the shared text constant, which no setter can change.
        theme.setTitleColor(new RGB(100, 100, 100));
        assertEquals(originalTitleColor, theme.getTitleColor());
    }
    
    @Test
    public void testSettingFontsHasNoEffect() {
        // Store original values
        String originalFont = theme.getFontFamily();
        int originalTitleSize = theme.getTitleFontSize();
        
        // Try to change fonts
        theme.setFontFamily("Arial");
        assertEquals(originalFont, theme.getFontFamily());
        
        // 20 would differ from the fixed title size of 14, so an effective setter would make the
        // assertion fail.
        theme.setTitleFontSize(20);
        assertEquals(originalTitleSize, theme.getTitleFontSize());
    }
    
    @Test
    public void testConfigurableStyling() {
        // Test that SWTChart styling can be changed
        theme.setLineWidth(3.0f);
        assertEquals(3.0f, theme.getLineWidth(), 0.01);
        
        theme.setShowMarkers(false);
        assertFalse(theme.isShowMarkers());
        
        // Test SWTChart-specific options
        theme.setShowVerticalGrid(true);
        assertTrue(theme.isShowVerticalGrid());
        
        // 0.5 lies inside the documented 0 to 1 range, but setBarSpacing does not clamp, so
        // out-of-range values would be stored as well.
        theme.setBarSpacing(0.5);
        assertEquals(0.5, theme.getBarSpacing(), 0.001);
    }
    
    @Test
    public void testNegativeSeriesIndex() {
        // Should default to first color for negative index
        RGB color = theme.getSeriesColor(-1);
        assertNotNull(color);
        assertEquals(new RGB(76, 175, 80), color);
    }
    
    @Test
    public void testColorCycling() {
        // After 6 colors, should cycle back
        RGB color6 = theme.getSeriesColor(6);
        RGB color7 = theme.getSeriesColor(7);
        
        assertEquals(new RGB(76, 175, 80), color6);  // Should be first color
        assertEquals(new RGB(33, 150, 243), color7); // Should be second color
    }
}
