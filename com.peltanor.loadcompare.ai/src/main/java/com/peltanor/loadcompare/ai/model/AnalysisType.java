package com.peltanor.loadcompare.ai.model;

/**
 * Enumeration to distinguish types of performance analysis.
 * This enum determines which instruction prompt to load for AI analysis.
 */
public enum AnalysisType {
    /**
     * The second argument is the instruction file name returned by getPromptFileName.
     */
    FRONTEND("Front-end Analysis", "ai-analysis-prompt-front.md"),
    BACKEND("Back-end Analysis", "ai-analysis-prompt-back.md");

    private final String displayName;
    private final String promptFileName;

    AnalysisType(String displayName, String promptFileName) {
        this.displayName = displayName;
        this.promptFileName = promptFileName;
    }

    /**
     * Returns the human-readable display name for this analysis type.
     * 
     * @return The display name (e.g., "Front-end Analysis", "Back-end Analysis")
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the filename of the instruction markdown file for this analysis type.
     * 
     * @return The prompt file name (e.g., "ai-analysis-prompt-front.md")
     */
    public String getPromptFileName() {
        return promptFileName;
    }

    @Override
    public String toString() {
        // Returns the display name, so lists and labels show it. Use name() for the constant's
        // identifier.
        return displayName;
    }
}
