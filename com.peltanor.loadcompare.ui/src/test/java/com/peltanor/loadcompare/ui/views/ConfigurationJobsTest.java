/*
 * Runs the File menu's configuration work without the workbench. Trees of sample repositories sit
 * in CheckboxTreeViewers on a shell, a TestResultManager holds the comparison,
 * TestResultNameService keeps custom names, and ConfigurationHelper builds, saves, loads and
 * restores configurations. Each test points wploadcompare.config.dir at its own folder and resets
 * the ConfigurationService singleton, so the recent list starts empty. The round trip restores
 * into a second tree built from the same files, so it must find the results in fresh nodes rather
 * than the saved objects. View tests inject and read private fields of SimpleTestSelectionView by
 * reflection.
 */
package com.peltanor.loadcompare.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.core.service.impl.TestResultNameService;
import com.peltanor.loadcompare.ui.helpers.ConfigurationHelper;
import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.providers.TreeContentProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration jobs of the File menu on the tree, the selection manager and the helpers the
 * view joins them with: Save As then Open of a comparison with a custom name, New Configuration,
 * and opening a file that is not a configuration.
 */
public class ConfigurationJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // The property is set before the reset, so the instance created next works against this
        // folder.
        System.setProperty("wploadcompare.config.dir", folder.newFolder("config").getPath());
        ConfigurationService.resetInstance();
        shell = new Shell(Display.getDefault());
    }

    @After
    public void tearDown() {
        shell.dispose();
        System.clearProperty("wploadcompare.config.dir");
        // Reset again so no later test reuses an instance tied to a deleted folder.
        ConfigurationService.resetInstance();
    }

    @Test
    public void testSaveAsThenOpenRestoresCheckedResultsAndCustomNames() throws Exception {
        // Two repositories are loaded, but only the first result of the first is checked.
        List<SimpleTreeNode> roots = repositories("LoadTestFall2025.wpt", "LoadTestSep2019.wpt");
        CheckboxTreeViewer viewer = viewer(roots);
        TestResultManager manager = new TestResultManager();
        SimpleTreeNode fall2025 = firstResult(roots.get(0));
        manager.addTestResult(fall2025);
        TestResultNameService names = new TestResultNameService();
        // Names are keyed by a core TestResult built from the node, the same way as after loading.
        names.setCustomName(coreResult(fall2025), "Peak Season Run");

        List<SimpleTreeNode> checked = new ArrayList<>();
        checked.add(fall2025);
        // The empty map stands for repository states; only the checked list and the viewer supply
        // selections.
        ComparisonConfiguration config = ConfigurationHelper.createConfigurationFromSelections(checked, new HashMap<>(), viewer);
        // Copies the custom names into the configuration before it is written.
        names.saveToConfiguration(config);
        String file = new File(folder.getRoot(), "mine.json").getPath();
        // Saving also puts the file at the head of the recent list.
        ConfigurationHelper.saveConfiguration(config, file);

        String json = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        // The sample is stored by its absolute path.
        assertTrue(json.contains(new File("resources/samples/LoadTestFall2025.wpt").getAbsolutePath()));
        // The default display name is kept next to the custom one.
        assertTrue(json.contains("\"Fall 2025 (07/04/2025 03:29)\""));
        assertTrue(json.contains("\"Peak Season Run\""));
        // Index 0 is the file just saved.
        assertEquals(file, ConfigurationService.getInstance().getRecentConfigurations().get(0));

        // opened into the tree of a new start
        ComparisonConfiguration loaded = ConfigurationHelper.loadConfiguration(file);
        TestResultNameService namesAfter = new TestResultNameService();
        namesAfter.loadFromConfiguration(loaded);
        // Fresh nodes, as after a restart; none of them is the node that was saved.
        List<SimpleTreeNode> rootsAfter = repositories("LoadTestFall2025.wpt", "LoadTestSep2019.wpt");
        CheckboxTreeViewer viewerAfter = viewer(rootsAfter);
        TestResultManager managerAfter = new TestResultManager();
        // The empty list and map are filled by the restore, which also checks nodes in viewerAfter
        // and adds them to managerAfter.
        ConfigurationHelper.restoreSelectionsFromConfiguration(loaded, new ArrayList<>(), new HashMap<>(), viewerAfter, managerAfter);

        SimpleTreeNode restored = firstResult(rootsAfter.get(0));
        // Exactly one result is selected, and it is the fresh node.
        assertEquals(List.of(restored), managerAfter.getSelectedTestResults());
        assertTrue(viewerAfter.getChecked(restored));
        // The custom name comes back from the loaded configuration.
        assertEquals("Peak Season Run", namesAfter.getDisplayName(coreResult(restored)));
    }

    @Test
    public void testNewConfigurationEmptiesTreeAndComparison() throws Exception {
        List<SimpleTreeNode> roots = repositories("LoadTestFall2025.wpt");
        TestResultManager manager = new TestResultManager();
        manager.addTestResult(firstResult(roots.get(0)));
        SimpleTestSelectionView view = new SimpleTestSelectionView();
        set(view, "treeViewer", viewer(roots));
        set(view, "testResultManager", manager);

        // Clears the view's state; the assertions below show that the list the viewer shows is
        // emptied in place and the manager holds nothing.
        view.newConfiguration();

        assertTrue(roots.isEmpty());
        assertEquals(0, manager.getSelectedCount());
    }

    @Test
    public void testAFileThatIsNoConfigurationIsNotOpened() throws Exception {
        File notes = folder.newFile("notes.json");
        Files.write(notes.toPath(), "this is not json".getBytes(StandardCharsets.UTF_8));
        // A file that is not valid JSON gives null, not an exception.
        assertNull(ConfigurationHelper.loadConfiguration(notes.getPath()));
        // A rejected file is not added to the recent list.
        assertTrue(ConfigurationService.getInstance().getRecentConfigurations().isEmpty());

        // from Recent Configurations: the configuration in use stays the one Save writes to
        SimpleTestSelectionView view = new SimpleTestSelectionView();
        set(view, "currentConfigurationFile", "/data/mine.json");
        // A failed open from the menu must leave the current file unchanged, so Save still writes
        // to it.
        view.loadConfigurationFromMenu(notes.getPath());
        Field current = SimpleTestSelectionView.class.getDeclaredField("currentConfigurationFile");
        current.setAccessible(true);
        assertEquals("/data/mine.json", current.get(view));
    }

    /**
     * Passes only if the save throws a RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void testASaveThatCannotBeWrittenFails() throws Exception {
        File notAFolder = folder.newFile("notes");
        // The parent path is a plain file, so the JSON cannot be written beneath it.
        ConfigurationHelper.saveConfiguration(new ComparisonConfiguration(), new File(notAFolder, "mine.json").getPath());
    }

    /**
     * Each root holds its path in a RepositoryData and is filled from the sample file; the order
     * of the roots is the order of the arguments.
     */
    private List<SimpleTreeNode> repositories(String... samples) throws Exception {
        List<SimpleTreeNode> roots = new ArrayList<>();
        for (String sample : samples) {
            String path = new File("resources/samples/" + sample).getAbsolutePath();
            SimpleTreeNode repository = new SimpleTreeNode(sample, null);
            repository.setData(new RepositoryData(path, null));
            WpiDataHelper.loadWPIData(path, repository);
            roots.add(repository);
        }
        return roots;
    }

    private CheckboxTreeViewer viewer(List<SimpleTreeNode> roots) {
        CheckboxTreeViewer viewer = new CheckboxTreeViewer(shell);
        viewer.setContentProvider(new TreeContentProvider());
        viewer.setInput(roots);
        // Expanding creates a tree item for every node; JFace sets and reads checked state only on
        // items that exist.
        viewer.expandAll();
        return viewer;
    }

    private static SimpleTreeNode firstResult(SimpleTreeNode repository) {
        return repository.getChildren().get(0).getChildren().get(0);
    }

    /**
     * Built the same way before the save and after the load, so name lookups agree when the stable
     * id is the same.
     */
    private static TestResult coreResult(SimpleTreeNode node) {
        return new TestResult(node.getName(), TestResultIdentityHelper.extractStableId(node.getData()), node.getData());
    }

    /**
     * Looks only at fields declared on SimpleTestSelectionView itself, not on its superclasses.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = SimpleTestSelectionView.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
