/*
 * Generates bytecode that reads a supplied parameter from the local variable slot recorded in the
 * SuppliedParameterReference. Both methods emit the same sequence: they fetch the dynamic context,
 * push the slot number and call evaluateLocalVariable. They then either iterate the resulting
 * Sequence or reduce it to a single item with SequenceTool.asItem.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceTool;

/**
 * Compiler to handle supplied parameter references
 **/

public class SuppliedParameterReferenceCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        SuppliedParameterReference param = (SuppliedParameterReference)expression;
        // A slot number of -1 means no slot has been assigned, so generated code has no slot to
        // read and compilation is abandoned.
        if (param.getSlotNumber() == -1) {
            throw new CannotCompileException(param);
        }
        Generator ga = compiler.getCurrentGenerator();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "SuppliedParameterReference-Itr");
        compiler.generateGetContext();
        ga.push(param.getSlotNumber());
        // The context must be on the stack below the pushed slot number, because it is the
        // receiver of evaluateLocalVariable.
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
        ga.invokeInstanceMethod(Sequence.class, "iterate");
    }

    @Override
    public void compileToItem(/*@not null*/ CompilerService compiler, /*@not null*/ Expression expression) throws CannotCompileException {
        SuppliedParameterReference param = (SuppliedParameterReference)expression;
        if (param.getSlotNumber() == -1) {
            throw new CannotCompileException(param);
        }
        Generator ga = compiler.getCurrentGenerator();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "SuppliedParameterReference-Item");
        compiler.generateGetContext();
        ga.push(param.getSlotNumber());
        ga.invokeInstanceMethod(XPathContext.class, "evaluateLocalVariable", int.class);
        // asItem turns the parameter's value into one item, so the stack holds an item rather than
        // an iterator.
        ga.invokeStaticMethod(SequenceTool.class, "asItem", Sequence.class);
    }

}
