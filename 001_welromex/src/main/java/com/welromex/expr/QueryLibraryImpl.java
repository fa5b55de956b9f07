package com.welromex.expr;

import java.util.Iterator;

import net.sf.saxon.expr.BindingReference;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.query.XQueryFunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class QueryLibraryImpl extends QueryLibrary {

    public QueryLibraryImpl(StaticQueryContext sqc) throws XPathException {
		super(sqc);
    }

    /**
     *  Allow a query module to merge the declarations from this query library
     * into itself
     * @param importer the query module into which the declarations are to be inserted
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    @Override
    public void link(QueryModule importer) throws XPathException {
        // merge functions into the function library for this module
        XQueryFunctionLibrary lib = getGlobalFunctionLibrary();
        // Functions are declared in the importer's top-level module, not in the importing module
        // itself.
        Iterator<XQueryFunction> iter = lib.getFunctionDefinitions();
        while (iter.hasNext()) {
            XQueryFunction fn = iter.next();
            importer.getTopLevelModule().getGlobalFunctionLibrary().declareFunction(fn);
        }

        // Merge global variables into the library of global variables for this module

        Iterator<GlobalVariable> varIter = getGlobalVariables();
        while (varIter.hasNext()) {
            GlobalVariable libvar = varIter.next();
            // A new variable object is created for the importer, keeping the param/variable
            // distinction. It is bound to this library's executable and linked back to the
            // library's own variable. The library's own references to the variable are handed
            // to it, so that the importer fixes them up with its own slot for the variable.
            GlobalVariable newvar = (libvar instanceof GlobalParam ? new GlobalParam() : new GlobalVariable());
            newvar.setVariableQName(libvar.getVariableQName());
            newvar.setRequiredType(libvar.getRequiredType());
            newvar.setSelectExpression(libvar.getSelectExpression());
            newvar.setLineNumber(libvar.getLineNumber());
            newvar.setSystemId(libvar.getSystemId());
            newvar.setExecutable(getExecutable());
            newvar.setOriginalVariable(libvar);
            Iterator refs = libvar.iterateReferences();
            while (refs.hasNext()) {
                newvar.registerReference((BindingReference) refs.next());
            }
            importer.declareVariable(newvar);
        }
    }

}
