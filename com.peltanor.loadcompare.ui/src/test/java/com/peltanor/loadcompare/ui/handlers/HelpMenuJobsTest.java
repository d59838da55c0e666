/*
 * Runs Help menu handlers against a real SWT shell, answering each dialog they open by pressing a
 * named button and recording dialog titles in order. setUp moves user.home to a temporary folder
 * and installs a substitute Activator whose preference store starts with the about-on-startup
 * default, so handlers read and write only test state. tearDown undoes both and resets the
 * ConfigurationService singleton. run schedules a polling timer before calling execute, because
 * the handler blocks inside each modal dialog's event loop and only timer callbacks can press its
 * buttons there.
 */
package com.peltanor.loadcompare.ui.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.components.RepositoryTreeComponent;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Help menu's jobs on a window of the test's own: About, Clear Sample Data, SWT Spy and
 * Widget Inspector. Their dialogs are answered as a user would, by pressing a button.
 */
public class HelpMenuJobsTest {

    /**
     * user.home points here for each test, so the samples folder and any configuration the
     * handlers touch lie under a fresh folder.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String userHome;
    private Shell window;
    private IPreferenceStore store;
    /** the workbench window the handlers see, when a test gives one */
    private IWorkbenchWindow workbenchWindow;
    /** titles of the dialogs answered, in order */
    private final List<String> dialogs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The real home is saved so tearDown can put it back for other tests in the same JVM.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
        store = new PreferenceStore();
        store.setDefault("ui.showAboutOnStartup", true); // as the ui Activator sets it
        // The anonymous subclass overrides only getPreferenceStore, so anything reading
        // preferences through this Activator gets the in-memory store.
        setActivator(new Activator() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return store;
            }
        });
        window = new Shell(Display.getDefault());
        // The window is opened so it is a visible shell that can serve as the active shell; run
        // skips it when looking for dialogs.
        window.open();
    }

    @After
    public void tearDown() throws Exception {
        window.dispose();
        setActivator(null);
        // Resetting drops the singleton, so a recent list changed by one test does not carry into
        // the next.
        ConfigurationService.resetInstance();
        System.setProperty("user.home", userHome);
    }

    @Test
    public void testAboutDialogTurnsItselfOffForTheNextStart() {
        // The default set in setUp makes the first check true. Pressing OK with the box clear must
        // keep it true, and pressing OK with the box selected must turn it false.
        assertTrue(AboutHandler.shouldShowOnStartup());
        AboutHandler.AboutDialog about = new AboutHandler.AboutDialog(window);
        // A non-blocking open returns at once, so the test presses buttons on the dialog's shell
        // itself without the timer in run.
        about.setBlockOnOpen(false);
        about.open();
        assertEquals("About WPLoadAnalyzer-AI", about.getShell().getText());
        press(about.getShell(), "OK");
        assertTrue(AboutHandler.shouldShowOnStartup());

        about = new AboutHandler.AboutDialog(window);
        about.setBlockOnOpen(false);
        about.open();
        find(about.getShell(), "Don't show this dialog on startup").setSelection(true);
        press(about.getShell(), "OK");
        assertFalse(AboutHandler.shouldShowOnStartup());
    }

    @Test
    public void testClearSampleDataRemovesTheSamplesFolderOnlyWhenConfirmed() throws Exception {
        // A file sits in a subfolder, so removal must be recursive for samples.exists to turn
        // false.
        File samples = new File(home.getRoot(), "WPLoadCompare-Samples");
        new File(samples, "sub").mkdirs();
        Files.write(new File(samples, "LoadTestFall2025.wpt").toPath(), new byte[] { 1 });
        Files.write(new File(samples, "sub/sample_comparison.json").toPath(), new byte[] { 1 });
        // the view shows a sample repository and one of the user's own; the recent list holds the
        // sample configuration and one of the user's own
        List<SimpleTreeNode> roots = new ArrayList<>();
        // One root inside the samples folder and one outside it check that only the repository
        // whose file lies there leaves the tree.
        SimpleTreeNode sample = repository(roots, new File(samples, "LoadTestFall2025.wpt"));
        SimpleTreeNode own = repository(roots, new File(home.getRoot(), "Mine.wpt"));
        RepositoryTreeComponent tree = new RepositoryTreeComponent(new TestResultManager());
        tree.createTreeViewer(window);
        tree.getTreeViewer().setInput(roots);
        // The view gets only its tree viewer. The handler reaches it through proxies for the
        // workbench window and page, whose getActivePage and findView return the next link in the
        // chain.
        SimpleTestSelectionView view = new SimpleTestSelectionView();
        Field viewer = SimpleTestSelectionView.class.getDeclaredField("treeViewer");
        viewer.setAccessible(true);
        viewer.set(view, tree.getTreeViewer());
        workbenchWindow = answering(IWorkbenchWindow.class, "getActivePage",
                answering(IWorkbenchPage.class, "findView", view));
        ConfigurationService.resetInstance();
        String ownConfig = new File(home.getRoot(), "mine.json").getPath();
        // The recent list mixes the sample configuration with one of the user's own, and only the
        // first should go.
        List<String> recent = List.of(new File(samples, "sub/sample_comparison.json").getPath(), ownConfig);
        ConfigurationService.getInstance().updateRecentConfigurations(recent);

        // Answering No must leave the files, the roots and the recent list as they were.
        run(new ClearSampleDataHandler(), "No");
        assertTrue(new File(samples, "sub/sample_comparison.json").exists());
        assertEquals(List.of(sample, own), roots);
        assertEquals(recent, ConfigurationService.getInstance().getRecentConfigurations());

        // Yes confirms and OK dismisses the result message. The folder is then gone, the sample
        // root is removed from the same list the viewer uses, and the recent list holds only the
        // user's configuration.
        run(new ClearSampleDataHandler(), "Yes", "OK");
        assertFalse(samples.exists());
        assertEquals(List.of("Clear Sample Data", "Clear Sample Data", "Sample Data Cleared"), dialogs);
        assertEquals(List.of(own), roots);
        assertEquals(List.of(ownConfig), ConfigurationService.getInstance().getRecentConfigurations());

        // With no folder left, the handler shows a single message answered with OK; its title is
        // the fourth one recorded.
        run(new ClearSampleDataHandler(), "OK");
        assertEquals("Clear Sample Data", dialogs.get(3)); // "No sample data found to clear."
    }

    @Test
    public void testSwtSpyAndWidgetInspectorShowTheirDialogs() throws Exception {
        // Each handler opens one dialog answered with OK, and the titles are recorded in run
        // order.
        run(new SwtSpyHandler(), "OK");
        run(new WidgetInspectorHandler(), "OK");
        assertEquals(List.of("SWT Spy Activated", "Widget Inspector Report"), dialogs);
    }

    /** Runs a handler as the Help menu does, pressing the given buttons of the dialogs it opens. */
    private void run(AbstractHandler handler, String... answers) throws Exception {
        Display display = window.getDisplay();
        // Answers are consumed from the front, so they must be given in the order the dialogs
        // appear.
        List<String> pending = new ArrayList<>(List.of(answers));
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                // Each tick presses at most one button, in the first visible shell other than the
                // window that holds the next answer's button. It then reschedules every 100 ms
                // until all answers are used, and passes over shells whose buttons do not match.
                for (Shell shell : display.getShells()) {
                    // the dialog that has the button (the SWT Spy window stays open beside it)
                    if (shell != window && shell.isVisible() && !pending.isEmpty()
                            && find(shell, pending.get(0)) != null) {
                        dialogs.add(shell.getText());
                        press(shell, pending.remove(0));
                        break;
                    }
                }
                if (!pending.isEmpty()) {
                    display.timerExec(100, this);
                }
            }
        };
        display.timerExec(100, answer);
        // The context carries the active shell and, only when a test set one, the workbench
        // window. execute returns after its dialogs close; if an expected dialog never appeared,
        // pending stays non-empty and the assert below fails.
        EvaluationContext context = new EvaluationContext(null, new Object());
        context.addVariable(ISources.ACTIVE_SHELL_NAME, window);
        if (workbenchWindow != null) {
            context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, workbenchWindow);
        }
        handler.execute(new ExecutionEvent(null, new HashMap<>(), null, context));
        assertTrue("dialogs not opened: " + pending, pending.isEmpty());
    }

    private static void press(Shell shell, String label) {
        // With a null event, notifyListeners builds a fresh Event for the button's Selection
        // listeners.
        find(shell, label).notifyListeners(SWT.Selection, null);
    }

    private static Button find(Control control, String label) {
        // Labels are compared with the & mnemonic markers removed, so a button shown as &Yes
        // matches Yes; the search is depth-first and returns the first match.
        if (control instanceof Button && label.equals(((Button) control).getText().replace("&", ""))) {
            return (Button) control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                Button found = find(child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static SimpleTreeNode repository(List<SimpleTreeNode> roots, File file) {
        // The node is built without loading, so no repository is opened and the file need not
        // exist, as Mine.wpt does not.
        SimpleTreeNode node = new SimpleTreeNode(file.getName(), null);
        node.setData(new RepositoryData(file.getPath(), null));
        roots.add(node);
        return node;
    }

    /** A workbench part that answers the one call the handler makes of it. */
    private static <T> T answering(Class<T> type, String method, Object result) {
        // Every call on the proxy other than the named method returns null, so a proxy fits only
        // where the handler makes that one call; the named method always returns the same object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, called, args) -> method.equals(called.getName()) ? result : null));
    }

    private static void setActivator(Activator activator) throws Exception {
        // Activator keeps its instance in the static field plugin, so writing it installs or
        // clears the substitute for the whole JVM; this is why tearDown sets it back to null.
        Field plugin = Activator.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        plugin.set(null, activator);
    }
}
