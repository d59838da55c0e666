package com.peltanor.loadcompare.ui.components;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;

/**
 * IChartTabComponent - Interface for chart tab components.
 * Provides contract for managing chart tabs.
 */
public interface IChartTabComponent {
    
    /**
     * Creates the chart tabs in the specified parent composite.
     * 
     * @param parent The parent composite
     */
    void createChartTabs(Composite parent);
    
    /**
     * Updates all charts with the provided test results and repository states.
     * 
     * @param selectedResults The list of selected test results
     * @param repositoryEnabledStates Map of repository paths to their enabled states
     */
    void updateAllCharts(List<Object> selectedResults, 
                        Map<String, Boolean> repositoryEnabledStates);
    
    /**
     * Gets the tab folder for external access.
     * 
     * @return The CTabFolder or null if not created yet
     */
    CTabFolder getTabFolder();
    
    /**
     * Disposes of all resources.
     */
    void dispose();
}
