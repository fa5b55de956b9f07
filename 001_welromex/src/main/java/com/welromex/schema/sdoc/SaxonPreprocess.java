/*
 * Processes saxon:preprocess in xs:appinfo. prepareAttributes compiles the action expression, and
 * the reverse expression when present, into Assertion objects. Both share one static context that
 * declares the variable $value. The default element namespace comes from the attribute or the
 * schema, with the ## keywords resolved first. The getters return the compiled results after
 * prepareAttributes has run.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * This class handles the <xsd:appinfo><saxon:preprocess action="expression"/></xsd:appinfo>
 * element in a schema document
 */

public class SaxonPreprocess extends AnnotationParent{

    /**
     * Both stay null until prepareAttributes runs; reverseAction also stays null when there is no
     * reverse attribute.
     */
    private Assertion action = null;
    private Assertion reverseAction = null;

    /**
     * Set attributes of this element
     * @throws SchemaException if attribute is invalid
     */
    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        String[] permittedAtts = {"action", "id", "reverse", "xpathDefaultNamespace"};
        allowAttributes(atts, permittedAtts);

        String defaultNS = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNS==null){
            defaultNS = getXSDSchema().getXPathDefaultNamespace();
        }
        // Keyword values are resolved here. For example, ##local gives no namespace and
        // ##targetNamespace gives the schema's target; any other string is used as the URI as
        // written.
        if (defaultNS.equals("##defaultNamespace")) {
            defaultNS = getURIForPrefix("", true);
        } else if (defaultNS.equals("##targetNamespace")) {
            defaultNS = getXSDSchema().getTargetNamespace();
        } else if (defaultNS.equals("##local")) {
            defaultNS = "";
        }

        String str;
        str = atts.getValue("", "action");
        if (str == null) {
            missingAttribute("action");
            // After the missing attribute is reported, "." is used so that an action can still be
            // built.
            str = ".";
        }
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(defaultNS);
        env.setNamespaceResolver(makeNamespaceContext());
        env.setBaseURI(getBaseURI());
        // Both expressions compile against this env, so $value in action and in reverse is the
        // same declared variable.
        XPathVariable valueVariable = env.declareVariable("", "value");

        XPathEvaluator xpe =  new XPathEvaluator(getSchema().getConfiguration());
        XPathExpression expression;

        try {
            xpe.setStaticContext(env);
            expression = xpe.createExpression(str);
        } catch (XPathException err) {
            error(err.getMessage());
            try {
                // A fixed string literal replaces the expression that failed, so an Assertion is
                // still created. If even that literal fails to compile, it is treated as an
                // internal fault.
                expression = xpe.createExpression("'*error*'");
            } catch (XPathException e2) {
                throw new AssertionError(e2.getMessage());
            }
        }
        action = new Assertion(getSchema().getConfiguration(), expression, valueVariable, null, str);
        action.setStaticContext(env);

        str = atts.getValue("", "reverse");
        if (str != null) {
            try {
                expression = xpe.createExpression(str);
            } catch (XPathException err) {
                error(err.getMessage());
                try {
                    expression = xpe.createExpression("'*error*'");
                } catch (XPathException e2) {
                    throw new AssertionError(e2.getMessage());
                }
            }
            reverseAction = new Assertion(getSchema().getConfiguration(), expression, valueVariable, null, str);
            reverseAction.setStaticContext(env);
        }
        // processId runs only after both expressions are built.
        processId();
    }


    /**
     * Get the preprocessing action as an expression
     * @return the action as an expression
     */

    public Assertion getAction() {
        return action;
    }

    /**
     * Get the reverse preprocessing action (null if there is none)
     * @return the reverse action, if defined
     */

    public Assertion getReverseAction() {
        return reverseAction;
    }
}
