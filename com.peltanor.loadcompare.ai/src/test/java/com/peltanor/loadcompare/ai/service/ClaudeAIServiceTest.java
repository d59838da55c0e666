/*
 * Tests how ClaudeAIService assembles prompts from a template, optional user text and test result
 * data. setUp points user.home at a temporary folder and writes one-line front-end and back-end
 * templates to the user prompt paths, so each prompt starts with known text. It also sets the
 * default time zone to UTC so start times format the same on every machine. The tests feed in real
 * test results opened from the UI project's sample repositories. They check the single-result
 * layout, the numbered layout for several results, and the rejection of missing results.
 */
package com.peltanor.loadcompare.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvinia.repository.WptRepository;
import com.peltanor.loadcompare.ai.config.AIContextFileManager;
import com.peltanor.loadcompare.ai.model.AnalysisType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the prompts that the AI Analysis tab shows: template, the user's text, then the
 * data of one result or of several, and what happens without results.
 */
public class ClaudeAIServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String userHome;
    private TimeZone timeZone;
    private final ClaudeAIService service = new ClaudeAIService();

    @Before
    public void setUp() throws Exception {
        userHome = System.getProperty("user.home");
        // Both user.home and the default time zone are JVM-wide, so their old values are kept here
        // and restored in tearDown.
        timeZone = TimeZone.getDefault();
        System.setProperty("user.home", folder.getRoot().getPath());
        // The expected "03:29 UTC" start times below depend on this setting.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Files.write(AIContextFileManager.getUserPromptFilePath(AnalysisType.FRONTEND),
                "# Front template".getBytes(StandardCharsets.UTF_8));
        Files.write(AIContextFileManager.getUserPromptFilePath(AnalysisType.BACKEND),
                "# Back template".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", userHome);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void testOneResultIsAnalysedAloneAfterTemplateAndUserText() throws Exception {
        List<Object> one = results("LoadTestFall2025.wpt");

        String frontend = service.generateFrontendPrompt(one, "Focus on checkout");
        // Template, user text and data heading are joined with blank lines. A single result gets
        // the "Test Analysis Data" heading, without the Duration and "Test 1" labels that several
        // results get.
        assertTrue(frontend.startsWith("# Front template\n\nFocus on checkout\n\nTest Analysis Data:\n\n- Total Hits: 3048240.0\n"));
        assertFalse(frontend.contains("Duration:"));
        assertFalse(frontend.contains("Test 1:"));
        assertTrue(frontend.contains("## Metrics by User Load Level:\n\n### Avg Page Dur:\n- At 250 users: 0.70 seconds\n"));

        // Whitespace-only user text is left out, so the prompt goes straight from the template to
        // the data heading.
        String backend = service.generateBackendPrompt(one, "  ");
        assertTrue(backend.startsWith("# Back template\n\nTest Analysis Data:\n\n"));
        assertTrue(backend.contains("At 1750 users:\n"));
        assertTrue(backend.contains("  - db01.example.com: Memory 70.4%, CPU 34.3%"));
    }

    @Test
    public void testSeveralResultsAreNumberedWithDurationAndStartTime() throws Exception {
        String frontend = service.generateFrontendPrompt(results("LoadTestFall2025.wpt", "LoadTestSep2019.wpt"), null);

        assertTrue(frontend.contains("Test Comparison Data:\n\nTest 1:\n- Duration: 61.0 minutes\n"));
        assertTrue(frontend.contains("- Start Time: 2025-07-04 03:29 UTC\n"));
        assertTrue(frontend.contains("Test 2:\n- Duration: 43.0 minutes\n"));
        assertTrue(frontend.contains("- Start Time: 2019-09-28 03:29 UTC\n"));
        // The service keeps the last prompt it generated, and it is identical to the returned
        // text.
        assertEquals(frontend, service.getLastActualPromptSent());
    }

    @Test
    public void testWithoutResultsNoPromptIsMade() throws Exception {
        // Covers both a null list and an empty one; each must make both prompt kinds throw
        // IllegalArgumentException.
        for (List<Object> none : Arrays.asList(null, new ArrayList<>())) {
            try {
                service.generateFrontendPrompt(none, null);
                fail("front-end prompt without results");
            } catch (IllegalArgumentException expected) {
            }
            try {
                service.generateBackendPrompt(none, null);
                fail("back-end prompt without results");
            } catch (IllegalArgumentException expected) {
            }
        }
        // a result the host cannot analyse gives the template alone
        assertEquals("# Front template\n\n", service.generateFrontendPrompt(List.of(new Object()), null));
    }

    /**
     * Opens each sample repository from the sibling UI project, relative to the working directory,
     * and takes its first test result; the second argument of openExistingRepository is passed as
     * null.
     */
    private static List<Object> results(String... samples) throws Exception {
        List<Object> results = new ArrayList<>();
        for (String sample : samples) {
            results.add(WptRepository.openExistingRepository(
                    new File("../com.peltanor.loadcompare.ui/resources/samples/" + sample), null).getTestResultList().get(0));
        }
        return results;
    }
}
