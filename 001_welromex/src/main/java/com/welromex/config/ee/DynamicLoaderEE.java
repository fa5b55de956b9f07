package com.welromex.config.ee;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.DynamicLoaderPE;

/**
 * Constructs instances of various named classes, extending the Saxon-PE loader with
 * the classes known to Saxon-EE.
 */

public class DynamicLoaderEE extends DynamicLoaderPE {
    /**
     * Create a DynamicLoader
     */

    public DynamicLoaderEE() {
    }

    /**
     * Register the mapping between class names known to Saxon, and actual Class objects.
     */

    @Override
    protected void registerKnownClasses() {
        // The PE registration runs first so its mappings stay available, and the Enterprise
        // configuration class is registered on top of them.
        super.registerKnownClasses();

        knownClasses.put("com.welromex.config.EnterpriseConfiguration", EnterpriseConfiguration.class);
    }
}
