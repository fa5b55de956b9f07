/*
 * Compiles a try/catch expression into a JVM exception handler around eager evaluation of the try
 * branch, in two forms: one that leaves an item and one that leaves a SequenceIterator. The try
 * branch runs in a new minor context, and its value is fully evaluated inside the protected range.
 * In the handler, an XPathException flagged as global has that flag set to false and goes straight
 * to the rethrow. Any other exception has its error code tested against each catch clause in list
 * order, and the first match compiles that clause's expression in a new minor context holding the
 * exception. If no clause matches, the exception's reported flag is set to false and it is thrown
 * again.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.TryCatch;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.QNameTest;
import net.sf.saxon.trans.XPathException;

public class TryCatchExpressionCompiler extends ToIteratorCompiler {


    /**
     * The try path and every matching catch path jump to end with one item on the stack, so the
     * stack shapes agree where they join.
     */
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Try");

        LabelInfo end = methodInfo.newLabel("endTryCatch");
        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo catchStart = methodInfo.newLabel("L2");

        compiler.generateGetContext(); // XP
        // The try context is pushed before tryStart and becomes the second argument of
        // eagerEvaluate.
        ga.invokeInstanceMethod(XPathContext.class, "newMinorContext"); // TryContext

        // try-catch block
        ga.visitTryCatchBlock(tryStart, tryEnd, catchStart, "net/sf/saxon/trans/XPathException");
        // Only code emitted between tryStart and tryEnd is protected, and the handler catches
        // XPathException and its subclasses.
        methodInfo.placeLabel(tryStart);

        // try expression:
        // SequenceTool.asItem(ExpressionTool.eagerEvaluate(exp,tryContext))
        allocateStatic(compiler, ((TryCatch) expression).getTryExpr());
        // allocateStatic pushes the expression above the context, and swap puts the two in
        // eagerEvaluate's parameter order.
        ga.swap(); // exp, context
        ga.invokeStaticMethod(ExpressionTool.class, "eagerEvaluate", Expression.class, XPathContext.class);
        ga.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class); // item
        methodInfo.placeLabel(tryEnd);
        // tryEnd is placed before this jump, so the jump over the handler lies outside the
        // protected range.
        ga.goTo(end.label());

        // On entry to the handler, the JVM has emptied the operand stack and pushed the caught
        // exception.
        methodInfo.placeLabel(catchStart);
        visitAnnotation(compiler, "Catch");
        int errVar = methodInfo.allocateLocal(XPathException.class);
        // The exception is kept in a local because the clause bodies and the rethrow both reload
        // it.
        ga.storeLocal(errVar);

        // if (!err.isGlobalError()) then do the catching
        ga.loadLocal(errVar);
        // The copy left under the isGlobalError result is the receiver for setIsGlobalError on the
        // global path, or for getErrorCodeQName on the local path.
        ga.dup();
        LabelInfo notGlobal = methodInfo.newLabel("notGlobal_TryCatch");
        LabelInfo throwErrLab = methodInfo.newLabel("throwErrLab_TryCatch");
        ga.invokeInstanceMethod(XPathException.class, "isGlobalError");
        ga.ifFalse(notGlobal);

        // A global error bypasses every catch clause: its global flag is set to false and control
        // jumps to the rethrow.
        ga.push(false);
        ga.invokeInstanceMethod(XPathException.class, "setIsGlobalError", boolean.class);
        ga.goTo(throwErrLab);

        methodInfo.placeLabel(notGlobal);
        // Else we are purely local
        ga.invokeInstanceMethod(XPathException.class, "getErrorCodeQName"); // ErrorCode
        int codeVar = methodInfo.allocateLocal(StructuredQName.class);
        // The code is stored once so that each clause test can reload it.
        ga.storeLocal(codeVar);

        List<TryCatch.CatchClause> catchClauses = ((TryCatch) expression).getCatchClauses();
        // Each clause gets its own noMatch label, which is where the next clause's test begins.
        // For example, with two clauses, a code rejected by clause 0 jumps to noMatch0 and is then
        // tested by clause 1. After the last clause, control falls through to the rethrow.
        for (int i = 0; i < catchClauses.size(); i++) {
            TryCatch.CatchClause clause = catchClauses.get(i);
            LabelInfo noMatch = methodInfo.newLabel("noMatch" + i);

            allocateStatic(compiler, clause.nameTest); // QNT
            ga.loadLocal(codeVar); // QNT, Code
            ga.invokeInstanceMethod(QNameTest.class, "matches", StructuredQName.class);
            ga.ifFalse(noMatch);

            // Create new context

            compiler.generateGetContext(); // XP
            ga.invokeInstanceMethod(XPathContext.class, "newMinorContext"); // CatchContext
            int catchContextVar = ga.newLocal(XPathContext.class);
            // The catch context is stored so it can first receive err through setCurrentException
            // and then serve as the context for the clause body.
            ga.storeLocal(catchContextVar);
            ga.loadLocal(catchContextVar);
            ga.loadLocal(errVar); // CC, err
            ga.invokeInstanceMethod(XPathContextMinor.class, "setCurrentException", XPathException.class);
            // While this entry is pushed, context access compiled in the clause body uses the
            // context that holds err. It is popped right after the body.
            methodInfo.pushContextVariableInfo(catchContextVar, false);


            compiler.compileToItem(clause.catchExpr);
            methodInfo.popContextVariableInfo();
            methodInfo.releaseLocal(catchContextVar);
            // A matched clause leaves its item and jumps to end, skipping the remaining tests and
            // the rethrow.
            ga.goTo(end.label());
            methodInfo.placeLabel(noMatch);
        }

        // we have failed 

        methodInfo.placeLabel(throwErrLab);
        ga.loadLocal(errVar); // XPE
        ga.push(false); // XPE, boolean

        // The exception's hasBeenReported flag is set to false before it is thrown again.
        ga.invokeInstanceMethod(XPathException.class, "setHasBeenReported", boolean.class);

        ga.loadLocal(errVar); // XPE
        ga.throwException();

        ga.goTo(end.label());

        methodInfo.placeLabel(end);
        // These slots are released after end so later code can reuse them; none of the code after
        // end reads them.
        methodInfo.releaseLocal(codeVar);
        methodInfo.releaseLocal(errVar);

    }

    /**
     * Uses the same handler layout as compileToItem, except that the try result is turned into an
     * iterator and each catch body is compiled with compileToIterator. As a result, every path
     * reaches end with a SequenceIterator.
     */
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo end = methodInfo.newLabel("endTryCatch");
        LabelInfo tryStart = methodInfo.newLabel("L0");
        LabelInfo tryEnd = methodInfo.newLabel("L1");
        LabelInfo catchStart = methodInfo.newLabel("L2");

        compiler.generateGetContext(); // XP
        ga.invokeInstanceMethod(XPathContext.class, "newMinorContext"); // TryContext

        // try-catch block
        ga.visitTryCatchBlock(tryStart, tryEnd, catchStart, "net/sf/saxon/trans/XPathException");
        methodInfo.placeLabel(tryStart);

        // try expression:
        // ExpressionTool.eagerEvaluate(exp,tryContext).iterate()

        allocateStatic(compiler, ((TryCatch) expression).getTryExpr());
        ga.swap(); // exp, TryContext,

        ga.invokeStaticMethod(ExpressionTool.class, "eagerEvaluate", Expression.class, XPathContext.class); // Seq

        // iterate is called inside the protected range, on the sequence that eagerEvaluate has
        // already produced.
        ga.invokeInstanceMethod(Sequence.class, "iterate"); // SequenceIterator
        methodInfo.placeLabel(tryEnd);
        ga.goTo(end.label());

        // On failure at catchStart, the XPE is at the top of stack

        methodInfo.placeLabel(catchStart);

        int errVar = methodInfo.allocateLocal(XPathException.class);
        // The caught exception is stored so that the global check, every clause body and the
        // rethrow can reload it.
        ga.storeLocal(errVar);

        // if (!err.isGlobalError()) then do the catching
        ga.loadLocal(errVar);
        ga.dup();
        LabelInfo notGlobal = methodInfo.newLabel("notGlobal_TryCatch");
        LabelInfo throwErrLab = methodInfo.newLabel("throwErrLab_TryCatch");
        ga.invokeInstanceMethod(XPathException.class, "isGlobalError");
        ga.ifFalse(notGlobal);

        ga.push(false);
        ga.invokeInstanceMethod(XPathException.class, "setIsGlobalError", boolean.class);
        ga.goTo(throwErrLab);

        methodInfo.placeLabel(notGlobal);
        // Else we are purely local
        ga.invokeInstanceMethod(XPathException.class, "getErrorCodeQName"); // ErrorCode
        int codeVar = methodInfo.allocateLocal(StructuredQName.class);
        ga.storeLocal(codeVar);

        List<TryCatch.CatchClause> catchClauses = ((TryCatch) expression).getCatchClauses();
        for (int i = 0; i < catchClauses.size(); i++) {
            TryCatch.CatchClause clause = catchClauses.get(i);
            LabelInfo noMatch = methodInfo.newLabel("noMatch" + i);

            allocateStatic(compiler, clause.nameTest); // QNT
            ga.loadLocal(codeVar); // QNT, Code
            ga.invokeInstanceMethod(QNameTest.class, "matches", StructuredQName.class);
            // If the error code fails this clause's name test, control moves on to the next
            // clause's test, or to the rethrow after the last clause.
            ga.ifFalse(noMatch);

            // Create new context

            compiler.generateGetContext(); // XP
            ga.invokeInstanceMethod(XPathContext.class, "newMinorContext"); // CatchContext
            int catchContextVar = ga.newLocal(XPathContext.class);
            ga.storeLocal(catchContextVar);
            ga.loadLocal(catchContextVar);
            ga.loadLocal(errVar); // CC, err
            ga.invokeInstanceMethod(XPathContextMinor.class, "setCurrentException", XPathException.class);
            methodInfo.pushContextVariableInfo(catchContextVar, false);


            // The clause body is compiled to an iterator, matching what the try path leaves at
            // end.
            compiler.compileToIterator(clause.catchExpr);
            methodInfo.popContextVariableInfo();
            methodInfo.releaseLocal(catchContextVar);
            ga.goTo(end.label());
            methodInfo.placeLabel(noMatch);
        }

        // we have failed 

        methodInfo.placeLabel(throwErrLab);
        ga.loadLocal(errVar); // XPE
        ga.push(false); // XPE, boolean

        ga.invokeInstanceMethod(XPathException.class, "setHasBeenReported", boolean.class);

        ga.loadLocal(errVar); // XPE
        ga.throwException();

        // Both codeVar and errVar are released only after all the handler code that reads them has
        // been emitted.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(codeVar);
        methodInfo.releaseLocal(errVar);
    }


}
