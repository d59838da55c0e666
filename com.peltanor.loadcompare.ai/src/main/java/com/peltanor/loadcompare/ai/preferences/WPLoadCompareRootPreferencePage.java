/*
 * Workbench preference page that shows only a wrapped text label describing the tool and pointing
 * users to its sub-pages; it reads and writes no preference keys of its own.
 */
package com.peltanor.loadcompare.ai.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Root preference page for WPLoadAnalyzer-AI preferences.
 * Sub-pages (like AI Analysis) appear as children under this root page.
 */
public class WPLoadCompareRootPreferencePage extends PreferencePage 
        implements IWorkbenchPreferencePage {
    
    @Override
    protected Control createContents(Composite parent) {
        // A single-column grid holds the one label.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        
        Label label = new Label(composite, SWT.WRAP);
        label.setText("WPLoadAnalyzer-AI is a tool for analyzing and comparing load test results from Acme Load Labs repositories.\n\n" +
                      "Use the sub-categories on the left to configure specific features:\n\n" +
                      "\u2022 AI Analysis - Configure AI-powered analysis settings including server name anonymization");
        
        return composite;
    }
    
    /**
     * Left empty because the page has no fields bound to a preference store.
     */
    @Override
    public void init(IWorkbench workbench) {
        // No specific initialization needed
    }
    
    /**
     * The page framework shows this description above the contents built in createContents.
     */
    public WPLoadCompareRootPreferencePage() {
        setDescription("Configure WPLoadAnalyzer-AI settings");
    }
}
