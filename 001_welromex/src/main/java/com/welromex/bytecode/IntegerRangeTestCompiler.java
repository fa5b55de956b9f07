/*
 * Generates bytecode that pushes true when a single numeric value lies within the inclusive range
 * given by the min and max expressions, and false otherwise. The tests run in order: an empty
 * value, then a fractional value (only when the static type is not xs:integer), then below min,
 * then above max. Each failing test pushes false and jumps to the shared done label. The value is
 * evaluated once and kept in a local for the whole-number test and both comparisons.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Compile code to evaluate an expression like $a = (1 to 10).
 */
public class IntegerRangeTestCompiler extends ToBooleanCompiler {

    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        IntegerRangeTest test = (IntegerRangeTest)expression;
        Expression valExp = test.getValueExpression();
        Expression minExp = test.getMinValueExpression();
        Expression maxExp = test.getMaxValueExpression();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();

        visitAnnotation(compiler, "IntegerRangeTestCompiler");
        visitLineNumber(compiler, ga, expression);


        LabelInfo done = methodInfo.newLabel("IRTdone");
        compiler.compileToItem(valExp);
        // When the value may be empty, a null item makes the result false without evaluating min
        // or max.
        if (Cardinality.allowsZero(valExp.getCardinality())) {
            LabelInfo notnull = methodInfo.newLabel("IRTnotnull");
            ga.dup();
            ga.ifNonNull(notnull.label());
            ga.pop();
            ga.push(false);
            ga.goTo(done);
            methodInfo.placeLabel(notnull);
        }

        // The cast to NumericValue lets the code call isWholeNumber and compareTo on the value,
        // which is reloaded up to three times from this local.
        int valueVar = methodInfo.allocateLocal(NumericValue.class);
        ga.checkClass(NumericValue.class);
        ga.storeLocal(valueVar);

        // A value not known to be an integer must be whole. For example, 2.5 against (1 to 10)
        // gives false here, while 3.0 goes on to the range checks.
        if (!th.isSubType(valExp.getItemType(th), BuiltInAtomicType.INTEGER))  {
            LabelInfo whole = methodInfo.newLabel("IRTwhole");
            ga.loadLocal(valueVar);
            ga.invokeInstanceMethod(NumericValue.class, "isWholeNumber");
            ga.ifTrue(whole);
            ga.push(false);
            ga.goTo(done);
            methodInfo.placeLabel(whole);
        }

        ga.loadLocal(valueVar);
        compiler.compileToItem(minExp);
        // This compares the value with the min item. A result of zero or more means value is at
        // least min, for example 3 against 1 giving a positive number.
        ga.invokeInstanceMethod(NumericValue.class, "compareTo", Object.class);
        LabelInfo geMin = methodInfo.newLabel("IRTgeMin");
        ga.ifZCmp(Opcodes.IFGE, geMin.label());
        ga.push(false);
        ga.goTo(done);
        methodInfo.placeLabel(geMin);

        ga.loadLocal(valueVar);
        compiler.compileToItem(maxExp);
        // The max bound is inclusive, so a compareTo result of zero (value equal to max) still
        // passes the IFLE test.
        ga.invokeInstanceMethod(NumericValue.class, "compareTo", Object.class);
        LabelInfo leMax = methodInfo.newLabel("IRTleMax");
        ga.ifZCmp(Opcodes.IFLE, leMax.label());
        ga.push(false);
        ga.goTo(done);
        methodInfo.placeLabel(leMax);

        // success
        ga.push(true);
        // Every path arrives here with exactly one boolean on the stack.
        methodInfo.placeLabel(done);

        methodInfo.releaseLocal(valueVar);

    }

}
