/*
 * Works on prompt text as plain strings and on prompt files through java.nio. extractVersion and
 * checkForUpdate let a caller compare the version marker of a user's prompt with that of the
 * bundled prompt. addVersion and markAsCustomized rewrite the marker lines at the top of the text,
 * and isCustomized reads the second marker back. createBackup and saveNewVersionForReview write
 * sibling files next to a given prompt file and never change that file. The class keeps no state
 * beyond its compiled patterns, so its methods can be called in any order.
 */
package com.peltanor.loadcompare.ai.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the version and customized markers of a prompt file, and compares a user
 * prompt's version with the bundled one.
 *
 * The markers are HTML comment lines, so they stay invisible when the markdown is rendered:
 * <pre>
 * &lt;!-- prompt-version: 2.0.0 --&gt;
 * &lt;!-- prompt-customized --&gt;
 * </pre>
 */
public class PromptVersionManager {

    /**
     * Captures the first run of characters that are neither whitespace nor '>' after
     * "prompt-version:", so "<!-- prompt-version: 2.0.0 -->" gives "2.0.0"; spaces may follow the
     * opening "<!--" and the colon, and may precede the closing "-->".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("<!--\\s*prompt-version:\\s*([^\\s>]+)\\s*-->");
    /**
     * Matches a whole line that holds only a version marker, with any spaces or tabs around it,
     * plus its line break. (?m) makes ^ match at every line start, and \R? lets a marker on a last
     * line without a break match too. [^>]* accepts any value, so a marker such as "<!--
     * prompt-version: -->", which VERSION_PATTERN cannot capture, is still removed.
     */
    private static final Pattern VERSION_LINE_PATTERN = Pattern.compile("(?m)^[ \\t]*<!--\\s*prompt-version:[^>]*-->[ \\t]*\\R?");
    private static final String CUSTOMIZED_MARKER = "<!-- prompt-customized -->";

    /**
     * State of the user's prompt compared with the bundled prompt.
     */
    public enum UpdateStatus {
        UPDATE_AVAILABLE("A newer prompt version is available"),
        UP_TO_DATE("The prompt is up to date"),
        NEW_INSTALLATION("No user prompt yet, the bundled prompt is used");

        private final String message;

        UpdateStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * What the user chose to do about an available update.
     */
    public enum UpdateAction {
        ADOPT_NEW,
        KEEP_CURRENT,
        VIEW_DIFF,
        MERGE_MANUAL
    }

    /**
     * Reads the version marker of a prompt.
     *
     * @param content the prompt text
     * @return the version, or null when the text has no version marker
     */
    public static String extractVersion(String content) {
        if (content == null) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(content);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Compares the user's prompt version with the bundled one, number by number ("2.0.0" is
     * older than "2.1"). An unversioned user prompt is older than any bundled version.
     *
     * @param userVersion version of the user's prompt, or null
     * @param bundledVersion version of the bundled prompt
     * @return UPDATE_AVAILABLE when the bundled version is newer, otherwise UP_TO_DATE
     */
    public static UpdateStatus checkForUpdate(String userVersion, String bundledVersion) {
        if (userVersion == null) {
            return UpdateStatus.UPDATE_AVAILABLE;
        }
        // split drops trailing empty strings, so "2." becomes the single part "2"; an empty
        // version still yields one empty part, which counts as 0. bundledVersion must not be null,
        // since it is split the same way.
        String[] user = userVersion.split("\\.");
        String[] bundled = bundledVersion.split("\\.");
        // Missing parts count as 0, so "2.0" and "2.0.0" compare equal. The first differing part
        // decides, and it is compared as a number: "2.9" against "2.10" compares 9 with 10 and
        // reports UPDATE_AVAILABLE, where a string comparison would rank "9" higher.
        for (int i = 0; i < Math.max(user.length, bundled.length); i++) {
            int userPart = i < user.length ? versionNumber(user[i]) : 0;
            int bundledPart = i < bundled.length ? versionNumber(bundled[i]) : 0;
            if (userPart != bundledPart) {
                // A user version newer than the bundled one, such as "3.0.0" against "2.5.1", also
                // gives UP_TO_DATE; this method returns only UPDATE_AVAILABLE or UP_TO_DATE.
                return userPart < bundledPart ? UpdateStatus.UPDATE_AVAILABLE : UpdateStatus.UP_TO_DATE;
            }
        }
        return UpdateStatus.UP_TO_DATE;
    }

