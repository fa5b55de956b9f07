package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.MergeGroupFn;
import com.welromex.xslt3.instruct.MergeInstr;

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
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:merge element: one or more xsl:merge-source children, all with the same number of merge
 * keys, then one xsl:merge-action. Within the merge action, current-merge-group() and
 * current-merge-key() (as well as current-group() and current-grouping-key()) give the group being
 * processed.
 */

public class XSLMerge extends StyleElement {

    static {
        // the functions of xsl:merge-action are parsed after the xsl:merge element is made
        MergeGroupFn.register();
    }

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        // False, so the children are checked one by one in validate; only xsl:fallback is allowed
        // besides the merge elements.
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
            checkUnknownAttribute(atts.getNodeName(a));
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        int sources = 0;
        int actions = 0;
        // -1 means no source seen yet, so the first source fixes the key count that later sources
        // must match.
        int keys = -1;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLMergeSource) {
                // A source after the action is an error; the source is still counted.
                if (actions > 0) {
                    compileError("xsl:merge-source must come before xsl:merge-action", "XTSE0010");
                }
                sources++;
                int n = ((XSLMergeSource) child).getNumberOfKeys();
                // For sources with 2, 2 and 1 keys the third is reported; keys then becomes 1, so
                // a fourth source with 2 keys is reported too.
                if (keys >= 0 && n != keys) {
                    compileError("All the merge sources must have the same number of merge keys", "XTSE2200");
                }
                keys = n;
            } else if (child instanceof XSLMergeAction) {
                actions++;
            } else if (child instanceof XSLFallback) {
                // allowed
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                compileError("Element " + child.getDisplayName() + " is not allowed as a child of xsl:merge", "XTSE0010");
            }
        }
        if (sources == 0) {
            compileError("xsl:merge must have at least one xsl:merge-source child", "XTSE0010");
        }
        // Both no action and more than one action are errors.
        if (actions != 1) {
            compileError("xsl:merge must have exactly one xsl:merge-action child", "XTSE0010");
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        List<MergeInstr.MergeSource> sources = new ArrayList<MergeInstr.MergeSource>();
        Expression action = null;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLMergeSource) {
                // Sources are kept in document order.
                sources.add(((XSLMergeSource) child).compileMergeSource(exec, decl));
            } else if (child instanceof XSLMergeAction) {
                // With several actions the last one compiled is kept; validate has already
                // reported that case.
                action = ((XSLMergeAction) child).compile(exec, decl);
            }
        }
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        return new MergeInstr(sources.toArray(new MergeInstr.MergeSource[sources.size()]), action);
    }
}
