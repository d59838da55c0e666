package com.peltanor.loadcompare.ui.views;

import com.peltanor.loadcompare.core.model.ComparisonConfiguration;
import com.peltanor.loadcompare.core.model.RepositorySelection;
import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.ui.adapters.ChartSystemAdapter;
import com.peltanor.loadcompare.ui.charts.ChartFactory;
import com.peltanor.loadcompare.ui.charts.MetricsExtractor;
import com.peltanor.loadcompare.ui.charts.core.ChartEngine;
import com.peltanor.loadcompare.ui.comparison.ComparisonOrchestrator;
import com.peltanor.loadcompare.ui.components.ChartTabComponent;
import com.peltanor.loadcompare.ui.components.ComparisonTableComponent;
import com.peltanor.loadcompare.ui.components.IChartTabComponent;
import com.peltanor.loadcompare.ui.components.RepositoryTreeComponent;
import com.peltanor.loadcompare.ui.helpers.ChartCreationHelper;
import com.peltanor.loadcompare.ui.helpers.ChartTabHelper;
import com.peltanor.loadcompare.ui.helpers.ChartUpdateHelper;
import com.peltanor.loadcompare.ui.helpers.ConfigurationHelper;
import com.peltanor.loadcompare.ui.helpers.MetricsExtractionHelper;
import com.peltanor.loadcompare.ui.helpers.WpiDataHelper;
import com.peltanor.loadcompare.ui.interfaces.TableSizeReporter;
import com.peltanor.loadcompare.ui.managers.ChartManager;
import com.peltanor.loadcompare.ui.managers.TestResultManager;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Eclipse view that loads repositories into a checkbox tree and compares chosen test results in a
 * table above a tabbed chart area. The comparison set lives in testResultManager, not in the
 * tree's check state. The table and charts read only the manager. updateSelectedChartsAsync copies
 * checked test results back into the manager, but only when the manager is empty. The tree input
 * is the mutable ArrayList of repository root nodes set in createPartControl. Several methods cast
 * getInput() back to List, add, remove or clear entries, then refresh the viewer, so the input
 * must stay a mutable List of SimpleTreeNode. repositoryEnabledStates is keyed by repository root
 * node, and a missing entry counts as enabled. chartManager is held as Object because the adapter
 * can return ChartManager or another implementation. Every step that needs a ChartManager checks
 * instanceof and is skipped otherwise.
 */
public class SimpleTestSelectionView extends ViewPart implements TableSizeReporter {
	/**
	 * The workbench finds this view by this id, so it has to match the id the view is registered
	 * under.
	 */
	public static final String ID = "com.peltanor.loadcompare.ui.views.SimpleTestSelectionView";

	// Components
	private CheckboxTreeViewer treeViewer;
	/**
	 * Same widget as comparisonTableComponent.getTable(). It stays null until
	 * createTableAndBarChartsArea runs.
	 */
	private Table comparisonTable;
	private Label configurationStatusLabel;
	private CTabFolder chartTabFolder;
	private Composite tableComposite;
	
	// Chart components - JFreeChart to SWT conversion
	private Map<String, Frame> chartFrames = new HashMap<>();
	private Map<String, ChartPanel> chartPanels = new HashMap<>(); // Real JFreeChart ChartPanel objects
	private Map<String, Composite> chartContainers = new HashMap<>(); // SWT Composite containers inside tab content
	private Map<String, CTabFolder> chartNestedTabFolders = new HashMap<>(); // Nested tab folders for each chart type
	private Map<String, JPanel> chartAwtContainers = new HashMap<>(); // AWT containers for JFreeChart
	private Map<String, Frame> tableFrames = new HashMap<>(); // Table data frames
	
	// WPI data and configuration
	private Map<SimpleTreeNode, Boolean> repositoryEnabledStates = new HashMap<>();
	
	// Refactored components
	private ChartFactory chartFactory;
	private MetricsExtractor metricsExtractor;
	
	// Chart Manager and Components
	private Object chartManager; // Can be ChartManager (V1) or ChartManagerV2
	private IChartTabComponent chartTabComponent;
	private ChartSystemAdapter chartSystemAdapter;
	private ComparisonOrchestrator comparisonOrchestrator;
	
	// Repository Tree Component
	private RepositoryTreeComponent repositoryTreeComponent;
	private ComparisonTableComponent comparisonTableComponent;
	
	// Test Result Manager for comparison selections (independent of tree checkboxes)
	private TestResultManager testResultManager;
	
	// SashForm reference for dynamic weight adjustment
	private SashForm resultsSash;
	/**
	 * Set by the sash listener and never cleared in this class. Once set,
	 * updateSashWeightsForTableContent no longer changes the table/chart split.
	 */
	private boolean userHasManuallyResized = false;
	
	// Configuration preferences
	private String lastRepositoryDirectory = null;
	/**
	 * Null until a configuration file is picked in a dialog or read from preferences. While null,
	 * the configuration dialogs open in the working directory.
	 */
	private String lastConfigurationDirectory = null;
	/**
	 * Path that the next plain Save writes to. When null, saveConfigurationDialog opens Save As
	 * instead; newConfiguration resets it to null.
	 */
	private String currentConfigurationFile = null;
	
