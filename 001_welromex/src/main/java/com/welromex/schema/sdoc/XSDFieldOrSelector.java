/*
 * Turns an xs:field or xs:selector element's attributes into an identity-constraint component. It
 * resolves the XPath default namespace, parses the xpath attribute into both an expression and a
 * pattern, then wraps them in an IdentityField or IdentitySelector. prepareAttributes must run
 * before either getter, since it alone fills the shared fieldOrSelector field. Each getter returns
 * that object only when it is of the matching kind, and otherwise null.
 */
package com.welromex.schema.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.SchemaStructure;
import com.welromex.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.ExpressionParser;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaException;

public class XSDFieldOrSelector extends AnnotationParent {

    /**
     * Holds an IdentityField when the element's local name is "field", otherwise an
     * IdentitySelector; it stays null until prepareAttributes runs.
     */
    private SchemaStructure fieldOrSelector = null;

    /**
     * Process the attribute list for the field or selector element
     *
     * @throws SchemaException if an error is found in the schema
     */

    public void prepareAttributes() throws SchemaException {
        boolean isField = (getLocalPart().equals("field"));
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "xpath", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);
        // The element's own attribute takes precedence over the schema-wide setting; the three
        // special tokens below are mapped to real URIs, and any other value is used as a literal
        // namespace URI.
        String defaultNS = atts.getValue("", "xpathDefaultNamespace");
        if (defaultNS == null) {
            defaultNS = getXSDSchema().getXPathDefaultNamespace();
        }
        if (defaultNS != null) {
            if (defaultNS.equals("##defaultNamespace")) {
                defaultNS = getURIForPrefix("", true);
            } else if (defaultNS.equals("##targetNamespace")) {
                defaultNS = getXSDSchema().getTargetNamespace();
            } else if (defaultNS.equals("##local")) {
                defaultNS = "";
            }
        } else {
            // With no setting anywhere, unprefixed names in the xpath match elements in no
            // namespace.
            defaultNS = "";
        }
        String xpath = atts.getValue("", "xpath");
        if (xpath == null) {
            missingAttribute("xpath");
            // After the missing attribute is reported, "." lets parsing continue so that later
            // errors in the same schema can still be reported.
            xpath = ".";
        }

        // Parse the XPath expression
        SchemaElement.XPathStaticContext env = new SchemaElement.XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(defaultNS);
        env.setNamespaceResolver(makeNamespaceContext());
        Expression exp;
        Pattern selector;
        try {
            exp = new ExpressionParser().parse(xpath, 0, 0, 0, env);
            // With the extension enabled, any expression the streaming pattern maker accepts is
            // allowed; otherwise the raw xpath text goes through SelectionParser, which is told
            // whether this element is a field.
            boolean allowExtensions = getXSDSchema().getAllowedExtensions().contains("id-xpath-syntax");
            if (allowExtensions) {
                List<String> reasonsForFailure = new ArrayList<String>();
                selector = StreamingPatternMaker.makeStreamingPattern(exp, getConfiguration(), reasonsForFailure);
                // Only the first collected reason is reported.
                if (!reasonsForFailure.isEmpty()) {
                    // Abuse the XPathException to contain reasons for failure
                    throw new XPathException(reasonsForFailure.get(0));
                }
            } else {
                selector = new SelectionParser().parseSelector(xpath, env, isField);
            }
        } catch (XPathException err) {
            // On any parse failure the error is recorded and placeholder values are used, so the
            // component is still built and schema processing goes on.
            error(err.getMessage());
            selector = new ItemTypePattern(ErrorType.getInstance());
            exp = Literal.makeEmptySequence();
        }

        processId();

        if (isField) {
            // A field also keeps the parsed expression through setEquivalentExpression; a selector
            // keeps only the pattern.
            fieldOrSelector = new IdentityField(xpath);
            fieldOrSelector.setLocator(this);
            ((IdentityField)fieldOrSelector).setSelection(selector);
            ((IdentityField)fieldOrSelector).setEquivalentExpression(exp);
            ((IdentityField)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
            ((IdentityField)fieldOrSelector).setXPathDefaultNamespace(defaultNS);
        } else {
            fieldOrSelector = new IdentitySelector(xpath);
            fieldOrSelector.setLocator(this);
            ((IdentitySelector)fieldOrSelector).setSelection(selector);
            ((IdentitySelector)fieldOrSelector).setNamespaceContext(makeNamespaceContext());
            ((IdentitySelector)fieldOrSelector).setXPathDefaultNamespace(defaultNS);
        }
    }

    public IdentityField getIdentityField() {
        if (fieldOrSelector instanceof IdentityField) {
            return (IdentityField)fieldOrSelector;
        }
        return null;
    }

    public IdentitySelector getIdentitySelector() {
        if (fieldOrSelector instanceof IdentitySelector) {
            return (IdentitySelector)fieldOrSelector;
        }
        return null;
    }

}
