/*
 * JUnit 4 tests that give pairs of solid-colour images to SSIMCalculator and check the returned
 * score against loose thresholds rather than exact values. A new calculator is made before each
 * test. Every image comes from createTestImage, so within a pair the images differ only in the
 * fill colour or size the test chooses.
 */
package com.peltanor.loadcompare.ui.charts.comparison;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for SSIMCalculator visual similarity calculations
 */
public class SSIMCalculatorTest {
    
    private SSIMCalculator calculator;
    
    @Before
    public void setUp() {
        // A fresh instance per test means each test starts from its own calculator.
        calculator = new SSIMCalculator();
    }
    
    @Test
    public void testIdenticalImages() {
        BufferedImage image1 = createTestImage(100, 100, Color.RED);
        BufferedImage image2 = createTestImage(100, 100, Color.RED);
        
        double similarity = calculator.calculateSSIM(image1, image2);
        
        // Only a lower bound is asserted, so any score above 0.9 passes.
        Assert.assertTrue("Identical images should have high similarity", similarity > 0.9);
    }
    
    @Test
    public void testDifferentImages() {
        BufferedImage image1 = createTestImage(100, 100, Color.RED);
        BufferedImage image2 = createTestImage(100, 100, Color.BLUE);
        
        double similarity = calculator.calculateSSIM(image1, image2);
        
        // Pure red against pure blue must score below 0.5.
        Assert.assertTrue("Different colored images should have low similarity", similarity < 0.5);
    }
    
    @Test
    public void testSimilarImages() {
        BufferedImage image1 = createTestImage(100, 100, new Color(255, 0, 0)); // Pure red
        BufferedImage image2 = createTestImage(100, 100, new Color(250, 5, 5));  // Slightly different red
        
        double similarity = calculator.calculateSSIM(image1, image2);
        
        // The two reds differ by 5 in each channel, and the test requires a score above 0.7.
        Assert.assertTrue("Similar images should have medium-high similarity", similarity > 0.7);
    }
    
    @Test
    public void testSimpleStructuralSimilarity() {
        BufferedImage image1 = createTestImage(50, 50, Color.GREEN);
        BufferedImage image2 = createTestImage(50, 50, Color.GREEN);
        
        double similarity = calculator.calculateSimpleStructuralSimilarity(image1, image2);
        
        // The simpler measure must give 1.0 within 0.01 for identical images.
        Assert.assertEquals("Identical images should have 1.0 simple similarity", 1.0, similarity, 0.01);
    }
    
    @Test
    public void testSimpleStructuralSimilarityWithTolerance() {
        BufferedImage image1 = createTestImage(50, 50, new Color(100, 100, 100));
        BufferedImage image2 = createTestImage(50, 50, new Color(110, 110, 110)); // 10 units difference
        
        double similarity = calculator.calculateSimpleStructuralSimilarity(image1, image2);
        
        // Each channel differs by 10, and the simple measure must still score above 0.9.
        Assert.assertTrue("Images within tolerance should have high similarity", similarity > 0.9);
    }
    
    /**
     * Passes only if calculateSSIM throws IllegalArgumentException for a 100x100 and a 50x50
     * image; returning any value fails the test.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testDifferentSizedImages() {
        BufferedImage image1 = createTestImage(100, 100, Color.RED);
        BufferedImage image2 = createTestImage(50, 50, Color.RED);
        
        calculator.calculateSSIM(image1, image2);
    }
    
    @Test
    public void testFontToleranceBonus() {
        // Create images with slight differences that might be due to font rendering
        BufferedImage image1 = createTestImage(100, 100, Color.WHITE);
        BufferedImage image2 = createTestImage(100, 100, new Color(240, 240, 240)); // Slight grayscale difference
        
        double standardSSIM = calculator.calculateSSIM(image1, image2);
        double fontTolerantSSIM = calculator.calculateSSIMWithFontTolerance(image1, image2);
        
        // Only the ordering is checked: for the same pair, the font-tolerant score must not be
        // lower than the standard one.
        Assert.assertTrue("Font tolerant SSIM should be >= standard SSIM", fontTolerantSSIM >= standardSSIM);
    }
    
    /**
     * Creates a test image filled with the specified color
     */
    private BufferedImage createTestImage(int width, int height, Color color) {
        // TYPE_INT_RGB has no alpha channel, so every pixel is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setColor(color);
        // Covers the whole image, so every pixel gets the same colour; dispose then releases the
        // Graphics2D.
        g2d.fillRect(0, 0, width, height);
        g2d.dispose();
        return image;
    }
}
