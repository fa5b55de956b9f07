/*
 * Matches attribute nodes against one attribute declaration: a node passes only if it is an
 * attribute, its name is the declared name, and its type annotation is the declared type or a type
 * derived from it, using the shared check in SchemaElementTest.matchesAnnotation. Three matches
 * overloads serve names with integer annotations from an event stream, TinyTree node numbers, and
 * NodeInfo nodes. The other methods report the fixed node kind, name and content type, and
 * identity rests on the declaration object.
 */
package com.welromex.validate;

import com.welromex.schema.AttributeDecl;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A SchemaAttributeTest implements a schema-attribute() test in an XPath expression.
 */

public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest {

    /**
     * Used only to turn the integer annotation passed to the event-based matches into a
     * SchemaType.
     */
    private Configuration config;
    private AttributeDecl declaration;

    public SchemaAttributeTest(AttributeDecl element) {
        this.config = element.getConfiguration();
        this.declaration = element;
    }

    /**
     * Test whether this NodeTest matches a given Node
     */

    public boolean matches(int nodeKind, NodeName name, int annotation) {
        if (nodeKind != Type.ATTRIBUTE) {
            return false;
        }

        // A name with a fingerprint is compared by number; a name without one is compared by
        // namespace and local part instead.
        if (name.hasFingerprint()) {
            if (name.getFingerprint() != declaration.getFingerprint()) {
                return false;
            }
        } else if (!name.isInNamespace(declaration.getTargetNamespace()) ||
                !name.getLocalPart().equals(declaration.getName())) {
            return false;
        }

        // The annotation may name the declared type itself or any type whose base-type chain
        // reaches it.
        return SchemaElementTest.matchesAnnotation(declaration.getType(), config.getSchemaType(annotation));
    }

    public boolean matches(TinyTree tree, int nodeNr) {
        // This form and the NodeInfo form compare fingerprints only; masking with FP_MASK keeps
        // just the fingerprint part of the name code.
        return tree.getNodeKind(nodeNr) == Type.ATTRIBUTE &&
                (tree.getNameCode(nodeNr) & NamePool.FP_MASK) == declaration.getFingerprint() &&
                SchemaElementTest.matchesAnnotation(declaration.getType(), config.getSchemaType(tree.getTypeAnnotation(nodeNr)));
    }

    public boolean matches(NodeInfo node) {
        return node.getNodeKind() == Type.ATTRIBUTE &&
                (node.getNameCode() & NamePool.FP_MASK) == declaration.getFingerprint() &&
                SchemaElementTest.matchesAnnotation(declaration.getType(), node.getSchemaType());
    }

    public final double getDefaultPriority() {
        return 0.0;
    }

    public int getPrimitiveType() {
        return Type.ATTRIBUTE;
    }

    public int getNodeKindMask() {
        return 1 << Type.ATTRIBUTE;
    }

    public IntSet getRequiredNodeNames() {
        // Exactly one name can ever match, so callers can prefilter nodes by this single
        // fingerprint.
        return new IntSingletonSet(declaration.getFingerprint());
    }

    public SchemaType getContentType() {
        return declaration.getType();
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(declaration);
    }

    public String toString() {
        return "schema-attribute(" + declaration.getDisplayName() + ')';
    }

    public int hashCode() {
        // Consistent with equals: tests on the same declaration object have the same fingerprint
        // and so the same hash.
        return declaration.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaAttributeTest &&
                ((SchemaAttributeTest) other).declaration == this.declaration;
    }

}
