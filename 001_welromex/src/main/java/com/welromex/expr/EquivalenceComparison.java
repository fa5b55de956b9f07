package com.welromex.expr;

import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;

/**
 * An equivalence comparison between two optional atomic values, as used to compare the subject
 * of an XQuery 3.0 switch expression with its case operands: two empty sequences are equivalent,
 * an empty sequence is not equivalent to a value, and two values that cannot be compared (for
 * example a string and a number) are not equivalent, rather than causing an error.
 */

public class EquivalenceComparison extends BinaryExpression {

    /**
     * Null until the first typeCheck; effectiveBooleanValue relies on it having run.
     */
    private AtomicComparer comparer;
    private boolean knownToBeComparable = false;

    /**
     * Create an equivalence comparison
     * @param p0 the first operand
     * @param operator the operator, {@link Token#FEQ}
     * @param p1 the second operand
     */

    public EquivalenceComparison(Expression p0, int operator, Expression p1) {
        super(p0, operator, p1);
    }

    /**
     * Ask whether the operands are known statically to be comparable, in which case no run-time
     * check of their types is needed
     * @return true if the operands are known to be comparable
     */

    public boolean isKnownToBeComparable() {
        return knownToBeComparable;
    }

    /**
     * Get the comparer used to compare the two values
     * @return the atomic comparer
     */

    public AtomicComparer getComparer() {
        return comparer;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ExpressionVisitor.ContextItemType contextItemType) throws XPathException {
        operand0 = visitor.typeCheck(operand0, contextItemType);
        operand1 = visitor.typeCheck(operand1, contextItemType);
        RoleLocator role0 = new RoleLocator(RoleLocator.BINARY_EXPR, Token.tokens[operator], 0);
        // Each operand must be zero or one atomic value. The checked expressions replace the
        // operands, so the item types read below are those of the checked operands.
        operand0 = TypeChecker.staticTypeCheck(operand0, SequenceType.OPTIONAL_ATOMIC, false, role0, visitor);
        RoleLocator role1 = new RoleLocator(RoleLocator.BINARY_EXPR, Token.tokens[operator], 1);
        operand1 = TypeChecker.staticTypeCheck(operand1, SequenceType.OPTIONAL_ATOMIC, false, role1, visitor);

        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        BuiltInAtomicType p0 = (BuiltInAtomicType) operand0.getItemType(th).getAtomizedItemType().getPrimitiveItemType();
        BuiltInAtomicType p1 = (BuiltInAtomicType) operand1.getItemType(th).getAtomizedItemType().getPrimitiveItemType();
        // Decided from the static primitive types; when true, effectiveBooleanValue skips the
        // per-value comparability test.
        knownToBeComparable = Type.isGuaranteedComparable(p0, p1, false);

        // The comparer is built only on the first type check and kept on later ones; copies share
        // it.
        if (comparer == null) {
            StaticContext env = visitor.getStaticContext();
            StringCollator collation = env.getCollation(env.getDefaultCollationName());
            if (collation == null) {
                collation = CodepointCollator.getInstance();
            }
            // Built from the static primitive types and the default collation, falling back to
            // codepoint collation when none is found.
            comparer = GenericAtomicComparer.makeAtomicComparer(p0, p1, collation, env.getConfiguration().getConversionContext());
        }
        return this;
    }

    public Expression copy() {
        EquivalenceComparison ec = new EquivalenceComparison(operand0.copy(), operator, operand1.copy());
        ec.comparer = comparer;
        ec.knownToBeComparable = knownToBeComparable;
        return ec;
    }

    /**
     * The result is a single boolean
     */

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    /**
     * Compare the two operands for equivalence
     * @param context the dynamic context
     * @return true if both are empty, or both are values that compare equal
     * @throws XPathException if an operand cannot be evaluated
     */

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        AtomicValue v0 = (AtomicValue) operand0.evaluateItem(context);
        AtomicValue v1 = (AtomicValue) operand1.evaluateItem(context);
        if (v0 == null || v1 == null) {
            // Reached when at least one side is empty: true only if both are, so () is equivalent
            // to () but not to a value.
            return v0 == v1;
        }
        // Values that cannot be compared, such as a string and a number, count as not equivalent
        // instead of raising an error.
        if (!knownToBeComparable &&
                !Type.isGuaranteedComparable(v0.getPrimitiveType(), v1.getPrimitiveType(), false)) {
            return false;
        }
        return comparer.provideContext(context).comparesEqual(v0, v1);
    }

    protected String displayOperator() {
        return "equivalent";
    }
}
