package com.welromex.stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.NotFn;
import net.sf.saxon.functions.SystemFunctionCall;

/**
 * Utility methods for determining/enforcing streamability
 */
public class Streamability {

    // bit mask of the preceding, following, preceding-sibling and following-sibling axes
    public static final int sidewaysAxes = 3264;

    /**
     * Ask whether an expression selects any sideways axis steps
     */
    public static boolean selectsSideways(Expression e) {
        // Checks this node first, then every subexpression recursively, and stops at the first
        // sideways step found; a leaf with no sideways axis gives false.
        if (e instanceof AxisExpression) {
            byte axis = ((AxisExpression)e).getAxis();
            // Shift binds tighter than &, so this tests bit number "axis" of the sideways mask.
            if ((1<<axis & sidewaysAxes) != 0) return true;
        }
        Iterator<Expression> iter = e.iterateSubExpressions();
        while(iter.hasNext()) {
            Expression sub = iter.next();
            if (selectsSideways(sub)) return true;
        }
        return false;
    }

    /**
     * True for a child selection, or for a SlashExpression or ForEach whose controlling and
     * controlled parts are both incrementally consuming; anything else gives false. The reasons
     * list passed to isChildSelection is a fresh one and is discarded.
     */
    public static boolean isIncrementallyConsuming(Expression exp) {
        // use isChildSelection to determine whether child nodes can be selected directly
        if (isChildSelection(exp, false, new ArrayList<String>())) return true;

        if (exp instanceof SlashExpression) {
            if (isIncrementallyConsuming(((SlashExpression) exp).getControllingExpression()) &&
                    isIncrementallyConsuming(((SlashExpression) exp).getControlledExpression()))
                return true;
        } else if (exp instanceof ForEach) {
            // If it's not a selection then consume a for-each
            if (isIncrementallyConsuming(((ForEach) exp).getControllingExpression()) &&
                    isIncrementallyConsuming(((ForEach) exp).getControlledExpression()))
                return true;
        }
        return false;
    }


    /**
     * Function to test whether an expression is enabled for child streaming.
     * Answers true if the expression selects in a straight line from a single
     * downward step, which is what is doable in SAX because it follows
     * contiguous events.
     */
    public static boolean isChildSelection(Expression exp, boolean allowExtensions, List<String> reasons) {
        // axis 3 is the child axis
        if (exp instanceof AxisExpression && ((AxisExpression)exp).getAxis() == 3) return true;
        if (exp instanceof SlashExpression) {
            // A leading "." step is dropped, so "./x" is judged by its remaining steps alone.
            if (((SlashExpression)exp).getFirstStep() instanceof ContextItemExpression)
                return isChildSelection(((SlashExpression)exp).getRemainingSteps(), allowExtensions, reasons);
            else if (isChildSelection(((SlashExpression)exp).getFirstStep(), allowExtensions, reasons) &&
                     isChildSelection(((SlashExpression)exp).getRemainingSteps(), allowExtensions, reasons))
                return true;
        }
        if (exp instanceof FilterExpression) {
            FilterExpression fe = (FilterExpression)exp;
            // A filter whose own streamability for 3 comes back as 3 is rejected before its parts
            // are examined. Otherwise the base must be a child selection and the predicate must
            // report 0.
            if (exp.getStreamability(3,
                                     allowExtensions, reasons) == 3) return false;
            if (isChildSelection(fe.getControllingExpression(), allowExtensions, reasons) &&
                fe.getControlledExpression().getStreamability(3,
                        allowExtensions, reasons) == 0)
                return true;
        }
        // Taking the first item of a child selection is still a child selection.
        if (exp instanceof FirstItemExpression) {
            FirstItemExpression fe = (FirstItemExpression)exp;
            if (isChildSelection(fe.getBaseExpression(), allowExtensions, reasons))
                return true;
        }

        // Only operands 0 and 1 are examined, and both must qualify.
        if (exp instanceof VennExpression) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            if (isChildSelection(operands[0], allowExtensions, reasons) &&
                    isChildSelection(operands[1], allowExtensions, reasons))
                return true;
        }

        // Other axes and other expression kinds are not child selections.
        return false;
    }

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression quant) {
        Expression select = quant.getSequence();
        Expression test = quant.getAction().copy();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            // operator 32 is "some"
            if (quant.getOperator() == 32) {
                BooleanFn fn = (BooleanFn) SystemFunctionCall.makeSystemFunction("boolean", new Expression[]{test});
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunctionCall.makeSystemFunction("exists", new Expression[]{fe});
            } else {
                NotFn fn = (NotFn) SystemFunctionCall.makeSystemFunction("not", new Expression[]{test});
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunctionCall.makeSystemFunction("empty", new Expression[]{fe});
            }
        } else {
            return null;
        }
    }

    /**
     * Rewrites "for $x in S return E($x)" as S/E(.), or returns null under the same condition as
     * the quantified rewrite.
     */
    public static Expression rewriteForExpressionAsMappingExpression(ForExpression forEx) {
        Expression select = forEx.getSequence();
        Expression step = forEx.getAction().copy();
        step = replaceVariableReferenceByDot(step, forEx);
        if (step != null) {
            return new SlashExpression(select, step);
        } else {
            return null;
        }
    }

    /**
     * Replaces references to the binding with "." in place and returns the same expression.
     * Returns null if the binding is used in a subexpression evaluated with a different focus,
     * because "." there would denote a different item.
     */
    private static Expression replaceVariableReferenceByDot(Expression test, final Binding binding) {
        Iterator<SubExpressionInfo> sub = test.iterateSubExpressionInfo();
        while (sub.hasNext()) {
            SubExpressionInfo info = sub.next();
            if (!info.hasSameFocus && ExpressionTool.dependsOnVariable(info.expression, new Binding[]{binding})) {
                // binding used in higher focus
                return null;
            } else if (info.expression instanceof LocalVariableReference &&
                    ((LocalVariableReference) info.expression).getBinding() == binding) {
                test.replaceSubExpression(info.expression, new ContextItemExpression());
            } else {
                replaceVariableReferenceByDot(info.expression, binding);
            }
        }
        return test;
    }

}
