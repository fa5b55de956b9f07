package com.welromex.xslt3.style;

import com.welromex.expr.TryCatch;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:try element: the value is that of its select attribute or of its content (the children
 * other than xsl:catch); if evaluating that raises a dynamic error, the first xsl:catch child whose
 * error names match the error code gives the value instead. The children of xsl:try are evaluated
 * completely before the result is used, so an error anywhere in them is caught.
 */

public class XSLTry extends StyleElement {

    /**
     * Set only when a select attribute is present; null means the content gives the value.
     */
    private Expression select = null;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean isPermittedChild(StyleElement child) {
        // xsl:catch is accepted as a child here; compile separates it from the content.
        return child instanceof XSLCatch;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected boolean mayContainFallback() {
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
            } else if (f.equals("rollback-output")) {
                // rollback-output must be yes or no once surrounding whitespace is trimmed.
                checkAttributeValue("rollback-output", Whitespace.trim(atts.getValue(a)), false, YES_NO);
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
        select = typeCheck("select", select);
        boolean catchFound = false;
        boolean contentFound = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLCatch) {
                catchFound = true;
            } else if (child instanceof XSLFallback) {
                // allowed anywhere
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                // Any real content after an xsl:catch breaks the required order. Whitespace text
                // and xsl:fallback are skipped above, so indentation between catches does not
                // count as content.
                if (catchFound) {
                    compileError("xsl:catch elements must come after the other children of xsl:try", "XTSE0010");
                }
                contentFound = true;
            }
        }
        if (select != null && contentFound) {
            compileError("An xsl:try element with a select attribute must contain only xsl:catch and xsl:fallback children", "XTSE3140");
        }
        if (!catchFound) {
            compileError("xsl:try must have at least one xsl:catch child", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        // Children are split in document order: catches go to catchers, xsl:fallback is dropped,
        // and everything else, including any whitespace text, goes into the try body.
        List<NodeInfo> content = new ArrayList<NodeInfo>();
        List<XSLCatch> catchers = new ArrayList<XSLCatch>();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLCatch) {
                catchers.add((XSLCatch) child);
            } else if (!(child instanceof XSLFallback)) {
                content.add(child);
            }
        }
        Expression tryExpr = select;
        if (tryExpr == null) {
            // The content list is compiled as the body only when there is no select.
            tryExpr = compileSequenceConstructor(exec, decl, new ListIterator<NodeInfo>(content), false);
            if (tryExpr == null) {
                // An empty body becomes the empty sequence, so TryCatch always wraps an
                // expression.
                tryExpr = Literal.makeEmptySequence();
            }
        }
        TryCatch tryCatch = new TryCatch(tryExpr);
        // Catches are added in document order, so the first matching xsl:catch in the stylesheet
        // is also the first one listed.
        for (XSLCatch catcher : catchers) {
            Expression catchExpr = catcher.compile(exec, decl);
            tryCatch.addCatchExpression(catcher.getNameTest(), catchExpr);
        }
        return tryCatch;
    }
}
