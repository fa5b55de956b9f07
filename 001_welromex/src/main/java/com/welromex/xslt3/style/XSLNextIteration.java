package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.NextIteration;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLFallback;
import net.sf.saxon.style.XSLLocalParam;
import net.sf.saxon.style.XSLWithParam;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:next-iteration element: starts the next iteration of the enclosing xsl:iterate, with new
 * values for the loop parameters named by its xsl:with-param children. Parameters not named keep
 * their values. It must be in a tail position of the body of the xsl:iterate.
 */

public class XSLNextIteration extends StyleElement {

    /**
     * Set in validate; null when no enclosing xsl:iterate was found, in which case postValidate
     * and compile skip the parameter checks.
     */
    private XSLIterate iterate;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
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
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLWithParam) {
                // Tunnel parameters are not allowed here.
                if (((XSLWithParam) child).isTunnelParam()) {
                    ((XSLWithParam) child).compileError("A parameter of xsl:next-iteration cannot be a tunnel parameter", "XTSE0020");
                }
            } else if (child instanceof XSLFallback) {
                // allowed
            } else if (child.getNodeKind() == Type.TEXT) {
                // Whitespace text is allowed; any other character data is an error.
                if (!Whitespace.isWhite(child.getStringValueCS())) {
                    compileError("No character data is allowed within xsl:next-iteration", "XTSE0010");
                }
            } else {
                compileError("Child element " + child.getDisplayName() +
                        " is not allowed within xsl:next-iteration", "XTSE0010");
            }
        }
        iterate = XSLBreak.findIterate(this);
    }

    /**
     * Once the with-param children are checked, check each against the declared type of the loop
     * parameter it sets; a name that the loop does not declare is an error.
     */
    @Override
    public void postValidate() throws XPathException {
        if (iterate == null) {
            return;
        }
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSLWithParam) {
                XSLWithParam wp = (XSLWithParam) child;
                XSLLocalParam param = iterate.getParam(wp.getVariableQName());
                // Every parameter passed must be one the loop declares; XTSE3130 if not.
                if (param == null) {
                    wp.compileError("Parameter " + wp.getVariableQName().getDisplayName() +
                            " is not declared in the containing xsl:iterate", "XTSE3130");
                } else {
                    // The value must fit the type declared on the loop's xsl:param.
                    wp.checkAgainstRequiredType(param.getRequiredType());
                }
            }
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        NextIteration next = new NextIteration();
        WithParam[] params = getWithParamInstructions(exec, decl, false, next);
        if (iterate != null) {
            for (WithParam wp : params) {
                XSLLocalParam param = iterate.getParam(wp.getVariableQName());
                // A parameter with no matching declaration keeps its own slot; postValidate has
                // already reported it.
                if (param != null) {
                    // The value goes to the slot of the loop's xsl:param of the same name, so both
                    // refer to one variable.
                    wp.setSlotNumber(param.getSlotNumber());
                }
            }
        }
        next.setParameters(params);
        return next;
    }
}
