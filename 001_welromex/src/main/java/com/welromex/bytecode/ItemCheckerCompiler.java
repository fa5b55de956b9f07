/*
 * Compiles a type check on each item into bytecode, for both single-item and iterator evaluation.
 * compileToItem checks the one item left on the operand stack in place. compileToIterator builds a
 * subclass of OneToOneMappingIterator, once per expression and cached on the compiler. Its map
 * method runs the same check on each item of the base sequence. Both paths share
 * generateItemCheck, which leaves the item on the stack when it matches and throws a prebuilt
 * XPathException when it does not.
 */
package com.welromex.bytecode;

import com.welromex.bytecode.iter.OneToOneMappingIterator;
import com.welromex.bytecode.util.AnnotatedTraceClassVisitor;
import com.welromex.bytecode.util.CannotCompileException;
import com.welromex.bytecode.util.CompilerService;
import com.welromex.bytecode.util.GeneratedMethodInfo;
import com.welromex.bytecode.util.Generator;
import com.welromex.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import java.io.PrintWriter;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleLocator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class ItemCheckerCompiler extends ToIteratorCompiler {

    /**
     * Compile an expression returning an Item
     *
     * @param compiler   the compiler service
     * @param expression the expression to be compiled
     * @throws com.welromex.bytecode.util.CannotCompileException
     *
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ItemChecker itemChecker = (ItemChecker) expression;
        Expression operand = itemChecker.getBaseExpression();
        compiler.compileToItem(operand);
        // [item] // -or- [item?]
        visitLineNumber(compiler, generator, expression);
        // When the operand may be empty, a null item bypasses the check. Dup keeps a copy, so the
        // null is still the result at ok.
        boolean allowEmpty = Cardinality.allowsZero(operand.getCardinality());
        LabelInfo ok = null;
        if (allowEmpty) {
            ok = methodInfo.newLabel("ok");
            generator.dup();
            generator.ifNull(ok.label());
        }
        ItemType requiredType = itemChecker.getRequiredType();
        RoleLocator role = itemChecker.getRoleLocator();
        // generateItemCheck places its own inner ok label. The outer ok is only the target of the
        // null jump, and both leave [item] on the stack.
        generateItemCheck(compiler, generator, requiredType, role, expression);
        if (ok != null) {
            methodInfo.placeLabel(ok);
        }
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "ItemCheckerCompiler");
        // The generated class is cached per expression, so compiling the same ItemChecker again
        // reuses the class rather than defining a second one.
        Class checkingIterator = compiler.getCompiledClass(expression);
        if (checkingIterator == null) {
            checkingIterator = generateItemCheckingIterator(compiler, (ItemChecker) expression);
            compiler.setCompiledClass(expression, checkingIterator);
        }
        ExpressionCompiler.allocateStatic(compiler, checkingIterator);
        // The class object is loaded as a static and instantiated reflectively through its public
        // no-arg constructor.
        generator.invokeInstanceMethod(Class.class, "newInstance");
        generator.checkClass(OneToOneMappingIterator.class);
        // The duplicate is consumed by setSequence, which returns void. The original reference
        // stays on the stack as the result.
        generator.dup();
        // [iter]  [iter]
        compiler.compileToIterator(((ItemChecker) expression).getBaseExpression());
        // [iter]  [iter]  [base iter]
        visitLineNumber(compiler, generator, expression);
        compiler.generateGetContext();
        generator.invokeInstanceMethod(OneToOneMappingIterator.class, "setSequence",
                SequenceIterator.class, XPathContext.class);
        // [iter]
    }

    private Class generateItemCheckingIterator(CompilerService compiler, ItemChecker expression)
            throws CannotCompileException {
        // generate an iterator class that checks each item of the input sequence
        ItemType requiredType = expression.getRequiredType();
        RoleLocator role = expression.getRoleLocator();

        ClassWriter classWriter = new ClassWriter(compiler.getFlags());
        ClassVisitor classVisitor = classWriter;
        // Masking with 0x7fffffff clears the sign bit, so a hash of -1 gives the suffix 2147483647
        // and the name never contains a minus sign.
        String className = "ItemCheckingIterator_" + (expression.hashCode() & 0x7fffffff);
        PrintWriter printWriter = compiler.createPrintWriter(className + ".txt");
        if (compiler.isDisplayByteCode()) {
            classVisitor = new AnnotatedTraceClassVisitor(classVisitor, printWriter);
        }
        classVisitor.visitSource(expression.getSystemId(), null);
        classVisitor.visit(Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                "gen/" + className,
                null, "com/welromex/bytecode/iter/OneToOneMappingIterator",
                new String[0]);

        compiler.pushNewClassInfo("gen." + className, OneToOneMappingIterator.class, classWriter);

        Method constructor = Method.getMethod("void <init> ()");
        // The constructor only calls the superclass no-arg constructor. All state is set later
        // through setSequence.
        Generator generator = new Generator(Opcodes.ACC_PUBLIC, constructor, null, classVisitor);
        generator.loadThis();
        generator.invokeConstructor(Type.getType(OneToOneMappingIterator.class), constructor);
        generator.returnValue();
        generator.endMethod();

        Type[] exceptions = new Type[]{Type.getType(XPathException.class)};
        // map receives one item of the base sequence and returns that same item if it passes.
        // Otherwise it throws the check's XPathException.
        Method itemMethod = Method.getMethod("net.sf.saxon.om.Item map(net.sf.saxon.om.Item)");
        generator = new Generator(Opcodes.ACC_PUBLIC, itemMethod, exceptions, classVisitor);
        int contextVar = generator.newLocal(XPathContext.class);
        // A fresh method info is pushed so that labels, locals and the context variable of the
        // compiled check belong to map, not to the enclosing method.
        compiler.pushNewMethodInfo(generator, false, contextVar);

        visitLineNumber(compiler, generator, expression);
        generator.loadThis();
        // The inherited context field is loaded so that initNewMethod sets up this method's
        // context from the iterator's context.
        generator.getField(Type.getType(OneToOneMappingIterator.class), "context",
                Type.getType(XPathContext.class));
        compiler.initNewMethod(generator, false);
        generator.loadArg(0);
        // [item]
        generateItemCheck(compiler, generator, requiredType, role, expression);

        generator.returnValue();
        try {
            generator.endMethod();
        } catch (Exception err) {
            System.err.println("**** endMethod failed");
        }
        // This restores the enclosing method's info, which the caller is still generating code
        // into.
        compiler.popCurrentMethodInfo();
        printWriter.flush();
        classVisitor.visitEnd();
        // The class is verified before it is defined. The label names the source line for
        // diagnostics.
        verify(classWriter, "Item checker at line " + expression.getLineNumber(), compiler.isDebugByteCode());
        return compiler.makeClass(classWriter, "gen." + className);
    }

    private void generateItemCheck(CompilerService compiler, Generator generator,
                                   ItemType requiredType, RoleLocator role, SourceLocator locator) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo ok = methodInfo.newLabel("ok");
        // [item]
        LabelInfo errorLab = null;
        // The copy is the one consumed by the test, leaving the original item as the result on
        // success.
        generator.dup();
        if (requiredType == AnyNodeTest.getInstance()) {
            generator.instanceOf(Type.getType(NodeInfo.class));
        } else if (requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            generator.instanceOf(Type.getType(AtomicValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.STRING)) {
            errorLab = methodInfo.newLabel("errorLab");
            generator.dup();
            generator.instanceOf(Type.getType(StringValue.class));
            // The stack is now [item][isString][item], so the second instanceOf tests the same
            // item.
            generator.swap();
            generator.instanceOf(Type.getType(UntypedAtomicValue.class));
            generator.not();
            // The jump is taken when the two flags are equal. A StringValue that is not an
            // UntypedAtomicValue gives 1 and 1 and reaches ok. A StringValue that is untyped gives
            // 1 and 0 and falls through.
            generator.ifICmp(GeneratorAdapter.EQ, ok.label());
            // This branch has already used up its condition, so it skips the shared ifTrue below
            // and goes straight to the error code.
            generator.goTo(errorLab);
        } else if (requiredType.equals(BuiltInAtomicType.NUMERIC)) {
            generator.instanceOf(Type.getType(NumericValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.DOUBLE)) {
            generator.instanceOf(Type.getType(DoubleValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.FLOAT)) {
            generator.instanceOf(Type.getType(FloatValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.INTEGER)) {
            generator.instanceOf(Type.getType(IntegerValue.class));
        } else if (requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            generator.instanceOf(Type.getType(BooleanValue.class));
        } else {
            // Any other type is tested at run time through ItemType.matchesItem, with the type and
            // the configuration loaded as statics.
            ExpressionCompiler.allocateStatic(compiler, requiredType);
            // [item], [type]
            generator.swap();
            // [type], [item]
            generator.push(true);
            // [type], [item], [true]
            allocateStatic(compiler, compiler.getConfiguration());
            // [type], [item], [true], [config]
            generator.invokeInstanceMethod(ItemType.class, "matchesItem",
                    Item.class, boolean.class, Configuration.class);
        }
        // [condition]
        generator.ifTrue(ok);
        // generate an error
        if (errorLab != null) {
            methodInfo.placeLabel(errorLab);
        }
        // The message, error code and locator are all fixed at compile time. The generated code
        // only loads the exception object and throws it.
        String msg = role.composeRequiredMessage(requiredType);
        XPathException err = new XPathException(msg);
        err.setErrorCode(role.getErrorCode());
        err.setLocator(locator);
        allocateStatic(compiler, err);
        generator.throwException();
        methodInfo.placeLabel(ok);
    }

}
