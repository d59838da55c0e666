/*
 * Runs a real comparison over three sample repositories, waits for its result and writes it with
 * ExcelReportGenerator, then checks lines of the CSV it produced. The listener bridges the
 * comparison's callbacks to the test thread through a CompletableFuture. This lets the test work
 * whether the comparison completes on this thread or on another.
 */
package com.peltanor.loadcompare.report.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvinia.repository.WptRepository;
import com.peltanor.loadcompare.core.comparison.ComparisonService;
import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.ComparisonResult;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CSV report of a comparison that core's ComparisonService builds from sample results.
 */
public class ExcelReportGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testReportOfComparison() throws Exception {
        // two executions of "Checkout" (compared) and one of "Search" (nothing to compare it with)
        List<ComparisonService.TestResultInfo> results = List.of(
                info("LoadTestSep2019.wpt", "Checkout"), info("LoadTestFall2020.wpt", "Checkout"),
                info("LoadTestFall2025.wpt", "Search"));
        // onComplete completes the future. onError completes it with an AssertionError, which
        // done.get rethrows wrapped in an ExecutionException, failing the test with the error
        // text.
        CompletableFuture<ComparisonResult> done = new CompletableFuture<>();
        new ComparisonService().performComparisonWithObjects(results, new ComparisonConfiguration(),
                new ComparisonService.ComparisonProgressListener() {
                    public void onProgress(String phase, int percentage) { }
                    public void onPhaseComplete(String phase) { }
                    public void onComplete(ComparisonResult result) { done.complete(result); }
                    public void onError(String error) { done.completeExceptionally(new AssertionError(error)); }
                    public boolean isCancelled() { return false; }
                });
        File csv = new File(folder.getRoot(), "comparison.csv");

        // get waits at most 30 seconds and throws TimeoutException if no callback arrives.
        new ExcelReportGenerator().generateReport(done.get(30, TimeUnit.SECONDS), csv.getPath());

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("Load Test Comparison Report", lines.get(0));
        // The empty ComparisonConfiguration has no repository selections, hence 0. The two test
        // case names give 2 comparisons: Checkout with 2 executions and Search with 1.
        assertTrue(lines.contains("Repository Selections,0"));
        assertTrue(lines.contains("Test Case Comparisons,2"));
        assertTrue(lines.contains("Checkout,2"));
        assertTrue(lines.contains("Search,1"));
        assertTrue(lines.contains("Test case 'Search' has insufficient data for comparison (needs at least 2 executions)"));
        assertFalse(lines.contains("Errors"));
        assertEquals("Report generation completed successfully", lines.get(lines.size() - 1));
    }

    private ComparisonService.TestResultInfo info(String sample, String name) throws Exception {
        // The path is relative to the working directory, so the test must run from a folder beside
        // the ui module. Only the first test result of each sample is used.
        File file = new File("../com.peltanor.loadcompare.ui/resources/samples/" + sample);
        Object result = WptRepository.openExistingRepository(file, null).getTestResultList().get(0);
        return new ComparisonService.TestResultInfo(file.getAbsolutePath(), name, result);
    }
}
