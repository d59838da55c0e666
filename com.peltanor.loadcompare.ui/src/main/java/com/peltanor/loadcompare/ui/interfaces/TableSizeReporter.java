package com.peltanor.loadcompare.ui.interfaces;

/**
 * Interface for components that can report their size requirements to containers.
 */
public interface TableSizeReporter {
    /**
     * Called to report the size requirements of the component.
     * 
     * @param minWidth The width required by the component
     * @param minHeight The height required by the component
     */
    void reportTableSizeRequirement(int minWidth, int minHeight);
}
