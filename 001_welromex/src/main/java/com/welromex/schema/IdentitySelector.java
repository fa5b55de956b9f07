package com.welromex.schema;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.pattern.Pattern;

/**
 * Class IdentitySelector defines the Selector within an identity constraint: the XPath expression
 * that selects, relative to the element carrying the constraint, the nodes to which the fields
 * apply. It holds the expression as written and compiled into a pattern.
 */

public class IdentitySelector extends SchemaStructure {

    /**
     * The XPath selection expression as entered
     */

    private String xpath;

    /**
     * The selection expression as a compiled pattern
     */

    private Pattern selection;

    /**
     * These are the namespace bindings in scope for the selector expression. The field is null
     * until set.
     */
    private NamespaceResolver namespaceContext;

    /**
     * This is the xpathDefaultNamespace value for the selector expression, null until set.
     */
    private String xpathDefaultNamespace;

    /**
     * Constructor for the selector
     *
     * @param xpath The XPath selection expression
     */

    public IdentitySelector(String xpath) {
        // Only the expression text is kept here; compiling it into a pattern is left to whoever
        // calls setSelection.
        this.xpath = xpath;
    }

    /**
     * Get the XPath expression defining the selector
     * @return the selection expression
     */

    public String getXPath() {
        return xpath;
    }

    /**
     * Get the selector expression compiled into a selection pattern
     * @return the selection pattern
     */

    public Pattern getSelection() {
        // This returns null until setSelection has been called.
        return selection;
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
}
