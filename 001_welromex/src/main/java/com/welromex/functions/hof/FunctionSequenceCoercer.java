package com.welromex.functions.hof;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An expression that applies function coercion to each function item delivered by its operand, so
 * that the result has the required function type. Made by the type checker wherever a function of a
 * specific type is required.
 */
public class FunctionSequenceCoercer extends UnaryExpression {

    private SpecificFunctionType requiredItemType;
    private RoleLocator role;
    private TypeCheckerEnvironment visitor;

    /**
     * Create the coercer
     * @param sequence the expression delivering the function items
     * @param requiredItemType the type required
     * @param role the role of the value, for diagnostics
     * @param visitor the type checking environment
     */
    public FunctionSequenceCoercer(Expression sequence, SpecificFunctionType requiredItemType,
                                   RoleLocator role, TypeCheckerEnvironment visitor) {
        super(sequence);
        this.requiredItemType = requiredItemType;
        this.role = role;
        this.visitor = visitor;
        // Makes this coercer the parent of the operand, so that the operand's location and context
        // lookups resolve through it.
        adoptChildExpression(sequence);
    }

    public RoleLocator getRole() {
        return role;
    }

    public TypeCheckerEnvironment getVisitor() {
        return visitor;
    }

    /**
     * The item type of the result is the required function type
     */
    public ItemType getItemType(TypeHierarchy th) {
        return requiredItemType;
    }

    public int getImplementationMethod() {
        // Supports both modes: iterate() for a sequence of functions, evaluateItem() when the
        // operand yields at most one item.
        return ITERATE_METHOD | EVALUATE_METHOD;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The final true declares one item out for each item in. mapItem must keep returning a
        // result or throwing for every input, never dropping one.
        return new ItemMappingIterator(operand.iterate(context),
                new Coercer(requiredItemType, role, this, visitor), true);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = operand.evaluateItem(context);
        // An empty operand gives an empty result rather than a type error. Cardinality is checked
        // elsewhere.
        if (item == null) {
            return null;
        }
        return new Coercer(requiredItemType, role, this, visitor).mapItem(item);
    }

    public Expression copy() {
        return new FunctionSequenceCoercer(operand.copy(), requiredItemType, role, visitor);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("functionCoercion");
        out.emitAttribute("to", requiredItemType.toString());
        operand.explain(out);
        out.endElement();
    }

    public String getExpressionName() {
        return "FunctionCoercion";
    }

    public boolean equals(Object other) {
        // Besides whatever the superclass compares, the required function type must also be equal.
        return super.equals(other) && requiredItemType.equals(((FunctionSequenceCoercer) other).requiredItemType);
    }

    /**
     * The mapping function that coerces one function item
     */
    public static class Coercer implements ItemMappingFunction<Item, Item> {

        private SpecificFunctionType requiredItemType;
        private RoleLocator role;
        /**
         * The location attached to errors. The coercer expression passes itself here.
         */
        private SourceLocator locator;
        private TypeCheckerEnvironment visitor;

        /**
         * Create the mapping function
         * @param requiredItemType the type required
         * @param role the role of the value, for diagnostics
         * @param locator the location for errors
         * @param visitor the type checking environment
         */
        public Coercer(SpecificFunctionType requiredItemType, RoleLocator role,
                       SourceLocator locator, TypeCheckerEnvironment visitor) {
            this.requiredItemType = requiredItemType;
            this.role = role;
            this.locator = locator;
            this.visitor = visitor;
        }

        public Item mapItem(Item item) throws XPathException {
            // Any item that is not a function, such as an atomic value or a node, is a
            // static-style type error (XPTY0004) located at this expression.
            if (!(item instanceof FunctionItem)) {
                XPathException err = new XPathException("Required item type of " + role.getMessage() +
                        " is " + requiredItemType + "; supplied value is not a function", "XPTY0004");
                err.setIsTypeError(true);
                err.setLocator(locator);
                throw err;
            }
            try {
                return CoercedFunction.coerce((FunctionItem) item, requiredItemType, role, visitor);
            } catch (XPathException e) {
                // Attaches this location only if the error does not already carry one, so a more
                // precise location from the coercion itself is kept.
                e.maybeSetLocation(locator);
                throw e;
            }
        }
    }
}
