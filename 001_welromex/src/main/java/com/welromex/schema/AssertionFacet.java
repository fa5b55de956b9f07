package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A Facet representing an XSD 1.1 assertion (xs:assert) within a user simple type.
 */


public class AssertionFacet extends Facet {

  /**
   * The shared assertion holds the condition and does the evaluation; this facet only adapts it to
   * the Facet interface.
   */
  Assertion assertion;

  /**
   * Create an AssertionFacet based on a given Assertion.
   *
   * @param assertion the Assertion object
   */

  public AssertionFacet(Assertion assertion) {
    this.assertion = assertion;
  }

  public String getName() {
    return "assertion";
  }

  public String getValue() {
    return assertion.getConditionText();
  }

  /**
   * An assertion facet places no restriction on the base type, so there is nothing to check here.
   */
  public void checkFacetRestriction(UserSimpleType type, /*@Nullable*/ SimpleType base, SchemaCompiler compiler) throws SchemaException
    {
    }

  /**
   * Without conversion rules the assertion cannot be evaluated, so only the two-argument form is
   * usable.
   */
  public boolean testAtomicValue(/*@NotNull*/ AtomicValue value) {
      throw new UnsupportedOperationException("Validation context required");
  }

  public boolean testAtomicValue(/*@NotNull*/ AtomicValue value, ConversionRules validationContext) {
      // No context item is supplied; the condition sees the value only through its value variable.
      // Evaluation errors also give false, since test() then returns an empty list.
      return assertion.test(null, value, validationContext) == null;
  }

    /**
     * Test whether a given list value satisfies the facet.
     *
     * @param value the value to be checked
     * @return true if the value is satisfactory; false if not.
     */

    public boolean testListValue(AtomicSequence value) {
        // Same reason as testAtomicValue: conversion rules are required.
        throw new UnsupportedOperationException("Validation context required");
    }

    /**
     * Test whether a given list value satisfies the facet.
     *
     * @param value the value to be checked
     * @param rules the type conversion rules in force
     * @return true if the value is satisfactory; false if not.
     */

    public boolean testListValue(AtomicSequence value, ConversionRules rules) {
        // The whole list is passed as one sequence, so the condition tests the list as a unit
        // rather than each member.
        return assertion.test(null, value, rules) == null;
    }



    /**
     * Produce a serialization of the element (for purposes of inclusion in a
     * schema document)
     *
     * @param serializer a SchemaSerializer to be used to construct the new element
     */
  public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
    // The assertion's own element is nested inside this assert element; the fixed attribute is
    // written only when true.
    serializer.startElement("assert");
    if (isFixed()) {
      serializer.emitAttribute("fixed", "true");
    }
    assertion.serialize(serializer);
    serializer.endElement();
  }

    public FunctionItem getFacetAsFunctionItem() {

        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue(getName());
                } else if (key.equals("implementation")) {
                    return new ObjectValue(AssertionFacet.this);
                } else if (key.equals("value")) {
                    // The value is returned as the assertion's component function rather than as
                    // the condition text.
                    return assertion.getComponentAsFunction();
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }


}
