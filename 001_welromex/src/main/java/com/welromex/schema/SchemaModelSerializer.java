/*
 * Writes the schema components of the configuration's super-schema as an XML document whose
 * elements use the prefix "scm" in a fixed namespace, through a Receiver wrapped in a
 * NamespaceReducer. serialize() opens a root "schema" element and visits types, element
 * declarations, attribute declarations, model groups, attribute groups and notations. Each
 * component writes itself by calling back into startElement, emitAttribute, endElement and getId.
 * getId hands out sequential IDs and queues components that are referenced but not yet written;
 * serialize drains that queue before closing the root. The inStartTag flag lets startContent be
 * sent lazily, once the start tag can take no more attributes.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * A SchemaModelSerializer instance is used to serialize schema components
 */

public class SchemaModelSerializer {

    private EnterpriseConfiguration config;
    private Receiver receiver;
    /**
     * Components given an ID through a reference (forSelf false) that may still need writing;
     * serialize empties it before finishing.
     */
    private Set pendingComponents = new HashSet(50);
    /**
     * Each component's assigned ID, so repeated references to one component yield the same string.
     */
    private Map<SchemaComponent, String> componentToIdMap = new HashMap<SchemaComponent, String>(200);
    /**
     * Guards against writing a component twice, whether it is reached by iteration, from the
     * pending queue, or marked through setIsSerialized.
     */
    private Set serializedComponents = new HashSet(200);
    private int nextComponent = 0;
    private HashMap<String, NodeName> elementNameCodes = new HashMap<String, NodeName>();
    private HashMap<String, NodeName> attributeNameCodes = new HashMap<String, NodeName>();
    /**
     * True from startElement until the next child start or end, while the receiver still accepts
     * attributes and namespaces.
     */
    private boolean inStartTag = false;

    /**
     * The licence check runs before the cast, so a plain Configuration that passes the check still
     * fails here with a ClassCastException.
     */
    public SchemaModelSerializer(Configuration config, Receiver out)  {
        config.checkLicensedFeature(1, "schema processing");
        this.config = (EnterpriseConfiguration) config;
        this.receiver = new NamespaceReducer(out);
    }

    public void serialize() throws XPathException {
        receiver.open();
        receiver.startDocument(0);
        startElement("schema");
        // Attributes must be sent before any child element, because emitAttribute throws once
        // inStartTag is false.
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", (String) config.getConfigurationProperty("http://saxon.sf.net/feature/xsd-version"));
        
        PreparedSchema schema = config.getSuperSchema();
        Iterator iter = schema.iterateTypes();
        while (iter.hasNext()) {
            SchemaType type = (SchemaType)iter.next();
            // Only types implementing SerializableSchemaComponent are written in this pass; any
            // other type is left for getTypeLink to reference by name.
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent)type);
            }
        }

        iter = schema.iterateElementDeclarations();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateAttributeDeclarations();
        while (iter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateModelGroups();
        while (iter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateAttributeGroups();
        while (iter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateNotations();
        while (iter.hasNext()) {
            Notation decl = (Notation)iter.next();
            serializeComponent(decl);
        }

        // Components referenced from other components may not have been
        // serialized on the first pass; keep serializing references until there's nothing more to do

        while (!pendingComponents.isEmpty()) {
            // A fresh iterator is taken on each round because serializeComponent may add to the
            // set through getId. The loop ends only when a round adds nothing new. Entries that
            // are already written are skipped by serializeComponent and simply removed.
            SerializableSchemaComponent component = (SerializableSchemaComponent)pendingComponents.iterator().next();
            serializeComponent(component);
            pendingComponents.remove(component);
        }

        endElement();
        receiver.endDocument();
        receiver.close();
    }

    /**
     * If the previous start tag is still open, startContent closes it, making this element its
     * child. Name objects are cached per local name.
     */
    public void startElement(String elementName) throws XPathException {
        if (inStartTag) {
            receiver.startContent();
        }
        inStartTag = true;
        NodeName nc = elementNameCodes.get(elementName);
        if (nc == null) {
            nc = new FingerprintedQName("scm", "http://ns.welromex.com/schema-component-model", elementName);
            elementNameCodes.put(elementName, nc);
        }
        receiver.startElement(nc, Untyped.getInstance(), 0, 0);
    }

    /**
     * An element with no children still needs startContent before endElement. Clearing the flag
     * stops the parent's next child from sending startContent again.
     */
    public void endElement() throws XPathException {
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }

    /**
     * Declares every prefix known to the resolver on the current element. Call it between
     * startElement and the first child or endElement, as the Receiver expects namespaces before
     * content.
     */
    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        Iterator iter = resolver.iteratePrefixes();
        while (iter.hasNext()) {
            String prefix = (String) iter.next();
            String uri = resolver.getURIForPrefix(prefix, true);
            declareNamespace(prefix, uri);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
         receiver.namespace(new NamespaceBinding(prefix, uri), 0);
    }

    /**
     * Throws IllegalStateException outside a start tag. "xml:base" maps to the XML namespace;
     * every other name is in no namespace.
     */
    public void emitAttribute(String attributeName, String value) throws XPathException {
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        NodeName nc = attributeNameCodes.get(attributeName);
        if (nc == null) {
            if (attributeName.equals("xml:base")) {
                nc = XML_BASE;
            } else {
                nc = new NoNamespaceName(attributeName);
            }
            attributeNameCodes.put(attributeName, nc);
        }
        receiver.attribute(nc, BuiltInAtomicType.UNTYPED_ATOMIC, value, 0, 0);
    }

    private static FingerprintedQName XML_BASE = new FingerprintedQName("xml", "http://www.w3.org/XML/1998/namespace", "base", StandardNames.XML_BASE);

    /**
     * Lets a component mark another one as written, for example when it was emitted inline, so
     * serializeComponent will not write it again.
     */
    public void setIsSerialized(SchemaComponent component) {
        serializedComponents.add(component);
    }

    /**
     * First call for component A with forSelf false returns "C0" and queues A; a later call
     * returns "C0" again without queueing. forSelf true is for a component writing its own ID,
     * which is being written anyway. Other rejections: SimpleTypeDefinition and AttributeUse throw
     * IllegalStateException, and non-serializable components throw UnsupportedOperationException
     * naming the class.
     */
    public String getId(SchemaComponent component, boolean forSelf) {
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        } else if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        } else if (component instanceof SerializableSchemaComponent) {
            String existing = componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            } else {
                String id = "C" + nextComponent++;
                componentToIdMap.put(component, id);
                if (!forSelf) {
                    pendingComponents.add(component);
                }
                return id;
            }
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * The component is marked only after its serialize returns.
     */
    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        if (!serializedComponents.contains(component)) {
            component.serialize(this);
            serializedComponents.add(component);
        }
    }

    /**
     * Writes one "item" element per atom: "type" is "#" plus the primitive type's name, "value" is
     * its string form, and QName values also carry "namespace". An empty sequence writes nothing.
     */
    public void emitTypedValue(AtomicSequence value) throws XPathException {
        SequenceIterator<? extends AtomicValue> iter = value.iterate();
        while (true) {
            AtomicValue atom = iter.next();
            if (atom == null) {
                return;
            }
            startElement("item");
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getStringValue());
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue)atom).getNamespaceURI());
            }
            endElement();
        }
    }

    /**
     * User-defined simple and complex types are linked by ID, which queues them if they are new.
     * Any other type is written as "#" followed by its name.
     */
    public String getTypeLink(SchemaType type) {
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }
}
