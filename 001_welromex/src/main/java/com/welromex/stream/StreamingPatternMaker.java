package com.welromex.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.ExceptPattern;
import net.sf.saxon.pattern.IntersectPattern;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.PatternWithPredicate;
import net.sf.saxon.pattern.SimplePositionalPattern;
import net.sf.saxon.pattern.UnionPattern;
import net.sf.saxon.trans.XPathException;

public class StreamingPatternMaker {

    /**
     * Returns null on failure. A generic reason is added only when the conversion gave none, so a
     * specific reason is never buried. On success, the pattern records the expression's text.
     */
    public static Pattern makeStreamingPattern(Expression expression, Configuration config, List<String> reasonForFailure) {
        Pattern result = toStreamingPattern(expression, config, reasonForFailure);
        if (result == null) {
            if (reasonForFailure.isEmpty()) {
                reasonForFailure.add("Cannot convert the " + expression.getExpressionName() +
                                     " expression to a streamed selection");
            }
            return null;
        }
        result.setOriginalText(expression.toString());
        return result;
    }

    /**
     * Convert a downward selection relative to the context node into a pattern that matches the
     * selected nodes beneath an anchor node (the context node, matched by an AnchorPattern): for
     * example child::a/descendant::b becomes a b element having an ancestor that is an a element
     * whose parent is the anchor.
     *
     * @return the pattern, or null if the expression is not such a selection
     */
    private static Pattern toStreamingPattern(Expression exp, Configuration config, List<String> reasons) {
        if (exp instanceof ContextItemExpression) {
            return new AnchorPattern();
        }
        if (exp instanceof ItemChecker) {
            return toStreamingPattern(((ItemChecker) exp).getBaseExpression(), config, reasons);
        }
        if (exp instanceof DocumentSorter) {
            return toStreamingPattern(((DocumentSorter) exp).getBaseExpression(), config, reasons);
        }
        if (exp instanceof RootExpression) {
            return localPattern(exp, config, reasons);
        }
        if (exp instanceof VennExpression) {
            Expression[] operands = ((VennExpression) exp).getOperands();
            Pattern p0 = toStreamingPattern(operands[0], config, reasons);
            Pattern p1 = toStreamingPattern(operands[1], config, reasons);
            if (p0 == null || p1 == null) {
                return null;
            }
            switch (((VennExpression) exp).getOperator()) {
                case Token.UNION:
                    return new UnionPattern(p0, p1);
                case Token.INTERSECT:
                    return new IntersectPattern(p0, p1);
                default:
                    return new ExceptPattern(p0, p1);
            }
        }
        if (exp instanceof SlashExpression) {
            SlashExpression path = (SlashExpression) exp;
            Expression head = path.getLeadingSteps();
            Expression tail = path.getLastStep();
            Pattern tailPattern = localPattern(tail, config, reasons);
            if (tailPattern == null) {
                return null;
            }
            byte axis = upwardsAxis(tail, reasons);
            if (axis < 0) {
                return null;
            }
            // head/descendant-or-self::node()/tail: the tail node has an ancestor matching head
            if (axis == AxisInfo.PARENT && head instanceof SlashExpression) {
                Expression mid = ((SlashExpression) head).getLastStep();
                if (mid instanceof AxisExpression &&
                        ((AxisExpression) mid).getAxis() == AxisInfo.DESCENDANT_OR_SELF &&
                        (((AxisExpression) mid).getNodeTest() == null ||
                                ((AxisExpression) mid).getNodeTest() instanceof AnyNodeTest)) {
                    axis = AxisInfo.ANCESTOR;
                    head = ((SlashExpression) head).getLeadingSteps();
                }
            }
            Pattern headPattern = toStreamingPattern(head, config, reasons);
            if (headPattern == null) {
                return null;
            }
            return qualify(tailPattern, headPattern, axis);
        }
        if (exp instanceof FilterExpression) {
            FilterExpression filter = (FilterExpression) exp;
            Expression predicate = filter.getFilter();
            // the predicate is evaluated when the start tag is seen, so it may not read the content
            if (ExpressionInverter.consumesStream(predicate)) {
                reasons.add("The predicate [" + predicate + "] reads the content of the selected node");
                return null;
            }
            Expression base = filter.getControllingExpression();
            if (!(base instanceof AxisExpression)) {
                // a filter over a path: the path is matched beneath the anchor, the predicate on the node
                if (filter.isPositional(config.getTypeHierarchy())) {
                    reasons.add("A positional predicate [" + predicate + "] can only be applied to a single step");
                    return null;
                }
                Pattern basePattern = toStreamingPattern(base, config, reasons);
                if (basePattern == null) {
                    return null;
                }
                return new IntersectPattern(basePattern,
                        new PatternWithPredicate(new ItemTypePattern(AnyNodeTest.getInstance()), predicate));
            }
        }
        if (exp instanceof AxisExpression || exp instanceof FilterExpression ||
                exp instanceof FirstItemExpression || exp instanceof SubscriptExpression) {
            Pattern local = localPattern(exp, config, reasons);
            if (local == null) {
                return null;
            }
            byte axis = upwardsAxis(exp, reasons);
            if (axis < 0) {
                return null;
            }
            return qualify(local, new AnchorPattern(), axis);
        }
        return null;
    }

