package com.welromex.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;

import java.util.HashMap;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * NodeFactory used when building a linked tree from a schema document.
 * <p/>
 * For each element of the schema document, a SchemaElement object of a class chosen by the
 * element's name is created; elements that are not recognized become UnknownElement objects.
 * <p/>
 * The factory also keeps a table of the id values used in the schema document.
 */

public class SchemaNodeFactory implements NodeFactory {

    private PipelineConfiguration pipe;
    private SchemaCompiler compiler;
    private EnterpriseConfiguration config;
    /**
     * The id table belongs to this factory, so id uniqueness is enforced across the elements this
     * factory builds, not globally.
     */
    private HashMap<String, SchemaElement> idTable = new HashMap<String, SchemaElement>(32);
    private SchemaElement referrer;

    /**
     * Create a SchemaNodeFactory for a given SchemaCompiler and pipeline configuration. The
     * referrer element is used when making included or imported schema documents, or result trees
     * of preprocessing or post-processing transformations, to record the element referencing
     * the schema to be processed.
     * @param compiler the SchemaCompiler that controls schema compilation
     * @param pipe the pipeline configuration
     * @param referrer the element that causes this schema node construction to take place, for example
     * an import or include element. Null at the topmost level.
     */

    public SchemaNodeFactory(SchemaCompiler compiler, PipelineConfiguration pipe, SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The pipeline's configuration must be an EnterpriseConfiguration, otherwise this cast
        // throws ClassCastException.
        this.config = (EnterpriseConfiguration)pipe.getConfiguration();
        this.referrer = referrer;
    }

    /**
     * Get the pipeline configuration
     * @return the pipeline configuration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the schema compiler
     * @return the schema compiler
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Make an element node. This is called for every element in the input
     * document, and creates a SchemaElement object chosen according to the element name
     *
     * @param parent        the parent node
     * @param elemName      the name of the new node
     * @param elemType      the type annotation of the new node
     * @param isNilled      the nilled property of the new node
     * @param attlist       the attributes of the new node
     * @param namespaces    the in-scope namespaces of the new node
     * @param namespacesUsed the number of entries in the namespaces array that are actually used
     * @param pipe          the pipeline configuration
     * @param locationId    integer which can be used to retrieve location information about the node,
     *                      such as line number and system ID
     * @param sequence      integer used as a sequence number to identify the node within the document
     * @return the constructed element node
     */

    public ElementImpl makeElementNode(NodeInfo parent,
                                       NodeName elemName,
                                       SchemaType elemType,
                                       boolean isNilled,
                                       AttributeCollectionImpl attlist,
                                       NamespaceBinding[] namespaces,
                                       int namespacesUsed,
                                       PipelineConfiguration pipe,
                                       int locationId,
                                       int sequence) {

        String baseURI = null;
        // Without a location provider the base URI stays null and the line and column stay -1.
        int lineNumber = -1;
        int columnNumber = -1;

        LocationProvider locator = pipe.getLocationProvider();
        if (locator != null) {
            baseURI = locator.getSystemId(locationId);
            lineNumber = locator.getLineNumber(locationId);
            columnNumber = locator.getColumnNumber(locationId);
        }

        // Only the low 20 bits are kept, so the switch sees the fingerprint whatever prefix was
        // used; for example 0x300251 gives 0x251.
        int fingerprint = elemName.allocateNameCode(pipe.getConfiguration().getNamePool()) & NamePool.FP_MASK;

        // The parent's fingerprint is passed because one element name maps to different classes
        // depending on its parent.
        SchemaElement element = makeXSDElement(fingerprint, parent.getFingerprint());

        element.setSchemaNodeFactory(this);
        element.setNamespaceDeclarations(namespaces, namespacesUsed);
        // The factory and namespace declarations are set before initialise, so they are already in
        // place when it runs.
        element.initialise(elemName, elemType, attlist, parent, sequence);
        element.setLocation(baseURI, lineNumber, columnNumber);
        return element;
    }

    /**
     * Construct an SchemaElement object representing an element in the schema document
     *
     * @param f        the fingerprint of the element name
     * @param parent   the fingerprint of the parent element
     * @return the SchemaElement representing the parsed XML element. For elements that are not
     * recognized, returns an UnknownElement object representing the element
     */

