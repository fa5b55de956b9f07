package com.welromex.functions.extfn;

import com.welromex.functions.map.MapGet;

import net.sf.saxon.om.StructuredQName;

/**
 * This class implements the saxon:find function, which behaves as map:get under another name.
 */

public class Find extends MapGet {

    /**
     * The name of this extension function.
     */

    private static final StructuredQName qName =
            new StructuredQName("", "http://saxon.sf.net/", "find");

    /**
     * Identify the extension function to the function binding mechanism.
     */

    public StructuredQName getFunctionQName() {
        // Only the name differs from MapGet; argument handling and results are inherited
        // unchanged.
        return qName;
    }

}
