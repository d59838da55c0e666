package com.peltanor.loadcompare.ai.config;

import com.peltanor.loadcompare.ai.model.AnalysisType;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Manages AI analysis prompts for different analysis types.
 * 
 * The AI prompts are stored as editable files in the Eclipse workspace,
 * allowing users to customize the AI's behavior without modifying source code.
 * 
 * Each analysis type has its own prompt file; the default prompt is
 * ai-analysis-prompt.md.
 * 
 * Storage locations:
 * - User-editable prompts: ~/.metadata/.plugins/com.peltanor.loadcompare.ai/
 * - Bundled defaults: Plugin JAR (used if user files don't exist)
 * 
 * Users can edit the prompt files to customize AI analysis behavior.
 */
public class AIContextFileManager {

    /**
     * Used both to look up the OSGi bundle and to name the user folder, so changing it also moves
     * where user prompts are looked for.
     */
    private static final String BUNDLE_ID = "com.peltanor.loadcompare.ai";
    /**
     * Resolved against user.home, not against an Eclipse workspace location.
     */
    private static final String WORKSPACE_SUBDIR = ".metadata/.plugins/" + BUNDLE_ID;

    /**
     * Gets the path to the user-editable prompt file for a specific analysis type.
     * Users can edit these files to customize AI analysis behavior.
     *
     * @param analysisType The type of analysis
     * @return Path to the prompt file
     */
    public static Path getUserPromptFilePath(AnalysisType analysisType) {
        String userHome = System.getProperty("user.home");
        Path workspacePath = Paths.get(userHome, WORKSPACE_SUBDIR);

        // Ensure directory exists
        try {
            // This runs on every lookup. A failure is only logged, so the returned path may point
            // into a missing directory; reads then fall back to the bundle, and the default copy
            // fails with an IOException.
            Files.createDirectories(workspacePath);
        } catch (IOException e) {
            System.err.println("AI Prompt: Could not create workspace directory: " + e.getMessage());
        }

        return workspacePath.resolve(analysisType.getPromptFileName());
    }

    /**
     * Gets the path to the user-editable default prompt file.
     */
    public static Path getUserPromptFilePath() {
        String userHome = System.getProperty("user.home");
        Path workspacePath = Paths.get(userHome, WORKSPACE_SUBDIR);

        // Ensure directory exists
        try {
            Files.createDirectories(workspacePath);
        } catch (IOException e) {
            System.err.println("AI Prompt: Could not create workspace directory: " + e.getMessage());
        }

        return workspacePath.resolve("ai-analysis-prompt.md");
    }

    /**
     * Gets a user-friendly display path for showing to users.
     *
     * @return Display string of the user prompt file location
     */
    public static String getDisplayPath() {
        // Always names the default prompt, whatever analysis type is in use. "~" is literal
        // display text and is not expanded.
        return "~/" + WORKSPACE_SUBDIR + "/ai-analysis-prompt.md";
    }

    /**
     * Reads the AI prompt for a specific analysis type.
     *
     * Priority order:
     * 1. User-editable file in ~/.metadata/.plugins/.../[type]-prompt.md
     * 2. Bundled default file in plugin JAR (fallback)
     *
     * @param analysisType The type of analysis
     * @return The prompt content as a markdown string, or empty string if not found
     */
    public static String readPromptFromFile(AnalysisType analysisType) {
        // analysisType must not be null. Unlike openPromptFileInEditor, there is no null branch
        // here.
        String promptFileName = analysisType.getPromptFileName();
        Path userPromptPath = getUserPromptFilePath(analysisType);

        // First, try user-editable file
        if (Files.exists(userPromptPath)) {
            try {
                // An existing but empty user file is returned as is and does not fall back to the
                // bundle. Content that is not valid UTF-8 throws an IOException and does fall
                // back.
                String content = Files.readString(userPromptPath, StandardCharsets.UTF_8);
                System.out.println("AI Prompt: Successfully read " + analysisType.getDisplayName() + " from user file: " + userPromptPath);
                System.out.println("AI Prompt: Content length: " + content.length() + " characters");
                return content;
            } catch (IOException e) {
                System.err.println("AI Prompt: Failed to read user file, falling back to bundled resource: " + e.getMessage());
            }
        }

        // Fall back to bundled resource
        return readBundledPrompt(promptFileName);
    }

    /**
     * Reads the default AI prompt, checking for version updates first.
     */
    public static String readPromptFromFile() {
        // Check for version updates and notify user if needed
        checkAndNotifyForUpdates();

        // By this point checkAndNotifyForUpdates may have written a review copy and a flag file
        // beside the user prompt. Only the default prompt gets this check; the per-type overload
        // skips it.
        Path userPromptPath = getUserPromptFilePath();

        // First, try user-editable file
        if (Files.exists(userPromptPath)) {
            try {
                String content = Files.readString(userPromptPath, StandardCharsets.UTF_8);
                System.out.println("AI Prompt: Successfully read from user file: " + userPromptPath);
                System.out.println("AI Prompt: Content length: " + content.length() + " characters");
                return content;
            } catch (IOException e) {
                System.err.println("AI Prompt: Failed to read user file, falling back to bundled resource: " + e.getMessage());
            }
        }

        // Fall back to bundled resource
        return readBundledPrompt();
    }
    
    /**
     * Reads the bundled default prompt from the plugin JAR.
     * Used as fallback if user file doesn't exist.
     */
    private static String readBundledPrompt() {
        return readBundledPrompt("ai-analysis-prompt.md");
    }

    /**
     * Reads a bundled default prompt from the plugin JAR.
     * Used as fallback if user file doesn't exist.
     *
     * @param promptFileName The prompt filename to read
     * @return The bundled prompt content, or empty string if not found
     */
    private static String readBundledPrompt(String promptFileName) {
        try {
            Bundle bundle = Platform.getBundle(BUNDLE_ID);
            if (bundle == null) {
                System.err.println("AI Prompt: Bundle not found: " + BUNDLE_ID);
                // Every failure in this method yields "", so callers cannot tell a missing
                // resource from an empty one.
                return "";
            }

            // The path is relative to the bundle root, so a bundled prompt and its user copy share
            // the same file name.
            IPath resourcePath = new org.eclipse.core.runtime.Path(promptFileName);
            URL resourceUrl = FileLocator.find(bundle, resourcePath, null);

            if (resourceUrl == null) {
                System.err.println("AI Prompt: Resource not found in bundle: " + promptFileName);
                return "";
            }

            // toFileURL may extract the entry from a packed bundle into a cache so it can be
            // opened. It throws IOException on failure, which makes this method return "".
            URL fileUrl = FileLocator.toFileURL(resourceUrl);
            try (InputStream inputStream = fileUrl.openStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

                StringBuilder content = new StringBuilder();
                String line;
                // readLine drops line terminators and every line gets "\n" back, so CRLF becomes
                // LF and a trailing newline is always present. For example, "a\r\nb" reads as
                // "a\nb\n", and an empty resource gives "".
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                String promptContent = content.toString();
                System.out.println("AI Prompt: Successfully read from bundle resource");
                System.out.println("AI Prompt: Content length: " + promptContent.length() + " characters");
                return promptContent;
            }

        } catch (IOException e) {
            System.err.println("AI Prompt: Failed to read bundled resource: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * Checks if the prompt file exists (either in workspace or as bundled resource).
     * 
     * @return true if the prompt can be read
     */
    public static boolean isPromptFileAccessible() {
        // Check user file first
        Path userPromptPath = getUserPromptFilePath();
        // Only the default prompt is checked, never a per-type file.
        if (Files.exists(userPromptPath) && Files.isReadable(userPromptPath)) {
            return true;
        }
        
        // Check bundled resource
        try {
            Bundle bundle = Platform.getBundle(BUNDLE_ID);
            if (bundle == null) {
                return false;
            }
            
            IPath resourcePath = new org.eclipse.core.runtime.Path("ai-analysis-prompt.md");
            URL resourceUrl = FileLocator.find(bundle, resourcePath, null);
            
            // Only presence is tested; the resource is not opened, so readBundledPrompt can still
            // fail later.
            return resourceUrl != null;
        } catch (Exception e) {
            // Any exception, checked or runtime, reports the prompt as inaccessible.
            return false;
        }
    }
    
    /**
     * Opens the user-editable default prompt file in the system's default editor.
     * Creates the file from the bundled default if it doesn't exist.
     *
     * @return true if file was opened successfully
     */
    public static boolean openPromptFileInEditor() {
        Path userPromptPath = getUserPromptFilePath();

        try {
            // If user file doesn't exist, copy from bundled resource
            if (!Files.exists(userPromptPath)) {
                // The copy happens only when the file is missing, so opening never overwrites user
                // edits.
                if (!copyBundledResourceToUserFile()) {
                    System.err.println("AI Prompt: Could not create user-editable file");
                    return false;
                }
            }

            // Open in system editor
            File file = userPromptPath.toFile();
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                // edit is used when supported, otherwise open. Any exception either throws is
                // caught below and reported as false.
                if (desktop.isSupported(Desktop.Action.EDIT) ||
                    desktop.isSupported(Desktop.Action.OPEN)) {
                    if (desktop.isSupported(Desktop.Action.EDIT)) {
                        desktop.edit(file);
                    } else {
                        desktop.open(file);
                    }
                    System.out.println("AI Prompt: Opened file in system editor: " + userPromptPath);
                    return true;
                } else {
                    System.err.println("AI Prompt: Edit/Open not supported by system");
                }
            } else {
                System.err.println("AI Prompt: Desktop integration not supported");
            }
            return false;

        } catch (Exception e) {
            System.err.println("AI Prompt: Failed to open prompt file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the user-editable prompt file for the specified analysis type in the system's default editor.
     * Creates the file from the bundled default if it doesn't exist.
     * A null type opens the default prompt file.
     *
     * @param analysisType The type of analysis
     * @return true if file was opened successfully
     */
    public static boolean openPromptFileInEditor(AnalysisType analysisType) {
        // A null type falls back to the default prompt.
        if (analysisType == null) {
            return openPromptFileInEditor();
        }

        Path userPromptPath = getUserPromptFilePath(analysisType);

        try {
            // If user file doesn't exist, copy from bundled resource
            if (!Files.exists(userPromptPath)) {
                // As with the default prompt, an existing user file is left untouched.
                if (!copyBundledResourceToUserFile(analysisType)) {
                    System.err.println("AI Prompt: Could not create user-editable file for " + analysisType);
                    return false;
                }
            }

            // Open in system editor
            File file = userPromptPath.toFile();
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.EDIT) ||
                    desktop.isSupported(Desktop.Action.OPEN)) {
                    if (desktop.isSupported(Desktop.Action.EDIT)) {
                        desktop.edit(file);
                    } else {
                        desktop.open(file);
                    }
                    System.out.println("AI Prompt: Opened " + analysisType + " file in system editor: " + userPromptPath);
                    return true;
                } else {
                    System.err.println("AI Prompt: Edit/Open not supported by system");
                }
            } else {
                System.err.println("AI Prompt: Desktop integration not supported");
            }
            return false;

        } catch (Exception e) {
            System.err.println("AI Prompt: Failed to open prompt file: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Copies the bundled default prompt to the user-editable file location.
     *
     * @return true if successful
     */
    private static boolean copyBundledResourceToUserFile() {
        try {
            Bundle bundle = Platform.getBundle(BUNDLE_ID);
            if (bundle == null) {
                System.err.println("AI Prompt: Bundle not found for copying: " + BUNDLE_ID);
                return false;
            }

            IPath resourcePath = new org.eclipse.core.runtime.Path("ai-analysis-prompt.md");
            URL resourceUrl = FileLocator.find(bundle, resourcePath, null);

            if (resourceUrl == null) {
                System.err.println("AI Prompt: Resource not found for copying: ai-analysis-prompt.md");
                return false;
            }

            URL fileUrl = FileLocator.toFileURL(resourceUrl);
            Path userPromptPath = getUserPromptFilePath();

            // Copy bundled resource to user location
            try (InputStream inputStream = fileUrl.openStream()) {
                // REPLACE_EXISTING overwrites whatever is at the path; callers invoke this only
                // after finding no file there. The directory comes from getUserPromptFilePath, and
                // if it could not be created the copy throws and false is returned.
                Files.copy(inputStream, userPromptPath, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("AI Prompt: Copied bundled resource to user file: " + userPromptPath);
                return true;
            }

        } catch (IOException e) {
            System.err.println("AI Prompt: Failed to copy bundled resource: " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies the bundled resource to the user-editable file location for the specified analysis type.
     *
     * @param analysisType The type of analysis
     * @return true if successful
     */
    private static boolean copyBundledResourceToUserFile(AnalysisType analysisType) {
        try {
            Bundle bundle = Platform.getBundle(BUNDLE_ID);
            if (bundle == null) {
                System.err.println("AI Prompt: Bundle not found for copying: " + BUNDLE_ID);
                return false;
            }

            String promptFileName = analysisType.getPromptFileName();
            IPath resourcePath = new org.eclipse.core.runtime.Path(promptFileName);
            URL resourceUrl = FileLocator.find(bundle, resourcePath, null);

            if (resourceUrl == null) {
                System.err.println("AI Prompt: Resource not found for copying: " + promptFileName);
                return false;
            }

            URL fileUrl = FileLocator.toFileURL(resourceUrl);
            // Unlike the default copy, this one creates the parent directory itself, so a failure
            // surfaces as false.
            Path userPromptPath = getUserPromptFilePath(analysisType);

            // Ensure directory exists
            Files.createDirectories(userPromptPath.getParent());

            // Copy bundled resource to user location
            try (InputStream inputStream = fileUrl.openStream()) {
                Files.copy(inputStream, userPromptPath, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("AI Prompt: Copied bundled " + analysisType + " resource to user file: " + userPromptPath);
                return true;
            }

        } catch (IOException e) {
            System.err.println("AI Prompt: Failed to copy bundled resource: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Checks the current version vs bundled version and notifies user if an update is available.
     * A flag file next to the prompt ensures each bundled version is announced only once.
     */
    private static void checkAndNotifyForUpdates() {
        // Any exception here is logged and swallowed, so the prompt read that follows in
        // readPromptFromFile still runs.
        try {
            Path userPromptPath = getUserPromptFilePath();
            
            // If user file doesn't exist, nothing to check yet
            if (!Files.exists(userPromptPath)) {
                return;
            }
            
            // Read both versions
            String userContent = Files.readString(userPromptPath, StandardCharsets.UTF_8);
            // This is read even when no update turns out to be due. If the bundle read fails it is
            // an empty string, and that is what would be saved for review.
            String bundledContent = readBundledPrompt();
            
            String userVersion = PromptVersionManager.extractVersion(userContent);
            // The bundled version is a literal that must stay equal to the "2.0.0" used in
            // getUpdateInfo and applyUpdate. ADOPT_NEW stamps that value into the file, and both
            // checks compare against it.
            String bundledVersion = "2.0.0";
            
            // Check if update is available
            PromptVersionManager.UpdateStatus status = PromptVersionManager.checkForUpdate(userVersion, bundledVersion);
            
            if (status == PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE) {
                // Check if we've already notified for this version
                Path notificationFlag = userPromptPath.resolveSibling(".prompt_update_" + bundledVersion + ".notified");
                
                // The flag name carries the bundled version, e.g. ".prompt_update_2.0.0.notified"
                // beside ai-analysis-prompt.md, so each bundled version is announced once. The
                // flag is written only after the review copy is saved, so if saving throws, no
                // flag exists and the next read tries again.
                if (!Files.exists(notificationFlag)) {
                    // Save new version for manual review
                    Path newVersionPath = PromptVersionManager.saveNewVersionForReview(
                        userPromptPath, bundledContent);
                    
                    // Create notification flag
                    Files.writeString(notificationFlag, 
                        "Notified on: " + LocalDateTime.now(), 
                        StandardCharsets.UTF_8);
                    
                    // Log to console only
                    System.out.println("========================================");
                    System.out.println("AI PROMPT UPDATE AVAILABLE");
                    System.out.println("========================================");
                    System.out.println("A new version of the AI analysis prompt is available.");
                    System.out.println("Your version: " + (userVersion != null ? userVersion : "unversioned"));
                    System.out.println("New version: " + bundledVersion);
                    System.out.println("");
                    System.out.println("The new version has been saved for your review at:");
                    System.out.println("  " + newVersionPath);
                    System.out.println("");
                    System.out.println("To adopt the new version:");
                    System.out.println("  1. Review the new prompt file");
                    System.out.println("  2. Back up your current prompt if needed");
                    System.out.println("  3. Replace your prompt with the new version");
                    System.out.println("  4. Or merge your customizations into the new version");
                    System.out.println("");
                    System.out.println("Your current prompt remains unchanged.");
                    System.out.println("========================================");
                }
            }
            
        } catch (Exception e) {
            // Don't fail if version checking fails - just log it
            System.err.println("AI Prompt: Version check failed (non-critical): " + e.getMessage());
        }
    }
    
    /**
     * Gets version information for the default AI prompt.
     * Used for Settings UI to show users the update status.
     *
     * @return Version information object
     */
    public static UpdateInfo getUpdateInfo() {
        return getUpdateInfo(null);
    }

    /**
     * Gets version information for the AI prompt of a specific analysis type.
     * Used for Settings UI to show users the update status.
     *
     * @param analysisType The type of analysis, or null for the default prompt
     * @return Version information object, or null on failure
     */
    public static UpdateInfo getUpdateInfo(AnalysisType analysisType) {
        try {
            Path userPromptPath;
            // A per-type prompt is compared against the same bundled version as the default
            // prompt.
            if (analysisType != null) {
                userPromptPath = getUserPromptFilePath(analysisType);
            } else {
                userPromptPath = getUserPromptFilePath();
            }

            // With no user file yet, the result is NEW_INSTALLATION with a null user version and
            // not customized, without consulting checkForUpdate.
            if (!Files.exists(userPromptPath)) {
                return new UpdateInfo(
                    PromptVersionManager.UpdateStatus.NEW_INSTALLATION,
                    null,
                    "2.0.0",
                    false
                );
            }

            String userContent = Files.readString(userPromptPath, StandardCharsets.UTF_8);
            String userVersion = PromptVersionManager.extractVersion(userContent);
            boolean isCustomized = PromptVersionManager.isCustomized(userContent);

            PromptVersionManager.UpdateStatus status = PromptVersionManager.checkForUpdate(
                userVersion, "2.0.0");

            return new UpdateInfo(
                status,
                userVersion,
                "2.0.0",
                isCustomized
            );

        } catch (Exception e) {
            System.err.println("AI Prompt: Failed to get update info: " + e.getMessage());
            // Callers must handle null, which is returned for any read or version-manager failure;
            // the no-argument overload passes it through.
            return null;
        }
    }
    
    /**
     * Applies an update action for the AI prompt.
     * 
     * @param action The update action to perform
     * @return true if successful
     */
    public static boolean applyUpdate(PromptVersionManager.UpdateAction action) {
        // Every action targets the default prompt, never a per-type file.
        try {
            Path userPromptPath = getUserPromptFilePath();
            
            // A null action makes the switch throw NullPointerException, which is caught below and
            // yields false.
            switch (action) {
                case ADOPT_NEW:
                    // Backup current if it exists
                    if (Files.exists(userPromptPath)) {
                        // If the backup throws, nothing is written and false is returned, so the
                        // old file is never replaced without a backup.
                        PromptVersionManager.createBackup(userPromptPath);
                    }
                    
                    // Write new version
                    String bundledContent = readBundledPrompt();
                    // This stamps the same literal that checkAndNotifyForUpdates and getUpdateInfo
                    // compare against.
                    String versionedContent = PromptVersionManager.addVersion(
                        bundledContent, "2.0.0");
                    Files.writeString(userPromptPath, versionedContent, StandardCharsets.UTF_8);
                    
                    System.out.println("AI Prompt: Successfully updated to version 2.0.0");
                    return true;
                    
                case KEEP_CURRENT:
                    // Mark current as customized
                    if (Files.exists(userPromptPath)) {
                        String content = Files.readString(userPromptPath, StandardCharsets.UTF_8);
                        if (!PromptVersionManager.isCustomized(content)) {
                            content = PromptVersionManager.markAsCustomized(content);
                            Files.writeString(userPromptPath, content, StandardCharsets.UTF_8);
                        }
                    }
                    System.out.println("AI Prompt: Keeping current version (marked as customized)");
                    return true;
                    
                case VIEW_DIFF:
                    // Only the two paths are printed, and nothing is compared. The new name is the
                    // prompt name plus ".new", e.g. ai-analysis-prompt.md.new.
                    Path newVersionPath = userPromptPath.resolveSibling(
                        userPromptPath.getFileName().toString() + ".new");
                    System.out.println("AI Prompt: Compare files:");
                    System.out.println("  Current: " + userPromptPath);
                    System.out.println("  New: " + newVersionPath);
                    return true;
                    
                case MERGE_MANUAL:
                    // The editor result is ignored, so this case returns true even if no editor
                    // opened.
                    openPromptFileInEditor();
                    return true;
                    
                default:
                    return false;
            }
            
        } catch (Exception e) {
            System.err.println("AI Prompt: Failed to apply update: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Information about the current prompt version status.
     */
    public static class UpdateInfo {
        /**
         * An immutable snapshot; userVersion is null for NEW_INSTALLATION.
         */
        private final PromptVersionManager.UpdateStatus status;
        private final String userVersion;
        private final String bundledVersion;
        private final boolean isCustomized;
        
        public UpdateInfo(PromptVersionManager.UpdateStatus status, String userVersion, 
                         String bundledVersion, boolean isCustomized) {
            this.status = status;
            this.userVersion = userVersion;
            this.bundledVersion = bundledVersion;
            this.isCustomized = isCustomized;
        }
        
        public PromptVersionManager.UpdateStatus getStatus() { return status; }
        public String getUserVersion() { return userVersion; }
        public String getBundledVersion() { return bundledVersion; }
        public boolean isCustomized() { return isCustomized; }
    }
}
