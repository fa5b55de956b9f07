package com.welromex.config.pe;

import com.welromex.functions.hof.FunctionSequenceCoercer;
import com.welromex.functions.hof.SpecificFunctionType;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.TypeCheckerEnvironment;
import net.sf.saxon.expr.CollationMap;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A set of utility methods for manipulating types and deducing type relationships. This package
 * contains Saxon-PE-specific methods including the override of {@link TypeHierarchyPE#getGenericFunctionItemType}
 * to support Saxon PE's richer type system (including function types).
 */

public class TypeHierarchyPE extends TypeHierarchy {

    /**
     * Constructor
     *
     * @param config the Saxon configuration
     */

    public TypeHierarchyPE(Configuration config) {
        super(config);
    }

    /**
     * Get an ItemType for the generic function item() with no type information about arguments or
     * result.
     */
    @Override
    public ItemType getGenericFunctionItemType() {
        // Overrides the base type with the PE function type, so function items get a real function
        // type.
        return AnyFunctionType.getInstance();
    }

    /**
     * Apply any necessary function coercion to a sequence of values
     *
     * @param iterator the input sequence
     * @param suppliedItemType the type of the items in the input sequence
     * @param requiredItemType the required item type
     * @param role             the role of the value, for diagnostics
     * @param locator the location to report on any error
     * @return the sequence of result items
     */

    @Override
    protected SequenceIterator applyFunctionCoercion(
            SequenceIterator iterator, ItemType suppliedItemType, ItemType requiredItemType,
            RoleLocator role, SourceLocator locator) {
        // Coercion applies only to non-map function types, and only when the required type does
        // not subsume the supplied type.
        if (requiredItemType instanceof FunctionItemType && !((FunctionItemType) requiredItemType).isMapType() &&
                relationship(requiredItemType, suppliedItemType) != SUBSUMES) {
            // we have a function conversion
            if (requiredItemType == AnyFunctionType.getInstance()) {
                // The generic function type accepts any function item, so the sequence passes
                // through unchanged.
                return iterator;
            }
            // This minimal environment is used only during coercion: warnings are discarded, and
            // simplify and typeCheck return the expression unchanged.
            final TypeCheckerEnvironment tce = new TypeCheckerEnvironment() {
                // The collation map is fetched once, when the environment is created, and shared
                // by every dynamic context it makes.
                final CollationMap collationMap = config.getCollationMap();

                @Override
                public Configuration getConfiguration() {
                    return config;
                }

                @Override
                public void issueWarning(String message, SourceLocator warningLocator) {}

                @Override
                public CollationMap getCollationMap() {
                    return collationMap;
                }

                @Override
                public XPathContext makeDynamicContext() {
                    return new EarlyEvaluationContext(getConfiguration(), collationMap);
                }

                @Override
                public Expression simplify(Expression exp) throws XPathException {
                    return exp;
                }

                @Override
                public Expression typeCheck(Expression exp, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
                    return exp;
                }
            };

            // At this point the required type must be a SpecificFunctionType, since maps and the
            // generic function type have already been handled.
            FunctionSequenceCoercer.Coercer coercer = new FunctionSequenceCoercer.Coercer(
                    (SpecificFunctionType) requiredItemType, role, locator, tce);
            // Each item is coerced as the iterator is read, not in advance.
            return new ItemMappingIterator(iterator, coercer, true);
        } else {
            return iterator;
        }
    }
}
