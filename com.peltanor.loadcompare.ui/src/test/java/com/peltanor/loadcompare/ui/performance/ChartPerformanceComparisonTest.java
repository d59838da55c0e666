/*
 * Measures how long the chart provider takes to create charts, load data and export PNG files, and
 * how much heap it uses, by driving it on one shared SWT shell. setUpClass must run first: it
 * creates the display and shell that every test uses as a parent, and it starts the results file
 * with a header. Each test then appends its own section to that file, either through
 * writeSWTChartResults or, for memory, directly. Timed tests follow the same pattern: untimed
 * warmup calls, a fixed number of timed calls, then average, minimum, maximum and an average-based
 * threshold assertion. tearDownClass disposes the shell and drains pending events.
 */
package com.peltanor.loadcompare.ui.performance;

import com.peltanor.loadcompare.ui.charts.core.ChartConfig;
import com.peltanor.loadcompare.ui.charts.core.ChartData;
import com.peltanor.loadcompare.ui.charts.core.ChartProviderFactory;
import com.peltanor.loadcompare.ui.charts.core.ChartTheme;
import com.peltanor.loadcompare.ui.charts.core.IChartProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Performance test for SWTChart-based chart components
 */
public class ChartPerformanceComparisonTest {
    
    /**
     * Shared by every test. Display.getDefault creates the display on the calling thread the first
     * time it is called, so all SWT work here stays on the JUnit thread.
     */
    private static Display display;
    /**
     * Parent for most charts. It has an 800x600 size and a FillLayout but is never opened.
     */
    private static Shell shell;
    /**
     * Number of recorded runs per measurement. It is also the size of each times list, so the
     * averages and the standard deviation always have at least one value.
     */
    private static final int ITERATIONS = 10;
    /**
     * Runs made before measuring. Their results are discarded so class loading and JIT compilation
     * fall outside the recorded times.
     */
    private static final int WARMUP_ITERATIONS = 3;
    /**
     * Set once in setUpClass and then only appended to, so its sections appear in the order the
     * tests run.
     */
    private static File resultsFile;
    
    @BeforeClass
    public static void setUpClass() throws Exception {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setSize(800, 600);
        shell.setLayout(new FillLayout());
        
        // The name is fixed inside the system temp directory, so each run replaces the previous
        // run's results.
        resultsFile = new File(System.getProperty("java.io.tmpdir"), "swtchart-performance-results.txt");
        // FileWriter without the append flag truncates the file; every later writer passes true.
        PrintWriter writer = new PrintWriter(new FileWriter(resultsFile));
        writer.println("SWTChart Performance Test Results");
        writer.println("=================================");
        writer.println("Date: " + new Date());
        writer.println("Iterations: " + ITERATIONS);
        writer.println("Warmup: " + WARMUP_ITERATIONS);
        writer.println();
        // Closing flushes the header to disk before any test opens the file in append mode.
        writer.close();
    }
    
    @AfterClass
    public static void tearDownClass() {
        // The null check covers a setUpClass that failed before the shell existed.
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        
        // readAndDispatch returns false when the queue is empty, which ends the loop; the display
        // itself is left undisposed.
        while (display != null && !display.isDisposed()) {
            if (!display.readAndDispatch()) {
                break;
            }
        }
        
        System.out.println("\n=== SWTChart Performance Results Summary ===");
        System.out.println("Results written to: " + resultsFile.getAbsolutePath());
    }
    
    @Test
    public void testChartCreationPerformance() throws Exception {
        System.out.println("\n=== SWTChart Creation Performance Test ===");
        
        ChartConfig config = createTestConfig();
        
        // Warmup
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            // Warmup return values are ignored.
            performCreationTest(config);
        }
        
        // Actual test
        List<Long> creationTimes = new ArrayList<>();
        
        for (int i = 0; i < ITERATIONS; i++) {
            // GC is only requested, and the pause gives it time to finish, so a collection is less
            // likely to fall inside the timed call.
            System.gc();
            Thread.sleep(100);
            
            long creationTime = performCreationTest(config);
            creationTimes.add(creationTime);
        }
        
        // Calculate statistics
        double avgTime = calculateAverage(creationTimes);
        // orElse(0) would only apply to an empty list, and ITERATIONS is positive.
        long minTime = creationTimes.stream().mapToLong(Long::longValue).min().orElse(0);
        long maxTime = creationTimes.stream().mapToLong(Long::longValue).max().orElse(0);
        
        writeSWTChartResults("Chart Creation Performance", creationTimes, avgTime, minTime, maxTime);
        
