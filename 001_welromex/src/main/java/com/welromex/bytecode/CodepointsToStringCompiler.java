/*
 * Compiles a codepoints-to-string call: the argument is compiled to an iterator and passed,
 * together with the configuration's name checker, to the static
 * CodepointsToString.unicodeToString, leaving its result on the stack.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.SequenceIterator;

public class CodepointsToStringCompiler extends ToStringCompiler {
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CodepointsToString expr = (CodepointsToString) expression;
        Expression arg0 = expr.getArguments()[0];
        Generator ga = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "CodepointsToString-Itr");
        compiler.compileToIterator(arg0);
        allocateStatic(compiler, compiler.getConfiguration().getNameChecker());
        ga.invokeStaticMethod(CodepointsToString.class, "unicodeToString", SequenceIterator.class, NameChecker.class);

        // The result is turned into a String only when the caller asks for String; for any other
        // required class, the value returned by unicodeToString is left as it is.
        if (requiredClass == String.class) {
            ga.invokeInstanceMethod(Object.class, "toString");
        }
    }

}
