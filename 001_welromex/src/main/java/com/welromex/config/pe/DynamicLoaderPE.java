package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.style.SaxonElementFactory;

import net.sf.saxon.trans.DynamicLoader;

/**
 * Constructs instances of various named classes, extending the open-source loader with
 * the classes known to the professional configuration, so that they are found without going
 * through a class loader.
 */

public class DynamicLoaderPE extends DynamicLoader {

    /**
     * Create a DynamicLoader
     */

    public DynamicLoaderPE() {
    }

    /**
     * Register the mapping between class names known to Saxon, and actual Class objects.
     */

    @Override
    protected void registerKnownClasses() {
        // The open-source registrations stay; the Professional configuration class and the
        // factory that the configuration loads by name for the saxon: extension instructions
        // are added to them.
        super.registerKnownClasses();
        // Callers ask for these classes by name, so each key must equal the class's fully
        // qualified name exactly.
        knownClasses.put("com.welromex.config.ProfessionalConfiguration", ProfessionalConfiguration.class);
        knownClasses.put("com.welromex.xsltextn.style.SaxonElementFactory", SaxonElementFactory.class);
    }
}
