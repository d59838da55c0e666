package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.ui.managers.ChartManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Helper class for chart creation and styling operations.
 */
public class ChartCreationHelper {

    /**
     * Create a chart panel in an SWT composite using SWT_AWT bridge.
     */
    public static void createChartInSWTComposite(Composite swtComposite, JFreeChart chart, Dimension preferredSize) {
        // Create AWT Frame from SWT Composite
        Frame frame = SWT_AWT.new_Frame(swtComposite);

        // Create chart panel on EDT to avoid concurrency issues
        SwingUtilities.invokeLater(() -> {
            // SWT_AWT.new_Frame needs a composite created with SWT.EMBEDDED. This method returns
            // before the panel exists. The panel is built and added later on the Swing event
            // thread, and a failure there is only logged.
            try {
                ChartPanel chartPanel = new ChartPanel(chart);

                // Configure chart panel sizing
                if (preferredSize != null) {
                    chartPanel.setPreferredSize(preferredSize);
                    // With the maximum at Integer.MAX_VALUE, the chart is redrawn at full size in
                    // large panels instead of being scaled up. Below the minimum, it is drawn at
                    // the minimum size and scaled down.
                    chartPanel.setMaximumDrawWidth(Integer.MAX_VALUE);
                    chartPanel.setMaximumDrawHeight(Integer.MAX_VALUE);
                    // Minimum draw size is the preferred size
                    chartPanel.setMinimumDrawWidth(preferredSize.width);
                    chartPanel.setMinimumDrawHeight(preferredSize.height);
                }

                // Add chart panel to the AWT frame
                frame.setLayout(new BorderLayout());
                frame.add(chartPanel, BorderLayout.CENTER);

                // Ensure the panel is properly sized
                frame.validate();
            } catch (Exception e) {
                System.err.println("Error creating chart panel on EDT: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Apply consistent styling to JFreeChart. Currently does nothing.
     */
    public static void styleChart(Object chart, ChartManager chartManager) {
    }

    /**
     * Create high resolution chart image.
     */
    public static BufferedImage createHighResolutionChartImage(JFreeChart chart, int width, int height) {
        // Width and height must both be positive or BufferedImage throws. ARGB keeps transparent
        // areas of the chart transparent.
        BufferedImage chartImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = chartImage.createGraphics();

        // Enable high-quality rendering hints for crisp charts
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        // Draw the chart
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        // Dispose only after drawing. The image keeps its pixels afterwards.
        g2.dispose();

        return chartImage;
    }

    // ==================== Dynamic Chart Sizing Methods ====================

    /**
     * Calculate a square chart size that fits the available space of the chart tab folder,
     * leaving room for the table.
     *
     * @param chartContainer the chart container composite
     * @param chartTabFolder the chart tab folder composite
     * @return array with [width, height] for chart sizing
     */
    public static int[] calculateOptimalChartSize(Composite chartContainer, Composite chartTabFolder) {
        if (chartTabFolder == null || chartTabFolder.isDisposed()) {
            // This is the fixed fallback when there is no usable tab folder, and it is not square.
            return new int[]{400, 300};
        }

        // Get the tab folder's client area for more accurate sizing
        Rectangle tabArea = chartTabFolder.getClientArea();
        int availableWidth = tabArea.width;
        int availableHeight = tabArea.height;

        // Fallback to parent if tab area is not available
        if (availableWidth <= 0 || availableHeight <= 0) {
            Composite parent = chartTabFolder.getParent();
            if (parent == null || parent.isDisposed()) {
                // This fallback is also not square. It is used when neither the folder nor its
                // parent has a usable area.
                return new int[]{450, 350};
            }

            Rectangle parentArea = parent.getClientArea();
            if (parentArea.width <= 0 || parentArea.height <= 0) {
                return new int[]{450, 350};
            }

            availableWidth = parentArea.width;
            availableHeight = parentArea.height;
        }

        // Reserve vertical space for the table
        int tableSpace = 140;
        // Example: an area of 800x500 gives height max(250,360)=360, width max(350,760)=760, size
        // 360. An area of 300x200 gives 250 and 350, then 300 after clamping, which is larger than
        // the space. An area of 1200x900 gives 760, clamped to 600.
        int chartMaxHeight = Math.max(250, availableHeight - tableSpace);
        int chartMaxWidth = Math.max(350, availableWidth - 40);

        // Square chart, clamped between 300 and 600 pixels
        int chartSize = Math.min(chartMaxWidth, chartMaxHeight);
        chartSize = Math.max(300, Math.min(chartSize, 600));

        System.out.println("📐 Chart sizing: Available=" + availableWidth + "x" + availableHeight
                + ", Table space=" + tableSpace + ", Chart size=" + chartSize + "x" + chartSize);

        return new int[]{chartSize, chartSize};
    }



    // ==================== Context Menu Methods ====================

    /**
     * Add right-click context menu to a chart panel for copying the chart.
     */
    public static void addChartContextMenu(ChartPanel chartPanel, JFreeChart chart, Runnable copyCallback) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem copyItem = new JMenuItem("Copy Chart");
        // copyCallback must be non-null. It runs on the Swing event thread each time the item is
        // chosen.
        copyItem.addActionListener(e -> copyCallback.run());

        popupMenu.add(copyItem);
        chartPanel.setComponentPopupMenu(popupMenu);
    }
}
