package com.welromex.config;

import com.welromex.config.ee.DynamicLoaderEE;
import com.welromex.config.ee.StyleNodeFactoryEE;
import com.welromex.config.ee.TypeHierarchyEE;
import com.welromex.expr.ExtendedXQueryParser;
import com.welromex.expr.IndexedValue;
import com.welromex.expr.ee.OptimizerEE;
import com.welromex.expr.ee.StaticQueryContextEE;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.Notation;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelLoader;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.sdoc.FnNamespaceSchema;
import com.welromex.schema.sdoc.SchemaDocument;
import com.welromex.schema.sdoc.SchemaReader;
import com.welromex.schema.sdoc.XMLNamespaceSchema;
import com.welromex.schema.sdoc.XSINamespaceSchema;
import com.welromex.stream.AccumulatorManagerEE;
import com.welromex.stream.ManualGroupIterator;
import com.welromex.stream.Projector;
import com.welromex.stream.om.FleetingParentNode;
import com.welromex.stream.watch.AccumulatorWatch;
import com.welromex.stream.watch.ApplyTemplatesWatch;
import com.welromex.stream.watch.WatchManager;
import com.welromex.update.PendingUpdateListImpl;
import com.welromex.validate.AssertionTreeBuilder;
import com.welromex.validate.ConstraintChecker;
import com.welromex.validate.ContentValidator;
import com.welromex.validate.DocumentValidator;
import com.welromex.validate.EntityValidator;
import com.welromex.validate.IdValidator;
import com.welromex.validate.IgnorableWhitespaceStripper;
import com.welromex.validate.SkipValidator;
import com.welromex.validate.StartTagBufferEE;
import com.welromex.validate.ValidationContext;
import com.welromex.validate.ValidationStack;
import com.welromex.validate.XSIAttributeHandler;
import com.welromex.xslt3.instruct.Accumulator;
import com.welromex.xsltextn.style.SaxonElementFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.FilterFactory;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.sort.GroupIterator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.lib.StaticQueryContextFactory;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * This is a subclass of Configuration used when running Saxon-EE. It acts as a Factory for classes
 * that are specific to Saxon-EE.
 */

public final class EnterpriseConfiguration extends ProfessionalConfiguration {

    /**
     * Bit-significant set of the features enabled by the license.
     */

    private int licensedFeatures = 0;

    // status of each namespace in relation to schema processing; absent entries have status 1
    private HashMap<String, Integer> namespaceStatus = new HashMap<String, Integer>();

    private int[] occurrenceLimits = {100, 250};

    // default handler for xsd:include and xsd:import requests
    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    // The primary schema cache. All schema components for every namespace are added to this schema
    private transient PreparedSchema superSchema = new PreparedSchema(this);

    private String debugByteCodeDirectory = "Saxon-bytecode";

    private int resultDocumentThreadsLimit = Runtime.getRuntime().availableProcessors();
    private int resultDocumentThreadsInUse = 0;


    /**
     * Constructor.
     */

    public EnterpriseConfiguration() {
        // Multithreading and bytecode generation are on by default. Query contexts created through
        // the factory are StaticQueryContextEE.
        setDynamicLoader(new DynamicLoaderEE());
        internalSetBooleanProperty("http://saxon.sf.net/feature/allow-multithreading", true);
        internalSetBooleanProperty("http://saxon.sf.net/feature/generateByteCode", true);
        // The PE constructor applied the platform before multithreading was on; applied again
        // now, it installs the multithreaded collection resolver.
        new JavaPlatformPE().initialize(this);

        setStaticQueryContextFactory(new StaticQueryContextFactory() {
            public StaticQueryContext newStaticQueryContext(Configuration config) {
                return new StaticQueryContextEE(config);
            }
        });

    }

    /**
     * Get the code identifying the edition
     * @return "EE"
     */
    public String getEditionCode() {
        return "EE";
    }


    /**
  * Get the position of a node relative to its siblings, getting
  * the information from a saved index if possible
  * @param node the node whose position is required
  * @param nodeTest test for node types to be counted
  * @param max passed on to the superclass implementation
  */

 public int getSiblingPosition(NodeInfo node, NodeTest nodeTest, int max) throws XPathException {
     // Positions under a streamed parent are taken from that parent rather than by counting
     // siblings. Here max is not used.
     if (node instanceof FleetingParentNode) {
         return ((FleetingParentNode)node.getParent()).getPosition(nodeTest);
     } else {
         return super.getSiblingPosition(node, nodeTest, max);
     }
 }

