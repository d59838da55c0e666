/*
 * Drives the repository tree and the comparison table together as a user would, then checks the
 * rows, the node structure and the open-repository state each action leaves. setUp builds both
 * components on one shared TestResultManager, so a checkbox event in the tree is what fills the
 * table. It also injects the same viewer, manager and table into a bare SimpleTestSelectionView by
 * reflection, so the view's private close and update steps act on these widgets. load writes
 * repositories into a per-test folder and appends them to the viewer's input list, followed by a
 * refresh. RepositoryService is a singleton, so tearDown closes every repository before the next
 * test.
 */
package com.peltanor.loadcompare.ui.components;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.TestResult;
import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.core.service.impl.TestResultNameService;
import com.peltanor.loadcompare.ui.helpers.TestResultIdentityHelper;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repository, selection and comparison-table jobs, run through the components the view joins:
 * RepositoryTreeComponent and ComparisonTableComponent sharing one TestResultManager, repositories
 * loaded with WpiDataHelper as the view loads them, and the view's own close and update steps.
 */
public class RepositoryComparisonJobsTest {

    /**
     * Shared by the whole class, because useOwnConfigDir sets the property pointing the
     * configuration directory here once, before any test runs.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * A fresh folder per test holds the repository and configuration files, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Display display;
    private Shell shell;
    private TestResultManager manager;
    private RepositoryTreeComponent tree;
    private ComparisonTableComponent table;
    /**
     * This is the viewer's input. load appends to it and closeRepository is expected to remove
     * from it, so tests inspect it directly.
     */
    private List<SimpleTreeNode> roots;
    private SimpleTestSelectionView view;

    @BeforeClass
    public static void useOwnConfigDir() {
        // The recent-configuration list goes here, not to the user's own
        System.setProperty("wploadcompare.config.dir", home.getRoot().getPath());
    }

    @Before
    public void setUp() throws Exception {
        display = Display.getDefault();
        shell = new Shell(display);
        manager = new TestResultManager();
        tree = new RepositoryTreeComponent(manager);
        tree.createTreeViewer(shell);
        table = new ComparisonTableComponent(manager);
        table.createComparisonTable(shell);
        roots = new ArrayList<>();
        // Giving the viewer this list object means later additions need only a refresh, not a new
        // setInput.
        tree.getTreeViewer().setInput(roots);

        // The view holds the same three parts; its own close and update steps run on them
        view = new SimpleTestSelectionView();
        // The view is never given its part control, so its private fields are filled by
        // reflection; without them the view's close and update steps would have none of these
        // widgets to act on.
        setField("treeViewer", tree.getTreeViewer());
        setField("testResultManager", manager);
        setField("comparisonTableComponent", table);
    }

    @After
    public void tearDown() {
        // Repositories stay open in the singleton RepositoryService between tests unless they are
        // closed here, which would change what isRepositoryOpen reports in the next test.
        RepositoryService.getInstance().closeAllRepositories();
        shell.dispose();
    }

    /** A .wpt file becomes a tree of load profiles and test results. */
    @Test
    public void testLoadRepositoryBuildsProfilesAndResults() throws Exception {
        SimpleTreeNode repo = load("MyRepo.wpt", myRepo());

        // The written repository has two profiles: Alpha holds two results and Beta holds one.
        // Names are checked with endsWith and contains, so node labels may carry more than the raw
        // name.
        Assert.assertEquals(2, repo.getChildren().size());
        SimpleTreeNode alpha = repo.getChildren().get(0);
        Assert.assertTrue(alpha.getName().endsWith("Alpha Profile"));
        Assert.assertEquals(2, alpha.getChildren().size());
        Assert.assertTrue(alpha.getChildren().get(0).getName().contains("Alpha Run A"));
        Assert.assertTrue(alpha.getChildren().get(0).isTestResult());
        Assert.assertTrue(repo.getChildren().get(1).getChildren().get(0).getName().contains("Beta Run"));
    }

    /** Error path: a file that is no repository shows an error child, and loading goes on. */
    @Test
    public void testFileThatIsNoRepositoryShowsAnErrorChild() throws Exception {
        // Loading a file that is not a repository does not throw. Instead it puts one error node
        // under the root and leaves the file out of the open repositories, and a later valid load
        // still builds its full tree.
        SimpleTreeNode bad = load("NotARepo.wpt", "this is not a repository\n");
        Assert.assertEquals(1, bad.getChildren().size());
        Assert.assertEquals("Error: Unable to load repository data", bad.getChildren().get(0).getName());
        Assert.assertFalse(RepositoryService.getInstance().isRepositoryOpen(repoPath(bad)));

        SimpleTreeNode good = load("MyRepo.wpt", myRepo());
        Assert.assertEquals(2, good.getChildren().size());

        // A missing file is the one case the helper reports by throwing, with the fixed message
        // asserted below.
        try {
            WpiDataHelper.loadWPIData(new File(folder.getRoot(), "missing.wpt").getPath(), good);
            Assert.fail("A missing file must be reported to the caller");
        } catch (Exception e) {
            Assert.assertEquals("Repository file not found", e.getMessage());
        }
    }

