/*
 * Exercises the chart layer on two shipped sample repositories. loadSamples copies them into a
 * WPLoadCompare-Samples folder under a temporary home and keeps the first result of each, and
 * every test draws from that shared list. Metric tabs go through ChartManager with one composite
 * per chart type. The server tab's chain is rebuilt in serverCharts as extractor, then matcher,
 * then one chart per server and metric. Charts are found afterwards by walking the widget tree,
 * and valueAt reads points back by user level.
 */
package com.peltanor.loadcompare.ui.managers;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.peltanor.loadcompare.core.data.ServerMetricsDataExtractor;
import com.peltanor.loadcompare.core.matching.ServerMetricsMatcher;
import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.charts.ServerMetricsChartBuilder;
import com.peltanor.loadcompare.ui.extensions.ServerMetricsTabExtension;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.ISeries;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chart jobs, run through ChartManager and the server-metrics chain as the chart tabs join
 * them, on the September 2019 and Fall 2025 samples loaded with WpiDataHelper from a
 * WPLoadCompare-Samples folder, as on a first run.
 */
public class ComparisonChartsJobsTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * These are tree nodes: each entry is the first result under the first profile, and its data
     * holds the LoadtestResult that serverCharts reads.
     */
    private static List<Object> results;

    private Display display;
    private Shell shell;

    @BeforeClass
    public static void loadSamples() throws Exception {
        // Server-name mappings are kept under the home folder: use one of the test's own
        System.setProperty("user.home", home.getRoot().getPath());
        File samples = home.newFolder("WPLoadCompare-Samples");
        results = new ArrayList<>();
        for (String name : new String[] { "LoadTestSep2019.wpt", "LoadTestFall2025.wpt" }) {
            File file = new File(samples, name);
            // Copying puts the files inside a folder named WPLoadCompare-Samples, the location the
            // metric test expects to carry the [SAMPLE] label into series ids.
            Files.copy(new File("resources/samples/" + name).toPath(), file.toPath());
            SimpleTreeNode repo = new SimpleTreeNode(name, null);
            repo.setData(new RepositoryData(file.getPath(), null));
            WpiDataHelper.loadWPIData(file.getPath(), repo);
            results.add(repo.getChildren().get(0).getChildren().get(0));
        }
    }

    @AfterClass
    public static void closeSamples() {
        // Repositories opened in loadSamples stay open for the whole class and are closed once
        // here. The anonymizing property is also cleared, in case a test failed before clearing
        // it.
        RepositoryService.getInstance().closeAllRepositories();
        System.clearProperty("wploadcompare.ai.anonymizeServers");
    }

    @Before
    public void setUp() {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        // A fixed size gives charts a real area once the shell is laid out, which the clipboard
        // test needs.
        shell.setSize(1400, 900);
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /** Each metric tab draws each result's own figures, in the units the code converts to. */
    @Test
    public void testMetricChartsDrawEachResultsFigures() {
        ChartManager manager = new ChartManager();
        // metricComposites keeps the order of getChartTypes, so index i in types, composites and
        // expected all refers to the same chart.
        Map<String, Composite> composites = metricComposites(manager);
        manager.initializeCharts(composites);
        manager.updateAllCharts(results, new HashMap<>());

        // September 2019 at 800 users, from the .wpt user-level row
        double[] expected = { 802.4, 0, 2.726, 9.589, 68.22, 1.578, 14609133 * 8 / 1e6 };
        String[] types = manager.getChartTypes();
        for (int i = 0; i < types.length; i++) {
            ISeries[] series = findCharts(composites.get(types[i])).get(0).getSeriesSet().getSeries();
            Assert.assertEquals(types[i], 2, series.length);
            // The first sample's series is picked by its id text, so the order in which the chart
            // adds series does not matter.
            ISeries sep2019 = series[0].getId().contains("Fall 2019") ? series[0] : series[1];
            Assert.assertTrue(sep2019.getId().startsWith("[SAMPLE]"));
            if (i == 1) {
                // Index 1 is read at the first user level, 100, within 1e-9; the others are
                // compared within 1e-6.
                Assert.assertEquals(0.268, valueAt(sep2019, 100), 1e-9);   // Min Page Dur, first level
            } else {
                Assert.assertEquals(types[i], expected[i], valueAt(sep2019, 800), 1e-6);
            }
        }
    }

    /** The All Metrics Chart gives every result its own bar, also when short names match. */
    @Test
    public void testAllMetricsChartHasABarPerResult() {
        Composite parent = new Composite(shell, SWT.NONE);
        // Each of the 8 charts must hold 2 series, one per result, even where the two results'
        // short names match.
        new ChartManager().updateAllMetricsChart(parent, results);

        List<Chart> charts = findCharts(parent);
        Assert.assertEquals(8, charts.size());
        for (Chart chart : charts) {
            Assert.assertEquals(chart.getTitle().getText(), 2, chart.getSeriesSet().getSeries().length);
            // one legend under the grid instead, also before the queued redraws (an export captures then)
            Assert.assertFalse(chart.getTitle().getText(), chart.getLegend().isVisible());
        }
        ISeries[] duration = charts.get(0).getSeriesSet().getSeries();
        // The first chart shows duration in seconds: 2580000 ms becomes 2580.0, and the second
        // result's 3660.0 comes from 3660000 ms.
        Assert.assertEquals(2580.0, duration[0].getYSeries()[0], 1e-9);   // 2580000 ms
        Assert.assertEquals(3660.0, duration[1].getYSeries()[0], 1e-9);
    }

    /** A chart per server metric with the results as legend; anonymized names replace the servers. */
    @Test
    public void testServerMetricChartsAndAnonymizedNames() {
        Map<String, Chart> charts = serverCharts();
        // 12 is 2 servers times the 6 metrics serverCharts builds; titles are the server name, a
        // dash, then the metric.
        Assert.assertEquals(12, charts.size());   // web01 and db01, six metrics each
        Chart cpu = charts.get("db01.example.com - CPU Usage");
        ISeries[] series = cpu.getSeriesSet().getSeries();
        Assert.assertEquals(2, series.length);
        // Series ids in server charts are result names, so the first sample's series is found by
        // name.
        ISeries sep2019 = series[0].getId().equals("Fall 2019") ? series[0] : series[1];
        Assert.assertEquals("Fall 2019", sep2019.getId());
        Assert.assertEquals(52.1, valueAt(sep2019, 800), 1e-9);

        // The property is set only around the second build and cleared at once, so other tests see
        // real server names. Every title must then use a Server-N alias and none the original
        // domain.
        System.setProperty("wploadcompare.ai.anonymizeServers", "true");
        Map<String, Chart> anonymized = serverCharts();
        System.clearProperty("wploadcompare.ai.anonymizeServers");
        Assert.assertEquals(12, anonymized.size());
        for (String title : anonymized.keySet()) {
            Assert.assertTrue(title, title.matches("Server-\\d+ - .+") && !title.contains("example.com"));
        }
    }

    /** Servers that share a base name keep their metrics, each in one group. */
    @Test
    public void testServerMatchingKeepsEveryServerOnce() {
        // Result A has an unnumbered web server plus db1 and db2; result B has web1, web2 and db1.
        // Counting B's CPU arrays across all groups shows each lands in exactly one group: a
        // missing array would be absent from the map, and a duplicate would count 2.
        double[][] web1 = { { 1 } }, web2 = { { 2 } }, db1 = { { 3 } }, old = { { 0 } };
        Map<String, Map<String, double[][]>> metrics = new HashMap<>();
        metrics.put("A", Map.of("web_CPU", old, "db1_CPU", old, "db2_CPU", old));
        metrics.put("B", Map.of("web1_CPU", web1, "web2_CPU", web2, "db1_CPU", db1));
        // Identity keys count each array object separately, regardless of its contents.
        Map<double[][], Integer> groups = new IdentityHashMap<>();
        for (ServerMetricsMatcher.ServerMetricsGroup group : new ServerMetricsMatcher().matchServers(metrics)) {
            double[][] data = group.getMetrics("B", "CPU");
            if (data != null) {
                groups.merge(data, 1, Integer::sum);
            }
        }
        Assert.assertEquals(Map.of(web1, 1, web2, 1, db1, 1), groups);
    }

    /** With server names anonymized, the tab's mapping table lists every server's alias with the charts. */
    @Test
    public void testServerMetricsTabMapsEveryServerWithItsCharts() throws Exception {
        // The anonymizer is a singleton. Clearing it first makes this test's aliases independent
        // of mappings left by serverCharts in earlier tests.
        ServerNameAnonymizer.getInstance().clearMappings();
        PreferenceStore store = new PreferenceStore();
        // The anonymize switch is passed through a substitute Activator's store, which the finally
        // block sets back to null even if an assert fails.
        store.setValue("server.anonymize", true);
        setUiActivator(store);
        try {
            ServerMetricsTabExtension tab = new ServerMetricsTabExtension();
            tab.createServerMetricsTab(new CTabFolder(shell, SWT.NONE));
            tab.updateServerMetrics(results);

            Field field = ServerMetricsTabExtension.class.getDeclaredField("mappingTable");
            field.setAccessible(true);
            Table mapping = (Table) field.get(tab);
            // Each mapping row pairs a real server name with its alias, and the alias must equal
            // what the anonymizer returns for that name.
            Assert.assertEquals(2, mapping.getItemCount());   // web01 and db01
            for (TableItem row : mapping.getItems()) {
                Assert.assertEquals(ServerNameAnonymizer.getInstance().getAnonymizedName(row.getText(0)), row.getText(1));
                Assert.assertTrue(row.getText(1), row.getText(1).matches("Server-\\d+"));
            }
            tab.dispose();
        } finally {
            setUiActivator(null);
        }
    }

    /** Copy puts the chart's image on the clipboard. */
    @Test
    public void testCopyPutsChartImageOnClipboard() {
        ChartManager manager = new ChartManager();
        Map<String, Composite> composites = metricComposites(manager);
        manager.initializeCharts(composites);
        manager.updateAllCharts(results, new HashMap<>());
        // Opening and laying out the shell gives the chart a size, and the copied image must match
        // that size exactly.
        shell.open();
        shell.layout(true, true);
        Chart chart = findCharts(composites.get("Hits/Sec")).get(0);

        manager.copyChartToClipboard("Hits/Sec");

        // A new Clipboard reads what copyChartToClipboard placed there, and it is disposed as soon
        // as the contents are read.
        Clipboard clipboard = new Clipboard(display);
        ImageData image = (ImageData) clipboard.getContents(ImageTransfer.getInstance());
        clipboard.dispose();
        Assert.assertNotNull(image);
        Assert.assertEquals(chart.getSize().x, image.width);
        Assert.assertEquals(chart.getSize().y, image.height);
    }

    /** The Server Metrics tab's chain: extractor per result, matcher, then a chart per server and metric. */
    private Map<String, Chart> serverCharts() {
        ServerMetricsDataExtractor extractor = new ServerMetricsDataExtractor();
        Map<String, Map<String, double[][]>> testMetrics = new HashMap<>();
        for (Object result : results) {
            LoadtestResult data = (LoadtestResult) ((SimpleTreeNode) result).getData();
            // Metrics are keyed by result name, so the matcher groups each server's data per
            // result.
            testMetrics.put(data.getName(), extractor.extractServerMetricsByUserLevel(data));
        }
        ServerMetricsChartBuilder builder = new ServerMetricsChartBuilder();
        Composite parent = new Composite(shell, SWT.NONE);
        Map<String, Chart> charts = new HashMap<>();
        for (ServerMetricsMatcher.ServerMetricsGroup group : new ServerMetricsMatcher().matchServers(testMetrics)) {
            // Each group yields one chart for each of the six metric keys, so N groups give 6N
            // charts keyed by title; charts with the same title would overwrite each other in the
            // map.
            for (String metric : new String[] { "CPU", "MEM", "CTX_SWITCHES", "DISK_IO", "NET_TX", "NET_RX" }) {
                Chart chart = (Chart) builder.createServerMetricChart(parent, group, metric);
                charts.put(chart.getTitle().getText(), chart);
            }
        }
        return charts;
    }

    private static void setUiActivator(IPreferenceStore store) throws Exception {
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        // Passing null clears the static plugin field, undoing the substitute.
        plugin.set(null, store == null ? null : new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        });
    }

    private Map<String, Composite> metricComposites(ChartManager manager) {
        Map<String, Composite> composites = new LinkedHashMap<>();
        for (String title : manager.getChartTypes()) {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayout(new FillLayout());
            composites.put(title, composite);
        }
        return composites;
    }

    private static double valueAt(ISeries series, double users) {
        double[] x = series.getXSeries();
        for (int i = 0; i < x.length; i++) {
            // Points are matched by exact equality of the x value, so users must equal a recorded
            // user level; a missing level throws an AssertionError naming the series.
            if (x[i] == users) {
                return series.getYSeries()[i];
            }
        }
        throw new AssertionError("no point at " + users + " users in " + series.getId());
    }

    private static List<Chart> findCharts(Control control) {
        List<Chart> charts = new ArrayList<>();
        // The walk is depth-first in child order. A Chart is collected without looking inside it,
        // so a composite's first chart comes at index 0.
        if (control instanceof Chart) {
            charts.add((Chart) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                charts.addAll(findCharts(child));
            }
        }
        return charts;
    }
}
