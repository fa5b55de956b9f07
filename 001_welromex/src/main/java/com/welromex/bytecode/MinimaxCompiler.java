/*
 * Emits code that computes the minimum or maximum of a sequence by calling the static
 * Minimax.minimax helper. It passes an iterator over the first argument, the operation code, a
 * comparer, the ignore-NaN flag and the context. When the function holds a comparer, it is stored
 * as a static. Otherwise getAtomicComparer emits code to build one at run time from the argument
 * type and a collation.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.OnEmpty;

import java.net.URI;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Generates bytecode for fn:max() and fn:min()
 */
public class MinimaxCompiler extends ToItemCompiler {

    /**
     * Generate code to compute the expression as an item
     * @param compiler Environment for compilation
     * @param expression Expression to compile
     * @throws CannotCompileException
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression expr = ((Minimax)expression).getArguments()[0];

        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "MinimaxCompiler");

        visitLineNumber(compiler, ga, expression);

        AtomicComparer comparer = ((Minimax) expression).getComparer();
        int operation = ((Minimax) expression).getOperation();

        // The operands are pushed in exactly the parameter order of minimax: iterator, operation,
        // comparer, flag, context.
        compiler.compileToIterator(expr);
        ga.checkClass(SequenceIterator.class);
        ga.push(operation);
        if (comparer == null) {
            getAtomicComparer(compiler, (Minimax)expression);
        } else {
            allocateStatic(compiler, comparer);
        }
        boolean ignoreNaN = ((Minimax) expression).isIgnoreNaN();
        ga.push(ignoreNaN);
        compiler.generateGetContext();

        ga.invokeStaticMethod(Minimax.class, "minimax", SequenceIterator.class, int.class, AtomicComparer.class, boolean.class, XPathContext.class);
    }

    private void getAtomicComparer(CompilerService compiler, Minimax function) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        BuiltInAtomicType type = function.getArgumentType();
        // An untypedAtomic argument type is compared as double.
        if (type == BuiltInAtomicType.UNTYPED_ATOMIC) {
            type = BuiltInAtomicType.DOUBLE;
        }
        allocateStatic(compiler, type);
        // The dup leaves the same type twice, because makeAtomicComparer takes the type for both
        // of its first two parameters.
        ga.dup();
        if (function.getNumberOfArguments() == 1) {
            allocateStatic(compiler, function.getStaticCollation());
        } else {
            // collation is resolved at run time from the second argument
            compiler.compileToPrimitive(function.getArguments()[1], String.class, OnEmpty.RETURN_EMPTY_STRING);
            allocateStatic(compiler, function.getExpressionBaseURI());
            ga.invokeStaticMethod(CollatingFunction.class, "expandCollationURI", String.class, URI.class);
            compiler.generateGetContext();
            // After the context is pushed, the stack ends with the collation URI string and then
            // the context. The swap puts the context below the string so getCollation(String) is
            // called on it.
            ga.swap();
            ga.invokeInstanceMethod(XPathContext.class, "getCollation", String.class);

        }

        compiler.generateGetContext();

        // The stack now holds type, type, collator and context, which match the four parameters of
        // makeAtomicComparer.
        ga.invokeStaticMethod(GenericAtomicComparer.class, "makeAtomicComparer", BuiltInAtomicType.class, BuiltInAtomicType.class, StringCollator.class, XPathContext.class);
    }

}
