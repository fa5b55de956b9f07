/*
 * Implements the whiteSpace facet: setValue maps the keywords preserve, replace and collapse to
 * Whitespace action codes held in one field, which getValue, getWhitespaceAction and the
 * function-item view read back. It restricts no values, since testAtomicValue accepts every value
 * and isConstraining returns false, so its effect is on normalization only. checkFacetRestriction
 * applies the derivation rules against the base type, and getFacetAsFunctionItem exposes the
 * facet's properties by key.
 */
package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class WhitespaceFacet extends Facet {

    /**
     * Holds one of Whitespace.PRESERVE, REPLACE or COLLAPSE once setValue has succeeded.
     */
    int action;

    public WhitespaceFacet() {}

    @Override
    public boolean isConstraining() {
        return false;
    }

    @Override
    public String getName() {
        return "whiteSpace";
    }

    public void setValue(String value) throws SchemaException {
        // Matching is exact and case-sensitive, so a value such as "Collapse" or " collapse"
        // reaches the exception below.
        if (value.equals("preserve")) {
            action = Whitespace.PRESERVE;
        } else if (value.equals("replace")) {
            action = Whitespace.REPLACE;
        } else if (value.equals("collapse")) {
            action = Whitespace.COLLAPSE;
        } else {
            throw new SchemaException("Invalid whiteSpace facet value: " + value);
        }
    }

    @Override
    public String getValue() {
        switch (action) {
            case Whitespace.PRESERVE:
                return "preserve";
            case Whitespace.REPLACE:
                return "replace";
            case Whitespace.COLLAPSE:
                return "collapse";
            default:
                // Reached only if action was never set to one of the three constants, for example
                // when setValue was not called.
                return null;
        }
    }

    @Override
    public int getWhitespaceAction() {
        return action;
    }

    /**
     * Check that a derived simple type is a restriction of a base type
      * @throws net.sf.saxon.type.SchemaException
     *    if what is specified in this facet conflicts with what is declared on the
     *    type from which it is derived
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
    throws SchemaException, ValidationException {

        if (base.isListType()) {
            // A list base accepts only collapse, whatever the base's own setting.
            if (action != Whitespace.COLLAPSE) {
                throw new SchemaException("The whiteSpace facet on a list type must be {collapse}");
            }
        } else if (base.isUnionType()) {
            throw new SchemaException("The whiteSpace facet is not applicable to a union type");
        } else if (base instanceof AnySimpleType) {
            // no checks
        } else {
            int p = ((AtomicType)base).getPrimitiveType();
            // When the derived type is itself xs:string, none of the atomic checks below are
            // applied.
            if (type.getFingerprint() != StandardNames.XS_STRING) {
                if (p == StandardNames.XS_STRING) {
                    // Relies on the action codes being ordered from weakest to strongest
                    // normalization, as this comparison and its message assume; for example,
                    // declaring replace on a base that collapses is rejected.
                    if (action < base.getWhitespaceAction()) {
                        throw new SchemaException(
                                "The whiteSpace normalization must not be weaker than that of the base type");
                    }
                } else {
                    // Atomic types whose primitive is not string, such as decimal or date, accept
                    // only collapse.
                    if (action != Whitespace.COLLAPSE) {
                        throw new SchemaException(
                                "The whiteSpace facet must be {collapse} unless the type is derived from string");
                    }
                }
            }
        }
    }

    /**
     * Test if an atomic value matches this facet
     * @param value the value to be tested
     * @return true if the value matches the facet
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        // whitespace is always OK
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                // Only the first item of the first argument is read as the property key;
                // unrecognised keys fall through to the empty sequence.
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(WhitespaceFacet.this);
                } else if (key.equals("value")) {
                    switch (action) {
                        // Unlike getValue, which returns null for an unset action, this view
                        // reports an unset or unknown action as preserve.
                        case Whitespace.PRESERVE: default:
                            return new StringValue("preserve");
                        case Whitespace.REPLACE:
                            return new StringValue("replace");
                        case Whitespace.COLLAPSE:
                            return new StringValue("collapse");
                    }
                } else if (key.equals("fixed")) {
                    return BooleanValue.get(isFixed()) ;
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // Arity 1 matches the single key argument read in call.
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
