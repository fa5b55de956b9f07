package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.Fork;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLForEachGroup;
import net.sf.saxon.style.XSLSequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:fork element: its xsl:sequence children, or its one xsl:for-each-group child, are
 * independent branches, whose results are concatenated in order. Over a streamed input all branches
 * read the same single pass.
 */

public class XSLFork extends StyleElement {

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
        return getCommonChildItemType();
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            // xsl:fork takes no attributes, so every attribute goes to the unknown-attribute
            // check.
            checkUnknownAttribute(atts.getNodeName(a));
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        int sequences = 0;
        int groups = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLSequence) {
                sequences++;
            } else if (child instanceof XSLForEachGroup) {
                groups++;
            } else if (child instanceof XSLFallback) {
                // allowed
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                compileError("xsl:fork may contain only xsl:sequence, xsl:for-each-group and xsl:fallback children", "XTSE0010");
            }
        }
        // Any number of xsl:sequence children is allowed, or exactly one xsl:for-each-group child
        // on its own. An xsl:fork with no such children passes this check.
        if (groups > 1 || (groups == 1 && sequences > 0)) {
            compileError("xsl:fork may contain either xsl:sequence children or one xsl:for-each-group child", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        List<Expression> branches = new ArrayList<Expression>();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // xsl:fallback children and white-space text are skipped, so only the branch elements
            // are compiled.
            if (child instanceof XSLSequence || child instanceof XSLForEachGroup) {
                Expression branch = ((StyleElement) child).compile(exec, decl);
                // A branch that compiles to null is dropped rather than passed to Fork.
                if (branch != null) {
                    branch.setContainer(this);
                    branches.add(branch);
                }
            }
        }
        if (branches.isEmpty()) {
            // With no branches, the result is the empty sequence instead of an empty Fork.
            return Literal.makeEmptySequence();
        }
        // Branches keep document order, and their results are concatenated in that order.
        return new Fork(branches.toArray(new Expression[branches.size()]));
    }
}
