package com.welromex.config.ee;

import com.welromex.config.pe.TypeHierarchyPE;
import com.welromex.validate.SchemaElementTest;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * A set of utility methods for manipulating types and deducing type relationships. This package
 * contains an EE-specific override of the class net.sf.saxon.type.TypeHierarchy that handles the impact of validation,
 * which makes the type hierarchy no longer concord with the underlying object model (for example, there is no
 * guarantee that a type annotation is derived from the static type of a node).
 *
 * It extends the implementation of this class held in the PE code, which in turn extends the basic class held in
 * the open-source code.
 */

public class TypeHierarchyEE extends TypeHierarchyPE {

    /**
     * Constructor
     *
     * @param config the Saxon configuration
     */

    public TypeHierarchyEE(Configuration config) {
        super(config);
    }

    /**
     * NodeTest A is a subtype of node test B if A (specifically, its content type and nilledness) is a subtype of B.
     *
     * @param t1 the first NodeTest
     * @param t2 the second NodeTest
     * @param n1 the set of name fingerprints to which t1 applies, null if unknown
     * @param n2 the set of name fingerprints to which t2 applies, null if unknown
     * @return the relationship code of the two node content tests
     */

    @Override
    protected int computeContentRelationship(ItemType t1, ItemType t2, IntSet n1, IntSet n2) {
        // Computes a relationship code (SUBSUMES when t1 is wider, SUBSUMED_BY when t2 is wider)
        // from content type and nillability. Both sides start out emptiable, so a document test
        // pair is settled by its element tests alone.
        int c;
        boolean emptiable1 = true;
        boolean emptiable2 = true;

        // Document node tests are compared by means of their element tests
        if (t1 instanceof DocumentNodeTest) {
            if (t2 instanceof DocumentNodeTest) {
                c = relationship(((DocumentNodeTest) t1).getElementTest(), ((DocumentNodeTest) t2).getElementTest());
            } else {
                // A mixed pair of document test and other test is reported with the document test
                // side as the narrower one.
                c = SUBSUMED_BY;
            }
        } else if (t2 instanceof DocumentNodeTest) {
            c = SUBSUMES;
        } else {
            SchemaType s1 = ((NodeTest) t1).getContentType();
            SchemaType s2 = ((NodeTest) t2).getContentType();

            // treat the element declaration as a subtype of an element test with the same content type.

            if (t1 instanceof SchemaElementTest && n2 != null && n2.size() == 1) {
                IntIterator iter2 = n2.iterator();
                // The size check above guarantees one element, so the -1 fallback is never looked
                // up.
                int name2 = iter2.hasNext() ? iter2.next() : -1;
                SchemaDeclaration decl2 = config.getElementDeclaration(name2);
                if (decl2 != null) {
                    s1 = decl2.getType();
                }
            }
            // This mirrors the step above: t2's content type can come from the declaration of the
            // single name in n1.
            if (t2 instanceof SchemaElementTest && n1 != null && n1.size() == 1) {
                IntIterator iter1 = n1.iterator();
                int name1 = iter1.hasNext() ? iter1.next() : -1;
                SchemaDeclaration decl1 = config.getElementDeclaration(name1);
                if (decl1 != null) {
                    s2 = decl1.getType();
                }
            }

            c = schemaTypeRelationship(s1, s2);

            //  Emptiablity - these are booleans
            // If SchemaElementTest and any of the names are non-emptiable (isNillable=false) then
            // the resulting node matched by the SchemaElementTest is non-emptiable
            // However, if the n1 or n2 value is null or contains 1000 or more possible names, we
            // keep the nillability reported by the node test.

            emptiable1 = ((NodeTest) t1).isNillable();
            // The name set is walked only while it is under 1000 names, to bound the cost. The
            // side stays emptiable only if every name is nillable, and the loop stops at the first
            // name that is not. An empty set leaves the node test's own answer.
            if (emptiable1 && t1 instanceof SchemaElementTest && n2 != null && n2.size() < 1000) {
                IntIterator nameIterator = n2.iterator();
                while (nameIterator.hasNext()) {
                    emptiable1 = ((SchemaElementTest) t1).isNillable(nameIterator.next());
                    if (!emptiable1)
                        break;
                }
            }

            emptiable2 = ((NodeTest) t2).isNillable();
            if (emptiable2 && t2 instanceof SchemaElementTest  && n1 != null && n1.size() < 1000) {
                IntIterator nameIterator = n1.iterator();
                while (nameIterator.hasNext()) {
                    emptiable2 = ((SchemaElementTest) t2).isNillable(nameIterator.next());
                    if (!emptiable2)
                        break;
                }
            }
        }

        // If the emptiability (nillability) matches then the content relationship is the result.
        // Otherwise SUBSUMES or SUBSUMED_BY becomes OVERLAPS if the wrong side is emptiable, and
        // SAME_TYPE is replaced according to which side is emptiable.

        if (emptiable1 != emptiable2) {
            switch (c) {
                case SAME_TYPE:
                    break;

                case SUBSUMES:
                    if (emptiable2)
                        return OVERLAPS;
                    break;
                case SUBSUMED_BY:
                    if (emptiable1)
                        return OVERLAPS;
                    break;

                default:
                    return c;
            }

            if (emptiable1)
                c = SUBSUMES;
            else
                c = SUBSUMED_BY;
        }

        return c;
    }

    /**
     * Determine the relationship of two schema types to each other.
     *
     * @param s1 the first type
     * @param s2 the second type
     * @return SAME_TYPE if the types are the same; SUBSUMES if s1 is anyType or a base type of s2;
     *         SUBSUMED_BY if s2 is anyType or a base type of s1; OVERLAPS when comparing untyped
     *         with xs:anyAtomicType or xs:untypedAtomic; DISJOINT otherwise.
     */

    public static int schemaTypeRelationship(SchemaType s1, SchemaType s2) {
        // Identity is tested before anyType, so anyType against itself gives SAME_TYPE, not SUBSUMES.
        if (s1.isSameType(s2)) {
            return SAME_TYPE;
        } else if (s1 instanceof AnyType) {
            return SUBSUMES;
        } else if (s2 instanceof AnyType) {
            return SUBSUMED_BY;
        }

        // Untyped against xs:anyAtomicType or xs:untypedAtomic counts as overlapping, not
        // disjoint.
        if (s1 instanceof Untyped && (s2 == BuiltInAtomicType.ANY_ATOMIC || s2 == BuiltInAtomicType.UNTYPED_ATOMIC)) {
            return OVERLAPS;
        } else if (s2 instanceof Untyped && (s1 == BuiltInAtomicType.ANY_ATOMIC || s1 == BuiltInAtomicType.UNTYPED_ATOMIC)) {
            return OVERLAPS;
        }
        // Walks s1's base-type chain up to null. Finding s2 there makes s2 a base of s1, which
        // gives SUBSUMED_BY.
        SchemaType t1 = s1;
        while (true) {
            t1 = t1.getBaseType();
            if (t1 == null) {
                break;
            }
            if (t1.isSameType(s2)) {
                return SUBSUMED_BY;
            }
        }
        // Walks s2's chain the same way. Finding s1 there gives SUBSUMES.
        SchemaType t2 = s2;
        while (true) {
            t2 = t2.getBaseType();
            if (t2 == null) {
                break;
            }
            if (t2.isSameType(s1)) {
                return SUBSUMES;
            }
        }
        // No shared derivation line was found, so the types are treated as disjoint.
        return DISJOINT;
    }
}
