/*
 * Models a schema union simple type whose member types are held as TypeReference objects and
 * resolved on demand. Validation and conversion try the members in list order and take the first
 * that accepts the lexical value; when the base type is itself a UserUnionType, the value is then
 * checked against this type's extended facets using the base type's typed value. validate marks
 * the type VALIDATING and runs lookForCycles, which walks member unions, their base unions and
 * list item types over a shared stack to find circular definitions. ID, namespace and plainness
 * queries scan the members, and plainness is cached in a three-state flag.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * A user-defined Union Type in a schema. (More strictly, a Union simple type
 * defined in a Schema using the syntax &lt;union memberType='list-of-base'&gt;...&lt;facets&gt;...&lt;/union&gt;)
 */

public class UserUnionType
        extends UserSimpleType
        implements PlainType, UnionType {

    /**
     * Cached list of references to the member types of the union
     */

    private List<TypeReference> memberTypeReferences = null;

    /**
     * Flag to indicate whether all the member types are plain types (-1: not yet known, 0: no, 1: yes)
     */

    private int isPlainUnion = -1;

    /**
     * The list starts empty but non-null, so the base-type fallback in getMemberTypeReferences
     * applies only after setMemberTypeReferences has been given null.
     */
    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        memberTypeReferences = new ArrayList<TypeReference>(3);
    }

    /**
     * Keeps the caller's list object itself, so later addMemberTypeReference calls append to that
     * same list.
     */
    public void setMemberTypeReferences(List<TypeReference> members) {
        memberTypeReferences = members;
    }

    public void addMemberTypeReference(TypeReference member) {
        // Recreates a list if an earlier setMemberTypeReferences call stored null.
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<TypeReference>(5);
        }
        memberTypeReferences.add(member);
    }

    public List<TypeReference> getMemberTypeReferences() {
        // A null list is filled once and cached: a restriction of another UserUnionType shares the
        // base union's list object, and any other type gets the immutable empty list, on which add
        // throws UnsupportedOperationException.
        if (memberTypeReferences == null) {
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
            } else {
                memberTypeReferences = Collections.emptyList();
            }
        }
        return memberTypeReferences;
    }

    /**
     * Test whether this SimpleType is an atomic type
     *
     * @return false: it is not an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Searches depth-first through nested unions, so a list type inside a union member also
     * counts.
     */
    public boolean containsListType() {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (type.isListType()) {
                return true;
            } else if (type.isUnionType()) {
                if (((UserUnionType)type).containsListType()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPlainType() {
        // The flag is computed on the first call only; a union derived by restriction from another
        // union is never treated as plain, whatever its members are.
        if (isPlainUnion == -1) {
            if (((SimpleType)getBaseType()).isUnionType()) {
                isPlainUnion = 0;
                return false;
            }
            for (TypeReference ref : getMemberTypeReferences()) {
                SimpleType st = (SimpleType)ref.getTarget();
                // Members xs:integer and xs:string would both pass here and give 1; any member
                // that is not an ItemType, or that reports itself as not plain, sets the flag to 0
                // at once.
                if (st instanceof ItemType && ((ItemType)st).isPlainType()) {
                    // no action
                } else {
                    isPlainUnion = 0;
                    return false;
                }
            }
            isPlainUnion = 1;
        }
        return isPlainUnion == 1;
    }

    /**
     * Checks run in order: a plain union casts to at most one value of this type, a list-bearing
     * union to any atomic sequence, and otherwise the answer comes from a union base type or falls
     * back to an optional atomic value.
     */
    public SequenceType getResultTypeOfCast() {
        if (isPlainType()) {
            return SequenceType.makeSequenceType(this, StaticProperty.ALLOWS_ZERO_OR_ONE);
        } else if (containsListType()) {
            return SequenceType.ATOMIC_SEQUENCE;
        } else {
            // Neither plain nor list-bearing, so the answer is delegated to the base type when it
            // is a UserUnionType; otherwise the result is at most one atomic value.
            if (getBaseType() instanceof UserUnionType) {
                return  ((UserUnionType)getBaseType()).getResultTypeOfCast();
            }
            return SequenceType.OPTIONAL_ATOMIC;
        }
    }

    /**
     * True as soon as any member is an ID type; isIdRefType and isNamespaceSensitive below follow
     * the same any-member rule.
     */
    public boolean isIdType() {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }

    public boolean isIdRefType() {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this is a built-in type (that is, a pre-defined type in a system-defined schema)
     *
     * @return false: all user-defined types are user-defined
     */

    public boolean isBuiltInType() {
        return false;
    }

    public boolean isListType() {
        return false;
    }

    public boolean isUnionType() {
        return true;
    }

    public boolean isNamespaceSensitive() {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType) ref.getTarget();
            if (st.isNamespaceSensitive()) {
                return true;
            }
        }
        return false;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // VALIDATED and INVALID both return true without further work; reaching a type already in
        // VALIDATING means validation has re-entered it through its own definition.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                return false;
            case SchemaComponent.VALIDATED:
            case SchemaComponent.INVALID:
                return true;
            default:
                super.validate(compiler);
                // The status is set to VALIDATING before the member traversal, so any recursive call
                // made during it reports a cycle.
                setValidationStatus(SchemaComponent.VALIDATING);
                // Called for its side effect of filling the member list before the cycle search
                // reads it.
                getMemberTypeReferences();
                // Each top-level validation starts from an empty stack; if a cycle is found the
                // SchemaException propagates, so the status is left at VALIDATING rather than
                // VALIDATED.
                lookForCycles(new Stack<SchemaType>(), compiler);
                setValidationStatus(SchemaComponent.VALIDATED);
                return result;
        }
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // User-defined members are elaborated before this type's own elaboration in the
        // superclass.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType member = (SimpleType)ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType)member).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * The stack holds the chain of unions currently being visited. For example, if A has member B
     * and B has member A, the stack is [A], then [A, B], and B's visit to A finds A already
     * present and reports a cycle.
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        for (Object reference : references) {
            if (((SchemaType) reference).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }

        // Pushed before the members and popped afterwards, so two sibling members that share a
        // type are not reported as a cycle.
        references.push(this);
        for (TypeReference ref : getMemberTypeReferences()) {
            // References that still cannot be resolved are skipped, so no cycle is looked for
            // through them at this point.
            ref.tryToResolve(compiler);
            if (!ref.isResolved()) {
                continue;
            }
            SchemaType st = (SchemaType)ref.getTarget();
            // A SimpleTypeDefinition is fixed up and replaced by its compiled simple type before
            // its kind is tested.
            if (st instanceof SimpleTypeDefinition) {
                ((SimpleTypeDefinition) st).fixup(compiler);
                st = ((SimpleTypeDefinition) st).getSimpleType();
            }
            if (st instanceof UserUnionType) {
                ((UserUnionType)st).lookForCycles(references, compiler);
                // The member's chain of union base types is walked as well, because a restricted
                // union can take its member list from its base.
                SchemaType stb = st.getBaseType();
                while (stb instanceof UserUnionType) {
                    ((UserUnionType)stb).lookForCycles(references, compiler);
                    st = stb;
                    stb = st.getBaseType();
                }
                // A union member cannot also be a list, so the list check below is skipped for it.
                continue;
            }

            if (st instanceof UserListType) {
                // For a list member, the item type is compared directly with this type, and a
                // union item type is walked like a union member, including its base chain.
                SimpleType it = ((UserListType)st).getItemType();
                if (it instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)it).fixup(compiler);
                    it = ((SimpleTypeDefinition)it).getSimpleType();
                }
                if (it.isSameType(this)) {
                    compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                    throw new SchemaException("Circular definition found");
                }
                if (it instanceof UserUnionType) {
                    ((UserUnionType)it).lookForCycles(references, compiler);
                    SchemaType stb = it.getBaseType();
                    while (stb instanceof UserUnionType) {
                        ((UserUnionType)stb).lookForCycles(references, compiler);
                        it = ((UserUnionType)stb);
                        stb = it.getBaseType();
                    }
                }
            }

        }
        references.pop();
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver, ConversionRules rules) {
        // pass the value to the item types to see whether any of them accept it
        boolean matched = false;
        ValidationFailure result;

        // The first member that accepts the value ends the search; later members are not tried.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            ValidationFailure err = type.validateContent(value, nsResolver, rules);
            if (err == null) {
                matched = true;
                break;
            }
        }
        if (matched) {
            // check the value against the facets of the union type
            SchemaType base = getBaseType();
            // Facets are checked only when the base is a UserUnionType, and then against the base
            // union's typed value; with any other base the value is accepted as soon as a member
            // matches.
            if (base instanceof UserUnionType) {
                try {
                    AtomicSequence typedValue = ((UserUnionType)base).getTypedValue(value, nsResolver, rules);
                    result = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                } catch (XPathException e) {
                    // A conversion failure in the base union is reported as a base-type mismatch,
                    // and the exception's message is not included.
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                            " does not match base type of union type " + getDescription());
                }
            } else {
                result = null;
            }
        } else {
            result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                        " does not match any member of union type " + getDescription());
        }
        return result;
    }

    public AtomicSequence getTypedValue(CharSequence value, NamespaceResolver resolver, ConversionRules rules) throws ValidationException {
        // First validate against the member types, and return the result from the first
        // that accepts the value
        AtomicSequence result = null;
        // Members are tried in the same order as in validateContent, and the returned typed value
        // comes from the first member that accepts the value, not from the base type.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            try {
                ValidationFailure err = type.validateContent(value, resolver, rules);
                if (err == null) {
                    result = type.getTypedValue(value, resolver, rules);
                    break;
                }
            } catch (ValidationException err) {
                // no action
            }
        }
        if (result != null) {
            // check the value against the facets of the union type
            SchemaType base = getBaseType();
            if (base instanceof UserUnionType) {
                // The base union's typed value is used only for the facet check; the member's
                // result is still returned.
                AtomicSequence typedValue = ((UserUnionType)base).getTypedValue(value, resolver, rules);
                ValidationFailure facetFail = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                if (facetFail != null) {
                    // A facet failure is raised as a ValidationException.
                    throw facetFail.makeException();
                }
            }
            return result;
        }
        // Reached when no member accepted the value, including the case of an empty member list.
        ValidationException ve = new ValidationException("Value " + Err.wrap(value, Err.VALUE) +
                " does not match any member of union type " + getName());
        ve.setSchemaType(this);
        throw ve;
    }

    public void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        // memberTypes is emitted as space-separated type links in member order; the separator is
        // added only before the second and later links.
        FastStringBuffer sb = new FastStringBuffer(64);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(serializer.getTypeLink(type));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    public boolean matches(Item item, XPathContext context) {
        return matchesItem(item, false, context.getConfiguration());
    }

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        // Only atomic values can match; a member that matches decides the result, and URI
        // promotion is always tested as false for members, whatever the caller passed.
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        for (TypeReference ref : getMemberTypeReferences()) {
            PlainType pt = (PlainType)ref.getTarget();
            if (pt.matchesItem(item, false, config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The supertype and primitive type are anyAtomicType whatever the member types are.
     */
    public ItemType getSuperType(TypeHierarchy th) {
       return BuiltInAtomicType.ANY_ATOMIC;
    }

    public ItemType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    public int getPrimitiveType() {
        return StandardNames.XS_ANY_ATOMIC_TYPE;
    }

    public PlainType getAtomizedItemType() {
        return this;
    }

    public boolean isAtomizable() {
        return true;
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        visitor.visitSchemaComponent(this);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            visitor.visitSchemaComponent(pt);
        }
    }

    /**
     * The set flattens nested unions: for union(A, union(B, C)), the result holds A, the inner
     * union itself (it is a PlainType) and B and C, and the set keeps one copy of any repeated
     * type.
     */
    public Set<PlainType> getPlainMemberTypes() {
        Set<PlainType> s = new HashSet<PlainType>(10);
        gatherPlainMemberTypes(s);
        return s;
    }

    private void gatherPlainMemberTypes(Set<PlainType> s) {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            if (pt instanceof PlainType) {
                s.add((PlainType)pt);
            }
            if (pt instanceof UserUnionType) {
                ((UserUnionType)pt).gatherPlainMemberTypes(s);
            }
        }
    }

    /**
     * A fixed priority of 0.5 is returned whatever the member types are.
     */
    public double getDefaultPriority() {
        return 0.5;
    }
    
    public String toString() {
        // An anonymous union prints as union(member, member, ...); setLength removes the ", " that
        // follows the last member. A named union uses its display name.
        if (isAnonymousType()) {
            FastStringBuffer fsb = new FastStringBuffer(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                String member = ref.getTarget().toString();
                fsb.append(member);
                fsb.append(", ");
            }
            fsb.setLength(fsb.length()-2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getDisplayName();
        }
    }


}
