/*
 * Checks the ServerNameAnonymizer singleton. Each new server name gets the next Server-n alias,
 * and a repeated name gets the same alias again. Blank and null names pass through unchanged, map
 * keys are translated with their values kept, and clearMappings restarts the numbering. user.home
 * is swapped for a temporary folder for the whole class and restored afterwards.
 */
package com.peltanor.loadcompare.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server names that Anonymize Server Names replaces in the charts, the AI prompts and the
 * mapping list of the General preference page.
 */
public class ServerNameAnonymizerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static String userHome;

    @BeforeClass
    public static void setUpHome() {
        // the mappings are kept under the home set when the anonymizer is first used
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @AfterClass
    public static void tearDownHome() {
        // Restored so that later test classes in the same JVM see the real home again.
        System.setProperty("user.home", userHome);
    }

    @Test
    public void testEachServerKeepsOneNumberedAliasUntilTheMappingsAreCleared() {
        ServerNameAnonymizer anonymizer = ServerNameAnonymizer.getInstance();
        // The instance is shared and may already hold mappings, so clearing first makes the count
        // start at 1.
        anonymizer.clearMappings();

        assertEquals("Server-1", anonymizer.anonymize("db01.example.com"));
        assertEquals("Server-2", anonymizer.anonymize("web01.example.com"));
        assertEquals("Server-1", anonymizer.anonymize("db01.example.com"));
        assertEquals("  ", anonymizer.anonymize("  "));
        assertNull(anonymizer.anonymize((String) null));
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("db01.example.com", "Server-1");
        expected.put("web01.example.com", "Server-2");
        assertEquals(expected, anonymizer.getCurrentMapping());

        Map<String, Integer> metrics = new LinkedHashMap<>();
        metrics.put("web01.example.com", 1);
        metrics.put("app01.example.com", 2);
        // web01 reuses its alias Server-2, while app01, seen for the first time, gets Server-3.
        // The values stay with their keys.
        assertEquals(Map.of("Server-2", 1, "Server-3", 2), anonymizer.anonymizeMapKeys(metrics));

        anonymizer.clearMappings();
        assertEquals(0, anonymizer.getCurrentMapping().size());
        assertEquals("Server-1", anonymizer.anonymize("web01.example.com"));
    }
}
