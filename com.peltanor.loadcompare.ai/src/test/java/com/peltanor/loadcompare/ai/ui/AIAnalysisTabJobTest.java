/*
 * Drives the AI Analysis tab through its real SWT widgets without a running workbench. setUp
 * redirects user.home, copies the bundled prompt files into the user prompt paths and installs an
 * Activator whose preference store lives in memory. It then resets the server name mappings,
 * builds the tab in a CTabFolder on a shell, and collects the tab's buttons and text fields in
 * widget-tree order. Tests find buttons by label and press them with a Selection event. They then
 * read the prompt fields, the clipboard and the preference page's static getters. tearDown
 * disposes the shell before removing the Activator and restoring the home.
 */
package com.peltanor.loadcompare.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvinia.repository.WptRepository;
import com.peltanor.loadcompare.ai.Activator;
import com.peltanor.loadcompare.ai.config.AIContextFileManager;
import com.peltanor.loadcompare.ai.model.AnalysisType;
import com.peltanor.loadcompare.ai.preferences.AIAnalysisPreferencePage;
import com.peltanor.loadcompare.core.utils.ServerNameAnonymizer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AI Analysis tab as the chart tabs build it, given the checked results of two sample
 * repositories: Generate Analysis Prompts, Copy to Clipboard, Clear and Anonymize Server Names.
 */