	/**
	 * Build order matters here. testResultManager and comparisonTableComponent must exist before
	 * createComparisonResultsArea, which hands the table component to ChartTabHelper. The tree
	 * must be created before the results area, because createTabbedChartArea passes treeViewer to
	 * ComparisonOrchestrator. The empty ArrayList tree input has to be in place before
	 * autoLoadMostRecentConfiguration, since loading a configuration clears and refills that list.
	 */
	@Override
	public void createPartControl(Composite parent) {
		System.out.println("DEBUG: SimpleTestSelectionView.createPartControl() starting...");
		
		// ===== SYSTEM PROPERTY DIAGNOSTIC =====
		System.out.println("========== SYSTEM PROPERTY CHECK ==========");
		System.out.println("wploadcompare.chart.engine = " + System.getProperty("wploadcompare.chart.engine"));
		System.out.println("WPLOADCOMPARE_CHART_ENGINE env = " + System.getenv("WPLOADCOMPARE_CHART_ENGINE"));
		System.out.println("Current chart engine: " + ChartEngine.getCurrent());
		System.out.println("==========================================");
		
		// Load user preferences for directories
		loadDirectoryPreferences();
		
		// Initialize metricsExtractor (needed for table creation even before chart tabs)
		metricsExtractor = new MetricsExtractor();
		chartFactory = new ChartFactory();

		// One manager instance is shared by the table component and the tree component, so both
		// see the same selections.
		this.testResultManager = new TestResultManager();
		// The size reporter is set before any sash exists. reportTableSizeRequirement drops early
		// reports, and createComparisonResultsArea applies the initial split itself.
		this.comparisonTableComponent = new ComparisonTableComponent(testResultManager);

		// Set this view as the size reporter for the table component
		comparisonTableComponent.setSizeReporter(this);

		System.out.println("PHASE 4: Removed old TableResizeListener registration");

		
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(createMainContainerLayout());
		
		// Aggressively prevent dark mode and force light mode
		preventDarkMode();
		forceLightMode(container);
		
		// Create simplified toolbar
		createSimpleToolbar(container);
		
		// Create a label at the top for the configuration name (positioned above tree/selection box)
		Composite configLabelContainer = new Composite(container, SWT.NONE);
		GridLayout configLayout = new GridLayout(1, false);
		configLayout.marginLeft = 12; // Inset label from panel edges for margin spacing
		configLayout.marginRight = 4;
		configLayout.marginTop = 0;
		configLayout.marginBottom = 0;
		// GridLayout adds marginLeft to marginWidth. With marginWidth 0, the label is inset
		// exactly 12 px on the left and 4 px on the right.
		configLayout.marginWidth = 0;
		configLayout.marginHeight = 0;
		configLabelContainer.setLayout(configLayout);
		configLabelContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		configurationStatusLabel = new Label(configLabelContainer, SWT.NONE);
		configurationStatusLabel.setText("No configuration loaded");
		// Key read by the Eclipse CSS engine; stylesheets target this label through the id given
		// here, so renaming the id changes its styling.
		configurationStatusLabel.setData("org.eclipse.e4.ui.css.id", "configuration-status-label");
		configurationStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		updateConfigurationStatusLabel();
		
		System.out.println("DEBUG: configurationStatusLabel type = " + configurationStatusLabel.getClass().getName());
		System.out.println("DEBUG: configurationStatusLabel CSS ID = " + configurationStatusLabel.getData("org.eclipse.e4.ui.css.id"));

		SashForm sashForm = new SashForm(container, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Create tree component with proper width
		repositoryTreeComponent = new RepositoryTreeComponent(testResultManager);
		// Must run before createComparisonResultsArea. The orchestrator created there captures
		// treeViewer, which would otherwise still be null.
		repositoryTreeComponent.createTreeViewer(sashForm);
		treeViewer = repositoryTreeComponent.getTreeViewer();
		Tree tree = treeViewer.getTree();
		// Disable tree lines
		tree.setLinesVisible(false);
		
		createComparisonResultsArea(sashForm);
		
		// SWT requires exactly one weight per SashForm child. This two-value array relies on the
		// tree and the results area being the only children, in that order.
		sashForm.setWeights(new int[] { 21, 79 }); // Tree area 21%, results area 79%
		
		// Add listener to react to check state changes in the repository tree
		repositoryTreeComponent.addTreeSelectionListener(new RepositoryTreeComponent.TreeSelectionListener() {
			// The table is refreshed before the charts so both reflect the new enabled state.
			// Exceptions are logged so a failure does not escape into the tree's event handling.
			@Override
			public void onRepositoryCheckStateChanged(Object repository, boolean checked) {
				if (repository != null && repository instanceof SimpleTreeNode) {
					try {
						repositoryEnabledStates.put((SimpleTreeNode)repository, checked);
						System.out.println("Repository '" + ((SimpleTreeNode)repository).getName() + "' " + (checked ? "enabled" : "disabled"));
						
						System.out.println("Updating comparison results after repository state change...");
						updateComparisonResults();
						
						System.out.println("Calling updateAllChartsAsync() to refresh charts...");
						updateAllChartsAsync();
						System.out.println("updateAllChartsAsync() initiated");
						
					} catch (Exception e) {
						System.err.println("Error handling repository check state: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onLoadProfileCheckStateChanged(Object loadProfile, boolean checked) {
				// Handle load profile selection if needed
				if (loadProfile != null && loadProfile instanceof SimpleTreeNode) {
					SimpleTreeNode node = (SimpleTreeNode) loadProfile;
					System.out.println("Load profile '" + node.getName() + "' " + (checked ? "checked" : "unchecked"));
				}
			}
			
			// The node is not added to or removed from testResultManager here. This handler only
			// triggers a refresh from whatever the manager already holds.
			@Override
			public void onTestResultCheckStateChanged(Object testResult, boolean checked) {
				System.out.println("=== SimpleTestSelectionView.onTestResultCheckStateChanged() ===");
				if (testResult != null && testResult instanceof SimpleTreeNode) {
					try {
						SimpleTreeNode node = (SimpleTreeNode) testResult;
						System.out.println("Received notification: " + (checked ? "SELECT" : "DESELECT"));
						System.out.println("Test Result: " + node.getName());
						System.out.println("Node Hash: " + node.hashCode());
						System.out.println("Is Test Result: " + node.isTestResult());
						if (node.getParent() != null) {
							System.out.println("Parent: " + node.getParent().getName());
						}
						
						System.out.println("Current TestResultManager selection count: " + testResultManager.getSelectedCount());
						
						System.out.println("Calling updateComparisonResults() to refresh table...");
						updateComparisonResults();
						System.out.println("updateComparisonResults() completed");
						
						System.out.println("Calling updateAllChartsAsync() to refresh charts...");
						updateAllChartsAsync();
						System.out.println("updateAllChartsAsync() initiated");
						
					} catch (Exception e) {
						System.err.println("ERROR in SimpleTestSelectionView.onTestResultCheckStateChanged(): " + e.getMessage());
						e.printStackTrace();
					}
				} else {
					System.out.println("WARNING: testResult is null or not a SimpleTreeNode");
					System.out.println("testResult: " + testResult);
					if (testResult != null) {
						System.out.println("testResult class: " + testResult.getClass().getName());
					}
				}
				System.out.println("=== End SimpleTestSelectionView.onTestResultCheckStateChanged() ===\n");
			}
			
			// Any context-menu request on a repository node closes it at once; there is no
			// confirmation step here.
			@Override
			public void onRepositoryContextMenu(Object repository) {
				// Context menu on a repository closes it
				if (repository instanceof SimpleTreeNode) {
					closeRepository((SimpleTreeNode) repository);
				}
			}
		});
		
		// Track tree selection changes
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Only the first selected element is looked at; see handleSelectionChange.
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				handleSelectionChange(event);
			}
		});
		

		// Start with empty tree - no automatic loading
		treeViewer.setInput(new ArrayList<SimpleTreeNode>());
		
		// Auto-load the most recently used configuration file
		autoLoadMostRecentConfiguration();
		
		System.out.println("DEBUG: SimpleTestSelectionView.createPartControl() completed successfully");
	}
	
	/**
	 * Create simplified toolbar with only essential buttons
	 */
	private void createSimpleToolbar(Composite parent) {
		// Six columns, so the buttons sit side by side on a single row.
		Composite toolbar = new Composite(parent, SWT.NONE);
		toolbar.setData("org.eclipse.e4.ui.css.id", "main-toolbar");
		toolbar.setLayout(createMinimalistGridLayout(6, false, false));
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// Load Repository button
		Button addRepoBtn = new Button(toolbar, SWT.PUSH);
		addRepoBtn.setText("↗ Load Repository");
		addRepoBtn.setData("org.eclipse.e4.ui.css.id", "load-repository-button");
		GridData addRepoBtnData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// All three buttons use the same 36 px height hint so they line up on the row.
		addRepoBtnData.heightHint = 36;
		addRepoBtn.setLayoutData(addRepoBtnData);
		addRepoBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				loadRepositoryFile();
			}
		});

		// Close Repository button
		Button closeRepoBtn = new Button(toolbar, SWT.PUSH);
		closeRepoBtn.setText("✕ Close Repository");
		closeRepoBtn.setData("org.eclipse.e4.ui.css.id", "close-repository-button");
		GridData closeRepoBtnData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		closeRepoBtnData.heightHint = 36;
		closeRepoBtn.setLayoutData(closeRepoBtnData);
		closeRepoBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				closeSelectedRepository();
			}
		});

		// Update Charts button
		Button updateChartsBtn = new Button(toolbar, SWT.PUSH);
		updateChartsBtn.setText("↻ Update Charts");
		updateChartsBtn.setData("org.eclipse.e4.ui.css.id", "update-charts-button");
		GridData updateChartsBtnData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		updateChartsBtnData.heightHint = 36;
		updateChartsBtn.setLayoutData(updateChartsBtnData);
		System.out.println("DEBUG: Creating Update Charts button");
		// Runs on the UI thread as an SWT event, and updateSelectedChartsAsync does its work
		// synchronously here. Exceptions are caught so a failed update does not propagate into the
		// event loop.
		updateChartsBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				System.out.println("========================================");
				System.out.println("=== UPDATE CHARTS BUTTON CLICKED! ===");
				System.out.println("========================================");
				System.out.println("DEBUG: Thread: " + Thread.currentThread().getName());
				System.out.println("DEBUG: Event source: " + e.getSource());
				System.out.println("DEBUG: Button text: " + ((Button)e.getSource()).getText());
				System.out.println("DEBUG: About to call updateSelectedChartsAsync()");
				try {
					System.out.println("DEBUG: Before method call");
					updateSelectedChartsAsync();
					System.out.println("DEBUG: updateSelectedChartsAsync() call completed");
				} catch (Exception ex) {
					System.err.println("ERROR: Exception in button click handler!");
					ex.printStackTrace();
				}
				System.out.println("DEBUG: widgetSelected method exit");
			}
		});
		System.out.println("DEBUG: Update Charts button fully created and listener attached");
		System.out.println("DEBUG: Button object: " + updateChartsBtn);
	}
	
	/**
	 * Auto-load the most recently used configuration file on startup
	 */
	private void autoLoadMostRecentConfiguration() {
		// Any failure is only logged, so view creation continues with an empty tree.
		try {
			com.peltanor.loadcompare.core.service.ConfigurationService configService = 
				com.peltanor.loadcompare.core.service.ConfigurationService.getInstance();
			
			java.util.List<String> recentConfigs = configService.getRecentConfigurations();
			if (!recentConfigs.isEmpty()) {
				// Index 0 is treated as the most recent entry. Only that file is tried; older
				// entries are not used as fallbacks.
				String mostRecentConfig = recentConfigs.get(0);
				java.io.File configFile = new java.io.File(mostRecentConfig);
				
				if (configFile.exists()) {
					System.out.println("Auto-loading most recent configuration: " + mostRecentConfig);
					loadConfiguration(mostRecentConfig);
					System.out.println("Successfully auto-loaded: " + configFile.getName());
				} else {
					System.out.println("Most recent configuration file no longer exists: " + mostRecentConfig);
				}
			} else {
				System.out.println("No recent configuration files found for auto-loading");
			}
		} catch (Exception e) {
			System.out.println("Failed to auto-load recent configuration: " + e.getMessage());
		}
	}
	
	/**
	 * Show dropdown menu with recently used configuration files
	 */
	private void showRecentConfigurationsMenu(Button button) {
		// Entries whose file no longer exists are left out. If none remain, a single disabled
		// placeholder item is shown.
		try {
			com.peltanor.loadcompare.core.service.ConfigurationService configService = 
				com.peltanor.loadcompare.core.service.ConfigurationService.getInstance();
			
			java.util.List<String> recentConfigs = configService.getRecentConfigurations();
			
			if (recentConfigs.isEmpty()) {
				System.out.println("No recent configuration files found");
				return;
			}
			
			// Create context menu
			org.eclipse.jface.action.MenuManager menuManager = new org.eclipse.jface.action.MenuManager();
			
			for (String configPath : recentConfigs) {
				java.io.File configFile = new java.io.File(configPath);
				if (configFile.exists()) {
					// Extract filename for display
					String displayName = configFile.getName();
					
					Action loadAction = new Action(displayName) {
						@Override
						public void run() {
							// Store the configuration file path
							currentConfigurationFile = configPath;
							// currentConfigurationFile is assigned before the load, so it keeps
							// this path even if loading fails.
							loadConfiguration(configPath);
							updateConfigurationStatusLabel();
						}
					};
					loadAction.setToolTipText(configPath);
					menuManager.add(loadAction);
				}
			}
			
			// Add info at bottom if no valid files
			if (menuManager.getSize() == 0) {
				Action noFilesAction = new Action("No recent files available") {
					@Override
					public void run() {
						// Do nothing
					}
				};
				noFilesAction.setEnabled(false);
				menuManager.add(noFilesAction);
			}
			
			// Show the menu
			Menu menu = menuManager.createContextMenu(button);
			
			// Position the menu below the button
			org.eclipse.swt.graphics.Point buttonLocation = button.toDisplay(0, button.getSize().y);
			// toDisplay(0, height) gives the button's bottom-left corner in screen coordinates, so
			// the menu opens directly under the button.
			menu.setLocation(buttonLocation);
			menu.setVisible(true);
			
		} catch (Exception e) {
			System.err.println("Error showing recent configurations menu: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Open file dialog to select a WPI repository file
	 */
	private void loadRepositoryFile() {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
		dialog.setText("Select Repository");
		dialog.setFilterExtensions(new String[] { "*.wpt", "*.wptx", "*.*" });
		dialog.setFilterNames(new String[] { 
			"WP Repository (*.wpt)", 
			"Extended Repository (*.wptx)", 
			"All Files (*.*)" 
		});
		
		// Set the directory to last used repository directory or fallback to test files
		if (lastRepositoryDirectory != null) {
			dialog.setFilterPath(lastRepositoryDirectory);
		} else {
			// Relative path, resolved against the process working directory.
			dialog.setFilterPath("test/wpt-files");
		}
		
		String filePath = dialog.open();
		if (filePath != null) {
			// Save the directory from the selected file
			File selectedFile = new File(filePath);
			// The directory is remembered and saved before the load is attempted, so it is kept
			// even when the file fails to load.
			lastRepositoryDirectory = selectedFile.getParent();
			saveDirectoryPreferences();
			
			try {
				loadRepositoryData(filePath);
			} catch (Exception e) {
				System.err.println("Error loading repository: " + e.getMessage());
				e.printStackTrace();
				MessageDialog.openError(getSite().getShell(), "Repository Load Error", 
					"Failed to load repository: " + filePath + "\n\nError: " + e.getMessage() + 
					"\n\nPossible causes:" +
					"\n• The repository file may be corrupted" +
					"\n• The file may not be a valid WPI repository" +
					"\n• The repository may be locked by another application" +
					"\n• The file may have been moved or deleted");
			}
		}
	}
	
	/**
	 * Load repository data and populate the tree
	 */
	private void loadRepositoryData(String filePath) throws Exception {
		// Direct loads leave the repository unchecked and block until it finishes loading; see the
		// two-argument overload.
		loadRepositoryData(filePath, false);
	}
	
	/**
	 * fromConfiguration true skips both the unchecking and the blocking wait, leaving check state
	 * to the configuration restore step. Precondition: createPartControl has set the tree input to
	 * a mutable list.
	 */
	private void loadRepositoryData(String filePath, boolean fromConfiguration) throws Exception {
		System.out.println("Loading repository file: " + filePath);
		
		@SuppressWarnings("unchecked")
		List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
		
		File file = new File(filePath);
		// The root node is named after the file name only, so two repositories with the same name
		// from different folders show the same label. Its data is a RepositoryData holding the
		// full path, which getRepositoryPath reads back.
		SimpleTreeNode repo = new SimpleTreeNode(file.getName(), null);
		
		// Store repository data
		repo.setData(new RepositoryData(filePath, null));
		
		// Check if it's a WPI repository file (.wpt or .wptx extension)
		if (filePath.toLowerCase().endsWith(".wpt") || filePath.toLowerCase().endsWith(".wptx")) {
			// It's a WPI repository file - parse with WPI Libraries
			try {
				// The extension check above is case-insensitive, so "RUN.WPT" counts. Load
				// failures do not propagate: an error child is added and the root is still added
				// to the tree.
				WpiDataHelper.loadWPIData(filePath, repo);
			} catch (Exception e) {
				System.err.println("Failed to load WPI data: " + e.getMessage());
				// Add error node to tree
				new SimpleTreeNode("Error: Unable to load repository data", repo);
			}
		} else {
			// Not a WPI repository file
			new SimpleTreeNode("Error: Not a WPI repository file (.wpt or .wptx expected)", repo);
		}
		
		roots.add(repo);
		// New repositories count as enabled for comparison even when their checkbox is left
		// unchecked below.
		repositoryEnabledStates.put(repo, true); // Default to enabled
		treeViewer.refresh();
		
		// Leave the repository unchecked when loaded directly
		if (!fromConfiguration) {
			treeViewer.setChecked(repo, false);
		}
		
		// Wait for single repository to fully load if not from configuration
		if (!fromConfiguration) {
			// Blocks the calling thread; see waitForSingleRepositoryToLoad.
			waitForSingleRepositoryToLoad(repo);
		}
		
		System.out.println("Repository loaded successfully");
	}
	
	/**
	 * Close the currently selected repository
	 */
	private void closeSelectedRepository() {
		// Any node in a repository's subtree can be selected; the close acts on that node's root.
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection.isEmpty()) {
			System.out.println("No repository selected. Please select a repository to close.");
			return;
		}
		
		Object selectedElement = selection.getFirstElement();
		if (!(selectedElement instanceof SimpleTreeNode)) {
			System.out.println("Please select a repository node to close.");
			return;
		}
		
		SimpleTreeNode selectedNode = (SimpleTreeNode) selectedElement;
		
		// Find the root repository node
		SimpleTreeNode repositoryNode = findRepositoryRoot(selectedNode);
		if (repositoryNode == null) {
			System.out.println("Could not find repository for selected item.");
			return;
		}
		
		closeRepository(repositoryNode);
	}
	
	/**
	 * Find the root repository node for a given node
	 */
	private SimpleTreeNode findRepositoryRoot(SimpleTreeNode node) {
		// Walks up to the parentless node. A root returns itself, and null returns null.
		SimpleTreeNode current = node;
		while (current != null && current.getParent() != null) {
			current = current.getParent();
		}
		return current;
	}
	
	/**
	 * Close a specific repository and remove it from the tree
	 */
	public void closeRepository(SimpleTreeNode repositoryNode) {
		// Steps run in this order: close through RepositoryService, drop this repository's test
		// results from the manager, drop its enabled state, remove the root from the tree, then
		// refresh the table and charts so nothing still shows the closed data.
		try {
			System.out.println("Closing repository: " + repositoryNode.getName());
			
			// Get the actual file path for the repository
			String repositoryPath = MetricsExtractionHelper.extractRepositoryPath(repositoryNode);
			System.out.println("🔍 DEBUG: Extracted repository path: " + repositoryPath);
			
			// On this branch only the node's data object gets a reflective close(). The node stays
			// in the tree, in repositoryEnabledStates and in the manager, and nothing is
			// refreshed.
			if (repositoryPath == null) {
				System.err.println("⚠️ Could not extract repository path for node: " + repositoryNode.getName());
				// Fallback: try to close the WPI repository object directly
				Object wpiRepo = repositoryNode.getData();
				if (wpiRepo != null) {
					try {
						wpiRepo.getClass().getMethod("close").invoke(wpiRepo);
						System.out.println("✅ Closed WPI repository directly as fallback");
					} catch (Exception e) {
						System.out.println("⚠️ Could not close WPI repository: " + e.getMessage());
					}
				}
				return;
			}
			
			// Close the repository through RepositoryService
			RepositoryService.getInstance().closeRepository(repositoryPath);
			System.out.println("✅ Repository closed via RepositoryService");
			
			// Clean up UI components and state that reference this repository
			System.out.println("🧹 Performing UI cleanup after repository close");
			
			// Remove from TestResultManager - get all test results from this repository and remove them
			if (testResultManager != null) {
				// Test results are matched by repository path, so this must use the same path that
				// was passed to closeRepository above.
				System.out.println("🧹 Removing test results from TestResultManager for repository: " + repositoryPath);
				testResultManager.removeTestResultsFromRepository(repositoryPath);
			}
			
			// Remove from enabled states tracking
			if (repositoryEnabledStates.containsKey(repositoryNode)) {
				System.out.println("🧹 Removing repository from enabled states map");
				repositoryEnabledStates.remove(repositoryNode);
			}
			
			// Remove from the tree
			@SuppressWarnings("unchecked")
			List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
			// Removes the node from the viewer's input list directly, so refresh is needed for the
			// tree to show the change.
			roots.remove(repositoryNode);
			treeViewer.refresh();
			
			// Update comparison results and charts to reflect the change
			updateComparisonResults();
			// Runs synchronously on the current thread, unlike the check-state listeners, which go
			// through updateAllChartsAsync.
			updateAllCharts();
			
			System.out.println("✅ Repository closed successfully: " + repositoryNode.getName());
			
		} catch (Exception e) {
			System.err.println("Error closing repository: " + e.getMessage());
			e.printStackTrace();
			MessageDialog.openError(getSite().getShell(), "Error", 
				"Failed to close repository: " + e.getMessage());
		}
	}
	
	
	/**
	 * Check if a test result belongs to the specified repository
	 */
	private boolean isFromRepository(SimpleTreeNode testResult, SimpleTreeNode repository) {
		// Walks parent links. A node counts as belonging to itself, and null belongs to no
		// repository.
		SimpleTreeNode current = testResult;
		while (current != null) {
			if (current == repository) return true;
			current = current.getParent();
		}
		return false;
	}
	
	/**
	 * Handle tree selection changes: refresh a selected test result node and log the selection
	 */
	private void handleSelectionChange(SelectionChangedEvent event) {
		// Only the first selected element matters. Refreshing a test-result node re-renders its
		// label; other node types are ignored.
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		if (!selection.isEmpty()) {
			Object element = selection.getFirstElement();
			if (element instanceof SimpleTreeNode) {
				SimpleTreeNode node = (SimpleTreeNode) element;
				if (node.isTestResult()) {
					treeViewer.refresh(node);
					updateSelectionStatus();
				}
			}
		}
	}
	
	/**
	 * Get selected test results from TestResultManager
	 */
	private List<SimpleTreeNode> getSelectedTestResultsFromManager() {
		// Returns a fresh list on each call, in the manager's order. Entries that are not
		// SimpleTreeNode are dropped.
		List<SimpleTreeNode> results = new ArrayList<>();
		
		// Get all selected test results from TestResultManager
		for (Object obj : testResultManager.getSelectedTestResults()) {
			if (obj instanceof SimpleTreeNode) {
				results.add((SimpleTreeNode) obj);
			}
		}
		
		return results;
	}
	
	/**
	 * Update selection status display
	 */
	private void updateSelectionStatus() {
List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
System.out.println("Currently selected: " + selectedTestResults.size() + " test results");
for (SimpleTreeNode result : selectedTestResults) {
	System.out.println("  - " + result.getName());
}
}
	
	/**
	 * Compare the selected test results
	 */
	private void compareSelectedResults() {
		System.out.println("=== DEBUG: compareSelectedResults() ENTRY ===");
		
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		System.out.println("DEBUG: selectedTestResults.size() = " + selectedTestResults.size());
		
		if (selectedTestResults.isEmpty()) {
			System.out.println("ERROR: No test results selected for chart display.");
			return;
		}
		
		System.out.println("DEBUG: Updating charts for " + selectedTestResults.size() + " selected test results:");
		
		// Validate that all selected test results have valid WPI data
		int nullDataCount = 0;
		for (SimpleTreeNode result : selectedTestResults) {
			if (result.getData() == null) {
				nullDataCount++;
				System.out.println("WARNING: Test result '" + result.getName() + "' has null WPI data");
			}
		}
		
		if (nullDataCount > 0) {
			System.err.println("ERROR: " + nullDataCount + " out of " + selectedTestResults.size() + 
				" test results have null WPI data. Repository may not be fully loaded.");
			System.err.println("SOLUTION: Wait a moment for repository to finish loading, then try again.");
			return;
		}
		
		for (int i = 0; i < selectedTestResults.size(); i++) {
			SimpleTreeNode result = selectedTestResults.get(i);
			Object wpiResult = result.getData();
			System.out.println("Result " + (i+1) + ": " + result.getName());
			
			// Debug: Check what data we're actually working with
			System.out.println("DEBUG: Data retrieved from tree node: " + (wpiResult != null ? wpiResult.getClass().getName() : "null"));
			
			if (wpiResult != null) {
				try {
						// Use analysis facade for enhanced metrics
						Object facade = createAnalysisFacade(wpiResult);
						if (facade != null) {
							String duration = getObjectProperty(wpiResult, "getDuration");
							String maxUsers = getObjectProperty(wpiResult, "getMaxUsers");
							String completedPages = getObjectProperty(facade, "getTotalRepeats");
							String totalHits = getObjectProperty(facade, "getTotalHits");
							String peakHitsPerSec = getObjectProperty(facade, "getPeakHitsPerSecond");
							String peakTransferSpeed = getObjectProperty(facade, "getPeakTransferSpeed");
							String peakCasesPerMin = getObjectProperty(facade, "getPeakCasesMin");
							String pagesFailed = getObjectProperty(facade, "getTotalPagesFailed");
							String isComplete = getObjectProperty(wpiResult, "isComplete");
							
							System.out.println("  Duration: " + duration + " ms");
							System.out.println("  Max Users: " + maxUsers);
							System.out.println("  Completed Pages: " + completedPages);
							System.out.println("  Total Hits: " + totalHits);
							System.out.println("  Peak Hits/Sec: " + formatNumberWithUnits(peakHitsPerSec, "hits/sec"));
							System.out.println("  Peak Transfer: " + formatTransferSpeed(peakTransferSpeed));
							System.out.println("  Peak Cases/Min: " + formatNumberWithUnits(peakCasesPerMin, "cases/min"));
							System.out.println("  Pages Failed: " + pagesFailed);
							System.out.println("  Complete: " + isComplete);
						} else {
							// Fallback to basic metrics only
							String duration = getObjectProperty(wpiResult, "getDuration");
							String maxUsers = getObjectProperty(wpiResult, "getMaxUsers");
							String completedPages = getObjectProperty(wpiResult, "getCompletedPages");
							String totalHits = getObjectProperty(wpiResult, "getTotalHits");
							String peakHitsPerSec = getObjectProperty(wpiResult, "getPeakHitsPerSecond");
							String peakTransferSpeed = getObjectProperty(wpiResult, "getPeakTransferSpeed");
							String peakCasesPerMin = getObjectProperty(wpiResult, "getPeakCasesPerMinute");
							String pagesFailed = getObjectProperty(wpiResult, "getTotalPagesFailed");
							String isComplete = getObjectProperty(wpiResult, "isComplete");
							
							System.out.println("  Duration: " + duration + " ms");
							System.out.println("  Max Users: " + maxUsers);
							System.out.println("  Completed Pages: " + completedPages);
							System.out.println("  Total Hits: " + totalHits);
							System.out.println("  Peak Hits/Sec: " + formatNumberWithUnits(peakHitsPerSec, "hits/sec"));
							System.out.println("  Peak Transfer: " + formatTransferSpeed(peakTransferSpeed));
							System.out.println("  Peak Cases/Min: " + formatNumberWithUnits(peakCasesPerMin, "cases/min"));
							System.out.println("  Pages Failed: " + pagesFailed);
							System.out.println("  Complete: " + isComplete);
						}
			} catch (Exception e) {
					System.err.println("Error extracting metrics for console output: " + e.getMessage());
				}
			}
		}
		
		System.out.println("DEBUG: compareSelectedResults() completed - UI updates will be done on UI thread");
		
		System.out.println("=== DEBUG: compareSelectedResults() EXIT ===");
	}
	
	/**
	 * Handle checkbox state changes based on item type
	 */
	private void handleCheckStateChange(CheckStateChangedEvent event) {
		Object element = event.getElement();
		boolean checked = event.getChecked();
		
		if (element instanceof SimpleTreeNode) {
			SimpleTreeNode node = (SimpleTreeNode) element;
			
			if (isRepositoryNode(node)) {
				// Repository checkbox - enable/disable repository
				repositoryEnabledStates.put(node, checked);
				System.out.println("Repository '" + node.getName() + "' " + (checked ? "enabled" : "disabled"));
				
			} else if (isLoadProfileNode(node)) {
				// Load profile checkbox - log only
				System.out.println("Load profile '" + node.getName() + "' " + (checked ? "checked" : "unchecked"));
				
			} else if (node.isTestResult()) {
				// Test result checkbox - individual test selection
				System.out.println("Test result '" + node.getName() + "' " + (checked ? "selected" : "deselected"));
			}
		}
	}
	
	/**
	 * Check if repository is enabled for comparison
	 */
	public boolean isRepositoryEnabled(SimpleTreeNode node) {
		// Find the repository root for this node
		SimpleTreeNode repositoryRoot = findRepositoryRoot(node);
		// Null input has no root and counts as enabled.
		if (repositoryRoot == null) return true; // Default to enabled
		
		// Repositories never recorded in the map count as enabled.
		return repositoryEnabledStates.getOrDefault(repositoryRoot, true);
	}
	
	/**
	 * Check if a node represents a repository
	 */
	private boolean isRepositoryNode(SimpleTreeNode node) {
		// Any parentless node counts as a repository.
		return node.getParent() == null; // Root nodes are repositories
	}
	
	/**
	 * Check if a node represents a load profile
	 */
	private boolean isLoadProfileNode(SimpleTreeNode node) {
		// Load profile nodes have a parent but are not test results
		return node.getParent() != null && !node.isTestResult();
	}
	
	
	/**
	 * Create comparison results area with vertical two-section layout:
	 * Top section: comparison table
	 * Bottom section: Charts
	 */
	private void createComparisonResultsArea(Composite parent) {
		// Create the main results composite without group border (CSS will handle styling)
		Composite resultsComposite = new Composite(parent, SWT.NONE);
		// Single column, so the vertical SashForm below fills the whole area.
		resultsComposite.setData("org.eclipse.e4.ui.css.id", "results-composite");
		resultsComposite.setLayout(createMinimalistGridLayout(1, false, false));  // Single column layout for SashForm
		
		// Force the composite to use light mode colors
		Display display = Display.getDefault();
		// System colors are owned by the display and must not be disposed here.
		resultsComposite.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		resultsComposite.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
		
		// Create SashForm for dynamic resizing between table and charts
		resultsSash = new SashForm(resultsComposite, SWT.VERTICAL);
		resultsSash.setData("org.eclipse.e4.ui.css.id", "results-sash");  // CSS ID for styling
		// Children are added below in display order, table first and charts second. Every weights
		// array for this sash is ordered {table, charts}.
		resultsSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Add listener to detect manual sash adjustments
		resultsSash.addListener(SWT.Selection, e -> {
			// Once this listener fires, automatic sizing in updateSashWeightsForTableContent stops
			// for the rest of the view's life.
			userHasManuallyResized = true;
			System.out.println("User manually adjusted sash - automatic resizing disabled");
		});

		// Create table and bar charts area FIRST (top in SashForm)
		createTableAndBarChartsArea(resultsSash);

		// Create tabbed chart area SECOND (bottom in SashForm)
		createTabbedChartArea(resultsSash);

		// Set initial SashForm weights: table area 15%, charts 85%
		resultsSash.setWeights(new int[] { 15, 85 });

		// Apply initial table size update after SashForm creation
		if (comparisonTableComponent != null && comparisonTable != null) {
			// Recomputes the split right after the fixed 15/85 weights. If the sash has not been
			// laid out yet, its client height is 0 and the row-count buckets decide the initial
			// split.
			final int rowCount = comparisonTable.getItemCount();
			final int requiredHeight = comparisonTableComponent.calculateRequiredHeight();
			updateSashWeightsForTableContent(rowCount, requiredHeight);
			System.out.println("PHASE 3: Initial table size update applied after SashForm creation");
		}
	}
	
	/**
	 * Update comparison results table - delegates to ComparisonTableComponent
	 */
	private void updateComparisonResults() {
		// The component owns an SWT Table, so, like all SWT widget access, this belongs on the UI
		// thread.
		System.out.println("=== DEBUG: SimpleTestSelectionView.updateComparisonResults() - delegating to ComparisonTableComponent ===");
		
		if (comparisonTableComponent != null) {
			// The table leaves out disabled repositories through the manager, as the charts do here
			repositoryEnabledStates.forEach((repo, enabled) -> testResultManager.setRepositoryEnabled(MetricsExtractionHelper.extractRepositoryPath(repo), enabled));
			comparisonTableComponent.updateTable();
		} else {
			System.err.println("ERROR: comparisonTableComponent is null - cannot update comparison results");
		}
	}
	
	/**
	 * Format a start time in milliseconds as MM/dd/yyyy HH:mm
	 */
	private String formatStartTime(String startTimeStr) {
		// Input is epoch milliseconds as text, formatted in the JVM's default time zone. Anything
		// that does not parse as a long, such as "N/A" or an "Error: ..." string from
		// getObjectProperty, is returned unchanged.
		try {
			long timestamp = Long.parseLong(startTimeStr);
			java.util.Date date = new java.util.Date(timestamp);
			// SimpleDateFormat is not thread-safe, so a new instance is made per call instead of
			// being shared.
			java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm");
			return formatter.format(date);
		} catch (Exception e) {
			return startTimeStr;
		}
	}
	
	/**
	 * Format numeric values with units or countable items with qualifiers
	 * @param numberStr The numeric string to format
	 * @param units The units or qualifiers to append
	 * @return Formatted string with units
	 */
	private String formatNumberWithUnits(String numberStr, String units) {
		// Null, "N/A" and any text starting with "Error" (the sentinels from getObjectProperty)
		// all become "N/A". Other non-numeric text is returned unchanged.
		try {
			if (numberStr == null || numberStr.startsWith("Error") || numberStr.equals("N/A")) {
				return "N/A";
			}
			
			double value = Double.parseDouble(numberStr);
			
			// Format large numbers with K, M, etc.
			if (value >= 1000000) {
				// 2,500,000 becomes "2.5M hits/sec".
				return String.format("%.1fM %s", value / 1000000.0, units);
			} else if (value >= 1000) {
				// 1234 becomes "1.2K hits/sec". 999,960 becomes "1000.0K" because rounding happens
				// after the range test.
				return String.format("%.1fK %s", value / 1000.0, units);
			} else {
				// Rounding happens after the range test here too, so 999.6 prints as "1000
				// hits/sec". Negative values always land in this branch.
				return String.format("%.0f %s", value, units);
			}
			
		} catch (Exception e) {
			return numberStr; // Return original if parsing fails
		}
	}
	
	/**
	 * Extract numeric value from potentially formatted string
	 * @param valueStr Input string that may contain formatting
	 * @return Clean numeric value as string
	 */
	private String extractNumericValue(String valueStr) {
		// Same sentinel handling as formatNumberWithUnits.
		if (valueStr == null || valueStr.startsWith("Error") || valueStr.equals("N/A")) {
			return "N/A";
		}
		
		// Every character except digits, '.' and '-' is removed: "1,234.5 ms" gives "1234.5" and
		// "42 users" gives "42". Unit letters are removed, not applied, so "1.2K" gives "1.2".
		// Text such as "10-20" survives as "10-20", fails to parse, and the original is returned.
		try {
			// Remove all non-numeric characters except digits, decimals, and minus sign
			String numericOnly = valueStr.replaceAll("[^0-9.-]", "");
			
			// If nothing left, return original
			if (numericOnly.isEmpty()) {
				// Nothing numeric is left, for example with "abc", so the original text is
				// returned.
				return valueStr;
			}
			
			// Try to parse to ensure it's valid, then return clean value
			double value = Double.parseDouble(numericOnly);
			
			// Return as integer if it's a whole number, otherwise decimal
			if (value == (long)value) {
				// Whole numbers print without a decimal point: 42.0 gives "42".
				return String.valueOf((long)value);
			} else {
				// Other values keep one decimal: 3.14159 gives "3.1".
				return String.format("%.1f", value);
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting numeric value from: '" + valueStr + "' - " + e.getMessage());
			return valueStr; // Return original if extraction fails
		}
	}
	
	/**
	 * Format transfer speed with appropriate units
	 * @param speedStr The transfer speed string to format
	 * @return Formatted string with appropriate units
	 */
	private String formatTransferSpeed(String speedStr) {
		// Input is bytes per second, stepped by powers of 1024. Sentinels are handled as in
		// formatNumberWithUnits.
		try {
			if (speedStr == null || speedStr.startsWith("Error") || speedStr.equals("N/A")) {
				return "N/A";
			}
			
			double bytesPerSec = Double.parseDouble(speedStr);
			
			// Format with appropriate data units (1 GB = 1024³ bytes)
			if (bytesPerSec >= (1024.0 * 1024.0 * 1024.0)) {
				// 3 × 1024³ gives "3.00 GB/s".
				return String.format("%.2f GB/s", bytesPerSec / (1024.0 * 1024.0 * 1024.0));
			} else if (bytesPerSec >= (1024.0 * 1024.0)) {
				// 5,242,880 gives "5.0 MB/s".
				return String.format("%.1f MB/s", bytesPerSec / (1024.0 * 1024.0));
			} else if (bytesPerSec >= 1024.0) {
				// 1536 gives "1.5 KB/s"; 512 falls through to "512 B/s".
				return String.format("%.1f KB/s", bytesPerSec / 1024.0);
			} else {
				return String.format("%.0f B/s", bytesPerSec);
			}
			
		} catch (Exception e) {
			return speedStr; // Return original if parsing fails
		}
	}

	/**
	 * Format duration string (milliseconds) to hh:mm:ss format
	 * @param durationStr The duration string in milliseconds
	 * @return Formatted duration as hh:mm:ss
	 */
	private String formatDuration(String durationStr) {
		// Input must be whole milliseconds; "12.5" fails Long.parseLong and is returned unchanged.
		try {
			if (durationStr == null || durationStr.startsWith("Error") || durationStr.equals("N/A")) {
				return "N/A";
			}
			
			// Parse milliseconds
			long milliseconds = Long.parseLong(durationStr);
			
			// Convert to seconds
			long totalSeconds = milliseconds / 1000;
			
			// Calculate hours, minutes, seconds
			long hours = totalSeconds / 3600;
			// Sub-second parts are truncated and hours are not wrapped. 3,725,000 ms gives
			// "01:02:05", 1999 ms gives "00:00:01", and 90,000,000 ms gives "25:00:00".
			long minutes = (totalSeconds % 3600) / 60;
			long seconds = totalSeconds % 60;
			
			// Format as hh:mm:ss
			return String.format("%02d:%02d:%02d", hours, minutes, seconds);
			
		} catch (Exception e) {
			return durationStr; // Return original if parsing fails
		}
	}
	
	/**
	 * Load WPI repository using the WPI API
	 */
	private Object loadWPIRepository(String filePath) throws Exception {
		try {
			System.out.println("Step 1: Using RepositoryService to open repository...");
			
			// Use the shared RepositoryService
			com.peltanor.loadcompare.core.service.RepositoryService service = 
				com.peltanor.loadcompare.core.service.RepositoryService.getInstance();

			System.out.println("🔍 UI: RepositoryService instance ID: " + System.identityHashCode(service));
			System.out.println("🔍 UI: RepositoryService ClassLoader: " + service.getClass().getClassLoader());

			// Open repository with progress monitoring
			com.peltanor.loadcompare.core.service.RepositoryService.RepositoryInfo repoInfo = 
				service.openRepository(filePath, new com.peltanor.loadcompare.core.service.RepositoryService.ProgressListener() {
					@Override
					public void onProgress(String message, int percentComplete) {
						System.out.println("Progress: " + message + " (" + percentComplete + "%)");
					}
					
					@Override
					public void onComplete() {
						System.out.println("Repository loading complete");
					}
					
					@Override
					public void onError(String error) {
						System.err.println("Repository loading error: " + error);
					}
					
					@Override
					public boolean isCancelled() {
						return false; // No cancellation
					}
				});

			if (repoInfo != null && repoInfo.getRepository() != null) {
				System.out.println("✅ Repository opened successfully via RepositoryService");
				return repoInfo.getRepository();
			} else {
				throw new Exception("RepositoryService returned null");
			}
			
		} catch (Exception e) {
			System.err.println("Exception in loadWPIRepository: " + e.getMessage());
			e.printStackTrace();
			
			// Check if it's a RepositoryLockedException by examining the class name
			Throwable cause = e.getCause();
			if (cause != null && cause.getClass().getSimpleName().equals("RepositoryLockedException")) {
				System.err.println("❌ Repository is locked: " + filePath);
				
				System.err.println("💡 This repository is already open in another WPI application.");
				System.err.println("   For read-only access, close other applications or use a different repository.");
				
				throw new Exception("Repository is locked and read-only access failed: " + filePath, e);
			}
			throw new Exception("Failed to load repository: " + e.getMessage());
		}
	}
	
	/**
	 * Extract data from WPI repository object and populate tree (load profiles and test results only)
	 */
	private void extractRepositoryData(Object repository, SimpleTreeNode parentNode) throws Exception {
		try {
			System.out.println("DEBUG: Starting extractRepositoryData...");
			Class<?> repoClass = repository.getClass();
			System.out.println("DEBUG: Repository class: " + repoClass.getName());
			
			// 🔍 DIAGNOSTIC: Check if repository appears to be fully initialized
			try {
				boolean isClosed = (Boolean) repoClass.getMethod("isClosed").invoke(repository);
				if (isClosed) {
					throw new RuntimeException("Repository is closed - _trainer_file was not properly initialized");
				} else {
					System.out.println("✅ Repository validation passed - _trainer_file should be initialized");
				}
			} catch (Exception validationError) {
				System.out.println("⚠️ Could not validate repository state: " + validationError.getMessage());
			}
			
			// Load profiles
			System.out.println("DEBUG: Calling getProfileList()...");
			Object profilesList = repoClass.getMethod("getProfileList").invoke(repository);
			System.out.println("DEBUG: getProfileList() returned: " + (profilesList != null ? profilesList.getClass().getName() : "null"));
			// Anything other than a List, including null, adds no profile nodes.
			if (profilesList instanceof List) {
				List<?> profiles = (List<?>) profilesList;
				for (Object profile : profiles) {
					String profileName = getObjectProperty(profile, "getName");
					SimpleTreeNode profileNode = new SimpleTreeNode("📊 " + profileName, parentNode);
					
					// Load test results for this profile
					extractTestResultsForProfile(repository, profile, profileNode);
				}
			}
			
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			// Some exceptions carry no message, so the class name is used to keep the error node
			// from being blank.
			if (errorMsg == null || errorMsg.trim().isEmpty()) {
				errorMsg = e.getClass().getSimpleName() + " (no message)";
			}
			System.err.println("Error extracting repository data: " + errorMsg);
			System.err.println("Exception type: " + e.getClass().getName());
			e.printStackTrace();
			// The error is shown as a child node instead of being rethrown, so the repository
			// still appears in the tree.
			new SimpleTreeNode("Error extracting data: " + errorMsg, parentNode);
		}
	}
	
	/**
	 * Get property value from object using reflection
	 */
	private String getObjectProperty(Object obj, String methodName) {
		// Never throws. A null return gives "N/A", and any failure, including a null obj or a
		// missing method, gives "Error: " plus the message. Callers detect failure by these two
		// strings, so the "Error" prefix must stay.
		try {
			Object result = obj.getClass().getMethod(methodName).invoke(obj);
			return result != null ? result.toString() : "N/A";
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}
	
	/**
	 * Performs no file system analysis
	 */
	private void loadFileAnalysis(String filePath, SimpleTreeNode parentNode) throws Exception {
	}
	
	/**
	 * Format file size to human-readable format
	 */
	private String formatFileSize(long bytes) {
		// Thresholds step by 1024: 1023 gives "1023 bytes" and 1536 gives "1.5 KB".
		if (bytes < 1024) return bytes + " bytes";
		if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
		// 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int.
		if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
		return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
	}
	
	
	/**
	 * Extract test results for a load profile
	 */
	@SuppressWarnings("unchecked")
	private void extractTestResultsForProfile(Object repository, Object profile, SimpleTreeNode profileNode) {
		try {
			// Get all test results from repository first, then filter for this profile
			Class<?> repoClass = repository.getClass();
			// The repository's full result list is fetched once per profile and filtered here, so
			// the cost grows with profiles times results.
			Object testResultsList = repoClass.getMethod("getTestResultList").invoke(repository);
			
			if (testResultsList instanceof List) {
				List<Object> allResults = (List<Object>) testResultsList;
				
				// Filter results for this specific profile using WPI TestResult's getParentProfile() method
				List<Object> profileResults = new ArrayList<>();
				for (Object result : allResults) {
					try {
						// Use the WPI TestResult's getParentProfile() method to get the direct parent profile
						Object resultProfile = result.getClass().getMethod("getParentProfile").invoke(result);
						
						// Compare parent profile objects directly
						if (resultProfile != null && resultProfile == profile) {
							// Profiles are compared with ==, so a result matches only when
							// getParentProfile returns the same object that getProfileList
							// returned.
							profileResults.add(result);
						}
					} catch (Exception e) {
						// If unable to get parent profile, skip this result
						System.out.println("Could not determine profile for test result '" + 
							getObjectProperty(result, "getName") + "': " + e.getMessage());
					}
				}
				
				// Add up to 10 test results for this profile
				if (!profileResults.isEmpty()) {
					// At most 10 results are shown per profile. With 14 matches, 10 result nodes
					// are added plus a "... (4 more results)" node.
					int maxResults = Math.min(10, profileResults.size());
					for (int i = 0; i < maxResults; i++) {
						Object result = profileResults.get(i);
						String resultName = getObjectProperty(result, "getName");
						String startTime = getObjectProperty(result, "getStartTime");
						
						// Format start time for readability
						String formattedTime = formatStartTime(startTime);
						
						// Create test result node with microscope emoji and formatted start time
						SimpleTreeNode resultNode = new SimpleTreeNode("🔬 " + resultName + " (" + formattedTime + ")", profileNode, true);
						System.out.println("DEBUG: Storing test result in tree node:");
						System.out.println("  - Result object type: " + result.getClass().getName());
						System.out.println("  - Result name: " + resultName);
						// The raw result object is stored as node data, and charts and tables
						// later read it back with getData().
						resultNode.setData(result);  // Store the raw WPI TestResult object
					}
					
					// If there are more test results than we showed, add a note
					if (profileResults.size() > maxResults) {
						new SimpleTreeNode("... (" + (profileResults.size() - maxResults) + " more results)", profileNode);
					}
				}
			}
			
		} catch (Exception e) {
			new SimpleTreeNode("Error loading test results for profile: " + e.getMessage(), profileNode);
		}
	}
	
	
	/**
	 * Create the top section with table and bar charts
	 */
	private void createTableAndBarChartsArea(org.eclipse.swt.custom.SashForm parent) {
		// Must run after comparisonTableComponent exists, because the helper builds the table
		// inside it.
		tableComposite = ChartTabHelper.createTableAndBarChartsArea(parent, comparisonTableComponent, testResultManager);
		this.comparisonTable = comparisonTableComponent.getTable();  // Keep reference for compatibility
	}
	
	/**
	 * Create dynamic bar chart tabs after main tabs (no-op)
	 */
	private void createBarChartTabs() {
	}
	
	/**
	 * Update all bar chart tabs when selection changes (no-op)
	 */
	private void updateBarChartTabs() {
	}
	
	/**
	 * Update a specific bar chart tab
	 */
	private void updateBarChartTab(CTabItem tabItem, String parameter) {
		// Re-reads the current manager selection on each call.
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		ChartTabHelper.updateBarChartTab(tabItem, parameter, chartFactory, selectedTestResults);
	}
	
	/**
	 * Create a simple bar chart for a specific parameter
	 */
	private void createParameterBarChart(Composite parent, String parameter) {
		try {
			// Create dataset for bar chart
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			
			// Collect data from selected test results
			List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
			for (SimpleTreeNode result : selectedTestResults) {
				// Results whose repository is disabled are left out of the chart.
				if (!isRepositoryEnabled(result)) continue;
				
				Object wpiResult = result.getData();
				if (wpiResult != null) {
					String name = result.getName();
					// Strips a two-character checkbox prefix ("☑ " or "☐ ") so series names match
					// the bare test names.
					if (name.startsWith("☑ ") || name.startsWith("☐ ")) {
						name = name.substring(2);
					}
					
					// Extract parameter value using MetricsExtractionHelper
					String valueStr = MetricsExtractionHelper.extractParameterValue(wpiResult, parameter);
					// Only values other than "N/A" and "Error" are parsed. A parse failure drops
					// just that one value.
					if (valueStr != null && !valueStr.equals("N/A") && !valueStr.equals("Error")) {
						try {
							double value = parseParameterValue(valueStr, parameter);
							dataset.addValue(value, name, parameter);
						} catch (NumberFormatException nfe) {
							System.err.println("Could not parse value for " + parameter + ": " + valueStr);
						}
					}
				}
			}
			
			// Create chart using JFreeChart
			JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart(
				parameter + " Comparison",
				"Test Results",
				getParameterUnit(parameter),
				dataset,
				PlotOrientation.VERTICAL,
				true, // Show legend
				true, // Show tooltips
				false // Show URLs
			);
			
			// Apply styling using centrally managed ChartManager
			if (chartManager instanceof ChartManager) {
				ChartCreationHelper.styleChart(chart, (ChartManager) chartManager);
			}
			
			// Calculate optimal size (same as other tabs)
			int[] chartSize = ChartCreationHelper.calculateOptimalChartSize(null, chartTabFolder);
			
			// Create chart container
			Composite chartContainer = new Composite(parent, SWT.NONE);
			chartContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			chartContainer.setLayout(createMinimalistGridLayout(1, false, false));
			
			// Create the embedded Composite that hosts the AWT chart
			org.eclipse.swt.widgets.Composite swtComposite = new org.eclipse.swt.widgets.Composite(chartContainer, org.eclipse.swt.SWT.EMBEDDED);
			// SWT.EMBEDDED lets an AWT chart be hosted in this SWT composite. updateChartSizes
			// also finds the chart composite by this style bit.
			org.eclipse.swt.layout.GridData chartGridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.SWT.CENTER, org.eclipse.swt.SWT.CENTER, false, false);
			// These hints fix the SWT host at 450 × 450, independent of the AWT size computed
			// above.
			chartGridData.widthHint = 450;
			chartGridData.heightHint = 450;
			swtComposite.setLayoutData(chartGridData);
			
			// Create the chart panel on the SWT composite
			ChartCreationHelper.createChartInSWTComposite(swtComposite, chart, new java.awt.Dimension(chartSize[0], chartSize[1]));
			
		} catch (Exception e) {
			System.err.println("Error creating bar chart for " + parameter + ": " + e.getMessage());
			Label errorLabel = new Label(parent, SWT.CENTER);
			errorLabel.setText("Error creating bar chart for " + parameter);
			errorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		}
	}
	
	/**
	 * Create a clustered bar chart with multiple performance metrics
	 * X-axis: Metrics (Hits/Sec, Pages/Sec, Duration, etc.)
	 * Y-axis: Values
	 * Clusters: Test results
	 */
	private void createClusteredBarChart(Composite parent) {
		try {
			// Create dataset for clustered bar chart
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			
			// Define the performance metrics to display
			String[] metrics = {"hits/sec", "pages/sec", "duration", "bandwidth", "cases/min"};
			
			// Collect data from selected test results
			List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
			for (SimpleTreeNode result : selectedTestResults) {
				if (!isRepositoryEnabled(result)) continue;
				
				Object wpiResult = result.getData();
				if (wpiResult != null) {
					String testName = result.getName();
					if (testName.startsWith("☑ ") || testName.startsWith("☐ ")) {
						testName = testName.substring(2);
					}
					
					// Extract max values for each metric from the actual performance data
					for (String metric : metrics) {
						try {
							double value = MetricsExtractionHelper.extractClusteredMetricValue(wpiResult, metric, chartManager);
							// NaN and negative values are skipped, so a test that lacks a metric
							// just has no bar in that cluster.
							if (!Double.isNaN(value) && value >= 0) {
								// Add to dataset: value, series (test name), category (metric)
								dataset.addValue(value, testName, MetricsExtractionHelper.getMetricDisplayName(metric));
							}
						} catch (Exception nfe) {
							System.err.println("Could not extract " + metric + " for " + testName + ": " + nfe.getMessage());
						}
					}
				}
			}
			
			// Create clustered bar chart using JFreeChart
			JFreeChart chart = org.jfree.chart.ChartFactory.createBarChart(
				"Performance Metrics Comparison",
				"Metrics",
				"Values", 
				dataset,
				PlotOrientation.VERTICAL,
				true, // Show legend
				true, // Show tooltips  
				false // Show URLs
			);
			
			// Apply styling using centrally managed ChartManager
			if (chartManager instanceof ChartManager) {
				ChartCreationHelper.styleChart(chart, (ChartManager) chartManager);
			}
			
			// Calculate optimal size (same as other tabs)
			int[] chartSize = ChartCreationHelper.calculateOptimalChartSize(null, chartTabFolder);
			
			// Create chart container
			Composite chartContainer = new Composite(parent, SWT.NONE);
			chartContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			chartContainer.setLayout(createMinimalistGridLayout(1, false, false));
			
			// Create the embedded Composite that hosts the AWT chart
			org.eclipse.swt.widgets.Composite swtComposite = new org.eclipse.swt.widgets.Composite(chartContainer, org.eclipse.swt.SWT.EMBEDDED);
			org.eclipse.swt.layout.GridData chartGridData = new org.eclipse.swt.layout.GridData(org.eclipse.swt.SWT.CENTER, org.eclipse.swt.SWT.CENTER, false, false);
			chartGridData.widthHint = 450;
			chartGridData.heightHint = 450;
			swtComposite.setLayoutData(chartGridData);
			
			// Create the chart panel on the SWT composite
			ChartCreationHelper.createChartInSWTComposite(swtComposite, chart, new java.awt.Dimension(chartSize[0], chartSize[1]));
			
		} catch (Exception e) {
			System.err.println("Error creating clustered bar chart: " + e.getMessage());
			e.printStackTrace();
			Label errorLabel = new Label(parent, SWT.CENTER);
			errorLabel.setText("Error creating clustered bar chart");
			errorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		}
	}
	
	/**
	 * Extract metric maximum value from WPI test result for clustered bar chart
	 * This method finds the peak/max value for each performance metric across all measurements
	 */
	private double extractClusteredMetricValue(Object wpiResult, String metricType) {
		try {
			Object analysis = createAnalysisFacade(wpiResult);
			if (analysis == null) {
				System.out.println("Could not create LoadtestAnalysisFacade for metric extraction");
				return Double.NaN;
			}
			
			// Get user-level metrics (similar to chart extraction)
			Object userLevelMetricDef = getObjectSafely(analysis, "getUserLevelMetricSetDefinition");
			Object userLevelMetricSet = getObjectSafely(analysis, "getUserLevelMetricSet");
			
			if (userLevelMetricDef == null || userLevelMetricSet == null) {
				System.out.println("Could not get user-level metric data for " + metricType);
				return Double.NaN;
			}
			
			// Map UI metric types to WPI metric names
			MetricsExtractor extractor = new MetricsExtractor();
			String wpiMetricName = extractor.getWPIMetricName(metricType);
			if (wpiMetricName == null) {
				System.out.println("Unknown metric type: " + metricType);
				return Double.NaN;
			}
			
			// Get metric index for this specific metric
			Object metricIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", wpiMetricName);
			Object userLevelIndexObj = getObjectSafely(userLevelMetricDef, "findDefinitionIndex", "USER_LEVEL");
			
			if (metricIndexObj == null || userLevelIndexObj == null) {
				System.out.println("Could not find metric indices for " + metricType);
				return Double.NaN;
			}
			
			int metricIndex = (Integer) metricIndexObj;
			int userLevelIndex = (Integer) userLevelIndexObj;
			
			// Find the MAXIMUM value across all samples for this metric
			Object samplesObj = getObjectSafely(userLevelMetricSet, "getSampleList");
			if (samplesObj instanceof List) {
				List<?> samples = (List<?>) samplesObj;
				
				// Find the peak value for this metric (for clustered bar chart)
				double maxValue = Double.NEGATIVE_INFINITY;
				
				for (Object sample : samples) {
					Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
					if (metricValue instanceof Number) {
						double value = ((Number) metricValue).doubleValue();
						
						// Apply unit conversions for display
						if (metricType.equals("bandwidth")) {
							// Decimal megabits: 2,500,000 bytes/s ÷ 1,000,000 × 8 = 20 Mbps. This
							// differs from formatTransferSpeed, which divides by powers of 1024.
							value = value / 1000000.0 * 8.0; // bytes/sec to Mbps
						} else if (metricType.equals("duration")) {
							// 1450 ms becomes 1.45 s.
							value = value / 1000.0; // ms to seconds
						}
						
						// Track maximum value for this metric
						if (value > maxValue && !Double.isNaN(value) && value >= 0) {
							maxValue = value;
						}
					}
				}
				
				// Negative infinity left over means no usable sample, so NaN is returned.
				return maxValue != Double.NEGATIVE_INFINITY ? maxValue : Double.NaN;
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting clustered metric " + metricType + ": " + e.getMessage());
		}
		
		return Double.NaN;
	}
	
	/**
	 * Get display name for metric in clustered bar chart
	 */
	private String getMetricDisplayName(String metricType) {
		// Matched case-insensitively; unknown metric types are shown as given.
		switch (metricType.toLowerCase()) {
			case "hits/sec":
				return "Hits/Sec";
			case "pages/sec":
				return "Pages/Sec";
			case "duration":
				return "Duration (sec)";
			case "bandwidth":
				return "Bandwidth (Mbps)";
			case "cases/min":
				return "Cases/Min";
			default:
				return metricType;
		}
	}
	
	/**
	 * Extract parameter value from WPI result for bar chart
	 */
	private String extractParameterValue(Object wpiResult, String parameter) {
		try {
			Object facade = createAnalysisFacade(wpiResult);
			
			switch (parameter) {
				case "Max Users":
					return getObjectProperty(wpiResult, "getMaxUsers");
				case "Duration":
					String durationMs = getObjectProperty(wpiResult, "getDuration");
					return formatDuration(durationMs);
				case "Total Hits":
					return facade != null ? getObjectProperty(facade, "getTotalHits") : getObjectProperty(wpiResult, "getTotalHits");
				case "Peak Hits/Sec":
					return facade != null ? getObjectProperty(facade, "getPeakHitsSec") : getObjectProperty(wpiResult, "getPeakHitsSec");
				case "Completed Pages":
					System.out.println("DEBUG: Extracting Completed Pages parameter");
					// Try multiple methods to get completed pages
					if (facade != null) {
						System.out.println("DEBUG: Using facade for completed pages");
						String result = getObjectProperty(facade, "getTotalRepeatsValue");
						System.out.println("DEBUG: facade.getTotalRepeatsValue() returned: " + result);
						// Each source is accepted only when it returns neither "N/A" nor an
						// "Error" string. Otherwise the next source is tried, in the order
						// written.
						if (!"N/A".equals(result) && !result.startsWith("Error")) {
							return result;
						}
						
						result = getObjectProperty(facade, "getTotalRepeats");
						System.out.println("DEBUG: facade.getTotalRepeats() returned: " + result);
						if (!"N/A".equals(result) && !result.startsWith("Error")) {
							return result;
						}
					}
					
					System.out.println("DEBUG: Trying direct extraction from wpiResult");
					for (String methodName : new String[]{"getCompletedPages", "getTotalPages", "getPageCount", "getTotalRepeats", "getRepeats"}) {
						String result = getObjectProperty(wpiResult, methodName);
						System.out.println("DEBUG: wpiResult." + methodName + "() returned: " + result);
						if (!"N/A".equals(result) && !result.startsWith("Error")) {
							return result;
						}
					}
					
					// Try chart extraction approach for pages/sec metric
					System.out.println("DEBUG: Trying working chart extraction for pages/sec metric");
					try {
						java.util.Map<Integer, Double> dataPoints = null;
						MetricsExtractor extractor = new MetricsExtractor();
						dataPoints = extractor.extractRealWPIMetricDataAsMap(wpiResult, "pages/sec");
						
						if (dataPoints != null && !dataPoints.isEmpty()) {
							// Get the peak value
							Double peakValue = java.util.Collections.max(dataPoints.values());
							System.out.println("DEBUG: Chart extraction returned peak: " + peakValue);
							
							// The peak pages/sec value is returned as-is
							return String.format("%.0f", peakValue);
						}
					} catch (Exception e) {
						System.out.println("DEBUG: Chart extraction failed: " + e.getMessage());
					}
					
					System.out.println("DEBUG: All completed pages extraction methods failed");
					return "N/A";
				case "Peak Cases/Min":
					return facade != null ? getObjectProperty(facade, "getPeakCasesMin") : getObjectProperty(wpiResult, "getPeakCasesMin");
				case "Pages Failed":
					return facade != null ? getObjectProperty(facade, "getTotalPagesFailed") : getObjectProperty(wpiResult, "getTotalPagesFailed");
				case "Peak Transfer":
					return facade != null ? getObjectProperty(facade, "getPeakTransferSpeed") : getObjectProperty(wpiResult, "getPeakTransferSpeed");
				default:
					return "N/A";
			}
		} catch (Exception e) {
			System.err.println("Error extracting parameter " + parameter + ": " + e.getMessage());
			return "Error";
		}
	}
	
	/**
	 * Parse parameter value for bar chart (handles different formats)
	 */
	private double parseParameterValue(String valueStr, String parameter) throws NumberFormatException {
		// Strips separators and unit text, then parses. Commas and spaces are removed first, so
		// "12.5 MB/s" becomes "12.5MB/s" before "MB/s" is matched. "hits/sec" and "cases/min" are
		// removed before "sec" and "min"; in the reverse order, "hits/" or "cases/" would be left
		// behind and the parse would fail. For example, "1,234 hits/sec" gives 1234. Suffixes
		// outside this list stay in place and make the final parse throw NumberFormatException.
		if (valueStr == null || valueStr.trim().isEmpty()) {
			throw new NumberFormatException("Empty value");
		}
		
		// Remove separators and unit suffixes
		String cleanValue = valueStr.trim()
			.replaceAll("[,\\s]", "") // Remove commas and spaces
			.replaceAll("hits/sec", "")
			.replaceAll("cases/min", "")
			.replaceAll("MB/s", "")
			.replaceAll("KB/s", "")
			.replaceAll("Mbps", "")
			.replaceAll("Kbps", "")
			.replaceAll("ms", "")
			.replaceAll("sec", "")
			.replaceAll("min", "")
			.trim();
		
		// Handle duration format (hh:mm:ss)
		if (parameter.equals("Duration") && cleanValue.contains(":")) {
			// Duration "01:02:05" gives 3600 + 120 + 5 = 3725 seconds. Only three-part values take
			// this path; "02:05" falls through and throws at the final parse.
			String[] parts = cleanValue.split(":");
			if (parts.length == 3) {
				double hours = Double.parseDouble(parts[0]);
				double minutes = Double.parseDouble(parts[1]);
				double seconds = Double.parseDouble(parts[2]);
				return hours * 3600 + minutes * 60 + seconds; // Total seconds
			}
		}
		
		return Double.parseDouble(cleanValue);
	}
	
	/**
	 * Get appropriate unit for parameter
	 */
	private String getParameterUnit(String parameter) {
		switch (parameter) {
			case "Duration":
				return "Seconds";
			case "Peak Hits/Sec":
				return "Hits/Second";
			case "Total Hits":
				return "Hits";
			case "Max Users":
				return "Users";
			case "Completed Pages":
				return "Pages";
			case "Peak Cases/Min":
				return "Cases/Minute";
			case "Pages Failed":
				return "Failed Pages";
			case "Peak Transfer":
				return "MB/s";
			default:
				return "Value";
		}
	}

	/**
	 * Create the comparison chart area (bottom section)
	 */
	private void createTabbedChartArea(Composite parent) {
		// Order: initialize the adapter, get the manager and tab component from it, create the
		// tabs, then read the tab folder. The orchestrator built at the end needs both that folder
		// and treeViewer, so the tree has to exist before this runs.
		System.out.println("DEBUG: Creating chart area using ChartManager and ChartTabComponent");
		
		// Initialize ChartSystemAdapter
		chartSystemAdapter = new ChartSystemAdapter();
		// Must be called before getChartManager and createChartTabComponent.
		chartSystemAdapter.initialize();
		
		// Get chart manager from adapter (returns ChartManager or ChartManagerV2)
		chartManager = chartSystemAdapter.getChartManager();
		
		// Create chart tab component from adapter
		chartTabComponent = chartSystemAdapter.createChartTabComponent();
		
		// Log chart engine status
		System.out.println("========================================================");
		System.out.println("🎨 Chart Engine: " + chartSystemAdapter.getChartEngineDescription());
		System.out.println("========================================================");
		
		// Log detailed implementation info
		if (chartSystemAdapter.isSWTChartEnabled()) {
			System.out.println("✅ SWTChart Native Mode - No SWT_AWT Bridge!");
			System.out.println("📊 Using ChartManagerV2 and ChartTabComponentV2");
		} else {
			System.out.println("📊 Using JFreeChart with SWT_AWT Bridge");
			System.out.println("📊 Using ChartManager V1 and ChartTabComponent V1");
		}
		System.out.println("========================================================");
		
		
		// Pass ChartManager to ComparisonTableComponent so it can update charts directly
		if (comparisonTableComponent != null && chartManager instanceof ChartManager) {
			// Only a ChartManager is passed on; with any other manager type the table component
			// gets none.
			comparisonTableComponent.setChartManager((ChartManager) chartManager);
		}
		
		// Create chart tabs using the component
		chartTabComponent.createChartTabs(parent);
		
		// Get reference to tab folder for chart updates
		chartTabFolder = chartTabComponent.getTabFolder();
		
		// Initialize comparison orchestrator now that we have both TreeViewer and local chartTabFolder
		comparisonOrchestrator = new com.peltanor.loadcompare.ui.comparison.ComparisonOrchestrator(treeViewer, chartTabFolder);
		
		System.out.println("DEBUG: Chart area created successfully using refactored components");
	}
	
	/**
	 * Update all charts with new data using refactored components
	 */
	private void updateAllCharts() {
		// Returns without touching any chart if the chart component or the manager is missing.
		System.out.println("=== DEBUG: updateAllCharts() ENTRY ===");
		if (chartTabComponent == null) {
			System.out.println("ERROR: chartTabComponent is null!");
			return;
		}
		
		if (chartManager == null) {
			System.out.println("ERROR: chartManager is null!");
			return;
		}
		
		System.out.println("DEBUG: Using refactored chart components for Step 3b");
		
		// Get selected test results
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		System.out.println("DEBUG: selectedTestResults size = " + selectedTestResults.size());
		
		// Convert to Object list for ChartTabComponent
		List<Object> testResultObjects = new ArrayList<>();
		for (SimpleTreeNode node : selectedTestResults) {
			// Filter out repository nodes and disabled repositories
			if (node.isTestResult() && isRepositoryEnabled(node)) {
				// Only test-result nodes from enabled repositories that have loaded data go to the
				// charts.
				Object wpiResult = node.getData();
				
				// Only add if WPI data is available
				if (wpiResult != null) {
					// Passes the node itself, not its data object; the chart component reads the
					// data from the node.
					testResultObjects.add(node);
					System.out.println("DEBUG: Added test result for charts: " + node.getName());
				} else {
					System.out.println("DEBUG: Skipping test result with null data: " + node.getName());
				}
			} else {
				System.out.println("DEBUG: Skipping test result (disabled repository): " + node.getName());
			}
		}
		
		// Create repository state map for ChartTabComponent
		Map<String, Boolean> repositoryStates = new HashMap<>();
		for (SimpleTreeNode repo : repositoryEnabledStates.keySet()) {
			Boolean enabled = repositoryEnabledStates.get(repo);
			if (enabled != null) {
				// Convert SimpleTreeNode repository to String key for ChartTabComponent
				String repoPath = repo.getName(); // Use name as key
				// Keyed by the root node's display name, which is the repository file name without
				// its folder.
				repositoryStates.put(repoPath, enabled);
				System.out.println("DEBUG: Repository state - " + repoPath + ": " + enabled);
			}
		}
		
		// Update all charts using ChartTabComponent
		System.out.println("DEBUG: Calling chartTabComponent.updateAllCharts() with " + testResultObjects.size() + " test results");
		chartTabComponent.updateAllCharts(testResultObjects, repositoryStates);
		
		System.out.println("DEBUG: Calling ChartTabHelper.updateBarChartTabs() for table folder");
		updateBarChartTabs();
		System.out.println("=== DEBUG: updateAllCharts() EXIT ===");
	}
	
	
	/**
	 * Update a specific chart with new data using centralized ChartManager
	 */
	private void updateChart(String chartType, String yAxisLabel, String metricType) {
		if (chartManager instanceof ChartManager) {
			List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
			ChartUpdateHelper.updateChart(chartType, yAxisLabel, metricType, chartAwtContainers, tableFrames, 
				selectedTestResults, (ChartManager) chartManager, chartPanels, this);
		}
	}
	
	/**
	 * Create a data table from XYSeriesCollection with Load Level (X-axis) and test result columns
	 */
	public JTable createDataTable(XYSeriesCollection dataset, String metricType) {
		// Returns null for a null or empty dataset, so callers must handle null.
		if (dataset == null || dataset.getSeriesCount() == 0) {
			return null;
		}
		
		// Collect all unique X values (load levels)
		java.util.Set<Double> allLoadLevels = new java.util.HashSet<>();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeries(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				// Collects the union of X values across all series; each distinct value becomes
				// one row.
				allLoadLevels.add(series.getX(i).doubleValue());
			}
		}
		
		// Convert to sorted list
		java.util.List<Double> sortedLoadLevels = new java.util.ArrayList<>(allLoadLevels);
		// Rows run from the lowest to the highest load level.
		sortedLoadLevels.sort(Double::compareTo);
		
		// Create column names
		String[] columnNames = new String[dataset.getSeriesCount() + 1];
		columnNames[0] = "Load Level (Users)";
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			// Column s + 1 holds series s, so column order follows series order in the dataset.
			columnNames[s + 1] = dataset.getSeries(s).getKey().toString();
		}
		
		// Create data array
		Object[][] tableData = new Object[sortedLoadLevels.size()][columnNames.length];
		
		for (int row = 0; row < sortedLoadLevels.size(); row++) {
			double loadLevel = sortedLoadLevels.get(row);
			// The load level is shown with no decimals, so 99.6 shows as "100".
			tableData[row][0] = String.format("%.0f", loadLevel);
			
			// Fill in values for each series
			for (int s = 0; s < dataset.getSeriesCount(); s++) {
				XYSeries series = dataset.getSeries(s);
				// Example: series A has points at X 100 and 200, and series B at 200 and 300. That
				// gives rows 100, 200 and 300, with "-" for A at 300 and for B at 100.
				Double value = findValueAtLoadLevel(series, loadLevel);
				if (value != null) {
					tableData[row][s + 1] = formatMetricValue(value, metricType);
				} else {
					tableData[row][s + 1] = "-";
				}
			}
		}
		
		// Create table model
		DefaultTableModel tableModel = new DefaultTableModel(tableData, columnNames) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell is read-only.
				return false; // Make table read-only
			}
		};
		
		// Create and configure table
		JTable table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		table.setRowHeight(20);
		table.getTableHeader().setReorderingAllowed(false);
		
		// Set column widths
		table.getColumnModel().getColumn(0).setPreferredWidth(120); // Load Level column
		for (int i = 1; i < columnNames.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(100);
		}
		
		// Set cell renderer to right-align numeric columns
		table.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
			@Override
			public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				// DefaultTableCellRenderer returns itself, so setting alignment on this renderer
				// changes the component returned below.
				java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column > 0) { // All columns except Load Level column
					setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
				} else {
					setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
				}
				return c;
			}
		});
		
		return table;
	}
	
	/**
	 * Find the value at a specific load level in a series
	 */
	private Double findValueAtLoadLevel(XYSeries series, double targetLoadLevel) {
		for (int i = 0; i < series.getItemCount(); i++) {
			double loadLevel = series.getX(i).doubleValue();
			// X values within 0.1 of each other count as the same load level, and the first match
			// in series order wins. Values 100.0 and 100.05 therefore make two rows that both show
			// the value stored at 100.0.
			if (Math.abs(loadLevel - targetLoadLevel) < 0.1) { // Allow small floating point differences
				return series.getY(i).doubleValue();
			}
		}
		return null;
	}
	
	/**
	 * Format metric values for display in the table
	 */
	private String formatMetricValue(double value, String metricType) {
		// Lower-cased before matching; unknown types get two decimals.
		switch (metricType.toLowerCase()) {
			case "hits/sec":
				return String.format("%.1f", value);
			case "duration":
				return String.format("%.3f", value);
			case "pages/sec":
				return String.format("%.1f", value);
			case "failures":
				// Failures are taken as already in percent, so 3.456 prints as "3.46%". The
				// doubled percent sign writes a literal '%'.
				return String.format("%.2f%%", value);
			case "bandwidth":
				return String.format("%.1f", value);
			case "cases/min":
				return String.format("%.1f", value);
			default:
				return String.format("%.2f", value);
		}
	}
	
	/**
	 * Extract real metric data from a WPI test result into the series.
	 * Only real data is used - no synthetic fallbacks.
	 */
	private void extractMetricData(Object wpiResult, XYSeries series, SimpleTreeNode result, String metricType) {
		// Data comes only from MetricsExtractor. If it returns null or an empty map, the series is
		// left as it was.
		try {
			String testName = result.getName();
			System.out.println("Extracting " + metricType + " data from WPI test result: " + testName);
			
			MetricsExtractor extractor = new MetricsExtractor();
			java.util.Map<Integer, Double> dataPoints = extractor.extractRealWPIMetricDataAsMap(wpiResult, metricType);
			
			if (dataPoints != null && !dataPoints.isEmpty()) {
				// Add all extracted real data points to the series
				for (java.util.Map.Entry<Integer, Double> entry : dataPoints.entrySet()) {
					// Each key becomes an X value (load level) and its mapped value the Y value.
					series.add(entry.getKey(), entry.getValue());
				}
				System.out.println("✅ Successfully extracted real " + metricType + " data for " + testName);
				return;
			}
			
			// If real data extraction fails, log the failure but never use synthetic data
			String errorMsg = "⚠️ FAILED to extract real " + metricType + " data from WPI test result: " + testName + 
							  ". This test result will have no data points for " + metricType + " chart.";
			System.err.println(errorMsg);
			
		} catch (Exception e) {
			System.err.println("Error extracting " + metricType + " data from " + result.getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Find the test summary metric set from the metric set map
	 */
	private Object findTestSummaryMetricSet(Object metricSetMap) {
		try {
			// Try to get metric set IDs
			Object setIds = getObjectSafely(metricSetMap, "getSetIds");
			
			if (setIds instanceof java.util.Set) {
				@SuppressWarnings("unchecked")
				java.util.Set<Integer> idSet = (java.util.Set<Integer>) setIds;
				
				// Look for test summary metric set (ID 0 or by name)
				for (Integer id : idSet) {
					Object metricSet = getObjectSafely(metricSetMap, "getSet", id);
					if (metricSet != null) {
						// Check if this is the test summary metric set
						Object definition = getObjectSafely(metricSet, "getDefinition");
						if (definition != null) {
							String defName = getObjectPropertySafe(definition, "getName");
							if (defName != null && (defName.contains("TestSummary") || defName.contains("Summary") || id == 0)) {
								System.out.println("Found test summary metric set: " + defName + " (ID: " + id + ")");
								return metricSet;
							}
						}
					}
				}
				
				// If we can't find specific test summary, use the first available metric set
				if (!idSet.isEmpty()) {
					Integer firstId = idSet.iterator().next();
					Object firstSet = getObjectSafely(metricSetMap, "getSet", firstId);
					System.out.println("Using first available metric set (ID: " + firstId + ")");
					return firstSet;
				}
			}
			
		} catch (Exception e) {
			System.err.println("Error finding test summary metric set: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Extract real metric data from WPI samples using the metric set definition
	 */
	private boolean extractMetricFromWPISamples(Object metricSet, XYSeries series, String metricType) {
		try {
			// Get the samples collection from the metric set
			Object samples = getObjectSafely(metricSet, "getSamples");
			if (samples == null) {
				System.out.println("No samples found in metric set");
				return false;
			}
			
			if (!(samples instanceof Collection)) {
				System.out.println("Samples is not a collection: " + samples.getClass().getName());
				return false;
			}
			
			@SuppressWarnings("unchecked")
			Collection<Object> sampleCollection = (Collection<Object>) samples;
			System.out.println("Found " + sampleCollection.size() + " samples in metric set");
			
			// Get the metric set definition to map metric names to indices
			Object definition = getObjectSafely(metricSet, "getDefinition");
			if (definition == null) {
				System.out.println("No definition found in metric set");
				return false;
			}
			
			// Find the metric index for the requested metric type
			Integer metricIndex = findWPIMetricIndex(definition, metricType);
			if (metricIndex == null) {
				System.out.println("Could not find metric index for " + metricType);
				return false;
			}
			
			System.out.println("Found metric index " + metricIndex + " for " + metricType);
			
			// Extract data points from samples
			int pointsAdded = 0;
			for (Object sample : sampleCollection) {
				if (extractDataPointFromWPISample(sample, series, metricIndex, metricType)) {
					pointsAdded++;
				}
			}
			
			System.out.println("Extracted " + pointsAdded + " real data points for " + metricType);
			return pointsAdded > 0;
			
		} catch (Exception e) {
			System.err.println("Error extracting metric from WPI samples: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Find the WPI metric definition index for a given metric type
	 */
	private Integer findWPIMetricIndex(Object definition, String metricType) {
		try {
			// Map chart metric types to WPI metric names
			String wpiMetricName = null;
			// Maps chart metric types to the metric names looked up in the definition. Types
			// outside this list return null.
			switch (metricType.toLowerCase()) {
				case "hits/sec":
					wpiMetricName = "Hits/sec";
					break;
				case "pages/sec":
					wpiMetricName = "Pages/second";
					break;
				case "duration":
					wpiMetricName = "Avg Page Dur";
					break;
				case "failures":
					wpiMetricName = "Page Failure Rate";
					break;
				case "bandwidth":
					wpiMetricName = "Bandwidth Out";
					break;
				case "cases/min":
					wpiMetricName = "Cases/min";
					break;
				default:
					System.out.println("Unknown metric type: " + metricType);
					return null;
			}
			
			// Use WPI's findDefinitionIndex method
			Object indexObj = getObjectSafely(definition, "findDefinitionIndex", wpiMetricName);
			if (indexObj instanceof Integer) {
				return (Integer) indexObj;
			}
			
		} catch (Exception e) {
			System.err.println("Error finding WPI metric index: " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Extract a single data point from a WPI sample object
	 */
	private boolean extractDataPointFromWPISample(Object sample, XYSeries series, Integer metricIndex, String metricType) {
		// Adds one point, with X = user count and Y = the metric at metricIndex. Returns false
		// when either value is missing.
		try {
			// Get the metric value using the index
			Object metricValue = getObjectSafely(sample, "getMetric", metricIndex);
			if (metricValue == null) {
				return false;
			}
			
			// Get the user count from the sample
			// First try the specific TOTAL_USERS metric
			Object userCountObj = null;
			try {
				Object definition = getObjectSafely(sample, "getDefinition");
				if (definition != null) {
					Object userIndexObj = getObjectSafely(definition, "findDefinitionIndex", "TOTAL_USERS");
					if (userIndexObj instanceof Integer) {
						userCountObj = getObjectSafely(sample, "getMetric", (Integer) userIndexObj);
					}
				}
			} catch (Exception e) {
				// Try alternative methods
				userCountObj = getObjectSafely(sample, "getUserCount");
				if (userCountObj == null) {
					userCountObj = getObjectSafely(sample, "getUsers");
				}
			}
			
			if (userCountObj == null) {
				return false;
			}
			
			// Convert to numeric values
			double userCount = convertToDouble(userCountObj);
			double metric = convertToDouble(metricValue);
			
			// Samples with a user count of zero or less, or a NaN metric, are skipped, so no point
			// is plotted at X = 0.
			if (userCount > 0 && !Double.isNaN(metric)) {
				series.add(userCount, metric);
				return true;
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting data point from WPI sample: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Helper method to safely convert Object to double
	 */
	private double convertToDouble(Object value) {
		// Numbers and numeric strings convert; anything else, including null, gives NaN.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof String) {
			try {
				return Double.parseDouble((String) value);
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}
	
	/**
	 * Extract performance data from WPI MetricSetMap structure 
	 */
	private boolean extractPerformanceDataFromMetrics(Object wpiResult, XYSeries series) {
		try {
			// Try to get the MetricSetMap
			Object metricSetMap = getObjectSafely(wpiResult, "getMetricSetMap");
			if (metricSetMap != null) {
				// Get the metric set IDs
				Object setIds = getObjectSafely(metricSetMap, "getSetIds");
				System.out.println("Found MetricSetMap with " + getObjectProperty(metricSetMap, "getNumberOfSets") + " sets");
				
				if (setIds instanceof java.util.Set) {
					@SuppressWarnings("unchecked")
					java.util.Set<Integer> idSet = (java.util.Set<Integer>) setIds;
					
					int count = 0;
					for (Integer id : idSet) {
						// Stops after 51 sets, because the check happens before the increment.
						if (count++ > 50) break; // Limit to prevent too much exploration
						Object metricSet = getObjectSafely(metricSetMap, "getSet", id);
						if (metricSet != null) {
							System.out.println("Exploring MetricSet " + id + ": " + metricSet.getClass().getName());
							
							// Try to extract actual performance data from the metric set
							if (extractDataFromMetricSet(metricSet, series, id)) {
								return true;
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting performance data from metrics: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Extract actual data from a WPI MetricSet object
	 */
	private boolean extractDataFromMetricSet(Object metricSet, XYSeries series, Integer setId) {
		try {
			// Try different ways to get data from the metric set
			String[] sampleMethods = {"getSamples", "getData", "getValues", "getDataPoints"};
			
			for (String method : sampleMethods) {
				Object samples = getObjectSafely(metricSet, method);
				if (samples != null) {
					System.out.println("  MetricSet " + setId + " has " + method + "(): " + samples.getClass().getName());
					
					// If it's a collection, try to extract data points
					if (samples instanceof java.util.Collection) {
						java.util.Collection<?> collection = (java.util.Collection<?>) samples;
						System.out.println("    Collection size: " + collection.size());
						
						// Extract from first few items to see the structure
						int dataExtracted = 0;
						int itemCount = 0;
						for (Object item : collection) {
							// At most four items per collection are examined, labelled Sample 1 to
							// Sample 4.
							if (itemCount++ > 3) break; // Limit exploration
							
							// Try to explore this object structure
							exploreWPIObject(item, "Sample " + itemCount);
							
							// Try to extract chart data from this sample
							if (extractChartPointFromSample(item, series)) {
								dataExtracted++;
								if (dataExtracted >= 1) {
									return true;
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting data from metric set: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Try to extract a chart data point from a WPI sample object
	 */
	private boolean extractChartPointFromSample(Object sample, XYSeries series) {
		try {
			// Look for common time/value patterns in WPI sample objects
			String[] timeFields = {"getTime", "getTimestamp", "getTimeMillis", "getSampleTime"};
			String[] valueFields = {"getValue", "getResponseTime", "getLatency", "getDuration", "getAverage"};
			
			Double timeValue = null;
			Double metricValue = null;
			
			// Extract time value
			for (String field : timeFields) {
				String timeStr = getObjectPropertySafe(sample, field);
				if (timeStr != null && !timeStr.startsWith("Error")) {
					try {
						timeValue = Double.parseDouble(timeStr);
						break;
					} catch (NumberFormatException e) {
						// Continue trying other fields
					}
				}
			}
			
			// Extract metric value
			for (String field : valueFields) {
				String valueStr = getObjectPropertySafe(sample, field);
				if (valueStr != null && !valueStr.startsWith("Error")) {
					try {
						metricValue = Double.parseDouble(valueStr);
						// Convert time values if needed (e.g., ms to seconds)
						if (metricValue > 10.0) { // Assume large values are in milliseconds
							metricValue = metricValue / 1000.0;
						}
						break;
					} catch (NumberFormatException e) {
						// Continue trying other fields
					}
				}
			}
			
			// Time-based data is never added to the load level chart
			if (timeValue != null && metricValue != null) {
				System.out.println("    Skipping time-based data point for load level chart: time=" + timeValue + "ms, value=" + metricValue);
				return false;
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting chart point from sample: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Safe version of getObjectProperty that returns null on error
	 */
	private String getObjectPropertySafe(Object obj, String methodName) {
		// Same as getObjectProperty, except that any failure or null result gives null instead of
		// a sentinel string.
		try {
			Object result = obj.getClass().getMethod(methodName).invoke(obj);
			return result != null ? result.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Helper method to explore WPI object structures
	 */
	private void exploreWPIObject(Object obj, String label) {
		if (obj == null) return;
		
		System.out.println("\n=== Exploring " + label + ": " + obj.getClass().getName() + " ===");
		
		// Get all public methods
		java.lang.reflect.Method[] methods = obj.getClass().getMethods();
		java.util.List<String> interestingMethods = new java.util.ArrayList<>();
		
		for (java.lang.reflect.Method method : methods) {
			String name = method.getName();
			// Keeps only no-argument getters, excluding getClass.
			if (name.startsWith("get") && method.getParameterCount() == 0 && !name.equals("getClass")) {
				try {
					String returnType = method.getReturnType().getSimpleName();
					interestingMethods.add(name + "() -> " + returnType);
				} catch (Exception e) {
					// Ignore
				}
			}
		}
		
		// Print interesting methods
		System.out.println("Available getter methods:");
		// Class.getMethods returns methods in no fixed order, so which 20 are printed can vary
		// between runs.
		for (int i = 0; i < Math.min(20, interestingMethods.size()); i++) { // Limit output
			System.out.println("  " + interestingMethods.get(i));
		}
		
		if (interestingMethods.size() > 20) {
			System.out.println("  ... and " + (interestingMethods.size() - 20) + " more methods");
		}
	}
	
	/**
	 * Extract performance metrics from WPI collection structures
	 */
	private boolean extractPerformanceMetrics(Object dataSource, XYSeries series) {
		try {
			// Check if it's a Collection
			if (dataSource instanceof java.util.Collection) {
				java.util.Collection<?> collection = (java.util.Collection<?>) dataSource;
				System.out.println("Found collection with " + collection.size() + " items");
				
				// Try to extract data points from collection items
				int count = 0;
				for (Object item : collection) {
					// At most four items are examined. If none yields a point, the collection
					// object itself is tried.
					if (count++ > 3) break; // Just try first few items
					
					// Explore this item to understand structure
					exploreWPIObject(item, "Collection Item " + count);
					
					// Try to extract time/metric pairs
					if (extractDataPoint(item, series, count)) {
						// Found valid data point
						return true;
					}
				}
			}
			
			// Try to extract from the object itself
			return extractDataPoint(dataSource, series, 1);
			
		} catch (Exception e) {
			System.err.println("Error extracting performance metrics: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Extract a single data point from a WPI object
	 */
	private boolean extractDataPoint(Object item, XYSeries series, int index) {
		try {
			// Try to find X/Y values using common WPI method patterns
			String[] timeFields = {"getTime", "getTimestamp", "getElapsedTime", "getDuration"};
			String[] responseTimeFields = {"getResponseTime", "getLatency", "getAverageResponseTime", "getMeanResponseTime"};
			String[] userFields = {"getUsers", "getConcurrentUsers", "getActiveUsers", "getUserCount"};
			String[] loadFields = {"getLoad", "getLoadLevel", "getThroughput", "getRequestsPerSecond"};
			
			Double xValue = null;
			Double yValue = null;
			
			// Try to extract user count (best X-axis for load testing)
			for (String field : userFields) {
				// User count is preferred for X. Load or throughput fields are tried only when
				// none of the user fields parse.
				String value = getObjectPropertySafe(item, field);
				if (value != null && !value.startsWith("Error")) {
					try {
						xValue = Double.parseDouble(value);
						break;
					} catch (NumberFormatException e) {
						// Continue
					}
				}
			}
			
			// If no user data, try load level
			if (xValue == null) {
				for (String field : loadFields) {
					String value = getObjectPropertySafe(item, field);
					if (value != null && !value.startsWith("Error")) {
						try {
							xValue = Double.parseDouble(value);
							break;
						} catch (NumberFormatException e) {
							// Continue
						}
					}
				}
			}
			
			// Try to extract response time (best Y-axis for performance)
			for (String field : responseTimeFields) {
				String value = getObjectPropertySafe(item, field);
				if (value != null && !value.startsWith("Error")) {
					try {
						yValue = Double.parseDouble(value);
						break;
					} catch (NumberFormatException e) {
						// Continue
					}
				}
			}
			
			// Add data point if we have both values
			if (xValue != null && yValue != null) {
				// Sanity check - convert ms to seconds if needed
				if (yValue > 10.0) { // Assume large values are in milliseconds
					// Values above 10 are taken as milliseconds: 250 becomes 0.25, while 8 stays
					// 8.
					yValue = yValue / 1000.0;
				}
				
				series.add(xValue, yValue);
				System.out.println("Added data point: (" + xValue + ", " + yValue + ")");
				return true;
			}
			
		} catch (Exception e) {
			System.err.println("Error extracting data point: " + e.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Creates synthetic data points for a specific metric type, derived from the test's
	 * max users, completion state and name
	 */
	private void createRealisticMetricDataPoints(Object wpiResult, XYSeries series, String testName, String metricType) {
		try {
			System.out.println("Creating realistic " + metricType + " data points calibrated to match WPI test results...");
			
			// Get actual test parameters for data generation
			String maxUsersStr = getObjectProperty(wpiResult, "getMaxUsers");
			String isCompleteStr = getObjectProperty(wpiResult, "isComplete");
			
			if (!maxUsersStr.startsWith("Error") && !isCompleteStr.startsWith("Error")) {
				try {
					double maxUsers = Double.parseDouble(maxUsersStr);
					boolean isComplete = Boolean.parseBoolean(isCompleteStr);
					
					// Create variation factor based on test name hash for consistent but different data
					int nameHash = Math.abs(testName.hashCode());
					double testVariation = (nameHash % 30) / 100.0; // 0.0 to 0.29 variation
					
					double baseValue, userScaling, saturationThreshold;
					String units;
					
					switch (metricType.toLowerCase()) {
						case "hits/sec":
							baseValue = 20 + (testVariation * 15);
							userScaling = 0.42 + (testVariation * 0.06);
							saturationThreshold = 0.85;
							units = "hits/sec";
							break;
						
						case "bandwidth":
							baseValue = 10 + (testVariation * 8);
							userScaling = 0.2 + (testVariation * 0.03);
							saturationThreshold = 0.8;
							units = "Mbps";
							break;
						
						case "duration":
							baseValue = 1.45 + (testVariation * 0.1);
							userScaling = 0.0008 + (testVariation * 0.0003);
							saturationThreshold = 0.65;
							units = "sec";
							break;
							
						case "cases/min":
							baseValue = 80 + (testVariation * 40);
							userScaling = 2.5 + (testVariation * 0.5);
							saturationThreshold = 0.7;
							units = "cases/min";
							break;
							
						case "pages/sec":
							baseValue = 2.5 + (testVariation * 1.5);
							userScaling = 0.038 + (testVariation * 0.006);
							saturationThreshold = 0.85;
							units = "pages/sec";
							break;
						
						case "failures":
							// Failures remain low until saturation
							baseValue = 0.0;
							userScaling = 0.0001 + (testVariation * 0.00005);
							saturationThreshold = 0.5;
							units = "%";
							break;
						
						default:
							baseValue = 5.0 + (testVariation * 10.0);
							userScaling = 0.5 + (testVariation * 0.5);
							saturationThreshold = 0.7;
							units = "units";
							break;
					}
					
					if (isComplete) {
						// Generate performance curve with saturation points
						double[] userLoads = {100, 300, 500, 700, 900, 1100, 1300, Math.min(maxUsers, 1400)};
						
						for (double userLoad : userLoads) {
							if (userLoad > maxUsers) {
								break;
							}
							double normalizedLoad = userLoad / maxUsers;
							double metricValue;
							
							if (metricType.equals("duration") || metricType.equals("failures")) {
								// Duration and failures worsen with load, curving upward after saturation
								metricValue = baseValue + (userLoad * userScaling);
								
								// Apply saturation effect - performance degrades quadratically after threshold
								if (normalizedLoad > saturationThreshold) {
									double excessLoad = normalizedLoad - saturationThreshold;
									double degradationMultiplier = 1.0 + (excessLoad * excessLoad * 8.0);
									metricValue *= degradationMultiplier;
								}
							} else {
								// Other metrics increase with load until saturation, then decline slightly
								metricValue = baseValue + (userLoad * userScaling);
								
								if (normalizedLoad > saturationThreshold) {
									double excessLoad = normalizedLoad - saturationThreshold;
									double saturationFactor = 1.0 - (excessLoad * 0.3); // Slight decline after saturation
									metricValue *= Math.max(0.7, saturationFactor); // Don't drop below 70%
								}
							}
							
							// Add small deterministic variation based on test name and load
							double noiseVariation = 0.95 + ((nameHash + (int)userLoad * 17) % 10) / 100.0;
							metricValue *= noiseVariation;
							
							// Ensure bounds
							if (metricValue < 0) metricValue = 0;
							if (metricType.equals("failures") && metricValue > 5.0) metricValue = 5.0; // Cap at 5% failures
							
							series.add(userLoad, metricValue);
						}
						
						System.out.println("Added " + series.getItemCount() + " realistic " + metricType + " data points for " + testName + 
							" (base: " + String.format("%.2f", baseValue) + " " + units + 
							", scaling: " + String.format("%.4f", userScaling) + " per user)");
						
					} else {
						// For incomplete tests, just add a single calculated point
						double incompleteValue = baseValue + (maxUsers * 0.5 * userScaling);
						if (metricType.equals("failures")) {
							incompleteValue *= 1.5; // Failures higher in incomplete tests
						}
						series.add(maxUsers, incompleteValue);
						System.out.println("Added single point for incomplete test: " + testName + " (" + metricType + ")");
					}
					
				} catch (NumberFormatException e) {
					System.err.println("Error parsing values for realistic " + metricType + " data: " + e.getMessage());
				}
			}
			
		} catch (Exception e) {
			System.err.println("Error creating realistic " + metricType + " data points: " + e.getMessage());
		}
	}
	
	/**
	 * Add context menu to chart panel using ChartCreationHelper
	 */
	public void addChartContextMenu(ChartPanel chartPanel, JFreeChart chart) {
		// The clipboard action copies through the SWT path first and falls back to AWT; see
		// copyChartToClipboardWithFallback.
		ChartCreationHelper.addChartContextMenu(chartPanel, chart, () -> copyChartToClipboardWithFallback(chart));
	}
	
	/**
	 * Copy chart to clipboard with multiple fallback methods
	 */
	private void copyChartToClipboardWithFallback(JFreeChart chart) {
		System.out.println("DEBUG: Attempting chart copy with fallback methods...");
		
		// Try the SWT method first
		try {
			// copyChartToClipboardSWT only schedules work with asyncExec and returns. Errors
			// inside that task are caught there, so the AWT path below runs only if scheduling
			// itself throws.
			copyChartToClipboardSWT(chart);
			return;
		} catch (Exception e) {
			System.err.println("SWT method failed: " + e.getMessage());
		}
		
		// Try AWT method as fallback
		try {
			copyChartToClipboardAWT(chart);
			return;
		} catch (Exception e) {
			System.err.println("AWT method failed: " + e.getMessage());
		}
		
		System.err.println("❌ All clipboard copy methods failed");
	}
	
	/**
	 * Copy chart to clipboard using AWT java.awt.datatransfer.Clipboard
	 */
	private void copyChartToClipboardAWT(JFreeChart chart) {
		System.out.println("DEBUG: Trying AWT clipboard method...");
		
		// Renders at 1800 × 1800, larger than the 1200 × 1200 used by the SWT path.
		try {
			// Use higher resolution for better quality
			java.awt.image.BufferedImage chartImage = ChartCreationHelper.createHighResolutionChartImage(chart, 1800, 1800);
			
			// Get AWT clipboard instance
			java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
			java.awt.datatransfer.Clipboard awtClipboard = toolkit.getSystemClipboard();
			
			// Create a transferable image
			java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.Transferable() {
				@Override
				public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
					// Only the image flavor is offered; a request for any other flavor throws
					// UnsupportedFlavorException.
					return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.imageFlavor };
				}
				
				@Override
				public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
					return java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor);
				}
				
				@Override
				public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) 
					throws java.awt.datatransfer.UnsupportedFlavorException {
					if (java.awt.datatransfer.DataFlavor.imageFlavor.equals(flavor)) {
						return chartImage;
					} else {
						throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
					}
				}
			};
			
			// Set the contents
			awtClipboard.setContents(transferable, null);
			
			System.out.println("✅ Chart copied to clipboard using AWT method!");
			
		} catch (Exception e) {
			System.err.println("❌ AWT clipboard method failed: " + e.getMessage());
			throw e; // Re-throw to trigger fallback
		}
	}
	
	/**
	 * Copy chart to clipboard using SWT Display.asyncExec
	 */
	private void copyChartToClipboardSWT(JFreeChart chart) {
		System.out.println("DEBUG: Trying SWT clipboard method...");
		
		// Ensure this runs on the UI thread
		Display.getDefault().asyncExec(() -> {
			// Runs later on the UI thread, which is why Display.getCurrent() is non-null below
			// when the Clipboard is created.
			try {
				// Create a BufferedImage from the chart
				System.out.println("DEBUG: Creating BufferedImage from chart...");
				BufferedImage chartImage = chart.createBufferedImage(1200, 1200);
				System.out.println("DEBUG: BufferedImage created: " + chartImage.getWidth() + "x" + chartImage.getHeight());
				
				// Convert BufferedImage to SWT ImageData
				System.out.println("DEBUG: Converting BufferedImage to ImageData...");
				ImageData imageData = convertBufferedImageToImageData(chartImage);
				System.out.println("DEBUG: ImageData created: " + imageData.width + "x" + imageData.height + ", depth=" + imageData.depth);
				
				// Copy to system clipboard
				System.out.println("DEBUG: Opening system clipboard...");
				org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(Display.getCurrent());
				
				// Set clipboard data
				System.out.println("DEBUG: Setting clipboard contents...");
				clipboard.setContents(new Object[] { imageData }, 
					new org.eclipse.swt.dnd.Transfer[] { org.eclipse.swt.dnd.ImageTransfer.getInstance() });
				
				// Clean up
				System.out.println("DEBUG: Disposing clipboard...");
				// An SWT Clipboard holds native resources and must be disposed. The copied
				// contents stay on the system clipboard after disposal.
				clipboard.dispose();
				
				System.out.println("✅ Chart copied to clipboard successfully!");
				
			} catch (Exception e) {
				System.err.println("❌ Failed to copy chart to clipboard: " + e.getMessage());
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Convert BufferedImage to SWT ImageData
	 */
	private ImageData convertBufferedImageToImageData(BufferedImage bufferedImage) {
		System.out.println("DEBUG: Converting BufferedImage, hasAlpha=" + bufferedImage.getColorModel().hasAlpha());
		// Picks the converter by whether the color model has alpha. Both produce 24-bit
		// direct-palette ImageData.
		if (bufferedImage.getColorModel().hasAlpha()) {
			System.out.println("DEBUG: Using alpha conversion method");
			return convertBufferedImageToImageDataWithAlpha(bufferedImage);
		} else {
			System.out.println("DEBUG: Using non-alpha conversion method");
			return convertBufferedImageToImageDataWithoutAlpha(bufferedImage);
		}
	}
	
	/**
	 * Convert BufferedImage to SWT ImageData without alpha channel
	 */
	private ImageData convertBufferedImageToImageDataWithoutAlpha(BufferedImage bufferedImage) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		
		// Create a new ImageData for RGB format
		PaletteData palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		// Direct palette whose red, green and blue masks match the low 24 bits of an ARGB int, so
		// the masked value can be stored as is.
		ImageData imageData = new ImageData(width, height, 24, palette);
		
		// Copy pixel data
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = bufferedImage.getRGB(x, y);
				// Reads one pixel at a time: a 1200 × 1200 chart makes 1,440,000 getRGB calls.
				imageData.setPixel(x, y, rgb & 0xFFFFFF); // Remove alpha channel
			}
		}
		
		return imageData;
	}
	
	/**
	 * Convert BufferedImage to SWT ImageData with alpha channel
	 */
	private ImageData convertBufferedImageToImageDataWithAlpha(BufferedImage bufferedImage) {
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		
		// Create a new ImageData for RGB format and separate alpha data
		PaletteData palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		ImageData imageData = new ImageData(width, height, 24, palette);
		// One alpha byte per pixel, stored row by row at index y × width + x.
		byte[] alphaData = new byte[width * height];
		
		// Copy pixel data and alpha channel
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = bufferedImage.getRGB(x, y);
				imageData.setPixel(x, y, rgb & 0xFFFFFF); // RGB without alpha
				// ARGB 0x80FF0000 yields pixel 0xFF0000 with alpha 0x80 (128).
				alphaData[y * width + x] = (byte)((rgb >> 24) & 0xFF); // Alpha channel
			}
		}
		
		// Set alpha data
		imageData.alphaData = alphaData;
		
		return imageData;
	}
	
	/**
	 * Aggressively prevent dark mode through multiple approaches
	 */
	private void preventDarkMode() {
		// These are JVM-wide system properties. Every component in this process that reads them
		// afterwards sees these values, not only this view.
		try {
			// Method 1: System properties to prevent dark mode
			System.setProperty("osgi.instance.area.default", "@user.home/eclipse-workspace");
			System.setProperty("org.eclipse.swt.display.useSystemTheme", "false");
			
			// Method 2: Force light theme
			System.setProperty("eclipse.ui.defaultPerspective", "");
			System.setProperty("org.eclipse.ui.themes.enabled", "false");
			System.setProperty("org.eclipse.e4.ui.css.swt.theme", "org.eclipse.e4.ui.css.theme.e4_default");
			
			// Method 3: Disable system integration
			System.setProperty("eclipse.application.launchDefault", "false");
			System.setProperty("apple.awt.application.appearance", "system");
			
			// Method 4: Force platform look and feel
			System.setProperty("sun.java2d.metal", "false");
			
			System.out.println("Dark mode prevention properties set");
			
		} catch (Exception e) {
			System.out.println("Warning: Could not set dark mode prevention properties: " + e.getMessage());
		}
	}
	
	/**
	 * Keeps system default colors and themes for the container
	 */
	private void forceLightMode(Composite container) {
		System.out.println("Using system default colors and themes");
	}
	
	/**
	 * Apply light mode colors to all child components (no-op; system defaults are used)
	 */
	private void applyLightModeToChildren(Composite parent, Color white, Color black) {
	}
	
	@Override
	public void setFocus() {
		// Requires createPartControl to have run, because treeViewer is null before that.
		treeViewer.getControl().setFocus();
	}
	
	/**
	 * Analysis facade creation; always returns null in this view
	 */
	private Object createAnalysisFacade(Object wpiResult) {
		return null;
	}
	
	/**
	 * Reflective getter lookup; always returns null in this view
	 */
	private Object getObjectSafely(Object obj, String methodName) {
		return null;
	}
	
	/**
	 * Reflective method call with parameters; always returns null in this view
	 */
	private Object getObjectSafely(Object obj, String methodName, Object... params) {
		return null;
	}
	
	/**
	 * Extract chart data points for all metric types from the selected test results (for testing)
	 */
	public Map<String, List<ChartDataPoint>> extractChartDataForTesting() {
		// Returns an empty map when nothing is selected. Otherwise all six metric types are keys,
		// each with an empty list when no data was extracted.
		Map<String, List<ChartDataPoint>> chartData = new HashMap<>();
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		
		if (selectedTestResults.isEmpty()) {
			System.out.println("⚠️ No test results selected for chart data extraction");
			return chartData;
		}
		
		String[] metricTypes = {"hits/sec", "duration", "pages/sec", "failures", "bandwidth", "cases/min"};
		
		for (String metricType : metricTypes) {
			List<ChartDataPoint> dataPoints = new ArrayList<>();
			
			for (SimpleTreeNode result : selectedTestResults) {
				// Disabled repositories are skipped, as in the chart update path.
				if (!isRepositoryEnabled(result)) continue;
				
				// A throwaway series per result; its points are copied out below.
				XYSeries tempSeries = new XYSeries("temp_" + result.getName());
				Object wpiResult = result.getData();
				if (wpiResult != null) {
					try {
						MetricsExtractionHelper.extractMetricData(wpiResult, tempSeries, result, metricType, chartManager);
						for (int i = 0; i < tempSeries.getItemCount(); i++) {
							double xValue = tempSeries.getX(i).doubleValue();
							double yValue = tempSeries.getY(i).doubleValue();
							dataPoints.add(new ChartDataPoint(xValue, yValue, metricType, result.getName()));
						}
					} catch (Exception e) {
						System.err.println("Error extracting " + metricType + " data for testing: " + e.getMessage());
					}
				}
			}
			
			chartData.put(metricType, dataPoints);
		}
		
		return chartData;
	}
	
	/**
	 * Represents a single data point with X and Y values for testing
	 */
	public static class ChartDataPoint {
		/**
		 * Immutable value holder that exposes extracted chart points to tests.
		 */
		public final double xValue;
		public final double yValue;
		public final String metricType;
		public final String testName;
		
		public ChartDataPoint(double xValue, double yValue, String metricType, String testName) {
			this.xValue = xValue;
			this.yValue = yValue;
			this.metricType = metricType;
			this.testName = testName;
		}
		
		@Override
		public String toString() {
			// Both axes print with two decimals: x 100 and y 12.346 print as x=100.00, y=12.35.
			return String.format("ChartDataPoint{x=%.2f, y=%.2f, metric='%s', test='%s'}", 
				xValue, yValue, metricType, testName);
		}
	}
	
	/**
	 * TESTING METHOD: Load a repository file for testing purposes
	 * 
	 * @param repositoryPath Path to the WPI repository file (.wpt or .wptx)
	 * @return true if successfully loaded, false otherwise
	 */
	public boolean loadRepositoryForTesting(String repositoryPath) {
		// Returns false for a missing file or any load failure. On success it blocks until the
		// repository finishes loading and leaves it unchecked.
		try {
			File repositoryFile = new File(repositoryPath);
			if (!repositoryFile.exists()) {
				System.err.println("Repository file not found: " + repositoryPath);
				return false;
			}
			
			// Use existing loadRepositoryData method
			loadRepositoryData(repositoryPath);
			return true;
		} catch (Exception e) {
			System.err.println("Error loading repository for testing: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Get the list of currently selected test results (delegates to TestResultManager)
	 */
	public List<SimpleTreeNode> getSelectedTestResultsForTesting() {
		// The caller gets its own copy; changing it does not change the selection.
		return new ArrayList<>(getSelectedTestResults());
	}
	
	/**
	 * Set which test results should be selected for comparison (delegates to TestResultManager)
	 */
	public void setSelectedTestResultsForTesting(List<SimpleTreeNode> testResults) {
		// Clear current selections in TestResultManager
		testResultManager.clearAllSelections();
		
		// Add specified test results to TestResultManager
		for (SimpleTreeNode node : testResults) {
			// Replaces the manager's selection. Tree checkboxes are not changed, and the table and
			// charts are not refreshed here.
			testResultManager.addTestResult(node);
		}
	}
	
	/**
	 * Get the repository enabled states map for configuration
	 */
	public Map<SimpleTreeNode, Boolean> getRepositoryEnabledStatesForTesting() {
		// Shallow copy: the map is new, but the node keys are shared.
		return new HashMap<>(repositoryEnabledStates);
	}
	
	/**
	 * Create a comparison configuration from current selections
	 */
	public ComparisonConfiguration createConfigurationFromSelections() {
		// Built from the manager's selection and the enabled-state map, not from the tree's check
		// state.
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		return ConfigurationHelper.createConfigurationFromSelections(
				selectedTestResults, repositoryEnabledStates, treeViewer);
	}
	
	/**
	 * Load configuration selections
	 */
	public void loadConfigurationSelections(ComparisonConfiguration config) {
		// Null is ignored. Otherwise the current tree and selections are discarded before the
		// configured repositories load.
		if (config == null) return;
		
		System.out.println("Loading configuration: " + config.getConfigurationName());
		
		// Load custom test result names from configuration
		try {
			// Custom names are loaded first. A failure here is logged and the rest of the
			// configuration still loads.
			org.osgi.framework.BundleContext context = com.peltanor.loadcompare.ui.Activator.getDefault().getBundle().getBundleContext();
			if (context != null) {
				org.osgi.framework.ServiceReference<com.peltanor.loadcompare.core.service.ITestResultNameService> serviceRef = 
					context.getServiceReference(com.peltanor.loadcompare.core.service.ITestResultNameService.class);
				if (serviceRef != null) {
					com.peltanor.loadcompare.core.service.ITestResultNameService nameService = 
						(com.peltanor.loadcompare.core.service.ITestResultNameService) context.getService(serviceRef);
					if (nameService != null) {
						nameService.loadFromConfiguration(config);
						System.out.println("Loaded custom test result names from configuration");
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Failed to load custom test result names from configuration: " + e.getMessage());
		}
		
		// Clear existing selections
		testResultManager.clearAllSelections();
		
		// Clear existing tree
		@SuppressWarnings("unchecked")
		List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
		// Clears the viewer's input list in place. loadRepositoryData refills it below, and the
		// viewer is refreshed after the loop.
		roots.clear();
		
		// Load repositories
		for (RepositorySelection repoSelection : config.getRepositorySelections()) {
			String repositoryPath = repoSelection.getRepositoryPath();
			System.out.println("Loading repository: " + repositoryPath);
			
			// Handle relative paths - resolve them relative to the sample repositories directory
			if (!Paths.get(repositoryPath).isAbsolute()) {
				// Relative paths are resolved under the user's home directory, so "demo/run.wpt"
				// becomes <home>/WPLoadCompare-Samples/demo/run.wpt.
				String userHome = System.getProperty("user.home");
				Path sampleRepoPath = Paths.get(userHome, "WPLoadCompare-Samples", repositoryPath);
				repositoryPath = sampleRepoPath.toString();
				System.out.println("Resolved relative path to: " + repositoryPath);
			}
			
			// One repository failing to load does not stop the rest.
			try {
				// Load repository data into tree, but DON'T auto-check it
				loadRepositoryData(repositoryPath, true); // true = from configuration
				System.out.println("Successfully loaded repository: " + repositoryPath);
				
			} catch (Exception e) {
				System.err.println("Failed to load repository " + repositoryPath + ": " + e.getMessage());
				// Continue with other repositories
			}
		}
		
		// Refresh tree to show loaded data
		treeViewer.refresh();
		
		System.out.println("Repositories loaded, restoring selections from configuration...");
		
		// Restore test result selections using ConfigurationHelper
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		// Runs after all repositories are in the tree so the restore can find their nodes.
		ConfigurationHelper.restoreSelectionsFromConfiguration(
				config, selectedTestResults, repositoryEnabledStates, treeViewer, testResultManager);
		
		// updateSelectedChartsAsync runs synchronously on this thread, so the table and charts
		// reflect the restored selection before this method returns.
		System.out.println("Configuration loaded successfully, auto-updating charts and tables...");
		
		// Automatically update charts and tables after configuration is loaded
		updateSelectedChartsAsync();
	}
	
	/**
	 * Wait for repositories to fully load before restoring selections
	 */
	private void waitForRepositoriesToLoad(ComparisonConfiguration config) {
		Thread waitThread = new Thread(() -> {
			int maxAttempts = 20; // 2 seconds max wait time
			int attempts = 0;
			
			while (attempts < maxAttempts) {
				if (areRepositoriesFullyLoaded()) {
					break;
				}
				try {
					Thread.sleep(100); // Check every 100ms
					attempts++;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			System.out.println("Repositories loaded after " + attempts + " attempts. Restoring selections...");
			
			// Now restore selections on UI thread
			if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
				treeViewer.getControl().getDisplay().asyncExec(() -> {
					restoreSelectionsFromConfiguration(config);
				});
			}
		});
		
		waitThread.setDaemon(true);
		waitThread.start();
	}
	
	/**
	 * Wait for a single repository to fully load (used when loading repository directly)
	 */
	private void waitForSingleRepositoryToLoad(SimpleTreeNode repo) {
		// Polls isRepositoryFullyLoaded on a daemon thread but then joins it, so the caller waits.
		// The wait is at most 20 polls 100 ms apart, about 2 seconds. When reached from the
		// toolbar, the waiting thread is the UI thread.
		Thread waitThread = new Thread(() -> {
			int maxAttempts = 20; // 2 seconds max wait time
			int attempts = 0;
			
			while (attempts < maxAttempts) {
				if (isRepositoryFullyLoaded(repo)) {
					break;
				}
				try {
					Thread.sleep(100); // Check every 100ms
					attempts++;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			System.out.println("Repository '" + repo.getName() + "' loaded after " + attempts + " attempts");
		});
		
		waitThread.setDaemon(true);
		waitThread.start();
		
		// Don't return until loading is complete for single repository
		try {
			// If the calling thread is interrupted it stops waiting, and its interrupt flag is
			// restored.
			waitThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Check if a single repository is fully loaded
	 */
	private boolean isRepositoryFullyLoaded(SimpleTreeNode repoNode) {
		// Check if repository node has data and its children are loaded
		Object wpiRepo = repoNode.getData();
		// "Loaded" means the node has data, has at least one child, and every direct test-result
		// child has data. Test results nested under profile nodes are not inspected.
		if (wpiRepo == null) {
			return false;
		}
		
		// Check if we have any profile or test result nodes
		if (repoNode.getChildren() == null || repoNode.getChildren().isEmpty()) {
			return false;
		}
		
		// Check if children have proper data objects (fully loaded)
		for (SimpleTreeNode child : repoNode.getChildren()) {
			if (child.isTestResult()) {
				Object testResultData = child.getData();
				if (testResultData == null) { // Loading not complete
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Check if all repositories are fully loaded and ready for selection
	 */
	private boolean areRepositoriesFullyLoaded() {
		try {
			@SuppressWarnings("unchecked")
			List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
			
			if (roots == null || roots.isEmpty()) {
				return false;
			}
			
			// Check if all repositories are loaded 
			for (SimpleTreeNode repoNode : roots) {
				Object wpiRepo = repoNode.getData();
				if (wpiRepo == null) { // Loading not complete
					return false;
				}
				
				// Verify that at least one direct child test result has data loaded
				boolean hasTestResults = false;
				for (SimpleTreeNode child : repoNode.getChildren()) {
					if (child.getData() != null && child.isTestResult()) {
						hasTestResults = true;
						break;
					}
				}
				
				if (!hasTestResults) { // No test results loaded yet
					return false;
				}
			}
			
			return true; // All repositories loaded with test results available
			
		} catch (Exception e) {
			System.err.println("Error checking repository loading status: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Restore selections from configuration using ConfigurationHelper
	 */
	private void restoreSelectionsFromConfiguration(ComparisonConfiguration config) {
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		ConfigurationHelper.restoreSelectionsFromConfiguration(
				config, selectedTestResults, repositoryEnabledStates, treeViewer, testResultManager);
		// Immediately update the tables and charts after restoring selections
		updateComparisonResults();
		updateAllCharts();
	}
	
	
	/**
	 * Save configuration to file
	 */
	public void saveConfiguration(String filePath, String configName) {
		// Snapshot of the current selections and enabled states, stamped with the given name.
		ComparisonConfiguration config = createConfigurationFromSelections();
		config.setConfigurationName(configName);
		
		// Save to file using ConfigurationHelper
		ConfigurationHelper.saveConfiguration(config, filePath);
	}
	
	/**
	 * Load configuration from file
	 */
	public void loadConfiguration(String filePath) {
		// A null configuration is ignored. On success the current file and label are updated;
		// exceptions are logged, not shown to the user.
		try {
			ComparisonConfiguration config = ConfigurationHelper.loadConfiguration(filePath);
			if (config != null) {
				loadConfigurationSelections(config);
				currentConfigurationFile = filePath;
				updateConfigurationStatusLabel();
			}
		} catch (Exception e) {
			System.err.println("Error loading configuration: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Save configuration using save dialog
	 */
	public void saveConfigurationDialog() {
		// If we have a current configuration file, save to it without showing dialog
		if (currentConfigurationFile != null) {
			// The configuration name is the file name without a trailing ".json", so
			// "baseline.json" is saved under the name "baseline".
			try {
				// Extract configuration name from current file
				File currentFile = new File(currentConfigurationFile);
				String configName = currentFile.getName();
				// Case-sensitive, so "Run.JSON" keeps the suffix in the name.
				if (configName.endsWith(".json")) {
					configName = configName.substring(0, configName.length() - 5);
				}
				
				saveConfiguration(currentConfigurationFile, configName);
				updateConfigurationStatusLabel();
				System.out.println("Configuration saved to: " + currentConfigurationFile);
			} catch (Exception e) {
				System.err.println("Error saving configuration: " + e.getMessage());
				// Fall back to Save As dialog
				saveAsConfigurationDialog();
			}
		} else {
			// No current configuration file - show Save As dialog
			saveAsConfigurationDialog();
		}
	}
	
	/**
	 * Save As configuration using save dialog
	 */
	public void saveAsConfigurationDialog() {
		// Save As flow: remember the folder, ensure a .json extension, make the file current, then
		// save.
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.SAVE);
		dialog.setText("Save Configuration As");
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		dialog.setFilterNames(new String[] { "Configuration Files (*.json)", "All Files" });
		
		// Set the directory to last used configuration directory
		if (lastConfigurationDirectory != null) {
			dialog.setFilterPath(lastConfigurationDirectory);
		} else {
			dialog.setFilterPath(System.getProperty("user.dir"));
		}
		
		// Set default filename
		if (currentConfigurationFile != null) {
			File currentFile = new File(currentConfigurationFile);
			// Suggests the current file's name so Save As starts from it.
			dialog.setFileName(currentFile.getName());
		} else {
			// Generate default name based on selected repositories
			String suggestedName = ConfigurationHelper.generateDefaultConfigName(treeViewer);
			dialog.setFileName(suggestedName);
		}
		
		String fileName = dialog.open();
		if (fileName != null) {
			// Save the directory from the selected file
			File selectedFile = new File(fileName);
			// Remembered before the extension is added, from the path the dialog returned.
			lastConfigurationDirectory = selectedFile.getParent();
			saveDirectoryPreferences();
			
			// Case-insensitive check, so "report" becomes "report.json" while "report.JSON" is
			// kept as is.
			if (!fileName.toLowerCase().endsWith(".json")) {
				fileName += ".json";
			}
			currentConfigurationFile = fileName;
			
			// Extract configuration name from file name
			String configName = new File(fileName).getName();
			// Case-sensitive strip, so "report.JSON" gives the name "report.JSON".
			if (configName.endsWith(".json")) {
				configName = configName.substring(0, configName.length() - 5);
			}
			
			saveConfiguration(fileName, configName);
			updateConfigurationStatusLabel();
			System.out.println("Configuration saved to: " + fileName);
		}
	}
	
	/**
	 * Load configuration using load dialog
	 */
	public void loadConfigurationDialog() {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN);
		dialog.setText("Load Configuration");
		dialog.setFilterExtensions(new String[] { "*.json", "*.*" });
		dialog.setFilterNames(new String[] { "Configuration Files (*.json)", "All Files" });
		
		// Set the directory to last used configuration directory
		if (lastConfigurationDirectory != null) {
			dialog.setFilterPath(lastConfigurationDirectory);
		} else {
			dialog.setFilterPath(System.getProperty("user.dir"));
		}
		
		String fileName = dialog.open();
		if (fileName != null) {
			// Save the directory from the selected file
			File selectedFile = new File(fileName);
			lastConfigurationDirectory = selectedFile.getParent();
			// loadConfiguration makes the file current only on success, so a file that fails to
			// load is not the target of the next Save.
			saveDirectoryPreferences();
			
			loadConfiguration(fileName);
			updateConfigurationStatusLabel();
			System.out.println("Configuration loaded: " + fileName);
		}
	}

	/**
	 * Create new empty configuration
	 */
	public void newConfiguration() {
		// The helper clears a copy of the selections, so the manager's own selections are cleared
		// here. The current file is dropped, so the next Save opens Save As.
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
		ConfigurationHelper.newConfiguration(
				selectedTestResults, repositoryEnabledStates, treeViewer);
		testResultManager.clearAllSelections();
		currentConfigurationFile = null;
		// Immediately update the tables and charts after creating new configuration
		updateComparisonResults();
		updateAllCharts();
		updateConfigurationStatusLabel();
	}

	/**
	 * Load saved directory preferences
	 */
	private void loadDirectoryPreferences() {
		// Missing keys leave the fields null, which makes the dialogs use their fallback folders.
		Map<String, String> preferences = ConfigurationHelper.loadDirectoryPreferences();
		lastRepositoryDirectory = preferences.get("lastRepositoryDirectory");
		lastConfigurationDirectory = preferences.get("lastConfigurationDirectory");
	}
	
	
	/**
	 * Save directory preferences
	 */
	private void saveDirectoryPreferences() {
		// Persists both directories together; call this after either one changes.
		ConfigurationHelper.saveDirectoryPreferences(lastRepositoryDirectory, lastConfigurationDirectory);
	}
	
	/**
	 * Update the configuration status label with current configuration name
	 */
	private void updateConfigurationStatusLabel() {
		ConfigurationHelper.updateConfigurationStatusLabel(configurationStatusLabel, currentConfigurationFile);
	}
	
	/**
	 * Update the SashForm weights to accommodate table content
	 * @param rowCount Number of rows in the table
	 * @param preferredHeight Preferred height for the table
	 */
	private void updateSashWeightsForTableContent(int rowCount, int preferredHeight) {
		// Display.getCurrent() is null off the UI thread. In that case the call is re-posted to
		// the UI thread with the same arguments, and this invocation returns.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(() -> updateSashWeightsForTableContent(rowCount, preferredHeight));
			return;
		}
		
		if (resultsSash == null || resultsSash.isDisposed()) {
			return;
		}
		
		// Defer weight update until SashForm has both children
		if (resultsSash.getChildren().length < 2) {
			// setWeights needs one weight per child. A report that arrives before the chart area
			// exists is dropped, and a later report sizes the split.
			System.out.println("PHASE 3: SashForm doesn't have both children yet - skipping weight update");
			return; // Will retry on next size report
		}
		
		// Respect user manual adjustments - don't override user's sash positioning
		if (userHasManuallyResized) {
			return;
		}
		
		int parentHeight = resultsSash.getClientArea().height;
		if (parentHeight <= 0) {
			// Parent has no height yet - use row-based calculation as fallback
			int tableWeight;
			// Before layout the sash height is unknown, so the split comes from the row count: 0
			// rows give 15%, 1–2 rows 25%, 3–4 rows 35%, 5–6 rows 50%, 7–10 rows 65%, and more
			// than 10 rows 80%. For example, 3 rows give table 35, charts 65.
			if (rowCount == 0) {
				tableWeight = 15;  // Empty table - minimal space
			} else if (rowCount <= 2) {
				tableWeight = 25;
			} else if (rowCount <= 4) {
				tableWeight = 35;
			} else if (rowCount <= 6) {
				tableWeight = 50;
			} else if (rowCount <= 10) {
				tableWeight = 65;
			} else {
				tableWeight = 80;  // More than 10 rows - give it more space
			}
			
			int chartWeight = 100 - tableWeight;
			
			// Set the new weights
			resultsSash.setWeights(new int[] { tableWeight, chartWeight });
			System.out.println("Updated SashForm weights (row-based): table=" + tableWeight +
				"%, charts=" + chartWeight + "% (rows=" + rowCount + ")");
			return;
		}
		
		// Calculate weights based on percentage of total height
		int tableHeightWithPadding = preferredHeight + 20; // 20px padding for borders, margins, etc.

		// Calculate weight as percentage of total height
		int tableWeight = (int) ((tableHeightWithPadding * 100.0) / parentHeight);

		// Apply bounds (15% minimum, 80% maximum)
		tableWeight = Math.max(15, tableWeight);
		tableWeight = Math.min(80, tableWeight);
		
		// Height-based split, with 20 px added to the preferred height for borders. A
		// preferredHeight of 180 in an 800 px sash gives 200 × 100 / 800 = 25, so the split is
		// 25/75. The table share is clamped to 15–80: 40 px in 1000 gives 6, raised to 15; 900 px
		// in 800 gives 115, lowered to 80.
		int chartWeight = 100 - tableWeight;
		
		// Set the new weights for 2-panel layout (table and charts)
		resultsSash.setWeights(new int[] { tableWeight, chartWeight });
		
		System.out.println("Updated SashForm weights (height-based): table=" + tableWeight + 
			"%, charts=" + chartWeight + "% (preferredHeight=" + preferredHeight + ", parentHeight=" + parentHeight + ")");
	}
	
	/**
	 * Implementation of TableSizeReporter interface
	 * Called by ComparisonTableComponent to report size requirements
	 */
	@Override
	public void reportTableSizeRequirement(int rowCount, int requiredHeight) {
		// Can arrive before resultsSash exists, because the reporter is set early in
		// createPartControl, and from any thread. updateSashWeightsForTableContent moves the work
		// onto the UI thread.
		System.out.println("PHASE 3: reportTableSizeRequirement called - rowCount=" + rowCount + ", requiredHeight=" + requiredHeight);
		
		// Check if resultsSash is ready before updating weights
		if (resultsSash != null && !resultsSash.isDisposed()) {
			updateSashWeightsForTableContent(rowCount, requiredHeight);
		} else {
			System.out.println("PHASE 3: resultsSash not ready yet - skipping weight update");
		}
	}

	/**
	 * Close all repositories and clean up resources when the view is disposed
	 */
	@Override
	public void dispose() {
		// Repositories are closed first, then the chart adapter is disposed and the selections
		// cleared. super.dispose sits in finally, so the part is always disposed even if cleanup
		// throws.
		try {
			System.out.println("🔄 SimpleTestSelectionView disposing - closing all repositories...");
			
			// Close all repositories first
			closeAllRepositories();
			
			// Clean up chart system adapter
			if (chartSystemAdapter != null) {
				System.out.println("🔄 Disposing chart system adapter...");
				// Nulled so nothing uses the disposed adapter afterwards.
				chartSystemAdapter.dispose();
				chartSystemAdapter = null;
			}
			
			// Clean up test result manager
			if (testResultManager != null) {
				System.out.println("🔄 Cleaning up TestResultManager...");
				testResultManager.clearAllSelections();
			}
			
			System.out.println("✅ Repository cleanup completed successfully");
			
		} catch (Exception e) {
			System.err.println("❌ Error during repository cleanup: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Call parent dispose
			super.dispose();
		}
	}
	
	/**
	 * Close all loaded repositories and clean up resources
	 */
	private void closeAllRepositories() {
		// If createPartControl never ran, treeViewer is null and this catch logs the error.
		try {
			@SuppressWarnings("unchecked")
			List<SimpleTreeNode> roots = (List<SimpleTreeNode>) treeViewer.getInput();
			if (roots != null) {
				// Close each repository
				for (SimpleTreeNode repositoryNode : new ArrayList<>(roots)) {
					// Each repository is closed in its own try, so one failure does not stop the
					// others.
					try {
						System.out.println("Closing repository on shutdown: " + repositoryNode.getName());
						
						// Get the WPI repository object and close it
						Object wpiRepo = repositoryNode.getData();
						if (wpiRepo != null) {
							// Try to call close method on WPI repository
							try {
								wpiRepo.getClass().getMethod("close").invoke(wpiRepo);
								System.out.println("✅ Closed WPI repository: " + repositoryNode.getName());
							} catch (Exception e) {
								System.out.println("⚠️ Could not close WPI repository " + repositoryNode.getName() + ": " + e.getMessage());
							}
						}
						
					} catch (Exception e) {
						System.err.println("Error closing repository " + repositoryNode.getName() + ": " + e.getMessage());
					}
				}
				
				System.out.println("Repository cleanup completed.");
			}
			
		} catch (Exception e) {
			System.err.println("Error during repository cleanup: " + e.getMessage());
		}
	}
	
	
	
	/**
	 * Update comparison results table asynchronously to prevent UI blocking.
	 */
	private void updateComparisonResultsAsync() {
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
			try {
				updateComparisonResults();
			} catch (Exception e) {
				System.err.println("Error updating comparison results: " + e.getMessage());
			}
		});
	}

	/**
	 * Update all charts, directly when on the UI thread, otherwise via asyncExec.
	 */
	private void updateAllChartsAsync() {
		// On the UI thread the charts update immediately. From any other thread the update is
		// posted, and this method returns before it runs.
		System.out.println("=== DEBUG: updateAllChartsAsync() ENTRY ===");
		
		// Check if we're already on UI thread to avoid deadlock
		Display display = Display.getCurrent();
		if (display != null) {
			// We're already on UI thread - call directly
			System.out.println("=== DEBUG: Already on UI thread, updating charts directly ===");
			try {
				updateAllCharts();
				System.out.println("=== DEBUG: Direct chart update completed ===");
			} catch (Exception e) {
				System.err.println("ERROR in updateAllChartsAsync: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			// Not on UI thread - use asyncExec
			System.out.println("=== DEBUG: Not on UI thread, using asyncExec ===");
			// Off the UI thread, the display is taken from the chart folder; if that widget is
			// gone, there is nothing to update.
			if (chartTabFolder == null || chartTabFolder.isDisposed()) {
				System.err.println("ERROR: chartTabFolder is null or disposed");
				return;
			}
			
			display = chartTabFolder.getDisplay();
			if (display == null || display.isDisposed()) {
				System.err.println("ERROR: Display is null or disposed");
				return;
			}
			
			display.asyncExec(() -> {
				try {
					System.out.println("=== DEBUG: asyncExec lambda executing ===");
					// Re-checked inside the task because the folder may be disposed between
					// posting and running.
					if (chartTabFolder != null && !chartTabFolder.isDisposed()) {
						updateAllCharts();
						System.out.println("=== DEBUG: asyncExec lambda completed ===");
					} else {
						System.err.println("ERROR: chartTabFolder disposed during asyncExec");
					}
				} catch (Exception e) {
					System.err.println("ERROR in asyncExec lambda: " + e.getMessage());
					e.printStackTrace();
				}
			});
		}
		System.out.println("=== DEBUG: updateAllChartsAsync() EXIT ===");
	}

	/**
	 * Update tables and charts asynchronously
	 */
	private void updateTableAndChartsAsync() {
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
			try {
				updateComparisonResults();
				updateAllCharts();
			} catch (Exception e) {
				System.err.println("Error updating table and charts: " + e.getMessage());
			}
		});
	}
	
	/**
	 * Update table and charts based on currently selected test results
	 */
	private void updateSelectedChartsAsync() {
		// Runs the table and chart update on the calling thread. Its callers here, the toolbar
		// button and configuration loading, both run on the UI thread.
		System.out.println("DEBUG: updateSelectedChartsAsync() method entry - thread: " + Thread.currentThread().getName());
		System.out.println("=== UPDATE CHARTS CLICKED ===");

		// Selected test results come from TestResultManager
		List<SimpleTreeNode> selectedTestResults = getSelectedTestResults();
		System.out.println("DEBUG: selectedTestResults.size() = " + selectedTestResults.size());
		System.out.println("DEBUG: selectedTestResults contents:");
		for (int i = 0; i < selectedTestResults.size(); i++) {
			SimpleTreeNode node = selectedTestResults.get(i);
			System.out.println("  [" + i + "] " + node.getName() + " (isTestResult: " + node.isTestResult() + ")");
		}

		// DIAGNOSTIC: Check if there's a mismatch between checked items and TestResultManager
		if (treeViewer != null) {
			System.out.println("DEBUG: Tree viewer checked elements:");
			Object[] checkedElements = treeViewer.getCheckedElements();
			System.out.println("DEBUG: Total checked elements: " + checkedElements.length);
			for (int i = 0; i < checkedElements.length; i++) {
				if (checkedElements[i] instanceof SimpleTreeNode) {
					SimpleTreeNode node = (SimpleTreeNode) checkedElements[i];
					System.out.println("  Checked[" + i + "] " + node.getName() + " (isTestResult: " + node.isTestResult() + ")");
				}
			}
		}

		if (selectedTestResults.isEmpty()) {
			System.out.println("ERROR: No test results selected (TestResultManager is empty), checking tree...");
			if (treeViewer == null) {
				System.out.println("ERROR: treeViewer is null");
				return;
			}

			Object[] checkedElements = treeViewer.getCheckedElements();
			System.out.println("DEBUG: Found " + checkedElements.length + " checked elements in tree");

			// Runs only when the manager is empty but the tree has checks. The manager is then
			// rebuilt from the checked test-result nodes; checked repository and profile nodes are
			// ignored.
			if (checkedElements.length > 0) {
				System.out.println("ERROR: Mismatch detected! Tree has checked elements but TestResultManager is empty.");
				System.out.println("This suggests the checkbox listener is not properly updating TestResultManager.");

				// Manual fallback: Sync TestResultManager with checked elements
				testResultManager.clearAllSelections();
				for (Object element : checkedElements) {
					if (element instanceof SimpleTreeNode) {
						SimpleTreeNode node = (SimpleTreeNode) element;
						if (node.isTestResult()) {
							testResultManager.addTestResult(node);
							System.out.println("DEBUG: Manually added to TestResultManager: " + node.getName());
						}
					}
				}

				// Try again after manual sync
				selectedTestResults = getSelectedTestResultsFromManager();
				System.out.println("DEBUG: After manual sync, selectedTestResults.size() = " + selectedTestResults.size());

				if (selectedTestResults.isEmpty()) {
					System.out.println("ERROR: Even after manual sync, no test results found in checked elements.");
					return;
				} else {
					System.out.println("DEBUG: Manual sync successful, continuing with chart update...");
				}
			} else {
				System.out.println("ERROR: No checkboxes are actually checked in the tree viewer.");
				return;
			}
		}

		final List<SimpleTreeNode> resultsToProcess = new ArrayList<>(selectedTestResults);

		System.out.println("DEBUG: Processing " + resultsToProcess.size() + " test results for chart update");

		// Update directly on the calling (UI) thread
		System.out.println("DEBUG: Updating charts directly (already on UI thread)...");
		try {
			System.out.println("DEBUG: Calling updateComparisonResults()");
			updateComparisonResults();
			System.out.println("DEBUG: Calling updateAllCharts()");
			updateAllCharts();
			System.out.println("DEBUG: Chart updates completed successfully");
		} catch (Exception e) {
			System.err.println("ERROR: Chart update failed: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Compare selected results asynchronously; delegated to ComparisonOrchestrator.
	 */
	private void compareSelectedResultsAsync() {
		// Passes a snapshot of the current selection to the orchestrator. A missing orchestrator
		// is only logged.
		if (comparisonOrchestrator != null) {
			// Get currently selected test results and pass to orchestrator
			List<SimpleTreeNode> selectedTestResults = getSelectedTestResultsFromManager();
			comparisonOrchestrator.setSelectedTestResults(selectedTestResults);
			comparisonOrchestrator.compareSelectedResultsAsync();
		} else {
			System.err.println("ERROR: ComparisonOrchestrator not initialized");
		}
	}
	
	/**
	 * Update charts and results on a background thread.
	 */
	private void updateChartsAndResultsAsync() {
		System.out.println("=== DEBUG: updateChartsAndResultsAsync() ENTRY ===");
		System.out.println("DEBUG: Thread: " + Thread.currentThread().getName());
		System.out.println("DEBUG: Call stack trace:");
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < Math.min(8, stackTrace.length); i++) {
			System.out.println("DEBUG:   " + i + ": " + stackTrace[i]);
		}

		CompletableFuture.runAsync(() -> {
			try {
				System.out.println("DEBUG: Background thread: Starting chart and results update");
				System.out.println("DEBUG: Background thread name: " + Thread.currentThread().getName());
				System.out.println("DEBUG: About to call updateAllCharts()");
				updateAllCharts();
				System.out.println("DEBUG: Returned from updateAllCharts()");
				System.out.println("DEBUG: About to call updateComparisonResults()");
				updateComparisonResults(); // This updates the comparison table
				System.out.println("DEBUG: Returned from updateComparisonResults()");
				System.out.println("DEBUG: Background thread: Charts and results updated successfully");
			} catch (Exception e) {
				System.err.println("DEBUG: Error in background chart/results update: " + e.getMessage());
				e.printStackTrace();
			}
		});
		System.out.println("DEBUG: Background chart/results update task submitted");
	}
	
	/**
	 * Get the repository tree viewer for external access
	 */
	public CheckboxTreeViewer getTreeViewer() {
		return treeViewer;
	}
	
	/**
	 * Update chart sizes when layout changes
	 */
	private void updateChartSizes() {
		// Only containers registered in chartContainers are resized. The embedded chart composite
		// is found by its SWT.EMBEDDED style bit.
		if (chartContainers == null || chartContainers.isEmpty()) {
			return;
		}
		
		// Update sizing for each chart container
		for (java.util.Map.Entry<String, Composite> entry : chartContainers.entrySet()) {
			String chartType = entry.getKey();
			Composite chartContainer = entry.getValue();
			
			if (chartContainer != null && !chartContainer.isDisposed()) {
				try {
					// Get the SWT Composite by finding it in the container's children
					Control[] children = chartContainer.getChildren();
					Composite chartComposite = null;
					for (Control child : children) {
						if (child instanceof Composite && (child.getStyle() & org.eclipse.swt.SWT.EMBEDDED) != 0) {
							chartComposite = (Composite) child;
							break;
						}
					}
					
					if (chartComposite != null) {
						// Calculate new optimal size using the helper method
						int[] newChartSize = ChartCreationHelper.calculateOptimalChartSize(chartContainer, chartTabFolder);
						
						// Update the GridData for the SWT Composite
						Object layoutData = chartComposite.getLayoutData();
						if (layoutData instanceof GridData) {
							GridData gridData = (GridData) layoutData;
							gridData.widthHint = newChartSize[0];
							gridData.heightHint = newChartSize[1];
							
							// Trigger layout update
							chartContainer.layout(true, true);
							
							// Also update the JFreeChart preferred size and redraw
							ChartPanel chartPanel = chartPanels.get(chartType);
							if (chartPanel != null) {
								chartPanel.setPreferredSize(new java.awt.Dimension(newChartSize[0], newChartSize[1]));
								chartPanel.setMinimumDrawWidth(newChartSize[0]);
								chartPanel.setMinimumDrawHeight(newChartSize[1]);
								chartPanel.revalidate();
							}
						}
					}
				} catch (Exception e) {
					System.err.println("Error updating chart size for " + chartType + ": " + e.getMessage());
				}
			}
		}
	}
	
	
	/**
	 * Create a minimalist GridLayout with saner defaults
	 * @param columns Number of columns
	 * @param equalWidth Whether columns should have equal width
	 * @param isOuterMost True if this is the main document body layout, false for nested layouts
	 * @return GridLayout configured with appropriate margins and spacing
	 */
	private GridLayout createMinimalistGridLayout(int columns, boolean equalWidth, boolean isOuterMost) {
		// Outer layouts use 16 px margins and spacing; nested ones use 8 px.
		GridLayout layout = new GridLayout(columns, equalWidth);
		
		if (isOuterMost) {
			// Main document body layout - spacious margins
			layout.marginWidth = 16;
			layout.marginHeight = 16;
			layout.horizontalSpacing = 16;
			layout.verticalSpacing = 16;
		} else {
			// Nested layouts - tighter margins
			layout.marginWidth = 8;
			layout.marginHeight = 8;
			layout.horizontalSpacing = 8;
			layout.verticalSpacing = 8;
		}
		
		return layout;
	}
	
	/**
	 * Create the main container GridLayout with full-bleed characteristics
	 */
	private GridLayout createMainContainerLayout() {
		// No margins, so children reach the view's edges; rows are 8 px apart.
		GridLayout layout = new GridLayout(1, false); // Single column
		
		// Make the main container full-bleed (no margins)
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;  // No spacing between full-bleed elements
		layout.verticalSpacing = 8;    // Small spacing between rows
		
		return layout;
	}
	
	/**
	 * Load a configuration file (called from menu)
	 */
	public void loadConfigurationFromMenu(String configPath) {
		// loadConfiguration makes the path current only on success.
		loadConfiguration(configPath);
		updateConfigurationStatusLabel();
	}
	
	/**
	 * Open repository (public method for command handlers)
	 */
	public void openRepository() {
		loadRepositoryFile();
	}
	
	/**
	 * Close repository (public method for command handlers)
	 */
	public void closeRepository() {
		closeSelectedRepository();
	}
	
	/**
	 * Get the file path for a repository node
	 */
	private String getRepositoryPath(SimpleTreeNode repoNode) {
		// Nodes whose data is not a RepositoryData give null.
		if (repoNode.getData() instanceof RepositoryData) {
			RepositoryData data = (RepositoryData) repoNode.getData();
			return data.getFilePath();
		}
		return null;
	}
	
	/**
	 * Get the chart manager for external access
	 */
	public Object getChartManager() {
		return chartManager;
	}
	
	/**
	 * Get the chart tab component for external access
	 */
	public IChartTabComponent getChartTabComponent() {
		return chartTabComponent;
	}

	/**
	 * Get the currently selected test results for external access (delegates to TestResultManager)
	 * @return List of SimpleTreeNode objects representing selected test results
	 */
	public List<SimpleTreeNode> getSelectedTestResults() {
		// Return a copy of the selected test results from TestResultManager
		return new ArrayList<>(getSelectedTestResultsFromManager());
	}
	
	/**
	 * Get the Server Metrics tab extension for external configuration access
	 * 
	 * @return ServerMetricsTabExtension instance or null if not available
	 */
	public Object getServerMetricsTabExtension() {
		// Only the ChartTabComponent implementation exposes this; any other chart tab component
		// gives null.
		if (chartTabComponent instanceof ChartTabComponent) {
			return ((ChartTabComponent) chartTabComponent).getServerMetricsTabExtension();
		}
		return null;
	}
	
	/**
	 * Get the AI Analysis tab extension for external configuration access
	 * 
	 * @return AIAnalysisTabExtension instance or null if not available
	 */
	public Object getAIAnalysisTabExtension() {
		// Same rule as getServerMetricsTabExtension.
		if (chartTabComponent instanceof ChartTabComponent) {
			return ((ChartTabComponent) chartTabComponent).getAIAnalysisTabExtension();
		}
		return null;
	}
}
