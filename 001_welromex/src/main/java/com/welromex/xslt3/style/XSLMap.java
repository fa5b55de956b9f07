package com.welromex.xslt3.style;

import com.welromex.functions.map.MapType;
import com.welromex.xslt3.instruct.MapInstr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * An xsl:map element: constructs one map from the maps delivered by its content.
 */

public class XSLMap extends StyleElement {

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
        // The static result type is any map, whatever the content holds.
        return MapType.ANY_MAP_TYPE;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        for (int a = 0; a < atts.getLength(); a++) {
            // The element takes no attributes of its own; each one present is handed to
            // checkUnknownAttribute.
            checkUnknownAttribute(atts.getNodeName(a));
        }
    }

    @Override
    public Expression compile(Executable exec, Declaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
        // Empty content becomes the empty sequence, so the type check never gets null.
        if (content == null) {
            content = Literal.makeEmptySequence();
        }
        // Every item of the content must be a map, with XTTE3375 if not; zero or more items are
        // allowed, so empty content passes.
        RoleLocator role = new RoleLocator(RoleLocator.INSTRUCTION, "xsl:map/sequence constructor", 0);
        role.setErrorCode("XTTE3375");
        content = TypeChecker.staticTypeCheck(content,
                SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE),
                false, role, makeExpressionVisitor());
        return new MapInstr(content);
    }
}
