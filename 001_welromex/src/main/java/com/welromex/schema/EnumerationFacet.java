/*
 * Holds one enumeration value from a simple type restriction as its lexical string, along with the
 * namespace resolver needed when the value is namespace-sensitive, such as a QName. getTypedValue
 * converts the string against a supplied type and caches the result. checkFacetRestriction either
 * uses that conversion or runs a plain content check against the base, and throws SchemaException
 * when the base does not permit the value. setValue, and where needed setNamespaceContext, must be
 * called before either of these methods.
 */
package com.welromex.schema;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;


/**
 * A facet defining an enumeration
 *
 */

public class EnumerationFacet extends Facet {

    private String value;
    private AtomicSequence typedValue;
    NamespaceResolver namespaceContext = null;


    public EnumerationFacet() {

    }

    public String getName() {
        return "enumeration";
    }

    public String getValue() {
        return value;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Once typedValue has been set, it is returned for every later call, whatever type or rules
     * are passed. If conversion fails, the XPathException is rethrown as a SchemaException and the
     * cache stays null, so the next call tries the conversion again.
     */
    public AtomicSequence getTypedValue(SimpleType type, ConversionRules rules) throws SchemaException, UnresolvedReferenceException {
        if (typedValue != null) {
            return typedValue;
        }  else {
            try {
                typedValue = type.getTypedValue(getValue(), namespaceContext, rules);
                return typedValue;
            } catch (XPathException e) {
                throw new SchemaException(e);
            }
        }
    }

    /**
    * Check that the facet is properly defined
    */

    public void checkFacetRestriction( UserSimpleType type, SimpleType base, SchemaCompiler compiler)
        throws SchemaException, UnresolvedReferenceException {
        // The configuration's conversion rules are copied before the notation set is pointed at
        // the schema being compiled, so the configuration's own rules object is left unchanged.
        ConversionRules rules = type.getConfiguration().getConversionRules();
        rules = rules.copy();
        rules.setNotationSet(compiler.getPreparedSchema());

        // For a user atomic base, the conversion is the check, and it also fills the typedValue
        // cache as a side effect.
        if (base instanceof UserAtomicType) {
            // Get the typed value - this will throw an exception if there's an error
            getTypedValue(base, rules);
        } else {
            // A namespace-sensitive base cannot interpret the value without prefix bindings, so a
            // missing context is reported as an error instead of being skipped.
            if (namespaceContext==null && base.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            // validateContent returns null when the lexical value is acceptable; otherwise its
            // message is included in the SchemaException.
            ValidationFailure err = base.validateContent(getValue(), namespaceContext, rules);
            if (err!=null) {
                throw new SchemaException("Enumeration value " +
                        Err.wrap(value) +
                        " is not permitted by the base type " +
                        base.getDescription() +
                        ": " +
                        err.getMessage());
            }
        }
    }

    public void setNamespaceContext(NamespaceResolver map) {
        namespaceContext = map;
    }

    public boolean testAtomicValue(AtomicValue value) {
        // Always true: this code is used for checking the result of evaluating
        // default attributes, and we can't make the types the same.
        return true;
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        throw new UnsupportedOperationException();
    }
}
