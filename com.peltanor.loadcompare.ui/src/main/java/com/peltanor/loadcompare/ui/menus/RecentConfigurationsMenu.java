/*
 * Exposes the recent-configurations submenu as a JFace contribution item, passing each fill
 * request to a RecentConfigurationsMenuContribution that is created once per menu instance.
 */
package com.peltanor.loadcompare.ui.menus;

import com.peltanor.loadcompare.ui.handlers.RecentConfigurationsMenuContribution;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.widgets.Menu;

/**
 * Menu contribution for recent configurations submenu.
 * Displays the list of recently opened configuration files.
 */
public class RecentConfigurationsMenu extends ContributionItem {
    
    private final RecentConfigurationsMenuContribution delegate;
    
    public RecentConfigurationsMenu() {
        this.delegate = new RecentConfigurationsMenuContribution();
    }
    
    @Override
    public void fill(Menu menu, int index) {
        delegate.fill(menu, index);
    }
    
    @Override
    public boolean isDynamic() {
        // Returning true marks the item as dynamic, so the enclosing menu manager refills it on
        // updates instead of treating its items as fixed.
        return true;
    }
}
