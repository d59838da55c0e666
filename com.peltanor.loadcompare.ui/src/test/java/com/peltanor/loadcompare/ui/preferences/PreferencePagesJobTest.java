/*
 * Opens the General and AI Analysis preference pages on a shell, changes their controls as a user
 * would and presses OK. It then reads each value back through the code that consumes it:
 * AboutHandler, the Server Metrics tab, the mappings dialog and the AI key and context readers.
 * Each test gives both plugins' static Activator fields a fake that returns a fresh in-memory
 * PreferenceStore. Controls are found by walking the widget tree (all) and matching a button's or
 * label's exact text (find). A change of wording therefore fails the lookup with an
 * AssertionError.
 */
package com.peltanor.loadcompare.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ai.preferences.AIAnalysisPreferencePage;
import com.peltanor.loadcompare.ai.service.SimpleAPIKeyStore;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.dialogs.ServerMappingDialog;
import com.peltanor.loadcompare.ui.extensions.ServerMetricsTabExtension;
import com.peltanor.loadcompare.ui.handlers.AboutHandler;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The preference pages of Window > Preferences on a Shell, their stores in memory as the two
 * plugins' stores are outside OSGi: what OK stores, and the code that reads each value.
 */
public class PreferencePagesJobTest {

    /**
     * Created once for the class, so the home stays the same for every test.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because it is saved and restored by the static class-level methods.
     */
    private static String userHome;
    private Shell shell;
    /**
     * Fresh stores for each test; the fake activators return these, so the assertions can read the
     * same stores the pages write.
     */
    private IPreferenceStore uiStore;
    private IPreferenceStore aiStore;

