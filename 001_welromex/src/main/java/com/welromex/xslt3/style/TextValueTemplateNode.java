package com.welromex.xslt3.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.AttributeValueTemplate;
import net.sf.saxon.style.ExpressionContext;
import net.sf.saxon.style.SourceBinding;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.TextImpl;

/**
 * A text node in the stylesheet, within an element where expand-text="yes" is in force. Its content
 * is a text value template: fixed text with XPath expressions in curly brackets ("{{" and "}}" stand
 * for literal brackets). It compiles to an instruction producing one text node holding the fixed
 * parts and the values of the expressions (each sequence joined with single spaces); text with no
 * expressions compiles to a string literal.
 */

public class TextValueTemplateNode extends TextImpl {

    /**
     * Null until validate runs. Once set, validate returns at once, so parsing happens only once.
     */
    private Expression contentExpression;

    public TextValueTemplateNode(String content) {
        super(content);
    }

    /**
     * Parse and type-check the template in the static context of the parent element. A syntax
     * error is reported against the parent element.
     * @throws XPathException if the error listener rejects the error
     */

    public void validate() throws XPathException {
        if (contentExpression != null) {
            return;
        }
        NodeInfo parent = getParent();
        if (!(parent instanceof StyleElement)) {
            // Outside a stylesheet element there is no static context, so the text is taken as it
            // stands.
            contentExpression = new StringLiteral(getStringValue());
            return;
        }
        StyleElement element = (StyleElement) parent;
        Expression avt;
        try {
            avt = AttributeValueTemplate.make(getStringValue(), element.getLineNumber(),
                    new ExpressionContext(element) {
                        // a variable declared by a sibling before this text is in scope too
                        @Override
                        public Expression bindVariable(StructuredQName qName) throws XPathException {
                            // A variable declared by an element sibling before this text binds
                            // here. The reverse axis makes the nearest declaration win; otherwise
                            // binding falls back to the element's own context.
                            AxisIterator preceding = TextValueTemplateNode.this.iterateAxis(AxisInfo.PRECEDING_SIBLING);
                            NodeInfo sib;
                            while ((sib = preceding.next()) != null) {
                                SourceBinding binding = sib instanceof StyleElement ?
                                        ((StyleElement) sib).getBindingInformation(qName) : null;
                                if (binding != null) {
                                    LocalVariableReference ref = new LocalVariableReference();
                                    binding.registerReference(ref);
                                    return ref;
                                }
                            }
                            return super.bindVariable(qName);
                        }
                    });
        } catch (XPathException err) {
            StructuredQName code = err.getErrorCodeQName();
            if (code == null) {
                // An error without a code is reported as XTSE0350. The text is then kept as a
                // literal, so compilation can go on and report further errors.
                element.compileError("Invalid text value template: " + err.getMessage(), "XTSE0350");
            } else {
                element.compileError("Invalid text value template: " + err.getMessage(), code);
            }
            contentExpression = new StringLiteral(getStringValue());
            return;
        }
        if (avt instanceof Literal) {
            // A literal template needs no dynamic context, so it is evaluated now with a null
            // context.
            contentExpression = new StringLiteral(avt.evaluateAsString(null).toString());
        } else {
            // The result is checked as the content of a text node, and the parent element becomes
            // the instruction's container.
            Expression value = new ValueOf(element.typeCheck("text", avt), false, false);
            value.setContainer(element);
            contentExpression = value;
        }
    }

    /**
     * Get the compiled template
     * @return a string literal if the text contains no expressions, otherwise an instruction that
     * constructs the text node
     * @throws XPathException if the template is not valid
     */

    public Expression getContentExpression() throws XPathException {
        // Validates on first use, so this may be called before validate.
        validate();
        return contentExpression;
    }
}
