package com.peltanor.loadcompare.ai.preferences;

import com.peltanor.loadcompare.ai.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for AI Analysis settings.
 * Allows users to configure custom context files and analysis preferences
 * for AI-generated load test reports.
 */
public class AIAnalysisPreferencePage extends FieldEditorPreferencePage 
        implements IWorkbenchPreferencePage {
    
    // Preference keys
    public static final String PREF_CUSTOM_CONTEXT_FILE = "ai.analysis.customContextFile";
    /**
     * These strings are the keys in the stored preferences. Renaming one makes previously saved
     * values unreachable.
     */
    public static final String PREF_USE_CUSTOM_CONTEXT = "ai.analysis.useCustomContext";
    public static final String PREF_ANONYMIZE_SERVER_NAMES = "ai.analysis.anonymizeServerNames";
    /**
     * Unlike the other keys, this one has no "ai.analysis." prefix. Keep the string unchanged to
     * find existing values.
     */
    public static final String PREF_CLAUDE_API_KEY = "claude_api_key";
    
    public AIAnalysisPreferencePage() {
        // GRID lays out each field editor as label and control in aligned columns.
        super(GRID);
        setDescription("Configure AI Analysis settings for load test report generation.");
    }
    
    @Override
    protected void createFieldEditors() {
        // Claude API Key
        StringFieldEditor apiKeyEditor = new StringFieldEditor(
                PREF_CLAUDE_API_KEY,
                "Claude API Key:",
                getFieldEditorParent());
        // The echo character masks the key on screen only. The stored value is unchanged.
        apiKeyEditor.getTextControl(getFieldEditorParent()).setEchoChar('*');
        // An empty key is accepted, so the page can be saved without one.
        apiKeyEditor.setEmptyStringAllowed(true);
        addField(apiKeyEditor);
        
        // Custom context file selection
        FileFieldEditor fileEditor = new FileFieldEditor(
                PREF_CUSTOM_CONTEXT_FILE,
                "AI Analysis Context File:",
                false,
                StringFieldEditor.VALIDATE_ON_KEY_STROKE,
                getFieldEditorParent());
        // The earlier false argument lets relative paths through. "*.*" allows choosing any file.
        fileEditor.setFileExtensions(new String[]{"*.txt", "*.md", "*.*"});
        addField(fileEditor);
        
        // Use custom context toggle
        addField(new BooleanFieldEditor(
                PREF_USE_CUSTOM_CONTEXT,
                "Include custom context in analysis",
                getFieldEditorParent()));
        
        // Anonymize server names toggle
        addField(new BooleanFieldEditor(
                PREF_ANONYMIZE_SERVER_NAMES,
                "Anonymize server names in AI analysis",
                getFieldEditorParent()));
    }
    
    /**
     * The store must be set here, before the editors load their values. Otherwise the page would
     * read the workbench default store instead of the AI plugin's.
     */
    @Override
    public void init(IWorkbench workbench) {
        // Connect this page to the AI plugin's preference store
        setPreferenceStore(com.peltanor.loadcompare.ai.Activator.getDefault()
                          .getPreferenceStore());
    }
    
    // Static utility methods for getting/setting preferences
    
    /**
     * Gets the AI plugin preference store directly.
     * This ensures we use the correct preference store for the AI plugin.
     */
    private static IPreferenceStore getAIPreferenceStore() {
        com.peltanor.loadcompare.ai.Activator activator = 
            com.peltanor.loadcompare.ai.Activator.getDefault();
        // Every static helper except shouldAnonymizeServerNames lets this exception reach the
        // caller.
        if (activator == null) {
            throw new IllegalStateException("AI plugin not yet activated");
        }
        return activator.getPreferenceStore();
    }
    
    /**
     * Gets the current custom context file path from AI plugin preferences.
     */
    public static String getCustomContextFile() {
        // IPreferenceStore returns "" when the key was never set.
        return getAIPreferenceStore().getString(PREF_CUSTOM_CONTEXT_FILE);
    }
    
    /**
     * Checks if custom context should be used in AI plugin preferences.
     */
    public static boolean useCustomContext() {
        // False when never set.
        return getAIPreferenceStore().getBoolean(PREF_USE_CUSTOM_CONTEXT);
    }
    
    /**
     * Sets the custom context file path in AI plugin preferences.
     */
    public static void setCustomContextFile(String filePath) {
        getAIPreferenceStore().setValue(PREF_CUSTOM_CONTEXT_FILE, filePath);
    }
    
    /**
     * Sets the use custom context flag in AI plugin preferences.
     */
    public static void setUseCustomContext(boolean use) {
        getAIPreferenceStore().setValue(PREF_USE_CUSTOM_CONTEXT, use);
    }
    
    /**
     * Gets whether server names should be anonymized in AI analysis.
     * 
     * @return true if server names should be anonymized, false otherwise
     */
    public static boolean shouldAnonymizeServerNames() {
        try {
            // An unset key, or any failure reaching the store, leaves anonymization off.
            return getAIPreferenceStore().getBoolean(PREF_ANONYMIZE_SERVER_NAMES);
        } catch (Exception e) {
            // If the preference store is unavailable, default to false
            return false;
        }
    }
    
    /**
     * Sets whether server names should be anonymized in AI analysis.
     * 
     * @param anonymize true to anonymize server names, false otherwise
     */
    public static void setAnonymizeServerNames(boolean anonymize) {
        getAIPreferenceStore().setValue(PREF_ANONYMIZE_SERVER_NAMES, anonymize);
    }
}
