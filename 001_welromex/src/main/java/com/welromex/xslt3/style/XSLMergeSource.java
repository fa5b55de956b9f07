package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.MergeInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:merge-source element: one input of an xsl:merge. The select expression gives the items
 * (evaluated once for each item of for-each-item, if present, with that item as context item);
 * the xsl:merge-key children give the keys by which the items are ordered. With
 * sort-before-merge="yes" the items need not arrive in key order.
 */

public class XSLMergeSource extends StyleElement {

    /**
     * Trimmed value of the name attribute; null when the attribute is absent.
     */
    private String sourceName;
    private Expression select;
    private Expression forEach;
    private boolean sortBeforeMerge = false;

    @Override
    public boolean isInstruction() {
        return false;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    protected boolean isPermittedChild(StyleElement child) {
        // Only xsl:merge-key elements are allowed as children.
        return child instanceof XSLMergeKey;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String selectAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            String value = atts.getValue(a);
            if (f.equals(StandardNames.SELECT)) {
                selectAtt = value;
            } else if (f.equals(StandardNames.NAME)) {
                sourceName = Whitespace.trim(value);
            } else if (f.equals("for-each-item") || f.equals("for-each")) {
                forEach = makeExpression(value);
            } else if (f.equals("sort-before-merge")) {
                String v = Whitespace.trim(value);
                checkAttributeValue(f, v, false, YES_NO);
                // Anything other than "yes" leaves sorting off, after checkAttributeValue has
                // reported a value that is not yes or no.
                sortBeforeMerge = "yes".equals(v);
            } else if (f.equals(StandardNames.STREAMABLE)) {
                checkAttributeValue(f, Whitespace.trim(value), false, YES_NO);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        // Select is required; its absence is reported and select becomes the empty sequence, so
        // later steps never see null.
        if (selectAtt == null) {
            reportAbsence("select");
            select = Literal.makeEmptySequence();
        } else {
            select = makeExpression(selectAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (!(getParent() instanceof XSLMerge)) {
            compileError("xsl:merge-source must be a child of xsl:merge", "XTSE0010");
        }
        select = typeCheck("select", select);
        // forEach stays null when the attribute is absent.
        forEach = typeCheck("for-each-item", forEach);
        int keys = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLMergeKey) {
                keys++;
            } else if (child.getNodeKind() == Type.TEXT && Whitespace.isWhite(child.getStringValueCS())) {
                // ignorable
            } else {
                compileError("xsl:merge-source may contain only xsl:merge-key elements", "XTSE0010");
            }
        }
        // A source needs at least one key, since its items are ordered by keys.
        if (keys == 0) {
            compileError("xsl:merge-source must have at least one xsl:merge-key child", "XTSE0010");
        }
    }

    /**
     * Count the xsl:merge-key children
     * @return the number of merge keys
     */

    public int getNumberOfKeys() {
        // Unlike validate, this counts merge keys only and ignores any other child; XSLMerge uses
        // it to compare the sources.
        int keys = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLMergeKey) {
                keys++;
            }
        }
        return keys;
    }

    /**
     * Compile this merge source
     * @param exec the executable
     * @param decl the containing declaration
     * @return the compiled merge source
     * @throws XPathException if compiling the keys fails
     */

    public MergeInstr.MergeSource compileMergeSource(Executable exec, Declaration decl) throws XPathException {
        SortKeyDefinition[] keys = makeSortKeys(decl);
        // A null result from makeSortKeys becomes an empty array, so MergeSource always gets a
        // non-null key array.
        if (keys == null) {
            keys = new SortKeyDefinition[0];
        }
        return new MergeInstr.MergeSource(sourceName, forEach, select, keys, sortBeforeMerge);
    }
}
