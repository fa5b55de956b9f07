package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.AdjacentTextNodeMergingIterator;

/**
 * Compiler for AdjacentTextNodeMerger expressions
 */
public class AdjacentTextNodeMergerCompiler extends ToIteratorCompiler {

    /**
     * Compile a compile time expression
     * to bytecode, leaving a SequenceIterator on the stack.
     *
     * @param compiler a ByteCodeCompiler to be used to compile subexpressions
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *          if the expression cannot be compiled
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        Expression base = ((AdjacentTextNodeMerger)expression).getBaseExpression();

        // The new instance and its duplicate go on the stack before the base iterator. The
        // constructor call then takes the duplicate and the iterator, which leaves the built
        // AdjacentTextNodeMergingIterator as the only result.
        generator.newInstance(Type.getType(AdjacentTextNodeMergingIterator.class));
        generator.dup();

        compiler.compileToIterator(base);

        // Instantiate a new instance of net.sf.saxon.tree.iter.AdjacentTextNodeMergingIterator
        generator.invokeConstructor(AdjacentTextNodeMergingIterator.class, SequenceIterator.class);
    }

}
