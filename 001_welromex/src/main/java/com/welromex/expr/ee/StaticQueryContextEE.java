package com.welromex.expr.ee;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.expr.QueryLibraryImpl;
import com.welromex.expr.StaticQueryContextPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.trans.XPathException;

/**
 * The StaticQueryContext made by an EnterpriseConfiguration. Beyond the PE context it allows
 * a query to be schema-aware, which needs a license for schema-aware XQuery, and it compiles
 * library modules that the queries compiled with it then import by module namespace alone.
 */

public class StaticQueryContextEE extends StaticQueryContextPE {

    /**
     * The library modules compiled with this context, by module namespace
     */
    private HashMap<String, QueryLibrary> libraries = new HashMap<String, QueryLibrary>();

    public StaticQueryContextEE(Configuration config) {
        super(config);
    }

    /**
     * Say whether this query is schema-aware
     * @param aware true if this query is schema-aware
     * @throws net.sf.saxon.trans.LicenseException if schema awareness is requested and the
     * license does not cover schema-aware XQuery
     */

    @Override
    public void setSchemaAware(boolean aware) {
        // The license is checked only when schema awareness is turned on; turning it off needs no
        // license.
        if (aware) {
            ((ProfessionalConfiguration) getConfiguration()).checkLicensedFeature(4, "schema-aware XQuery");
        }
        // This runs only after the license check has passed, so a failed check leaves the setting
        // unchanged.
        super.setSchemaAware(aware);
    }

    /**
     * Compile a library module into a QueryLibraryImpl; a query compiled with this context that
     * imports its module namespace is linked to it
     * @param query the text of the library module
     * @throws XPathException if the module has a static error
     */

    @Override
    public void compileLibrary(String query) throws XPathException {
        QueryLibraryImpl lib = new QueryLibraryImpl(this);
        lib.setIsMainModule(false);
        Executable exec = getExecutable();
        // the functions of the module register themselves in its executable's library when compiled
        FunctionLibraryList functions = new FunctionLibraryList();
        // The executable's function library is replaced by a new list holding only this library,
        // so that the module's functions register there.
        functions.addFunctionLibrary(new ExecutableFunctionLibrary(getConfiguration()));
        exec.setFunctionLibrary(functions);
        // The library shares this context's executable, so its functions and variables belong to
        // the same executable as the queries that import it.
        lib.setExecutable(exec);
        ((QueryParser) getConfiguration().newExpressionParser("XQ", isUpdatingEnabled(), getLanguageVersion()))
                .parseLibraryModule(query, lib);
        // bind forward references to the module's variables now: importers take the references over
        lib.bindUnboundVariables();
        // Keyed by module namespace: compiling a second module with the same namespace replaces
        // the first.
        libraries.put(lib.getModuleNamespace(), lib);
    }

    @Override
    public void compileLibrary(Reader source) throws XPathException, IOException {
        // The text is read with the configuration's name checker and then compiled as a string.
        compileLibrary(QueryReader.readSourceQuery(new StreamSource(source), getConfiguration().getNameChecker()));
    }

    @Override
    public void compileLibrary(InputStream source, String encoding) throws XPathException, IOException {
        compileLibrary(QueryReader.readInputStream(source, encoding, getConfiguration().getNameChecker()));
    }

    @Override
    public QueryLibrary getCompiledLibrary(String namespace) {
        // Null when no module has been compiled with this namespace.
        return libraries.get(namespace);
    }
}
