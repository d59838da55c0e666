/*
 * Builds the workbench window's menu bar in two steps that the workbench calls in order.
 * makeActions creates the Quit and Preferences actions for the window and keeps them in fields.
 * fillMenuBar then places those actions at the bottom of the File and Window menus, below each
 * menu's additions marker. Contributed top-level menus go into a marker on the bar that sits
 * between Window and Help.
 */
package com.peltanor.loadcompare.ui;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * This action bar advisor builds the main menu bar: File, Window and Help menus
 * (ids "file", "window" and "help"), each with an "additions" group, and an
 * "additions" group on the menu bar itself, so that menu contributions from
 * plugin.xml (menu:file?after=additions, menu:org.eclipse.ui.main.menu?after=additions
 * and so on) have their places.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /**
     * Both action fields stay null until makeActions has run, and fillMenuBar reads them.
     */
    private IWorkbenchAction exitAction;
    private IWorkbenchAction preferencesAction;

    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    @Override
    protected void makeActions(IWorkbenchWindow window) {
        // Registered so that the workbench disposes them with the window
        exitAction = ActionFactory.QUIT.create(window);
        register(exitAction);

        preferencesAction = ActionFactory.PREFERENCES.create(window);
        register(preferencesAction);
    }

    @Override
    protected void fillMenuBar(IMenuManager menuBar) {
        MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
        fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        // The separator keeps items contributed to the additions group apart from Exit, which
        // stays last in the menu.
        fileMenu.add(new Separator());
        fileMenu.add(exitAction);

        MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
        windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        // The same layout as File: contributions first, then a separator, then Preferences at the
        // bottom.
        windowMenu.add(new Separator());
        windowMenu.add(preferencesAction);

        MenuManager helpMenu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP);
        helpMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

        // Contributions placed after "additions" on the menu bar land between Window and Help
        menuBar.add(fileMenu);
        menuBar.add(windowMenu);
        // The order of adds is the order on the bar, so this marker must sit after Window and
        // before Help.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        menuBar.add(helpMenu);
    }
}
