package com.welromex.stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.welromex.stream.adjunct.ForEachAdjunct;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.SubExpressionInfo;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Template;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.NotFn;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternSponsor;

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
        if (exp instanceof AxisExpression && ((AxisExpression)exp).getAxis() == AxisInfo.CHILD) return true;
        if (exp instanceof SlashExpression) {
            // A leading "." step (possibly with a type check, "(. treat as node())") is dropped, so
            // "./x" is judged by its remaining steps alone.
            Expression first = ((SlashExpression)exp).getFirstStep();
            if (first instanceof ItemChecker) {
                first = ((ItemChecker)first).getBaseExpression();
            }
            if (first instanceof ContextItemExpression)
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
            if (getStreamability(exp, 3,
                                     allowExtensions, reasons) == 3) return false;
            if (isChildSelection(fe.getControllingExpression(), allowExtensions, reasons) &&
                getStreamability(fe.getControlledExpression(), 3,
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

    /**
     * Motion class of an expression that reads nothing of the streamed input below the context node
     */
    public static final int MOTIONLESS = 0;

    /**
     * Motion class of an expression that reads the subtree of the context node once, in document
     * order, as the W3C streamability rules allow
     */
    public static final int CONSUMING = 1;

    /**
     * Motion class of an expression that reads the subtree of the context node once, in a way that
     * only the streamability extensions allow
     */
    public static final int CONSUMING_BY_EXTENSION = 2;

    /**
     * Motion class of an expression that cannot be evaluated in one pass over the streamed input
     */
    public static final int FREE_RANGING = 3;

    /**
     * Determine the streamability (motion class) of an expression whose context item is a streamed
     * node.
     *
     * @param exp             the expression to be tested
     * @param context         the syntactic context in which the expression occurs: 0 where the
     *                        value is only inspected, other values where its nodes are used further
     *                        (3: as the start of further navigation)
     * @param allowExtensions true if streamability extensions are allowed
     * @param reasons         a list to which the reasons are added when the expression is not
     *                        streamable
     * @return MOTIONLESS (0), CONSUMING (1), CONSUMING_BY_EXTENSION (2) or FREE_RANGING (3)
     */
    public static int getStreamability(Expression exp, int context, boolean allowExtensions, List<String> reasons) {
        if (!ExpressionTool.dependsOnFocus(exp)) {
            return MOTIONLESS;
        }
        if (selectsSideways(exp)) {
            reasons.add("The expression {" + exp + "} uses a preceding or following axis");
            return FREE_RANGING;
        }
        if (exp instanceof ForEach || exp instanceof SlashExpression) {
            return ForEachAdjunct.getStreamability((ContextSwitchingExpression) exp, context, allowExtensions, reasons);
        }
        if (exp instanceof FilterExpression) {
            FilterExpression fe = (FilterExpression) exp;
            if (getStreamability(fe.getControlledExpression(), 0, allowExtensions, reasons) != MOTIONLESS) {
                reasons.add("The predicate of {" + exp + "} reads the streamed input");
                return FREE_RANGING;
            }
            return getStreamability(fe.getControllingExpression(), context, allowExtensions, reasons);
        }
        if (exp instanceof AxisExpression) {
            switch (((AxisExpression) exp).getAxis()) {
                case AxisInfo.CHILD:
                case AxisInfo.DESCENDANT:
                case AxisInfo.DESCENDANT_OR_SELF:
                    return CONSUMING;
                default:
                    return MOTIONLESS;
            }
        }
        if (!ExpressionInverter.consumesStream(exp)) {
            return MOTIONLESS;
        }
        if (ExpressionInverter.isUpwardsExpression(exp)) {
            reasons.add("The expression {" + exp + "} navigates upwards from the context node and then downwards");
            return FREE_RANGING;
        }
        // at most one operand with the same focus may read the stream
        Expression consumer = null;
        Iterator<SubExpressionInfo> iter = exp.iterateSubExpressionInfo();
        while (iter.hasNext()) {
            SubExpressionInfo info = iter.next();
            if (info.hasSameFocus && ExpressionInverter.consumesStream(info.expression)) {
                if (consumer != null) {
                    reasons.add("More than one operand of {" + exp + "} reads the streamed input");
                    return FREE_RANGING;
                }
                consumer = info.expression;
            }
        }
        if (consumer == null) {
            return CONSUMING;
        }
        int s = getStreamability(consumer, context, allowExtensions, reasons);
        return s == MOTIONLESS ? CONSUMING : s;
    }

    /**
     * Ask whether an expression is a path that finds an inherited attribute: a path whose first step
     * goes up the ancestor or ancestor-or-self axis and whose last step is on the attribute axis,
     * for example (ancestor-or-self::*[@xml:lang])[last()]/@xml:lang
     *
     * @param exp the expression
     * @return true if it is such a path
     */
    public static boolean isInheritedAttributePath(Expression exp) {
        if (!(exp instanceof SlashExpression)) {
            return false;
        }
        Expression last = ((SlashExpression) exp).getLastStep();
        if (!(last instanceof AxisExpression) || ((AxisExpression) last).getAxis() != AxisInfo.ATTRIBUTE) {
            return false;
        }
        Expression first = ((SlashExpression) exp).getFirstStep();
        while (true) {
            if (first instanceof FilterExpression) {
                first = ((FilterExpression) first).getControllingExpression();
            } else if (first instanceof FirstItemExpression) {
                first = ((FirstItemExpression) first).getBaseExpression();
            } else if (first instanceof LastItemExpression) {
                first = ((LastItemExpression) first).getBaseExpression();
            } else {
                break;
            }
        }
        if (!(first instanceof AxisExpression)) {
            return false;
        }
        byte axis = ((AxisExpression) first).getAxis();
        return axis == AxisInfo.ANCESTOR || axis == AxisInfo.ANCESTOR_OR_SELF;
    }

    /**
     * Ask whether a pattern is motionless: the engine's answer, which takes no account of
     * predicates, and no predicate reads the content of the node, which has not been seen when it
     * is matched at its start tag
     *
     * @param pattern         the pattern
     * @param allowExtensions true if streamability extensions are allowed
     * @return true if the pattern is motionless
     */
    public static boolean isMotionless(Pattern pattern, boolean allowExtensions) {
        for (Iterator<Expression> iter = pattern.iterateSubExpressions(); iter.hasNext(); ) {
            Expression e = iter.next();
            if (e instanceof PatternSponsor ? !isMotionless(((PatternSponsor) e).getPattern(), allowExtensions) :
                    ExpressionInverter.consumesStream(e)) {
                return false;
            }
        }
        return pattern.isMotionless(allowExtensions);
    }

    /**
     * Ask whether a template rule can be streamed: its match pattern is motionless, and its body
     * returns no streamed node, does not call last(), and reads the streamed input at most once,
     * in document order
     *
     * @param template        the template rule
     * @param allowExtensions true if streamability extensions are allowed
     * @param reasons         a list to which the reasons are added if it is not streamable; may be
     *                        null
     * @return true if the template rule is streamable
     */
    public static boolean isActuallyStreamable(Template template, boolean allowExtensions, List<String> reasons) {
        if (reasons == null) {
            reasons = new ArrayList<String>();
        }
        boolean streamable = true;
        Pattern pattern = template.getMatchPattern();
        if (pattern != null && !isMotionless(pattern, allowExtensions)) {
            reasons.add("The match pattern " + pattern + " is not motionless");
            streamable = false;
        }
        Expression body = template.getBody();
        if (ExpressionInverter.returnsStreamedNode(body)) {
            reasons.add("The template body returns nodes from the streamed input document");
            streamable = false;
        }
        if ((body.getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0) {
            reasons.add("The template body calls last()");
            streamable = false;
        }
        int s = getStreamability(body, 0, allowExtensions, reasons);
        if (s == FREE_RANGING) {
            streamable = false;
        } else if (s == CONSUMING_BY_EXTENSION && !allowExtensions) {
            reasons.add("The template body is streamable only with the streamability extensions");
            streamable = false;
        }
        return streamable;
    }

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression quant) {
        Expression select = quant.getSequence();
        Expression test = quant.getAction().copy();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            if (quant.getOperator() == Token.SOME) {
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
                if (replaceVariableReferenceByDot(info.expression, binding) == null) {
                    return null;
                }
            }
        }
        return test;
    }

}
