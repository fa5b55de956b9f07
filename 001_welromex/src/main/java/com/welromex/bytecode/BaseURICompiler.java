/*
 * Generates bytecode for base-uri with one argument. It evaluates the argument as a node and wraps
 * that node's base URI in an AnyURIValue. The result is null when the argument is empty or the
 * node has no base URI.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.AnyURIValue;

public class BaseURICompiler extends ToItemCompiler {
    public BaseURICompiler() {
    }

    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Expression arg0 = ((BaseURI)expression).getArguments()[0];
        compiler.compileToItem(arg0);
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo nullLab = methodInfo.newLabel("notnull_BaseURI");
        LabelInfo end = methodInfo.newLabel("end_BaseURI");

        // Both null checks jump to nullLab with one null on the stack, which is popped and
        // replaced by a pushed null.
        ga.checkClass(NodeInfo.class);
        ga.dup();
        ga.ifNull(nullLab.label());
        ga.invokeInstanceMethod(NodeInfo.class, "getBaseURI");
        ga.dup();
        ga.ifNull(nullLab.label());

        // With the URI string s on the stack: newInstance gives [s, new], dupX1 gives [new, s,
        // new], swap gives [new, new, s], and the constructor call leaves [new].
        ga.newInstance(AnyURIValue.class);
        ga.dupX1();
        ga.swap();
        ga.invokeConstructor(AnyURIValue.class, CharSequence.class);
        ga.goTo(end);
        methodInfo.placeLabel(nullLab);
        ga.pop();
        ga.push((String)null);
        methodInfo.placeLabel(end);

    }
}