    /**
     * The digits of one version part as a number; a part without digits counts as 0.
     */
    private static int versionNumber(String part) {
        // Drops every non-digit, so "0-beta" reads as 0 and "rc2" as 2; a part with more digits
        // than an int holds makes parseInt throw NumberFormatException.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Sets the version marker of a prompt: any existing version line is removed and the new
     * marker becomes the first line.
     *
     * @param content the prompt text
     * @param version the version to write
     * @return the prompt text with the version marker
     */
    public static String addVersion(String content, String version) {
        // Removes every whole-line marker, not just the first, so the new version replaces the old
        // one rather than stacking on it. For example, "<!-- prompt-version: 1.0 -->\n# Prompt\n"
        // with "2.1" becomes "<!-- prompt-version: 2.1 -->\n# Prompt\n". content must not be null.
        String body = VERSION_LINE_PATTERN.matcher(content).replaceAll("");
        return "<!-- prompt-version: " + version + " -->\n" + body;
    }

    /**
     * @param content the prompt text
     * @return true when the prompt carries the customized marker
     */
    public static boolean isCustomized(String content) {
        // A plain substring test, so the marker counts wherever it stands in the text, not only on
        // the first line.
        return content != null && content.contains(CUSTOMIZED_MARKER);
    }

    /**
     * Adds the customized marker as the first line of a prompt.
     *
     * @param content the prompt text
     * @return the prompt text with the customized marker
     */
    public static String markAsCustomized(String content) {
        // Prepends without checking, so a second call adds a second marker line. The version
        // marker then sits on the second line, which extractVersion still finds because it
        // searches the whole text.
        return CUSTOMIZED_MARKER + "\n" + content;
    }

    /**
     * Copies a prompt file next to itself as &lt;name&gt;.&lt;yyyyMMdd-HHmmss&gt;.bak, so earlier
     * backups are kept.
     *
     * @param promptFile the prompt file to back up
     * @throws IOException if the copy fails
     */
    public static void createBackup(Path promptFile) throws IOException {
        // A new SimpleDateFormat is made on each call, because instances must not be shared
        // between threads. The timestamp uses the default time zone and has one-second resolution.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // resolveSibling keeps the backup in the prompt's directory. The suffix is appended to the
        // full file name, so prompt.md gives prompt.md.<timestamp>.bak.
        Path backup = promptFile.resolveSibling(promptFile.getFileName() + "." + timestamp + ".bak");
        Files.copy(promptFile, backup, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("AI Prompt: Backed up " + promptFile + " to " + backup);
    }

    /**
     * Writes a new prompt version next to the user's prompt as &lt;name&gt;.new, leaving the
     * user's prompt unchanged.
     *
     * @param userPromptFile the user's prompt file
     * @param newContent the new prompt text
     * @return the path of the written file
     * @throws IOException if the file cannot be written
     */
    public static Path saveNewVersionForReview(Path userPromptFile, String newContent) throws IOException {
        // The suffix is appended to the full file name, so ai-analysis-prompt-front.md gives
        // ai-analysis-prompt-front.md.new.
        Path newVersionPath = userPromptFile.resolveSibling(userPromptFile.getFileName() + ".new");
        // With no open options, writeString creates the file or truncates an existing one, so an
        // earlier .new file is replaced.
        Files.writeString(newVersionPath, newContent, StandardCharsets.UTF_8);
        return newVersionPath;
    }
}
