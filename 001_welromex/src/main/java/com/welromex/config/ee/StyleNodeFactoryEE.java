package com.welromex.config.ee;

import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.stream.AccumulatorManagerEE;
import com.welromex.xslt3.style.XSLStream;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.value.DecimalValue;

/**
 * This class manages the creation of element nodes in a stylesheet tree for Saxon-EE. It overrides
 * a class of the same name in the Saxon-PE code to support the additional XSLT 3.0 elements.
 */

public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    /**
     * Create the StyleNodeFactory and return it
     *
     * @param config The Saxon configuration
     */

    public StyleNodeFactoryEE(Configuration config) {
        super(config);
    }

    /**
     * Make an AccumulatorManager (or subclass thereof).
     */

    @Override
    public void makeAccumulatorManager(PreparedStylesheet pss) {
        // This overrides the PE version so that stylesheets compiled here get the EE accumulator
        // manager instead of the PE one.
        pss.setAccumulatorManager(new AccumulatorManagerEE());
    }

    /**
     * Adds the Saxon-EE-only XSLT element to the PE set, but only for processor version 3.0 or
     * higher; every other fingerprint, and every fingerprint at lower versions, goes to the PE
     * factory.
     */
    @Override
    protected StyleElement makeXSLElement(int fingerprint, NodeInfo parent) {
        if (getXsltProcessorVersion().compareTo(DecimalValue.THREE) >= 0) {
            switch (fingerprint) {
                case StandardNames.XSL_STREAM: // xsl:stream
                    return new XSLStream();
                default:
                    return super.makeXSLElement(fingerprint, parent);
            }
        } else {
            return super.makeXSLElement(fingerprint, parent);
        }
    }
}
