package com.welromex.xslt3.style;

import com.welromex.xslt3.instruct.AccumulatorRule;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.Declaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * An xsl:accumulator-rule element: when a node matches the pattern (match), the accumulator takes
 * the value of the select (or new-value) expression, in which $value is the current value of the
 * accumulator. The rule applies on reaching the node (phase="start", the default) or after its
 * descendants (phase="end", also written post-descent="yes").
 */

public class XSLAccumulatorRule extends StyleElement {

    private Pattern match = null;
    private Expression select = null;
    private boolean postDescent = false;

    @Override
    public boolean isInstruction() {
        return false;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        String matchAtt = null;
        String selectAtt = null;
        for (int a = 0; a < atts.getLength(); a++) {
            String f = atts.getQName(a);
            String value = atts.getValue(a);
            if (f.equals(StandardNames.MATCH)) {
                matchAtt = value;
            } else if (f.equals(StandardNames.SELECT) || f.equals(StandardNames.NEW_VALUE)) {
                // select and new-value are synonyms. When both are present the error is reported
                // and the value read last is kept.
                if (selectAtt != null) {
                    compileError("xsl:accumulator-rule must not have both select and new-value attributes", "XTSE0010");
                }
                selectAtt = value;
            } else if (f.equals(StandardNames.PHASE)) {
                String v = Whitespace.trim(value);
                checkAttributeValue(f, v, false, new String[]{"end", "start"});
                // Any value other than "end" means start. phase and post-descent both set the same
                // flag, so when both are given, the attribute read last wins.
                postDescent = "end".equals(v);
            } else if (f.equals(StandardNames.POST_DESCENT)) {
                String v = Whitespace.trim(value);
                checkAttributeValue(f, v, false, YES_NO);
                postDescent = "yes".equals(v);
            } else {
                checkUnknownAttribute(atts.getNodeName(a));
            }
        }
        if (matchAtt == null) {
            reportAbsence("match");
        } else {
            // match stays null when the attribute is absent, and XSLAccumulator skips a rule whose
            // match is null.
            match = makePattern(matchAtt);
        }
        if (selectAtt != null) {
            select = makeExpression(selectAtt);
        }
    }

    @Override
    public void validate(Declaration decl) throws XPathException {
        if (!(getParent() instanceof XSLAccumulator)) {
            compileError("xsl:accumulator-rule must be a child of xsl:accumulator", "XTSE0010");
        }
        if (select != null && hasChildNodes()) {
            compileError("An xsl:accumulator-rule element with a select attribute must be empty", "XTSE3300");
        }
        match = typeCheck("match", match);
        select = typeCheck("select", select);
    }

    public Pattern getMatch() {
        return match;
    }

    /**
     * Compile the rule
     * @param exec the executable
     * @param decl the declaration of the accumulator
     * @param slotManager the stack frame of the accumulator, slot 0 holding $value
     * @param type the declared type of the accumulator, or null
     * @return the compiled rule
     * @throws XPathException if compiling the new value fails
     */

    public AccumulatorRule compileRule(Executable exec, Declaration decl, SlotManager slotManager, SequenceType type)
            throws XPathException {
        // select takes precedence. Content is compiled only when there is no select; validate
        // reports an element that has both.
        Expression newValue = select;
        if (newValue == null) {
            newValue = compileSequenceConstructor(exec, decl, iterateAxis(AxisInfo.CHILD), false);
            if (newValue == null) {
                // A rule with neither select nor content sets the accumulator to the empty
                // sequence.
                newValue = Literal.makeEmptySequence();
            }
        }
        newValue.setContainer(this);
        // The rule's value is checked against the accumulator's declared type with the same code,
        // XTTE3400, that the initial value uses.
        if (type != null) {
            RoleLocator role = new RoleLocator(RoleLocator.INSTRUCTION, "xsl:accumulator-rule", 0);
            role.setErrorCode("XTTE3400");
            try {
                newValue = TypeChecker.staticTypeCheck(newValue, type, false, role, makeExpressionVisitor());
            } catch (XPathException err) {
                compileError(err);
            }
        }
        // Every rule receives the accumulator's frame, so $value is always read from slot 0.
        return new AccumulatorRule(newValue, slotManager, postDescent);
    }
}
