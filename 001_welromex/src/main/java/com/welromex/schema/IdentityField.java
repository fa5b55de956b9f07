package com.welromex.schema;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Class IdentityField defines a Field within an identity constraint.
 * It holds the XPath field, in various forms.
 */

public class IdentityField extends SchemaStructure {
    /**
     * The XPath selection expression as entered
     */

    private String xpath;

    /**
     * The XPath selection expression in compiled expression form
     */

    private Expression equivalentExpression;

    /**
     * The selection expression as a compiled pattern
     */

    private Pattern selection;

    private NamespaceResolver namespaceContext;

    private String xpathDefaultNamespace;

    /**
     * Constructor for the field
     *
     * @param xpath The XPath selection expression
     */

    public IdentityField(String xpath) {
        // Only the source text is set here; the compiled expression and pattern must be supplied
        // separately through their setters before typeCheck or getCardinality is used.
        setXPath(xpath);
    }

    /**
     * Get the XPath expression defining the field
     * @return the selection expression
     */

    public String getXPath() {
        return xpath;
    }

    /**
     * Get the field expression compiled into a selection pattern
     * @return the selection pattern
     */

    public Pattern getSelection() {
        return selection;
    }

    /**
     * Set the XPath field expression.
     *
     * @param xpath The XPath selection expression
     */

    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setEquivalentExpression(Expression exp) {
        equivalentExpression = exp;
    }

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    public void setNamespaceContext(NamespaceResolver namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setXPathDefaultNamespace(String xpathDefaultNamespace) {
        this.xpathDefaultNamespace = xpathDefaultNamespace;
    }

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Simplify, typeCheck and optimize must run in that order, since each stage expects the
     * previous one's output; the rewritten expression replaces the stored one, so later calls
     * start from the optimized form.
     */
    public int getCardinality(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        equivalentExpression = equivalentExpression.simplify(visitor);
        equivalentExpression = equivalentExpression.typeCheck(visitor, contextItemType);
        equivalentExpression = equivalentExpression.optimize(visitor, contextItemType);
        return equivalentExpression.getCardinality();
    }

}
