/*
 * Builds a one-result repository file from the given section lines, opens it as a LoadtestReport
 * and reads one named section's computed values through its data provider. The tests check error
 * categories and overall rate, user capacity, per-server means and maxima, slowest-URL categories,
 * and the save and load of string lists. setUp installs the report data service into the registry
 * singleton before each test, so it is in place before any report is built.
 */
package com.peltanor.loadcompare.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.core.adapter.WPIReportDataServiceImpl;
import com.peltanor.loadcompare.report.builder.CompoundSection;
import com.peltanor.loadcompare.report.provider.ReportSectionDataProvider;
import com.peltanor.loadcompare.report.sections.SlowestUrlsSection;
import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the report sections on small repositories: error categories and rate, user capacity,
 * slowest URL categories.
 */
public class ReportSectionRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ReportDataServiceRegistry.getInstance().setReportDataService(new WPIReportDataServiceImpl());
    }

    @Test
    public void testErrorCategoriesAndRate() throws Exception {
        // The listed error counts give 120 + 60 + 5 + 3 + 2 = 190, and the Errors column of the
        // user levels also sums to 190 (40 + 150).
        ReportSectionDataProvider errors = section(report(
                "[userlevels]", "User Level,Time,Errors,Pages Completed", "10,300000,40,1000", "20,600000,150,3000",
                "[errors]", "Type,Description,Count,First Time",
                "HTTP 500,Internal Server Error on /a,120,1000",
                "Timeout,No response for /b,60,2000",
                "HTTP 404,Page not found: /c,5,3000",
                "Socket,Connection reset by peer,3,4000",
                "HTTP 403,Forbidden /d,2,5000"), "errors");

        // every error of the service counts, whatever its severity (HIGH, MEDIUM, LOW), each as often as it occurred
        assertEquals(190, errors.getInteger("errors.total"));
        // Categories and their counts are parallel lists matched by index; putting them in a map
        // makes the check independent of their order.
        Map<String, String> categories = new HashMap<>();
        for (int i = 0; i < errors.getStringList("errors.categories").size(); i++) {
            categories.put(errors.getStringList("errors.categories").get(i), errors.getStringList("errors.categoryCounts").get(i));
        }
        assertEquals(Map.of("Server Error", "120", "Timeout", "60", "Not Found", "5", "Connection", "3",
                "Authentication", "2"), categories);
        // 190 errors over 4000 completed pages
        assertEquals("4.75%", errors.getString("errors.overallRate"));
    }

    @Test
    public void testUserCapacity() throws Exception {
        ReportSectionDataProvider capacity = section(report(
                "[userlevels]", "User Level,Time,Pages/second,Avg Page Dur,Avg Dur,Errors",
                "10,300000,4,900,90,0", "20,600000,10,1000,100,1", "30,900000,12,1500,150,4"), "user-capacity");

        // most pages per user at 20 users; the durations are Avg Page Dur, not Avg Dur
        assertEquals(30, capacity.getInteger("capacity.maxUsers"));
        // Pages per second per user are 4/10 = 0.4, 10/20 = 0.5 and 12/30 = 0.4, so 20 wins, while
        // 30 is simply the highest level.
        assertEquals(20, capacity.getInteger("capacity.optimalUsers"));
        assertEquals(List.of("900.000", "1000.000", "1500.000"), capacity.getStringList("capacity.responseTimes"));
        // Error rates are the Errors column as given, with two decimals.
        assertEquals(List.of("0.00", "1.00", "4.00"), capacity.getStringList("capacity.errorRates"));
        // The 50% matches the rise of Avg Page Dur from 1000 to 1500 between the 20- and 30-user
        // levels; measured from 900 it would be about 67%.
        assertTrue(capacity.getString("capacity.analysis").contains("Significant performance degradation (50%)"));
    }

    @Test
    public void testServerAveragesAreTheMeanOfTheSamples() throws Exception {
        ReportSectionDataProvider servers = section(report(
                "[userlevels]", "User Level,Time", "10,300000",
                "[server app01]", "Time,CPU %,OS Memory %",
                "0,10,40.5", "60000,30,41.5", "120000,50,42.5", "180000,70,43.5", "240000,90,44.5"), "servers");

        // Two rows come from the one server, one per metric column.
        assertEquals(2, servers.getInteger("servers.count"));
        // The mean of 10, 30, 50, 70 and 90 is 50; the next value, 90, is the largest sample.
        assertEquals(List.of("app01", "CPU Utilization", "50.00", "90.00", "%"), servers.getStringList("servers.0"));
        // The memory samples run from 40.5 to 44.5 in steps of 1, so their mean is 42.5 and the
        // largest is 44.5.
        assertEquals(List.of("app01", "Memory Utilization", "42.50", "44.50", "%"), servers.getStringList("servers.1"));
    }

    @Test
    public void testSlowestUrlCategories() throws Exception {
        SlowestUrlsSection.SlowestUrlsDataProvider urls = (SlowestUrlsSection.SlowestUrlsDataProvider) section(report(
                "[userlevels]", "User Level,Time", "10,300000",
                "[pages]", "Page,Test Case,Avg Page Dur,Max Page Dur,Repeats",
                "Fast Page,Browse,500,1500,30", "Slow Page,Buy,3000,6000,10", "Mid Page,Buy,1500,3000,20"),
                "slowest-urls");

        // max over 5 s is Critical, over 2 s Warning; slowest first
        assertEquals(List.of("/api/slow-page:Critical", "/api/mid-page:Warning", "/api/fast-page:Normal"),
                urls.getSlowestUrls().stream().map(u -> u.getUrl() + ":" + u.getPerformanceCategory())
                        .collect(Collectors.toList()));
        // Slow Page peaks at 6000 ms (Critical), Mid Page at 3000 (Warning) and Fast Page at 1500
        // (Normal); the URLs are the page names lower-cased and hyphenated under /api/.
        assertEquals(1, urls.getCriticalUrlCount());
        assertEquals(1, urls.getWarningUrlCount());
    }

    @Test
    public void testStringListsSurviveSaveAndLoad() throws Exception {
        ReportSectionDataProvider saved = new ReportSectionDataProvider();
        // A comma, a backslash and trailing empty strings are each values that a plain
        // comma-joined encoding would split wrongly or drop.
        saved.addStringList("errors.topMessages", List.of("Timeout, retrying", "C:\\temp", "", ""));
        saved.addStringList("errors.categories", List.of());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        saved.save(out);

        ReportSectionDataProvider loaded = new ReportSectionDataProvider();
        loaded.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(List.of("Timeout, retrying", "C:\\temp", "", ""), loaded.getStringList("errors.topMessages"));
        // An empty list reads back as an empty list, not as a missing key.
        assertEquals(List.of(), loaded.getStringList("errors.categories"));
    }

    /**
     * The report of the one result of a repository made of the given lines after its profile and
     * result.
     */
    private LoadtestReport report(String... lines) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so each test may build only
        // one report.
        File wpt = folder.newFile("rules.wpt");
        // The header fixes result id 7, which is the id passed to LoadtestReport below; the given
        // lines follow the result block.
        Files.write(wpt.toPath(), String.join("\n", "WPT-STANDIN 1", "[profile]", "name = Rules", "[result]",
                "id = 7", "name = Rules Test", "startTime = 2024-01-01T10:00:00+00:00", "duration = 900000",
                String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
        return new LoadtestReport(wpt.getAbsolutePath(), "7");
    }

    private ReportSectionDataProvider section(LoadtestReport report, String id) {
        // The root must be a CompoundSection; the id is looked up by name among its sections.
        return (ReportSectionDataProvider) ((CompoundSection) report.getRootSection()).getSectionByName(id)
                .getDataProvider();
    }
}
