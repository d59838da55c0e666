package com.peltanor.loadcompare.ui;

import com.peltanor.loadcompare.ui.handlers.AboutHandler;
import com.peltanor.loadcompare.ui.startup.FirstRunInitializer;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * This workbench window advisor creates the action bar advisor,
 * and configures the initial window.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
    
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }
    
    @Override
    public void preWindowOpen() {
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        // Used only when there is no saved window state, because save and restore is enabled in
        // the workbench advisor.
        configurer.setInitialSize(new Point(1400, 900));
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        
        // Set the main title of the application
        configurer.setTitle("WPLoadAnalyzer-AI - Load Test Analysis & Comparison Tool");
        
        // Enable progress indicator for long-running operations
        configurer.setShowProgressIndicator(true);

        // Set window icons for proper taskbar display on Windows
        loadWindowIcons();
    }

    /**
     * Loads the window icons in several sizes for the taskbar, from the
     * Windows ICO file if present, otherwise from PNG files.
     */
    private void loadWindowIcons() {
        try {
            System.out.println("Loading window icons for taskbar display...");

            List<Image> imageList = new ArrayList<>();
            Display display = Display.getDefault();

            // Try to load ICO file first (best for Windows)
            String icoPath = "icons/wploadcompare-windows.ico";
            try {
                File icoFile = new File(icoPath);
                if (icoFile.exists()) {
                    // Load all image data from ICO file
                    ImageData[] icoData =
                        new ImageLoader().load(icoPath);

                    // Create Image objects for each size in the ICO file
                    for (ImageData data : icoData) {
                        // These images become the window defaults, so they must stay undisposed
                        // while any window uses them.
                        Image image = new Image(display, data);
                        imageList.add(image);
                        System.out.println("  \u2713 Loaded ICO size: " + data.width + "x" + data.height);
                    }
                    System.out.println("  \u2713 Loaded Windows ICO file with " + icoData.length + " sizes");
                } else {
                    System.out.println("  \u2139 ICO file not found, falling back to PNG files");
                }
            } catch (Exception e) {
                System.out.println("  \u2139 Could not load ICO file: " + e.getMessage() + ", trying PNG files");
            }

            // If ICO loading failed or returned no images, try PNG files
            if (imageList.isEmpty()) {
                String[] iconPaths = {
                    "icons/wploadcompare16.png",
                    "icons/wploadcompare32.png",
                    "icons/wploadcompare48.png",
                    "icons/wploadcompare64.png",
                    "icons/wploadcompare128.png"
                };

                // Try to load each icon from file path first, then from bundle
                for (String iconPath : iconPaths) {
                    // Each icon has its own try, so one missing or corrupt file does not stop the
                    // remaining sizes.
                    try {
                        // Try loading directly from file path first
                        File iconFile = new File(iconPath);
                        if (iconFile.exists()) {
                            Image image = new Image(display, iconPath);
                            imageList.add(image);
                            System.out.println("  \u2713 Loaded icon: " + iconPath + " (" +
                                             image.getBounds().width + "x" + image.getBounds().height + ")");
                        } else {
                            // Fallback: try loading from bundle resource
                            InputStream stream = getClass().getClassLoader().getResourceAsStream(iconPath);
                            if (stream != null) {
                                Image image = new Image(display, stream);
                                imageList.add(image);
                                System.out.println("  \u2713 Loaded icon from bundle: " + iconPath + " (" +
                                                 image.getBounds().width + "x" + image.getBounds().height + ")");
                                stream.close();
                            } else {
                                System.out.println("  \u2717 Icon not found: " + iconPath);
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("  \u2717 Error loading icon " + iconPath + ": " + e.getMessage());
                    }
                }
            }
            
            // When nothing loaded, the previous default images are left unchanged.
            if (!imageList.isEmpty()) {
                // Set all loaded images as default window icons
                Image[] images = imageList.toArray(new Image[0]);
                Window.setDefaultImages(images);
                System.out.println("\u2713 Window icons loaded successfully - " + 
                                 images.length + " sizes set for taskbar display");
            } else {
                System.err.println("\u2717 WARNING: No window icons loaded - taskbar will show default icon");
            }
            
        } catch (Exception e) {
            System.err.println("\u2717 Error loading window icons: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void postWindowCreate() {
        super.postWindowCreate();

        System.out.println("ApplicationWorkbenchWindowAdvisor.postWindowCreate() - Window created");

        // Set shell images explicitly for the Windows taskbar
        try {
            Shell shell = getWindowConfigurer().getWindow().getShell();
            if (shell != null && !shell.isDisposed()) {
                // Returns whatever loadWindowIcons set in preWindowOpen, which ran before this
                // shell was created.
                Image[] shellIcons = Window.getDefaultImages();
                if (shellIcons != null && shellIcons.length > 0) {
                    shell.setImages(shellIcons);
                    System.out.println("? Set shell icons directly (" + shellIcons.length +
                                     " sizes) for Windows taskbar");
                } else {
                    System.err.println("? WARNING: No default images available to set on shell");
                }
            }
        } catch (Exception e) {
            System.err.println("? Error setting shell icons: " + e.getMessage());
        }
    }

    
    @Override
    public void postWindowOpen() {
        System.out.println("ApplicationWorkbenchWindowAdvisor.postWindowOpen() - Window opened");
        
        // Errors here are caught so that the macOS About handler below is still registered.
        try {
            // Get shell from window configurer
            boolean initialized = FirstRunInitializer.checkAndInitialize(
                getWindowConfigurer().getWindow().getShell()
            );
            
            // The sample configuration is auto-loaded only when first-run initialization reports
            // that it ran.
            if (initialized) {
                System.out.println("ApplicationWorkbenchWindowAdvisor: First-run initialization completed");
                // Auto-load sample configuration after successful initialization
                loadSampleConfiguration();
            }
            
        } catch (Exception e) {
            System.err.println("ApplicationWorkbenchWindowAdvisor: Error during first-run initialization: " + e.getMessage());
            // Continue startup even if initialization fails
        }
        
        // The About dialog shows on startup until the user turns it off (its "Don't show this
        // dialog on startup" box or the General preference page)
        if (AboutHandler.shouldShowOnStartup()) {
            new AboutHandler.AboutDialog(getWindowConfigurer().getWindow().getShell()).open();
        }
        
        // Register macOS About handler if running on macOS
        if ("macosx".equals(Platform.getOS())) {
            try {
                System.out.println("ApplicationWorkbenchWindowAdvisor: Registering macOS About handler...");
                IHandlerService handlerService = (IHandlerService) getWindowConfigurer().getWindow()
                    .getService(IHandlerService.class);
                if (handlerService != null) {
                    AboutHandler aboutHandler = new AboutHandler();
                    // Activate the handler with our custom About command ID
                    handlerService.activateHandler("com.peltanor.loadcompare.ui.commands.about", aboutHandler);
                    System.out.println("ApplicationWorkbenchWindowAdvisor: macOS About handler registered successfully with custom command ID");
                } else {
                    System.out.println("ApplicationWorkbenchWindowAdvisor: WARNING - Could not get IHandlerService");
                }
            } catch (Exception e) {
                System.out.println("ApplicationWorkbenchWindowAdvisor: ERROR registering macOS About handler: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Auto-loads sample configuration on startup.
     * Loads ~/WPLoadCompare-Samples/sample_comparison.json if it exists.
     */
    private void loadSampleConfiguration() {
        System.out.println("ApplicationWorkbenchWindowAdvisor: Auto-loading sample configuration...");

        String userHome = System.getProperty("user.home");
        String sampleConfigPath = Paths.get(userHome, "WPLoadCompare-Samples", "sample_comparison.json").toString();

        // Existence is checked once, before any retry. The file is not checked again when the load
        // runs.
        if (Files.exists(Paths.get(sampleConfigPath))) {
            // Retry until the view is available
            loadSampleConfigurationWithRetry(sampleConfigPath, 0);
        } else {
            System.err.println("ApplicationWorkbenchWindowAdvisor: Sample configuration not found: " + sampleConfigPath);
        }
    }

    /**
     * Attempts to load sample configuration with retry logic.
     * Retries up to 5 times with 500ms delay between attempts.
     */
    private void loadSampleConfigurationWithRetry(String sampleConfigPath, int attemptCount) {
        final int MAX_ATTEMPTS = 5;
        final int RETRY_DELAY_MS = 500;

        // Each attempt is a new timer on the UI thread, not a nested call on the stack. With 5
        // attempts of 500 ms each, the last one runs about 2.5 seconds after postWindowOpen.
        Display.getDefault().timerExec(RETRY_DELAY_MS, () -> {
            try {
                // Try to get the SimpleTestSelectionView
                IWorkbenchPage page = getWindowConfigurer().getWindow().getActivePage();

                if (page != null) {
                    // Check if view is ready
                    IViewPart viewPart = page.findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
                    // The instanceof test also rejects null, and it guards the cast below.
                    if (viewPart != null && viewPart instanceof SimpleTestSelectionView) {
                        SimpleTestSelectionView testSelectionView =
                            (SimpleTestSelectionView) viewPart;

                        // Load the sample configuration
                        testSelectionView.loadConfiguration(sampleConfigPath);
                        System.out.println("ApplicationWorkbenchWindowAdvisor: Sample configuration loaded successfully (attempt " + (attemptCount + 1) + ")");
                        // A successful load returns without scheduling another attempt.
                        return;
                    } else {
                        System.out.println("ApplicationWorkbenchWindowAdvisor: View not ready yet, attempt " + (attemptCount + 1) + " of " + MAX_ATTEMPTS);
                    }
                } else {
                    System.out.println("ApplicationWorkbenchWindowAdvisor: Active page not ready yet, attempt " + (attemptCount + 1) + " of " + MAX_ATTEMPTS);
                }

                // Retry if not last attempt
                if (attemptCount + 1 < MAX_ATTEMPTS) {
                    // attemptCount runs from 0 to 4, so at most five timers are ever scheduled.
                    loadSampleConfigurationWithRetry(sampleConfigPath, attemptCount + 1);
                } else {
                    System.err.println("ApplicationWorkbenchWindowAdvisor: Failed to load sample configuration after " + MAX_ATTEMPTS + " attempts");
                    System.err.println("ApplicationWorkbenchWindowAdvisor: Sample data files are available in ~/WPLoadCompare-Samples/");
                    System.err.println("ApplicationWorkbenchWindowAdvisor: You can load the configuration manually via File > Load Configuration");
                }

            } catch (Exception e) {
                // An exception ends the retries, because no further attempt is scheduled from
                // here.
                System.err.println("ApplicationWorkbenchWindowAdvisor: Error auto-loading sample configuration: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
}
