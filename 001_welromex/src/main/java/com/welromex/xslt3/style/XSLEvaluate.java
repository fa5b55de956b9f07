package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.EvaluateInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLWithParam;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:evaluate element: evaluates an XPath expression held as a string. Attributes: xpath (the
 * expression giving the text, required), as, context-item, namespace-context, base-uri (an
 * attribute value template) and schema-aware; xsl:with-param children supply variables.
 */

public class XSLEvaluate extends StyleElement {

    private Expression xpath = null;
    private SequenceType requiredType = null;
    private Expression contextItem = null;
    private Expression namespaceContext = null;
    private Expression baseUri = null;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    protected boolean mayContainFallback() {
        return true;
    }

    @Override
    protected ItemType getReturnedItemType() {
        // The declared item type is the primary type of the as attribute; without as, any item may
        // be returned.
        return requiredType == null ? AnyItemType.getInstance() : requiredType.getPrimaryType();
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String xpathAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            String value = atts.getValue(a);
            if (f.equals("xpath")) {
                xpathAtt = value;
            } else if (f.equals("as")) {
                requiredType = makeSequenceType(value);
            } else if (f.equals("context-item")) {
                contextItem = makeExpression(value);
            } else if (f.equals("namespace-context")) {
                namespaceContext = makeExpression(value);
            } else if (f.equals("base-uri")) {
                baseUri = makeAttributeValueTemplate(value);
            } else if (f.equals("schema-aware")) {
                checkAttributeValue(f, Whitespace.trim(value), true, YES_NO);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        if (xpathAtt == null) {
            reportAbsence("xpath");
            // An empty sequence stands in after the missing xpath is reported, so that validate
            // and compile still run.
            xpath = Literal.makeEmptySequence();
        } else {
            xpath = makeExpression(xpathAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        xpath = typeCheck("xpath", xpath);
        try {
            // The expression giving the XPath text must yield a single string, and this is checked
            // statically here.
            xpath = TypeChecker.staticTypeCheck(xpath, SequenceType.SINGLE_STRING, false,
                    new RoleLocator(RoleLocator.INSTRUCTION, "xsl:evaluate/xpath", 0), makeExpressionVisitor());
        } catch (XPathException err) {
            compileError(err);
        }
        contextItem = typeCheck("context-item", contextItem);
        namespaceContext = typeCheck("namespace-context", namespaceContext);
        baseUri = typeCheck("base-uri", baseUri);
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLWithParam) {
                if (((XSLWithParam) child).isTunnelParam()) {
                    ((XSLWithParam) child).compileError("A parameter of xsl:evaluate cannot be a tunnel parameter", "XTSE0020");
                }
            } else if (child instanceof XSLFallback) {
                // allowed
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                compileError("xsl:evaluate may contain only xsl:with-param and xsl:fallback children", "XTSE0010");
            }
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        // The namespace context, default XPath namespace and base URI of this element are fixed at
        // compile time. The dynamic expressions below are set only when their attributes are
        // present.
        EvaluateInstr instr = new EvaluateInstr(xpath, requiredType, makeNamespaceContext(),
                getDefaultXPathNamespace(), getBaseURI());
        if (contextItem != null) {
            instr.setContextItemExpression(contextItem);
        }
        if (baseUri != null) {
            instr.setBaseUriExpression(baseUri);
        }
        if (namespaceContext != null) {
            instr.setNamespaceContextExpression(namespaceContext);
        }
        // Only the xsl:with-param children become parameters. xsl:fallback children are not
        // compiled here.
        WithParam[] params = getWithParamInstructions(exec, decl, false, instr);
        instr.setActualParams(params);
        return instr;
    }
}
