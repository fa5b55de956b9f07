package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.flwor.Tuple;
import net.sf.saxon.expr.flwor.TupleExpression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Sequence;

public class TupleExpressionCompiler extends ToItemCompiler {


    /**
     * Evaluates every tuple component into a Sequence array and wraps the array in a Tuple.
     */
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        TupleExpression tupleExpr = (TupleExpression) expression;
        Expression[] components = tupleExpr.getSlots();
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

            // Each component is a variable reference, whose value is read as the engine's tuple
            // does. The result goes through a temporary local so the array and index can be pushed
            // beneath it.
            LetExpressionCompiler.compileCommonExpr(compiler, components[i], ExpressionTool.EVALUATE_VARIABLE, 10);
            int valueRepVar = methodInfo.allocateLocal(Sequence.class);
            ga.storeLocal(valueRepVar);
            ga.loadLocal(arrVar);
            ga.push(i);
            ga.loadLocal(valueRepVar);
            ga.arrayStore(Type.getType(Sequence.class));
            methodInfo.releaseLocal(valueRepVar);

        }
        // The Tuple is duplicated because the constructor consumes one reference. The other
        // reference stays on the stack as the result.
        ga.newInstance(Type.getType(Tuple.class)); //OV
        ga.dup();       // OV, OV
        ga.loadLocal(arrVar); // OV, OV, SA
        ga.invokeConstructor(Tuple.class, Sequence[].class); // OV
        methodInfo.releaseLocal(arrVar);
    }

}