    /** Jobs 6 and 8: checking results fills the table with exactly those rows and their figures. */
    @Test
    public void testCheckedResultsFillTheTable() throws Exception {
        SimpleTreeNode repo = load("MyRepo.wpt", myRepo());
        // Tree items below the root exist only once their parents are expanded, so expandAll must
        // come first or check would find no item for a result node.
        tree.getTreeViewer().expandAll();
        SimpleTreeNode alphaA = repo.getChildren().get(0).getChildren().get(0);
        SimpleTreeNode beta = repo.getChildren().get(1).getChildren().get(0);

        // The shared manager is the only link between tree and table, so a row appearing here
        // shows that the checkbox event reached the table through it.
        check(alphaA, true);
        check(beta, true);

        Assert.assertEquals(2, table.getTable().getItemCount());
        TableItem row = table.getTable().getItem(0);
        Assert.assertTrue(row.getText(0).contains("Alpha Run A"));
        // Alpha Run A lasts 4500000 ms, which is 4500 s or 1 h 15 min, shown as 01:15:00. The
        // other figures come from its last user-level row at 150 users; for example, Bandwidth Out
        // of 3000000 bytes/s times 8 gives 24000000 bits/s, shown as 24.0 Mbps.
        Assert.assertEquals("01:15:00", row.getText(1));   // 4500000 ms
        Assert.assertEquals("150", row.getText(2));
        Assert.assertEquals("4,500", row.getText(3));
        Assert.assertEquals("450,000", row.getText(4));
        Assert.assertEquals("24.0 Mbps", row.getText(6));  // 3000000 bytes/s
        Assert.assertEquals("600", row.getText(8));
        // Beta Run lasts 1800000 ms, which is 30 minutes.
        Assert.assertEquals("00:30:00", table.getTable().getItem(1).getText(1));

        // Unchecking removes only that result's row, leaving Beta Run as the single row.
        check(alphaA, false);
        Assert.assertEquals(1, table.getTable().getItemCount());
        Assert.assertTrue(table.getTable().getItem(0).getText(0).contains("Beta Run"));
    }

    /** A disabled repository's checked results leave the table, as they leave the charts. */
    @Test
    public void testDisabledRepositoryLeavesTheTable() throws Exception {
        SimpleTreeNode repo = load("MyRepo.wpt", myRepo());
        // Two repositories are loaded so one can be disabled while the other's row remains as a
        // control.
        SimpleTreeNode sample = load("LoadTestSep2019.wpt", sample("LoadTestSep2019.wpt"));
        tree.getTreeViewer().expandAll();
        check(sample.getChildren().get(0).getChildren().get(0), true);

        // Unchecking the repository box unchecks its results
        check(repo.getChildren().get(0).getChildren().get(0), true);
        // Unchecking the repository's own box also unchecks Alpha Run A beneath it, so only the
        // sample's row is left.
        check(repo, false);
        Assert.assertEquals(1, table.getTable().getItemCount());

        // A result checked again under the disabled repository stays out, as in the charts
        enabledStates().put(repo, false);
        check(repo.getChildren().get(1).getChildren().get(0), true);
        // updateComparisonResults is private, so it is called by reflection. With the repository
        // disabled, Beta Run stays out even though it is checked, and the sample's row remains the
        // only one.
        invoke("updateComparisonResults");
        Assert.assertFalse(view.isRepositoryEnabled(repo.getChildren().get(1).getChildren().get(0)));
        Assert.assertEquals(1, table.getTable().getItemCount());
        Assert.assertTrue(table.getTable().getItem(0).getText(0).contains("Fall 2019"));

        // Re-enabling brings Beta Run back beside the sample's row, for 2 rows. Alpha Run A stays
        // out because unchecking the repository cleared it.
        enabledStates().put(repo, true);
        invoke("updateComparisonResults");
        Assert.assertEquals(2, table.getTable().getItemCount());
    }

