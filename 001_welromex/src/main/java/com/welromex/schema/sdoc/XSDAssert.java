/*
 * Reads the attributes of an xs:assert schema element and compiles its test XPath into an
 * Assertion, which getAssertion returns afterwards. prepareAttributes first works out the default
 * element namespace. It then builds a static context that declares $value and one variable for
 * each schema global parameter. Next it compiles the expression, falling back to false() on a
 * compile error, and attaches the saxon:message text. getAssertion returns null until
 * prepareAttributes has run.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Assertion;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

public class XSDAssert extends AnnotationParent {

	/**
	 * Stays null until prepareAttributes runs; after that it is always set, because a bad test
	 * expression is replaced by false().
	 */
	private Assertion assertion;

	public XSDAssert() {
		assertion = null;
	}

	public void prepareAttributes() throws SchemaException {
		// Version 10 is XSD 1.0; the error is reported, but processing continues so the rest of
		// the element is still checked.
		if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
			error("The xs:assert element requires XSD 1.1 to be enabled");
		}
		AttributeCollection atts = getAttributeList();
		String[] allowed = {"id", "test", "xpathDefaultNamespace"};
		allowAttributes(atts, allowed);
		// An explicit xpathDefaultNamespace overrides the schema-wide default, and the three
		// special tokens are then mapped to a real URI; for example ##local becomes the empty
		// string, meaning no namespace, while any other value is used as the URI itself.
		String defaultNamespace = atts.getValue("", "xpathDefaultNamespace");
		if (defaultNamespace == null) {
			defaultNamespace = getXSDSchema().getXPathDefaultNamespace();
		}
		if (defaultNamespace.equals("##defaultNamespace")) {
			defaultNamespace = getURIForPrefix("", true);
		} else if (defaultNamespace.equals("##targetNamespace")) {
			defaultNamespace = getXSDSchema().getTargetNamespace();
		} else if (defaultNamespace.equals("##local")) {
			defaultNamespace = "";
		}
		String xpath = atts.getValue("", "test");
		// After the missing test is reported, '.' is compiled instead so that an Assertion is
		// still built.
		if (xpath == null) {
			missingAttribute("test");
			xpath = ".";
		}

		SchemaElement.XPathStaticContext env = new SchemaElement.XPathStaticContext(getConfiguration());
		env.setDefaultElementNamespace(defaultNamespace);
		env.setNamespaceResolver(makeNamespaceContext());
		env.setBaseURI(getBaseURI());

        // $value is declared in no namespace and is handed to the Assertion together with the
        // compiled expression.
        XPathVariable valueVariable = env.declareVariable("", "value");

		Map<StructuredQName,XPathVariable> parameters = new HashMap<StructuredQName, XPathVariable>();
        // Each global parameter becomes an XPath variable whose default is its select value; the
        // cast requires that select expression to be a Literal, and the map lets the Assertion
        // look each variable up by QName.
        for (GlobalParam param : getXSDSchema().getGlobalParams()) {
            XPathVariable parameterVariable = env.declareVariable(param.getVariableQName());
            GroundedValue defaultVal = ((Literal)param.getSelectExpression()).getValue();
			parameterVariable.setDefaultValue(defaultVal);
			parameters.put(param.getVariableQName(), parameterVariable);
        }



        XPathExpression condition;
		XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        try {
			// The static context must be set before createExpression so the namespace, base URI
			// and declared variables are visible when compiling.
			xpe.setStaticContext(env);
			condition = xpe.createExpression(xpath);
		} catch (XPathException err) {
			// On a compile error the message is reported and false() is compiled in its place.
			error(err.getMessage());

			try {
				condition = xpe.createExpression("false()");
			} catch (XPathException fallbackErr) {
				throw new AssertionError(fallbackErr.getMessage()); // shouldn't happen
			}
		}
		assertion = new Assertion(getSchema().getConfiguration(), condition, valueVariable, parameters, xpath);
        assertion.setStaticContext(env);
		// Read from the Saxon namespace; null when absent.
		String message = atts.getValue(NamespaceConstant.SAXON, "message");
        assertion.setMessage(message);
		processId();
	}

	public Assertion getAssertion() {
		return assertion;
	}

}
