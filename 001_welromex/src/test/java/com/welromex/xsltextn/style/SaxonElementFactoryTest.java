package com.welromex.xsltextn.style;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;

import org.junit.Test;

/**
 * The saxon: extension instructions that the configuration declares, seen from behind the
 * licence check through the PE stylesheet node factory.
 */

public class SaxonElementFactoryTest {

    @Test
    public void saxonExtensionInstructionsAreAvailable() {
        StyleNodeFactoryPE factory = new StyleNodeFactoryPE(new ProfessionalConfiguration());
        assertTrue(factory.isElementAvailable("http://saxon.sf.net/", "iterate"));
        // saxon:catch exists, but only inside saxon:try: it is not an instruction
        assertFalse(factory.isElementAvailable("http://saxon.sf.net/", "catch"));
        assertFalse(factory.isElementAvailable("http://saxon.sf.net/", "no-such-instruction"));
    }
}
