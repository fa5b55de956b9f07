/*
 * Emits JVM bytecode for a FLWOR expression in two modes: pull mode, which yields an iterator, and
 * push mode, which writes to a receiver. In pull mode, a WindowClause at any position after the
 * first makes the whole expression compile in push mode into a sequence outputter, and the
 * outputter's items are then iterated. Otherwise pull mode chains TuplePull streams from a
 * SingularityPull base, with each clause in list order wrapping the previous stream, and a
 * ReturnClauseIterator on top. Push mode chains TuplePush streams in reverse order onto a
 * ReturnClausePush, then drives them with one processTuple and a close.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.expr.flwor.WindowClause;

import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.Clause;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.flwor.ReturnClauseIterator;
import net.sf.saxon.expr.flwor.ReturnClausePush;
import net.sf.saxon.expr.flwor.SingularityPull;
import net.sf.saxon.expr.flwor.TuplePull;
import net.sf.saxon.expr.flwor.TuplePush;

public class FLWORExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "FLWORExpressionCompiler-Iter");
        FLWORExpression flworExpr = (FLWORExpression) expression;
        List<Clause> clauses = flworExpr.getClauseList();
        // Starting at index 1 means a WindowClause in the first position does not trigger the push
        // fallback.
        for (int i = 1; i < clauses.size(); i++) {
            Clause clause = clauses.get(i);
            if (clause instanceof WindowClause) {
                // evaluate in push mode into a sequence outputter, then iterate over the result
                compiler.generateGetContext();
                generator.invokeInstanceMethod(XPathContext.class, "getController");
                generator.push(20);
                generator.invokeInstanceMethod(Controller.class, "allocateSequenceOutputter", int.class);
                // The dup keeps the outputter on the stack, because setting the host language on
                // its pipeline configuration consumes the other reference.
                generator.dup();
                generator.invokeInstanceMethod(SequenceOutputter.class, "getPipelineConfiguration");
                generator.push(expression.getHostLanguage());
                generator.invokeInstanceMethod(PipelineConfiguration.class, "setHostLanguage", int.class);
                // pushNewReceiverInfo and popReceiverInfo bracket the push compilation of this
                // same expression. generateGetReceiver runs before the pop, so it puts the
                // receiver that code wrote to back on the stack.
                compiler.pushNewReceiverInfo(generator);
                compiler.compileToPush(expression);
                compiler.generateGetReceiver();
                compiler.popReceiverInfo();
                // close consumes one copy and iterate the other, so the iterator over the
                // collected items is left as the result.
                generator.dup();
                generator.invokeInstanceMethod(SequenceOutputter.class, "close");
                generator.invokeInstanceMethod(SequenceOutputter.class, "iterate");
                return;
            }
        }
        // Create a chain of tuple-streams: we pull data up the chain starting with the ReturnClauseIterator, and
        // pulling from each clause in turn on the base of the chain.
        generator.newInstance(ReturnClauseIterator.class);
        // The uninitialised ReturnClauseIterator and its dup stay beneath the constructor
        // arguments, and the SingularityPull is the innermost stream of the chain.
        generator.dup();
        generator.invokeDefaultConstructor(SingularityPull.class);
        // qStackBottom -> SingularityPull
        for (Clause c : clauses) {
            // Each clause is loaded as a constant and swapped beneath the current stream, so
            // getPullStream(previous, context) wraps it. For example, with clauses [for, let] the
            // stack goes SingularityPull, then for.getPullStream(SingularityPull), then
            // let.getPullStream of that.
            ExpressionCompiler.allocateStatic(compiler, c);
            // Stack: qStackBottom -> clause
            // Stack: -> clause -> qStackBottom
            generator.swap();
            compiler.generateGetContext();
            generator.invokeInstanceMethod(Clause.class, "getPullStream", TuplePull.class, XPathContext.class);
            // Stack: qStackBottom -> TuplePull
        }
        // The FLWOR expression itself is the second constructor argument, between the outermost
        // pull stream and the context.
        allocateStatic(compiler, flworExpr);
        // Stack: qStackBottom -> qTable
        compiler.generateGetContext();
        // Stack: -> qStackBottom -> qTable -> context
        generator.invokeConstructor(ReturnClauseIterator.class, TuplePull.class, FLWORExpression.class, XPathContext.class);
        // Stack: -> returnClauseIterator
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        visitAnnotation(compiler, "FLWORExpressionCompiler-Push");
        FLWORExpression flworExpr = (FLWORExpression) expression;
        List<Clause> clauses = flworExpr.getClauseList();
        // Just like the iterator compiling pipeline, we create a chain of tuple paths.
        // First in the chain is the ReturnClausePush
        generator.newInstance(ReturnClausePush.class);
        generator.dup();
        // The return clause's expression is the only argument to the ReturnClausePush constructor.
        allocateStatic(compiler, flworExpr.getReturnClause());
        generator.invokeConstructor(ReturnClausePush.class, Expression.class);
        // qStackBottom -> returnClausePush
        for (int i = clauses.size() - 1; i >= 0; i--) {
            Clause clause = clauses.get(i);
            ExpressionCompiler.allocateStatic(compiler, clause);
            // Stack: qStackBottom -> clause
            // Stack: -> clause -> qStackBottom
            generator.swap();
            compiler.generateGetContext();
            generator.invokeInstanceMethod(Clause.class, "getPushStream", TuplePush.class, XPathContext.class);
            // Stack: qStackBottom -> TuplePush
        }
        // processTuple consumes one reference and close the other. A single processTuple call on
        // the outermost stream starts the evaluation, and close then runs on the same stream.
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(TuplePush.class, "processTuple", XPathContext.class);
        generator.invokeInstanceMethod(TuplePush.class, "close");
    }

}
