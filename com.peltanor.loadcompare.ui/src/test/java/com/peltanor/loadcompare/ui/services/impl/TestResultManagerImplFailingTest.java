package com.peltanor.loadcompare.ui.services.impl;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test that expects TestResultManagerImpl not to be loadable
 */
public class TestResultManagerImplFailingTest {
    
    @Test
    public void testClassDoesNotExistYet() {
        try {
            // Passes only while the class cannot be loaded. Once TestResultManagerImpl is on the
            // classpath, this call succeeds and the test fails.
            Class.forName("com.peltanor.loadcompare.ui.services.impl.TestResultManagerImpl");
            Assert.fail("TestResultManagerImpl should not exist yet - TDD requires failing test first");
        } catch (ClassNotFoundException e) {
            // Passes only when the class cannot be found
            Assert.assertTrue("Class should not be found", true);
        }
    }
}
