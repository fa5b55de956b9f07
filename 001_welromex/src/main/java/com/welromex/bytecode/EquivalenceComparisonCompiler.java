/*
 * Generates bytecode that leaves a boolean on the stack saying whether two operands are
 * equivalent. Each operand is evaluated to an item, checked as an AtomicValue and kept in a local.
 * If either operand may be empty, a null test runs first: both empty gives true, and exactly one
 * empty gives false. Unless the expression already knows the operands are comparable, differing
 * primitive types give false. Otherwise the result is the comparison's AtomicComparer applied with
 * comparesEqual.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.EquivalenceComparison;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class EquivalenceComparisonCompiler extends ToBooleanCompiler {


    /**
     * Compile code to return a boolean value.
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        EquivalenceComparison test = (EquivalenceComparison) expression;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.getConfiguration().getTypeHierarchy();
        visitAnnotation(compiler, "EquivalenceComparisonCompiler");
        visitLineNumber(compiler, ga, expression);
        // The three labels give the empty test and the comparison one shared true exit and one
        // shared false exit, so every path leaves one boolean before done.
        LabelInfo done = methodInfo.newLabel("EqCdone");
        LabelInfo returnFalse = methodInfo.newLabel("EqFalse");
        LabelInfo returnTrue = methodInfo.newLabel("EqTrue");

        // Each operand is kept in a local rather than on the stack because the null test, the type
        // test and the comparison each read it again.
        int op0Var = methodInfo.allocateLocal(AtomicValue.class);
        int op1Var = methodInfo.allocateLocal(AtomicValue.class);
        compiler.compileToItem(test.getOperands()[0]);
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(op0Var);
        compiler.compileToItem(test.getOperands()[1]);
        ga.checkClass(AtomicValue.class);
        ga.storeLocal(op1Var);

        // Two empty operands are equivalent; one empty operand is not
        if (Cardinality.allowsZero(test.getOperands()[0].getCardinality()) ||
                Cardinality.allowsZero(test.getOperands()[1].getCardinality()) ) {
            LabelInfo op0Null = methodInfo.newLabel("op0Null");
            LabelInfo doneNullCheck = methodInfo.newLabel("doneNullCheck");
            // Trace: both null jumps through op0Null to returnTrue; op0 set but op1 null goes to
            // returnFalse; op0 null but op1 set also goes to returnFalse; only two non-null values
            // reach doneNullCheck.
            ga.loadLocal(op0Var);
            ga.ifNull(op0Null.label());
            ga.loadLocal(op1Var);
            ga.ifNull(returnFalse.label());
            ga.goTo(doneNullCheck);

            methodInfo.placeLabel(op0Null);
            ga.loadLocal(op1Var);
            ga.ifNull(returnTrue.label());
            ga.goTo(returnFalse.label());

            methodInfo.placeLabel(doneNullCheck);
        }

        // Check for comparability unless generated code is guaranteed to be comparable

        if (!test.isKnownToBeComparable()) {
            // First check if the operands are comparable

            ga.loadLocal(op0Var);
            // Each operand's primitive type is pushed in turn so that both, with the boolean
            // below, become the arguments of the static Type call.
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");

            ga.loadLocal(op1Var);
            ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            ga.push(false);
            ga.invokeStaticMethod(Type.class, "isGuaranteedComparable", BuiltInAtomicType.class,
                                                                    BuiltInAtomicType.class,
                                                                    boolean.class);
            // Operands whose types are not guaranteed comparable yield false here instead of
            // reaching comparesEqual.
            ga.ifFalse(returnFalse);

        }

        // The comparer is read from a static field of the generated class and becomes the receiver
        // of comparesEqual, with op0 and op1 as its arguments.
        allocateStatic(compiler, test.getComparer());
        ga.loadLocal(op0Var);
        ga.loadLocal(op1Var);
        ga.invokeInstanceMethod(AtomicComparer.class, "comparesEqual", AtomicValue.class, AtomicValue.class);
        ga.ifFalse(returnFalse);
        // returnTrue is placed here so that the both-empty branch lands directly on pushing true.
        methodInfo.placeLabel(returnTrue);
        ga.push(true);
        ga.goTo(done);


        methodInfo.placeLabel(returnFalse);
        ga.push(false);
        methodInfo.placeLabel(done);
        // The locals are released only after done, once every branch has finished reading them.
        methodInfo.releaseLocal(op0Var);
        methodInfo.releaseLocal(op1Var);


    }


}
