package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.IterateInstr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.LocalParamBlock;
import net.sf.saxon.expr.instruct.LocalParamSetter;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLLocalParam;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.type.ItemType;

/**
 * An xsl:iterate element in the stylesheet: xsl:param children first (the loop parameters), then an
 * optional xsl:on-completion, then the sequence constructor evaluated for each item of the select
 * expression.
 */

public class XSLIterate extends StyleElement {

    /**
     * Set by prepareAttributes; when the attribute is missing the absence is reported and this
     * becomes the empty sequence, so validate and compile never see null.
     */
    private Expression select = null;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean isPermittedChild(StyleElement child) {
        // Only the element kinds allowed here besides instructions; their order and count are
        // checked in validate.
        return child instanceof XSLLocalParam || child instanceof XSLOnCompletion;
    }

    @Override
    protected ItemType getReturnedItemType() {
        return getCommonChildItemType();
    }

    /**
     * The body is evaluated once per item, so nothing in it is a tail call of the template.
     */
    @Override
    protected boolean markTailCalls() {
        return false;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected boolean mayContainParam(String attName) {
        // Every attribute name is accepted here, whatever its value.
        return true;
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
        if (selectAtt == null) {
            reportAbsence("select");
            select = Literal.makeEmptySequence();
        } else {
            select = makeExpression(selectAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        select = typeCheck("select", select);
        // xsl:param children come first (their order and names are checked by xsl:param itself); at
        // most one xsl:on-completion follows them, before the instructions of the body
        boolean instructionFound = false;
        boolean onCompletionFound = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLLocalParam) {
                // Loop parameters take their first values from their own declarations, so a
                // required one is rejected.
                if (((XSLLocalParam) child).isRequiredParam()) {
                    ((XSLLocalParam) child).compileError("A parameter of xsl:iterate cannot be required", "XTSE0020");
                }
            } else if (child instanceof XSLOnCompletion) {
                // Reported on the second and each later xsl:on-completion.
                if (onCompletionFound) {
                    ((XSLOnCompletion) child).compileError("xsl:iterate must have at most one xsl:on-completion child", "XTSE0010");
                }
                // An xsl:on-completion after any instruction is an error, even when it is the
                // first one.
                if (instructionFound) {
                    ((XSLOnCompletion) child).compileError(
                            "xsl:on-completion must come before the other instructions of xsl:iterate", "XTSE0010");
                }
                onCompletionFound = true;
            } else if (child instanceof StyleElement) {
                // Only element children count as instructions, so text between the parameters and
                // xsl:on-completion does not set this.
                instructionFound = true;
            }
        }
    }

    /**
     * Get the xsl:param child that declares a loop parameter
     * @param name the parameter name
     * @return the xsl:param element, or null if the loop has no parameter of this name
     */

    public XSLLocalParam getParam(StructuredQName name) {
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            // Children that are not xsl:param are skipped; the first matching parameter in
            // document order is returned.
            if (child instanceof XSLLocalParam && name.equals(((XSLLocalParam) child).getVariableQName())) {
                return (XSLLocalParam) child;
            }
        }
        return null;
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        List<LocalParamSetter> setters = new ArrayList<LocalParamSetter>();
        Expression onCompletion = null;
        List<NodeInfo> body = new ArrayList<NodeInfo>();
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLLocalParam) {
                Expression setter = ((XSLLocalParam) child).compile(exec, decl);
                // Only results that are LocalParamSetter go into the block; any other result of
                // compiling a parameter is not kept.
                if (setter instanceof LocalParamSetter) {
                    setters.add((LocalParamSetter) setter);
                }
            } else if (child instanceof XSLOnCompletion) {
                // With more than one xsl:on-completion the last one compiled is kept; validate has
                // already reported that case.
                onCompletion = ((XSLOnCompletion) child).compile(exec, decl);
            } else {
                // Everything else, text nodes included, goes to the body, so parameters and
                // xsl:on-completion never reach the sequence constructor.
                body.add(child);
            }
        }
        // With no parameters an empty sequence is used in place of an empty block.
        Expression initially = setters.isEmpty() ?
                Literal.makeEmptySequence() :
                new LocalParamBlock(setters.toArray(new LocalParamSetter[setters.size()]));
        Expression action = compileSequenceConstructor(exec, decl, new ListIterator<NodeInfo>(body), false);
        // An empty body yields an empty sequence, so IterateInstr never gets a null action.
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        if (onCompletion == null) {
            onCompletion = Literal.makeEmptySequence();
        }
        try {
            // A failure while simplifying is passed to compileError rather than thrown from here.
            action = makeExpressionVisitor().simplify(action);
        } catch (XPathException err) {
            compileError(err);
        }
        return new IterateInstr(select, initially, action, onCompletion);
    }
}
