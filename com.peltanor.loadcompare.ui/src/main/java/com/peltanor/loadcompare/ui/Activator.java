package com.peltanor.loadcompare.ui;

import com.peltanor.loadcompare.report.service.ReportDataServiceRegistry;
import com.peltanor.loadcompare.ui.services.IRepositoryManager;
import com.peltanor.loadcompare.ui.services.ITestResultManager;
import com.peltanor.loadcompare.ui.services.ServiceLocator;
import com.peltanor.reporting.api.IReportDataService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.peltanor.loadcompare.ui";

    // The shared instance
    private static Activator plugin;
    
    // Service registrations for cleanup during shutdown
    private final List<ServiceRegistration<?>> serviceRegistrations = new ArrayList<>();
    
    /**
     * The constructor
     */
    public Activator() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds, so getDefault() returns null until the bundle has
        // started.
        plugin = this;
        
        // Initialize default preferences
        initializeDefaultPreferences();
        
        // Register services
        registerServices(context);
        
        // Hand the report module core's report data service (loading its class starts core)
        ServiceReference<IReportDataService> reportRef = context.getServiceReference(IReportDataService.class);
        if (reportRef != null) {
            ReportDataServiceRegistry.getInstance().setReportDataService(context.getService(reportRef));
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared first, so getDefault() already returns null while the services are being torn
        // down.
        plugin = null;
        
        // Unregister services
        unregisterServices();
        
        // Reset service locator
        ServiceLocator.reset();
        
        // Runs after this bundle's own cleanup, which is the reverse of the order in start().
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    /**
     * Registers OSGi services for repository and test result management.
     */
    private void registerServices(BundleContext context) {
        // Register repository manager service
        IRepositoryManager repositoryManager = ServiceLocator.getRepositoryManager();
        // Null properties register the service with no service properties. The instance registered
        // is whatever ServiceLocator returns.
        ServiceRegistration<IRepositoryManager> repoReg = 
            context.registerService(IRepositoryManager.class, repositoryManager, null);
        serviceRegistrations.add(repoReg);
        
        // Register test result manager service
        ITestResultManager testResultManager = ServiceLocator.getTestResultManager();
        ServiceRegistration<ITestResultManager> testReg = 
            context.registerService(ITestResultManager.class, testResultManager, null);
        serviceRegistrations.add(testReg);
        
        System.out.println("WPLoadCompare UI services registered successfully");
    }
    
    /**
     * Unregisters all OSGi services.
     */
    private void unregisterServices() {
        // OSGi throws IllegalStateException for a registration that is already unregistered. It is
        // ignored so the remaining registrations still get released.
        for (ServiceRegistration<?> registration : serviceRegistrations) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // Service already unregistered
            }
        }
        // Emptied so that a later start() does not try to unregister old registrations.
        serviceRegistrations.clear();
        System.out.println("WPLoadCompare UI services unregistered");
    }
    
    /**
     * Initializes default preferences for the application.
     */
    private void initializeDefaultPreferences() {
        // This sets only the default. A value the user has stored still takes precedence.
        getPreferenceStore().setDefault("ui.showAboutOnStartup", true);
        System.out.println("WPLoadCompare UI default preferences initialized");
    }

}
