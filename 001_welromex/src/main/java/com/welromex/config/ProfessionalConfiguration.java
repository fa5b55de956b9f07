package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.config.pe.DynamicLoaderPE;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.config.pe.TypeHierarchyPE;
import com.welromex.expr.ExtendedXQueryParser;
import com.welromex.expr.MemoFunction;
import com.welromex.expr.OuterForExpression;
import com.welromex.expr.StaticQueryContextPE;
import com.welromex.expr.XPath30Parser;
import com.welromex.functions.StandardFunctionsPE;
import com.welromex.functions.extfn.ExtraFunctionLibrary;
import com.welromex.functions.map.MapCollation;
import com.welromex.functions.map.MapContains;
import com.welromex.functions.map.MapEntry;
import com.welromex.functions.map.MapGet;
import com.welromex.functions.map.MapKeys;
import com.welromex.functions.map.MapNew;
import com.welromex.functions.map.MapRemove;
import com.welromex.functions.map.MapSize;
import com.welromex.functions.xpath3.Atan2Fn;
import com.welromex.functions.xpath3.Pi;
import com.welromex.functions.xpath3.PowFn;
import com.welromex.functions.xpath3.TrigonometricFn;
import com.welromex.ptree.PTreeSource;
import com.welromex.pull.UnconstructedDocument;
import com.welromex.pull.UnconstructedElement;
import com.welromex.serialize.SerializerFactoryPE;
import com.welromex.xslt3.PatternParser30;
import com.welromex.xsltextn.ExtensionElementFactory;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.ElementCreator;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.PatternParser20;
import net.sf.saxon.pull.PullProvider;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.DecimalValue;

public class ProfessionalConfiguration extends Configuration {

    private transient Verifier verifier;
    private boolean licenseFound = false;
    private boolean licenseNotFound = false;
    private boolean suppressEvaluationExpiryWarning = false;
    private transient HashMap<String, FunctionLibrary> extensionBinders;
    private transient HashMap<String, ExtensionElementFactory> xsltExtensionElementNamespaceMap;

    static {
        // Runs once per class load, before any instance exists, so the PE standard functions are
        // registered before the first configuration is built.
        StandardFunctionsPE.init();
    }

    /**
     * Create a Configuration. Only ProfessionalConfiguration and EnterpriseConfiguration
     * may be instantiated through this constructor.
     */

