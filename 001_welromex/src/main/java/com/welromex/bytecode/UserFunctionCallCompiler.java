/*
 * Compiles a call to a user-defined function. compileFunctionCall builds a Sequence array holding
 * each argument, evaluated in the mode the call computed for it. For a recursive tail call, it
 * then resets the current major context's parameters and jumps to the method's tail-call label.
 * Otherwise it calls UserFunction.call with a fresh clean context, leaving the returned Sequence
 * on the stack. compileToIterator and compileToItem then apply iterate or head to that Sequence.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.value.EmptySequence;

public class UserFunctionCallCompiler extends ToIteratorCompiler {

    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileFunctionCall(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "UserFunctionCallCompiler -Itr");
        ga.invokeInstanceMethod(Sequence.class, "iterate");

    }

    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileFunctionCall(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "UserFunctionCallCompiler-Item");
        ga.invokeInstanceMethod(Sequence.class, "head");
    }

    public void compileFunctionCall(CompilerService compiler, Expression expression) {
        UserFunctionCall userFunctionCall = (UserFunctionCall) expression;
        Expression[] argument = userFunctionCall.getArguments();
        UserFunction function = userFunctionCall.getFunction();

        boolean tail = userFunctionCall.isTailCall();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo end = methodInfo.newLabel("endUFC");

        int numArgs = userFunctionCall.getArguments().length;
        // Evaluation modes are computed on the call the first time they are needed, and later
        // compilations reuse the stored array.
        if (userFunctionCall.getArgumentEvaluationModes() == null) {
            userFunctionCall.computeArgumentEvaluationModes();
        }

        int[] argumentEvaluationModes = userFunctionCall.getArgumentEvaluationModes();

        ga.push(numArgs);
        ga.newArray(Type.getType(Sequence.class));

        int arrVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrVar);

        for (int i = 0; i < numArgs; i++) {

            LabelInfo notClosure = methodInfo.newLabel("notClosure" + i);
            LabelInfo notNull = methodInfo.newLabel("notNullUFC" + i);
            // The parameter's reference count is passed to compileCommonExpr together with the
            // argument's evaluation mode.
            int refs = function.getParameterDefinitions()[i].getReferenceCount();
            ga.loadLocal(arrVar); // SA
            ga.push(i); // SA, i
            try {
                LetExpressionCompiler.compileCommonExpr(compiler, argument[i], argumentEvaluationModes[i], refs); // SA, i, exp
            } catch (CannotCompileException e) {
                e.printStackTrace();
            }
            // A null argument value is replaced by the empty sequence, so every array slot holds a
            // Sequence. For example, if argument 1 evaluates to null, the stack SA, 1, null
            // becomes SA, 1, EmptySequence before arrayStore.
            ga.dup();               // SA, i, Val, Val
            ga.ifNonNull(notNull.label());  // SA, i, Val
            ga.pop();                       // SA, i
            ga.invokeStaticMethod(EmptySequence.class, "getInstance"); // nul-val
            methodInfo.placeLabel(notNull);
            ga.arrayStore(Type.getType(Sequence.class)); // SA, i, Val ->
        }
        // Invoke the function:
        // if it's a recursive tail call:
        if (userFunctionCall.isRecursiveTailCall()) {
            compiler.generateGetContext(); // XP
            ga.checkClass(XPathContextMajor.class);
            ga.loadLocal(arrVar); // XPC, SA
            ga.invokeInstanceMethod(XPathContextMajor.class, "resetParameterValues", Sequence[].class);

            // branch to start of new function
            visitAnnotation(compiler, "RecursiveTailCall");
            ga.goTo(methodInfo.getTailCallLabel());
        } else {
            // first bit:
            compiler.generateGetContext(); // XP
            // The clean context is stored because it is used three times: as the receiver of
            // setOrigin, as the receiver of setTemporaryOutputState, and as an argument of call.
            ga.invokeInstanceMethod(XPathContext.class, "newCleanContext"); // XPMC
            int majorContextVar = methodInfo.allocateLocal(XPathContextMajor.class);
            ga.storeLocal(majorContextVar);
            ga.loadLocal(majorContextVar); // XPC
            // The call expression itself becomes the context's origin, after a cast to
            // InstructionInfo.
            allocateStatic(compiler, userFunctionCall);
            ga.checkClass(InstructionInfo.class);
            ga.invokeInstanceMethod(XPathContextMajor.class, "setOrigin", InstructionInfo.class);
            ga.loadLocal(majorContextVar);
            // second bit:


            ga.push(true); // XPC, true
            ga.invokeInstanceMethod(XPathContextMajor.class, "setTemporaryOutputState", boolean.class);

            // third bit:
            allocateStatic(compiler, function);
            ga.loadLocal(majorContextVar);
            ga.loadLocal(arrVar); //Function, XPC, SA
            ga.invokeInstanceMethod(UserFunction.class, "call", XPathContextMajor.class, Sequence[].class);
            methodInfo.releaseLocal(majorContextVar);
        }

        methodInfo.placeLabel(end);
        // The argument array's slot is released only after both branches, since each of them reads
        // it.
        methodInfo.releaseLocal(arrVar);

    }
}
