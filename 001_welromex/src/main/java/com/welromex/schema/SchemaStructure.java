/*
 * Base class holding what every schema structure shares: source location (system ID and line
 * number), schema document URI, fixup and validation status, owning configuration and redefinition
 * level. Public ID is always null and column number always -1. lookForCycles, fixup and elaborate
 * are default compile steps for subclasses to override; fixup reports success and the other two do
 * nothing. A static helper exposes an XPath expression's source text, namespace context and base
 * URI as a one-argument function item keyed by property name.
 */
package com.welromex.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.functions.hof.CallableFunctionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

public abstract class SchemaStructure implements Serializable, javax.xml.transform.SourceLocator {

    private String systemId;
    private int lineNumber;
    private String schemaDocumentURI;
    /**
     * Starts at 0; subclasses such as TypeAlternative set other values during fixup.
     */
    private int fixupStatus = 0;
    /**
     * Starts as UNVALIDATED until a setter changes it.
     */
    private int validationStatus = SchemaComponent.UNVALIDATED;
    private EnterpriseConfiguration config;
    private int redefinitionLevel = 0;

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return -1;
    }

    /**
     * A null locator leaves the stored system ID and line number unchanged.
     */
    public void setLocator(SourceLocator locator) {
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setSchemaDocumentURI(String uri) {
        this.schemaDocumentURI = uri;
    }

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int status) {
        this.validationStatus = status;
    }

    public int getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(int status) {
        this.fixupStatus = status;
    }

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    public void setRedefinitionLevel(int level) {
        this.redefinitionLevel = level;
    }
    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }


    /**
     * The references stack is ignored here.
     */
    public void lookForCycles(Stack references, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // no action by default
    }

    /**
     * Returning true means fixup succeeded. TypeAlternative's override returns false when its type
     * reference cannot be resolved.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // no action by default
    }

    /**
     * Turn a piece of XPath source into a function item whose properties can be inspected.
     *
     * @param conditionText Source text of the XPath expression
     * @param nsResolver    Namespace context for the XPath expression
     * @param baseURI       Base URI for the XPath expression
     * @return An Item representing the XPath expression
     */

    protected static FunctionItem makeXPathExpressionPropertyRecord(final String conditionText, final NamespaceResolver nsResolver, final String baseURI) {

        // Takes the first argument's string value as the property key. Recognised keys are
        // "namespace bindings", "default namespace", "base URI" and "expression"; any other key
        // yields the empty sequence.
        Callable callable = new Callable() {

            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                String key = arguments[0].head().getStringValue();
                if (key.equals("namespace bindings")) {
                    List<FunctionItem> bindings = new ArrayList<FunctionItem>();
                    // Builds one function item per prefix, each answering "prefix" and "namespace"
                    // and returning empty for other keys.
                    Iterator<String> it = nsResolver.iteratePrefixes();
                    while (it.hasNext()) {
                        final String prefix = it.next();
                        Callable binding = new Callable() {

                            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                                String key = arguments[0].head().getStringValue();
                                if (key.equals("prefix")) {
                                    return new StringValue(prefix);
                                } else if (key.equals("namespace")) {
                                    // The false flag stops the default namespace from being
                                    // substituted. "default namespace" below passes true to look
                                    // up the empty prefix.
                                    return new AnyURIValue(nsResolver.getURIForPrefix(prefix, false));
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }
                        };
                        bindings.add(new CallableFunctionItem(null, 1, binding, UserSchemaComponent.COMPONENT_FUNCTION_TYPE));
                    }
                    // Yields an empty sequence when the resolver has no prefixes.
                    return SequenceExtent.makeSequenceExtent(bindings);
                } else if (key.equals("default namespace")) {
                    return new AnyURIValue(nsResolver.getURIForPrefix("", true));
                } else if (key.equals("base URI")) {
                    return new AnyURIValue(baseURI);
                } else if (key.equals("expression")) {
                    return new StringValue(conditionText);
                } else {
                    return EmptySequence.getInstance();
                }
            }
        };
        // Returns an arity-1 function item with the same function type used for schema components,
        // so callers query it the same way.
        return new CallableFunctionItem(null, 1, callable, UserSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }
}
