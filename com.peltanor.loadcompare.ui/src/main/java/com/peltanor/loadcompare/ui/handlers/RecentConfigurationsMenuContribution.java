/*
 * Supplies the recent-configurations submenu as a dynamic JFace contribution item. fill builds one
 * numbered push item for each recorded configuration file that still exists, and choosing an item
 * loads that path into the test selection view. The list is read from ConfigurationService each
 * time fill runs. Disabled placeholder items appear for an empty list, an all-missing list or an
 * error.
 */
package com.peltanor.loadcompare.ui.handlers;

import com.peltanor.loadcompare.core.service.ConfigurationService;
import com.peltanor.loadcompare.ui.views.SimpleTestSelectionView;

import java.io.File;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Contribution item that dynamically creates the Recent Configurations submenu
 */
public class RecentConfigurationsMenuContribution extends ContributionItem {
    
    @Override
    public void fill(Menu menu, int index) {
        // MenuItem(menu, SWT.PUSH) appends at the end of the menu, so the index argument passed to
        // fill is not used.
        try {
            ConfigurationService configService = ConfigurationService.getInstance();
            List<String> recentConfigs = configService.getRecentConfigurations();
            
            if (recentConfigs.isEmpty()) {
                MenuItem noItems = new MenuItem(menu, SWT.PUSH);
                noItems.setText("(No recent configurations)");
                noItems.setEnabled(false);
                return;
            }
            
            // Counts only files that exist, so the numbering has no gaps. If the first of three
            // recorded files is missing, the other two show as 1 and 2.
            int itemIndex = 1;
            for (final String configPath : recentConfigs) {
                File configFile = new File(configPath);
                
                // Skip if file doesn't exist anymore
                if (!configFile.exists()) {
                    continue;
                }
                
                MenuItem item = new MenuItem(menu, SWT.PUSH);
                
                // Create a display name that's user-friendly
                String displayName = itemIndex + ". " + configFile.getName();
                
                // The label shows just the file name; the full path reaches the listener through
                // the captured configPath.
                item.setText(displayName);
                
                item.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The window and view are resolved when the item is chosen, not when the
                        // menu is built. The view is found by id whatever part is active. If the
                        // window, page or view is missing, the click does nothing.
                        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        if (window != null && window.getActivePage() != null) {
                            IViewPart viewPart = window.getActivePage().findView("com.peltanor.loadcompare.ui.views.SimpleTestSelectionView");
                            if (viewPart instanceof SimpleTestSelectionView) {
                                SimpleTestSelectionView view = (SimpleTestSelectionView) viewPart;
                                view.loadConfigurationFromMenu(configPath);
                            }
                        }
                    }
                });
                
                itemIndex++;
            }
            
            // itemIndex still at 1 means every recorded file was missing.
            if (itemIndex == 1) {
                // All files in the list were missing
                MenuItem noItems = new MenuItem(menu, SWT.PUSH);
                noItems.setText("(All recent files are missing)");
                noItems.setEnabled(false);
            }
            
        } catch (Exception e) {
            // Items added before the failure remain, and a disabled error item explains the
            // problem inside the menu.
            System.err.println("Error filling recent configurations menu: " + e.getMessage());
            e.printStackTrace();
            
            // Add error item
            MenuItem errorItem = new MenuItem(menu, SWT.PUSH);
            errorItem.setText("(Error loading recent configurations)");
            errorItem.setEnabled(false);
        }
    }
    
    @Override
    public boolean isDynamic() {
        // Returning true marks the item as dynamic, so the menu manager calls fill again when the
        // menu is rebuilt instead of reusing the first result. This keeps the list and the
        // missing-file filtering current.
        return true;
    }
}
