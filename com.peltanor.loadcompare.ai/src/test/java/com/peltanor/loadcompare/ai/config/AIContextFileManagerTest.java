/*
 * Points user.home at a temporary folder so that the prompt file paths resolve inside it. It then
 * checks three things: a prompt file the user has written is read in place of the bundled one, a
 * custom prompt supplies the effective prompt when the context file is empty, and the version
 * markers of the bundled prompt files are read, compared and rewritten as expected. setUp must
 * swap user.home before any path is asked for, and tearDown puts it back.
 */
package com.peltanor.loadcompare.ai.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltanor.loadcompare.ai.model.AIPromptConfiguration;
import com.peltanor.loadcompare.ai.model.AnalysisType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where the prompts of the AI Analysis tab come from, and the version markers of the bundled
 * prompt files.
 */
public class AIContextFileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;

    @Before
    public void setUp() {
        // Saved so tearDown can restore it; otherwise later tests in the same JVM would resolve
        // their paths under a deleted folder.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void testTheUsersPromptFileComesBeforeTheBundledOne() throws Exception {
        Path front = AIContextFileManager.getUserPromptFilePath(AnalysisType.FRONTEND);
        Path back = AIContextFileManager.getUserPromptFilePath(AnalysisType.BACKEND);
        Path plugins = folder.getRoot().toPath().resolve(".metadata/.plugins/com.peltanor.loadcompare.ai");
        assertEquals(plugins.resolve("ai-analysis-prompt-front.md"), front);
        assertEquals(plugins.resolve("ai-analysis-prompt-back.md"), back);

        Files.write(front, "# My front-end prompt\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("# My front-end prompt\n", AIContextFileManager.readPromptFromFile(AnalysisType.FRONTEND));
        // an emptied file stays the user's choice
        Files.write(back, new byte[0]);
        assertEquals("", AIContextFileManager.readPromptFromFile(AnalysisType.BACKEND));
    }

    @Test
    public void testACustomPromptStandsInForAnEmptyContextFile() throws Exception {
        // The path without an analysis type is the general context file; emptying it leaves the
        // configuration's own prompt to be used.
        Files.write(AIContextFileManager.getUserPromptFilePath(), new byte[0]);
        AIPromptConfiguration config = new AIPromptConfiguration("# My prompt");
        assertTrue(config.hasCustomPrompt());
        assertEquals("# My prompt", config.getEffectivePrompt());
    }

    @Test
    public void testVersionMarkersOfThePromptFiles() throws Exception {
        for (String name : new String[] { "ai-analysis-prompt.md", "ai-analysis-prompt-front.md", "ai-analysis-prompt-back.md" }) {
            // Read relative to the working directory, so this test expects to run from the
            // bundle's project root.
            String bundled = Files.readString(Paths.get("src/main/resources", name));
            assertEquals(name, "2.0.0", PromptVersionManager.extractVersion(bundled));
            assertFalse(name, PromptVersionManager.isCustomized(bundled));
        }
        assertEquals(PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE, PromptVersionManager.checkForUpdate("2.0.0", "2.1"));
        // Versions compare by number in each part, not as text: 10 is greater than 9, so 2.10 is
        // newer than 2.9.
        assertEquals(PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE, PromptVersionManager.checkForUpdate("2.9", "2.10"));
        assertEquals(PromptVersionManager.UpdateStatus.UPDATE_AVAILABLE, PromptVersionManager.checkForUpdate(null, "1.0"));
        // Parts missing from the shorter version count as zero here, so 2.0 is not treated as
        // older than 2.0.0.
        assertEquals(PromptVersionManager.UpdateStatus.UP_TO_DATE, PromptVersionManager.checkForUpdate("2.0", "2.0.0"));
        // An installed version newer than the bundled one is reported up to date rather than as a
        // downgrade.
        assertEquals(PromptVersionManager.UpdateStatus.UP_TO_DATE, PromptVersionManager.checkForUpdate("3.0.0", "2.5.1"));

        String updated = PromptVersionManager.addVersion("<!-- prompt-version: 1.0 -->\n# Prompt\n", "2.1");
        // The existing marker is replaced in place rather than a second one being added.
        assertEquals("<!-- prompt-version: 2.1 -->\n# Prompt\n", updated);
        assertTrue(PromptVersionManager.isCustomized(PromptVersionManager.markAsCustomized(updated)));
        // Marking as customized keeps the version marker readable.
        assertEquals("2.1", PromptVersionManager.extractVersion(PromptVersionManager.markAsCustomized(updated)));
    }
}
