package com.welromex.schema.sdoc;

import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.NodeKindTest;

/**
 * A schema document that has been read and built as a tree of {@link SchemaElement} objects: a
 * document node whose element child is an {@link XSDSchema}.
 */

public class SchemaDocument {

    private DocumentInfo document;

    /**
     * Wrap the document node of a schema document tree
     * @param document the document node; its tree must have been built with a SchemaNodeFactory
     */

    public SchemaDocument(DocumentInfo document) {
        this.document = document;
    }

    /**
     * Get the document node
     * @return the document node of the schema document
     */

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * Get the xs:schema element of the document
     * @return the outermost element, or null if it is not an xs:schema element
     */

    public XSDSchema getXSDSchema() {
        // This takes the first element child of the document node. If there is none, next() gives
        // null, the instanceof test fails, and the result is null.
        NodeInfo top = document.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
        return (top instanceof XSDSchema ? (XSDSchema) top : null);
    }

    /**
     * Get the target namespace of the schema document
     * @return the target namespace, or "" if there is none
     */

    public String getTargetNamespace() {
        // This requires the outermost element to be xs:schema, because getXSDSchema returns null
        // otherwise.
        return getXSDSchema().getTargetNamespace();
    }
}
