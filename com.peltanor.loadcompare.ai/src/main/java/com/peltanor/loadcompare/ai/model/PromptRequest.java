package com.peltanor.loadcompare.ai.model;

import java.util.List;

/**
 * Represents a request to generate an AI analysis prompt.
 * This class encapsulates all the necessary information to build a prompt
 * for AI-powered load test analysis.
 */
public class PromptRequest {
    
    private final List<Object> testResults;
    private final AnalysisType analysisType;
    private final String customPromptText;
    
    /**
     * Constructor for PromptRequest.
     * 
     * @param testResults List of test results to analyze
     * @param analysisType The type of analysis to perform (FRONTEND or BACKEND)
     * @param customPromptText Optional custom text for the prompt
     * @throws IllegalArgumentException if testResults is null or empty, or if analysisType is null
     */
    public PromptRequest(List<Object> testResults, AnalysisType analysisType, String customPromptText) {
        // At least one test result is required to build a prompt.
        if (testResults == null || testResults.isEmpty()) {
            throw new IllegalArgumentException("Test results cannot be null or empty");
        }
        if (analysisType == null) {
            throw new IllegalArgumentException("Analysis type cannot be null");
        }
        
        // The caller's list is kept, not copied. Later changes to it show up here and through
        // getTestResults.
        this.testResults = testResults;
        this.analysisType = analysisType;
        // May be null or blank. Use hasCustomText to test for usable text.
        this.customPromptText = customPromptText;
    }
    
    /**
     * Returns the list of test results to be analyzed.
     * 
     * @return The test results
     */
    public List<Object> getTestResults() {
        return testResults;
    }
    
    /**
     * Returns the analysis type for the prompt.
     * 
     * @return The analysis type (FRONTEND or BACKEND)
     */
    public AnalysisType getAnalysisType() {
        return analysisType;
    }
    
    /**
     * Returns the custom prompt text if provided.
     * 
     * @return The custom text or null if not provided
     */
    public String getCustomPromptText() {
        return customPromptText;
    }
    
    /**
     * Checks if this request has custom prompt text.
     * 
     * @return true if custom text is present and not empty, false otherwise
     */
    public boolean hasCustomText() {
        // Whitespace-only text counts as absent.
        return customPromptText != null && !customPromptText.trim().isEmpty();
    }
}