    @BeforeClass
    public static void setUpHome() {
        // the server-name mappings are kept under the home that is set when they are first used
        userHome = System.getProperty("user.home");
        // Set before any test, so the mappings are kept under the temporary home from their first
        // use.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @AfterClass
    public static void tearDownHome() {
        // Restores the real home so later test classes in the JVM do not see the temporary one.
        System.setProperty("user.home", userHome);
    }

    @Before
    public void setUp() throws Exception {
        uiStore = new PreferenceStore();
        // A plain PreferenceStore reads an unset boolean as false; this default makes the checkbox
        // start checked and lets Restore Defaults return it to true.
        uiStore.setDefault("ui.showAboutOnStartup", true); // as the ui Activator sets it
        aiStore = new PreferenceStore();
        setActivator(Activator.class, new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return uiStore;
            }
        });
        // The AI plugin has its own Activator class, so its plugin field is replaced separately.
        setActivator(com.peltanor.loadcompare.ai.Activator.class, new com.peltanor.loadcompare.ai.Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return aiStore;
            }
        });
        // The anonymizer is a singleton; clearing it keeps mappings from an earlier test out of
        // the Server-N numbering and the table count.
        ServerNameAnonymizer.getInstance().clearMappings();
        shell = new Shell(Display.getDefault());
    }

    @After
    public void tearDown() throws Exception {
        shell.dispose();
        // Both static fields are cleared so later tests never see these fakes.
        setActivator(Activator.class, null);
        setActivator(com.peltanor.loadcompare.ai.Activator.class, null);
    }

    @Test
    public void testGeneralPageStoresShowAboutAndAnonymizeForTheirReaders() throws Exception {
        WPLoadComparePreferencePage page = new WPLoadComparePreferencePage();
        page.createControl(shell);
        // Found by their exact label text.
        Button showAbout = find(page.getControl(), Button.class, "Show About dialog when application starts");
        Button anonymize = find(page.getControl(), Button.class, "Anonymize server names in charts and AI analysis");
        Button viewMappings = find(page.getControl(), Button.class, "View Mappings");
        // The starting state comes from the store defaults: About on, anonymize off, and View
        // Mappings disabled while anonymize is off.
        assertTrue(showAbout.getSelection());
        assertFalse(anonymize.getSelection());
        assertFalse(viewMappings.isEnabled());

        // SWT's setSelection fires no event; showAbout needs none, because OK reads the selection
        // directly.
        showAbout.setSelection(false);
        anonymize.setSelection(true);
        // Fires the selection event by hand so the page's listener runs and enables View Mappings.
        anonymize.notifyListeners(SWT.Selection, null);
        assertTrue(viewMappings.isEnabled());
        // Writes both checkbox values into uiStore.
        page.performOk();

        // AboutHandler reads the stored value, which is now false.
        assertFalse(AboutHandler.shouldShowOnStartup());
        // the Server Metrics tab draws its charts under the anonymized names
        ServerMetricsTabExtension serverMetrics = new ServerMetricsTabExtension();
        // The tab needs a CTabFolder parent on the shell.
        serverMetrics.createServerMetricsTab(new CTabFolder(shell, SWT.NONE));
        serverMetrics.updateServerMetrics(List.of(firstResult("LoadTestFall2025.wpt")));
        // The sample's two servers are charted under Server-1 and Server-2.
        assertTrue(serverMetrics.getServerCharts().keySet().contains("Server-1 - CPU Usage"));
        assertTrue(serverMetrics.getServerCharts().keySet().contains("Server-2 - CPU Usage"));

        // View Mappings lists them, with a filter
        ServerMappingDialog mappings = new ServerMappingDialog(shell);
        // Not blocking, so open returns and the test can inspect the dialog.
        mappings.setBlockOnOpen(false);
        mappings.open();
        // Null text matches the first Table found in the dialog.
        Table table = find(mappings.getShell(), Table.class, null);
        // One row for each of the two servers that the chart update mapped.
        assertEquals(2, table.getItemCount());
        // Typing the filter in upper case still matches the lower-case host, so the filter ignores
        // case.
        find(mappings.getShell(), Text.class, null).setText("WEB01");
        assertEquals(1, table.getItemCount());
        assertEquals("web01.example.com", table.getItem(0).getText(0));
        // Column 0 holds the real host and column 1 the same name the anonymizer gives.
        assertEquals(ServerNameAnonymizer.getInstance().anonymize("web01.example.com"), table.getItem(0).getText(1));
        mappings.close();

        // Sets the checkboxes back to the store defaults: About true because of the default set in
        // setUp, anonymize false.
        page.performDefaults();
        assertTrue(showAbout.getSelection());
        assertFalse(anonymize.getSelection());
    }

    @Test
    public void testAIPageStoresKeyContextAndAnonymizeForTheirReaders() throws Exception {
        // An empty file serves as the custom context path.
        File context = folder.newFile("context.md");
        AIAnalysisPreferencePage page = new AIAnalysisPreferencePage();
        // init is called with null before createControl.
        page.init(null);
        page.createControl(shell);
        // Fields come back in widget-tree order; the first is taken as the API key and the second
        // as the context path.
        List<Text> fields = all(page.getControl(), Text.class);
        fields.get(0).setText("sk-test-123");
        fields.get(1).setText(context.getPath());
        find(page.getControl(), Button.class, "Include custom context in analysis").setSelection(true);
        find(page.getControl(), Button.class, "Anonymize server names in AI analysis").setSelection(true);
        // performOk returns true when the page accepts the values.
        assertTrue(page.performOk());

        // The key is read back through the key store rather than through the page.
        assertEquals("sk-test-123", SimpleAPIKeyStore.getClaudeKey());
        assertEquals(context.getPath(), AIAnalysisPreferencePage.getCustomContextFile());
        assertTrue(AIAnalysisPreferencePage.useCustomContext());
        assertTrue(AIAnalysisPreferencePage.shouldAnonymizeServerNames());
    }

    /**
     * Takes the repository's first child and then that node's first child; throws if the sample
     * yields none.
     */
    private static SimpleTreeNode firstResult(String sample) throws Exception {
        String path = new File("resources/samples/" + sample).getAbsolutePath();
        SimpleTreeNode repository = new SimpleTreeNode(sample, null);
        repository.setData(new RepositoryData(path, null));
        WpiDataHelper.loadWPIData(path, repository);
        return repository.getChildren().get(0).getChildren().get(0);
    }

    /**
     * Takes the class because each of the two plugins has its own Activator with its own static
     * plugin field.
     */
    private static void setActivator(Class<?> activatorClass, Object activator) throws Exception {
        Field plugin = activatorClass.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, activator);
    }

    /**
     * With null text this returns the first control of the type. Otherwise it compares the text of
     * Buttons and Labels only, so a Text or Table never matches a non-null text.
     */
    private static <T extends Control> T find(Control root, Class<T> type, String text) {
        for (T control : all(root, type)) {
            if (text == null || text.equals(control instanceof Button ? ((Button) control).getText()
                    : control instanceof Label ? ((Label) control).getText() : null)) {
                return control;
            }
        }
        // Fails the test with the type and text that were sought.
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Depth-first and parent before children, in getChildren order; this order fixes the indices
     * used for the Text fields.
     */
    private static <T extends Control> List<T> all(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
