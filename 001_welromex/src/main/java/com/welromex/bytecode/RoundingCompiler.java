/*
 * Generates code for abs, ceiling, floor, round and round-half-to-even over a single numeric
 * argument. The argument is evaluated once, and a null (empty) argument short-circuits to a null
 * result. Otherwise the value is kept in a local, from which the branch chosen by the function's
 * class calls the matching NumericValue method. For the two-argument forms, the precision is
 * evaluated as a NumericValue and converted to an int, and round-half-to-even also guards at run
 * time against precisions outside the int range.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Abs;
import net.sf.saxon.functions.Ceiling;
import net.sf.saxon.functions.Floor;
import net.sf.saxon.functions.Round;
import net.sf.saxon.functions.RoundHalfToEven;
import net.sf.saxon.functions.SystemFunctionCall;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 *
 * Code generator to translate expressions of the form
 * abs(X)
 * ceiling(X)
 * floor(X)
 * round(X)
 * round(X, Y)
 * round-half-to-even(X)
 * round-half-to-even(X, Y)
 *
 */

public class RoundingCompiler extends ToItemCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
    throws CannotCompileException {
        SystemFunctionCall rounding = (SystemFunctionCall) expression;
        Expression[] arguments = rounding.getArguments();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo notNull = methodInfo.newLabel("roundNotNull");
        LabelInfo end = methodInfo.newLabel("endRound");
        compiler.compileToItem(arguments[0]);
        ga.checkClass(AtomicValue.class);
        ga.dup();
        ga.ifNonNull(notNull.label());
        ga.pop();
        ga.pushNull();
        ga.goTo(end);
        // else
        methodInfo.placeLabel(notNull);

        ga.checkClass(NumericValue.class);
        // The local is released after the end label so its slot can be reused by later code.
        int valVar = methodInfo.allocateLocal(NumericValue.class);
        ga.storeLocal(valVar);

        if (expression instanceof Floor) {
            ga.loadLocal(valVar);
            ga.invokeInstanceMethod(NumericValue.class, "floor");
        } else if (expression instanceof Ceiling) {
            ga.loadLocal(valVar);
            ga.invokeInstanceMethod(NumericValue.class, "ceiling");
        } else if (expression instanceof Round) {
            ga.loadLocal(valVar);
            // A missing precision argument means precision 0, pushed as the int argument of
            // round(int).
            if (arguments.length == 2) {
                compiler.compileToItem(arguments[1]);
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } else {
                ga.push(0);
            }
            ga.invokeInstanceMethod(NumericValue.class, "round", int.class);
        } else if (expression instanceof RoundHalfToEven) {
            ga.loadLocal(valVar);
            LabelInfo doRounding = null;
            if (arguments.length == 2) {
                compiler.compileToItem(arguments[1]);
                ga.checkClass(NumericValue.class);

                IntegerValue[] bounds = arguments[1].getIntegerBounds();
                // This runtime guard is generated only when the precision has no known integer
                // bounds or its lower bound exceeds Integer.MAX_VALUE. If the precision compares
                // greater than Integer.MAX_VALUE, it is popped, and the jump to endRound leaves
                // the original value as the result.
                if (bounds == null || bounds[0].compareTo(Integer.MAX_VALUE) > 0) {
                    // precision above the int range: the value is returned unchanged
                    LabelInfo notTooBig = methodInfo.newLabel("notTooBig");
                    ga.dup();
                    ga.push((long) Integer.MAX_VALUE);
                    ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                    ga.ifZCmp(Opcodes.IFLE, notTooBig.label());
                    ga.pop();
                    ga.goTo(end);
                    methodInfo.placeLabel(notTooBig);
                }

                // A similar guard covers the lower end: a precision below Integer.MIN_VALUE, such
                // as -3000000000, is popped and replaced by Integer.MIN_VALUE, then the jump to
                // doRounding skips the longValue conversion. A precision of 5 passes both guards
                // and becomes int 5.
                if (bounds == null || bounds[0].compareTo(Integer.MIN_VALUE) < 0) {
                    // precision below the int range: round with Integer.MIN_VALUE
                    LabelInfo notTooSmall = methodInfo.newLabel("notTooBig");
                    doRounding = methodInfo.newLabel("doRounding");
                    ga.dup();
                    ga.push((long) Integer.MIN_VALUE);
                    ga.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                    ga.ifZCmp(Opcodes.IFGE, notTooSmall.label());
                    ga.pop();
                    ga.push(Integer.MIN_VALUE);
                    ga.goTo(doRounding);
                    methodInfo.placeLabel(notTooSmall);

                }

                ga.invokeInstanceMethod(NumericValue.class, "longValue");
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } else {
                ga.push(0);
            }
            // doRounding exists only when the lower guard was generated, and both paths reach
            // roundHalfToEven with the value and an int precision on the stack.
            if (doRounding != null) {
                methodInfo.placeLabel(doRounding);
            }
            ga.invokeInstanceMethod(NumericValue.class, "roundHalfToEven", int.class);
        } else if (expression instanceof Abs) {
            ga.loadLocal(valVar);
            ga.invokeInstanceMethod(NumericValue.class, "abs");
        } else {
            // Any other SystemFunctionCall routed here fails at compile time rather than producing
            // code.
            throw new UnsupportedOperationException("Unknown rounding function");
        }

        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(valVar);

       }
}
