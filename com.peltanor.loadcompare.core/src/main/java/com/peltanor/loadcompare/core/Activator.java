/*
 * Bundle lifecycle for the core plugin. start builds one instance of each core service and
 * publishes five of them in the OSGi service registry under their interfaces. It also stores
 * itself in a static field, so code outside OSGi can reach the same instances through getDefault
 * and the getters. stop reverses this: it first withdraws the registrations, then closes the
 * repositories, the report-data adapter and the comparison service, and finally clears the static
 * reference. Callers of getDefault must expect null before start and after stop.
 */
package com.peltanor.loadcompare.core;

import com.peltanor.loadcompare.core.adapter.WPIReportDataServiceImpl;
import com.peltanor.loadcompare.core.comparison.ComparisonService;
import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.core.service.IRepositoryManager;
import com.peltanor.loadcompare.core.service.ITestResultManager;
import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.core.service.RepositoryService;
import com.peltanor.loadcompare.core.service.impl.RepositoryManagerImpl;
import com.peltanor.loadcompare.core.service.impl.TestResultManagerImpl;
import com.peltanor.loadcompare.core.service.impl.TestResultNameService;
import com.peltanor.loadcompare.core.statistics.IStatisticsService;
import com.peltanor.loadcompare.core.statistics.StatisticsServiceImpl;
import com.peltanor.reporting.api.IReportDataService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private static final Logger logger = Logger.getLogger(Activator.class.getName());

    public static final String PLUGIN_ID = "com.peltanor.loadcompare.core";
    /**
     * Static so getDefault works from any class. It is set at the beginning of start and cleared
     * at the end of stop.
     */
    private static Activator plugin;
    private ComparisonService comparisonService;
    private RepositoryManagerImpl repositoryManager;
    private TestResultManagerImpl testResultManager;
    private WPIReportDataServiceImpl wpiReportDataService;
    private StatisticsServiceImpl statisticsService;
    private TestResultNameService testResultNameService;

    /**
     * Kept so stop can unregister each service. Each one is nulled after unregistering, so a
     * second stop call skips it.
     */
    private ServiceRegistration<IRepositoryManager> repositoryManagerRegistration;
    private ServiceRegistration<ITestResultManager> testResultManagerRegistration;
    private ServiceRegistration<IReportDataService> reportDataServiceRegistration;
    private ServiceRegistration<IStatisticsService> statisticsServiceRegistration;
    private ServiceRegistration<ITestResultNameService> testResultNameServiceRegistration;

    @Override
    public void start(BundleContext context) throws Exception {
        plugin = this;
        comparisonService = new ComparisonService();
        // Called for its side effect; the returned instance is not kept. stop reaches the same
        // singleton again through getInstance.
        RepositoryService.getInstance();

        ConfigurationService.getInstance();

        repositoryManager = new RepositoryManagerImpl();
        testResultManager = new TestResultManagerImpl();

        wpiReportDataService = new WPIReportDataServiceImpl();

        statisticsService = new StatisticsServiceImpl();

        testResultNameService = new TestResultNameService();

        // Registered with no service properties (null), so consumers look these services up by
        // interface alone. The concrete objects stay in fields, so the getters and stop work on
        // the same instances that were published.
        repositoryManagerRegistration = context.registerService(
                IRepositoryManager.class,
                repositoryManager,
                null);

        testResultManagerRegistration = context.registerService(
                ITestResultManager.class,
                testResultManager,
                null);

        reportDataServiceRegistration = context.registerService(
                IReportDataService.class,
                wpiReportDataService,
                null);

        statisticsServiceRegistration = context.registerService(
                IStatisticsService.class,
                statisticsService,
                null);

        testResultNameServiceRegistration = context.registerService(
                ITestResultNameService.class,
                testResultNameService,
                null);

        logger.info("WPLoadCompare Core: Registered OSGi services successfully (including WPI adapter, statistics service, and test result name service)");
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Registrations are withdrawn before any service is closed, so registry lookups stop
        // returning a service before its resources are released. The null checks let stop run
        // after a start that failed partway, or run a second time.
        if (repositoryManagerRegistration != null) {
            repositoryManagerRegistration.unregister();
            repositoryManagerRegistration = null;
        }
        if (testResultManagerRegistration != null) {
            testResultManagerRegistration.unregister();
            testResultManagerRegistration = null;
        }
        if (reportDataServiceRegistration != null) {
            reportDataServiceRegistration.unregister();
            reportDataServiceRegistration = null;
        }
        if (statisticsServiceRegistration != null) {
            statisticsServiceRegistration.unregister();
            statisticsServiceRegistration = null;
        }
        if (testResultNameServiceRegistration != null) {
            testResultNameServiceRegistration.unregister();
            testResultNameServiceRegistration = null;
        }

        // This close and the adapter close below each have their own try/catch that only logs. A
        // failure here therefore does not stop the steps that follow.
        if (repositoryManager != null) {
            try {
                repositoryManager.closeAllRepositories();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error closing repositories during shutdown: " + e.getMessage(), e);
            }
            repositoryManager = null;
        }

        // No close call is made for these two. Dropping the references makes their getters return
        // null after stop.
        testResultManager = null;

        statisticsService = null;

        if (wpiReportDataService != null) {
            try {
                wpiReportDataService.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error closing WPI adapter during shutdown: " + e.getMessage(), e);
            }
            wpiReportDataService = null;
        }

        if (comparisonService != null) {
            comparisonService.shutdown();
            comparisonService = null;
        }
        // Repositories held by the RepositoryService singleton are closed separately from the
        // manager's closeAllRepositories call above.
        try {
            RepositoryService.getInstance().closeAllRepositories();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error closing legacy repositories during shutdown: " + e.getMessage(), e);
        }

        // Cleared last, so getDefault still returns this instance while the shutdown steps run.
        plugin = null;
        logger.info("WPLoadCompare Core: Shutdown completed");
    }

    /**
     * Returns the running instance, or null when the bundle is not started.
     */
    public static Activator getDefault() {
        return plugin;
    }

    public ComparisonService getComparisonService() {
        return comparisonService;
    }

    /**
     * Returns the same object that start registered under IRepositoryManager, so direct callers
     * and service consumers share its state. Returns null after stop.
     */
    public IRepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public ITestResultManager getTestResultManager() {
        return testResultManager;
    }

    public IStatisticsService getStatisticsService() {
        return statisticsService;
    }

    public ITestResultNameService getTestResultNameService() {
        return testResultNameService;
    }
}
