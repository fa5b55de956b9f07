package com.welromex.xslt3.style;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.pattern.UnionQNameTest;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;

/**
 * An xsl:catch element within xsl:try. Its errors attribute lists the error codes it catches, as
 * name tests separated by white space: "*", "prefix:*", "*:local" or a QName (an unprefixed name is
 * in no namespace); the default is "*". Its value is given by a select attribute or its content, in
 * which the variables err:code, err:description, err:value, err:module, err:line-number and
 * err:column-number describe the error. Variables declared in the xsl:try are not visible here.
 */

public class XSLCatch extends StyleElement {

    private Expression select = null;
    /**
     * With no errors attribute, every error code matches.
     */
    private QNameTest nameTest = AnyNodeTest.getInstance();

    /**
     * Compiled by its xsl:try parent, not as an instruction of its own.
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
    protected boolean seesAvuncularVariables() {
        // Returning false hides variables declared in the enclosing xsl:try from this element.
        return false;
    }

    @Override
    protected ItemType getReturnedItemType() {
        return getCommonChildItemType();
    }

    /**
     * Get the test that an error code must satisfy for this xsl:catch to handle the error
     * @return the name test made from the errors attribute
     */

    public QNameTest getNameTest() {
        return nameTest;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String selectAtt = null;
        String errorAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            if (f.equals(StandardNames.SELECT)) {
                selectAtt = atts.getValue(a);
            } else if (f.equals("errors")) {
                errorAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
        if (errorAtt != null) {
            nameTest = makeNameTest(errorAtt);
        }
    }

    private QNameTest makeNameTest(String errorAtt) throws XPathException {
        List<QNameTest> tests = new ArrayList<QNameTest>();
        StringTokenizer tokens = new StringTokenizer(errorAtt, " \t\n\r");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.equals("*")) {
                // A "*" token anywhere makes the whole test match everything. The remaining tokens
                // are neither parsed nor checked.
                return AnyNodeTest.getInstance();
            } else if (token.endsWith(":*") && !token.startsWith("Q{")) {
                String prefix = token.substring(0, token.length() - 2);
                String uri = getURIForPrefix(prefix, false);
                if (uri == null) {
                    undeclaredNamespaceError(prefix, "XTSE0280");
                    // After an undeclared prefix is reported, the empty URI stands in so that
                    // parsing can continue.
                    uri = "";
                }
                tests.add(new NamespaceTest(getNamePool(), Type.ELEMENT, uri));
            } else if (token.startsWith("*:")) {
                tests.add(new LocalNameTest(getNamePool(), Type.ELEMENT, token.substring(2)));
            } else {
                try {
                    StructuredQName name = StructuredQName.fromLexicalQName(token, false, true,
                            getConfiguration().getNameChecker(), this);
                    tests.add(new NameTest(Type.ELEMENT, name.getURI(), name.getLocalPart(), getNamePool()));
                } catch (XPathException err) {
                    // An invalid token is reported and dropped, and the other tokens still form
                    // the test.
                    compileError("Invalid error name " + token + " in xsl:catch/@errors", "XTSE0020");
                }
            }
        }
        // One token gives its test directly. An attribute that is empty or all white space gives a
        // union with no members.
        if (tests.size() == 1) {
            return tests.get(0);
        }
        return new UnionQNameTest(tests);
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (!(getParent() instanceof XSLTry)) {
            compileError("xsl:catch must be a child of xsl:try", "XTSE0010");
        }
        if (select != null && hasChildNodes()) {
            compileError("An xsl:catch element with a select attribute must be empty", "XTSE3150");
        }
        select = typeCheck("select", select);
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        if (select != null) {
            // select is returned unchanged. validate has already reported any content that appears
            // alongside it.
            return select;
        }
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        return content == null ? Literal.makeEmptySequence() : content;
    }
}
