package com.peltanor.loadcompare.ui.handlers;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.ui.helpers.MetricsExtractionHelper;
import com.peltanor.loadcompare.ui.model.SimpleTreeNode;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for clearing sample data from the application.
 * Removes sample WPT files and configuration from the user's system.
 */
public class ClearSampleDataHandler extends AbstractHandler {
    
    private static final Logger logger = Logger.getLogger(ClearSampleDataHandler.class.getName());
    /**
     * The sample folder lives directly under the user's home directory. Both the existence check
     * and the deletion use this path.
     */
    private static final String SAMPLES_DIR_NAME = "WPLoadCompare-Samples";
    
    /**
     * The order is existence check, then confirmation, then deletion. An IOException is shown to
     * the user; any other exception is wrapped in ExecutionException.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);
        
        try {
            Path samplesDir = getSamplesDirectory();
            
            // A missing folder is reported before the user is asked anything.
            if (!Files.exists(samplesDir)) {
                showInfoDialog(shell, "No sample data found to clear.");
                return null;
            }
            
            // Confirm with user before deleting
            if (!confirmClearSampleData(shell)) {
                return null;
            }
            
            // Delete the sample directory
            if (deleteSampleDirectory(samplesDir)) {
                // Refresh the test selection view
                refreshTestSelectionView(event, samplesDir);
                
                // Remove sample config from recent repositories
                removeSampleConfigFromRecent(samplesDir);
                
                showSuccessDialog(shell);
            } else {
                showErrorDialog(shell, "Sample directory was already deleted or does not exist.");
            }
            
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to delete sample data", e);
            showErrorDialog(shell, "Failed to delete sample data: " + e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected error clearing sample data", e);
            throw new ExecutionException("Error clearing sample data", e);
        }
        
        return null;
    }
    
    /**
     * Get the samples directory path
     */
    private Path getSamplesDirectory() {
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, SAMPLES_DIR_NAME);
    }
    
    /**
     * Delete the sample directory and all its contents
     * @return true if deletion was successful, false if directory didn't exist
     */
    private boolean deleteSampleDirectory(Path samplesDir) throws IOException {
        if (!Files.exists(samplesDir)) {
            return false; // Directory doesn't exist
        }
        
        // Recursively delete all files and directories
        Files.walkFileTree(samplesDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            
            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A non-null exc means the directory could not be fully listed. Rethrowing aborts
                // the walk instead of attempting to delete a directory that may still hold
                // entries.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        
        logger.log(Level.INFO, "Successfully deleted sample data directory: " + samplesDir);
        return true;
    }
    
    /**
     * Show confirmation dialog to user
     */
    private boolean confirmClearSampleData(Shell shell) {
        // With no usable shell this returns false, which counts as "no", so nothing is deleted
        // without a visible confirmation.
        if (shell == null || shell.isDisposed()) {
            return false; // Cannot show dialog
        }
        return MessageDialog.openQuestion(shell,
            "Clear Sample Data",
            "Are you sure you want to delete all sample test data?\n\n" +
            "This will remove:\n" +
            "- All sample WPT files\n" +
            "- Sample configuration\n" +
            "- Any modifications you made to samples\n\n" +
            "This action cannot be undone.");
    }
    
    /**
     * Show success message
     */
    private void showSuccessDialog(Shell shell) {
        if (shell == null || shell.isDisposed()) {
            return; // Cannot show dialog
        }
        MessageDialog.openInformation(shell,
            "Sample Data Cleared",
            "Sample data has been successfully removed.\n\n" +
            "The sample WPT files and configuration have been deleted.\n\n" +
            "You can now add your own test repositories.");
    }
    
    /**
     * Show info message
     */
    private void showInfoDialog(Shell shell, String message) {
        if (shell == null || shell.isDisposed()) {
            return; // Cannot show dialog
        }
        MessageDialog.openInformation(shell, "Clear Sample Data", message);
    }
    
    /**
     * Show error message
     */
    private void showErrorDialog(Shell shell, String errorMessage) {
        // With no shell the message is dropped without logging. The IOException path in execute
        // logs on its own.
        if (shell == null || shell.isDisposed()) {
            return; // Cannot show dialog
        }
        logger.log(Level.WARNING, "Error clearing sample data: " + errorMessage);
        MessageDialog.openError(shell, "Error Clearing Sample Data",
            "Failed to clear sample data:\n\n" + errorMessage);
    }
    
    /**
     * Refresh the test selection view to remove sample data entries
     */
    private void refreshTestSelectionView(ExecutionEvent event, Path samplesDir) {
        // The view closes each repository whose file was in the deleted folder, which also takes
        // its results out of the table and the charts. Without a window or view there is nothing
        // to refresh.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        IViewPart viewPart = window == null ? null : window.getActivePage().findView(SimpleTestSelectionView.ID);
        if (viewPart instanceof SimpleTestSelectionView view) {
            @SuppressWarnings("unchecked")
            List<SimpleTreeNode> roots = (List<SimpleTreeNode>) view.getTreeViewer().getInput();
            for (SimpleTreeNode repository : new ArrayList<>(roots)) {
                String path = MetricsExtractionHelper.extractRepositoryPath(repository);
                if (path != null && Paths.get(path).toAbsolutePath().startsWith(samplesDir.toAbsolutePath())) {
                    view.closeRepository(repository);
                }
            }
        }
    }
    
    /**
     * Remove sample configuration from recent repositories
     */
    private void removeSampleConfigFromRecent(Path samplesDir) {
        // Every recent entry in the deleted folder goes, the sample configuration among them.
        ConfigurationService configService = ConfigurationService.getInstance();
        List<String> recent = configService.getRecentConfigurations();
        recent.removeIf(path -> Paths.get(path).toAbsolutePath().startsWith(samplesDir.toAbsolutePath()));
        configService.updateRecentConfigurations(recent);
    }
}
