package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.BreakInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLChoose;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:break element: ends the enclosing xsl:iterate, after adding its value (its select attribute
 * or its content) to the result. It must be in a tail position of the body of the xsl:iterate.
 */

public class XSLBreak extends StyleElement {

    private Expression select = null;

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
        if (select != null && hasChildNodes()) {
            compileError("An xsl:break element with a select attribute must be empty", "XTSE3125");
        }
        select = typeCheck("select", select);
        // The result is not kept. The call is made only for the tail-position checks it reports.
        findIterate(this);
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression value = select;
        if (value == null) {
            value = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        }
        BreakInstr brk = new BreakInstr();
        // The value is evaluated before the break. With neither select nor content, the break is
        // returned alone.
        return value == null ? brk : Block.makeBlock(value, brk);
    }

    /**
     * Find the xsl:iterate that an xsl:break or xsl:next-iteration belongs to, checking that the
     * element is in a tail position of its body: the last instruction of the body, or of an xsl:if,
     * xsl:when or xsl:otherwise that is itself in a tail position.
     * @param element the xsl:break or xsl:next-iteration element
     * @return the enclosing xsl:iterate, or null after reporting an error
     * @throws XPathException if the error listener rejects the error
     */

    static XSLIterate findIterate(StyleElement element) throws XPathException {
        StyleElement e = element;
        while (true) {
            NodeInfo p = e.getParent();
            // The position check is skipped when the parent is xsl:choose, because other xsl:when
            // or xsl:otherwise siblings may follow a branch. The xsl:choose itself is checked on
            // the next pass.
            if (!(p instanceof XSLChoose) && !isLast(e)) {
                element.compileError(element.getDisplayName() +
                        " must be the last instruction in the body of xsl:iterate", "XTSE3120");
                return null;
            }
            if (p instanceof XSLIterate) {
                return (XSLIterate) p;
            } else if (p instanceof XSLIf || p instanceof XSLChoose || p instanceof XSLWhen || p instanceof XSLOtherwise) {
                // The loop moves up one level, and the enclosing element must in turn be last
                // within its own parent.
                e = (StyleElement) p;
            } else {
                element.compileError(element.getDisplayName() +
                        " must be in a tail position within the body of xsl:iterate", "XTSE3120");
                return null;
            }
        }
    }

    /**
     * Ask whether nothing but xsl:fallback children and white space follows an element
     */

    private static boolean isLast(StyleElement e) {
        AxisIterator following = e.iterateAxis(AxisInfo.FOLLOWING_SIBLING);
        NodeInfo sib;
        while ((sib = following.next()) != null) {
            // White-space text and xsl:fallback siblings do not count as instructions that follow.
            if (sib.getNodeKind() == Type.TEXT) {
                if (!Whitespace.isWhite(sib.getStringValueCS())) {
                    return false;
                }
            } else if (!(sib instanceof XSLFallback)) {
                return false;
            }
        }
        return true;
    }
}
