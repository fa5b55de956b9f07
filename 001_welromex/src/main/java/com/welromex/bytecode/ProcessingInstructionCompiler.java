/*
 * Supplies processing-instruction behaviour to SimpleNodeConstructorCompiler through overridden
 * hooks: one validates the target name, one checks the content string, and one emits the Receiver
 * call that writes the node. The hooks act on the generated operand stack, so each expects
 * particular values on it and leaves its result there. Error codes are picked at compile time from
 * whether the instruction is XSLT or XQuery.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageBuilder;
import com.welromex.bytecode.util.OnEmpty;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.trans.Err;
import net.sf.saxon.value.Whitespace;

public class ProcessingInstructionCompiler extends SimpleNodeConstructorCompiler {
    /**
     * Ask whether this is a named node kind, that is, one with a name as well as content
     *
     * @return true if this is an element, attribute, or processing instruction
     */
    @Override
    protected boolean isNamedNodeKind() {
        return true;
    }

    @Override
    protected void compileNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ProcessingInstruction procInstr = (ProcessingInstruction) expression;

        compiler.compileToPrimitive(procInstr.getNameExpression(), String.class, OnEmpty.RETURN_EMPTY_STRING);

        // remove any leading and trailing whitespace from the target name
        generator.invokeStaticMethod(Whitespace.class, "trim", CharSequence.class);

        final LabelInfo validNCName = methodInfo.newLabel("validNCName");
        final LabelInfo notEqualXML = methodInfo.newLabel("PINotEqualXML");

        // Stack trace: name, then name, name, then name, name, checker, then name, checker, name.
        // The check consumes the copy and leaves name plus a boolean, so the name survives for the
        // later tests.
        generator.dup();
        allocateStatic(compiler, compiler.getConfiguration().getNameChecker());
        generator.swap();
        generator.invokeInstanceMethod(NameChecker.class, "isValidNCName", CharSequence.class);

        generator.ifTrue(validNCName);
        // On the failure path the trimmed name is still on the stack; the builder swaps it after
        // the leading text, wraps it, and concatenates three strings into the message.
        ExpressionCompiler.throwXPathException(compiler, new MessageBuilder() {
            public void buildMessage() {
                generator.push("Processing instruction name ");
                generator.swap();
                generator.invokeStaticMethod(Err.class, "wrap", CharSequence.class);
                generator.push(" is not a valid NCName");
                generator.concatenateStrings(3);
            }
        }, ((ProcessingInstruction)expression).isXSLT() ? "XTDE0890" : "XQDY0041", expression, false);
        methodInfo.placeLabel(validNCName);

        // The reserved-name test ignores case, so 'xml', 'XML' and 'Xml' all fail. On success the
        // jump keeps the name on the stack as the result, while the failure path pops it before
        // throwing.
        generator.dup();
        generator.push("xml");
        generator.invokeInstanceMethod(String.class, "equalsIgnoreCase", String.class);
        generator.ifFalse(notEqualXML);
        generator.pop();
        ExpressionCompiler.throwXPathException(compiler,
                "Processing instructions cannot be named 'xml' in any combination of upper/lower case",
                ((ProcessingInstruction) expression).isXSLT()
                        ? "XTDE0890" : "XQDY0064", expression, false);
        methodInfo.placeLabel(notEqualXML);


    }

    @Override
    public void checkContent(CompilerService compiler, Expression expression) {

        ProcessingInstruction procInstr = (ProcessingInstruction) expression;
        final Generator generator = compiler.getCurrentGenerator();

        // The content on the stack is converted to a String because both static checkers take a
        // String; which checker runs is fixed at compile time by the XSLT flag.
        generator.invokeInstanceMethod(Object.class, "toString");

        if (procInstr.isXSLT()) {
            generator.invokeStaticMethod(ProcessingInstruction.class, "checkContentXSLT", String.class);
        } else {
            generator.invokeStaticMethod(ProcessingInstruction.class, "checkContentXQuery", String.class);
        }

    }

    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        final Generator generator = compiler.getCurrentGenerator();
        // The two zero pushes fill the final int parameters of processingInstruction; the
        // receiver, name and content must already be beneath them on the stack.
        generator.push(0);
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "processingInstruction", String.class, CharSequence.class, int.class, int.class);
    }
}
