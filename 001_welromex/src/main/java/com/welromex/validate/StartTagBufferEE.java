package com.welromex.validate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * The start tag buffer used in validation. Besides holding the attributes and namespaces of the
 * element being started (which the xsi attribute handler and the validators consult), it keeps the
 * inheritable attributes (XSD 1.1) of the open elements, and can build a skeleton element node,
 * holding the name, attributes (own and inherited) and in-scope namespaces of the element being
 * started, against which the conditions of type alternatives are evaluated.
 */

public class StartTagBufferEE extends StartTagBuffer {

    /**
     * One entry per open element: the inheritable attributes notified for it
     */
    private List<List<InheritedAttribute>> inheritedAttributes = new ArrayList<List<InheritedAttribute>>();

    private static class InheritedAttribute {
        NodeName name;
        String value;

        InheritedAttribute(NodeName name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public StartTagBufferEE(Receiver next) {
        super(next);
    }

    public void startElement(NodeName nameCode, SchemaType typeCode, int locationId, int properties) throws XPathException {
        // The entry for this element is pushed before the superclass handles the start tag, so
        // inheritable attributes notified while the start tag is processed go into this element's
        // own entry.
        inheritedAttributes.add(new ArrayList<InheritedAttribute>(2));
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        super.endElement();
        // The entry is popped only after the superclass has finished, so there is always one entry
        // per open element, with the current element last.
        inheritedAttributes.remove(inheritedAttributes.size() - 1);
    }

    /**
     * Notify an attribute of the current element whose declaration is inheritable, so that it is
     * visible to the type alternatives of descendant elements
     * @param name the attribute name
     * @param value the attribute value
     * @param locationId the location of the attribute
     * @param properties the properties of the attribute
     */

    public void notifyInheritableAttribute(NodeName name, String value, int locationId, int properties) {
        // A notification that arrives when no element is open is dropped.
        if (!inheritedAttributes.isEmpty()) {
            inheritedAttributes.get(inheritedAttributes.size() - 1).add(new InheritedAttribute(name, value));
        }
    }

    /**
     * Build an element node (the root of a new tree) with the name, attributes and in-scope
     * namespaces of the element being started, together with the attributes inherited from its
     * ancestors that it does not itself carry. It has no content.
     * @return the element node
     * @throws XPathException if building the tree fails
     */

    public NodeInfo createSkeletonElementNode() throws XPathException {
        TinyBuilder builder = new TinyBuilder(getPipelineConfiguration());
        builder.open();
        builder.startElement(elementNameCode, Untyped.getInstance(), elementLocationId, 0);
        for (Iterator<String> iter = iteratePrefixes(); iter.hasNext(); ) {
            String prefix = iter.next();
            String uri = getURIForPrefix(prefix, true);
            // Unbound prefixes are skipped. The xml prefix is never declared here, because its
            // binding is implicit in every tree.
            if (uri != null && !prefix.equals("xml")) {
                builder.namespace(new NamespaceBinding(prefix, uri), 0);
            }
        }
        AttributeCollection atts = getAllAttributes();
        List<Integer> present = new ArrayList<Integer>();
        for (int i = 0; i < atts.getLength(); i++) {
            builder.attribute(atts.getNodeName(i), BuiltInAtomicType.UNTYPED_ATOMIC, atts.getValue(i), 0, 0);
            // These are fingerprints, which ignore the prefix. An inherited attribute with the
            // same expanded name as one of the element's own attributes is therefore not added.
            present.add(atts.getNodeName(i).allocateNameCode(getNamePool()) & NamePool.FP_MASK);
        }
        // ancestors' inheritable attributes, the nearest ancestor first; the element being started
        // is the last entry
        for (int d = inheritedAttributes.size() - 2; d >= 0; d--) {
            for (InheritedAttribute a : inheritedAttributes.get(d)) {
                int fp = a.name.allocateNameCode(getNamePool()) & NamePool.FP_MASK;
                // Ancestors are scanned nearest first, so the nearest one wins. For example, if
                // the parent has lang="fr" and the grandparent has lang="en", the skeleton gets
                // "fr".
                if (!present.contains(fp)) {
                    builder.attribute(a.name, BuiltInAtomicType.UNTYPED_ATOMIC, a.value, 0, 0);
                    present.add(fp);
                }
            }
        }
        // The element is closed straight after its start tag, so the skeleton has no children and
        // no text.
        builder.startContent();
        builder.endElement();
        builder.close();
        return builder.getCurrentRoot();
    }
}
