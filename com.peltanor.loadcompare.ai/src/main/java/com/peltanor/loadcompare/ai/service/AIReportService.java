package com.peltanor.loadcompare.ai.service;

import com.peltanor.loadcompare.ai.model.AnalysisType;

import java.util.List;

/**
 * Interface for AI-powered report analysis services.
 * Implementations provide AI analysis of WPI reports using various AI providers.
 */
public interface AIReportService {
    
    /**
     * Analyze a single WPI result and return a comprehensive analysis.
     * 
     * @param wpiResult The WPI result object to analyze
     * @return AI analysis including findings, issues, and recommendations
     */
    String analyzeWpiResult(Object wpiResult);

    /**
     * Analyze a single WPI result with test context and return a comprehensive analysis.
     *
     * @param wpiResult The WPI result object to analyze
     * @param testName The test name for context-aware analysis
     * @return AI analysis including findings, issues, and recommendations
     */
    String analyzeWpiResult(Object wpiResult, String testName);

    /**
     * Analyze a single WPI result with test context and analysis type.
     *
     * @param wpiResult The WPI result object to analyze
     * @param testName The test name for context-aware analysis
     * @param analysisType The type of analysis to perform
     * @return AI analysis formatted according to the specified type
     */
    String analyzeWpiResult(Object wpiResult, String testName, AnalysisType analysisType);
    
    /**
     * Analyze multiple WPI results and return a comparative analysis.
     * 
     * @param wpiResults List of WPI result objects to compare
     * @return AI analysis including comparisons, trends, and recommendations
     */
    String analyzeWpiResultComparison(List<Object> wpiResults);

    /**
     * Analyze multiple WPI results with test context and return a comparative analysis.
     *
     * @param wpiResults List of WPI result objects to compare
     * @param testName The test name for context-aware analysis
     * @return AI analysis including comparisons, trends, and recommendations
     */
    String analyzeWpiResultComparison(List<Object> wpiResults, String testName);

    /**
     * Analyze multiple WPI results with test context and analysis type.
     *
     * @param wpiResults List of WPI result objects to compare
     * @param testName The test name for context-aware analysis
     * @param analysisType The type of analysis to perform
     * @return AI analysis formatted according to the specified type
     */
    String analyzeWpiResultComparison(List<Object> wpiResults, String testName, AnalysisType analysisType);
    
    /**
     * Check if the AI service is available and properly configured.
     * 
     * @return true if the service is ready to use, false otherwise
     */
    boolean isServiceAvailable();
}
