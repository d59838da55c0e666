package com.peltanor.loadcompare.ai.service;

import com.peltanor.reporting.api.dto.AnalysisDataDTO;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for the Vertex AI Analysis Service
 * Provides AI-powered analysis of performance test results
 */
public interface IVertexAIAnalysisService {
	
	/**
	 * Generate AI analysis for a performance test result
	 * @param analysisData The analysis data to analyze
	 * @param testName The name of the test
	 * @return CompletableFuture with the analysis result as markdown
	 */
	CompletableFuture<String> generateAnalysis(AnalysisDataDTO analysisData, String testName);
	
	/**
	 * Generate AI analysis with a custom prompt
	 * @param analysisData The analysis data to analyze
	 * @param testName The name of the test
	 * @param customPrompt Custom prompt template to override default
	 * @return CompletableFuture with the analysis result as markdown
	 */
	CompletableFuture<String> generateAnalysis(AnalysisDataDTO analysisData, String testName, String customPrompt);
	
	/**
	 * Check if the AI analysis service is available and properly configured
	 * @return true if service is available, false otherwise
	 */
	boolean isServiceAvailable();
	
	/**
	 * Get the last analysis result for a test
	 * @param testName The name of the test
	 * @return The cached analysis result, or null if not available
	 */
	AnalysisResult getLastAnalysis(String testName);
	
	/**
	 * Data class for analysis results
	 */
	class AnalysisResult {
	    /**
	     * All three fields are final and assigned only in the constructor, so a result never
	     * changes once built.
	     */
	    private final String analysis;
	    private final long timestamp;
	    private final String testName;
	    
	    /**
	     * No argument is checked; null analysis text or test name is stored as given and returned
	     * by the getters. Declared inside an interface, this class is implicitly public and
	     * static.
	     */
	    public AnalysisResult(String analysis, long timestamp, String testName) {
	        this.analysis = analysis;
	        this.timestamp = timestamp;
	        this.testName = testName;
	    }
	    
	    public String getAnalysis() {
	        return analysis;
	    }
	    
	    public long getTimestamp() {
	        return timestamp;
	    }
	    
	    public String getTestName() {
	        return testName;
	    }
	}
}
