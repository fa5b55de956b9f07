package com.welromex.functions.hof;

import java.util.Arrays;

import net.sf.saxon.Configuration;
import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * A function item type with a given signature, function(A1, A2, ...) as R. A function item matches
 * it if it has the same arity and its own signature is a subtype: each of its argument types
 * subsumes the one here, and its result type is subsumed by the one here.
 */
public class SpecificFunctionType implements FunctionItemType {

    /**
     * Its length is the arity. The array is handed out as is by getArgumentTypes.
     */
    private SequenceType[] argTypes;
    private SequenceType resultType;

    /**
     * Create the type
     * @param argTypes the argument types, one per argument
     * @param resultType the result type
     */
    public SpecificFunctionType(SequenceType[] argTypes, SequenceType resultType) {
        this.argTypes = argTypes;
        this.resultType = resultType;
    }

    public int getArity() {
        return argTypes.length;
    }

    public SequenceType[] getArgumentTypes() {
        return argTypes;
    }

    public SequenceType getResultType() {
        return resultType;
    }

    public boolean isMapType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isPlainType() {
        return false;
    }

    public boolean matches(Item item, XPathContext context) {
        return matchesItem(item, false, context.getConfiguration());
    }

    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        if (!(item instanceof FunctionItem)) {
            return false;
        }
        FunctionItem f = (FunctionItem) item;
        // Cheap rejection before any type comparison. Functions of a different arity never match.
        if (f.getArity() != argTypes.length) {
            return false;
        }
        TypeHierarchy th = config.getTypeHierarchy();
        // The item matches when this type contains the function's own type, that is SAME_TYPE or
        // SUBSUMES.
        int rel = th.relationship(this, f.getFunctionItemType(th));
        return rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES;
    }

    public ItemType getSuperType(TypeHierarchy th) {
        return AnyFunctionType.getInstance();
    }

    public ItemType getPrimitiveItemType() {
        return AnyFunctionType.getInstance();
    }

    public int getPrimitiveType() {
        return Type.FUNCTION;
    }

    public double getDefaultPriority() {
        return 0.5;
    }

    public PlainType getAtomizedItemType() {
        return null;
    }

    public boolean isAtomizable() {
        return false;
    }

    public void visitNamedSchemaComponents(SchemaComponentVisitor visitor) throws XPathException {
        // no action
    }

    public int relationship(FunctionItemType other, TypeHierarchy th) {
        // function(*) contains every function type, so this type lies below it.
        if (other == AnyFunctionType.getInstance()) {
            return TypeHierarchy.SUBSUMED_BY;
        }
        int rel = signatureRelationship(this, other, th);
        if (other.isMapType()) {
            // every map of the other type is a function of this type when the signatures allow it;
            // this type also holds functions that are not maps
            if (rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMES) {
                return TypeHierarchy.SUBSUMES;
            }
            // Disjoint signatures stay disjoint. Otherwise some maps may match and some not, so
            // the types only overlap.
            return rel == TypeHierarchy.DISJOINT ? rel : TypeHierarchy.OVERLAPS;
        }
        return rel;
    }

    /**
     * Coerce each supplied function to this type: the result is a function that converts its arguments
     * and result to the types of this signature and calls the supplied function.
     */
    public Expression makeFunctionSequenceCoercer(Expression exp, RoleLocator role, TypeCheckerEnvironment visitor)
            throws XPathException {
        return new FunctionSequenceCoercer(exp, this, role, visitor);
    }

    /**
     * Relationship of two function signatures: argument types compare contravariantly and result
     * types covariantly. Signatures of different arity are disjoint.
     * @param f1 the first function type
     * @param f2 the second function type
     * @param th the type hierarchy
     * @return one of the TypeHierarchy relationship constants
     */
    public static int signatureRelationship(FunctionItemType f1, FunctionItemType f2, TypeHierarchy th) {
        SequenceType[] a1 = f1.getArgumentTypes();
        SequenceType[] a2 = f2.getArgumentTypes();
        // A null argument array stands for function(*). Both null means the same type, and the
        // null side contains the other.
        if (a1 == null || a2 == null) {
            // function(*)
            if (a1 == a2) {
                return TypeHierarchy.SAME_TYPE;
            }
            return a1 == null ? TypeHierarchy.SUBSUMES : TypeHierarchy.SUBSUMED_BY;
        }
        // Functions of different arity can never match the same signature.
        if (a1.length != a2.length) {
            return TypeHierarchy.DISJOINT;
        }
        int rel = sequenceTypeRelationship(f1.getResultType(), f2.getResultType(), th);
        if (rel == TypeHierarchy.DISJOINT) {
            // Disjoint result types are weakened to OVERLAPS. Together with the argument mapping
            // below, this means two signatures of equal arity are never reported DISJOINT.
            return TypeHierarchy.OVERLAPS;
        }
        for (int i = 0; i < a1.length; i++) {
            int argRel = sequenceTypeRelationship(a1[i], a2[i], th);
            // Argument relations are reversed (contravariance). For example, f1
            // function(xs:decimal) as item() and f2 function(xs:integer) as item() give an
            // argument relation of SUBSUMES, flipped to SUBSUMED_BY, so f1 lies below f2. A
            // function accepting any decimal can stand where one taking integers is required.
            switch (argRel) {
                case TypeHierarchy.SUBSUMES:
                    argRel = TypeHierarchy.SUBSUMED_BY;
                    break;
                case TypeHierarchy.SUBSUMED_BY:
                    argRel = TypeHierarchy.SUBSUMES;
                    break;
                case TypeHierarchy.DISJOINT:
                    argRel = TypeHierarchy.OVERLAPS;
                    break;
                default:
                    break;
            }
            rel = combineCovariant(rel, argRel);
        }
        return rel;
    }

    /**
     * Relationship of two sequence types, from their item types and cardinalities
     * @param s1 the first sequence type
     * @param s2 the second sequence type
     * @param th the type hierarchy
     * @return one of the TypeHierarchy relationship constants
     */
    public static int sequenceTypeRelationship(SequenceType s1, SequenceType s2, TypeHierarchy th) {
        int c1 = s1.getCardinality();
        int c2 = s2.getCardinality();
        int cardRel;
        // Cardinality.subsumes(c1, c2) holds when c1 allows every count c2 allows. For example,
        // zero-or-more against exactly-one gives SUBSUMES, while zero-or-one against one-or-more
        // gives OVERLAPS.
        if (c1 == c2) {
            cardRel = TypeHierarchy.SAME_TYPE;
        } else if (Cardinality.subsumes(c1, c2)) {
            cardRel = TypeHierarchy.SUBSUMES;
        } else if (Cardinality.subsumes(c2, c1)) {
            cardRel = TypeHierarchy.SUBSUMED_BY;
        } else {
            cardRel = TypeHierarchy.OVERLAPS;
        }
        int itemRel = th.relationship(s1.getPrimaryType(), s2.getPrimaryType());
        // For example, xs:string? and xs:integer* overlap, because both allow (), whereas
        // xs:string and xs:integer? are disjoint.
        if (itemRel == TypeHierarchy.DISJOINT) {
            // only the empty sequence can belong to both
            return Cardinality.allowsZero(c1) && Cardinality.allowsZero(c2) ?
                    TypeHierarchy.OVERLAPS : TypeHierarchy.DISJOINT;
        }
        return combineCovariant(itemRel, cardRel);
    }

    /**
     * Combine two relationships that must both hold in the same direction
     * @param r1 the first relationship
     * @param r2 the second relationship
     * @return SAME_TYPE if both are; SUBSUMES (or SUBSUMED_BY) if each is that or the same; otherwise
     * OVERLAPS
     */
    public static int combineCovariant(int r1, int r2) {
        // Examples: (SAME_TYPE, SUBSUMES) gives SUBSUMES, (SUBSUMES, SUBSUMES) gives SUBSUMES, and
        // (SUBSUMES, SUBSUMED_BY) gives OVERLAPS. A DISJOINT r2 is passed through only when r1 is
        // SAME_TYPE.
        if (r1 == TypeHierarchy.SAME_TYPE) {
            return r2;
        }
        if (r2 == TypeHierarchy.SAME_TYPE || r1 == r2) {
            return r1;
        }
        return TypeHierarchy.OVERLAPS;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("function(");
        for (int i = 0; i < argTypes.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(argTypes[i]);
        }
        sb.append(") as ").append(resultType);
        return sb.toString();
    }

    /**
     * Argument arrays are compared element by element, matching the Arrays.hashCode used in
     * hashCode.
     */
    public boolean equals(Object other) {
        return other instanceof SpecificFunctionType &&
                Arrays.equals(argTypes, ((SpecificFunctionType) other).argTypes) &&
                resultType.equals(((SpecificFunctionType) other).resultType);
    }

    public int hashCode() {
        return Arrays.hashCode(argTypes) ^ resultType.hashCode();
    }
}