    /** Closing a repository removes its node and its rows. */
    @Test
    public void testCloseRepositoryRemovesNodeAndRows() throws Exception {
        SimpleTreeNode repo = load("MyRepo.wpt", myRepo());
        SimpleTreeNode sample = load("LoadTestSep2019.wpt", sample("LoadTestSep2019.wpt"));
        tree.getTreeViewer().expandAll();
        check(repo.getChildren().get(0).getChildren().get(0), true);
        check(sample.getChildren().get(0).getChildren().get(0), true);
        Assert.assertEquals(2, table.getTable().getItemCount());

        // closeRepository is private and takes the root node. The asserts below expect it to drop
        // the node from roots and from the tree, drop its row and close it in RepositoryService,
        // while the sample stays untouched.
        Method close = SimpleTestSelectionView.class.getDeclaredMethod("closeRepository", SimpleTreeNode.class);
        close.setAccessible(true);
        close.invoke(view, repo);

        Assert.assertEquals(1, roots.size());
        Assert.assertSame(sample, roots.get(0));
        Assert.assertEquals(1, tree.getTreeViewer().getTree().getItemCount());
        Assert.assertEquals(1, table.getTable().getItemCount());
        Assert.assertFalse(RepositoryService.getInstance().isRepositoryOpen(repoPath(repo)));
    }

    /** Expand All and Collapse All act on the whole tree. */
    @Test
    public void testExpandAndCollapseAll() throws Exception {
        load("MyRepo.wpt", myRepo());
        load("LoadTestSep2019.wpt", sample("LoadTestSep2019.wpt"));

        tree.getTreeViewer().expandAll();
        // getExpandedElements counts only nodes the viewer could expand, that is, those for which
        // hasChildren is true, across both repositories; collapseAll must then leave none.
        Assert.assertEquals(5, tree.getTreeViewer().getExpandedElements().length);
        tree.getTreeViewer().collapseAll();
        Assert.assertEquals(0, tree.getTreeViewer().getExpandedElements().length);
    }

