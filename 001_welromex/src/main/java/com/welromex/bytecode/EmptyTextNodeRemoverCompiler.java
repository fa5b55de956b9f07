package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for compiling EmptyTextNodeRemover
 */
public class EmptyTextNodeRemoverCompiler extends ToIteratorCompiler {
    public EmptyTextNodeRemoverCompiler(){}

    /**
     * Compile the expression into bytecode as a sequence of items, returning a SequenceIterator
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Expression arg = ((EmptyTextNodeRemover)expression).getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "EmptyTextNodeRemoverCompiler-Itr");

        // Stack order for the constructor is "new, dup, base iterator, mapping function". The base
        // must be compiled first.
        ga.newInstance(ItemMappingIterator.class);
        ga.dup();
        compiler.compileToIterator(arg);
        // The EmptyTextNodeRemover expression itself is passed as the ItemMappingFunction applied
        // to each item of the base sequence.
        allocateStatic(compiler, expression);
        ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class);
    }

}
