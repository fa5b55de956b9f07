package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.value.BooleanValue;

/**
 * This abstract ExpressionCompiler class implements a compileToItem method for
 * expressions that return a Boolean (true or false), by delegating to compileToBoolean.
 * For the Iterator and Push methods, it invokes compileToItem and then wraps the result.
*/

public abstract class ToBooleanCompiler extends ExpressionCompiler {

    @Override
    public void compileToItem(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        // The subclass leaves a primitive boolean on the stack, and BooleanValue.get turns it into
        // an item.
        compileToBoolean(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
    }

    @Override
    public void compileToIterator(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        // The result is always exactly one item, so a singleton iterator is enough.
        compileToItem(compiler, expression);
        Generator ga = compiler.getCurrentGenerator();
        ga.invokeStaticMethod(SingletonIterator.class, "makeIterator", Item.class);
    }

    @Override
    public void compileToPush(/*@not null*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        // The receiver must be pushed before the item so that it sits beneath it as the target of
        // append.
        compiler.generateGetReceiver();
        compileToItem(compiler, expression);
        ga.invokeInstanceMethod(SequenceReceiver.class, "append", Item.class);
    }

}
