/*
 * Base for mapping functions that turn each input item into one atomic value, with the single
 * abstract mapItem left to a subclass. Two public fields, the conversion rules and the required
 * built-in primitive type, are stored here with plain getters and setters, and nothing checks that
 * they are set before mapItem runs.
 */
package com.welromex.bytecode.map;

import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;

/**
 * Abstract superclass for subclasses of an executable map expression that are generated
 * at run-time as byte code
 */

public abstract class AtomicSequenceMappingFunction implements ItemMappingFunction<Item, AtomicValue> {

    public ConversionRules rules;
    public BuiltInAtomicType requiredPrimitiveType;

    public abstract AtomicValue mapItem(Item origin) throws XPathException;

    public ConversionRules getRules() {
        return rules;
    }

    public BuiltInAtomicType getRequiredPrimitiveType() {
        return requiredPrimitiveType;
    }

    public void setRules(ConversionRules rules) {
        this.rules = rules;
    }

    public void setRequiredPrimitiveType(BuiltInAtomicType requiredPrimitiveType) {
        this.requiredPrimitiveType = requiredPrimitiveType;
    }
}
