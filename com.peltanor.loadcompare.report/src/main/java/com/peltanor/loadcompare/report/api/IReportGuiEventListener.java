package com.peltanor.loadcompare.report.api;

/**
 * Interface for GUI event handling from reports.
 */
public interface IReportGuiEventListener {
    
    void helpRequested(String helpContext);
    
    void handleGuiAction(IGuiAction action);
    
    /**
     * Takes any Throwable, so errors as well as exceptions arrive here.
     */
    void reportGenerationError(Throwable error);
}
