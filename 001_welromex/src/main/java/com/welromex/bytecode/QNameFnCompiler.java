/*
 * Generates bytecode for the QName function. The first argument gives the namespace URI, or null
 * when it is empty; the second is split into prefix and local part by the configuration's
 * NameChecker. A non-empty prefix must be a valid NCName or FOCA0002 is raised, and the QNameValue
 * is then built with the built-in QName type. Two handlers cover the same region: a QNameException
 * becomes an FOCA0002 error carrying its message, and an XPathException gets this expression's
 * location before being rethrown.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.MessageFromStack;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;

public class QNameFnCompiler extends ToItemCompiler {
    @Override
    public void compileToItem(CompilerService compiler, final Expression expression) throws CannotCompileException {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        final LabelInfo notNull = methodInfo.newLabel("qnameNotNull");
        final LabelInfo uriLab = methodInfo.newLabel("uriLab");
        final LabelInfo end = methodInfo.newLabel("endTryCatch");
        final LabelInfo nameOK = methodInfo.newLabel("nameOK");

        final LabelInfo qnameTryStart = methodInfo.newLabel("L0");
        final LabelInfo qnameTryEnd = methodInfo.newLabel("L1");
        final LabelInfo xpathTryStart = methodInfo.newLabel("L0_1");
        final LabelInfo xpathTryEnd = methodInfo.newLabel("L1_1");
        final LabelInfo qnameCatch = methodInfo.newLabel("L2");
        final LabelInfo xpathCatch = methodInfo.newLabel("L3");

        Expression[] args = ((QNameFn)expression).getArguments();

        // first arg is the URI

        compiler.compileToItem(args[0]);
        // An empty first argument compiles to null. The dup lets the null test consume a copy; a
        // null is replaced by a null URI, and otherwise the atomic value's string value is taken.
        generator.checkCast(Type.getType(AtomicValue.class));
        generator.dup();
        generator.ifNonNull(notNull.label());
        generator.pop();
        generator.pushNull();
        generator.goTo(uriLab);
        methodInfo.placeLabel(notNull);
        generator.invokeInstanceMethod(AtomicValue.class, "getStringValue");

        methodInfo.placeLabel(uriLab);
        final int uriVar = methodInfo.allocateLocal(String.class);
        generator.storeLocal(uriVar);


        // Now we have the code to do the actual work. Two exceptions may be caught, a QNameException and an
        // XPathException. These are handled in different ways, so each has its own try/catch block.

        generator.visitTryCatchBlock(qnameTryStart, qnameTryEnd, qnameCatch, "net/sf/saxon/om/QNameException");
        generator.visitTryCatchBlock(xpathTryStart, xpathTryEnd, xpathCatch, "net/sf/saxon/trans/XPathException");
        // Both regions start here, before the new QNameValue, and end after its constructor, so a
        // failure while splitting the name or constructing the value reaches one of the handlers.
        methodInfo.placeLabel(qnameTryStart);
        methodInfo.placeLabel(xpathTryStart);

        // The uninitialized QNameValue and its duplicate stay at the bottom of this stack section
        // through all the checks below; the constructor consumes one and leaves the other as the
        // result.
        generator.newInstance(QNameValue.class);
        generator.dup();
        final NameChecker nameChecker = compiler.getConfiguration().getNameChecker();
        allocateStatic(compiler, nameChecker);

        compiler.compileToPrimitive(args[1], CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // The lexical name is split into a two-element array with the prefix at index 0 and the
        // local part at index 1. For 'xs:integer' that gives ['xs', 'integer'], and for 'integer'
        // the prefix is empty.
        generator.invokeInstanceMethod(NameChecker.class, "getQNameParts", CharSequence.class);
        final int partsVar = methodInfo.allocateLocal(String[].class);
        generator.storeLocal(partsVar);

        // check the prefix is in lexical space
        generator.loadLocal(partsVar);
        generator.push(0);
        generator.arrayLoad(Type.getType(String.class));
        generator.invokeInstanceMethod(String.class, "length");
        generator.ifZCmp(Opcodes.IFEQ, nameOK.label()); // if length==0, then no prefix
        allocateStatic(compiler, nameChecker);
        generator.loadLocal(partsVar);
        generator.push(0);
        generator.arrayLoad(Type.getType(String.class));
        generator.invokeInstanceMethod(NameChecker.class, "isValidNCName", CharSequence.class);
        generator.ifTrue(nameOK);
        MessageBuilder messageBuilder = new MessageBuilder() {
            public void buildMessage() {
                generator.push("Malformed prefix in QName: '");
                generator.loadLocal(partsVar);
                generator.push(0);
                generator.arrayLoad(Type.getType(String.class));
                generator.push("'");
                generator.concatenateStrings(3);
            }
        };
        ExpressionCompiler.throwXPathException(compiler, messageBuilder, "FOCA0002", expression, false);
        generator.goTo(end);

        methodInfo.placeLabel(nameOK);

        // now do the actual QName constructor

        generator.loadLocal(partsVar);
        // Constructor arguments are pushed in the order prefix, URI, local part, type, checker,
        // matching the descriptor passed to invokeConstructor.
        generator.push(0);
        generator.arrayLoad(Type.getType(String.class));
        generator.loadLocal(uriVar);
        generator.loadLocal(partsVar);
        generator.push(1);
        generator.arrayLoad(Type.getType(String.class));
        allocateStatic(compiler, BuiltInAtomicType.QNAME);
        allocateStatic(compiler, nameChecker);
        generator.invokeConstructor(QNameValue.class, String.class, String.class, String.class, AtomicType.class, NameChecker.class);

        // finally end the blocks containing the two try statements

        methodInfo.placeLabel(qnameTryEnd);
        methodInfo.placeLabel(xpathTryEnd);
        generator.goTo(end.label());


        // The QNameException handler starts with the exception on the stack; only its message is
        // kept, as the text of an FOCA0002 error.
        methodInfo.placeLabel(qnameCatch);
        generator.invokeInstanceMethod(Exception.class, "getMessage");
        throwXPathException(compiler, MessageFromStack.getInstance(), "FOCA0002", expression, false);
        generator.goTo(end.label());


        // The XPathException handler keeps one copy for the throw and uses the other to attach
        // this expression's location.
        methodInfo.placeLabel(xpathCatch);
        generator.dup();
        allocateStatic(compiler, expression);
        generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", SourceLocator.class);
        generator.throwException();

        methodInfo.placeLabel(end);
    }

}
