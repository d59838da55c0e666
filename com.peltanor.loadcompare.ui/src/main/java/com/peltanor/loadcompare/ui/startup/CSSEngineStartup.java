package com.peltanor.loadcompare.ui.startup;

import org.eclipse.ui.IStartup;

/**
 * Early startup hook that logs the activation of the CSS bundles
 */
public class CSSEngineStartup implements IStartup {
    
    /**
     * Called by the workbench at startup. This body only prints one line to standard output.
     */
    @Override
    public void earlyStartup() {
        System.out.println("CSSEngineStartup.earlyStartup() - Ensuring CSS bundles are activated");
    }
}
