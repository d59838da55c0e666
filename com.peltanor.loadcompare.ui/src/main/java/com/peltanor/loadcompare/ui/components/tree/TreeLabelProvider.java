package com.peltanor.loadcompare.ui.components.tree;

import com.peltanor.loadcompare.core.service.ITestResultNameService;
import com.peltanor.loadcompare.ui.Activator;
import com.peltanor.loadcompare.ui.adapters.TestResultAdapter;
import com.peltanor.loadcompare.ui.model.LoadProfile;
import com.peltanor.loadcompare.ui.model.Repository;
import com.peltanor.loadcompare.ui.model.TestResult;
import com.peltanor.loadcompare.ui.model.TreeNode;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Label provider for the repository tree viewer.
 * Provides text labels and icons for tree items.
 */
public class TreeLabelProvider extends LabelProvider {

    private static final Logger logger = Logger.getLogger(TreeLabelProvider.class.getName());

    /**
     * Null when no bundle context exists or no service is registered, in which case plain result
     * names are shown. It is looked up once at construction, so a service registered later is not
     * used.
     */
    private ITestResultNameService nameService;

    // Icon images (set by the caller)
    private Image repositoryIcon;
    /**
     * Any icon left unset is null, and getImage then gives no image for that kind. Setting icons
     * after labels are drawn takes effect only when the viewer refreshes.
     */
    private Image profileIcon;
    private Image testResultIcon;
    private Image folderIcon;

    public TreeLabelProvider() {
        initializeNameService();
    }

    /**
     * Initialize the name service from the OSGi service registry.
     */
    private void initializeNameService() {
        // getBundleContext returns null when the bundle is not active.
        BundleContext context = Activator.getDefault().getBundle().getBundleContext();
        if (context != null) {
            ServiceReference<ITestResultNameService> serviceRef =
                context.getServiceReference(ITestResultNameService.class);
            if (serviceRef != null) {
                nameService = context.getService(serviceRef);
            }
        }
    }

    @Override
    public String getText(Object element) {
        if (element instanceof Repository) {
            Repository repo = (Repository) element;
            return repo.getName();
        }

        if (element instanceof LoadProfile) {
            LoadProfile profile = (LoadProfile) element;
            return profile.getName();
        }

        if (element instanceof TestResult) {
            TestResult uiTestResult = (TestResult) element;
            String displayName = getDisplayNameForTestResult(uiTestResult);
            String status = uiTestResult.getStatus();
            int userLevel = uiTestResult.getUserLevel();

            // Build display text with user level if available
            StringBuilder text = new StringBuilder(displayName);
            // A user level of zero or less is left out.
            if (userLevel > 0) {
                text.append(" (").append(userLevel).append(" users)");
            }

            // A null or empty status adds no " - " suffix.
            if (status != null && !status.isEmpty()) {
                text.append(" - ").append(status);
            }

            return text.toString();
        }

        if (element instanceof TreeNode) {
            TreeNode node = (TreeNode) element;
            return node.getName();
        }

        // A null element gives an empty label rather than the text "null".
        return element != null ? element.toString() : "";
    }

    /**
     * Gets the display name for a test result using the name service if available.
     *
     * @param uiTestResult the UI test result
     * @return the display name (custom if available, otherwise the result's name)
     */
    private String getDisplayNameForTestResult(TestResult uiTestResult) {
        // Any exception from the adapter or the service is logged and the plain name is used; a
        // null core model also falls back.
        if (nameService != null) {
            try {
                // Convert to core model for name service
                com.peltanor.loadcompare.core.model.TestResult coreTestResult =
                    TestResultAdapter.toMinimalCoreModel(uiTestResult);
                if (coreTestResult != null) {
                    return nameService.getDisplayName(coreTestResult);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to get custom name for test result", e);
            }
        }

        // Fallback to original name
        return uiTestResult.getName();
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof Repository) {
            return repositoryIcon;
        }

        if (element instanceof LoadProfile) {
            return profileIcon;
        }

        if (element instanceof TestResult) {
            return testResultIcon;
        }

        if (element instanceof TreeNode) {
            TreeNode node = (TreeNode) element;
            // The icon is chosen by node type; any type not listed gets no image.
            switch (node.getType()) {
                case REPOSITORY:
                    return repositoryIcon;
                case LOAD_PROFILE:
                    return profileIcon;
                case TEST_RESULT:
                    return testResultIcon;
                case FOLDER:
                    return folderIcon;
                default:
                    return null;
            }
        }

        return null;
    }

    /**
     * Sets the icon for repository nodes.
     *
     * @param icon repository icon
     */
    public void setRepositoryIcon(Image icon) {
        this.repositoryIcon = icon;
    }

    /**
     * Sets the icon for profile nodes.
     *
     * @param icon profile icon
     */
    public void setProfileIcon(Image icon) {
        this.profileIcon = icon;
    }

    /**
     * Sets the icon for test result nodes.
     *
     * @param icon test result icon
     */
    public void setTestResultIcon(Image icon) {
        this.testResultIcon = icon;
    }

    /**
     * Sets the icon for folder nodes.
     *
     * @param icon folder icon
     */
    public void setFolderIcon(Image icon) {
        this.folderIcon = icon;
    }

    @Override
    public void dispose() {
        // Icons are supplied by the caller and not disposed here
        super.dispose();
    }
}
