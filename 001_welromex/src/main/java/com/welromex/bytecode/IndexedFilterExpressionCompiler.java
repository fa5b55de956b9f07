/*
 * Generates bytecode for a filter that finds matching items through an index on a variable's value
 * instead of scanning it. The generated code evaluates the controlling variable and returns an
 * empty iterator for an empty value. Otherwise it makes sure it holds an IndexedValue: an existing
 * one is reused, while a plain value is wrapped and, for function parameters and global
 * parameters, written back so later evaluations find the index. It then asks the index for items
 * whose use key matches the search expression under the filter's comparer, leaving a
 * SequenceIterator on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.expr.IndexedFilterExpression;
import com.welromex.expr.IndexedValue;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Bindery;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.EmptySequence;

public class IndexedFilterExpressionCompiler extends ToIteratorCompiler {

    /**
     * Construct a compiler
     */

    public IndexedFilterExpressionCompiler() {
    }

    /**
     * Generate bytecode for evaluating the expression
     * @param compilerService
     * @param exp         the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToIterator(CompilerService compilerService, Expression exp) throws CannotCompileException {

        Generator gen = compilerService.getCurrentGenerator();
        GeneratedMethodInfo mi = compilerService.getCurrentMethod();

        IndexedFilterExpression test = (IndexedFilterExpression) exp;
        VariableReference start = test.getControllingExpression();

        visitAnnotation(compilerService, "IndexedFilterExpressionCompiler-Itr");
        // allocateStatic pushes the VariableReference so evaluateVariable can run against the
        // current context; the value is kept in a local because several later branches read it
        // again.
        ExpressionCompiler.allocateStatic(compilerService, start);
        compilerService.generateGetContext();
        gen.invokeInstanceMethod(VariableReference.class, "evaluateVariable", XPathContext.class);
        int SequenceIndex = mi.allocateLocal(Sequence.class);
        gen.storeLocal(SequenceIndex);

        LabelInfo endLabel = mi.newLabel("endIxFlt");
        LabelInfo notEmptyHandled = mi.newLabel("IXFnotEmpty");
         LabelInfo isIndexedValue = mi.newLabel("isIdxVal");
         LabelInfo notZeroLab = mi.newLabel("notZero");
        gen.loadLocal(SequenceIndex);
        // An EmptySequence value short-circuits to the empty iterator; the cast gives this branch
        // the same SequenceIterator type that the findItems path leaves at endLabel.
        gen.ifNotInstance(EmptySequence.class, notEmptyHandled);
           gen.invokeStaticMethod(EmptyIterator.class, "getInstance");
                    gen.checkClass(SequenceIterator.class);
           gen.goTo(endLabel);

        mi.placeLabel(notEmptyHandled);

        //Not empty value

        gen.loadLocal(SequenceIndex);
        // A value that is already indexed skips the building step, so a stored index is built once
        // rather than on every evaluation.
        gen.ifInstance(IndexedValue.class, isIndexedValue);
        //binding for non indexed value.
        Binding binding = start.getBinding();
        // Stack trace: new IndexedValue, dup, context, swap, slot, swap leaves [index, context,
        // slot, index]. setLocalVariable then puts the index in the parameter's slot, and the
        // remaining copy is stored in the local.
        if (binding instanceof UserFunctionParameter) {
           gen.newInstance(Type.getType(IndexedValue.class));
           gen.dup();
           gen.loadLocal(SequenceIndex);
           gen.invokeInstanceMethod(Sequence.class, "iterate");
           gen.invokeConstructor(IndexedValue.class, SequenceIterator.class);
           gen.dup();
           compilerService.generateGetContext();
           gen.swap();
           gen.push(binding.getLocalSlotNumber());
           gen.swap();
           gen.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
           gen.storeLocal(SequenceIndex);
       }else if (binding instanceof GlobalParam){
           //The value persists: the index replaces the parameter's value in the bindery
           compilerService.generateGetContext();
           // The stack is built as bindery, GlobalParam, index for setGlobalVariable; the index is
           // also kept in a temporary local because that call consumes it.
           gen.invokeInstanceMethod(XPathContext.class, "getController");
           gen.invokeInstanceMethod(Controller.class, "getBindery");
           allocateStatic(compilerService, binding);
           gen.checkClass(GlobalParam.class);
           gen.newInstance(Type.getType(IndexedValue.class));
           gen.dup();
           gen.loadLocal(SequenceIndex);
           gen.invokeInstanceMethod(Sequence.class, "iterate");
           gen.invokeConstructor(IndexedValue.class, SequenceIterator.class);
           int iVal = mi.allocateLocal(IndexedValue.class);
           gen.storeLocal(iVal);
           gen.loadLocal(iVal);
           gen.invokeInstanceMethod(Bindery.class, "setGlobalVariable", GlobalVariable.class, Sequence.class);
           gen.loadLocal(iVal);
           gen.storeLocal(SequenceIndex);
           mi.releaseLocal(iVal);
       }else{
           // For any other binding the index is built for this evaluation only and not stored
           // back, so it is rebuilt each time the expression runs.
           gen.newInstance(Type.getType(IndexedValue.class));
           gen.dup();
           gen.loadLocal(SequenceIndex);
           gen.invokeInstanceMethod(Sequence.class, "iterate");
           gen.invokeConstructor(IndexedValue.class, SequenceIterator.class);
           gen.storeLocal(SequenceIndex);

       }

        mi.placeLabel(isIndexedValue);

        // An indexed value.
        gen.loadLocal(SequenceIndex);
        gen.checkClass(IndexedValue.class);
        int startValueIndex = mi.allocateLocal(IndexedValue.class);
        gen.storeLocal(startValueIndex);

        // A zero-length index cannot match anything, so an empty iterator is returned without
        // evaluating the search expression.
        gen.loadLocal(startValueIndex);
        gen.invokeInstanceMethod(IndexedValue.class, "getLength");
        gen.push(0);
        gen.ifICmp(Opcodes.IFNE, notZeroLab.label());
        gen.invokeStaticMethod(EmptyIterator.class, "getInstance");
        gen.goTo(endLabel);
        mi.placeLabel(notZeroLab);
        // We have a valid IndexedValue
        Expression use = test.getUseExpression();
        Expression valExpr = test.getSearchExpression();


        ComparisonExpression c = test.getFilter();
        // findItems arguments are pushed in order: the use expression as a static, the search
        // values as an iterator, the comparison's untyped-conversion flag, a constant false flag,
        // the comparer bound to the current context, and the context.
        gen.loadLocal(startValueIndex);
        allocateStatic(compilerService, use);
        compilerService.compileToIterator(valExpr);
        gen.push(c.convertsUntypedToOther());
        gen.push(false);
        AtomicComparer comparer = c.getAtomicComparer();

        allocateStatic(compilerService, comparer);

        compilerService.generateGetContext();
        gen.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
        compilerService.generateGetContext();
        gen.invokeInstanceMethod(IndexedValue.class, "findItems", Expression.class, SequenceIterator.class,
        boolean.class, boolean.class,
        AtomicComparer.class, XPathContext.class);
        // Both branches reach this label with one SequenceIterator on the stack; the locals are
        // released here, after every read.
        mi.placeLabel(endLabel);
        mi.releaseLocal(SequenceIndex);
        mi.releaseLocal(startValueIndex);
    }

}
