package com.welromex.xslt3.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An xsl:merge-action element: the sequence constructor of an xsl:merge, evaluated once for each
 * merge group.
 */

public class XSLMergeAction extends StyleElement {

    @Override
    public boolean isInstruction() {
        // Not an instruction: it is only allowed as a child of xsl:merge.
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
        for (int a = 0; a < atts.getLength(); a++) {
            checkUnknownAttribute(atts.getNodeName(a));
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        // The parent is checked here because this element is allowed as a child of xsl:merge only.
        if (!(getParent() instanceof XSLMerge)) {
            compileError("xsl:merge-action must be a child of xsl:merge", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        // Empty content becomes the empty sequence, so the caller never gets null.
        return content == null ? Literal.makeEmptySequence() : content;
    }
}
