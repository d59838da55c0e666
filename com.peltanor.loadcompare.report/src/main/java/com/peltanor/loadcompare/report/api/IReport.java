package com.peltanor.loadcompare.report.api;

import java.awt.Dimension;
import java.util.List;

/**
 * the interface encapsulating a report.
 * A report simply is a list of 0..n subsections, each of which itself can be a sub-report.
 * Each report initially has a header and footer section.
 * A report can be rendered using a template engine.
 */
public interface IReport {

    /**
     * Set the internal report ID (which is handed out by the ReportManager).
     *
     * @param id the numeric ID that uniquely identifies this report (during the JVM's lifetime)
     */
    void setId(int id);

    /**
     * Get the internal report ID (which is handed out by the ReportManager).
     *
     * @return the numeric ID that uniquely identifies this report (during the JVM's lifetime)
     */
    int getId();

    /**
     * The URL to the report's first section (which can then be rendered using a template engine).
     * This method must only be called after the section has been set into the manager.
     *
     * @return the URL to the first page.
     */
    String getURL();

    /**
     * The human-readable name of the report.
     *
     * @return the report's name
     */
    String getName();

    /**
     * The report's resource manager.
     *
     * @return the report's resource manager
     */
    IReportResourceManager getResourceManager();

    /**
     * Get the GUI event listener for handling report events.
     * @return the GUI event listener, or null if none is set
     */
    IReportGuiEventListener getGuiEventListener();

    /**
     * Set the GUI event listener for handling report events.
     * @param listener the GUI event listener
     */
    void setGuiEventListener(IReportGuiEventListener listener);

    /**
     * Get the default section for this report.
     *
     * @return the default section to show when loading the report, or null if no default
     */
    IReportSection getDefaultSection();

    /**
     * Get the report key that identifies the type of report.
     *
     * @return the report key
     */
    String getReportKey();

    /**
     * Get the index of all sections in this report.
     *
     * @return the report index
     */
    IReportIndex getIndex();

    /**
     * The report's default chart size.
     *
     * @return the default size with which charts are drawn as images.
     */
    Dimension getDefaultChartSize();

    /**
     * Get a unique identifier for this report.
     *
     * @return the unique report ID
     */
    String getID();
    
    /**
     * Get the description of this report.
     * 
     * @return the report description
     */
    String getDescription();
    
    /**
     * Get the timestamp when this report was created.
     * 
     * @return the creation timestamp
     */
    long getCreationTime();
    
    /**
     * Get the timestamp when this report was last generated.
     * 
     * @return the generation timestamp
     */
    long getGenerationTime();
    
    /**
     * Get the root section of this report.
     * 
     * @return the root section
     */
    IReportSection getRootSection();
    
    /**
     * Get the shared data provider for this report.
     * 
     * @return the shared data provider
     */
    IReportDataProvider getDataProvider();
    
    /**
     * Get all external resources associated with this report.
     * 
     * @return the list of external resources
     */
    List<IReportResource> getExternalResources();
}
