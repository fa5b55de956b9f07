package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.AssertInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * An xsl:assert element: test (required) is a condition; if it is false, a dynamic error is raised
 * with the message given by select or the content, and the code given by error-code (an attribute
 * value template yielding a QName), by default XTMM9001.
 */

public class XSLAssert extends StyleElement {

    private Expression test = null;
    private Expression select = null;
    private Expression errorCode = null;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String testAtt = null;
        String selectAtt = null;
        String errorCodeAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            if (f.equals(StandardNames.TEST)) {
                testAtt = atts.getValue(a);
            } else if (f.equals(StandardNames.SELECT)) {
                selectAtt = atts.getValue(a);
            } else if (f.equals("error-code")) {
                errorCodeAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        if (testAtt == null) {
            reportAbsence("test");
            // After the missing test is reported, true stands in for it, so this assertion never
            // fails at run time.
            test = Literal.makeLiteral(BooleanValue.TRUE);
        } else {
            test = makeExpression(testAtt);
        }
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
        if (errorCodeAtt != null) {
            // The error code is an attribute value template evaluated at run time. The namespace
            // context passed below is what resolves its prefix.
            errorCode = makeAttributeValueTemplate(errorCodeAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (select != null && hasChildNodes()) {
            compileError("An xsl:assert element with a select attribute must be empty", "XTSE3460");
        }
        test = typeCheck("test", test);
        select = typeCheck("select", select);
        errorCode = typeCheck("error-code", errorCode);
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression message = select;
        if (message == null) {
            message = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
            if (message == null) {
                // With neither select nor content, the message is the empty sequence.
                message = Literal.makeEmptySequence();
            }
        }
        return new AssertInstr(test, message, errorCode, makeNamespaceContext());
    }
}
