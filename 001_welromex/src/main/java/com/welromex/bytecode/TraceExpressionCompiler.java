/*
 * Wraps a trace expression's child in trace-listener calls, for each of the iterator, item and
 * push forms. Each form fetches the Controller from the dynamic context into a local, emits
 * enterTrace, compiles the child in the same form, and then emits leaveTrace. Iterator and item
 * results are held in a local across the leave code and reloaded afterwards. enterTrace and
 * leaveTrace each test Controller.isTracing at run time and skip the listener call when it is
 * false. The same InstructionInfo is passed to both enter and leave.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.InstructionInfo;

/**
 * TraceExpressionCompiler provides compilation for a
 * {@link net.sf.saxon.expr.instruct.TraceExpression}: the child expression is compiled,
 * surrounded by calls on the trace listener's "enter" and "leave" methods, which are
 * made only if tracing is enabled at run time.
 */
public class TraceExpressionCompiler extends ToIteratorCompiler {

    /**
     * Perform compilation when the result of the expression is to be expressed as an iterator
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation is not possible
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getController");
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        // The Controller is read from the context once and kept in a local for both the enter and
        // leave code.
        ga.storeLocal(controllerVar);

        InstructionInfo instrInfo = ((TraceExpression)expression).getInstructionInfo();
        enterTrace(compiler, ga, controllerVar, instrInfo);
        Expression child = ((TraceExpression)expression).getChildExpression();
        // The child's iterator comes from the compiler service and is not produced by this
        // compiler itself.
        compiler.compileToIterator(child);
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        // The iterator is parked in a local while the leave code runs, then reloaded as the only
        // value this code leaves on the stack.
        ga.storeLocal(itrVar);

        // Line information is visited again after the child's code, so the leave code that follows
        // is tagged with this expression's location rather than the child's.
        visitLineNumber(compiler, ga, expression);
        // leave fires once the iterator has been obtained, which may be before its items are read.
        leaveTrace(compiler, ga, controllerVar, instrInfo);
        ga.loadLocal(itrVar);
        methodInfo.releaseLocal(controllerVar);
        methodInfo.releaseLocal(itrVar);
    }

    /**
     * Perform compilation when the result of the expression is to be expressed as a single item
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws CannotCompileException if compilation is not possible
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getController");
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        ga.storeLocal(controllerVar);
        InstructionInfo instrInfo = ((TraceExpression)expression).getInstructionInfo();
        enterTrace(compiler, ga, controllerVar, instrInfo);
        Expression child = ((TraceExpression)expression).getChildExpression();
        compiler.compileToItem(child);
        int itemVar = methodInfo.allocateLocal(Item.class);
        // The child's item is held in a local across the leave code and pushed back at 583 as the
        // result.
        ga.storeLocal(itemVar);
        visitLineNumber(compiler, ga, expression);
        leaveTrace(compiler, ga, controllerVar, instrInfo);
        ga.loadLocal(itemVar);
        methodInfo.releaseLocal(itemVar);
        methodInfo.releaseLocal(controllerVar);
    }

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getController");
        int controllerVar = methodInfo.allocateLocal(Controller.class);
        ga.storeLocal(controllerVar);
        InstructionInfo instrInfo = ((TraceExpression)expression).getInstructionInfo();
        enterTrace(compiler, ga, controllerVar, instrInfo);
        Expression child = ((TraceExpression)expression).getChildExpression();
        // In push form, the child writes straight to the current receiver, so there is no result
        // to park before leaveTrace.
        compiler.compileToPush(child);
        visitLineNumber(compiler, ga, expression);
        leaveTrace(compiler, ga, controllerVar, instrInfo);
        methodInfo.releaseLocal(controllerVar);
    }

    public void enterTrace(CompilerService compiler, Generator ga, int controllerVar, InstructionInfo instrInfo)
            throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
                    LabelInfo notTracing1 = methodInfo.newLabel("notTracing1");
                    ga.loadLocal(controllerVar);
                    ga.invokeInstanceMethod(Controller.class, "isTracing");
                    // isTracing returns 0 when tracing is off, and IFEQ then skips the whole
                    // listener call.
                    ga.ifZCmp(Opcodes.IFEQ, notTracing1.label());
                    ga.loadLocal(controllerVar);
                    ga.invokeInstanceMethod(Controller.class, "getTraceListener");
                    // allocateStatic makes the compile-time InstructionInfo available to the
                    // generated code. It pushes it between the listener and the context, matching
                    // enter(InstructionInfo, XPathContext).
                    allocateStatic(compiler, instrInfo);
                    compiler.generateGetContext();
                    ga.invokeInstanceMethod(TraceListener.class,
                            "enter", InstructionInfo.class, XPathContext.class);
                    methodInfo.placeLabel(notTracing1);
    }

    public void leaveTrace(CompilerService compiler, Generator ga, int controllerVar, InstructionInfo instrInfo)
            throws CannotCompileException {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
                LabelInfo notTracing2 = methodInfo.newLabel("notTracing2");
                ga.loadLocal(controllerVar);
                ga.invokeInstanceMethod(Controller.class, "isTracing");
                // As in enterTrace, the run-time tracing test guards the call. leave takes only
                // the InstructionInfo, so no context is pushed.
                ga.ifZCmp(Opcodes.IFEQ, notTracing2.label());
                ga.loadLocal(controllerVar);
                ga.invokeInstanceMethod(Controller.class, "getTraceListener");
                allocateStatic(compiler, instrInfo);
                ga.invokeInstanceMethod(TraceListener.class, "leave", InstructionInfo.class);
                methodInfo.placeLabel(notTracing2);
    }
}
