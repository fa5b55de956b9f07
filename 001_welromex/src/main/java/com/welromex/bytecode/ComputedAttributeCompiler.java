/*
 * Generates JVM bytecode that evaluates a computed attribute instruction at run time, in two
 * forms. compileToPush sends the attribute to the current receiver, while compileToItem builds a
 * standalone attribute node and leaves it on the stack. Both get the attribute's name from
 * pushNodeName, which generates code that turns the evaluated name and an optional namespace
 * expression into a prefix, URI and local name, and leaves a new FingerprintedQName on the operand
 * stack. That code raises dynamic errors for reserved, malformed or undeclared names. Content is
 * compiled to a CharSequence, with an empty result becoming an empty string; when an on-empty
 * expression exists, a zero-length value runs that expression instead of creating the attribute.
 * The generated code depends on an exact operand-stack layout, so the order of loads, dups, swaps
 * and pops in these methods must stay in step.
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
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class ComputedAttributeCompiler extends ToPushCompiler {

    /**
     * Generates code that stacks the receiver, node name, type annotation and content in the
     * argument order of Receiver.attribute, then adds the location id and option flags and makes
     * the call.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
    throws CannotCompileException{
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Expression select =
                ((ComputedAttribute)expression).getContentExpression();
        visitAnnotation(compiler, 
                "ComputedAttributeCompiler - push");
        visitLineNumber(compiler,
                ga,
                expression);

        int opt = ((ComputedAttribute)expression).getOptions();
        int locationId = expression.getLocationId();
        LabelInfo notEqual = methodInfo.newLabel("notEqual");
        LabelInfo done = null;

        // The receiver goes first because it is the target of the final attribute call, and
        // everything pushed after it becomes that call's arguments.
        compiler.generateGetReceiver();
        pushNodeName(compiler, expression);
        // The name is also kept in a local because the validation code and the xml:id test need it
        // again after the stack copy has been used as an argument.
        int nodeNameVar = ga.newLocal(net.sf.saxon.om.NodeName.class);
        ga.storeLocal(nodeNameVar);
        ga.loadLocal(nodeNameVar);
        final SimpleType schemaType = ((ComputedAttribute)expression)
                .getSchemaType();
        // A schema type on the instruction is loaded as a static constant; without one the
        // attribute is annotated as untypedAtomic.
        if (schemaType != null) {
            ExpressionCompiler.allocateStatic(compiler, schemaType);
        } else {
            ga.getStaticField(net.sf.saxon.type.BuiltInAtomicType.class,
                    "UNTYPED_ATOMIC",
                    net.sf.saxon.type.BuiltInAtomicType.class);
        }
        compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);

        if (((ComputedAttribute)expression).getOnEmpty() != null){
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty");

            // The dup lets the length test consume a copy while the content itself stays on the
            // stack as the attribute argument.
            ga.dup();
            ga.invokeInstanceMethod(CharSequence.class,
                    "length");
            
            ga.ifZCmp(Opcodes.IFNE,
                    notEmpty.label());
            // On zero length the four values pushed so far (content, type, name, receiver) are
            // dropped, two pops at a time, so the stack is empty before the on-empty code runs;
            // content "" takes this path, while " " (length 1) does not.
            ga.pop();
            ga.pop();

            ga.pop();
            ga.pop();
            compiler.compileToPush(((ComputedAttribute)expression).getOnEmpty());
            // The done label exists only when there is an on-empty branch, which is why it is
            // placed conditionally at the end.
            done = methodInfo.newLabel("doneAttr");
            ga.goTo(done.label());
            methodInfo.placeLabel(notEmpty);

        }    

        // When an on-empty expression exists, this validation code is reached only on the
        // non-empty path; it receives -1 and the local holding the node name.
        FixedAttributeCompiler.generateAttributeValidationPushCode(compiler,
                (ComputedAttribute)expression, -1,
                nodeNameVar);
        // Masking the name code with FP_MASK leaves only the fingerprint, so the comparison with
        // the xml:id fingerprint does not depend on any other bits of the name code.
        ga.loadLocal(nodeNameVar);
        ga.invokeInstanceMethod(net.sf.saxon.om.NodeName.class,
                "getNameCode");
        ga.push(NamePool.FP_MASK);
        ga.math(Opcodes.IAND,
                Type.getType(int.class));
        // fingerprint of xml:id, whose value is whitespace-collapsed
        ga.push(StandardNames.XML_ID);
        ga.ifICmp(Opcodes.IFNE,
                notEqual.label());
        // Only for xml:id is the content on top of the stack collapsed before reaching the
        // receiver; every other name jumps to notEqual with the content unchanged.
        ga.invokeStaticMethod(Whitespace.class,
                "collapseWhitespace",
                CharSequence.class);
        methodInfo.placeLabel(notEqual);
        // The location id and option flags are compile-time constants written straight into the
        // bytecode.
        ga.push(locationId);
        ga.push(opt);
        ga.invokeInstanceMethod(Receiver.class,
                "attribute",
                NodeName.class,
                SimpleType.class,
                CharSequence.class,
                int.class,
                int.class);

        if (done != null) {
            methodInfo.placeLabel(done);
        }
    }

    /**
     * Generates code that leaves one item on the stack: a new Orphan of kind ATTRIBUTE holding the
     * name and content, or, when the content is empty and an on-empty expression exists, that
     * expression's item.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
    throws CannotCompileException{
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler,
                "ComputedAttributeCompiler - item");
        final ComputedAttribute instr = (ComputedAttribute)expression;
        Expression select = instr.getContentExpression();
        compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // The content goes into a local because it is needed twice: for the empty test and later
        // as the Orphan's string value.
        int contentVar = methodInfo.allocateLocal(CharSequence.class);
        ga.storeLocal(contentVar);
        LabelInfo done = null;
        if (((ComputedAttribute)expression).getOnEmpty() != null) {
            LabelInfo notEmpty = methodInfo.newLabel("notEmpty");

            // Nothing else is on the stack yet in this mode, so the empty path needs no pops
            // before compiling the on-empty expression.
            ga.loadLocal(contentVar);
            ga.invokeInstanceMethod(CharSequence.class,
                    "length");     
            ga.ifZCmp(Opcodes.IFNE,
                    notEmpty.label());
            compiler.compileToItem(((ComputedAttribute)expression).getOnEmpty());
            done = methodInfo.newLabel("doneAttr");
            ga.goTo(done.label());
            methodInfo.placeLabel(notEmpty);

        }   
        // The Orphan is built with the configuration taken from the run-time context and kept in a
        // local so that each setter can be called on it.
        ga.newInstance(Type.getType(Orphan.class));
        ga.dup();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        ga.invokeConstructor(Orphan.class, Configuration.class);
        int oVar = methodInfo.allocateLocal(Orphan.class);
        ga.storeLocal(oVar);
        ga.loadLocal(oVar);
        ga.push(net.sf.saxon.type.Type.ATTRIBUTE);
        ga.invokeInstanceMethod(Orphan.class,
                "setNodeKind", short.class);
        ga.loadLocal(oVar);
        ga.loadLocal(contentVar);
        ga.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
        ga.loadLocal(oVar);
        // Here the name is evaluated after the content, the reverse of push mode, so errors in the
        // content expression surface before errors in the name.
        pushNodeName(compiler, expression);
        ga.invokeInstanceMethod(Orphan.class,"setNodeName", NodeName.class);
        // The Orphan is loaded once more as the operand for the validation code that
        // FixedAttributeCompiler generates.
        ga.loadLocal(oVar);
        FixedAttributeCompiler.validateOrphanAttribute(compiler, instr);


        // Both the Orphan path and the on-empty path meet at done before the locals are released.
        if (done != null) methodInfo.placeLabel(done);
        methodInfo.releaseLocal(contentVar);
        methodInfo.releaseLocal(oVar);
    }

    /**
     * Generates code that evaluates the name (and namespace, if any) and leaves one
     * FingerprintedQName on the stack; every error path throws and then jumps to end.
     */
    private void pushNodeName(CompilerService compiler, Expression expression)
    throws CannotCompileException {
        ComputedAttribute compAttr = (ComputedAttribute)expression;

            Expression nameExpr = compAttr.getNameExpression();
            Expression namespace = compAttr.getNamespaceExpression();

            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            LabelInfo notNull2 = methodInfo.newLabel("notNull2");
            LabelInfo notNull3 = methodInfo.newLabel("notNull3");
            LabelInfo uriNotNull = methodInfo.newLabel("uriNotNull");
            LabelInfo notStrInstance = methodInfo.newLabel("notStrInstance");
            LabelInfo notQNameInstance = methodInfo.newLabel("notQNameInstance");
            LabelInfo end = methodInfo.newLabel("endCompAttr");
            LabelInfo doneAtt = methodInfo.newLabel("doneAtt");
            LabelInfo done1 = methodInfo.newLabel("done1");
            LabelInfo qnameOK = methodInfo.newLabel("qnameOK");
            LabelInfo uriGTZero = methodInfo.newLabel("uriGTZero");
            LabelInfo prefixOK = methodInfo.newLabel("prefixOK");
            LabelInfo test1 = methodInfo.newLabel("test1");
            LabelInfo test2 = methodInfo.newLabel("test2");
            LabelInfo notEqual = methodInfo.newLabel("notEqual");
            LabelInfo notEqual2 = methodInfo.newLabel("notEqual2");
            LabelInfo notEqual_rawName = methodInfo.newLabel("notEqual_rawName");
            LabelInfo notEqual_prefix = methodInfo.newLabel("notEqual_prefix");
            


            // The URI and prefix locals start as null so the later null tests can tell whether the
            // QName path has already supplied a URI.
            int localNameVar = methodInfo.allocateLocal(String.class);
            int uriVar = methodInfo.allocateLocal(String.class);
            ga.pushNull();
            ga.storeLocal(uriVar);
            int prefixVar = methodInfo.allocateLocal(String.class);
            ga.pushNull();
            ga.storeLocal(prefixVar);
            

            compiler.compileToItem(nameExpr);
            // The dup lets the instanceof test consume one copy while the item stays on the stack
            // for reading its string or QName parts.
            ga.dup();

            ga.ifNotInstance(StringValue.class,
                    notStrInstance);
            ga.invokeInstanceMethod(Item.class,
                    "getStringValueCS");
            // The lexical name is trimmed before any checks; " p:a " becomes "p:a".
            ga.invokeStaticMethod(Whitespace.class,
                    "trimWhitespace",
                    CharSequence.class);
            int rawNameVar = methodInfo.allocateLocal(String.class);
            // The raw name is kept in a local so the error messages below can include it.
            ga.storeLocal(rawNameVar);
            
            ga.loadLocal(rawNameVar);
            // With no namespace expression, the bare name "xmlns" is rejected at once (XTDE0855 or
            // XQDY0044); with one, this test is not generated.
            if (namespace == null) {
                ga.dup();
                ga.invokeInstanceMethod(CharSequence.class,
                        "toString");
                ga.push("xmlns");
                ga.invokeInstanceMethod(String.class,
                        "equals",
                        Object.class);
                ga.ifFalse(notEqual_rawName);
                ga.pop();
                ExpressionCompiler.throwXPathException(compiler,
                        new MessageTemplate(ga,
                                "Invalid attribute name",
                                rawNameVar,
                                ""),
                        compAttr.isXSLT() ? "XTDE0855" : "XQDY0044",
                        compAttr,
                        false);
                ga.goTo(end);
                methodInfo.placeLabel(notEqual_rawName);
            }
            NameChecker nameChecker =
                    compiler.getConfiguration().getNameChecker();
            // The name checker is fixed at compile time from the configuration; the swap puts it
            // beneath the raw name so it becomes the receiver of getQNameParts.
            ExpressionCompiler.allocateStatic(compiler, nameChecker);
            // Stack: rawname, name checker
            ga.swap();
            LabelInfo tryBegin = methodInfo.newLabel("tryBegin");
            LabelInfo tryEnd = methodInfo.newLabel("tryEnd");
            LabelInfo catchBegin = methodInfo.newLabel("catchBegin");
            // Only the getQNameParts call lies between tryBegin and tryEnd, so a QNameException
            // from a malformed lexical name lands on catchBegin and is reported as XTDE0850 or
            // XQDY0074.
            ga.visitTryCatchBlock(tryBegin,
                    tryEnd,
                    catchBegin,
                    "net/sf/saxon/om/QNameException");
            methodInfo.placeLabel(tryBegin);
            ga.invokeInstanceMethod(NameChecker.class,
                    "getQNameParts",
                    CharSequence.class);
            methodInfo.placeLabel(tryEnd);
           
            // The parts array is duplicated so that element 0 (the prefix) and element 1 (the
            // local name) can both be read; "p:a" gives prefix "p" and local name "a".
            ga.dup();
            ga.push(0);
            ga.arrayLoad(Type.getType(String.class));
            ga.storeLocal(prefixVar);
            ga.push(1);
            ga.arrayLoad(Type.getType(String.class));
            ga.storeLocal(localNameVar);
            ga.loadLocal(prefixVar);
            ga.push("xmlns");
            ga.invokeInstanceMethod(String.class,
                    "equals",
                    Object.class);

                // A prefix of "xmlns" is an error without a namespace expression; with one, the
                // prefix is reset to "" so that a prefix is chosen later from the URI.
                ga.ifFalse(notEqual_prefix);
                if (namespace == null) {
                    ExpressionCompiler.throwXPathException(compiler,
                            new MessageTemplate(ga,
                                    "Invalid attribute name: ",
                                    rawNameVar,
                                    ""),
                            compAttr.isXSLT() ? "XTDE0860" : "XQDY0044",
                            compAttr,
                            false);
                    ga.goTo(end);
                } else {
                    ga.push("");
                    ga.storeLocal(prefixVar);
                }
                methodInfo.placeLabel(notEqual_prefix);
    
            // The string path continues at test1; the catch handler after this jump is entered
            // only through the exception table.
            ga.goTo(test1);
            methodInfo.placeLabel(catchBegin);
            ExpressionCompiler.throwXPathException(compiler,
                    new MessageTemplate(ga,
                            "Invalid attribute name: ",
                            rawNameVar,
                            ""),
                    compAttr.isXSLT() ? "XTDE0850" : "XQDY0074",
                    compAttr,
                    false);
            // Items that are not strings arrive here with the item still on the stack.
            methodInfo.placeLabel(notStrInstance);
            // This is a compile-time choice: QName values are accepted only when the instruction
            // allows it.
            if (compAttr.isAllowNameAsQName()) {
                ga.dup();
                ga.ifNotInstance(QNameValue.class,
                        notQNameInstance);
                ga.checkCast(Type.getType(QNameValue.class));
                ga.dup();
                // The local name and URI are copied out while the QNameValue stays on the stack
                // for a later getPrefix call; a null URI is normalised to "".
                ga.invokeInstanceMethod(QNameValue.class,
                        "getLocalName");
                ga.storeLocal(localNameVar);
                ga.dup();
                ga.invokeInstanceMethod(QNameValue.class,
                        "getNamespaceURI");
                ga.storeLocal(uriVar);
                ga.loadLocal(uriVar);
                ga.ifNonNull(notNull2.label());
                ga.push("");
                ga.storeLocal(uriVar);
                methodInfo.placeLabel(notNull2);
                // A QName with local name "xmlns" and no namespace is rejected with XQDY0044; with
                // any namespace it continues to qnameOK.
                ga.loadLocal(localNameVar);
                ga.push("xmlns");
                ga.invokeInstanceMethod(String.class,
                        "equals",
                        Object.class);
                ga.ifFalse(qnameOK);
                ga.loadLocal(uriVar);
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.push(0);
                ga.ifICmp(Opcodes.IFNE,
                        qnameOK.label());
                ExpressionCompiler.throwXPathException(compiler,
                        "Invalid attribute name: xmlns",
                        "XQDY0044",
                        compAttr,
                        false);
                ga.goTo(end);
                methodInfo.placeLabel(qnameOK);
                ga.loadLocal(uriVar);
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.push(0);
                ga.ifICmp(Opcodes.IFNE,
                        uriGTZero.label());
                // A QName with no namespace always gets the empty prefix, so the QNameValue is
                // popped instead of being asked for its prefix.
                ga.pop();
                ga.push("");
                ga.storeLocal(prefixVar);
                ga.goTo(test2);
                methodInfo.placeLabel(uriGTZero);
                // With a namespace, the QName's own prefix is used; if it is empty the run-time
                // name pool suggests one, and if there is no suggestion "ns0" is used, so URI
                // "urn:x" with no prefix and no suggestion yields ns0.
                ga.checkCast(Type.getType(QNameValue.class));
                ga.invokeInstanceMethod(QNameValue.class,
                        "getPrefix");
                ga.storeLocal(prefixVar);
                ga.loadLocal(prefixVar);
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.push(0);
                ga.ifICmp(Opcodes.IFNE,
                        prefixOK.label());
                compiler.generateGetContext();
                ga.invokeInstanceMethod(XPathContext.class,
                        "getNamePool");
                ga.loadLocal(uriVar);
                ga.invokeInstanceMethod(NamePool.class,
                        "suggestPrefixForURI",
                        String.class);
                ga.storeLocal(prefixVar);
                ga.loadLocal(prefixVar);
                ga.ifNonNull(prefixOK.label());
                ga.push("ns0");
                ga.storeLocal(prefixVar);
                methodInfo.placeLabel(prefixOK);
                // Two booleans are compared: "URI is the XML namespace" and "prefix is xml" must
                // be equal, so prefix "xml" with another URI, or the XML URI with prefix "x",
                // throws the exception built by makeXmlNamespaceException.
                ga.loadLocal(uriVar);
                ga.push(NamespaceConstant.XML);
                ga.invokeInstanceMethod(String.class,
                        "equals",
                        Object.class);
                ga.push("xml");
                ga.loadLocal(prefixVar);
                ga.invokeInstanceMethod(String.class,
                        "equals",
                        Object.class);
                ga.ifCmp(Type.getType(boolean.class),
                        Opcodes.IFEQ,
                        test2.label());
                ga.loadLocal(prefixVar);
                ga.loadLocal(uriVar);
                ExpressionCompiler.allocateStatic(compiler, compAttr);
                ga.invokeStaticMethod(Callback.class,
                        "makeXmlNamespaceException",
                        String.class,
                        String.class,
                        Instruction.class);
                 ga.throwException();
                methodInfo.placeLabel(test2);
                // Any name that reaches test2 with prefix "xmlns" is rejected with XQDY0044; other
                // prefixes continue at test1.
                ga.push("xmlns");
                ga.loadLocal(prefixVar);
                ga.invokeInstanceMethod(String.class,
                        "equals",
                        Object.class);
                ga.ifFalse(test1);
                ExpressionCompiler.throwXPathException(compiler,
                        "Invalid attribute namespace: http://www.w3.org/2000/xmlns/",
                        "XQDY0044",
                        compAttr,
                        false);
                ga.goTo(doneAtt);
                methodInfo.placeLabel(notQNameInstance);
                // Reached when an item is neither a string nor a QName value.
                ExpressionCompiler.throwXPathException(compiler,
                        "Attribute name must be either a string or a QName",
                        "XQDY0004",
                        compAttr,
                        false);
                ga.goTo(end);

            } else {
                // When QNames are not allowed, any item that is not a string fails with XQDY0004.
                ExpressionCompiler.throwXPathException(compiler,
                        "Attribute name must be either a string or a QName",
                        "XQDY0004",
                        compAttr,
                        false);
                ga.goTo(end);
            }
            // Both the string and QName paths meet here; on the QName path the URI is already
            // non-null, so prefix resolution and the namespace expression are skipped.
            methodInfo.placeLabel(test1);
            if (namespace == null) {
                ga.loadLocal(uriVar);
                ga.ifNonNull(uriNotNull.label());
                // For an empty prefix the URI is first set to "", but the resolver lookup below
                // still runs and its result replaces it.
                ga.loadLocal(prefixVar);
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.push(0);
                ga.ifICmp(Opcodes.IFNE,
                        notEqual.label());
                ga.push("");
                ga.storeLocal(uriVar);
                methodInfo.placeLabel(notEqual);
                // The prefix is resolved through the instruction's own namespace resolver, stored
                // as a static, with false as the second argument.
                ExpressionCompiler.allocateStatic(compiler, compAttr.getNamespaceResolver());
                ga.loadLocal(prefixVar);
                ga.push(false);
                ga.invokeInstanceMethod(NamespaceResolver.class, "getURIForPrefix", String.class, boolean.class);
                ga.dup();
                // A null result means the prefix is not declared, reported as XTDE0860 or XPTY0074
                // with the prefix in the message.
                ga.ifNonNull(notNull3.label());
                ga.pop();
                ExpressionCompiler.throwXPathException(compiler,
                        new MessageTemplate(ga,
                                "Undeclared prefix in attribute name",
                                prefixVar,
                                ""),
                        compAttr.isXSLT() ? "XTDE0860" : "XPTY0074",
                        compAttr,
                        false);
                ga.goTo(end);

                // Stack: uri
                methodInfo.placeLabel(notNull3);
                ga.storeLocal(uriVar);
                // Stack is empty
                methodInfo.placeLabel(uriNotNull);
            } else {
                ga.loadLocal(uriVar);
                ga.ifNonNull(uriNotNull.label());
                // A string literal namespace is pushed as a compile-time constant with no URI
                // check, while any other expression is evaluated at run time (null when empty) and
                // must pass StandardURIChecker, or XTDE0865 is raised.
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
                            "XTDE0865",
                            compAttr,
                            false);
                    ga.goTo(end);
                }
                methodInfo.placeLabel(uriNotNull);
                ga.loadLocal(uriVar);
                ga.checkCast(Type.getType(String.class));
                ga.storeLocal(uriVar);
                ga.loadLocal(uriVar);
                // An empty URI forces the empty prefix; a non-empty URI keeps a non-empty prefix,
                // or else takes one suggested by the compile-time configuration's name pool,
                // falling back to "ns0".
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.push(0);
                ga.ifCmp(Type.getType(int.class),
                        Opcodes.IFNE,
                        notEqual2.label());
                ga.push("");
                ga.storeLocal(prefixVar);
                ga.goTo(doneAtt);
                methodInfo.placeLabel(notEqual2);
                ga.loadLocal(prefixVar);
                ga.invokeInstanceMethod(String.class,
                        "length");
                ga.ifZCmp(Opcodes.IFNE,
                        doneAtt.label());
                ExpressionCompiler.allocateStatic(compiler, compiler.getConfiguration().getNamePool());
                ga.loadLocal(uriVar);
                ga.invokeInstanceMethod(NamePool.class,
                        "suggestPrefixForURI",
                        String.class);
                ga.storeLocal(prefixVar);
                ga.loadLocal(prefixVar);
                ga.ifNonNull(doneAtt.label());
                ga.push("ns0");
                ga.storeLocal(prefixVar);
            }
            // Every non-error path meets here; a URI equal to the xmlns namespace is refused with
            // XTDE0835 or XQDY0044.
            methodInfo.placeLabel(doneAtt);
            ga.loadLocal(uriVar);
            ga.push(NamespaceConstant.XMLNS);
            ga.invokeInstanceMethod(String.class,
                    "equals",
                    Object.class);
            ga.ifFalse(done1);
            ExpressionCompiler.throwXPathException(compiler,
                    new MessageTemplate(ga,
                            "Cannot create attribute in namespace ",
                            uriVar,
                            ""),
                    compAttr.isXSLT() ? "XTDE0835" : "XQDY0044",
                    compAttr,
                    false);
            ga.goTo(end);
            methodInfo.placeLabel(done1);
            // The constructor takes prefix, URI and local name in that order, and its result is
            // the single value this method leaves on the stack.
            ga.newInstance(FingerprintedQName.class);
            ga.dup();
            ga.loadLocal(prefixVar);
            ga.loadLocal(uriVar);
            ga.loadLocal(localNameVar);
            
            ga.invokeConstructor(FingerprintedQName.class,
                    String.class, String.class, String.class);
            // Error paths jump to end after their throw; the locals are released only in the
            // compiler's bookkeeping, so later generated code can reuse their slots.
            methodInfo.placeLabel(end);
            methodInfo.releaseLocal(localNameVar);
            methodInfo.releaseLocal(uriVar);
            methodInfo.releaseLocal(prefixVar);
            methodInfo.releaseLocal(rawNameVar);
        
        
    }

}
