/*
 * Runs the chart export end to end on a real SWT shell. Two sample repositories are loaded from
 * resources/samples, and the first result of each is drawn into the chart tabs. The events are
 * then pumped, and the export writes an HTML report whose text and embedded PNG images are
 * checked. setUp must swap the in-memory Activator into place before any tab reads preferences,
 * and it opens and sizes the shell before the charts are laid out. The second test shows that the
 * argument checks throw before any file is written.
 */
package com.peltanor.loadcompare.ui.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.components.ChartTabComponent;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The export job as ExportPdfHandler runs it: the chart tabs of the view filled with two sample
 * results, then ChartManager.exportAllChartsToPDF with the chart tab component and its Server
 * Metrics and AI tabs, the title and description handed over as system properties.
 */
public class ExportChartsJobTest {

    /**
     * Created once for the class, so every test shares the same temporary home.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because it is saved in the static BeforeClass method and restored in AfterClass.
     */
    private static String userHome;
    private Display display;

    @BeforeClass
    public static void setUpHome() {
        // the AI tab's prompt files and the server-name mappings are kept under the home
        userHome = System.getProperty("user.home");
        // Set before any test runs, so every tab created later sees the temporary home.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @AfterClass
    public static void tearDownHome() {
        // Restoring keeps the temporary home from leaking into later test classes in the same JVM.
        System.setProperty("user.home", userHome);
    }
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // The Server Metrics tab reads the ui plugin's preferences; outside OSGi they live in memory
        setActivator(new Activator() {
            // A new activator is made in each setUp, so every test starts with an empty store.
            private final IPreferenceStore store = new PreferenceStore();

            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        });
        // Creates the display on the current thread or returns the existing one; widgets must be
        // used on that thread.
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        // A fixed, nonzero size gives the charts real area to lay out in; the colour check later
        // depends on pixels actually drawn.
        shell.setSize(1400, 800);
        shell.open();
    }

    @After
    public void tearDown() throws Exception {
        // The plugin field is static, so clearing it keeps this fake activator from reaching other
        // tests.
        setActivator(null);
        // The export properties are JVM-wide, so one test's title and description must not reach
        // another.
        System.clearProperty("wploadcompare.export.title");
        System.clearProperty("wploadcompare.export.description");
        shell.dispose();
    }

    @Test
    public void testExportWritesOneHtmlFileWithEveryChartOfTheCheckedResults() throws Exception {
        List<Object> results = new ArrayList<>();
        Map<String, Boolean> repositoryStates = new HashMap<>();
        // Each sample name is also its key in repositoryStates; the value true marks that result
        // as checked.
        for (String sample : new String[] { "LoadTestFall2025.wpt", "LoadTestFall2020.wpt" }) {
            results.add(firstResult(sample));
            repositoryStates.put(sample, true);
        }

        ChartManager chartManager = new ChartManager();
        ChartTabComponent chartTabs = new ChartTabComponent(chartManager);
        // The tabs must exist on the shell before the layout and the update below.
        chartTabs.createChartTabs(shell);
        // Lays out every descendant, not only the shell's direct children, so each chart gets its
        // size.
        shell.layout(true, true);
        chartTabs.updateAllCharts(results, repositoryStates);
        // Lets pending paints and queued work run before the charts are captured.
        flushEvents();

        File html = new File(folder.getRoot(), "report.html");
        // The export takes its title and description from these properties, not from arguments, so
        // they are set just before the call.
        System.setProperty("wploadcompare.export.title", "Peak vs 2020");
        // The ampersand and angle brackets check escaping: the report must contain "&amp;
        // &lt;checked&gt;".
        System.setProperty("wploadcompare.export.description", "Two runs & <checked>");
        chartManager.exportAllChartsToPDF(html.getPath(), results, chartTabs,
                chartTabs.getServerMetricsTabExtension(), chartTabs.getAIAnalysisTabExtension());

        String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("<h1>Peak vs 2020</h1>"));
        assertTrue(text.contains("Two runs &amp; &lt;checked&gt;"));
        // Result labels come from the sample data: the result name followed by its date.
        assertTrue(text.contains("Fall 2025 (07/04/2025"));
        assertTrue(text.contains("Test #1B (10/28/2020"));

        // 8 chart tabs, then 6 server charts for each of the 2 servers; each one is drawn
        Matcher images = Pattern.compile("<div class='chart-title'>([^<]*)</div>\\s*<img src='data:image/png;base64,([^']*)'").matcher(text);
        // The pattern captures each chart's title and the base64 payload of the data URI that
        // follows it.
        int count = 0;
        while (images.find()) {
            count++;
            // Fewer than two distinct sampled colours means an empty canvas; the message names the
            // chart.
            assertTrue("blank chart: " + images.group(1), colours(images.group(2)) > 1);
        }
        // 8 chart tabs plus 6 server charts for each of 2 servers gives 8 + 12 = 20 images.
        assertEquals(20, count);
        // After the export the tab folder must have the Hits/Sec tab selected.
        assertEquals("Hits/Sec", chartTabs.getTabFolder().getSelection().getText());
    }

    @Test
    public void testNothingIsExportedWithoutCheckedResultsOrChartTabs() throws Exception {
        ChartManager chartManager = new ChartManager();
        ChartTabComponent chartTabs = new ChartTabComponent(chartManager);
        File html = new File(folder.getRoot(), "report.html");
        List<Object> results = new ArrayList<>();
        results.add(firstResult("LoadTestFall2025.wpt"));
        // Three bad calls in turn: an empty list, a null list, and a null tab component.
        Object[][] calls = { { new ArrayList<>(), chartTabs }, { null, chartTabs }, { results, null } };
        for (Object[] call : calls) {
            try {
                @SuppressWarnings("unchecked")
                List<Object> checked = (List<Object>) call[0];
                chartManager.exportAllChartsToPDF(html.getPath(), checked, (ChartTabComponent) call[1], null, null);
                // Reached only if a call returned without throwing.
                fail("exported");
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the rejected calls may have created the report.
        assertFalse(html.exists());
    }

    /**
     * Writes the private static plugin field by reflection; null clears it. This throws
     * NoSuchFieldException if the field is renamed.
     */
    private static void setActivator(Activator activator) throws Exception {
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, activator);
    }

    private SimpleTreeNode firstResult(String sample) throws Exception {
        // Resolved against the working directory, so the tests must run from the plugin folder
        // that holds resources/samples.
        String path = new File("resources/samples/" + sample).getAbsolutePath();
        SimpleTreeNode repository = new SimpleTreeNode(sample, null);
        repository.setData(new RepositoryData(path, null));
        WpiDataHelper.loadWPIData(path, repository);
        // Takes the first child of the repository's first child; throws IndexOutOfBoundsException
        // if the sample yields no such node.
        return repository.getChildren().get(0).getChildren().get(0);
    }

    private int colours(String base64) {
        // The MIME decoder tolerates line breaks inside the base64 text.
        ImageData data = new ImageData(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        Set<Integer> pixels = new HashSet<>();
        // Samples every fourth pixel in each direction; an 800 by 400 image gives 200 × 100 =
        // 20,000 samples.
        for (int y = 0; y < data.height; y += 4) {
            for (int x = 0; x < data.width; x += 4) {
                pixels.add(data.getPixel(x, y));
            }
        }
        // The number of distinct pixel values among the samples.
        return pixels.size();
    }

    private void flushEvents() {
        // Pumps for a full second every time; readAndDispatch returns false when the queue is
        // idle, so the loop just spins until the deadline.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            display.readAndDispatch();
        }
    }
}
