package com.peltanor.loadcompare.ui.providers;

import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.helpers.TestResultDisplayHelper;
import com.peltanor.loadcompare.ui.model.RepositoryData;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Label provider for the repository tree view.
 * 
 * <p>Provides labels for tree nodes based on their type:</p>
 * <ul>
 *   <li>Repository nodes - shows repository name</li>
 *   <li>Load profile nodes - shows profile name</li>
 *   <li>Test result nodes - shows test name with custom name support</li>
 * </ul>
 * 
 * <p>Test results with a custom display name are shown with that name
 * and their start time.</p>
 */
public class TreeLabelProvider extends CellLabelProvider {
    
    private static final Logger logger = Logger.getLogger(TreeLabelProvider.class.getName());

    private ITestResultNameService nameService;
    
    /**
     * Creates a new TreeLabelProvider and obtains the TestResultNameService from OSGi.
     */
    public TreeLabelProvider() {
        // Try to get the TestResultNameService from OSGi
        initializeNameService();
    }
    
    /**
     * Initialize the name service from OSGi service registry.
     */
    private void initializeNameService() {
        // Any failure is logged and swallowed, so the provider is still built and nameService
        // stays null.
        try {
            // Get the bundle context from the Activator
            BundleContext context = 
                Activator.getDefault().getBundle().getBundleContext();
            
            // The context is null when the bundle is not started, and nameService then stays null.
            if (context != null) {
                // Get the service reference
                ServiceReference<ITestResultNameService> serviceRef = 
                    context.getServiceReference(ITestResultNameService.class);
                
                // If no service is registered, nameService stays null and nothing is logged.
                if (serviceRef != null) {
                    nameService = context.getService(serviceRef);
                    logger.info("Successfully obtained TestResultNameService");
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get TestResultNameService", e);
        }
    }
    
    @Override
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        
        // Elements that are not SimpleTreeNode get no text set at all.
        if (element instanceof SimpleTreeNode) {
            SimpleTreeNode node = (SimpleTreeNode) element;
            
            // Check if this is a test result node
            if (node.isTestResult() && node.getData() != null) {
                try {
                    Object wpiResult = node.getData();
                    
                    // Get the test result name
                    String actualName = extractTestResultName(wpiResult);
                    
                    // Use the centralized display helper
                    String displayName = TestResultDisplayHelper.getDisplayName(wpiResult, actualName);
                    
                    // If the display name is different from the actual name, it has a custom name
                    if (!displayName.equals(actualName)) {
                        // Get start time for display
                        String startTime = extractStartTime(wpiResult);
                        // An empty start time becomes "no time", so a custom-named node always
                        // gets a bracketed suffix.
                        String formattedTime = formatStartTime(startTime);
                        
                        // Display format: Custom Name (start time)
                        cell.setText("\ud83d\udd2c " + displayName + " (" + formattedTime + ")");
                    } else {
                        // No custom name - display as before
                        cell.setText(node.getName());
                    }
                } catch (Exception e) {
                    // Any failure, including a null display name, shows the plain node name.
                    logger.log(Level.FINE, "Could not get custom name for test result", e);
                    // Fall back to original name
                    cell.setText(node.getName());
                }
            } else {
                // For repository and load profile nodes, use the default name
                cell.setText(node.getName());
            }
        }
    }
    
    /**
     * Extract the test result name from a WPI test result object.
     * Uses reflection to avoid compile-time dependency on WPI classes.
     * 
     * @param wpiResult The WPI test result object
     * @return The test result name, or "Unknown" if it cannot be extracted
     */
    private String extractTestResultName(Object wpiResult) {
        try {
            // Use reflection to call getName() method
            Method getName = wpiResult.getClass().getMethod("getName");
            Object result = getName.invoke(wpiResult);
            return result != null ? result.toString() : "Unknown";
        } catch (Exception e) {
            logger.log(Level.FINE, "Could not extract name from WPI result", e);
            return "Unknown";
        }
    }
    
    /**
     * Extract a unique ID from a WPI test result object.
     * Uses a combination of name and start time.
     * 
     * @param wpiResult The WPI test result object
     * @return A unique identifier for the test result
     */
    private String extractUniqueId(Object wpiResult) {
        try {
            String name = extractTestResultName(wpiResult);
            String startTime = extractStartTime(wpiResult);
            // Combine name and start time to create a unique ID
            return name + "_" + startTime;
        } catch (Exception e) {
            return extractTestResultName(wpiResult);
        }
    }
    
    /**
     * Extract the start time from a WPI test result object.
     * 
     * @param wpiResult The WPI test result object
     * @return The start time as a string, or empty string if not available
     */
    private String extractStartTime(Object wpiResult) {
        try {
            // Use reflection to call getStartTime() method
            Method getStartTime = wpiResult.getClass().getMethod("getStartTime");
            Object result = getStartTime.invoke(wpiResult);
            // A null start time becomes an empty string, which formatStartTime turns into "no
            // time".
            return result != null ? result.toString() : "";
        } catch (Exception e) {
            logger.log(Level.FINE, "Could not extract start time from WPI result", e);
            return "";
        }
    }
    
    /**
     * Format the start time for display.
     * 
     * @param startTime The start time to format
     * @return Formatted time string in "MMM dd HH:mm" form, or "no time" if empty
     */
    private String formatStartTime(String startTime) {
        if (startTime == null || startTime.isEmpty()) {
            return "no time";
        }
        
        // SimpleDateFormat is not thread-safe, so a new instance is built for each call. The
        // output uses the default locale and time zone.
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd HH:mm");
        
        try {
            // First try to parse as epoch time (milliseconds)
            long timestamp = Long.parseLong(startTime);
            Date date = new Date(timestamp);
            return outputFormat.format(date);
        } catch (NumberFormatException nfe) {
            // If it's not a number, try parsing as date string (fallback)
            try {
                // Expects text like "yyyy-MM-dd HH:mm:ss". parse ignores any trailing text after a
                // match.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = inputFormat.parse(startTime);
                return outputFormat.format(date);
            } catch (Exception e) {
                // If all parsing fails, return characters 5 to 16 of a long string
                if (startTime.length() > 16) {
                    // The length check keeps substring(5, 16) in bounds. Strings of 16 characters
                    // or fewer fall through and are returned unchanged.
                    return startTime.substring(5, 16);
                }
            }
        }
        
        // Fallback: return the original string
        return startTime;
    }
    
    @Override
    public String getToolTipText(Object element) {
        if (element instanceof SimpleTreeNode) {
            SimpleTreeNode node = (SimpleTreeNode) element;
            
            // Get the repository node (walk up to the root)
            SimpleTreeNode repoNode = node;
            // The repository data is expected on the root node, so the walk always goes all the
            // way up.
            while (repoNode.getParent() != null) {
                repoNode = repoNode.getParent();
            }
            
            // Add repository path to tooltip
            if (repoNode.getData() instanceof RepositoryData) {
                RepositoryData repoData = (RepositoryData) repoNode.getData();
                String filePath = repoData.getFilePath();
                
                // Identity check: only the root node itself is labelled as the repository.
                if (node == repoNode) {
                    return "Repository: " + filePath;
                } else if (node.isTestResult()) {
                    return "Test: " + node.getName() + "\nRepository: " + filePath;
                } else {
                    // Every other non-test node is labelled as a load profile.
                    return "Load Profile: " + node.getName() + "\nRepository: " + filePath;
                }
            }
        }
        return null;
    }
}
