package com.welromex.bytecode;

import org.objectweb.asm.Opcodes;
import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Compile bytecode for a general comparison
 */
public class GeneralComparisonCompiler extends ToBooleanCompiler {

    public GeneralComparisonCompiler() {

    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        // Any other cardinality code emits no code.
        switch (((GeneralComparison) expression).getComparisonCardinality()) {
            case GeneralComparison.ONE_TO_ONE:
                compileToBooleanOneToOne(compiler, (GeneralComparison) expression);
                break;
            case GeneralComparison.MANY_TO_ONE:
                compileToBooleanManyToOne(compiler, (GeneralComparison) expression);
                break;
            case GeneralComparison.MANY_TO_MANY:
                compileToBooleanManyToMany(compiler, (GeneralComparison) expression);
                break;
        }
    }

    /**
     * Both operands are at most one item, and an empty operand yields false. When both are
     * statically string or untyped, strings are compared without boxing. Otherwise, atomic values
     * are compared through generateComparisonCode. Every path leaves one boolean on the stack at
     * the end label.
     */
    private void compileToBooleanOneToOne(CompilerService compiler, GeneralComparison comparison) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "GeneralComparison-OneToOne-boolean");

        Expression arg0 = comparison.getOperands()[0];
        Expression arg1 = comparison.getOperands()[1];

        AtomicType type0 = (AtomicType) arg0.getItemType(th).getPrimitiveItemType();
        AtomicType type1 = (AtomicType) arg1.getItemType(th).getPrimitiveItemType();

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("sngCompEnd");

        if ((type0.equals(BuiltInAtomicType.UNTYPED_ATOMIC) || th.isSubType(type0, BuiltInAtomicType.STRING)) &&
                (type1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) || th.isSubType(type1, BuiltInAtomicType.STRING))) {

            // Special case: both operands are untyped atomic or string, so we can avoid creating StringValue objects.
            // If either of the values is an empty sequence, we need to stop immediately, so we use "UnwindAndJump"
            // to provide handling of empty operands.

            Stack<Class> unwindStack = new Stack<Class>();
            // An empty operand makes a general comparison false, so each operand jumps to
            // returnFalse with whatever is pushed so far unwound.
            compiler.compileToPrimitive(arg0, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnFalse));
            // Records that the first string is already on the stack, so an empty second operand
            // can pop it before jumping to returnFalse; without this the stack heights at
            // returnFalse would differ.
            unwindStack.add(String.class);
            compiler.compileToPrimitive(arg1, String.class, new OnEmpty.UnwindAndJump(unwindStack, returnFalse));

            if (comparison.getAtomicComparer() instanceof CodepointCollatingComparer) {
                switch (comparison.getSingletonOperator()) {
                    case Token.FEQ:
                        // For the codepoint collation, equality is plain String equality, so no
                        // collator object is needed; the boolean result goes straight to end.
                        ga.invokeInstanceMethod(Object.class, "equals", Object.class);
                        ga.goTo(end);
                        break;
                    case Token.FNE:
                        ga.invokeInstanceMethod(Object.class, "equals", Object.class);
                        ga.not();
                        ga.goTo(end);
                        break;
                    default:
                        // compareCS is an instance method: the collator goes under both strings.
                        ga.invokeStaticMethod(CodepointCollator.class, "getInstance");
                        ga.dupX2();
                        ga.pop();
                        ga.invokeInstanceMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                        // compareCS yields negative, zero or positive; the XPath operator is
                        // translated to the matching zero-compare jump. For example, with lt, a
                        // result of -1 jumps to returnTrue.
                        ga.ifZCmp(ValueComparisonCompiler.translateOperator(comparison.getSingletonOperator()), returnTrue.label());
                        ga.goTo(returnFalse);
                        break;
                }
            } else {
                allocateStatic(compiler, comparison.getAtomicComparer().getCollator());  // => A S C
                // Stack before is A S C (two strings, collator on top). The dupX2 and pop pair
                // moves the collator under both strings, giving C A S, which matches the
                // receiver-then-arguments order compareStrings needs.
                ga.dupX2();         // => C A S C
                ga.pop();           // => C A S
                ga.invokeInstanceMethod(StringCollator.class, "compareStrings", String.class, String.class); // => C int
                ga.ifZCmp(ValueComparisonCompiler.translateOperator(comparison.getSingletonOperator()), returnTrue.label());
                ga.goTo(returnFalse);
            }

            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(returnFalse);
            ga.push(false);
            methodInfo.placeLabel(end);

        } else {

            // general case: at least one of the operands is neither a string nor untyped atomic (e.g. a number or a date)

            compiler.compileToItem(arg0);
            // An empty first operand compiles to null. The null copy is popped and the result is
            // false, keeping the stack empty at returnFalse.
            if (Cardinality.allowsZero(arg0.getCardinality())) {
                LabelInfo nonNullArg0 = methodInfo.newLabel("nonNullArg0");
                ga.dup();
                ga.ifNonNull(nonNullArg0.label());
                ga.pop();
                ga.goTo(returnFalse);
                methodInfo.placeLabel(nonNullArg0);
            }
            compiler.compileToItem(arg1);
            if (Cardinality.allowsZero(arg1.getCardinality())) {
                LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
                ga.dup();
                ga.ifNonNull(nonNullArg1.label());
                // Here both items are on the stack, the first one plus the null second, so pop2
                // removes both before jumping to returnFalse.
                ga.pop2();
                ga.goTo(returnFalse);
                methodInfo.placeLabel(nonNullArg1);
            }

            int item0Var = methodInfo.allocateLocal(AtomicValue.class);
            int item1Var = methodInfo.allocateLocal(AtomicValue.class);
            // Items are on the stack in order item0 then item1, so the top is stored first into
            // item1Var.
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(item1Var);
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(item0Var);

            boolean checkTypes = comparison.needsRuntimeCheck();


            generateComparisonCode(compiler, comparison, returnTrue, returnFalse, end, item0Var, item1Var, type0, type1, checkTypes);

            // label for returning true
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            ga.goTo(end);

            // label for returning false
            methodInfo.placeLabel(returnFalse);
            ga.push(false);
            // label for return value on top of stack
            methodInfo.placeLabel(end);

            methodInfo.releaseLocal(item0Var);
            methodInfo.releaseLocal(item1Var);
        }

    }

    /**
     * Compile bytecode for the case where the left-hand side has cardinality ZERO_OR_MORE and the right-hand side is a singleton
     *
     * @param compiler   Support module to generate bytecode
     * @param comparison the comparison expression
     */
    private void compileToBooleanManyToOne(CompilerService compiler, GeneralComparison comparison) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "GeneralComparison-ManyToOne-boolean");

        Expression arg0 = comparison.getOperands()[0];
        Expression arg1 = comparison.getOperands()[1];

        AtomicType type0 = (AtomicType) arg0.getItemType(th).getPrimitiveItemType();
        AtomicType type1 = (AtomicType) arg1.getItemType(th).getPrimitiveItemType();

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("genCompEnd");

        // Get the singleton operand and hold it in a local variable

        compiler.compileToItem(arg1);
        // An empty singleton makes the whole comparison false without evaluating the first
        // operand's iterator.
        if (Cardinality.allowsZero(arg1.getCardinality())) {
            LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
            ga.dup();
            ga.ifNonNull(nonNullArg1.label());
            ga.pop();
            ga.goTo(returnFalse);
            methodInfo.placeLabel(nonNullArg1);
        }
        int item0Var = methodInfo.allocateLocal(AtomicValue.class);
        int item1Var = methodInfo.allocateLocal(AtomicValue.class);
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(item1Var);

        // Get an iterator over the first operand

        compiler.compileToIterator(arg0);
        int iter0Var = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iter0Var);

        // Start the loop

        LabelInfo loop = methodInfo.placeNewLabel("compLoop");
        LabelInfo out = methodInfo.newLabel("compout");

        // Compile the loop body

        ga.loadLocal(iter0Var);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.checkClass(AtomicValue.class);
        // The next item is stored before the null test, so the stack is empty at the loop head and
        // at returnFalse.
        ga.storeLocal(item0Var);  // => (empty)

        // end of sequence: no item matched

        ga.loadLocal(item0Var);  // => A2
        // A null from next marks the end of the sequence. The iterator is exhausted, so it is not
        // closed on this path, unlike the true path.
        ga.ifNull(returnFalse.label());

        boolean checkTypes = comparison.needsRuntimeCheck();

        // The loop label is passed as the false target, so a non-matching item goes straight on to
        // the next one. Only true stops the loop, and FEQ and FNE results arrive at out with a
        // boolean on the stack.
        generateComparisonCode(compiler, comparison, returnTrue, loop, out, item0Var, item1Var, type0, type1, checkTypes);

        methodInfo.placeLabel(out);
        // A boolean left at out decides the result: true exits, false continues the loop.
        ga.ifTrue(returnTrue);

        ga.goTo(loop);

        // label for returning true
        methodInfo.placeLabel(returnTrue);
        ga.loadLocal(iter0Var);
        // Closes the iterator early because remaining items are not needed once one item satisfies
        // the comparison.
        ga.invokeInstanceMethod(SequenceIterator.class, "close");
        ga.push(true);
        ga.goTo(end);

        // label for returning false
        methodInfo.placeLabel(returnFalse);
        ga.push(false);

        // label for return value on top of stack
        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(item0Var);
        methodInfo.releaseLocal(item1Var);
        methodInfo.releaseLocal(iter0Var);

    }

    /**
     * Compile code for a general comparison where the cardinality of both operands may be many
     *
     * @param compiler   Support module to generate bytecode
     * @param comparison the comparison expression
     */
    public void compileToBooleanManyToMany(CompilerService compiler, GeneralComparison comparison) throws CannotCompileException {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        Expression arg0 = comparison.getOperands()[0];
        Expression arg1 = comparison.getOperands()[1];

        // The comparison object itself is the receiver, pushed before the two iterators and
        // context, which are its arguments.
        allocateStatic(compiler, comparison);
        compiler.compileToIterator(arg0);
        compiler.compileToIterator(arg1);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(GeneralComparison.class, "evaluateManyToMany",
                SequenceIterator.class, SequenceIterator.class, XPathContext.class);

    }

    /**
     * Generate code to perform equality or ordering comparison of two atomic values
     * <p/>
     * Untyped atomic operands are first converted to the type of the other operand (or to double
     * if the other operand is numeric).
     * <p/>
     * Inline implementations are provided for the case where both values are strings,
     * or they are both comparable. Otherwise, we use the atomic comparer of the expression,
     * and report a non-comparable error if it throws a ClassCastException.
     *
     * @param checkTypes we've already done some type conversion, but we may or may not already have
     *                   confirmed the types are comparable
     */
    public static void generateComparisonCode(CompilerService compiler,
                                              ComparisonExpression comparison,
                                              LabelInfo returnTrue,
                                              LabelInfo returnFalse,
                                              LabelInfo end,
                                              int item0Var, int item1Var,
                                              AtomicType itemType0, AtomicType itemType1,
                                              boolean checkTypes) {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();

        visitAnnotation(compiler, "generateComparisonCode-GeneralComp");

        LabelInfo notUntyped0 = methodInfo.newLabel("notUntyped0");
        LabelInfo notNumeric0 = methodInfo.newLabel("notNumeric0");
        LabelInfo doneConversion0 = methodInfo.newLabel("doneConversion0");

        LabelInfo notUntyped1 = methodInfo.newLabel("notUntyped1");
        LabelInfo notNumeric1 = methodInfo.newLabel("notNumeric1");
        LabelInfo doneConversion1 = methodInfo.newLabel("doneConversion1");

        // In some cases, we've already done enough type checking to know that the
        // types of the two arguments are comparable. In this case, "checkTypes"
        // is false, and we can simply go ahead and compare the two values.

        int checkTypesVar = methodInfo.allocateLocal(boolean.class);
        // Holds the compile-time flag in a local, so the runtime code can clear it when an untyped
        // conversion makes the types comparable.
        ga.push(checkTypes);
        ga.storeLocal(checkTypesVar);

        // Handle the case where one of the arguments is untyped atomic

        if (th.relationship(itemType0, BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT) {

            // Perform conversion of an untyped atomic item to its required type, if necessary

            ga.loadArgOrLocal(item0Var);
            // Conversion applies only when the value is untyped at run time; a relationship other
            // than 4 means the static types merely allow it.
            ga.ifNotInstance(UntypedAtomicValue.class, notUntyped0);
            ga.loadArgOrLocal(item1Var);
            // If both items are untyped, neither is converted, and they are compared as they
            // stand, with the type check still enabled.
            ga.ifInstance(UntypedAtomicValue.class, doneConversion1);

            if (th.relationship(itemType1, BuiltInAtomicType.NUMERIC) != TypeHierarchy.DISJOINT) {
                // If the other item is numeric and this is untyped, we convert the untyped value
                // to a double and compare as doubles
                ga.loadArgOrLocal(item1Var);
                // Untyped compared with a numeric value becomes a double, taking precedence over
                // converting to the other item's own type.
                ga.ifNotInstance(NumericValue.class, notNumeric0);
                Converter untypedToDouble = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, BuiltInAtomicType.DOUBLE);
                allocateStatic(compiler, untypedToDouble);
                ga.loadArgOrLocal(item0Var);
                ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                ga.storeArgOrLocal(item0Var);
                ga.goTo(doneConversion0);
                methodInfo.placeLabel(notNumeric0);
            }

            // Note: the other operand can't be untyped atomic here, because that case
            // has already jumped to doneConversion1 above.
            Converter untypedToOther;
            // With only anyAtomicType known statically, the converter is looked up at run time
            // from the second item's primitive type. The stack then holds rules, UNTYPED_ATOMIC,
            // and the type before getConverter is called.
            if (itemType1 == BuiltInAtomicType.ANY_ATOMIC) {
                // the target type is only known at run time, from the primitive type of the second operand
                allocateStatic(compiler, rules);
                ga.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                ga.loadArgOrLocal(item1Var);
                ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                ga.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
            } else {
                untypedToOther = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, itemType1);
                allocateStatic(compiler, untypedToOther);
            }
            ga.loadArgOrLocal(item0Var);
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            ga.storeArgOrLocal(item0Var);
            // A successful conversion gives both items the same type, so the runtime comparability
            // check is skipped.
            ga.push(false);
            ga.storeLocal(checkTypesVar);
            // doneConversion0 and notUntyped0 share one position; both paths continue with the
            // check of the second operand.
            methodInfo.placeLabel(doneConversion0);

            methodInfo.placeLabel(notUntyped0);
        }

        if (th.relationship(itemType1, BuiltInAtomicType.UNTYPED_ATOMIC) != TypeHierarchy.DISJOINT) {

            // When the second operand is statically untyped, the instanceof test is skipped and
            // conversion always runs.
            if (itemType1 != BuiltInAtomicType.UNTYPED_ATOMIC) {
                ga.loadArgOrLocal(item1Var);
                ga.ifNotInstance(UntypedAtomicValue.class, notUntyped1);
            }

            if (th.relationship(itemType0, BuiltInAtomicType.NUMERIC) != TypeHierarchy.DISJOINT) {
                // If the other item is numeric and this is untyped, we need to convert to a double and compare as doubles
                ga.loadArgOrLocal(item0Var);
                // Mirrors the first-operand case: untyped against numeric converts the untyped
                // side to double.
                ga.ifNotInstance(NumericValue.class, notNumeric1);
                Converter untypedToDouble = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, BuiltInAtomicType.DOUBLE);
                allocateStatic(compiler, untypedToDouble);
                ga.loadArgOrLocal(item1Var);
                ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                ga.storeArgOrLocal(item1Var);
                ga.goTo(doneConversion1);
                methodInfo.placeLabel(notNumeric1);
            }

            if (itemType0 == BuiltInAtomicType.ANY_ATOMIC) {
                allocateStatic(compiler, rules);
                ga.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                ga.loadArgOrLocal(item0Var);
                ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                ga.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
                ga.loadArgOrLocal(item1Var);
                ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                ga.storeArgOrLocal(item1Var);
                ga.push(false);
                ga.storeLocal(checkTypesVar);
                ga.goTo(doneConversion1);
            } else if (itemType0 != BuiltInAtomicType.STRING) {
                // no conversion is generated when the first operand is a string
                Converter untypedToOther;
                untypedToOther = rules.getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, itemType0);
                allocateStatic(compiler, untypedToOther);
                ga.loadArgOrLocal(item1Var);
                ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                ga.storeArgOrLocal(item1Var);
                ga.push(false);
                ga.storeLocal(checkTypesVar);
                ga.goTo(doneConversion1);
            }

        }

        methodInfo.placeLabel(doneConversion1);

        methodInfo.placeLabel(notUntyped1);

        // The runtime check is emitted only if the compile-time flag allowed it; the local can
        // then still switch it off.
        if (checkTypes) {
            // If no conversion from untyped atomic took place at run time,
            // check that the types are really comparable.
            LabelInfo doneCheckingTypes = methodInfo.newLabel("doneCheckingTypes");
            ga.loadLocal(checkTypesVar);
            ga.ifFalse(doneCheckingTypes);
            ga.loadArgOrLocal(item0Var);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            ga.loadArgOrLocal(item1Var);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            // Ordered operators need stricter comparability than equality, so the operator kind is
            // passed to the check.
            ga.push(Token.isOrderedOperator(comparison.getSingletonOperator()));
            // If the primitive types cannot be compared, the two values and the expression's
            // location are used to build the error, which is then thrown.
            ga.invokeStaticMethod(Type.class, "isGuaranteedComparable", BuiltInAtomicType.class, BuiltInAtomicType.class, boolean.class);
            ga.ifTrue(doneCheckingTypes);
            ga.loadArgOrLocal(item0Var);
            ga.loadArgOrLocal(item1Var);
            allocateStatic(compiler, comparison);
            ga.invokeStaticMethod(Callback.class, "makeNonComparableException", AtomicValue.class, AtomicValue.class, SourceLocator.class);
            ga.throwException();
            methodInfo.placeLabel(doneCheckingTypes);
        }


        // If either operand may be a double or float, test if it's NaN: a comparison
        // involving NaN is true for FNE and false for every other operator.

        if (th.relationship(itemType0, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT ||
                th.relationship(itemType0, BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT) {
            ga.loadArgOrLocal(item0Var);
            ga.invokeInstanceMethod(AtomicValue.class, "isNaN");
            ga.ifTrue(comparison.getSingletonOperator() == Token.FNE ? returnTrue : returnFalse);
        }

        if (th.relationship(itemType1, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT ||
                th.relationship(itemType1, BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT) {
            ga.loadArgOrLocal(item1Var);
            ga.invokeInstanceMethod(AtomicValue.class, "isNaN");
            ga.ifTrue(comparison.getSingletonOperator() == Token.FNE ? returnTrue : returnFalse);
        }


        final int op = comparison.getSingletonOperator();

        // This comparer allows the items' own equals and compareTo to be used directly, without a
        // comparer object on the stack.
        if (comparison.getAtomicComparer() instanceof ComparableAtomicValueComparer) {
            /*
             * The FIRST value is cast to Comparable for ordered comparisons.
             */
            switch (op) {
                case Token.FEQ:   // fall through
                case Token.FNE:
                    ga.loadLocal(item0Var);
                    ga.loadLocal(item1Var);
                    ga.invokeInstanceMethod(AtomicValue.class, "equals", Object.class);
                    if (op == Token.FNE) {
                        ga.not();
                    }
                    ga.goTo(end);
                    break;
                case Token.FLE: // fall through
                case Token.FLT: // fall through
                case Token.FGE: // fall through
                case Token.FGT:
                    ga.loadLocal(item0Var);  // stack => item0
                    // Only the first value needs to be Comparable; compareTo takes item1 as a
                    // plain Object.
                    ga.checkClass(Comparable.class);
                    ga.loadLocal(item1Var);
                    ga.invokeInstanceMethod(Comparable.class, "compareTo", Object.class);   // stack => int
                    ga.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());
                    ga.goTo(returnFalse);
                    break;
                default:
                    throw new IllegalStateException("unknown operator");
            }

        } else if (comparison.getAtomicComparer() instanceof CodepointCollatingComparer) {

            // for string values
            switch (op) {
                case Token.FEQ:   // fall through
                case Token.FNE:
                    ga.loadLocal(item0Var);
                    // The codepoint comparer is taken to imply that both items are StringValue at
                    // this point, and the casts fail otherwise.
                    ga.checkClass(StringValue.class);
                    ga.loadLocal(item1Var);
                    ga.checkClass(StringValue.class);
                    ga.invokeInstanceMethod(StringValue.class, "codepointEquals", StringValue.class);
                    if (op == Token.FNE) {
                        ga.not();
                    }
                    ga.goTo(end);
                    break;
                case Token.FLE: // fall through
                case Token.FLT: // fall through
                case Token.FGE: // fall through
                case Token.FGT: {

                    LabelInfo hasSurrogates = methodInfo.newLabel("hasSurrogates");
                    LabelInfo noSurrogates = methodInfo.newLabel("noSurrogates");
                    LabelInfo comparisonDone = methodInfo.newLabel("comparisonDone");

                    ga.loadLocal(item0Var);      // A
                    ga.checkClass(StringValue.class);
                    ga.invokeInstanceMethod(StringValue.class, "containsSurrogatePairs");
                    // Jumps to the codepoint path when the first string holds surrogate pairs;
                    // code 154 is the JVM IFNE opcode. Plain String.compareTo orders by UTF-16
                    // code units, which differs from codepoint order once a supplementary
                    // character is involved.
                    ga.ifZCmp(Opcodes.IFNE, hasSurrogates.label());

                    ga.loadLocal(item1Var);      // A
                    ga.checkClass(StringValue.class);
                    ga.invokeInstanceMethod(StringValue.class, "containsSurrogatePairs");
                    // Code 153 is the JVM IFEQ opcode: when neither string holds surrogate pairs,
                    // UTF-16 order equals codepoint order and the cheaper String.compareTo path is
                    // taken. Otherwise control falls through to the codepoint comparison.
                    ga.ifZCmp(Opcodes.IFEQ, noSurrogates.label());

                    // Reached either by the jump from the first operand or by fall-through when
                    // only the second operand has surrogate pairs.
                    methodInfo.placeLabel(hasSurrogates);

                    ga.invokeStaticMethod(CodepointCollator.class, "getInstance");
                    ga.loadLocal(item0Var);     // A
                    ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");  // S
                    ga.loadLocal(item1Var);     // A
                    ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");  // S
                    // => int
                    ga.invokeInstanceMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                    ga.goTo(comparisonDone);
                    methodInfo.placeLabel(noSurrogates);

                    ga.loadLocal(item0Var);
                    ga.invokeInstanceMethod(AtomicValue.class, "getStringValue");
                    ga.loadLocal(item1Var);
                    ga.invokeInstanceMethod(AtomicValue.class, "getStringValue");
                    ga.invokeInstanceMethod(String.class, "compareTo", Object.class);
                    methodInfo.placeLabel(comparisonDone);

                    ga.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());
                    ga.goTo(returnFalse);
                    break;
                }
                default:
                    throw new IllegalStateException("unknown operator");
            }

        } else {

            // otherwise, use the atomic comparer of the expression; values of non-comparable
            // types show up as a ClassCastException, which is reported as a type error


            allocateStatic(compiler, comparison.getAtomicComparer());  //stack => A
            compiler.generateGetContext();
            // provideContext returns the comparer to use for this context, so it replaces the
            // static comparer on the stack.
            ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
            ga.loadArgOrLocal(item0Var);   // stack => A A
            ga.loadArgOrLocal(item1Var);   // stack => A A A
            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo tryHandler = methodInfo.newLabel("L2");
            // The protected range covers only the comparer call, so the invocation of
            // provideContext and the loads above it are outside the handler.
            ga.visitTryCatchBlock(tryStart, tryEnd, tryHandler, "java/lang/ClassCastException");
            methodInfo.placeLabel(tryStart);

            switch (comparison.getSingletonOperator()) {
                case Token.FEQ:
                    ga.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class); // stack => bool
                    methodInfo.placeLabel(tryEnd);
                    ga.goTo(end);
                    break;
                case Token.FNE:
                    ga.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class); // stack => bool
                    methodInfo.placeLabel(tryEnd);
                    ga.not();
                    ga.goTo(end);
                    break;
                case Token.FLE: // fall through
                case Token.FLT: // fall through
                case Token.FGE: // fall through
                case Token.FGT:
                    ga.invokeInstanceMethod(AtomicComparer.class, "compareAtomicValues", AtomicValue.class, AtomicValue.class); // stack => int
                    methodInfo.placeLabel(tryEnd);
                    ga.ifZCmp(ValueComparisonCompiler.translateOperator(comparison.getSingletonOperator()), returnTrue.label());
                    ga.goTo(returnFalse);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown operator");
            }

            // The flag local is released here, so on this path no code after this point may read
            // checkTypesVar.
            methodInfo.releaseLocal(checkTypesVar);
            methodInfo.placeLabel(tryHandler);
            // Handler entry has only the ClassCastException on the stack; it is discarded before
            // building the XPath error from the two operands.
            ga.pop();
            ga.loadLocal(item0Var);
            ga.loadLocal(item1Var);
            allocateStatic(compiler, comparison);
            ga.invokeStaticMethod(Callback.class, "makeNonComparableException", AtomicValue.class, AtomicValue.class, SourceLocator.class);
            ga.throwException();
            // Never reached after the throw; it only closes the branch with a jump to end.
            ga.goTo(end.label());
        }
    }


}