    /** A custom name is kept through a saved and reloaded configuration. */
    @Test
    public void testRenamedResultKeptInSavedConfiguration() throws Exception {
        SimpleTreeNode repo = load("MyRepo.wpt", myRepo());
        // The stable id is taken from the result object held as the node's data, the same object a
        // loaded tree gives, so the rename refers to a real loaded result.
        Object wpiResult = repo.getChildren().get(0).getChildren().get(0).getData();
        TestResult renamed = new TestResult("Alpha Run A", TestResultIdentityHelper.extractStableId(wpiResult), wpiResult);
        TestResultNameService names = new TestResultNameService();
        names.setCustomName(renamed, "Renamed Alpha");

        ComparisonConfiguration config = new ComparisonConfiguration();
        names.saveToConfiguration(config);
        File file = folder.newFile("mine.json");
        ConfigurationService.getInstance().saveConfiguration(config, file);
        // The raw JSON is searched for the quoted name, to show the rename was written to disk and
        // not only kept in memory.
        Assert.assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"Renamed Alpha\""));

        // A new name service knows nothing of the rename until it loads the saved configuration.
        TestResultNameService reloaded = new TestResultNameService();
        reloaded.loadFromConfiguration(ConfigurationService.getInstance().loadConfiguration(file));
        Assert.assertEquals("Renamed Alpha", reloaded.getDisplayName(renamed));
    }

    /** The configuration saved last is the one a later start opens again. */
    @Test
    public void testLastSavedConfigurationComesFirst() throws Exception {
        File first = folder.newFile("first.json");
        File second = folder.newFile("second.json");
        // Each save puts its file at the head of the recent list, so second, saved later, comes
        // first.
        ConfigurationService.getInstance().saveConfiguration(new ComparisonConfiguration(), first);
        ConfigurationService.getInstance().saveConfiguration(new ComparisonConfiguration(), second);
        Assert.assertEquals(second.getPath(), ConfigurationService.getInstance().getRecentConfigurations().get(0));

        // resetInstance drops the singleton. The new instance still lists both files in save
        // order, so the list is read back from the directory set in useOwnConfigDir.
        ConfigurationService.resetInstance();
        Assert.assertEquals(second.getPath(), ConfigurationService.getInstance().getRecentConfigurations().get(0));
        Assert.assertEquals(first.getPath(), ConfigurationService.getInstance().getRecentConfigurations().get(1));
    }

    /** Closing all repositories on exit removes their lock files. */
    @Test
    public void testCloseAllRepositoriesRemovesLockFiles() throws Exception {
        SimpleTreeNode repo = load("LoadTestSep2019.wpt", sample("LoadTestSep2019.wpt"));
        // The lock file sits beside the repository file, named as its path plus .lock, and
        // createNewFile succeeding shows no lock existed before.
        File lock = new File(repoPath(repo) + ".lock");
        Assert.assertTrue(lock.createNewFile());
        Assert.assertTrue(RepositoryService.getInstance().isRepositoryOpen(repoPath(repo)));

        // Closing all repositories must both delete the lock and mark the repository closed.
        RepositoryService.getInstance().closeAllRepositories();

        Assert.assertFalse(lock.exists());
        Assert.assertFalse(RepositoryService.getInstance().isRepositoryOpen(repoPath(repo)));
    }

    // ---- helpers: the view's loading step and a user's click on a checkbox ----

    private SimpleTreeNode load(String name, String content) throws Exception {
        // Write the content, make a root node whose data is a RepositoryData for the file, and
        // load its profiles and results beneath it. The node is then added as a root and marked
        // enabled in the view's map. The refresh gives it a tree item, which check relies on to
        // find it.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        SimpleTreeNode repo = new SimpleTreeNode(name, null);
        repo.setData(new RepositoryData(file.getPath(), null));
        WpiDataHelper.loadWPIData(file.getPath(), repo);
        roots.add(repo);
        enabledStates().put(repo, true);
        tree.getTreeViewer().refresh();
        return repo;
    }

    /**
     * Setting a checkbox from code raises no event in SWT, so a Selection event with detail CHECK
     * and the item is sent by hand, as a user's click would produce.
     */
    private void check(SimpleTreeNode node, boolean checked) {
        TreeItem item = find(tree.getTreeViewer().getTree().getItems(), node);
        Assert.assertNotNull("no tree item for " + node.getName(), item);
        item.setChecked(checked);
        Event event = new Event();
        event.item = item;
        event.detail = SWT.CHECK;
        tree.getTreeViewer().getTree().notifyListeners(SWT.Selection, event);
    }

    /**
     * Depth-first search over existing TreeItems, matching by identity of their data. Items not
     * yet created, because their parent was never expanded, are not found, and null is returned.
     */
    private TreeItem find(TreeItem[] items, SimpleTreeNode node) {
        for (TreeItem item : items) {
            if (item.getData() == node) {
                return item;
            }
            TreeItem found = find(item.getItems(), node);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String repoPath(SimpleTreeNode repo) {
        return ((RepositoryData) repo.getData()).getFilePath();
    }

    @SuppressWarnings("unchecked")
    private Map<SimpleTreeNode, Boolean> enabledStates() throws Exception {
        Field field = SimpleTestSelectionView.class.getDeclaredField("repositoryEnabledStates");
        field.setAccessible(true);
        return (Map<SimpleTreeNode, Boolean>) field.get(view);
    }

    private void setField(String name, Object value) throws Exception {
        Field field = SimpleTestSelectionView.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(view, value);
    }

    /**
     * Calls a private no-argument view method by name. A failure inside it surfaces as
     * InvocationTargetException and fails the test.
     */
    private void invoke(String name) throws Exception {
        Method method = SimpleTestSelectionView.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(view);
    }

    private static String sample(String name) throws Exception {
        // The path is relative, so tests must run with the project folder as working directory to
        // find the shipped samples.
        return new String(Files.readAllBytes(new File("resources/samples/" + name).toPath()), "UTF-8");
    }

    private static String myRepo() {
        // A text repository after a header line. Alpha Profile holds results 11 and 12 and Beta
        // Profile holds 21, each with a duration in milliseconds and CSV user-level rows under a
        // column header. The tests read Alpha Run A's last row at 150 users and the durations
        // 4500000 and 1800000.
        return "WPT-STANDIN 1\n"
            + "[profile]\nname = Alpha Profile\n"
            + "[result]\nid = 11\nname = Alpha Run A\nstartTime = 2024-03-01T10:00:00+00:00\nduration = 4500000\n"
            + "[userlevels]\n"
            + "User Level,Time,Hits/sec,Pages/second,Cases/min,Min Page Dur,Avg Page Dur,Max Page Dur,Page Failure Rate,Bandwidth Out\n"
            + "50,1500000,50.0,5.0,30.0,100,1000,3000,0.0,1000000\n"
            + "100,3000000,100.0,10.0,60.0,200,2000,6000,0.01,2000000\n"
            + "150,4500000,150.0,15.0,90.0,300,3000,9000,0.02,3000000\n"
            + "[result]\nid = 12\nname = Alpha Run B\nstartTime = 2024-03-02T10:00:00+00:00\nduration = 3600000\n"
            + "[userlevels]\n"
            + "User Level,Time,Hits/sec,Pages/second,Cases/min,Min Page Dur,Avg Page Dur,Max Page Dur,Page Failure Rate,Bandwidth Out\n"
            + "60,1200000,66.0,6.0,36.0,120,1100,3300,0.001,1250000\n"
            + "[profile]\nname = Beta Profile\n"
            + "[result]\nid = 21\nname = Beta Run\nstartTime = 2024-04-05T08:30:00+00:00\nduration = 1800000\n"
            + "[userlevels]\n"
            + "User Level,Time,Hits/sec,Pages/second,Cases/min,Min Page Dur,Avg Page Dur,Max Page Dur,Page Failure Rate,Bandwidth Out\n"
            + "25,900000,20.0,2.0,12.0,80,800,2400,0.0,500000\n"
            + "50,1800000,40.0,4.0,24.0,90,900,2700,0.1,750000\n";
    }
}
