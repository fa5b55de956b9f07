package com.welromex.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.query.StaticQueryContext;

/**
  * This subclass of StaticQueryContext adds extension features: the user-defined
  * extension function library
  */

public class StaticQueryContextPE extends StaticQueryContext {

    /**
     * Null until set, meaning no extension function library is used for this query.
     */
    private FunctionLibrary extensionFunctionLibrary = null;

    public StaticQueryContextPE(Configuration config) {
        super(config, false);
    }

    /**
     * Set the Extension Function Library to be used by this query
     * @param library the Extension Function Library to be used. Set to null to remove
     * any previous function library for this query
     */

    public void setExtensionFunctionLibrary(FunctionLibrary library) {
        extensionFunctionLibrary = library;
    }

    /**
     * Get the user-supplied Extension Function Library for this query
     * @return the user-supplied function library if there is one, or null otherwise
     */

    @Override
    public FunctionLibrary getExtensionFunctionLibrary() {
        return extensionFunctionLibrary;
    }

}
