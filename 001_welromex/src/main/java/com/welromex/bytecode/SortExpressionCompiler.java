package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyEvaluator;
import net.sf.saxon.expr.sort.SortedIterator;
import net.sf.saxon.om.SequenceIterator;

/**
 * Extension to support bytecode compilation of the XSLT element "sort".
 */
public class SortExpressionCompiler extends ToIteratorCompiler {

    public SortExpressionCompiler() {
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Compiles a sort into code that builds a SortedIterator over the base sequence. The
        // comparator array comes from a static slot when it is known at compile time; otherwise it
        // is built at run time.
        SortExpression sorter = (SortExpression)expression;
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SortExpressionCompiler");
        visitLineNumber(compiler, generator, expression);

        // compile code to evaluate the base expression as an iterator
        Expression baseExpr = sorter.getBaseExpression();
        // The base iterator goes into a local because the constructor arguments must be pushed in
        // a fixed order after the new instance and its duplicate.
        compiler.compileToIterator(baseExpr);
        int baseIterVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(baseIterVar);


        // compile code to create an array of AtomicComparers
        AtomicComparer[] comparators = sorter.getComparators();
        // -1 means no local holds comparators, so the precomputed array is loaded as a static
        // later on.
        int compsVar = -1;
        // A null array means at least some comparators depend on the dynamic context, so the whole
        // array is built at run time.
        if (comparators == null) {
            SortKeyDefinition[] definitions = sorter.getSortKeyDefinitions();
            compsVar = compileSortKeyDefinitions(compiler, definitions);
        }

        // Create a new context that can be used for evaluating the sort key expressions
        compiler.generateGetContext();
        // Evaluating the sort keys changes the focus, so a minor context is created to keep those
        // changes from reaching the caller's context.
        generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        int context2Var = methodInfo.allocateLocal(XPathContext.class);
        generator.storeLocal(context2Var);

        // Finally, construct the SortedIterator.
        generator.newInstance(Type.getType(SortedIterator.class));
        // The duplicate keeps a reference to the new SortedIterator on the stack after
        // invokeConstructor consumes one.
        generator.dup();
        generator.loadLocal(context2Var);
        generator.loadLocal(baseIterVar);
        // The SortExpression itself is passed as the SortKeyEvaluator argument of the constructor.
        allocateStatic(compiler, sorter);
        if (compsVar == -1) {
            allocateStatic(compiler, comparators);
        } else {
            generator.loadLocal(compsVar);
        }
        // Only the first sort key definition is consulted for this flag, so it is treated as
        // applying to the whole sort.
        generator.push(sorter.getSortKeyDefinitions()[0].isSetContextForSortKey());
        generator.invokeConstructor(
                SortedIterator.class,
                XPathContext.class, SequenceIterator.class, SortKeyEvaluator.class,
                AtomicComparer[].class, boolean.class);

        // These locals are only needed while the constructor arguments are being pushed, so their
        // slots can be reused once the iterator is built.
        methodInfo.releaseLocal(baseIterVar);
        methodInfo.releaseLocal(context2Var);
        methodInfo.releaseLocal(compsVar);
    }

    /**
     * Compile code to create an array of comparators corresponding to the ASTs of the sort key definitions
     * @param compiler the Saxon bytecode compiler
     * @param definitions the list of sort key definitions 
     * @return the local variable number in which the array of AtomicComparer objects (corresponding to the
     * final comparators specified in the sort key definitions) is stored.
     */
    public static int compileSortKeyDefinitions(CompilerService compiler,
            SortKeyDefinition[] definitions) {
        // Builds code that fills a new AtomicComparer array with one entry per definition, in
        // order. Each entry is the definition's final comparator, or a comparator made at run time
        // against the current context when that is null. For example, 3 definitions give an array
        // of length 3 filled at indexes 0, 1 and 2.
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        generator.push(definitions.length);
        generator.newArray(Type.getType(AtomicComparer.class));
        int compsVar = methodInfo.allocateLocal(AtomicComparer[].class);
        generator.storeLocal(compsVar);

        // Each iteration starts with (array, index) on the stack and ends with arrayStore, so the
        // stack is balanced again after every key.
        for (int s = 0; s<definitions.length; s++) {
            generator.loadLocal(compsVar);
            generator.push(s);
            SortKeyDefinition definition = definitions[s];
            allocateStatic(compiler, definition);
            generator.invokeInstanceMethod(SortKeyDefinition.class, "getFinalComparator");
            // The duplicate is consumed by the null test. On the non-null path the original stays
            // on the stack as the value to store.
            generator.dup();
            LabelInfo nonNullComparator = methodInfo.newLabel("nonNullComparator");
            generator.ifNonNull(nonNullComparator.label());
            // Discards the null, so makeComparator's result takes its place under the same array
            // and index.
            generator.pop();
            allocateStatic(compiler, definition);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(
                    SortKeyDefinition.class, "makeComparator",
                    XPathContext.class);

            methodInfo.placeLabel(nonNullComparator);
            generator.arrayStore(Type.getType(AtomicComparer.class));
        }
        return compsVar;
    }

}
