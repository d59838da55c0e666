package com.peltanor.loadcompare.report.api;

import java.util.Map;

/**
 * Interface for GUI actions triggered by report content.
 * 
 * It represents an action that should be executed in the GUI context,
 * typically triggered by user interactions with report elements.
 */
public interface IGuiAction {
    
    /**
     * Get the command identifier for this action.
     * @return the command identifier
     */
    String getCommand();
    
    /**
     * Get the parameters for this action.
     * @return the parameters as a map
     */
    Map<String, String> getParameters();
    
    /**
     * Get a parameter value by name.
     * @param name the parameter name
     * @return the parameter value, or null if not found
     */
    String getParameter(String name);
}
