package com.welromex.xslt3.style;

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
 * An xsl:on-completion element: the part of an xsl:iterate evaluated after the last item, unless an
 * xsl:break ended the loop. Its value is given by a select attribute or by its content.
 */

public class XSLOnCompletion extends StyleElement {

    /**
     * Set only when a select attribute is present; null means the value comes from the content
     * instead.
     */
    private Expression select = null;

    /**
     * Not an instruction in its own right: it is compiled by its xsl:iterate parent.
     */
    @Override
    public boolean isInstruction() {
        return false;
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
        String selectAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            if (f.equals(StandardNames.SELECT)) {
                selectAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (!(getParent() instanceof XSLIterate)) {
            compileError("xsl:on-completion must be a child of xsl:iterate", "XTSE0010");
        }
        // A select attribute rules out all child nodes, so compile can take its value from one
        // source or the other without choosing.
        if (select != null && hasChildNodes()) {
            compileError("An xsl:on-completion element with a select attribute must be empty", "XTSE3125");
        }
        select = typeCheck("select", select);
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        if (select != null) {
            return select;
        }
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        // An empty element gives the empty sequence, never null, so the xsl:iterate parent always
        // receives an expression to use on completion.
        return content == null ? Literal.makeEmptySequence() : content;
    }
}
