package com.welromex.xslt3.style;

import com.welromex.stream.StreamInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An xsl:stream element: the document at href (an attribute value template) is read as a stream,
 * and the content is evaluated with its document node as the context item, in one pass over the
 * input.
 */

public class XSLStream extends StyleElement {

    /**
     * Always set by prepareAttributes, even when the attribute is missing.
     */
    private Expression href = null;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected ItemType getReturnedItemType() {
        return getCommonChildItemType();
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String hrefAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            if (f.equals(StandardNames.HREF)) {
                hrefAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        // When href is missing, the absence is reported and href still gets a value, so validate
        // and compile never work on null.
        if (hrefAtt == null) {
            reportAbsence("href");
            href = Literal.makeEmptySequence();
        } else {
            // As an attribute value template, href may be computed when the instruction runs
            // rather than fixed at compile time.
            href = makeAttributeValueTemplate(hrefAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        href = typeCheck("href", href);
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression body = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        // Empty content compiles to null. It becomes the empty sequence here so that StreamInstr
        // always has a body.
        if (body == null) {
            body = Literal.makeEmptySequence();
        }
        try {
            // If simplification fails, the error is reported against this element and the
            // unsimplified body is kept, because the assignment never happens.
            body = makeExpressionVisitor().simplify(body);
        } catch (XPathException err) {
            compileError(err);
        }
        return new StreamInstr(href, body);
    }
}
