package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;
import com.welromex.validate.ValidationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathStaticContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.ValidationParams;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * An assertion as defined in XSD 1.1.
 */

public class Assertion extends SchemaStructure implements SchemaComponent, SerializableSchemaComponent {

    /**
     * Compiled test expression; its internal expression is also the sole basis of hashCode and
     * equals.
     */
    private XPathExpression condition;
    private XPathVariable valueVariable;
    /**
     * Maps each declared parameter name to its variable; test() iterates this map, so it must not
     * be null when a ValidationContext is supplied.
     */
    private Map<StructuredQName, XPathVariable> declaredParams;
    private String conditionText;
    private String message;
    private XPathStaticContext staticContext;

    /**
     * Create an assertion
     *
     * @param config        the configuration
     * @param condition     the compiled XPath expression for the condition
     * @param valueVariable the XPath variable representing the value to be tested (optional)
     * @param params        the parameters used to invoke this Assertion
     * @param text          the text of the condition
     */

    public Assertion(EnterpriseConfiguration config, XPathExpression condition,
                     XPathVariable valueVariable,
                     Map<StructuredQName, XPathVariable> params,
                     String text) {
        setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        declaredParams = params;
        conditionText = text;
    }

    /**
     * Get the compiled XPath expression for the condition
     *
     * @return the condition
     */
    public XPathExpression getCondition() {
        return condition;
    }

    /**
     * Get the XPath variable representing the value to be tested (optional)
     *
     * @return the variable representing the value being tested
     */

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    /**
     *
     * @return the test attribute that originally defined this constraint
     */
    public String getConditionText() {
        return conditionText;
    }

    /**
     *
     * @param message an optional message to be displayed if the assertion fails
     */

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     *
     * @return the message that was defined for this assertion, if any
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * @param staticContext the static XPath context to be used.
     */
    public void setStaticContext(XPathStaticContext staticContext) {
        this.staticContext = staticContext;
    }

    /**
     * @return the static XPath context
     */
    public XPathStaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Test whether this Assertion is satisfied by a given item or value
     *
     * @param contextItem the context item - may be null
     * @param value       the value being tested
     * @param rules       the type conversion rules in force
     * @return null if the assertion is satisfied, otherwise a list of offending items,
     *         which is empty if no offending items are known
     */

    public List<Item> test(Item contextItem,
                           Sequence value,
                           ConversionRules rules) {
        // Both paths below assign config and context; the validation path also binds declared
        // parameters.
        Configuration config;
        XPathDynamicContext context;
        if (rules instanceof ValidationContext) {
            try {
                Controller controller = ((ValidationContext)rules).getController();
                config = controller.getConfiguration();
                ValidationParams actualParams =
                        ((ValidationContext)rules).getValidationParams();
                context = condition.createDynamicContext(controller, contextItem);
                // Overridden again after this branch, so both paths end up with a resolver that
                // makes doc() fail with FODC0002.
                context.setURIResolver(new StandardURIResolver(controller.getConfiguration()) {
                    public Source resolve(String href, String base) throws XPathException {
                        throw new XPathException("Use of doc() function within an assertion is not allowed", "FODC0002");
                    }
                });

                // A parameter not supplied in the validation params is bound to its declared
                // default, so every declared variable has a value before evaluation.
                for (StructuredQName p : declaredParams.keySet()) {
                    XPathVariable var = declaredParams.get(p);
                    Sequence paramValue = actualParams.get(p);
                    if (paramValue != null) {
                        context.setVariable(var, paramValue);
                    } else {
                        context.setVariable(var, var.getDefaultValue());
                    }
                }
            } catch (XPathException err) {
                // Only the message is kept; the error code of the XPathException does not reach
                // the caller.
                throw new IllegalStateException(err.getMessage());
            }
        } else {
            // No validation context: no dynamic parameter bindings are available
            context = condition.createDynamicContext();
            if (contextItem != null) {
                try {
                    context.setContextItem(contextItem);
                } catch (XPathException err) {
                    throw new IllegalStateException(err.getMessage());
                }
            }
            config = condition.getInternalExpression().getExecutable().getConfiguration();
        }

        // Applied on both paths so any document access from an assertion fails with FODC0002
        // instead of loading a resource.
        context.setURIResolver(new StandardURIResolver(config) {
            public Source resolve(String href, String base) throws XPathException {
                throw new XPathException("Use of doc() function within an assertion is not allowed", "FODC0002");
            }
        });
        try {
            if (getValueVariable() != null) {
                // A null value is bound as the empty sequence, so the value variable is never left
                // unbound.
                context.setVariable(getValueVariable(), value == null ? EmptySequence.getInstance() : value);
            }
            Expression exp = condition.getInternalExpression();
            // For a condition of the form empty(E), the items of E are the offending items: none
            // means the assertion holds (null is returned), otherwise they are reported.
            if (exp instanceof Empty) {
                // fast path to handle the case assert empty(xpath-expr)
                Expression sequence = ((Empty)exp).getArguments()[0];
                SequenceIterator nodes = sequence.iterate(context.getXPathContextObject());
                int i = 0;
                List<Item> offendingItems = null;
                while (true) {
                    Item item = nodes.next();
                    // At most 100 offending items are collected; next() is called before the count
                    // check, so up to 101 items are read. E.g. with 250 items, items 1 to 100 are
                    // kept.
                    if (item == null || i++ >= 100) {
                        break;
                    }
                    if (offendingItems == null) {
                        offendingItems = new ArrayList<Item>(20);
                    }
                    offendingItems.add(item);
                }
                return offendingItems;
            } else {
                if (ExpressionTool.effectiveBooleanValue(condition.iterate(context))) {
                    return null;    // test passed
                } else {
                    // Failure with an empty list means no particular items can be blamed.
                    return Collections.emptyList();     // meaning test failed, but no known offending items
                }
            }
        } catch (final XPathException err) {
            // Report a warning
            try {
                context.getErrorListener().warning(err);
            } catch (TransformerException err2) {
                // no action
            }
            return Collections.emptyList();
        }
    }

    /**
     * Consistent with equals: two assertions with the same compiled expression are equal even if
     * their messages or static contexts differ.
     */
    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression());
    }

    /**
     * The static context must have been set before serializing; it is dereferenced without a check
     * for the namespaces, default namespace and base URI.
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        serializer.emitNamespaceContext(staticContext.getNamespaceResolver());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", staticContext.getDefaultElementNamespace());
        serializer.emitAttribute("xml:base", staticContext.getBaseURI());
        serializer.endElement();
    }

    /**
     * Arity-1 function mapping a property name to its value; unrecognised names yield the empty
     * sequence.
     */
    public FunctionItem getComponentAsFunction() {

        Callable callable = new Callable() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("class")) {
                    return new StringValue("Assertion");
                } else if (key.equals("implementation")) {
                    return new ObjectValue(Assertion.this);
                } else if (key.equals("test")) {
                    return makeXPathExpressionPropertyRecord(conditionText, staticContext.getNamespaceResolver(),
                                                             staticContext.getBaseURI());
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };

        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
