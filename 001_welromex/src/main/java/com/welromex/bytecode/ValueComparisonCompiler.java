/*
 * Generates JVM bytecode for XPath value comparisons (eq, ne, lt, le, ge, gt). The result is a
 * primitive boolean, or, when an item is wanted, a BooleanValue or null. When both operands have
 * the same static type, booleans, ints, longs, doubles, floats and codepoint-collated strings are
 * compared as primitives with a direct branch. Otherwise both operands are evaluated into
 * AtomicValue locals and checked for emptiness, runtime comparability and NaN. They are then
 * compared by equals/compareTo, by codepoint string methods or by the expression's AtomicComparer,
 * inside a ClassCastException handler. Every path meets at shared returnTrue, returnFalse and done
 * labels, and translateOperator maps operator tokens to branch opcodes.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Both entry points delegate to compile with the same arguments, differing only in the toItem flag
 * that selects the form of the result.
 */
public class ValueComparisonCompiler extends ToBooleanCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        ValueComparison expr = (ValueComparison) expression;
        compile(compiler, expression, expr.getOperands(), expr.getOperator(), expr.getAtomicComparer(), true);
    }

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        ValueComparison expr = (ValueComparison) expression;
        compile(compiler, expression, expr.getOperands(), expr.getOperator(), expr.getAtomicComparer(), false);
    }

    /**
     * At exit the generated code leaves one value on the operand stack: an int 0/1 when toItem is
     * false, or a BooleanValue or null when toItem is true. Operands must hold two expressions,
     * and op must be one of the six F* comparison tokens, since each switch throws otherwise.
     */
    public static void compile(CompilerService compiler, Expression expression, Expression[] operands,
                               int op, AtomicComparer comparer, boolean toItem) throws CannotCompileException {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // For a non-ValueComparison expression, resultWhenEmpty stays null and needsRuntime stays
        // false below, so empty input takes the default handling and no runtime comparability
        // check is emitted.
        visitAnnotation(compiler, (expression instanceof ValueComparison ?
                                            "ValueComparison-compare" : "SingletonComparison-compare"));

        // A null resultWhenEmpty means an empty operand gives an empty result; a TRUE or FALSE
        // value forces that boolean instead.
        BooleanValue resultWhenEmpty = null;
        boolean needsRuntime = false;
        if (expression instanceof ValueComparison) {
            resultWhenEmpty = ((ValueComparison)expression).getResultWhenEmpty();
            needsRuntime = ((ValueComparison)expression).needsRuntimeComparabilityCheck();
        }
        boolean maybeEmpty0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean maybeEmpty1 = Cardinality.allowsZero(operands[1].getCardinality());
        ItemType type0 = operands[0].getItemType(th);
        // Untyped atomic operands are treated as strings for the same-type test, so an untyped
        // operand compared with a string can still reach the string fast path.
        if (type0 == BuiltInAtomicType.UNTYPED_ATOMIC) {
            type0 = BuiltInAtomicType.STRING;
        }
        ItemType type1 = operands[1].getItemType(th);
        if (type1 == BuiltInAtomicType.UNTYPED_ATOMIC) {
            type1 = BuiltInAtomicType.STRING;
        }
        LabelInfo done = methodInfo.newLabel("doneVC");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalseValueComp");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrueValueComp");
        LabelInfo returnNullItem = methodInfo.newLabel("returnNullItem");
        LabelInfo returnEmpty = null;

        // Records the class of each value already pushed onto the operand stack before a later
        // operand is compiled, so the UnwindAndJump handlers know what to discard when that
        // operand turns out to be empty.
        Stack<Class> stack = new Stack<Class>();
        // In boolean mode an empty operand on a fast path always jumps to returnFalse. In item
        // mode the target depends on resultWhenEmpty: null goes to returnNullItem, TRUE to
        // returnTrue, FALSE to returnFalse.
        OnEmpty onEmptyFalse = new OnEmpty.UnwindAndJump(stack, returnFalse);
        OnEmpty onEmptyItem = new OnEmpty.UnwindAndJump(stack,
                resultWhenEmpty == null ? returnNullItem :
                        (resultWhenEmpty.effectiveBooleanValue() ? returnTrue : returnFalse));

        boolean finished = false;

        // optimize special cases
        if (type0 == type1) {
            // Taken only when neither operand can be empty, because compileToBoolean is given no
            // empty handler. The two 0/1 values are compared as ints, so true gt false tests 1 > 0
            // and jumps to returnTrue.
            if (type0 == BuiltInAtomicType.BOOLEAN && !maybeEmpty0 && !maybeEmpty1) {
                compiler.compileToBoolean(operands[0]);
                compiler.compileToBoolean(operands[1]);
                ga.ifCmp(Type.BOOLEAN_TYPE, translateOperator(op), returnTrue.label());
                ga.goTo(returnFalse);
                finished = true;
            } else if (type0 == BuiltInAtomicType.INTEGER &&
                compiler.isInRangeForInt(operands[0]) && compiler.isInRangeForInt(operands[1])) {
                compiler.compileToPrimitive(operands[0], int.class, toItem ? onEmptyItem : onEmptyFalse);
                // Pushed after the first operand is on the stack, so that an empty second operand
                // unwinds the int before jumping.
                stack.push(int.class);
                compiler.compileToPrimitive(operands[1], int.class, toItem ? onEmptyItem : onEmptyFalse);
                // Compares the two primitives directly with the translated condition. For example,
                // 3 le 5 branches to returnTrue, while 7 le 5 falls through to the jump to
                // returnFalse.
                ga.ifCmp(Type.INT_TYPE, translateOperator(op), returnTrue.label());
                ga.goTo(returnFalse);
                finished = true;
            }  else if (type0 == BuiltInAtomicType.INTEGER &&
                compiler.isInRangeForLong(operands[0]) && compiler.isInRangeForLong(operands[1])) {
                compiler.compileToPrimitive(operands[0], long.class, toItem ? onEmptyItem : onEmptyFalse);
                stack.push(long.class);
                compiler.compileToPrimitive(operands[1], long.class, toItem ? onEmptyItem : onEmptyFalse);
                ga.ifCmp(Type.LONG_TYPE, translateOperator(op), returnTrue.label());
                ga.goTo(returnFalse);
                finished = true;
            } else if (type0 == BuiltInAtomicType.DOUBLE) {
                compiler.compileToPrimitive(operands[0], double.class, toItem ? onEmptyItem : onEmptyFalse);
                stack.push(double.class);
                compiler.compileToPrimitive(operands[1], double.class, toItem ? onEmptyItem : onEmptyFalse);
                ga.ifCmp(Type.DOUBLE_TYPE, translateOperator(op), returnTrue.label());
                ga.goTo(returnFalse);
                finished = true;
            } else if (type0 == BuiltInAtomicType.FLOAT) {
                compiler.compileToPrimitive(operands[0], float.class, toItem ? onEmptyItem : onEmptyFalse);
                stack.push(float.class);
                compiler.compileToPrimitive(operands[1], float.class, toItem ? onEmptyItem : onEmptyFalse);
                ga.ifCmp(Type.FLOAT_TYPE, translateOperator(op), returnTrue.label());
                ga.goTo(returnFalse);
                finished = true;
            } else if (type0 == BuiltInAtomicType.STRING &&
                    comparer instanceof CodepointCollatingComparer) {
                switch (op) {
                    case Token.FEQ:
                    case Token.FNE: {
                        compiler.compileToPrimitive(operands[0], String.class, toItem ? onEmptyItem : onEmptyFalse);
                        stack.push(String.class);
                        compiler.compileToPrimitive(operands[1], String.class, toItem ? onEmptyItem : onEmptyFalse);
                        // String.equals leaves its 0/1 result on the stack and jumps straight to
                        // done, bypassing the returnTrue/returnFalse blocks. For ne the result is
                        // inverted first.
                        ga.invokeInstanceMethod(String.class, "equals", Object.class);
                        if (op == Token.FNE) {
                            ga.not();
                        }
                        ga.goTo(done);
                        break;
                    }
                    case Token.FLT:
                    case Token.FLE:
                    case Token.FGE:
                    case Token.FGT: {
                        // The collator is pushed first so that it sits beneath both CharSequence
                        // arguments as the receiver of compareCS. It is recorded on the tracking
                        // stack so an empty operand discards it as well.
                        ga.invokeStaticMethod(CodepointCollator.class, "getInstance");
                        stack.push(CodepointCollator.class);
                        compiler.compileToPrimitive(operands[0], CharSequence.class, toItem ? onEmptyItem : onEmptyFalse);
                        stack.push(CharSequence.class);
                        compiler.compileToPrimitive(operands[1], CharSequence.class, toItem ? onEmptyItem : onEmptyFalse);
                        ga.invokeInstanceMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                        // The sign of compareCS decides the branch. For example, "a" lt "b" yields
                        // a negative value, and IFLT jumps to returnTrue.
                        ga.ifZCmp(translateOperator(op), returnTrue.label());
                        ga.goTo(returnFalse);
                        break;
                    }
                    default:
                        throw new IllegalStateException("unknown operator");
                }
                finished = true;
            }
            // Placed after an unconditional jump, so returnNullItem is reached only from
            // onEmptyItem handlers. It forwards to returnEmpty, whose block pushes null at the end
            // of the method.
            if (toItem && finished) {
                methodInfo.placeLabel(returnNullItem);
                returnEmpty = methodInfo.newLabel("returnEmpty");
                ga.goTo(returnEmpty);
            }
        }

        // Generic path: both operands are materialised as items and kept in locals, because
        // several later checks reread them.
        if (!finished) {
            compiler.compileToItem(operands[0]);
            ga.checkClass(AtomicValue.class);
            int op0Var = methodInfo.allocateLocal(AtomicValue.class);
            ga.storeLocal(op0Var);
            // A null item stands for an empty operand. In item mode with no resultWhenEmpty it
            // branches to returnEmpty; otherwise it branches to the fixed boolean. In boolean mode
            // only a TRUE resultWhenEmpty gives true, and null or FALSE both give false.
            if (maybeEmpty0) {
                ga.loadLocal(op0Var);
                if (toItem) {
                    if (resultWhenEmpty == null) {
                        returnEmpty = methodInfo.newLabel("returnEmpty");
                        ga.ifNull(returnEmpty.label());
                    } else {
                        ga.ifNull(resultWhenEmpty.getBooleanValue() ? returnTrue.label() : returnFalse.label());
                    }
                } else {
                    ga.ifNull(resultWhenEmpty == BooleanValue.TRUE ? returnTrue.label() : returnFalse.label());
                }
            }
            compiler.compileToItem(operands[1]);
            ga.checkClass(AtomicValue.class);
            final int op1Var = methodInfo.allocateLocal(AtomicValue.class);
            ga.storeLocal(op1Var);
            if (maybeEmpty1) {
                ga.loadLocal(op1Var);
                if (toItem) {
                    if (resultWhenEmpty == null) {
                        // The label may already exist from the first operand; reusing it keeps a
                        // single returnEmpty block in the output.
                        if (returnEmpty == null) {
                            returnEmpty = methodInfo.newLabel("returnEmpty");
                        }
                        ga.ifNull(returnEmpty.label());
                    } else {
                        ga.ifNull(resultWhenEmpty.getBooleanValue() ? returnTrue.label() : returnFalse.label());
                    }
                } else {
                    ga.ifNull(resultWhenEmpty == BooleanValue.TRUE ? returnTrue.label() : returnFalse.label());
                }
            }
            // The check calls isGuaranteedComparable on the primitive types of both values. When
            // that returns false, the code throws the exception built by
            // Callback.makeNonComparableException, with the expression passed as the SourceLocator
            // argument.
            if (needsRuntime) {
                visitLineNumber(compiler, ga, expression);
                LabelInfo isCompLab = methodInfo.newLabel("isCompLab");
                ga.loadLocal(op0Var);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                ga.loadLocal(op1Var);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                // Passes whether the operator is one of lt, le, ge or gt, so the comparability
                // test can treat ordering differently from equality.
                ga.push(Token.isOrderedOperator(op));
                ga.invokeStaticMethod(net.sf.saxon.type.Type.class,
                        "isGuaranteedComparable", BuiltInAtomicType.class, BuiltInAtomicType.class, boolean.class);
                ga.ifZCmp(Opcodes.IFNE, isCompLab.label());
                ga.loadLocal(op0Var);
                ga.checkClass(AtomicValue.class);
                ga.loadLocal(op1Var);
                ga.checkClass(AtomicValue.class);
                allocateStatic(compiler, expression);
                ga.invokeStaticMethod(Callback.class, "makeNonComparableException", AtomicValue.class,
                        AtomicValue.class, SourceLocator.class);
                ga.throwException();
                methodInfo.placeLabel(isCompLab);
            }

            // NaN tests are emitted only for an operand whose static type is not disjoint from
            // both double and float; a static xs:string operand gets none. A NaN on either side
            // gives true for ne and false for every other operator.
            int r0d = th.relationship(operands[0].getItemType(th), BuiltInAtomicType.DOUBLE);
            int r0f = th.relationship(operands[0].getItemType(th), BuiltInAtomicType.FLOAT);
            int r1d = th.relationship(operands[1].getItemType(th), BuiltInAtomicType.DOUBLE);
            int r1f = th.relationship(operands[1].getItemType(th), BuiltInAtomicType.FLOAT);
            if (!(r0d == TypeHierarchy.DISJOINT && r0f == TypeHierarchy.DISJOINT)) {
                ga.loadLocal(op0Var);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "isNaN");
                ga.ifZCmp(Opcodes.IFNE, op == Token.FNE ? returnTrue.label() : returnFalse.label());
            }
            if (!(r1d == TypeHierarchy.DISJOINT && r1f == TypeHierarchy.DISJOINT)) {
                ga.loadLocal(op1Var);
                ga.checkClass(AtomicValue.class);
                ga.invokeInstanceMethod(AtomicValue.class, "isNaN");
                ga.ifZCmp(Opcodes.IFNE, op == Token.FNE ? returnTrue.label() : returnFalse.label());
            }


            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo endTryCatch = methodInfo.newLabel("EndTryCatch_ValueCom");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo catchHandler = methodInfo.newLabel("L2");
            // A ClassCastException raised between tryStart and tryEnd, for example from the
            // Comparable cast or compareTo, is routed to catchHandler and rethrown as a
            // non-comparable exception.
            ga.visitTryCatchBlock(tryStart, tryEnd, catchHandler, "java/lang/ClassCastException");
            methodInfo.placeLabel(tryStart);
            visitLineNumber(compiler, ga, expression);

            // The strategy depends on the comparer type: a Comparable-based comparer uses the
            // values' own equals/compareTo, a codepoint collator uses string methods, and any
            // other comparer is called through the AtomicComparer interface.
            if (comparer instanceof ComparableAtomicValueComparer) {
                switch (op) {
                    case Token.FEQ:
                    case Token.FNE: {
                        ga.loadLocal(op0Var);
                        ga.loadLocal(op1Var);
                        ga.invokeInstanceMethod(AtomicValue.class, "equals", Object.class);
                        if (op == Token.FNE) {
                            ga.not();
                        }
                        ga.goTo(done);
                        break;
                    }
                    case Token.FLT:
                    case Token.FLE:
                    case Token.FGE:
                    case Token.FGT:
                        ga.loadLocal(op0Var);
                        // The first value is cast to Comparable and compareTo's sign is tested
                        // against zero; for example, a result of -1 with op lt branches to
                        // returnTrue.
                        ga.checkClass(Comparable.class);
                        ga.loadLocal(op1Var);
                        ga.invokeInstanceMethod(Comparable.class, "compareTo", Object.class);
                        ga.ifZCmp(translateOperator(op), returnTrue.label());
                        ga.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
            } else if (comparer instanceof CodepointCollatingComparer) {
                switch (op) {
                    case Token.FEQ:
                    case Token.FNE: {
                        ga.loadLocal(op0Var);
                        // Both values are cast to StringValue because codepointEquals is an
                        // instance method of that class and takes a StringValue argument.
                        ga.checkClass(StringValue.class);
                        ga.loadLocal(op1Var);
                        ga.checkClass(StringValue.class);
                        ga.invokeInstanceMethod(StringValue.class, "codepointEquals", StringValue.class);
                        if (op == Token.FNE) {
                            ga.not();
                        }
                        ga.goTo(done);
                        break;
                    }
                    case Token.FLT:
                    case Token.FLE:
                    case Token.FGE:
                    case Token.FGT:
                        // The collator instance is loaded before the two string values so it
                        // becomes the receiver of compareCS.
                        ga.invokeStaticMethod(CodepointCollator.class, "getInstance");
                        ga.loadLocal(op0Var);
                        ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                        ga.loadLocal(op1Var);
                        ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                        ga.invokeInstanceMethod(CodepointCollator.class, "compareCS", CharSequence.class, CharSequence.class);
                        ga.ifZCmp(translateOperator(op), returnTrue.label());
                        ga.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
            } else {
                // Loads the expression's comparer and binds it to the current dynamic context with
                // provideContext. The returned comparer is stored in a local and then used as the
                // receiver of every comparison call.
                allocateStatic(compiler, comparer);
                compiler.generateGetContext();
                ga.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
                int comparerVar = methodInfo.allocateLocal(AtomicComparer.class);
                ga.storeLocal(comparerVar);
                switch (op) {
                    case Token.FEQ:
                    case Token.FNE: {
                        ga.loadLocal(comparerVar);
                        ga.loadLocal(op0Var);
                        ga.loadLocal(op1Var);
                        ga.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
                        if (op == Token.FNE) {
                            ga.not();
                        }
                        ga.goTo(done);
                        break;
                    }
                    case Token.FLT:
                    case Token.FLE:
                    case Token.FGE:
                    case Token.FGT:
                        ga.loadLocal(comparerVar);
                        ga.loadLocal(op0Var);
                        ga.loadLocal(op1Var);
                        ga.invokeInstanceMethod(AtomicComparer.class, "compareAtomicValues", AtomicValue.class, AtomicValue.class);
                        ga.ifZCmp(translateOperator(op), returnTrue.label());
                        ga.goTo(returnFalse);
                        break;
                    default:
                        throw new IllegalStateException("unknown operator");
                }
                methodInfo.releaseLocal(comparerVar);
            }
            methodInfo.releaseLocal(op0Var);
            methodInfo.releaseLocal(op1Var);
            methodInfo.placeLabel(tryEnd);
            ga.goTo(endTryCatch.label());
            // The handler code runs only when an exception is caught in the try range. It converts
            // a ClassCastException into the same non-comparable error that the runtime check
            // produces.
            methodInfo.placeLabel(catchHandler);
            visitAnnotation(compiler, "Catch");
            ga.loadLocal(op0Var);
            ga.checkClass(AtomicValue.class);
            ga.loadLocal(op1Var);
            ga.checkClass(AtomicValue.class);
            allocateStatic(compiler, expression);
            ga.invokeStaticMethod(Callback.class, "makeNonComparableException", AtomicValue.class,
                    AtomicValue.class, SourceLocator.class);
            ga.throwException();
            methodInfo.placeLabel(endTryCatch);
        }

        // Each result block is emitted only if some branch used its label. returnTrue jumps over
        // the returnFalse block only when that block exists; otherwise it falls straight through
        // into done.
        if (returnTrue.isUsed()) {
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            if (returnFalse.isUsed()) {
                ga.goTo(done);
            }
        }
        if (returnFalse.isUsed()) {
            methodInfo.placeLabel(returnFalse);
            ga.showMessage(compiler, "ValueComp-returnFalse returnEmpty:"+returnEmpty);
            ga.push(false);
        }
        // Every path arrives at done with a 0/1 int on the stack, except the item-mode empty
        // paths, which jump past it to returnEmpty.
        methodInfo.placeLabel(done);
        if (toItem) {
            ga.showMessage(compiler, "ValueComp-toItem");
            // Converts the int into the shared BooleanValue item in item mode. Boolean mode leaves
            // the raw int.
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            // The null block sits after the conversion and is skipped by the jump to reallyDone,
            // so both routes leave exactly one reference on the stack.
            if (returnEmpty != null) {
                LabelInfo reallyDone = methodInfo.newLabel("reallyDone");
                ga.goTo(reallyDone);
                methodInfo.placeLabel(returnEmpty);
                ga.showMessage(compiler, "ValueComp-returnEmpty");
                ga.pushNull();
                methodInfo.placeLabel(reallyDone);
            }
        }

    }

    /**
     * Maps a comparison token to the ASM conditional opcode used both for ifCmp and for testing a
     * compare result against zero. For example, FGE maps to IFGE, so a compareTo result of 0
     * branches. Any other token throws UnsupportedOperationException.
     */
    public static int translateOperator(int op) {
        switch (op) {
            case Token.FEQ:
                return Opcodes.IFEQ;
            case Token.FNE:
                return Opcodes.IFNE;
            case Token.FLT:
                return Opcodes.IFLT;
            case Token.FLE:
                return Opcodes.IFLE;
            case Token.FGE:
                return Opcodes.IFGE;
            case Token.FGT:
                return Opcodes.IFGT;
            default:
                throw new UnsupportedOperationException("Unknown operator " + op);
        }
    }


}
