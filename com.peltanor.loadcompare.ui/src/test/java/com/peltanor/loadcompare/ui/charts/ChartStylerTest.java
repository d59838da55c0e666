package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.Before;
import org.junit.Test;

/**
 * Test styling modernes des graphiques JFreeChart
 */
public class ChartStylerTest {
    
    /**
     * Each test gets a fresh styler and fresh charts from setUp, because the styling calls modify
     * the charts in place.
     */
    private ChartStyler chartStyler;
    private JFreeChart lineChart;
    private JFreeChart barChart;
    
    @Before
    public void setUp() {
        chartStyler = new ChartStyler();
        
        // Créer des graphiques de test
        lineChart = createSampleLineChart();
        barChart = createSampleBarChart();
    }
    
    @Test
    public void testApplyModernStylingToLineChart() {
        // Appliquer le styling moderne
        chartStyler.applyModernStyling(lineChart);
        
        // Vérifier les propriétés générales du graphique
        assertEquals(Color.WHITE, lineChart.getBackgroundPaint());
        assertFalse(lineChart.isBorderVisible());
        assertTrue(lineChart.getAntiAlias());
        
        // Vérifier les propriétés du plot
        XYPlot plot = (XYPlot) lineChart.getPlot();
        assertEquals(Color.WHITE, plot.getBackgroundPaint());
        assertFalse(plot.isOutlineVisible());
        assertFalse(plot.isDomainGridlinesVisible());
        assertTrue(plot.isRangeGridlinesVisible());
        // Only range gridlines are expected, drawn in light grey (240, 240, 240); domain gridlines
        // are hidden.
        assertEquals(new Color(240, 240, 240), plot.getRangeGridlinePaint());
    }
    
    @Test
    public void testApplyModernStylingToBarChart() {
        // Appliquer le styling moderne
        chartStyler.applyModernStyling(barChart);
        
        // Vérifier les propriétés générales
        assertEquals(Color.WHITE, barChart.getBackgroundPaint());
        assertFalse(barChart.isBorderVisible());
        assertTrue(barChart.getAntiAlias());
        
        // Vérifier les propriétés du plot
        CategoryPlot plot = (CategoryPlot) barChart.getPlot();
        assertEquals(Color.WHITE, plot.getBackgroundPaint());
        assertFalse(plot.isOutlineVisible());
    }
    
    @Test
    public void testGetModernColorPalette() {
        Color[] palette = chartStyler.getModernColorPalette();
        
        assertNotNull(palette);
        // The palette is pinned at exactly 10 colours, with indices 0, 1 and 4 at exact RGB
        // values, so reordering or resizing it breaks this test.
        assertEquals(10, palette.length);
        
        // Vérifier les premières couleurs de la palette
        assertEquals(new Color(90, 130, 126), palette[0]);
        assertEquals(new Color(132, 174, 146), palette[1]);
        assertEquals(new Color(254, 93, 38), palette[4]); // Orange principal
    }
    
    @Test
    public void testCreateChartFont() {
        Font font12 = chartStyler.createChartFont(12);
        Font font14 = chartStyler.createChartFont(14);
        
        assertNotNull(font12);
        assertNotNull(font14);
        assertEquals(12, font12.getSize());
        assertEquals(14, font14.getSize());
        
        // Vérifier que c'est une police Inter ou sans-serif de fallback
        String fontFamily = font12.getFamily();
        // The family depends on the fonts installed on the machine, so Inter and both fallbacks
        // are accepted; only the point size is checked exactly.
        assertTrue("Font should be Inter, Arial, or SansSerif", 
                   fontFamily.equals("Inter") || fontFamily.equals("Arial") || fontFamily.equals("SansSerif"));
    }
    
    @Test
    public void testStyleLineChart() {
        // Appliquer le styling via la méthode de convenance
        JFreeChart styledChart = chartStyler.styleLineChart(lineChart);
        
        assertNotNull(styledChart);
        // The convenience methods style the chart passed in and return it rather than building a
        // new one.
        assertEquals(lineChart, styledChart); // Doit retourner le même graphique (modifié)
        
        // Vérifier que les propriétés ont été modifiées (les axes x et y sont masqués)
        XYPlot plot = (XYPlot) styledChart.getPlot();
        // Hidden axis lines are only checked after styleLineChart or styleBarChart, not after
        // applyModernStyling alone.
        assertFalse(plot.getDomainAxis().isAxisLineVisible());
        assertFalse(plot.getRangeAxis().isAxisLineVisible());
    }
    
    @Test
    public void testStyleBarChart() {
        // Appliquer le styling via la méthode de convenance
        JFreeChart styledChart = chartStyler.styleBarChart(barChart);
        
        assertNotNull(styledChart);
        assertEquals(barChart, styledChart); // Doit retourner le même graphique (modifié)
        
        // Vérifier que les propriétés ont été modifiées (les axes x et y sont masqués)
        CategoryPlot plot = (CategoryPlot) styledChart.getPlot();
        assertFalse(plot.getDomainAxis().isAxisLineVisible());
        assertFalse(plot.getRangeAxis().isAxisLineVisible());
    }
    
    @Test
    public void testDisableGradients() {
        // Créer un graphique bar avec styling
        chartStyler.styleBarChart(barChart);
        
        CategoryPlot plot = (CategoryPlot) barChart.getPlot();
        
        // Vérifier que le renderer a été configuré pour éviter les gradients
        // (difficile à tester directement, mais on peut vérifier la configuration)
        assertNotNull(plot.getRenderer());
    }
    
    @Test
    public void testChartPadding() {
        // Vérifier que le padding est conceptuellement appliqué
        // (JFreeChart gère le padding internement, mais on peut tester la configuration)
        chartStyler.applyModernStyling(lineChart);
        
        // Le padding est appliqué mais difficile à vérifier directement via l'API
        // On peut au moins vérifier que le graphique n'a pas d'erreur
        assertNotNull(lineChart);
    }
    
    // === MÉTHODES UTILITAIRES ===
    
    private JFreeChart createSampleLineChart() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        // Fully qualified because this package has its own ChartFactory class. The empty dataset
        // checks that styling works on a plot with no series. The factory builds an XYPlot, which
        // the casts above rely on. The flags are legend, tooltips and URLs.
        return org.jfree.chart.ChartFactory.createXYLineChart(
            "Test Line Chart",
            "X Axis",
            "Y Axis",
            dataset,
            PlotOrientation.VERTICAL,
            true, true, false
        );
    }
    
    private JFreeChart createSampleBarChart() {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // The bar chart factory builds a CategoryPlot, which the casts in the bar chart tests rely
        // on; the dataset is likewise empty.
        return org.jfree.chart.ChartFactory.createBarChart(
            "Test Bar Chart",
            "Category",
            "Value",
            dataset,
            PlotOrientation.VERTICAL,
            true, true, false
        );
    }
}
