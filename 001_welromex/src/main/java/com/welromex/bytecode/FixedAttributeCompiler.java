/*
 * Generates bytecode for an attribute instruction whose name is known at compile time. Push mode
 * evaluates the content as a string, may validate it, collapses whitespace for xml:id, and calls
 * Receiver.attribute. Item mode builds a parentless Orphan attribute node with its name and string
 * value, then hands it to validateOrphanAttribute to check and annotate. If a schema type is set,
 * the content is checked with SimpleType.validateContent. Otherwise strict or lax validation goes
 * through Configuration.validateAttribute. Both static helpers expect a fixed operand-stack layout
 * on entry, and they are reachable from other compilers in the package.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import com.welromex.bytecode.util.OnEmpty;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AttributeCreator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.Whitespace;

public class FixedAttributeCompiler extends ToPushCompiler {

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        FixedAttribute instr = (FixedAttribute) expression;
        Expression select = instr.getContentExpression();
        visitLineNumber(compiler, generator, expression);
        // The name is evaluated once here with a null context and embedded as a static constant,
        // so the generated code never computes it at run time.
        NodeName nodeName = instr.evaluateNodeName(null);
        int opt = instr.getOptions();
        int locationId = instr.getLocationId();
        // Stack: qReceiver
        compiler.generateGetReceiver();
        // Stack: qReceiver -> qReceiver
        allocateStatic(compiler, nodeName);
        SchemaType schemaType = instr.getSchemaType();
        // Without a declared schema type, the attribute's type argument is
        // BuiltInAtomicType.UNTYPED_ATOMIC.
        if (schemaType != null) {
            allocateStatic(compiler, instr.getSchemaType());
        } else {
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }
        // Stack: qReceiver -> qReceiver -> qName -> qType
        // This next statement will push the content of the attribute as a string.
        compiler.compileToPrimitive(select, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        // Stack: qReceiver -> qReceiver -> qName -> qType -> content
        generateAttributeValidationPushCode(compiler, instr, nodeName.getNameCode(), -1);
        // collapse whitespace in the value of the xml:id attribute
        if ((nodeName.getNameCode() & NamePool.FP_MASK) == StandardNames.XML_ID) {
            generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
        }
        // Stack: qReceiver -> qReceiver -> qName -> qType -> content
        generator.push(locationId);
        generator.push(opt);
        // This consumes the receiver and the five values pushed above it: name, type, content,
        // location id and options.
        generator.invokeInstanceMethod(Receiver.class, "attribute", new Class[]{
                NodeName.class, SimpleType.class, CharSequence.class, int.class, int.class
        });
    }

    /**
     * Expects the stack to end in type then content, and leaves that same shape behind. A nameCode
     * of -1 means the NodeName is loaded from local nameCodeVar and converted to a name code
     * through the name pool; any other value is pushed as a constant. If there is neither a schema
     * type nor strict or lax validation, no code is emitted.
     */
    protected static void generateAttributeValidationPushCode(CompilerService compiler, ValidatingInstruction instr, int nameCode, int nameCodeVar) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // Stack: qReceiver -> qReceiver -> qName -> qType -> content
        if (instr.getSchemaType() != null) {
            // dup type
            generator.dup();
            // Stack: ... -> qType -> qType
            allocateStatic(compiler, instr.getSchemaType());
            // The dup copies the content on top, so one copy stays below the validateContent call.
            // That call consumes the type constant, the other copy, the dummy resolver and the
            // conversion rules, and returns an error message or null.
            generator.swap();
            allocateStatic(compiler, DummyNamespaceResolver.getInstance());
            // Stack: ... -> qType -> qType -> content -> qT2 -> dummy NamespaceResolver
            allocateStatic(compiler, compiler.getConfiguration().getConversionRules());

            generator.invokeInstanceMethod(SimpleType.class, "validateContent", CharSequence.class, NamespaceResolver.class, ConversionRules.class);
            // Stack: ... -> qType -> errorMessage
            LabelInfo valFail = methodInfo.newLabel("valFail");
            LabelInfo valSuccess = methodInfo.newLabel("valSuccess");
            // A non-null message means the content is invalid, and control branches to the code
            // that raises XTTE1540; null jumps past it.
            generator.ifNonNull(valFail.label());
            // Stack: ... -> qType
            generator.goTo(valSuccess.label());
            // ---------------------------------------------------------------------
            methodInfo.placeLabel(valFail);
            // Stack: ... -> qType
            throwXPathException(compiler, "Invalid attribute", "XTTE1540", (Expression) instr, true);
            // Stack: ... -> qType
            // ---------------------------------------------------------------------
            methodInfo.placeLabel(valSuccess);
            generator.showMessage(compiler, "Attribute validation succeeded");
            // Stack: ... -> qType
        } else if (instr.getValidationAction() == Validation.STRICT
                || instr.getValidationAction() == Validation.LAX) {
            // strict or lax validation
            // validateAttribute(int nameCode, CharSequence value, int validation)
            // Stack: qReceiver -> qName -> content
            // Stack: ... -> content
            generator.dup();
            // Stack: ... -> content -> content
            allocateStatic(compiler, compiler.getConfiguration());
            // Stack: ... -> content -> content -> config
            generator.swap();
            // Stack: ... -> content -> config -> content
            if (nameCode == -1) {
                // The NodeName held in the local is turned into an int name code against the
                // configuration's name pool, matching the int parameter of validateAttribute.
                generator.loadLocal(nameCodeVar);
                allocateStatic(compiler, compiler.getConfiguration().getNamePool());
                generator.invokeInstanceMethod(NodeName.class, "allocateNameCode", NamePool.class);
            } else {
                generator.push(nameCode);
            }
            // Stack: ... -> content -> config -> nameCode
            generator.swap();
            // Stack: ... -> content -> nameCode -> config
            generator.push(instr.getValidationAction());
            // Stack: ... -> content -> nameCode -> config -> validationAction
            LabelInfo tryStart = methodInfo.newLabel("L0");
            LabelInfo tryEnd = methodInfo.newLabel("L1");
            LabelInfo tryHandler = methodInfo.newLabel("L2");
            // Only the validateAttribute call lies inside the protected range, so only a
            // ValidationException from it reaches the handler.
            generator.visitTryCatchBlock(tryStart, tryEnd, tryHandler,
                    "net/sf/saxon/type/ValidationException");
            // ---------------------------------------------------------------------
            methodInfo.placeLabel(tryStart);
            generator.invokeInstanceMethod(Configuration.class, "validateAttribute", int.class, CharSequence.class, int.class);
            // Stack: ... -> content -> SimpleType
            methodInfo.placeLabel(tryEnd);
            // The stack is type, content, SimpleType. The dup_x2, pop, swap and pop steps turn it
            // into SimpleType, content, so the validated SimpleType replaces the earlier type as
            // the argument to Receiver.attribute.
            generator.dupX2();
            // Stack: ... -> SimpleType -> content -> SimpleType
            generator.pop();
            // Stack: ... -> SimpleType -> content
            generator.swap();
            // Stack: ... -> content -> SimpleType
            generator.pop();
            // Stack: ... -> content
            LabelInfo end = methodInfo.newLabel("end");
            generator.goTo(end);
            // ---------------------------------------------------------------------
            methodInfo.placeLabel(tryHandler);
            // Stack: ... -> content -> ValidationException
            generator.invokeStaticMethod(XPathException.class, "makeXPathException", TransformerException.class);
            generator.dup();
            generator.push((instr.getValidationAction() == Validation.STRICT) ? "XTTE1510" : "XTTE1515");
            generator.invokeInstanceMethod(XPathException.class, "maybeSetErrorCode", String.class);
            generator.dup();
            allocateStatic(compiler, instr);
            generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", SourceLocator.class);
            generator.dup();
            generator.push(true);
            generator.invokeInstanceMethod(XPathException.class, "setIsTypeError", boolean.class);
            generator.throwException();
            methodInfo.placeLabel(end);
        }
    }

    /**
     * Loads the fixed attribute name as a static constant; compileToItem uses it for
     * Orphan.setNodeName.
     */
    private void pushNodeName(CompilerService compiler, Expression expression) throws CannotCompileException {
        allocateStatic(compiler, ((FixedAttribute) expression).getAttributeName());
    }

    /**
     * Builds an Orphan from the compile-time configuration and sets its node kind, name and string
     * value. Each setter consumes one reference, so each is preceded by a dup, and the orphan
     * stays on the stack for validateOrphanAttribute.
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        int configVar = methodInfo.allocateLocal(Configuration.class);
        generator.storeLocal(configVar);
        FixedAttribute instr = (FixedAttribute) expression;
        Expression expr = instr.getContentExpression();
        generator.newInstance(Orphan.class);
        generator.dup();
        allocateStatic(compiler, compiler.getConfiguration());
        generator.invokeConstructor(Orphan.class, Configuration.class);
        generator.dup();
        // attribute node kind
        generator.push(2);
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);
        generator.dup();
        pushNodeName(compiler, expression);
        generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);
        generator.dup();
        compiler.compileToPrimitive(expr, CharSequence.class, OnEmpty.RETURN_EMPTY_STRING);
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", CharSequence.class);
        validateOrphanAttribute(compiler, instr);
    }

    /**
     * Expects the orphan on top of the stack and leaves it there. A namespace-sensitive schema
     * type always produces code that raises XTTE1545, because the orphan has no parent to resolve
     * prefixes against. Any other schema type checks the string value and then sets the
     * annotation. Strict or lax validation takes the annotation from
     * Configuration.validateAttribute, with no handler here.
     */
    static void validateOrphanAttribute(CompilerService compiler, AttributeCreator instr) {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        if (instr.getSchemaType() != null) {
            if (instr.getSchemaType().isNamespaceSensitive()) {
                throwXPathException(compiler, "Cannot validate a parentless attribute whose content is namespace-sensitive", "XTTE1545", instr, true);
            } else {
                // The trace runs orphan, orphan; then orphan, stringValue; then the type is loaded
                // and swapped beneath the string. After validateContent consumes the resolver and
                // rules, orphan, message remain, and ifNonNull leaves just the orphan.
                generator.dup();
                // Stack: orphan -> orphan
                generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
                // Stack: orphan -> stringValue
                allocateStatic(compiler, instr.getSchemaType());
                // Stack: orphan -> stringValue -> SchemaType
                generator.swap();
                // Stack: orphan -> SchemaType -> stringValue
                allocateStatic(compiler, DummyNamespaceResolver.getInstance());
                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());

                generator.invokeInstanceMethod(SimpleType.class, "validateContent", CharSequence.class, NamespaceResolver.class, ConversionRules.class);
                // Stack: ... -> qType -> errorMessage
                LabelInfo valFail = methodInfo.newLabel("valFail");
                LabelInfo valSuccess = methodInfo.newLabel("valSuccess");
                generator.ifNonNull(valFail.label());
                // Stack: orphan -> SchemaType
                generator.goTo(valSuccess.label());
                // ---------------------------------------------------------------------
                methodInfo.placeLabel(valFail);
                // Stack: ... -> qType
                throwXPathException(compiler, "Invalid attribute", "XTTE1540", instr, true);
                // Stack: ...
                // ---------------------------------------------------------------------
                methodInfo.placeLabel(valSuccess);
                // On success the orphan is duplicated and annotated with the schema type, leaving
                // one orphan as the result.
                generator.showMessage(compiler, "Attribute validation succeeded");
                // Stack: orphan -> SchemaType
                generator.dup();
                // Stack: orphan -> SchemaType -> SchemaType
                allocateStatic(compiler, instr.getSchemaType());
                // Stack: orphan -> SchemaType -> SchemaType -> Type
                generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
                // Stack: orphan -> SchemaType
            }
        } else if (instr.getValidationAction() == Validation.STRICT
                || instr.getValidationAction() == Validation.LAX) {
            // strict or lax validation
            // validateAttribute(int nameCode, CharSequence value, int validation)
            // Stack: orphan
            generator.dup();
            // Stack: orphan -> orphan
            generator.dup();
            // The trace starts with three orphans, then orphan, orphan, config, orphan after the
            // swap. A dup and getNameCode give name code over an orphan; the swap and
            // getStringValueCS give config, nameCode, content. The action is pushed, and
            // validateAttribute's result annotates the middle orphan.
            allocateStatic(compiler, compiler.getConfiguration());
            // Stack: orphan -> orphan -> config
            generator.swap();
            // Stack: orphan -> orphan -> config -> orphan
            generator.dup();
            // Stack: orphan -> orphan -> config -> orphan -> orphan
            generator.invokeInstanceMethod(NodeInfo.class, "getNameCode");
            // Stack: orphan -> orphan -> config -> orphan -> nameCode
            generator.swap();
            // Stack: orphan -> orphan -> config -> nameCode -> orphan
            generator.invokeInstanceMethod(NodeInfo.class, "getStringValueCS");
            // Stack: orphan -> orphan -> config -> nameCode -> content
            generator.push(instr.getValidationAction());
            // Stack: orphan -> orphan -> config -> nameCode -> content ->  action
            generator.invokeInstanceMethod(Configuration.class, "validateAttribute", int.class, CharSequence.class, int.class);
            // Stack: orphan -> orphan -> type
            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
            // Stack: orphan
        } else {
            generator.dup();
            // Stack: orphan -> orphan
            if (instr.getSchemaType() != null) {
                allocateStatic(compiler, instr.getSchemaType());
            } else {
                generator.pushNull();
            }
            // Stack: orphan -> orphan -> type
            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
            // Stack: orphan
        }
    }
}
