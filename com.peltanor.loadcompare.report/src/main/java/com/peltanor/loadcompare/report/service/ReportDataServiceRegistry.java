package com.peltanor.loadcompare.report.service;

import com.peltanor.reporting.api.IReportDataService;
import com.peltanor.reporting.api.mock.MockReportDataService;

/**
 * Registry to manage ReportDataService instances and provide the current active service
 * This allows the plugin to work with or without the WPI plugin being available
 *
 * Priority order:
 * 1. Registered service
 * 2. Mock service (fallback)
 */
public class ReportDataServiceRegistry {

    private static ReportDataServiceRegistry instance;
    private IReportDataService reportDataService;
    private boolean useMockService = true;

    private ReportDataServiceRegistry() {
        // Private constructor for singleton
    }

    public static synchronized ReportDataServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ReportDataServiceRegistry();
        }
        return instance;
    }

    /**
     * Get the current ReportDataService instance
     * Returns mock service if no WPI service is available
     * @return IReportDataService implementation (mock or real)
     */
    public IReportDataService getReportDataService() {
        // Both branches install a mock, so this never returns null. The else branch also sets the
        // flag back to true, so hasRealService() then reports false.
        if (reportDataService == null) {
            if (useMockService) {
                reportDataService = new MockReportDataService();
                System.out.println("ReportDataServiceRegistry: Using MockReportDataService");
            } else {
                System.out.println("ReportDataServiceRegistry: No WPI service available, using mock");
                reportDataService = new MockReportDataService();
                useMockService = true;
            }
        }
        return reportDataService;
    }

    /**
     * Set the ReportDataService instance
     * @param service IReportDataService implementation
     */
    public void setReportDataService(IReportDataService service) {
        this.reportDataService = service;
        // Passing null is accepted. With the flag false, the next getReportDataService() installs
        // a mock and sets the flag to true again.
        this.useMockService = false;
        System.out.println("ReportDataServiceRegistry: Service registered - " +
            (service != null ? service.getClass().getName() : "null"));
    }

    /**
     * Unset the ReportDataService instance
     */
    public void unsetReportDataService() {
        this.reportDataService = null;
        this.useMockService = true;
        System.out.println("ReportDataServiceRegistry: Service unregistered, falling back to mock");
    }

    /**
     * Check if we're using the real WPI service or mock
     * @return true if real service is available, false if using mock
     */
    public boolean hasRealService() {
        // Both checks are needed: after a null registration the flag is false but no service is
        // held.
        return reportDataService != null && !useMockService;
    }

    /**
     * Choose whether to use the mock service; choosing it drops the current service
     * @param useMock true to force mock service
     */
    public void setUseMockService(boolean useMock) {
        this.useMockService = useMock;
        if (useMock) {
            this.reportDataService = null;
        }
    }

    /**
     * Enable use of WPI adapter service
     */
    public void enableWPIAdapter() {
        // This drops any mock already held. If nothing is registered before the next
        // getReportDataService(), a new mock is created and the flag returns to true.
        this.useMockService = false;
        this.reportDataService = null;
    }

    /**
     * Check if we're using mock service
     * @return true if using mock service
     */
    public boolean isUsingMockService() {
        return useMockService;
    }
}
