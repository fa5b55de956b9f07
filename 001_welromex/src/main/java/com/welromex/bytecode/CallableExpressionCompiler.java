/*
 * Compiles a Callable expression to a SequenceIterator. The generated code evaluates each
 * subexpression, in iteration order, into one slot of a Sequence[] argument array. It then invokes
 * call on the expression itself, embedded as a constant, and turns the returned Sequence into an
 * iterator with iterate().
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;

/**
 * ToIterator compiler for callable expressions
 *
 */
public class CallableExpressionCompiler extends ToIteratorCompiler
{
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException
    {
        List<Expression> subExpressions = new ArrayList<Expression>(5);
        Iterator<Expression> kids = expression.iterateSubExpressions();
        while (kids.hasNext()) {
            subExpressions.add(kids.next());
        }
        int len = subExpressions.size();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "CallableExpressionCompiler - " + expression.getExpressionName());
        visitLineNumber(compiler, ga, expression);
        ga.push(len);
        ga.newArray(Type.getType(Sequence.class));

        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrVar);
        visitAnnotation(compiler, "CallableCompiler-ArrayCreated");
        int i = 0;
        for (Expression expr : subExpressions) {
            // Each array store needs array, index and value in that order, so the array and index
            // are pushed before the argument's code.
            ga.loadLocal(arrVar);
            ga.push(i++);
            // An argument that holds at most one item is compiled to a single item and stored as
            // is. Any other argument is compiled to an iterator and wrapped by
            // SequenceTool.toLazySequence.
            if (!Cardinality.allowsMany(expr.getCardinality())) {
                compiler.compileToItem(expr);
                // compileToItem leaves null for an empty result, so when zero items are allowed,
                // null is swapped for the shared EmptySequence constant.
                if (Cardinality.allowsZero(expr.getCardinality())) {
                    ga.dup();
                    LabelInfo notNull = methodInfo.newLabel("notNull");
                    ga.ifNonNull(notNull.label());
                    ga.pop();
                    allocateStatic(compiler, EmptySequence.getInstance());
                    methodInfo.placeLabel(notNull);
                }
            } else {
                compiler.compileToIterator(expr);
                ga.invokeStaticMethod(SequenceTool.class, "toLazySequence", SequenceIterator.class);
            }
            visitAnnotation(compiler, "CallableCompiler-SetArg" + (i-1));
            ga.arrayStore(Type.getType(Sequence.class));
        }
        // The embedded expression is the Callable receiver, with the current context and the
        // filled array as its arguments.
        allocateStatic(compiler, expression);
        compiler.generateGetContext();    // the XPathContext
        ga.loadLocal(arrVar);                       // the array of arguments
        ga.invokeInstanceMethod(Callable.class, "call", XPathContext.class, Sequence[].class);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
        visitAnnotation(compiler, "CallableCompiler-Done" + i);

    }
}
