/*
 * Compares two images of equal size in three ways, and all three call checkSameSize first.
 * calculateSSIM tiles the images into windows, gets each window's SSIM from running sums in
 * windowSSIM, and averages the windows with equal weight whatever their size.
 * calculateSimpleStructuralSimilarity counts pixels that match within the tolerance, and
 * calculateSSIMWithFontTolerance blends the two scores. Pixels are read with getRGB and only bits
 * 16–23, 8–15 and 0–7 are used, so alpha never counts.
 */
package com.peltanor.loadcompare.ui.charts.comparison;

import java.awt.image.BufferedImage;

/**
 * Visual similarity of two rendered charts of the same size.
 * 
 * <p>calculateSSIM computes the structural similarity index (SSIM) over 8 x 8 pixel windows and
 * averages it over all windows. Within a window the red, green and blue samples of every pixel
 * are pooled into one signal, so a change of hue lowers the structure term even where the
 * brightness stays the same. The result is 1.0 for identical images and falls towards 0 (or
 * below) as they differ.</p>
 */
public class SSIMCalculator {
    
    /** Window edge in pixels; windows at the right and bottom edge may be smaller. */
    private static final int WINDOW_SIZE = 8;
    
    /** Dynamic range of one colour channel. */
    private static final double L = 255.0;
    
    /** Stabilising constants of the SSIM formula, C1 = (0.01 L)^2 and C2 = (0.03 L)^2. */
    private static final double C1 = (0.01 * L) * (0.01 * L);
    private static final double C2 = (0.03 * L) * (0.03 * L);
    
    /**
     * Largest per-channel difference (out of 255) at which two pixels still count as matching in
     * the simple structural similarity, about 6 % of the range.
     */
    private static final int PIXEL_TOLERANCE = 16;
    
    /**
     * Share of the remaining gap to 1.0 that calculateSSIMWithFontTolerance closes for pixels
     * that match within the tolerance.
     */
    private static final double FONT_TOLERANCE_WEIGHT = 0.5;
    
    /**
     * Calculate the mean SSIM of two images.
     * 
     * @param image1 first image
     * @param image2 second image, same size as the first
     * @return the mean SSIM, 1.0 for identical images
     * @throws IllegalArgumentException if the images differ in size
     */
    public double calculateSSIM(BufferedImage image1, BufferedImage image2) {
        checkSameSize(image1, image2);
        
        int width = image1.getWidth();
        int height = image1.getHeight();
        double sum = 0.0;
        int windows = 0;
        
        // For a 20 x 10 image, the windows start at x 0, 8 and 16 (widths 8, 8 and 4) and at y 0
        // and 8 (heights 8 and 2). That makes 6 windows, and the 4 x 2 corner window weighs as
        // much as a full one.
        for (int y = 0; y < height; y += WINDOW_SIZE) {
            for (int x = 0; x < width; x += WINDOW_SIZE) {
                int w = Math.min(WINDOW_SIZE, width - x);
                int h = Math.min(WINDOW_SIZE, height - y);
                sum += windowSSIM(image1, image2, x, y, w, h);
                windows++;
            }
        }
        
        // An image with zero width or height has no windows and scores 1.0 instead of 0/0.
        return windows > 0 ? sum / windows : 1.0;
    }
    
    /**
     * Calculate SSIM with a bonus for small pixel differences such as those from font
     * anti-aliasing: the gap between the SSIM and 1.0 is narrowed in proportion to the share of
     * pixels that match within the tolerance. The result is never below calculateSSIM.
     * 
     * @param image1 first image
     * @param image2 second image, same size as the first
     * @return the font-tolerant similarity, at most 1.0
     * @throws IllegalArgumentException if the images differ in size
     */
    public double calculateSSIMWithFontTolerance(BufferedImage image1, BufferedImage image2) {
        double ssim = calculateSSIM(image1, image2);
        double matching = calculateSimpleStructuralSimilarity(image1, image2);
        // For example, SSIM 0.6 with 80 % of pixels matching gives 0.6 + 0.4 × 0.8 × 0.5 = 0.76.
        // At most half the gap to 1.0 is closed, even when every pixel matches.
        return ssim + (1.0 - ssim) * matching * FONT_TOLERANCE_WEIGHT;
    }
    
