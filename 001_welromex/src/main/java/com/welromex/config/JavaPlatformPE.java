/*
 * Extends the Java platform setup for a professional configuration. On initialisation it binds the
 * "java" extension namespace to a library that declares Saxon, EXSLT and EXPath function classes,
 * installs a localiser factory with a fixed language table, and chooses a collection resolver.
 * addFunctionLibraries later reads that same "java" binder back, so initialize must run first.
 * Other configuration types get only the inherited behaviour.
 */
package com.welromex.config;

import com.welromex.expr.ee.MultithreadedCollectionURIResolver;
import com.welromex.functions.extfn.EXPathFile;
import com.welromex.functions.extfn.Extensions;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.java.JavaPlatform;
import net.sf.saxon.lib.StandardCollectionURIResolver;
import net.sf.saxon.option.axiom.AxiomObjectModel;
import net.sf.saxon.option.dom4j.DOM4JObjectModel;
import net.sf.saxon.option.exslt.Common;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.option.jdom.JDOMObjectModel;
import net.sf.saxon.option.jdom2.JDOM2ObjectModel;
import net.sf.saxon.option.xom.XOMObjectModel;

/**
 * Interface to platform-dependent functions when running on the Java platform
 */

public class JavaPlatformPE extends JavaPlatform {

    /**
     * Perform platform-specific initialization of the configuration
     *
     * @param config the Saxon configuration
     */

    public void initialize(Configuration config) {
        // This runs before the professional additions, so everything set below is applied after
        // the base setup.
        super.initialize(config);
        if (config instanceof ProfessionalConfiguration) {
            // Each namespace URI below maps to one Java class whose methods become callable as
            // extension functions in that namespace.
            JavaExtensionLibrary javaLib = new JavaExtensionLibrary(((ProfessionalConfiguration)config));
            javaLib.declareJavaClass("http://saxon.sf.net/", Extensions.class);
            javaLib.declareJavaClass("http://exslt.org/common", Common.class);
            javaLib.declareJavaClass("http://exslt.org/sets", Sets.class);
            javaLib.declareJavaClass("http://exslt.org/math", net.sf.saxon.option.exslt.Math.class);
            javaLib.declareJavaClass("http://exslt.org/dates-and-times", Date.class);
            javaLib.declareJavaClass("http://exslt.org/random", Random.class);
            javaLib.declareJavaClass("http://expath.org/ns/file", EXPathFile.class);
            ((ProfessionalConfiguration)config).setExtensionBinder("java", javaLib);

            // setLocalizationClass lowercases the keys, so "fr-BE" is stored as "fr-be". A lookup
            // for "fr-BE-x" strips the text after the last hyphen and so falls back to "fr-be".
            JavaLocalizerFactory jlf = new JavaLocalizerFactory(config);
            jlf.setLocalizationClass("da", "net.sf.saxon.option.local.Numberer_da");
            jlf.setLocalizationClass("de", "net.sf.saxon.option.local.Numberer_de");
            jlf.setLocalizationClass("en", "net.sf.saxon.expr.number.Numberer_en");
            jlf.setLocalizationClass("fr", "net.sf.saxon.option.local.Numberer_fr");
            jlf.setLocalizationClass("fr-BE", "net.sf.saxon.option.local.Numberer_frBE");
            jlf.setLocalizationClass("it", "net.sf.saxon.option.local.Numberer_it");
            jlf.setLocalizationClass("nl", "net.sf.saxon.option.local.Numberer_nl");
            jlf.setLocalizationClass("nl-BE", "net.sf.saxon.option.local.Numberer_nlBE");
            jlf.setLocalizationClass("sv", "net.sf.saxon.option.local.Numberer_sv");
            config.setLocalizerFactory(jlf);

            // The standard resolver is always set here. It is replaced only when an enterprise
            // configuration has the multithreading feature enabled.
            config.setCollectionURIResolver(new StandardCollectionURIResolver());
            if (config instanceof EnterpriseConfiguration &&
                    config.getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading")) {
                config.setCollectionURIResolver(new MultithreadedCollectionURIResolver());
            }
        }
    }

    /**
     * Add the function libraries that are available for use.
     *
     * @param list           the FunctionLibraryList that is to contain the list of libraries
     * @param config         the configuration
     * @param hostLanguage    XSLT, XQUERY, or XPATH
     */

    public void addFunctionLibraries(FunctionLibraryList list,  Configuration config, int hostLanguage) {
        // The base libraries are added first, so they come before the Java extension binder in the
        // list.
        super.addFunctionLibraries(list, config, hostLanguage);
        if (config instanceof ProfessionalConfiguration) {
            FunctionLibrary extensionBinder =
                    ((ProfessionalConfiguration)config).getExtensionBinder("java");
            // This relies on initialize having already registered the binder under "java".
            list.addFunctionLibrary(extensionBinder);
        }
    }

    public void registerAllBuiltInObjectModels(Configuration config) {
        // Each object model is registered in its own try block. A missing optional library
        // (NoClassDefFoundError) skips only that model, and the remaining models are still
        // attempted.
        try {
            config.registerExternalObjectModel(AxiomObjectModel.getInstance());
        } catch (NoClassDefFoundError err) {
        }
        try {
            config.registerExternalObjectModel(JDOMObjectModel.getInstance());
        } catch (NoClassDefFoundError err) {
        }
        try {
            config.registerExternalObjectModel(JDOM2ObjectModel.getInstance());
        } catch (NoClassDefFoundError err) {
        }
        try {
            config.registerExternalObjectModel(DOM4JObjectModel.getInstance());
        } catch (NoClassDefFoundError err) {
        }
        try {
            config.registerExternalObjectModel(XOMObjectModel.getInstance());
        } catch (NoClassDefFoundError e) {
        }
    }


}
