package com.welromex.xslt3.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The compiled form of xsl:break, less its result: the value of the break (its select attribute or
 * content) is compiled as a separate instruction placed before this one. Evaluating the instruction
 * marks the major context of the enclosing xsl:iterate with a tail call of a function named
 * {@link #SAXON_BREAK}; the loop (and the streamed forms of it) read that mark after each item and
 * stop.
 */

public class BreakInstr extends Instruction {

    /**
     * The name that marks a request to leave the innermost xsl:iterate.
     */
    public static final StructuredQName SAXON_BREAK =
            new StructuredQName("saxon", NamespaceConstant.SAXON, "break");

    /**
     * One shared function object serves as the mark. It carries no body that is run, and isBreak()
     * recognises it by name.
     */
    private static final UserFunction BREAK_FUNCTION = new UserFunction();

    static {
        BREAK_FUNCTION.setFunctionName(SAXON_BREAK);
    }

    /**
     * The mark takes no arguments. One empty array serves every break.
     */
    private static final Sequence[] NO_VALUES = new Sequence[0];

    /**
     * Ask whether a tail-call function read from a context is the break mark
     * @param fn the function returned by getTailCallFunction(), possibly null
     * @return true if it marks an xsl:break
     */

    public static boolean isBreak(UserFunction fn) {
        // Compared by name, so any function carrying SAXON_BREAK counts as a break, not only
        // BREAK_FUNCTION.
        return fn != null && SAXON_BREAK.equals(fn.getFunctionName());
    }

    @Override
    public int getInstructionNameCode() {
        return StandardNames.XSL_BREAK;
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return ErrorType.getInstance();
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.EMPTY;
    }

    /**
     * The instruction acts on the loop, not on its result: it declares a side effect so that no
     * rewrite moves it out of its place in the body.
     */
    @Override
    public int computeDependencies() {
        return StaticProperty.HAS_SIDE_EFFECTS;
    }

    @Override
    public int computeSpecialProperties() {
        return 0;
    }

    @Override
    public boolean createsNewNodes() {
        return false;
    }

    @Override
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        return this;
    }

    @Override
    public Expression copy() {
        // The instruction holds no state, so a fresh instance is a complete copy.
        return new BreakInstr();
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        XPathContext c = context;
        // Minor contexts made inside the loop body are skipped. The mark goes on the nearest major
        // context up the caller chain, which the enclosing xsl:iterate reads.
        while (!(c instanceof XPathContextMajor)) {
            c = c.getCaller();
        }
        ((XPathContextMajor) c).requestTailCall(BREAK_FUNCTION, NO_VALUES);
        // No tail call is returned here: the mark stays in the context for the loop to pick up.
        return null;
    }

    @Override
    public void explain(ExpressionPresenter out) {
        out.startElement("break");
        out.endElement();
    }
}
