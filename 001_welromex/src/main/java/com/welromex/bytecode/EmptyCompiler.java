package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Handler for byte-code compilation of the empty() function
 */
public class EmptyCompiler extends ToBooleanCompiler {
    public EmptyCompiler(){
    }

    /**
     * Compile the expression into bytecode as a boolean value representing the effective boolean value
     * @param compiler the compilerService object
     * @param expression the expression to be compiled
     * @throws CannotCompileException if the expression can't be compiled. This is only thrown
     * if the caller needs to clean up partially generated code; however the caller should
     * be able to assume that the compilation attempt has no effect on the state of the generated code.
     */
     @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException{
        Expression arg = ((Empty)expression).getArguments()[0];

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "EmptyCompiler");
        LabelInfo returnTrue = methodInfo.newLabel("returnTrueEmpty");
        LabelInfo end = methodInfo.newLabel("endEmpty");
        // When more than one item is possible, only the first item is read and the iterator is
        // then closed.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            compiler.compileToIterator(arg);
            //stack: Iterator
            ga.dup();
            ga.invokeInstanceMethod(SequenceIterator.class, "next");
            ga.ifNull(returnTrue.label());
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(returnTrue);
            ga.push(true);
            methodInfo.placeLabel(end);
            // The swap brings the iterator to the top so close() consumes it, leaving just the
            // boolean.
            ga.swap();
            //stack: boolean,Iterator
            ga.invokeInstanceMethod(SequenceIterator.class, "close");
        } else {
            // With at most one item, the compiled item is null exactly when the argument is empty.
            compiler.compileToItem(arg);
            //stack: Item
            ga.ifNull(returnTrue.label());
            ga.push(false);
            ga.goTo(end);
            methodInfo.placeLabel(returnTrue);
            ga.showMessage(compiler, "EmptyCompiler-returnTrue");
            ga.push(true);
            methodInfo.placeLabel(end);
        }
    }
}
