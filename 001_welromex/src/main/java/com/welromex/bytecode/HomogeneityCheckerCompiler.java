package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.HomogeneityChecker;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.HomogeneityCheckerIterator;

/**
 * Wraps the base iterator in a HomogeneityCheckerIterator, which checks the items at run time.
 */
public class HomogeneityCheckerCompiler extends ToIteratorCompiler {

    /**
     * Construct a compiler
     */

    public HomogeneityCheckerCompiler() {
    }

    /**
     * Generate bytecode for evaluating the expression
     * @param compilerService
     * @param exp         the expression to be compiled
     * @throws CannotCompileException if for any reason the expression cannot be
     * compiled to bytecode
     */

    public void compileToIterator(CompilerService compilerService, Expression exp)
             throws CannotCompileException {
        
        Expression base = ((HomogeneityChecker)exp).getBaseExpression();
        Generator gen = compilerService.getCurrentGenerator();
        visitAnnotation(compilerService, "HomogeneityCheckerCompiler-itr");
        // The stack must end as (new object, copy, iterator, locator) so that the constructor
        // consumes arguments in its declared order.
        gen.newInstance(HomogeneityCheckerIterator.class);
        gen.dup();
        compilerService.compileToIterator(base);
        // The base expression itself is passed as the SourceLocator argument.
        allocateStatic(compilerService, base);
        gen.invokeConstructor(HomogeneityCheckerIterator.class, SequenceIterator.class, SourceLocator.class);
    }

}
