package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;

/**
 * This class holds information about a wildcard, as defined by xs:any, xs:anyAttribute, or
 * xs:openContent/xs:defaultOpenContent.
 */

// Namespace constraint = (allowedNamespaces, disallowedNamespaces)
// variety of namespace constraint =  any (both null), not (allowed null), enumeration (disallowed null)
// Exclude list: set of integer-mapped names that are excluded,
// and a boolean ##definedSibling has been specified

public class Wildcard extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent, Term {
    private Set<String> allowedNamespaces = null;    // Null, or a set of Strings representing namespace URIs
    private Set<String> disallowedNamespaces = null;
    private String processContents = "strict";
    private boolean disallowsDefinedNames = false;
    private boolean disallowsDefinedSiblings = false;
    private IntSet disallowedQNames;

    private boolean inexpressible = false;

    public boolean isInexpressible() {
        return inexpressible;
    }

    public final boolean allowsAny() {
        return allowedNamespaces == null && disallowedNamespaces == null;
    }

    /**
     * An empty, non-null allowed set matches no namespace at all, which is different from null (no
     * enumeration).
     */
    public void setNoNamespacesAllowed() {
        allowedNamespaces = new HashSet<String>(3);
    }

    public void addAllowedNamespace(String namespace) {
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet<String>(3);
        }
        allowedNamespaces.add(namespace);
    }

    public void addDisallowedNamespace(String namespace) {
        if (disallowedNamespaces == null) {
            disallowedNamespaces = new HashSet<String>(3);
        }
        disallowedNamespaces.add(namespace);
    }

    public Set<String> getDisallowedNamespaces() {
        return disallowedNamespaces;
    }

    /**
     * Tests only the namespace constraint. QName exclusions, ##defined and ##definedSibling are
     * ignored here.
     */
    public boolean matches(String uri) {
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return !(disallowedNamespaces != null && disallowedNamespaces.contains(uri));
        }
    }

    /**
     * Method called by the validator to determine whether a particular element or attribute
     * is matched by this wildcard, taking into account declared and sibling elements.
     *
     * @param fingerprint   The fingerprint of the element or attribute name
     * @param isElement     true if the name to be matched is that of an element, false if it is the name of an attribute
     * @param config        The configuration. Used to look up element and attribute declarations when ##defined or
     *                      ##definedSiblings is specified
     * @param parentType The complex type of the enclosing element. Used for ##definedSiblings. If null, no check
     *                      on ##definedSiblings is carried out.
     * @return true if the qname matches the wildcard, otherwise false.
     */

    public boolean matches(int fingerprint, boolean isElement, Configuration config, UserComplexType parentType) {

        // check the disallowed QName list first

        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return false;
        }

        // then check ##defined

        if (disallowsDefinedNames) {
            SchemaDeclaration dec = isElement ?
                    config.getElementDeclaration(fingerprint) :
                    config.getAttributeDeclaration(fingerprint);
            if (dec != null) {
                return false;
            }
        }

        // then check ##definedSiblings

        if (parentType != null && disallowsDefinedSiblings) {
            // The set of permitted siblings is rebuilt from parentType on every call and is not
            // cached between calls.
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // this exception can never occur, since composition of the content model must have
                // been completed in order to get this far
                throw new IllegalStateException(e);
            }
            if (siblings.contains(fingerprint)) {
                return false;
            }
        }


        // see if the namespace matches.

        String uri = config.getNamePool().getURI(fingerprint);
        // A non-null allowed set takes precedence. An empty allowed set, as made by
        // setNoNamespacesAllowed, rejects every name.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        } else {
            return disallowedNamespaces == null || !disallowedNamespaces.contains(uri);
        }

    }

    /**
     * Method called by the validator to explain why a particular element or attribute
     * is not matched by this wildcard, taking into account declared and sibling elements.
     *
     * @param fingerprint   The fingerprint of the element or attribute name
     * @param isElement     true if the name to be matched is that of an element, false if it is the name of an attribute
     * @param config        The configuration. Used to look up element and attribute declarations when ##defined or
     *                      ##definedSiblings is specified
     * @param parentType The complex type of the enclosing element. Used for ##definedSiblings. If null, no check
     *                      on ##definedSiblings is carried out.
     * @return null if the qname matches the wildcard, otherwise a string explaining why it does not
     */

    public String reasonForNonMatch(int fingerprint, boolean isElement, Configuration config, UserComplexType parentType) {

        // check the disallowed QName list first

        if (disallowedQNames != null && disallowedQNames.contains(fingerprint)) {
            return "The name is in the list of disallowed QNames for the wildcard. ";
        }

        // then check ##defined

        if (disallowsDefinedNames) {
            SchemaDeclaration dec = isElement ?
                    config.getElementDeclaration(fingerprint) :
                    config.getAttributeDeclaration(fingerprint);
            if (dec != null) {
                return "There is a global " + (isElement ? "element" : "attribute") +
                        " declaration for the name, and the wildcard specifies notQName='##defined'. ";
            }
        }

        // then check ##definedSiblings

        if (parentType != null && disallowsDefinedSiblings) {
            IntHashSet siblings = new IntHashSet();
            try {
                parentType.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                // this exception can never occur, since composition of the content model must have
                // been completed in order to get this far
                throw new IllegalStateException(e);
            }

            if (siblings.contains(fingerprint)) {
                return "The wildcard disallows defined siblings, and the name is a permitted sibling. ";
            }
        }

        // see if the namespace matches.

        String uri = config.getNamePool().getURI(fingerprint);
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri) ? null : "The name is not in one of the permitted namespaces for the wildcard. ";
        } else {
            // The message wording changes with the number of excluded namespaces, for example "the
            // disallowed namespace" when there is only one.
            return disallowedNamespaces != null && disallowedNamespaces.contains(uri) ?
                    "The name is in " + (disallowedNamespaces.size() == 1 ? "the disallowed namespace" : "one of the disallowed namespaces") + " for the wildcard. "
                    : null;
        }

    }

    public boolean disallowsQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    public Set<String> getAllowedNamespaces() {
        return allowedNamespaces;
    }

    public String getProcessContents() {
        return processContents;
    }

    public void setProcessContents(String process) {
        processContents = process;
    }

    /**
     * Say whether or not defined elements and attributes (globally declared names) should be disallowed
     *
     * @param disallow true if the wildcard is not to allow any globally declared element or attribute
     */

    public void setDisallowDefinedNames(boolean disallow) {
        disallowsDefinedNames = disallow;
    }

    public boolean isDisallowDefinedNames() {
        return disallowsDefinedNames;
    }

    /**
     * Say whether or not sibling elements should be disallowed.
     * This is set to true if the notQName attribute includes the token "##definedSibling".
     *
     * @param disallow true if defined sibling elements should be disallowed
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowsDefinedSiblings = disallow;
    }

    public boolean isDisallowDefinedSiblings() {
        return disallowsDefinedSiblings;
    }


    /**
     * Add the name of an element that is disallowed by this wildcard
     *
     * @param fingerprint the fingerprint of the name
     */

    public void addDisallowedQName(int fingerprint) {
        if (disallowedQNames == null) {
            disallowedQNames = new IntHashSet(10);
        }
        disallowedQNames.add(fingerprint);
    }

    /**
     * Determine whether a qname is explicitly disallowed by this wildcard (it
     * might also be disallowed by being in a non-matching namespace, for
     * example)
     *
     * @param fingerprint the name to be tested
     * @return true if the name is explicitly disallowed
     */

    public boolean isDisallowedQName(int fingerprint) {
        return disallowedQNames != null && disallowedQNames.contains(fingerprint);
    }

    /**
     * Method to check that the wildcard is valid
     *
     * @return true, always
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // No constraints are checked here; every wildcard passes.
        return true;
    }

    public String toString() {
        FastStringBuffer fsb = new FastStringBuffer(64);
        // The disallowed set is tested first, so a wildcard that somehow had both sets would be
        // shown as a "not" constraint.
        if (disallowedNamespaces != null) {
            fsb.append("not{");
            appendNamespaces(disallowedNamespaces, fsb);
            fsb.append("}");
        } else if (allowedNamespaces != null) {
            fsb.append("anyOf{");
            appendNamespaces(allowedNamespaces, fsb);
            fsb.append("}");
        } else {
            fsb.append("any");
        }
        if (disallowsDefinedSiblings && disallowedQNames != null) {
            fsb.append(" except defined siblings and other specific names");
        } else if (disallowsDefinedSiblings) {
            fsb.append(" except defined siblings");
        } else if (disallowedQNames != null) {
            int nr = disallowedQNames.size();
            if (nr == 1) {
                fsb.append(" except one specific name");
            } else {
                fsb.append(" except " + nr + " specific names");
            }
        }
        return fsb.toString();
    }

    private void appendNamespaces(Set<String> namespaces, FastStringBuffer sb) {
        if (namespaces == null) {
            return;
        }
    
        boolean first = true;
        for (String s : namespaces) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            // the empty string stands for "no namespace"
            sb.append(s.length() == 0 ? "##local" : s);
        }
    }

    /**
     * A null set gives an empty string rather than null, so the "namespaces" attribute is always
     * given a value.
     */
    private String listOfNamespaces(Set<String> namespaces) {
        if (namespaces == null) {
            return "";
        }
        FastStringBuffer sb = new FastStringBuffer(64);
        appendNamespaces(namespaces, sb);
        return sb.toString();
    }

    /**
     * Test whether this wildcard is a subset of a supplied wildcard
     *
     * @param sup the supplied wildcard
     * @param pool the name pool
     * @return true if every name that matches this wildcard also matches the other wildcard
     */

    public boolean isSubset(Wildcard sup, NamePool pool) {
        // A name sup rejects by QName must also be rejected here, unless this wildcard's namespace
        // constraint already rejects it. Only the namespace check, the QName list and ##defined
        // are compared; ##definedSibling is not considered.
        if (!isNamespaceSubset(sup)) {
            return false;
        }
        if (sup.disallowedQNames != null) {
            IntIterator it = sup.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                // matches(uri) checks only the namespace constraint, so this finds names this
                // wildcard would admit by namespace but sup rules out by name.
                if (matches(uri) && !disallowsQName(fp)) {
                    return false;
                }
            }
        }
        if (sup.disallowsDefinedNames && !disallowsDefinedNames) {
            return false;
        }
        return true;
    }

    /**
     * Namespace part of the subset test. The cases depend on which of the two sets is non-null in
     * each wildcard: null/null means any, only disallowed set means "not", only allowed set means
     * an enumeration.
     */
    private boolean isNamespaceSubset(Wildcard sup) {
        if (sup.allowedNamespaces == null && sup.disallowedNamespaces == null) {
            return true;
        } else if (sup.allowedNamespaces != null && allowedNamespaces != null) {
            // An empty allowed set in this wildcard matches no namespace, so it is a subset of any
            // enumeration.
            return sup.allowedNamespaces.containsAll(allowedNamespaces);    //note, if allowedNamespaces is empty, containsAll returns true.
        } else if (allowedNamespaces != null && sup.disallowedNamespaces != null) {
            // An enumeration fits inside a "not" constraint only if none of its namespaces is
            // excluded by sup.
            return Collections.disjoint(allowedNamespaces, sup.disallowedNamespaces);
        } else if (sup.disallowedNamespaces != null && disallowedNamespaces != null) {
            // Both are "not" constraints: this one must exclude at least everything sup excludes.
            return disallowedNamespaces.containsAll(sup.disallowedNamespaces);
        } else {
            // must be disallowedNamespaces in sub and allowedNamespaces in sup
            return false;
        }
    }

    /**
     * Test whether this wildcard overlaps another wildcard, that is, whether there
     * is at least one name that matches both wildcards
     * @param other the other wildcard
     * @return true if there is at least one name that matches both wildcards
     */

    public boolean overlaps(Wildcard other) {

        // ##any overlaps everything

        if (allowedNamespaces == null && disallowedNamespaces == null) {
            return true;
        }
        if (other.allowedNamespaces == null && other.disallowedNamespaces == null) {
            return true;
        }

        // two negative wildcards always overlap

        if (disallowedNamespaces != null && other.disallowedNamespaces != null) {
            return true;
        }

        // a negative and a positive overlap if a positive is not a subset of a negative
        if (disallowedNamespaces != null && other.allowedNamespaces != null) {
            return !disallowedNamespaces.containsAll(other.allowedNamespaces);
        }

        if (other.disallowedNamespaces != null && allowedNamespaces != null) {
            return !other.disallowedNamespaces.containsAll(allowedNamespaces);
        }

        // two positive wildcards overlap if they share a common namespace
        if (allowedNamespaces != null && other.allowedNamespaces != null) {
            return !Collections.disjoint(allowedNamespaces, other.allowedNamespaces);
        }

        return true;
    }

    /**
     * Ranks a processContents value by where it sits in the ranking string: "skip" is at 0, "lax"
     * at 5 and "strict" at 10, so skip <= lax <= strict. A value not found gets -1 and ranks below
     * "skip". Returns true when first is the same strength as second or weaker.
     */
    public static boolean isNotStronger(String first, String second) {
        // give a ranking to the process contents attribute
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(first);
        int r2 = ranking.indexOf(second);
        return r1 <= r2;
    }

    /**
     * Orders this wildcard against another by processContents strength, using the same index
     * ranking as isNotStronger. For example, lax (5) against strict (10) gives a negative result.
     */
    public int compareStrength(Wildcard other) {
        String ranking = "skip lax strict";
        int r1 = ranking.indexOf(processContents);
        int r2 = ranking.indexOf(other.processContents);
        return Integer.valueOf(r1).compareTo(r2);
    }

    /**
     * Get the intersection of two wildcards. The result
     * copies the process contents from the primary wildcard.
     *
     * @param wat1 the primary wildcard
     * @param wat2 the secondary wildcard
     * @param pool the name pool
     * @return the intersection
     */

    public static Wildcard makeIntersection(Wildcard wat1, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat1.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat1.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);

        // Namespace constraint of the intersection. For example, {a b} and {b c} give {b}, and
        // not{a} with not{b} give not{a b}. An enumeration with a "not" keeps the enumerated
        // namespaces that are not excluded.
        if (allowed1 != null && allowed2 != null) {
            result.allowedNamespaces = intersection(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
            result.disallowedNamespaces = union(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
            // wat1 is ##any
            result.allowedNamespaces = allowed2;
            result.disallowedNamespaces = disallowed2;
        } else if (allowed2 == null && disallowed2 == null) {
            // wat2 is ##any
            result.allowedNamespaces = allowed1;
            result.disallowedNamespaces = disallowed1;
        } else if (allowed1 != null && disallowed2 != null) {
            result.allowedNamespaces = difference(allowed1, disallowed2);
        } else if (allowed2 != null && disallowed1 != null) {
            result.allowedNamespaces = difference(allowed2, disallowed1);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        // An empty disallowed set would mean "not nothing". Setting it to null makes the result
        // read as ##any in allowsAny, toString and serialize.
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // a name disallowed by one wildcard stays disallowed if the other wildcard's namespace constraint admits it
        if (wat1.disallowedQNames != null) {
            IntIterator it = wat1.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (wat2.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        if (wat2.disallowedQNames != null) {
            IntIterator it = wat2.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (wat1.matches(uri)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // In an intersection, ##defined applies if either input has it. ##definedSibling is not
        // carried into the result.
        if (wat1.disallowsDefinedNames || wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    /**
     * Get the union of two wildcards
     * @param wat1 the primary wildcard
     * @param wat2 the secondary wildcard
     * @param pool the name pool
     * @return the union
     */

    public static Wildcard makeUnion(Wildcard wat1, Wildcard wat2, NamePool pool) {
        Set<String> allowed1 = wat1.getAllowedNamespaces();
        Set<String> allowed2 = wat2.getAllowedNamespaces();
        Set<String> disallowed1 = wat1.getDisallowedNamespaces();
        Set<String> disallowed2 = wat2.getDisallowedNamespaces();
        Wildcard result = new Wildcard();
        result.setConfiguration(wat1.getConfiguration());
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);

        // Namespace constraint of the union. For example, {a} and {b} give {a b}, and not{a b}
        // with not{b c} give not{b}. A "not" joined with an enumeration excludes only the
        // namespaces the enumeration does not re-admit.
        if (allowed1 != null && allowed2 != null) {
            result.allowedNamespaces = union(allowed1, allowed2);
        } else if (disallowed1 != null && disallowed2 != null) {
            result.disallowedNamespaces = intersection(disallowed1, disallowed2);
        } else if (allowed1 == null && disallowed1 == null) {
            // wat1 is ##any
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed2 == null && disallowed2 == null) {
            // wat2 is ##any
            result.allowedNamespaces = null;
            result.disallowedNamespaces = null;
        } else if (allowed1 != null && disallowed2 != null) {
            result.disallowedNamespaces = difference(disallowed2, allowed1);
        } else if (allowed2 != null && disallowed1 != null) {
            result.disallowedNamespaces = difference(disallowed1, allowed2);
        } else {
            throw new IllegalStateException("Invalid wildcard");
        }

        // An empty disallowed set after the union means every namespace is admitted, so it is
        // stored as null (##any).
        if (result.disallowedNamespaces != null && result.disallowedNamespaces.isEmpty()) {
            result.disallowedNamespaces = null;
        }

        // a name disallowed by one wildcard stays disallowed unless the other wildcard allows it
        if (wat1.disallowedQNames != null) {
            IntIterator it = wat1.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (!wat2.matches(uri) || wat2.disallowsQName(fp)) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        if (wat2.disallowedQNames != null) {
            IntIterator it = wat2.disallowedQNames.iterator();
            while (it.hasNext()) {
                int fp = it.next();
                String uri = pool.getURI(fp);
                if (!wat1.matches(uri) || wat1.disallowsQName(fp) ) {
                    result.addDisallowedQName(fp);
                }
            }
        }

        // In a union, ##defined survives only when both inputs have it.
        if (wat1.disallowsDefinedNames && wat2.disallowsDefinedNames) {
            result.disallowsDefinedNames = true;
        }

        return result;
    }

    /**
     * Test whether wildcard w1 allows more namespaces than wildcard w2
     * @param w1 the first wildcard
     * @param w2 the second wildcard
     * @return true if w1 allows more namespaces than w2, that is, if w1 allows some namespace
     * that w2 does not allow
     */

    private static boolean allowsMoreNamespacesThan(Wildcard w1, Wildcard w2) {
        return w1.allowsAny() && ! w2.allowsAny() ||
                w1.allowedNamespaces != null &&
                        w2.allowedNamespaces != null &&
                        ! difference(w1.allowedNamespaces, w2.allowedNamespaces).isEmpty() ||
                w1.allowedNamespaces != null &&
                        w2.disallowedNamespaces != null &&
                        ! difference(w2.disallowedNamespaces, w1.allowedNamespaces).isEmpty() ||
                w1.disallowedNamespaces != null &&
                        w2.allowedNamespaces != null ||
                w1.disallowedNamespaces != null &&
                        w2.disallowedNamespaces != null &&
                        ! difference(w2.disallowedNamespaces, w1.disallowedNamespaces).isEmpty();

    }

    /**
     * Return the union of two sets
     * @param a the first set
     * @param b the second set
     * @return the union of the sets, comprising all values that are in either or both of the sets
     */

    private static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>(a.size() + b.size());
        for (String s : a) {
            result.add(s);
        }
        for (String s : b) {
            result.add(s);
        }
        return result;
    }

    /**
     * Return the intersection of two sets
     * @param a the first set
     * @param b the second set
     * @return the intersection of the sets, comprising all values that are in both sets
     */

    private static Set<String> intersection(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>();
        for (String s : a) {
            if (b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Perform the set difference A - B (items that are in A but not in B)
     * @param a the minuend
     * @param b the subtrahend
     * @return the result of the difference
     */

    private static Set<String> difference(Set<String> a, Set<String> b) {
        Set<String> result = new HashSet<String>();

        for (String s : a) {
            if (!b.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Serialize the schema component to a SchemaModelSerializer
     *
     * @param serializer the SchemaModelSerializer which performs the serialization
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {

        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));

        serializer.emitAttribute("processContents", getProcessContents());

        if (allowedNamespaces == null) {
            if (disallowedNamespaces == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces", listOfNamespaces(disallowedNamespaces));
            }
        } else {
            serializer.emitAttribute("constraint", "enumeration");
            serializer.emitAttribute("namespaces", listOfNamespaces(allowedNamespaces));

        }

        // Each token is followed by a space; the last space is removed before the attribute is
        // written. If no token is added, no notQName attribute is written.
        FastStringBuffer disallowedNames = new FastStringBuffer(100);
        if (disallowsDefinedNames) {
            disallowedNames.append("##defined ");
        }
        if (disallowsDefinedSiblings) {
            disallowedNames.append("##definedSibling ");
        }
        if (disallowedQNames != null && !disallowedQNames.isEmpty()) {
            NamePool pool = getConfiguration().getNamePool();
            IntIterator intit = disallowedQNames.iterator();
            while (intit.hasNext()) {
                int nc = intit.next();
                // Disallowed names are written in Clark notation, {uri}local, so they can be read
                // back without prefix bindings.
                String name = pool.getClarkName(nc);
                disallowedNames.append(name);
                disallowedNames.append(' ');
            }
        }
        if (disallowedNames.length() > 0) {
            disallowedNames.setLength(disallowedNames.length() - 1);
            serializer.emitAttribute("notQName", disallowedNames.toString());
        }
        serializer.endElement();
    }

    /**
     * Exposes the wildcard as a one-argument function keyed by property name. An unknown key gives
     * an empty sequence rather than an error.
     */
    public FunctionItem getComponentAsFunction() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Wildcard");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(Wildcard.this);
                } else if (key.equals("namespace constraint")) {
                    // The namespace constraint is returned as its own nested function item with
                    // the keys "class", "variety", "namespaces" and "disallowed names".
                    Callable constraintFunction = new Callable() {
                        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                            String key = arguments[0].head().getStringValue();
                            if (key.equals("class")) {
                                return new StringValue("Namespace Constraint");
                            } else if (key.equals("variety")) {
                                // The variety is derived from which sets are null: any (both
                                // null), enumeration (allowed set present), otherwise not.
                                if (allowsAny()) {
                                    return new StringValue("any");
                                } else if (allowedNamespaces != null) {
                                    return new StringValue("enumeration");
                                } else {
                                    return new StringValue("not");
                                }
                            } else if (key.equals("namespaces")) {
                                if (allowsAny()) {
                                    return EmptySequence.getInstance();
                                } else {
                                    Set<String> namespaces = allowedNamespaces != null ?
                                            allowedNamespaces :
                                            disallowedNamespaces;

                                    List<StringValue> list = new ArrayList<StringValue>(namespaces .size());

                                    for (String ns : namespaces) {
                                        list.add(new AnyURIValue(ns));
                                    }
                                    return SequenceExtent.makeSequenceExtent(list);
                                }
                            } else if (key.equals("disallowed names")) {
                                // ##defined and ##definedSibling are reported as the strings
                                // "defined" and "definedSiblings", placed before the QNames.
                                List<AtomicValue> list = new ArrayList<AtomicValue>();
                                if (disallowsDefinedNames) {
                                    list.add(new StringValue("defined"));
                                }
                                if (disallowsDefinedSiblings) {
                                    list.add(new StringValue("definedSiblings"));
                                }
                                if (disallowedQNames != null) {
                                    NamePool pool = getConfiguration().getNamePool();
                                    IntIterator iter = disallowedQNames.iterator();
                                    while (iter.hasNext()) {
                                        int fp = iter.next();
                                        String uri = pool.getURI(fp);
                                        String prefix = pool.getPrefix(fp);
                                        String local = pool.getLocalName(fp);
                                        // The prefix comes from the name pool, so it reflects
                                        // whatever prefix the pool stored for that fingerprint.
                                        QNameValue value = new QNameValue(prefix, uri, local);
                                        list.add(value);
                                    }
                                }
                                return SequenceExtent.makeSequenceExtent(list);
                            } else {
                                return EmptySequence.getInstance();
                            }
                        }
                    };
                    return new CallableFunctionItem(null, 1, constraintFunction, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);

                } else if (key.equals("process contents")) {
                    return new StringValue(getProcessContents());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        return new CallableFunctionItem(null, 1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
