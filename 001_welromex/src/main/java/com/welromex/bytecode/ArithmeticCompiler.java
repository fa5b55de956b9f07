/*
 * Generates JVM bytecode for XPath arithmetic expressions, either as an AtomicValue item or as a
 * value of a requested primitive or string class. compileToItem compiles both operands to items
 * and returns null early if either is empty. It then either hands code generation to a
 * CalculatorCompiler, looked up in the static map by the exact Calculator class, or emits a
 * run-time call to Calculator.compute on the expression's own calculator. compileToPrimitive picks
 * a branch by the required class, loads both operands as double, float or long values and emits
 * the matching JVM arithmetic opcode. While the first operand's value waits beneath the second, it
 * registers that value on the unwind stack of an UnwindAndJump onEmpty.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.HashMap;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;

public class ArithmeticCompiler extends ToItemCompiler {

    /**
     * Every path leaves exactly one reference on the JVM stack: null when either operand is empty,
     * otherwise the computed result. This lets the three paths meet at the end label with matching
     * stack shapes.
     */
    @Override
    public void compileToItem(CompilerService compiler, final Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        final ArithmeticExpression exp = (ArithmeticExpression) expression;

        visitAnnotation(compiler, "ArithmeticCompiler");

        final Expression[] operands = exp.getOperands();
        // The labels are created up front so the empty-operand branches can jump forward to end
        // before it is placed.
        final LabelInfo end = methodInfo.newLabel("endArith");
        final LabelInfo notNull0 = methodInfo.newLabel("notNull0");
        final LabelInfo notNull1 = methodInfo.newLabel("notNull1");
        compiler.compileToItem(operands[0]);
        ga.checkClass(AtomicValue.class);
        // The dup keeps a copy for the null test, which consumes it; on the null path the
        // remaining copy is popped and replaced by the null result.
        ga.dup();
        ga.ifNonNull(notNull0.label());
        ga.pop();
        // The cast only chooses which push overload receives the null value.
        ga.push((String) null);
        ga.goTo(end);
        methodInfo.placeLabel(notNull0);

        compiler.compileToItem(operands[1]);
        ga.checkClass(AtomicValue.class);
        ga.dup();
        ga.ifNonNull(notNull1.label());
        // Here the stack holds the first operand and the null second operand, so pop2 removes both
        // single-slot references before null is pushed. The result is therefore null even though
        // the first operand was present.
        ga.pop2();
        ga.pushNull();
        ga.goTo(end);
        methodInfo.placeLabel(notNull1);

        visitLineNumber(compiler, ga, expression);

        final Calculator calc = exp.getCalculator();
        // The lookup uses the calculator's exact runtime class. A null result, for any class not
        // registered in the static block, selects the generic run-time call below.
        final CalculatorCompiler myCalc = map(calc);
        if (myCalc != null) {
            // One CalculatorCompiler instance is shared by every expression with the same
            // calculator class, so its compiler and operands are set again before each compute
            // call.
            myCalc.setCompilerService(compiler);
            myCalc.setExpressions(operands[0], operands[1]);
            myCalc.compute(ga, expression);
        } else {
            allocateStatic(compiler, calc);

            // Now we have the calculator and the two numeric operands on top of the stack, and we
            // want to call the method calculator.compute(AtomicValue, AtomicValue, XPathContext)
            ga.dupX2();
            // dupX2 turns [a, b, calc] into [calc, a, b, calc], and pop drops the top copy,
            // leaving calc below both operands as the receiver for compute.
            ga.pop();
            // The XPathContext is pushed last, as the third argument of compute.
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Calculator.class,
                    "compute",
                    AtomicValue.class, AtomicValue.class, XPathContext.class);
        }

        methodInfo.placeLabel(end);
    }

    /**
     * Only String, CharSequence, double, float, long and int are supported. Any other required
     * class, or any operator outside the six handled tokens, raises CannotCompileException while
     * the code is being generated.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, final Expression expression, final Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        final ArithmeticExpression exp = (ArithmeticExpression) expression;

        visitAnnotation(compiler, "ArithmeticCompiler");

        final Expression[] operands = exp.getOperands();
        // The static item types decide whether an operand is compiled straight to a primitive or
        // is loaded as an item and converted through NumericValue.
        ItemType t0 = operands[0].getItemType(th);
        ItemType t1 = operands[1].getItemType(th);

        // For a string result with operands other than doubles, the item result is computed and
        // converted to its string value.
        if ((requiredClass == String.class || requiredClass == CharSequence.class)
                && !(th.isSubType(t0, BuiltInAtomicType.DOUBLE) && th.isSubType(t1, BuiltInAtomicType.DOUBLE))) {
            compiler.compileToItem(expression);
            ga.checkClass(AtomicValue.class);
            ga.invokeInstanceMethod(AtomicValue.class, "getStringValue");

        // When both operands are doubles, they are evaluated as doubles, so the text is the double
        // form of the result.
        } else if (requiredClass == String.class || requiredClass == CharSequence.class) {

            // Each operand is loaded as an item and unboxed with getDoubleValue, leaving two
            // doubles for the opcode.
            for (int i=0; i<=1; i++) {
                compiler.compileToItem(operands[i]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            }

            // The switch chooses the JVM opcode; IDIV also truncates the quotient toward zero.
            switch ((((ArithmeticExpression) expression).getOperator())) {
                case Token.PLUS:
                    ga.math(ga.ADD, Type.DOUBLE_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(ga.SUB, Type.DOUBLE_TYPE);
                    break;
                case Token.MULT:
                    ga.math(ga.MUL, Type.DOUBLE_TYPE);
                    break;
                case Token.DIV:
                    ga.math(ga.DIV, Type.DOUBLE_TYPE);
                    break;
                case Token.IDIV:
                    // For 7 idiv 2: 3.5 is duplicated, 3.5 % 1.0 gives 0.5, and 3.5 - 0.5 gives
                    // 3.0. For -3.5 the remainder is -0.5, giving -3.0, because DREM keeps the
                    // dividend's sign.
                    ga.math(ga.DIV, Type.DOUBLE_TYPE);
                    ga.dup2();
                    ga.push(1.0d);
                    ga.math(ga.REM, Type.DOUBLE_TYPE);
                    ga.math(ga.SUB, Type.DOUBLE_TYPE);
                    break;
                case Token.MOD:
                    ga.math(ga.REM, Type.DOUBLE_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            // The formatted result is treated as a CharSequence; toString is added only when
            // String itself is required, so a CharSequence request keeps the value as returned.
            ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }


        } else if (requiredClass == double.class) {

            // A double-typed operand goes through compileToPrimitive with the caller's onEmpty;
            // any other numeric type is loaded as an item and converted with getDoubleValue.
            if (th.isSubType(t0, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(operands[0], double.class, onEmpty);
            } else {
                compiler.compileToItem(operands[0]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            }
            // With an UnwindAndJump, the double now on the stack is registered on its unwind stack
            // before the second operand is compiled, so a jump taken inside that operand's code
            // accounts for it.
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(double.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(operands[1], double.class, onEmpty);
            } else {
                compiler.compileToItem(operands[1]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
            }

            switch ((((ArithmeticExpression) expression).getOperator())) {
                case Token.PLUS:
                    ga.math(ga.ADD, Type.DOUBLE_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(ga.SUB, Type.DOUBLE_TYPE);
                    break;
                case Token.MULT:
                    ga.math(ga.MUL, Type.DOUBLE_TYPE);
                    break;
                case Token.DIV:
                    ga.math(ga.DIV, Type.DOUBLE_TYPE);
                    break;
                case Token.IDIV:
                    ga.math(ga.DIV, Type.DOUBLE_TYPE);
                    ga.dup2();
                    ga.push(1.0d);
                    ga.math(ga.REM, Type.DOUBLE_TYPE);
                    ga.math(ga.SUB, Type.DOUBLE_TYPE);
                    break;
                case Token.MOD:
                    ga.math(ga.REM, Type.DOUBLE_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            // This balances the push above, once the opcode has consumed the first operand's
            // value.
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump) onEmpty).getUnwindStack().pop();
            }

        } else if (requiredClass == float.class) {

            if (th.isSubType(t0, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(operands[0], float.class, onEmpty);
            } else {
                compiler.compileToItem(operands[0]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
            }
            // Unlike the double and long branches, this test casts every onEmpty other than
            // ReturnNull to UnwindAndJump; the same test governs the pop below.
            if (onEmpty instanceof OnEmpty.ReturnNull) {
                // all is well
            } else {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(float.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(operands[1], float.class, onEmpty);
            } else {
                compiler.compileToItem(operands[1]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
            }

            switch ((((ArithmeticExpression) expression).getOperator())) {
                case Token.PLUS:
                    ga.math(ga.ADD, Type.FLOAT_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(ga.SUB, Type.FLOAT_TYPE);
                    break;
                case Token.MULT:
                    ga.math(ga.MUL, Type.FLOAT_TYPE);
                    break;
                case Token.DIV:
                    ga.math(ga.DIV, Type.FLOAT_TYPE);
                    break;
                case Token.IDIV:
                    ga.math(ga.DIV, Type.FLOAT_TYPE);
                    // A float fills one stack slot, so dup rather than dup2 copies the quotient
                    // before the remainder step.
                    ga.dup();
                    ga.push(1.0f);
                    ga.math(ga.REM, Type.FLOAT_TYPE);
                    ga.math(ga.SUB, Type.FLOAT_TYPE);
                    break;
                case Token.MOD:
                    ga.math(ga.REM, Type.FLOAT_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            if (onEmpty instanceof OnEmpty.ReturnNull) {
                // all is well
            } else {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

        } else if (requiredClass == long.class || requiredClass == int.class) {

            // Integer-typed operands are compiled straight to long; other numeric types are
            // converted with NumericValue.longValue.
            if (th.isSubType(t0, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(operands[0], long.class, onEmpty);
            } else {
                compiler.compileToItem(operands[0]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
            }
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(long.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(operands[1], long.class, onEmpty);
            } else {
                compiler.compileToItem(operands[1]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
            }

            switch ((((ArithmeticExpression) expression).getOperator())) {
                case Token.PLUS:
                    ga.math(ga.ADD, Type.LONG_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(ga.SUB, Type.LONG_TYPE);
                    break;
                case Token.MULT:
                    ga.math(ga.MUL, Type.LONG_TYPE);
                    break;
                // DIV and IDIV both emit LDIV, which truncates toward zero: 7 div 2 yields 3 and
                // -7 div 2 yields -3. A zero divisor throws ArithmeticException at run time.
                case Token.DIV:
                    ga.math(ga.DIV, Type.LONG_TYPE);
                    break;
                case Token.IDIV:
                    ga.math(ga.DIV, Type.LONG_TYPE);
                    break;
                case Token.MOD:
                    // LREM takes the dividend's sign: -7 mod 2 yields -1.
                    ga.math(ga.REM, Type.LONG_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump) onEmpty).getUnwindStack().pop();
            }
            // The arithmetic is always done in long and narrowed afterwards to int. 2147483647 + 1
            // is computed as 2147483648 and becomes -2147483648 after the cast.
            if (requiredClass == int.class) {
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }

        } else {
            throw new CannotCompileException();
        }
    }

    /**
     * The map is keyed by exact Calculator subclass, with one shared CalculatorCompiler per key.
     * The integer, any, decimal and float groups each register plus, minus, times, div, mod and
     * idiv, while the double group has no idiv entry.
     */
    public static HashMap<Class<? extends Calculator>, CalculatorCompiler> map = new HashMap<>(200);

    static {
        def(Calculator.IntegerPlusInteger.class, new CalculatorCompiler.IntegerPlusInteger());
        def(Calculator.IntegerMinusInteger.class, new CalculatorCompiler.IntegerMinusInteger());
        def(Calculator.IntegerTimesInteger.class, new CalculatorCompiler.IntegerTimesInteger());
        def(Calculator.IntegerDivInteger.class, new CalculatorCompiler.IntegerDivInteger());
        def(Calculator.IntegerModInteger.class, new CalculatorCompiler.IntegerModInteger());
        def(Calculator.IntegerIdivInteger.class, new CalculatorCompiler.IntegerIdivInteger());

        def(Calculator.AnyPlusAny.class, new CalculatorCompiler.AnyPlusAny());
        def(Calculator.AnyMinusAny.class, new CalculatorCompiler.AnyMinusAny());
        def(Calculator.AnyTimesAny.class, new CalculatorCompiler.AnyTimesAny());
        def(Calculator.AnyDivAny.class, new CalculatorCompiler.AnyDivAny());
        def(Calculator.AnyModAny.class, new CalculatorCompiler.AnyModAny());
        def(Calculator.AnyIdivAny.class, new CalculatorCompiler.AnyIdivAny());

        def(Calculator.DoublePlusDouble.class, new CalculatorCompiler.DoublePlusDouble());
        def(Calculator.DoubleMinusDouble.class, new CalculatorCompiler.DoubleMinusDouble());
        def(Calculator.DoubleTimesDouble.class, new CalculatorCompiler.DoubleTimesDouble());
        def(Calculator.DoubleModDouble.class, new CalculatorCompiler.DoubleModDouble());
        def(Calculator.DoubleDivDouble.class, new CalculatorCompiler.DoubleDivDouble());

        def(Calculator.DecimalPlusDecimal.class, new CalculatorCompiler.DecimalPlusDecimal());
        def(Calculator.DecimalMinusDecimal.class, new CalculatorCompiler.DecimalMinusDecimal());
        def(Calculator.DecimalTimesDecimal.class, new CalculatorCompiler.DecimalTimesDecimal());
        def(Calculator.DecimalDivDecimal.class, new CalculatorCompiler.DecimalDivDecimal());
        def(Calculator.DecimalModDecimal.class, new CalculatorCompiler.DecimalModDecimal());
        def(Calculator.DecimalIdivDecimal.class, new CalculatorCompiler.DecimalIdivDecimal());

        def(Calculator.FloatPlusFloat.class, new CalculatorCompiler.FloatPlusFloat());
        def(Calculator.FloatMinusFloat.class, new CalculatorCompiler.FloatMinusFloat());
        def(Calculator.FloatTimesFloat.class, new CalculatorCompiler.FloatTimesFloat());
        def(Calculator.FloatDivFloat.class, new CalculatorCompiler.FloatDivFloat());
        def(Calculator.FloatModFloat.class, new CalculatorCompiler.FloatModFloat());
        def(Calculator.FloatIdivFloat.class, new CalculatorCompiler.FloatIdivFloat());

    }

    /**
     * Returns null for any calculator class without an entry, and compileToItem then emits a
     * run-time compute call. Subclasses of a registered class do not match, since keys are
     * compared by exact class.
     */
    public static CalculatorCompiler map(Calculator calc) throws CannotCompileException {
        return map.get(calc.getClass());
    }

    /**
     * A second def for the same class replaces the first, as HashMap.put does.
     */
    private static void def(Class c, CalculatorCompiler cg) {
        map.put(c, cg);
    }


}
