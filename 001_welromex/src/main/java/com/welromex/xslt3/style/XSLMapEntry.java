package com.welromex.xslt3.style;

import com.welromex.functions.map.MapType;
import com.welromex.xslt3.instruct.MapEntryInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * An xsl:map-entry element: constructs a map with one entry. The key attribute gives the key, a
 * single atomic value; the select attribute or the content gives the value.
 */

public class XSLMapEntry extends StyleElement {

    private Expression key = null;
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
        return MapType.ANY_MAP_TYPE;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String keyAtt = null;
        String selectAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            if (f.equals("key")) {
                keyAtt = atts.getValue(a);
            } else if (f.equals(StandardNames.SELECT)) {
                selectAtt = atts.getValue(a);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        // The key is required; its absence is reported and key becomes the empty sequence so later
        // steps never see null.
        if (keyAtt == null) {
            reportAbsence("key");
            key = Literal.makeEmptySequence();
        } else {
            key = makeExpression(keyAtt);
        }
        // Select is optional; left null, the value comes from the content instead.
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        // Select and content are exclusive: a select attribute with any child node, whitespace
        // text included, is an error.
        if (select != null && hasChildNodes()) {
            compileError("An xsl:map-entry element with a select attribute must be empty", "XTSE3280");
        }
        key = typeCheck("key", key);
        select = typeCheck("select", select);
        // The key must be exactly one atomic value, reported as XPTY0004; the failure goes to
        // compileError rather than being thrown.
        RoleLocator role = new RoleLocator(RoleLocator.INSTRUCTION, "xsl:map-entry/key", 0);
        role.setErrorCode("XPTY0004");
        try {
            key = TypeChecker.staticTypeCheck(key, SequenceType.SINGLE_ATOMIC, false, role, makeExpressionVisitor());
        } catch (XPathException err) {
            compileError(err);
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        // Select takes priority; validate has already reported a select attribute together with
        // content.
        Expression value = select;
        if (value == null) {
            value = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
            // Empty content gives an entry whose value is the empty sequence.
            if (value == null) {
                value = Literal.makeEmptySequence();
            }
        }
        return new MapEntryInstr(key, value);
    }
}
