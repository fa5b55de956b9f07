package com.welromex.functions.map;

import com.welromex.functions.hof.SpecificFunctionType;

import net.sf.saxon.Configuration;
import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.UnfailingIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponentVisitor;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * The item type map(K, V) of maps whose keys are all instances of the atomic type K and whose
 * values all match the sequence type V. map(*) is {@link #ANY_MAP_TYPE}.
 */
public class MapType implements FunctionItemType {

    /**
     * The type map(*), which every map matches
     */
    public static final MapType ANY_MAP_TYPE = new MapType(BuiltInAtomicType.ANY_ATOMIC, SequenceType.ANY_SEQUENCE);

    /**
     * The sequence type map(*) (exactly one map)
     */
    public static final SequenceType SINGLE_MAP_TYPE = SequenceType.makeSequenceType(ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE);

    private AtomicType keyType;
    private SequenceType valueType;

    /**
     * Create a map type
     * @param keyType the type of the keys
     * @param valueType the type of the values
     */
    public MapType(AtomicType keyType, SequenceType valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public boolean isMapType() {
        return true;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isPlainType() {
        return false;
    }

    /**
     * As a function, a map takes one key and returns its value, or the empty sequence
     */
    public SequenceType[] getArgumentTypes() {
        // The single argument is exactly one key of the key type, which matches the single-atomic
        // check in MapItem.call.
        return new SequenceType[]{SequenceType.makeSequenceType(keyType, StaticProperty.EXACTLY_ONE)};
    }

    public SequenceType getResultType() {
        // Zero is added to the cardinality because looking up an absent key returns the empty
        // sequence. For example, map(xs:string, node()+) used as a function returns node()*.
        return SequenceType.makeSequenceType(valueType.getPrimaryType(),
                Cardinality.union(valueType.getCardinality(), StaticProperty.ALLOWS_ZERO));
    }

    public boolean matches(Item item, XPathContext context) {
        return matchesItem(item, false, context.getConfiguration());
    }

    /**
     * A map matches if every key is an instance of the key type and every value matches the value
     * type
     */
    public boolean matchesItem(Item item, boolean allowURIPromotion, Configuration config) {
        if (!(item instanceof MapItem)) {
            return false;
        }
        // This is an identity shortcut: every map matches map(*), so its entries are not scanned.
        // A separately built MapType with the same key and value types is equal to it but still
        // goes through the full scan below.
        if (this == ANY_MAP_TYPE) {
            return true;
        }
        MapItem map = (MapItem) item;
        try {
            UnfailingIterator<? extends AtomicValue> keys = map.keys();
            AtomicValue key;
            while ((key = keys.next()) != null) {
                if (!keyType.matchesItem(key, allowURIPromotion, config)) {
                    return false;
                }
                // No dynamic context is passed, which MapItem.get allows. Any XPathException
                // during the scan makes the map not match, rather than raising an error.
                Sequence value = map.get(key, null);
                if (value == null || !valueType.matches(value, config)) {
                    return false;
                }
            }
            return true;
        } catch (XPathException e) {
            return false;
        }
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

    /**
     * Relationship to another function item type. Between map types it follows the key types and the
     * value types; against other function types the map type is taken as the function type
     * function(K) as V? that it is, which a plain function can also have, so a map type at most
     * overlaps a non-map function type.
     */
    public int relationship(FunctionItemType other, TypeHierarchy th) {
        if (other == AnyFunctionType.getInstance()) {
            // Every map is a function, so every map type lies under function(*).
            return TypeHierarchy.SUBSUMED_BY;
        } else if (other instanceof MapType) {
            MapType f2 = (MapType) other;
            // A narrower key type counts as a narrower map type, in the same direction as the
            // value type, even though the key is the function's argument.
            int keyRel = th.relationship(keyType, f2.keyType);
            if (keyRel == TypeHierarchy.DISJOINT) {
                // the empty map belongs to both
                return TypeHierarchy.OVERLAPS;
            }
            int valueRel = SpecificFunctionType.sequenceTypeRelationship(valueType, f2.valueType, th);
            return SpecificFunctionType.combineCovariant(keyRel, valueRel);
        } else {
            // Against a plain function type only the signatures are compared. An equal or narrower
            // signature still makes the map type strictly subsumed, because not every function
            // with that signature is a map.
            int rel = SpecificFunctionType.signatureRelationship(this, other, th);
            if (rel == TypeHierarchy.DISJOINT) {
                return rel;
            }
            if (rel == TypeHierarchy.SAME_TYPE || rel == TypeHierarchy.SUBSUMED_BY) {
                return TypeHierarchy.SUBSUMED_BY;
            }
            return TypeHierarchy.OVERLAPS;
        }
    }

    /**
     * No coercion is made to a map type: a supplied function either is a matching map or is an error
     */
    public Expression makeFunctionSequenceCoercer(Expression exp, RoleLocator role, TypeCheckerEnvironment visitor)
            throws XPathException {
        return exp;
    }

    public String toString() {
        if (this == ANY_MAP_TYPE) {
            return "map(*)";
        }
        return "map(" + keyType + ", " + valueType + ")";
    }

    public boolean equals(Object other) {
        return other instanceof MapType && keyType.equals(((MapType) other).keyType) &&
                valueType.equals(((MapType) other).valueType);
    }

    public int hashCode() {
        // The XOR of the two component hashes keeps hashCode consistent with equals, which
        // compares the same two fields.
        return keyType.hashCode() ^ valueType.hashCode();
    }
}
