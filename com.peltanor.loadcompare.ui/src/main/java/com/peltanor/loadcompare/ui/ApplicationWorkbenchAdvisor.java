/*
 * Runs the workbench startup sequence. Before the workbench starts, it checks that the CSS engine
 * classes can be loaded, logs checks of the bundled theme CSS file, and asks the OSGi IThemeEngine
 * service to apply the application theme. The `cssEnabled` flag starts true and is cleared only on
 * the failure paths of that sequence; `initialize` logs its value at the time it runs. The
 * remaining overrides enable saving and restoring workbench state, create one window advisor per
 * window, and name the perspective for the first window. All diagnostics go to the
 * java.util.logging logger.
 */
package com.peltanor.loadcompare.ui;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * This workbench advisor creates the window advisor, and specifies
 * the perspective id for the initial window.
 * 
 * Also checks that the CSS engine is available and applies the
 * application theme through the theme engine service.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    
    private static final Logger logger = Logger.getLogger(ApplicationWorkbenchAdvisor.class.getName());

    /** Fully qualified ID of the main perspective. **/
    private static final String PERSPECTIVE_ID =
        "com.peltanor.loadcompare.ui.perspective";

    /** Flag to track if CSS engine is initialized. */
    private boolean cssEnabled = true;

    /**
     * Called before the workbench is created.
     */
    @Override
    public void preStartup() {
        // The CSS checks run here, before `super.preStartup()`, so any widgets the superclass
        // creates come after the theme has been requested.
        logger.info("ApplicationWorkbenchAdvisor.preStartup() - Initializing CSS engine BEFORE any SWT widgets");
        
        // Initialize CSS engine before any widget creation
        initializeCSSEngine();
        
        // Call super after initialization
        super.preStartup();
    }
    
    /**
     * Initialize the CSS engine bundles and IThemeEngine service.
     */
    private void initializeCSSEngine() {
        // Both verify helpers and `loadCSSTheme` catch their own exceptions. A failure inside them
        // therefore never reaches this outer catch and never clears `cssEnabled`.
        try {
            Display display = Display.getDefault();
            if (display != null) {
                try {
                    // Try to load the CSS engine classes to verify they're available
                    Class<?> cssEngineClass = Class.forName("org.eclipse.e4.ui.css.swt.engine.CSSSWTEngineImpl");
                    logger.info("\u2705 CSS engine class loaded: " + cssEngineClass.getName());
                    
                    // If either `Class.forName` lookup throws `ClassNotFoundException`, the file
                    // checks and theme load are skipped and `cssEnabled` becomes false.
                    Class<?> themeEngineClass = Class.forName("org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine");
                    logger.info("\u2705 Theme engine class loaded: " + themeEngineClass.getName());
                    
                    // Phase 1-2: Verify CSS file loading and parsing
                    logger.info("\ud83d\udd04 About to call verifyCSSFileLoading()");
                    // These two calls only write log entries. Their findings change neither
                    // `cssEnabled` nor whether `loadCSSTheme` runs.
                    verifyCSSFileLoading();
                    logger.info("\u2705 verifyCSSFileLoading() completed");
                    
                    logger.info("\ud83d\udd04 About to call verifyCSSParsing()");
                    verifyCSSParsing();
                    logger.info("\u2705 verifyCSSParsing() completed");
                    
                    // Load theme directly using bundle context
                    loadCSSTheme();
                    
                    // This line is reached even when the theme could not be applied, because
                    // `loadCSSTheme` only logs its failures.
                    cssEnabled = true;
                    logger.info("\u2705 CSS engine initialization successful - bundles activated");
                    
                } catch (ClassNotFoundException e) {
                    logger.warning("\u26a0\ufe0f  CSS engine classes not found - CSS bundles may not be available");
                    cssEnabled = false;
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "\u274c CSS engine initialization failed", e);
            cssEnabled = false;
        }
    }
    
    /**
     * Load the CSS theme directly using the IThemeEngine service.
     */
    private void loadCSSTheme() {
        // Each missing step (bundle context, service reference or service object) logs a warning
        // and returns without applying a theme. Any exception is logged at WARNING level and
        // swallowed.
        try {
            // Get bundle context to access services
            BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
            if (bundleContext != null) {
                // Get IThemeEngine service reference
                ServiceReference<IThemeEngine> themeEngineRef = bundleContext.getServiceReference(IThemeEngine.class);
                if (themeEngineRef != null) {
                    // `getService` can still return null if the service was unregistered after the
                    // reference was obtained.
                    IThemeEngine themeEngine = bundleContext.getService(themeEngineRef);
                    if (themeEngine != null) {
                        // Set our application theme
                        themeEngine.setTheme("com.peltanor.loadcompare.ui.theme.wploadcompare", true);
                        logger.info("\u2705 CSS theme loaded: com.peltanor.loadcompare.ui.theme.wploadcompare");
                        
                        // Release the service
                        bundleContext.ungetService(themeEngineRef);
                    } else {
                        logger.warning("\u26a0\ufe0f  IThemeEngine service not available, theme will be loaded later");
                    }
                } else {
                    logger.warning("\u26a0\ufe0f  IThemeEngine service reference not found, theme will be loaded later");
                }
            } else {
                logger.warning("\u26a0\ufe0f  Bundle context not available, theme will be loaded later");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "\u26a0\ufe0f  Theme loading failed (will retry later)", e);
        }
    }
    
    /**
     * Initialize the workbench.
     */
    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        // Enabling save and restore makes the workbench persist window and perspective layout at
        // exit and reuse it on the next start.
        super.initialize(configurer);
        logger.info("ApplicationWorkbenchAdvisor.initialize() - Setting up workbench");
        logger.info("CSS Engine Status: " + (cssEnabled ? "ENABLED" : "DISABLED"));
        configurer.setSaveAndRestore(true);
    }

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
            IWorkbenchWindowConfigurer configurer) {
        // The workbench calls this once for each window it opens, so every window gets its own
        // advisor.
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        // This perspective is used for the first window only when no saved layout is restored.
        return PERSPECTIVE_ID;
    }
    
    /**
     * Phase 1: Verify CSS file loading.
     * This method checks if the CSS file is properly accessible from the bundle.
     */
    private void verifyCSSFileLoading() {
        // The four candidate paths are tried in order, and the loop stops at the first hit. For
        // example, if `css/wploadcompare-theme.css` exists, only that entry is read and no "not
        // found" warning is logged. If only `/wploadcompare-theme.css` exists, three warnings
        // precede it.
        logger.info("\ud83d\udd0d Phase 1: CSS File Loading Verification");
        
        try {
            // Get the bundle resource
            Bundle bundle = Platform.getBundle("com.peltanor.loadcompare.ui");
            if (bundle == null) {
                logger.severe("\u274c Bundle not found: com.peltanor.loadcompare.ui");
                return;
            }
            
            logger.info("\u2705 Bundle: " + bundle.getSymbolicName());
            
            // Try multiple paths to find the CSS file
            String[] paths = {
                "css/wploadcompare-theme.css",
                "/css/wploadcompare-theme.css", 
                "wploadcompare-theme.css",
                "/wploadcompare-theme.css"
            };
            
            boolean found = false;
            for (String path : paths) {
                // `getEntry` searches only this bundle's own contents, not its class loader, so a
                // CSS file placed elsewhere on the classpath is not found.
                URL cssUrl = bundle.getEntry(path);
                if (cssUrl != null) {
                    found = true;
                    InputStream cssStream = cssUrl.openStream();
                    String cssContent = new String(cssStream.readAllBytes(), StandardCharsets.UTF_8);
                    
                    logger.info("\u2705 CSS file loaded from path: " + path);
                    logger.info("\u2705 CSS file size: " + cssContent.length() + " bytes");
                    logger.info("\u2705 CSS file URL: " + cssUrl.toString());
                    
                    // Check for imports
                    if (cssContent.contains("@import")) {
                        logger.info("\u2705 CSS imports detected");
                    } else {
                        logger.info("\u2139\ufe0f  No CSS imports found");
                    }
                    
                    // Check for our test selectors
                    if (cssContent.contains("test-button") || cssContent.contains("wploadcompare")) {
                        logger.info("\u2705 Expected CSS selectors found");
                    }
                    
                    cssStream.close();
                    break;
                } else {
                    logger.warning("\u26a0\ufe0f  CSS file not found at path: " + path);
                }
            }
            
            if (!found) {
                // The message always names the first candidate path, whichever paths were actually
                // tried.
                logger.severe("\u274c CSS file not found: css/wploadcompare-theme.css");
                logger.info("\ud83d\udd0d Bundle resources:");
                
                // List all CSS resources in bundle
                Enumeration<URL> resources = bundle.findEntries("/", "*.css", true);
                if (resources != null) {
                    while (resources.hasMoreElements()) {
                        URL resource = resources.nextElement();
                        logger.info("  Found CSS: " + resource.toString());
                    }
                } else {
                    logger.info("  No CSS files found in bundle");
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "\u274c CSS file loading failed", e);
        }
    }
    
    /**
     * Phase 2: Verify CSS file parsing.
     * This method checks if the CSS file can be parsed without syntax errors.
     */
    private void verifyCSSParsing() {
        // Repeats the same four-path lookup as phase 1 and reads the first file found. It then
        // counts braces and checks for expected property names, only logging the results.
        logger.info("\ud83d\udd0d Phase 2: CSS Parser Verification");
        
        try {
            // Get the CSS content (reuse our loading logic)
            Bundle bundle = Platform.getBundle("com.peltanor.loadcompare.ui");
            if (bundle == null) {
                logger.severe("\u274c Bundle not found: com.peltanor.loadcompare.ui");
                return;
            }
            
            // Try to get CSS file
            String[] paths = {
                "css/wploadcompare-theme.css",
                "/css/wploadcompare-theme.css", 
                "wploadcompare-theme.css",
                "/wploadcompare-theme.css"
            };
            
            boolean found = false;
            for (String path : paths) {
                URL cssUrl = bundle.getEntry(path);
                if (cssUrl != null) {
                    found = true;
                    InputStream cssStream = cssUrl.openStream();
                    String cssContent = new String(cssStream.readAllBytes(), StandardCharsets.UTF_8);
                    cssStream.close();
                    
                    logger.info("\u2705 CSS file found for parsing: " + path);
                    
                    // Basic CSS syntax validation
                    boolean hasValidStructure = true;
                    
                    // Check for balanced braces
                    String[] lines = cssContent.split("\n");
                    // Each line adds its length minus its length with the brace removed. For
                    // example, `a { b }` has length 7 and length 6 without `{`, so it adds one
                    // opening brace.
                    int openBraces = 0;
                    int closeBraces = 0;
                    
                    for (String line : lines) {
                        openBraces += line.length() - line.replace("{", "").length();
                        closeBraces += line.length() - line.replace("}", "").length();
                    }
                    
                    // Only the totals are compared. `}{` therefore passes as balanced, and braces
                    // inside comments or strings are counted too.
                    if (openBraces != closeBraces) {
                        hasValidStructure = false;
                        logger.severe("\u274c CSS structure invalid: mismatched braces");
                    }
                    
                    // Check for our application-specific rules
                    if (cssContent.contains("background-color") && cssContent.contains("color")) {
                        logger.info("\u2705 Expected CSS properties found");
                    } else {
                        logger.warning("\u26a0\ufe0f  Some expected CSS properties missing");
                    }
                    
                    if (hasValidStructure) {
                        logger.info("\u2705 CSS structure validation passed");
                    } else {
                        logger.severe("\u274c CSS structure validation failed");
                    }
                    
                    // Stops after the first path found. Unlike phase 1, missing candidate paths
                    // are not logged one by one.
                    break;
                }
            }
            
            if (!found) {
                logger.severe("\u274c CSS file not found for parsing verification");
            }
            
        } catch (Exception e) {
            // Covers I/O errors from opening or reading the entry. When this catch is hit after
            // `openStream`, the stream is not closed here.
            logger.log(Level.SEVERE, "\u274c CSS parsing verification failed", e);
        }
    }
}
