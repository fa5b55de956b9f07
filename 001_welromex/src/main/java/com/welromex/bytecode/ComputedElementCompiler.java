/*
 * Generates bytecode that turns the evaluated name of a computed element into a FingerprintedQName
 * left on the operand stack. The name expression is evaluated once. A string name is split into
 * prefix and local part, or where allowed a QName value supplies its parts directly. The namespace
 * URI then comes from the instruction's namespace resolver or from a separate namespace
 * expression. Before the name is built, the emitted code rejects the xmlns namespace and any
 * mismatch between the xml prefix and the XML namespace. Several failure branches pick their error
 * code by whether the instruction is XSLT or XQuery.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.Callback;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.MessageTemplate;
import com.welromex.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Compiler for a computed element (typically <code>element{Name}{Body}</code> or
 * <code>&lt;xsl:element name="{Name}"&gt;</code>)
 */
public class ComputedElementCompiler extends ElementCreatorCompiler {

    /**
     * Output the code to evaluate the name.
     * @param compiler the compiler service
     * @param expr the element creation expression
     */

    @Override
    protected void pushNodeName(CompilerService compiler, Expression expr)
    throws CannotCompileException {

        // The cast assumes expr is a ComputedElement; any other expression type fails here with a
        // ClassCastException at compile time.
        ComputedElement compElement = (ComputedElement)expr;
        Expression nameExpr = compElement.getNameExpression();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo notNull = methodInfo.newLabel("notNullEle");
        LabelInfo notNull2 = methodInfo.newLabel("notNullEle2");
        LabelInfo notNull3 = methodInfo.newLabel("notNullEle3");
        LabelInfo uriNotNull = methodInfo.newLabel("uriNotNull");
        LabelInfo notStrInstance = methodInfo.newLabel("notStrInstance");
        LabelInfo notQNameInstance = methodInfo.newLabel("notQNameInstance");
        LabelInfo end = methodInfo.newLabel("endCompElem");
        methodInfo.newLabel("end1");
        LabelInfo done = methodInfo.newLabel("doneCompElem");
        LabelInfo test1 = methodInfo.newLabel("test1");
        LabelInfo allocLab = methodInfo.newLabel("allocLab");
        LabelInfo notEqual = methodInfo.newLabel("notEqual");
        LabelInfo notEqual2 = methodInfo.newLabel("notEqual2");
        LabelInfo XMLNSTest = methodInfo.newLabel("XMLNSTest");

        int localNameVar = methodInfo.allocateLocal(String.class);
        int uriVar = methodInfo.allocateLocal(String.class);

        // The URI local starts as null so later code can tell a URI already taken from a QName
        // value (non-null, possibly empty) from one still to be resolved; only the QName branch
        // sets it before the namespace step.
        ga.pushNull();
        ga.storeLocal(uriVar);

        int prefixVar = methodInfo.allocateLocal(String.class);
        int rawNameVar = methodInfo.allocateLocal(CharSequence.class);

        // The name must be a single atomic value; a null result stands for the empty sequence and
        // raises XTDE0820 in XSLT or XPTY0004 in XQuery.
        compiler.compileToItem(nameExpr);
        ga.checkClass(AtomicValue.class);
        ga.dup();
        ga.ifNonNull(notNull.label());
        ga.pop();
        ExpressionCompiler.throwXPathException(compiler, "Invalid element name (empty sequence)",
                compElement.isXSLT() ? "XTDE0820" : "XPTY0004", compElement, false);
        ga.goTo(end);
        methodInfo.placeLabel(notNull);
        // The duplicate is consumed by the instance test, so the original value stays on the stack
        // on both outcomes: it is read as a string here, or examined as a QName at notStrInstance.
        ga.dup();
        ga.ifNotInstance(StringValue.class, notStrInstance);
        ga.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
        // Surrounding whitespace is trimmed before parsing, so a name such as " my:item " is
        // checked as "my:item".
        ga.invokeStaticMethod(Whitespace.class, "trimWhitespace", CharSequence.class);
        ga.storeLocal(rawNameVar);
        NameChecker nameChecker = compiler.getConfiguration().getNameChecker();
        ExpressionCompiler.allocateStatic(compiler, nameChecker);
        ga.loadLocal(rawNameVar);

        LabelInfo tryBegin = methodInfo.newLabel("tryBegin");
        LabelInfo tryEnd = methodInfo.newLabel("tryEnd");
        LabelInfo catchBegin = methodInfo.newLabel("catchBegin");

        // The protected range covers only the getQNameParts call, so a malformed lexical name such
        // as "a:b:c" jumps to catchBegin, whose message quotes the trimmed raw name.
        ga.visitTryCatchBlock(tryBegin, tryEnd, catchBegin, "net/sf/saxon/om/QNameException");
        methodInfo.placeLabel(tryBegin);
        ga.invokeInstanceMethod(NameChecker.class, "getQNameParts", CharSequence.class);
        methodInfo.placeLabel(tryEnd);

        // The array is duplicated because each array load consumes its reference; index 0 goes to
        // the prefix and index 1 to the local name, so "my:item" yields "my" and "item".
        ga.dup();
        ga.push(0);
        ga.arrayLoad(Type.getType(String.class));
        ga.storeLocal(prefixVar);
        ga.push(1);
        ga.arrayLoad(Type.getType(String.class));
        ga.storeLocal(localNameVar);
        ga.goTo(test1);
        methodInfo.placeLabel(catchBegin);

        ExpressionCompiler.throwXPathException(compiler, new MessageTemplate(ga, "Invalid element name: <", rawNameVar, ">"),
                compElement.isXSLT() ? "XTDE0820" : "XQDY0074", compElement, false);

        methodInfo.placeLabel(notStrInstance);

        // A QNameValue is accepted only when the instruction allows a QName-typed name; any other
        // atomic type, and any non-string in the else branch, is a type error.
        if (compElement.isAllowNameAsQName()) { // XQuery only
            ga.dup();
            ga.ifNotInstance(QNameValue.class, notQNameInstance);
            ga.checkCast(Type.getType(QNameValue.class));
            ga.dup();
            ga.invokeInstanceMethod(QNameValue.class, "getLocalName");
            ga.storeLocal(localNameVar);
            ga.dup();
            ga.invokeInstanceMethod(QNameValue.class, "getNamespaceURI");
            ga.storeLocal(uriVar);
            // A null namespace URI is replaced by the empty string; being non-null, it also makes
            // the namespace step below skip prefix resolution.
            ga.loadLocal(uriVar);
            ga.ifNonNull(notNull2.label());
                ga.push("");
                ga.storeLocal(uriVar);
            methodInfo.placeLabel(notNull2);
            ga.invokeInstanceMethod(QNameValue.class, "getPrefix");
            ga.storeLocal(prefixVar);
            ga.loadLocal(prefixVar);
            ga.push("xmlns");
            ga.invokeInstanceMethod(String.class, "equals", Object.class);
            ga.ifFalse(notEqual);
            ExpressionCompiler.throwXPathException(compiler, "Computed element name has prefix xmlns",
                    "XQDY0096", compElement, false);
            ga.goTo(end);
            methodInfo.placeLabel(notEqual);
            ga.goTo(test1);
            methodInfo.placeLabel(notQNameInstance);
            ExpressionCompiler.throwXPathException(compiler, "Computed element name has incorrect type",
                    compElement.isXSLT() ? "XTDE0820" : "XPTY0004", compElement, true);
            ga.goTo(end);
        } else {
            ExpressionCompiler.throwXPathException(compiler, "Computed element name has incorrect type",
                    compElement.isXSLT() ? "XTDE0820" : "XPTY0004", compElement, true);
            ga.goTo(end);
        }

        methodInfo.placeLabel(test1);

        Expression namespace = compElement.getNamespaceExpression();
        if (namespace == null) {
            // we need to generate the code that evaluates a QName against
            // the namespace context held in the static context of the instruction
            ga.loadLocal(uriVar);
            // Only a string name reaches the resolver lookup; a QName value already supplied its
            // URI and jumps past it.
            ga.ifNonNull(uriNotNull.label());

            ExpressionCompiler.allocateStatic(compiler, compElement.getNamespaceResolver());
            ga.loadLocal(prefixVar);
            // Passing true lets an empty prefix pick up the default namespace, so an unprefixed
            // name like "item" can still land in a namespace; an unbound prefix returns null.
            ga.push(true);

            // nsResolver.getURIForPrefix(prefix, true)
            ga.invokeInstanceMethod(NamespaceResolver.class, "getURIForPrefix",
                    String.class, boolean.class);

            ga.dup();
            ga.ifNonNull(notNull3.label());
            ga.pop();
            ExpressionCompiler.throwXPathException(compiler, new MessageTemplate(ga,
                    "Undeclared prefix in element name: ", prefixVar, ""),
                    compElement.isXSLT() ? "XTDE0830" : "XQDY0074", compElement, false);
            ga.goTo(end);
            methodInfo.placeLabel(notNull3);
            ga.storeLocal(uriVar);

            methodInfo.placeLabel(uriNotNull);

        } else {
            // the namespace is given by an expression, and in this case it must
            // evaluate to a valid URI

            ga.loadLocal(uriVar);
            // A URI taken from a QName value overrides the namespace expression, which is then
            // never evaluated.
            ga.ifNonNull(uriNotNull.label());

            // A string literal namespace is known at compile time, so it is pushed as a constant
            // and skips the runtime URI validity check.
            if (namespace instanceof StringLiteral) {
                ga.push(((StringLiteral)namespace).getStringValue());
                ga.storeLocal(uriVar);
            } else {
                compiler.compileToPrimitive(namespace, String.class, OnEmpty.RETURN_NULL);
                ga.storeLocal(uriVar);
                ga.invokeStaticMethod(StandardURIChecker.class, "getInstance");
                ga.loadLocal(uriVar);
                ga.invokeInstanceMethod(StandardURIChecker.class, "isValidURI", CharSequence.class);
                ga.ifTrue(uriNotNull);
                ExpressionCompiler.throwXPathException(compiler,
                        "The value of the namespace attribute must be a valid URI",
                        "XTDE0835", compElement, false);
                ga.goTo(end);
            }

            methodInfo.placeLabel(uriNotNull);
           
            // An empty namespace URI forces the prefix to the empty string, since a name in no
            // namespace cannot carry a prefix; a non-empty URI jumps over that reset.
            ga.loadLocal(uriVar);
            ga.invokeInstanceMethod(String.class, "length");
            ga.push(0);
            ga.ifCmp(Type.getType(int.class), 154, notEqual2.label());

                ga.push("");
                ga.storeLocal(prefixVar);

            methodInfo.placeLabel(notEqual2);

            // The reserved prefix xmlns is renamed to x-xmlns while the URI is kept; this renaming
            // happens only on the namespace-expression path.
            ga.loadLocal(prefixVar);
            ga.push("xmlns");
            ga.invokeInstanceMethod(String.class, "equals", Object.class);
            ga.ifFalse(done);

                ga.push("x-xmlns");
                ga.storeLocal(prefixVar);

        }

        methodInfo.placeLabel(done);

        // not permitted to create anything in this namespace
        ga.loadLocal(uriVar);
        ga.push("http://www.w3.org/2000/xmlns/");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        ga.ifFalse(XMLNSTest);

            ExpressionCompiler.throwXPathException(compiler,
                    new MessageTemplate(ga, "Cannot create element in namespace ", uriVar, ""),
                    compElement.isXSLT() ? "XTDE0835" : "XQDY0096",
                    compElement, false);
            ga.goTo(end);


        methodInfo.placeLabel(XMLNSTest);

        ga.loadLocal(uriVar);
        ga.push("http://www.w3.org/XML/1998/namespace");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);

