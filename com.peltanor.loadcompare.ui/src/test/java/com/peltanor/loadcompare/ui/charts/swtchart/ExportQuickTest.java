/*
 * Runs the provider end to end outside JUnit. It builds a line chart in a 600x400 shell, feeds it
 * five points and applies the default theme. It then writes an 800x600 PNG to a folder under the
 * temp directory and copies the chart to the clipboard, printing the results to the console. The
 * window is kept alive for about five seconds before everything is disposed.
 */
package com.peltanor.loadcompare.ui.charts.swtchart;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;

import java.io.File;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Quick manual test to verify export functionality.
 * This is not a JUnit test but a standalone test to run from command line.
 */
public class ExportQuickTest {
    
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Export Quick Test");
        shell.setSize(600, 400);
        shell.setLayout(new FillLayout());
        
        try {
            // Create provider and chart
            SWTChartProvider provider = new SWTChartProvider();
            
            // Create chart configuration
            ChartConfig config = new ChartConfig.Builder(ChartConfig.ChartType.LINE)
                .title("Export Test Chart")
                .xAxisLabel("X Axis")
                .yAxisLabel("Y Axis")
                .showLegend(true)
                .showGrid(true)
                .build();
            
            // The returned Control is not used, because the provider keeps its own chart reference
            // for the later calls.
            provider.createChart(shell, config);
            
            // Create test data
            ChartData data = new ChartData();
            ChartData.Series series = data.addSeries("Test Series");
            series.addPoint(1.0, 10.0);
            series.addPoint(2.0, 25.0);
            series.addPoint(3.0, 15.0);
            series.addPoint(4.0, 30.0);
            series.addPoint(5.0, 20.0);
            
            provider.updateData(data);
            provider.applyTheme(new ChartTheme());
            
            shell.open();
            
            // Process events to ensure chart is fully rendered
            display.readAndDispatch();
            // Each readAndDispatch handles at most one pending event, so two calls give the
            // updates queued by updateData and applyTheme a chance to run before exporting.
            display.readAndDispatch();
            
            // Test exports with output to temp directory
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "wploadcompare-export-test");
            tempDir.mkdirs();
            
            System.out.println("Testing exports to: " + tempDir.getAbsolutePath());
            
            // Test PNG export
            File pngFile = new File(tempDir, "test.png");
            // The export size differs from the shell size, and exportToImage resizes the chart
            // only while printing. This runs on the thread that created the Display, as
            // exportToImage requires.
            provider.exportToPNG(pngFile.getAbsolutePath(), 800, 600);
            System.out.println("\u2713 PNG export: " + pngFile.exists() + " (size: " + pngFile.length() + " bytes)");
            
            // Test clipboard copy
            provider.copyToClipboard();
            System.out.println("\u2713 Clipboard copy completed (check system clipboard)");
            
            System.out.println("\nAll export tests completed successfully!");
            System.out.println("Check files at: " + tempDir.getAbsolutePath());
            
            // Keep window open briefly to ensure everything works
            long endTime = System.currentTimeMillis() + 5000;
            // Pumps events until five seconds pass or the shell is closed, sleeping whenever the
            // queue is empty.
            while (System.currentTimeMillis() < endTime && !shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
            
            // Reached only when no exception occurred; the finally block disposes the shell and
            // display either way.
            provider.dispose();
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!shell.isDisposed()) {
                shell.dispose();
            }
            display.dispose();
        }
    }
}
