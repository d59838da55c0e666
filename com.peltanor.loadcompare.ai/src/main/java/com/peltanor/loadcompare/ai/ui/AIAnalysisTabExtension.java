/*
 * Builds the "AI Analysis" tab inside an SWT CTabFolder and turns the user's selected load-test
 * results into AI prompts or AI-written HTML analyses. The host calls createAIAnalysisTab once to
 * build the UI, then updateSelectedTestResults whenever the selection changes; that list is shared
 * state, and it decides whether the Generate button is enabled. Clicking Generate runs
 * generatePrompts, which unwraps tree nodes by reflection, stores the anonymization choice, asks
 * ClaudeAIService for a frontend and a backend prompt and writes them into two read-only text
 * areas. A separate path, generateAnalysis, sends the data to aiService on a daemon thread,
 * rewrites chart code in the returned HTML and keeps the result in fields that the public getters
 * and toggleDataView read.
 */
package com.peltanor.loadcompare.ai.ui;

import com.peltanor.loadcompare.ai.config.AIContextFileManager;
import com.peltanor.loadcompare.ai.config.PromptVersionManager;
import com.peltanor.loadcompare.ai.model.AIPromptConfiguration;
import com.peltanor.loadcompare.ai.model.AnalysisType;
import com.peltanor.loadcompare.ai.preferences.AIAnalysisPreferencePage;
import com.peltanor.loadcompare.ai.service.AIReportService;
import com.peltanor.loadcompare.ai.service.ClaudeAIService;
import com.peltanor.loadcompare.core.data.IWPIDataAdapter;
import com.peltanor.loadcompare.core.data.WPIDataAdapter;
import com.peltanor.loadcompare.core.service.DataLoadingService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Holds widget references, the current selection and the last analysis results as plain fields,
 * with no synchronization; they are written both on the SWT UI thread and on the analysis thread.
 */
public class AIAnalysisTabExtension {

	/**
	 * Created in createAIAnalysisTab; its control is the composite that holds the whole redesigned
	 * UI.
	 */
	private CTabItem aiAnalysisTab;
	/**
	 * Target of every HTML rendering in generateAnalysis and toggleDataView; those paths
	 * dereference it without a null check.
	 */
	private Browser browser;
	/**
	 * Shown while an analysis runs and hidden on success or failure; like browser, it is used
	 * without a null check.
	 */
	private ProgressBar progressBar;
	
	// Redesigned UI components
	private Composite mainComposite;
	/**
	 * Read only by generatePrompt, which passes null to the service when this field is unset.
	 */
	private Text customPromptText;
	/**
	 * Enabled only while selectedTestResults is non-null and non-empty; updateButtonStateInternal
	 * applies that rule.
	 */
	private Button generateButton;
	/**
	 * Assigned by createPromptArea, chosen by its isFrontend flag, and filled by generatePrompts;
	 * the same applies to backendPromptText below.
	 */
	private Text frontendPromptText;
	private Text backendPromptText;
	/**
	 * Its state is written to the stored preference both when it is toggled and again at the start
	 * of each prompt generation.
	 */
	private Button anonymizeCheckbox;
	/**
	 * Written by many callbacks; only updateSelectedTestResults checks it for null or disposal
	 * before use.
	 */
	private Label statusLabel;
	
	// Track last used analysis type for status labels
	private AnalysisType lastUsedAnalysisType = AnalysisType.FRONTEND; // Default to frontend
	/**
	 * Set first to the prompt read from the file, then replaced by the service's full prompt with
	 * data when ClaudeAIService reports one; createPromptAndDataView displays it.
	 */
	private String lastUsedPrompt; // Track the actual prompt sent to AI
	
	// Track dual analyses
	private String frontendAnalysisHtml;
	/**
	 * Written from the analysis thread; which of the two fields is set depends on
	 * lastUsedAnalysisType, and generateAnalysis sets that to FRONTEND just before storing.
	 */
	private String backendAnalysisHtml;
	
	// Track selected test results (will be List<Object> to avoid compile dependency)
	private List<Object> selectedTestResults;

	// Services
	private AIPromptConfiguration promptConfig;
	/**
	 * Built in the constructor and used by generateAnalysis; generatePrompts and generatePrompt
	 * build their own local ClaudeAIService, which shadows this field.
	 */
	private AIReportService aiService;
	private IWPIDataAdapter wpiAdapter;

	/**
	 * Sets up the services and logs which mode applies; the mock property only affects the logged
	 * message, because aiService is a ClaudeAIService in every case.
	 */
	public AIAnalysisTabExtension() {
		// Check system property for mock mode (used in tests)
		boolean useMockService = Boolean.parseBoolean(System.getProperty("wploadcompare.ai.useMock", "false"));
		
		// Use real Claude AI service by default
		aiService = new ClaudeAIService();
		
		this.wpiAdapter = new WPIDataAdapter();
		// Default configuration; loadPromptConfiguration replaces or fills it when the tab is
		// created.
		this.promptConfig = new AIPromptConfiguration();
		
		// Check if API key is configured
		if (useMockService) {
			// The mock property takes precedence, so isServiceAvailable is not consulted when it
			// is "true".
			System.out.println("AI Analysis: Using mock mode");
		} else if (aiService.isServiceAvailable()) {
			System.out.println("AI Analysis: Using Claude AI service");
		} else {
			System.out.println("AI Analysis: Claude API key not configured - will use mock mode");
		}
	}

	/**
	 * Creates the redesigned tab content with prompt generation UI.
	 */
	private void createRedesignedTabContent(Composite parent) {
		// Main composite with vertical layout
		mainComposite = new Composite(parent, SWT.NONE);
		// A one-column grid stacks the three sections in call order; the final
		// disableCSSRecursively call must come after them, because it only marks children that
		// already exist.
		mainComposite.setLayout(new GridLayout(1, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Display.getCurrent() is non-null only on the UI thread, so this method must be called
		// there.
		mainComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		// 1. Title and instructions
		createTitleSection(mainComposite);
		
		// 2. Generate button
		createGenerateButtonSection(mainComposite);
		
		// 3. Prompts display area (left/right columns)
		createPromptsDisplaySection(mainComposite);
		
		// Disable CSS for all controls
		disableCSSRecursively(mainComposite);
	}
	
	/**
	 * Creates the title and instructions section
	 */
	private void createTitleSection(Composite parent) {
		Label titleLabel = new Label(parent, SWT.NONE);
		titleLabel.setText("AI Analysis Prompt Generator");
		// Bold font taken from the shared JFace registry, which owns the font; nothing here
		// disposes it.
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		GridData titleData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		titleData.verticalIndent = 10;
		titleLabel.setLayoutData(titleData);
		
		Label instructionsLabel = new Label(parent, SWT.WRAP);
		instructionsLabel.setText("Select tests above and click 'Generate Analysis Prompts' to create AI prompts for frontend and backend analysis");
		GridData instrData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		// Gives the SWT.WRAP label a width to wrap at; without a hint, the label's preferred width
		// is that of the whole unwrapped sentence.
		instrData.widthHint = 600;
		instrData.verticalIndent = 5;
		instructionsLabel.setLayoutData(instrData);
	}
	
	/**
	 * Creates the Generate Prompts button section
	 */
	private void createGenerateButtonSection(Composite parent) {
		Composite buttonComposite = new Composite(parent, SWT.NONE);
		// A single column puts the checkbox directly under the button.
		buttonComposite.setLayout(new GridLayout(1, false));
		GridData buttonCompData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		buttonCompData.verticalIndent = 20;
		buttonComposite.setLayoutData(buttonCompData);
		
		// Generate Prompts button with CSS styling
		generateButton = new Button(buttonComposite, SWT.PUSH);
		generateButton.setText("Generate Analysis Prompts");
		// Tags the button for e4 CSS styling, although the disableCSSRecursively pass at the end
		// of tab creation also sets the CSS-disabled flag on this button.
		generateButton.setData("org.eclipse.e4.ui.css.id", "update-charts-button");
		GridData genButtonData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		genButtonData.widthHint = 250;
		genButtonData.heightHint = 40;
		generateButton.setLayoutData(genButtonData);
		// Stays disabled until updateButtonStateInternal sees a non-empty selection.
		generateButton.setEnabled(false); // Initially disabled until tests are selected
		
		// Debug logging for button creation
		System.out.println("AI_DEBUG [" + Thread.currentThread().getName() + "] Generate button CREATED");
		System.out.println("  - Initial enabled state: " + generateButton.getEnabled());
		System.out.println("  - CSS ID set: " + generateButton.getData("org.eclipse.e4.ui.css.id"));
		System.out.println("  - Button parent: " + generateButton.getParent());
		System.out.println("  - Button disposed? " + generateButton.isDisposed());
		
		generateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs on the UI thread as an event callback, so generatePrompts takes its
				// direct-update branch here, and the UI waits while the prompts are built.
				generatePrompts();
			}
		});
		