        ga.loadLocal(prefixVar);
        ga.push("xml");
        ga.invokeInstanceMethod(String.class, "equals", Object.class);
        // the XML namespace and the "xml" prefix must go together
        ga.ifCmp(Type.getType(boolean.class), 153, allocLab.label());
          ga.loadLocal(prefixVar);
          ga.loadLocal(uriVar);
          allocateStatic(compiler, compElement);
          // The callback builds the exception from the prefix, the URI and the instruction itself,
          // pushed as a static constant; the generated code then throws it.
          ga.invokeStaticMethod(Callback.class, "makeXmlNamespaceException",
                             new Class[]{String.class, String.class, Instruction.class});

          ga.throwException();

        methodInfo.placeLabel(allocLab);
        // finally construct the QName
        ga.newInstance(FingerprintedQName.class);
        // The new reference is duplicated so one copy is consumed by the constructor and the other
        // remains as the generated code's result.
        ga.dup();
        ga.loadLocal(prefixVar);
        ga.loadLocal(uriVar);
        ga.invokeInstanceMethod(Object.class, "toString");
        ga.loadLocal(localNameVar);
        ga.invokeConstructor(FingerprintedQName.class,
                new Class[]{String.class, String.class, String.class});

        // The error branches also jump to this label, after which the three string locals are
        // handed back for reuse.
        methodInfo.placeLabel(end);

        methodInfo.releaseLocal(localNameVar);
        methodInfo.releaseLocal(uriVar);
        methodInfo.releaseLocal(prefixVar);

    }

    /**
     * Output the code to create the namespace nodes.
     * At this stage the namespace list is typically empty, except in the case where
     * there are explicit namespace nodes in the content.
     */

    @Override
    protected void outputNamespaceNodes(CompilerService compiler, Expression expr) {
        return;     // not needed for bytecode version
    }

    /**
     * Return information about the expression
     * @param compiler the compiler service
     * @param expr       the expression in question
     * @param evalMode      the evaluation modes that have been requested
     */

    @Override
    public void identifyExpression(CompilerService compiler, Expression expr, String evalMode) {
        // The annotation text joins a fixed tag with the requested evaluation mode, so each mode
        // gets its own marker in the generated code.
        visitAnnotation(compiler, "ComputedElement-"+evalMode);
    }
}
