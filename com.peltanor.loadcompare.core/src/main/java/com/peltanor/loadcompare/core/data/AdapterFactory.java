/*
 * Lazily creates a single AdapterFactory, which holds one WPIDataAdapter that it returns to every
 * caller.
 */
package com.peltanor.loadcompare.core.data;

/**
 * Hands out the shared WPI data adapter.
 */
public class AdapterFactory {

    private static AdapterFactory instance;

    /**
     * WPIDataAdapter keeps no state, so one instance serves every caller.
     */
    private final IWPIDataAdapter adapter = new WPIDataAdapter();

    private AdapterFactory() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two factories.
     */
    public static synchronized AdapterFactory getInstance() {
        if (instance == null) {
            instance = new AdapterFactory();
        }
        return instance;
    }

    public IWPIDataAdapter getAdapter() {
        return adapter;
    }
}
