/*
 * An SWT card that stacks a value label above a title label in a one-column grid, and it always
 * adds a border to the caller's style bits. setMetric fills both labels. Each setter writes only
 * while the card and its label are undisposed, so an update that arrives after disposal is
 * silently ignored.
 */
package com.peltanor.loadcompare.ui.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Custom SWT Composite widget that displays a metric value with a title.
 */
public class MetricCardComposite extends Composite {
    
    private Label valueLabel;
    private Label titleLabel;
    
    public MetricCardComposite(Composite parent, int style) {
        super(parent, style | SWT.BORDER);
        
        // Create layout with consistent margins
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 16;
        layout.marginHeight = 16;
        layout.verticalSpacing = 8;
        setLayout(layout);
        
        // Create value label
        valueLabel = new Label(this, SWT.CENTER);
        // The value row grabs extra vertical space, so a taller card gives that room to the value
        // while the title keeps its natural height.
        GridData valueData = new GridData(SWT.FILL, SWT.CENTER, true, true);
        valueLabel.setLayoutData(valueData);
        
        // Create title label
        titleLabel = new Label(this, SWT.CENTER);
        GridData titleData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        titleLabel.setLayoutData(titleData);
    }
    
    public void setValue(String value) {
        if (!isDisposed() && valueLabel != null && !valueLabel.isDisposed()) {
            valueLabel.setText(value);
        }
    }
    
    public void setTitle(String title) {
        if (!isDisposed() && titleLabel != null && !titleLabel.isDisposed()) {
            // Titles are shown upper-cased, so "Avg latency" becomes "AVG LATENCY".
            titleLabel.setText(title.toUpperCase());
        }
    }
    
    public void setMetric(String value, String title) {
        setValue(value);
        setTitle(title);
    }
    
    public void setHover(boolean hover) {
        if (!isDisposed()) {
            // No hover styling is applied by this widget
        }
    }
    
}