		// Add anonymization checkbox
		anonymizeCheckbox = new Button(buttonComposite, SWT.CHECK);
		anonymizeCheckbox.setText("[Secure] Anonymize Server Names");
		GridData checkData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		checkData.verticalIndent = 10;
		anonymizeCheckbox.setLayoutData(checkData);
		anonymizeCheckbox.setToolTipText("Replace server names with generic identifiers (Server-1, Server-2, etc.) before sending to AI");
		
		// Load saved preference (use try-catch to handle headless mode in tests)
		try {
			// If the preference store throws, the system property is used instead; if that is also
			// unset, the checkbox keeps SWT's default unchecked state.
			boolean currentSetting = AIAnalysisPreferencePage.shouldAnonymizeServerNames();
			anonymizeCheckbox.setSelection(currentSetting);
		} catch (Exception e) {
			// In test mode or headless environment, preference service may not be available
			// Fall back to the system property if it is set
			String sysProp = System.getProperty("wploadcompare.ai.anonymizeServers");
			if (sysProp != null) {
				anonymizeCheckbox.setSelection(Boolean.parseBoolean(sysProp));
			}
		}
		
		// Add listener to save preference when checkbox changes
		anonymizeCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Saves every toggle at once; if saving fails, the checkbox keeps its new state
				// and generatePrompts tries to store it again later.
				boolean selected = anonymizeCheckbox.getSelection();
				try {
					AIAnalysisPreferencePage.setAnonymizeServerNames(selected);
					System.out.println("AI Analysis: Server name anonymization " + 
						(selected ? "enabled" : "disabled"));
				} catch (Exception ex) {
					// Log error but don't crash in headless/test mode
					System.err.println("Failed to save anonymization preference: " + ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * Creates the prompts display section with left/right columns
	 */
	private void createPromptsDisplaySection(Composite parent) {
		Composite promptsComposite = new Composite(parent, SWT.NONE);
		// makeColumnsEqualWidth is true, so the frontend area created first sits on the left and
		// the backend area on the right, each half the width.
		promptsComposite.setLayout(new GridLayout(2, true)); // 2 columns
		GridData promptsData = new GridData(SWT.FILL, SWT.FILL, true, true);
		promptsData.verticalIndent = 20;
		promptsComposite.setLayoutData(promptsData);
		
		// Left column - Frontend prompt
		createPromptArea(promptsComposite, "Frontend-Focused Prompt:", true);
		
		// Right column - Backend prompt
		createPromptArea(promptsComposite, "Backend-Focused Prompt:", false);
	}
	
	/**
	 * Creates a prompt display area
	 */
	private void createPromptArea(Composite parent, String title, boolean isFrontend) {
		Composite promptGroup = new Composite(parent, SWT.NONE);
		promptGroup.setLayout(new GridLayout(1, false));
		promptGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label titleLabel = new Label(promptGroup, SWT.NONE);
		titleLabel.setText(title);
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		
		// SWT.WRAP with only a vertical scrollbar makes long prompt lines wrap, not scroll
		// sideways.
		Text promptText = new Text(promptGroup, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// 400 is only the preferred height; the FILL and grab flags let the area grow with the
		// tab.
		textData.heightHint = 400;
		promptText.setLayoutData(textData);
		// Initially no prompt text - will be populated when Generate Prompts is clicked
		promptText.setEditable(false);
		// The list-background colour comes from the Display and is a system colour, so it must not
		// be disposed.
		promptText.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		// Store reference to text
		if (isFrontend) {
			// These fields are the only route by which generatePrompts reaches the two text areas.
			frontendPromptText = promptText;
		} else {
			backendPromptText = promptText;
		}
		
		// Add copy button
		Composite buttonComp = new Composite(promptGroup, SWT.NONE);
		// Two columns keep Copy and Clear side by side, and the right alignment pushes them to the
		// edge of their column.
		buttonComp.setLayout(new GridLayout(2, false));
		buttonComp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		
		Button copyButton = new Button(buttonComp, SWT.PUSH);
		copyButton.setText("Copy to Clipboard");
		copyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies only non-blank text; an empty or whitespace-only area makes the click do
				// nothing, and the label does not change.
				String text = promptText.getText();
				if (text != null && !text.trim().isEmpty()) {
					// A new Clipboard is made for each click and disposed at once, because it
					// holds native resources; the copied content stays available after disposal.
					Clipboard clipboard = new Clipboard(parent.getDisplay());
					clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
					clipboard.dispose();
					copyButton.setText("Copied");
					// Resets the label after 2000 ms on the UI thread; the disposed check covers a
					// tab that was closed in the meantime.
					parent.getDisplay().timerExec(2000, () -> {
						if (!copyButton.isDisposed()) {
							copyButton.setText("Copy to Clipboard");
						}
					});
				}
			}
		});
		
		Button clearButton = new Button(buttonComp, SWT.PUSH);
		clearButton.setText("Clear");
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Empties only this area; the other prompt area and selectedTestResults are not
				// touched.
				promptText.setText("");
			}
		});
	}
	
	/**
	 * Updates the button state based on selected tests.
	 * Can be called from any thread - will ensure UI update happens on UI thread.
	 */
	private void updateButtonState() {
		// Applies the enable rule on the UI thread, running it inline when already there and
		// posting it with asyncExec otherwise; in the posted case the button changes only when the
		// event loop next runs.
		System.out.println("AI_DEBUG [" + Thread.currentThread().getName() + "] updateButtonState() START");
		System.out.println("  - generateButton is null? " + (generateButton == null));
		if (generateButton != null) {
			System.out.println("  - generateButton.isDisposed()? " + generateButton.isDisposed());
			System.out.println("  - selectedTestResults is null? " + (selectedTestResults == null));
			System.out.println("  - selectedTestResults size: " + (selectedTestResults != null ? selectedTestResults.size() : "null"));
		}
		System.out.println("  - Display.getDefault() is null? " + (Display.getDefault() == null));
		
		// Check if we're already on the UI thread
		boolean isUIThread = Display.getCurrent() != null;
		// Display.getCurrent() is null on any thread that does not own a Display, which is how the
		// UI thread is detected.
		System.out.println("  - Is UI thread: " + isUIThread);
		
		if (isUIThread) {
			// Already on UI thread, execute directly
			System.out.println("  - Executing button update directly (on UI thread)");
			updateButtonStateInternal();
		} else {
			// Not on UI thread, use asyncExec
			System.out.println("  - Calling asyncExec to update button state");
			try {
				// If asyncExec throws, for example because the display is already disposed, the
				// exception is only logged and the button keeps its previous state.
				Display.getDefault().asyncExec(() -> {
					System.out.println("AI_DEBUG [" + Thread.currentThread().getName() + "] Inside asyncExec block");
					updateButtonStateInternal();
				});
			} catch (Exception e) {
				System.out.println("  - EXCEPTION in asyncExec: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Internal method to actually update the button state.
	 * Must be called on the UI thread.
	 */
	private void updateButtonStateInternal() {
		System.out.println("AI_DEBUG [" + Thread.currentThread().getName() + "] updateButtonStateInternal() START");
		// The guard covers calls made before the tab is built or after its widgets are disposed;
		// in those cases nothing changes.
		if (generateButton != null && !generateButton.isDisposed()) {
			boolean currentEnabled = generateButton.getEnabled();
			boolean shouldEnable = selectedTestResults != null && !selectedTestResults.isEmpty();
			System.out.println("  - Button current state: " + currentEnabled);
			System.out.println("  - Should enable: " + shouldEnable);
			System.out.println("  - Setting enabled to: " + shouldEnable);
			generateButton.setEnabled(shouldEnable);
			System.out.println("  - Button state after setEnabled: " + generateButton.getEnabled());
			if (shouldEnable) {
				System.out.println("  - BUTTON SHOULD BE ENABLED NOW");
			} else {
				System.out.println("  - BUTTON REMAINS DISABLED");
			}
		} else {
			System.out.println("  - ERROR: Button is null or disposed in updateButtonStateInternal!");
		}
	}
	
	/**
	 * Generates analysis prompts for both frontend and backend.
	 */
	private void generatePrompts() {
		// Returns silently with no selection, because the button should already be disabled then.
		if (selectedTestResults == null || selectedTestResults.isEmpty()) {
			return;
		}
		
		try {
			// Extract WPI data from selected test results
			List<Object> wpiDataList = new ArrayList<>();

			// Null entries are dropped, and any object whose class name contains "SimpleTreeNode"
			// is replaced by its getData() result; if that call throws or returns null, the node
			// itself is passed on, so [node(A), null, B] becomes [A, B].
			for (Object testResult : selectedTestResults) {
				if (testResult != null) {
					Object wpiResult = testResult;
					
					// If the test result is a SimpleTreeNode, extract the WPI data using reflection
					// to avoid compile-time dependency on UI project
					if (testResult.getClass().getName().contains("SimpleTreeNode")) {
						try {
							java.lang.reflect.Method getDataMethod = testResult.getClass().getMethod("getData");
							Object data = getDataMethod.invoke(testResult);
							if (data != null) {
								wpiResult = data;
							}
						} catch (Exception e) {
							System.err.println("AI Analysis: Failed to extract data from SimpleTreeNode: " + e.getMessage());
						}
					}

					wpiDataList.add(wpiResult);
				}
			}

			// Get anonymization preference from checkbox. The service reads the stored preference,
			// which the preference page may have changed since, so the checkbox's state is stored.
			boolean shouldAnonymize = (anonymizeCheckbox != null && anonymizeCheckbox.getSelection());
			// This call is outside any local try, so a preference store failure here lands in the
			// outer catch and shows the error dialog without producing prompts.
			AIAnalysisPreferencePage.setAnonymizeServerNames(shouldAnonymize);

			// With "Include custom context in analysis" on, the context file's text is the custom
			// text of both prompts
			String customText = AIAnalysisPreferencePage.useCustomContext()
					? Files.readString(Paths.get(AIAnalysisPreferencePage.getCustomContextFile()))
					: null;

			// Generate prompts using the AI service
			ClaudeAIService aiService = new ClaudeAIService();

			// A missing or unreadable context file makes Files.readString throw before this line;
			// the outer catch then shows the error dialog, and neither text area changes.
			String frontendPrompt = aiService.generateFrontendPrompt(wpiDataList, customText);
			
			String backendPrompt;
			if (shouldAnonymize) {
				backendPrompt = aiService.generateBackendPrompt(wpiDataList, customText);
			} else {
				backendPrompt = aiService.generateBackendPrompt(wpiDataList, customText);
			}

			// Update UI on main thread
			// Check if we're already on the UI thread
			boolean isUIThread = (Display.getCurrent() != null);
			// Both branches run the same update; each area is checked on its own, so a disposed
			// frontend area does not stop the backend one from being filled.
			if (isUIThread) {
				// We're already on UI thread, update directly
				try {
					if (frontendPromptText != null && !frontendPromptText.isDisposed()) {
						frontendPromptText.setText(frontendPrompt);
						// setTopIndex(0) scrolls to the first line, so a long new prompt starts at
						// its beginning and not at the old scroll position.
						frontendPromptText.setTopIndex(0);
						frontendPromptText.showSelection();
						frontendPromptText.forceFocus();
						frontendPromptText.redraw();
						frontendPromptText.update();
					}
					if (backendPromptText != null && !backendPromptText.isDisposed()) {
						backendPromptText.setText(backendPrompt);
						backendPromptText.setTopIndex(0);
						backendPromptText.showSelection();
						backendPromptText.forceFocus();
						backendPromptText.redraw();
						backendPromptText.update();
					}
					
				} catch (Exception uiException) {
					// Exceptions while filling the areas are only printed and never reach the
					// error dialog below.
					uiException.printStackTrace();
				}
			} else {
				// Not on UI thread, use asyncExec
				Display.getDefault().asyncExec(() -> {
					try {
						if (frontendPromptText != null && !frontendPromptText.isDisposed()) {
							frontendPromptText.setText(frontendPrompt);
							frontendPromptText.setTopIndex(0);
							frontendPromptText.showSelection();
							frontendPromptText.forceFocus();
							frontendPromptText.redraw();
							frontendPromptText.update();
						}
						if (backendPromptText != null && !backendPromptText.isDisposed()) {
							backendPromptText.setText(backendPrompt);
							backendPromptText.setTopIndex(0);
							backendPromptText.showSelection();
							backendPromptText.forceFocus();
							backendPromptText.redraw();
							backendPromptText.update();
						}
						
					} catch (Exception uiException) {
						uiException.printStackTrace();
					}
				});
			}

		} catch (Exception e) {
			// Handle error on UI thread
			boolean isUIThread = (Display.getCurrent() != null);
			// When this runs off the UI thread, the dialog is posted with asyncExec; inside that
			// runnable Display.getCurrent() is the UI display, so getActiveShell can be called on
			// it.
			if (isUIThread) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
						"Failed to generate prompts: " + e.getMessage());
			} else {
				Display.getDefault().asyncExec(() -> {
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error",
							"Failed to generate prompts: " + e.getMessage());
				});
			}
		}
	}

	/**
	 * Public entry point; the order matters, because the configuration is loaded first and
	 * setControl comes last, after the composite, which must have the tab folder as its parent, is
	 * filled.
	 */
	public void createAIAnalysisTab(CTabFolder tabFolder) {

		// Load prompt configuration
		loadPromptConfiguration();

		// Create the AI Analysis tab
		aiAnalysisTab = new CTabItem(tabFolder, SWT.NONE);
		aiAnalysisTab.setText("AI Analysis");
		aiAnalysisTab.setImage(null);

		// Create main composite for the tab content
		Composite tabComposite = new Composite(tabFolder, SWT.NONE);
		tabComposite.setLayout(new GridLayout(1, false));

		// Create the redesigned UI
		createRedesignedTabContent(tabComposite);

		aiAnalysisTab.setControl(tabComposite);
	}

	/**
	 * Creates the custom prompt section with menu-driven editing capability.
	 */
	private void createCustomPromptSection(Composite parent) {
		// Create composite for prompt editing buttons
		Composite promptComposite = new Composite(parent, SWT.NONE);
		// Three columns, one per button, keep the three actions on a single row.
		promptComposite.setLayout(new GridLayout(3, false));
		promptComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		promptComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		// Edit Frontend Prompt button
		Button editFrontendButton = new Button(promptComposite, SWT.PUSH);
		editFrontendButton.setText("Edit Frontend Prompt");
		editFrontendButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		editFrontendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reports the outcome of opening the file through statusLabel, which these
				// listeners use without a null check.
				if (AIContextFileManager.openPromptFileInEditor(AnalysisType.FRONTEND)) {
					statusLabel.setText("Opened frontend prompt file for editing");
				} else {
					statusLabel.setText("Could not open frontend prompt file - check file path");
				}
			}
		});

		// Edit Backend Prompt button
		Button editBackendButton = new Button(promptComposite, SWT.PUSH);
		editBackendButton.setText("Edit Backend Prompt");
		editBackendButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		editBackendButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (AIContextFileManager.openPromptFileInEditor(AnalysisType.BACKEND)) {
					statusLabel.setText("Opened backend prompt file for editing");
				} else {
					statusLabel.setText("Could not open backend prompt file - check file path");
				}
			}
		});

		// Check Updates button
		Button checkUpdatesButton = new Button(promptComposite, SWT.PUSH);
		checkUpdatesButton.setText("Check Updates");
		checkUpdatesButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		checkUpdatesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Check for updates for both analysis types
				AIContextFileManager.UpdateInfo frontendInfo = AIContextFileManager.getUpdateInfo(AnalysisType.FRONTEND);
				AIContextFileManager.UpdateInfo backendInfo = AIContextFileManager.getUpdateInfo(AnalysisType.BACKEND);

				boolean frontendUpdateAvailable = frontendInfo != null &&
					frontendInfo.getStatus() == PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE;
				boolean backendUpdateAvailable = backendInfo != null &&
					backendInfo.getStatus() == PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE;

				// Chooses a combined, frontend-only or backend-only message; for example, only the
				// backend update available gives "Updates available for: Backend prompt".
				if (frontendUpdateAvailable || backendUpdateAvailable) {
					// Build message about what updates are available
					StringBuilder message = new StringBuilder("Updates available for: ");
					if (frontendUpdateAvailable && backendUpdateAvailable) {
						message.append("Frontend and Backend prompts");
					} else if (frontendUpdateAvailable) {
						message.append("Frontend prompt");
					} else {
						message.append("Backend prompt");
					}

					// Update status and show the update dialog
					statusLabel.setText(message.toString());
					// The success text replaces the "available" message only when showAndApply
					// returns true; otherwise that message stays.
					if (PromptUpdateDialog.showAndApply(parent.getShell())) {
						statusLabel.setText("Prompts updated successfully");
					}
				} else {
					statusLabel.setText("All prompts are up to date");
				}
			}
		});


		// Disable CSS for prompt composite and all its children
		disableCSSRecursively(promptComposite);
	}

	/**
	 * Updates selected test results for AI analysis.
	 * 
	 * @param testResults List of selected tests to analyze (Object to avoid compile dependency)
	 */
	public void updateSelectedTestResults(List<Object> testResults) {
		System.out.println("AI_DEBUG [" + Thread.currentThread().getName() + "] updateSelectedTestResults() RECEIVED");
		System.out.println("  - testResults is null? " + (testResults == null));
		System.out.println("  - testResults size: " + (testResults != null ? testResults.size() : "null"));
		System.out.println("  - Previous selectedTestResults: " + (selectedTestResults != null ? selectedTestResults.size() : "null"));
		if (testResults != null && !testResults.isEmpty()) {
			System.out.println("  - First test result type: " + testResults.get(0).getClass().getName());
		}
		
		// Keeps the caller's list itself, not a copy, so later changes the caller makes to it are
		// seen by the next generation.
		this.selectedTestResults = testResults;
		
		// Call updateButtonState which handles thread safety internally
		System.out.println("  - Stored selectedTestResults, calling updateButtonState()");
		// The button update may be posted; the status update below is always posted, even on the
		// UI thread, so it runs after the current event.
		updateButtonState();
		
		// Update status label on UI thread
		Display.getDefault().asyncExec(() -> {
			// Uses the captured testResults argument, not the field, so a later call cannot change
			// the count shown by this runnable.
			if (statusLabel != null && !statusLabel.isDisposed()) {
				if (testResults != null && !testResults.isEmpty()) {
					statusLabel.setText(String.format("%d test result(s) selected", testResults.size()));
				} else {
					statusLabel.setText("No test results selected");
				}
			}
		});
	}

	/**
	 * Runs a full AI analysis: collects the data and facades on the calling thread, then sends the
	 * request on a daemon thread and posts every UI change back through asyncExec.
	 */
	private void generateAnalysis() {
		// statusLabel is used without a null check, so this path needs the label to exist.
		if (selectedTestResults == null || selectedTestResults.isEmpty()) {
			statusLabel.setText("No test results selected");
			return;
		}

		// Debug: Log all test results to help diagnose facade issues
		System.out.println("AI Analysis DEBUG: generateAnalysis() called with " + selectedTestResults.size() + " tests selected");
		for (int i = 0; i < selectedTestResults.size(); i++) {
			Object test = selectedTestResults.get(i);
			System.out.println("AI Analysis DEBUG: Test " + (i+1) + ": " + test);
		}

		// Reset any existing raw data view when generating new analysis
		isShowingRawData = false;
		// Clears the previous results before any new work, so a failed run leaves no stale
		// analysis for toggleDataView or the getters.
		lastAnalyzedFacade = null;
		lastAnalysisHtml = null;
		lastAnalyzedFacades = null;

		// Update UI
		Display.getDefault().asyncExec(() -> {
			// Posted to the UI thread, so the loading page may appear after the loop below has
			// already started.
			progressBar.setVisible(true);
			String statusText = selectedTestResults.size() > 1 ?
				String.format("Comparing %d test results...", selectedTestResults.size()) :
				"Generating AI analysis...";
			statusLabel.setText(statusText);
			browser.setText(getLoadingHtml());
		});

		// Extract and collect WPI data objects
		List<Object> wpiDataList = new ArrayList<>();
		// Facade creation is per test: the data is added before createAnalysisFacade is called, so
		// with three tests and one null facade there are three data entries and two facades.
		try {
			// Initialize list to hold all facades
			lastAnalyzedFacades = new ArrayList<>();
			
			// Use DataLoadingService to create AnalysisFacades
			DataLoadingService dataLoadingService = DataLoadingService.getInstance();
			
			// Create facades for all tests (support for N-way comparison)
			for (Object testResult : selectedTestResults) {
				if (testResult != null) {
					try {
						Object wpiResult = testResult;

						// If the test result is a SimpleTreeNode, extract the WPI data using reflection
						// to avoid compile-time dependency on UI project
						if (testResult.getClass().getName().contains("SimpleTreeNode")) {
							try {
								java.lang.reflect.Method getDataMethod = testResult.getClass().getMethod("getData");
								Object data = getDataMethod.invoke(testResult);
								if (data != null) {
									wpiResult = data;
									System.out.println("AI Analysis: Extracted WPI data from SimpleTreeNode: " + data.getClass().getName());
								} else {
									System.err.println("AI Analysis: SimpleTreeNode.getData() returned null");
								}
							} catch (Exception e) {
								System.err.println("AI Analysis: Failed to extract data from SimpleTreeNode: " + e.getMessage());
							}
						}

						// Store the WPI data for the AI service
						wpiDataList.add(wpiResult);

						// A null facade or an exception skips only this test's facade, and the
						// loop continues with the rest.
						Object facade = dataLoadingService.createAnalysisFacade(wpiResult);
						if (facade != null) {
							lastAnalyzedFacades.add(facade);
							System.out.println("AI Analysis: Successfully created facade for test");
						} else {
							System.err.println("AI Analysis: Failed to create facade for test, skipping");
							// Continue processing other tests instead of failing completely
						}
					} catch (Exception e) {
						System.err.println("AI Analysis: Failed to create facade, continuing with remaining tests: " + e.getMessage());
						// Continue with remaining tests instead of throwing
					}
				} else {
					System.err.println("AI Analysis: Test result is null, skipping");
				}
			}
			
			System.out.println("AI Analysis DEBUG: Created " + lastAnalyzedFacades.size() + " facades from " + 
							   selectedTestResults.size() + " test results");
			System.out.println("AI Analysis DEBUG: Extracted " + wpiDataList.size() + " WPI data objects");

			// Stops the run through the outer catch if either list ended empty, for example when
			// every facade failed.
			if (lastAnalyzedFacades.isEmpty() || wpiDataList.isEmpty()) {
				throw new Exception("No WPI data available for selected tests");
			}
			
			// Keep the first facade
			lastAnalyzedFacade = lastAnalyzedFacades.get(0);

			// Generate AI analysis on background thread
			Thread analysisThread = new Thread(() -> {
				// Everything in this runnable runs off the UI thread; each widget update is posted
				// with Display.getDefault().asyncExec.
				try {
					// Always use FRONTEND analysis type
					lastUsedAnalysisType = AnalysisType.FRONTEND;
					
					// Load prompt from file based on analysis type
					String customPrompt = AIContextFileManager.readPromptFromFile(lastUsedAnalysisType);
					
					// Validate that prompt was loaded successfully
					if (customPrompt == null || customPrompt.trim().isEmpty()) {
						// A blank or missing prompt file ends the run: the error page, the status
						// and a dialog are posted, and no request is sent.
						Display.getDefault().asyncExec(() -> {
							String errorMsg = "Critical Error: AI analysis prompt file not found.\n\n" +
								"The " + lastUsedAnalysisType.getDisplayName() + " prompt file is missing.\n" +
								"Please check your installation and ensure the prompt files are properly deployed.\n\n" +
								"Expected location: " + AIContextFileManager.getUserPromptFilePath(lastUsedAnalysisType);
							browser.setText(getErrorHtml(errorMsg));
							progressBar.setVisible(false);
							statusLabel.setText("Analysis failed: Missing prompt file");
							MessageDialog.openError(
								Display.getDefault().getActiveShell(),
								"AI Analysis Error",
								errorMsg
							);
						});
						return;
					}
					
					// Store the prompt for later retrieval
					lastUsedPrompt = customPrompt;
					
					// Log prompt loaded for debugging
					System.out.println("AI Analysis: Prompt loaded from file");
					System.out.println("AI Analysis: Prompt length: " + customPrompt.length());
					if (customPrompt.length() > 100) {
						System.out.println("AI Analysis: Prompt preview: " + customPrompt.substring(0, 100) + "...");
					}

					String htmlAnalysis;
					
					// Check if this is a comparison or single analysis
					if (wpiDataList.size() > 1) {
						// More than one data object selects the comparison call, and exactly one
						// selects the single-test call; the final else cannot be reached here,
						// because the list was already checked for emptiness.
						System.out.println("AI Analysis: Sending " + wpiDataList.size() + " tests for comparison with analysis type: " + lastUsedAnalysisType);
						htmlAnalysis = aiService.analyzeWpiResultComparison(wpiDataList, customPrompt, lastUsedAnalysisType);
					} else if (wpiDataList.size() == 1) {
						// Use existing single analysis method with prompt and analysis type
						System.out.println("AI Analysis: Sending single test with prompt and analysis type: " + lastUsedAnalysisType);
						htmlAnalysis = aiService.analyzeWpiResult(wpiDataList.get(0), customPrompt, lastUsedAnalysisType);
					} else {
						throw new Exception("No valid WPI data extracted from selected tests");
					}
					
					// Get the actual prompt that was sent (with data) if available
					if (aiService instanceof ClaudeAIService) {
						// Replaces the file prompt with the complete prompt, data included, only
						// when the service provides one.
						String actualPrompt = ((ClaudeAIService) aiService).getLastActualPromptSent();
						if (actualPrompt != null) {
							lastUsedPrompt = actualPrompt; // Update with the complete prompt including data
						}
					}

					// Process AI-generated charts - extract and enhance chart configurations
					String processedHtml = processAIChartCode(htmlAnalysis);
					
					// Holds the HTML after chart processing; lastAnalysisHtml and the per-type
					// field both keep this same string.
					String enhancedHtml = processedHtml;

					// Store the HTML for toggle functionality
					lastAnalysisHtml = enhancedHtml;

					// Store in dedicated fields per analysis type
					if (lastUsedAnalysisType == AnalysisType.FRONTEND) {
						// Sets the per-type field from the analysis thread without
						// synchronization; the getters may read it from another thread.
						frontendAnalysisHtml = enhancedHtml;
					} else if (lastUsedAnalysisType == AnalysisType.BACKEND) {
						backendAnalysisHtml = enhancedHtml;
					}

					Display.getDefault().asyncExec(() -> {
						System.out.println("=== SETTING BROWSER HTML ===");
						System.out.println("HTML length (no enhancement): " + enhancedHtml.length());

						// Save the HTML for debugging
						try {
							// Writes a debug copy of the HTML to a timestamped file in a fixed
							// directory; any failure here is only logged, and the display below
							// still happens.
							String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
							Path projectHome = Paths.get("/Users/example/projects/app");
							Path logDir = projectHome.resolve("ai-debug-logs");
							Files.createDirectories(logDir);
							Path displayPath = logDir.resolve("browser_display_" + timestamp + ".html");
							Files.writeString(displayPath, enhancedHtml);
							System.out.println("Browser HTML saved to: " + displayPath);

							// Check if it contains our content
							System.out.println("Contains 'Server Resource Analysis': " + enhancedHtml.contains("Server Resource Analysis"));
							System.out.println("Contains serverCpuChart: " + enhancedHtml.contains("serverCpuChart"));
							System.out.println("Contains errorDistributionChart: " + enhancedHtml.contains("errorDistributionChart"));
							System.out.println("Contains responseTimeTrendChart: " + enhancedHtml.contains("responseTimeTrendChart"));
						} catch (Exception e) {
							System.err.println("Failed to log browser HTML: " + e.getMessage());
						}

						// The browser gets the processed HTML only after the debug write has
						// finished or failed.
						browser.setText(enhancedHtml);
						progressBar.setVisible(false);
						statusLabel.setText("Analysis complete");
					});

				} catch (Exception e) {
					// Any failure in the request or in processing is turned into the error page
					// and a status line; the exception message is placed in the page as it is.
					Display.getDefault().asyncExec(() -> {
						browser.setText(getErrorHtml(e.getMessage()));
						progressBar.setVisible(false);
						statusLabel.setText("Analysis failed: " + e.getMessage());
					});
				}
			});
			// A daemon thread does not keep the JVM running, so an analysis still in progress is
			// dropped when the application exits.
			analysisThread.setDaemon(true);
			analysisThread.start();

		} catch (Exception e) {
			// Reached for failures before the thread starts, such as the empty-list check; the UI
			// changes are still posted through asyncExec.
			Display.getDefault().asyncExec(() -> {
				browser.setText(getErrorHtml(e.getMessage()));
				progressBar.setVisible(false);
				statusLabel.setText("Error: " + e.getMessage());
			});
		}
	}

	/**
	 * Builds one prompt of the given type from the selection and the custom prompt text, then
	 * shows it in a dialog.
	 */
	private void generatePrompt(AnalysisType analysisType) {
		if (selectedTestResults == null || selectedTestResults.isEmpty()) {
			statusLabel.setText("No test results selected");
			return;
		}

		System.out.println("Generating " + analysisType + " prompt for " + selectedTestResults.size() + " test(s)");

		try {
			// Extract WPI data from selected test results
			List<Object> wpiDataList = new ArrayList<>();
			
			// The same unwrapping rules as generatePrompts apply: null entries are dropped, and a
			// failed getData call keeps the node itself.
			for (Object testResult : selectedTestResults) {
				if (testResult != null) {
					Object wpiResult = testResult;
					
					// If the test result is a SimpleTreeNode, extract the WPI data using reflection
					// to avoid compile-time dependency on UI project
					if (testResult.getClass().getName().contains("SimpleTreeNode")) {
						try {
							java.lang.reflect.Method getDataMethod = testResult.getClass().getMethod("getData");
							Object data = getDataMethod.invoke(testResult);
							if (data != null) {
								wpiResult = data;
								System.out.println("AI Analysis: Extracted WPI data from SimpleTreeNode: " + data.getClass().getName());
							} else {
								System.err.println("AI Analysis: SimpleTreeNode.getData() returned null");
							}
						} catch (Exception e) {
							System.err.println("AI Analysis: Failed to extract data from SimpleTreeNode: " + e.getMessage());
						}
					}
					
					wpiDataList.add(wpiResult);
				}
			}
			
			// Passes the raw widget text, which may be empty, or null when the custom prompt
			// widget was never created.
			String customPrompt = customPromptText != null ? customPromptText.getText() : null;
			
			// Create AI service
			ClaudeAIService aiService = new ClaudeAIService();
			String prompt;
			
			// Generate prompt based on type
			if (analysisType == AnalysisType.FRONTEND) {
				// Every type other than FRONTEND produces a backend prompt.
				prompt = aiService.generateFrontendPrompt(wpiDataList, customPrompt);
			} else {
				prompt = aiService.generateBackendPrompt(wpiDataList, customPrompt);
			}

			// Update UI on main thread
			Display.getDefault().asyncExec(() -> {
				// Posted even on the UI thread, so the dialog opens after the current event
				// finishes.
				showPromptDialog(prompt, analysisType.toString());
				statusLabel.setText("Prompt generated - " + analysisType);
			});

		} catch (Exception e) {
			// The error path both sets the status and opens a dialog parented to the active shell.
			Display.getDefault().asyncExec(() -> {
				statusLabel.setText("Error generating prompt: " + e.getMessage());
				MessageDialog.openError(getShell(), "Error", "Failed to generate prompt: " + e.getMessage());
			});
		}
	}

	/**
	 * Opens a non-modal, resizable 800x600 shell showing the prompt, with Copy and Close buttons,
	 * centred over the active shell.
	 */
	private void showPromptDialog(String prompt, String type) {
		// Parented to whichever shell is active, so it closes with that window.
		Shell dialogShell = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		dialogShell.setText(type + " Prompt");
		dialogShell.setLayout(new GridLayout(1, false));
		dialogShell.setSize(800, 600);

		// Create text area with prompt
		Text promptText = new Text(dialogShell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		promptText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		promptText.setText(prompt);
		promptText.setEditable(false);

		// Button composite
		Composite buttonsComposite = new Composite(dialogShell, SWT.NONE);
		buttonsComposite.setLayout(new GridLayout(2, false));
		buttonsComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		Button copyButton = new Button(buttonsComposite, SWT.PUSH);
		copyButton.setText("Copy to Clipboard");
		// Copies the prompt string itself, which matches the read-only text area exactly.
		copyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copy to clipboard
				Clipboard clipboard = new Clipboard(Display.getCurrent());
				// The clipboard is disposed right after setContents, as in createPromptArea.
				TextTransfer textTransfer = TextTransfer.getInstance();
				clipboard.setContents(new Object[] { prompt }, new Transfer[] { textTransfer });
				clipboard.dispose();
				statusLabel.setText("Prompt copied to clipboard");
			}
		});

		Button closeButton = new Button(buttonsComposite, SWT.PUSH);
		closeButton.setText("Close");
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dialogShell.close();
			}
		});

		// Center the dialog
		Rectangle parentBounds = getShell().getBounds();
		Rectangle dialogBounds = dialogShell.getBounds();
		// Centres the dialog on its parent: a parent at x=100 and 1200 wide with an 800-wide
		// dialog gives x = 100 + (1200 - 800) / 2 = 300; a larger dialog gives a negative offset
		// and extends to the left of the parent.
		int x = parentBounds.x + (parentBounds.width - dialogBounds.width) / 2;
		int y = parentBounds.y + (parentBounds.height - dialogBounds.height) / 2;
		dialogShell.setLocation(x, y);

		// open() returns at once; the dialog lives until the user closes it or its parent is
		// disposed.
		dialogShell.open();
	}

	private Shell getShell() {
		// Off the UI thread, Display.getCurrent() is null, and when no window has focus
		// getActiveShell() is null, so callers must be on the UI thread.
		return Display.getCurrent().getActiveShell();
	}

	// HTML content methods

	private String getWelcomeHtml() {
		// Every page goes through wrapHtmlContent, so all pages share the same stylesheet.
		return wrapHtmlContent("""
				<div style="text-align: center; padding: 50px;">
				    <h2>AI Prompt Generation</h2>
				    <p>Select one or more test results and click "Front-end Prompt" or "Server Prompt" to generate analysis prompts.</p>
				    <p style="color: #666;">This feature generates prompts that you can use with any AI service:</p>
				    <ul style="text-align: left; display: inline-block; color: #666;">
				        <li>Executive summary of test results</li>
				        <li>Performance bottleneck identification</li>
				        <li>Actionable optimization recommendations</li>
				        <li>Risk assessment and mitigation strategies</li>
				    </ul>
				</div>
				""");
	}

	private String getLoadingHtml() {
		// A static page that generateAnalysis puts in the browser while its request runs.
		return wrapHtmlContent("""
				<div style="text-align: center; padding: 50px;">
				    <h2>Generating AI Analysis...</h2>
				    <p>Please wait while we analyze your test results.</p>
				    <p style="color: #666;">This typically takes anywhere from 1 to 5 minutes.</p>
				</div>
				""");
	}

	private String getErrorHtml(String error) {
		// The error text is placed into the page without escaping, so any markup in it is rendered
		// as HTML.
		return wrapHtmlContent(String.format("""
				<div style="text-align: center; padding: 50px;">
				    <h2 style="color: #d32f2f;">Analysis Error</h2>
				    <p>Unable to generate AI analysis:</p>
				    <p style="color: #666;">%s</p>
				    <p>Please try again or check your configuration.</p>
				</div>
				""", error));
	}

	private String wrapHtmlContent(String content) {
		// The template passes through String.format, so any literal percent sign added to the CSS
		// must be written as %% or formatting will throw.
		return String.format("""
				<!DOCTYPE html>
				<html>
				<head>
				    <meta charset="UTF-8">
				    <style>
				        body {
				            font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
				            line-height: 1.6;
				            color: #333;
				            max-width: 900px;
				            margin: 0 auto;
				            padding: 20px;
				            background: #fff;
				        }
				        h1, h2, h3 { color: #1976d2; }
				        h1 { border-bottom: 2px solid #1976d2; padding-bottom: 10px; }
				        h2 { margin-top: 30px; }
				        h3 { margin-top: 20px; }
				        code {
				            background: #f5f5f5;
				            padding: 2px 4px;
				            border-radius: 3px;
				            font-family: 'Consolas', 'Monaco', monospace;
				        }
				        pre {
				            background: #f5f5f5;
				            padding: 15px;
				            border-radius: 5px;
				            overflow-x: auto;
				        }
				        blockquote {
				            border-left: 4px solid #1976d2;
				            margin-left: 0;
				            padding-left: 20px;
				            color: #666;
				        }
				        ul, ol { margin-left: 20px; }
				        li { margin: 5px 0; }
				        strong { color: #1976d2; }
				        hr { border: none; border-top: 1px solid #ddd; margin: 30px 0; }
				    </style>
				</head>
				<body>
				    %s
				</body>
				</html>
				""", content);
	}

	/**
	 * Recursively disable CSS for a control and all its children
	 */
	private void disableCSSRecursively(Control control) {
		// Depth-first: marks this control, then every child that exists at call time; controls
		// added later are not marked.
		control.setData("org.eclipse.e4.ui.css.disabled", true);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				disableCSSRecursively(child);
			}
		}
	}

	/**
	 * Checks if a metric is essential for analysis.
	 * Essential metrics provide the most actionable insights for performance analysis.
	 */
	private boolean isEssentialMetric(String metricName) {
		// Uses a case-sensitive substring match: "Avg Page Duration (ms)" and "IIS hits/sec"
		// match, while "Hits/Sec" and "Max Page Duration" do not.
		if (metricName == null) return false;
		
		// Essential metrics
		String[] essentialMetrics = {
			"Avg Page Duration",      // Primary response time metric
			"hits/sec",               // IIS baseline throughput
			"Pages/Sec",              // ASP.NET baseline throughput  
			"Failures"                // Error rate indicator
		};
		
		// Secondary metrics (currently not checked)
		String[] secondaryMetrics = {
			"Bandwidth",              // Data transfer insights
			"Min Page Duration",      // Response time variation
			"Max Page Duration"       // Response time variation
		};
		
		// Check if metric matches any essential pattern
		for (String essential : essentialMetrics) {
			// Returns on the first essential pattern found; the secondary list is never consulted.
			if (metricName.contains(essential)) {
				return true;
			}
		}
		
		return false;
	}

	// Reflection helpers to avoid compile dependencies on the UI project
	private Object getDataFromTreeNode(Object treeNode) {
		// Try to get the WPI data object from a tree node
		try {
			// Returns null on any failure, including a null node (whose NullPointerException is
			// caught) and a class that has no public getData.
			java.lang.reflect.Method method = treeNode.getClass().getMethod("getData");
			return method.invoke(treeNode);
		} catch (Exception e) {
			return null;
		}
	}

	private String getStringProperty(Object obj, String methodName) {
		try {
			// Uses the same reflective pattern as above; a null result or any failure gives null,
			// and otherwise the result's toString() is returned.
			java.lang.reflect.Method method = obj.getClass().getMethod(methodName);
			Object result = method.invoke(obj);
			return result != null ? result.toString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	// Field to track if we're showing raw data
	private boolean isShowingRawData = false;
	/**
	 * The last analysis HTML, set by the analysis thread and cleared at the start of each
	 * generateAnalysis; toggleDataView does nothing while it is null.
	 */
	private String lastAnalysisHtml = null;
	/**
	 * The facade for the first selected test, chosen after the loop in generateAnalysis.
	 */
	private Object lastAnalyzedFacade = null; // Use Object to avoid compile dependency on AnalysisFacade
	private List<Object> lastAnalyzedFacades = null; // List of all analyzed facades for multi-test analysis


	/**
	 * Toggles between AI analysis and actual prompt display
	 */
	private void toggleDataView() {
		// Without a finished analysis there is nothing to switch back to, so the toggle is
		// ignored.
		if (lastAnalysisHtml == null) {
			return;
		}

		// The flag flips at once, but the rendering is posted and reads the flag when it runs; two
		// quick clicks therefore post two runnables that both show the final state.
		isShowingRawData = !isShowingRawData;

		Display.getDefault().asyncExec(() -> {
			if (isShowingRawData) {
				// Show prompt and data configuration
				String promptAndDataHtml = createPromptAndDataView();
				browser.setText(promptAndDataHtml);
				statusLabel.setText("Viewing prompt and data sent to AI");
			} else {
				// Restore AI analysis
				browser.setText(lastAnalysisHtml);
				statusLabel.setText("Analysis complete");
			}
		});
	}
	
	/**
	 * Creates a view showing the actual prompt sent to the AI
	 */
	private String createPromptAndDataView() {
		// Builds a standalone page showing the last prompt, escaped inside a pre block, plus the
		// analysis type and the test count.
		StringBuilder html = new StringBuilder();
		
		html.append("<html><head>");
		html.append("<style>");
		html.append("body { font-family: 'Segoe UI', Tahoma, Geneva, Verdana, sans-serif; margin: 20px; background: #f5f5f5; }");
		html.append("h1 { color: #2c3e50; border-bottom: 2px solid #3498db; padding-bottom: 10px; }");
		html.append("h2 { color: #34495e; margin-top: 30px; border-bottom: 1px solid #bdc3c7; padding-bottom: 5px; }");
		html.append(".section { background: white; padding: 20px; margin: 20px 0; border-radius: 8px; box-shadow: 0 2px 4px rgba(0,0,0,0.1); }");
		html.append("pre { background: #2c3e50; color: #ecf0f1; padding: 15px; border-radius: 5px; overflow-x: auto; white-space: pre-wrap; word-wrap: break-word; }");
		html.append(".prompt-section { background: #e8f5e9; }");
		html.append(".data-section { background: #fff3e0; }");
		html.append("</style>");
		html.append("</head><body>");
		
		html.append("<h1>Actual Prompt Sent to AI API</h1>");
		
		// Show the complete prompt that was sent
		html.append("<div class='section prompt-section'>");
		html.append("<h2>Complete Prompt (Including Data)</h2>");
		if (lastUsedPrompt != null && !lastUsedPrompt.isEmpty()) {
			html.append("<p><em>This is the exact text sent to the Claude AI API:</em></p>");
			html.append("<pre>").append(escapeHtml(lastUsedPrompt)).append("</pre>");
		} else {
			html.append("<p><em>No prompt data available</em></p>");
		}
		html.append("</div>");
		
		// Show analysis configuration
		html.append("<div class='section data-section'>");
		html.append("<h2>Analysis Configuration</h2>");
		// The type may be null after dispose; "Default" is shown in that case.
		html.append("<p><strong>Analysis Type:</strong> ").append(lastUsedAnalysisType != null ? lastUsedAnalysisType.getDisplayName() : "Default").append("</p>");
		// The count comes from the current selection, which may have changed since the analysis
		// ran.
		html.append("<p><strong>Number of Tests:</strong> ").append(selectedTestResults != null ? selectedTestResults.size() : 0).append("</p>");
		html.append("</div>");
		
		html.append("</body></html>");
		
		return html.toString();
	}
	
	/**
	 * Escapes HTML special characters for safe display
	 */
	private String escapeHtml(String text) {
		// Null gives an empty string, so callers can append the result directly.
		if (text == null) return "";
		// The ampersand is replaced first; replacing it later would turn the entities produced by
		// the other replacements into "&amp;lt;" and the like, whereas "<a&b>" correctly becomes
		// "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;")
				   .replace("<", "&lt;")
				   .replace(">", "&gt;")
				   .replace("\"", "&quot;")
				   .replace("'", "&#39;");
	}
	
	/**
	 * Processes AI-generated chart code for proper rendering.
	 * Extracts Chart.js code and embeds it properly with canvas elements.
	 */
	private String processAIChartCode(String htmlContent) {
		// Pattern to find window.createChart calls that might not be properly embedded
		String pattern = "(?s)(//[^\\n]*\\n)?window\\.createChart\\s*\\([^;]+;";
		// The matcher runs over the original text, while the replacements go into this copy, so
		// replacing text does not move the match positions.
		String processed = htmlContent;
		
		// Matches an optional single-line // comment followed by window.createChart( up to the
		// first semicolon, so a chart configuration containing a semicolon is cut off there.
		Pattern codePattern = Pattern.compile(pattern);
		Matcher matcher = codePattern.matcher(htmlContent);
		
		List<String> replacements = new ArrayList<>();
		
		while (matcher.find()) {
			String chartCode = matcher.group();
			int startPos = matcher.start();
			
			// Check if this is inside proper HTML/script tags
			String precedingText = htmlContent.substring(Math.max(0, startPos - 50), startPos);
			// Code with a script tag or a javascript fence within the 50 characters before it is
			// left alone; fenced blocks are handled by processCodeBlocks afterwards.
			if (!precedingText.contains("<script>") && !precedingText.contains("```javascript")) {
				// Extract chart ID if possible
				Pattern idPattern = Pattern.compile("createChart\\s*\\(\\s*['\"]([^'\"]+)['\"]");
				// The canvas id is the first quoted argument to createChart; without one, a
				// time-and-random id is used that no script refers to.
				Matcher idMatcher = idPattern.matcher(chartCode);
				String canvasId = "chart_" + System.currentTimeMillis() + "_" + Math.random();
				
				if (idMatcher.find()) {
					canvasId = idMatcher.group(1);
				}
				
				// Create properly formatted HTML with canvas and script
				String title = "";
				// A leading // comment becomes the chart title; for "// CPU
				// usage\nwindow.createChart('cpu', ...);" the title is "CPU usage" and the id is
				// "cpu".
				if (chartCode.startsWith("//")) {
					// Extract title from comment
					int newlineIndex = chartCode.indexOf('\n');
					if (newlineIndex > 0) {
						title = chartCode.substring(2, newlineIndex).trim();
					}
				}
				
				// The title and code are passed as format arguments, not as part of the format
				// string, so percent signs in them are safe; only the template's own 100%% needs
				// escaping.
				String replacement = String.format(
					"\n<div class=\"chart-container\" style=\"margin: 20px 0; padding: 15px; background: #f5f5f5; border-radius: 8px;\">\n" +
					"    %s\n" +
					"    <canvas id=\"%s\" style=\"max-width: 100%%; height: 400px;\"></canvas>\n" +
					"</div>\n" +
					"<script>\n" +
					"(function() {\n" +
					"    %s\n" +
					"})();\n" +
					"</script>\n",
					title.isEmpty() ? "" : "<div class=\"chart-title\" style=\"font-weight: bold; margin-bottom: 10px;\">" + title + "</div>",
					canvasId,
					chartCode
				);
				
				replacements.add(replacement);
				// Inserts numbered placeholders first, so a later identical chart snippet cannot
				// match text inside a block already inserted; String.replace also swaps every
				// identical occurrence for this placeholder.
				processed = processed.replace(chartCode, "<!-- CHART_PLACEHOLDER_" + replacements.size() + " -->");
			}
		}
		
		// Replace placeholders with actual chart HTML
		for (int i = 0; i < replacements.size(); i++) {
			// Placeholder numbers start at 1, matching replacements.size() right after each add.
			processed = processed.replace("<!-- CHART_PLACEHOLDER_" + (i + 1) + " -->", replacements.get(i));
		}
		
		// Also handle code blocks that contain chart definitions
		processed = processCodeBlocks(processed);
		
		// Returns the text after both passes; input with no chart code comes back unchanged.
		return processed;
	}
	
	/**
	 * Processes code blocks containing Chart.js definitions.
	 */
	private String processCodeBlocks(String content) {
		// Pattern to find code blocks with chart definitions
		String pattern = "```javascript\\s*\\n([^`]+window\\.createChart[^`]+)```";
		// DOTALL together with [^`] lets the body span many lines while stopping at the first
		// backtick, so a block that contains a backtick before window.createChart is not matched.
		Pattern codeBlockPattern = Pattern.compile(pattern, Pattern.DOTALL);
		Matcher matcher = codeBlockPattern.matcher(content);
		
		StringBuffer result = new StringBuffer();
		
		while (matcher.find()) {
			// Only the trimmed code inside the fence is kept; the fence markers themselves are
			// dropped by the replacement.
			String chartCode = matcher.group(1).trim();
			
			// Extract chart ID
			Pattern idPattern = Pattern.compile("createChart\\s*\\(\\s*['\"]([^'\"]+)['\"]");
			Matcher idMatcher = idPattern.matcher(chartCode);
			// Uses the same id rule as processAIChartCode: the first quoted argument, or else a
			// generated id.
			String canvasId = "chart_" + System.currentTimeMillis() + "_" + Math.random();
			
			if (idMatcher.find()) {
				canvasId = idMatcher.group(1);
			}
			
			// Create properly formatted HTML
			String replacement = String.format(
				"<div class=\"chart-container\" style=\"margin: 20px 0; padding: 15px; background: #f5f5f5; border-radius: 8px;\">\n" +
				"    <canvas id=\"%s\" style=\"max-width: 100%%; height: 400px;\"></canvas>\n" +
				"</div>\n" +
				"<script>\n" +
				"(function() {\n" +
				"    %s\n" +
				"})();\n" +
				"</script>",
				canvasId,
				chartCode
			);
			
			// quoteReplacement is needed because JavaScript often contains $ or backslashes, which
			// appendReplacement would otherwise read as group references or escapes.
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		
		// appendTail copies the text after the last match, or the whole input when nothing
		// matched.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Loads the prompt configuration from the prompt file, falling back to defaults.
	 */
	private void loadPromptConfiguration() {
		// Chooses the prompt configuration: test runs get a fresh configuration with the custom
		// flag on and no prompt text; otherwise the frontend prompt file, or a built-in default
		// when that file is blank.
		try {
			// Detect test environments where prompt files are not deployed
			String eclipseApplication = System.getProperty("eclipse.application");
			// Any one of these properties counts as a test environment; the last check requires
			// both a basedir and a working directory path containing "target".
			boolean isTestEnvironment = "org.eclipse.tycho.surefire.osgibooter.uitest".equals(eclipseApplication)
				|| System.getProperty("java.awt.headless", "false").equals("true")
				|| System.getProperty("osgi.bundles.defaultStartLevel") != null
				|| System.getProperty("pde.testMode") != null
				|| (System.getProperty("basedir") != null && System.getProperty("user.dir", "").contains("target"));
			if (isTestEnvironment) {
				promptConfig = new AIPromptConfiguration();
				promptConfig.setUseCustomPrompt(true);
				return;
			}
			
			// Only the frontend prompt file is read here.
			String prompt = AIContextFileManager.readPromptFromFile(AnalysisType.FRONTEND);
			if (prompt != null && !prompt.trim().isEmpty()) {
				promptConfig.setCustomPrompt(prompt);
				promptConfig.setUseCustomPrompt(true);
				System.out.println("AI Analysis: Loaded prompt from file (length: " + prompt.length() + " chars)");
			} else {
				System.err.println("AI Analysis: Could not load prompt file, using default");
				// The fallback text is used when the file returns null or only whitespace.
				promptConfig.setCustomPrompt("Please analyze this load test data and provide insights on:\n" +
					"- Performance bottlenecks and their likely causes\n" +
					"- Scalability concerns based on the trends\n" +
					"- Recommendations for optimization\n" +
					"- Any anomalies in the metrics\n\n" +
					"Focus on actionable recommendations that can improve system performance.");
				promptConfig.setUseCustomPrompt(true);
			}
		} catch (Exception e) {
			System.out.println("AI Analysis: Using default prompt configuration (error: " + e.getMessage() + ")");
			// Any exception replaces the configuration with a fresh one, which also discards a
			// prompt set before the failure.
			promptConfig = new AIPromptConfiguration();
			promptConfig.setUseCustomPrompt(true);
		}
	}

	/**
	 * Maps a raw server metric name to a short display name.
	 */
	private String normalizeMetricName(String metricName) {
		// Checks run in order and the first substring match wins, so a name containing "CPU %"
		// gives "CPU" even if it also mentions memory; a null name throws NullPointerException.
		if (metricName.contains("CPU %")) {
			return "CPU";
		}
		// Checked before the general memory match, which would also cover it
		if (metricName.contains("VM Memory %")) {
			return "VM Memory";
		}
		// Plain "Memory %" also matches here, so any memory metric that is not a VM one becomes
		// "Memory".
		if (metricName.contains("OS Memory %") || metricName.contains("Memory %")) {
			return "Memory";
		}
		if (metricName.contains("Context Switches")) {
			return "Context Switches";
		}
		if (metricName.contains("Disk I/O Time")) {
			return "Disk I/O %";
		}
		if (metricName.contains("Disk Queue")) {
			return "Disk Queue";
		}
		if (metricName.contains("Disk Average Service")) {
			return "Disk Service Time";
		}
		if (metricName.contains("Disk Reads/sec")) {
			return "Disk Reads";
		}
		if (metricName.contains("Disk Writes/sec")) {
			return "Disk Writes";
		}
		if (metricName.contains("Bytes Sent")) {
			return "Network TX";
		}
		if (metricName.contains("Bytes Received")) {
			return "Network RX";
		}
		if (metricName.contains("Packets Sent")) {
			return "Packets TX";
		}
		if (metricName.contains("Packets Received")) {
			return "Packets RX";
		}
		if (metricName.contains("TCP Connections")) {
			return "TCP Connections";
		}
		if (metricName.contains("TCP Failures")) {
			return "TCP Failures";
		}
		if (metricName.contains("Page Reads")) {
			return "Page Reads";
		}
		if (metricName.contains("Page Writes")) {
			return "Page Writes";
		}
		// A name that matches no pattern is returned unchanged, for example "Threads" stays
		// "Threads".
		return metricName;
	}

	/**
	 * Returns the HTML content of the last generated AI analysis.
	 * 
	 * @return The HTML content of the last analysis, or null if no analysis has been generated
	 */
	public String getLastAnalysisHtml() {
		// Null until an analysis thread finishes, and null again after a new run starts or after
		// dispose.
		return lastAnalysisHtml;
	}
	
	/**
	 * Returns the analysis type of the most recent analysis.
	 */
	public AnalysisType getLastAnalysisType() {
		// Starts as FRONTEND and becomes null after dispose.
		return lastUsedAnalysisType;
	}
	
	/**
	 * Returns the frontend analysis HTML if available.
	 */
	public String getFrontendAnalysisHtml() {
		return frontendAnalysisHtml;
	}
	
	/**
	 * Returns the backend analysis HTML if available.
	 */
	public String getBackendAnalysisHtml() {
		return backendAnalysisHtml;
	}
	
	/**
	 * Checks if both frontend and backend analyses are available.
	 */
	public boolean hasBothAnalyses() {
		// True only once both per-type fields have been set and dispose has not cleared them
		// since.
		return frontendAnalysisHtml != null && backendAnalysisHtml != null;
	}

	/**
	 * Disposes any held resources in the AI Analysis extension.
	 */
	public void dispose() {
		// Clear any held resources or references
		frontendAnalysisHtml = null;
		// Only references are cleared; no widgets are disposed, and an analysis thread that is
		// still running can set these fields again when it finishes.
		backendAnalysisHtml = null;
		lastAnalysisHtml = null;
		lastUsedAnalysisType = null;
		selectedTestResults = null;
		System.out.println("AIAnalysisTabExtension disposed");
	}
}
