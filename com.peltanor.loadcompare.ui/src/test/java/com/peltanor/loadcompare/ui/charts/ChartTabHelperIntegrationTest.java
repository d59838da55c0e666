package com.peltanor.loadcompare.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ui.components.ComparisonTableComponent;
import com.peltanor.loadcompare.ui.helpers.ChartTabHelper;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test d'intégration pour ChartTabHelper avec propriétés CSS correctes
 */
public class ChartTabHelperIntegrationTest {
    
    private Display display;
    private Shell shell;
    private SashForm sashForm;
    private Composite tableComposite;
    /**
     * This is the package's own ChartFactory, not the JFreeChart one.
     */
    private ChartFactory chartFactory;
    private TestResultManager testResultManager;
    private ComparisonTableComponent tableComponent;
    private List<SimpleTreeNode> testResults;
    
    @Before
    public void setUp() {
        System.out.println("\n=== ChartTabHelperIntegrationTest SETUP ===");
        
        // Returns the current thread's display, creating it if none exists; tearDown disposes it,
        // so every test starts with a new one.
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new GridLayout(1, false));
        shell.setSize(1200, 800);
        
        // Parent for every composite and tab folder the tests create, so disposing the shell
        // cleans them all up.
        sashForm = new SashForm(shell, SWT.VERTICAL);
        
        testResultManager = new TestResultManager();
        tableComponent = new ComparisonTableComponent(testResultManager);
        chartFactory = new ChartFactory();
        
        // Créer des données de test
        createTestData();
        
        System.out.println("✅ Test setup complete");
    }
    
    private void createTestData() {
        // Left empty, so updateBarChartTabs is checked with no results.
        testResults = new ArrayList<>();
        
        // Pour les tests d'intégration, on utilise une liste vide
    }
    
    @After
    public void tearDown() {
        System.out.println("=== ChartTabHelperIntegrationTest TEARDOWN ===");
        
        // The shell is disposed before its display; the isDisposed checks keep a second dispose
        // from running.
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
        if (display != null && !display.isDisposed()) {
            display.dispose();
        }
    }
    
    @Test
    public void testCreateTableAndBarChartsArea() {
        System.out.println("=== testCreateTableAndBarChartsArea ===");
        
        // Test d'intégration réel - créer une vraie zone table et graphiques
        tableComposite = ChartTabHelper.createTableAndBarChartsArea(sashForm, tableComponent, testResultManager);
        
        // Vérifier que le composite a été créé
        assertNotNull("Table composite should be created", tableComposite);
        assertFalse("Table composite should not be disposed", tableComposite.isDisposed());
        assertTrue("Should be a Composite", tableComposite instanceof Composite);
        
        // Vérifier le style et l'identifiant CSS
        assertEquals("Should have border style", SWT.BORDER, tableComposite.getStyle() & SWT.BORDER);
        // The E4 CSS engine reads an element's id from this data key, so this string is what #id
        // selectors match.
        assertEquals("Should have CSS ID", "comparison-table-composite", 
            tableComposite.getData("org.eclipse.e4.ui.css.id"));
        
        System.out.println("✅ Table composite created successfully");
    }
    
    @Test
    public void testCreateBarChartTabs() {
        System.out.println("=== testCreateBarChartTabs ===");
        
        // Test de la méthode createBarChartTabs (qui ne fait rien)
        CTabFolder dummyTabFolder = new CTabFolder(sashForm, SWT.BORDER);
        
        // Cette méthode ne devrait rien faire selon son implémentation actuelle
        ChartTabHelper.createBarChartTabs(dummyTabFolder);
        
        // Vérifier qu'aucun onglet n'a été ajouté (la méthode ne fait rien)
        CTabItem[] items = dummyTabFolder.getItems();
        // createBarChartTabs is expected to add nothing; this fails if it ever starts creating
        // tabs.
        assertEquals("Should have no tabs added", 0, items.length);
        
        System.out.println("✅ Bar chart tabs method does nothing as expected");
    }
    
    @Test 
    public void testUpdateBarChartTabsCompatibility() {
        System.out.println("=== testUpdateBarChartTabsCompatibility ===");
        
        // Test de compatibilité - la méthode updateBarChartTabs ne fait rien (no-op)
        CTabFolder dummyTabFolder = new CTabFolder(sashForm, SWT.BORDER);
        
        // Cette méthode ne devrait rien faire
        ChartTabHelper.updateBarChartTabs(dummyTabFolder, chartFactory, testResults);
        
        // Vérifier qu'aucun onglet n'a été modifié
        assertEquals("Should have no tabs", 0, dummyTabFolder.getItems().length);
        
        System.out.println("✅ Update bar chart tabs completed (no-op as expected)");
    }
}