    private SchemaElement makeXSDElement(int f, int parent) {
        // the case labels are name pool fingerprints of the recognized element names
        switch (f) {
            // The following elements are not defined in the XSD namespace, but will be recognized anyway
            case StandardNames.SAXON_PARAM:
                return new SaxonParam();
            case StandardNames.SAXON_PREPROCESS:
                return new SaxonPreprocess();
            case StandardNames.XS_NOTATION:
            case StandardNames.XS_ENUMERATION:
            case StandardNames.XS_FRACTION_DIGITS:
            case StandardNames.XS_LENGTH:
            case StandardNames.XS_MAX_EXCLUSIVE:
            case StandardNames.XS_MAX_INCLUSIVE:
            case StandardNames.XS_MAX_LENGTH:
            case StandardNames.XS_MAX_SCALE:
            case StandardNames.XS_MIN_EXCLUSIVE:
            case StandardNames.XS_MIN_INCLUSIVE:
            case StandardNames.XS_MIN_LENGTH:
            case StandardNames.XS_MIN_SCALE:
            case StandardNames.XS_PATTERN:
            case StandardNames.XS_EXPLICIT_TIMEZONE:
            case StandardNames.XS_TOTAL_DIGITS:
            case StandardNames.XS_WHITE_SPACE:
                return new XSDFacet();
            case StandardNames.XS_ALL:
                return new XSDCompositor();
            case StandardNames.XS_ALTERNATIVE:
                return new XSDAlternative();
            case StandardNames.XS_ANNOTATION:
                return new XSDAnnotation();
            case StandardNames.XS_ANY:
                return new XSDAny();
            case StandardNames.XS_ANY_ATTRIBUTE:
                return new XSDAnyAttribute();
            case StandardNames.XS_APPINFO:
            case StandardNames.XS_DOCUMENTATION:
                return new XSDDocumentation();
            case StandardNames.XS_ASSERT:
                return new XSDAssert();
            case StandardNames.XS_ASSERTION:
                return new XSDAssert();
            case StandardNames.XS_ATTRIBUTE:
                return new XSDAttribute();
            case StandardNames.XS_ATTRIBUTE_GROUP:
                return new XSDAttributeGroup();
            case StandardNames.XS_CHOICE:
                return new XSDCompositor();
            case StandardNames.XS_COMPLEX_CONTENT:
                return new XSDComplexContent();
            case StandardNames.XS_COMPLEX_TYPE:
                return new XSDComplexType();
            case StandardNames.XS_DEFAULT_OPEN_CONTENT:
                return new XSDDefaultOpenContent();
            case StandardNames.XS_ELEMENT:
                return new XSDElement();
            case StandardNames.XS_EXTENSION:
                return new XSDExtension();
            case StandardNames.XS_FIELD:
            case StandardNames.XS_SELECTOR:
                return new XSDFieldOrSelector();
            case StandardNames.XS_GROUP:
                return new XSDGroup();
            case StandardNames.XS_IMPORT:
                return new XSDImport();
            case StandardNames.XS_INCLUDE:
                return new XSDInclude();
            case StandardNames.XS_KEY:
                return new XSDIdentityConstraint();
            case StandardNames.XS_KEYREF:
                return new XSDIdentityConstraint();
            case StandardNames.XS_LIST:
                return new XSDList();
            case StandardNames.XS_notation:
                return new XSDNotation();
            case StandardNames.XS_OPEN_CONTENT:
                return new XSDOpenContent();
            case StandardNames.XS_OVERRIDE:
                return new XSDOverride();
            case StandardNames.XS_REDEFINE:
                return new XSDRedefine();
            case StandardNames.XS_RESTRICTION:
                // The class depends on the parent: under the name that yields XSDSimpleType (621)
                // it is a simple type restriction, under the one that yields XSDSimpleContent
                // (620) a simple content restriction, and under any other parent a complex content
                // restriction.
                if (parent == StandardNames.XS_SIMPLE_TYPE) {
                    return new XSDSimpleTypeRestriction();
                } else if (parent == StandardNames.XS_SIMPLE_CONTENT) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }
            case StandardNames.XS_SCHEMA:
                // Each schema element gets a new SingleNamespaceSchema with an empty namespace,
                // plus this factory's compiler and referrer.
                XSDSchema xsdSchema = new XSDSchema();
                SingleNamespaceSchema preparedSchema = new SingleNamespaceSchema(config, "");
                xsdSchema.setSchema(preparedSchema);
                xsdSchema.setSchemaCompiler(compiler);
                xsdSchema.setReferrer(referrer);
                return xsdSchema;
            case StandardNames.XS_SEQUENCE:
                return new XSDCompositor();
            case StandardNames.XS_SIMPLE_CONTENT:
                return new XSDSimpleContent();
            case StandardNames.XS_SIMPLE_TYPE:
                return new XSDSimpleType();
            case StandardNames.XS_UNION:
                return new XSDUnion();
            case StandardNames.XS_UNIQUE:
                return new XSDIdentityConstraint();
            default:
                // elements not recognized as schema elements
                return new UnknownElement();
        }
    }

    /**
     * Create a text node
     * @param parent the parent of the text node
     * @param content the content of the text node
     * @return the constructed text node
     */
    public TextImpl makeTextNode(NodeInfo parent, CharSequence content) {
        // The parent is not used; the content is converted to a String before building the node.
        return new TextImpl(content.toString());
    }

    /**
     * Register an ID value and the SchemaElement that has this ID value as its id attribute.
     *
     * @param id      the value of the id attribute in the XSD document
     * @param element the XSDElement to which this id value applies
     * @return an error if the id is invalid or not unique; otherwise null
     */

    public SchemaException registerId(String id, SchemaElement element) {
        // An id that is not a valid NCName is rejected before the table lookup, so it is never
        // stored.
        if (!element.getConfiguration().getNameChecker().isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        SchemaElement e = idTable.get(id);
        // On a duplicate, the first element registered keeps the id; errors are returned rather
        // than thrown, and null means the id was recorded.
        if (e != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        } else {
            idTable.put(id, element);
            return null;
        }
    }
}