    private static Pattern qualify(Pattern local, Pattern upper, byte axis) {
        if (axis == AxisInfo.SELF) {
            return new IntersectPattern(local, upper);
        } else {
            return new AncestorQualifiedPattern(local, upper, axis);
        }
    }

    /**
     * The pattern that a node selected by a single step must match, ignoring where it is
     */
    private static Pattern localPattern(Expression step, Configuration config, List<String> reasons) {
        if (step instanceof SubscriptExpression &&
                stepOf(((SubscriptExpression) step).getBaseExpression()) instanceof AxisExpression) {
            // step[N]: the node that is the Nth of its siblings matching the step's node test
            NodeTest test = ((AxisExpression) stepOf(((SubscriptExpression) step).getBaseExpression())).getNodeTest();
            return new SimplePositionalPattern(test == null ? AnyNodeTest.getInstance() : test,
                    ((SubscriptExpression) step).getSubscriptExpression(), Token.FEQ);
        }
        try {
            return step.toPattern(config, true);
        } catch (XPathException e) {
            reasons.add(e.getMessage());
            return null;
        }
    }

    /**
     * A single step, written as ./step or (. treat as node())/step, is the step itself
     */
    private static Expression stepOf(Expression exp) {
        if (exp instanceof SlashExpression) {
            Expression head = ((SlashExpression) exp).getLeadingSteps();
            if (head instanceof ItemChecker) {
                head = ((ItemChecker) head).getBaseExpression();
            }
            if (head instanceof ContextItemExpression) {
                return ((SlashExpression) exp).getLastStep();
            }
        }
        return exp;
    }

    /**
     * The axis leading from a node selected by a step back to the step's context node: parent for
     * a child or attribute step, ancestor for a descendant step, and so on. A step that does not
     * select downwards gives -1.
     */
    private static byte upwardsAxis(Expression step, List<String> reasons) {
        byte axis;
        if (step instanceof SubscriptExpression) {
            step = stepOf(((SubscriptExpression) step).getBaseExpression());
        } else if (step instanceof FirstItemExpression) {
            step = stepOf(((FirstItemExpression) step).getBaseExpression());
        }
        try {
            axis = PatternMaker.getAxisForPathStep(step);
        } catch (XPathException e) {
            reasons.add(e.getMessage());
            return -1;
        }
        switch (axis) {
            case AxisInfo.SELF:
            case AxisInfo.PARENT:
            case AxisInfo.ANCESTOR:
            case AxisInfo.ANCESTOR_OR_SELF:
                return axis;
            default:
                reasons.add("The path step {" + step + "} does not select downwards from the context node");
                return -1;
        }
    }

}