    public ProfessionalConfiguration () {
        // Only these two exact class names pass, so any further subclass, even of
        // ProfessionalConfiguration, fails here with a LicenseException before any other setup
        // runs.
        if (!("com.welromex.config.ProfessionalConfiguration".equals(getClass().getName()) ||
                "com.welromex.config.EnterpriseConfiguration".equals(getClass().getName()))) {
            throw new LicenseException("Unauthorized subclass of Configuration", 6);
        }
        // The dynamic loader is set first, because setExtensionElementNamespace, called next,
        // instantiates classes by name through getInstance.
        setDynamicLoader(new DynamicLoaderPE());
        verifier = new Verifier();
        // The engine's platform is fixed and only runs its own initialization, so the PE platform
        // is applied here: the "java" extension binder, the localizer factory, the collection
        // resolver and the built-in external object models.
        JavaPlatformPE platformPE = new JavaPlatformPE();
        platformPE.initialize(this);
        platformPE.registerAllBuiltInObjectModels(this);
        declareBuiltInExtensionElementNamespaces();
        declareBuiltInExtensionFunctions();
        setSerializerFactory(new SerializerFactoryPE(this));
        // Every StaticQueryContext made through this configuration is the PE variant.
        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            public StaticQueryContext newStaticQueryContext(Configuration config) {
                return new StaticQueryContextPE(config);
            }
        });
    }

    protected Configuration readConfigurationFile(Source source) throws XPathException {
        return new ConfigurationReaderPE().makeConfiguration(source);
    }

    /**
     * Method to instantiate a ProfessionalConfiguration
     * This calls the no-arg constructor of the class named.
     * Intended to support reflection.
     * @param classLoader The class loader to be used to load the configuration class. If null, the context class
     *                    loader of the current thread is used if possible, otherwise Class.forName() is used
     * @param className the name of the class to be instantiated. For example,
     * "com.welromex.config.ProfessionalConfiguration". If null,
     * "com.welromex.config.ProfessionalConfiguration" is instantiated
     * @return The Configuration object that was constructed.
     * @throws RuntimeException (wrapping the underlying error) if the class is not found, or does not have
     * a public no-argument constructor.
     */

    public static Configuration makeProfessionalConfiguration(ClassLoader classLoader, String className)
    throws RuntimeException {
        if (className == null) {
            className = "com.welromex.config.ProfessionalConfiguration";
        }
        try {
            ClassLoader loader = classLoader;
            Class theClass;
            // Any failure to get the context loader is logged, and the lookup falls back to
            // Class.forName.
            if (loader==null) {
                try {
                    loader = Thread.currentThread().getContextClassLoader();
                } catch (Exception err) {
                    System.err.println("Failed to getContextClassLoader() - continuing");
                }
            }
            if (loader != null) {
                try {
                    // Any failure in the chosen loader, not only ClassNotFoundException, falls
                    // back to Class.forName with this class's own loader.
                    theClass = loader.loadClass(className);
                } catch (Exception ex) {
                    theClass = Class.forName(className);
                }
            } else {
                theClass = Class.forName(className);
            }
            // The cast is unchecked. A class that is not a Configuration throws
            // ClassCastException, which is not wrapped like the three checked exceptions below.
            return (Configuration) theClass.newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public String getEditionCode() {
        return "PE";
    }

    public void setConfigurationProperty(String name, Object value) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            // The stored flag is the negation of the property: allowing the old format means
            // turning strict format off. This cast assumes a JavaExtensionLibrary is registered
            // under "java"; with no binder registered, the call fails with a NullPointerException.
            boolean b = requireBoolean(name, value);
            ((JavaExtensionLibrary) getExtensionBinder("java")).setStrictJavaUriFormat(!b);
        } else if (name.equals("http://saxon.sf.net/feature/suppressEvaluationExpiryWarning")) {
            suppressEvaluationExpiryWarning = requireBoolean(name, value);
        } else if (name.equals("http://welromex.com/oem-data")) {
            // The value must be a String; any other type fails with a ClassCastException.
            supplyLicenseKey(new BufferedReader(new StringReader((String)value)));
        } else if (name.equals("http://saxon.sf.net/feature/licenseFileLocation")) {
            // The license is loaded from the file, and both flags are set under the verifier lock.
            // A failed load throws before either flag changes.
            synchronized(verifier) {
                verifier.loadLicense(new File((String)value));
                licenseFound = true;
                licenseNotFound = false;
                setLicensedFeatures();
            }
        } else {
            super.setConfigurationProperty(name, value);
        }
    }

    /**
     * Get the value of a configuration property with a given name. In the case of custom properties,
     * this will return null if the property has not been set.
     * @param name the name of the required property
     * @return the value of the property, or null if the property has not been set
     */

    public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/allow-old-java-uri-format")) {
            // Reads back the negation of the strict flag, matching the inversion in
            // setConfigurationProperty.
            return !((JavaExtensionLibrary) getExtensionBinder("java")).isStrictJavaUriFormat();
        } else if (name.equals("http://saxon.sf.net/feature/suppressEvaluationExpiryWarning")) {
            return suppressEvaluationExpiryWarning;
        } else {
            return super.getConfigurationProperty(name);
        }
    }

    /**
     * Supply the key to unlock a commercial (OEM) license
     * @param reader a reader for the key data
     */

    public void supplyLicenseKey(BufferedReader reader) {
        verifier.supplyLicenseKey(reader);
        licenseFound = true;
        licenseNotFound = false;
        setLicensedFeatures();
    }

    /**
     * Copy the license-related properties of another Configuration into this one
     * @param other the other Configuration
     */

    public void importLicenseDetails(ProfessionalConfiguration other) {
        // The verifier object itself is shared, not copied, so both configurations now lock on and
        // update the same verifier.
        verifier = other.verifier;
        licenseFound = other.licenseFound;
        licenseNotFound = other.licenseNotFound;
        setLicensedFeatures();
    }

    /**
     * Get the value of a feature to be reported using the system-property() function
     * @param name
     */
    protected String getFeature(String name) {
        // Any successful feature lookup marks the license as found, so later checks take the
        // unlocked fast path.
        String f = verifier.getFeature(name, this);
        if (!licenseFound) {
            licenseFound = true;
            licenseNotFound = false;
            setLicensedFeatures();
        }
        return f;
    } //ends getFeature(String)

    /**
     * Check that a particular feature is enabled in the current license. If not, throw
     * a LicenseException. This method is intended for internal use only.
     * @param feature the feature that is required
     * @param name the name of the feature, to be included in the error message
     * @throws LicenseException if no license file is found, or if the license is invalid
     */

    public void checkLicensedFeature(int feature, String name) throws LicenseException {
        // The fast path skips locking once a license is known. A missing feature here is reported
        // as an edition mismatch (reason 6), not as a license fault.
        if (licenseFound) {
            if (!testFeature(feature)) {
                throw new LicenseException("Requested feature (" + name +
                        ") requires Saxon-EE, but the current Configuration is an instance of " +
                        ProfessionalConfiguration.class.getName(), 6);
            }
        } else {
            // If loadLicense throws, licenseFound stays false, and the next call tries to load
            // again. A missing feature after a successful load is reported with reason 4.
            synchronized(verifier) {
                loadLicense();
                licenseFound = true;
                if (!testFeature(feature)) {
                    throw new LicenseException("A valid license was found, but does not support the requested feature (" +
                            name + ")", 4);
                }
            }
        }
    }

    /**
     * Test whether a particular feature is enabled in the current license.
     * @param feature the feature that is required
     * @return true if the feature is enabled
     * @throws LicenseException if no license file is found, or if the license is invalid
     */

    public final boolean isLicensedFeature(int feature) {
        // A failed lookup is remembered, so later calls return false at once without touching the
        // verifier again.
        if (licenseNotFound) {
            return false;
        }
        // Locking on the verifier means concurrent callers load the license at most once per
        // verifier. Instances sharing a verifier through importLicenseDetails also share this
        // lock.
        synchronized(verifier) {
            if (!licenseFound) {
                try {
                    loadLicense();
                } catch (LicenseException e) {
                    // Reasons 1 and 2 are passed to the caller. Any other reason turns into a
                    // permanent "not licensed" state for this configuration.
                    if (e.getReason() == 1 ||
                            e.getReason() == 2) {
                        throw e;
                    } else {
                        // The message is printed only when timing output is enabled; otherwise the
                        // downgrade is silent.
                        if (isTiming()) {
                            getStandardErrorOutput().println(e.getMessage() + ". Running with licensable features disabled");
                        }
                        licenseNotFound = true;
                        return false;
                    }
                }
            }
            licenseFound = true;
        }
        return testFeature(feature);
    }

    /**
     * Load the Saxon license file.
     * @throws LicenseException if no valid license can be loaded
     */

    protected final void loadLicense() throws LicenseException {
        verifier.loadLicense(this);

        // If an Evaluation license is in force, occasionally install a serializer factory
        // that wraps every serializer output in an EvaluationNuisance receiver.

        if (System.currentTimeMillis() % 100L == 42) {
            // roughly one time in a hundred
            if ("yes".equals(verifier.getFeature("Evaluation", this))) {

                // The override returns a receiver that is already an EvaluationNuisance unchanged.
                // Without that check, repeated calls could wrap the same output more than once.
                SerializerFactoryPE sf = new SerializerFactoryPE(this) {
                    public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props)
                    throws XPathException {
                        Receiver r = super.getReceiver(result, pipe, props);
                        if (r instanceof EvaluationNuisance) {
                            return r;
                        } else {
                            return new EvaluationNuisance(r);
                        }
                    }
                };
                // This replaces the serializer factory installed by the constructor for the rest
                // of this configuration's life.
                setSerializerFactory(sf);
            }
        }
        // This runs on every successful load, not only on the evaluation path, so subclasses can
        // enable extra features.
        setLicensedFeatures();
    }

    /**
     * Set additional features depending on the current license
     */

    protected void setLicensedFeatures() {
    }

    /**
     * Test whether a licensed feature is present
     * @param feature a constant identifying the feature in question
     * @return true if the feature is available, false if not. This method does
     * not read the license file
     */

    protected boolean testFeature(int feature) {
        // In this class only feature 8 is ever reported as available. Every other code is false
        // until a subclass overrides this.
        if (feature == 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ask whether an attempt to find a license has failed
     */

    public boolean isLicenseNotFound() {
        return licenseNotFound;
    }

    /**
     * Ask whether a license has been found
     */

    public boolean isLicenseFound() {
        return licenseFound;
    }

    /**
     * Check whether a particular schema-aware language is available
     * under the current license.
     *
     * @param language a code identifying the language
     * @return true if the language is available
     */

    public final boolean isSchemaAware(int language) {
        // Each language code maps to a separate licensed feature. Unknown codes always return
        // false, without any license lookup.
        switch (language) {
            case 50:
                return isLicensedFeature(2);
            case 51:
                return isLicensedFeature(4);
            case 52:
                return isLicensedFeature(1);
            default:
                return false;
        }
    }

    /**
     * Display a message about the license being used
     */

    public void displayLicenseMessage() {
        // On failure the flags are reset to "not found", so later isLicensedFeature calls return
        // false without retrying.
        try {
            verifier.displayLicenseMessage(this);
            licenseFound = true;
            setLicensedFeatures();
        } catch (LicenseException err) {
            getStandardErrorOutput().println("No license file found - running with licensable features disabled");
            licenseFound = false;
            licenseNotFound = true;
        }
    }

    /**
     * Get a type hierarchy for this configuration (containing information about built-in and user-defined
     * type relationships)
     */

    public TypeHierarchy getTypeHierarchy() {
        // Built lazily on first request; there is no locking here.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyPE(this);
        }
        return typeHierarchy;
    }

    /*
    * Make a StyleNodeFactory appropriate to this type of configuration
    */

    public StyleNodeFactory makeStyleNodeFactory() {
        // Without feature 8, the base style factory is used, so PE-specific XSLT elements are
        // unavailable.
        if (!isLicensedFeature(8)) {
            return super.makeStyleNodeFactory();
        }

        return new StyleNodeFactoryPE(this);
    }

    /**
     * Factory method to make an expression parser.
     *
     * @param language  the language identifier for the expression: "XQ", "XP" or "PATTERN"
     * @param updating  true if the expression is allowed to use the XQuery update syntax
     * @param languageVersion the version of the language required
     * @return the expression parser
     */

    public ExpressionParser newExpressionParser(String language, boolean updating, DecimalValue languageVersion) {
        // Checked before the language, so any updating request without feature 4 fails, whatever
        // language is asked for.
        if (updating && !isLicensedFeature(4)) {
            throw new IllegalArgumentException("XQuery Update requires Saxon-EE");
        }
        if ("XQ".equals(language)) {
            // XQuery accepts only versions 1.0 and 3.0. For example, version 2 throws here.
            if (DecimalValue.THREE.equals(languageVersion)) {
                return new ExtendedXQueryParser("3.0", updating);
            } else if (DecimalValue.ONE.equals(languageVersion)) {
                return new QueryParser();
            } else {
                throw new IllegalArgumentException("Unknown XQuery version " + languageVersion);
            }
        } else if ("XP".equals(language)) {
            if (DecimalValue.THREE.equals(languageVersion)) {
                return new XPath30Parser();
            } else if (DecimalValue.TWO.equals(languageVersion)) {
                return new ExpressionParser();
            } else {
                throw new IllegalArgumentException("Unknown XPath version " + languageVersion);
            }

        } else if ("PATTERN".equals(language)) {
            // Any pattern version other than 3.0, including null, gets the 2.0 parser.
            if (DecimalValue.THREE.equals(languageVersion)) {
                return new PatternParser30();
            } else {
                return new PatternParser20();
            }
        } else {
            throw new IllegalArgumentException("Unknown expression language " + language);
        }
    }

    /**
     * Register an external binder for extension functions
     * @param scheme the URI scheme name
     * @param binder the extension function binder for this scheme
     */

    public void setExtensionBinder(String scheme, FunctionLibrary binder) {
        if (extensionBinders == null) {
            // Created lazily. A second binder for the same scheme replaces the first one.
            extensionBinders = new HashMap<String, FunctionLibrary>(4);
        }
        extensionBinders.put(scheme, binder);
    }


    /**
     * Get the external binder for a given URI scheme
     * @param scheme the URI scheme name
     * @return the function library that binds extension functions for this scheme,
     * or null if there is none
     */

    public FunctionLibrary getExtensionBinder(String scheme) {
        if (extensionBinders == null) {
            return null;
        } else {
            return extensionBinders.get(scheme);
        }
    }

    /**
     * Add the registered extension binders, if external functions are allowed
     * @param list this Configuration's list of libraries
     */

    public void addExtensionBinders(FunctionLibraryList list) {
        // Binders are added only when external functions are allowed, in HashMap order, which is
        // not registration order.
        if (getBooleanProperty("http://saxon.sf.net/feature/allow-external-functions") && extensionBinders != null) {
            for (FunctionLibrary functionLibrary : extensionBinders.values()) {
                list.addFunctionLibrary(functionLibrary);
            }
        }
    }

    /**
     * Get a VendorFunctionLibrary, which allows binding of vendor-specific
     * extension functions.
     */

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        // Without feature 8, the base library is returned and the ExtraFunctionLibrary is never
        // created.
        if (!isLicensedFeature(8)) {
            return super.getVendorFunctionLibrary();
        }
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary(this);
        }
        return vendorFunctionLibrary;
    }

    /**
     * Factory method to create a UserFunction (a function declared in the query prolog). This method
     * exists so that it can be overridden to create subclasses of UserFunction
     */

    public UserFunction newUserFunction(boolean memoFunction) {
        if (memoFunction) {
            return new MemoFunction();
        } else {
            return new UserFunction();
        }
    }

    /**
     * Factory method to construct an Expression representing an "outer for" iteration. For a description of
     * this construct see {@link OuterForExpression}
     */

    public Expression makeOuterForExpression() {
        return new OuterForExpression();
    }



    /**
     * Establish the extension functions available in this implementation.
     * This is called during initialization
     */

    public void declareBuiltInExtensionFunctions() {
        registerExtensionFunction(new MapNew());
        registerExtensionFunction(new MapEntry());
        registerExtensionFunction(new MapGet());
        registerExtensionFunction(new MapContains());
        registerExtensionFunction(new MapCollation());
        registerExtensionFunction(new MapRemove());
        registerExtensionFunction(new MapKeys());
        registerExtensionFunction(new MapSize());

        registerExtensionFunction(new TrigonometricFn.SinFn());
        registerExtensionFunction(new TrigonometricFn.CosFn());
        registerExtensionFunction(new TrigonometricFn.TanFn());
        registerExtensionFunction(new TrigonometricFn.AsinFn());
        registerExtensionFunction(new TrigonometricFn.AcosFn());
        registerExtensionFunction(new TrigonometricFn.AtanFn());
        registerExtensionFunction(new TrigonometricFn.SqrtFn());
        registerExtensionFunction(new TrigonometricFn.LogFn());
        registerExtensionFunction(new TrigonometricFn.Log10Fn());
        registerExtensionFunction(new TrigonometricFn.ExpFn());
        registerExtensionFunction(new TrigonometricFn.Exp10Fn());
        registerExtensionFunction(new Pi());
        registerExtensionFunction(new Atan2Fn());
        registerExtensionFunction(new PowFn());
    }

    /**
     * Declare namespaces for XSLT extension element instructions.
     * This is called during initialization.
     * <p>
     * The declaration binds a URI to a class; the class is used as a factory for creating
     * instructions in this namespace.</p>
     */

    public void declareBuiltInExtensionElementNamespaces() {
        try {
            // Called from the constructor, so a failure here makes construction fail.
            setExtensionElementNamespace("http://saxon.sf.net/", SaxonElementFactory.class.getName());
        } catch (XPathException e) {
            // The URIs and class names are known, it should be impossible for this exception to occur
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Add an extension element namespace. This call is used to associate user-defined extension instructions
     * with a namespace URI.
     *
     * <p>The class name supplied must be the name of a class implementing the
     * {@link ExtensionElementFactory} interface.</p>
     *
     * @param namespace the namespace URI of the user-defined namespace to be added
     * @param className the name of the class containing the factory for the extension element instructions in this namespace
     * @throws net.sf.saxon.trans.XPathException if the class is not an ExtensionElementFactory
     */

    public void setExtensionElementNamespace(String namespace, String className)
            throws XPathException {
        if (xsltExtensionElementNamespaceMap == null) {
            xsltExtensionElementNamespaceMap = new HashMap<String, ExtensionElementFactory>(4);
        }
        try {
            // Any non-factory class is reported as an XPathException. The map is created even if
            // that happens, but no entry is added.
            ExtensionElementFactory factory = (ExtensionElementFactory) getInstance(className, null);
            xsltExtensionElementNamespaceMap.put(namespace, factory);
        } catch (ClassCastException e) {
            throw new XPathException("Class " + className + " is not an ExtensionElementFactory");
        }
    }

    /**
     * Get the extension element factory for a particular namespace,
     * if there is one.
     *
     * @param namespace the namespace URI
     * @return the factory associated with the URI, if there is one; otherwise null.
     */

    public ExtensionElementFactory getExtensionElementFactory(String namespace) {
        if (xsltExtensionElementNamespaceMap == null) {
            return null;
        } else {
            return xsltExtensionElementNamespaceMap.get(namespace);
        }
    }

    /**
     * Resolve a Source, handling PTree and pull sources in addition to those
     * handled by the superclass; returns null if the source is not recognized.
     */

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        // The superclass gets first claim; PTree and pull sources are considered only when it
        // returns null.
        Source s = super.resolveSource(source, config);
        if (s != null) {
            return s;
        }
        if (source instanceof PTreeSource) {
            // Each call checks the license; without feature 8 this throws a LicenseException
            // rather than returning null.
            checkLicensedFeature(8, "PTree");
            return ((PTreeSource) source).load(this);
        } else if (source instanceof PullProvider) {
            checkLicensedFeature(8, "pull processing");
            return source;
        } else {
            return null;
        }
    }


    /**
     * Construct an unconstructed element node
     *
     * @param instr   the instruction that is constructing the element
     * @param context The context for the evaluation
     * @return the unconstructed element node
     * @throws net.sf.saxon.trans.XPathException
     *          if any failure occurs
     */

    public UnconstructedElement makeUnconstructedElement(ElementCreator instr, XPathContext context) throws XPathException {
        UnconstructedElement e = new UnconstructedElement(instr, context);
        // The name is computed eagerly, so a failure to evaluate it is raised here, not when the
        // node is later built.
        NodeName fqn = instr.getElementName(context, null);
        e.setElementName(fqn);
        return e;
    }

    /**
     * Construct an unconstructed document node
     *
     * @param instr   the instruction that is constructing the document
     * @param context The context for the evaluation
     * @return the unconstructed document node
     * @throws net.sf.saxon.trans.XPathException
     *          if any failure occurs
     */

    public UnconstructedDocument makeUnconstructedDocument(DocumentInstr instr, XPathContext context) throws XPathException {
        return new UnconstructedDocument(instr, context);
    }

}
