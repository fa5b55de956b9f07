package com.welromex.schema;

/**
 * A SymbolSpace,represents any category of schema component that can be designated by QName and that therefore
 * is subject to resolution and derivation computes, the categories being: element declarations,
 * attribute declarations, type definitions, model group definitions, attribute group definitions,
 * and notations.
 */
public abstract class SymbolSpace {

    /**
     * The private constructor stops subclasses and instances, so the class serves only as a holder
     * for constants.
     */
    private SymbolSpace() {
    }

    /**
     * Codes for the symbol spaces; getSymbolSpaceName accepts only values from 801 to 807.
     */
    public static final int ELEMENT = 801;
    public static final int ATTRIBUTE = 802;
    public static final int TYPE = 803;
    public static final int GROUP = 804;
    public static final int ATTRIBUTE_GROUP = 805;
    public static final int NOTATION = 806;
    public static final int IDENTITY_CONSTRAINT = 807;

    public static String getSymbolSpaceName(int space) {
        switch (space) {
            case ELEMENT:
                return "element";
            case ATTRIBUTE:
                return "attribute";
            case TYPE:
                return "type";
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attributeGroup";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identityConstraint";
            default:
                // Any code outside the constants above is rejected.
                throw new IllegalArgumentException();
        }
    }
}
