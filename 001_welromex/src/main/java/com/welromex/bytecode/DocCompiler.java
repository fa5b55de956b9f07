/*
 * Compiles fn:doc by evaluating its argument to an atomic item and, if present, passing its string
 * value, the static base URI, the context and the Doc expression as locator to DocumentFn.makeDoc.
 * An empty argument leaves null as the result without loading anything. A null document throws a
 * prebuilt XPathException with code FODC0002, with the runtime context attached.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Compile expression fn:doc()
 */
public class DocCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {

        Doc doc = (Doc)expression;
        Expression arg0 = doc.getArguments()[0];
        String baseURI = doc.getStaticBaseURI();

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        final LabelInfo notNull = methodInfo.newLabel("notNullDoc");
        final LabelInfo done = methodInfo.newLabel("doneDoc");
        LabelInfo end = methodInfo.newLabel("endDoc");

        visitLineNumber(compiler, generator, expression);
        ExpressionCompiler.visitAnnotation(compiler, "Doc");
        compiler.compileToItem(arg0);
        generator.checkClass(AtomicValue.class);
        // ifNonNull consumes the duplicate; on null the remaining null goes straight to end as the
        // result.
        generator.dup();
        generator.ifNonNull(notNull.label());
        generator.goTo(end);
        methodInfo.placeLabel(notNull);
        generator.invokeInstanceMethod(AtomicValue.class, "getStringValue");
        generator.push(baseURI);
        compiler.generateGetContext();
        // The Doc expression itself is allocated as a static and passed as the SourceLocator.
        ExpressionCompiler.allocateStatic(compiler, (Doc)expression);
        generator.invokeStaticMethod(DocumentFn.class, "makeDoc", String.class, String.class, XPathContext.class, SourceLocator.class);
        int itemVar = methodInfo.allocateLocal(NodeInfo.class);
        generator.storeLocal(itemVar);
        generator.loadLocal(itemVar);
        generator.ifNonNull(done.label());

        // The exception is built at compile time, and its message includes the static base URI.
        XPathException err = new XPathException("Failed to load document " + baseURI, "FODC0002");
        err.setLocator(expression);
        allocateStatic(compiler, err);
        // The duplicate is used by setXPathContext, leaving the other reference for the throw.
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathException.class, "setXPathContext", XPathContext.class);
        generator.throwException();

        generator.goTo(end);

        // The loaded node is reloaded from the local so both paths reach end with one reference on
        // the stack.
        methodInfo.placeLabel(done);
        generator.loadLocal(itemVar);
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(itemVar);
    }

}