    public void setConfigurationProperty(String name, Object value) {

        if (name.equals("http://saxon.sf.net/feature/assertionsCanSeeComments")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/allow-streamability-extensions")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/debugByteCode")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/debugByteCodeDir")) {
            // The value is stored as given, via toString, without being checked.
            debugByteCodeDirectory = value.toString();

        } else if (name.equals("http://saxon.sf.net/feature/displayByteCode")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/generateByteCode")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/multipleSchemaImports")) {
            internalSetBooleanProperty(name, value);

        } else if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            // The value must look like "min,max". For example, "10,500" gives limits 10 and 500.
            // "500" (no comma) and ",5" (comma at index 0) are rejected here. "5," or " 10,500"
            // fail in parseInt with NumberFormatException. setOccurrenceLimits then enforces 1 <=
            // min < max.
            String val = value.toString();
            int comma = val.indexOf(',');
            if (comma < 1) {
                throw new IllegalArgumentException(
                        "Value of http://saxon.sf.net/feature/occurrenceLimitsmust be two integers, comma-separated");
            }
            int min = Integer.parseInt(val.substring(0, comma));
            int max = Integer.parseInt(val.substring(comma + 1));
            setOccurrenceLimits(min, max);

        } else if (name.equals("http://saxon.sf.net/feature/resultDocumentThreads")) {
            // The value must parse as an int. Values of 0 or 1 turn off asynchronous result
            // documents in processResultDocument.
            resultDocumentThreadsLimit = Integer.parseInt(value.toString());

        } else if (name.equals("http://saxon.sf.net/feature/retain-dtd-attribute-types")) {
            internalSetBooleanProperty(name, value);

        } else {
            super.setConfigurationProperty(name, value);

        }
    }

    /**
     * Get the value of a configuration property.
     *
     * @param name the name of the property
     * @return the value of the property; names not handled here are passed to the superclass
     */

    public Object getConfigurationProperty(String name) {
        if (name.equals("http://saxon.sf.net/feature/assertionsCanSeeComments")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/allow-streamability-extensions")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/debugByteCode")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/debugByteCodeDir")) {
            return debugByteCodeDirectory;

        } else if (name.equals("http://saxon.sf.net/feature/displayByteCode")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/generateByteCode")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/occurrenceLimits")) {
            return occurrenceLimits[0] + "," + occurrenceLimits[1];

        } else if (name.equals("http://saxon.sf.net/feature/multipleSchemaImports")) {
            return getBooleanProperty(name);

        } else if (name.equals("http://saxon.sf.net/feature/resultDocumentThreads")) {
            return resultDocumentThreadsLimit;

        } else if (name.equals("http://saxon.sf.net/feature/retain-dtd-attribute-types")) {
            // The license is checked when this property is read, not when it is set.
            checkLicensedFeature(1, "DTD-based type annotations");
            return getBooleanProperty(name);

        } else {
            return super.getConfigurationProperty(name);
        }
    }

    /**
     * Check that a requested feature is licensed
     *
     * @param feature a constant indicating the feature required
     * @param name    descriptive name of the feature for use in error messages
     * @throws net.sf.saxon.trans.LicenseException
     *          if the feature is not licensed
     */

    public void checkLicensedFeature(int feature, String name) throws LicenseException {
        // The license is loaded lazily on the first check. A license that loads but lacks the bit
        // fails with LicenseException code 4.
        if (!isLicenseFound()) {
            loadLicense();
        }
        if (!testFeature(feature)) {
            throw new LicenseException("A valid license was found, but does not support the requested feature (" + name + ")",
                    4);
        }
    }

    /**
     * Set the licensed features from the features recorded in the license
     */

    protected void setLicensedFeatures() {
        // Bit 8 is always set. The license flags add 1 for SAV, 4 for SAQ and 2 for SAT. For
        // example, SAV and SAT set to "yes" with SAQ absent gives 8|1|2 = 11.
        licensedFeatures = 8;   // hard-wired in this implementation
        if ("yes".equals(getFeature("SAV"))) {
            licensedFeatures |= 1;
        }
        if ("yes".equals(getFeature("SAQ"))) {
            licensedFeatures |= 4;
        }
        if ("yes".equals(getFeature("SAT"))) {
            licensedFeatures |= 2;
        }
    }

    /**
     * Test whether a particular feature is licensed
     *
     * @param feature the bit identifying the feature
     * @return true if the feature is licensed
     */

    protected boolean testFeature(int feature) {
        // This is true when any bit of the mask is licensed. For example, testFeature(3) returns
        // true when only bit 1 is set.
        return (licensedFeatures & feature) != 0;
    }

    /**
     * Called when an operation requires a valid Saxon-EE license.
     *
     * @throws UnsupportedOperationException always
     */

    protected void needEnterpriseEdition() {
        throw new UnsupportedOperationException("This operation requires a valid Saxon-EE license file");
    }

    /**
     * Get the factory used for creating stylesheet elements
     * @return the factory for stylesheet element nodes
     */

    public StyleNodeFactory makeStyleNodeFactory() {
        // Without feature 8 the superclass factory is used.
        if (!isLicensedFeature(8)) {
            return super.makeStyleNodeFactory();
        }
        return new StyleNodeFactoryEE(this);
    }


    /**
     * Get the TypeHierarchy: a cache of information about the type hierarchy, provided because
     * it is expensive to compute
     * @return a TypeHierarchy, which extends net.sf.saxon.type.TypeHierarchy with additional
     *         methods to take account of user-defined types
     */

    public TypeHierarchy getTypeHierarchy() {
        // The hierarchy is created on first use and then reused.
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchyEE(this);
        }
        return typeHierarchy;
    }

    /**
     * Install a PTreeURIResolver as the URIResolver
     */

    public void setParameterizedURIResolver() {
        PTreeURIResolver resolver = new PTreeURIResolver();
        setURIResolver(resolver);
    }

    /**
     * Set the SchemaURIResolver
     */

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        // The superclass stores the resolver first, and then the resolver is bound to this
        // configuration.
        super.setSchemaURIResolver(resolver);
        resolver.setConfiguration(this);
    }


    /////////////////////////////////////////////////////////////////////////
    // management of Schema components and their caches
    //////////////////////////////////////////////////////////////////////

    public SchemaCompiler newSchemaCompiler() {
        checkLicensedFeature(1, "schema processing");
        // Each compiler gets the configuration's current XSD version. The license check runs
        // first, so an unlicensed configuration creates no compiler.
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdVersion);
        return compiler;
    }

    /**
     * Set the occurrence limits.
     *
     * @param minimum the lower limit; must be at least 1
     * @param maximum the upper limit; must be greater than the minimum
     */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // For example, (1, 2) is accepted, while (0, 5) and (5, 5) are rejected. A new array is
        // stored, so an array handed out earlier by getOccurrenceLimits is not changed by this
        // call.
        if (minimum < 1 || minimum >= maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
     * Get the occurrence limits. These values control the way in which an XML Schema
     * validator maintains counts of how many times each in-scope element is permitted
     * in a content model.
     *
     * @return An array of two ints (minimum and maximum)
     */

    public int[] getOccurrenceLimits() {
        // This returns the stored array itself, so changes made by the caller affect this
        // configuration.
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver used to resolve references to schema documents
     */

    public SchemaURIResolver getSchemaURIResolver() {
        // When no resolver has been set, the standard resolver created with this configuration is
        // used.
        SchemaURIResolver r = super.getSchemaURIResolver();
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
     * Read a schema document, given the schemaLocation and baseURI.
     *
     * @param pipe           the pipeline configuration
     * @param baseURI        the base URI against which the schemaLocation is resolved
     * @param schemaLocation the location of the schema document
     * @param expected       The target namespace URI of the document, if known
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        return newSchemaCompiler().readSchema(pipe, baseURI, schemaLocation, expected);
    }

    /**
     * Read a schema document, given a list of possible schemaLocations and a baseURI.
     *
     * @param pipe            the pipeline configuration
     * @param baseURI         the base URI against which the schema locations are resolved
     * @param schemaLocations A set of URI strings, which in theory should all identify equivalent
     *                        copies of the same schema.
     * @param expected        The target namespace URI of the document, if known
     */


    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection<String> schemaLocations,
                                    String expected) throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read an in-line schema document present in a stylesheet or source
     * document.
     *
     * @param root          schema element node within an existing document
     * @param expected      The target namespace URI of the document, if known
     * @param errorListener called to report any errors and warnings
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expected, errorListener);
    }

    /**
     * Read a schema from the given source, and validate it.
     *
     * @param schemaSource  the source of the schema document
     * @param errorListener called to report any errors and warnings; if null, the configuration's
     *                      ErrorListener is used
     * @throws net.sf.saxon.type.SchemaException
     *          if validation fails
     */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        SchemaCompiler compiler = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener falls back to the configuration's own ErrorListener.
        pipe.setErrorListener(errorListener == null ? getErrorListener() : errorListener);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }

    /**
     * Add a pre-prepared schema.
     *
     * @param pschema the schema to be added
     */

    public synchronized void addSchema(PreparedSchema pschema) throws SchemaException {
        checkLicensedFeature(1, "schema processing");

        // Adding superSchema to itself is a no-op. Without this check, copyTo would copy the
        // schema into itself.
        if (pschema == superSchema) {
            // already added
            return;
        }

        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema) pschema).getTargetNamespace();
            int status = getNamespaceStatus(targetNamespace);
            // A single-namespace schema is accepted only when its namespace has status 1 (nothing
            // recorded) or 2 (set by addSurrogateSchema). Any other status raises a warning and
            // the schema is dropped. An exception thrown by the warning listener is swallowed, so
            // this path never throws.
            if (status != 1 && status != 2) {
                String message;
                if (targetNamespace.length() == 0) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " + targetNamespace + " ignored, because already present in cache";
                }

                SchemaException err = new SchemaException(message);
                try {
                    getErrorListener().warning(err);
                } catch (TransformerException tex) {
                    // the warning is not reported further
                }
                return;
            }
            // The namespace is marked with status 3 before the components are copied, so a later
            // schema for the same namespace is refused.
            setNamespaceStatus(targetNamespace, 3);
        } else {
            // this is a multi-namespace schema: seal all the namespaces it contains
            for (String ns : pschema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        }
        pschema.copyTo(superSchema, newSchemaCompiler());
    }

    public synchronized void addSurrogateSchema(String namespace) {
        // Status 2 still lets a later addSchema load a real schema for this namespace.
        checkLicensedFeature(1, "schema processing");

        setNamespaceStatus(namespace, 2);
    }

    /**
     * Add a schema for a built-in namespace. This will only happen if no schema
     * has already been added for that namespace.
     *
     * @param namespace the URI of the namespace: currently the supported namespaces are
     *                  XML, XSI, and FN
     */

    public void addSchemaForBuiltInNamespace(String namespace) {

        // Any recorded status, including 2, 3 or 4, means this namespace is left alone. Any
        // namespace other than the three listed is rejected with IllegalArgumentException.
        if (getNamespaceStatus(namespace) != 1) {
            // Schema already present for that namespace
            return;
        }
        if (namespace.equals("http://www.w3.org/XML/1998/namespace")) {
            try {
                addSchema(XMLNamespaceSchema.buildSchema(this));
            } catch (SchemaException e) {
                // The built-in schemas are built internally, so a SchemaException from them is
                // treated as an internal error rather than a checked failure.
                throw new AssertionError(e);
            }
        } else if (namespace.equals("http://www.w3.org/2001/XMLSchema-instance")) {
            try {
                addSchema(XSINamespaceSchema.buildSchema(this));
            } catch (SchemaException e) {
                throw new AssertionError(e);
            }
        } else if (namespace.equals("http://www.w3.org/2005/xpath-functions")) {
            FnNamespaceSchema.buildSchema(this);
        } else {
            throw new IllegalArgumentException(namespace);
        }
    }

    /**
     * Get the status of a namespace in relation to schema processing. This is not the same as determining
     * whether there are any components in the schema belonging to that namespace; it is concerned with whether
     * an import of that namespace in a schema document will succeed without error, produce a warning, or produce
     * no action at all
     * @param namespace the namespace URI to be queried
     * @return the recorded status, or 1 (absent) if no status is recorded
     */

    public int getNamespaceStatus(String namespace) {
        Integer s = namespaceStatus.get(namespace);
        if (s == null) {
            return 1;
        }
        return s;
    }

    /**
     * Set the status of a namespace in relation to schema processing
     * @param namespace the URI of the namespace
     * @param status the status of the namespace; 1 (absent) removes any recorded status
     */

    public void setNamespaceStatus(String namespace, int status) {
        // Status 1 is never stored, because getNamespaceStatus returns 1 for a missing entry. The
        // map therefore holds only namespaces with some other status.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, status);
        }
    }

    /**
     * Test whether a schema for a given target namespace has been imported.
     *
     * @param targetNamespace The target namespace concerned.
     * @return true if a schema for this target namespace is registered with the Configuration
     */

    public boolean isSchemaAvailable(String targetNamespace) {
        // Any recorded status counts as available, including namespaces marked by
        // addSurrogateSchema or sealed with status 4.
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Unregister a schema namespace from the Configuration
     *
     * @param namespace the namespace to be unregistered
     */

    public void removeSchema(String namespace) {
        // Only the namespace status is dropped. Components already copied into superSchema stay
        // there.
        namespaceStatus.remove(namespace);
    }

    /**
     * Get the set of namespaces whose status has been recorded
     *
     * @return the set of namespace URIs
     */

    public Set getImportedNamespaces() {
        // This returns the map's live key view, not a copy. It reflects later status changes, but
        // once clearSchemaCache replaces the map it no longer tracks the configuration.
        return namespaceStatus.keySet();
    }

    /**
     * Get the superschema.
     * <p>The superschema is a schema that contains all the namespace-specific schemas added to the
     * Configuration.</p>
     *
     * @return the super-schema
     */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }

    /**
     * Mark a namespace as sealed, so that further schemas for it are not loaded.
     * The anonymous-type namespace is never sealed.
     *
     * @param namespace the namespace to be sealed
     */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace is exempt from sealing, so it never gets status 4.
        if (namespace.equals("http://ns.welromex.com/anonymous-type")) {
            return;
        }
        setNamespaceStatus(namespace, 4);
    }

    /**
     * Test whether a namespace has been sealed
     *
     * @param namespace the namespace being tested
     * @return true if the namespace is sealed
     */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    public Collection<GlobalParam> getDeclaredSchemaParameters() {
        return getSuperSchema().getGlobalParams();
    }

    /**
     * Get the schema types that are an extension of a given type, that is, the types that
     * are derived (directly or indirectly) from a given type by extension.
     *
     * @param type The type whose extensions are required
     * @return an iterator over the extension types
     */

    public Iterator<? extends SchemaType> getExtensionsOfType(SchemaType type) {
        // User-defined types keep their own list of extensions. Built-in types are looked up in
        // the superschema by fingerprint.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType) type).getExtensionTypes().iterator();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Read schema components from an external file in XML format.
     *
     * @param source the external file containing schema components in Saxon's interchange format
     * @throws net.sf.saxon.trans.XPathException if any failure occurs
     */

    public void importComponents(Source source) throws XPathException {
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);

            for (String ns : schema.getTargetNamespaces()) {
                setNamespaceStatus(ns, 3);
            }
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Write the components of a schema to an external file in XML format
     *
     * @param out A Receiver that will accept a serialized representation of the schema
     * @throws net.sf.saxon.trans.XPathException if any failure occurs
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Clear the schema cache.
     */

    public void clearSchemaCache() {
        // Both the component cache and the namespace statuses are replaced together, so no status
        // refers to cleared components. Callers still holding the old superSchema keep the old
        // object.
        superSchema = new PreparedSchema(this);
        namespaceStatus =  new HashMap<String, Integer>();
    }

    /**
     * Get the schema components in the schema cache as a function, that is, a function that
     * takes the name of (a set of) components as a string ("class", "type definitions", etc),
     * and returns a sequence of component references as function items.
     *
     * @return the schema as a function
     */

    public FunctionItem getSchemaAsFunctionItem() {
        Callable schemaFunction = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is used as the key. Unknown keys yield
                // an empty sequence rather than an error.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Schema");
                } else if (key.equals("type definitions")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    // Each call walks the current superSchema, so the result reflects the cache as
                    // it is at call time, including after clearSchemaCache.
                    Iterator<SchemaType> iter = getSuperSchema().iterateTypes();
                    while (iter.hasNext()) {
                        list.add(UserSchemaComponent.componentAsFunction(iter.next()));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("attribute declarations")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<AttributeDecl> iter = getSuperSchema().iterateAttributeDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("element declarations")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<ElementDecl> iter = getSuperSchema().iterateElementDeclarations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("attribute group definitions")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<AttributeGroupDecl> iter = getSuperSchema().iterateAttributeGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("model group definitions")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<ModelGroupDefinition> iter = getSuperSchema().iterateModelGroups();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("notation declarations")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<Notation> iter = getSuperSchema().iterateNotations();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else if (key.equals("identity-constraint definitions")) {
                    List<FunctionItem> list = new ArrayList<FunctionItem>();
                    Iterator<IdentityConstraint> iter = getSuperSchema().iterateIdentityConstraints();
                    while (iter.hasNext()) {
                        list.add(iter.next().getComponentAsFunction());
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // This is a one-argument function item with no name.
        return new CallableFunctionItem(
                null,
                1, schemaFunction,
                UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * Get the schema component with a given name, in the form of a function item
     * @param kind the kind of component required, for example "type definition" or "element declaration"
     * @param name the name of the required component
     * @return a function representing the schema component, or null if there is none
     */

    public FunctionItem getSchemaComponentAsFunctionItem(String kind, QNameValue name) throws XPathException {
        // The name is allocated in the name pool even when no component matches. Unknown kinds
        // raise XPathException, while a known kind with no component returns null.
        int fp = getNamePool().allocate(name.getPrefix(), name.getNamespaceURI(), name.getLocalName());
        if (kind.equals("type definition")) {
            SchemaType type = getSchemaType(fp);
            return type == null ? null : UserSchemaComponent.componentAsFunction(type);
        } else if (kind.equals("attribute declaration")) {
            AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else if (kind.equals("element declaration")) {
            ElementDecl decl = (ElementDecl) getElementDeclaration(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else if (kind.equals("attribute group definition")) {
            AttributeGroupDecl decl = getSuperSchema().getAttributeGroup(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else if (kind.equals("model group definition")) {
            ModelGroupDefinition decl = getSuperSchema().getGroup(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else if (kind.equals("notation declarations")) {
            Notation decl = getSuperSchema().getNotation(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else if (kind.equals("identity-constraint definitions")) {
            IdentityConstraint decl = getSuperSchema().getIdentityConstraint(fp);
            return decl == null ? null : decl.getComponentAsFunction();
        } else {
            throw new XPathException("Unknown component kind " + kind);
        }
    }

    /**
     * Get an element declaration with a given name. Return null
     * if there is none
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get an element declaration with a given name. Return null
     * if there is none
     * @param qName the element name, as an instance of StructuredQName
     * @return the element declaration, or null if not found
     */

    public SchemaDeclaration getElementDeclaration(StructuredQName qName) {
        int fp = getNamePool().getFingerprint(qName.getURI(), qName.getLocalPart());
        // -1 is treated as not found, so no element declaration is looked up.
        if (fp == -1) {
            return null;
        }
        return superSchema.getElementDecl(fp);
    }

    /**
     * Get an attribute declaration with a given name.
     * Return null if there is none
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get the schema type with a given name, looking first among the built-in types.
     * Return null if the type does not exist
     *
     * @param fingerprint The name of the required type
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Fingerprints below 1024 are tried against the built-in types first. A miss falls through
        // to the schema cache.
        if (fingerprint < 1024) {
            SchemaType t = BuiltInType.getSchemaType(fingerprint);
            if (t != null) {
                return t;
            }
        }
        return superSchema.getType(fingerprint);
    }


    /**
     * Check whether a notation with a given name has been declared
     * @param uri The namespace URI
     * @param local the local part of the name
     * @return true if the notation is declared
     */

    public boolean isDeclaredNotation(String uri, String local) {
        // This allocates the name in the name pool before the lookup.
        return superSchema.getNotation(getNamePool().allocate("", uri, local)) != null;
    }

    /**
     * Check that a type is validly derived from another type, following the rules in XML Schema.
     *
     * @param derived The derived type
     * @param base    the base type
     * @param block   Derivations that are blocked, represented as a bit-significant integer
     * @throws SchemaException if the derivation is not allowed
     */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        if (derived.isSimpleType()) {
            // For simple types a non-null message means the derivation is refused. Complex types
            // throw from checkTypeDerivation itself.
            String s = UserSimpleType.isTypeDerivationOK((SimpleType) derived, base, block);
            if (s != null) {
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation((ComplexType) derived, base, block);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // Document validation
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Get a Receiver which can be used to validate an XML document.
     *
     * @param receiver          the receiver to which events should be forwarded
     * @param systemId          the base URI to be used for error reporting
     * @param validationOptions options for the validation episode
     * @return the start of the validation pipeline, or the supplied receiver if no validation is done
     */

    public Receiver getDocumentValidator(
            Receiver receiver, String systemId, ParseOptions validationOptions) {

        // Without a license, documents pass through unvalidated.
        if (isLicenseNotFound()) {
            return receiver;
        }

        int validationMode = validationOptions.getSchemaValidationMode();
        int stripSpace = validationOptions.getStripSpace();
        SchemaType schemaType = validationOptions.getTopLevelType();
        NodeName topLevelElementName = validationOptions.getTopLevelElement();
        ValidationParams params = validationOptions.getValidationParams();

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();

        // neither strict nor lax validation, and no type given
        if (validationMode != Validation.STRICT && validationMode != Validation.LAX
                && schemaType == null) {
            if (validationMode == Validation.STRIP) {
                SkipValidator skipValidator = new SkipValidator(receiver);
                skipValidator.setSystemId(systemId);
                return skipValidator;
            }
            return receiver;
        }

        Receiver destination = receiver;

        // A strip-space value of 3 defers to the configuration-wide setting. Only a resulting
        // value of 1 adds the whitespace stripper.
        if (stripSpace == 3) {
            stripSpace = getStripsWhiteSpace();
        }

        if (stripSpace == 1) {
            destination = new IgnorableWhitespaceStripper(destination);
        }

        if (validationOptions.isCheckEntityReferences()) {
            destination = new EntityValidator(destination);
        }

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setErrorLimit(validationOptions.getValidationErrorLimit());
        // Validation needs a Controller. When the pipeline has none, a new one is created and its
        // executable is marked schema-aware, and the pipeline keeps it for later stages.
        if (pipe.getController() == null) {
            pipe.setController(new Controller(this));
            pipe.getController().getExecutable().setSchemaAware(true);
        }
        vc.setController(pipe.getController());
        vc.setValidationParams(params);

        // IdValidator and ConstraintChecker refer to each other, and the ValidationContext,
        // ValidationStack and start tag buffer all refer back to the same checker. They must share
        // one ValidationContext, so it is built first and passed to each of them.
        IdValidator idval = new IdValidator(destination);
        ConstraintChecker checker = new ConstraintChecker(idval);
        checker.setValidationContext(vc);
        idval.setConstraintChecker(checker);
        destination = checker;

        // interpose an AssertionBuilder if schema 1.1 is in use

        if (xsdVersion == 11) {
            boolean retainComments = getBooleanProperty(
                    "http://saxon.sf.net/feature/assertionsCanSeeComments");
            AssertionTreeBuilder atb =
                    new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }

        // Events flow the opposite way to the order of construction. Each step wraps the previous
        // destination, so the finished chain runs DocumentValidator, PathMaintainer,
        // StartTagBufferEE, XSIAttributeHandler, ValidationStack, then AssertionTreeBuilder when
        // xsdVersion is 11, ConstraintChecker, IdValidator, EntityValidator if requested, the
        // whitespace stripper if requested, and finally the supplied receiver.
        ValidationStack val = new ValidationStack(destination, validationMode, schemaType);
        val.setPipelineConfiguration(pipe);
        val.setValidationContext(vc);
        vc.setConstraintChecker(checker);

        if (topLevelElementName != null) {
            val.setTopLevelElement(new FingerprintedQName(
                    topLevelElementName.getPrefix(), topLevelElementName.getURI(), topLevelElementName.getLocalPart()));
        }

        // Set the error code according to the host language: validating against a type,
        // validating strict, or validating lax.

        int hostLanguage = pipe.getHostLanguage();
        // For XSLT, the error code depends on how validation was requested: a type takes priority,
        // then strict mode, and anything else gets the lax code. For XML Schema the code is XSD99999.
        if (hostLanguage == Configuration.XSLT) {
            if (schemaType != null) {
                vc.setErrorCode("XTTE1540");
            } else if (validationMode == Validation.STRICT) {
                vc.setErrorCode("XTTE1510");
            } else {
                vc.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == Configuration.XQUERY) {
            vc.setErrorCode("XQDY0027");
        } else if (hostLanguage == Configuration.XML_SCHEMA) {
            vc.setErrorCode("XSD99999");
        }

        // The start tag buffer is created after the ValidationStack because it wraps the XSI
        // handler, which wraps the stack. Both the context and the checker are then pointed at
        // this same buffer.
        XSIAttributeHandler xsi = new XSIAttributeHandler(val);
        xsi.setSystemId(systemId);
        StartTagBufferEE stb = new StartTagBufferEE(xsi);
        vc.setStartTagBuffer(stb);
        xsi.setValidationContext(vc);
        checker.setStartTagBuffer(stb);
        PathMaintainer pathMaintainer = new PathMaintainer(stb);
        pipe.setComponent(PathMaintainer.class.getName(), pathMaintainer);
        DocumentValidator dv = new DocumentValidator(pathMaintainer);
        // The LocationCopier is registered both as the CopyInformee and as the location provider,
        // so both roles on the pipeline use this one object.
        LocationCopier copier = new LocationCopier(true);
        pipe.setComponent(CopyInformee.class.getName(), copier);
        pipe.setLocationProvider(copier);
        return dv;
    }


    /**
     * Get a SequenceReceiver where a sequence of element nodes is to
     * be validated. If the sequence contains anything other than elements plus properly
     * formed attributes, text nodes, etc (if permitted), then the results are undefined.
     *
     * @param receiver   the receiver to which events should be forwarded
     * @param options    options for the validation episode, such as validation mode and type information
     * @param locationId Identifier of the location of this element construction in an expression,
     *                   for tracing/diagnostic purposes
     * @return the start of the validation pipeline, or the supplied receiver if no validation is done
     */
    public SequenceReceiver getElementValidator(
            SequenceReceiver receiver,
            ParseOptions options,
            final int locationId)
            throws XPathException {

        // Without a license, elements pass through unvalidated.
        if (isLicenseNotFound()) {
            return receiver;
        }

        int validation = options.getSchemaValidationMode();
        SchemaType schemaType = options.getTopLevelType();
        NodeName elemName = options.getTopLevelElement();

        // In strip mode, annotations are stripped only when the receiver would keep them. Otherwise
        // the receiver is returned unwrapped.
        if (validation == Validation.STRIP) {
            if (receiver.usesTypeAnnotations()) {
                return new SkipValidator(receiver);
            }
            return receiver;
        }

        SequenceReceiver destination = receiver;

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        pipe.setRecoverFromValidationErrors(isValidationWarnings());

        ValidationContext vc = new ValidationContext(getConversionRules());
        vc.setErrorLimit(options.getValidationErrorLimit());
        vc.setController(pipe.getController());
        vc.setValidationParams(options.getValidationParams());

        ConstraintChecker checker = new ConstraintChecker(destination);
        checker.setValidationContext(vc);
        destination = checker;
        vc.setConstraintChecker(checker);

        // interpose an AssertionBuilder if schema 1.1 is in use

        if (xsdVersion == 11) {
            boolean retainComments = getBooleanProperty(
                    "http://saxon.sf.net/feature/assertionsCanSeeComments");
            AssertionTreeBuilder atb =
                    new AssertionTreeBuilder(destination, retainComments);
            atb.setPipelineConfiguration(pipe);
            pipe.setComponent(AssertionTreeBuilder.class.getName(), atb);
            destination = atb;
        }

        ContentValidator contentValidator = null;
        // Validation by type uses the supplied type. With no top-level element name, -1 is passed
        // as the containing element.
        if (validation == Validation.BY_TYPE) {
            contentValidator = ContentValidator.makeValidatorForType(null, schemaType, pipe, destination);
            if (options.getTopLevelElement() != null) {
                contentValidator.setContainingElement(options.getTopLevelElement().getNameCode(), locationId);
            } else {
                contentValidator.setContainingElement(-1, locationId);
            }
            contentValidator.setValidationContext(vc);
        } else if (validation != Validation.PRESERVE) {
            ElementDecl decl = null;
            int fp = -1;
            if (elemName == null) {
                throw new IllegalArgumentException("When validating an element, either a type or an element name must be supplied");
            }
            if (elemName.hasFingerprint()) {
                fp = elemName.getFingerprint();
            } else {
                // When the name has no fingerprint one is allocated in the name pool, and its low
                // 20 bits are used.
                fp = elemName.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
            }
            if (fp != -1) {
                decl = (ElementDecl) getElementDeclaration(fp);
            }
            try {
                contentValidator = ContentValidator.makeValidator(decl, fp, locationId, vc, schemaType, validation, pipe, destination);
            } catch (ValidationException e) {
                // An error code that the validator already set is kept. A default is added only
                // when none is present, and it depends on whether the host language is XSLT.
                if (e.getErrorCodeQName() == null) {
                    e.setErrorCode(pipe.getHostLanguage() == Configuration.XSLT ? "XTTE1512" : "XQDY0084");
                }
                throw e;
            }
        }

        if (contentValidator != null) {
            // The stack starts in strict mode with no type, because the mode and type are carried by
            // the initial content validator.
            ValidationStack vs = new ValidationStack(destination, Validation.STRICT, null);
            vs.setValidationContext(vc);
            vs.setPipelineConfiguration(pipe);
            int hostLanguage = pipe.getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                if (validation == Validation.BY_TYPE) {
                    vc.setErrorCode("XTTE1540");
                } else if (validation == Validation.STRICT) {
                    vc.setErrorCode("XTTE1510");
                } else {
                    vc.setErrorCode("XTTE1515");
                }
            } else if (hostLanguage == Configuration.XQUERY) {
                vc.setErrorCode("XQDY0027");
            } else if (hostLanguage == Configuration.XML_SCHEMA) {
                // For XML Schema any earlier error code is cleared.
                vc.setErrorCode(null);
            }
            vs.setInitialValidator(contentValidator);
            XSIAttributeHandler xsi = new XSIAttributeHandler(vs);
            StartTagBufferEE startTagBuffer = new StartTagBufferEE(xsi);
            vc.setStartTagBuffer(startTagBuffer);
            xsi.setValidationContext(vc);
            checker.setStartTagBuffer(startTagBuffer);
            destination = startTagBuffer;
        }

        return destination;
    }

    /**
     * Validate an attribute value.
     *
     * @param nameCode   the name code for the attribute name
     * @param value      the string value of the attribute
     * @param validation the validation mode for the validation (strict or lax)
     * @return the simple type of the attribute, or xs:untypedAtomic if no declaration is used
     * @throws ValidationException if the attribute is invalid
     */

    public SimpleType validateAttribute(int nameCode, CharSequence value, int validation)
            throws ValidationException {

        // Without a license the attribute is not validated, and every value is typed as
        // xs:untypedAtomic.
        if (isLicenseNotFound()) {
            return BuiltInAtomicType.UNTYPED_ATOMIC;
        }

        // The low 20 bits of the name code are used as the
        // fingerprint for the lookup.
        AttributeDecl decl = (AttributeDecl) getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        if (decl == null) {
            // A missing declaration is an error only in strict mode. In every other mode the value is
            // accepted as xs:untypedAtomic.
            if (validation == Validation.STRICT) {
                ValidationException ve =
                        new ValidationException("No global attribute declaration found for attribute " +
                                getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            } else {
                return BuiltInAtomicType.UNTYPED_ATOMIC;
            }
        }
        SimpleType type = decl.getSimpleType();
        // A parentless attribute has no element to supply in-scope namespaces, and validation
        // below uses a dummy resolver. Namespace-sensitive types are therefore refused before
        // content is checked.
        if (type.isNamespaceSensitive()) {
            ValidationException err = new ValidationException("Cannot create a parentless attribute whose type is namespace-sensitive (such as xs:QName)");
            err.setSchemaType(type);
            err.setErrorCode("XTTE1545");
            throw err;
        }
        ValidationFailure err = type.validateContent(
                value,
                DummyNamespaceResolver.getInstance(),
                getConversionRules());
        if (err != null) {
            ValidationException ve = err.makeException();
            ve.setSchemaType(type);
            ve.setErrorCode(validation == Validation.STRICT ? "XTTE1510" : "XTTE1515");
            throw ve;
        }
        return type;
    }

    public Receiver getAnnotationStripper(Receiver destination) {
        return new SkipValidator(destination);
    }

    /**
     * A subclass of PreparedSchema used to present a "fake" superschema.
     */

    public static class SurrogateSchema extends PreparedSchema {
        /**
         * This one shared instance is the only one, because the constructor is private.
         */
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();

        private SurrogateSchema() {
            super();
        }

    }

    public ExpressionParser newExpressionParser(String language, boolean updating, DecimalValue languageVersion) {
        // An updating XQuery parser is refused for language versions 3.0 and 1.1. Any other
        // version gets ExtendedXQueryParser if XQuery Update is licensed (feature 4); without it
        // the superclass refuses the request. Non-updating requests go to the superclass.
        if ("XQ".equals(language) && updating) {
            if (DecimalValue.THREE.equals(languageVersion) || DecimalValue.ONE_POINT_ONE.equals(languageVersion)) {
                throw new IllegalArgumentException("XQuery updates are not supported with XQuery 3.0");
            }
            if (!isLicensedFeature(4)) {
                return super.newExpressionParser(language, updating, languageVersion);
            }
            return new ExtendedXQueryParser(language, updating);
        }
        return super.newExpressionParser(language, updating, languageVersion);
    }

    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Factory class to create a Projector
     *
     * @param map the PathMapRoot object representing the paths to be projected
     * @return the factory class to be used
     */

    public FilterFactory makeDocumentProjector(final PathMap.PathMapRoot map) {
        // The license is checked once, when the factory is made, not each time a filter is
        // created.
        checkLicensedFeature(4, "document projection");
        return new FilterFactory() {
            public ProxyReceiver makeFilter(Receiver next) {
                return new Projector(map, next);
            }
        };
    }

    public Receiver makeStreamingTransformer(XPathContext context, Mode mode) throws XPathException {
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        AccumulatorManagerEE am = (AccumulatorManagerEE)
                ((PreparedStylesheet) context.getController().getExecutable()).getAccumulatorManager();

        // Events end in a Sink; all output goes through the watches to the context's receiver.
        WatchManager wm = new WatchManager(new Sink(pipe));
        wm.setXPathContext(context);

        // Accumulator rules are registered only when the stylesheet has an accumulator manager.
        if (am != null) {
            Map<Accumulator, AccumulatorWatch> watchMap = am.registerAccumulatorRules(wm);
            wm.setAccumulatorWatchMap(watchMap);
        }

        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        SequenceReceiver out = context.getReceiver();
        // The stack is seeded with the caller's context, so the document-level watch runs its
        // templates in that context.
        Stack<XPathContext> contextStack = new Stack<XPathContext>();
        contextStack.push(context);
        ApplyTemplatesWatch docWatch = new ApplyTemplatesWatch(null, out, contextStack);
        docWatch.setMode(mode);
        // The first watch matches only the document node and applies templates in the given mode.
        docWatch.setSelection(new ItemTypePattern(NodeKindTest.DOCUMENT));
        docWatch.setWatchManager(wm);
        docWatch.setPipelineConfiguration(pipe);
        wm.addWatch(docWatch);
        // The returned StartTagBuffer is the entry point, feeding the WatchManager.
        stb.setUnderlyingReceiver(wm);
        return stb;
    }


    /**
     * Get the optimizer. If schema validation is licensed and the optimization level is 10,
     * this is an OptimizerEE, created on first use.
     *
     * @return the Optimizer
     */

    public Optimizer obtainOptimizer() {
        // OptimizerEE is used only with licensed feature 1 and optimization level 10. It is then
        // created once and reused, and all other cases defer to the superclass.
        if (isLicensedFeature(1)) {
            if (optimizationLevel == 10) {
                if (optimizer == null) {
                    optimizer = new OptimizerEE(this);
                }
                return optimizer;
            }
        }
        return super.obtainOptimizer();
    }

    public void processResultDocument(ResultDocument instruction,
                                      final Expression content,
                                      final XPathContext context) throws XPathException {
        // Asynchronous output needs all four conditions: a limit above 1, multithreading allowed,
        // an asynchronous instruction, and licensed feature 2. A limit of 0 or 1 always runs
        // sequentially.
        if (resultDocumentThreadsLimit > 1 &&
                getBooleanProperty("http://saxon.sf.net/feature/allow-multithreading") &&
                instruction.isAsynchronous() &&
                isLicensedFeature(2)) {
            final ResultDocument instruction1 = instruction;
            boolean asynch;
            synchronized (this) {
                // The in-use count is tested and incremented under the configuration's monitor, so
                // concurrent result documents can't claim the same slot. Once the count goes over
                // the limit, instructions fall back to running on the calling thread.
                if (resultDocumentThreadsInUse > resultDocumentThreadsLimit) {
                    asynch = false;
                } else {
                    resultDocumentThreadsInUse++;
                    asynch = true;
                }
            }
            if (asynch) {
                final XPathContextMajor childContext =
                        XPathContextMajor.newThreadContext((XPathContextMinor) context);
                // The worker thread gets its own ManualIterator fixed at the current item and
                // position, because the parent's iterator keeps moving after the thread starts.
                // last() is still worked out through the parent context when it is asked for.
                if (context.getCurrentIterator() != null) {
                    ManualIterator manualIterator = new ManualIterator(
                            context.getContextItem(),
                            context.getCurrentIterator().position());
                    LastPositionFinder positionFinder = new LastPositionFinder() {
                        @Override
                        public synchronized int getLength() throws XPathException {
                            return context.getLast();
                        }
                    };
                    manualIterator.setLastPositionFinder(positionFinder);
                    childContext.setCurrentIterator(manualIterator);
                }

                // The current group is captured as a snapshot for the same reason: the parent's
                // group iterator moves on.
                GroupIterator groupItr = context.getCurrentGroupIterator();
                if (groupItr != null) {
                    ManualGroupIterator manualGroupIterator = new ManualGroupIterator(groupItr, context);
                    childContext.setCurrentGroupIterator(manualGroupIterator);
                }

                Runnable runnable = new Runnable() {
                    public void run() {

                        // A failure is passed to the thread manager rather than thrown, because
                        // nothing on this thread would receive it. The finally block gives the
                        // slot back whether processing succeeds or fails.
                        try {
                            instruction1.processInstruction(content, childContext);
                        } catch (XPathException err) {
                            childContext.getThreadManager().setException(err);
                        } finally {
                            synchronized (EnterpriseConfiguration.this) {
                                resultDocumentThreadsInUse--;
                            }
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                childContext.addChildThread(thread);
                thread.start();
            } else {
                // if no threads are currently available, execute output document instructions sequentially
                super.processResultDocument(instruction, content, context);
            }
        } else {
            super.processResultDocument(instruction, content, context);
        }
    }

    /**
     * Make a closure, an indexed value, or a memo closure, depending on the reference count.
     */

    public Sequence makeClosure(Expression expression, int ref,
                                XPathContext context) throws XPathException {
        // A reference count of 1 gives a plain Closure and 10000 gives an IndexedValue evaluated
        // immediately. Any other count gives a MemoClosure.
        if (ref == 1) {
            return new Closure();
        } else if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return new MemoClosure();
        }
    }

    /**
     * Create a sequence value that will be evaluated eagerly.
     */

    public Sequence makeSequenceExtent(Expression expression, int ref, XPathContext context) throws XPathException {
        // With a count of 10000 the result is indexed. Otherwise it is a plain extent, and in both
        // cases it is evaluated eagerly.
        if (ref == 10000) {
            return new IndexedValue(expression.iterate(context));
        } else {
            return SequenceExtent.makeSequenceExtent(expression.iterate(context));
        }
    }

    /**
     * Register the Saxon extension element namespace, routing it to the Saxon extension element factory
     */

    @Override
    public void declareBuiltInExtensionElementNamespaces() {
       try {
           this.setExtensionElementNamespace("http://saxon.sf.net/",
               SaxonElementFactory.class.getName());
       } catch (XPathException e) {
           // Only the message of the XPathException is kept when it is turned into an unchecked
           // exception.
           throw new IllegalStateException(e.getMessage());
       }
    }

}
