package com.peltanor.loadcompare.ui;

import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.ui.theme.WidgetThemeEnforcer;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Main application entry point for the SWT/JFace-based WPLoadCompare tool.
 * This class implements the Eclipse IApplication interface and serves as
 * the entry point that the Eclipse runtime calls when starting the application.
 */
public class Application implements IApplication {
    
    /**
     * Start the application.
     * 
     * @param context the application start context
     * @return an object that indicates the exit status of the application
     * @throws Exception if an error occurs during startup
     */
    @Override
    public Object start(IApplicationContext context) throws Exception {
        
        // Set basic application properties
        setApplicationProperties();
        
        // Add JVM shutdown hook to ensure repository cleanup
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on any JVM exit, including one where stop() is never called. When stop() does
            // run, closeAllRepositories is reached twice, once from stop() and once from this
            // hook.
            try {
                System.out.println("JVM shutdown hook - closing all repositories...");
                RepositoryService.getInstance().closeAllRepositories();
            } catch (Exception e) {
                System.err.println("Error in shutdown hook: " + e.getMessage());
            }
        }));
        
        // The display must exist before the theme enforcer and the workbench, because both are
        // given this instance.
        Display display = PlatformUI.createDisplay();
        
        // Initialize Widget Theme Enforcer to force white backgrounds
        WidgetThemeEnforcer.initialize(display);
        System.out.println("\ud83c\udfa8 WidgetThemeEnforcer initialized - forcing white backgrounds on all widgets");
        
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
            // Only RETURN_RESTART maps to a relaunch. Every other workbench return code ends as
            // EXIT_OK.
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            }
            return IApplication.EXIT_OK;
        } finally {
            // The display is disposed whether the workbench returns normally or throws.
            display.dispose();
        }
    }
    
    /**
     * Stop the application.
     */
    @Override
    public void stop() {
        // Ensure all repositories are closed during application shutdown
        try {
            System.out.println("Application stopping - closing all repositories...");
            RepositoryService.getInstance().closeAllRepositories();
        } catch (Exception e) {
            System.err.println("Error closing repositories during shutdown: " + e.getMessage());
        }
        
        // stop() can be called when no workbench is running. In that case only the repositories
        // are closed.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // The workbench must be closed on the UI thread, and stop() may be called from another
        // thread. The disposed check runs inside the runnable because the display can be disposed
        // before the runnable executes.
        display.syncExec(new Runnable() {
            public void run() {
                if (!display.isDisposed()) {
                    workbench.close();
                }
            }
        });
    }
    
    /**
     * Sets application properties that need to be set before SWT initialization.
     */
    private void setApplicationProperties() {
        // These properties affect only code that reads them later, so this runs before the display
        // and workbench are created. A failure here is logged and startup continues.
        try {
            // Set default instance area location
            System.setProperty("osgi.instance.area.default", "@user.home/eclipse-workspace");
            
            // Disable default perspective
            System.setProperty("eclipse.ui.defaultPerspective", "");
            
            // Disable application launch dialog
            System.setProperty("eclipse.application.launchDefault", "false");
            
            // Disable Metal rendering for Java 2D
            System.setProperty("sun.java2d.metal", "false");

            System.out.println("Basic application properties set at startup");
            
        } catch (Exception e) {
            System.out.println("Warning: Could not set application properties at startup: " + e.getMessage());
        }
    }
    
}
