package com.welromex.schema;

import com.welromex.functions.hof.CallableFunctionItem;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents the "preprocess" facet, an XPath-based facet. It represents pre-processing
 * and (optionally) post-processing of the value of the element or attribute to which the type is attached.
 */

public class PreprocessFacet extends Facet {

	/**
	 * The configuration field is never assigned or read within this class.
	 */
	Configuration config;
	Assertion action;
	Assertion reverseAction;

	public PreprocessFacet() {
	}

	/**
	 * The reverse action may be null, meaning post-processing leaves values unchanged; the forward
	 * action is dereferenced without a null check by preprocess and serializeFacet.
	 */
	public PreprocessFacet(Assertion action, Assertion reverseAction) {
		this.action = action;
		this.reverseAction = reverseAction;
	}

	@Override
	public boolean isConstraining() {
		// Preprocessing transforms the lexical value rather than restricting the value space, so
		// this facet never rejects a value on its own.
		return false;
	}

	public String getName() {
		return "preprocess";
	}

	public String getValue() {
		return null;
	}

	public Assertion getAction() {
		return action;
	}

	public Assertion getReverseAction() {
		return reverseAction;
	}

	public void setAction(Assertion action) {
		this.action = action;
	}

	public void setReverseAction(Assertion action) {
		this.reverseAction = action;
	}


	// Make sure the facet definition is consistent with the base type
	public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler)
	throws SchemaException, ValidationException {
		// no-op
	}

	/**
	 * Pre-process an input string, returning the result of pre-processing.
	 * @param input A string to be pre-processed
	 * @return the result of pre-processing the input
	 * @throws ValidationException if the input cannot be preprocessed
	 */

	public CharSequence preprocess(CharSequence input) throws ValidationException {
		XPathExpression exp = action.getCondition();
		XPathDynamicContext context;
		try {
			context = exp.createDynamicContext();
			// With no value variable declared, the expression is evaluated without access to the
			// input string.
			if (action.getValueVariable() != null) {
				context.setVariable(action.getValueVariable(), new StringValue(input));
			}
			// The expression must yield one item; its string value becomes the preprocessed text.
			return exp.evaluateSingle(context).getStringValueCS();
		} catch (XPathException err) {
			// XPath failures surface as validation errors so callers handle them like any other
			// invalid input.
			throw new ValidationException(err);
		}
	}

	/**
	 * Run the reverse action to define the effect of post-processing on the string value
	 * @param input A string to be post-processed
	 * @return the result of post-processing the input
	 * @throws ValidationException if the input cannot be post-processed
	 */

	public CharSequence postprocess(CharSequence input) throws ValidationException {
		// An absent reverse action makes post-processing the identity function.
		if (reverseAction == null) {
			return input;
		}
		XPathExpression exp = reverseAction.getCondition();
		XPathDynamicContext context;
		try {
			context = exp.createDynamicContext();
			if (reverseAction.getValueVariable() != null) {
				context.setVariable(reverseAction.getValueVariable(), new StringValue(input));
			}
			return exp.evaluateSingle(context).getStringValueCS();
		} catch (XPathException err) {
			throw new ValidationException(err);
		}
	}

	@Override
	public boolean testAtomicValue(AtomicValue value) {
		// Every atomic value passes, consistent with the facet not being constraining.
		return true;
	}

	@Override
	public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
		serializer.startElement(getName());
		if (isFixed()) {
			serializer.emitAttribute("fixed", "true");
		}
		// The forward action is serialized before the optional reverse action, so readers of the
		// serialized model can tell them apart by position.
		action.serialize(serializer);
		if (reverseAction != null) {
			reverseAction.serialize(serializer);
		}
		serializer.endElement();
	}

	public FunctionItem getFacetAsFunctionItem() {
		Callable callable = new Callable(){
			@Override
			public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
				// Only the first item of the first argument is used as the property key;
				// unrecognised keys yield an empty sequence.
				String key = arguments[0].head().getStringValue();
				if (key.equals("class")) {
					return new StringValue(getName());
				} else if (key.equals("implementation")) {
					return new ObjectValue(PreprocessFacet.this);
				} else if (key.equals("action")) {
					return action.getComponentAsFunction();
				} else if (key.equals("reverse action")) {
					// An absent reverse action yields an empty sequence.
					return reverseAction == null ? EmptySequence.getInstance() : reverseAction.getComponentAsFunction();
				} else if (key.equals("fixed")) {
					return BooleanValue.get(isFixed());
				}
				else {
					return EmptySequence.getInstance();
				}
			}
		};
		// Arity 1: the function takes a single property-name argument.
		return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
	}


}