    /**
     * Calculate the share of pixels whose red, green and blue values each differ by no more than
     * the pixel tolerance.
     * 
     * @param image1 first image
     * @param image2 second image, same size as the first
     * @return a value from 0.0 (no pixel matches) to 1.0 (all pixels match)
     * @throws IllegalArgumentException if the images differ in size
     */
    public double calculateSimpleStructuralSimilarity(BufferedImage image1, BufferedImage image2) {
        checkSameSize(image1, image2);
        
        int width = image1.getWidth();
        int height = image1.getHeight();
        // width × height is computed as a long, so very large images do not overflow int.
        long total = (long) width * height;
        if (total == 0) {
            return 1.0;
        }
        
        long matching = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb1 = image1.getRGB(x, y);
                int rgb2 = image2.getRGB(x, y);
                // Shifts 16, 8 and 0 select red, green and blue, and all three must be within the
                // tolerance. A pixel that differs by 17 in blue alone does not match.
                if (channelDiff(rgb1, rgb2, 16) <= PIXEL_TOLERANCE
                        && channelDiff(rgb1, rgb2, 8) <= PIXEL_TOLERANCE
                        && channelDiff(rgb1, rgb2, 0) <= PIXEL_TOLERANCE) {
                    matching++;
                }
            }
        }
        
        return (double) matching / total;
    }
    
    /**
     * SSIM of one window, with the three channel samples of each pixel pooled.
     */
    private double windowSSIM(BufferedImage image1, BufferedImage image2, int x0, int y0, int w, int h) {
        // n counts samples, three per pixel, so an 8 x 8 window pools 192 values into one mean and
        // variance.
        int n = w * h * 3;
        double sum1 = 0.0;
        double sum2 = 0.0;
        double sumSq1 = 0.0;
        double sumSq2 = 0.0;
        double sumProd = 0.0;
        
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int rgb1 = image1.getRGB(x, y);
                int rgb2 = image2.getRGB(x, y);
                for (int shift = 16; shift >= 0; shift -= 8) {
                    double a = (rgb1 >> shift) & 0xFF;
                    double b = (rgb2 >> shift) & 0xFF;
                    sum1 += a;
                    sum2 += b;
                    sumSq1 += a * a;
                    sumSq2 += b * b;
                    sumProd += a * b;
                }
            }
        }
        
        double mean1 = sum1 / n;
        double mean2 = sum2 / n;
        // These are population moments (divided by n), computed as the mean of squares minus the
        // squared mean, from the sums above.
        double var1 = sumSq1 / n - mean1 * mean1;
        double var2 = sumSq2 / n - mean2 * mean2;
        double cov = sumProd / n - mean1 * mean2;
        
        // Identical windows make the numerator equal the denominator, giving 1.0. C1 and C2 keep
        // flat windows defined: two all-black windows score C1·C2 / (C1·C2) = 1. A flat black
        // window against a flat white one scores C1 / (65025 + C1), about 0.0001.
        return ((2 * mean1 * mean2 + C1) * (2 * cov + C2))
            / ((mean1 * mean1 + mean2 * mean2 + C1) * (var1 + var2 + C2));
    }
    
    private static int channelDiff(int rgb1, int rgb2, int shift) {
        return Math.abs(((rgb1 >> shift) & 0xFF) - ((rgb2 >> shift) & 0xFF));
    }
    
    private static void checkSameSize(BufferedImage image1, BufferedImage image2) {
        // Both sizes go into the message, for example "Images must have the same size: 800x600 vs
        // 640x480".
        if (image1.getWidth() != image2.getWidth() || image1.getHeight() != image2.getHeight()) {
            throw new IllegalArgumentException("Images must have the same size: "
                + image1.getWidth() + "x" + image1.getHeight() + " vs "
                + image2.getWidth() + "x" + image2.getHeight());
        }
    }
}
