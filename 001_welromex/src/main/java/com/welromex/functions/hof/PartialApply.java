package com.welromex.functions.hof;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * A partial function application, such as f(1, ?) or $f(?, 'x'): evaluates the base expression to
 * a function item, evaluates the bound arguments, and returns a {@link CurriedFunction} taking the
 * placeholder arguments.
 */
public class PartialApply extends Expression {

    /**
     * The base must deliver a single function item at run time.
     */
    private Expression base;
    /**
     * One slot per argument of the base function, in order. A null slot is a placeholder ("?") and
     * has no expression.
     */
    private Expression[] boundArguments;

    /**
     * Create the partial application
     * @param base the expression giving the function to be applied
     * @param boundArguments one entry per argument of the function: the expression supplying it, or
     * null where the argument is a placeholder ("?")
     */
    public PartialApply(Expression base, Expression[] boundArguments) {
        this.base = base;
        this.boundArguments = boundArguments;
        adoptChildExpression(base);
        for (Expression e : boundArguments) {
            if (e != null) {
                adoptChildExpression(e);
            }
        }
    }

    public Expression getBaseExpression() {
        return base;
    }

    public Expression[] getBoundArguments() {
        return boundArguments;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        base = visitor.simplify(base);
        for (int i = 0; i < boundArguments.length; i++) {
            if (boundArguments[i] != null) {
                boundArguments[i] = visitor.simplify(boundArguments[i]);
            }
        }
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        base = visitor.typeCheck(base, contextItemType);
        // Type checking may return a different expression, so the result is adopted again to point
        // its parent at this node.
        adoptChildExpression(base);
        for (int i = 0; i < boundArguments.length; i++) {
            if (boundArguments[i] != null) {
                boundArguments[i] = visitor.typeCheck(boundArguments[i], contextItemType);
                adoptChildExpression(boundArguments[i]);
            }
        }
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        base = visitor.optimize(base, contextItemType);
        adoptChildExpression(base);
        for (int i = 0; i < boundArguments.length; i++) {
            if (boundArguments[i] != null) {
                boundArguments[i] = visitor.optimize(boundArguments[i], contextItemType);
                adoptChildExpression(boundArguments[i]);
            }
        }
        return this;
    }

    public Expression promote(PromotionOffer offer, Expression parent) throws XPathException {
        // The whole expression is offered first. Only if the offer declines is promotion pushed
        // down into the children.
        Expression exp = offer.accept(parent, this);
        if (exp != null) {
            return exp;
        }
        base = doPromotion(base, offer);
        for (int i = 0; i < boundArguments.length; i++) {
            if (boundArguments[i] != null) {
                boundArguments[i] = doPromotion(boundArguments[i], offer);
            }
        }
        return this;
    }

    public Iterator<Expression> iterateSubExpressions() {
        // The base comes first, then the bound arguments in position order. Placeholders are left
        // out, so list positions do not match argument positions.
        List<Expression> list = new ArrayList<Expression>(boundArguments.length + 1);
        list.add(base);
        for (Expression e : boundArguments) {
            if (e != null) {
                list.add(e);
            }
        }
        return list.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (base == original) {
            base = replacement;
            found = true;
        }
        for (int i = 0; i < boundArguments.length; i++) {
            // There is no early exit, so an expression held in several slots, or as both base and
            // argument, is replaced everywhere.
            if (boundArguments[i] == original) {
                boundArguments[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    /**
     * The result is a function whose arguments are the placeholder positions of the base function
     */
    public ItemType getItemType(TypeHierarchy th) {
        ItemType baseType = base.getItemType(th);
        if (baseType instanceof FunctionItemType && !((FunctionItemType) baseType).isMapType()) {
            SequenceType[] args = ((FunctionItemType) baseType).getArgumentTypes();
            // A precise type is known only when the base's signature has one argument type per
            // slot. For example, base function(xs:integer, xs:string) as xs:boolean applied as
            // f(1, ?) gives function(xs:string) as xs:boolean. Maps and unknown signatures fall
            // back to function(*).
            if (args != null && args.length == boundArguments.length) {
                List<SequenceType> remaining = new ArrayList<SequenceType>();
                for (int i = 0; i < args.length; i++) {
                    if (boundArguments[i] == null) {
                        remaining.add(args[i]);
                    }
                }
                return new SpecificFunctionType(remaining.toArray(new SequenceType[remaining.size()]),
                        ((FunctionItemType) baseType).getResultType());
            }
        }
        return AnyFunctionType.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int getImplementationMethod() {
        return EVALUATE_METHOD;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item f = base.evaluateItem(context);
        // An empty base gives null and fails here too, as does a sequence that is not a function.
        if (!(f instanceof FunctionItem)) {
            XPathException err = new XPathException("The target of a partial function application must be a single function item", "XPTY0004");
            err.setLocator(this);
            throw err;
        }
        Sequence[] values = new Sequence[boundArguments.length];
        for (int i = 0; i < boundArguments.length; i++) {
            if (boundArguments[i] != null) {
                // Bound arguments are evaluated now and held as values, so the returned function
                // does not depend on this context later. Placeholder slots stay null in values.
                values[i] = SequenceExtent.makeSequenceExtent(boundArguments[i].iterate(context));
            }
        }
        try {
            return new CurriedFunction((FunctionItem) f, values);
        } catch (XPathException e) {
            // Location and context are added only where the error lacks them.
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

    public Expression copy() {
        Expression[] args = new Expression[boundArguments.length];
        for (int i = 0; i < args.length; i++) {
            // Deep copy that keeps null placeholders in the same positions.
            args[i] = boundArguments[i] == null ? null : boundArguments[i].copy();
        }
        return new PartialApply(base.copy(), args);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("partialApply");
        base.explain(out);
        for (Expression e : boundArguments) {
            if (e == null) {
                // Placeholders are shown as empty elements so argument positions stay visible in
                // the output.
                out.startElement("placeholder");
                out.endElement();
            } else {
                e.explain(out);
            }
        }
        out.endElement();
    }

    public String getExpressionName() {
        return "partialApply";
    }
}
