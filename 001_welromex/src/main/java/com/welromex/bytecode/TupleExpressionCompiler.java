package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.flwor.TupleExpression;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.ObjectValue;

public class TupleExpressionCompiler extends ToItemCompiler {


    /**
     * Evaluates every tuple component into a Sequence array and wraps the array in an ObjectValue.
     */
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        TupleExpression tupleExpr = (TupleExpression) expression;
        Expression[] components = null;
        int[] evaluationModes = null;
        int len = components.length;
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "TupleExpressionCompiler");
        visitLineNumber(compiler, ga, expression);

        // The array has exactly one slot per component, filled by index in the loop.
        ga.push(len);
        ga.newArray(Type.getType(Sequence.class));
        int arrVar = methodInfo.allocateLocal(Sequence.class);
        ga.storeLocal(arrVar);

        for (int i = 0; i < len; i++) {
            Expression expr = components[i];

            // Each component is evaluated in its own evaluation mode. The result goes through a
            // temporary local so the array and index can be pushed beneath it.
            LetExpressionCompiler.compileCommonExpr(compiler, components[i], evaluationModes[i], 10);
            int valueRepVar = methodInfo.allocateLocal(Sequence.class);
            ga.storeLocal(valueRepVar);
            ga.loadLocal(arrVar);
            ga.push(i);
            ga.loadLocal(valueRepVar);
            ga.arrayStore(Type.getType(Sequence.class));
            methodInfo.releaseLocal(valueRepVar);

        }
        // The ObjectValue is duplicated because the constructor consumes one reference. The other
        // reference stays on the stack as the result.
        ga.newInstance(Type.getType(ObjectValue.class)); //OV
        ga.dup();       // OV, OV
        ga.loadLocal(arrVar); // OV, OV, SA
        ga.invokeConstructor(ObjectValue.class, Object.class); // OV
        methodInfo.releaseLocal(arrVar);
    }

}
