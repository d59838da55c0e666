/*
 * Declares read access to a grid of string cells with column headers, plus per-cell link targets
 * and per-cell and per-row style class names.
 */
package com.peltanor.loadcompare.report.api;

/**
 * API for providing table data to reports.
 */
public interface IReportTableProvider {
    
    int getRowCount();
    
    int getColumnCount();
    
    String getValue(int row, int column);
    
    String getColumnHeader(int column);
    
    boolean isLink(int row, int column);
    
    String getLink(int row, int column);
    
    String getCellClass(int row, int column);
    
    String getRowClass(int row);
}
