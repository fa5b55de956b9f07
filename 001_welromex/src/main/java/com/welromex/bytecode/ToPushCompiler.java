package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;

/**
 * Compiler for expressions that are naturally evaluated in push mode; the iterator and
 * item forms are obtained by pushing the result to a SequenceOutputter.
 */
public class ToPushCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // The result is built by pushing into a fresh SequenceOutputter, which is made the current
        // receiver for the nested push compilation.
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        ga.push(expression.getHostLanguage());
        ga.invokeStaticMethod(SequenceOutputter.class, "allocateSequenceOutputter",
                XPathContext.class, int.class);
        compiler.pushNewReceiverInfo(ga);
        compileToPush(compiler, expression);
        compiler.generateGetReceiver();
        ga.checkClass(SequenceOutputter.class);
        // One copy gives the iterator; the other is swapped to the top so that reset is called on
        // the outputter, leaving the iterator on the stack.
        ga.dup();
        ga.invokeInstanceMethod(SequenceOutputter.class, "iterate");
        ga.swap();
        ga.invokeInstanceMethod(SequenceOutputter.class, "reset");
        // The receiver info is popped only after the outputter has been read, so later code sees
        // the enclosing receiver again.
        compiler.popReceiverInfo();
    }

    /**
     * Perform compilation when the result of the expression is to be expressed as an item
     * @param compiler The compilation context
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException if compilation is not possible
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        compiler.generateGetContext();
        ga.push(expression.getHostLanguage());
        ga.invokeStaticMethod(SequenceOutputter.class, "allocateSequenceOutputter",
                XPathContext.class, int.class);
        compiler.pushNewReceiverInfo(ga);
        compileToPush(compiler, expression);
        compiler.generateGetReceiver();
        ga.checkClass(SequenceOutputter.class);
        ga.dup();
        // popLastItem gives a single item; if the expression pushed several items, only the last
        // is returned.
        ga.invokeInstanceMethod(SequenceOutputter.class, "popLastItem");
        ga.swap();
        ga.invokeInstanceMethod(SequenceOutputter.class, "reset");
        compiler.popReceiverInfo();
    }


}