        // Performance assertions
        Assert.assertTrue("SWTChart creation should be reasonably fast (avg: " + 
                  String.format("%.2f", avgTime) + "ms)", avgTime < 500);
    }
    
    @Test
    public void testDataUpdatePerformance() throws Exception {
        System.out.println("\n=== SWTChart Data Update Performance Test ===");
        
        ChartConfig config = createTestConfig();
        // 5 series × 100 points = 500 points. The same object is passed to every update call.
        ChartData data = createLargeDataSet(5, 100); // 5 series, 100 points each
        
        // Test data updates
        IChartProvider provider = ChartProviderFactory.createProvider();
        // The chart is created directly on the shell, and this one provider receives all warmup
        // and timed updates.
        provider.createChart(shell, config);
        
        // Warmup
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            provider.updateData(data);
        }
        
        // Actual test
        List<Long> updateTimes = new ArrayList<>();
        
        for (int i = 0; i < ITERATIONS; i++) {
            long start = System.nanoTime();
            provider.updateData(data);
            // Integer division truncates to whole milliseconds: 1,750,000 ns records as 1, and
            // anything under 1 ms records as 0.
            long updateTime = (System.nanoTime() - start) / 1000000; // Convert to ms
            updateTimes.add(updateTime);
        }
        
        // Calculate statistics
        double avgTime = calculateAverage(updateTimes);
        long minTime = updateTimes.stream().mapToLong(Long::longValue).min().orElse(0);
        long maxTime = updateTimes.stream().mapToLong(Long::longValue).max().orElse(0);
        
        writeSWTChartResults("Data Update Performance", updateTimes, avgTime, minTime, maxTime);
        
        // Performance assertions
        Assert.assertTrue("SWTChart data updates should be fast (avg: " + 
                  String.format("%.2f", avgTime) + "ms)", avgTime < 100);
        
        provider.dispose();
    }
    
    @Test
    public void testExportPerformance() throws Exception {
        System.out.println("\n=== SWTChart Export Performance Test ===");
        
        ChartConfig config = createTestConfig();
        ChartData data = createLargeDataSet(3, 50);
        
        // mkdirs' return value is ignored, so an already existing directory is fine.
        File tempDir = new File(System.getProperty("java.io.tmpdir"), "swtchart-export-test");
        tempDir.mkdirs();
        
        IChartProvider provider = ChartProviderFactory.createProvider();
        provider.createChart(shell, config);
        provider.updateData(data);
        provider.applyTheme(new ChartTheme());
        
        // Ensure chart is ready for export
        display.readAndDispatch();
        Thread.sleep(100); // Allow rendering to complete
        
        // Warmup
        for (int i = 0; i < WARMUP_ITERATIONS; i++) {
            // Warmup files are deleted right away, so only one file exists at a time.
            File warmupFile = new File(tempDir, "warmup-" + i + ".png");
            provider.exportToPNG(warmupFile.getAbsolutePath(), 800, 600);
            warmupFile.delete();
        }
        
        // Actual test
        List<Long> exportTimes = new ArrayList<>();
        
        for (int i = 0; i < ITERATIONS; i++) {
            File exportFile = new File(tempDir, "export-" + i + ".png");
            
            long start = System.nanoTime();
            // Only the export call is timed; creating the File object and deleting the file fall
            // outside the measured span.
            provider.exportToPNG(exportFile.getAbsolutePath(), 800, 600);
            long exportTime = (System.nanoTime() - start) / 1000000; // Convert to ms
            exportTimes.add(exportTime);
            
            exportFile.delete();
        }
        
        // Calculate statistics
        double avgTime = calculateAverage(exportTimes);
        long minTime = exportTimes.stream().mapToLong(Long::longValue).min().orElse(0);
        long maxTime = exportTimes.stream().mapToLong(Long::longValue).max().orElse(0);
        
        writeSWTChartResults("Export Performance", exportTimes, avgTime, minTime, maxTime);
        
        // Performance assertions
        Assert.assertTrue("SWTChart exports should be reasonably fast (avg: " + 
                  String.format("%.2f", avgTime) + "ms)", avgTime < 1000);
        
        provider.dispose();
        // File.delete removes a directory only when it is empty, which depends on every export
        // file having been deleted in the loops above.
        tempDir.delete();
    }
    
    @Test
    public void testMemoryUsage() throws Exception {
        System.out.println("\n=== SWTChart Memory Usage Test ===");
        
        ChartConfig config = createTestConfig();
        // 10 series × 200 points = 2,000 points, shared by all five providers.
        ChartData data = createLargeDataSet(10, 200); // Larger dataset
        
        System.gc();
        Thread.sleep(500);
        // The baseline is taken after the dataset is built, so the difference below counts the
        // charts rather than the data.
        long baselineMemory = getUsedMemory();
        
        // Create multiple charts
        List<IChartProvider> providers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            IChartProvider provider = ChartProviderFactory.createProvider();
            provider.createChart(shell, config);
            provider.updateData(data);
            providers.add(provider);
        }
        
        // Measure memory when charts are active
        System.gc();
        Thread.sleep(500);
        // The difference can be negative if GC reclaimed more than the charts added. formatBytes
        // then prints it in bytes, e.g. -2048 as "-2048 B".
        long usedMemory = getUsedMemory() - baselineMemory;
        
        // The true flag appends this section after the header and any earlier sections.
        PrintWriter writer = new PrintWriter(new FileWriter(resultsFile, true));
        writer.println("\nSWTChart Memory Usage Test");
        writer.println("--------------------------");
        writer.println("Baseline memory: " + formatBytes(baselineMemory));
        writer.println("Memory with 5 SWTCharts: " + formatBytes(usedMemory));
        // Integer division by the five charts truncates to whole bytes.
        writer.println("Memory per chart (avg): " + formatBytes(usedMemory / 5));
        writer.close();
        
        System.out.println("Baseline memory: " + formatBytes(baselineMemory));
        System.out.println("Memory with 5 SWTCharts: " + formatBytes(usedMemory));
        System.out.println("Memory per chart (avg): " + formatBytes(usedMemory / 5));
        
        // Clean up
        for (IChartProvider provider : providers) {
            provider.dispose();
        }
        
        // Memory should not exceed 50MB for 5 charts
        Assert.assertTrue("SWTChart memory usage should be reasonable (used: " + 
                  formatBytes(usedMemory) + ")", usedMemory < 50 * 1024 * 1024);
    }
    
    @Test
    public void testDifferentChartTypesPerformance() throws Exception {
        System.out.println("\n=== SWTChart Different Chart Types Performance Test ===");
        
        createLargeDataSet(3, 50);
        ChartConfig.ChartType[] chartTypes = {
            ChartConfig.ChartType.LINE,
            ChartConfig.ChartType.BAR,
            ChartConfig.ChartType.SCATTER
        };
        
        for (ChartConfig.ChartType type : chartTypes) {
            System.out.println("\nTesting " + type + " chart performance...");
            
            // A fresh config is built per type. It omits showTooltips, so only the chart type,
            // title and that flag differ from createTestConfig.
            ChartConfig config = new ChartConfig.Builder(type)
                .title("Performance Test " + type + " Chart")
                .xAxisLabel("X Axis")
                .yAxisLabel("Y Axis")
                .showLegend(true)
                .showGrid(true)
                .build();
            
            // Test chart creation for this type
            List<Long> creationTimes = new ArrayList<>();
            
            for (int i = 0; i < WARMUP_ITERATIONS; i++) {
                performCreationTest(config);
            }
            
            for (int i = 0; i < ITERATIONS; i++) {
                System.gc();
                // The pause is shorter than in the single-type creation test, because three types
                // each run ITERATIONS times.
                Thread.sleep(50);
                
                long time = performCreationTest(config);
                creationTimes.add(time);
            }
            
            double avgTime = calculateAverage(creationTimes);
            long minTime = creationTimes.stream().mapToLong(Long::longValue).min().orElse(0);
            long maxTime = creationTimes.stream().mapToLong(Long::longValue).max().orElse(0);
            
            // The type name prefixes the section label, e.g. "BAR Chart Creation Performance".
            writeSWTChartResults(type + " Chart Creation Performance", 
                               creationTimes, avgTime, minTime, maxTime);
            
            Assert.assertTrue(type + " chart creation should be reasonably fast (avg: " + 
                      String.format("%.2f", avgTime) + "ms)", avgTime < 1000);
        }
    }
    
    @Test
    public void testLargeDataSetPerformance() throws Exception {
        System.out.println("\n=== SWTChart Large Dataset Performance Test ===");
        
        ChartConfig config = createTestConfig();
        // These are points per series; with three series, 1000 means 3,000 points in total.
        int[] dataSizes = {50, 100, 500, 1000}; // Points per series
        
        for (int dataSize : dataSizes) {
            System.out.println("\nTesting with " + dataSize + " data points per series...");
            
            ChartData data = createLargeDataSet(3, dataSize);
            // Each size gets a new provider on the shell, which is disposed at the end of its loop
            // pass.
            IChartProvider provider = ChartProviderFactory.createProvider();
            provider.createChart(shell, config);
            
            List<Long> updateTimes = new ArrayList<>();
            
            // Warmup
            for (int i = 0; i < WARMUP_ITERATIONS; i++) {
                provider.updateData(data);
            }
            
            // Test
            for (int i = 0; i < ITERATIONS; i++) {
                long start = System.nanoTime();
                provider.updateData(data);
                long updateTime = (System.nanoTime() - start) / 1000000;
                updateTimes.add(updateTime);
            }
            
            double avgTime = calculateAverage(updateTimes);
            long minTime = updateTimes.stream().mapToLong(Long::longValue).min().orElse(0);
            long maxTime = updateTimes.stream().mapToLong(Long::longValue).max().orElse(0);
            
            writeSWTChartResults("Update Performance (" + dataSize + " points)", 
                               updateTimes, avgTime, minTime, maxTime);
            
            // Performance should scale reasonably with data size
            Assert.assertTrue("Update time should scale reasonably with data size (" + dataSize + 
                      " points, avg: " + String.format("%.2f", avgTime) + "ms)", 
                      avgTime < dataSize * 0.5);
            
            provider.dispose();
        }
    }
    
    private long performCreationTest(ChartConfig config) {
        // Each run gets its own child composite, so disposing it after the run removes the chart
        // from the shell.
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(new FillLayout());
        
        // Only provider construction and createChart are timed; composite setup and both disposals
        // fall outside.
        long start = System.nanoTime();
        
        IChartProvider provider = ChartProviderFactory.createProvider();
        provider.createChart(composite, config);
        
        long elapsed = (System.nanoTime() - start) / 1000000;
        
        // The provider is disposed before its parent composite.
        provider.dispose();
        composite.dispose();
        
        return elapsed;
    }
    
    /**
     * Builds the line chart with legend, grid and tooltips that the creation, update, export,
     * memory and large-dataset tests all use.
     */
    private ChartConfig createTestConfig() {
        return new ChartConfig.Builder(ChartConfig.ChartType.LINE)
            .title("Performance Test Chart")
            .xAxisLabel("X Axis")
            .yAxisLabel("Y Axis")
            .showLegend(true)
            .showGrid(true)
            .showTooltips(true)
            .build();
    }
    
    /**
     * Builds seriesCount series named "Series 1" to "Series N", each with pointsPerSeries points
     * sharing the same x values.
     */
    private ChartData createLargeDataSet(int seriesCount, int pointsPerSeries) {
        ChartData data = new ChartData();
        
        for (int s = 0; s < seriesCount; s++) {
            ChartData.Series series = data.addSeries("Series " + (s + 1));
            for (int p = 0; p < pointsPerSeries; p++) {
                // p * 10 is computed as an int and then widened, giving 0, 10, 20 and so on.
                double x = p * 10; // X values: 0, 10, 20, 30, ...
                // This is a sine wave around 200 with amplitude 100, phase-shifted by the series
                // index, plus uniform noise in [0, 20). For p=0, s=0, y falls between 200 and 220,
                // and all values stay within 100 to 320. Because of the random term, each dataset
                // differs between calls.
                double y = 200 + Math.sin(p * 0.1 + s) * 100 + Math.random() * 20; // Varied Y values
                series.addPoint(x, y);
            }
        }
        
        return data;
    }
    
    /**
     * Returns 0 for an empty list instead of failing.
     */
    private double calculateAverage(List<Long> values) {
        return values.stream().mapToLong(Long::longValue).average().orElse(0);
    }
    
    private long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is reserved minus free heap, so the value depends on when GC last ran.
        return runtime.totalMemory() - runtime.freeMemory();
    }
    
    /**
     * Uses binary units: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }
    
    private void writeSWTChartResults(String testName, List<Long> times, double avg, long min, long max) 
            throws Exception {
        PrintWriter writer = new PrintWriter(new FileWriter(resultsFile, true));
        
        writer.println("\n" + testName);
        // The underline matches the title length; String.repeat requires Java 11 or later.
        writer.println("-".repeat(testName.length()));
        // List.toString prints the raw times, e.g. "[12, 9, 10]".
        writer.println("SWTChart times (ms): " + times);
        
        writer.println("Average: " + String.format("%.2f ms", avg));
        writer.println("Minimum: " + min + " ms");
        writer.println("Maximum: " + max + " ms");
        
        // Calculate standard deviation
        double sumSquaredDiffs = 0;
        for (long time : times) {
            double diff = time - avg;
            sumSquaredDiffs += diff * diff;
        }
        // This is the population standard deviation because it divides by n. For times [10, 20]
        // with avg 15, the squared differences sum to 50, 50 / 2 = 25, and the square root is
        // 5.00.
        double stdDev = Math.sqrt(sumSquaredDiffs / times.size());
        writer.println("Standard deviation: " + String.format("%.2f ms", stdDev));
        
        writer.close();
        
        // The console gets only the summary figures, not the raw times list.
        System.out.println("Average: " + String.format("%.2f ms", avg));
        System.out.println("Min: " + min + "ms, Max: " + max + "ms");
        System.out.println("Std dev: " + String.format("%.2f ms", stdDev));
    }
}
