/*
 * Matches element nodes against an element declaration together with its substitution group. The
 * constructor indexes each non-abstract group member twice, by fingerprint and by namespace plus
 * local name; each matches overload finds the member for the node's name and then requires the
 * node's type annotation to be that member's declared type or derived from it. The TinyTree and
 * NodeInfo forms also reject a nilled element whose member declaration is not nillable. The static
 * matchesAnnotation is shared with SchemaAttributeTest.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import java.util.HashMap;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntSet;

/**
 * A SchemaElementTest implements a schema-element() test in an XPath expression.
 */

public class SchemaElementTest extends NodeTest implements SchemaNodeTest {

    private Configuration config;
    private ElementDecl head;
    /**
     * Both maps hold the same members; the fingerprint map serves TinyTree and NodeInfo lookups
     * and names that carry a fingerprint.
     */
    private IntHashMap<ElementDecl> groupByFingerprint;
    /**
     * Serves names that have no fingerprint, keyed by namespace and local name.
     */
    private HashMap<NodeName, ElementDecl> groupByName;

    public SchemaElementTest(ElementDecl element) {
        this.config = element.getConfiguration();
        this.head = element;

        // Index the non-abstract members of this element's substitution group both by fingerprint
        // and by expanded name.

        Set<ElementDecl> subsGroup = element.getSubstitutionGroupMembers();
        groupByFingerprint = new IntHashMap<ElementDecl>(subsGroup.size());
        groupByName = new HashMap<NodeName, ElementDecl>(subsGroup.size());
        for (ElementDecl decl : subsGroup) {
            // Abstract members are never indexed, so an element whose name belongs only to an
            // abstract declaration never matches.
            if (!decl.isAbstract()) {
                groupByFingerprint.put(decl.getFingerprint(), decl);
                // The key is built with an empty prefix; only the namespace and local name come
                // from the declaration.
                groupByName.put(new FingerprintedQName("", decl.getTargetNamespace(), decl.getName()), decl);
            }
        }
    }

    public ElementDecl getElementDeclaration() {
        return head;
    }

    /**
     * Test whether this NodeTest matches a given Node
     */

    public boolean matches(int nodeKind, NodeName name, int annotation) {
        if (nodeKind != Type.ELEMENT) {
            return false;
        }
        if (name.hasFingerprint()) {
            // Masking with FP_MASK reduces the value to its fingerprint before the lookup.
            ElementDecl decl = groupByFingerprint.get(name.getFingerprint() & NamePool.FP_MASK);
            return decl != null && matchesAnnotation(decl.getType(), config.getSchemaType(annotation));
        } else {
            ElementDecl decl = groupByName.get(name);
            return decl != null && matchesAnnotation(decl.getType(), config.getSchemaType(annotation));
        }

    }

    public boolean matches(TinyTree tree, int nodeNr) {
        if (tree.getNodeKind(nodeNr) != Type.ELEMENT) {
            return false;
        }
        ElementDecl decl = groupByFingerprint.get(tree.getNameCode(nodeNr) & NamePool.FP_MASK);
        // A nilled element matches only when its own member declaration allows nil; a non-nilled
        // element skips this check.
        return decl != null &&
                (!tree.isNilled(nodeNr) || decl.isNillable()) &&
                matchesAnnotation(decl.getType(), config.getSchemaType(tree.getTypeAnnotation(nodeNr)));
    }

    public boolean matches(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) {
            return false;
        }
        ElementDecl decl = groupByFingerprint.get(node.getFingerprint() & NamePool.FP_MASK);
        return decl != null &&
               (!node.isNilled() || decl.isNillable()) &&
                matchesAnnotation(decl.getType(), node.getSchemaType());
    }

    /**
     * Walks from the actual type up through getBaseType until it meets the required type or runs
     * out; for example a required xs:decimal and an actual xs:integer match because xs:integer's
     * base is xs:decimal, while a null actual type gives false.
     */
    public static boolean matchesAnnotation(SchemaType required, SchemaType actual) {
        int requiredType = required.getFingerprint();
        // A required xs:anyType accepts every annotation, including a null one, so the walk is
        // skipped.
        if (requiredType == StandardNames.XS_ANY_TYPE) {
            return true;
        }
        if (AnyType.getInstance().equals(required)) {
            return true;
        } else {
            while (actual != null) {
                if (actual.equals(required)) {
                    return true;
                }
                actual = actual.getBaseType();
            }
            return false;
        }
    }

    public final double getDefaultPriority() {
        return 0.0;
    }

    public int getPrimitiveType() {
        return Type.ELEMENT;
    }

    public int getNodeKindMask() {
        return 1 << Type.ELEMENT;
    }

    public IntSet getRequiredNodeNames() {
        // Returns the fingerprints of the indexed non-abstract members; if every member is
        // abstract the set is empty and nothing can match.
        return groupByFingerprint.keySet();
    }

    public SchemaType getContentType() {
        return head.getType();
    }

    public boolean isNillable() {
        return head.isNillable();
    }

    /**
     * A fingerprint outside the indexed group falls back to the head declaration's nillability.
     */
    public boolean isNillable(int fingerprint) {
        ElementDecl decl = groupByFingerprint.get(fingerprint);
        return (decl == null ? isNillable() : decl.isNillable());
    }

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(head);
    }

    public String toString() {
        return "schema-element(" + head.getDisplayName() + ')';
    }

    public int hashCode() {
        // Consistent with equals, which compares head declarations by identity, so equal tests
        // hash alike.
        return head.getFingerprint();
    }

    public boolean equals(Object other) {
        return other instanceof SchemaElementTest &&
                ((SchemaElementTest) other).head == this.head;
    }

}