public class AIAnalysisTabJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;
    private Shell shell;
    private AIAnalysisTabExtension tab;
    private IPreferenceStore store;
    /**
     * Filled by collect in depth-first creation order. The tests rely on that order, taking the
     * first text field as the front-end prompt and the second as the back-end prompt.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<Text> prompts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // prompt files and debug copies go to a home of the test's own; the bundled prompts are
        // bundle entries, so here they are the user's copies
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        for (AnalysisType type : new AnalysisType[] { AnalysisType.FRONTEND, AnalysisType.BACKEND }) {
            // Files.copy without REPLACE_EXISTING fails if the target exists; that never happens
            // here because each test gets a fresh temporary folder.
            Files.copy(Paths.get("src/main/resources", type.getPromptFileName()),
                    AIContextFileManager.getUserPromptFilePath(type));
        }
        // the ai plugin's preferences, outside OSGi in memory
        store = new PreferenceStore();
        // An anonymous subclass that overrides getPreferenceStore. setActivator puts it in
        // Activator's static plugin field, so whatever reads that field gets this in-memory store.
        setActivator(new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        });
        // The anonymizer is a process-wide singleton; clearing its mappings lets the anonymize
        // test expect Server-1 and Server-2 regardless of which tests ran before.
        ServerNameAnonymizer.getInstance().clearMappings();

        shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        tab = new AIAnalysisTabExtension();
        // The tab builds its widgets here, so collect can walk them right after.
        tab.createAIAnalysisTab(new CTabFolder(shell, SWT.NONE));
        collect(shell);
    }

    @After
    public void tearDown() throws Exception {
        // Disposes every widget of the tab before the Activator is cleared.
        shell.dispose();
        setActivator(null);
        System.setProperty("user.home", userHome);
    }

    @Test
    public void testGeneratePromptsForTheCheckedResultsThenCopyAndClear() throws Exception {
        Button generate = button("Generate Analysis Prompts");
        // Generate stays disabled until results are selected, and is disabled again after the
        // empty selection at the end.
        assertFalse(generate.isEnabled());

        tab.updateSelectedTestResults(results("LoadTestFall2025.wpt", "LoadTestFall2020.wpt"));
        assertTrue(generate.isEnabled());
        press(generate);

        String frontend = prompts.get(0).getText();
        String backend = prompts.get(1).getText();
        // The prompts start with the bundled files' version marker because setUp copied those
        // files in as the user's prompts.
        assertTrue(frontend.startsWith("<!-- prompt-version: 2.0.0 -->\n# Front-end Load Test Analysis"));
        assertTrue(backend.startsWith("<!-- prompt-version: 2.0.0 -->\n# Back-end Load Test Analysis"));
        assertTrue(frontend.contains("Test Comparison Data:\n\nTest 1:\n- Duration: 61.0 minutes\n- Max Users: 1750.0"));
        assertTrue(frontend.contains("Test 2:\n- Duration: 75.4 minutes\n- Max Users: 1400.0"));
        assertTrue(frontend.contains("- At 1750 users: 1.11 seconds"));
        assertTrue(backend.contains("  - web01.example.com: "));
        assertTrue(backend.contains("  - db01.example.com: "));

        press(buttons("Copy to Clipboard").get(0)); // under the front-end prompt
        Clipboard clipboard = new Clipboard(shell.getDisplay());
        // The clipboard holds exactly the front-end prompt text.
        assertEquals(frontend, clipboard.getContents(TextTransfer.getInstance()));
        clipboard.dispose();

        // Clear under the front-end prompt empties only that field; the back-end prompt is
        // unchanged.
        press(buttons("Clear").get(0));
        assertEquals("", prompts.get(0).getText());
        assertEquals(backend, prompts.get(1).getText());

        tab.updateSelectedTestResults(new ArrayList<>());
        assertFalse(generate.isEnabled());
    }

    @Test
    public void testAnonymizeCheckboxDecidesEvenAfterThePreferencePageChangedIt() throws Exception {
        tab.updateSelectedTestResults(results("LoadTestFall2025.wpt"));
        Button anonymize = button("[Secure] Anonymize Server Names");
        // notifyListeners runs the listeners but does not toggle the checkbox, so its selection is
        // set first to mimic a click.
        anonymize.setSelection(true);
        press(anonymize);
        // then turned off on the AI Analysis preference page, the tab still showing it on
        AIAnalysisPreferencePage.setAnonymizeServerNames(false);

        press(button("Generate Analysis Prompts"));

        String backend = prompts.get(1).getText();
        assertTrue(backend.contains("  - Server-1: "));
        assertTrue(backend.contains("  - Server-2: "));
        assertFalse(backend.contains("example.com"));
        // After generating, the preference is true again and matches the checkbox.
        assertTrue(AIAnalysisPreferencePage.shouldAnonymizeServerNames());
    }

    @Test
    public void testCustomContextFileGoesIntoBothPromptsWhenTurnedOn() throws Exception {
        File context = folder.newFile("context.md");
        Files.write(context.toPath(), "Checkout runs on three app servers behind one balancer.".getBytes("UTF-8"));
        // Setting a file alone adds nothing to the prompts; the file is used only once the custom
        // context preference is turned on.
        AIAnalysisPreferencePage.setCustomContextFile(context.getPath());
        tab.updateSelectedTestResults(results("LoadTestFall2025.wpt"));

        press(button("Generate Analysis Prompts"));
        assertFalse(prompts.get(0).getText().contains("three app servers"));
        assertFalse(prompts.get(1).getText().contains("three app servers"));

        AIAnalysisPreferencePage.setUseCustomContext(true);
        press(button("Generate Analysis Prompts"));
        // Both prompt fields get the file's text as a paragraph of its own, between blank lines.
        for (Text prompt : prompts.subList(0, 2)) {
            assertTrue(prompt.getText().contains("\n\nCheckout runs on three app servers behind one balancer.\n\n"));
        }
    }

    /**
     * Writes Activator's private static plugin field by reflection. tearDown passes null, so no
     * test Activator is left behind for later tests.
     */
    private static void setActivator(Activator activator) throws Exception {
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, activator);
    }

    private static List<Object> results(String... samples) throws Exception {
        List<Object> results = new ArrayList<>();
        for (String sample : samples) {
            results.add(WptRepository.openExistingRepository(
                    new File("../com.peltanor.loadcompare.ui/resources/samples/" + sample), null).getTestResultList().get(0));
        }
        return results;
    }

    private Button button(String text) {
        // Returns the first button with this exact label, and throws IndexOutOfBoundsException
        // when no button has it.
        return buttons(text).get(0);
    }

    private List<Button> buttons(String text) {
        List<Button> found = new ArrayList<>();
        buttons.stream().filter(b -> text.equals(b.getText())).forEach(found::add);
        return found;
    }

    private void press(Button button) {
        // Sends a Selection event straight to the listeners with no event data, bypassing the
        // platform's input handling.
        button.notifyListeners(SWT.Selection, null);
    }

    /**
     * Recurses only into composites; buttons and text fields are leaves, and other controls such
     * as labels are skipped.
     */
    private void collect(Control control) {
        if (control instanceof Button) {
            buttons.add((Button) control);
        } else if (control instanceof Text) {
            prompts.add((Text) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child);
            }
        }
    }
}
