package com.peltanor.loadcompare.ai.model;

import com.peltanor.loadcompare.ai.config.AIContextFileManager;

import java.io.Serializable;

/**
 * Model class for storing AI prompt configuration settings.
 * Contains the custom prompt and related preferences for AI analysis.
 */
public class AIPromptConfiguration implements Serializable {
    
    /**
     * Bump this if the serialized field set changes, or older saved instances will fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Default prompt text for load testing analysis (fallback only).
     */
    public static final String DEFAULT_PROMPT = 
        "Please analyze this load test data and provide insights on:\n" +
        "- Performance bottlenecks and their likely causes\n" +
        "- Scalability concerns based on the trends\n" +
        "- Recommendations for optimization\n" +
        "- Any anomalies in the metrics\n\n" +
        "Focus on actionable recommendations that can improve system performance.";
    
    private String customPrompt;
    private String selectedTemplate;
    private boolean useCustomPrompt;
    
    /**
     * Default constructor.
     */
    public AIPromptConfiguration() {
        // customPrompt starts as DEFAULT_PROMPT, not null, so hasCustomPrompt returns true
        // whenever useCustomPrompt is set.
        this.customPrompt = DEFAULT_PROMPT;
        this.selectedTemplate = "default";
        // Enabled by default, so getEffectivePrompt consults the context file.
        this.useCustomPrompt = true;
    }
    
    /**
     * Constructor with custom prompt.
     * 
     * @param customPrompt The custom prompt text
     */
    public AIPromptConfiguration(String customPrompt) {
        // A null argument falls back to DEFAULT_PROMPT, but the template is still marked "custom".
        this.customPrompt = customPrompt != null ? customPrompt : DEFAULT_PROMPT;
        this.selectedTemplate = "custom";
        this.useCustomPrompt = true;
    }
    
    /**
     * Gets the effective prompt text to use for AI analysis.
     * Returns the content from the AI context file if available, otherwise the custom prompt, or
     * the default prompt when no custom prompt is set.
     * 
     * @return The prompt text to use
     */
    public String getEffectivePrompt() {
        // The result is the file text, the customPrompt field, DEFAULT_PROMPT, or "" when
        // disabled, in the same order as hasCustomPrompt.
        if (useCustomPrompt) {
            try {
                // Try to read from the AI context file first
                String fileContent = AIContextFileManager.readPromptFromFile();
                // Whitespace-only file content counts as empty. Non-empty content is returned
                // untrimmed.
                if (fileContent != null && !fileContent.trim().isEmpty()) {
                    System.out.println("AI Context: Using content from file (length: " + fileContent.length() + ")");
                    return fileContent;
                }
            } catch (Exception e) {
                // Any failure reading the file is swallowed and the custom or default prompt is
                // used instead.
                System.err.println("AI Context: Failed to read from file, falling back to default: " + e.getMessage());
            }
            if (customPrompt != null && !customPrompt.trim().isEmpty()) {
                return customPrompt;
            }
            System.out.println("AI Context: File is empty, using default prompt");
            return DEFAULT_PROMPT;
        }
        // Returns "" rather than null, so callers can concatenate without a null check.
        return ""; // Return empty string if not using custom prompt
    }
    
    /**
     * Checks if there is a valid custom prompt configured.
     * Returns true if the AI context file has content or a non-empty custom prompt is set.
     * 
     * @return true if useCustomPrompt is enabled and the file or the custom prompt has content
     */
    public boolean hasCustomPrompt() {
        // Like getEffectivePrompt, this falls back to the customPrompt field when the file is
        // empty or unreadable.
        if (useCustomPrompt) {
            try {
                // Try to read from the AI context file first
                String fileContent = AIContextFileManager.readPromptFromFile();
                if (fileContent != null && !fileContent.trim().isEmpty()) {
                    return true;
                }
            } catch (Exception e) {
                // File read failed
            }
            // If no file content, fallback to checking if we have a custom prompt set
            return customPrompt != null && !customPrompt.trim().isEmpty();
        }
        return false; // No custom prompt configured
    }
    
    /**
     * Resets to default prompt.
     */
    public void resetToDefault() {
        this.customPrompt = DEFAULT_PROMPT;
        this.selectedTemplate = "default";
        this.useCustomPrompt = true;
    }
    
    // Getters and setters
    public String getCustomPrompt() {
        return customPrompt;
    }
    
    /**
     * Also switches selectedTemplate to "custom". Null is stored as given here, unlike in the
     * constructor.
     */
    public void setCustomPrompt(String customPrompt) {
        this.customPrompt = customPrompt;
        this.selectedTemplate = "custom";
    }
    
    public String getSelectedTemplate() {
        return selectedTemplate;
    }
    
    public void setSelectedTemplate(String selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
    }
    
    public boolean isUseCustomPrompt() {
        return useCustomPrompt;
    }
    
    public void setUseCustomPrompt(boolean useCustomPrompt) {
        this.useCustomPrompt = useCustomPrompt;
    }
    
    @Override
    public String toString() {
        // Reports only the prompt length, not its text.
        return "AIPromptConfiguration{" +
               "useCustomPrompt=" + useCustomPrompt +
               ", selectedTemplate='" + selectedTemplate + '\'' +
               ", promptLength=" + (customPrompt != null ? customPrompt.length() : 0) +
               '}';
    }
}
