/*
 * Builds the items of a recent-configurations submenu from the list kept by ConfigurationService.
 * execute does nothing; the work happens in the static fillMenu, which the menu owner calls with
 * the menu to fill. Each recorded file that still exists becomes a numbered push item. Choosing an
 * item loads that path into the test selection view when that view is the active part. Disabled
 * placeholder items cover the empty, all-missing and error cases.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Handler for the Recent Configurations submenu
 * This handler populates the submenu with the list of recent configurations
 */
public class RecentConfigurationsHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Nothing to execute; the submenu is filled by fillMenu
        return null;
    }
    
    /**
     * Fills the given menu with recent configurations
     */
    public static void fillMenu(Menu menu, IWorkbenchWindow window) {
        // Items are only appended, and nothing here removes earlier ones, so a menu filled twice
        // without clearing would show duplicates.
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            List<String> recentConfigs = configService.getRecentConfigurations();
            
            // An empty list yields one disabled placeholder and returns. A null list would throw
            // on isEmpty and be reported by the catch below.
            if (recentConfigs.isEmpty()) {
                MenuItem noItems = new MenuItem(menu, SWT.PUSH);
                noItems.setText("(No recent configurations)");
                noItems.setEnabled(false);
                return;
            }
            
            // index counts only files that still exist, so the labels stay consecutive. With
            // [a.xml missing, b.xml, c.xml], the items read "1. b.xml" and "2. c.xml".
            int index = 1;
            for (final String configPath : recentConfigs) {
                // Existence is checked each time the menu is filled. A file deleted since it was
                // recorded drops out of the menu, but this code does not remove it from the
                // service.
                File configFile = new File(configPath);
                
                // Skip if file doesn't exist anymore
                if (!configFile.exists()) {
                    continue;
                }
                
                MenuItem item = new MenuItem(menu, SWT.PUSH);
                
                // Create a display name that's user-friendly
                String displayName = index + ". " + configFile.getName();
                
                // Only the file name is shown; the full path is stored as the item's data and is
                // also captured by the listener.
                item.setText(displayName);
                item.setData(configPath);
                
                item.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The active part is read at click time. If some other part is active,
                        // choosing the item does nothing.
                        IWorkbenchPart activePart = window.getActivePage().getActivePart();
                        if (activePart instanceof SimpleTestSelectionView) {
                            SimpleTestSelectionView view = (SimpleTestSelectionView) activePart;
                            view.loadConfigurationFromMenu(configPath);
                        }
                    }
                });
                
                index++;
            }
            
            // index still at 1 means the loop added no item, so every listed file was missing.
            if (index == 1) {
                // All files in the list were missing
                MenuItem noItems = new MenuItem(menu, SWT.PUSH);
                noItems.setText("(All recent files are missing)");
                noItems.setEnabled(false);
            }
            
        } catch (Exception e) {
            // Items added before the failure stay in place, and a disabled error item is appended,
            // so the problem shows up in the menu as well as on standard error.
            System.err.println("Error filling recent configurations menu: " + e.getMessage());
            e.printStackTrace();
            
            // Add error item
            MenuItem errorItem = new MenuItem(menu, SWT.PUSH);
            errorItem.setText("(Error loading recent configurations)");
            errorItem.setEnabled(false);
        }
    }
}
