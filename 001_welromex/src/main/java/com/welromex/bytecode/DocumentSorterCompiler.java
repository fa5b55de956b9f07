package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compile document order merge expression into bytecode
 */
public class DocumentSorterCompiler extends ToIteratorCompiler {
    public DocumentSorterCompiler(){}

    /**
     * Compile the expression into bytecode as a sequence of items, returning a SequenceIterator
     *
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "DocumentSorterCompiler");
        DocumentSorter docSorterExpr = (DocumentSorter)expression;

        ItemOrderComparer comparer = docSorterExpr.getComparer();
        Expression operand = docSorterExpr.getBaseExpression();

        // Stack order for the constructor is "new, dup, operand iterator, comparer". The operand
        // must therefore be compiled before the comparer is pushed.
        ga.newInstance(Type.getType(DocumentOrderIterator.class));
        ga.dup();
        compiler.compileToIterator(operand);
        // The comparer is fixed at compile time and pushed as a static value, not recomputed at
        // run time.
        allocateStatic(compiler, comparer);
        ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
    }
}
