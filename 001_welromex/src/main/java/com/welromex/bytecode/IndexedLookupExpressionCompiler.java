/*
 * Compiles an indexed lookup into a boolean test that is true when at least one item of a
 * variable's indexed value matches the lookup expression. The generated code evaluates the
 * variable. For function parameters and let-bound variables it converts a plain value into an
 * IndexedValue and stores it back, while any other unindexed binding raises an internal error. The
 * iterator returned by findItems is then probed with a single next() call.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.IndexedLookupExpression;
import com.welromex.expr.IndexedValue;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {

    /**
     * Construct a compiler
     */

    public IndexedLookupExpressionCompiler() {
    }

    /**
     * Generate ToBoolean bytecode for evaluating the IndexedLookupExpression
     *
     * @param compilerService
     * @param exp         the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToBoolean(CompilerService compilerService, Expression exp)
             throws CannotCompileException {
        IndexedLookupExpression test = (IndexedLookupExpression)exp;
        Generator gen = compilerService.getCurrentGenerator();
        GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();


        visitAnnotation(compilerService, "IndexedLookupExpressionCompiler");
        visitLineNumber(compilerService, gen, exp);

        LabelInfo doneLabel = mi.newLabel("ILUdone");
        final LabelInfo retZeroLabel = mi.newLabel("ILUFalse");
        // The binding is pushed as a static and evaluated against the current context; the dup
        // keeps the value on the stack because the instance test consumes one copy.
        allocateStatic(compilerService, test.getBaseExpression().getBinding());
        compilerService.generateGetContext();
        gen.invokeInstanceMethod(Binding.class, "evaluateVariable", XPathContext.class);
        gen.dup();
        LabelInfo isIndexedValue = mi.newLabel("isIndexedValue");
        gen.ifInstance(IndexedValue.class, isIndexedValue);

        Binding binding = test.getBaseExpression().getBinding();
        // Stack trace: the value is stored in a local, wrapped as new
        // IndexedValue(value.iterate()), written to the binding's slot with setLocalVariable and
        // reloaded. This path therefore reaches isIndexedValue with the index on the stack, like
        // the already-indexed path.
        if (binding instanceof UserFunctionParameter || binding instanceof LetExpression){
            // Replace the local variable's value with an indexed copy
            int newValue = mi.allocateLocal(Sequence.class);
            gen.storeLocal(newValue);
           gen.newInstance(IndexedValue.class);
           gen.dup();
           gen.loadLocal(newValue);
           gen.invokeInstanceMethod(Sequence.class, "iterate");
           gen.invokeConstructor(IndexedValue.class, SequenceIterator.class);
           gen.storeLocal(newValue);
           compilerService.generateGetContext();
           gen.push(test.getBaseExpression().getBinding().getLocalSlotNumber());
           gen.loadLocal(newValue);
           gen.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
           gen.loadLocal(newValue);
           mi.releaseLocal(newValue);
       } else {
            // Any other binding is expected to hold an indexed value already
            Binding otherBinding = test.getBaseExpression().getBinding();
            // Before the exception, diagnostics name the variable, its line and its binding, and
            // print the runtime class of the value, which the dup keeps available for this output.
            gen.showMessage(compilerService, "unindexed variable: " + otherBinding.getVariableQName().getDisplayName());
            gen.showMessage(compilerService, "at line: " + test.getBaseExpression().getLineNumber() );
            gen.showMessage(compilerService, "binding = " + otherBinding.toString());
            gen.dup();
            gen.invokeInstanceMethod(Object.class, "getClass");
            gen.showObject(compilerService, "value");

            gen.throwException(Type.getType(XPathException.class), "internal error : expected indexed value");
        }
        mi.placeLabel(isIndexedValue);
        // findItems receives the use expression, the lookup values as an iterator, two constant
        // true flags, the comparer bound to the context, and the context.
        gen.checkClass(IndexedValue.class);
        allocateStatic(compilerService, test.getUseExpression());
        compilerService.compileToIterator(test.getLookup());
        gen.push(true);
        gen.push(true);
        allocateStatic(compilerService, test.getAtomicComparer());
        compilerService.generateGetContext();
        gen.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        compilerService.generateGetContext();
        gen.invokeInstanceMethod(IndexedValue.class, "findItems", Expression.class, SequenceIterator.class,
            boolean.class, boolean.class,
            AtomicComparer.class, XPathContext.class);
        // Only the first match is fetched: a null from next() means no item matched and gives
        // false, any item gives true, and the rest of the iterator is never read.
        gen.invokeInstanceMethod(SequenceIterator.class, "next");
        gen.ifNull(retZeroLabel.label());
        gen.push(true);
        gen.goTo(doneLabel);
        mi.placeLabel(retZeroLabel);
        gen.push(false);
        mi.placeLabel(doneLabel);
    }


}
