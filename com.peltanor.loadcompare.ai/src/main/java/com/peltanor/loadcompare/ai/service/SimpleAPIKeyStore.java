package com.peltanor.loadcompare.ai.service;

import com.peltanor.loadcompare.ai.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Simple API key store using Eclipse preferences that persist across sessions.
 */
public class SimpleAPIKeyStore {
    
    private static final String CLAUDE_API_KEY_PREF = "claude_api_key";
    
    /**
     * Save Claude API key to Eclipse preferences.
     * Setting to null will clear the stored key.
     */
    public static void setClaudeKey(String key) {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        if (key != null) {
            store.setValue(CLAUDE_API_KEY_PREF, key);
        } else {
            // A null key resets the preference to its default rather than storing null, which is
            // the same as clearClaudeKey.
            store.setToDefault(CLAUDE_API_KEY_PREF);
        }
    }
    
    /**
     * Retrieve Claude API key from preferences or environment.
     * Priority order:
     * 1. Eclipse preferences (persistent storage from UI)
     * 2. System property wploadcompare.ai.claudeApiKey
     * 3. Environment variable CLAUDE_API_KEY
     * 4. Environment variable ANTHROPIC_API_KEY
     * 
     * @return The API key, or the value of the last source checked (possibly null or blank) if none is set
     */
    public static String getClaudeKey() {
        // First, try Eclipse preferences (persistent storage)
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String key = store.getString(CLAUDE_API_KEY_PREF);
        // Whitespace-only values count as unset at every step, so a blank preference never hides a
        // key set in a later source.
        if (key != null && !key.trim().isEmpty()) {
            return key;
        }
        
        // Second, try system property
        key = System.getProperty("wploadcompare.ai.claudeApiKey");
        if (key != null && !key.trim().isEmpty()) {
            return key;
        }
        
        // Third, try environment variables
        key = System.getenv("CLAUDE_API_KEY");
        if (key != null && !key.trim().isEmpty()) {
            return key;
        }
        
        // Fourth, try alternative environment variable name
        key = System.getenv("ANTHROPIC_API_KEY");
        if (key != null && !key.trim().isEmpty()) {
            return key;
        }
        
        // If no source holds a key, this returns the ANTHROPIC_API_KEY value as read, which may be
        // null or blank. Callers must test it, as isKeyConfigured does.
        return key;
    }
    
    /**
     * Check if an API key is configured.
     * 
     * @return true if a Claude API key is available
     */
    public static boolean isKeyConfigured() {
        String key = getClaudeKey();
        // Repeats the blank test because getClaudeKey can return null or a whitespace-only string.
        return key != null && !key.trim().isEmpty();
    }
    
    /**
     * Clear the stored API key.
     */
    public static void clearClaudeKey() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setToDefault(CLAUDE_API_KEY_PREF);
    }
}
