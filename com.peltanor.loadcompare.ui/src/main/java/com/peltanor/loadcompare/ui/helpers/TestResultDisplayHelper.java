package com.peltanor.loadcompare.ui.helpers;

import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.adapters.TestResultAdapter;
import com.peltanor.loadcompare.ui.model.TestResult;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Helper class for getting test result display names.
 * Centralizes the logic for getting user-customized names vs original names.
 */
public class TestResultDisplayHelper {
    
    private static final Logger logger = Logger.getLogger(TestResultDisplayHelper.class.getName());
    /**
     * Filled lazily on first use. A null lookup result is not cached, so the lookup is retried on
     * every call until a service is found.
     */
    private static ITestResultNameService nameService;
    
    /**
     * Only static methods; the private constructor prevents instances.
     */
    private TestResultDisplayHelper() {
        // Utility class
    }
    
    /**
     * Get the display name for a UI test result.
     * Uses the configured name service to get user-customized names.
     * 
     * @param uiTestResult The UI TestResult
     * @return The display name (custom if available, otherwise original)
     */
    public static String getDisplayName(TestResult uiTestResult) {
        // A null result gets this placeholder without consulting the service or adding the sample
        // prefix.
        if (uiTestResult == null) {
            return "<unknown>";
        }
        
        // First get the name service if we don't have it yet
        if (nameService == null) {
            nameService = getNameService();
        }
        
        String displayName = null;
        
        // Try to get custom name from service
        if (nameService != null) {
            // Any failure building the core model or querying the service is logged at FINE only,
            // and the original name is used instead.
            try {
                // Create core model object for the service
                com.peltanor.loadcompare.core.model.TestResult coreResult = 
                    TestResultAdapter.toMinimalCoreModel(uiTestResult);
                
                if (coreResult != null) {
                    displayName = nameService.getDisplayName(coreResult);
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Could not get custom name for test result", e);
            }
        }
        
        // If no custom name, use original name
        if (displayName == null || displayName.isEmpty()) {
            // An empty custom name counts as none. The result's own name is used, and "<unnamed>"
            // is used if that is also null.
            displayName = uiTestResult.getName();
            if (displayName == null) {
                displayName = "<unnamed>";
            }
        }
        
        // Add [SAMPLE] prefix if this is from the samples repository
        String repositoryPath = extractRepositoryPath(uiTestResult);
        // The prefix is added after the name is chosen, so custom names get it too;
        // addSamplePrefix keeps it from being doubled.
        if (isSampleRepository(repositoryPath)) {
            displayName = addSamplePrefix(displayName);
        }
        
        return displayName;
    }
    
    /**
     * Get the display name for a WPI test result with a known original name.
     * 
     * @param wpiResult The WPI test result object
     * @param originalName The original name of the test result
     * @return The display name (custom if available, otherwise original)
     */
    public static String getDisplayName(Object wpiResult, String originalName) {
        if (wpiResult == null) {
            return "<unknown>";
        }
        
        // First get the name service if we don't have it yet
        if (nameService == null) {
            nameService = getNameService();
        }
        
        String displayName = null;
        
        // Try to get custom name from service
        if (nameService != null && originalName != null) {
            // The service is only consulted when an original name is given, because the core model
            // is built from it.
            try {
                // Extract stable ID from the WPI result
                String uniqueId = TestResultIdentityHelper.extractStableId(wpiResult);
                
                // Create a minimal core model object for the service
                com.peltanor.loadcompare.core.model.TestResult coreResult = 
                    new com.peltanor.loadcompare.core.model.TestResult(
                        originalName,
                        uniqueId,
                        wpiResult
                    );
                
                displayName = nameService.getDisplayName(coreResult);
            } catch (Exception e) {
                logger.log(Level.FINE, "Could not get custom name for WPI result", e);
            }
        }
        
        // If no custom name, use original name
        if (displayName == null || displayName.isEmpty()) {
            // A null original name falls back to "<unnamed>" here, the same as for the UI
            // overload.
            displayName = originalName != null ? originalName : "<unnamed>";
        }
        
        // Add [SAMPLE] prefix if this is from the samples repository
        String repositoryPath = extractRepositoryPath(wpiResult);
        if (isSampleRepository(repositoryPath)) {
            displayName = addSamplePrefix(displayName);
        }
        
        return displayName;
    }
    
    /**
     * Get the test result name service from OSGi.
     */
    private static ITestResultNameService getNameService() {
        try {
            // Any exception from this chain, such as the plugin not being active, is caught below,
            // logged as WARNING, and turned into null.
            BundleContext context = Activator.getDefault().getBundle().getBundleContext();
            if (context == null) {
                return null;
            }
            
            ServiceReference<ITestResultNameService> serviceRef = 
                context.getServiceReference(ITestResultNameService.class);
            
            if (serviceRef == null) {
                return null;
            }
            
            ITestResultNameService service = context.getService(serviceRef);
            logger.log(Level.FINE, "Successfully obtained TestResultNameService");
            return service;
            
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get TestResultNameService", e);
            return null;
        }
    }
    
    /**
     * Check if this is from the samples repository.
     */
    private static boolean isSampleRepository(String repositoryPath) {
        // The marker may appear anywhere in the path, because this is a substring test and not a
        // match on the folder name.
        if (repositoryPath == null || repositoryPath.isEmpty()) {
            return false;
        }
        
        // Check for the special marker
        return repositoryPath.contains("WPLoadCompare-Samples");
    }
    
    /**
     * Extract the repository path from a test result object.
     */
    private static String extractRepositoryPath(Object testResult) {
        if (testResult == null) {
            return null;
        }
        
        // The inner catch handles reflection failures. This outer one covers the UI getter and the
        // core unwrap; both return null.
        try {
            // If it's a UI TestResult, use its method
            if (testResult instanceof TestResult) {
                return ((TestResult) testResult).getRepositoryPath();
            }
            
            // If it's a core TestResult, try to get WPI result
            if (testResult instanceof com.peltanor.loadcompare.core.model.TestResult) {
                // A core result is unwrapped to its WPI object. If that is null, reflection is
                // tried on the core object itself.
                Object wpiResult = ((com.peltanor.loadcompare.core.model.TestResult) testResult).getWpiTestResult();
                if (wpiResult != null) {
                    testResult = wpiResult;
                }
            }
            
            // Try to get repository from WPI result via reflection
            try {
                // Walks getRepository().getPath(). A null at either step gives null, and so does a
                // missing method.
                Method getRepoMethod = testResult.getClass().getMethod("getRepository");
                Object repo = getRepoMethod.invoke(testResult);
                if (repo == null) {
                    return null;
                }
                
                Method getPathMethod = repo.getClass().getMethod("getPath");
                Object path = getPathMethod.invoke(repo);
                return path != null ? path.toString() : null;
                
            } catch (Exception e) {
                logger.log(Level.FINE, "Could not extract repository path via reflection", e);
                return null;
            }
            
        } catch (Exception e) {
            logger.log(Level.FINE, "Could not extract repository path", e);
            return null;
        }
    }
    
    /**
     * Add [SAMPLE] prefix to a display name.
     */
    private static String addSamplePrefix(String displayName) {
        if (displayName == null) {
            // A null name yields the bare prefix with its trailing space.
            return "[SAMPLE] ";
        }
        
        // Don't add if already has the prefix
        if (displayName.startsWith("[SAMPLE] ")) {
            return displayName;
        }
        
        return "[SAMPLE] " + displayName;
    }
    
    /**
     * Clear the cached name service.
     */
    public static void clearCache() {
        // The next display-name call looks the service up again from the bundle context.
        nameService = null;
    }
}
