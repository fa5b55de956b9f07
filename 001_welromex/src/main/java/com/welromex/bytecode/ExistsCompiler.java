/*
 * Generates bytecode that leaves a boolean saying whether the argument of fn:exists has any item.
 * When the argument may hold several items, it asks an iterator for its first item and closes the
 * iterator if one is found. Otherwise it evaluates the single item and tests it against null.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compile code for the function fn:exists().
 */
public class ExistsCompiler extends ToBooleanCompiler {

    /**
     * Compile to boolean
     */
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Exists exists = (Exists) expression;
        Expression arg = exists.getArguments()[0];
        visitAnnotation(compiler, "ExistCompiler");
        visitLineNumber(compiler, ga, expression);
        // Several items possible: test whether the iterator has a first item;
        // otherwise the single item is tested directly
        if (Cardinality.allowsMany(arg.getCardinality())) {
            LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
            LabelInfo end = methodInfo.newLabel("endExists");
            compiler.compileToIterator(arg);
            // The duplicate keeps the iterator on the stack under the result of next, so it can be
            // closed on success or popped when empty.
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnFalse.label());
            // Only the first item matters, so the iterator is closed without reading further.
            ga.invokeInstanceMethod(SequenceIterator.class, "close");
            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(returnFalse);
            // On the empty path the iterator copy is still on the stack and must be discarded
            // before pushing false.
            ga.pop();
            ga.push(false);
            methodInfo.placeLabel(end);
        } else {
            compiler.compileToItem(arg);
            LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
            LabelInfo end = methodInfo.newLabel("endExists");
            // An empty result arrives as null, and ifNull consumes the item, so no duplicate is
            // needed.
            ga.ifNull(returnFalse.label());
            ga.push(true);
            ga.goTo(end);
            methodInfo.placeLabel(returnFalse);
            ga.push(false);
            methodInfo.placeLabel(end);
        }
    }
}
